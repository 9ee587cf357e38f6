/*
 * Lays out a list of JavaFX nodes side by side at their preferred sizes, each centred vertically,
 * with the whole run shifted by the control's alignment. The nodes are kept both as scene-graph
 * children and in a separate list, and only that list drives size calculation, layout and styling.
 * Adding a node applies the current style sequence to it, and later style updates reach every
 * listed node, with a disabled suffix while the control is not enabled.
 */
package org.daltenia.fxclient.cccontrols.layout;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Container control for controls in a horizontal line; the controls are
 * centered vertically.
 */
public class CC_ControlLine<CLASS extends Node> extends CC_Control {

    /**
     * The children laid out as the line; other children of the control are left alone by these
     * methods.
     */
    private List<CLASS> m_lineControls = new ArrayList<>();
    /**
     * Cached result of the last minimum-size calculation; layout reads it for the alignment
     * offset.
     */
    CCDimension m_lastCalculatedMinimumSize;

    public CC_ControlLine(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public void clearLineControls() {
        // Only the line nodes are removed from the children.
        for (Node control : m_lineControls) {
            getChildren().remove(control);
        }
        m_lineControls.clear();
        notifyChangeOfControlSize();
    }

    public void addLineControl(CLASS control) {
        getChildren().add(control);
        m_lineControls.add(control);
        applyStyleSequenceToLineControl(m_currentStyleSequence, control);
        notifyChangeOfControlSize();
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        double minWidth = 0;
        double minHeight = 0;
        for (Node control : m_lineControls) {
            // Preferred sizes are asked with 0 as the other dimension; the minimum width is the
            // sum of widths and the height the largest height, e.g. nodes of 40x20 and 60x30 give
            // 100x30.
            double ch = control.prefHeight(0);
            double cw = control.prefWidth(0);
            if (ch > minHeight) {
                minHeight = ch;
            }
            minWidth += cw;
        }
        // The int casts truncate fractional sizes.
        m_lastCalculatedMinimumSize = new CCDimension((int) minWidth, (int) minHeight);
        return new CCDimension((int) minWidth, (int) minHeight);
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);
        double currentX = 0;
        // With no alignment, or any value other than CENTER or RIGHT, the line starts at x 0.
        if (getCCAlign() != null) {
            switch (getCCAlign()) {
            case CENTER: {
                if (m_lastCalculatedMinimumSize == null) {
                    calculateMinimumSize();
                }
                double minWidth = (double) m_lastCalculatedMinimumSize.width;
                // E.g. width 300 and minimum width 100 start the line at 100, leaving 100 on each
                // side.
                currentX = (width - minWidth) / 2;
            }
                break;
            case RIGHT: {
                if (m_lastCalculatedMinimumSize == null) {
                    calculateMinimumSize();
                }
                double minWidth = (double) m_lastCalculatedMinimumSize.width;
                // E.g. width 300 and minimum width 100 start at 200; a width below the minimum
                // gives a negative start.
                currentX = width - minWidth;
            }
                break;
            }
        }
        for (Node control : m_lineControls) {
            double ch = control.prefHeight(0);
            double cw = control.prefWidth(0);
            // E.g. height 40 and node height 20 give y 10.
            double y = (height - ch) / 2;
            control.resizeRelocate(currentX, y, cw, ch);
            currentX += cw;
        }
    }

    public List<CLASS> getLineControls() {
        // Returns the internal list itself, so changes made through it bypass the children and
        // size notifications.
        return m_lineControls;
    }

    @Override
    protected void updateStyleSequence(String styleSequence) {
        super.updateStyleSequence(styleSequence);
        applyStyleSequenceToLineControls(styleSequence);
    }

    private void applyStyleSequenceToLineControls(String styleSequence) {
        for (CLASS control : m_lineControls) {
            applyStyleSequenceToLineControl(styleSequence, control);
        }
    }

    private void applyStyleSequenceToLineControl(String styleSequence, CLASS node) {
        String appendix = null;
        // The disabled suffix is passed only when the control is not enabled; otherwise the
        // appendix stays null.
        if (!getCCEnabled()) {
            appendix = "-disabled";
        }
        CCFxUtil.addStyleSequenceToNode(styleSequence, appendix, node);
    }

}
