package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Static item of a COMBOBOX: its id is the value, text/valuecomment/image are shown. It has no
 * component and sends nothing; the COMBOBOX reads the items from its children.
 */
public class COMBOBOXITEMElement extends PageElement {

    String m_text;

    String m_valuecomment;

    String m_image;

    /**
     * One flag for text, valuecomment and image: any change rebuilds the whole item list.
     */
    boolean m_changeItem = false;

    public void setText(String value) {
        m_text = value;
        m_changeItem = true;
    }

    public String getText() {
        return m_text;
    }

    public void setValuecomment(String value) {
        m_valuecomment = value;
        m_changeItem = true;
    }

    public String getValuecomment() {
        return m_valuecomment;
    }

    public void setImage(String value) {
        m_image = value;
        m_changeItem = true;
    }

    public String getImage() {
        return m_image;
    }

    @Override
    public void createComponent() {
    }

    @Override
    public CC_Control getComponent() {
        // No component; the item exists only as data read by the combobox.
        return null;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeItem) {
            // Reset before notifying; the combobox picks up the values when it next applies its
            // data.
            m_changeItem = false;
            notifyComboBox();
        }
    }

    @Override
    public void registerComponent() {
        // A newly registered item rebuilds the list even if none of its setters ran.
        super.registerComponent();
        notifyComboBox();
    }

    @Override
    public void destroyElement() {
        // the combobox rebuilds its items after the removal, in its next applyComponentData
        notifyComboBox();
        super.destroyElement();
    }

    /**
     * The COMBOBOX rebuilds its item list, children included, only when its binding is marked as
     * changed.
     */
    private void notifyComboBox() {
        // Under any other parent the item only holds its values; nothing is notified.
        if (getParent() instanceof COMBOBOXElement) {
            ((COMBOBOXElement) getParent()).m_changeValidvaluesbinding = true;
        }
    }

}
