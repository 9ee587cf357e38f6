/*
 * Shows a line of tab buttons next to a row of content panes, one pane per button, and lets only
 * the selected pane take space. createTab adds a button to the CC_TabbedLine and wraps a new
 * ContentPane in a CC_Hideable in the content row, and removeTab and moveTab change both together
 * so that a tab index is the same position in both. selectTab sizes the selected wrapper and pane
 * to -100 and all others to 0, optionally hiding them, and stores the position in m_currentIndex.
 * setTabplacement rebuilds the layout so the tab line sits above, below, left or right of the
 * content row. Clicks and close actions on the tab line come back through selectTab and closeTab,
 * which report to the IListener.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.ICC_ControlOwner;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Table which contains as header a line with tabs
 */
public class CC_TabPane extends CC_FlexTable {

    /**
     * Suffix appended to this pane's current style sequence to style every content pane body, both
     * in createTab and whenever applyStyleSequence runs again.
     */
    String STYLESEQ_APPENDIX_BODY = "_body";

    /**
     * reactOnTabSelectionByUser is only called when selectTab runs with byUser true;
     * reactOnTabClosedByUser comes from closeTab, which removes nothing, so the listener must call
     * removeTab itself if the tab is to go.
     */
    public static interface IListener {

        public void reactOnTabSelectionByUser(int index);

        public void reactOnTabClosedByUser(int index);
    }

    public class ContentPanesRow extends CC_FlexTableRow {

        public ContentPanesRow(IImageLoader loader) {
            super(loader);
        }
    }

    /**
     * Body of one tab, tied to its button; it starts at preferred size 0 so it takes no space
     * until selectTab sizes it.
     */
    public class ContentPane extends CC_FlexTable {

        CC_TabbedLine.TabButton i_button;

        /**
         * Height that calculateMinimumSize uses for this pane while it is not selected; any
         * negative value, such as this default, means the pane's own minimum height is used.
         */
        int         m_heightifunselected = Integer.MIN_VALUE;

        public ContentPane(IImageLoader loader, CC_TabbedLine.TabButton p_button) {
            super(loader);
            i_button = p_button;
            setPreferredSizeWidth(0);
            setPreferredSizeHeight(0);

        }

        /**
         * Changes the label of the tab button, not anything inside the pane.
         */
        public void setText(String p_value) {
            i_button.setText(p_value);
        }

        @Override
        public void setPreferredSizeWidth(int preferredSizeWidth) {
            super.setPreferredSizeWidth(preferredSizeWidth);
        }

        @Override
        public void setPreferredSizeHeight(int preferredSizeHeight) {
            super.setPreferredSizeHeight(preferredSizeHeight);
        }

        public CC_TabbedLine.TabButton getTabButton() {
            return i_button;
        }

        public int getHeightifunselected() {
            return m_heightifunselected;
        }

        public void setHeightifunselected(int p_value) {
            m_heightifunselected = p_value;
            // The tab pane's minimum size depends on this value, so the layout has to be told it
            // changed.
            notifyChangeOfControlSize();
        }
    }

    /**
     * Row holding the tab line; setTabplacement moves this whole row rather than the tab line
     * itself.
     */
    CC_FlexTableRow m_rowTabbedLine;

    CC_TabbedLine   m_tabbedLine;

    ContentPanesRow m_rowContentPane;

    /**
     * Position of the selected wrapper in m_rowContentPane; -1 until createTab makes the first
     * selection.
     */
    int             m_currentIndex = -1;

    IListener       m_listener     = null;

    /**
     * Starts at -1 so the first setTabplacement call from the constructor is never skipped by its
     * equality check.
     */
    int             m_tabplacement = -1;

    /**
     * Only HIDE makes selectTab also toggle the hidden flag; with null or another mode unselected
     * panes are just sized to 0.
     */
    ICCConstants.HIDDENMODE m_hiddenMode = null;

    /**
     * Last non-null tab style sequence, stored without its placement suffix so setTabplacement can
     * reapply it with the new one.
     */
    String          m_fxstyleseqtabs = null;

