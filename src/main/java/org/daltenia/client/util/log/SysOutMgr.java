package org.daltenia.client.util.log;

/**
 * Switch for tracing output that goes straight to System.out (e.g. layout tracing of a page).
 */
public class SysOutMgr
{
    /**
     * Tracing is written only while this is true; callers check it before building their text.
     */
    public static boolean ON = false;

    public static void println(String s)
    {
        // Writes regardless of ON; checking it is the caller's duty.
        System.out.println(s);
    }
}
