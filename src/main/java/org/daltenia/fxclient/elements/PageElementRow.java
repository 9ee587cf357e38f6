package org.daltenia.fxclient.elements;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;

/*
 * A row is a line within the flex table of its container; the components of its children are
 * placed into the row one after the other
 * 
 */
abstract public class PageElementRow extends PageElement
{
    // the row within the table of the parent container
    protected CC_FlexTableRow m_row;

    /**
     * Return the row
     */
    public CC_FlexTableRow getRowContainer()
    {
        return m_row;
    }

    /**
     * Create the row at the end of the parent container's table
     */
    @Override
    public void createComponent()
    {
        // Each call appends a new row to the end of the parent's table.
        m_row = getParentContainer().getContainer().createRow("row");
    }

    @Override
    public CC_Control getComponent()
    {
        return m_row;
    }

    /**
     * Add the component of a child to the row
     */
    @Override
    public void registerChild(PageElement child)
    {
        // a popup shows its content in a window of its own
        if (child instanceof PageElementPopup)
            return;
        // Children without a component add nothing to the row.
        if (child.getComponent() != null)
        {
            m_row.addCCControl(child.getComponent());
        }
    }

    /**
     * Remove a child and its component from the row
     */
    @Override
    public void removeChild(PageElement child)
    {
        super.removeChild(child);
        CC_Control component = child.getComponent();
        // Remove only if the component still sits in this row; it may have been added elsewhere or
        // never.
        if (component != null && component.getCCParent() == m_row)
        {
            m_row.removeCCControl(component);
        }
    }

    /**
     * Move the component of a child within the row; the index counts the children whose
     * component is in the row only
     */
    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        // The element list is reordered first, so the loop below counts children that now precede
        // the moved one.
        super.moveChildElement(child, toIndex);
        CC_Control component = child.getComponent();
        if (component == null || component.getCCParent() != m_row)
            return;
        // Children [A, popup P, B] with B moved to index 2: only A counts, so B goes to row
        // position 1.
        int rowIndex = 0;
        for (int i = 0; i < toIndex; i++)
        {
            CC_Control before = getChildren().get(i).getComponent();
            if (before != null && before.getCCParent() == m_row)
                rowIndex++;
        }
        m_row.moveCCControl(rowIndex, component);
    }

    /**
     * Remove the row from the table of the parent container
     */
    @Override
    public void destroyElement()
    {
        // Detach only while the row still hangs in a table.
        if (m_row.getCCParent() != null)
        {
            m_row.getCCParent().removeCCControl(m_row);
        }
        super.destroyElement();
        // After this getComponent returns null.
        m_row = null;
    }
}
