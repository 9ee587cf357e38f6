/*
 * Keeps the widths and breaks settings of an adaptive area item and hands them to its
 * CC_AdaptiveAreaItem. The setters only store the text and raise a change flag. applyComponentData
 * later passes each changed value to the component, so the component is touched only after
 * createComponent has built it.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_AdaptiveAreaItem;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * Item of a ROWADAPTIVEAREA: a container whose width and row break depend on the size category of
 * the area, e.g. widths="wide:25%;normal:50%;narrow:100%" and breaks="narrow:true".
 */
public class ADAPTIVEAREAITEMElement extends PageElementContainer
{
    CC_AdaptiveAreaItem m_item;

    String m_widths;
    boolean m_changeWidths = false;

    String m_breaks;
    boolean m_changeBreaks = false;

    public void setWidths(String value)
    {
        m_widths = value;
        m_changeWidths = true;
    }

    public String getWidths()
    {
        return m_widths;
    }

    public void setBreaks(String value)
    {
        m_breaks = value;
        m_changeBreaks = true;
    }

    public String getBreaks()
    {
        return m_breaks;
    }

    @Override
    public void createComponent()
    {
        m_item = new CC_AdaptiveAreaItem(getPage());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_item = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_item;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // Each flag is cleared before the value is passed on. A value that is set again is sent
        // again on the next applyComponentData, and an unchanged value is not sent twice.
        if (m_changeWidths)
        {
            m_changeWidths = false;
            m_item.setWidths(m_widths);
        }
        if (m_changeBreaks)
        {
            m_changeBreaks = false;
            m_item.setBreaks(m_breaks);
        }
    }
}
