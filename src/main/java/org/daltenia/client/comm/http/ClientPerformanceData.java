/*
 * Keeps only the latest timings, e.g. 'roundtrip:120;update:30'; each registration overwrites
 * them, and a peek returns them once and clears them.
 */
package org.daltenia.client.comm.http;

public class ClientPerformanceData
{
    static String s_clientPerformanceData = null;

    public static void registerRoundtripInfo(long roundtrip, long update)
    {
        s_clientPerformanceData = "roundtrip:" + roundtrip + ";update:" + update;
    }

    public static String peekRoundtripInfo()
    {
        String result = s_clientPerformanceData;
        s_clientPerformanceData = null;

        return result;
    }

}
