/*
 * Wraps one content control in a pane that the user resizes along one axis by dragging thin
 * stretcher strips on its LOT side, its ROB side or both. Each StretcherPane records the screen
 * position and pane size on mouse press. It turns later drag and release positions into a new size
 * and hands it to processResize, which clamps the size, stores it while the drag lasts and reports
 * it to the optional IListener. While m_resizing is true, calculatePreferredSize takes the size
 * along the sizing axis from the drag. calculateMinimumSize and layoutCCChildren reserve room for
 * each enabled stretcher. Setters of size limits, sides and orientation call
 * notifyChangeOfControlSize.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.Cursor;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * getContent returns the content as CONTENTCLASS. construct adds it as the last of three children,
 * after the two stretchers.
 */
public class CC_SizeablePane<CONTENTCLASS extends CC_Control> extends CC_Pane {

    /**
     * Both callbacks receive the size on the sizing axis: width when horizontal, height otherwise.
     * It is truncated to int and capped at m_maxSize when that is non-negative.
     * rightOrBottomSizerWasUsed is false only when the LOT stretcher was dragged.
     */
    public static interface IListener {
        public void reactOnSizing(boolean rightOrBottomSizerWasUsed, int size);

        public void reactOnFinishedWithSizing(boolean rightOrBottomSizerWasUsed, int size);
    }

    /**
     * Drag handle strip. i_isLOT decides whether dragging toward the origin grows the pane (LOT)
     * or shrinks it (ROB). The start fields hold usable values only after a mouse press has been
     * seen.
     */
    class StretcherPane extends CC_Pane {
        double i_startX;

        double i_startY;

        double i_startWidth;

        double i_startHeight;

        boolean i_isLOT = false;

        public StretcherPane(boolean isLOT) {
            // Reaches the outer pane through m_this to share its image loader. m_this is already
            // assigned here, because field initializers run before the constructor calls
            // construct.
            super(CC_SizeablePane.this.m_this.getImageLoader());
            applyStyleSequence("cc_sizeablepanestretcher");
            i_isLOT = isLOT;
            // This default cursor fits the vertical orientation; setHorizontalOrientation switches
            // both strips.
            setCursor(Cursor.V_RESIZE);
        }

        protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
            switch (ccEvent.getId()) {
            case EVENT_mousePressed:
                // remember start position and size of the pane
                i_startX = ccEvent.getMouseEvent().getScreenX();
                i_startY = ccEvent.getMouseEvent().getScreenY();
                // The start size is that of the whole outer pane, stretchers included, so later
                // deltas apply to the full pane size.
                i_startWidth = CC_SizeablePane.this.m_this.getWidth();
                i_startHeight = CC_SizeablePane.this.m_this.getHeight();
                // The press, every drag and release, and the drag-and-drop events below are all
                // flagged with ALREADYPROCESSED_DRAGDROP before super.reactOnEvent sees them.
                ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
                break;

            case EVENT_mouseReleased:
            case EVENT_mouseDragged:
                ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
                // This is set even for the release; processResize with finished true clears it
                // again.
                m_resizing = true;
                // Deltas use screen coordinates, so they do not depend on the pane's own position,
                // which can change while it is resized.
                double deltaX = ccEvent.getMouseEvent().getScreenX() - i_startX;
                double deltaY = ccEvent.getMouseEvent().getScreenY() - i_startY;
                boolean finished = ccEvent.getId() == EVENT_mouseReleased;
                // Example: start height 100, press at screen y 500, drag to 530 gives a delta of
                // 30. The LOT strip yields 100 - 30 = 70 and the ROB strip 100 + 30 = 130. Both
                // width and height are computed, and only the one on the orientation's axis is
                // reported.
                if (i_isLOT) {
                    double resizeWidth = i_startWidth - deltaX;
                    double resizeHeight = i_startHeight - deltaY;
                    // Dragging past the opposite edge would give a negative size, so it is clamped
                    // to 0 here; processResize then raises it to the minimum.
                    if (resizeWidth < 0)
                        resizeWidth = 0;
                    if (resizeHeight < 0)
                        resizeHeight = 0;
                    processResize(finished, resizeWidth, resizeHeight, !i_isLOT);

                } else {
                    double resizeWidth = i_startWidth + deltaX;
                    double resizeHeight = i_startHeight + deltaY;
                    if (resizeWidth < 0)
                        resizeWidth = 0;
                    if (resizeHeight < 0)
                        resizeHeight = 0;
                    processResize(finished, resizeWidth, resizeHeight, !i_isLOT);
                }
                break;

            case EVENT_dragDetected:
            case EVENT_dragEntered:
            case EVENT_dragExited:
            case EVENT_dropped:

                ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
                break;
            }
            // Runs for every event, including those handled above.
            super.reactOnEvent(ccEvent, controlStack);
        }
    }

    /**
     * Lets the inner StretcherPane reach the outer instance.
     */
    public CC_SizeablePane<CONTENTCLASS> m_this = this;

    /**
     * Thickness in pixels of each visible stretcher strip. calculateMinimumSize also adds it once
     * per enabled side.
     */
    int m_strecherSize = 4;

    static String STRETCH_COLOR = "#00000010";

    /**
     * Gap between the LOT strip and the content, used by layoutCCChildren only in horizontal
     * orientation.
     */
    int m_horizontalContentPadding = 2;

    CC_Pane m_stretcherROB;

    CC_Pane m_stretcherLOT;

    CONTENTCLASS m_content;

    IListener m_listener;

    boolean m_enableResizing = true;

    boolean m_sizeratLOTSide = false;

    boolean m_sizeratROBSide = true;

    /**
     * True from the first drag event until the release. It switches calculatePreferredSize to the
     * drag values and makes takeOverExplicitAbsoluteWidthHeight leave dim untouched.
     */
    boolean m_resizing = false;

    boolean m_horizontalOrientation = false;

    /**
     * Last drag size stored by processResize. It is truncated to int in calculatePreferredSize and
     * keeps its value after the release.
     */
    double m_resizingCurrentWidth;

    double m_resizingCurrentHeight;

    String m_stretcherColor = STRETCH_COLOR;


    public CC_SizeablePane(CONTENTCLASS content, IImageLoader imageLoader) {
        super(imageLoader);
        construct(content);
    }

    private void construct(CONTENTCLASS content) {

        // Children are added in the order LOT strip, ROB strip, content.
        m_stretcherLOT = new StretcherPane(true);
        m_stretcherROB = new StretcherPane(false);
        m_content = content;

        addCCControl(m_stretcherLOT);
        addCCControl(m_stretcherROB);

        addCCControl(content);
    }

    public CONTENTCLASS getContent() {
        return m_content;
    }

    /**
     * When false, the minimum on the sizing axis shrinks to just the stretchers, and
     * takeOverExplicitAbsoluteWidthHeight defers to the base class.
     */
    protected boolean m_alwaysKeepMinimumContentSize = true;

    public void setAlwaysKeepMinimumContentSize(boolean alwaysKeepMinimumContentSize) {
        m_alwaysKeepMinimumContentSize = alwaysKeepMinimumContentSize;
        notifyChangeOfControlSize();
    }

    /**
     * Negative means unset. When set, it replaces the content's minimum on the sizing axis in
     * calculateMinimumSize.
     */
    int m_minSize = -1;

    public int getMinSize() {
        return m_minSize;
    }

    public void setMinSize(int minSize) {
        m_minSize = minSize;
        notifyChangeOfControlSize();
    }

    /**
     * Negative means unset. It caps the preferred size and the listener sizes on the sizing axis.
     * calculatePreferredSize raises its result to the minimum afterwards, so the minimum wins when
     * the two conflict.
     */
    int m_maxSize = -1;

    public int getMaxSize() {
        return m_maxSize;
    }

    public void setMaxSize(int maxSize) {
        m_maxSize = maxSize;
        notifyChangeOfControlSize();
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public int getStrecherSize() {
        return m_strecherSize;
    }

    public void setStrecherSize(int strecherSize) {
        m_strecherSize = strecherSize;
        notifyChangeOfControlSize();
    }

    public String getStretcherColor() {
        return m_stretcherColor;
    }

    public void setStretcherColor(String stretcherColor) {
        m_stretcherColor = stretcherColor;
        if (m_stretcherLOT != null)
            m_stretcherLOT.setCCBackground(stretcherColor);
        if (m_stretcherROB != null)
            m_stretcherROB.setCCBackground(stretcherColor);
    }

    public int getHorizontalContentPadding() {
        return m_horizontalContentPadding;
    }

    public void setHorizontalContentPadding(int horizontalContentPadding) {
        m_horizontalContentPadding = horizontalContentPadding;
    }

    public void setEnableResizing(boolean value) {
        m_enableResizing = value;
        notifyChangeOfControlSize();
    }

    public boolean isSizeratLOTSide() {
        return m_sizeratLOTSide;
    }

    public void setSizeratLOTSide(boolean sizeratLOTSide) {
        m_sizeratLOTSide = sizeratLOTSide;
        notifyChangeOfControlSize();
    }

    public boolean isSizeratROBSide() {
        return m_sizeratROBSide;
    }

    public void setSizeratROBSide(boolean sizeratROBSide) {
        m_sizeratROBSide = sizeratROBSide;
        notifyChangeOfControlSize();
    }

    public boolean isSizeratbothsides() {
        if (m_sizeratLOTSide && m_sizeratROBSide)
            return true;
        return false;
    }

    /**
     * Passing false does not switch off both sides: it keeps only the ROB stretcher, as the field
     * defaults do.
     */
    public void setSizeratbothsides(boolean sizeratbothsides) {
        if (sizeratbothsides) {
            m_sizeratLOTSide = true;
            m_sizeratROBSide = true;
        } else {
            m_sizeratLOTSide = false;
            m_sizeratROBSide = true;
        }
        notifyChangeOfControlSize();
    }

    public void setHorizontalOrientation(boolean value) {
        m_horizontalOrientation = value;
        if (m_horizontalOrientation) {
            m_stretcherROB.setCursor(Cursor.H_RESIZE);
            m_stretcherLOT.setCursor(Cursor.H_RESIZE);
        } else {
            m_stretcherROB.setCursor(Cursor.V_RESIZE);
            m_stretcherLOT.setCursor(Cursor.V_RESIZE);
        }
        notifyChangeOfControlSize();
    }

    /**
     * Hidden stretchers get zero bounds instead of being removed. Horizontal example: width 200,
     * stretcher 4, both sides, padding 2. ROB is placed at x 196 and LOT at x 0. The content
     * starts at x 6 with width 200 - 8 - 2 = 190, so it ends where the ROB strip starts.
     */
    protected void layoutCCChildren(int width, int height) {
        if (m_enableResizing) {
            if (m_horizontalOrientation) {
                int stretcherTotalSize = 0;
                int contentStartPos = 0;
                if (m_sizeratROBSide) {
                    m_stretcherROB.setBounds(width - m_strecherSize, 0, m_strecherSize, height);
                    stretcherTotalSize = stretcherTotalSize + m_strecherSize;
                } else
                    m_stretcherROB.setBounds(0, 0, 0, 0);
                if (m_sizeratLOTSide) {
                    m_stretcherLOT.setBounds(0, 0, m_strecherSize, height);
                    stretcherTotalSize = stretcherTotalSize + m_strecherSize;
                    contentStartPos = contentStartPos + m_strecherSize;
                } else
                    m_stretcherLOT.setBounds(0, 0, 0, 0);

                if (m_content != null)
                    m_content.setBounds(contentStartPos + m_horizontalContentPadding, 0, width - stretcherTotalSize - m_horizontalContentPadding, height);

            } else {
                // Vertical mode uses no padding: with height 100 and both strips of 4, the content
                // spans y 4 to 96.
                int stretcherTotalSize = 0;
                int contentStartPos = 0;
                if (m_sizeratROBSide) {
                    m_stretcherROB.setBounds(0, height - m_strecherSize, width, m_strecherSize);
                    stretcherTotalSize = stretcherTotalSize + m_strecherSize;
                } else
                    m_stretcherROB.setBounds(0, 0, 0, 0);
                if (m_sizeratLOTSide) {
                    m_stretcherLOT.setBounds(0, 0, width, m_strecherSize);
                    stretcherTotalSize = stretcherTotalSize + m_strecherSize;
                    contentStartPos = contentStartPos + m_strecherSize;
                } else
                    m_stretcherLOT.setBounds(0, 0, 0, 0);

                if (m_content != null)
                    m_content.setBounds(0, contentStartPos, width, height - stretcherTotalSize);
            }
        } else {
            // With resizing disabled, the content fills the whole pane.
            if (m_content != null)
                m_content.setBounds(0, 0, width, height);
            m_stretcherROB.setBounds(0, 0, 0, 0);
            m_stretcherLOT.setBounds(0, 0, 0, 0);
        }

    }

    /**
     * The cross axis is set to the preferred size when that is positive. The sizing axis is only
     * raised to the preferred size, and a preferred size of 0 on that axis sets it to 0.
     */
    protected void takeOverExplicitAbsoluteWidthHeight(CCDimension dim) {
        if (!m_alwaysKeepMinimumContentSize)
            super.takeOverExplicitAbsoluteWidthHeight(dim);
        else {
            // While m_resizing is true, dim keeps the values it arrived with on both axes.
            if (m_resizing)
                return;

            if (m_horizontalOrientation) {
                if (getPreferredSizeHeight() > 0)
                    dim.height = getPreferredSizeHeight();
                if (getPreferredSizeWidth() > 0 && getPreferredSizeWidth() > dim.width)
                    dim.width = getPreferredSizeWidth();
                if (getPreferredSizeWidth() == 0)
                    dim.width = 0;

            } else {
                if (getPreferredSizeWidth() > 0)
                    dim.width = getPreferredSizeWidth();
                if (getPreferredSizeHeight() > 0 && getPreferredSizeHeight() > dim.height)
                    dim.height = getPreferredSizeHeight();
                if (getPreferredSizeHeight() == 0)
                    dim.height = 0;
            }
        }
    }

    /**
     * Example: vertical, content minimum height 50, m_minSize -1, both strips of 4 gives 58. With
     * m_minSize 30 it gives 38; with m_alwaysKeepMinimumContentSize false it gives 8. The cross
     * axis copies the content's minimum, and with no content the result stays 0 by 0.
     */
    protected CCDimension calculateMinimumSize() {
        CCDimension result = new CCDimension(0, 0);
        if (m_content != null) {
            CCDimension contentDim = m_content.getMinimumSize();
            if (!m_horizontalOrientation) {
                result.height = contentDim.height;
                if (m_minSize >= 0)
                    result.height = m_minSize;
                // This runs after the m_minSize step, so it overrides it.
                if (m_alwaysKeepMinimumContentSize == false)
                    result.height = 0;
                if (m_sizeratLOTSide)
                    result.height = result.height + m_strecherSize;
                if (m_sizeratROBSide)
                    result.height = result.height + m_strecherSize;

                result.width = contentDim.width;

            } else {
                result.width = contentDim.width;
                if (m_minSize >= 0)
                    result.width = m_minSize;
                if (m_alwaysKeepMinimumContentSize == false)
                    result.width = 0;
                if (m_sizeratLOTSide)
                    result.width = result.width + m_strecherSize;
                if (m_sizeratROBSide)
                    result.width = result.width + m_strecherSize;
                result.height = contentDim.height;
            }

        }
        return result;
    }

    /**
     * Example of a vertical drag: a dragged height of 37.8 becomes 37, m_maxSize 30 lowers it to
     * 30, and a minimum height of 38 then raises it to 38.
     */
    protected CCDimension calculatePreferredSize() {
        CCDimension result = null;
        if (m_resizing == false) {
            result = super.calculatePreferredSize();
            if (m_maxSize >= 0) {
                if (!m_horizontalOrientation) {
                    if (result.height > m_maxSize)
                        result.height = m_maxSize;
                } else {
                    if (result.width > m_maxSize)
                        result.width = m_maxSize;
                }
            }
        } else {
            result = super.calculatePreferredSize();
            if (m_horizontalOrientation) {
                result.width = (int) m_resizingCurrentWidth;
                if (m_maxSize >= 0)
                    if (result.width > m_maxSize)
                        result.width = m_maxSize;
            } else {
                result.height = (int) m_resizingCurrentHeight;
                if (m_maxSize >= 0)
                    if (result.height > m_maxSize)
                        result.height = m_maxSize;
            }
        }
        CCDimension min = getMinimumSize();
        // Negative values are left as they are; only non-negative ones are raised to the minimum.
        if (result.width >= 0 && result.width < min.width)
            result.width = min.width;
        if (result.height >= 0 && result.height < min.height)
            result.height = min.height;
        return result;
    }

    /**
     * Example: with a minimum width of 40, any requested width below 43 becomes 43 because of the
     * tolerance. Height gets no tolerance.
     */
    private void processResize(boolean finished, double newWidth, double newHeight, boolean rightOrBottomSizerWasUsed) {
        int tolerance = 3;
        CLog.L.log(CLog.LL_INF, "processResize is executed");

        // avoid sizing of freestyle to below min dim
        CCDimension minDim = getMinimumSize();
        if (newWidth < (minDim.width + tolerance))
            newWidth = minDim.width + tolerance;
        if (newHeight < minDim.height)
            newHeight = minDim.height;

        // if we are LOT sizing in flextable, we need to consider the available
        // space
        if (!rightOrBottomSizerWasUsed && m_horizontalOrientation && getCCParent() instanceof CC_FlexTableRow) {
            // The width is capped by the value the CC_FlexTableRow parent returns for this pane.
            // This runs after the minimum clamp, so it can bring the width below the minimum.
            int availableWidth = ((CC_FlexTableRow) getCCParent()).getCurrentMaxAvailableWidthForSubcomponent(this);
            if (newWidth > availableWidth)
                newWidth = availableWidth;
        }

        // During a drag, the size is stored for calculatePreferredSize, the listener is told, and
        // then notifyChangeOfControlSize is called.
        if (finished == false) {
            m_resizing = true;
            m_resizingCurrentWidth = newWidth;
            m_resizingCurrentHeight = newHeight;
            if (m_listener != null) {
                int size = 0;
                if (m_horizontalOrientation)
                    size = (int) newWidth;
                else
                    size = (int) newHeight;
                // The listener gets the clamped size, capped again by m_maxSize.
                if (m_maxSize >= 0 && size > m_maxSize)
                    size = m_maxSize;
                m_listener.reactOnSizing(rightOrBottomSizerWasUsed, size);
            }
            notifyChangeOfControlSize();
        } else {
            // On release, the flag is cleared and only the listener is told.
            // notifyChangeOfControlSize is not called here, and m_resizingCurrentWidth and
            // m_resizingCurrentHeight keep the last drag values.
            m_resizing = false;
            if (m_listener != null) {
                int size = 0;
                if (m_horizontalOrientation)
                    size = (int) newWidth;
                else
                    size = (int) newHeight;
                if (m_maxSize >= 0 && size > m_maxSize)
                    size = m_maxSize;
                m_listener.reactOnFinishedWithSizing(rightOrBottomSizerWasUsed, size);
            }
        }
    }
}
