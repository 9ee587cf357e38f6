/*
 * Runs an invisible timer that fires server "invoke" actions, driven by the client heartbeat
 * instead of its own thread. On each heartbeat, the listener compares the current time with a
 * start point chosen by the duration type. Once the duration has passed, it hands a
 * ProcessTimerRun to CCFxUtil.invokeLater. m_justExecutingTimer blocks further firing until the
 * page reports a page update or the end of a server call, which is why createComponent registers
 * the element for both notifications. setDuration restarts the count from the current time.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;

public class TIMERElement extends DUMMYElement
{
    static String WAITCURSOR_NOCURSOR = "nocursor";

    static String WAITCURSOR_CROSSHAIR = "crosshair";

    TIMERElement m_this = this;

    /**
     * Milliseconds, compared against System.currentTimeMillis values. A value of 0 or less
     * disables the timer.
     */
    int m_duration = 0;

    /**
     * "regular" and null count from the last activation. "lastroundtrip" and "lastactivity" count
     * from the later of that time and the last server round trip or client activity. Any other
     * value never fires.
     */
    String m_durationtype = "regular";

    String m_waitcursor = null;

    long m_lastActivation = 0;

    public void setDuration(String value)
    {
        // Clears a pending execution and restarts counting, so a new duration measures from the
        // moment it was set.
        m_justExecutingTimer = false;
        m_lastActivation = System.currentTimeMillis();
        m_duration = ValueManager.decodeInt(value, 0);
    }

    public String getDuration()
    {
        return m_duration + "";
    }

    public void setDurationtype(String value)
    {
        m_durationtype = value;
    }

    public String getDurationtype()
    {
        return m_durationtype;
    }

    public void setWaitcursor(String value)
    {
        m_waitcursor = value;
    }

    public String getWaitcursor()
    {
        return m_waitcursor;
    }

    @Override
    public void createComponent()
    {
        m_lastActivation = new Date().getTime();
        m_hearBeatListener = new MyHeartbearListener();
        ClientMessageGenerator.getInstance().addHeartbeatListener(m_hearBeatListener);
        getPage().addNotifiedByCallServerElements(this);
        getPage().addNotifiedByPageUpdateElements(this);
    }

    @Override
    public void destroyElement()
    {
        // The heartbeat listener is only removed if createComponent registered one.
        if (m_hearBeatListener != null)
            ClientMessageGenerator.getInstance().removeHeartbeatListener(m_hearBeatListener);
        super.destroyElement();
    }

    @Override
    public CC_Control getComponent()
    {
        return null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
    }

    MyHeartbearListener m_hearBeatListener;

    boolean m_justExecutingTimer = false;

    @Override
    public void notifyPageUpdate()
    {
        super.notifyPageUpdate();
        m_justExecutingTimer = false;
    }

    @Override
    public void unnotifyCallServer()
    {
        super.unnotifyCallServer();
        m_justExecutingTimer = false;
    }

    class MyHeartbearListener implements IHeartbeatListener
    {
        public void reactOnReset(long delta)
        {
            // shift the last activation by the delta of the heartbeat reset
            m_lastActivation += delta;
        }

        public void reactOnHeartbeat()
        {
            if (m_duration <= 0)
                return;
            long m_now = System.currentTimeMillis();
            if (m_justExecutingTimer)
                return;
            boolean startTimer = false;
            if (m_durationtype == null || "regular".equals(m_durationtype))
            {
                // Example: with duration 5000 and last activation at 1000, the timer fires on the
                // first heartbeat after time 6000.
                if (m_lastActivation + m_duration < m_now)
                    startTimer = true;
            }
            else if ("lastroundtrip".equals(m_durationtype))
            {
                long timestamp = getPage().getLastServerRountripTimeStamp();
                // The later time wins, so a round trip older than the last firing cannot fire the
                // timer again straight away.
                if (m_lastActivation > timestamp)
                    timestamp = m_lastActivation;
                if (timestamp + m_duration < m_now)
                {
                    startTimer = true;
                    CLog.L.log(CLog.LL_INF, "TIMER: " + getPage().getLastServerRountripTimeStamp());
                }
            }
            else if ("lastactivity".equals(m_durationtype))
            {
                long timestamp = ClientMessageGenerator.getInstance().getLastActivity().getTime();
                if (m_lastActivation > timestamp)
                    timestamp = m_lastActivation;
                if (timestamp + m_duration < m_now)
                {
                    startTimer = true;
                    CLog.L.log(CLog.LL_INF, "TIMER: " + timestamp);
                }
            }
            if (startTimer)
            {
                m_justExecutingTimer = true;
                m_lastActivation = 9223372036853775807L; // avoid new reactOnHeartbeat
                CCFxUtil.invokeLater(createRunnableToBeExecuted());
            }
        }
    }

    protected Runnable createRunnableToBeExecuted()
    {
        return new ProcessTimerRun();
    }

    class ProcessTimerRun implements Runnable
    {
        public void run()
        {
            m_justExecutingTimer = true;
            // Runs after the heartbeat call has returned. Resetting the activation time here
            // replaces the far-future value set when firing, so the next interval counts from the
            // actual invocation.
            m_lastActivation = System.currentTimeMillis();
            if (getPage() != null) // page may already be gone
                getPage().callServerWhenPossible(m_this, getId() + ".action", "invoke", null);
        }
    }

    @Override
    public boolean checkIfServerCallCausesClosingOfPopups()
    {
        // as timer may run any time we never close popups here - even other events may happen in
        // between
        return false;
    }
}
