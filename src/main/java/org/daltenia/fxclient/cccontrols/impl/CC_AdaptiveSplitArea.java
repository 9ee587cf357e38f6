/*
 * Lays out two child controls around a clickable divider button, either side by side or stacked
 * depending on orientation. Each layout pass compares the available space with both contents'
 * minimum sizes plus the divider and switches to condensed mode when they do not fit; there
 * content2 fills the area after the divider while an opened content1 lies over it. Clicking the
 * divider toggles content1 open or closed, and the condensed/opened pair selects the divider's
 * style classes. Entering condensed mode closes content1 and leaving it reopens content1; the new
 * arrangement appears on a later layout pass requested through a deferred size-change
 * notification.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Padding;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_AdaptiveSplitArea extends CC_Pane
{
    CC_Control m_content1;
    
    CC_Control m_content2;

    CC_Button m_divider;
    
    /**
     * Divider thickness in pixels along the split direction; counted in the minimum size and in
     * the fit test.
     */
    int m_divdersize = 20;
    
    /**
     * True while the contents do not fit side by side; changed only through updateCondensed, which
     * layoutCCChildren calls.
     */
    boolean m_condensed = false;
    
    /**
     * When false, content1 gets zero size and the divider moves to the start of the area.
     */
    boolean m_opened = true;
    
    boolean m_orientationHorizontal = true;
    
    /**
     * Lower bound for the fit test: the contents count as fitting only when the available length
     * reaches both this value and the sum of their minimum sizes; at 0 only the sum matters.
     */
    int m_splitSize = 0;
    
    String m_styleInfoBefore;
    
    /**
     * Prefix of the divider's style classes; updateStyle appends "_opened" or "_closed" to it.
     */
    String m_dividerBaseStyle = "cc_adaptivesplitarea_divider_horizontal";
    
    public CC_AdaptiveSplitArea(IImageLoader imageLoader)
    {
        super(imageLoader);
        applyStyleSequence("cc_adaptivesplitarea");
        m_divider = new CC_Button(imageLoader);
        m_divider.setCCFocusable(false);
        m_divider.setListener(new CC_Button.IListener(){
            @Override
            public void reactOnAction(CC_Event event)
            {
                processDividerActionEvent();
            }
        });
        // The divider is the first child, so content2 (inserted at index 0) ends below it and
        // content1 (appended) above it in paint order.
        getNode().getChildren().add(m_divider);
        setOrientationHorizontal(true);
    }
    
    /**
     * Has an effect only in condensed mode, where content1 overlays content2; otherwise the state
     * is left unchanged.
     */
    public void closeContent1()
    {
        if (m_condensed)
        {
            m_opened = false;
            updateStyle();
            notifyChangeOfControlSize();
        }
    }
    
    public void setOrientationHorizontal(boolean value)
    {
        m_orientationHorizontal = value;
        if (value)
            m_dividerBaseStyle = "cc_adaptivesplitarea_divider_horizontal";
        else
            m_dividerBaseStyle = "cc_adaptivesplitarea_divider_vertical";
        updateStyle();
        // Orientation decides the axis along which the minimum size is summed, hence the size
        // notification.
        notifyChangeOfControlSize();
    }
    
    public void setDividerSize(int value)
    {
        m_divdersize = value;
        notifyChangeOfControlSize();
    }
    
    /**
     * Fills content1 first and content2 second; a third control is only logged as an error and is
     * not added.
     */
    public void addContent(CC_Control content)
    {
        if (m_content1 == null)
            setContent1(content);
        else
        if (m_content2 == null)
            setContent2(content);
        else
            CLog.L.log(CLog.LL_ERR, "Content1 and Content2 already used!");   
    }
    
    public void setContent1(CC_Control content)
    {
        m_content1 = content;
        getNode().getChildren().add(m_content1);
    }
    
    public void setContent2(CC_Control content)
    {
        m_content2 = content;
        // Index 0 puts content2 beneath the divider and content1, which matters in condensed mode
        // where content1 overlaps content2.
        getNode().getChildren().add(0, m_content2);
    }
    
    public CC_Control getContent1()
    {
        return m_content1;
    }
    
    public CC_Control getContent2()
    {
        return m_content2;
    }
    
    /**
     * Fields are cleared only on an identity match; with either one cleared the area reports a
     * zero minimum size and skips layout.
     */
    public void removeContent(CC_Control content)
    {
        removeCCControl(content);
        if (m_content1 == content)
            m_content1 = null;
        if (m_content2 == content)
            m_content2 = null;
    }
    
    /**
     * Zero until both contents exist. Along the split axis only the divider and content2 count,
     * because in condensed mode content1 lies over content2; across it the larger content wins.
     * Example, horizontal: divider 20, content1 min 100x50, content2 min 200x80 gives 220x80
     * before padding.
     */
    @Override
    public CCDimension calculateMinimumSize()
    {
        if (m_content1 == null)
            return new CCDimension(0,0);
        if (m_content2 == null)
            return new CCDimension(0,0);
        CCDimension b1 = m_content1.getMinimumSize();
        CCDimension b2 = m_content2.getMinimumSize();
        CCDimension result = new CCDimension();
        if (m_orientationHorizontal)
        {
            result.width = m_divdersize + b2.width;
            result.height = b1.height;
            if (b2.height > result.height)
                result.height = b2.height;
        }
        else
        {
            result.height = m_divdersize + b2.height;
            result.width = b1.width;
            if (b2.width > result.width)
                result.width = b2.width;
        }
        Padding p = getCCPaddingDecoded();
        if (p != null)
        {
            result.height += p.getTop() + p.getBottom();
            result.width += p.getLeft() + p.getRight();
        }       
        return result;
    }
    
    @Override
    public void layoutCCChildren(
        int            width,
        int            height
    )
    {
        super.layoutCCChildren(width, height);
        int left = 0;
        int top = 0;
        Padding p = getCCPaddingDecoded();
        if (p != null)
        {
            left += p.getLeft();
            top += p.getTop();
            width -= p.getLeft() + p.getRight();
            height -= p.getTop() + p.getBottom();
            // Padding larger than the available size clamps the inner size to zero instead of
            // going negative.
            if (width < 0)
                width = 0;
            if (height < 0)
                height = 0;
        }
        if (m_content1 == null)
            return;
        if (m_content2 == null)
            return;
        CCDimension b1 = m_content1.getMinimumSize();
        CCDimension b2 = m_content2.getMinimumSize();
        if (m_condensed == false)
        {
            if (m_orientationHorizontal)
            {
                if (m_opened)
                {
                    // Content1 gets its minimum width, the divider follows, content2 takes the
                    // rest: width 400, content1 min width 100, divider 20 gives content1 0-100,
                    // divider 100-120, content2 from 120 with width 280.
                    m_content1.setBounds(left + 0, top + 0, b1.width, height);
                    m_divider.setBounds(left + b1.width, top + 0, m_divdersize, height);
                    m_content2.setBounds(left + b1.width + m_divdersize, top + 0, width - (b1.width + m_divdersize), height);
                }
                else
                {
                    // Closed: content1 shrinks to zero, the divider sits at the start and content2
                    // fills the remainder.
                    m_content1.setBounds(left + 0, top + 0, 0, 0);
                    m_divider.setBounds(left + 0, top + 0, m_divdersize, height);
                    m_content2.setBounds(left + 0 + m_divdersize, top + 0, width - m_divdersize, height);
                }
            }
            else
            {
                if (m_opened)
                {
                    m_content1.setBounds(left + 0, top + 0, width, b1.height);
                    m_divider.setBounds(left + 0, top + b1.height, width, m_divdersize);
                    m_content2.setBounds(left + 0, top + b1.height + m_divdersize, width, height - (b1.height + m_divdersize));
                }
                else
                {
                    m_content1.setBounds(left + 0, top + 0, 0, 0);
                    m_divider.setBounds(left + 0, top + 0, width, m_divdersize);
                    m_content2.setBounds(left + 0, top + m_divdersize, width, height - m_divdersize);
                }
            }
        }
        else
        {
            // In condensed mode content2 always starts after a divider-sized gap and fills the
            // rest, opened or not; an opened content1 and the divider after it cover content2's
            // leading part.
            if (m_orientationHorizontal)
            {
                if (m_opened)
                {
                    m_content1.setBounds(left + 0, top + 0, b1.width, height);
                    m_divider.setBounds(left + b1.width, top + 0, m_divdersize, height);
                    m_content2.setBounds(left + m_divdersize, top + 0, width - m_divdersize, height);
                }
                else
                {
                    m_content1.setBounds(left + 0, top + 0, 0, 0);
                    m_divider.setBounds(left + 0, top + 0, m_divdersize, height);
                    m_content2.setBounds(left + m_divdersize, top + 0, width - m_divdersize, height);
                }
            }
            else
            {
                if (m_opened)
                {
                    m_content1.setBounds(left + 0, top + 0, width, b1.height);
                    m_divider.setBounds(left + 0, top + b1.height, width, m_divdersize);
                    m_content2.setBounds(left + 0, top + m_divdersize, width, height - m_divdersize);
                }
                else
                {
                    m_content1.setBounds(left + 0, top + 0, 0, 0);
                    m_divider.setBounds(left + 0, top + 0, width, m_divdersize);
                    m_content2.setBounds(left + 0, top + m_divdersize, width, height - m_divdersize);
                }
            }
        }
        // switch to condensed mode if both contents do not fit side by side
        boolean newCondensed = m_condensed;
        if (m_orientationHorizontal)
        {
            // With the sizes above, 100 + 20 + 200 = 320, so width 300 condenses and 320 or more
            // does not. The decision follows placement with the old mode, so the new mode takes
            // effect on the next pass.
            int splitSize = Math.max(b1.width + m_divdersize + b2.width, m_splitSize);
            if (splitSize <= width)
                newCondensed = false;
            else
                newCondensed = true;
        }
        else
        {
            int splitSize = Math.max(b1.height + m_divdersize + b2.height, m_splitSize);
            if (splitSize <= height)
                newCondensed = false;
            else
                newCondensed = true;
        }
        updateCondensed(newCondensed);
    }
    
    private void updateCondensed(boolean value)
    {
        // An unchanged mode returns at once, so repeated passes with the same outcome do not
        // restyle or re-notify.
        if (value == m_condensed)
            return;
        if (value && m_condensed == false)
            m_opened = false;
        if (value == false && m_condensed)
            m_opened = true;
        m_condensed = value;
        updateStyle();
        // Deferred with invokeLater so the notification runs after the current layout pass
        // returns, not inside it.
        CCFxUtil.invokeLater(new Runnable(){
            @Override
            public void run()
            {
                notifyChangeOfControlSize();
            }
        });
    }
    
    private void updateStyle()
    {
        // Nothing to style while no divider exists.
        if (m_divider == null)
            return;
        String styleInfo = "" + m_condensed + "/" + m_opened;
        if (m_styleInfoBefore != null && m_styleInfoBefore.equals(styleInfo) == false)
        {
        }
        m_styleInfoBefore = styleInfo;
        // For example, horizontal and opened gives
        // "cc_adaptivesplitarea_divider_horizontal;cc_adaptivesplitarea_divider_horizontal_opened".
        if (m_opened)
            m_divider.applyStyleSequence(m_dividerBaseStyle + ";" + m_dividerBaseStyle + "_opened");
        else
            m_divider.applyStyleSequence(m_dividerBaseStyle + ";" + m_dividerBaseStyle + "_closed");
    }
    
    /**
     * Only relayouts, without a size notification, because the minimum size does not depend on
     * m_opened.
     */
    private void processDividerActionEvent()
    {
        m_opened = ! m_opened;
        updateStyle();
        relayoutCCChildren();
    }
}
