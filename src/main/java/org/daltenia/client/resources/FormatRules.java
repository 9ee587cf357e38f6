/*
 * Builds a human-readable input-format hint for a field format. Dates use a date-order rule from
 * getDateRule turned into a literal key. Times pick a short or full literal. Number masks are
 * rewritten with '#' placeholders. Any other format uses the literal "format_<format>".
 * getFormatAdviceBgpaint wraps the hint in an encoded "write_empty" instruction. getDateRule tries
 * DateFormatAnalyzer first, then the bundle's "date" entry, then "dmy".
 */
package org.daltenia.client.resources;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.ResourceBundle;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.DateFormatAnalyzer;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class FormatRules {

	public static void main(String[] args) {

	}
	
	

	protected static String s_bundle = "org.daltenia.client.resources.formatrules";
	
	
	public static String getFormatAdviceBgpaint (String format, String formatmask, String country, String language, IConvertValueToString converter) {
		String advice = getFormatAdvice (format, formatmask, country, language, converter);
		// When format is "null", advice is null and is passed on as null inside the parameter
		// array.
		String result = ValueManager.encodeMethod ("write_empty", new String[] {"50%", "50%", advice, "10", "#00000030", "centermiddle"});
		return result;
	}
	
	public static String getFormatAdvice (String   format, String   formatmask, String   country, String   language, IConvertValueToString converter) {
		// Missing country or language comes from the JVM default locale and feeds only the date
		// rule.
		if (country == null) {
			country = Locale.getDefault().getCountry();
		}
		if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
		// Only the string "null" gives a null hint; a real null format falls to the else branch
		// and looks up "format_null".
		if ("null".equals(format)) return null;
		String advice = "";
		if ("date".equals(format)) {
			// Example: rule "dmy" looks up "format_date_dmy".
			advice = ClientLiterals.getLit("format_date_" + getDateRule(country, language, formatmask));
		}
		else if ("datetime".equals (format)) {
			String dayAdvice = ClientLiterals.getLit("format_date_" + getDateRule(country, language, formatmask));
			String timeAdvice;
			// Only the mask "short" selects the short time literal; any other mask, including
			// null, uses the full one.
			if ("short".equals(formatmask)) {
				timeAdvice = ClientLiterals.getLit("format_time_short");
			} else {
				timeAdvice = ClientLiterals.getLit("format_time");
			}
			advice = dayAdvice + " " + timeAdvice;
		}
		else if ("time".equals (format)) {
			if ("short".equals(formatmask)) {
				advice = ClientLiterals.getLit("format_time_short");
			}
			else {
				advice = ClientLiterals.getLit("format_time");
			}
		}
		else if (converter != null && ("double".equals(format) || "float".equals(format) || "bigdecimal".equals (format))&& formatmask != null) {
			// Uses the default locale, not the country or language arguments. Example: "#,##0.00"
			// in a locale with '.' grouping and ',' decimal becomes "#.###,##".
			if (formatmask.contains("#")) {
				char[] cvChars = formatmask.toCharArray();
				char decimalSeparator = ValueManager.findDecimalSeparatorAsChar(Locale.getDefault());
				char groupingSeparator = ValueManager.findGroupingSeparatorAsChar(Locale.getDefault());
				for (int i=0; i<cvChars.length; i++) {
					char c = cvChars[i];
					if (c == '0') cvChars[i] = '#';
					else if (c == '.') cvChars[i] = decimalSeparator;
					else if (c == ',') cvChars[i] = groupingSeparator;
				}
				advice = new String (cvChars);
				return advice;
			}
			// Masks without '#' format a sample made only of 4s through the converter, then turn
			// every 4 into '#'. So "4.444,44" would yield "#.###,##".
			BigDecimal d = new BigDecimal ("4444.4444444444444");
			String cv = converter.convertValueToString(d.toString());
			advice = cv.replace("4", "#");
		}
		else {
			advice = ClientLiterals.getLit("format_" + format);
		}
		return advice;
	}

	
	
	public static String getDateRule (String   country, String   language, String format) {
		try {
			return  DateFormatAnalyzer.findDateValidationFormat(country, language, format);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_WAR, "Problem when finding format rule by algorithm: " + t.toString ());
		}
		try {
			ResourceBundle rb = ResourceBundle.getBundle (s_bundle);
			String result = rb.getString("date");
			return result;
		} catch (Throwable t1) {
			CLog.L.log(CLog.LL_WAR, "Problem when finding format rule by bundle: " + t1.toString ());
			// This last fallback makes date hints use the key "format_date_dmy".
			return "dmy";
		}
	}
	
	/**
	 * Lets callers supply the number formatting used to render the sample value in
	 * getFormatAdvice.
	 */
	static public interface IConvertValueToString {
		public String convertValueToString (String value);
	}
}
