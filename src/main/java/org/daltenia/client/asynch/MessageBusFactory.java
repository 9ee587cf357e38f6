package org.daltenia.client.asynch;

/**
 * Access to the one message bus of the client.
 */
public class MessageBusFactory
{
    /**
     * Created once when the class loads; every caller shares this one bus.
     */
    static IMessageBus s_instance = new MessageBusImpl();

    public static IMessageBus getInstance()
    {
        return s_instance;
    }
}