    /**
     * vertical picks both the tab line orientation and the first placement: false gives tabs on
     * top with the tab line stretched in width, true gives tabs on the left stretched in height.
     */
    public CC_TabPane(IImageLoader loader, boolean vertical) {
        super(loader);

        m_rowTabbedLine = new CC_FlexTableRow(getImageLoader());
        m_tabbedLine = new CC_TabbedLine(loader, null, "", vertical);

        m_tabbedLine.setListener(new CC_TabbedLine.ITabbedLineListener() {
            @Override
            public void reactOnCloseAction(int index, CC_TabbedLine.TabButton button) {
                closeTab(index);
            }

            @Override
            public void reactOnAction(int index, CC_TabbedLine.TabButton button) {
                selectTab(index, true);
            }
        });
        m_tabbedLine.setCutWidth(true);
        if (!vertical)
            m_tabbedLine.setPreferredSizeWidth(-100);
        else
            m_tabbedLine.setPreferredSizeHeight(-100);

        // The tab line row is filled here but added to this table only by setTabplacement, as is
        // the content row.
        addComponentToRow(m_rowTabbedLine, m_tabbedLine);

        // Must exist before setTabplacement below, since every placement branch adds it.
        m_rowContentPane = new ContentPanesRow(getImageLoader());

        // 1 = tabs on top, 2 = tabs on the left
        if (!vertical)
            setTabplacement(TABPLACEMENT_TOP);
        else
            setTabplacement(TABPLACEMENT_LEFT);

    }

    public ICCConstants.HIDDENMODE getHiddenMode() {
        return m_hiddenMode;
    }

    public void setHiddenMode(ICCConstants.HIDDENMODE hiddenMode) {
        m_hiddenMode = hiddenMode;
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener p_listener) {
        m_listener = p_listener;
    }

    /**
     * The button is created first and handed to the pane so setText and selectTab can reach it;
     * the wrapper starts at -100 in both directions, so a selection pass is always run afterwards
     * to size it.
     */
    public ContentPane createTab(ICC_ControlOwner reference) {
        CC_TabbedLine.TabButton b = m_tabbedLine.createButton();
        b.setReference(reference);
        ContentPane cp = new ContentPane(getImageLoader(), b);

        CC_Hideable<ContentPane> hi = new CC_Hideable<>(getImageLoader());
        hi.setContent(cp);
        hi.setPreferredSizeWidth(-100);
        hi.setPreferredSizeHeight(-100);

        cp.applyStyleSequence(CCFxUtil.appendToStyleSequence(getCurrentStyleSequence(), STYLESEQ_APPENDIX_BODY));

        cp.setCcRounding(getCCBackground());

        m_rowContentPane.addCCControl(hi);

        // With nothing selected the new tab becomes selected; otherwise the current index is
        // selected again with force so the new wrapper drops to size 0. Example: tab 1 selected, a
        // third tab added, selectTab(1, false, true) gives the new wrapper 0 and keeps tab 1 at
        // -100.
        if (m_currentIndex < 0)
            selectTab(0, false, false);
        else
            selectTab(m_currentIndex, false, true);

        return cp;
    }

    /**
     * Re-derives each body style from the new style sequence so the bodies follow the pane. The
     * cast holds as long as createTab is the only thing adding to the content row.
     */
    @Override
    public void applyStyleSequence(String styleSequence) {
        super.applyStyleSequence(styleSequence);
        for (CC_Control ccc : m_rowContentPane.getCCChildren()) {
            ContentPane cp = ((CC_Hideable<ContentPane>) ccc).getContent();
            cp.applyStyleSequence(CCFxUtil.appendToStyleSequence(getCurrentStyleSequence(), STYLESEQ_APPENDIX_BODY));
        }
    }

    public int getTabplacement() {
        return m_tabplacement;
    }

    /**
     * Each branch clears this table and adds the two rows again in its own order. For LEFT and
     * RIGHT an "outer" row holds two inner tables, the tab line in one and the content in the
     * other; for RIGHT the content table is added first so the tabs end up on the right. Unknown
     * values get the top layout but are still stored.
     */
    public void setTabplacement(int p_tabplacement) {
        if (m_tabplacement == p_tabplacement)
            return;
        m_tabplacement = p_tabplacement;

        switch (p_tabplacement) {
        case TABPLACEMENT_BOTTOM:

            removeAllCCControls();
            addCCControl(m_rowContentPane);
            addCCControl(m_rowTabbedLine);

            break;
        case TABPLACEMENT_LEFT:
        case TABPLACEMENT_RIGHT:

            removeAllCCControls();

            CC_FlexTableRow outerRow = createRow("outer");
            CC_FlexTable left = new CC_FlexTable(getImageLoader());
            CC_FlexTable right = new CC_FlexTable(getImageLoader());
            left.setPreferredSizeHeight(-100);
            right.setPreferredSizeHeight(-100);
            right.setPreferredSizeWidth(-100);
            if (p_tabplacement == TABPLACEMENT_LEFT) {
                addComponentToRow(outerRow, left);
                addComponentToRow(outerRow, right);
            } else {
                addComponentToRow(outerRow, right);
                addComponentToRow(outerRow, left);
            }
            left.addCCControl(m_rowTabbedLine);
            right.addCCControl(m_rowContentPane);

            break;
        case TABPLACEMENT_TOP:
        default:

            removeAllCCControls();
            addCCControl(m_rowTabbedLine);
            addCCControl(m_rowContentPane);

            break;
        }

        // Re-applies the tab style so the placement suffix chosen in setFxStyleSeqTabs matches the
        // new placement.
        setFxStyleSeqTabs(m_fxstyleseqtabs);

        notifyChangeOfControlSize();

    }

