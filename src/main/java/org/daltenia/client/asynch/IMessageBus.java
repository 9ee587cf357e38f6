package org.daltenia.client.asynch;

/**
 * Client-local publish/subscribe bus: every listener receives every message. A message is a
 * method call string such as "dalteniaNoActivity4()" or "message(a,b)".
 */
public interface IMessageBus
{
    /**
     * Every listener added here receives every message sent afterwards and picks what it needs by
     * command.
     */
    public void addMessageBusListener(IMessageBusListener listener);

    public void removeMessageBusListener(IMessageBusListener listener);

    public void sendMessage(Message message);

    /**
     * Parses the method call string into a Message and sends it.
     */
    public void sendMessage(String message);
}
