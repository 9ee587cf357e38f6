/*
 * Opens a URL outside the client when its trigger attribute changes. The element has no visual
 * component: createComponent does nothing and getComponent returns null. On applyComponentData, a
 * pending non-null trigger together with a URL converts the webapp reference through the page,
 * logs both forms and, when usedesktop is true, hands the URL to the desktop browser. The target
 * defaults to "_blank" and is used only in log output on the desktop path.
 */
package org.daltenia.fxclient.elements.impl;

import java.awt.Desktop;
import java.net.URI;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

public class APPLETCONTEXTSHOWDOCUMENTElement extends PageElement {

    String m_url;

    public void setUrl(String url) {
        m_url = url;
    }

    public String getUrl() {
        return m_url;
    }

    String m_target;

    public void setTarget(String target) {
        m_target = target;
    }

    public String getTarget() {
        return m_target;
    }

    String m_trigger;
    boolean m_usejavascript = false;
    boolean m_usedesktop = false;
    String m_useappletcontext;
    boolean m_changeTrigger = false;

    public void setTrigger(String trigger) {
        m_trigger = trigger;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    public void setUsejavascript(String usejavascript) {
        m_usejavascript = ValueManager.decodeBoolean(usejavascript, false);
    }

    public String getUsejavascript() {
        return "" + m_usejavascript;
    }

    public void setUsedesktop(String usedesktop) {
        m_usedesktop = ValueManager.decodeBoolean(usedesktop, false);
    }

    public String getUsedesktop() {
        return "" + m_usedesktop;
    }

    public void setUseappletcontext(String useappletcontext) {
        m_useappletcontext = useappletcontext;
    }

    public String getUseappletcontext() {
        return m_useappletcontext;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        if (m_changeTrigger) {
            m_changeTrigger = false;
            // Only whether the trigger is null matters, not its content. Each setTrigger call
            // re-arms the flag, so sending the same value again opens the page again.
            if (m_trigger != null) {
                if (m_url != null) {
                    if (m_target == null) // default target
                    {
                        // The default is written into the field, so it persists and is reported by
                        // getTarget afterwards.
                        m_target = "_blank";
                    }
                    String url = getPage().convertWebappReferenceToURL(m_url);
                    CLog.L.log(CLog.LL_INF, "Original URL: " + m_url);
                    CLog.L.log(CLog.LL_INF, "Used     URL: " + url);
                    // Only the desktop path opens anything; with usedesktop false the URL is
                    // converted and logged only.
                    if (m_usedesktop)
                        openPageViaDesktop(url);
                }
            }
        }
    }

    @Override
    public void createComponent() {
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    private void openPageViaAppletContext(String url) {
        CLog.L.log(CLog.LL_INF, "Using applet context for opening page");
    }

    private void openPageViaDesktop(String url) {
        CLog.L.log(CLog.LL_INF, "Using desktop for opening page");
        try {
            // Desktop.browse opens the default browser. An invalid URI or a platform without
            // desktop support throws, which is caught and logged with the original URL and the
            // target.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problem when opening page " + m_url + " in target " + m_target, t);
        }
    }

    private void openPageViaJavaScript(String url) {
        CLog.L.log(CLog.LL_INF, "Using javascript bridge for opening page");
    }

}
