package org.daltenia.client.asynch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.log.CLog;

/**
 * Generates local timer messages (no-activity messages and the per-second heartbeat message).
 * A central timer thread is started which also invokes scheduled runnables and the registered
 * heartbeat listeners.
 */
public class ClientMessageGenerator
    implements IMessageBusConstants
{

    /**
     * Sleep between two timer loop passes in milliseconds. It bounds how late a scheduled runnable
     * or the second heartbeat can fire, and it is subtracted from a detected time shift as the
     * expected gap of one pass.
     */
    static int TIMERSLEEPDURATION = 20;

    /**
     * Created by the static initializer, so loading this class already starts the timer thread. It
     * is null again after destroy() until initialize() runs.
     */
    static ClientMessageGenerator s_instance;

    /**
     * Guards only m_heartbeatListeners.
     */
    final Object m_syncher = new Object();
    // time of last activity - basis for the no-activity messages
    Date m_lastActivity = new Date();
    /**
     * Set by updateLastActivity() and never reset, so no-activity messages are sent only after the
     * first activity was reported.
     */
    boolean m_lastActivityWasChanged = false;
    Date m_lastSecondTimer = new Date();
    // note that m_lastNoActivityInSeconds contains the last no-activity seconds that were sent as
    // message
    long m_lastNoActivityInSeconds = 0;

    MyTimer m_timer = new MyTimer();
    /**
     * Checked at the start of each loop pass, so after destroy() the thread ends within one sleep
     * duration.
     */
    boolean m_stopTimer = false;

    ClientMessageGeneratorEventBridge m_eventBridge;

    Set<IHeartbeatListener> m_heartbeatListeners = new HashSet<IHeartbeatListener>();

    /**
     * Filled from any thread, walked and emptied by the timer thread only.
     */
    List<InvokeInfo> m_toInvoke = Collections.synchronizedList(new ArrayList<InvokeInfo>());

    static
    {
        initialize();
    }

    public ClientMessageGenerator()
    {
        try
        {
            m_eventBridge = new ClientMessageGeneratorEventBridge(this);
            startTimerThread();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Client message generator (part of asynch messages bus) couls not be started", t);
        }
    }

    private void startTimerThread()
    {
        CLog.L.log(CLog.LL_INF, "Central thread for creating timer, starting...");
        Thread t = new Thread(m_timer);
        // Daemon, so the timer thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public static ClientMessageGenerator getInstance()
    {
        return s_instance;
    }

    public static void initialize()
    {
        if (s_instance == null)
            s_instance = new ClientMessageGenerator();
        try
        {
            // A freshly constructed MyTimer already reports running, so this does not start a
            // second thread right after the constructor started one.
            if (!s_instance.m_timer.i_isRunning)
            {
                CLog.L.log(CLog.LL_INF, "Timer thread is not running - it is restarted as consequence");
                s_instance.startTimerThread();
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problems whene initializing ClientMessageGenerator", t);
        }
    }

    public static void destroy()
    {
        try
        {
            // The flag is read by the running thread on its next pass. A second call without
            // initialize() in between hits a null instance and is only logged.
            s_instance.m_stopTimer = true;
            s_instance.m_eventBridge.destroy();
            s_instance.m_eventBridge = null;
            s_instance = null;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problems whene destroying ClientMessageGenerator", t);
        }
    }

    public Date getLastActivity()
    {
        return m_lastActivity;
    }

    public void addHeartbeatListener(IHeartbeatListener listener)
    {
        synchronized (m_syncher)
        {
            m_heartbeatListeners.add(listener);
        }
    }

    public void removeHeartbeatListener(IHeartbeatListener listener)
    {
        synchronized (m_syncher)
        {
            m_heartbeatListeners.remove(listener);
        }
    }

    /**
     * The runnable is handed to invokeLater on the first pass where the current time is strictly
     * after atDate, so it fires up to one sleep duration late. A null atDate throws here.
     */
    public void invokeRunnableAt(Runnable runnable, Date atDate)
    {
        InvokeInfo ii = new InvokeInfo();
        ii.i_runnable = runnable;
        ii.i_at = atDate.getTime();
        m_toInvoke.add(ii);
    }

    public void updateLastActivity()
    {
        m_lastActivity = new Date();
        m_lastActivityWasChanged = true;
    }

    private void invokeHeartbeatListeners()
    {
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners during its callback. A failing listener is logged and the others still
        // run.
        IHeartbeatListener[] listeners;
        synchronized (m_syncher)
        {
            listeners = new IHeartbeatListener[m_heartbeatListeners.size()];
            m_heartbeatListeners.toArray(listeners);
        }
        for (IHeartbeatListener listener : listeners)
        {
            try
            {
                listener.reactOnHeartbeat();
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_WAR, "Error in hearbeat listener: " + t.toString());
            }
        }
    }

    /**
     * Same copy-then-call pattern as the heartbeat. delta is the shift in milliseconds and is
     * negative when the clock went back.
     */
    private void resetHeartbeatListeners(long delta)
    {
        CLog.L.log(CLog.LL_INF, "Major time shift was detected: " + delta);
        CLog.L.log(CLog.LL_INF, "Sending reset signal to all heartbeat listeners");
        IHeartbeatListener[] listeners;
        synchronized (m_syncher)
        {
            listeners = new IHeartbeatListener[m_heartbeatListeners.size()];
            m_heartbeatListeners.toArray(listeners);
        }
        for (IHeartbeatListener listener : listeners)
        {
            try
            {
                listener.reactOnReset(delta);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_WAR, "Error in hearbeat listener: " + t.toString());
            }
        }
    }

    public class MyTimer
        implements Runnable
    {

        boolean i_isRunning = true;

        /**
         * -1 until the first pass, which therefore never counts as a time shift.
         */
        long i_lastProcessing = -1;

        @Override
        public void run()
        {
            i_isRunning = true;

            CLog.L.log(CLog.LL_INF, "Central thread for creating timer events is started");

            while (true)
            {
                if (m_stopTimer)
                {
                    i_isRunning = false;
                    return;
                }
                try
                {
                    Thread.currentThread();
                    Thread.sleep(TIMERSLEEPDURATION);

                    Date now = new Date();

                    // -------------------------------------
                    // handling for minor or major timer shift
                    // -------------------------------------
                    long nowLong = now.getTime();
                    if (i_lastProcessing > 0)
                    {
                        // if for whatever reason the diff between the last and now processing -
                        // is much lower or much higher the sleep duration
                        // then -
                        // if time is much lesser we assume that computer time was set to the past
                        // if time is much higher then we assume that computer was stopped (standby
                        // / hibernate modus)
                        // -> in both cases all timer need to be set accordingly
                        long differenceToLastProcessing = nowLong - i_lastProcessing;
                        // A gap below -10 s means the clock was set back, and one above 30 s means
                        // the machine was probably suspended. Anything in between is taken as
                        // normal scheduling delay.
                        if (   differenceToLastProcessing < -10000
                            || differenceToLastProcessing > 1000 * 30)
                        {
                            // Example: after a 60 s standby the gap is about 60020 ms. Minus the
                            // 20 ms sleep this leaves a 60000 ms shift, by which the second timer
                            // and the last activity are moved so that neither counts the lost
                            // time. The no-activity seconds stay as they were, so the count that
                            // was last sent stays as well.
                            differenceToLastProcessing = differenceToLastProcessing - TIMERSLEEPDURATION;

                            m_lastSecondTimer = new Date(m_lastSecondTimer.getTime()
                                    + differenceToLastProcessing);
                            m_lastActivity = new Date(m_lastActivity.getTime() + differenceToLastProcessing);

                            // and all changed values are also send to the listeners
                            resetHeartbeatListeners(differenceToLastProcessing);
                        }
                    }
                    i_lastProcessing = nowLong;

                    // -------------------------------------
                    // check the scheduled runnable
                    // -------------------------------------
                    for (int i = m_toInvoke.size() - 1; i >= 0; i--)
                    {
                        try
                        {
                            // The list is walked backwards so removing an entry does not skip the
                            // next one. A failure for one entry is ignored and the rest are still
                            // checked.
                            InvokeInfo ii = m_toInvoke.get(i);
                            if (nowLong > ii.i_at)
                            {
                                m_toInvoke.remove(i);
                                // Runs the runnable through the static context, not on this timer
                                // thread.
                                CCStaticContext.getInstance().invokeLater(ii.i_runnable);
                            }
                        }
                        catch (Throwable t)
                        {

                        }
                    }

                    // -------------------------------------
                    // check the hearbeat listeners
                    // -------------------------------------
                    invokeHeartbeatListeners();

                    // -------------------------------------
                    // check the no activity
                    // -------------------------------------
                    long noActivityInSeconds = (now.getTime() - m_lastActivity.getTime()) / 1000;
                    // One message per elapsed second with the count in its name, so a pass
                    // spanning several seconds sends each missing one. Example: last sent 3, now 6
                    // sends dalteniaNoActivity4(), dalteniaNoActivity5() and dalteniaNoActivity6().
                    if (m_lastActivityWasChanged && m_lastNoActivityInSeconds < noActivityInSeconds)
                    {
                        for (long i = m_lastNoActivityInSeconds + 1; i <= noActivityInSeconds; i++)
                        {
                            Message m = new Message("dalteniaNoActivity" + i + "()");
                            MessageBusFactory.getInstance().sendMessage(m);
                        }
                    }
                    // Updated on every pass, even when nothing was sent, so after new activity the
                    // count drops to 0 and the sequence restarts at 1.
                    m_lastNoActivityInSeconds = noActivityInSeconds;

                    // -------------------------------------
                    // check the timer
                    // -------------------------------------
                    if (now.getTime() - m_lastSecondTimer.getTime() >= 1000)
                    {
                        // At most one message per pass. The reference is set to now rather than
                        // advanced by 1000 ms, so each pass's delay lengthens the interval instead
                        // of being caught up.
                        Message m = new Message("dalteniaHeartbeatSeccond()");
                        MessageBusFactory.getInstance().sendMessage(m);
                        m_lastSecondTimer = now;
                    }
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Error in central timer", t);
                    CLog.L.log(CLog.LL_INF, "Thread is continued - this is the central timer thread!");
                    // Any error ends this thread. A replacement is started through invokeLater and
                    // reuses the same MyTimer object, including its i_lastProcessing.
                    CCStaticContext.getInstance().invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CLog.L.log(CLog.LL_INF, "Creating new timer thread");
                            s_instance.startTimerThread();
                        }
                    });
                    i_isRunning = false;
                    return;
                }
            }
        }

    }

    class InvokeInfo
    {
        Runnable i_runnable;

        long i_at;
    }

}
