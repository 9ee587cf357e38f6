package org.daltenia.client.comm.http;

/**
 * Thrown when the server requests a reload of the client (header daltenia-reload or a
 * response ending with ERR:ClientToBeReloaded).
 */
public class ReloadOfClientRequiredException extends Exception
{
    boolean m_keepSession;

    public ReloadOfClientRequiredException(boolean keepSession)
    {
        super("Reload of client required, keeping session: " + keepSession);
        // Tells the reload whether to continue the current server session or start a new one.
        m_keepSession = keepSession;
    }

    public boolean getKeepSession()
    {
        return m_keepSession;
    }
}
