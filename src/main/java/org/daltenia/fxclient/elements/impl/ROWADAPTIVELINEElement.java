/*
 * Row element that places its child components in a CC_AdaptiveLine, which is added to the row
 * control. Setters for padding, column distance, row distance, break pixels and break index store
 * the value and raise a change flag. applyComponentData forwards only the flagged values to the
 * line, clears their flags, and then runs the base class apply. Registering, removing and moving
 * children is mirrored onto the line for children that have a component.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_AdaptiveLine;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementRow;

/**
 * Row whose components are arranged in one line, which is broken into multiple lines if there is not enough space.
 */
public class ROWADAPTIVELINEElement extends PageElementRow {

    CC_AdaptiveLine m_adaptiveLine;

    int m_coldistance = 0;

    boolean m_changeColdistance = false;

    int m_rowdistance = 0;

    boolean m_changeRowdistance = false;

    /**
     * 200 is the initial value and also the default used when decoding. Because the flag starts
     * false, the line only receives it once setBreakpixels has been called.
     */
    int m_breakpixels = 200;

    boolean m_changeBreakpixels = false;

    /**
     * As with break pixels, the initial value of 1 is only pushed to the line after setBreakindex
     * has been called.
     */
    int m_breakindex = 1;

    boolean m_changeBreakindex = false;

    String m_padding;

    boolean m_changePadding = false;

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

    public void setBreakpixels(String value) {
        // Decoded as a plain int rather than as a size, unlike the two distances.
        m_breakpixels = ValueManager.decodeInt(value, 200);
        m_changeBreakpixels = true;
    }

    public String getBreakpixels() {
        return "" + m_breakpixels;
    }

    public void setBreakindex(String value) {
        m_breakindex = ValueManager.decodeInt(value, 1);
        m_changeBreakindex = true;
    }

    public String getBreakindex() {
        return "" + m_breakindex;
    }

    @Override
    public void createComponent() {
        // The base row control must exist before the adaptive line can be added into m_row.
        super.createComponent();
        m_row.setComment("rowadaptivline-row");
        m_row.setCCId("rowadaptiveline-row");
        m_adaptiveLine = new CC_AdaptiveLine(getPage());
        m_row.addCCControl(m_adaptiveLine);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Empties the line's control list before the reference to it is dropped.
        m_adaptiveLine.removeAllCCControls();
        m_adaptiveLine = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_adaptiveLine;
    }

    @Override
    public void applyComponentData() {

        // Each flagged setting is pushed once and its flag is cleared, so a repeated apply with no
        // new setter call changes nothing here.
        if (m_changeRowdistance) {
            m_changeRowdistance = false;
            m_adaptiveLine.setRowdistance(m_rowdistance);
        }
        if (m_changeColdistance) {
            m_changeColdistance = false;
            m_adaptiveLine.setColdistance(m_coldistance);
        }
        if (m_changeBreakindex) {
            m_changeBreakindex = false;
            m_adaptiveLine.setBreakIndex(m_breakindex);
        }
        if (m_changeBreakpixels) {
            m_changeBreakpixels = false;
            m_adaptiveLine.setBreakPixels(m_breakpixels);
        }
        if (m_changePadding) {
            m_changePadding = false;
            // Padding is set on the line's outermost flex table, not on the line itself.
            m_adaptiveLine.getOutestFlexTable().setCCPadding(m_padding);
        }

        super.applyComponentData();
    }

    @Override
    public void registerChild(PageElement child) {
        // A child whose getComponent returns null is not added to the line.
        if (child.getComponent() != null) {
            m_adaptiveLine.addCCControl(child.getComponent());
        }
    }

    @Override
    public void removeChild(PageElement child) {
        // The base class updates the element tree first; the line then drops the child's control.
        super.removeChild(child);
        if (child.getComponent() != null) {
            m_adaptiveLine.removeCCControl(child.getComponent());
        }
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex) {
        super.moveChildElement(child, toIndex);

        if (child.getComponent() != null) {
            // The same toIndex used for the element's child list is used for the line's control
            // list.
            m_adaptiveLine.moveCCControl(toIndex, child.getComponent());
        }
    }

}
