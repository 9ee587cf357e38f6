/*
 * Puts its contained controls on one row when the width reaches the break threshold, and otherwise
 * splits them into two rows at the break index. Every layout calls arrangeExecute, which rebuilds
 * the outest flex table only when a fingerprint of the one-line flag, the break index and the
 * current row contents differs from the stored one; a rebuild then raises a size notification.
 * Both setters mark the structure as changed and call notifyChangeOfControlSize. Its own layout
 * replaces the base one and skips the post-layout size check.
 */
package org.daltenia.fxclient.cccontrols.layout;

import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Adaptive line is a line that is either one line or two lines, depending on
 * the size of the area.
 * 
 */
public class CC_AdaptiveLine extends CC_FlexArrangementContainer {

    /**
     * Width threshold: at or above it one row is built, below it two.
     */
    int m_breakPixels = 200;
    /**
     * Number of controls placed in the first row when split; 0 leaves the first row empty, and a
     * value at or above the control count leaves the second row empty.
     */
    int m_breakIndex = 1;

    boolean m_currentOneLine = true;
    /**
     * A built fingerprint always begins with a backslash, so it can never equal this start value,
     * and the first arrange always builds rows.
     */
    String m_currentDump = "inittini";

    public CC_AdaptiveLine(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public int getBreakPixels() {
        return m_breakPixels;
    }

    public void setBreakPixels(int breakPixels) {
        m_breakPixels = breakPixels;
        m_structureChanged = true;
        notifyChangeOfControlSize();
    }

    public int getBreakIndex() {
        return m_breakIndex;
    }

    public void setBreakIndex(int breakIndex) {
        m_breakIndex = breakIndex;
        m_structureChanged = true;
        notifyChangeOfControlSize();
    }

    @Override
    protected void initPreferredSizeOfOutestContainer(CC_FlexTable outestFlexTable) {
        setPreferredSizeWidth(-100);
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        if (CLog.L.isLoggable(CLog.LL_DBG)) {
            CLog.L.log(CLog.LL_INF, new StringBuilder("########## ").append(width).append("/").append(height).toString());
        }
        // Arranges on every layout; the fingerprint comparison inside makes repeat calls with
        // unchanged flag, index and rows return early.
        boolean update = arrange(width, height);
        getOutestFlexTable().setBounds(0, 0, width, height);
        if (update) {
            // New rows may need another height, so a size change is signalled only after a real
            // rebuild.
            notifyChangeOfControlSize();
        }
    }

    @Override
    protected void arrangeDefaultExecute(int width, int height) {
        arrangeExecute(width);
    }

    @Override
    protected void appendToLast(CC_Control control) {
        List<CC_FlexTableRow> rows = getOutestFlexTable().getRows();
        CC_FlexTableRow row = rows.get(rows.size() - 1);
        // Appended controls always go to the last row, which is the second row while split,
        // whatever the break index says.
        getOutestFlexTable().addComponentToRow(row, control);
    }

    @Override
    protected boolean arrange(int width, int height) {
        boolean result = arrangeExecute(width);
        return result;
    }

    @Override
    protected boolean checkIfActualSizeExceeedsAssignedSize(int actualWidth, int actualHeight, int assignedWidth, int assigendHeight) {
        if (actualWidth > assignedWidth) {
            return true;
        } else {
            return false;
        }
    }

    private boolean arrangeExecute(int width) {
        // With the default threshold of 200, width 150 gives two rows and width 200 gives one.
        m_currentOneLine = (width >= m_breakPixels);
        // Built from the rows still in the table, so an unchanged flag, index and control order
        // returns before the table is touched.
        String dump = createArrangementDump();
        if (ValueManager.checkIfStringsAreEqual(dump, m_currentDump)) {
            return false; // skip the new arrangement code
        }
        m_currentDump = dump;
        getOutestFlexTable().removeAllCCControls();

        if (m_currentOneLine) {
            CC_FlexTableRow row = getOutestFlexTable().createRow("adaptivearea");
            row.setColdistance(getColdistance());
            for (CC_Control ccc : getContainedControls()) {
                getOutestFlexTable().addComponentToRow(row, ccc);
            }
            return true;
        } else {
            CC_FlexTableRow row1 = getOutestFlexTable().createRow("adaptivearea");
            row1.setColdistance(getColdistance());
            CC_FlexTableRow row2 = getOutestFlexTable().createRow("adaptivearea");
            row2.setColdistance(getColdistance());
            // The counter starts at -1 so the first control gets index 0; with break index 1 and
            // four controls, control 0 goes to the first row and controls 1 to 3 to the second.
            int counter = -1;
            for (CC_Control cc : getContainedControls()) {
                counter++;
                if (counter < m_breakIndex) {
                    getOutestFlexTable().addComponentToRow(row1, cc);
                } else {
                    getOutestFlexTable().addComponentToRow(row2, cc);
                }
            }
            return true;
        }

    }

    /**
     * Fingerprint is the one-line flag, the break index plus the control ids per row as currently
     * laid out.
     */
    private String createArrangementDump() {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuilder("\\").append(m_currentOneLine).toString());
        sb.append(new StringBuilder("\\").append(m_breakIndex).toString());
        for (CC_Control row : getOutestFlexTable().getRows()) {
            sb.append("//ROW");
            for (CC_Control col : ((CC_FlexTableRow) row).getCCChildren()) {
                // Controls are identified by CC id, so reordering them changes the fingerprint.
                sb.append(new StringBuilder("//COL/").append(col.getCCId()).toString());
            }
        }
        return sb.toString();
    }

}
