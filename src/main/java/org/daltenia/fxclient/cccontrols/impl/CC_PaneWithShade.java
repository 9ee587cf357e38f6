package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Pane holding one content control that casts a shade: the content leaves a margin at the right
 * and bottom edge, in which a darker copy of its rectangle is painted.
 */
public class CC_PaneWithShade<T extends CC_Control> extends CC_Pane {

    /**
     * Size of the shade in pixels.
     */
    static int s_shadeSize = 4;

    T m_content;

    public CC_PaneWithShade(IImageLoader imageLoader, T content) {
        super(imageLoader);
        m_content = content;
        // The content must not be null; the size and layout code use it without a check.
        addCCControl(content);
        // The shade rectangle is shifted right and down by s_shadeSize and reaches the right and
        // bottom edge.
        getBgpaint().addPostBgpaintCommand("shade",
                "rectangle(" + s_shadeSize + "," + s_shadeSize + ",100%-" + s_shadeSize + ",100%-" + s_shadeSize + ",#00000030)");
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension dim = m_content.getMinimumSize();
        // A content minimum of 100x30 gives 104x34.
        return new CCDimension(dim.width + s_shadeSize, dim.height + s_shadeSize);
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        // In a pane smaller than the shade, the content gets 0 instead of a negative size.
        m_content.setBounds(0, 0, Math.max(0, width - s_shadeSize), Math.max(0, height - s_shadeSize));
    }
}
