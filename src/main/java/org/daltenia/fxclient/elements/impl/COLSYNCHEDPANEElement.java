package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_ColSynchedPane;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Pane of COLSYNCHEDROW children whose columns are aligned with each other. A row removes itself
 * from the pane when it is destroyed.
 */
public class COLSYNCHEDPANEElement extends PageElementColumn
{
    /**
     * Null before createComponent and after destroyElement.
     */
    CC_ColSynchedPane m_pane;

    @Override
    public void createComponent()
    {
        m_pane = new CC_ColSynchedPane(getPage());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_pane = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_pane;
    }

    public CC_ColSynchedPane getColSynchedPaneComponent()
    {
        return m_pane;
    }

    /**
     * Only rows are placed into the pane.
     */
    @Override
    public void registerChild(PageElement child)
    {
        // Other children stay in the element tree, but their components never enter the pane.
        if (child instanceof COLSYNCHEDROWElement)
            m_pane.addCCControl(child.getComponent());
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        // Elements are reordered first; the loop counts the rows now in front of the moved child.
        super.moveChildElement(child, toIndex);
        if (!(child instanceof COLSYNCHEDROWElement))
            return;
        // only rows are in the pane
        int rowIndex = 0;
        // Children [row a, other x, row b] with b moved to index 2: rowIndex becomes 1.
        for (int i = 0; i < toIndex; i++)
            if (getChildren().get(i) instanceof COLSYNCHEDROWElement)
                rowIndex++;
        m_pane.moveCCControl(rowIndex, child.getComponent());
    }
}
