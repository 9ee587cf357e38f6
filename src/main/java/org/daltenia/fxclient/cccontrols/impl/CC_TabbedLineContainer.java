/*
 * Lays out two rows: the first holds a horizontal tab line between a left and a right distance
 * pane, both given preferred width -50 and height 1; the second holds one content table sized -100
 * in both directions. Buttons and content are not linked to each other here, so callers fill the
 * tab line and the content container through the getters and keep them in step themselves. Style
 * sequences and rounding are passed down to the content container, and the distance panes get
 * their own suffixed styles.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_TabbedLineContainer extends CC_FlexTable {

    CC_FlexTableRow          m_row1;

    CC_Pane                  m_leftDistancePane;

    CC_Pane                  m_rightDistancePane;

    CC_TabbedLine            m_tabbedLine;

    int                      m_borderYPosition = 10;

    CC_FlexTableRow          m_row2;

    CC_FlexTable             m_contentContainer;

    public CC_TabbedLineContainer(IImageLoader loader) {
        super(loader);

        init();
    }

    private void init() {

        m_leftDistancePane = new CC_Pane(null);
        m_leftDistancePane.setPreferredSizeWidth(-50);
        m_leftDistancePane.setPreferredSizeHeight(1);

        m_rightDistancePane = new CC_Pane(null);
        m_rightDistancePane.setPreferredSizeWidth(-50);
        m_rightDistancePane.setPreferredSizeHeight(1);

        // Cut width off and preferred width Integer.MIN_VALUE are the same state
        // setTabbedLineWidth(null) restores.
        m_tabbedLine = new CC_TabbedLine(getImageLoader(), null, "tabbedlinecontainer", false);
        m_tabbedLine.setCutWidth(false);
        m_tabbedLine.setPreferredSizeWidth(Integer.MIN_VALUE);

        m_row1 = createRow("tabeedlinerow");
        
        m_row1.addCCControl(m_leftDistancePane);
        
        m_row1.addCCControl(m_tabbedLine);
        
        m_row1.addCCControl(m_rightDistancePane);

        m_contentContainer = new CC_FlexTable(getImageLoader());
        m_contentContainer.setPreferredSizeWidth(-100);
        m_contentContainer.setPreferredSizeHeight(-100);
        m_row2 = createRow("ContentContainer");
        m_row2.addCCControl(m_contentContainer);

    }

    @Override
    public void applyStyleSequence(String p_styleSequence) {

        super.applyStyleSequence(p_styleSequence);
        m_contentContainer.applyStyleSequence(p_styleSequence);

        // Suffixes are joined by plain string concatenation, not CCFxUtil.appendToStyleSequence,
        // so "tabs" gives "tabs_leftdistance" and "tabs_rightdistance".
        m_leftDistancePane.applyStyleSequence(p_styleSequence+"_leftdistance");
        m_rightDistancePane.applyStyleSequence(p_styleSequence+"_rightdistance");

    }

    @Override
    public void setCcRounding(String p_ccRounding) {

        super.setCcRounding(p_ccRounding);
        // Rounding reaches only the content container, not the tab line or the distance panes.
        m_contentContainer.setCcRounding(p_ccRounding);
    }

    public CC_TabbedLine getTabbedLine() {
        return m_tabbedLine;
    }

    public CC_FlexTable getContentContainer() {
        return m_contentContainer;
    }

    /**
     * Replaces the -50 width set in init.
     */
    public void setLeftDistanceWidth(int p_value) {
        m_leftDistancePane.setPreferredSizeWidth(p_value);
    }

    public void setRightDistanceWidth(int p_value) {
        m_rightDistancePane.setPreferredSizeWidth(p_value);
    }

    /**
     * A non-null width fixes the tab line's preferred width and turns cutting on; null restores
     * the unset state from init with cutting off.
     */
    public void setTabbedLineWidth(Integer p_preferredSizeWidth) {
        if (p_preferredSizeWidth != null) {
            m_tabbedLine.setPreferredSizeWidth(p_preferredSizeWidth);
            m_tabbedLine.setCutWidth(true);
        } else {
            m_tabbedLine.setPreferredSizeWidth(Integer.MIN_VALUE);
            m_tabbedLine.setCutWidth(false);
        }
    }

}
