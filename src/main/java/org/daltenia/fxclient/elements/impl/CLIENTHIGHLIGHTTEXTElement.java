/*
 * Highlights a search text in the page and can write a no-hit message into another page element.
 * createComponent registers the element for page-update notifications. applyComponentData
 * evaluates a changed trigger, and notifyPageUpdate re-runs the highlighting while it is active.
 * highlightExecute is always queued through CCFxUtil.invokeLater rather than called directly. It
 * marks the text in either the whole page root or the nearest element with a component, and counts
 * the hits.
 */
package org.daltenia.fxclient.elements.impl;

import java.lang.reflect.Method;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Counter;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class CLIENTHIGHLIGHTTEXTElement extends DUMMYElement {

    //
    // attributes
    //

    String m_trigger;
    /**
     * Set by every setTrigger call, even with an unchanged value, and consumed once by
     * applyComponentData.
     */
    boolean m_changeTrigger;

    public void setTrigger(String value) {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    String m_text;
    boolean m_changeText;

    public void setText(String value) {
        m_text = value;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    String m_highlightarea;

    public void setHighlightarea(String value) {
        m_highlightarea = value;
    }

    public String getHighlightarea() {
        return m_highlightarea;
    }

    String m_messagecontrolid;

    public void setMessagecontrolid(String value) {
        m_messagecontrolid = value;
    }

    public String getMessagecontrolid() {
        return m_messagecontrolid;
    }

    String m_messagenohit;

    public void setMessagenohit(String value) {
        m_messagenohit = value;
    }

    public String getMessagenohit() {
        return m_messagenohit;
    }

    /**
     * True when the highlighting is active. When the trigger changes, it is set to true if the
     * specified text is not empty and to false otherwise.
     */
    boolean m_highlightActive = false;

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        // The flag is reset first, so later applies without a new setTrigger leave
        // m_highlightActive unchanged.
        if (m_changeTrigger) {
            m_changeTrigger = false;
            if (m_trigger != null) {
                // A non-empty text only activates highlighting, which then runs at the next page
                // update; an empty text deactivates it and queues one run with the empty text
                // right away.
                if (m_text != null && m_text.length() > 0) {
                    m_highlightActive = true;
                } else {
                    m_highlightActive = false;
                    CCFxUtil.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            highlightExecute();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void createComponent() {
        // Without this registration notifyPageUpdate is never called and active highlighting would
        // not run.
        getPage().addNotifiedByPageUpdateElements(this);
    }

    @Override
    public void notifyPageUpdate() {
        super.notifyPageUpdate();
        if (m_highlightActive) {
            CCFxUtil.invokeLater(new Runnable() {

                @Override
                public void run() {
                    highlightExecute();
                }
            });

        }
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    private void highlightExecute() {
        try {
            PageElement pe = null;
            // Any value other than "pane", including null, highlights the whole page root; "pane"
            // uses the nearest page element that has a component.
            if (!"pane".equals(m_highlightarea)) {
                pe = getPage().getPageRoot();
            } else {
                pe = findPageElementWithComponent();
            }

            // Filled by highlightText with the number of hits.
            Counter counter = new Counter();
            pe.getComponent().highlightText(m_text, counter);

            if (m_messagecontrolid != null) {
                outputMessage(counter.getCount());
            }
        } catch (Throwable e) {
            // quiet;
        }
    }

    private void outputMessage(int numberOfHits) {
        // Example: text "abc" with 0 hits shows m_messagenohit, or the "messageTextSearchNoHit"
        // literal if that is null; 3 hits or an empty text write "" and clear the message.
        if (m_text != null && m_text.length() > 0 && numberOfHits == 0) {
            String message = m_messagenohit;
            if (message == null) {
                message = ClientLiterals.getLit("messageTextSearchNoHit");
            }
            outputMessageIntoPageElement(message);
        } else {
            outputMessageIntoPageElement("");
        }
    }

    private void outputMessageIntoPageElement(String message) {
        try {
            PageElement pe = findPageElementById(m_messagecontrolid);
            // The target is reached through reflection, so any page element with a public
            // setText(String) works; applyComponentData then pushes the text to its control.
            Method m = pe.getClass().getMethod("setText", new Class[] { String.class });
            m.invoke(pe, new Object[] { message });
            pe.applyComponentData();

        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "Could not pass text into message control: " + m_messagecontrolid);
        }
    }

}
