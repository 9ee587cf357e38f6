/*
 * Hosts one server-driven page inside a scalable pane and rebuilds, reloads or shuts it down on
 * request. The public init stores the owning window, URL, page and style, then the private init
 * replaces any existing PageContainer with a new one placed inside the glass pane. Reloads go
 * through loadHeaderURL or reapplyClientParametersAndReloadHeaderURL: these re-run the private
 * init, then clear image and stylesheet caches and reapply the stage icon. Closing goes to a
 * registered close listener if one exists. Otherwise it goes through an optional confirmation
 * dialog to closeClient, which destroys the page, stops an embedded Tomcat, stores the window
 * position and can end the JVM.
 */
package org.daltenia.fxclient.elements;

import java.util.Map;

import javafx.event.EventHandler;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.daltenia.client.comm.http.EmbeddedTomcatFactory;
import org.daltenia.client.comm.http.SessionTimeoutError;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.LocalClientConfigurationWindowPosition;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.resources.ClientLiteralsFromServer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ConfigurationDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_PageBrowser;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlassedPane;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.ClientImageStore;
import org.daltenia.fxclient.page.IPageBrowser;
import org.daltenia.fxclient.page.Page;

public class PageBrowser extends CCScalePane implements IPageBrowser {

    public static void initClientParameters(Map<String, String> parameters) {
    }

    /**
     * Set by the public init; it receives the close-request filter, the stage icon, and the
     * stylesheet reset done after a reload.
     */
    Window m_owningWindow;

    PageContainer m_pageContainer;

    CCGlassedPane m_glassPane;

    /**
     * m_url and m_page are concatenated as the key for server literals and the stored window
     * position, and reloads always start again from m_page.
     */
    String m_url;
    String m_page;
    String m_style;

    /**
     * At most one listener is held; while it is set, window close requests and close() call it
     * instead of shutting the client down.
     */
    IClientCloseListener m_clientCloserListener;

    /**
     * True only while the synchronous private init of a session-keeping reload runs, so code
     * executed during that page construction can ask checkIfJustReloadingSameSession.
     */
    boolean m_justReloadingSameSession = false;

    public boolean checkIfJustReloadingSameSession() {
        return m_justReloadingSameSession;
    }

    /**
     * Forwarded to every PageContainer the private init creates.
     */
    boolean m_usedAsSubpage = false;

    /**
     * Only builds and attaches the glass pane; no page exists until init is called.
     */
    public PageBrowser(Window owningWindow) {
        m_glassPane = new CCGlassedPane(owningWindow, null, "Page Browser");
        if (LocalClientConfiguration.getUndecoratedavoidsizers()) {
            m_glassPane.setSizeable(false);
        }
        getChildren().add(m_glassPane);
    }

    public PageBrowser(Window owningWindow, String url, String page) {
        m_glassPane = new CCGlassedPane(owningWindow, null, "Page Browser");
        if (LocalClientConfiguration.getUndecoratedavoidsizers()) {
            m_glassPane.setSizeable(false);
        }
        getChildren().add(m_glassPane);
    }

    public void init(Window owningWindow, String url, String page, String style, boolean usedAsSubpage) {
        init(owningWindow, url, page, style, true, usedAsSubpage);
    }

