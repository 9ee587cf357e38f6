/*
 * Static helpers that check and rewrite the text of formatted input fields through the
 * ISwingFXFormattedField interface. For date and time formats, typed text is first compacted by
 * the abbreviation converters, then read by its digit count in the day-month-year order from
 * findDateFormatRule, checked with checkDate or checkTime where a day, month or time is given, and
 * written back through the field's own Format. An impossible date or time leaves as an Error
 * wrapping CheckException, and other failures are logged. buildExactTime lays parts of the
 * exacttimehhmmssmmm string over a date, both while shortcuts are expanded and when
 * processSpecialValueRulesForDates adjusts the stored value. Number helpers check allowed
 * characters or add the mask's prefix and postfix, and rightScale and getNumberOfDecimals read a
 * decimal count from dec masks. The remaining helpers check color text and swap line breaks and
 * tabs for marker characters and back.
 */
package org.daltenia.client.util.valuemgmt;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.FormatRules;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.controls.CCFxUtil;

/**
 * Helpers for processing the text and value of formatted fields: shortcut
 * input for dates and times, checks for numbers and colors, and conversion
 * between multi-line and one-line text.
 */
public class FieldValueManager
{
    
    /**
     * Marker that convertMulitLineIntoOneLine puts in place of each newline and
     * convertOneLineIntoNormalMultiLine turns back into one; any occurrence of this character in
     * round-tripped text also comes back as a line break.
     */
    public static final String CHAR_RETURN = "\u27a5";
    /**
     * Marker for a tab in one-line text, converted back to a tab by
     * convertOneLineIntoNormalMultiLine, so an occurrence already in the text also becomes a tab.
     */
    public static final String CHAR_TAB = "\u279b";
    
    /**
     * Signals an impossible date or time from checkDate or checkTime;
     * processSpecialFormattingRulesForDates rethrows it wrapped in an Error, while every other
     * failure there is only logged.
     */
    public static class CheckException extends Exception
    {
        public CheckException(String m)
        {
            super(m);
        }
    }
    
    /** 
     * interface that the relevant control needs to expose to be processed
     */
    public static interface ISwingFXFormattedField
    {
        public Format getTextFormat();
        
        public void setText(String text);
        
        public String getText();
        
        /**
         * Callers here cast the result to Date, and both processSpecialFormattingRulesForDates and
         * processSpecialValueRulesForDates catch any failure of the call or the cast, so a missing
         * or non-date value is tolerated.
         */
        public Object getValueObject() throws Exception;
        
        public void setValueObject(Object value);
    }
    
