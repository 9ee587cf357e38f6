package org.daltenia.client.asynch;

/**
 * Receiver of the messages of the message bus; it picks the messages it is interested in by
 * their command.
 */
public interface IMessageBusListener
{
    /**
     * Called for every message on the bus; ignore the commands that are not of interest.
     */
    public void reactOnMessage(Message message);
}
