/*
 * Binds a radio button column element to a CC_RadioButton. Setters store attributes and raise
 * change flags, and applyComponentData pushes the flagged state to the control. A user action on
 * the button writes the button's reference value back as the element value. The button is selected
 * when the value equals the reference value, or when no value is set and the button is marked as
 * default.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.CC_RadioButton;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Radiobutton
 */
public class RADIOBUTTONElement extends PageElementColumn {

    RADIOBUTTONElement m_rbthis = this;

    CC_RadioButton m_radioButton;

    String m_value;

    boolean m_changeValue;

    /**
     * This is the value this button stands for; the button is selected when m_value matches it.
     */
    String m_refvalue;

    boolean m_changeRefvalue;

    String m_group;

    boolean m_changeGroup;

    String m_text;

    boolean m_changeText;

    /**
     * No change flag is kept for this, so setting it alone does not reselect the button; it only
     * takes effect at the next updateValue call.
     */
    boolean m_isdefault;

    public void setValue(String value) {
        m_value = value;
        m_changeValue = true;
    }

    public String getValue() {
        return m_value;
    }

    public void setRefvalue(String value) {
        m_refvalue = value;
        m_changeRefvalue = true;
    }

    public String getRefvalue() {
        return m_refvalue;
    }

    public void setGroup(String value) {
        m_group = value;
        m_changeGroup = true;
    }

    public String getGroup() {
        return m_group;
    }

    public void setText(String value) {
        m_text = value;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    public void setIsdefault(String value) {
        m_isdefault = ValueManager.decodeBoolean(value, false);
    }

    public String getIsdefault() {
        return "" + m_isdefault;
    }

    @Override
    public void createComponent() {
        m_radioButton = new CC_RadioButton(getPage());
        m_radioButton.setListener(new CC_RadioButton.IListener() {

            @Override
            public void reactOnAction(CC_Event event) {
                processSelection();
            }

        });
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_radioButton = null;
        m_rbthis = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_radioButton;
    }

    @Override
    public void applyComponentData() {
        // Registers the button in the new group before the selection is recomputed below.
        if (m_changeGroup) {
            m_radioButton.registerInGroup(m_group);
        }
        // A change to any one of value, reference value or group recomputes the selection, since
        // each can change whether this button matches.
        if (m_changeValue || m_changeRefvalue || m_changeGroup) {
            m_changeGroup = false;
            m_changeValue = false;
            m_changeRefvalue = false;
            // A missing reference value is treated as empty, so updateValue compares against ""
            // and never against null.
            if (m_refvalue == null) {
                m_refvalue = "";
            }
            updateValue(m_value);
        }
        if (m_changeText) {
            m_changeText = false;
            m_radioButton.setText(m_text);
        }

        // The base class apply runs last, after the button's own state has been set.
        super.applyComponentData();
    }

    /**
     * Returns whether the button ends up selected. For example, with reference value "A": value
     * "A" selects, value "B" deselects, and value null selects only if isdefault is true.
     */
    public boolean updateValue(String value) {
        if (value != null && ValueManager.checkIfStringsAreEqual(value, m_refvalue)) {
            m_radioButton.setSelected(true);
            return true;
        } else if (value == null && m_isdefault) {
            // no value set: the default radio button is selected
            m_radioButton.setSelected(true);
            return true;
        }
        m_radioButton.setSelected(false);
        return false;
    }

    private void processSelection() {
        // Takes the reference value as the element's own value and registers it as dirty under
        // this element's id, together with the group name.
        m_value = m_refvalue;
        registerDirtyInformation(getId(), m_refvalue, false, true, m_group, false);
    }

}
