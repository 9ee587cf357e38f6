/*
 * Runs one client page of a server-driven UI: it resolves URLs against the page address, builds
 * the element tree from the server's XML, and sends user actions back to the server in rounds. The
 * constructor derives the URL roots and loads the page synchronously; the response is handed to
 * processInitResponse, which builds the tree with PageParserInit. Later actions enter through the
 * callServer variants, which record values in the shared dirty list and schedule a
 * CallServerRunner. callServerRun blocks the glass panes, lets registered elements cancel, copies
 * the dirty list into the request and dispatches it through a DataTransferRunner.
 * processUpdateResponseExecute then applies the answer, resizes affected controls, replays
 * runnables queued while the page was occupied and releases the blocking. The flags
 * m_isJustProcessingXML and m_isJustSendingRequestToServer decide whether calls and dirty values
 * are dropped, queued or handled at once.
 */
package org.daltenia.fxclient.page;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.daltenia.client.comm.http.ClientPerformanceData;
import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.comm.http.IDataTransferListener;
import org.daltenia.client.comm.http.RequestParams;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.context.impl.CommHttpRequestContext;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.log.SysOutMgr;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.CC_TextInputControl;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlassedPane;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.IPageElementEventListener;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementPopup;
import org.daltenia.fxclient.elements.PageParserInit;
import org.daltenia.fxclient.elements.PageParserUpdate;
import org.daltenia.fxclient.elements.impl.MODELESSPOPUPElement;
import org.daltenia.fxclient.elements.impl.PAGEElement;

/**
 * Also serves as the image loader for its elements, resolving relative image names against this
 * page's namespaces and session.
 */
public class Page implements CLogConstants, IImageLoader, ICCConstants {

    /**
     * Static, so all pages share it: it holds the roundtrip time of whichever page last processed
     * a response.
     */
    public static long s_monitoringServerRoundtrip = 0;

    /**
     * Milliseconds the client spent building or updating the screen for the last processed
     * response, measured inside the processing method itself without the deferred follow-up work.
     */
    public static long s_monitoringUIRefresh = 0;

    /**
     * Registry of live pages: each constructor adds its page and destroy removes it.
     */
    static Set<Page> s_pages = new HashSet<Page>();

    /**
     * Returns the set itself, so callers see later additions and removals.
     */
    public static Set<Page> getPageInstances() {
        return s_pages;
    }

    /**
     * Replaces the registry; pages constructed afterwards are added to the new set.
     */
    public static void setPages(Set<Page> pages) {
        s_pages = pages;
    }

    /**
     * Returns everything before the first "/faces/", e.g. "/app/faces/sub/p.xhtml" gives "/app";
     * with no "/faces/", or one at index 0, the result is "".
     */
    public static String findFullRootNS(String value) {
        String result = "";
        int facesIndex = value.indexOf("/faces/");
        if (facesIndex > 0) {
            result = value.substring(0, facesIndex);
        }
        return result;
    }

    public static String findFullRootUrlNS(String server, String value) {
        String result = server;
        result += findFullRootNS(value);
        return result;
    }

    /**
     * Executes callServerRun, optionally deferred by i_counter further
     * invokeLater cycles.
     */
    class CallServerRunner implements Runnable {

        /**
         * Snapshot of m_callServerCounter taken when the runner was scheduled; callServerRun drops
         * the run if a later call has already advanced the counter.
         */
        int m_referredCallServerCounter;

        /**
         * The constructor leaves this at 0, so run calls callServerRun on its first execution
         * unless the counter is raised before then.
         */
        int i_counter = 0;

        boolean m_synchronousOnly = false;

        boolean m_asynchronousOnly = false;

        Runnable i_addOnRunnable;

        boolean i_avoidValidations = false;

        public CallServerRunner(int referredCallServerCounter, boolean synchronousOnly, boolean asynchonousOnly, Runnable addonRunnable, boolean avoidValidations) {
            m_referredCallServerCounter = referredCallServerCounter;
            m_synchronousOnly = synchronousOnly;
            m_asynchronousOnly = asynchonousOnly;
            i_addOnRunnable = addonRunnable;
            i_avoidValidations = avoidValidations;
        }

        @Override
        public void run() {
            // Each remaining count re-posts this runner, so a value of n defers the call by n
            // extra invokeLater cycles.
            if (i_counter > 0) {
                i_counter--;
                CCFxUtil.invokeLater(this);
            } else {
                callServerRun(m_referredCallServerCounter, m_synchronousOnly, m_asynchronousOnly, i_addOnRunnable, i_avoidValidations);
            }
        }
    }

    /**
     * Replays a callServerWhenPossible call that was queued while the page was occupied;
     * processQueuedRunnables runs it after a response, and if the page is occupied again it simply
     * queues itself again.
     */
    class CallServerWhenPossibleRunner implements Runnable {

        String i_id;

        String i_value;

        Runnable i_addOnRunnable;

        PageElement i_caller;

        /**
         * Null marks the four-argument constructor and selects the overload without the
         * causing-element flag when replaying.
         */
        Boolean i_withSettingCausingPageElement = null;

        public CallServerWhenPossibleRunner(PageElement caller, String id, String value, Runnable addOnRunnable) {
            i_caller = caller;
            i_id = id;
            i_value = value;
            i_addOnRunnable = addOnRunnable;
        }

        public CallServerWhenPossibleRunner(PageElement caller, String id, String value, boolean withSettingCausingPageElement, Runnable addOnRunnable) {
            i_caller = caller;
            i_id = id;
            i_value = value;
            i_addOnRunnable = addOnRunnable;
            i_withSettingCausingPageElement = withSettingCausingPageElement;
        }

        @Override
        public void run() {
            if (i_withSettingCausingPageElement == null) {
                callServerWhenPossible(i_caller, i_id, i_value, i_addOnRunnable);
            } else {
                callServerWhenPossible(i_caller, i_id, i_value, i_withSettingCausingPageElement, i_addOnRunnable);
            }
        }

    }

    /**
     * Carries the transfer and its mode flags to transferDataRun once the deferred runnable
     * executes.
     */
    class DataTransferRunner implements Runnable {

        DataTransfer i_dataTransfer;

        boolean i_synchronousOnly;

        boolean i_asynchronousOnly;

        public DataTransferRunner(DataTransfer dataTransfer, boolean synchronousOnly, boolean asynchonousOnly) {
            i_dataTransfer = dataTransfer;
            i_synchronousOnly = synchronousOnly;
            i_asynchronousOnly = asynchonousOnly;
        }

        @Override
        public void run() {
            transferDataRun(i_dataTransfer, i_synchronousOnly, i_asynchronousOnly);
        }

    }

    /**
     * Wraps notifyPageUpdate in the flag that isJustProcessingPageUpdateElements reports, so
     * elements can tell they are reacting to a completed page update.
     */
    class NotifyPageUpdateRunner implements Runnable {

        public NotifyPageUpdateRunner() {
        }

        @Override
        public void run() {
            m_isJustProcessingPageUpdateElements = true;
            notifyPageUpdate();
            m_isJustProcessingPageUpdateElements = false;
        }

    }

    /**
     * Attached only to the initial page load; when the transfer ends it hands over to
     * processInitResponse, which builds the element tree.
     */
    class MyInitDataTransferListener implements IDataTransferListener {

        DataTransfer i_dataTransfer;

        public MyInitDataTransferListener(DataTransfer dataTransfer) {
            i_dataTransfer = dataTransfer;
        }

        @Override
        public void dataTransferEnded() {
            processInitResponse(i_dataTransfer);
        }

    }

    /**
     * Attached to every later request (callServerRun and updatePageContent); the ended transfer
     * goes to processUpdateResponse, which applies changes to the existing tree.
     */
    class MyUpdateDataTransferListener implements IDataTransferListener {

        DataTransfer i_dataTransfer;

        public MyUpdateDataTransferListener(DataTransfer dataTransfer) {
            i_dataTransfer = dataTransfer;
        }

        @Override
        public void dataTransferEnded() {
            processUpdateResponse(i_dataTransfer);
        }

    }

    /**
     * Refers to the page from inside anonymous runnables, where this would mean the runnable; it
     * is also the monitor used in processUpdateResponseExecute.
     */
    Page m_this = this;

    /**
     * Starts false, so requests default to synchronous; setSynchronousCommunication stores the
     * inverse of its argument.
     */
    boolean m_ASYNCHRONOUS_COMMUNICATION = false;

    /**
     * Receives progress messages, thrown errors, repaint requests and the reload request that a
     * failed update can trigger.
     */
    IPageBrowser m_pageBrowser;

    Pane m_outsideContainer;

    Window m_owningDialog;

    Window m_owningFrame;

    /**
     * Removed from m_outsideContainer and cleared once the initial response is processed.
     */
    Label m_initScreen;

    // session check id from server
    String m_ccSessionCheckId;

    /**
     * Its post URL is the source for the request target in callServerRun and for the session id in
     * getJSessionId.
     */
    PAGEElement m_pageRoot;

    Set<IPageElementEventListener> m_pageElementEventListeners = new HashSet<IPageElementEventListener>();

    /**
     * Consulted by checkCallServerCanBeExecuted: if any of these elements answers false from
     * notifyCallServer, the check fails.
     */
    Set<PageElement> m_vetoCallServerElements = new HashSet<PageElement>();

    /**
     * Asked through notifyCallServer before each request; a false answer from any of them cancels
     * the request and triggers unnotifyCallServer.
     */
    Set<PageElement> m_notifiedByCallServerElements = new HashSet<PageElement>();

    /**
     * Notified when an update response arrives, before the dirty list is cleared and the XML
     * applied.
     */
    Set<PageElement> m_notifiedByProcessResponseElements = new HashSet<PageElement>();

    /**
     * Notified after a response has been applied, from a deferred NotifyPageUpdateRunner.
     */
    Set<PageElement> m_notifiedByPageUpdateElements = new HashSet<PageElement>();

