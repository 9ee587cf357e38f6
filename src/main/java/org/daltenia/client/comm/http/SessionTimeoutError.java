package org.daltenia.client.comm.http;

/**
 * Thrown out of the data transfer on a session timeout when a timeout page is configured
 * (client parameter errorscreentimeout); the page browser then loads that page. The page browser
 * checks for exactly this class, so it must not be subclassed.
 */
public class SessionTimeoutError extends Error
{
    /**
     * An Error rather than an exception, so it passes catch (Exception) blocks on its way to the
     * page browser.
     */
    public SessionTimeoutError()
    {
        super("Session timeout");
    }
}
