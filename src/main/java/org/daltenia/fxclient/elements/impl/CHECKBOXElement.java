/*
 * Binds a checkbox control to a boolean value that may be null, a third state that is kept only
 * when triplestate is on. Setters store values and raise change flags. applyComponentData pushes
 * only flagged values into the control. A user click registers the control's new state as a "true"
 * or "false" dirty entry under the element id.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_CheckBox;
import org.daltenia.fxclient.elements.PageElementColumn;

public class CHECKBOXElement extends PageElementColumn {

    Boolean m_selected;
    /**
     * Starts true so the first apply always sets the control, even if setSelected was never
     * called.
     */
    boolean m_changeSelected = true;

    public void setSelected(String value) {
        if (value == null)
            m_selected = null;
        else
            m_selected = ValueManager.decodeBoolean(value, false);
        m_changeSelected = true;
    }

    public String getSelected() {
        if (m_selected == null)
            return null;
        return "" + m_selected;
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

    boolean m_triplestate;

    public void setTriplestate(String value) {
        m_triplestate = ValueManager.decodeBoolean(value, false);
        // The triple-state setting decides how null is treated, so changing it re-applies the
        // selection.
        m_changeSelected = true;
    }

    public String getTriplestate() {
        return "" + m_triplestate;
    }

    CC_CheckBox m_checkBox;

    @Override
    public void createComponent() {
        m_checkBox = new CC_CheckBox(getPage());
        m_checkBox.addEventHandler(ActionEvent.ACTION, new MyActionHandler());
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_checkBox = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_checkBox;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeSelected) {
            m_changeSelected = false;
            // Without triplestate, null is replaced by false, so getSelected afterwards returns
            // "false" rather than null.
            if (!m_triplestate && m_selected == null)
                m_selected = false;
            m_checkBox.setSelected(m_selected);
        }
        if (m_changeText) {
            m_changeText = false;
            m_checkBox.setText(m_text);
        }
    }

    class MyActionHandler implements EventHandler<ActionEvent> {
        @Override
        public void handle(ActionEvent event) {
            // Reads the state from the control, not m_selected, so m_selected keeps the last value
            // set from outside.
            processSelection(m_checkBox.isSelected());
        }
    }

    private void processSelection(boolean value) {
        // transfer value from control into buffer and into server data structure
        registerDirtyInformation(getId(), "" + value);
    }

}