    /**
     * Filled while an update response is applied; replaced with a fresh set at the start of each
     * update and drained by the resize loop.
     */
    Set<PageElement> m_controlsToBeResized = new HashSet<PageElement>();

    /**
     * Panes switched on and off together by executeBlocking.
     */
    Set<CCGlassedPane> m_blockingGlassPanes = new HashSet<CCGlassedPane>();

    String m_urlServer;

    /**
     * Path and query of the page; the constructor adds a leading "/" when missing.
     */
    String m_urlAddress;

    /**
     * Path before "/faces/", used to turn absolute webapp paths into URLs.
     */
    String m_fullRootNS;

    /**
     * Directory of the page path with the "/faces" segment removed; stays null when the path has
     * no slash after its first character.
     */
    String m_imageRootNS;

    String m_style;

    /**
     * Pending values keyed by element id, sent with the next request and then cleared; a later put
     * for the same id replaces the earlier value.
     */
    Map<String, String> m_dirtyList = new HashMap<String, String>();

    /**
     * Maps a group name to the id last registered for it, so registering a different id in the
     * same group removes the previous id from the dirty list and only the latest member is sent.
     */
    Map<String, String> m_dirtyGroupInfo = new HashMap<>();

    /**
     * Counts the requests callServerRun actually prepared; runners carrying an older value are
     * skipped.
     */
    int m_callServerCounter = 0;

    /**
     * Raised by each entry point, so one user action can add more than one: callServer increments
     * it and callServerForced increments it again.
     */
    int m_callServerRequestCounter = 0;

    /**
     * Raised by stopCallServerProcessing and lowered by continueCallServerProcessing; while above
     * zero callServerRun returns without sending.
     */
    int m_callServerStoppedCounter = 0;

    /**
     * True while XML is parsed into the tree or the tree is destroyed; during that time callServer
     * is dropped and dirty registrations are ignored.
     */
    boolean m_isJustProcessingXML = false;

    boolean m_isJustProcessingPageUpdateElements = false;

    boolean m_isJustProcessingCallServerElements = false;

    /**
     * Set when a request is handed to the transfer runner and reset when its response starts
     * processing or sending fails; with m_isJustProcessingXML it makes isOccupied true.
     */
    boolean m_isJustSendingRequestToServer = false;

    /**
     * Incremented for each parse pass and for each round of the resize loop, so elements can tell
     * passes apart.
     */
    long m_XMLProcessingId = 0;

    /**
     * Incremented when an update response starts and once more in a much-later runnable, each time
     * published to CCPopupManager.
     */
    long m_XMLResponseProcessingId = 0;

    /**
     * Cleared by a much-later runnable after every update response.
     */
    boolean m_focusManagementIsBlockedForCurrentUpdate = false;

    /**
     * if set, executeBlocking does not switch blocking on unless it is forced
     */
    boolean m_skipBlocking = false;

    /**
     * Elements add and remove themselves here; destroy clears it.
     */
    Set<PageElement> m_pageElementsJustProcessingXML = new HashSet<PageElement>();

    PageContext m_pageContext = new PageContext();

    /**
     * Highest focus request accepted so far; checkIfFocussed only lets it grow.
     */
    long m_highestFocusCounter = 0;

    PageElement m_focusOwnerDuringPageUpdate = null;

    /**
     * Element whose action caused the current request; setCausingComponentCallServer decides when
     * it may be replaced.
     */
    PageElement m_causingPageElementCallServer = null;

    /**
     * Nearest popup ancestor of the causing element, or null when it is not inside a popup.
     */
    PageElement m_causingPageElementCallServerPopup = null;

    /**
     * Focus owner captured at the start of each callServerRun.
     */
    Node m_focussedComponentBeforeCallServer = null;

    /**
     * Millisecond timestamp of the last time a causing element was fixed; 0 means none. For 500 ms
     * afterwards a new causing element is accepted only under the rules in
     * setCausingComponentCallServer.
     */
    long m_causingPageElementCallServerIsAlreadyDefined = 0;

    /**
     * Passed into every RequestParams this page builds.
     */
    int m_subpageId = 0;

    Page_GlobalHotkeys m_page_GlobaleHotkeys = new Page_GlobalHotkeys();

    Page_FlushArea m_page_FlushArea = new Page_FlushArea(this);

    Page_ExtCalendar m_page_ExtCalendar = new Page_ExtCalendar(this);

    Page_FocusArea m_page_FocusArea = new Page_FocusArea(this);

    boolean m_replayMode = false;

    Set<PageElementPopup> m_pagePopups = new HashSet<PageElementPopup>();

    /**
     * Query parameters from the page URL that end in "_always", plus "ccstyle"; they are added to
     * every update request but not to the initial load.
     */
    Map<String, String> m_alwaysUrlParameter = new HashMap<String, String>();

    PageElement m_currentlyFocusedPageElement = null;

    PageElement m_lastFocusedPageElement = null;

    /**
     * Refreshed whenever a request is sent; starts at construction time.
     */
    long m_lastServerRoundtripTimeStamp = System.currentTimeMillis();

    /**
     * Valid only for the request being prepared: callServerRun sets it and queues a runnable that
     * clears it again.
     */
    boolean m_currentRequestAvoidValidations = false;

    /**
     * Registers the page, derives the URL roots and then loads the page synchronously, so the
     * constructor returns only after the initial request has been answered.
     */
    public Page(String urlServer, String urlAddress, String ccSessionCheckId, String style, int subpageId, Pane outsideContainer, Window owningDialog, Window owningFrame,
            IPageBrowser pageBrowser) {
        s_pages.add(this);
        m_pageBrowser = pageBrowser;
        m_outsideContainer = outsideContainer;
        m_owningDialog = owningDialog;
        m_owningFrame = owningFrame;
        m_urlServer = urlServer;
        m_urlAddress = urlAddress;
        m_style = style;
        m_subpageId = subpageId;
        m_ccSessionCheckId = ccSessionCheckId;

        // Parsed from the address as passed in, before any leading slash is added.
        extractAlwaysUrlParameters(m_urlAddress, m_alwaysUrlParameter);

        // Same rule as findFullRootNS, e.g. "/app/faces/sub/p.xhtml" gives "/app".
        int facesIndex = m_urlAddress.indexOf("/faces/");
        if (facesIndex > 0) {
            m_fullRootNS = m_urlAddress.substring(0, facesIndex);
        } else {
            m_fullRootNS = "";
        }
        CLog.L.log(CLog.LL_INF, "m_fullRootNS = " + m_fullRootNS);

        // derive the image root from the path of the page URL
        int questionMarkIndex = m_urlAddress.indexOf('?');
        // Only the part before '?' is searched, so slashes inside query values are ignored.
        // Example: "/app/faces/sub/p.xhtml?x=a/b" gives "/app/faces/sub", and removing "/faces"
        // yields "/app/sub".
        int lastSlashindex = 0;
        if (questionMarkIndex < 0) {
            lastSlashindex = m_urlAddress.lastIndexOf('/');
        } else {
            lastSlashindex = m_urlAddress.substring(0, questionMarkIndex).lastIndexOf('/');
        }
        if (lastSlashindex > 0) {
            m_imageRootNS = m_urlAddress.substring(0, lastSlashindex);
            // facesIndex is taken from the full address; because the path prefix before it is
            // unchanged, it also points at "/faces" inside the shortened string.
            if (facesIndex > 0) {
                m_imageRootNS = m_imageRootNS.substring(0, facesIndex) + m_imageRootNS.substring(facesIndex + "/faces".length());
            }
        }
        CLog.L.log(CLog.LL_INF, "m_imageRootNS = " + m_imageRootNS);
        // Only the server prefix decides replay mode.
        if (urlServer.startsWith("replay://")) {
            m_replayMode = true;
        }

        // The roots above were derived from the address before this normalization.
        if (!m_urlAddress.startsWith("/")) {
            m_urlAddress = "/" + m_urlAddress;
        }
        // The initial response is handled by MyInitDataTransferListener, whose work is deferred
        // through CCFxUtil.invokeLater.
        loadPageFromServer();
    }

    /**
     * After this call the page must not be used: the element tree is destroyed and most
     * collections are set to null, though getPopups still returns a new empty set.
     */
    public void destroy() {

        s_pages.remove(this);

        // Must run before m_pageRoot is cleared, because it reaches the tree through getPageRoot.
        destroyPageElements();

        m_pageBrowser = null;
        m_outsideContainer = null;
        m_owningDialog = null;
        m_owningFrame = null;
        m_initScreen = null;
        m_pageRoot = null;

        m_pageElementEventListeners.clear();
        m_pageElementEventListeners = null;

        m_vetoCallServerElements.clear();
        m_vetoCallServerElements = null;

        m_notifiedByCallServerElements.clear();
        m_notifiedByCallServerElements = null;

        m_notifiedByProcessResponseElements.clear();
        m_notifiedByProcessResponseElements = null;

        m_notifiedByPageUpdateElements.clear();
        m_notifiedByPageUpdateElements = null;

        m_controlsToBeResized.clear();
        m_controlsToBeResized = null;

        m_blockingGlassPanes.clear();
        m_blockingGlassPanes = null;

        m_dirtyList.clear();
        m_dirtyList = null;

        m_dirtyGroupInfo.clear();
        m_dirtyGroupInfo = null;

        m_pageElementsJustProcessingXML.clear();
        m_pageElementsJustProcessingXML = null;

        m_pageContext = null;

        m_focusOwnerDuringPageUpdate = null;

        m_causingPageElementCallServer = null;

        m_causingPageElementCallServerPopup = null;

        m_focussedComponentBeforeCallServer = null;

        m_page_GlobaleHotkeys.destroy();
        m_page_GlobaleHotkeys = null;

        m_page_FlushArea.destroy();
        m_page_FlushArea = null;

        m_page_ExtCalendar.destroy();
        m_page_ExtCalendar = null;

        m_pagePopups.clear();
        m_pagePopups = new HashSet<PageElementPopup>();

        m_alwaysUrlParameter.clear();
        m_alwaysUrlParameter = null;

        m_currentlyFocusedPageElement = null;

        m_lastFocusedPageElement = null;

    }

