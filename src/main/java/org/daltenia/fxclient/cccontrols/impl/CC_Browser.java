/*
 * Wraps a WebView with JavaScript enabled and logs alert() messages at info level. A listener on
 * the load worker's state runs the one pending callback, set by the two-argument showURL, when a
 * load reaches SUCCEEDED, and then drops it. The minimum size is the SVG size once both dimensions
 * are set, otherwise 50x50.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_Browser extends CC_ControlHoldingInnerControl<WebView>
{
    /**
     * Schedules the callback with invokeLater instead of running it inside the state notification,
     * and clears the field so it runs once; failed or cancelled loads leave it pending, so it
     * fires on the next successful load, including one started by showHTML.
     */
    class MyStateListener implements ChangeListener<Worker.State>
    {
        @Override
        public void changed(ObservableValue<? extends Worker.State> paramObservableValue, Worker.State from, Worker.State to)
        {
            if (to == Worker.State.SUCCEEDED)
            {
                if (m_runnableAfterPageLoad != null)
                {
                    CCFxUtil.invokeLater(m_runnableAfterPageLoad);
                    m_runnableAfterPageLoad = null;
                }
            }
        }
        
    }
    
    /**
     * Address passed to the most recent showURL; showHTML leaves it unchanged.
     */
    String m_lastShownURL = null;
    
    /**
     * -1 means unset; calculateMinimumSize uses these only when both are non-negative.
     */
    int m_svgWidth = -1;
    int m_svgHeight = -1;
    
    MyStateListener m_stateListener = new MyStateListener();
    
    Runnable m_runnableAfterPageLoad = null;
    
    public CC_Browser(IImageLoader imageLoader)
    {
        super(new WebView(), imageLoader);
        getNode().getEngine().javaScriptEnabledProperty().set(true);
        getNode().getEngine().getLoadWorker().stateProperty().addListener(m_stateListener);
        getNode().getEngine().setOnAlert(new EventHandler<WebEvent<String>>(){

            @Override
            public void handle(WebEvent<String> event)
            {
                CLog.L.log(CLog.LL_INF, "BROWSER-ALERT: " + event.getData());
            }        
        });
    }
    
    @Override
    public void destroy()
    {
        // Any throwable from detaching the listener is ignored so super.destroy still runs.
        try
        {
            getNode().getEngine().getLoadWorker().stateProperty().removeListener(m_stateListener);
        }
        catch (Throwable e)
        {
            // ignored
        }
        super.destroy();
        m_runnableAfterPageLoad = null;
        
        m_stateListener = null;
    }
    
    public void showHTML(String html)
    {
        getNode().getEngine().loadContent(html);
    }
    
    public void showURL(String url)
    {
        getNode().getEngine().load(url);
        m_lastShownURL = url;
    }
    
    /**
     * The callback is stored after the load has been started and runs at the next transition to
     * SUCCEEDED seen by the listener; a new call replaces a callback not yet run.
     */
    public void showURL(String url, Runnable runIfLoaded)
    {
        showURL(url);
        m_runnableAfterPageLoad = runIfLoaded;
    }
    
    public void setSvgWidthHeight(int svgWidth, int svgHeight)
    {
        m_svgWidth = svgWidth;
        m_svgHeight = svgHeight;
        // The minimum size depends on these values, so the container is told to lay out again.
        notifyChangeOfControlSize();
    }
    
    @Override
    protected CCDimension calculateMinimumSize()
    {
        if (m_svgWidth >= 0 && m_svgHeight >= 0)
            return new CCDimension(m_svgWidth, m_svgHeight);
        else
            return new CCDimension(50,50);
    }
    
    @Override
    protected void layoutCCChildren(
        int            width,
        int            height
    )
    {
        super.layoutCCChildren(width, height);
    }
}
