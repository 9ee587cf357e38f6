package org.daltenia.fxclient.elements;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;

/*
 * A container is the base element of several components that are using flextable
 * 
 */
abstract public class PageElementContainer extends PageElementColumn
{
    // rowdistance
    int m_rowdistance = 0;
    boolean m_changeRowdistance = false;

    /**
     * Set rowdistance
     */
    public void setRowdistance(String rowdistance)
    {
        m_rowdistance = ValueManager.decodeSize(rowdistance, 0);
        m_changeRowdistance = true;
    }

    public String getRowdistance()
    {
        return "" + m_rowdistance;
    }

    /**
     * Get component as flex table
     */
    public CC_FlexTable getContainer()
    {
        if (getComponent() instanceof CC_FlexTable)
            return (CC_FlexTable) getComponent();
        // Subclasses whose component is not a flex table fail here with an Error on any container
        // access.
        throw new Error("FlextTable Container supported");
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        try
        {
            if (child instanceof PageElementRow)
            {
                // if component has non-row children before the rows, then reduce the index
                // so that it only counts rows
                int childToIndex = toIndex;
                // toIndex counts all children; for children [label, row, row] and toIndex 2, the
                // row index becomes 1. Only indexes below toIndex are scanned.
                for (int i = 0; i < toIndex; i++)
                {
                    PageElement pe = getChildren().get(i);
                    if (!(pe instanceof PageElementRow))
                        childToIndex--;
                }

                // ok - we have to move!
                CC_FlexTable ownView = getContainer();
                CC_FlexTableRow childView = ((PageElementRow) child).getRowContainer();
                if (childView == null)
                {
                    return;
                }
                int currentIndex = ownView.indexOfRow(childView);
                if (currentIndex == childToIndex)
                    return;
                ownView.removeRow(childView);
                // After removing the row, the later positions shift down by one, so the target
                // index is reduced when moving forwards.
                if (childToIndex > currentIndex)
                    childToIndex -= 1;
                ownView.addRow(childView, childToIndex);
            }
        }
        catch (Throwable t)
        {
            // Non-row children are not moved, and failures are logged rather than passed on to the
            // caller.
            CLog.L.log(CLog.LL_ERR, "Problem occurred when moving components", t);
        }
    }

    /**
     * Apply component data into components via client components
     */
    @Override
    public void applyComponentData()
    {
        // Row distance is applied before the inherited column and databag handling.
        if (m_changeRowdistance)
        {
            m_changeRowdistance = false;
            getContainer().setRowdistance(m_rowdistance);
        }

        super.applyComponentData();
    }
}
