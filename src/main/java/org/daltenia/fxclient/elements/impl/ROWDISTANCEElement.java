/*
 * Row element that adds a CC_Pane to its row control and sets the pane's preferred height from the
 * height attribute, so the row takes up that vertical space.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;

/**
 * Row that creates a vertical distance by containing a pane of the given height.
 */
public class ROWDISTANCEElement extends ROWElement {

    int m_height = 2;

    /**
     * Starts as true, so the initial height of 2 is applied at the first applyComponentData even
     * if setHeight is never called.
     */
    boolean m_changeHeight = true;

    CC_Pane m_innerView;

    public void setHeight(String value) {
        // Decoded with 0 passed as default, which differs from the initial height of 2.
        m_height = ValueManager.decodeSize(value, 0);
        m_changeHeight = true;
    }

    public String getHeight() {
        return "" + m_height;
    }

    @Override
    public void createComponent() {
        super.createComponent();
        m_innerView = new CC_Pane(getPage());
        m_row.addCCControl(m_innerView);
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_innerView = null;
    }

    @Override
    public void applyComponentData() {
        // The base apply runs before the pane's height is set.
        super.applyComponentData();
        if (m_changeHeight) {
            m_changeHeight = false;
            m_innerView.setPreferredSizeHeight(m_height);
        }
    }

}
