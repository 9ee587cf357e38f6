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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * the element with that id, as attribute value, selected or text (the first of them it has).</li>
 * <li>Every posted pair is printed to stdout and kept in a list (getPostedPairs()).</li>
 * </ul>
 */
public class MiniServer
{
    static final String JSESSIONID = ";jsessionid=";

    static final Pattern START_TAG = Pattern.compile("<([A-Za-z][\\w.:-]*)((?:\\s+[\\w.:-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)(\\s*/?)>");

    static final String[] VALUE_ATTRIBUTES = { "value", "selected", "text" };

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
        String path = localPart(request.getUrl());
        int queryIndex = path.indexOf('?');
        if (queryIndex >= 0)
        {
            path = path.substring(0, queryIndex);
        }
        String sessionId = null;
        int sessionIndex = path.indexOf(JSESSIONID);
        if (sessionIndex >= 0)
        {
            sessionId = path.substring(sessionIndex + JSESSIONID.length());
            path = path.substring(0, sessionIndex);
        }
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
        if (contextEnd < 0 || !file.isFile())
        {
            throw new FileNotFoundException(file.getPath());
        }
        return Files.readAllBytes(file.toPath());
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
