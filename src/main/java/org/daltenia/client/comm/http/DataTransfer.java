package org.daltenia.client.comm.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.daltenia.client.comm.http.util.HttpCommunicatorFactory;
import org.daltenia.client.comm.http.util.IHttpCommunicator;
import org.daltenia.client.comm.http.util.IOutputStreamCallback;
import org.daltenia.client.context.ICommHttpRequestContext;
import org.daltenia.client.context.IMessageOutput;
import org.daltenia.client.context.IMessageOutputWithProgress;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.miniserver.MiniHttpServletRequest;
import org.daltenia.miniserver.MiniServer;

/**
 * Sends requests to a server via HTTP (or to an embedded / mini server) and
 * reads data from URLs.
 * 
 * After a request the XML that arrived from the server can be read via
 * getResponse(). If there was an error then the response may be null and the
 * exception can be read out via getDataTransferException().
 * 
 * Binary content that is read via readBytesFromURL is stored independent of
 * the normal response and is available via getResponseBytes().
 */
public class DataTransfer implements CLogConstants {
    /**
     * this shall be seen in logging when the logging of the content shall be
     * switched off
     */
    public static final String BLOCKLOGGING = "BLOCKLOGGING";

    /**
     * URLs containing one of these extensions are always sent via post, the
     * URL parameters are moved into the post string
     */
    public static String[] FORCEPOST_EXTENSIONS = new String[] { ".ccupload", ".ccbuffer", ".ccautocomplete", ".cclongpolling",
            ".cclongpollingcomet", ".cclongpolling30API", ".ccinvalidatesession", ".ccextcalendar", ".ccdirectupdate" };

    public static boolean s_applyNoDelayToSocket = true;

    /**
     * Filled once by the static block below with 1450 characters drawn at random from letters and
     * digits, so its content differs on every class load; if building it fails, the field stays
     * null.
     */
    static String NODELAY_OVERRIDE;
    static {
        try {
            String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            StringBuffer sb = new StringBuffer();
            Random r = new Random();
            for (int i = 0; i < 1450; i++) {
                char c = chars.charAt(r.nextInt(chars.length()));
                sb.append(c);
            }
            NODELAY_OVERRIDE = sb.toString();
        } catch (Throwable t) {

        }
    }

    /**
     * When true, responses from transferXML pass through
     * updateInputElementIfSlashWasRemovedByProxy before they are stored; set through
     * initializeTransferxmlinputupdate.
     */
    static boolean s_transferxmlinputupdate = true;

    /**
     * Cookie manager with policy ACCEPT_NONE, created in the static block; transferXML installs it
     * as the process-wide default CookieHandler whenever s_sendCookies is false.
     */
    static CookieManager s_noCookiesManager;

    /**
     * Chosen by initializeSendCookies: false sends an empty Cookie header and installs
     * s_noCookiesManager, true sends the cookie string from buildCookieString.
     */
    static boolean s_sendCookies = false;

    /**
     * Cache shared by all instances, keyed by URL and used only by readAndBufferXMLFromURL; a null
     * value records a failed read and is returned as is until initialize or clearXMLBuffer empties
     * the map.
     */
    static Map<String, String> s_xmlBuffer = new HashMap<String, String>();

    /**
     * Sent as the daltenia-ip header; the static block replaces the placeholder, and the
     * placeholder stays if that lookup throws.
     */
    static String s_clientIpAddress = "undefined";

    /**
     * Sent as the daltenia-hostname header and filled by the same static block as the address.
     */
    static String s_clientHostName = "undefined";

    /**
     * Clears the shared XML cache, the same as clearXMLBuffer.
     */
    public static void initialize() {
        s_xmlBuffer.clear();
    }

    public static void initializeSendCookies(boolean sendCookies) {
        s_sendCookies = sendCookies;
    }

    /**
     * number of times a reconnect is attempted - having the same request id in
     * the request during reconnect
     */
    static int s_numberOfReconnects = 1;

    /**
     * Sets how many extra attempts transferXML makes after a plain connection failure before
     * asking the user or giving up; 0 means the first failure goes straight to the popup or the
     * error screen.
     */
    public static void initializeNumberOfReconnects(int value) {
        s_numberOfReconnects = value;
    }

    /**
     * When true and a reference component is given, running out of automatic reconnects asks the
     * user in a popup whether to keep trying.
     */
    static boolean s_reconnectpopup = true;

    public static void initializeReconnectPopup(boolean value) {
        s_reconnectpopup = value;
    }

    /**
     * Popup text for that question; null or blank falls back to the datatransfer_reconnect
     * literal.
     */
    static String s_reconnectmessage = null;

    public static void initializeReconnectMessage(String value) {
        s_reconnectmessage = value;
    }

    public static void initializeTransferxmlinputupdate(boolean value) {
        s_transferxmlinputupdate = value;
    }

    public static void clearXMLBuffer() {
        s_xmlBuffer.clear();
    }

    /**
     * Test switch: the next transferXML call consumes it and throws FileNotFoundException, so the
     * page-not-available error screen is shown once.
     */
    static boolean s_nextDataTransferShowsErrorScreen = false;

    public static void nextDataTransferShowsErrorScreen() {
        s_nextDataTransferShowsErrorScreen = true;
    }

    /**
     * Thread that runs one transferXML call away from the caller; as an inner class it writes into
     * the enclosing DataTransfer's fields, and it holds the arguments because run takes none.
     */
    public class CommWorker extends Thread {
        String i_clientId;

        CCDimension i_browserDim;

        Object i_referenceComponent;

        String i_originalURL;

        ICommHttpRequestContext i_requestContext;

        public CommWorker(String clientId, CCDimension browserDim, Object referenceComponent, String originalURL, ICommHttpRequestContext requestContext) {
            i_clientId = clientId;
            i_browserDim = browserDim;
            i_referenceComponent = referenceComponent;
            i_originalURL = originalURL;
            i_requestContext = requestContext;
        }

        @Override
        public void run() {
            // Other exceptions are ignored here because transferXML stores its outcome in
            // m_response and m_dataTransferException. Only the session timeout error, which
            // transferXML throws when a timeout screen is configured, is handed to the request
            // context, and in that case no listener is notified.
            try {
                transferXML(i_clientId, i_browserDim, i_referenceComponent, i_originalURL, i_requestContext);
            } catch (SessionTimeoutError ste) {
                i_requestContext.outputThrowable(ste);
                return;
            } catch (Exception exc) {
            }
            // Listener notification is posted through CCStaticContext.invokeLater instead of
            // running on this worker thread.
            CCStaticContext.getInstance().invokeLater(new Runnable() {
                public void run() {
                    transferXMLFinished();
                }
            });
        }
    }

    /**
     * output stream callback that simply writes the post string
     */
    public class PostStringOutputStreamCallback implements IOutputStreamCallback {
        String i_postString;

        public PostStringOutputStreamCallback(String postString) {
            i_postString = postString;
        }

