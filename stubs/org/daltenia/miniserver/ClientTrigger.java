/*
 * Stand-in for the client trigger of the mini server (package org.daltenia.miniserver), which is
 * not available to this project. It replaces long polling when the server runs in-process.
 */
package org.daltenia.miniserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnables of the client registered under a key (the long polling URL); the server side fires
 * them through trigger(key) to tell the client to call the server.
 */
public class ClientTrigger
{
    static Map<String, Runnable> s_runnables = new HashMap<String, Runnable>();

    public static synchronized void addRunnable(String key, Runnable runnable)
    {
        s_runnables.put(key, runnable);
    }

    public static synchronized void removeRunnable(String key)
    {
        s_runnables.remove(key);
    }

    /**
     * Runs the runnable registered under the key; returns false if there is none.
     */
    public static boolean trigger(String key)
    {
        Runnable runnable;
        synchronized (ClientTrigger.class)
        {
            runnable = s_runnables.get(key);
        }
        if (runnable == null)
        {
            return false;
        }
        runnable.run();
        return true;
    }
}
