package org.daltenia.fxclient.cccontrols.impl;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.elements.PageBrowser;
import org.daltenia.fxclient.elements.PageContainer;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.Page;

/**
 * Sub page inside a page: a complete PageBrowser with its own server URL and session, embedded as
 * a control. In preview mode the sub page does not process the mouse; a click is reported to the
 * listener with the id of the clicked element instead.
 */
public class CC_PageBrowser extends CC_ControlHoldingInnerControl<PageBrowser> {

    public static interface IListener {
        public void reactOnServerToBeCalled(String componentId, boolean shiftKeyPressed, boolean controlKeyPressed);
    }

    static final String URLPARAM_STYLE = "ccstyle=";

    Window m_owner;

    String m_style;

    boolean m_usedAsSubpage;

    boolean m_previewmode = false;

    IListener m_listener;

    /**
     * The parent page serves as image loader of the control.
     */
    public CC_PageBrowser(Window owner, Page parentPage, String style, boolean usedAsSubpage) {
        super(new PageBrowser(owner), parentPage);
        m_owner = owner;
        m_style = style;
        m_usedAsSubpage = usedAsSubpage;
        // This is a filter, so it gets mouse events before the sub page's own controls can handle
        // them.
        getNode().addEventFilter(MouseEvent.ANY, new PreviewModeFilter());
    }

    /**
     * Returns the value of the "ccstyle" parameter of the URL, null if there is none.
     */
    public static String findStyleFromURL(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf(URLPARAM_STYLE);
        // only a parameter of its own counts, e.g. not "xccstyle="
        while (index > 0 && "?&;".indexOf(url.charAt(index - 1)) < 0) {
            index = url.indexOf(URLPARAM_STYLE, index + 1);
        }
        if (index < 0) {
            return null;
        }
        String result = url.substring(index + URLPARAM_STYLE.length());
        // The value ends at the next '&'. A ';' does not end it: "p?ccstyle=dark;x=1" gives
        // "dark;x=1".
        int indexEnd = result.indexOf('&');
        if (indexEnd >= 0) {
            result = result.substring(0, indexEnd);
        }
        // An empty value counts as none: "p?ccstyle=&x=1" gives null.
        if (result.length() == 0) {
            return null;
        }
        return result;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public PageBrowser getPageBrowser() {
        return getNode();
    }

    /**
     * Loads the page (server part and page address of the URL) in a new session, replacing the
     * page shown before. Events of the sub page are passed on to this control.
     */
    public void showPage(String urlServer, String urlAddress) {
        CLog.L.log(CLog.LL_INF, "Showing sub page: " + urlServer + urlAddress);
        // This replaces any page shown before.
        getNode().init(m_owner, urlServer, urlAddress, m_style, false, m_usedAsSubpage);
        // Events of the sub page are routed to this control as parent.
        getNode().getPageContainer().setExternalCCParent(this);
        notifyChangeOfControlSize();
    }

    public void removePage() {
        getNode().destroyPageContainer();
        notifyChangeOfControlSize();
    }

    public void setPreviewmode(boolean previewmode) {
        m_previewmode = previewmode;
    }

    @Override
    public void destroy() {
        // The page is removed before the base cleanup runs.
        removePage();
        super.destroy();
    }

    /**
     * The minimum size of the page shown, 0x0 without a page.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        PageContainer pageContainer = getNode().getPageContainer();
        if (pageContainer == null) {
            return new CCDimension(0, 0);
        }
        return pageContainer.getMinimumSize();
    }

    //------------------------------------------------------------------------------------------------
    // preview mode
    //-------------

    class PreviewModeFilter implements EventHandler<MouseEvent> {
        @Override
        public void handle(MouseEvent event) {
            if (!m_previewmode) {
                return;
            }
            // In preview mode every mouse event is consumed, not only clicks, so no press, move or
            // hover reaches the sub page.
            event.consume();
            if (event.getEventType() != MouseEvent.MOUSE_CLICKED || m_listener == null) {
                return;
            }
            // the innermost control inside the sub page that belongs to a page element
            Node node = event.getPickResult().getIntersectedNode();
            // The walk goes up from the picked node and stops at this control. A click that hits
            // no page element reports nothing.
            for (; node != null && node != CC_PageBrowser.this; node = node.getParent()) {
                if (node instanceof CC_Control && ((CC_Control) node).getReference() instanceof PageElement) {
                    String componentId = ((PageElement) ((CC_Control) node).getReference()).getId();
                    m_listener.reactOnServerToBeCalled(componentId, event.isShiftDown(), event.isControlDown());
                    return;
                }
            }
        }
    }
}
