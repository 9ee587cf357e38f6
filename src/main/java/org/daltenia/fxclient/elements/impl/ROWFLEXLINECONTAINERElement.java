/*
 * Row element that wraps a flex line container inside its row control and routes child controls
 * into that container. createComponent first lets the superclass build the row, then adds the
 * container, so the other overrides depend on createComponent having run. Padding and distance
 * setters only store the value and raise a flag; applyComponentData sends the flagged values to
 * the container before the superclass applies its data, and clears each flag so a value is sent
 * once per change.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexLineContainer;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementRow;

/**
 * Specific sub section of table (within table layout tag: "row")
 */
public class ROWFLEXLINECONTAINERElement extends PageElementRow {

    CC_FlexLineContainer m_flexLineContainer;

    String m_padding;
    boolean m_changePadding = false;

    @Override
    public void setPadding(String p) {
        m_padding = p;
        m_changePadding = true;
    }

    @Override
    public String getPadding() {
        return m_padding;
    }

    int m_coldistance = 0;
    boolean m_changeColdistance = false;

    public void setColdistance(String p) {
        m_coldistance = ValueManager.decodeSize(p, 0);
        m_changeColdistance = true;
    }

    public String getColdistance() {
        return "" + m_coldistance;
    }

    int m_rowdistance = 0;
    boolean m_changeRowdistance = false;

    /**
     * Same decoding as setColdistance, with 0 as the default given to decodeSize; the string is
     * parsed here, not in applyComponentData.
     */
    public void setRowdistance(String p) {
        m_rowdistance = ValueManager.decodeSize(p, 0);
        m_changeRowdistance = true;
    }

    public String getRowdistance() {
        return "" + m_rowdistance;
    }

    @Override
    public void createComponent() {
        super.createComponent();
        m_row.setComment("rowflexlinecontainer-row");
        m_row.setCCId("rowflexlinecontainer-row");
        m_flexLineContainer = new CC_FlexLineContainer(getPage());
        m_row.addCCControl(m_flexLineContainer);
    }

    /**
     * The superclass teardown runs first, then the container drops all its child controls and the
     * reference is cleared, so getComponent returns null afterwards.
     */
    @Override
    public void destroyElement() {
        super.destroyElement();
        m_flexLineContainer.removeAllCCControls();
        m_flexLineContainer = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_flexLineContainer;
    }

    @Override
    public void applyComponentData() {
        if (m_changeRowdistance) {
            m_changeRowdistance = false;
            m_flexLineContainer.setRowdistance(m_rowdistance);
        }

        if (m_changeColdistance) {
            m_changeColdistance = false;
            m_flexLineContainer.setColdistance(m_coldistance);
        }
        if (m_changePadding) {
            m_changePadding = false;
            m_flexLineContainer.getOutestFlexTable().setCCPadding(m_padding);
        }

        super.applyComponentData();
    }

    @Override
    public void registerChild(PageElement pageElement) {
        if (pageElement.getComponent() != null)
            m_flexLineContainer.addCCControl(pageElement.getComponent());
    }

    @Override
    public void removeChild(PageElement pageElement) {
        super.removeChild(pageElement);
        if (pageElement.getComponent() != null)
            m_flexLineContainer.removeCCControl(pageElement.getComponent());
    }

    /**
     * The superclass updates its own order first; the same index is then used for the control,
     * skipped when the child has no control.
     */
    @Override
    public void moveChildElement(PageElement pageElement, int toIndex) {
        super.moveChildElement(pageElement, toIndex);
        if (pageElement.getComponent() != null)
            m_flexLineContainer.moveCCControl(toIndex, pageElement.getComponent());
    }

}
