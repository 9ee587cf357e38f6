package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.geometry.Point2D;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Column header of a CC_FlexGrid: a row holding the label (and further controls) plus a stretcher
 * at the right edge. Dragging the stretcher resizes the column, a click on the header sorts by the
 * sort reference, dragging the header onto another header of the same row moves the column. All
 * of this is passed to the grid, which tells its listener.
 */
public class CC_HeaderLabel extends CC_SizeablePane<CC_FlexTable> {

    CC_FlexTableRow m_labelRow;

    CC_Label m_label;

    String m_sortreference;

    boolean m_sortenabled = true;

    /**
     * Set while the header itself (not the stretcher) is dragged.
     */
    boolean m_moving = false;

    public CC_HeaderLabel(IImageLoader imageLoader) {
        super(new CC_FlexTable(imageLoader), imageLoader);
        m_label = new CC_Label(imageLoader);
        m_label.setPreferredSizeWidth(-100);
        m_label.setPreferredSizeHeight(-100);
        // The label row is the content's first row; moveColumn and findGrid rely on the header
        // being a child of a grid row.
        m_labelRow = getContent().createRow("headerlabel");
        m_labelRow.addCCControl(m_label);
        setHorizontalOrientation(true);
        setAlwaysKeepMinimumContentSize(false);
        setListener(new CC_SizeablePane.IListener() {
            @Override
            public void reactOnSizing(boolean rightOrBottomSizerWasUsed, int size) {
                // Called during the drag with finished false, and once more at release with
                // finished true.
                updateColumnWidth(size, false);
            }

            @Override
            public void reactOnFinishedWithSizing(boolean rightOrBottomSizerWasUsed, int size) {
                updateColumnWidth(size, true);
            }
        });
    }

    public CC_Label getLabel() {
        return m_label;
    }

    public CC_FlexTableRow getLabelRow() {
        return m_labelRow;
    }

    public void setText(String text) {
        m_label.setText(text);
    }

    public void setSortreference(String sortreference) {
        m_sortreference = sortreference;
    }

    public void setSortenabled(boolean sortenabled) {
        m_sortenabled = sortenabled;
    }

    //------------------------------------------------------------------
    // communication with the grid
    //------------------------------------------------------------------

    /**
     * The grid owns the row holding this header; null while the header is not placed in a grid.
     */
    private CC_FlexGrid findGrid() {
        // Expected nesting: the grid holds the row, and the row holds this header.
        if (getCCParent() != null && getCCParent().getCCParent() instanceof CC_FlexGrid)
            return (CC_FlexGrid) getCCParent().getCCParent();
        return null;
    }

    private void updateColumnWidth(int size, boolean finished) {
        CC_FlexGrid grid = findGrid();
        // The header's index in its row is passed as the column index.
        if (grid != null)
            grid.updateWidth(getCCParent().indexOfCCControl(this), size, finished);
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        // super runs first, so the sizing handles stretcher events before the header looks at
        // them.
        super.reactOnEvent(ccEvent, controlStack);
        CC_FlexGrid grid = findGrid();
        // events of the stretchers are handled by the sizing
        if (grid == null || !getCCEnabled() || (!controlStack.isEmpty() && controlStack.peek() != getContent()))
            return;
        switch (ccEvent.getId()) {
        case EVENT_mouseClicked:
            // a click on a further control of the label row belongs to that control
            for (CC_Control ccc : controlStack)
                if (ccc.getCCParent() == m_labelRow && ccc != m_label)
                    return;
            // Without a sort reference, or with sorting turned off, a click does nothing.
            if (m_sortenabled && m_sortreference != null)
                grid.processSort(m_sortreference);
            break;
        case EVENT_mouseDragged:
            // A drag already claimed by an inner control starts no move. Marking the event keeps
            // controls further up from claiming it too.
            if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_DRAGDROP)) {
                ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
                m_moving = true;
            }
            break;
        case EVENT_mouseReleased:
            // The move ends at release wherever the mouse is. Releasing outside every other header
            // leaves the column sequence as it was.
            if (m_moving) {
                m_moving = false;
                // Screen coordinates, because headers are compared by their screen positions.
                moveColumn(grid, ccEvent.getMouseEvent().getScreenX());
            }
            break;
        }
    }

    /**
     * Moves this header's column before or after the column of the header under the mouse,
     * depending on the half of that header the mouse is in.
     */
    private void moveColumn(CC_FlexGrid grid, double screenX) {
        // getCCParent is not null here, since findGrid found a grid through it.
        CC_Control row = getCCParent();
        for (CC_Control ccc : row.getCCChildren()) {
            Point2D p = CCFxUtil.getScreenPosition(ccc);
            // This header is skipped, so a release over itself moves nothing. Edges are inclusive,
            // so on a shared edge the earlier header in the row wins.
            if (ccc != this && ccc instanceof CC_HeaderLabel && screenX >= p.getX() && screenX <= p.getX() + ccc.getWidth()) {
                // For example, a header at x 100 with width 80 has its middle at 140: screenX 130
                // moves the column before it, and screenX 150 after it.
                boolean before = screenX < p.getX() + ccc.getWidth() / 2;
                grid.updateColumnSequence(row.indexOfCCControl(this), row.indexOfCCControl(ccc), before);
                return;
            }
        }
    }
}
