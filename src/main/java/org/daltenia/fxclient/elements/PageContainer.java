package org.daltenia.fxclient.elements;

import javafx.stage.Window;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.page.IPageBrowser;
import org.daltenia.fxclient.page.Page;

/**
 * Root control of a page: creates the page, which loads itself from the server and places its
 * table into this container. The table always fills the container.
 */
public class PageContainer extends CC_Pane {

    Page m_page;

    boolean m_usedAsSubpage;

    public PageContainer(String urlServer, String urlAddress, String ccSessionCheckId, String style, int subpageId, Window owningWindow,
            IPageBrowser pageBrowser, boolean usedAsSubpage) {
        super(null);
        setTopLayout(true);
        m_usedAsSubpage = usedAsSubpage;
        // The page fills this container with its table; the container only holds it.
        m_page = new Page(urlServer, urlAddress, ccSessionCheckId, style, subpageId, this, owningWindow, owningWindow, pageBrowser);
    }

    public Page getPage() {
        return m_page;
    }

    public boolean isUsedAsSubpage() {
        return m_usedAsSubpage;
    }

    /**
     * A sub page passes its events up to the control that hosts it; null unlinks it.
     */
    public void setExternalCCParent(CC_Control parent) {
        // Replaces the event parent only; null cuts the sub page off from its host.
        m_ccParent = parent;
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        // An empty container needs no space; otherwise the first child, the page table, sets the
        // minimum.
        if (getCCChildren().isEmpty())
            return new CCDimension(0, 0);
        return getCCChildren().get(0).getMinimumSize();
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        // Each child gets the full area, so a second child would lie over the first.
        for (CC_Control child : getCCChildren())
            child.setBounds(0, 0, width, height);
    }

}
