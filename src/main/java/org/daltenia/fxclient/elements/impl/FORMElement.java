package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * Container of rows that marks the root of the content of a window (see
 * PageElementBase.findWindowPageElement).
 */
public class FORMElement extends PageElementContainer
{

    /**
     * Null before createComponent and after destroyElement.
     */
    CC_FlexTable m_table;

    @Override
    public void createComponent()
    {
        m_table = new CC_FlexTable(getPage());
    }

    @Override
    public CC_Control getComponent()
    {
        return m_table;
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_table = null;
    }

}
