/*
 * Turns the text field into a formatted field. Attribute setters record format, mask, time zone,
 * date rule and exact-time settings, and applyComponentData pushes them into the
 * ICC_EditFormattedText component before the inherited field handling runs. The value attribute is
 * an alias for the inherited text. The static buildExactTime overwrites the time part of a date
 * from an HHMMSSMMM string, and the format and mask decide which fields are replaced.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_FormattedField;
import org.daltenia.fxclient.cccontrols.impl.CC_TextToggleFormattedField;
import org.daltenia.fxclient.cccontrols.impl.ICC_EditFormattedText;

/**
 * Formatted field element
 */
public class FORMATTEDFIELDElement extends FIELDElement {

    /**
     * Casts the inherited field, so m_field must hold a component implementing
     * ICC_EditFormattedText, as createFieldComponent ensures.
     */
    ICC_EditFormattedText m_formattedField() {
        return (ICC_EditFormattedText) m_field;
    }

    public void setValue(String v) {
        setText(v);
    }

    public String getValue() {
        return getText();
    }

    String m_format;

    /**
     * Shared by format, mask and time zone, so a change to any one of them re-sends all three
     * together with the inherited language and country.
     */
    boolean m_changeFormat;

    public void setFormat(String format) {
        m_format = format;
        m_changeFormat = true;
    }

    public String getFormat() {
        return m_format;
    }

    String m_formatmask;

    public void setFormatmask(String formatmask) {
        m_formatmask = formatmask;
        m_changeFormat = true;
    }

    public String getFormatmask() {
        return m_formatmask;
    }

    String m_timezone;

    public void setTimezone(String timezone) {
        m_timezone = timezone;
        m_changeFormat = true;
    }

    public String getTimezone() {
        return m_timezone;
    }

    boolean m_exacttime = false;

    public void setExacttime(String exacttime) {
        m_exacttime = ValueManager.decodeBoolean(exacttime, false);
    }

    public String getExacttime() {
        return "" + m_exacttime;
    }

    String m_exacttimehhmmssmmm = null;

    public void setExacttimehhmmssmmm(String exacttimehhmmssmmm) {
        m_exacttimehhmmssmmm = exacttimehhmmssmmm;
    }

    public String getExacttimehhmmssmmm() {
        return m_exacttimehhmmssmmm;
    }

    boolean m_avoidshortcutyy = false;

    public String getAvoidshortcutyy() {
        return "" + m_avoidshortcutyy;
    }

    public void setAvoidshortcutyy(String avoidshortcutyy) {
        this.m_avoidshortcutyy = ValueManager.decodeBoolean(avoidshortcutyy, false);
    }

    boolean m_withformatadvice = true;
    /**
     * Starts true, so the default advice setting is pushed on the first applyComponentData even if
     * the attribute never arrives.
     */
    boolean m_changeWithformatadvice = true;

    public void setWithformatadvice(String b) {
        m_withformatadvice = ValueManager.decodeBoolean(b, true);
        m_changeWithformatadvice = true;
    }

    public String getWithformatadvice() {
        return "" + m_withformatadvice;
    }

    String m_dateformatrule = null;
    boolean m_changeDateformatrule = false;

    public void setDateformatrule(String dateformatrule) {
        m_dateformatrule = dateformatrule;
        m_changeDateformatrule = true;
    }

    public String getDateformatrule() {
        return m_dateformatrule;
    }

    protected void createFieldComponent(Map<String, String> attributesMap) {
        String creathint = attributesMap.get("creationhint");
        if ( creathint != null)
        {
            // Only the creation hint "toggle" selects the toggle variant; any other hint, or none,
            // gives the plain formatted field.
            if ( "toggle".equals(creathint))
                m_field = new CC_TextToggleFormattedField(getPage());
            else
                m_field = new CC_FormattedField(getPage());
        }
        else
            m_field = new CC_FormattedField(getPage());
    }

    @Override
    public void applyComponentData() {
        if (m_changeFormat) {
            m_changeFormat = false;
            m_formattedField().setFormat(m_format, m_formatmask, m_timezone, m_language, m_country);
        }
        if (m_changeWithformatadvice) {
            m_changeWithformatadvice = false;
            m_formattedField().setWithformatadvice(m_withformatadvice);
        }
        if (m_changeDateformatrule) {
            m_changeDateformatrule = false;
            m_formattedField().setDateformatrule(m_dateformatrule);
        }
        // The exact-time and shortcut settings have no change flags and are re-sent on every call.
        m_formattedField().setExacttime(m_exacttime);
        m_formattedField().setExacttimehhmmssmmm(m_exacttimehhmmssmmm);
        // avoid shortcut
        m_formattedField().setAvoidshortcutyy(m_avoidshortcutyy);
        // Called last, so the inherited handling works on a field whose format is already
        // configured.
        super.applyComponentData();
    }

    public static Date buildExactTime(Date originalDate, String timezone, String format, String formatmask, String exacttimehhmmssmmm) {
        // Convenience overload that applies the format-based rules without forcing day level.
        return buildExactTime(originalDate, timezone, format, formatmask, exacttimehhmmssmmm, false);
    }

    /**
     * Returns a given date so that exact time portion in HHMMSSMMM format is updated accordingly
     * 
     * @param onDayLevel if true then always onDayLevel regardless of given format
     */
    public static Date buildExactTime(Date originalDate, String timezone, String format, String formatmask, String exacttimehhmmssmmm, boolean onDayLevel) {

        try {
            // The calendar uses the given time zone, so the hours and minutes written below are
            // local to that zone.
            Calendar cal = ValueManager.getCalendar(timezone);
            cal.setTime(originalDate);
            // Date formats, or onDayLevel, replace the whole time of day; for example, a date with
            // exact time "120000000" becomes 12:00:00.000 on its calendar day.
            if ("date".equals(format) || "datestr".equals(format) || onDayLevel) {

                cal.set(Calendar.HOUR_OF_DAY, ValueManager.getExactHourFromHHMMSSMMM(exacttimehhmmssmmm));
                cal.set(Calendar.MINUTE, ValueManager.getExactMinuteFromHHMMSSMMM(exacttimehhmmssmmm));
                cal.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exacttimehhmmssmmm));

            } else if ("datetime".equals(format)) {
                // For datetime with the short mask only seconds and milliseconds are replaced,
                // otherwise only milliseconds; other formats keep the date's time unchanged.
                if ("short".equals(formatmask)) {
                    cal.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                    cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                } else
                    cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exacttimehhmmssmmm));
            }
            return cal.getTime();

        } catch (Throwable t) {
            // Any failure, for example a null date passed to setTime, returns the original date
            // unchanged.
            return originalDate;
        }
    }
}