        /**
         * Writes the post string as UTF-8 and closes the writer, which also closes the stream it
         * was given; a null post string writes nothing. Any failure is logged and rethrown as an
         * Error, which passes through callers that only catch Exception.
         */
        public void triggerWriting(OutputStream os) {
            try {
                OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
                if (i_postString != null) {
                    wr.write(i_postString);
                }
                wr.close();
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, t.toString(), t);
                throw new Error(t);
            }
        }
    }

    /**
     * extended output stream callback that has a prefix being written in
     * triggerWriting(OutputStream) before triggerWritingContent(OutputStreamWriter)
     * of the classes extending this class is called
     */
    public static abstract class ExtOutputStreamCallback implements IOutputStreamCallback {
        /**
         * Set by openOutputStreamWriterToURL to the query moved out of the URL plus a trailing
         * ampersand, so the content written later continues the same form-encoded body.
         */
        String i_prefix;

        public void setPrefix(String prefix) {
            i_prefix = prefix;
        }

        /**
         * Final, so subclasses cannot change the sequence: prefix first, then
         * triggerWritingContent, then close on the UTF-8 writer, which closes the stream too.
         * Failures are rethrown as Error, as in PostStringOutputStreamCallback.
         */
        final public void triggerWriting(OutputStream os) {
            try {
                OutputStreamWriter wr = new OutputStreamWriter(os, "UTF-8");
                if (i_prefix != null) {
                    wr.write(i_prefix);
                }
                triggerWritingContent(wr);
                wr.close();
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, t.toString(), t);
                throw new Error(t);
            }
        }

        /**
         * Subclasses write their body here and need not close the writer, because triggerWriting
         * closes it afterwards.
         */
        public abstract void triggerWritingContent(OutputStreamWriter wr) throws Exception;
    }

    /**
     * Set in the constructor and kept across automatic reconnects, so the server sees the same id
     * again; buildErrorResponse replaces it before any error-screen request.
     */
    String m_requestId;

    /**
     * When non-empty, overrides the form Content-Type set in manageConnectionSettings. transferXML
     * sets Content-Type again from its header map afterwards, so this value takes effect only on
     * the other request paths.
     */
    String m_contentType = null;

    /**
     * Used as the value of the session id cookie in buildCookieString when cookies are sent.
     */
    String m_sessionId;

    /**
     * Appended as ccsessioncheckid to every post string built by buildPostString and to
     * forced-post requests in isolateUrlAndPostString.
     */
    String m_ccSessionCheckId;

    /**
     * URL, sub page id and parameters of the request. transferXML clears the parameters once a
     * response was read, and buildErrorResponse may replace the whole object with a request for
     * the error screen.
     */
    RequestParams m_requestParams;

    /**
     * Result text of the last read or transfer: null after a failed HTTP read, empty after a
     * reload request.
     */
    String m_response;

    /**
     * Value of the ccsessioncheckid response header from the last HTTP transferXML call; null if
     * the server did not send the header.
     */
    String m_responseCCSessionCheckId;

    /**
     * if anybody read out some binary stuff then it is stored independent of
     * the normal response here, so that m_response can still be used
     */
    byte[] m_responseBytes;

    /**
     * if an error occurred then the exception is stored here
     */
    DataTransferException m_dataTransferException;

    /**
     * listeners notified when the data transfer has ended
     */
    Set m_dataTransferListeners = new HashSet(); // <IDataTransferListener>

    /**
     * start and end of the transfer, used for the roundtrip time
     */
    Date m_startTime = new java.util.Date();

    /**
     * Both times are set when the instance is created, so getRoundtripTime stays near 0 until a
     * transfer sets them; the replay path of transferXML sets neither.
     */
    Date m_endTime = new java.util.Date();

    /**
     * Counts transferXML calls on this instance, including automatic reconnects and error-screen
     * requests, and drives the retry limit and the back-off delays.
     */
    int m_transferXMLCallCounter = 0;

    boolean m_replayMode = false;

    public static String s_replayFileRoot = "c:\\temp\\replay";

    /**
     * Created lazily by getMiniServerInstance and passed to MiniServer.getInstance on every call.
     */
    Object m_miniServerCallback;

    static {
        try {
            // Prefers the LocalINetAddress lookup and falls back to InetAddress.getLocalHost; if
            // either throws, both values keep their placeholder.
            LocalINetAddress.HostNameLocalIp hnip = LocalINetAddress.getLocalIP();
            if (hnip != null) {
                CLog.L.log(CLog.LL_INF, "Local Ip Address was available via HostNameLocalIp");
                s_clientHostName = hnip.getHostName();
                s_clientIpAddress = hnip.getLocalIp();
            } else {
                CLog.L.log(CLog.LL_INF, "Local Ip Address was NOT available via HostNameLocalIp");
                s_clientHostName = InetAddress.getLocalHost().getHostName();
                s_clientIpAddress = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problems to find client ip address/ client host name", t);
        }
        try {
            // If creating the manager fails, the field stays null and only the error is logged.
            s_noCookiesManager = new CookieManager();

            s_noCookiesManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problems to set cookie handler with ACCEPT_NONE strategy.", t);
        }
    }

    /**
     * The request id is generated once here. The session id feeds the cookie header and the
     * session check id feeds the post string.
     */
    public DataTransfer(RequestParams requestParams, String sessionId, String ccSessionCheckId) {
        m_requestParams = requestParams;
        m_requestId = generateRequestId();
        m_sessionId = sessionId;
        m_ccSessionCheckId = ccSessionCheckId;

    }

    /**
     * Result is in milliseconds. Only the HTTP, embedded and mini paths of transferXML set both
     * times, so after other calls the value measures from construction or from an earlier
     * transfer.
     */
    public long getRoundtripTime() {
        return m_endTime.getTime() - m_startTime.getTime();
    }

    public String getContentType() {
        return m_contentType;
    }

    public void setContentType(String contentType) {
        m_contentType = contentType;
    }

    /**
     * Returns right away; the result is only known once a listener added through
     * addDataTransferListener is told the transfer ended. A failure to start the thread is logged,
     * and no listener is notified.
     */
    public void communicateToServerAsynchronous(final String clientId, final CCDimension browserDim, Object refereComponent, String originalURL,
            ICommHttpRequestContext requestContext) {
        try {
            new CommWorker(clientId, browserDim, refereComponent, originalURL, requestContext).start();
        } catch (Exception exc) {
            CLog.L.log(CLog.LL_INF, exc.toString(), exc);
        }
    }

    /**
     * Runs on the caller's thread and notifies listeners before returning; a SessionTimeoutError
     * from transferXML propagates to the caller and skips the notification.
     */
    public void communicateToServerSynchronous(final String clientId, CCDimension browserDim, Object referenceComponent, String originalURL,
            ICommHttpRequestContext requestContext) {
        transferXML(clientId, browserDim, referenceComponent, originalURL, requestContext);
        transferXMLFinished();
    }

    public String getResponse() {
        return m_response;
    }

    public String getResponseCCSessionCheckId() {
        return m_responseCCSessionCheckId;
    }

    public byte[] getResponseBytes() {
        return m_responseBytes;
    }

    public DataTransferException getDataTransferException() {
        return m_dataTransferException;
    }

    public void addDataTransferListener(IDataTransferListener dtl) {
        m_dataTransferListeners.add(dtl);
    }

    public void removeDataTransferListener(IDataTransferListener dtl) {
        m_dataTransferListeners.remove(dtl);
    }

    /**
     * Works like the HTTP path of readXMLFromURL but with an explicit post string. The output
     * callback is always installed and writes nothing when no post string remains. Errors set
     * m_response to null and store the exception.
     */
    public void readXMLFromURLTestWithPostString(String urlString, String postString) {
        IHttpCommunicator comm = null;
        try {
            // For forced-post URLs, the query is moved into the post string and the session check
            // id is added before connecting.
            String[] urlAndPostString = isolateUrlAndPostString(urlString, postString);
            urlString = urlAndPostString[0];
            postString = urlAndPostString[1];
            CLog.L.log(CLog.LL_INF, "Reading remote file " + urlString);
            comm = HttpCommunicatorFactory.createCommunicator();
            comm.setURL(urlString);
            comm.open();
            manageConnectionSettings(comm);
            comm.setRequestProperty("Accept-Encoding", "gzip");
            comm.prepareForSend();

            comm.setOutputStreamCallback(new PostStringOutputStreamCallback(postString));

            String response = "";
            InputStream in = comm.getInputStream();
            String contentEncoding = comm.getHeaderField("Content-Encoding");
            // Only a Content-Encoding of gzip, in any letter case, is unpacked; other encodings
            // are read as they arrive.
            boolean isGZipped = "gzip".equalsIgnoreCase(contentEncoding);
            if (isGZipped) {
                in = new GZIPInputStream(in);
            }
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            // Lines are joined with one newline each, so a non-empty result always ends in a
            // newline and CR/LF line endings become plain newlines.
            for (;;) {
                String s = br.readLine();
                if (s == null) {
                    break;
                }
                response += s + "\n";
            }
            br.close();
            isr.close();
            m_response = response;
            m_dataTransferException = null;
        } catch (Exception exc) {
            CLog.L.log(CLog.LL_INF, "Error occurred when communicating to server", exc);
            m_response = null;
            m_dataTransferException = new DataTransferException(exc);
        }
    }

    /**
     * Caches per URL across all instances. readXMLFromURL sets m_response to null on an HTTP
     * failure, so that null is cached too and later calls return it without another attempt until
     * the cache is cleared.
     */
    public String readAndBufferXMLFromURL(String urlString) {
        // previously buffered?
        if (s_xmlBuffer.containsKey(urlString)) {
            return s_xmlBuffer.get(urlString);
        }

        // we have to read it
        try {
            // read
            readXMLFromURL(urlString);

            // buffer
            s_xmlBuffer.put(urlString, m_response);

            // return
            return m_response;
        } catch (Throwable t) {
            // remember the failure
            s_xmlBuffer.put(urlString, null);

            // return
            return null;
        }

    }

    /**
     * Fills m_response from a replay file, from the embedded or mini server, or over HTTP with
     * gzip accepted. Only the HTTP path sets m_response to null and stores an exception on
     * failure; the other paths fall back to an empty response.
     */
    public void readXMLFromURL(String urlString) {
        if (urlString.startsWith("replay://")) {
            try {
                int thirdSlash = urlString.indexOf("/", 10);
                String fileName = s_replayFileRoot + "/" + urlString.substring(thirdSlash + 1);
                fileName = ValueManager.encodeIntoValidFileName(fileName, false);
                m_response = FileManager.readUTF8File(fileName, true);
                m_dataTransferException = null;
            } catch (Throwable t) {
                m_response = "";
                m_dataTransferException = null;
            }
            return;
        }
        // These URLs go through readBytesFromURL and are decoded as UTF-8; on any failure the
        // response stays empty. The embedded and mini branches there leave m_dataTransferException
        // untouched, so the check sees whatever an earlier call on this instance left.
        if (urlString.startsWith("embedded://") || urlString.startsWith("mini://")) {
            CLog.L.log(CLog.LL_INF, "Reading embedded file " + urlString);
            readBytesFromURL(urlString);
            m_response = "";
            if (m_dataTransferException == null && m_responseBytes != null) {
                try {
                    m_response = new String(m_responseBytes, "UTF-8");
                } catch (Throwable t) {
                }
            }
            return;
        }
        IHttpCommunicator comm = null;
        try {
            // With no post string given, one exists afterwards only for URLs that match
            // FORCEPOST_EXTENSIONS, and only then is a body written.
            String[] urlAndPostString = isolateUrlAndPostString(urlString, null);
            urlString = urlAndPostString[0];
            String postString = urlAndPostString[1];
            CLog.L.log(CLog.LL_INF, "Reading remote file " + urlString);
            comm = HttpCommunicatorFactory.createCommunicator();
            comm.setURL(urlString);
            comm.open();
            manageConnectionSettings(comm);
            comm.setRequestProperty("Accept-Encoding", "gzip");
            comm.prepareForSend();
            if (postString != null) {
                comm.setOutputStreamCallback(new PostStringOutputStreamCallback(postString));
            }
            String response = "";
            InputStream in = comm.getInputStream();
            String contentEncoding = comm.getHeaderField("Content-Encoding");
            boolean isGZipped = "gzip".equalsIgnoreCase(contentEncoding);
            if (isGZipped) {
                in = new GZIPInputStream(in);
            }
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            for (;;) {
                String s = br.readLine();
                if (s == null) {
                    break;
                }
                response += s + "\n";
            }
            br.close();
            isr.close();
            m_response = response;
            m_dataTransferException = null;
        } catch (Exception exc) {
            CLog.L.log(CLog.LL_INF, "Error occurred when communicating to server", exc);
            m_response = null;
            m_dataTransferException = new DataTransferException(exc);
        }
    }

    /**
     * this is to execute posts on the embedded tomcat instance. Does not
     * include the retries of post as the other calls do!
     * 
     * @param urlString
     * @param paramNames
     * @param paramValues
     */
    public static void postEmbeddedURL(String urlString, List<String> paramNames, List<String> paramValues) {
        // Static and independent of any instance; passes an empty header map and drops the
        // returned text.
        EmbeddedTomcatFactory.getEmbeddedTomcat().readStringFromURL(urlString, paramNames, paramValues, new HashMap<String, String>());
    }

    public void readBytesFromURL(String urlString) {
        readBytesFromURL(urlString, null);
    }

    /**
     * Set by interrupt and checked before each read in the streaming readBytesFromURL. That method
     * resets the flag at its start, so only an interrupt during its read loop takes effect.
     */
    boolean m_interrupt = false;

    public void interrupt() {
        CLog.L.log(CLog.LL_INF, "Setting interrupt to true");
        m_interrupt = true;
    }

    public void readBytesFromURL(String urlString, String httpHeaderParamsCSV) {
        // The cast picks the listener overload; an uncast null would match the three-String
        // overload as well, and the call would not compile.
        readBytesFromURL(urlString, httpHeaderParamsCSV, (IResponseListener) null);
    }

    /**
     * Stores the whole body in m_responseBytes. The embedded and mini paths return the server
     * bytes directly without resetting m_dataTransferException; the HTTP and replay paths stream
     * into a byte array through the five-argument overload. Any Throwable leaves the bytes null
     * and stores the exception.
     */
    public void readBytesFromURL(String urlString, String httpHeaderParamsCSV, IResponseListener listener) {
        try {
            if (urlString.startsWith("embedded://")) {
                CLog.L.log(CLog.LL_INF, "readBytesFromURL: " + urlString);
                byte[] bytes = EmbeddedTomcatFactory.getEmbeddedTomcat().readBytesFromURL(urlString);
                m_responseBytes = bytes;
                return;
            }
            if (urlString.startsWith("mini://")) {
                byte[] bytes = getMiniServerInstance().processRequest(urlString);
                m_responseBytes = bytes;
                return;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            readBytesFromURL(urlString, bos, null, httpHeaderParamsCSV, listener);
            m_dataTransferException = null;
            m_responseBytes = bos.toByteArray();
            // At debug level the URL and the body as hex are logged between fixed marker strings,
            // so both can be cut out of the log.
            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                CLog.L.log(CLog.LL_DBG, "\nREADBYTESFROMURLBEGINURL" + urlString + "READBYTESFROMURLENDURL");
                String content = ValueManager.encodeHexString(m_responseBytes);
                CLog.L.log(CLog.LL_DBG, "\nREADBYTESFROMURLBEGINCONTENT" + content + "READBYTESFROMURLENDCONTENT");
            }
        } catch (Throwable exc) {
            CLog.L.log(CLog.LL_INF, "Error occurred when communicating to server: " + urlString + ". " + exc.toString());
            // The stack trace is logged at debug level, and always for embedded URLs.
            if (CLog.L.isLoggable(CLog.LL_DBG) || (urlString != null && urlString.startsWith("embedded://"))) {
                CLog.L.log(CLog.LL_WAR, "Stacktrace is:", exc);
            }
            // update the response
            m_responseBytes = null;
            m_dataTransferException = new DataTransferException(exc);
        }
    }

    /**
     * Posts the given string as UTF-8 and collects the raw reply in m_responseBytes. Unlike the
     * other overloads, it neither rewrites the URL through isolateUrlAndPostString nor asks for or
     * unpacks gzip, and it sets only m_endTime.
     */
    public void readBytesFromURL(String urlString, String postString, String httpHeaderParamsCSV) {
        try {
            CLog.L.log(CLog.LL_INF, "Calling url via http-post: " + urlString);
            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                CLog.L.log(CLog.LL_DBG, "\n---------- post data:\n" + postString + "\n----------");
            }

            IHttpCommunicator comm = HttpCommunicatorFactory.createCommunicator();
            comm.setURL(urlString);
            comm.open();
            manageConnectionSettings(comm);
            // The decoded list holds name and value pairs: a list A,1,B,2 sets header A to 1 and
            // header B to 2. With an odd count, the last name has no value and is skipped.
            if (httpHeaderParamsCSV != null) {
                String[] params = ValueManager.decodeCSV(httpHeaderParamsCSV);
                for (int i = 1; i < params.length; i += 2) {
                    String paramName = params[i - 1];
                    String paramValue = params[i];
                    comm.setRequestProperty(paramName, paramValue);
                }
            }
            comm.prepareForSend();
            comm.setOutputStreamCallback(new PostStringOutputStreamCallback(postString));

            CLog.L.log(CLog.LL_INF, "URL is called, now processing data response");

            StringBuffer executedUrl = new StringBuffer();
            InputStream in = comm.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads in 1000-byte portions: a full portion is written whole, a shorter one only up
            // to n, and -1 ends the loop. A read of 0 writes nothing and reads again.
            for (;;) {
                int maxn = 1000;
                byte[] portion = new byte[maxn];
                int n = in.read(portion);
                if (n == maxn) {
                    bos.write(portion);
                } else {
                    if (n < 0) {
                        break;
                    }
                    bos.write(portion, 0, n);
                }
            }
            in.close();
            m_responseBytes = bos.toByteArray();
            m_dataTransferException = null;

            CLog.L.log(CLog.LL_DBG, "Calling url via http-post is finished. Number of bytes received: " + m_responseBytes.length);

            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                CLog.L.log(CLog.LL_INF, "\n---------- response:\n" + m_response + "\n----------");
            }
            m_endTime = new java.util.Date();

        } catch (Throwable exc) {
            CLog.L.log(CLog.LL_INF, "Error occurred when communicating to server: " + urlString);
            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                CLog.L.log(CLog.LL_WAR, "Stacktrace is:", exc);
            }
            // update the response
            m_responseBytes = null;
            m_dataTransferException = new DataTransferException(exc);
        }
    }

    /**
     * Streams the body into os, reporting progress to the message output and each portion to the
     * listener. On the HTTP path it closes both os and the input at the end; the replay, embedded
     * and mini paths write their bytes in one go and leave os open. Errors reach the caller, and
     * those from the read loop are wrapped in a new Exception.
     */
    public void readBytesFromURL(String urlString, OutputStream os, IMessageOutput messageOutput, String httpHeaderParamsCSV, IResponseListener responseListener) throws Exception {
        // clear the interrupt
        m_interrupt = false;

        // handle replay
        if (urlString.startsWith("replay://")) {
            byte[] bytes = CCStaticContext.getInstance().getPageReplayByteContent(urlString);
            os.write(bytes);
            return;
        }
        if (urlString.startsWith("embedded://")) {
            byte[] bytes = EmbeddedTomcatFactory.getEmbeddedTomcat().readBytesFromURL(urlString);
            os.write(bytes);
            return;
        }
        if (urlString.startsWith("mini://")) {
            byte[] bytes = getMiniServerInstance().processRequest(urlString);
            os.write(bytes);
            return;
        }
        LocalClientConfiguration.initProxy();
        String[] urlAndPostString = isolateUrlAndPostString(urlString, null);
        urlString = urlAndPostString[0];
        String postString = urlAndPostString[1];

        CLog.L.log(CLog.LL_INF, "Reading remote file " + urlString);
        IHttpCommunicator comm = HttpCommunicatorFactory.createCommunicator();
        comm.setURL(urlString);
        comm.open();
        manageConnectionSettings(comm);
        if (httpHeaderParamsCSV != null) {
            String[] params = ValueManager.decodeCSV(httpHeaderParamsCSV);
            for (int i = 1; i < params.length; i += 2) {
                String paramName = params[i - 1];
                String paramValue = params[i];
                comm.setRequestProperty(paramName, paramValue);
            }
        }
        comm.setRequestProperty("Accept-Encoding", "gzip");
        comm.prepareForSend();
        if (postString != null) {
            comm.setOutputStreamCallback(new PostStringOutputStreamCallback(postString));
        }
        InputStream in = comm.getInputStream();
        // The maximum is set only for a positive Content-Length; an absent or unreadable header
        // decodes to the default -1 and leaves the maximum as it was.
        if (messageOutput instanceof IMessageOutputWithProgress) {
            long contentLength = ValueManager.decodeLong(comm.getHeaderField("Content-Length"), -1L);
            if (contentLength > 0) {
                ((IMessageOutputWithProgress) messageOutput).setMaxProgress(contentLength);
            }
        }

        String contentEncoding = comm.getHeaderField("Content-Encoding");
        boolean isGZipped = "gzip".equalsIgnoreCase(contentEncoding);
        if (isGZipped) {
            in = new GZIPInputStream(in);
        }
        try {
            int count = 0;
            int nofBytes = 0;
            java.text.NumberFormat nf = NumberFormat.getIntegerInstance();

            for (;;) {
                // Checked before every read, so an interrupt from another thread ends the loop at
                // the latest after one more portion, with an Interrupted exception.
                if (m_interrupt) {
                    CLog.L.log(CLog.LL_INF, "Interrupt was triggered, now throwing exception");
                    throw new Exception("Interrupted");
                }

                int maxn = 1000;
                byte[] portion = new byte[maxn];
                int n = in.read(portion);
                if (n == maxn) {
                    os.write(portion);
                } else {
                    if (n < 0) {
                        break;
                    }
                    os.write(portion, 0, n);
                }
                // The listener gets a newly allocated array for each read, so it may keep it; only
                // the first n entries are valid, and n can be 0.
                if (responseListener != null) {
                    responseListener.reactOnDataReceived(portion, n);
                }

                nofBytes += n;
                count++;
                if (messageOutput != null) {
                    // The progress text counts thousands of bytes, rounded down and grouped by the
                    // default locale: after 1234567 bytes an English locale shows 1,234, followed
                    // by the fixed text of the message.
                    String nofBytesStr = nf.format(nofBytes / 1000);
                    messageOutput.outputMessage(nofBytesStr + "${contentsize} kBytes", false);
                    if (messageOutput instanceof IMessageOutputWithProgress) {
                        ((IMessageOutputWithProgress) messageOutput).setCurrentProgress(nofBytes);
                    }
                }
            }
            // After the last portion the progress is set to Integer.MAX_VALUE, which lies beyond
            // any maximum taken from Content-Length.
            if (messageOutput instanceof IMessageOutputWithProgress) {
                ((IMessageOutputWithProgress) messageOutput).setCurrentProgress(Integer.MAX_VALUE);
            }

        } catch (Throwable exc) {
            CLog.L.log(CLog.LL_INF, "Exception occurred: " + exc.toString());
            throw new Exception(exc);
        } finally {
            try {
                os.close();
            } catch (Throwable t) {
            }
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }

    private String[] isolateUrlAndPostString(String urlString, String postString) {
        /**
         * isolate url and post string
         */
        boolean forcePost = false;
        for (String extension : FORCEPOST_EXTENSIONS) {
            if (urlString.contains(extension)) {
                forcePost = true;
                break;
            }
        }
        if (forcePost) {
            int index = urlString.indexOf('?');
            if (index >= 0) {
                if (postString == null) {
                    postString = "";
                } else {
                    postString += "&";
                }
                postString += urlString.substring(index + 1);
                urlString = urlString.substring(0, index);
            }

            if (m_ccSessionCheckId != null) {
                if (postString == null) {
                    postString = "";
                } else {
                    postString += "&";
                }
                postString += "ccsessioncheckid=" + m_ccSessionCheckId;
            }
            urlString = removePort80FromURL(urlString);
        }
        return new String[] { urlString, postString };
    }

    public class ConnectionInfo {
        IHttpCommunicator i_communicator;

        OutputStreamWriter i_outputStreamWriter;

        public IHttpCommunicator getCommunicator() {
            return i_communicator;
        }

        public OutputStreamWriter getOutputStreamWriter() {
            return i_outputStreamWriter;
        }
    }

    /**
     * Sends a body produced by the given callback, prefixed with any query moved out of a
     * forced-post URL. The response stream is opened but not read, and failures are only logged,
     * leaving the result fields as they were.
     */
    public void openOutputStreamWriterToURL(String urlString, boolean withChunk, ExtOutputStreamCallback streamCallback) {
        try {
            String[] urlAndPostString = isolateUrlAndPostString(urlString, null);
            urlString = urlAndPostString[0];
            String postString = urlAndPostString[1];

            IHttpCommunicator comm = HttpCommunicatorFactory.createCommunicator();
            comm.setURL(urlString);
            comm.open();
            manageConnectionSettings(comm);
            if (withChunk) {
                comm.setChunkedStreamingMode(10000);
            }
            comm.prepareForSend();

            if (postString != null) {
                // The trailing ampersand joins the prefix to the first parameter the callback
                // writes.
                streamCallback.setPrefix(postString.toString() + "&");
            }
            comm.setOutputStreamCallback(streamCallback);

            InputStream in = comm.getInputStream();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Could not open output stream connection to URL: " + urlString, t);
        }
    }

    /**
     * Performs one request for m_requestParams and leaves the outcome in m_response or
     * m_dataTransferException. Header attributes are built first and then handed to the replay,
     * embedded or mini server or sent over HTTP. Failures end in buildErrorResponse, which can
     * call transferXML again for a server-rendered error screen, and plain connection failures
     * call transferXML again themselves as reconnects with the same request id.
     */
    void transferXML(final String clientId, CCDimension browserDim, Object referenceComponent, String originalURL,
            ICommHttpRequestContext requestContext) {
        // initialize the flag telling if the last response was produced because of an error on client side
        CCStaticContext.getInstance().setLastResponeWasClientErrorResponse(false);

        IHttpCommunicator comm = null;
        try {
            // Counts every entry, so the reconnect check below sees 1 on the first call, 2 on the
            // first reconnect, and so on.
            m_transferXMLCallCounter++;

            String nextresponse;
            String nextPostString;

            // this is a test situation simulation a client side error
            if (s_nextDataTransferShowsErrorScreen) {
                // The flag is reset before throwing; otherwise every later transfer would fail as
                // well.
                s_nextDataTransferShowsErrorScreen = false;
                throw new FileNotFoundException();
            }

            // setup the header properties

            Map<String, String> headerAttributes = new HashMap<String, String>();
            // Configured attributes go in first, so the fixed daltenia headers put afterwards win
            // on equal names.
            Map<String, String> configuredAttributes = LocalClientConfiguration.getHttpHeaderAttributes();
            for (String name : configuredAttributes.keySet()) {
                String value = configuredAttributes.get(name);
                headerAttributes.put(name, value);
            }
            // Without a browser dimension, as in the error-screen request from buildErrorResponse,
            // the size headers are left out.
            if (browserDim != null) {
                headerAttributes.put("daltenia-width", "" + Scale.calculateSize(browserDim.width));
                headerAttributes.put("daltenia-height", "" + Scale.calculateScaledSize(browserDim.height));
            }
            // In the HTTP path this header is applied after manageConnectionSettings and so
            // replaces m_contentType there.
            headerAttributes.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            headerAttributes.put("daltenia-language", Locale.getDefault().getLanguage());
            headerAttributes.put("daltenia-country", Locale.getDefault().getCountry());
            headerAttributes.put("daltenia-orientation", CCStaticContext.getInstance().getComponentOrientationAsString());
            headerAttributes.put("daltenia-scale", CCStaticContext.getInstance().getScaleAsString());
            if (ValueManager.getDefaultFontFamily() != null) {
                headerAttributes.put("daltenia-font", ValueManager.getDefaultFontFamily());
            }

            headerAttributes.put("daltenia-timezone", TimeZone.getDefault().getID());
            headerAttributes.put("daltenia-client", CCStaticContext.getInstance().getClientType());
            headerAttributes.put("daltenia-clientjavatype", CCStaticContext.getInstance().getClientJavaType());
            headerAttributes.put("daltenia-ip", s_clientIpAddress);
            headerAttributes.put("daltenia-hostname", s_clientHostName);
            headerAttributes.put("daltenia-id", CCStaticContext.getInstance().getClientId());
            headerAttributes.put("daltenia-instanceid", s_instanceId);
            // The same id is sent on every reconnect of this instance, since only
            // buildErrorResponse generates a new one.
            headerAttributes.put("daltenia-requestid", "" + m_requestId);

            // Performance data is sent only when CCStaticContext returns some.
            String cpd = CCStaticContext.getInstance().peekClientPerformanceData();
            if (cpd != null) {
                headerAttributes.put("daltenia-performanceData", cpd);
            }

            // Each system property is read in its own try, so a SecurityException on one does not
            // drop the others.
            try {
                headerAttributes.put("daltenia-osname", System.getProperty("os.name"));
            } catch (Throwable t) {
            }

            try {
                headerAttributes.put("daltenia-osarch", System.getProperty("os.arch"));
            } catch (Throwable t) {
            }
            String osUserName = null;
            try {
                osUserName = System.getProperty("user.name");
            } catch (Throwable t) {
            }
            if (osUserName != null) {
                headerAttributes.put("daltenia-username", osUserName);
            }
            if (originalURL != null) {
                headerAttributes.put("daltenia-originalurl", originalURL);
            }

            // Replay builds the post string only for logging; the request params are cleared
            // afterwards, as in the real HTTP path.
            if (m_requestParams.getUrl().startsWith("replay://")) {
                /**
                 * protocol beeing exact to what we also find during http transfer
                 */
                nextPostString = buildPostString(clientId);
                m_requestParams.clearParams();
                CLog.L.log(CLog.LL_INF, "\n---------- request that should be sent:\n" + m_requestParams.getUrl() + "\n" + nextPostString
                        + "\n---------- request finished");
                // The recorded response for this URL replaces a server call; start and end times
                // are not updated on this path.
                nextresponse = CCStaticContext.getInstance().getPageReplayNextResponse(m_requestParams.getUrl());
                if (CLog.L.isLoggable(CLog.LL_DBG)) {
                    CLog.L.log(CLog.LL_INF, "\n---------- XML that was transferred from log file is:\n" + nextresponse + "\n---------- XML finished");

                }
                m_response = updateInputElementIfSlashWasRemovedByProxy(nextresponse);
                m_dataTransferException = null;
                return;
            } else if (m_requestParams.getUrl().startsWith("embedded://")) {
                m_startTime = new java.util.Date();
                try {
                    if (CLog.L.isLoggable(CLog.LL_DBG)) {
                        CLog.L.log(CLog.LL_INF, "\n---------- request that is passed:\n" + m_requestParams.getUrl() + "\n---------- request finished");
                    }
                    String urlString = m_requestParams.getUrl();
                    addSubpageIdAndClientIdParams(clientId);

                    // The embedded server receives the parameter object and header map directly. A
                    // body ending in ERR:ClientToBeReloaded becomes
                    // ReloadOfClientRequiredException(false), which the catch below hands to
                    // buildErrorResponse.
                    m_response = EmbeddedTomcatFactory.getEmbeddedTomcat().readStringFromURL(urlString, m_requestParams, headerAttributes);
                    if (m_response != null && m_response.endsWith("ERR:ClientToBeReloaded")) {
                        throw new ReloadOfClientRequiredException(false);
                    }
                    m_endTime = new java.util.Date();
                } catch (Throwable t) {
                    // Any failure here, including that reload exception, becomes an error response
                    // without the reconnect logic of the HTTP path.
                    m_endTime = new java.util.Date();
                    buildErrorResponse(null, t, referenceComponent, requestContext, false);
                }
                return;
            } else if (m_requestParams.getUrl().startsWith("mini://")) {
                m_startTime = new java.util.Date();
                try {
                    if (CLog.L.isLoggable(CLog.LL_DBG)) {
                        CLog.L.log(CLog.LL_INF, "\n---------- request that is passed:\n" + m_requestParams.getUrl() + "\n---------- request finished");
                    }
                    String urlString = m_requestParams.getUrl();
                    MiniHttpServletRequest request = getMiniServerInstance().createRequest(urlString);

                    // pass header attributes
                    for (String key : headerAttributes.keySet()) {
                        String value = headerAttributes.get(key);
                        // Headers with null values are skipped, and so are parameters with a null
                        // name or value below.
                        if (value != null) {
                            request.setHeader(key, value);
                        }
                    }

                    // pass parameters
                    addSubpageIdAndClientIdParams(clientId);
                    for (String paramName : m_requestParams.getParamNames()) {
                        if (paramName == null) {
                            continue;
                        }
                        String paramValue = m_requestParams.getParam(paramName);
                        if (paramValue == null) {
                            continue;
                        }
                        request.getCCParameters().put(paramName, paramValue);
                    }

                    // The page is processed with the request context's URL, not the request URL,
                    // so requestContext must be non-null here; otherwise the resulting exception
                    // is turned into an error response.
                    m_response = getMiniServerInstance().processPageRequest(requestContext.getUrl(), request);
                    if (m_response != null && m_response.endsWith("ERR:ClientToBeReloaded")) {
                        throw new ReloadOfClientRequiredException(false);
                    }

                    m_endTime = new java.util.Date();
                } catch (Throwable t) {
                    m_endTime = new java.util.Date();
                    buildErrorResponse(null, t, referenceComponent, requestContext, false);
                }
                return;
            }

            LocalClientConfiguration.initProxy();

            m_startTime = new java.util.Date();

            CLog.L.log(CLog.LL_INF, "transfer of XML started, assembling request");

            /**
             * check if an explicit setting with respect to cookie handling has
             * to be done
             */
            if (s_sendCookies == false) {
                try {
                    // setDefault replaces the process-wide handler, so every later URL connection
                    // in the JVM stops accepting cookies, not only those made here.
                    CookieHandler.setDefault(s_noCookiesManager);
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_WAR, "Problems when setting cookie handler!");
                }
            }

            /**
             * pure url without any parameter or so
             */
            String urlString = m_requestParams.getUrl();
            // Drops a :-1 port and the scheme's default port before the URL is used.
            urlString = removePort80FromURL(urlString);

            // setup the http connection
            comm = HttpCommunicatorFactory.createCommunicator();
            comm.setURL(urlString);
            comm.open();
            // Connection settings come before the header loop, so the headers below override any
            // property both set, such as Content-Type.
            manageConnectionSettings(comm);
            /**
             * technical parameters to request
             */

            for (String key : headerAttributes.keySet()) {
                String value = headerAttributes.get(key);
                if (value != null) {
                    comm.setRequestProperty(key, value);
                }
            }
            // The gzip request is matched by the unpacking below, which happens only when the
            // server answers with Content-Encoding gzip.
            comm.setRequestProperty("Accept-Encoding", "gzip");
            CLog.L.log(CLog.LL_INF, "The requestid is: " + m_requestId);

            comm.prepareForSend();

            /**
             * create post parameters
             */
            final String postString = buildPostString(clientId);

            // At debug level the post string is logged unless it contains BLOCKLOGGING anywhere,
            // in which case a placeholder is logged instead; at info level only the URL is logged.
            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                String loggedPostString = postString;
                if (loggedPostString != null && loggedPostString.contains(BLOCKLOGGING)) {
                    loggedPostString = "***** logging of content was blocked *****";
                }
                CLog.L.log(CLog.LL_INF, "\n---------- request that is transferred to the server:\n" + urlString + "\n" + loggedPostString
                        + "\n---------- request finished");
            }
            if (CLog.L.isLoggable(CLog.LL_INF)) {
                CLog.L.log(CLog.LL_INF, "\n---------- request that is transferred to the server:\n" + urlString + "\n---------- request finished");
            }

            /**
             * let's set the outputStream callback for our post string
             */
            comm.setOutputStreamCallback(new PostStringOutputStreamCallback(postString));

            CLog.L.log(CLog.LL_INF, CLog.stamp() + "transfer of XML started, receiving response");

            List vGetFileNames = new ArrayList(); // <String>

            InputStream in = comm.getInputStream();
            String contentEncoding = comm.getHeaderField("Content-Encoding");
            // Read from the response headers before the body; stays null when the server does not
            // send it.
            m_responseCCSessionCheckId = comm.getHeaderField("ccsessioncheckid");
            boolean isGZipped = "gzip".equalsIgnoreCase(contentEncoding);
            if (isGZipped) {
                in = new GZIPInputStream(in);
            }

            // Read contents including binary data.

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Same 1000-byte portion loop as in readBytesFromURL. The whole body is collected
            // before decoding, so a multi-byte UTF-8 character split across portions still decodes
            // correctly.
            for (;;) {
                int maxn = 1000;
                byte[] portion = new byte[maxn];
                int n = in.read(portion);
                if (n == maxn) {
                    bos.write(portion);
                } else {
                    if (n < 0) {
                        break;
                    }
                    bos.write(portion, 0, n);
                }
            }
            in.close();
            byte[] responseBytes = bos.toByteArray();

            // the response was received, so the params are not needed for a reconnect anymore
            m_requestParams.clearParams();

            // now convert the stuff
            m_response = new String(responseBytes, "UTF-8");

            // A non-null daltenia-override header replaces the body that was read, so the body is
            // consumed but ignored.
            String s = comm.getHeaderField("daltenia-override");
            if (s != null) {
                CLog.L.log(CLog.LL_INF, "Content was overridden via daltenia-override: " + s);
                m_response = s;
            }

            // Only the exact value true counts. The body is discarded and a reload exception built
            // with true is raised, while the 500 path below builds it with false.
            String dalteniaReload = comm.getHeaderField("daltenia-reload");
            if ("true".equals(dalteniaReload)) {
                CLog.L.log(CLog.LL_INF, "Server returned daltenia-reload = true");
                CLog.L.log(CLog.LL_INF, "Reload of client to be executed!");
                m_response = "";
                throw new ReloadOfClientRequiredException(true);
            }

            // check if the response indicates the timeout of the session
            if (m_response != null && m_response.startsWith("CCSESSIONTIMEOUT")) {
                // Checked on the raw text before the proxy repair, so any body that starts with
                // CCSESSIONTIMEOUT is treated as an expired server session.
                throw new SessionTimeoutException();
            }

            m_response = updateInputElementIfSlashWasRemovedByProxy(m_response);
            m_dataTransferException = null;
            // An empty body after all checks counts as a server-side failure; the Error is caught
            // by the Throwable clause below and turned into an error response, even though
            // m_dataTransferException was cleared just before.
            if (m_response.length() == 0) {
                throw new Error("\n\n\nAn error occurred on server side. Please check the server log for more details.\n\n\n");
            }

            CLog.L.log(CLog.LL_INF, CLog.stamp() + "transfer of XML finished");
            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                // The logged XML has the text attributes that follow BLOCKLOGGING blanked;
                // m_response itself is unchanged.
                CLog.L.log(CLog.LL_INF, "\n---------- XML that was transferred from server is:\n" + updateResponseForLogging(m_response) + "\n---------- XML finished");
            }

            m_endTime = new java.util.Date();
        } catch (SessionTimeoutException sexc) {
            CLog.L.log(CLog.LL_INF, "Exception occurred during data transfer", sexc);
            m_endTime = new java.util.Date();
            // we have a session timeout -> let's check if we have to communicate the error on client side
            if (LocalClientConfiguration.getErrorscreentimeout() != null) {
                // yes -> this is handled on async level. No more communication to here to show the error screen!!!
                throw new SessionTimeoutError();
            } else {
                // no -> build the default screen communication
                String errorText = "The session you worked in was not available anymore on server side.\nAddress: " + m_requestParams.getUrl();
                buildErrorResponse(errorText, sexc, referenceComponent, requestContext, false);
                // handle a possible automatic reload (which is executed after 5 sec)
                if (CCStaticContext.getInstance().checkIfToReloadOnSessionTimeout()) {
                    // The 5000 ms sleep inside the runnable delays the reload and blocks whichever
                    // thread runs it.
                    CCStaticContext.getInstance().invokeMuchLater(new Runnable() {
                        public void run() {
                            try {
                                Thread.currentThread().sleep(5000);
                            } catch (Throwable t) {

                            }
                            requestContext.reloadCurrentURL();
                        }
                    });
                }

            }
        } catch (IOException cexc) {
            CLog.L.log(CLog.LL_INF, "Exception occurred during data transfer", cexc);
            m_endTime = new java.util.Date();
            // FileNotFoundException, which the test switch above also throws, maps to the
            // page-not-available screen without retries.
            if (cexc instanceof FileNotFoundException) {
                String errorText = "Problems when loading the page. The page is not available on server side.\nAddress: " + m_requestParams.getUrl();
                buildErrorResponse(errorText, cexc, referenceComponent, requestContext, false);
            } else {
                // True when the exception text contains one of the configured session-keeping
                // texts. It then keeps the server session from being closed and is passed to
                // buildErrorResponse, where it forces a locally built error screen.
                boolean reconnectPossible = ValueManager.checkIfTextContainsOneOfTheStrings(cexc.toString(), LocalClientConfiguration
                        .getErrorTextsKeepingServerSession());
                // authentication failed -> no new try must be made!
                if (cexc.toString().contains("Authentication failure")) {
                    if (reconnectPossible) {
                        CCStaticContext.getInstance().blockClosingOfServerSession();
                    }
                    buildErrorResponse("Authentication failure:\r\nAddress: " + m_requestParams.getUrl(), cexc, referenceComponent, requestContext,
                            reconnectPossible);
                } else if (cexc.toString().contains("500")) {
              // Any exception text containing 500 lands here. A daltenia-reload header of true
              // swaps the exception for a reload request, which buildErrorResponse turns into a
              // reload only if its first branch does not apply.
              Throwable tt = cexc;
              if (comm != null){
                String dalteniaReload = comm.getHeaderField("daltenia-reload");
                if ("true".equals(dalteniaReload)) {
                  CLog.L.log(CLog.LL_INF, "Server returned daltenia-reload = true");
                  CLog.L.log(CLog.LL_INF, "Reload of client to be executed!");
                  m_response = "";
                  tt = new ReloadOfClientRequiredException(false);
                }
              }
              // 500 indicates an error in server side processing -> no reconnect possible! Except session handling might
              // be adjusted by corresponding "keep session patterns"
              if (reconnectPossible) {
                  CCStaticContext.getInstance().blockClosingOfServerSession();
              }
              buildErrorResponse(null, tt, referenceComponent, requestContext, reconnectPossible);
            } else {
                    // With s_numberOfReconnects at 1, the first call (counter 1) retries and the
                    // retry (counter 2) falls through to the popup or the error. Each retry
                    // re-enters transferXML and rebuilds the post string from the parameters,
                    // which were kept because no response was read.
                    if (m_transferXMLCallCounter < 1 + s_numberOfReconnects) {
                        CLog.L.log(CLog.LL_WAR, "Connection Exception occurred: " + cexc.toString());
                        CLog.L.log(CLog.LL_WAR, "Executing next request with same request id to server, this is a re-connect");
                        // wait longer the more reconnects were already made
                        if (m_transferXMLCallCounter > 15) {
                            try {
                                Thread.currentThread().sleep(5000);
                            } catch (Exception exc) {

                            }
                        } else if (m_transferXMLCallCounter > 4) {
                            try {
                                Thread.currentThread().sleep(2000);
                            } catch (Exception exc) {

                            }
                        }
                        transferXML(clientId, browserDim, referenceComponent, originalURL, requestContext);
                    } else {
                        // The user is asked only when a reference component exists for the popup;
                        // otherwise the error response is built at once.
                        if (referenceComponent != null && s_reconnectpopup == true) {
                            CLog.L.log(CLog.LL_WAR, "Connection Exception occurred: " + cexc.toString());
                            CLog.L.log(CLog.LL_WAR, "Checking with user if to retry...");
                            String message = s_reconnectmessage;
                            if (message == null || message.trim().length() == 0) {
                                message = ClientLiterals.getLit("datatransfer_reconnect");
                            }
                            boolean continueReconnect = confirmMessageInPopup(message, referenceComponent);
                            if (continueReconnect == true) {
                                // The next entry increments the counter to 2, so the user's retry
                                // gets one automatic reconnect fewer than a first call: none with
                                // the default of 1.
                                m_transferXMLCallCounter = 1;
                                CLog.L.log(CLog.LL_WAR, "User decided to retry...");
                                CLog.L.log(CLog.LL_WAR, "Executing next request with same request id to server, this is a re-connect");
                                transferXML(clientId, browserDim, referenceComponent, originalURL, requestContext);
                                // Returning right after the nested call keeps the error response
                                // below from overwriting the retry's result.
                                return;
                            }
                        }

                        // Reached when the popup is disabled, there is no component, or the user
                        // declines; a reconnect-possible failure keeps the server session open and
                        // gets the locally built error screen.
                        if (reconnectPossible) {
                            CCStaticContext.getInstance().blockClosingOfServerSession();
                        }
                        buildErrorResponse("No connection to the server. Please check connection parameters:\r\nAddress: " + m_requestParams.getUrl(), cexc,
                                referenceComponent, requestContext, reconnectPossible);
                    }
                }
            }
        } catch (Throwable t) {
            // Catches everything else, including the Error thrown for an empty body, the reload
            // exception from the header check, and anything thrown while building the request.
            CLog.L.log(CLog.LL_INF, "Exception occurred during data transfer", t);
            m_endTime = new java.util.Date();

            // before we close the server session we have to check if this is requested by any kind of "configuration"
            boolean reconnectPossible = ValueManager.checkIfTextContainsOneOfTheStrings(t.toString(), LocalClientConfiguration
                    .getErrorTextsKeepingServerSession());
            Throwable tt = t;

            // A reload header on the failed connection replaces the actual failure with a reload
            // request.
            if (comm != null){
              String dalteniaReload = comm.getHeaderField("daltenia-reload");
              if ("true".equals(dalteniaReload)) {
                CLog.L.log(CLog.LL_INF, "Server returned daltenia-reload = true");
                CLog.L.log(CLog.LL_INF, "Reload of client to be executed!");
                m_response = "";
                tt = new ReloadOfClientRequiredException(true);
              }
            }
            
            if (reconnectPossible) {
                CCStaticContext.getInstance().blockClosingOfServerSession();
            }
            buildErrorResponse(null, tt, referenceComponent, requestContext, reconnectPossible);
        }
    }

    /**
     * Walks input elements from the start and inserts a slash before the closing > of each one
     * that has none, so <input a="1"> becomes <input a="1"/>. The walk ends at the first input
     * element that already closes with />, or when no further <input or > is found. A null
     * response is returned as null, and any exception returns the text as edited so far.
     */
    private String updateInputElementIfSlashWasRemovedByProxy(String response) {
        if (s_transferxmlinputupdate == false) {
            return response;
        }
        // a proxy may remove the "/" closing an input element - it is added again here
        try {
            int currentIndex = 0;
            for (;;) {
                // navigate to next input element
                int inputIndex = response.indexOf("<input", currentIndex);
                if (inputIndex < 0) {
                    break;
                }
                // navigate to next ">" that closes the input element
                int gtIndex = response.indexOf('>', inputIndex + 1);
                if (gtIndex < 0) {
                    break;
                }
                // element already ended by "/>" -> nothing to update
                int cBeforeGT = response.charAt(gtIndex - 1);
                if (cBeforeGT == '/') {
                    break;
                }
                CLog.L.log(CLog.LL_INF, "Need to apply \"SonderLocke Proxy\" in order to provide properly formed XML");
                response = response.substring(0, gtIndex) + "/" + response.substring(gtIndex);
                // Resuming after the inserted slash keeps the same element from being matched
                // again.
                currentIndex = gtIndex + 1;
            }
            return response;
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Error occurred when applying \"SonderLocke Proxy\": " + t.toString());
            return response;
        }
    }

    /**
     * For the embedded and the in-process server the sub page id and client id are added as
     * normal params instead of being encoded into a post string.
     */
    private void addSubpageIdAndClientIdParams(String clientId) {
        // The entries are added to the shared request parameters and stay in that object after the
        // call.
        m_requestParams.addParam("cc_subpageId", "" + m_requestParams.getSubpageId());
        if (clientId != null) {
            m_requestParams.addParam("cc_clientId", clientId);
        }
    }

    /**
     * Form-encodes all request parameters in order and appends the fixed ones: cc_subpageId
     * always, and cc_clientId, ccsessioncheckid and cc_nagleresponsesize when set. Example: a="x
     * y" and b=null with sub page 3 and client C give a=x+y&b=<null
     * marker>&cc_subpageId=3&cc_clientId=C. Any failure becomes an Error.
     */
    private String buildPostString(String clientId) {
        try {
            // prepare the post parameters

            List buffer = new ArrayList(); // <String>
            List paramNames = m_requestParams.getParamNames();
            for (int i = 0; i < paramNames.size(); i++) {
                String value = m_requestParams.getParam((String) paramNames.get(i));
                if (value == null) {
                    // Null values are sent as a fixed marker literal instead of being dropped, so
                    // the parameter name still appears in the body.
                    value = "ccnulllluncc";
                }
                if (i != 0) {
                    buffer.add("&");
                }
                buffer.add(URLEncoder.encode((String) paramNames.get(i), "UTF-8"));
                buffer.add("=");
                /*
                 * for long strings that are hex byte strings the URL encoder is
                 * not needed - it only leads to high cpu load
                 */
                if (value.length() < 1000000) {
                    // Values of a million characters or more are checked for hex digits and passed
                    // unencoded if they contain nothing else, which is valid in a form body
                    // because hex digits need no escaping; shorter values are always encoded.
                    buffer.add(URLEncoder.encode(value, "UTF-8"));
                } else {
                    String encodedValue = null;
                    if (checkIfStringIsHexByteString(value) == false) {
                        encodedValue = URLEncoder.encode(value, "UTF-8");
                    } else {
                        encodedValue = value;
                    }
                    buffer.add(encodedValue);
                }

            }

            // these parameters shall be send across all cases
            if (buffer.size() != 0) {
                buffer.add("&");
            }
            buffer.add("cc_subpageId=" + m_requestParams.getSubpageId());
            if (clientId != null) {
                // Client id and session check id are appended without URL encoding.
                buffer.add("&cc_clientId=" + clientId);
            }
            if (m_ccSessionCheckId != null) {
                buffer.add("&ccsessioncheckid=" + m_ccSessionCheckId);
            }

            // pass the configured nagle response size
            if (LocalClientConfiguration.s_nagleresponsesize > 0) {
                buffer.add("&cc_nagleresponsesize=" + LocalClientConfiguration.s_nagleresponsesize);
            }

            // Parameters are kept here so that a reconnect can serialize them again; transferXML
            // clears them once the response was read.
            return ValueManager.concatenateStrings(buffer, true);
        } catch (Throwable t) {
            throw new Error(t);
        }
    }

    /**
     * Returns true for null and for the empty string; the first character outside 0-9, a-f and A-F
     * returns false.
     */
    private static boolean checkIfStringIsHexByteString(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A') && (c <= 'F')) {
                continue;
            }
            if ((c >= 'a') && (c <= 'f')) {
                continue;
            }
            if ((c >= '0') && (c <= '9')) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns a failure into m_response or m_dataTransferException, after flagging the last response
     * as a client error response and generating a new request id. The first branch builds the
     * error screen locally. It is taken for connection, not-found and unknown-host failures, for
     * timeouts without a timeout screen, for reconnect-possible cases, and for any URL that is the
     * error screen itself or lacks /faces/. This keeps the server-rendered branch from requesting
     * the error screen again for its own failure.
     */
    private void buildErrorResponse(String comment, Throwable exc, Object referenceComponent, ICommHttpRequestContext requestContext, boolean withReconnect) {
        // set the flag telling if the last response was produced because of an error on client side
        CCStaticContext.getInstance().setLastResponeWasClientErrorResponse(true);
        
        CLog.L.log(CLog.LL_INF, "Error occurred when communicating to server", exc);
        m_requestId = generateRequestId();
        if (exc instanceof ConnectException || exc instanceof FileNotFoundException
                || (exc instanceof SessionTimeoutException && LocalClientConfiguration.getErrorscreentimeout() == null)
                || exc instanceof UnknownHostException || m_requestParams.getUrl().contains(LocalClientConfiguration.getErrorscreen())
                || !m_requestParams.getUrl().contains("/faces/")
                || withReconnect) {
            /**
             * here we can create directly the error screen data
             */
            try {
                ILocalErrorScreenProvider lesp = LocalErrorScreenProviderFactory.getInstance();
                if (requestContext != null) {
                    lesp.passUrl(requestContext.getUrl());
                }
                // If the provider fails, the original failure is stored, not the provider's.
                m_response = lesp.getXMLOfErrorScreen(comment, exc);
                m_dataTransferException = null;
            } catch (Throwable t) {
                m_response = null;
                m_dataTransferException = new DataTransferException(exc);
            }
        } else if (exc instanceof ReloadOfClientRequiredException) {
            // Reached only when the first branch does not apply: the response is emptied and the
            // stored exception is flagged as requiring a reload, carrying the exception's
            // keep-session value.
            ReloadOfClientRequiredException re = (ReloadOfClientRequiredException) exc;
            m_response = "";
            m_dataTransferException = new DataTransferException(exc);
            m_dataTransferException.setReloadRequired(true, re.getKeepSession());
        } else {
            /**
             * let the server render the error screen
             */
            String url = m_requestParams.getUrl();
            int index1 = url.indexOf("/faces/");
            int index2 = url.indexOf(";" + CCStaticContext.getInstance().getJsessionidname() + "=");
            String newUrl = url.substring(0, index1) + LocalClientConfiguration.getErrorscreen();
            if (index2 >= 0) {
                newUrl += url.substring(index2);
            }
            // The new parameters carry the failure's class and text. Client id, size and original
            // URL are passed as null, so the nested transferXML sends no cc_clientId or size
            // headers, and it increments the same call counter.
            m_requestParams = new RequestParams(newUrl, 0, null);
            m_requestParams.addParam("cc_initialCall", "true");
            m_requestParams.addParam("cc_clearDump", "true");
            m_requestParams.addParam("cc_clienterrorclass", exc.getClass().getName());
            m_requestParams.addParam("cc_clienterrortext", exc.toString());

            transferXML(null, null, referenceComponent, null, requestContext);
        }
    }

    /**
     * Called once per transfer by CommWorker or communicateToServerSynchronous; listeners run on
     * the calling thread in HashSet order, which is unspecified.
     */
    void transferXMLFinished() {
        for (Iterator iter = m_dataTransferListeners.iterator(); iter.hasNext();) {
            IDataTransferListener dtl = (IDataTransferListener) iter.next();
            dtl.dataTransferEnded();
        }
    }

    private String removePort80FromURL(String url) {
        int minus1Index = url.indexOf(":-1/");
        if (minus1Index > 0) {
            // only remove it from the host part, e.g. behind "http://"
            int slashCounter = 0;
            for (int i = 0; i < minus1Index; i++) {
                char c = url.charAt(i);
                if (c == '/') {
                    slashCounter++;
                }
            }
            if (slashCounter == 2) {
                url = url.substring(0, minus1Index) + url.substring(minus1Index + 3);
            }
        }
        if (url.startsWith("https://")) {
            return url.replace(":443/", "/");
        }
        return url.replace(":80/", "/");
    }

    private boolean confirmMessageInPopup(String text, Object baseComponent) {
        return CCStaticContext.getInstance().confirmMessageInPopup(text, baseComponent);
    }

    /**
     * All the connection handling - timeouts and headers and so on
     * 
     * @param comm
     */

    private void manageConnectionSettings(IHttpCommunicator comm) {
        // set content type
        if (m_contentType != null && m_contentType.length() != 0) {
            comm.setRequestProperty("Content-Type", m_contentType);
        } else {
            comm.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }

        // set connection timeout
        comm.setConnectTimeout(LocalClientConfiguration.s_urlconnectiontimeoutconnect);
        comm.setReadTimeout(LocalClientConfiguration.s_urlconnectiontimeoutread);

        // handle cookies
        if (s_sendCookies == false) {
            // With cookies off, an explicit empty Cookie header is set; with cookies on and
            // nothing to send, no Cookie header is set at all.
            comm.setRequestProperty("Cookie", "");
        } else {
            String cookieString = buildCookieString();
            if (cookieString != null) {
            CLog.L.log(CLog.LL_INF, "Appending Cookie header");
                comm.setRequestProperty("Cookie", cookieString);
            }
        }

        // update authentication
        updateRequestAuthenticationInfo(comm);
    }

    /**
     * The mini server processes requests without any http communication.
     */
    private MiniServer getMiniServerInstance() {
        // The callback is created once per DataTransfer and reused on later calls on the same
        // instance.
        if (m_miniServerCallback == null) {
            m_miniServerCallback = new MiniServerCallBack();
        }
        return MiniServer.getInstance(m_miniServerCallback);
    }

    static Random s_requestIdRandom = new Random();

    static int s_requestIdCounter = 0;

    /**
     * The random part is 1000000 plus a value below 8999999, so it always has seven digits, from
     * 1000000 to 9999998. It is followed by an underscore and a counter shared by all instances,
     * for example 4821337_12.
     */
    private String generateRequestId() {
        s_requestIdCounter++;
        return "" + (1000000 + s_requestIdRandom.nextInt(8999999)) + "_" + s_requestIdCounter;
    }

    /**
     * a technical instance id per client
     */
    static String s_instanceId = "" + System.currentTimeMillis() + "_" + (1000000 + new Random().nextInt(8999999));
    
    /**
     * update response for logging 
     * removes all aspects that lead to not meant to log content
     *
     */
    private String updateResponseForLogging ( String xml)
    {
      // For each BLOCKLOGGING occurrence, the value of the next text="..." attribute after it is
      // emptied, so text="secret" becomes text="". Occurrences with no later text attribute or
      // closing quote are skipped, and any exception returns the text as edited so far.
      try {
        int currentIndex = -1;
        for ( ; ; )
        {
          currentIndex = xml.indexOf(BLOCKLOGGING, currentIndex+1);
          if ( currentIndex < 0 ) break;
          int nextIndexGT = xml.indexOf('>', currentIndex);
          int nextIndexTextBegin = xml.indexOf("text=\"", currentIndex);
          if ( nextIndexTextBegin < 0 ) continue;
          int nextIndexTextend = xml.indexOf("\"", nextIndexTextBegin+7);
          if ( nextIndexTextend < 0 ) continue;
          xml = xml.substring(0, nextIndexTextBegin+6) + xml.substring(nextIndexTextend);
        }
      }
      catch ( Throwable t ) {}
      return xml;
    }
    
    /**
     * update request for basic authentication
     * @param comm
     */
    private void updateRequestAuthenticationInfo ( IHttpCommunicator comm )
    {
      // The header is sent only when both user and password are configured; user:password is
      // Base64-encoded from the string's bytes in the platform default charset.
      if ( LocalClientConfiguration.getAuthenticationUser() != null && LocalClientConfiguration.getAuthenticationPassword() != null )
      {
        String auth = LocalClientConfiguration.getAuthenticationUser() + ":" + LocalClientConfiguration.getAuthenticationPassword();
        String authEncoded = Base64.getEncoder().encodeToString(auth.getBytes());
        comm.setRequestProperty("Authorization", "Basic " + authEncoded );
      }
      
    }
    
    private String buildCookieString()
    {
      // Joins the session id cookie and all configured cookie attributes with semicolons, skipping
      // null values. With session id name JSESSIONID, id S and attribute a=1, the result is
      // JSESSIONID=S;a=1. Returns null when nothing was added, so manageConnectionSettings sets no
      // Cookie header.
      StringBuffer cookieString = new StringBuffer();

      // first the session id cookie, so that the same server session is used again
      if ( m_sessionId != null )
      {
        try {
          cookieString.append ( CCStaticContext.getInstance().getJsessionidname() + "=" + m_sessionId );
        }
        catch ( Throwable t ) { CLog.L.log( CLog.LL_ERR, "Problems when adding jsessionid as cookie", t); }
      }
      
      // add all cookie attributes that have been registered
      if ( LocalClientConfiguration.s_httpCookieAttributes != null )
      {
        for ( String name : LocalClientConfiguration.s_httpCookieAttributes.keySet() )
        {
          String value = LocalClientConfiguration.s_httpCookieAttributes.get(name);
          if ( value == null ) continue;
          if ( cookieString.length() > 0 ) cookieString.append ( ";" );
          cookieString.append ( name + "=" + value );
        }
      }
      
      // return null if nothing was found
      if ( cookieString.length() == 0 ) return null;
      
      // return the cookie
      return cookieString.toString();
    }
    
    /**
     * Called after every read in the streaming readBytesFromURL with a fresh array and the count
     * read, which can be 0; it is not called for the final end-of-stream read.
     */
    public interface IResponseListener
    {
        public void reactOnDataReceived(byte[] portion, int numberOfBytes);
    }

}
