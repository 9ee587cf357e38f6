/*
 * Turns the generic field element into a multi-line text area by installing a CC_TextArea as its
 * field. It adds one boolean attribute, passed on to the area's setTabtonextcomponent. That flag
 * is pushed before the superclass applies the field's other data.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_TextArea;

/**
 * Page element for a multi-line text area.
 */
public class TEXTAREAElement extends FIELDElement
{
    @Override
    protected void createFieldComponent(Map<String, String> attributes)
    {
        m_field = new CC_TextArea(getPage());
    }

    boolean m_tabtonextcomponent = false;

    boolean m_changeTabtonextcomponent = false;

    public void setTabtonextcomponent(String value)
    {
        m_tabtonextcomponent = ValueManager.decodeBoolean(value, false);
        m_changeTabtonextcomponent = true;
    }

    public String getTabtonextcomponent()
    {
        return m_tabtonextcomponent + "";
    }

    @Override
    public void applyComponentData()
    {
        if (m_changeTabtonextcomponent)
        {
            // The cast holds because createFieldComponent installs a CC_TextArea.
            m_changeTabtonextcomponent = false;
            ((CC_TextArea) m_field).setTabtonextcomponent(m_tabtonextcomponent);
        }
        super.applyComponentData();
    }
}
