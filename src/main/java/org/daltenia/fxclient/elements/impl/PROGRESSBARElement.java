/*
 * Holds the text and value attributes of a progress bar column element, with a change flag for
 * each. When component data is applied, a changed value is passed on to the CC_ProgressBar.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ProgressBar;
import org.daltenia.fxclient.elements.PageElementColumn;

public class PROGRESSBARElement extends PageElementColumn {

    CC_ProgressBar m_progressBar;

    String m_text;

    boolean m_changeText = false;

    double m_value;

    boolean m_changeValue = false;

    public void setText(String value) {
        m_text = value;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    public void setValue(String value) {
        // The change flag is raised on every call, even when the decoded number is the same as
        // before.
        m_value = ValueManager.decodeDouble(value, 0.0);
        m_changeValue = true;
    }

    public String getValue() {
        // Returns the decoded double as text, so a value set as "45" is read back as "45.0".
        return "" + m_value;
    }

    @Override
    public void createComponent() {
        m_progressBar = new CC_ProgressBar(getPage());
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_progressBar = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_progressBar;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeValue) {
            m_changeValue = false;
            // The value is treated as a percentage and scaled to the 0..1 fraction the bar takes.
            // For example, "45" gives 0.45.
            m_progressBar.setProgress(m_value / 100d);
        }
        if (m_changeText) {
            m_changeText = false;
        }

    }

}
