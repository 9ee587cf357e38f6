package org.daltenia.client.comm.http;

import java.net.InetAddress;

import org.daltenia.client.util.log.CLog;

/**
 * Name of the client machine, used as client id when no id is configured.
 */
public class ClientHostName
{
    // looked up once: the client id is asked for on every round trip
    static final String s_clientHostName = readClientHostName();

    /**
     * Returns the local host name, or null if it cannot be found.
     */
    public static String getClientHostName()
    {
        return s_clientHostName;
    }

    /**
     * Runs once, during class initialisation.
     */
    private static String readClientHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Throwable t)
        {
            // Any failure, even an Error, is only logged; the name stays null for the life of the
            // class and is never looked up again.
            CLog.L.log(CLog.LL_INF, "Problems when reading the client host name: " + t.toString());
            return null;
        }
    }
}
