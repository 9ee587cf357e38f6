package org.daltenia.client.comm.http.util;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;

/**
 * Creates the HTTP communicator of the http library chosen by the client parameter
 * httplibrary (LocalClientConfiguration.s_httplibrary).
 */
public class HttpCommunicatorFactory
{
    /**
     * Returns a new instance per call, since each communicator holds the state of one exchange.
     */
    public static IHttpCommunicator createCommunicator()
    {
        // "java" (HttpURLConnection) is the only library available
        if (!"java".equals(LocalClientConfiguration.s_httplibrary))
        {
            // An unknown or unset name only logs a warning and never fails.
            CLog.L.log(CLog.LL_WAR, "Http library " + LocalClientConfiguration.s_httplibrary + " is not available, using java");
        }
        return new JavaHttpCommunicator();
    }
}
