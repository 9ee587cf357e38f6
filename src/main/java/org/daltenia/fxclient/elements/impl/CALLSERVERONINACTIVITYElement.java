package org.daltenia.fxclient.elements.impl;

import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.GlobalEventHandler;

/**
 * Calls the server once the user has been inactive for at least duration milliseconds.
 */
public class CALLSERVERONINACTIVITYElement extends PageElement {

    /**
     * Lets the inner classes pass the element itself to callServerWhenPossible.
     */
    CALLSERVERONINACTIVITYElement m_this = this;

    int m_duration = 0;
    long m_lastActivation = 0;

    public void setDuration(String value) {
        // A new duration restarts the inactivity measurement and re-enables triggering.
        m_justExecutingCallServer = false;
        m_lastActivation = System.currentTimeMillis();
        m_duration = ValueManager.decodeInt(value, 0);
    }

    public String getDuration() {
        return "" + m_duration;
    }

    @Override
    public void createComponent() {
        m_lastActivation = (new Date()).getTime();
        m_hearBeatListener = new MyHeartbearListener();
        ClientMessageGenerator.getInstance().addHeartbeatListener(m_hearBeatListener);
        getPage().addNotifiedByPageUpdateElements(this);
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    MyHeartbearListener m_hearBeatListener;
    boolean m_justExecutingCallServer = false;
    boolean m_ignoreNextUpdate = false;

    class MyHeartbearListener implements IHeartbeatListener {
        @Override
        public void reactOnReset(long delta) {
            // Shifting by the reset delta keeps the distance between the activation time and user
            // activity the same.
            m_lastActivation = m_lastActivation + delta;
        }

        @Override
        public void reactOnHeartbeat() {
            // A duration of zero or less disables the element.
            if (m_duration <= 0)
                return;
            if (m_justExecutingCallServer)
                return;
            long now = System.currentTimeMillis();
            boolean startTimer = false;
            // determine the timestamp of last user activity
            long timestamp = GlobalEventHandler.getLastUserActivity();
            // if the last activation trigger was later than last user activity then nothing may happen here - only at next user activity a new "stop watch" will be started here
            if (m_lastActivation > timestamp)
                return;
            // now let's see if an activated stop watch here already exists but is exceeded
            if (timestamp + m_duration < now) {
                // Example: last activity at 10000, duration 5000; the call fires on the first
                // heartbeat after 15000.
                startTimer = true;
            }
            // if "stop watch" exceeded then execute the new timer work
            if (startTimer) {
                // Blocks further triggers until the resulting page update clears the flag.
                m_justExecutingCallServer = true;
                m_lastActivation = System.currentTimeMillis();
                CCFxUtil.invokeLater(createRunnableToBeExecuted());
            }
        }
    }

    @Override
    public void notifyPageUpdate() {
        // The update caused by this element's own call does not restart the timer; any other
        // update does.
        if (!m_ignoreNextUpdate)
            m_lastActivation = System.currentTimeMillis();
        m_ignoreNextUpdate = false;
        m_justExecutingCallServer = false;
    }

    @Override
    public void destroyElement() {
        if (m_hearBeatListener != null)
            ClientMessageGenerator.getInstance().removeHeartbeatListener(m_hearBeatListener);
        super.destroyElement();
    }

    class ProcessTimerRun implements Runnable {
        @Override
        public void run() {
            // the server will be triggered
            m_justExecutingCallServer = true;
            // now it is important that the last activation is set with the point in time now - everything after this will cause the next full timeframe to be measured before server gets called
            m_lastActivation = System.currentTimeMillis();
            // do the server roundtrip
            if (getPage() != null) {
                getPage().callServerWhenPossible(m_this, getId() + ".action", "invoke", new Runnable() {
                    @Override
                    public void run() {
                        m_ignoreNextUpdate = true; // set the flag to ignore next update - the activation timestamp may not be influenced by this update!
                    }
                });
            }
        }
    }

    protected Runnable createRunnableToBeExecuted() {
        return new ProcessTimerRun();
    }

}