    /**
     * Passes the rounding on to every existing body so they match the outer pane.
     */
    @Override
    public void setCcRounding(String p_ccRounding) {
        super.setCcRounding(p_ccRounding);
        for (CC_Control ccc : m_rowContentPane.getCCChildren()) {
            ContentPane cp = ((CC_Hideable<ContentPane>) ccc).getContent();
            cp.setCcRounding(p_ccRounding);
        }
    }

    /**
     * Both positions are read before the removal. If the selected tab goes, the tab that moves
     * into its slot is selected, or the previous one when it was last; force is needed because the
     * index may not change. Example: three tabs, tab 2 selected and removed: maxIndex 2 equals
     * cpIndex, so tab 1 is selected. Removing tab 0 while tab 1 is selected only shifts
     * m_currentIndex to 0.
     */
    public void removeTab(ContentPane tab) {
        int cpIndex = m_rowContentPane.getCCChildren().indexOf(tab.getCCParent());
        int maxIndex = m_rowContentPane.getCCChildren().size() - 1;
        m_rowContentPane.removeCCControl(tab.getCCParent());
        m_tabbedLine.removeButton(tab.i_button);
        notifyChangeOfControlSize();
        if (m_currentIndex == cpIndex) {
            int newIndex = -1;
            if (maxIndex == cpIndex)
                newIndex = maxIndex - 1;
            else
                newIndex = cpIndex;
            if (newIndex >= 0)
                selectTab(newIndex, false, true);
        } else if (cpIndex >= 0 && cpIndex < m_currentIndex) {
            m_currentIndex--;
        }
    }

    /**
     * Remembers the selected wrapper itself, moves wrapper and button to targetIndex, then looks
     * the wrapper up again so the selection follows the tab. Sizes belong to the wrappers, so no
     * new selection pass is needed.
     */
    public void moveTab(ContentPane tab, int targetIndex) {
        CC_Control selected = null;
        if (m_currentIndex >= 0 && m_currentIndex < m_rowContentPane.getCCChildren().size())
            selected = m_rowContentPane.getCCChildren().get(m_currentIndex);
        m_rowContentPane.moveCCControl(targetIndex, tab.getCCParent());
        m_tabbedLine.moveButton(tab.i_button, targetIndex);
        if (selected != null)
            m_currentIndex = m_rowContentPane.getCCChildren().indexOf(selected);
    }

