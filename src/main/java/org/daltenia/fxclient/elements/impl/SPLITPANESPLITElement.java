package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * One part of a SPLITPANE: a container whose flex table is handed to the parent's split pane.
 */
public class SPLITPANESPLITElement extends PageElementContainer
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
        ((SPLITPANEElement) getParent()).removeSplitPaneSplit(this);
        // The split is taken out of the parent's split pane before the container is destroyed. The
        // table is cleared last, so it still exists during super.destroyElement.
        super.destroyElement();
        m_table = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_table;
    }

    /**
     * The table becomes a split of the parent instead of being added as a child control.
     */
    @Override
    public void registerComponent()
    {
        ((SPLITPANEElement) getParent()).addSplitPaneSplit(this);
    }
}
