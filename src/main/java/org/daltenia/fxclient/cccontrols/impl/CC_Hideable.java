package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Wrapper around one content control that can hide it: while hidden the content is invisible and
 * the wrapper asks for no space at all (minimum and preferred size 0x0).
 */
public class CC_Hideable<T extends CC_Control> extends CC_Pane {

    T m_content;

    boolean m_hidden = false;

    public CC_Hideable(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public T getContent() {
        return m_content;
    }

    /**
     * Replaces the current content.
     */
    public void setContent(T content) {
        // The previous content is removed first; passing null leaves the wrapper empty.
        if (m_content != null)
            removeCCControl(m_content);
        m_content = content;
        if (content != null) {
            // Content added while hidden starts out invisible, so its visibility always matches
            // m_hidden.
            content.setVisible(!m_hidden);
            addCCControl(content);
        }
    }

    /**
     * Anything other than the current content is ignored.
     */
    public void removeContent(T content) {
        if (content == null || content != m_content)
            return;
        removeCCControl(content);
        m_content = null;
    }

    public void setHidden(boolean hidden) {
        if (m_hidden == hidden)
            return;
        m_hidden = hidden;
        if (m_content != null)
            m_content.setVisible(!hidden);
        // Hiding or showing switches the minimum and preferred size between 0x0 and the content's
        // size, so the parent has to lay out again.
        notifyChangeOfControlSize();
    }

    //------------------------------------------------------------------
    // sizing and layout
    //------------------------------------------------------------------

    @Override
    protected CCDimension calculateMinimumSize() {
        // An empty wrapper also asks for no space.
        if (m_hidden || m_content == null)
            return new CCDimension(0, 0);
        return m_content.getMinimumSize();
    }

    /**
     * Sizes not set on the wrapper itself are taken from the content, so a content with a
     * percentage size keeps it inside a row.
     */
    @Override
    protected CCDimension calculatePreferredSize() {
        if (m_hidden)
            return new CCDimension(0, 0);
        CCDimension result = super.calculatePreferredSize();
        if (m_content != null) {
            CCDimension contentDim = m_content.getPreferredSize();
            // A width or height still at Integer.MIN_VALUE was not set on the wrapper and comes
            // from the content.
            if (result.width == Integer.MIN_VALUE)
                result.width = contentDim.width;
            if (result.height == Integer.MIN_VALUE)
                result.height = contentDim.height;
        }
        return result;
    }

    /**
     * While hidden an explicit size of the wrapper does not count either.
     */
    @Override
    protected void takeOverExplicitAbsoluteWidthHeight(CCDimension dim) {
        if (!m_hidden)
            super.takeOverExplicitAbsoluteWidthHeight(dim);
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        // While hidden, the content keeps its old bounds; it is invisible anyway.
        if (m_content != null && !m_hidden)
            m_content.setBounds(0, 0, width, height);
    }
}
