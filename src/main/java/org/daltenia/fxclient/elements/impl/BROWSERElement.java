/*
 * Hosts a web page in a CC_Browser control and links it with the client in both directions: page
 * script can post messages onto the client message bus, and the client can ask the page to
 * highlight a control or print itself. Setters store the URL, highlight id or print trigger and
 * raise a flag. applyComponentData, which needs createComponent to have built m_browser, loads the
 * URL and queues the highlight with CCFxUtil.invokeLater and the printout with
 * CCFxUtil.invokeMuchLater. Each failure in script access or printing is logged and swallowed.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.transform.Scale;

import netscape.javascript.JSObject;

import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Browser;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElementColumn;

public class BROWSERElement extends PageElementColumn
{

    CC_Browser m_browser;

    String m_url;

    /**
     * Object exposed to page script as window.CCMessageBridge; processMessage forwards the given
     * text unchanged to the client message bus.
     */
    public class CCMessageBridge
    {
        public void processMessage(
                String message)
        {
            CLog.L.log(CLog.LL_INF, "Receiving message from page: " + message);
            MessageBusFactory.getInstance().sendMessage(message);
        }
    }

    /**
     * Callback handed to showURL along with the URL. It reads the page's window object and sets
     * the bridge on it, logging the problem instead of throwing if the engine refuses.
     */
    class RunIfLoaded implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                JSObject window = (JSObject) m_browser.getNode().getEngine().executeScript("window");
                window.setMember("CCMessageBridge", m_messageBridge);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_INF, "Problem when adding message bridge to page", t);
            }
        }
    }

    /**
     * The page's script holds the bridge only weakly, so the element keeps it.
     */
    CCMessageBridge m_messageBridge = new CCMessageBridge();

    boolean m_changeUrl = false;

    String m_highlightid;
    boolean m_changeHighlightid = false;
    
    String m_triggerprint;
    boolean m_changeTriggerprint = false;

    public void setUrl(
            String url)
    {
        m_url = url;
        m_changeUrl = true;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setHighlightid(
            String value)
    {
        m_highlightid = value;
        m_changeHighlightid = true;
    }

    public String getHighlightid()
    {
        return m_highlightid;
    }

    public void setTriggerprint(
            String trigger)
    {
        m_triggerprint = trigger;
        m_changeTriggerprint = true;
    }

    public String getTriggerprint()
    {
        return m_triggerprint;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_browser;
    }

    @Override
    public void createComponent()
    {
        m_browser = new CC_Browser(getPage());
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        if (m_changeUrl)
        {
            m_changeUrl = false;
            // The page first resolves the stored value to a URL, and each load request gets its
            // own RunIfLoaded.
            String url = getPage().convertWebappReferenceToURL(m_url);
            Runnable r = new RunIfLoaded();
            m_browser.showURL(url, r);
        }

        if (m_changeHighlightid)
        {
            m_changeHighlightid = false;
            if (m_highlightid != null)
            {
                CCFxUtil.invokeLater(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                highlight();
                            }
                        });
            }
        }

        if (m_changeTriggerprint)
        {
            m_changeTriggerprint = false;
            // Any non-null value starts a printout, and setting the same value again still prints,
            // because the setter raises the flag every time.
            if (m_triggerprint != null)
            {
                CCFxUtil.invokeMuchLater(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                printBrowserHardCopy();
                            }
                        });
            }
        }

    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_browser = null;
        m_url = null;
        m_highlightid = null;
    }

    private void printBrowserHardCopy()
    {
        try
        {
            Printer printer = Printer.getDefaultPrinter();
            PageLayout pageLayout = printer.createPageLayout(Paper.A4, PageOrientation.PORTRAIT, Printer.MarginType.DEFAULT);
            // Fits the browser onto A4 portrait using one scale for both axes. With a printable
            // area of 500 x 700 and a browser of 1000 x 700, scaleX is 0.5 and scaleY is 1.0, so
            // 0.5 is used and the page keeps its proportions.
            double scaleX = pageLayout.getPrintableWidth() / m_browser.getBoundsInParent().getWidth();
            double scaleY = pageLayout.getPrintableHeight() / m_browser.getBoundsInParent().getHeight();
            double scale = Math.min(scaleX, scaleY);

            Scale scaleObj = new Scale(scale, scale);
            // The scale is attached only for the print job and removed afterwards, so the browser
            // on screen returns to its size. The job is ended only when printPage reports success.
            m_browser.getTransforms().add(scaleObj);
            PrinterJob job = PrinterJob.createPrinterJob();

            if (job != null)
            {
                boolean success = job.printPage(m_browser);
                if (success)
                {
                    job.endJob();
                }
            }
            m_browser.getTransforms().remove(scaleObj);
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem occurred when printing browser content", t);
        }
    }

    private void highlight()
    {
        // The id can be cleared between queuing and running, for example by destroyElement; in
        // that case nothing is sent.
        if (m_highlightid == null)
            return;
        try
        {
            CLog.L.log(CLog.LL_INF, "Sending hightlight id to BROWSER instance");
            // escape the id so it stays inside the JavaScript string literal
            String escapedId = m_highlightid.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
            m_browser.getNode().getEngine().executeScript("cceditorbridgehighlightcontrol(\"" + escapedId + "\")");
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem when sending highlightid to contained page", t);
        }
    }
}
