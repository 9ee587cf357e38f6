/*
 * Lays out item controls in rows whose breaks and preferred widths depend on a named size category
 * looked up from the current width. Each layout maps the width to a category, and
 * arrangeByCategory rebuilds the outest flex table's rows only when a fingerprint of category and
 * item settings differs from the last one built. Every contained control must be a
 * CC_AdaptiveAreaItem, because both the arrangement and the fingerprint cast to it. Its own layout
 * replaces the base one and skips the post-layout size check; a rebuild raises a size notification
 * instead.
 */
package org.daltenia.fxclient.cccontrols.layout;

import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.SizeCategories;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Adaptive area is a container that can react according to size changes.
 * 
 */
public class CC_AdaptiveArea extends CC_FlexArrangementContainer {

    static final String CATEGORY_DEFAULT = "default";

    /**
     * Maps a width to a category name; setSizeCategories replaces it whole, and the constructor
     * fills it with three named thresholds.
     */
    SizeCategories m_sizeCategories = new SizeCategories();
    String m_defaultCategory;
    /**
     * Category the rows were last built for; appendToLast reads it so a control added later
     * follows the same break and width rules.
     */
    String m_currentCategory;
    /**
     * Fingerprint of the last built arrangement, null until the first build.
     */
    String m_currentDump;

    public CC_AdaptiveArea(IImageLoader imageLoader) {
        super(imageLoader);
        setSizeCategories("wide:1000;normal:600;narrow:400");
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        if (CLog.L.isLoggable(CLog.LL_DBG)) {
            CLog.L.log(CLog.LL_INF, new StringBuilder("########## ").append(width).append("/").append(height).toString());
        }
        boolean update = false;
        // After the contained controls changed, an arrange is tried at any width; otherwise only a
        // new category for this width leads to one.
        if (m_structureChanged) {
            update = arrange(width, height);
        } else {
            String category = findCategoryForWidth(width);
            if (!ValueManager.checkIfStringsAreEqual(m_currentCategory, category)) {
                update = arrange(width, height);
            }
        }
        // The table always gets the full assigned area, whether or not rows were rebuilt.
        getOutestFlexTable().setBounds(0, 0, width, height);
        // new rows may need another height, as in CC_AdaptiveLine
        if (update) {
            notifyChangeOfControlSize();
        }
    }

    public void setSizeCategories(String categories) {
        m_sizeCategories = new SizeCategories(categories);
    }

    @Override
    protected void initPreferredSizeOfOutestContainer(CC_FlexTable outestFlexTable) {
        setPreferredSizeWidth(-100);
    }

    @Override
    protected void arrangeDefaultExecute(int width, int height) {
        String category = findCategoryForWidth(width);
        arrangeByCategory(category);
    }

    @Override
    protected void appendToLast(CC_Control control) {
        List<CC_FlexTableRow> rows = getOutestFlexTable().getRows();
        CC_FlexTableRow row = rows.get(rows.size() - 1);
        CC_AdaptiveAreaItem aai = (CC_AdaptiveAreaItem) control;
        // An item that breaks in the current category opens a new row instead of joining the last
        // one, with the same column spacing as rows built in arrangeByCategory.
        if (aai.getBreakForCategory(m_currentCategory)) {
            row = getOutestFlexTable().createRow("adaptivearea");
            row.setColdistance(getColdistance());
        }
        getOutestFlexTable().addComponentToRow(row, control);
        String catWidth = aai.getWidthForCategory(m_currentCategory);
        // The width string for the current category is decoded into the preferred width, so
        // appended items size the same way as arranged ones.
        control.setPreferredSizeWidth(ValueManager.decodeSize(catWidth));
    }

    @Override
    protected boolean arrange(int width, int height) {
        String category = findCategoryForWidth(width);
        boolean result = arrangeByCategory(category);
        return result;
    }

    @Override
    protected boolean checkIfActualSizeExceeedsAssignedSize(int actualWidth, int actualHeight, int assignedWidth, int assigendHeight) {
        // Only width counts as overflow here; height never does.
        if (actualWidth > assignedWidth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the arrangement dump equals the last one, so callers can skip re-laying
     * out. The dump is taken after m_currentCategory is updated, so it describes the current rows
     * and the new category.
     */
    private boolean arrangeByCategory(String category) {
        m_currentCategory = category;
        String dump = createArrangementDump();
        if (ValueManager.checkIfStringsAreEqual(dump, m_currentDump)) {
            return false; // skip the new arrangement code
        }
        m_currentDump = dump;
        // Clearing the table detaches the items, and the loop re-adds every contained control in
        // list order.
        getOutestFlexTable().removeAllCCControls();
        CC_FlexTableRow row = null;
        for (CC_Control ccc : getContainedControls()) {
            CC_AdaptiveAreaItem aai = (CC_AdaptiveAreaItem) ccc;
            // The first control always opens a row, so a break flag on it never leaves an empty
            // leading row.
            if (row == null || aai.getBreakForCategory(category)) {
                row = getOutestFlexTable().createRow("adaptivearea");
                row.setColdistance(getColdistance());
            }
            getOutestFlexTable().addComponentToRow(row, ccc);
            String catWidth = aai.getWidthForCategory(category);
            // Preferred width is set again on every rebuild, so a category switch can resize items
            // even when the row split stays the same.
            ccc.setPreferredSizeWidth(ValueManager.decodeSize(catWidth));
        }
        return true;
    }

    private String createArrangementDump() {
        StringBuffer sb = new StringBuffer();
        // Items are recorded by their widths and breaks strings rather than by id, so the
        // fingerprint changes when the category, the row split or any item's size settings change.
        sb.append(new StringBuilder("\\").append(m_currentCategory).toString());
        for (CC_Control row : getOutestFlexTable().getRows()) {
            sb.append("//ROW");
            for (CC_Control col : ((CC_FlexTableRow) row).getCCChildren()) {
                CC_AdaptiveAreaItem aai = (CC_AdaptiveAreaItem) col;
                sb.append(new StringBuilder("//COL/").append(aai.getWidthsString()).append("/").append(aai.getBreaksString()).toString());
            }
        }
        return sb.toString();
    }

    private String findCategoryForWidth(int width) {
        return m_sizeCategories.getCategory(width);
    }

}
