/*
 * Stand-in for the client trigger of the mini server (package org.daltenia.miniserver), which is
 * not available to this project. It replaces long polling when the server runs in-process.
 */
package org.daltenia.miniserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runnables of the client registered under a key (the long polling URL), which tell the client to
 * call the server. For each registered runnable the server side long polls the key's address
 * (MiniServer.answerLongPolling) and runs the runnable on each "true", until the runnable is
 * removed or replaced or the answer is "false".
 */
public class ClientTrigger
{
    static Map<String, Runnable> s_runnables = new HashMap<String, Runnable>();

    public static synchronized void addRunnable(String key, Runnable runnable)
    {
        s_runnables.put(key, runnable);
        Thread thread = new Thread(() -> {
            try
            {
                for (String answer = "reconnect"; !"false".equals(answer) && isRegistered(key, runnable);
                        answer = MiniServer.getInstance().answerLongPolling(key))
                {
                    if ("true".equals(answer))
                    {
                        runnable.run();
                    }
                }
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized boolean isRegistered(String key, Runnable runnable)
    {
        return s_runnables.get(key) == runnable;
    }

    public static synchronized void removeRunnable(String key)
    {
        s_runnables.remove(key);
    }
}
