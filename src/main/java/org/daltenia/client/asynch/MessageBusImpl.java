/*
 * Delivers each message synchronously, on the calling thread, to every registered listener in the
 * set's iteration order. Adding, removing and copying listeners all lock on the set itself.
 * Delivery runs on a copy outside that lock, so a listener may add or remove listeners while it
 * handles a message. A String message is first parsed into a Message and then sent the same way.
 */
package org.daltenia.client.asynch;

import java.util.HashSet;
import java.util.Set;

import org.daltenia.client.util.log.CLog;

/**
 * Implementation of the MessageBus
 */
public class MessageBusImpl
    implements IMessageBus
{
    /**
     * Being a set, it registers a listener only once even if it is added twice.
     */
    Set<IMessageBusListener> m_listeners = new HashSet<IMessageBusListener>();

    ClientMessageGenerator m_clientMessageGenerator = ClientMessageGenerator.getInstance();

    public MessageBusImpl()
    {
    }

    @Override
    public void addMessageBusListener(IMessageBusListener listener)
    {
        synchronized (m_listeners)
        {
            m_listeners.add(listener);
        }
    }

    @Override
    public void removeMessageBusListener(IMessageBusListener listener)
    {
        synchronized (m_listeners)
        {
            m_listeners.remove(listener);
        }
    }

    @Override
    public void sendMessage(Message message)
    {
        CLog.L.log(CLog.LL_DBG, "Sending message: " + message.getCommand());

        // iterate over a copy of the listeners
        IMessageBusListener[] listenerArray;
        synchronized (m_listeners)
        {
            listenerArray = new IMessageBusListener[m_listeners.size()];
            m_listeners.toArray(listenerArray);
        }
        for (IMessageBusListener mbl : listenerArray)
        {
            // A failing listener is logged, and the remaining listeners still receive the message.
            try
            {
                mbl.reactOnMessage(message);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error occurred when tranferring message to asynch listener", t);
            }
        }
    }

    @Override
    public void sendMessage(String message)
    {
        CLog.L.log(CLog.LL_INF, "Asynchronous message published: " + message);
        Message msg = null;
        try
        {
            msg = new Message(message);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error parsing the mssage: " + message);
            // Text that cannot be parsed is logged and rethrown as Error, and no listener receives
            // it.
            throw new Error(t);
        }
        sendMessage(msg);
    }

}