    public boolean getCurrentRequestAvoidValidations() {
        return m_currentRequestAvoidValidations;
    }

    public long getCurrentXMLResponseProcessingId() {
        return m_XMLResponseProcessingId;
    }

    public Page_ExtCalendar getPage_ExtCalendar() {
        return m_page_ExtCalendar;
    }

    public Page_FocusArea getPage_FocusArea() {
        return m_page_FocusArea;
    }

    /**
     * True while any dirty value is waiting to be sent with the next request.
     */
    public boolean checkIfChangedDataExists() {
        int size = m_dirtyList.size();
        if (size > 0) {
            return true;
        }
        return false;
    }

    public PageElement getLastFocusedPageElement() {
        return m_lastFocusedPageElement;
    }

    @Override
    public String getStyle() {
        return m_style;
    }

    @Override
    public String getWebAppUrlNS() {
        return getFullRootUrlNS();
    }

    public void setLastFocusedPageElement(PageElement focusedPageElement) {
        m_lastFocusedPageElement = focusedPageElement;
    }

    public PageElement getCurrentlyFocusedPageElement() {
        return m_currentlyFocusedPageElement;
    }

    boolean m_ignroeNextCaretReset = false;

    public void ignoreNextCaretReset() {
        m_ignroeNextCaretReset = true;
    }

    public void setCurrentlyFocusedPageElement(PageElement focusedPageElement) {
        m_currentlyFocusedPageElement = focusedPageElement;
    }

