/*
 * Formats each log record as one line of fixed-width fields: timestamp, thread id, level, message
 * and source class>method. When a throwable is attached, its stack trace follows the line.
 */
package org.daltenia.client.util.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Client side pretty log format
 * 
 */
public class CLogFormatter extends Formatter
{
    /**
     * Reused for every record; format sets its time from the record before reading any field.
     */
    Calendar cal = Calendar.getInstance();

    @Override
    public String format(LogRecord record)
    {
        StringBuffer result = new StringBuffer();

        cal.setTimeInMillis(record.getMillis());
        result.append(cal.get(Calendar.YEAR));
        result.append(":");
        // Calendar months start at 0, hence the +1.
        result.append(fv("" + (cal.get(Calendar.MONTH) + 1), 2));
        result.append(":");
        result.append(fv("" + cal.get(Calendar.DAY_OF_MONTH), 2));
        result.append(" ");
        result.append(fv("" + cal.get(Calendar.HOUR_OF_DAY), 2));
        result.append(":");
        result.append(fv("" + cal.get(Calendar.MINUTE), 2));
        result.append(":");
        result.append(fv("" + cal.get(Calendar.SECOND), 2));
        result.append(":");
        result.append(fv("" + cal.get(Calendar.MILLISECOND), 3));
        result.append(" | ");
        result.append(fs("" + record.getThreadID(), 6));
        result.append(" | ");
        result.append(fs("" + record.getLevel(), 8));
        result.append(" | ");
        result.append(record.getMessage());
        result.append(" .......... ");
        result.append(record.getSourceClassName());
        result.append(">");
        result.append(record.getSourceMethodName());
        result.append("\n");

        if (record.getThrown() != null)
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The writer buffers its output, so it must be flushed before the bytes are read back.
            PrintWriter pw = new PrintWriter(baos);
            record.getThrown().printStackTrace(pw);
            pw.flush();
            result.append(".......... Stacktrace Info ..........\n");
            result.append(baos.toString());
        }

        return result.toString();
    }

    /**
     * Left-pads with zeros and keeps the last length characters: fv("7", 2) gives 07 and fv("5",
     * 3) gives 005.
     */
    private String fv(String value, int length)
    {
        if (value.length() < length)
            value = "000" + value;
        return value.substring(value.length() - length);
    }

    /**
     * Right-pads with spaces and keeps the first length characters, so longer values are cut:
     * fs("WARNING", 8) gives WARNING plus one space.
     */
    private String fs(String value, int length)
    {
        if (value.length() < length)
            value = value + "          ";
        return value.substring(0, length);
    }

}
