/*
 * Row element that places its child components in a CC_AdaptiveArea, which is added to the row
 * control. Setters for padding, column distance, row distance and adaptive categories store the
 * value and raise a change flag. applyComponentData forwards only the flagged values to the area,
 * clears their flags, and then runs the base class apply. Registering, removing and moving
 * children is mirrored onto the area, but only for children that have a component.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_AdaptiveArea;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementRow;

/**
 * ROW type for adaptive area
 */
public class ROWADAPTIVEAREAElement extends PageElementRow {

    CC_AdaptiveArea m_adaptiveArea;

    String m_padding;

    boolean m_changePadding = false;

    int m_coldistance = 0;

    boolean m_changeColdistance = false;

    int m_rowdistance = 0;

    boolean m_changeRowdistance = false;

    String m_adaptivecategories;

    boolean m_changeAdaptivecategories = false;

    @Override
    public void setPadding(String value) {
        m_padding = value;
        m_changePadding = true;
    }

    @Override
    public String getPadding() {
        return m_padding;
    }

    public void setColdistance(String value) {
        // The size is decoded with 0 passed as default. The flag is raised even when the number is
        // unchanged, so it is pushed again on the next apply.
        m_coldistance = ValueManager.decodeSize(value, 0);
        m_changeColdistance = true;
    }

    public String getColdistance() {
        return "" + m_coldistance;
    }

    public void setRowdistance(String value) {
        m_rowdistance = ValueManager.decodeSize(value, 0);
        m_changeRowdistance = true;
    }

    public String getRowdistance() {
        return "" + m_rowdistance;
    }

    public void setAdaptivecategories(String value) {
        m_adaptivecategories = value;
        m_changeAdaptivecategories = true;
    }

    public String getAdaptivecategories() {
        return m_adaptivecategories;
    }

    @Override
    public void createComponent() {
        // The base row control must exist first, because the adaptive area is added into m_row.
        super.createComponent();
        m_row.setComment("rowadaptivearea-row");
        m_row.setCCId("rowadaptivearea-row");
        m_adaptiveArea = new CC_AdaptiveArea(getPage());
        m_row.addCCControl(m_adaptiveArea);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Empties the area's control list before the reference to it is dropped.
        m_adaptiveArea.removeAllCCControls();
        m_adaptiveArea = null;
        m_adaptivecategories = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_adaptiveArea;
    }

    @Override
    public void applyComponentData() {

        // Each flagged setting is pushed once and its flag is cleared, so a repeated apply with no
        // new setter call changes nothing here.
        if (m_changeRowdistance) {
            m_changeRowdistance = false;
            m_adaptiveArea.setRowdistance(m_rowdistance);
        }
        if (m_changeColdistance) {
            m_changeColdistance = false;
            m_adaptiveArea.setColdistance(m_coldistance);
        }
        if (m_changeAdaptivecategories) {
            m_changeAdaptivecategories = false;
            m_adaptiveArea.setSizeCategories(m_adaptivecategories);
        }
        if (m_changePadding) {
            m_changePadding = false;
            // Padding is set on the area's outermost flex table, not on the area itself.
            m_adaptiveArea.getOutestFlexTable().setCCPadding(m_padding);
        }

        super.applyComponentData();
    }

    @Override
    public void registerChild(PageElement child) {
        // A child whose getComponent returns null is not added to the area.
        if (child.getComponent() != null) {
            m_adaptiveArea.addCCControl(child.getComponent());
        }
    }

    @Override
    public void removeChild(PageElement child) {
        // The base class updates the element tree first; the area then drops the child's control.
        super.removeChild(child);
        if (child.getComponent() != null) {
            m_adaptiveArea.removeCCControl(child.getComponent());
        }
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex) {
        super.moveChildElement(child, toIndex);
        // The same toIndex used for the element's child list is used for the area's control list.
        if (child.getComponent() != null) {
            m_adaptiveArea.moveCCControl(toIndex, child.getComponent());
        }
    }

}
