/*
 * Shows another server page nested inside this page through a page browser control and sends
 * clicks made inside it to the server as actions of this element. Each setter stores a value and
 * raises a change flag, and applyComponentData later pushes each changed value to the browser and
 * clears its flag, so the component has to be created first. Highlighting works on the elements of
 * the nested page: the ids highlighted last time are cleared before the new ones are highlighted,
 * and the new set is then kept for the next change.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PageBrowser;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

public class SUBPAGEElement extends PageElementColumn {

    /**
     * Shared by all instances; each new element takes the current value and advances it, so ids
     * run 1, 2, 3 in construction order.
     */
    static int s_subpageCounter = 1;

    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        // Returning false tells the page that server calls from this element leave open popups in
        // place.
        return false;
    }

    String m_url;
    boolean m_changeUrl = false;

    public void setUrl(String value) {
        // An equal value is ignored so the nested page is not reloaded; while no URL is stored,
        // any value marks a change, including null, and a null URL later removes the page.
        if (m_url != null) {
            if (m_url.equals(value)) {
                return;
            }
        }
        m_url = value;
        m_changeUrl = true;
    }

    public String getUrl() {
        return m_url;
    }

    boolean m_notifyclick = true;
    boolean m_changeNotifyclick = false;

    public void setNotifyclick(String value) {
        m_notifyclick = ValueManager.decodeBoolean(value, false);
        m_changeNotifyclick = true;
    }

    public String getNotifyclick() {
        return "" + m_notifyclick;
    }

    String m_highlightid;
    boolean m_changeHighlightid = false;

    public void setHighlightid(String value) {
        m_highlightid = value;
        m_changeHighlightid = true;
    }

    public String getHighlightid() {
        return m_highlightid;
    }

    boolean m_synchronous = true;
    boolean m_changeSynchronous = false;

    public void setSynchronous(String value) {
        m_synchronous = ValueManager.decodeBoolean(value, true);
        m_changeSynchronous = true;
    }

    public String getSynchronous() {
        return "" + m_synchronous;
    }

    boolean m_previewmode = false;
    boolean m_changePreviewmode;

    public void setPreviewmode(String value) {
        m_previewmode = ValueManager.decodeBoolean(value, false);
        m_changePreviewmode = true;
    }

    public String getPreviewmode() {
        return "" + m_previewmode;
    }

    boolean m_takeoversessionid = false;

    public void setTakeoversessionid(String value) {
        m_takeoversessionid = ValueManager.decodeBoolean(value, false);
    }

    public String getTakeoversessionid() {
        return "" + m_takeoversessionid;
    }

    CC_PageBrowser m_pageBrowser;

    int m_subpageId;

    public SUBPAGEElement() {
        m_subpageId = s_subpageCounter++;
    }

    @Override
    public void createComponent() {
        m_pageBrowser = new CC_PageBrowser(getPage().getOwningDialog(), getPage(), "defaultfx", true);
        m_pageBrowser.setListener(new CC_PageBrowser.IListener() {
            @Override
            public void reactOnServerToBeCalled(String componentId, boolean shiftKeyPressed, boolean controlKeyPressed) {
                // Sends a click in the nested page as '<id>.action' with method text such as
                // click(btn1,false,true) for a control-click on component btn1.
                getPage().callServer(SUBPAGEElement.this, getId() + ".action", "click(" + componentId + "," + shiftKeyPressed + ","
                        + controlKeyPressed + ")");
            }
        });
    }

    @Override
    public void destroyElement() {
        m_pageBrowser.destroy();
        super.destroyElement();
        m_pageBrowser = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_pageBrowser;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        try {
            if (m_changeUrl) {
                // The flag is cleared before the work, so a failure below is not retried on the
                // next apply.
                m_changeUrl = false;
                if (m_url != null) {
                    String url = m_url;
                    if (url.startsWith("/")) {
                        String currentUrl = getPage().getUrl();
                        int facesIndex = currentUrl.indexOf("/faces/");
                        url = currentUrl.substring(0, facesIndex + 6) + url;
                    }
                    // split after the third '/' into server part and page address
                    int index = url.indexOf('/');
                    index = url.indexOf('/', index + 1);
                    index = url.indexOf('/', index + 1);
                    String urlServer = url.substring(0, index);
                    String urlAddress = url.substring(index);
                    String sessionIdAddon = "";
                    m_pageBrowser.showPage(urlServer, urlAddress);
                } else {
                    m_pageBrowser.removePage();
                }
            }

            if (m_changeSynchronous) {
                m_changeSynchronous = false;

            }

            // Clearing uses the previous id list and highlighting uses the new one, so with
            // previous a,b and new b both are cleared first and b is then highlighted again.
            if (m_changeHighlightid) {
                m_changeHighlightid = false;

                CLog.L.log(CLog.LL_INF, "SUBPAGE: Dehighlighting inner component: " + m_previousHighlightid);
                if (m_previousHighlightid != null) {
                    for (String id : ValueManager.decodeCSV(m_previousHighlightid)) {
                        dehighlight(id);
                    }
                }

                CLog.L.log(CLog.LL_INF, "SUBPAGE: Highlighting inner component: " + m_highlightid);

                if (m_highlightid != null) {
                    for (String id : ValueManager.decodeCSV(m_highlightid)) {
                        highlight(id);
                    }
                }

                CLog.L.log(CLog.LL_INF, "SUBPAGE: Highlighting finished");

                // Stored only here, so the next change knows which ids to clear.
                m_previousHighlightid = m_highlightid;
            }

            if (m_changePreviewmode) {
                m_changePreviewmode = false;
                m_pageBrowser.setPreviewmode(m_previewmode);
            }
        } catch (Throwable t) {
        }

    }

    String m_previousHighlightid = null;

    /**
     * Clears the highlight on the nested page's root control, then on the following element and
     * the parent of the element found for id, but only where their ids contain id. Each neighbour
     * has its own try so a missing one does not stop the other, and an element that cannot be
     * found ends the call through the outer catch.
     */
    private void dehighlight(String id) {
        try {
            CC_Control root = findRootControl();
            root.dehighlight();
            PageElement pe = findPageElementInSubpage(id);
            try {
                PageElement npe = pe.getNextPageElement();
                if (npe.getId().contains(id)) {
                    npe.getComponent().dehighlight();
                }
            } catch (Throwable t) {

            }
            try {
                PageElement npe = pe.getParent();
                if (npe.getId().contains(id)) {
                    npe.getComponent().dehighlight();
                }
            } catch (Throwable t) {

            }
        } catch (Throwable t) {
        }
    }

    /**
     * Highlights the found element itself, plus its following element and its parent when their
     * ids contain id; the neighbours are handled in separate try blocks as in dehighlight.
     */
    private void highlight(String id) {
        try {
            PageElement pe = findPageElementInSubpage(id);
            pe.getComponent().highlight();
            try {
                PageElement npe = pe.getNextPageElement();
                if (npe.getId().contains(id)) {
                    npe.getComponent().highlight();
                }
            } catch (Throwable t) {

            }
            try {
                PageElement npe = pe.getParent();
                if (npe.getId().contains(id)) {
                    npe.getComponent().highlight();
                }
            } catch (Throwable t) {

            }
        } catch (Throwable t) {
        }
    }

    /**
     * The root is the first child of the browser's page container; any failure on the way yields
     * null.
     */
    private CC_Control findRootControl() {
        try {
            return m_pageBrowser.getPageBrowser().getPageContainer().getCCChildren().get(0);
        } catch (Throwable t) {
            return null;
        }
    }

    private PageElement findPageElementInSubpage(String id) {
        try {
            // Reads the page element attached to that root control as its reference and searches
            // it for id; null is returned when any step fails.
            CC_Control rootControl = m_pageBrowser.getPageBrowser().getPageContainer().getCCChildren().get(0);

            PageElement rootPageElement = (PageElement) rootControl.getReference();
            return rootPageElement.findPageElementById(id);
        } catch (Throwable t) {
            return null;
        }
    }

}
