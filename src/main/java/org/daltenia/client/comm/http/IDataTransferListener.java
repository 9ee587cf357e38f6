package org.daltenia.client.comm.http;

/**
 * Listener that is notified when a data transfer has ended.
 */
public interface IDataTransferListener
{
    public void dataTransferEnded();
}
