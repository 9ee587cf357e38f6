package org.daltenia.fxclient.cccontrols.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Shows an HTML fragment in a WebView. Clicks on links do not navigate: the link's href is passed
 * to the listener instead.
 */
public class CC_HTMLViewer extends CC_ControlHoldingInnerControl<WebView> {

    public static interface IListener {
        public void reactOnInvoke(String link);
    }

    /**
     * May be null; then links navigate as usual.
     */
    IListener m_listener;

    /**
     * Height of the loaded content, used as minimum height while no explicit height is set.
     */
    int m_contentHeight = 0;

    /**
     * The listener may be null: then links are not caught.
     */
    public CC_HTMLViewer(IImageLoader imageLoader, IListener listener) {
        super(new WebView(), imageLoader);
        m_listener = listener;
        // Runs for every load that succeeds, so each document that showHtml loads gets its links
        // caught and its height measured again.
        getNode().getEngine().getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State from, Worker.State to) {
                // Failed or cancelled loads catch no links and leave the height as it was.
                if (to == Worker.State.SUCCEEDED) {
                    catchLinks();
                    scheduleContentHeightUpdate();
                }
            }
        });
        // the content height depends on the width the text is wrapped in
        getNode().widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number from, Number to) {
                scheduleContentHeightUpdate();
            }
        });
    }

    /**
     * Shows the HTML after passing it through upgradeHTML.
     */
    public void showHtml(String html) {
        // loadContent works asynchronously. Links and height are handled once the load worker
        // reports SUCCEEDED.
        getNode().getEngine().loadContent(upgradeHTML(html));
    }

    /**
     * Hook to wrap or normalise the HTML before it is loaded; here null becomes "".
     */
    protected String upgradeHTML(String html) {
        if (html == null) {
            return "";
        }
        return html;
    }

    private void catchLinks() {
        if (m_listener == null || getNode().getEngine().getDocument() == null) {
            return;
        }
        // Only anchors present when loading finishes get a listener.
        NodeList links = getNode().getEngine().getDocument().getElementsByTagName("a");
        for (int i = 0; i < links.getLength(); i++) {
            ((EventTarget) links.item(i)).addEventListener("click", new EventListener() {
                @Override
                public void handleEvent(Event event) {
                    // Stops the WebView from following the link itself.
                    event.preventDefault();
                    // currentTarget is the anchor even when the click hit a child element inside
                    // it. The href is passed as written, not resolved against any base.
                    String link = ((Element) event.getCurrentTarget()).getAttribute("href");
                    CLog.L.log(CLog.LL_INF, "HTML viewer: link invoked: " + link);
                    m_listener.reactOnInvoke(link);
                }
            }, false);
        }
    }

    /**
     * Set while a measurement is queued, so that changes arriving in the meantime add no second
     * one.
     */
    boolean m_contentHeightUpdatePending = false;

    /**
     * The web content is laid out in a later pulse than the load or resize, so it is measured
     * much later; changes meanwhile (a window being dragged wider) are measured once.
     */
    private void scheduleContentHeightUpdate() {
        if (m_contentHeightUpdatePending) {
            return;
        }
        m_contentHeightUpdatePending = true;
        CCFxUtil.invokeMuchLater(new Runnable() {
            @Override
            public void run() {
                // Cleared before measuring, so a change during the measurement queues a new one.
                m_contentHeightUpdatePending = false;
                updateContentHeight();
            }
        });
    }

    /**
     * Measures the bottom of the body's content (plus the body's bottom margin); the scroll height
     * is not used because it never falls below the height of the view.
     */
    private void updateContentHeight() {
        int height = 0;
        try {
            // Adding scrollY turns the viewport coordinate into a document coordinate, and ceil
            // avoids cutting off a fractional pixel. For example, content ending at 179.4 with an
            // 8px bottom margin and scrollY 0 gives ceil(187.4), which is 188.
            Object result = getNode().getEngine().executeScript("(function() { var b = document.body; if (!b) return 0;"
                    + " var r = document.createRange(); r.selectNodeContents(b);"
                    + " return Math.ceil(r.getBoundingClientRect().bottom + window.scrollY + parseFloat(getComputedStyle(b).marginBottom)); })()");
            // A result that is not a number leaves the height at 0.
            if (result instanceof Number) {
                height = ((Number) result).intValue();
            }
        } catch (Throwable t) {
            // no document (yet)
        }
        // Notifies only on change. A relayout can change the width, which measures again; an equal
        // height ends that cycle.
        if (height != m_contentHeight) {
            m_contentHeight = height;
            notifyChangeOfControlSize();
        }
    }

    /**
     * The WebView's own preferred size is a fixed 800x600, so it is not used: the minimum width is
     * 0 and the minimum height is the preferred height if one is set (a subclass may override
     * getPreferredSizeHeight), else the content's height.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        int height = getPreferredSizeHeight();
        if (height <= 0) {
            // A preferred height of 0 or less falls back to the content height, which is 0 until
            // the first measurement.
            height = m_contentHeight;
        }
        return new CCDimension(0, height);
    }

}
