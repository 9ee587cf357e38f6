package org.daltenia.client.comm.http;

/**
 * Failure of a data transfer, kept by DataTransfer and read out via
 * getDataTransferException(). It may carry the request to reload the client.
 */
public class DataTransferException extends Exception
{
    /**
     * Both default to false, so a plain transfer failure asks for no reload.
     */
    boolean m_reloadRequired = false;

    boolean m_reloadRequiredWithKeepingSession = false;

    public DataTransferException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Flags that the client has to be reloaded, with or without keeping the server session.
     */
    public void setReloadRequired(boolean reloadRequired, boolean keepSession)
    {
        // Both flags are replaced on every call, so a later call can clear a reload flagged
        // earlier.
        m_reloadRequired = reloadRequired;
        m_reloadRequiredWithKeepingSession = keepSession;
    }

    public boolean isReloadRequired()
    {
        return m_reloadRequired;
    }

    public boolean getReloadRequiredWithKeepingSession()
    {
        return m_reloadRequiredWithKeepingSession;
    }
}
