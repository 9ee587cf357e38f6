/*
 * Calls this element's server action once for each new non-null trigger value. The call is either
 * queued for a later pass on the FX thread or scheduled a number of milliseconds ahead. setTrigger
 * raises a flag that applyComponentData consumes; a null trigger only clears the flag. The
 * scheduled run checks that the element still has a page before calling the server, since it may
 * have been detached in the meantime.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class CALLSERVERONTRIGGERElement extends PageElement {

    int m_duration = 0;

    public void setDuration(String value) {
        m_duration = ValueManager.decodeInt(value, 0);
    }

    public String getDuration() {
        return "" + m_duration;
    }

    String m_trigger;

    boolean m_changeTrigger;

    public void setTrigger(String value) {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    @Override
    public void createComponent() {
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            m_changeTrigger = false;
            if (m_trigger != null) {
                ProcessRun r = new ProcessRun();
                // A duration of 0 or below means no delay; a duration of 500 schedules the run 500
                // ms after this apply.
                if (m_duration <= 0)
                    CCFxUtil.invokeMuchLater(r);
                else {
                    ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis() + m_duration));
                }
            }
        }
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void destroyElement() {
    }

    class ProcessRun implements Runnable {
        @Override
        public void run() {
            // By the time the run executes, the element may no longer belong to a page, and then
            // no call is made.
            if (getPage() != null) {
                getPage().callServerWhenPossible(m_this, getId() + ".action", "invoke", null);
            }
        }
    }

}
