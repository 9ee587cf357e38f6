/*
 * Holds the look of the calendar popup as public fields that start with fixed defaults. The string
 * constructor decodes the complex value into a map of names to values and overwrites each field
 * from it. A partial value such as "todaybackground:#FFE0E0" therefore changes only that field and
 * leaves the defaults for the rest.
 */
package org.daltenia.clientfx.util.valuemgmt;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Appearance of the calendar popup (attribute calendarstyle), a complex value with the names of
 * the fields below, e.g. "showweeknumber:false;todaybackground:#FFE0E0".
 */
public class CCCalendarStyle {

	public boolean showweeknumber = true;
	public boolean showdayheader = true;
	public boolean showadditionalmonth = false;

	/**
	 * Colours are kept as the strings from the value and are not checked here.
	 */
	public String weekendheaderbackground = "#E0E0E0";
	public String workdayheaderbackground = "#F0F0F0";
	public String todaybackground = "#E0F0FF";
	public String selecteddaybackground = "#A0C8F0";
	public String workdaybackground = "#FFFFFF";
	public String weekendbackground = "#F0F0F0";
	public String currentdaybordercolor = "#FF8000";

	/**
	 * default style
	 */
	public CCCalendarStyle() {
	}

	/**
	 * Names that are not given keep their default.
	 */
	public CCCalendarStyle(String calendarStyle) {
		Map<String, String> values = ValueManager.decodeComplexValue(calendarStyle);
		// The field's current value, which is the initializer default, is passed as the fallback;
		// Java runs field initializers before the constructor body, so the defaults are already in
		// place.
		showweeknumber = ValueManager.decodeBoolean(values.get("showweeknumber"), showweeknumber);
		showdayheader = ValueManager.decodeBoolean(values.get("showdayheader"), showdayheader);
		showadditionalmonth = ValueManager.decodeBoolean(values.get("showadditionalmonth"), showadditionalmonth);
		// getOrDefault keeps the default only when the name is absent from the map.
		weekendheaderbackground = values.getOrDefault("weekendheaderbackground", weekendheaderbackground);
		workdayheaderbackground = values.getOrDefault("workdayheaderbackground", workdayheaderbackground);
		todaybackground = values.getOrDefault("todaybackground", todaybackground);
		selecteddaybackground = values.getOrDefault("selecteddaybackground", selecteddaybackground);
		workdaybackground = values.getOrDefault("workdaybackground", workdaybackground);
		weekendbackground = values.getOrDefault("weekendbackground", weekendbackground);
		currentdaybordercolor = values.getOrDefault("currentdaybordercolor", currentdaybordercolor);
	}

}