    /**
     * Deferred through CCFxUtil.invokeLater instead of running the selection directly.
     */
    public void callSelectAllInCurrentlyFocussedPageElementDelayed() {
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                callSelectAllInCurrentlyFocussedPageElement();
            }
        });
    }

    public void callSelectAllInCurrentlyFocussedPageElement() {
        PageElement pe = m_currentlyFocusedPageElement;
        // Only text inputs are selected; a missing, destroyed or other kind of element is ignored.
        if (pe != null && !pe.isDestroyed() && pe.getComponent() instanceof CC_TextInputControl) {
            ((CC_TextInputControl<?>) pe.getComponent()).getNode().selectAll();
        }
    }

    public boolean getReplayMode() {
        return m_replayMode;
    }

    public Page_GlobalHotkeys getPage_GlobalHotKeys() {
        return m_page_GlobaleHotkeys;
    }

    public Page_FlushArea getPage_FlushArea() {
        return m_page_FlushArea;
    }

    /**
     * True means synchronous, so the stored asynchronous flag is its negation.
     */
    public void setSynchronousCommunication(boolean value) {
        m_ASYNCHRONOUS_COMMUNICATION = !value;
    }

    public String getFullRootNS() {
        return m_fullRootNS;
    }

    public String getFullRootUrlNS() {
        return m_urlServer + m_fullRootNS;
    }

    public String getImageRootNS() {
        return m_imageRootNS;
    }

    public String convertWebappReferenceToURL(String webappReference) {
        if (webappReference == null)
            return null;
        if (webappReference.equals("about:blank"))
            return webappReference;
        if (webappReference.contains(":/"))
            return webappReference;
        if (webappReference.startsWith("tel:"))
            return webappReference;
        if (webappReference.startsWith("mailto:"))
            return webappReference;
        if (webappReference.startsWith("/"))
            return getUrlServer() + getFullRootNS() + webappReference;
        return getUrlServer() + getImageRootNS() + "/" + webappReference;
    }

    public String getUrlServer() {
        return m_urlServer;
    }

    public String getUrlAddress() {
        return m_urlAddress;
    }

    public String getUrl() {
        return m_urlServer + m_urlAddress;
    }

    public boolean isJustProcessingXML() {
        return m_isJustProcessingXML;
    }

    public boolean isJustProcessingPageUpdateElements() {
        return m_isJustProcessingPageUpdateElements;
    }

    public boolean isJustProcessingCallServerElements() {
        return m_isJustProcessingCallServerElements;
    }

    public long getXMLProcessingId() {
        return m_XMLProcessingId;
    }

    public PageContext getPageContext() {
        return m_pageContext;
    }

    public Window getOwningDialog() {
        return m_owningDialog;
    }

    public Window getOwningFrame() {
        return m_owningFrame;
    }

    public Node getOutsideContainer() {
        return m_outsideContainer;
    }

    public IPageBrowser getPageBrowser() {
        return m_pageBrowser;
    }

    public PAGEElement getPageRoot() {
        return m_pageRoot;
    }

    public void setPageRoot(PAGEElement element) {
        m_pageRoot = element;
    }

    public void addPageElementEventListener(IPageElementEventListener value) {
        m_pageElementEventListeners.add(value);
    }

    public void removePageElementEventListener(IPageElementEventListener value) {
        m_pageElementEventListeners.remove(value);
    }

    public void throwPageElementEvent(Object event, PageElement pe, int eventId) {
        Iterator iter = m_pageElementEventListeners.iterator();
        while (iter.hasNext()) {
            IPageElementEventListener listener = (IPageElementEventListener) iter.next();
            listener.reactOnEvent(event, pe, eventId);
        }
    }

    public void updateUrl(String urlAddress) {
        updateUrl(m_urlServer, urlAddress);
    }

    /**
     * Only the URL fields change; the roots derived in the constructor keep their values before
     * the page content is requested again.
     */
    public void updateUrl(String urlServer, String urlAddress) {
        m_urlServer = urlServer;
        m_urlAddress = urlAddress;
        updatePageContent();
    }

    /**
     * Uses the session id currently found in the root's post URL.
     */
    @Override
    public Image loadImageIcon(String relURL) {
        return loadImageIcon(relURL, getJSessionId());
    }

    /**
     * Empty names fall back to a classpath placeholder. Names with one of the listed special
     * prefixes pass unchanged; other names go through the style extension manager and are then
     * resolved: "/x.png" against the full root, "icons/x.png" against the image root, giving e.g.
     * server + "/app/sub/icons/x.png".
     */
    public Image loadImageIcon(String relURL, String sessionId) {

        if (relURL == null || relURL.length() == 0) {
            relURL = "/classpath:org/daltenia/client/resources/nothing.png";
        }

        String imageURL = relURL;

        if (!relURL.startsWith("/bgpaint(") && !relURL.startsWith("/mirror:") && !relURL.startsWith("/mirrored:") && !relURL.startsWith("/mirrored(") && !relURL.startsWith("/resize(")
                && !relURL.startsWith("/stretch(") && !relURL.startsWith("/shear(") && !relURL.startsWith("/hex(") && !relURL.startsWith("/classpath:") && !relURL.startsWith("/clientimagestore:")
                && !relURL.startsWith("/awesomefont(")) {
            // The style extension manager may replace the name before it is resolved, so the
            // leading-slash test applies to the mapped name.
            relURL = CCStyleExtensionManager.getInstance(this).getImageName(relURL);
            if (relURL.startsWith("/")) {
                imageURL = m_fullRootNS + relURL;
            } else {
                imageURL = m_imageRootNS + "/" + relURL;
            }

            imageURL = m_urlServer + imageURL;
        }

        return ImageLoader.loadImageIcon(imageURL, this, sessionId);

    }

    @Override
    public void clearImageBuffer() {
        ImageLoader.clearBuffer();
    }

    public void clearPersistentImageBuffer() {
        ImageLoader.clearPersistentImageBuffer();
    }

    /**
     * Re-requests the current URL with the always-parameters but without dirty values; the
     * response is applied as an update.
     */
    private void updatePageContent() {

        m_lastServerRoundtripTimeStamp = System.currentTimeMillis();

        RequestParams params = new RequestParams(m_urlServer + m_urlAddress, m_subpageId, m_alwaysUrlParameter);

        DataTransfer dataTransfer = new DataTransfer(params, getJSessionId(), m_ccSessionCheckId);

        dataTransfer.addDataTransferListener(new MyUpdateDataTransferListener(dataTransfer));

        // Follows the page-wide flag; no glass pane blocking is taken here.
        if (m_ASYNCHRONOUS_COMMUNICATION) {
            dataTransfer.communicateToServerAsynchronous(CCStaticContext.getInstance().getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL(),
                    new CommHttpRequestContext(m_this));
        } else {
            dataTransfer.communicateToServerSynchronous(CCStaticContext.getInstance().getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL(),
                    new CommHttpRequestContext(m_this));
        }
    }

    /**
     * The first request carries no session id and no always-parameters, and is always synchronous;
     * a failure is logged and shown in the browser.
     */
    public void loadPageFromServer() {

        try {

            m_lastServerRoundtripTimeStamp = System.currentTimeMillis();

            RequestParams params = new RequestParams(m_urlServer + m_urlAddress, m_subpageId, null);

            // Both flags mark the request as the first call for this page.
            params.addParam("cc_clearDump", "true");
            params.addParam("cc_initialCall", "true");

            DataTransfer dataTransfer = new DataTransfer(params, null, m_ccSessionCheckId);

            dataTransfer.addDataTransferListener(new MyInitDataTransferListener(dataTransfer));

            m_pageBrowser.outputMessage("Loading page...", 2, 10);

            dataTransfer.communicateToServerSynchronous(CCStaticContext.getInstance().getClientId(), getClientSize(), null, getOriginalURL(), new CommHttpRequestContext(m_this));
        } catch (Throwable t) {
            CLog.L.log(LL_ERR, "", t);
            m_pageBrowser.outputMessage("Error: " + t.toString(), 1);

        }

    }

    /**
     * Dialog size truncated to whole pixels.
     */
    private CCDimension getClientSize() {
        return new CCDimension((int) m_owningDialog.getWidth(), (int) m_owningDialog.getHeight());
    }

    /**
     * Called by the transfer listener; defers the actual work through CCFxUtil.invokeLater.
     */
    private synchronized void processInitResponse(final DataTransfer dataTransfer) {

        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                processInitResponseExecute(dataTransfer);
            }
        });

    }

    /**
     * Builds the whole tree from the first response, then defers the page-update notification and
     * the replay of queued runnables.
     */
    private synchronized void processInitResponseExecute(final DataTransfer dataTransfer) {

        try {
            long start = new Date().getTime();
            if (dataTransfer.getDataTransferException() != null) {
                // A reload cannot be honoured before a page exists, so the error is thrown and
                // then caught and shown below.
                if (dataTransfer.getDataTransferException().isReloadRequired()) {
                    Error e = new Error("Reloading the client is only allowed when the client is already built up.");
                    CLog.L.log(CLog.LL_ERR, "Reloading the client is only allowed when the client is already built up.", e);
                    throw e;
                } else {
                    throw dataTransfer.getDataTransferException();
                }
            } else {
                // The processing flag stays on until a deferred runnable clears it, so callServer
                // calls made during the build are dropped while callServerWhenPossible calls are
                // queued.
                m_XMLProcessingId++;
                m_isJustProcessingXML = true;

                PageParserInit pp = new PageParserInit();

                m_outsideContainer.getChildren().remove(m_initScreen);
                m_initScreen = null;

                CLog.L.log(CLog.LL_INF, CLog.stamp() + ">>>> processing response, build screen");
                // The session check id is replaced only when the server sent a new one.
                if (dataTransfer.getResponseCCSessionCheckId() != null) {
                    m_ccSessionCheckId = dataTransfer.getResponseCCSessionCheckId();
                }
                // Builds the element tree into m_outsideContainer and keeps its root for later
                // post URLs and session lookups.
                m_pageRoot = pp.createPageFromXML(dataTransfer.getResponse(), this, m_outsideContainer);

                // Scheduled before the runnable that clears the processing flag.
                CCFxUtil.invokeLater(new NotifyPageUpdateRunner());

                CCFxUtil.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_isJustProcessingXML = false;
                            // calls that elements asked for while the page was being built
                            processQueuedRunnables();
                            m_pageBrowser.outputMessage("", 2, 100);
                            m_pageBrowser.repaint();
                            CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");
                        } catch (Throwable tt) {
                            CLog.L.log(LL_ERR, "", tt);
                            m_pageBrowser.outputThrowable(tt);
                        }
                    }
                });

                // Covers only the synchronous build; the deferred runnables are not included.
                long end = new Date().getTime();
                long diffEndStart = end - start;
                s_monitoringServerRoundtrip = dataTransfer.getRoundtripTime();
                s_monitoringUIRefresh = diffEndStart;

            }
        } catch (Throwable t) {
            CLog.L.log(LL_ERR, "", t);
            m_pageBrowser.outputThrowable(t);
        }

        CLog.L.log(CLog.LL_INF, "synch end");
    }

    public int getCallServerRequestCounter() {
        return m_callServerRequestCounter;
    }

    /**
     * Marks the caller as causing element by default.
     */
    public void callServer(final PageElement caller, final String id, final String value) {
        callServer(caller, id, value, true);
    }

    /**
     * While XML is processed the call is dropped, not queued.
     */
    public void callServer(final PageElement caller, final String id, final String value, boolean withSettingCausingPageElement) {
        if (isJustProcessingXML()) {
            CLog.L.log(CLog.LL_INF, "########## callServer was blocked - still processing XML...");
            return;
        }
        m_callServerRequestCounter++;
        if (withSettingCausingPageElement) {
            if (!isJustProcessingCallServerElements()) {
                if (caller != null) {
                    setCausingComponentCallServer(caller);
                } else {
                    CLog.L.log(CLog.LL_WAR, "No caller was passed with callServer");
                }
            }
        }
        callServerForced(caller, id, value, false, false, null, withSettingCausingPageElement);
    }

    /**
     * Passes synchronousOnly as true and always records a non-null caller as causing element.
     */
    public void callServerSynchronously(final PageElement caller, final String id, final String value) {
        if (isJustProcessingXML()) {
            return;
        }
        m_callServerRequestCounter++;
        if (caller != null) {
            setCausingComponentCallServer(caller);
        } else {
            CLog.L.log(CLog.LL_WAR, "No caller was passed with callServer");
        }
        callServerForced(caller, id, value, true, false, null, true);
    }

    /**
     * True while a response is being parsed or a request is under way.
     */
    public boolean isOccupied() {
        if (isJustProcessingXML()) {
            return true;
        }
        if (m_isJustSendingRequestToServer) {
            return true;
        }
        return false;
    }

    /**
     * When occupied the call is queued as a runnable and replayed after the next response;
     * otherwise it is forced at once.
     */
    public void callServerWhenPossible(PageElement caller, String id, String value, Runnable addOnRunnable) {
        m_callServerRequestCounter++;
        if (isOccupied()) {
            // logically blocked but not yet visibly blocked: force the blocking now
            if (m_blockValue && !m_executeBlockValue) {
                // Actions listed in the caller's actioneventsnoblocking are not forced into
                // visible blocking.
                if (!checkSkipBlocking(caller, value)) {
                    executeBlocking(true, true);
                }
            }
            CLog.L.log(CLog.LL_INF, "Page just blocked (just processing XML) - adding CallServerWhenPossibleRunner to queue");
            // The queued runner calls back into this method, so if the page is still occupied at
            // replay it queues again.
            queueRunnable(new CallServerWhenPossibleRunner(caller, id, value, addOnRunnable));
        } else {
            CLog.L.log(CLog.LL_INF, "Page is not blocked - call server can be executed");
            callServerForced(caller, id, value, false, false, addOnRunnable, true);
        }
    }

    /**
     * Same queue-or-force rule, but without forcing visible blocking while occupied.
     */
    public void callServerWhenPossible(PageElement caller, String id, String value, boolean withSettingCausingPageElement, Runnable addOnRunnable) {
        m_callServerRequestCounter++;
        if (isOccupied()) {
            CLog.L.log(CLog.LL_INF, "Page just blocked (just processing XML) - adding CallServerWhenPossibleRunner to queue");
            queueRunnable(new CallServerWhenPossibleRunner(caller, id, value, withSettingCausingPageElement, addOnRunnable));
        } else {
            CLog.L.log(CLog.LL_INF, "Page is not blocked - call server can be executed");
            callServerForced(caller, id, value, false, false, addOnRunnable, withSettingCausingPageElement);
        }
    }

    private void callServerForced(PageElement caller, String id, String value) {
        callServerForced(caller, id, value, false, false, null, true);
    }

    private void callServerForcedSynchronously(PageElement caller, String id, String value) {
        callServerForced(caller, id, value, true, false, null, true);
    }

    /**
     * True only when the action value starts with one of the caller's actioneventsnoblocking
     * entries directly followed by "(", e.g. entry "onSelect" matches "onSelect(3)" but not
     * "onSelectAll()".
     */
    private boolean checkSkipBlocking(PageElement caller, String value) {
        // we check if this callServer should be executed without blocking
        // this will be the case if the actioneventsnoblocking is defined and
        // contains the action
        if (caller == null || value == null) {
            return false;
        }
        // With no actioneventsnoblocking defined the call is blocked normally.
        String aenb = caller.getActioneventsnoblocking();
        if (aenb != null) {
            String[] aenbValues = ValueManager.decodeCSV(aenb);
            for (String aenbValue : aenbValues) {
                if (value.startsWith(aenbValue + "(")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Records the action, notifies the invoking component and schedules a CallServerRunner; the
     * request itself is built later in callServerRun.
     */
    public synchronized void callServerForced(final PageElement caller, final String id, String value, boolean synchronousOnly, boolean asynchronousOnly, final Runnable addonRunnable,
            boolean withSettingCausingPageElement) {

        // Overwritten for every call, so it governs the next executeBlocking whatever call
        // triggered it.
        boolean skipBlocking = checkSkipBlocking(caller, value);
        m_skipBlocking = skipBlocking;

        m_callServerRequestCounter++;

        // Values of 200 characters or more are logged only up to 200.
        if (value != null && value.length() >= 200) {
            CLog.L.log(CLog.LL_INF, "Call server forced was called: " + id + " ==> " + value.substring(0, 200));
        } else {
            CLog.L.log(CLog.LL_INF, "Call server forced was called: " + id + " ==> " + value);
        }

        // Validations are skipped only when the caller asks for it and an id is present.
        boolean avoidValidations = false;
        if (caller != null) {
            if (caller.getAvoidvalidationsAsBoolean()) {
                if (id != null) {
                    avoidValidations = true;
                }
            }
        }

        // Example: id "form1.button" registers "form1.autotriggered"="true"; an id without a dot,
        // or with one at index 0, registers nothing.
        if (caller != null) {
            if (caller.getStatusbarneutralAsBoolean()) {
                if (id != null) {
                    int indexDot = id.indexOf('.');
                    if (indexDot > 0) {
                        registerDirtyInformation(id.substring(0, indexDot) + ".autotriggered", "true", true, null);
                    }
                }
            }
        }

        // Same 500 ms acceptance rules as any other causing-element update apply here.
        if (withSettingCausingPageElement) {
            if (!isJustProcessingCallServerElements() && caller != null) {
                setCausingComponentCallServer(caller);
            } else {
                CLog.L.log(CLog.LL_WAR, "No caller was passed callServerForced");
            }
        }

        // With a caller, id must contain a dot: "grid.row.select" gives invoking id "grid.row",
        // and the parent chain is walked from the caller until an element with that id is found.
        if (caller != null) {
            // find the page element with the invoking id in the parent chain of
            // the caller and notify its component about the server call
            int indexLP = id.lastIndexOf('.');
            String invokingId = id.substring(0, indexLP);
            PageElement invoker = null;
            PageElement current = caller;
            // Ends at the first matching ancestor or at the root; without a match no component is
            // notified.
            while (true) {
                if (current.getId().equals(invokingId)) {
                    invoker = current;
                    break;
                } else {
                    current = current.getParent();
                    if (current == null) {
                        break;
                    }
                }
            }
            if (invoker != null) {
                if (invoker.getComponent() != null) {
                    invoker.getComponent().throwEventServerCalled(value);
                }
            }
        }

        if (value != null && value.length() >= 200) {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: " + id + ", " + value.substring(0, 200) + ", counter = " + m_callServerCounter);
        } else {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: " + id + ", " + value + ", counter = " + m_callServerCounter);
        }
        if (caller != null) {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: caller: " + caller.getClass().getName() + " / " + caller.getId());
        } else {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: caller is null");
        }

        // A bare action name gets empty brackets, e.g. "refresh" becomes "refresh()".
        if (value != null) {
            if (value.indexOf('(') < 0) {
                value += "()";
            }
        }

        // An id that is already dirty keeps its earlier value, so the first action registered for
        // an id wins until the request is sent.
        if (id != null) {
            registerDirtyInformationWithKeepingExistingValue(id, value);
        }

        // register the window of the caller so that its modeless popups are
        // not closed during this server call
        try {
            // Errors in this block are swallowed so popup handling cannot stop the call.
            if (caller != null) {
                if (caller.getComponent() != null) {
                    if (!(caller instanceof PageElementPopup)) {
                        Window w = CCFxUtil.findWindowOfComponent(caller.getComponent());
                        if (w != null) {
                            CLog.L.log(CLog.LL_INF, "Caller: " + caller.getClass().getName());
                            CLog.L.log(CLog.LL_INF, "Caller.getComponent(): " + caller.getComponent().getClass().getName());
                            CLog.L.log(CLog.LL_INF, "Window of caller.getComponent(): " + w);
                            // Only callers that report their call closes popups signal user
                            // activity to the popup manager.
                            if (caller.checkIfServerCallCausesClosingOfPopups()) {
                                CCPopupManager.notifyUserActivity(caller.getComponent(), null);
                            }
                            // Registration is cleared again in callServerRun's finally block.
                            CCPopupManager.addModelessPopupsNotToBeClosed(w);
                        }
                    }
                }
            }
        } catch (Throwable t) {

        }
        // Elements calling back while notifyCallServer runs only register their values; these
        // still reach the current request because the dirty list is copied after notification.
        if (!m_isJustProcessingCallServerElements) {
            CCFxUtil.invokeLater(new CallServerRunner(m_callServerCounter, synchronousOnly, asynchronousOnly, addonRunnable, avoidValidations));
        }

    }

    /**
     * Only registers the value, replacing any existing one; it is sent with whatever request
     * happens next.
     */
    public void callServerWithNextRoundTrip(String id, String value) {
        if (isJustProcessingXML()) {
            return;
        }
        if (value != null && value.indexOf('(') < 0) {
            value += "()";
        }
        if (id != null) {
            registerDirtyInformation(id, value, null);
        }
    }

    public void addVetoCallServerElements(PageElement pe) {
        m_vetoCallServerElements.add(pe);
    }

    public void removeVetoCallServerElements(PageElement pe) {
        m_vetoCallServerElements.remove(pe);
    }

    public void addNotifiedByCallServerElements(PageElement pe) {
        m_notifiedByCallServerElements.add(pe);
    }

    public void removeNotifiedByCallServerElements(PageElement pe) {
        m_notifiedByCallServerElements.remove(pe);
    }

    public void addNotifiedByProcessResponseElement(PageElement pe) {
        m_notifiedByProcessResponseElements.add(pe);
    }

    public void removeNotifiedByProcessResponseElement(PageElement pe) {
        m_notifiedByProcessResponseElements.remove(pe);
    }

    /**
     * Iterates a copy so elements can unregister while notified; each failure is logged and the
     * rest continue.
     */
    private void notifyProcessResponse() {
        PageElement[] nbcses = new PageElement[m_notifiedByProcessResponseElements.size()];
        nbcses = m_notifiedByProcessResponseElements.toArray(nbcses);
        for (PageElement pageElement : nbcses) {
            try {
                pageElement.notifyProcessResponse();
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem during process response notification", t);
            }
        }
    }

    /**
     * Flush actions are sent first so their values are in the dirty list before it is copied.
     * Returns false if any element objects; an element that throws is logged and does not cancel.
     */
    private boolean notifyCallServer() {
        boolean result = true;
        m_isJustProcessingCallServerElements = true;
        // we first transfer all collected flush actions
        m_page_FlushArea.sendFlushActions();
        // then do the page elements
        PageElement[] nbcses = new PageElement[m_notifiedByCallServerElements.size()];
        // Copied so elements may unregister during the loop.
        nbcses = m_notifiedByCallServerElements.toArray(nbcses);
        for (PageElement pageElement : nbcses) {
            try {
                boolean notifyResult = pageElement.notifyCallServer();
                if (!notifyResult) {
                    result = false;
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem during call server notification", t);
            }
        }
        m_isJustProcessingCallServerElements = false;
        return result;
    }

    /**
     * Undoes the notification for all registered elements after a request was cancelled.
     */
    private void unnotifyCallServer() {
        PageElement[] nbcses = new PageElement[m_notifiedByCallServerElements.size()];
        nbcses = m_notifiedByCallServerElements.toArray(nbcses);
        for (PageElement pageElement : nbcses) {
            try {
                pageElement.unnotifyCallServer();
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem during call server notification", t);
            }
        }
    }

    /**
     * Asks every veto element through notifyCallServer; returns false if any answers false, while
     * elements that throw are logged and ignored.
     */
    public boolean checkCallServerCanBeExecuted() {
        boolean result = true;
        PageElement[] nbcses = new PageElement[m_vetoCallServerElements.size()];
        nbcses = m_vetoCallServerElements.toArray(nbcses);
        for (PageElement pageElement : nbcses) {
            try {
                boolean notifyResult = pageElement.notifyCallServer();
                if (!notifyResult) {
                    result = false;
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problem during call server notification", t);
            }
        }
        return result;
    }

    public void addNotifiedByPageUpdateElements(PageElement pe) {
        m_notifiedByPageUpdateElements.add(pe);
    }

    public void removeNotifiedByPageUpdateElements(PageElement pe) {
        m_notifiedByPageUpdateElements.remove(pe);
    }

    /**
     * Iterates a copy of the set, so elements may unregister while being notified.
     */
    private void notifyPageUpdate() {
        CLog.L.log(CLog.LL_INF, "notifyPageUpdate() - start");
        PageElement[] pes = new PageElement[m_notifiedByPageUpdateElements.size()];
        m_notifiedByPageUpdateElements.toArray(pes);
        for (PageElement pe : pes) {
            pe.notifyPageUpdate();
        }
        CLog.L.log(CLog.LL_INF, "notifyPageUpdate() - end");
    }

    /**
     * Calls must be paired with continueCallServerProcessing; runs skipped while stopped are not
     * retried, but their dirty values stay for the next request.
     */
    public void stopCallServerProcessing(String comment) {
        CLog.L.log(CLog.LL_INF, "Call server processing stopped: " + comment);
        m_callServerStoppedCounter++;
        CLog.L.log(CLog.LL_INF, "Value of stop counter: " + m_callServerStoppedCounter);
    }

    public void continueCallServerProcessing(String comment) {
        CLog.L.log(CLog.LL_INF, "Call server processing continued: " + comment);
        m_callServerStoppedCounter--;
        CLog.L.log(CLog.LL_INF, "Value of stop counter: " + m_callServerStoppedCounter);
    }

    /**
     * Builds and sends one request: blocks input, runs the add-on, lets elements cancel, copies
     * the dirty list and defers the actual transfer to a DataTransferRunner.
     */
    public synchronized void callServerRun(int referredCallServerCounter, boolean synchronousOnly, boolean asynchrounousOnly, Runnable addOnRunnable, boolean avoidValidations) {

        // The flag is cleared again by a queued runnable, so it is visible only to code running
        // before that.
        m_currentRequestAvoidValidations = avoidValidations;
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_currentRequestAvoidValidations = false;
            }
        });

        // Returns before touching the dirty list, so registered values survive until a later call.
        if (m_callServerStoppedCounter > 0) {
            CLog.L.log(CLog.LL_INF, "No execution of callServerRun - stop counter is: " + m_callServerStoppedCounter);
            return;
        }

        // Example: two callServerForced calls both capture counter 5; the first run sends and
        // raises it to 6, the second sees 5 < 6 and returns, its values having gone out with the
        // first request.
        if (referredCallServerCounter < m_callServerCounter) {
            CLog.L.log(CLog.LL_INF, "No execution of callServerRun - already processed, refCallServerCounter = " + referredCallServerCounter);
            return; // a later server call has already been executed
        }

        try {
            CLog.L.log(CLog.LL_INF, "Execution of callServerRun - callServerCounter = " + m_callServerCounter);

            m_callServerCounter++;

            // Read back through getFocussedComponentBeforeCallServer.
            m_focussedComponentBeforeCallServer = CCFocusSetter.getFocusOwner();
            // Refreshing the timestamp makes setCausingComponentCallServer apply its 500 ms
            // restrictions while this request is prepared.
            m_causingPageElementCallServerIsAlreadyDefined = System.currentTimeMillis();
            
            // Takes one block count; the cancel path, the exception path, the asynchronous-only
            // path or the later response processing gives it back.
            blockBlockingGlassPanes(true);
            
            // Runs before notification and before the dirty list is copied, while the page is not
            // yet occupied, so values it registers go into this request.
            if (addOnRunnable != null) {
                CLog.L.log(CLog.LL_INF, "Addonrunnable is executed");
                addOnRunnable.run();
            }

            // build the correct postURL
            String pagePostURL = m_pageRoot.getPostURL();
            // The part from "/faces/" on is kept and re-rooted, e.g. "/other/faces/p.xhtml" with
            // root "/app" becomes "/app/faces/p.xhtml".
            int facesSlash = pagePostURL.indexOf("/faces/");
            if (facesSlash < 0) {
                CLog.L.log(CLog.LL_ERR, "### Poblem in callServerRun");
                CLog.L.log(CLog.LL_ERR, "### URL in top element is not as epxected: " + pagePostURL);
                CLog.L.log(CLog.LL_ERR, "### pageRoot: " + m_pageRoot);
                if (m_pageRoot != null) {
                    CLog.L.log(CLog.LL_ERR, "### pageRoot-class: " + m_pageRoot.getClass().getName());
                }
            }
            // Thrown into the catch below, which releases the block count taken above.
            if (facesSlash < 0) {
                throw new Error("Problem occurred when calculating the post-URL: " + pagePostURL + ". No /faces/ definition found.");
            }

            // Anything after "/faces/", such as a session suffix, is kept as is.
            pagePostURL = m_fullRootNS + pagePostURL.substring(facesSlash);

            // prepare the server call
            RequestParams params = new RequestParams(m_urlServer + pagePostURL, m_subpageId, m_alwaysUrlParameter);

            // notified elements get the chance to cancel the processing
            boolean notifyResult = notifyCallServer();

            // A cancelled request leaves the dirty list untouched for the next attempt.
            if (!notifyResult) {
                CLog.L.log(LL_INF, CLog.stamp() + " Communication to server not executed (blocked in notification phase)");
                blockBlockingGlassPanes(false);
                unnotifyCallServer();
                return;
            } else {

                // add all registered dirtyList elements to the outgoing request
                addDirtyInformationToRequest(params);

                // Carries the current session id and session check id with the copied values.
                DataTransfer dataTransfer = new DataTransfer(params, getJSessionId(), m_ccSessionCheckId);

                dataTransfer.addDataTransferListener(new MyUpdateDataTransferListener(dataTransfer));

                m_pageBrowser.outputMessage("", 2, 10);

                CLog.L.log(LL_INF, CLog.stamp() + " ===== Communication to server triggered - URL = " + params.getUrl());

                // From here isOccupied is true, so dirty registrations and callServerWhenPossible
                // calls are queued until the response arrives.
                m_isJustSendingRequestToServer = true;

                // The runner is created with asynchronousOnly set to true, so transferDataRun
                // takes its asynchronous branch for requests sent from here.
                DataTransferRunner dtr = new DataTransferRunner(dataTransfer, synchronousOnly, true);
                
                CCFxUtil.invokeLater(dtr);
                
                // Gives the block count back at once so input stays usable while the request runs;
                // the later release in response processing is absorbed because the count never
                // drops below zero.
                if(asynchrounousOnly) {
                    blockBlockingGlassPanes(false);
                }

            }

        } catch (Throwable t) {
            // Sending failed before dispatch, so the occupied flag and the block count are reset
            // here.
            CLog.L.log(LL_ERR, "", t);
            m_isJustSendingRequestToServer = false;
            blockBlockingGlassPanes(false);
        } finally {
            // clear the registration of modeless popups not to be closed
            CCPopupManager.clearModelessPopupsNotToBeClosed();
        }

        CLog.L.log(CLog.LL_INF, "synch end");

    }

    /**
     * asynchronousOnly forces an asynchronous call; otherwise the page flag decides unless
     * synchronousOnly is set, which always selects the synchronous call.
     */
    public synchronized void transferDataRun(DataTransfer dataTransfer, boolean synchronousOnly, boolean asynchronousOnly) {

        try {
            m_lastServerRoundtripTimeStamp = System.currentTimeMillis();

            if (asynchronousOnly) {
                dataTransfer.communicateToServerAsynchronous(CCStaticContext.getInstance().getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL(),
                        new CommHttpRequestContext(m_this));
            } else if (m_ASYNCHRONOUS_COMMUNICATION && !synchronousOnly) {
                dataTransfer.communicateToServerAsynchronous(CCStaticContext.getInstance().getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL(),
                        new CommHttpRequestContext(m_this));
            } else {
                dataTransfer.communicateToServerSynchronous(CCStaticContext.getInstance().getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL(),
                        new CommHttpRequestContext(m_this));
            }
        } catch (Throwable t) {
            CLog.L.log(LL_ERR, "", t);
            m_pageBrowser.outputThrowable(t);
            // The response listener will not run after a failure here, so the occupied flag is
            // reset directly.
            m_isJustSendingRequestToServer = false;
        }

    }

    /**
     * Ignores null and "dummy" ids, XML processing and ids that are already dirty, e.g. a second
     * "btn.action" before sending is dropped.
     */
    public void registerDirtyInformationWithKeepingExistingValue(String id, String value) {
        if (id == null) {
            return;
        }
        if ("dummy".equals(id)) {
            return;
        }
        if (isJustProcessingXML()) {
            return;
        }

        // do not override an existing dirty value!
        if (m_dirtyList.containsKey(id)) {
            // Checked now, although the registration itself may still be queued when the page is
            // occupied.
            return;
        }
        registerDirtyInformation(id, value, true, null);
    }

    public void registerDirtyInformation(String id, String value, String group) {
        if (isJustProcessingXML()) {
            return;
        }
        registerDirtyInformation(id, value, true, group);
    }

    /**
     * Ignores "dummy" ids and registrations during XML processing; while a request is under way
     * the registration is queued, so it lands in the next request rather than the current one.
     */
    public void registerDirtyInformation(final String id, final String value, boolean forced, String group) {
        if ("dummy".equals(id)) {
            return;
        }
        if (isJustProcessingXML()) {
            return;
        }
        // The queued runnable calls this method again, so the same rules apply when it is
        // replayed.
        if (isOccupied()) {
            queueRunnable(new Runnable() {
                @Override
                public void run() {
                    registerDirtyInformation(id, value, forced, group);
                }
            });
            return;
        }
        m_dirtyList.put(id, value);

        // Example: group "tabs" with "t1.sel" then "t2.sel" leaves only "t2.sel" dirty and maps
        // "tabs" to "t2.sel".
        if (group != null) {
            String previousDirtyId = m_dirtyGroupInfo.get(group);
            if (previousDirtyId != null) {
                m_dirtyList.remove(previousDirtyId);
            }
            m_dirtyGroupInfo.put(group, id);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getDirtyList() {
        return m_dirtyList;
    }

    public long getLastServerRountripTimeStamp() {
        return m_lastServerRoundtripTimeStamp;
    }

    public String getCcSessionCheckId() {
        return m_ccSessionCheckId;
    }

    /**
     * Remembered from the last successful lookup and returned when the post URL is the marker
     * "lastvalidsessionid".
     */
    String m_lastValidSessionId = null;

    /**
     * Takes everything after ";<name>=" in the root's post URL, e.g.
     * "/app/faces/p.xhtml;jsessionid=S1" with name "jsessionid" gives "S1"; a missing root or
     * other failure yields null.
     */
    public String getJSessionId() {
        try {
            String postString = m_pageRoot.getPostURL();
            if (postString.equals("lastvalidsessionid")) {
                return m_lastValidSessionId;
            } else {
                // The offset skips the name plus the ";" and "=" around it, i.e. the name's length
                // plus 2.
                int index = postString.indexOf(";" + CCStaticContext.getInstance().getJsessionidname() + "=");
                String result;
                if (index < 0) {
                    result = null;
                } else {
                    result = postString.substring(index + CCStaticContext.getInstance().getJsessionidname().length() + 2);
                }
                // A post URL without the session part also resets the remembered value to null.
                m_lastValidSessionId = result;
                return result;
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Session id requested but not available");
            return null;
        }

    }

    /**
     * Every pending value becomes a request parameter, in HashMap order, and both maps are cleared
     * so the values are sent only once.
     */
    private void addDirtyInformationToRequest(RequestParams params) {
        Iterator iter = m_dirtyList.keySet().iterator();
        while (iter.hasNext()) {
            String id = (String) iter.next();
            String value = m_dirtyList.get(id);
            params.addParam(id, value);
        }
        CLog.L.log(CLog.LL_INF, "Clearing dirty list");
        m_dirtyList.clear();
        m_dirtyGroupInfo.clear();
    }

    private void clearDirtyInformation() {
        CLog.L.log(CLog.LL_INF, "Clearing dirty list");
        m_dirtyList.clear();
        m_dirtyGroupInfo.clear();
    }

    /**
     * The processing flag keeps elements from registering values while they are torn down, and is
     * reset even when destruction fails.
     */
    public void destroyPageElements() {
        try {
            m_isJustProcessingXML = true;
            getPageRoot().destroy();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Error during destroying", t);
        }
        m_isJustProcessingXML = false;
    }

    public void registerControlForResizeAfterXMLProcessing(PageElement pe) {
        m_controlsToBeResized.add(pe);
    }

    /**
     * Called by the transfer listener; defers the actual work through CCFxUtil.invokeLater.
     */
    private void processUpdateResponse(final DataTransfer dataTransfer) {

        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                processUpdateResponseExecute(dataTransfer);
            }
        });
    }

    /**
     * Clears the occupied flag before taking the page monitor.
     */
    private void processUpdateResponseExecute(final DataTransfer dataTransfer) {

        m_isJustSendingRequestToServer = false;

        // Same monitor as the synchronized methods, so callServerForced, callServerRun and
        // transferDataRun cannot interleave with applying a response.
        synchronized (m_this) {

            try {
                m_XMLResponseProcessingId++;
                CCPopupManager.notifyProcessingId(m_XMLResponseProcessingId);
                // A fresh set collects the elements registered by this response.
                m_controlsToBeResized = new HashSet<PageElement>();
                long start = new Date().getTime();
                if (dataTransfer.getDataTransferException() != null) {
                    // For a reload all block counts are released first; the return skips the
                    // clean-up after the try block.
                    if (dataTransfer.getDataTransferException().isReloadRequired()) {
                        unblockBlockingGlassPanes();
                        m_pageBrowser.reapplyClientParametersAndReloadHeaderURL(dataTransfer.getDataTransferException().getReloadRequiredWithKeepingSession());
                        return;
                    } else {
                        throw dataTransfer.getDataTransferException();
                    }
                } else {
                    // The processing flag set next keeps callServer and dirty registrations out
                    // while the XML is applied.
                    m_pageBrowser.outputMessage("Processing response", 2, 60);

                    m_XMLProcessingId++;
                    m_isJustProcessingXML = true;

                    // Elements are told before the dirty list is cleared and the XML applied.
                    notifyProcessResponse();

                    // Cleared before parsing and again after it, so no value pending from before
                    // this response is sent later.
                    clearDirtyInformation();

                    // update the screen
                    PageParserUpdate pp = new PageParserUpdate();

                    CLog.L.log(LL_INF, CLog.stamp() + ">>>>> processing response, update screen");

                    if (dataTransfer.getResponseCCSessionCheckId() != null) {
                        m_ccSessionCheckId = dataTransfer.getResponseCCSessionCheckId();
                    }

                    // Changes the existing tree in place; elements needing a new layout register
                    // for the loop below.
                    pp.applyXML(dataTransfer.getResponse(), Page.this, m_pageRoot);

                    clearDirtyInformation();
                    CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");

                    CLog.L.log(LL_INF, CLog.stamp() + ">>>>> resizing controls");

                    // Resizing may register further elements, which are handled in further rounds;
                    // the loop ends only after a round that registers nothing.
                    while (m_controlsToBeResized.size() > 0) {
                        m_XMLProcessingId++;

                        CLog.L.log(LL_INF, CLog.stamp() + "..... resizing, element count: " + m_controlsToBeResized.size());
                        PageElement[] pes = new PageElement[m_controlsToBeResized.size()];
                        m_controlsToBeResized.toArray(pes);
                        m_controlsToBeResized.clear();
                        for (PageElement pe : pes) {
                            // Elements destroyed by the update are skipped.
                            if (pe.isDestroyed()) {
                                continue;
                            }
                            CLog.L.log(CLog.LL_INF, "Layouting page element: " + pe.getClass().getName());
                            // Only the component returned by PageElement.findNextComponent is told
                            // its size changed.
                            CC_Control component = PageElement.findNextComponent(pe);
                            if (component != null) {
                                component.notifyChangeOfControlSize();
                            }
                            if (SysOutMgr.ON)
                                SysOutMgr.println("LAYOUTING PAGE ELEMENT =============================================================");
                            if (SysOutMgr.ON)
                                SysOutMgr.println("LAYOUTING PAGE ELEMENT =============================================================");
                            if (SysOutMgr.ON)
                                SysOutMgr.println("LAYOUTING PAGE ELEMENT =============================================================");
                        }

                    }

                    CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");

                    if (SysOutMgr.ON)
                        SysOutMgr.println("LAYOUTING FINISHED =============================================================");
                    if (SysOutMgr.ON)
                        SysOutMgr.println("LAYOUTING FINISHED =============================================================");
                    if (SysOutMgr.ON)
                        SysOutMgr.println("LAYOUTING FINISHED =============================================================");

                    // From here isOccupied is false, so replayed runnables register values and
                    // call the server directly.
                    m_isJustProcessingXML = false;

                    CLog.L.log(LL_INF, CLog.stamp() + ">>>>> Process invokeLaters");

                    // Page-update notification and queue replay both run later, after this method
                    // has finished.
                    CCFxUtil.invokeLater(new NotifyPageUpdateRunner());

                    CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");

                    long end = new Date().getTime();

                    CCFxUtil.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            processQueuedRunnables();
                        }
                    });

                    // Covers parsing and resizing, not the deferred runnables.
                    long diffEndStart = end - start;

                    s_monitoringServerRoundtrip = dataTransfer.getRoundtripTime();

                    s_monitoringUIRefresh = diffEndStart;

                    // reset focus owner
                    setFocusOwnerDuringPageUpdate(null);

                    // Shown as client time followed by roundtrip time in brackets, e.g. "120(85)
                    // ms".
                    m_pageBrowser.outputMessage(new StringBuilder(String.valueOf(diffEndStart)).append("(").append(dataTransfer.getRoundtripTime()).append(") ms").toString(),
                            2, 100);

                    ClientPerformanceData.registerRoundtripInfo(dataTransfer.getRoundtripTime(), diffEndStart);
                    
                }
            } catch (Throwable t) {
                CLog.L.log(LL_ERR, "", t);
                try {
                    // The raw response is logged to help diagnose the failure before it is shown.
                    if (dataTransfer.getResponse() == null) {
                        CLog.L.log(CLog.LL_ERR, "datatransfer-response: null");
                    } else {
                        CLog.L.log(CLog.LL_ERR, "datatransfer-response: begin");
                        CLog.L.log(CLog.LL_ERR, dataTransfer.getResponse());
                        CLog.L.log(CLog.LL_ERR, "datatransfer-response: end");
                    }
                } catch (Throwable t1) {
                }

                m_pageBrowser.outputThrowable(t);
            }
            
            
            // Gives back the block count taken in callServerRun, also after errors; for updates
            // that took none the count stays at zero.
            blockBlockingGlassPanes(false);
            // Input events held back by EventBlocker during the request are handled now.
            EventBlocker.getInstance().consumeQueuedEvents();

            CLog.L.log(LL_INF, "synch end");

            // The next causing element is then accepted without the 500 ms rule.
            resetCausingComponentCallServer();

            // Focus management and the second processing-id step wait until after the other
            // deferred work.
            CCFxUtil.invokeMuchLater(new Runnable() {
                @Override
                public void run() {
                    unblockFocusManagementForCurrentUpdate();
                    m_XMLResponseProcessingId++;
                    CCPopupManager.notifyProcessingId(m_XMLResponseProcessingId);
                }
            });

        }
    }

    /**
     * Queued work is run by processQueuedRunnables after the next initial or update response.
     */
    public void queueRunnable(Runnable r) {
        m_queuedRunnablesDuringDataTransfer.add(r);
    }

    private List<Runnable> m_queuedRunnablesDuringDataTransfer = new ArrayList<Runnable>();

    /**
     * Snapshots and clears the queue before running, so runnables that queue themselves again go
     * into the next batch instead of looping; each failure is ignored.
     */
    private void processQueuedRunnables() {
        Runnable[] rs = new Runnable[m_queuedRunnablesDuringDataTransfer.size()];
        m_queuedRunnablesDuringDataTransfer.toArray(rs);
        m_queuedRunnablesDuringDataTransfer.clear();
        for (Runnable r : rs) {
            try {
                r.run();
            } catch (Throwable t) {
                // ignore the error so that the remaining queued runnables are
                // still processed
            }
        }
    }

    public void blockFocusManagementForCurrentUpdate() {
        m_focusManagementIsBlockedForCurrentUpdate = true;
    }

    public void unblockFocusManagementForCurrentUpdate() {
        m_focusManagementIsBlockedForCurrentUpdate = false;
    }

    public boolean getFocusManagementIsBlockedForCurrentUpdate() {
        return m_focusManagementIsBlockedForCurrentUpdate;
    }

    public void setFocusOwnerDuringPageUpdate(PageElement pe) {
        m_focusOwnerDuringPageUpdate = pe;
    }

    public PageElement getFocusOwnerDuringPageUpdate() {
        return m_focusOwnerDuringPageUpdate;
    }

    public long getHighestFocusCounter() {
        return m_highestFocusCounter;
    }

    /**
     * Example: highest is 5; counter 7 returns true and raises it to 7, a second 7 returns false.
     * An element in creation with -100 is accepted without changing the highest value.
     */
    public boolean checkIfFocussed(long focusCounter, boolean elementIsInCreation) {
        if (elementIsInCreation) {
            if (focusCounter == -100) {
                return true;
            }
        }
        if (focusCounter <= m_highestFocusCounter) {
            return false;
        } else {
            m_highestFocusCounter = focusCounter;
            return true;
        }

    }

    /**
     * Nesting depth of block requests; blocking is on while it is above zero.
     */
    int m_blockCount = 0;

    /**
     * Separate depth for UI-only blocks; each of these also changes m_blockCount.
     */
    int m_blockCountUI = 0;

    /**
     * Logical blocking state derived from m_blockCount.
     */
    boolean m_blockValue = false;

    /**
     * State last applied to the panes; stays false when blocking was skipped, which
     * callServerWhenPossible uses to detect a block that is not yet visible.
     */
    boolean m_executeBlockValue = false;

    /**
     * True for any active block, not only for those taken by a server call.
     */
    public boolean isJustCommunicatingToServer() {
        return m_blockValue;
    }

    /**
     * Deferred form of blockBlockingGlassPanes, used by blockBlockingGlassPanesLater.
     */
    class GlassPaneBlocker implements Runnable {

        boolean i_block;

        public GlassPaneBlocker(boolean value) {
            i_block = value;
        }

        @Override
        public void run() {
            blockBlockingGlassPanes(i_block);
        }
    }

    public void addGlassedPane(CCGlassedPane bgp) {
        m_blockingGlassPanes.add(bgp);
    }

    public void removeBlockingGlassPane(CCGlassedPane bgp) {
        m_blockingGlassPanes.remove(bgp);
    }

    /**
     * Drops all nesting at once; the following release then switches blocking off if it was on.
     */
    public void releaseBlockingGlassPanes() {
        m_blockCount = 0;
        blockBlockingGlassPanes(false);
    }

    /**
     * Releases one level per iteration until no block remains.
     */
    public void unblockBlockingGlassPanes() {
        while (m_blockCount > 0) {
            blockBlockingGlassPanes(false);
        }
    }

    /**
     * Tracks the UI-only depth and also changes the shared depth, so each call must be paired with
     * the opposite call.
     */
    public synchronized void blockBlockingGlassPanesOnlyUI(boolean reqValue) {
        if (reqValue) {
            m_blockCountUI++;
        } else {
            m_blockCountUI--;
        }
        if (m_blockCountUI < 0) {
            m_blockCountUI = 0; // should never happen ...
        }
        blockBlockingGlassPanes(reqValue);
    }

    /**
     * Example: 0 to 1 switches blocking on; a second request goes to 2 without effect; releases to
     * 1 and then 0 switch it off. Returns the resulting logical state.
     */
    public synchronized boolean blockBlockingGlassPanes(boolean reqValue) {

        if (reqValue) {
            m_blockCount++;
        } else {
            m_blockCount--;
        }
        if (m_blockCount < 0) {
            m_blockCount = 0; // should never happen ...
        }

        CLog.L.log(CLog.LL_INF, "BLOCKING: block counter = " + m_blockCount);
        boolean value;
        if (m_blockCount > 0) {
            value = true;
        } else {
            value = false;
        }

        // The panes change only when the logical state flips.
        if (value == m_blockValue) {
            return m_blockValue;
        }

        this.m_blockValue = value;
        CLog.L.log(CLog.LL_INF, "BLOCKING: changing blocking to: " + m_blockValue);

        executeBlocking(value, false);
        return m_blockValue;
    }

    /**
     * Switches event blocking and every glass pane; with m_skipBlocking set, switching on is
     * skipped unless forced.
     */
    public void executeBlocking(boolean value, boolean forced) {

        // Switching off is never skipped.
        if (value) {
            if (m_skipBlocking) {
                if (!forced) {
                    // no blocking in this case
                    return;
                }
            }
        }

        // Not reached when blocking was skipped, so the previous pane state stays recorded.
        m_executeBlockValue = value;

        // Events are released before the panes are unblocked and blocked only after the panes are
        // up.
        if (!value) {
            // release the event blocking before the glass panes are unblocked
            GlobalEventHandler.blockEvents(value);
        }

        try {
            // Iterates a copy; a pane that fails is logged and the rest are still switched.
            CCGlassedPane[] bgps = new CCGlassedPane[m_blockingGlassPanes.size()];
            m_blockingGlassPanes.toArray(bgps);
            int counter = 0;
            for (CCGlassedPane bgp : bgps) {
                CLog.L.log(CLog.LL_INF, "--- Managing blocking glass pane " + counter + ", " + bgp.getComment() + " (" + value + ")");
                try {
                    bgp.block(value);
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_WAR, "Blocking glass pane failed - optical level", t);
                }
                counter++;
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "Blocking glass pane failed - queue level", t);
        }

        if (value) {
            GlobalEventHandler.blockEvents(value);
        }

    }

    /**
     * Applies the block or release only when the deferred runnable executes.
     */
    public void blockBlockingGlassPanesLater(boolean value) {
        new GlassPaneBlocker(value);
        CCFxUtil.invokeLater(new GlassPaneBlocker(value));
    }

    /**
     * Zero opens the next setCausingComponentCallServer call to any element.
     */
    private void resetCausingComponentCallServer() {
        m_causingPageElementCallServerIsAlreadyDefined = 0;
    }

    /**
     * Within 500 ms of the last fix a modeless popup cannot replace another element, and other
     * elements replace it only when on top of it; once a modeless popup holds the role, any new
     * element is accepted. Example: fixed at 1000 ms, a lower element at 1300 ms is rejected, at
     * 1600 ms accepted.
     */
    private void setCausingComponentCallServer(PageElement pageElement) {

        CLog.L.log(CLog.LL_INF, "=======================================================");
        CLog.L.log(CLog.LL_INF, "Causing page element is: " + pageElement);
        CLog.L.log(CLog.LL_INF, "m_causingPageElementCallServer =     " + m_causingPageElementCallServer);

        // callServerRun also refreshes this timestamp while preparing a request.
        if (m_causingPageElementCallServerIsAlreadyDefined + 500 > System.currentTimeMillis()) {
            if (m_causingPageElementCallServer instanceof MODELESSPOPUPElement) {
                CLog.L.log(CLog.LL_INF, "==> do nothing");
                // if it is a modeless popup, we never reject
            } else {
                if (pageElement instanceof MODELESSPOPUPElement) {
                    CLog.L.log(CLog.LL_INF, "==> Causing page element was rejected because it is a modeless popup");
                    return;
                }
                // all other elements: only take the new one if it is on top of
                // the current one
                if (!pageElement.checkIfPageElementIsOnTop(m_causingPageElementCallServer)) {
                    CLog.L.log(CLog.LL_INF, "Causing page element was rejected, because it was already set");
                    return;
                }
            }
        }

        // Accepting the element restarts the 500 ms window.
        m_causingPageElementCallServer = pageElement;
        m_causingPageElementCallServerIsAlreadyDefined = System.currentTimeMillis();
        if (m_causingPageElementCallServer != null) {
            m_causingPageElementCallServerPopup = null;
            // Walks up to the nearest popup ancestor; with none the popup stays null.
            PageElement current = pageElement;
            while (true) {
                if (current == null) {
                    break;
                }
                if (current instanceof PageElementPopup) {
                    m_causingPageElementCallServerPopup = current;
                    break;
                }
                current = current.getParent();
            }
        }

    }

    /**
     * Destroyed elements are reported as null.
     */
    public PageElement getCausingPageElementCallServer() {
        if (m_causingPageElementCallServer == null) {
            return null;
        }
        if (m_causingPageElementCallServer.isDestroyed()) {
            return null;
        }
        return m_causingPageElementCallServer;
    }

    public PageElement getCausingPageElementCallServerPopup() {
        if (m_causingPageElementCallServerPopup != null) {
            if (!m_causingPageElementCallServerPopup.isDestroyed()) {
                return m_causingPageElementCallServerPopup;
            }
        }
        return null;
    }

    /**
     * A component that is no longer visible is reported as null.
     */
    public Node getFocussedComponentBeforeCallServer() {
        CLog.L.log(CLog.LL_INF, "m_focussedComponentBeforeCallServer = " + m_focussedComponentBeforeCallServer);
        if (m_focussedComponentBeforeCallServer != null) {
            if (!m_focussedComponentBeforeCallServer.isVisible()) {
                return null;
            }
        }
        return m_focussedComponentBeforeCallServer;
    }

    public void addPopup(PageElementPopup popup) {
        m_pagePopups.add(popup);
    }

    public void removePopup(PageElementPopup popup) {
        m_pagePopups.remove(popup);
    }

    public Set<PageElementPopup> getPopups() {
        return m_pagePopups;
    }

    /**
     * Returns the first popup whose id matches, or null for a null id or no match.
     */
    public PageElementPopup getPopupForId(String id) {
        if (id == null) {
            return null;
        }
        Iterator iterator = m_pagePopups.iterator();
        while (iterator.hasNext()) {
            PageElementPopup popup = (PageElementPopup) iterator.next();
            if (id.equals(popup.getPopupid())) {
                return popup;
            }
        }
        return null;
    }

    public void addPageElementJustProcessingXML(PageElement pe) {
        m_pageElementsJustProcessingXML.add(pe);
    }

    public void removePageElementJustProcessingXML(PageElement pe) {
        m_pageElementsJustProcessingXML.remove(pe);
    }

    /**
     * Example: "p.xhtml?ccstyle=dark&user_always=1&x=2" stores ccstyle=dark and user_always=1;
     * values are stored as they appear in the URL.
     */
    private void extractAlwaysUrlParameters(String urlAddress, Map<String, String> urlParameters) {
        if (urlAddress == null) {
            return;
        }
        int indexQM = urlAddress.indexOf('?');
        if (indexQM < 0) {
            return;
        }
        // Tokens without '=' are skipped.
        String parameterString = urlAddress.substring(indexQM + 1);
        StringTokenizer tokenizer = new StringTokenizer(parameterString, "&");
        try {
            // nextToken throws once the tokens are used up; the catch below absorbs this and ends
            // the loop.
            while (true) {
                String token = tokenizer.nextToken();
                if (token == null) {
                    break;
                }
                int indexEQ = token.indexOf('=');
                if (indexEQ < 0) {
                    continue;
                }
                String name = token.substring(0, indexEQ);
                // Apart from "ccstyle", only names ending in "_always" are kept.
                if (!name.equals("ccstyle")) {
                    if (!name.endsWith("_always")) {
                        continue;
                    }
                }
                String value = token.substring(indexEQ + 1);
                urlParameters.put(name, value);
            }
        } catch (Throwable t) {
            // no more tokens
        }

    }

    /**
     * The owning dialog serves as the reference window for every transfer.
     */
    private Window findReferenceComponentForDataTransfer() {
        return m_owningDialog;
    }

    /**
     * Built from the current fields, so it follows updateUrl.
     */
    private String getOriginalURL() {
        return m_urlServer + m_urlAddress;
    }

    /**
     * Resolved like any other webapp reference, so a relative setting is placed under this page's
     * roots.
     */
    public String getTouchLayoutURL() {
        return convertWebappReferenceToURL(LocalClientConfiguration.s_touchLayoutURL);
    }

    /**
     * re-applies the style sheets of the owning dialog and of all popups
     */
    public void resetStyleSheets() {
        // One try block covers the dialog and all popups, so a failure stops the remaining resets
        // and is only logged.
        try {
            CCFxUtil.resetStyleSheetAccess(getOwningDialog().getScene());
            for (PageElementPopup pep : m_pagePopups) {
                CCFxUtil.resetStyleSheetAccess(pep.getWindow().getScene());
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when resetting style sheets", t);
        }
    }

}