    /**
     * Interprets shortcut input of date/time fields, e.g.
     * 09 as day of month,
     * 0709 as day and month,
     * 070922 as date with two-digit year,
     * +n / -n as days relative to today,
     * and compact time input such as 1455.
     * 
     * The order of day, month and year is taken from the dateformatrule or,
     * if none is set, from FormatRules.
     * 
     * @throws Error (wrapped CheckException) in case of an invalid date or time 
     */
    @SuppressWarnings("unused")
    public static boolean processSpecialFormattingRulesForDates(
                        ISwingFXFormattedField field,
                        String format,
                        String formatmask, 
                        String timezone, 
                        boolean exacttime,
                        String exacttimehhmmssmmm,
                        String dateformatrule,
                        String country,
                        String language,
                        boolean avoidShortCutYY
                        )
    {
        // Everything below runs inside one catch-all: a CheckException from checkDate or checkTime
        // ends as an Error for the caller, and any other failure is logged as a warning and
        // reported as true.
        try
        {
            //-------------------------------------------------------------------------------
            // check if relevant at all
            //-------------------------------------------------------------------------------
            if (!"date".equals(format) && 
                !"datestr".equals(format) && 
                !"datetime".equals(format) &&
                !"time".equals(format))
            {
                // Non-date formats are left untouched and count as processed.
                return true;
            }
            
            //-------------------------------------------------------------------------------
            // preparations
            //-------------------------------------------------------------------------------
            String fieldText = field.getText();
            CLog.L.log(CLog.LL_INF, "processSpecialFormattingRulesForDates: fieldText " + fieldText);
            CLog.L.log(CLog.LL_INF, "processSpecialFormattingRulesForDates: format " + format);
            CLog.L.log(CLog.LL_INF, "processSpecialFormattingRulesForDates: formatmask " + formatmask);
            CLog.L.log(CLog.LL_INF, "processSpecialFormattingRulesForDates: dateformatrule " + dateformatrule);
            
            // Compacts separated shortcut text first, e.g. 7.9 becomes 0709 and 7/9/22 becomes
            // 070922; for the time format this same date conversion is what turns 7:9 into 0709 or
            // 11:21:52 into 112152, since the time converter is only called for datetime.
            fieldText = convertIntoAbbreviationDateIfRequired(fieldText);
            
            // Both parts start as the whole text; only the datetime branch below splits them, so
            // date formats never read timeString and the time format never reads dateString.
            String dateString = fieldText;
            String timeString = fieldText;
            
            // preset the time
            Calendar cal = Calendar.getInstance();
            
            // if exact time flag is set, we try to build an exact time
            // in order to fill the timing part correctly
            Date now = new Date();
            // With exact time, the fallback moment is now with its clock fields taken from
            // exacttimehhmmssmmm; passing format date makes buildExactTime replace hour, minute,
            // second and millisecond.
            if (exacttime)
            {
                now = buildExactTime(now, timezone, "date", "short", exacttimehhmmssmmm);
            }
            cal.setTime(now);    
                
            if (timezone != null)
            {
                cal.setTimeZone(TimeZone.getTimeZone(timezone));
            }
            // Preloading the calendar with the field's current value means the date shortcuts
            // below change only the date fields and keep the time of day already in the field; if
            // the value is not a Date or the call fails, the preset moment from above stays.
            try {
                cal.setTime((Date) field.getValueObject());
            } catch (Throwable t) {
                // invalid field value - no time initialization required
            }
            
            // calNow is the reference for today in the field's time zone; unlike cal it is never
            // overwritten by the field value, so relative and partial inputs resolve against the
            // real current date.
            Calendar calNow = Calendar.getInstance();
            if (timezone != null)
            {
                calNow.setTimeZone(TimeZone.getTimeZone(timezone));
            }
            calNow.setTime(new Date());
            
            // if datetime: split up date and time part
            if ("datetime".equals(format))
            {
                // The last blank separates date from time, so 07.09.2022 14:55 gives date
                // 07.09.2022 and time 14:55; a leading blank at index 0 is not treated as a split.
                int index = dateString.lastIndexOf(" ");
                if (index > 0)
                {
                    dateString = dateString.substring(0, index);
                    // The whole text did not match the date shortcut patterns at the start because
                    // the time was attached, so the date part is compacted again on its own.
                    dateString = convertIntoAbbreviationDateIfRequired(dateString);
                    timeString = timeString.substring(index + 1);
                    timeString = convertIntoAbbreviationTimeIfRequired(timeString);
                }
                else 
                {
                    // Without a time part and without an exact time, the text is completed with
                    // 00:00 and false is returned with no further parsing here.
                    if (exacttimehhmmssmmm == null)
                    {
	                	timeString = null;
	                    // no time part given: append 00:00
	                    field.setText(dateString + " 00:00");
	                    return false;
                    }
                    // With an exact time configured, that string is parsed below as if it had been
                    // typed as the time part.
                    timeString = exacttimehhmmssmmm;
                }
            }
            
            //-------------------------------------------------------------------------------
            //-------------------------------------------------------------------------------
            // special: date setting
            //-------------------------------------------------------------------------------
            //-------------------------------------------------------------------------------
            if ("date".equals(format) || "datestr".equals(format) || "datetime".equals(format))
            {
                String t = dateString;
                
                //----------------------------------------------
                // only numeric input (optionally with + or -)
                //----------------------------------------------
                if (t.matches("[-+0123456789]+"))
                {
                    // order of day, month and year
                    String formatRule = findDateFormatRule(dateformatrule, country, language, formatmask);
                    
                    // check for a year given with two digits only
                    try
                    {
                        // The code below handles the rule values dmy, mdy and ymd, and this
                        // two-digit-year step is skipped for ymd. Because t holds only digits and
                        // signs here, the test fires only when the character third from the end is
                        // + or -, e.g. 1207-25 becomes 1207-2025, after which the text is
                        // rewritten and false returned without further interpretation.
                        if (!formatRule.equals("ymd")) // just relevant for non-ymd formats
                        {
                            // we are at a year without the "20" in front
                            if (t.length() >= 6 && // e.g. 072740 
                                t.substring(t.length()-2).matches("[0123456789]+") && // there are at least two numbers at the end
                                !t.substring(t.length()-3, t.length()-2).matches("[0123456789]{1}")) // the third from end (year lower part) is not a number
                            {
                                // we will just add the "20"
                                String newT = t.substring(0, t.length()-2) + "20" + t.substring(t.length()-2);
                                // For datetime the time part, typed or taken from the exact time,
                                // is appended again so it is not lost in the rewrite.
                                if ("datetime".equals(format) && timeString != null && timeString.length() > 0)
                                {
                                    newT = newT + " " + timeString;
                                }
                                field.setText(newT);
                                return false;
                            }
                        }
                    }
                    catch (Throwable tt)
                    {
                    }
                    
                    // set to date from now, when starting with +
                    if (t.matches("[+]{1}[0123456789]+"))
                    {
                        // A + followed by digits sets the date that many days after today; the sum
                        // may exceed the month length, which the default lenient Calendar rolls
                        // into later months, e.g. 30 January plus 5 gives 4 February.
                        int days = ValueManager.decodeInt(t.substring(1), 0);
                        cal.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                        cal.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
                        cal.set(Calendar.DATE, calNow.get(Calendar.DATE) + days);
                        if (exacttime)
                        {
                            cal.setTime(buildExactTime(cal.getTime(), timezone, "date", "short", exacttimehhmmssmmm));
                        }
                        String s = field.getTextFormat().format(cal.getTime());
                        field.setText(s);
                    }
                    // set to date from now, when starting with -
                    if (t.matches("[-]{1}[0123456789]+"))
                    {
                        // Same as the + case but counting back; a zero or negative day number
                        // rolls into earlier months, e.g. 3 March minus 5 gives 26 February in a
                        // non-leap year.
                        int days = ValueManager.decodeInt(t.substring(1), 0);
                        cal.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                        cal.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
                        cal.set(Calendar.DATE, calNow.get(Calendar.DATE) - days);
                        if (exacttime)
                        {
                            cal.setTime(buildExactTime(cal.getTime(), timezone, "date", "short", exacttimehhmmssmmm));
                        }
                        String s = field.getTextFormat().format(cal.getTime());
                        field.setText(s);
                    }
                    // only day of month data
                    if (t.matches("[0123456789]{1,2}"))
                    {
                        // One or two digits give a day of month. With s_dateresolutionintopast
                        // set, the current month is always used; otherwise a day earlier than
                        // today moves to the next month, e.g. on the 20th the input 5 gives the
                        // 5th of next month while 25 gives the 25th of this month.
                        int day = ValueManager.decodeInt(t, 0);
                        cal.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                        if (LocalClientConfiguration.s_dateresolutionintopast)
                        {
                            // always use the present month
                            checkDate(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), day);
                            cal.set(Calendar.MONTH, calNow.get(Calendar.MONTH));                        }
                        else if (day < calNow.get(Calendar.DATE))
                        {
                            // December is month 11, so the modulo wraps to January (0) and the
                            // year is raised by one in that case only.
                            int nextMonth = (calNow.get(Calendar.MONTH) + 1) % 12;
                            int nextYear = calNow.get(Calendar.YEAR) + (nextMonth == 0 ? 1 : 0);
                            // checkDate rejects a day the chosen month lacks, e.g. 31 when that
                            // month has 30 days, as a CheckException instead of letting the
                            // calendar roll over.
                            checkDate(nextYear, nextMonth, day);
                            cal.set(Calendar.YEAR, nextYear);
                            cal.set(Calendar.MONTH, nextMonth);
                        }
                        else
                        {
                            checkDate(calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), day);
                            cal.set(Calendar.MONTH, calNow.get(Calendar.MONTH));
                        }
                        cal.set(Calendar.DATE, day);
                        if (exacttime)
                        {
                            cal.setTime(buildExactTime(cal.getTime(), timezone, "date", "short", exacttimehhmmssmmm));
                        }
                        // The shortcut is replaced by the date formatted through the field's own
                        // Format; the method then continues, and for datetime the time section may
                        // overwrite the text again.
                        String s = field.getTextFormat().format(cal.getTime());
                        field.setText(s);
                    }
                    // only day and month data
                    if (t.matches("[0123456789]{4}"))
                    {
                        // Four digits give day and month, as DDMM under dmy and MMDD under mdy or
                        // ymd; with any other rule both stay -1, the positivity test below fails
                        // and the input is left as typed.
                        int day = -1;
                        int month = -1;
                        CCFxUtil.logLocaleInfo("FieldValueManager.processSpecialFormattingRulesForDates, formatRule=" + formatRule);
                        if ("dmy".equals(formatRule))
                        {
                            day = ValueManager.decodeInt(t.substring(0,2), 0);
                            month = ValueManager.decodeInt(t.substring(2,4), 0);
                        }
                        else if ("mdy".equals(formatRule))
                        {
                            month = ValueManager.decodeInt(t.substring(0,2), 0);
                            day = ValueManager.decodeInt(t.substring(2,4), 0);
                        }
                        else if ("ymd".equals(formatRule))
                        {
                            // MMDD
                            month = ValueManager.decodeInt(t.substring(0,2), 0);
                            day = ValueManager.decodeInt(t.substring(2,4), 0);
                        }
                        
                        if (day > 0 && month > 0)
                        {
                            // Calendar months are 0-based, hence month-1. Without
                            // s_dateresolutionintopast the date is placed on or after today, so a
                            // date earlier in the year goes to next year, e.g. on 15 March the dmy
                            // input 1003 gives 10 March of next year while 1503 stays in this
                            // year.
                            if (LocalClientConfiguration.s_dateresolutionintopast)
                            {
                                // always use the present year
                                checkDate(calNow.get(Calendar.YEAR), month-1, day);
                                cal.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                            }
                            else if ((month-1 >= calNow.get(Calendar.MONTH)) &&
                                (!(month-1 == calNow.get(Calendar.MONTH)) || day >= calNow.get(Calendar.DATE)))
                            {
                                checkDate(calNow.get(Calendar.YEAR), month-1, day);
                                cal.set(Calendar.YEAR, calNow.get(Calendar.YEAR));
                            }
                            else
                            {
                                checkDate(1+calNow.get(Calendar.YEAR), month-1, day);
                                cal.set(Calendar.YEAR, 1+calNow.get(Calendar.YEAR));
                            }
                            cal.set(Calendar.MONTH, month-1);
                            cal.set(Calendar.DATE, day);
                            if (exacttime)
                            {
                                cal.setTime(buildExactTime(cal.getTime(), timezone, "date", "short", exacttimehhmmssmmm));
                            }
                            String s = field.getTextFormat().format(cal.getTime());
                            field.setText(s);
                        }
                    }
                    // full date data with two-digit year
                    if (!avoidShortCutYY && t.matches("[0123456789]{6}"))
                    {
                        // add the century in front of the two-digit year
                        String prefix = "20";
                        
                        // Six digits are a full date with a two-digit year, turned into eight
                        // digits by adding a century: 20 by default, 19 when s_century19resolution
                        // is not negative and the year is at least that value, e.g. with threshold
                        // 50 the dmy input 070975 becomes 07091975 and 070922 becomes 07092022.
                        // With avoidShortCutYY set, six digits skip this block and match no later
                        // branch.
                        if (!"ymd".equals(formatRule))
                        {
                            if (LocalClientConfiguration.s_century19resolution >= 0)
                            {
                                int yy = ValueManager.decodeInt(t.substring(4, 6), -1);
                                if (yy >= LocalClientConfiguration.s_century19resolution)
                                {
                                    prefix = "19";
                                }
                            }
                            t = t.substring(0, 4) + prefix + t.substring(4,6);
                        }
                        else
                        {
                            // Under ymd the year is the first pair, so the threshold is compared
                            // against it.
                            if (LocalClientConfiguration.s_century19resolution >= 0)
                            {
                                int yy = ValueManager.decodeInt(t.substring(0, 2), -1);
                                if (yy >= LocalClientConfiguration.s_century19resolution)
                                {
                                    prefix = "19";
                                }
                            }
                            // The century goes in front, e.g. 220907 becomes 20220907; the
                            // rewritten t then falls through to the eight-digit branch below in
                            // the same call.
                            t = prefix + t;
                        }
                    }
                    // full date data
                    if (t.matches("[0123456789]{8}"))
                    {
                        // Eight digits are a full date, split by the rule as DDMMYYYY, MMDDYYYY or
                        // YYYYMMDD.
                        int day = -1;
                        int month = -1;
                        int year = -1;
                        if ("dmy".equals(formatRule))
                        {
                            day = ValueManager.decodeInt(t.substring(0,2), 0);
                            month = ValueManager.decodeInt(t.substring(2,4), 0);
                            year = ValueManager.decodeInt(t.substring(4,8), 0);
                        }
                        else if ("mdy".equals(formatRule))
                        {
                            month = ValueManager.decodeInt(t.substring(0,2), 0);
                            day = ValueManager.decodeInt(t.substring(2,4), 0);
                            year = ValueManager.decodeInt(t.substring(4,8), 0);
                        }
                        else if ("ymd".equals(formatRule))
                        {
                            // YYYYMMDD
                            year = ValueManager.decodeInt(t.substring(0,4), 0);
                            month = ValueManager.decodeInt(t.substring(4,6), 0);
                            day = ValueManager.decodeInt(t.substring(6,8), 0);
                        }
                        // An unrecognized rule leaves day at -1; the method then returns at once,
                        // skipping the time section too.
                        if (day < 0) return true;
                        // checkDate also covers leap years, e.g. 29022023 under dmy is rejected
                        // while 29022024 is accepted.
                        checkDate(year, month-1, day);
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month-1);
                        cal.set(Calendar.DATE, day);
                        if (exacttime)
                        {
                            cal.setTime(buildExactTime(cal.getTime(), timezone, "date", "short", exacttimehhmmssmmm));
                        }
                        String s = field.getTextFormat().format(cal.getTime());
                        field.setText(s);
                    }
                }
            }
            
            //-------------------------------------------------------------------------------
            //-------------------------------------------------------------------------------
            // special: time setting
            //-------------------------------------------------------------------------------
            //-------------------------------------------------------------------------------
            if (timeString != null && ("time".equals(format) || "datetime".equals(format)))
            {
                String t = timeString; 
                // The original length is kept because a typed nine-digit time is complete and must
                // not have exact-time parts laid over it later.
                int tOriginalLength = t.length();
                // extend to HHMMSSmmm:
                //  9 -> 090000000
                //  14 -> 140000000
                //  1455 -> 145500000
                //  145501 -> 145501000
                if (t.matches("[0123456789]{1}")) { t = "0" + t + "0000000";} 
                else if (t.matches("[0123456789]{2}")) { t = t + "0000000"; } 
                else if (t.matches("[0123456789]{4}")) { t = t + "00000"; } 
                else if (t.matches("[0123456789]{6}")) { t = t + "000"; } 
                
                // Lengths 3, 5, 7 and 8 are not padded above and so never reach nine digits; such
                // text is left as typed.
                if (t.matches("[0123456789]{9}"))
                {
                    int hour = -1;
                    int minute = -1;
                    int second = -1;
                    int milli = -1;
                    hour = ValueManager.decodeInt(t.substring(0,2), 0);
                    minute = ValueManager.decodeInt(t.substring(2,4), 0);
                    second = ValueManager.decodeInt(t.substring(4,6), 0);
                    milli = ValueManager.decodeInt(t.substring(6,9), 0);
                    
                    // Positions are fixed as HH, MM, SS and three digits of milliseconds;
                    // checkTime rejects e.g. 2561 (hour 25) or 1460 (minute 60) with a
                    // CheckException.
                    checkTime(hour, minute, second, milli);
                    
                    if (timezone != null)
                    {
                        cal.setTimeZone(TimeZone.getTimeZone(timezone));
                    }
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, second);
                    cal.set(Calendar.MILLISECOND, milli);
                    // For shorter typed times the exact-time string fills what was not typed,
                    // depending on format and mask; e.g. for time with mask short, 1455 keeps
                    // 14:55 and takes seconds and milliseconds from exacttimehhmmssmmm.
                    if (exacttime && tOriginalLength != 9)
                    {
                        cal.setTime(buildExactTime(cal.getTime(), timezone, format, formatmask, exacttimehhmmssmmm));
                    }
                    String s = field.getTextFormat().format(cal.getTime());
                    field.setText(s);
                    // A parsed time ends the method with true.
                    return true;
                }
            }
            
            return true;
        }
        catch (Throwable t)
        {
            // The warning is logged for every failure, including invalid dates and times.
            CLog.L.log(CLog.LL_WAR, "Error when processing special formatting rules: " + t.toString());
            if (t instanceof CheckException)
            {
                // Only check failures escape, as an Error carrying the CheckException whose
                // message names the wrong date or time part.
                throw new Error(t);
            }
            // Any other failure, e.g. a null text or a missing Format, counts as processed.
            return true;
        }
    }    

    /**
     * Checks that number input only contains valid characters, throws an Error otherwise
     */
    
    public static void processSpecialChecksForNumbers(ISwingFXFormattedField field,
                        String format,
                        String formatmask,
                        String language,
                        String country
                        )
    {
        String t = field.getText();
        if (t == null) return;
        // Characters are checked only when the mask is absent or contains dec; a null text passes,
        // and a mismatch is thrown as an Error.
        if (formatmask == null || formatmask.contains("dec"))
        {
            if ("int".equals(format) ||
                "long".equals(format) ||
                "short".equals(format) ||
                "biginteger".equals(format))
            {
                // Integer formats allow only blank, digits, dot, comma, apostrophe, percent, minus
                // and no-break space.
                String regex = "[ 0123456789.,'%\\-\u00a0]+";
                if (!ValueManager.checkIfStringMatchesRegularExpression(t, regex, language, country))
                {
                    throw new Error("Error in integer format");
                }            
            }
            if ("float".equals(format) ||
                "double".equals(format) || "bigdecimal".equals(format))
            {
                // Decimal formats also allow dollar and the further characters listed in the
                // class.
                String regex = "[ 0123456789.,'\u00ef\u00bf\u00bd$%\\-\u00a0]+";
                if (!ValueManager.checkIfStringMatchesRegularExpression(t, regex, language, country))
                {
                    throw new Error("Error in decimal format");
                }            
            }
        }
    }
    
    /**
     * For date/datetime/time we have values in there.
     * We fill up the time portion of our date, if that
     * is exact format
     */
    
    public static void processSpecialValueRulesForDates(ISwingFXFormattedField field,
                        String format,
                        String formatmask, 
                        String timezone, 
                        String exacttimehhmmssmmm
                        )
    {
        try
        {
            // Acts only when an exact time is configured and the field value is a non-null Date;
            // the adjusted date is handed back through setValueObject.
            if (("date".equals(format) || "datestr".equals(format) || "datetime".equals(format) || "time".equals(format)) && exacttimehhmmssmmm != null)
            {
                Date d = (Date) field.getValueObject();
                if (d != null)
                {
                    d = buildExactTime(d, timezone, format, formatmask, exacttimehhmmssmmm);
                    field.setValueObject(d);
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure, such as a value that is not a Date, is logged at info level and
            // ignored.
            CLog.L.log(CLog.LL_INF, "", t);
        }
    }

    /**
     * For numbers we want to ensure that the pre/postfixes of the format mask are contained
     */
    public static void processSpecialValueRulesForNumbers(ISwingFXFormattedField field,
                        String format,
                        String formatmask,
                        String language,
                        String country
                        )
    {
        // Applies only to number formats with a mask that is present and not a dec mask.
        if (("int".equals(format) ||
            "long".equals(format) ||
            "short".equals(format) ||
            "biginteger".equals(format) ||
            "float".equals(format) || 
            "double".equals(format) || 
            "bigdecimal".equals(format))
            &&
            formatmask != null &&
            !formatmask.contains("dec"))
        {
            String t = field.getText();
            if (t == null) return;
            {
                // The text is decorated only while it holds nothing but digits, separators, minus
                // and blanks; once prefix or postfix characters outside that set are present the
                // match fails, so they are not added twice.
                String regex = "[ 0123456789.,'\\-\u00a0]+";
                if (ValueManager.checkIfStringMatchesRegularExpression(t, regex, language, country))
                {
                    boolean changed = false;
                    // Prefix and postfix come from the mask; either may be null, and setText is
                    // called only when at least one was added.
                    ValueManager.PrePostfix pp = ValueManager.findPrePostfixInDecimalFormat(formatmask);
                    if (pp.getPrefix() != null)
                    {
                        t = pp.getPrefix() + t;
                        changed = true;
                    }
                    if (pp.getPostfix() != null)
                    {
                        t = t + pp.getPostfix();
                        changed = true;
                    }
                    if (changed)
                    {
                        field.setText(t);
                    }
                }
            }
        }
    }

    
    /**
     * We require color values to satisfy #012345 and #01234567
     */
    public static void processSpecialChecksForColor(ISwingFXFormattedField field,
                        String format,
                        String value
                        )
    {
        if (!"color".equals(format)) return;
        String t = field.getText();
        // Accepts # followed by exactly six or eight hex digits, e.g. #1a2B3c or #1a2b3c4d, while
        // #abc fails.
        boolean ok = ValueManager.checkIfStringMatchesRegularExpression(t, "[#]{1}[0123456789abcdefABCDEF]{6}", null) ||
                     ValueManager.checkIfStringMatchesRegularExpression(t, "[#]{1}[0123456789abcdefABCDEF]{8}", null);
        // The catch also receives the Error thrown for invalid input and throws a new one, so
        // invalid input always ends in an Error after the text is reset; for valid input a failure
        // of setValueObject is swallowed.
        try
        {
	        if (!ok)
	        {
	            // On invalid input the text is reset to value before the Error is thrown.
	            field.setText(value);
	            throw new Error("Error in color format.");
	        }
	        else
	        {
	            field.setValueObject(t);
	        }
        }
        catch (Throwable th)
        {
            if (!ok)
            {
                throw new Error("Error in color format.");
            }
            
        }
    }

    /*
     * Remove the line break characters from the text, tabs become blanks
     */
    public static void removeLineBreaks(ISwingFXFormattedField field)
    {
        if (field == null) return;
        String text = field.getText();
        if (text != null)
        {
            // Carriage returns and newlines are dropped and each tab becomes one blank, e.g.
            // a\r\nb\tc becomes ab c.
            String newText = text.replace("\r", "");
            newText = newText.replace("\n", "");
            newText = newText.replace("\t", " ");
            // The field is updated only when the text changed, and through CCFxUtil.invokeLater
            // rather than directly; the new text is captured in a final local for the Runnable.
            if (!newText.equals(text))
            {
                final String updateText = newText;
                CCFxUtil.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        field.setText(updateText);
                    }
                });
            }
        }
    }
    
    /**
     * Converts dates like 7.9 into 0709 and 7.9.22 into 070922 
     */
    private static String convertIntoAbbreviationDateIfRequired(String dateString)
    {
        // replace any :, / or , by the desired .
        char sep = '.';
        // Dot, comma, colon, slash and apostrophe are accepted as separators; all are first mapped
        // to a dot so indexOf can find the parts.
        String seps = ".,:/'";
        
        // Two parts with an optional trailing separator become day and month padded to two digits
        // each, e.g. 7.9. or 7/9 give 0709 and 12,3 gives 1203.
        if (dateString.matches("[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}" + "[" + seps + "]{0,1}"))
        {
            dateString = dateString.replace(':', '.');
            dateString = dateString.replace('/', '.');
            dateString = dateString.replace(',', '.');
            dateString = dateString.replace('\'', '.');
            if (dateString.endsWith(".")) dateString = dateString.substring(0, dateString.length()-1);
            // interpretation logic to recognize the different possiblitities
            int indexPoint1 = dateString.indexOf(sep);
            String s1 = dateString.substring(0, indexPoint1);
            String s2 = dateString.substring(indexPoint1  + 1);
            if (s1.length() == 1) s1 = "0" + s1;
            if (s2.length() == 1) s2 = "0" + s2;
            dateString = s1 + s2;
        } 
        else if (dateString.matches("[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}")||
                    dateString.matches("[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{4}"))
        {
            // Three parts with a last part of one, two or four digits, each short part padded,
            // e.g. 7.9.22 gives 070922 and 7.9.2022 gives 07092022; a three-digit last part
            // matches neither pattern and the text is returned unchanged, as is any text without
            // separators.
            dateString = dateString.replace(':', '.');
            dateString = dateString.replace('/', '.');
            dateString = dateString.replace(',', '.');
            dateString = dateString.replace('\'', '.');
            // interpretation logic to recognize the different possiblitities
            int indexPoint1 = dateString.indexOf(sep);
            int indexPoint2 = dateString.indexOf(sep, indexPoint1+ 1);
            String s1 = dateString.substring(0, indexPoint1);
            String s2 = dateString.substring(indexPoint1 + 1, indexPoint2);
            String s3 = dateString.substring(indexPoint2 + 1);
            if (s1.length() == 1) s1 = "0" + s1;
            if (s2.length() == 1) s2 = "0" + s2;
            if (s3.length() == 1) s3 = "0" + s3;
            dateString = s1 + s2 + s3;
        }
        return dateString;
    }
    
    
    /**
     * Converts times like 7:9 into 0709 and 11:21:52 into 112152 
     */
    private static String convertIntoAbbreviationTimeIfRequired(String dateString)
    {
        // replace any :, / or , by the desired .
        char sep = '.';
        String seps = ".,:/'";
        
        // Same separators as the date converter; two parts become HHMM, e.g. 7:9 gives 0709.
        if (dateString.matches("[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}"))
        {
            dateString = dateString.replace(':', '.');
            dateString = dateString.replace('/', '.');
            dateString = dateString.replace(',', '.');
            dateString = dateString.replace('\'', '.');
            // interpretation logic to recognize the different possiblitities
            int indexPoint1 = dateString.indexOf('.');
            String s1 = dateString.substring(0, indexPoint1);
            String s2 = dateString.substring(indexPoint1  + 1);
            if (s1.length() == 1) s1 = "0" + s1;
            if (s2.length() == 1) s2 = "0" + s2;
            dateString = s1 + s2;
        } 
        else if (dateString.matches("[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}"))
        {
            // Three parts become HHMMSS, e.g. 11:21:52 gives 112152.
            dateString = dateString.replace(':', '.');
            dateString = dateString.replace('/', '.');
            dateString = dateString.replace(',', '.');
            dateString = dateString.replace('\'', '.');
            // interpretation logic to recognize the different possiblitities
            int indexPoint1 = dateString.indexOf(sep);
            int indexPoint2 = dateString.indexOf(sep, indexPoint1+ 1);
            String s1 = dateString.substring(0, indexPoint1);
            String s2 = dateString.substring(indexPoint1 + 1, indexPoint2);
            String s3 = dateString.substring(indexPoint2 + 1);
            if (s1.length() == 1) s1 = "0" + s1;
            if (s2.length() == 1) s2 = "0" + s2;
            if (s3.length() == 1) s3 = "0" + s3;
            dateString = s1 + s2 + s3;
        }
        else if (dateString.matches("[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,2}" + "[" + seps + "]{1}[0123456789]{1,3}"))
        {
            // Four parts carry milliseconds, left-padded to three digits, so 11:21:52:5 gives
            // 112152005, which is 5 milliseconds.
            dateString = dateString.replace(':', '.');
            dateString = dateString.replace('/', '.');
            dateString = dateString.replace(',', '.');
            dateString = dateString.replace('\'', '.');
            // interpretation logic to recognize the different possiblitities
            int indexPoint1 = dateString.indexOf(sep);
            int indexPoint2 = dateString.indexOf(sep, indexPoint1+ 1);
            int indexPoint3 = dateString.indexOf(sep, indexPoint2+ 1);
            String s1 = dateString.substring(0, indexPoint1);
            String s2 = dateString.substring(indexPoint1 + 1, indexPoint2);
            String s3 = dateString.substring(indexPoint2 + 1, indexPoint3);
            String s4 = dateString.substring(indexPoint3 + 1);
            if (s1.length() == 1) s1 = "0" + s1;
            if (s2.length() == 1) s2 = "0" + s2;
            if (s3.length() == 1) s3 = "0" + s3;
            if (s4.length() == 1) 
            {
            	s4 = "00" + s4;
            }
            else if (s4.length() == 2)
            {
            	s4 = "0" + s4;
            }
            dateString = s1 + s2 + s3 + s4;
        }
        return dateString;
    }
    
    private static void checkDate(int year, int month, int day) throws Exception
    {
        // month is 0-based as in Calendar, so only 0 to 11 are valid.
        if (month < 0 || month > 11)
        {
            throw new CheckException("Month is not correct");
        }
        Calendar cal = Calendar.getInstance();
        // DATE is set to 1 before the month so that today's day number cannot push the calendar
        // into the next month, e.g. on the 31st setting February would otherwise resolve to March
        // and report 31 days.
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day < 1)
        {
            throw new CheckException("Day of month is not correct");
        }
        if (day > maxDay)
        {
            throw new CheckException("Day of month is not correct");
        }
    }
    
    private static void checkTime(int hour, int minute, int second, int milli) throws Exception
    {
        // Valid ranges are hour 0 to 23, minute and second 0 to 59 and millisecond 0 to 999; the
        // first value out of range decides the message.
        if (hour < 0)
        {
            throw new CheckException("Hour is not correct");
        }
        if (hour > 23)
        {
            throw new CheckException("Hour is not correct");
        }
        if (minute < 0)
        {
            throw new CheckException("Minute is not correct");
        }
        if (minute > 59)
        {
            throw new CheckException("Minute is not correct");
        }
        if (second < 0)
        {
            throw new CheckException("Second is not correct");
        }
        if (second > 59)
        {
            throw new CheckException("Second is not correct");
        }
        if (milli < 0)
        {
            throw new CheckException("Milli is not correct");
        }
        if (milli > 999)
        {
            throw new CheckException("Milli is not correct");
        }
    }
    
    private static String findDateFormatRule(String dateformatrule, String country, String language, String formatmask)
    {
        // An explicit dateformatrule wins; otherwise FormatRules is asked with country, language
        // and mask.
        if (dateformatrule != null) return dateformatrule;
        return FormatRules.getDateRule(country, language, formatmask);
    }

    /**
     * Takes the input date, and applies the exact time
     */
    public static Date buildExactTime(Date date, String timezone, String format, String formatmask, String exacttimehhmmssmmm)
    {
        // Without onDayLevel the fields laid over depend on the format alone.
        return buildExactTime(date, timezone, format, formatmask, exacttimehhmmssmmm, false);
    }
    
    public static Date buildExactTime(Date date, String timezone, String format, String formatmask, String exacttimehhmmssmmm, boolean onDayLevel)
    {
        try
        {
            Calendar cal = ValueManager.getCalendar(timezone);
            cal.setTime(date);
            // date and datestr, or onDayLevel, take hour, minute, second and millisecond from the
            // string; datetime and time keep the typed hour and minute and take seconds and
            // milliseconds under mask short, only milliseconds otherwise; any other format leaves
            // the clock fields as they were.
            if ("date".equals(format) || "datestr".equals(format) || onDayLevel)
            {
                cal.set(Calendar.HOUR_OF_DAY, ValueManager.getExactHourFromHHMMSSMMM(exacttimehhmmssmmm));
                cal.set(Calendar.MINUTE, ValueManager.getExactMinuteFromHHMMSSMMM(exacttimehhmmssmmm));
                cal.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exacttimehhmmssmmm));
            }
            else if ("datetime".equals(format) || "time".equals(format))
            {
                if ("short".equals(formatmask)) {
                    cal.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                    cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                } else {
                    cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exacttimehhmmssmmm));
                }
            }
            return cal.getTime();
        }
        catch (Throwable t)
        {
            // Any failure returns the input date unchanged.
            return date;
        }

    }

    /**
     * Sets the scale of the value to the number of decimals of the format mask
     */
    public static BigDecimal rightScale(BigDecimal result, String formatmask)
    {
        int numberOfDecimals = getNumberOfDecimals(formatmask);
        // Scaling happens only for a positive decimal count, e.g. dec2 turns 1.005 into 1.01 with
        // half-up rounding and 3 into 3.00; dec0, decmax0 or a mask without decimals leave the
        // value as it is.
        if (numberOfDecimals > 0)
        {
            {
                result = result.setScale(numberOfDecimals, BigDecimal.ROUND_HALF_UP);
            }
        }
        return result;
    }

    /**
     * Deduces the number of decimals from the formatmask. E.g.
     * 
     * dec2 -> 2
     * decmax3 -> 3
     */
    public static int getNumberOfDecimals (String formatmask)
    {
        int fromIndex = -1;
        if (formatmask != null && formatmask.startsWith("dec"))
        {
            fromIndex = 3;
        }
        // decmax also starts with dec, so this test overrides the start index for it: decmax3 is
        // read from index 6 and gives 3, while dec2 is read from index 3 and gives 2.
        if (formatmask != null && formatmask.startsWith("decmax"))
        {
            fromIndex = 6;
        }
        // A null mask or one not starting with dec gives -1; dec or decmax with no number, or with
        // trailing non-digit text, fails to parse, is logged and also gives -1.
        if (fromIndex > 0)
        {
            try
            {
	            String is = formatmask.substring(fromIndex);
	            int result = new Integer(is);
	            return result;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_WAR, "Error when processing format mask " + formatmask);
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * Takes text with \n\t and cr and converts it into one-line text
     */
    public static String convertMulitLineIntoOneLine(String s)
    {
        if (s == null) return null;
        // Newlines become CHAR_RETURN, tabs CHAR_TAB and carriage returns are dropped, so a \r\n
        // line end ends as a single CHAR_RETURN.
        s = s.replace("\n", CHAR_RETURN);
        s = s.replace("\t", CHAR_TAB);
        s = s.replace("\r", "");
        return s;
    }
    public static String convertOneLineIntoNormalMultiLine(String s)
    {
        if (s == null) return null;
        // Reverses convertMulitLineIntoOneLine; dropped carriage returns are not restored, so \r\n
        // comes back as \n.
        s = s.replace(CHAR_RETURN, "\n");
        s = s.replace(CHAR_TAB, "\t");
        return s;
    }
    
    public static int convertCaretPositionForMultiLine(int caretPosition, String text)
    {
        int c;
        try
        {
            // o 1234567
            // c 123\n456\n7
            int o;
            int result = caretPosition;
            for (o=0; o<caretPosition-1; o++)
            {
                c = text.charAt(o);
            }
            return result;
        }
        catch (Throwable t)
        {
            // in case of an issue: just return the input caret position and do nothing
            return caretPosition;
        }
        
    }

    public static int convertCaretPositionForOneLine(int caretPosition, String text)
    {
        int c;
        try
        {
            // o 1234567
            // c 123\n456\n7
            int o;
            int result = caretPosition;
            for (o=0; o<caretPosition-1; o++)
            {
                c = text.charAt(o);
            }
            return result;
        }
        catch (Throwable t)
        {
            // in case of an issue: just return the input caret position and do nothing
            return caretPosition;
        }
        
    }

}
