/*
 * Finds the order of day, month and year in a locale's date format by formatting a fixed date and
 * locating each field in the text. The result is one of "dmy", "mdy" or "ymd" and is cached per
 * language, country, default-locale variant and mask. A formatted string without recognizable
 * fields, or with any other order, throws, and nothing is cached in that case. main runs the
 * analysis for a grid of default locales.
 */
package org.daltenia.client.util.valuemgmt;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.daltenia.client.util.log.CLog;

public class DateFormatAnalyzer
{
    /**
     * Lock used so that a result is computed and stored by only one thread at a time.
     */
    final static Object         SYNCHER            = new Object();
    /**
     * Cache of finished results; entries are only added, never removed.
     */
    final static Map<String, String> s_bufferedResults = new HashMap<String, String>();

    public static void main(String[] p_args)
    {
        try
        {
            String[] languages = new String[] { "de", "en", "fr" };
            String[] countries = new String[] { "DE", "EN", "US", "FR", "ZA" };
            for (String language : languages)
            {
                for (String country : countries)
                {
                    // The default locale is changed because the call passes nulls, and the country
                    // and language then come from the default. Since the catch is outside both
                    // loops, the first locale that throws ends the run.
                    Locale.setDefault(new Locale(language, country));
                    String format = findDateValidationFormat(null, null, null);
                    System.out.println(language + "_" + country + ": " + format + "  --------------------------------------");
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * language and country can be optionally passed - if null default properties are taken
     */
    public static String findDateValidationFormat(String country, String language, String formatmask) throws Exception
    {
        // default locale
        Locale locale = Locale.getDefault();

        // country and language handling
        if (country == null)
            country = locale.getCountry();
        if (language == null)
            language = locale.getLanguage();
        // key for the buffer map
        String key = language + "_" + country + locale.getVariant() + "_" + formatmask;

        // presence check
        String result = s_bufferedResults.get(key);
        // The key joins language, country, the default locale's variant (appended directly after
        // the country) and the mask. For example, language en, country US, no variant and a null
        // mask give "en_US_null".
        if (result != null)
            return result;

        // now we have to analyze by dedicated data and putting the result into the buffer
        CLog.L.log(CLog.LL_INF, "Analyzing date validation format for: " + country + "/" + language + "/" + formatmask);
        synchronized (SYNCHER)
        {
            // check if result is in cache
            result = s_bufferedResults.get(key);
            // Checked again under the lock, because another thread may have stored the result
            // between the first lookup and acquiring the lock.
            if (result != null)
                return result;

            // create requested locale
            locale = new Locale(language, country);

            // create 7. Aug 1999 for this locale
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The 7th of August 1999 is used because its digits separate the fields. The first '7'
            // can only come from the day (07), the first '8' only from the month (08), and the
            // first '9' only from the year.
            calendar.set(Calendar.YEAR, 1999);
            calendar.set(Calendar.MONTH, Calendar.AUGUST);
            calendar.set(Calendar.DAY_OF_MONTH, 7);
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            // A null mask and the names "short", "medium" and "long" all keep the locale's MEDIUM
            // format. Any other string is tried as a SimpleDateFormat pattern.
            if (formatmask != null && !formatmask.equals("short") && !formatmask.equals("medium") && !formatmask.equals("long"))
            {
                try
                {
                    df = new SimpleDateFormat(formatmask, locale);
                }
                catch (Throwable t)
                {
                    // invalid mask: keep the locale's medium format
                }
            }
            // The formatter uses the same UTC zone as the calendar, so the formatted day cannot
            // move to the 6th or 8th.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formatted = (df.format(calendar.getTime()));
            CLog.L.log(CLog.LL_INF, "String for 07.08.1999: " + formatted);

            // from this we derive situation
            boolean obscureSituation = false;
            int indexY = formatted.indexOf('9');
            if (indexY < 0)
                obscureSituation = true;
            int indexM = formatted.indexOf('8');
            if (indexM < 0)
            {
                // When the month is written as a word, its short name and then its full name are
                // looked up in the locale's own symbols.
                String monthName = java.text.DateFormatSymbols.getInstance(locale).getShortMonths()[Calendar.AUGUST];
                indexM = formatted.indexOf(monthName);
                if (indexM < 0)
                {
                    monthName = java.text.DateFormatSymbols.getInstance(locale).getMonths()[Calendar.AUGUST];
                    indexM = formatted.indexOf(monthName);
                    if (indexM < 0)
                        obscureSituation = true;
                }
            }
            int indexD = formatted.indexOf('7');
            if (indexD < 0)
                obscureSituation = true;

            // A field that cannot be found leaves its index at -1, so the order comparisons below
            // would be meaningless. The method throws instead.
            if (obscureSituation)
            {
                throw new Exception("Could not analyse date format");
            }

            // Example: "07.08.1999" gives day 1, month 4 and year 7, so the result is "dmy". "Aug
            // 7, 1999" finds the short name at 0, the day at 4 and the year at 8, so the result is
            // "mdy".
            result = null;

            // day, month, year
            if (indexD < indexM && indexM < indexY)
                result = "dmy";

            // month, day, year
            if (indexM < indexD && indexD < indexY)
                result = "mdy";

            // year, month, day
            if (indexY < indexM && indexM < indexD)
                result = "ymd";

            // Orders other than these three (for example day, year, month) leave the result null
            // and are rejected.
            if (result == null)
            {
                throw new Exception("Unknown sequence of day month year");
            }

            // Only successful analyses reach the cache, so a failing key is recomputed on every
            // call.
            s_bufferedResults.put(key, result);
            CLog.L.log(CLog.LL_INF, "Analyzing date validation format result: " + result);
            return result;
        }
    }
}
