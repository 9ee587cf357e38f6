/*
 * Plays an audible signal each time the trigger property is set to a non-null value, and shows no
 * control, since createComponent does nothing and getComponent returns null. setTrigger raises a
 * flag, and applyComponentData consumes it and starts a Beeper thread, so the pauses between beeps
 * run off the calling thread. Sound can be switched off globally through the local client
 * configuration.
 */
package org.daltenia.fxclient.elements.impl;

import java.awt.Toolkit;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

public class BEEPElement extends PageElement
{

    String m_trigger;

    /**
     * Worker thread that emits the beeps; it does nothing when the local configuration has sound
     * turned off.
     */
    class Beeper extends Thread
    {
        int i_beepCount;
        int i_beepType;

        public Beeper(
            int beepCount,
            int beepType)
        {
            i_beepCount = beepCount;
        }

        @Override
        public void run()
        {
            if (LocalClientConfiguration.getSound() == false)
            {
                return;
            }
            doBeep();
        }

        private void doBeep()
        {
            // Beeps i_beepCount times with a 250 ms pause before every beep but the first: a count
            // of 3 gives beep, pause, beep, pause, beep. A count of 0 or less gives no beep, and
            // an interrupted pause is ignored.
            for (int i = 0; i < i_beepCount; i++)
            {
                if (i != 0)
                {
                    try
                    {
                        Thread.currentThread().sleep(250);
                    } catch (Throwable t)
                    {
                    }
                }
                CLog.L.log(CLog.LL_INF, "BEEP! - Beep was activiated");
                // The output path follows the element's m_beeptype as read when this runs: 0
                // writes character 7 to standard output, flushed once after the loop, and any
                // other value uses the AWT toolkit beep.
                if (m_beeptype == BEEPTYPE_CHAR7)
                {
                    System.out.print((char) 7);
                } else
                {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            if (m_beeptype == BEEPTYPE_CHAR7)
            {
                System.out.flush();
            }
        }

    }

    int m_beepcount = 1;
    static final int BEEPTYPE_CHAR7 = 0;
    static final int BEEPTYPE_TOOLKIT = 1;
    int m_beeptype = BEEPTYPE_CHAR7;

    boolean m_changeTrigger = false;

    public void setTrigger(
        String trigger)
    {
        m_trigger = trigger;
        m_changeTrigger = true;
    }

    public String getTrigger()
    {
        return m_trigger;
    }

    public void setBeepcount(
        String value)
    {
        // Unparsable input falls back to one beep.
        m_beepcount = ValueManager.decodeInt(value, 1);
    }

    public String getBeepcount()
    {
        return m_beepcount + "";
    }

    public void setBeeptype(
        String value)
    {
        m_beeptype = ValueManager.decodeInt(value, BEEPTYPE_CHAR7);
    }

    public String getBeeptype()
    {
        return m_beeptype + "";
    }

    @Override
    public void createComponent()
    {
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

        if (m_changeTrigger == true)
        {
            m_changeTrigger = false;
            if (m_trigger != null)
            {
                // The setter raises the flag on every call, so setting the same non-null trigger
                // again beeps again.
                new Beeper(m_beepcount, m_beeptype).start();
            }
        }
    }

}
