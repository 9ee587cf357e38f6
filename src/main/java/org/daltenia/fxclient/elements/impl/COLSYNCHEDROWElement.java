/*
 * Represents one row inside a column-synchronised pane and places its children's controls in that
 * row. createComponent requires a COLSYNCHEDPANEElement parent, takes that parent's pane and
 * creates the row control. Child controls are added to the row as children register, and are
 * removed or reordered as children change. Destroying the element removes the row from the pane.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_ColSynchedPane;
import org.daltenia.fxclient.cccontrols.layout.CC_ColSynchedRow;
import org.daltenia.fxclient.elements.PageElement;

/**
 * synched row that contains multiple synched cells to align the synched column of the
 * synchedpanel.
 * 
 */
public class COLSYNCHEDROWElement extends PageElement {

    CC_ColSynchedPane m_pane;
    CC_ColSynchedRow m_row;

    @Override
    public void createComponent() {
        // Any other parent throws an Error naming both classes, so the row cannot be created in
        // the wrong place.
        if (getParent() instanceof COLSYNCHEDPANEElement) {
            m_pane = ((COLSYNCHEDPANEElement) getParent()).getColSynchedPaneComponent();
            m_row = new CC_ColSynchedRow(getPage());
        } else {
            throw new Error("Wrong positioning of components: " + getClass().getName() + " below " + getParent().getClass().getName());
        }
    }

    @Override
    public CC_Control getComponent() {
        return m_row;
    }

    public CC_ColSynchedRow getColSynchedRow() {
        return m_row;
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // The row is taken out of the pane before both references are dropped.
        m_pane.removeCCControl(m_row);
        m_pane = null;
        m_row = null;
    }

    @Override
    public void registerChild(PageElement child) {
        // Children without a component have nothing to place and are skipped; later removal and
        // moves skip them too.
        if (child.getComponent() != null) {
            m_row.addCCControl(child.getComponent());
        }
    }

    @Override
    public void removeChild(PageElement child) {
        super.removeChild(child);
        if (child.getComponent() != null) {
            m_row.removeCCControl(child.getComponent());
        }
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex) {
        super.moveChildElement(child, toIndex);
        CC_Control childView = child.getComponent();
        if (childView == null) {
            return;
        }
        // Indices count only the row's own controls. A child at index 2 moved to 0 is removed and
        // inserted at 0, while a child already at the target index is left alone.
        int currentIndex = m_row.indexOfCCControl(childView);
        if (currentIndex == toIndex) {
            return;
        }
        m_row.removeCCControl(childView);
        m_row.addCCControl(toIndex, childView);
    }

}
