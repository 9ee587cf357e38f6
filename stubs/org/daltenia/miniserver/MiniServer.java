/*
 * Stand-in for the mini server (package org.daltenia.miniserver), the in-process server behind
 * mini:// addresses, which is not available to this project. It serves pages from XML files of
 * a root folder; MiniServerHttp (HTTP) and MiniServerServlet (embedded Tomcat) serve the same
 * logic to the other transports.
 */
package org.daltenia.miniserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page logic of the stand-in server.
 * <ul>
 * <li>The page address /&lt;ctx&gt;/faces/&lt;name&gt;.jsp answers the file &lt;root&gt;/&lt;name&gt;.xml,
 * read anew on every request; other addresses /&lt;ctx&gt;/&lt;path&gt; answer the file
 * &lt;root&gt;/&lt;path&gt;.</li>
 * <li>Each session has an id; the root element page of the answer carries the post URL
 * /&lt;ctx&gt;/faces/&lt;name&gt;.jsp;jsessionid=&lt;id&gt; in the attribute posturl.</li>
 * <li>Posted pairs &lt;id&gt;=value are kept per session and put back into every later answer on
 * the element with that id, as attribute value, selected, bounds, schedulewidth or text (the first
 * of them it has).</li>
 * <li>Every posted pair is printed to stdout and kept in a list (getPostedPairs()).</li>
 * <li>A page file whose text starts with ERROR makes the page request fail (HTTP status 500);
 * one holding CCSESSIONTIMEOUT is answered as it is, as the server does for a lost session.</li>
 * <li>Requests for autocomplete proposals and external calendar days are answered from files
 * (answerQuery).</li>
 * <li>Files posted to a .ccupload address are stored in &lt;root&gt;/upload (storeUpload); a file
 * asked for with cc_requestsize=true is answered with its size in bytes.</li>
 * <li>The long polling address &lt;name&gt;.cclongpolling watches the page file &lt;root&gt;/&lt;name&gt;.xml
 * (answerLongPolling); the direct update address streams the lines of its own file (streamDirectUpdate);
 * an address ending with .ccinvalidatesession ends the session named by its jsessionid.</li>
 * </ul>
 */
public class MiniServer
{
    static final String JSESSIONID = ";jsessionid=";

    static final Pattern START_TAG = Pattern.compile("<([A-Za-z][\\w.:-]*)((?:\\s+[\\w.:-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)(\\s*/?)>");

    static final String[] VALUE_ATTRIBUTES = { "value", "selected", "bounds", "schedulewidth", "text" };

    static MiniServer s_instance;