    public void init(Window owningWindow, String url, String page, String style, boolean registerWindowEventFilter,
            boolean usedAsSubpage) {
        m_owningWindow = owningWindow;
        m_url = url;
        m_page = page;
        // A style found in the page URL wins over the style passed.
        m_style = style;
        String urlStyle = CC_PageBrowser.findStyleFromURL(m_page);
        if (urlStyle != null) {
            m_style = urlStyle;
        }

        m_usedAsSubpage = usedAsSubpage;

        {
            CLog.L.log(CLog.LL_INF, "========================================================================");
            CLog.L.log(CLog.LL_INF, "Creation of PageBrowser started: url = " + m_url);
            CLog.L.log(CLog.LL_INF, "Creation of PageBrowser started: page = " + m_page);
            CLog.L.log(CLog.LL_INF, "========================================================================");
        }

        // The private init destroys any previous container before building the new one, so calling
        // init twice does not leave two pages.
        init(m_url, null, m_page, m_style, usedAsSubpage);
        if (registerWindowEventFilter) {
            // When a close listener is registered, the close request is consumed so the window
            // stays open and the listener decides. Otherwise closeClient(true) runs, which ends
            // the JVM.
            m_owningWindow.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, new EventHandler<WindowEvent>() {
                public void handle(WindowEvent event) {
                    if (m_clientCloserListener != null) {
                        m_clientCloserListener.reactOnClosing();
                        event.consume();
                    } else {
                        closeClient(true);
                    }
                }
            });
        }
    }

    public void outputMessage(String message, int messageType, int progress) {
        CLog.L.log(CLog.LL_INF, "PAGEBROWSER.OUTPUTMESSAGE: " + message);
        // Every message is logged, but it reaches the footer line only when the footer line is
        // enabled in the local configuration.
        if (LocalClientConfiguration.s_footerline == false) {
            return;
        }
        m_glassPane.showBottomMessage(message);
    }

    public void outputMessage(String message, int messageType) {
        CLog.L.log(CLog.LL_INF, "PAGEBROWSER.OUTPUTMESSAGE: " + message);
        if (LocalClientConfiguration.s_footerline == false) {
            return;
        }
        m_glassPane.showBottomMessage(message);
    }

    @Override
    public void blockInput() {
    }

    @Override
    public void enableInput() {
    }

    public void outputThrowable(Throwable t) {

        // The class is compared exactly, so a subclass of SessionTimeoutError takes the
        // severe-error path instead.
        if (t.getClass() == SessionTimeoutError.class) {
            handleSessionTimeoutError();
            return;
        }

        CLog.L.log(CLog.LL_ERR, "Severe error in client processing", t);

        String stackTrace = ValueManager.getStackstraceString(t);
        String message = "Error occurred in client processing. Please copy the text below for error analysis.\n\nStack trace:\n" + stackTrace;
        PageBrowserSevereError pbse = new PageBrowserSevereError(message);
        // Removes all children, including the glass pane and its page, and shows only the error
        // view with the stack trace.
        getChildren().clear();
        getChildren().add(pbse);
        requestLayout();

    }

    public CCDimension getPageBrowserSize() {
        // Returns null instead of propagating any failure while reading the size.
        try {
            return new CCDimension((int) getWidth(), (int) getHeight());
        } catch (Throwable t) {
            return null;
        }
    }

    public void loadHeaderURL(boolean asReload) {
        loadHeaderURL(m_url, m_page, asReload);
    }

    private void loadHeaderURL(String url, String page, boolean asReload) {
        CLog.L.log(CLog.LL_INF,
                "Loading url: " + url + ", page: " + page + ", as reload: " + asReload);
        ClientLiteralsFromServer.init(url + page);
        CCStyleExtensionManager.clearBuffer();
        // The style is initialized on the parent pane before the new container is built, and this
        // needs the parent to be a Pane.
        CCFxUtil.initializeStyle((Pane) getParent(), m_style, Page.findFullRootUrlNS(url, page));
        // A reload passes the current session check id and a page string carrying the jsessionid,
        // so the server continues the same session. A non-reload passes null and the plain page.
        if (asReload) {
            m_justReloadingSameSession = true;
            init(url, findCurrentCCSessionCheckId(), buildReloadPageString(), m_style, m_usedAsSubpage);
            m_justReloadingSameSession = false;
        } else {
            init(url, null, page, m_style, m_usedAsSubpage);
        }
        // Caches are cleared only after the new container exists, because clearImageBuffer reads
        // it through getPageContainer.
        clearImageBuffer();

        // get application icon
        loadApplicationIcon();
    }

    @Override
    public void reapplyClientParametersAndReloadHeaderURL(boolean keepSession) {
        // Server literals are re-fetched only when the session is not kept; with keepSession the
        // reload reuses the current session id and check id.
        ClientLiterals.initialize();
        if (keepSession) {
            m_justReloadingSameSession = true;
            init(m_url, findCurrentCCSessionCheckId(), buildReloadPageString(), m_style, m_usedAsSubpage);
            m_justReloadingSameSession = false;
        } else {
            ClientLiteralsFromServer.init(m_url + m_page);
            init(m_url, null, m_page, m_style, m_usedAsSubpage);
        }
        clearImageBuffer();

        // get application icon
        loadApplicationIcon();
    }

    public void close() {
        if (m_clientCloserListener != null) {
            m_clientCloserListener.reactOnClosing();
        } else {
            // confirmation configured?
            if (LocalClientConfiguration.s_confirmExit
                    && CCStaticContext.getInstance().getLastResponeWasClientErrorResponse() == false) {
                // Confirmation is shown only when it is configured and the last response was not a
                // client error. A result of 0 closes the client, and any failure while building or
                // showing the dialog also closes it.
                try {
                    Page p = getPageContainer().getPage();
                    CC_Control ccc = p.getPageRoot().getComponent();
                    String style = p.getStyle();
                    String wau = p.getWebAppUrlNS();
                    int result = CC_YesNoDialog.showAndWaitInFXThread(ClientLiterals.getLit("goodbye"), p,
                            ccc, style, wau);
                    if (result == 0) {
                        closeClient();
                    }
                } catch (Throwable t) {
                    closeClient();
                }
            } else {
                closeClient();
            }
        }
    }

    public void closeClient() {
        closeClient(true);
    }

    public void closeClient(boolean withVirtualMachineExit) {
        closeCurrentlyShownPage();

        try {
            if (getPageContainer().getPage().getUrlServer().startsWith("embedded://")) {
                CLog.L.log(CLog.LL_INF, "Embedded Tomcat is shut down");
                EmbeddedTomcatFactory.getEmbeddedTomcat().shutdown();
            }
        } catch (Throwable t) {
        }

        try {
            Window w = getScene().getWindow();
            // The maximized flag requires the window to be a Stage; any other window throws here
            // and no position is stored.
            LocalClientConfigurationWindowPosition.storeWindowPosition(m_url + m_page, "CCPRIMARYSTAGE",
                    (int) w.getX(), (int) w.getY(), (int) w.getWidth(), (int) w.getHeight(), ((Stage) w).isMaximized());
        } catch (Throwable t) {
        }

        if (withVirtualMachineExit) {
            System.exit(1);
        }
    }

    /**
     * Any failure, such as no container yet, is ignored so callers can always continue with
     * reloading or closing.
     */
    private void closeCurrentlyShownPage() {
        try {
            CLog.L.log(CLog.LL_INF, "Sending destroy signal to page root");
            PageElement pe = getPageContainer().getPage().getPageRoot();
            pe.destroy();
        } catch (Throwable t) {
        }
    }

    /**
     * Drops the session: the page is rebuilt with a null session check id and the unmodified
     * m_page.
     */
    public void reloadCurrentURL() {
        closeCurrentlyShownPage();
        reapplyClientParametersAndReloadHeaderURL(false);
    }

    public void reloadCurrentURL(boolean keepSession) {
        closeCurrentlyShownPage();
        reapplyClientParametersAndReloadHeaderURL(keepSession);
    }

    public void reloadCurrentURLWithOKDialog() {
        // A result of 0 means the user confirmed, which triggers a reload without keeping the
        // session.
        int result = CC_YesNoDialog.showAndWait(ClientLiterals.getLit("reload_question"),
                getPageContainer().getPage(),
                getPageContainer().getPage().getPageRoot().getComponent(), m_style, Page.findFullRootUrlNS(m_url, m_page));
        if (result == 0) {
            reloadCurrentURL();
        }
    }

    public void openClientConfigurationDialog() {
        CC_ConfigurationDialog.showAndWait(null);
    }

    public void registerClientCloseListener(IClientCloseListener listener) {
        // A second, different listener still replaces the first; the conflict is only logged
        // together with the current stack trace.
        if (m_clientCloserListener != null && m_clientCloserListener != listener) {
            CLog.L.log(CLog.LL_ERR, "Only one listener can register for client close events.");
            CLog.L.log(CLog.LL_ERR, "Stacktrace is:", new Exception());
        }
        m_clientCloserListener = listener;
    }

    public void deregisterClientCloseListener(IPageBrowser.IClientCloseListener listener) {
        // Only the currently registered instance can remove itself; any other listener is ignored.
        if (m_clientCloserListener == listener) {
            m_clientCloserListener = null;
        }
    }

    public PageContainer getPageContainer() {
        return m_pageContainer;
    }

    /**
     * If destroying fails, the field is not nulled, because the assignment comes after the calls
     * that can throw.
     */
    public void destroyPageContainer() {
        if (m_pageContainer == null) {
            return;
        }
        try {
            m_pageContainer.getPage().destroy();
            m_pageContainer.setExternalCCParent(null);
            m_glassPane.removeContent();

            m_pageContainer = null;
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when destroying page container", t);
        }
    }

    public CCGlassedPane getGlassPane() {
        return m_glassPane;
    }

    public void repaint() {
    }

    /**
     * Example with configured name N and id abc: "/f/a.xhtml?x=1" becomes
     * "/f/a.xhtml;N=abc?x=1&cc_clearDump=true", and "/f/a.xhtml" becomes
     * "/f/a.xhtml;N=abc?cc_clearDump=true". With a null id, m_page is returned unchanged.
     */
    private String buildReloadPageString() {
        String jsessionId = getPageContainer().getPage().getJSessionId();
        CLog.L.log(CLog.LL_INF, "Jsessionid = " + jsessionId);
        String result = m_page;
        if (jsessionId != null) {
            int qmIndex = result.indexOf('?');
            if (qmIndex < 0) {
                // no request parameters
                result += ";" + LocalClientConfiguration.getJsessionidname() + "=" + jsessionId;
                result += "?cc_clearDump=true";
            } else {
                result = result.substring(0, qmIndex) + ";" + LocalClientConfiguration.getJsessionidname() + "="
                        + jsessionId + result.substring(qmIndex);
                result += "&cc_clearDump=true";
            }
        }
        CLog.L.log(CLog.LL_INF, "Relooad Address = " + result);
        return result;
    }

    /**
     * Returns null if there is no container or page yet, which makes the rebuilt page start
     * without a session check id.
     */
    private String findCurrentCCSessionCheckId() {
        try {
            return m_pageContainer.getPage().getCcSessionCheckId();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The order matters: the old container is destroyed, the new container is created, placed in
     * the glass pane, and only then told about the glass pane.
     */
    private void init(String url, String ccSessionCheckId, String page, String style, boolean usedAsSubpage) {
        // remove old page
        destroyPageContainer();

        // create new page container
        m_pageContainer = new PageContainer(url, page, ccSessionCheckId, style, 0, m_owningWindow, this,
                usedAsSubpage);
        m_glassPane.setContent(m_pageContainer);

        m_pageContainer.getPage().addGlassedPane(m_glassPane);
    }

    private void loadApplicationIcon() {
        try {
            // Only Stage windows get an icon; other windows and any failure are skipped, with
            // failures logged.
            if (m_owningWindow instanceof Stage) {
                CCFxUtil.applyStageIcon((Stage) m_owningWindow, getPageContainer().getPage());
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when setting stage icon: " + t.toString(), t);
        }
    }

    /**
     * Clears the page's image buffer, the global ClientImageStore and the scene's stylesheet
     * access, in that order. The owning window is null-checked only for the last step.
     */
    private void clearImageBuffer() {
        try {
            getPageContainer().getPage().clearImageBuffer();
            ClientImageStore.getInstance().clear();
            if (m_owningWindow != null) {
                CCFxUtil.resetStyleSheetAccess(m_owningWindow.getScene());
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when clearing image buffer: " + t.toString());
        }
    }

    private void handleSessionTimeoutError() {
        CLog.L.log(CLog.LL_INF, "Session timeout handled in PageBrowser");

        // The page switch is deferred through invokeMuchLater instead of running inside the error
        // report.
        CCFxUtil.invokeMuchLater(new Runnable() {
            @Override
            public void run() {
                String timeoutPage = LocalClientConfiguration.getErrorscreentimeout();
                CLog.L.log(CLog.LL_INF, "Session timeout, error page: " + timeoutPage);

                String currentPage = m_page;
                // Example: m_page "/app/faces/main.xhtml?x=1" with timeout page "/err.xhtml" gives
                // "/app/faces/err.xhtml?x=1". If the timeout page has a query, the copied "?x=1"
                // becomes "&x=1". This expects m_page to contain "/faces/".
                int index1 = currentPage.indexOf("/faces/");
                int index2 = currentPage.indexOf('?');
                String newPage = currentPage.substring(0, index1 + "/faces".length()) + timeoutPage;
                if (index2 >= 0) {
                    if (newPage.indexOf('?') < 0) {
                        newPage += currentPage.substring(index2);
                    } else {
                        newPage += currentPage.substring(index2).replace('?', '&');
                    }
                }

                // Loads as a new session (not a reload), and m_page is not changed, so later
                // reloads go back to the original page.
                loadHeaderURL(m_url, newPage, false);
            }
        });

    }
}