    /**
     * Reached from the tab line's close action. get(index) throws for an index outside the content
     * row; the exception is logged at info level and the listener is then not told.
     */
    public void closeTab(int index) {
        try {
            ContentPane cp = ((CC_Hideable<ContentPane>) m_rowContentPane.getCCChildren().get(index)).getContent();

            if (m_listener != null)
                m_listener.reactOnTabClosedByUser(index);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "", t);
        }
    }

    public void selectTab(int index, boolean byUser) {
        selectTab(index, byUser, false);
    }

    /**
     * Without force, selecting the current index does nothing. animateAtEnd is false when nothing
     * was selected yet, so the first selection is not animated.
     */
    public void selectTab(int index, boolean byUser, boolean force) {
        try {
            if (!force)
                if (m_currentIndex == index)
                    return;

            boolean animateAtEnd = true;
            if (m_currentIndex < 0)
                animateAtEnd = false;

            m_currentIndex = index;

            for (int i = 0; i < m_rowContentPane.getCCChildren().size(); i++) {
                CC_Hideable<ContentPane> hi = (CC_Hideable<ContentPane>) m_rowContentPane.getCCChildren()
                        .get(i);
                ContentPane cp = hi.getContent();
                if (i == index) {
                    // byUser is passed on so the tab line knows whether the click came from the
                    // user.
                    m_tabbedLine.selectButton(cp.i_button, byUser);
                    hi.setPreferredSizeWidth(-100);
                    hi.setPreferredSizeHeight(-100);
                    cp.setPreferredSizeWidth(-100);
                    cp.setPreferredSizeHeight(-100);
                    if (m_hiddenMode == ICCConstants.HIDDENMODE.HIDE) {
                        hi.setHidden(false);
                    }
                } else {
                    hi.setPreferredSizeWidth(0);
                    hi.setPreferredSizeHeight(0);
                    cp.setPreferredSizeWidth(0);
                    cp.setPreferredSizeHeight(0);
                    if (m_hiddenMode == ICCConstants.HIDDENMODE.HIDE) {
                        hi.setHidden(true);
                    }
                }
            }

            // notify for the layout handler that the heights may have changed
            if (checkIfOneChildHasHeightIfUnselected())
                notifyChangeOfControlSize();

            // Selections made by createTab and removeTab pass false, so the listener hears only
            // user clicks.
            if (m_listener != null)
                if (byUser)
                    m_listener.reactOnTabSelectionByUser(index);

            if (animateAtEnd) {
                // Runs the glass pane animation named "fogdark" over the content row after the
                // switch.
                CCFxUtil.animateNodeInGlassPane(m_rowContentPane, "fogdark");
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "", t);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {

        super.setBounds(x, y, width, height);

    }

    /**
     * null is ignored and keeps the previous sequence. Example: "tabs" with LEFT placement becomes
     * "tabs" with "_left" appended for the buttons, and that result with "_pane" appended for the
     * tab line itself; TOP adds no suffix.
     */
    public void setFxStyleSeqTabs(String sts) {
        if (sts==null)
            return;
        m_fxstyleseqtabs = sts;
        // add the placeholder for where the tab pane is placed .. so we can 
        // depart the line display for the placement position of the tabs ..
        switch (m_tabplacement) {
        case TABPLACEMENT_LEFT:
            sts = CCFxUtil.appendToStyleSequence(sts, "_left");
            break;
        case TABPLACEMENT_BOTTOM:
            sts = CCFxUtil.appendToStyleSequence(sts, "_bottom");
            break;
        case TABPLACEMENT_RIGHT:
            sts = CCFxUtil.appendToStyleSequence(sts, "_right");
            break;
        }
        m_tabbedLine.applyStyleSequence(CCFxUtil.appendToStyleSequence(sts, "_pane"));
        m_tabbedLine.setFxStyleSeqTabs(sts);
    }

    /**
     * dim1 is the tab line row's minimum size and dim2 the largest minimum width and height over
     * all content panes.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension dim1 = m_rowTabbedLine.getMinimumSize();
        CCDimension dim2 = new CCDimension(0, 0);
        int index = 0;
        for (CC_Control ccc : m_rowContentPane.getCCChildren()) {
            CC_Hideable<ContentPane> hi = (CC_Hideable<ContentPane>) ccc;
            int currentPreferredWidth = hi.getPreferredSizeWidth();
            int currentPreferredHeight = hi.getPreferredSizeHeight();
            // Preferred sizes are set to Integer.MIN_VALUE for the measurement and then restored,
            // so the minimum reflects the content rather than the 0 or -100 sizes set by
            // selectTab.
            hi.setPreferredSizeWidth(Integer.MIN_VALUE);
            hi.setPreferredSizeHeight(Integer.MIN_VALUE);
            CCDimension dimCP = hi.getMinimumSize();
            hi.setPreferredSizeWidth(currentPreferredWidth);
            hi.setPreferredSizeHeight(currentPreferredHeight);

            // the [index]-element has a predefined height if it is unselected?
            if (m_currentIndex != index)
                if (hi.getContent().getHeightifunselected() >= 0)
                    dimCP.height = hi.getContent().getHeightifunselected();

            // Width and height maxima are tracked separately, so they may come from different
            // panes.
            if (dimCP.width > dim2.width)
                dim2.width = dimCP.width;
            if (dimCP.height > dim2.height)
                dim2.height = dimCP.height;
            index++;
        }

        CCDimension result = new CCDimension();
        switch (m_tabplacement) {
        case TABPLACEMENT_LEFT:
        case TABPLACEMENT_RIGHT:
            result.height = dim1.height + 20;
            if (dim2.height > result.height)
                result.height = dim2.height;
            result.width = dim1.width + dim2.width;
            break;
        default:
            result.width = dim1.width;
            if (dim2.width > dim1.width)
                result.width = dim2.width;
            result.height = dim1.height + dim2.height;
            break;
        }

        return result;
    }

    /**
     * True when any pane has a non-negative unselected height; false for an empty content row.
     */
    private boolean checkIfOneChildHasHeightIfUnselected() {
        for (int i = 0; i < m_rowContentPane.getCCChildren().size(); i++) {
            ContentPane cp = ((CC_Hideable<ContentPane>) m_rowContentPane.getCCChildren().get(i))
                    .getContent();
            if (cp.getHeightifunselected() >= 0)
                return true;
        }
        return false;
    }

}