    /**
     * Returns the server; on first use its root folder is taken from the system property
     * miniserver.root, default stubs/pages (the folder of the demo start page).
     */
    public static synchronized MiniServer getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new MiniServer(System.getProperty("miniserver.root", "stubs/pages"));
        }
        return s_instance;
    }

    /**
     * Called by the client; the stand-in calls nothing back, so the callback is not kept.
     */
    public static MiniServer getInstance(Object callBack)
    {
        return getInstance();
    }

    /**
     * Replaces the server by a new one serving the given root folder.
     */
    public static synchronized MiniServer initialize(String root)
    {
        s_instance = new MiniServer(root);
        return s_instance;
    }

    String m_root;

    Map<String, Map<String, String>> m_sessions = new HashMap<String, Map<String, String>>();

    int m_sessionCounter = 0;

    List<String> m_postedPairs = new ArrayList<String>();

    MiniHttpServletRequest m_lastPageRequest;

    /**
     * Text of each page file (by page name) when it was last answered or reported changed.
     */
    Map<String, String> m_servedPages = new HashMap<String, String>();

    static final long LONGPOLLING_WAIT = 1000;

    MiniServer(String root)
    {
        m_root = new File(root).getAbsolutePath() + File.separator;
        System.out.println("MiniServer: root folder " + m_root);
    }

    /**
     * Returns the root folder, ending with a separator.
     */
    public String getDeployFileRoot()
    {
        return m_root;
    }

    /**
     * Returns all pairs name=value posted so far, in order.
     */
    public synchronized List<String> getPostedPairs()
    {
        return new ArrayList<String>(m_postedPairs);
    }

    /**
     * Returns the last page request as it was received (headers and parameters), or null.
     */
    public synchronized MiniHttpServletRequest getLastPageRequest()
    {
        return m_lastPageRequest;
    }

    public MiniHttpServletRequest createRequest(String url)
    {
        return new MiniHttpServletRequest(url);
    }

    /**
     * Tells if the URL is a page address (.../faces/....jsp).
     */
    public boolean isPageRequest(String url)
    {
        String path = removePathParameters(localPart(url));
        return path.contains("/faces/") && path.endsWith(".jsp");
    }

    /**
     * Processes the page request and returns the page XML; pageUrl is the address of the page
     * the client shows, the request's own URL decides what is answered.
     */
    public synchronized String processPageRequest(String pageUrl, MiniHttpServletRequest request) throws IOException
    {
        String sessionId = sessionId(request.getUrl());
        String path = removePathParameters(localPart(request.getUrl()));
        int facesIndex = path.indexOf("/faces/");
        if (facesIndex < 0 || !path.endsWith(".jsp"))
        {
            throw new FileNotFoundException("Not a page address: " + path);
        }
        String name = path.substring(facesIndex + "/faces/".length(), path.length() - ".jsp".length());
        File file = new File(m_root + name + ".xml");
        if (!file.isFile())
        {
            throw new FileNotFoundException(file.getPath());
        }

        // an unknown session id starts a new session
        Map<String, String> values = sessionId == null ? null : m_sessions.get(sessionId);
        if (values == null)
        {
            m_sessionCounter++;
            sessionId = "S" + m_sessionCounter;
            values = new HashMap<String, String>();
            m_sessions.put(sessionId, values);
        }
        m_lastPageRequest = request;
        System.out.println("MiniServer: page " + name + ", session " + sessionId + ", request id " + request.getHeader("daltenia-requestid"));
        List<String> names = new ArrayList<String>(request.getCCParameters().keySet());
        Collections.sort(names);
        for (String paramName : names)
        {
            String value = request.getCCParameters().get(paramName);
            String pair = paramName + "=" + value;
            System.out.println("MiniServer: " + pair);
            m_postedPairs.add(pair);
            values.put(paramName, value);
        }

        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        m_servedPages.put(name, xml);
        // a page file starting with ERROR stands for a failure on server side (HTTP status 500)
        if (xml.startsWith("ERROR"))
        {
            throw new IOException(xml);
        }
        return updateXML(xml, path + JSESSIONID + sessionId, values);
    }

    /**
     * Returns the content of the file that the URL /&lt;ctx&gt;/&lt;path&gt; addresses.
     */
    public byte[] processRequest(String url) throws IOException
    {
        String path = removePathParameters(localPart(url));
        int contextEnd = path.indexOf('/', 1);
        File file = new File(m_root + path.substring(contextEnd + 1));
        boolean calendar = path.endsWith(".ccextcalendar");
        Map<String, String> parameters = queryParameters(url);
        if (calendar)
        {
            file = new File(file.getParentFile(), parameters.get("calendarid") + ".ccextcalendar");
        }
        if (path.endsWith(".ccupload"))
        {
            return storeUpload(parameters);
        }
        if (path.endsWith(".cclongpolling"))
        {
            return answerLongPolling(url).getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith(".ccinvalidatesession"))
        {
            return invalidateSession(url);
        }
        if (contextEnd < 0 || !file.isFile())
        {
            throw new FileNotFoundException(file.getPath());
        }
        if (calendar || path.endsWith(".ccautocomplete"))
        {
            return answerQuery(file, calendar, parameters);
        }
        // the client asks for the size of a download before it fetches it
        if ("true".equals(parameters.get("cc_requestsize")))
        {
            return String.valueOf(file.length()).getBytes(StandardCharsets.UTF_8);
        }
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Stores the files posted to a .ccupload address (pairs FILENAMEn=path and CONTENTn=bytes in
     * hex, n from 0) in the folder &lt;root&gt;/upload under their own names, prints and keeps each
     * pair FILENAMEn=path and answers OK.
     */
    synchronized byte[] storeUpload(Map<String, String> parameters) throws IOException
    {
        File folder = new File(m_root + "upload");
        folder.mkdirs();
        for (int i = 0; parameters.containsKey("FILENAME" + i); i++)
        {
            String pair = "FILENAME" + i + "=" + parameters.get("FILENAME" + i);
            File file = new File(folder, new File(parameters.get("FILENAME" + i)).getName());
            byte[] bytes = HexFormat.of().parseHex(parameters.get("CONTENT" + i));
            Files.write(file.toPath(), bytes);
            System.out.println("MiniServer: " + pair + " (" + bytes.length + " bytes, stored as " + file + ")");
            m_postedPairs.add(pair);
        }
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Answers the long polling address (.../&lt;name&gt;.cclongpolling, or &lt;name&gt;.cclongpolling
     * relative to the root): "true" as soon as the page file &lt;root&gt;/&lt;name&gt;.xml differs from
     * its text when it was last answered or reported changed, "false" if there is no such file,
     * else "reconnect" after LONGPOLLING_WAIT ms.
     */
    public String answerLongPolling(String url) throws IOException
    {
        String path = removePathParameters(localPart(url));
        String name = path.substring(path.startsWith("/") ? path.indexOf('/', 1) + 1 : 0, path.length() - ".cclongpolling".length());
        File file = new File(m_root + name + ".xml");
        for (long end = System.currentTimeMillis() + LONGPOLLING_WAIT; file.isFile(); pause())
        {
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            synchronized (this)
            {
                if (!xml.equals(m_servedPages.put(name, xml)))
                {
                    System.out.println("MiniServer: long polling " + name + " answers true");
                    return "true";
                }
            }
            if (System.currentTimeMillis() > end)
            {
                return "reconnect";
            }
        }
        System.out.println("MiniServer: long polling " + name + " answers false");
        return "false";
    }

    /**
     * Streams the direct updates that the file of the address holds (&lt;root&gt;/ccdirectupdate.ccdirectupdate
     * for .../ccdirectupdate.ccdirectupdate;jsessionid=..), waiting up to LONGPOLLING_WAIT ms for
     * the file to have content: each line that is not empty (ccComponentUpdate;&lt;id&gt;;&lt;attribute&gt;;&lt;value&gt;)
     * is sent and flushed on its own, followed by @@@@@ccUpdateEnd@@@@@; the file is deleted.
     */
    public void streamDirectUpdate(String url, OutputStream out) throws IOException
    {
        String path = removePathParameters(localPart(url));
        File file = new File(m_root + path.substring(path.indexOf('/', 1) + 1));
        for (long end = System.currentTimeMillis() + LONGPOLLING_WAIT; file.length() == 0; pause())
        {
            if (System.currentTimeMillis() > end)
            {
                return;
            }
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        file.delete();
        for (String line : lines)
        {
            if (line.isEmpty())
            {
                continue;
            }
            System.out.println("MiniServer: direct update " + line);
            out.write((line + "@@@@@ccUpdateEnd@@@@@").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static void pause() throws IOException
    {
        try
        {
            Thread.sleep(50);
        }
        catch (InterruptedException exc)
        {
            throw new InterruptedIOException();
        }
    }

    /**
     * Ends the session the address names (...;jsessionid=&lt;id&gt;): its values are dropped and a
     * later request with its id starts a new session. Answers OK.
     */
    synchronized byte[] invalidateSession(String url)
    {
        String sessionId = sessionId(url);
        System.out.println("MiniServer: session " + sessionId + (m_sessions.remove(sessionId) != null ? " invalidated" : " unknown"));
        return "OK".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Answers the autocomplete (.ccautocomplete, parameter SEARCHSTRING) and external calendar
     * (.ccextcalendar, parameters calendarid and month yyyyMM) requests of the client from a file:
     * the addressed file lists &lt;proposal text=".." .../&gt; tags, the file
     * &lt;calendarid&gt;.ccextcalendar beside it &lt;day date="yyyyMMdd" .../&gt; tags. The answer
     * holds the tags whose text contains the search string (ignoring case) or whose date lies in
     * the month.
     */
    byte[] answerQuery(File file, boolean calendar, Map<String, String> parameters) throws IOException
    {
        String search = calendar ? parameters.get("month") : parameters.getOrDefault("SEARCHSTRING", "").toLowerCase();
        StringBuilder result = new StringBuilder(calendar ? "<extcalendar>\n" : "<proposals>\n");
        int count = 0;
        Matcher matcher = Pattern.compile(calendar ? "<day\\s[^>]*>" : "<proposal\\s[^>]*>").matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        while (matcher.find())
        {
            String text = getAttribute(matcher.group(), calendar ? "date" : "text");
            if (text != null && search != null && (calendar ? text.startsWith(search) : text.toLowerCase().contains(search)))
            {
                result.append(matcher.group()).append('\n');
                count++;
            }
        }
        System.out.println("MiniServer: " + file.getName() + " " + parameters + " answers " + count);
        return result.append(calendar ? "</extcalendar>\n" : "</proposals>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The decoded parameters of the URL's query.
     */
    static Map<String, String> queryParameters(String url) throws IOException
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        int index = url.indexOf('?');
        for (String pair : index < 0 ? new String[0] : url.substring(index + 1).split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return result;
    }

    /**
     * Puts the post URL on the root element page and the session values on the elements with
     * their ids. Start tags inside comments are left alone.
     */
    String updateXML(String xml, String postUrl, Map<String, String> values)
    {
        StringBuilder result = new StringBuilder();
        boolean postUrlSet = false;
        int position = 0;
        Matcher matcher = START_TAG.matcher(xml);
        while (matcher.find(position))
        {
            int commentStart = xml.indexOf("<!--", position);
            if (commentStart >= 0 && commentStart < matcher.start())
            {
                int commentEnd = xml.indexOf("-->", commentStart);
                if (commentEnd < 0)
                {
                    break;
                }
                result.append(xml, position, commentEnd + 3);
                position = commentEnd + 3;
                continue;
            }
            String attributes = matcher.group(2);
            if (!postUrlSet && "page".equals(matcher.group(1)))
            {
                attributes = setAttribute(attributes, "posturl", postUrl, true);
                postUrlSet = true;
            }
            String id = getAttribute(attributes, "id");
            if (id != null && values.containsKey(id))
            {
                for (String name : VALUE_ATTRIBUTES)
                {
                    if (getAttribute(attributes, name) != null)
                    {
                        attributes = setAttribute(attributes, name, values.get(id), false);
                        break;
                    }
                }
            }
            result.append(xml, position, matcher.start());
            result.append('<').append(matcher.group(1)).append(attributes).append(matcher.group(3)).append('>');
            position = matcher.end();
        }
        result.append(xml.substring(position));
        return result.toString();
    }

    static Pattern attributePattern(String name)
    {
        return Pattern.compile("(\\s" + name + "\\s*=\\s*)(\"[^\"]*\"|'[^']*')");
    }

    static String getAttribute(String attributes, String name)
    {
        Matcher matcher = attributePattern(name).matcher(attributes);
        if (!matcher.find())
        {
            return null;
        }
        String quoted = matcher.group(2);
        return quoted.substring(1, quoted.length() - 1);
    }

    static String setAttribute(String attributes, String name, String value, boolean addIfMissing)
    {
        String quoted = "\"" + encodeXML(value) + "\"";
        Matcher matcher = attributePattern(name).matcher(attributes);
        if (matcher.find())
        {
            return matcher.replaceFirst("$1" + Matcher.quoteReplacement(quoted));
        }
        return addIfMissing ? attributes + " " + name + "=" + quoted : attributes;
    }

    static String encodeXML(String value)
    {
        if (value == null)
        {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }

    /**
     * "mini://host/demo/x.png" gives "/demo/x.png"; a path is returned as it is.
     */
    static String localPart(String url)
    {
        int protocolIndex = url.indexOf("://");
        if (protocolIndex < 0)
        {
            return url;
        }
        int slashIndex = url.indexOf('/', protocolIndex + 3);
        return slashIndex < 0 ? "/" : url.substring(slashIndex);
    }

    /**
     * The session id the address names (...;jsessionid=&lt;id&gt;), or null.
     */
    static String sessionId(String url)
    {
        String path = url.split("\\?")[0];
        int index = path.indexOf(JSESSIONID);
        return index < 0 ? null : path.substring(index + JSESSIONID.length());
    }

    /**
     * Cuts the query and path parameters such as ;jsessionid=... from the path.
     */
    static String removePathParameters(String path)
    {
        int index = path.indexOf('?');
        if (index >= 0)
        {
            path = path.substring(0, index);
        }
        index = path.indexOf(';');
        if (index >= 0)
        {
            path = path.substring(0, index);
        }
        return path;
    }
}
