/*
 * Represents one row of a fixed grid. It creates a CC_FlexGridRow inside the parent grid's
 * FlexGrid and mirrors the child elements' components into that row. Index, selection and row
 * height attributes are stored, and applyComponentData pushes the selection and then notifies
 * registered listeners. createComponent must run before setRowheight or any child registration,
 * since both use the row directly.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.HashSet;
import java.util.Set;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGrid;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGridRow;
import org.daltenia.fxclient.elements.PageElement;

public class FIXGRIDROWElement extends PageElement {

    String m_index;

    boolean m_changeIndex = false;

    String m_selected;

    boolean m_changeSelected = false;

    CC_FlexGridRow m_row;

    /**
     * Parsed form of m_index; it is -1 until set, -1 is the default given to decodeInt, and
     * getRowIndex returns this value.
     */
    int m_indexInt = -1;

    int m_rowheight = -1;

    /**
     * A HashSet, so adding the same listener twice registers it once, and the order in which
     * listeners are called is not fixed.
     */
    Set<IApplyComponentDataListener> m_applyComponentDataListeners = new HashSet<>();

    public interface IApplyComponentDataListener {
        void reactOnApplyComponentData(FIXGRIDROWElement row);
    }

    public void addApplyComponentDataListener(IApplyComponentDataListener acdl) {
        m_applyComponentDataListeners.add(acdl);
    }

    public void removeApplyComponentDataListener(IApplyComponentDataListener acdl) {
        m_applyComponentDataListeners.remove(acdl);
    }

    public void setSelected(String selected) {
        m_selected = selected;
        m_changeSelected = true;
    }

    public String getSelected() {
        return m_selected;
    }

    public void setRowheight(String rowheight) {
        m_rowheight = ValueManager.decodeSize(rowheight, -1);
        // Applied to the row at once rather than in applyComponentData, so the row must already
        // exist.
        getGridRow().setRowheight(m_rowheight);
    }

    public String getRowheight() {
        return "" + m_rowheight;
    }

    public int getRowheightInt() {
        return m_rowheight;
    }

    public void setIndex(String index) {
        m_index = index;
        m_indexInt = ValueManager.decodeInt(m_index, -1);
        m_changeIndex = true;
    }

    public String getIndex() {
        return m_index;
    }

    public int getIndexInt() {
        return m_indexInt;
    }

    public void createComponent() {
        // The cast requires the parent to be a FIXGRIDElement; the new row belongs to that grid's
        // FlexGrid.
        CC_FlexGrid owner = ((FIXGRIDElement) getParent()).getFlexGrid();
        m_row = new CC_FlexGridRow(getPage(), owner);
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeIndex) {
            // Only the flag is reset; the index reaches the grid through getRowIndex rather than
            // here.
            m_changeIndex = false;
        }
        if (m_changeSelected) {
            m_changeSelected = false;
            boolean isSelected = ValueManager.decodeBoolean(m_selected, false);
            // Both the selected state and the matching select or deselect call are applied, from
            // the decoded value with false as default.
            m_row.setSelected(isSelected);
            if (isSelected)
                m_row.select();
            else
                m_row.deselect();
        }
        // Listeners run on every call, whether or not anything changed, and after the selection is
        // updated.
        for (IApplyComponentDataListener acdl : m_applyComponentDataListeners) {
            acdl.reactOnApplyComponentData(this);
        }
    }

    public CC_Control getComponent() {
        return m_row;
    }

    public CC_FlexGridRow getGridRow() {
        return m_row;
    }

    public void registerChild(PageElement child) {
        super.registerChild(child);
        // The child's component is added after the super registration; the grid-cell update runs
        // only for a non-null component.
        m_row.addCCControl(child.getComponent());
        if (child.getComponent() != null)
            child.getComponent().updateDueToRenderedAsGridCell();
    }

    public void removeChild(PageElement child) {
        // The component is taken out of the row first, and only then is the element removed from
        // the parent.
        if (child.getComponent() != null)
            m_row.removeCCControl(child.getComponent());
        super.removeChild(child);
    }

    public void moveChildElement(PageElement child, int index) {
        super.moveChildElement(child, index);
        m_row.moveCCControl(index, child.getComponent());
    }

    @Override
    protected int getRowIndex() {
        return m_indexInt;
    }

    @Override
    protected String getIdForDrop() {
        return getParent().getId(); // only on surrounding grid component
    }

}
