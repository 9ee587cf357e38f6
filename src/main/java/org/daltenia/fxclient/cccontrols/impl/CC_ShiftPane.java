package org.daltenia.fxclient.cccontrols.impl;

import javafx.geometry.Point2D;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Horizontal viewport over a content that may be wider than the pane. The content is shifted to
 * the left by a pixel offset; the parts outside the pane are clipped. The pane itself needs no
 * width and by default takes the remaining width of its row.
 */
public class CC_ShiftPane extends CC_Pane {

    /**
     * Implemented by a content that tells its full width itself; otherwise its minimum width is
     * used.
     */
    public static interface IShiftPaneContentSizing {
        public int getContentWidthInShiftPane();
    }

    CC_Control m_content;

    /**
     * Number of pixels the content is shifted to the left, between 0 and content width - pane
     * width; it is kept in that range on each layout.
     */
    int m_shift = 0;

    public CC_ShiftPane(CC_Control content, IImageLoader imageLoader) {
        super(imageLoader);
        m_content = content;
        addCCControl(content);
    }

    /**
     * Positive values shift the content to the left, so that more of its right part is shown.
     */
    public void shiftBy(int px) {
        m_shift += px;
        notifyChangeOfControlSize(true);
    }

    public boolean isShiftPossible() {
        // getWidth() is the width of the last layout, so these checks are only meaningful after
        // the pane has been laid out.
        return findContentWidth() > (int) getWidth();
    }

    public boolean isShiftableToRight() {
        return m_shift < findContentWidth() - (int) getWidth();
    }

    public boolean isShiftableToLeft() {
        return m_shift > 0;
    }

    /**
     * Shifts as little as needed so that the component (somewhere inside the content) is fully
     * visible; if it is wider than the pane, its left edge is shown.
     */
    public void setComponentToShow(CC_Control component) {
        // Without a scene the coordinates cannot be converted, so the call does nothing.
        if (component == null || component.getScene() == null)
            return;
        // This is the component's position relative to the content's origin, so it does not depend
        // on the current shift.
        Point2D p = m_content.sceneToLocal(component.localToScene(0, 0));
        int left = (int) p.getX();
        int right = left + (int) component.getWidth();
        // Example: with pane width 200, shift 0 and a component from 250 to 300, the shift becomes
        // 100 and the component ends at the right border.
        if (right > m_shift + (int) getWidth())
            m_shift = right - (int) getWidth();
        // This check comes after the right edge, so for a component wider than the pane the left
        // edge wins.
        if (left < m_shift)
            m_shift = left;
        notifyChangeOfControlSize(true);
    }

    private int findContentWidth() {
        if (m_content instanceof IShiftPaneContentSizing)
            return ((IShiftPaneContentSizing) m_content).getContentWidthInShiftPane();
        return m_content.getMinimumSize().width;
    }

    //------------------------------------------------------------------
    // sizing and layout
    //------------------------------------------------------------------

    @Override
    protected CCDimension calculateMinimumSize() {
        return new CCDimension(0, m_content.getMinimumSize().height);
    }

    @Override
    protected CCDimension calculatePreferredSize() {
        CCDimension result = super.calculatePreferredSize();
        if (result.width == Integer.MIN_VALUE)
            result.width = -100;
        return result;
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        int contentWidth = findContentWidth();
        // Content narrower than the pane is stretched to the pane width, which also forces the
        // shift to 0 below.
        if (contentWidth < width)
            contentWidth = width;
        if (m_shift > contentWidth - width)
            m_shift = contentWidth - width;
        // The upper bound is applied first, so a negative bound still ends at 0.
        if (m_shift < 0)
            m_shift = 0;
        m_content.setBounds(-m_shift, 0, contentWidth, height);
    }
}
