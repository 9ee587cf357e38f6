package org.daltenia.client.comm.http;

/**
 * Thrown when the server answers that the session is not available anymore (response starting
 * with CCSESSIONTIMEOUT).
 */
public class SessionTimeoutException extends Exception
{
    /**
     * Carries no details; the type alone tells callers the session is gone.
     */
    public SessionTimeoutException()
    {
        super("Session timeout");
    }
}
