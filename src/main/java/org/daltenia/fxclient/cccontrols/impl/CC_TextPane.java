package org.daltenia.fxclient.cccontrols.impl;

import javafx.geometry.Pos;
import javafx.scene.control.Label;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Read-only multi-line text that wraps at the width of the control, e.g. the message area of the
 * OK and Yes/No dialogs.
 */
public class CC_TextPane extends CC_ControlHoldingInnerControl<Label> {

    /** width the last minimum height was calculated for */
    int m_widthOfMinimumSize = -1;

    public CC_TextPane(IImageLoader imageLoader) {
        super(new Label(), imageLoader);
        getNode().setWrapText(true);
        getNode().setAlignment(Pos.TOP_LEFT);
    }

    public void setText(String text) {
        getNode().setText(text);
        notifyChangeOfControlSize();
    }

    @Override
    public String getControlContent() {
        return getNode().getText();
    }

    /**
     * The width is taken from the surrounding layout (or an explicit preferred width); the height
     * is the height of the text wrapped at the current width. Before the first layout the text is
     * measured unwrapped.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        resetInternalNodeSizing();
        // An explicit preferred width wins over the current width, which is 0 before the first
        // layout.
        int width = getPreferredSizeWidth() > 0 ? getPreferredSizeWidth() : (int) getWidth();
        m_widthOfMinimumSize = width;
        // The height is rounded up so that the last wrapped line is not cut off.
        int height = (int) Math.ceil(getNode().prefHeight(width > 0 ? width : -1));
        // The minimum width is 0 because the width comes from the layout.
        return new CCDimension(0, height);
    }

    /**
     * A new width gives a new wrapped height, so the minimum size is calculated again.
     */
    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);
        // Only a width that is not fixed and has changed triggers a new size; an equal width ends
        // the cycle of layout and measuring.
        if (getPreferredSizeWidth() <= 0 && width != m_widthOfMinimumSize) {
            notifyChangeOfControlSize();
        }
    }
}
