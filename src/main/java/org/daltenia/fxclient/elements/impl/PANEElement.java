/*
 * Backs a plain container element with a flex table created for its page; the table lives from
 * createComponent until destroyElement, which clears it only after the superclass teardown has
 * run.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * Plain container: a flex table holding the rows of its children.
 */
public class PANEElement extends PageElementContainer
{
    CC_FlexTable m_table;

    @Override
    public void createComponent()
    {
        m_table = new CC_FlexTable(getPage());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_table = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_table;
    }
}
