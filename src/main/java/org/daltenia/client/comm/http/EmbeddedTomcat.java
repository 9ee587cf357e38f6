/*
 * Starts an in-process Tomcat that serves the webapps found under a configurable directory through
 * a connector using the memory protocol. Requests are answered by building coyote Request and
 * Response objects directly and handing them to that connector's MemoryProtocolHandler. The
 * constructor performs the whole startup. Each read method reduces the URL to its local path,
 * splits off the query string, fills in the parameters and returns the response body. shutdown
 * stops the connector and then the server. A failure during startup or a read, including a status
 * other than 200, is rethrown as Error.
 */
package org.daltenia.client.comm.http;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Embedded;
import org.apache.coyote.Request;
import org.apache.coyote.Response;
import org.apache.coyote.memory.MemoryProtocolHandler;
import org.apache.tomcat.util.buf.ByteChunk;
import org.apache.tomcat.util.buf.MessageBytes;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;

/**
 * Wrapper for uniform startup of the embedded Tomcat server.
 */
public class EmbeddedTomcat
    implements IEmbeddedTomcat
{

    /**
     * Directory containing the subdirectories of the specific webapps - each subdirectory is
     * registered as own context.
     */
    public static String s_embeddedWebAppDir = "embeddedserver/webapps";

    /**
     * Can be called before startup to change the value of s_embeddedWebAppDir
     */
    public static void initializeEmbeddedWebAppDir(String value)
    {
        // The constructor reads this field when it runs, so a new value only affects instances
        // created after this call.
        s_embeddedWebAppDir = value;
        CLog.L.log(CLog.LL_INF, "Embedded Web App Directory was set to: " + value);
    }

    Embedded m_embedded;

    /**
     * Created once in the constructor; every read method hands its request to this connector's
     * protocol handler.
     */
    Connector m_connector;

    public EmbeddedTomcat()
    {
        try
        {
            CLog.L.log(CLog.LL_INF, "Embedded Tomcat: starting...");

            m_embedded = new Embedded();

            MemoryRealm realm = new MemoryRealm();
            m_embedded.setRealm(realm);

            CLog.L.log(CLog.LL_INF, "Embedded Tomcat: creating engine");
            Engine engine = m_embedded.createEngine();
            engine.setName("embedded");
            engine.setDefaultHost("embedded");
            // the webapps load their classes (servlets, Tomcat's own) through the loader of the client
            engine.setParentClassLoader(EmbeddedTomcat.class.getClassLoader());

            File webappsDir = new File(s_embeddedWebAppDir);
            CLog.L.log(
                    CLog.LL_INF,
                    "Embedded Tomcat: creating host for directory " + webappsDir.getAbsolutePath());
            // The host's application base is the absolute form of the webapps directory, so the
            // relative context directory names given below resolve inside it.
            Host host = m_embedded.createHost("embedded", webappsDir.getAbsolutePath());
            engine.addChild(host);

            // Each subdirectory becomes one context whose path is '/' plus the directory name, so
            // a subdirectory 'app' is served under '/app'; an empty list leaves the host without
            // contexts.
            List<File> dirs = FileManager.getDirectoriesOfDirectory(s_embeddedWebAppDir);
            for (File dir : dirs)
            {
                String dirName = dir.getName();
                CLog.L.log(CLog.LL_INF, "Embedded Tomcat: creating context " + dirName);
                // The second argument is the document base, given as the bare directory name
                // relative to the host's application base.
                Context context = m_embedded.createContext("/" + dirName, dirName);
                host.addChild(context);
            }

            m_embedded.addEngine(engine);

            CLog.L.log(CLog.LL_INF, "Embedded Tomcat: creating connector");
            // The 'memory' protocol means requests arrive through the process() calls in this
            // class, not from a network listener; the port is passed as given.
            m_connector = m_embedded.createConnector("embedded", 9876, "memory");
            // A value of -1 lifts the size limit on POST bodies.
            m_connector.setMaxPostSize(-1);
            m_embedded.addConnector(m_connector);

            CLog.L.log(CLog.LL_INF, "Embedded Tomcat: start Tomcat");
            // Engine, host, contexts and connector are all added before start(), so they start
            // together with the server.
            m_embedded.start();

            CLog.L.log(CLog.LL_INF, "Embedded Tomcat: starting... ...FINISHED!");
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Embedded Tomcat: problems when starting", t);
            // Startup failures are logged and rethrown as Error, so the constructor either returns
            // a started server or throws.
            throw new Error(t);
        }
    }

    @Override
    public byte[] readBytesFromURL(String urlString)
    {
        // Builds a GET request from the URL alone, so its only parameters are those parsed from
        // the query string.
        try
        {
            // strip scheme and host from the url string - only the local part is kept

            // now get the query string into extra
            urlString = extractLocalUrlString(urlString);
            String queryString = extractQueryString(urlString);
            urlString = detachQueryString(urlString);

            // A map, so a name repeated in the query string keeps only its last value: 'a=1&a=2'
            // passes only a=2.
            Map<String, String> paramMap = new HashMap<String, String>();

            Request request = new Request();
            Response response = new Response();
            ByteChunk input = new ByteChunk();
            ByteChunk output = new ByteChunk();

            request.setResponse(response);

            request.protocol().setString("HTTP/1.1");
            request.query().setString("");

            request.method().setString("GET");
            request.scheme().setString("http");
            // The path is stored in all three forms that MessageBytes holds (String, chars and
            // UTF-8 bytes), each with the same content; the query string gets the same treatment
            // below.
            request.requestURI().setString(urlString);
            request.requestURI().setChars(urlString.toCharArray(), 0, urlString.length());
            byte[] requestBytes = urlString.getBytes("UTF-8");
            request.requestURI().setBytes(requestBytes, 0, requestBytes.length);

            request.queryString().setString(queryString);
            request.queryString().setChars(queryString.toCharArray(), 0, queryString.length());
            byte[] queryBytes = queryString.getBytes("UTF-8");
            request.queryString().setBytes(queryBytes, 0, queryBytes.length);

            // read the query parameters from the query string
            addQueryStringParams(queryString, paramMap);

            // add the parameters to the request
            for (String paramName : paramMap.keySet())
            {
                String paramValue = paramMap.get(paramName);
                if (paramValue == null)
                {
                    // A null value is replaced by a fixed marker string before it becomes the
                    // parameter's single value.
                    paramValue = "ccnulllluncc";
                }
                request.getParameters().addParameterValues(paramName, new String[] { paramValue });
            }
            request.setStartTime(System.currentTimeMillis());

            ((MemoryProtocolHandler) m_connector.getProtocolHandler()).process(
                    request,
                    input,
                    response,
                    output);

            // test the return code
            if (response.getStatus() != 200)
            {
                // Any status other than 200, redirects included, is thrown here and wrapped once
                // more by the catch below.
                throw new Error("Response code is not 200: " + response.getStatus());
            }

            // return the result
            byte[] responseBytes = output.getBytes();
            if (responseBytes != null)
            {
                // The chunk's buffer can be larger than its content, so only the range from
                // getStart() to getEnd() is copied out.
                responseBytes = Arrays.copyOfRange(responseBytes, output.getStart(), output.getEnd());
                return responseBytes;
            }
            else
            {
                // When the output chunk has no buffer, null is returned rather than an empty
                // array.
                return null;
            }
        }
        catch (Throwable t)
        {
            throw new Error(t);
        }
    }

    /**
     * Flattens params into two parallel name and value lists in getParamNames() order. Null params
     * give null lists, and then neither these parameters nor the query-string parameters reach the
     * request.
     */
    @Override
    public String readStringFromURL(String urlString, RequestParams params, Map<String, String> headerAttributes)
    {
        List<String> paramNames = null;
        List<String> paramValues = null;
        if (params != null)
        {
            paramNames = new ArrayList<String>();
            paramValues = new ArrayList<String>();
            for (String name : params.getParamNames())
            {
                paramNames.add(name);
                paramValues.add(params.getParam(name));
            }
        }
        return readStringFromURL(urlString, paramNames, paramValues, headerAttributes);
    }

    /**
     * Sends a POST to the local webapp with the given headers and parameters, and decodes the
     * response body as UTF-8.
     */
    @Override
    public String readStringFromURL(
            String urlString,
            List<String> paramNames,
            List<String> paramValues,
            Map<String, String> headerAttributes)
    {
        try
        {
            urlString = extractLocalUrlString(urlString);

            // now get the query string into extra
            String queryString = extractQueryString(urlString);
            urlString = detachQueryString(urlString);

            Request request = new Request();
            Response response = new Response();
            ByteChunk input = new ByteChunk();
            ByteChunk output = new ByteChunk();

            request.setResponse(response);

            request.protocol().setString("HTTP/1.1");
            request.query().setString("");

            request.method().setString("POST");
            request.scheme().setString("http");

            // Headers with a null value are skipped, and a header that cannot be added is logged
            // and skipped without failing the request.
            if (headerAttributes != null)
            {
                for (String key : headerAttributes.keySet())
                {
                    try
                    {
                        String value = headerAttributes.get(key);
                        if (value != null)
                        {
                            MessageBytes mbs = request.getMimeHeaders().addValue(key);
                            mbs.setString(value);
                        }
                    }
                    catch (Throwable t)
                    {
                        CLog.L.log(CLog.LL_INF, "Problem passing header attribute: " + key);
                    }
                }
            }

            request.requestURI().setString(urlString);
            request.requestURI().setChars(urlString.toCharArray(), 0, urlString.length());
            byte[] requestBytes = urlString.getBytes("UTF-8");
            request.requestURI().setBytes(requestBytes, 0, requestBytes.length);

            request.queryString().setString(queryString);
            request.queryString().setChars(queryString.toCharArray(), 0, queryString.length());
            byte[] queryBytes = queryString.getBytes("UTF-8");
            request.queryString().setBytes(queryBytes, 0, queryBytes.length);

            // read the query parameters from the query string
            if (paramNames != null)
            {
                // Query-string pairs are appended to the end of the caller's own lists, so they
                // follow the caller's pairs; with null paramNames the query string is not turned
                // into parameters at all.
                addQueryStringParams(queryString, paramNames, paramValues);
            }

            request.setStartTime(System.currentTimeMillis());

            // add the parameters to the request
            if (paramNames != null)
            {
                // index walks paramValues in step with paramNames, so each value must sit at its
                // name's position and the lists must be equally long.
                int index = 0;
                for (String paramName : paramNames)
                {
                    String paramValue = paramValues.get(index);
                    if (paramValue == null)
                    {
                        paramValue = "ccnulllluncc";
                    }
                    request.getParameters().addParameterValues(paramName, new String[] { paramValue });
                    index++;
                }
            }
            request.setStartTime(System.currentTimeMillis());

            ((MemoryProtocolHandler) m_connector.getProtocolHandler()).process(
                    request,
                    input,
                    response,
                    output);

            // test the return code
            if (response.getStatus() != 200)
            {
                throw new Error("Response code is not 200: " + response.getStatus());
            }

            // return the result
            byte[] responseBytes = output.getBytes();
            if (responseBytes != null)
            {
                // Only the filled part of the buffer, getLength() bytes starting at getStart(), is
                // decoded as UTF-8.
                String responseString = new String(
                        responseBytes,
                        output.getStart(),
                        output.getLength(),
                        "UTF-8");
                return responseString;
            }
            else
            {
                return null;
            }
        }
        catch (Throwable t)
        {
            // Every failure reaches the caller as an Error wrapping the cause.
            throw new Error(t);
        }
    }

    /**
     * Each step has its own try block, so a failure is logged and the later steps still run. The
     * connector is stopped and removed before the server itself is stopped.
     */
    @Override
    public void shutdown()
    {
        CLog.L.log(CLog.LL_INF, "SHUTDOWN of embedded Tomcat - start");
        try
        {
            CLog.L.log(CLog.LL_INF, "Stopping connector");
            m_connector.stop();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error during shutdown", t);
        }
        try
        {
            CLog.L.log(CLog.LL_INF, "Removing connector");
            m_embedded.removeConnector(m_connector);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error during shutdown", t);
        }
        try
        {
            CLog.L.log(CLog.LL_INF, "Stopping embedded");
            m_embedded.stop();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error during shutdown", t);
        }
        CLog.L.log(CLog.LL_INF, "SHUTDOWN of embedded Tomcat - end");
    }

    /**
     * Splits the query string at '&' and puts each name=value pair into the map. A piece without
     * '=' or with an empty name, such as '=x', is skipped, and a later equal name overwrites an
     * earlier one.
     */
    private void addQueryStringParams(String queryString, Map<String, String> paramMap)
    {
        if (queryString.length() > 0)
        {
            // The first nextToken('&') switches the tokenizer's delimiters to '&' for the rest of
            // the loop; the empty pieces between consecutive '&' are never returned.
            StringTokenizer sk = new StringTokenizer(queryString);
            while (sk.hasMoreTokens())
            {
                String s = sk.nextToken("&");
                int index = s.indexOf('=');
                if (index > 0)
                {
                    String name = s.substring(0, index);
                    // The value is everything after the first '=', so 'a=b=c' gives name 'a' and
                    // value 'b=c'; values are not URL-decoded here.
                    String value = s.substring(index + 1);
                    paramMap.put(name, value);
                }
            }
        }
    }

    /**
     * Parses the same way as the map version but appends to the two lists in order, so every
     * occurrence of a repeated name is kept.
     */
    private void addQueryStringParams(String queryString, List<String> paramNames, List<String> paramValues)
    {
        if (queryString.length() > 0)
        {
            StringTokenizer sk = new StringTokenizer(queryString);
            while (sk.hasMoreTokens())
            {
                String s = sk.nextToken("&");
                int index = s.indexOf('=');
                if (index > 0)
                {
                    String name = s.substring(0, index);
                    String value = s.substring(index + 1);
                    paramNames.add(name);
                    paramValues.add(value);
                }
            }
        }
    }

    /**
     * Returns the text after the first '?', so '/app/x?a=1' gives 'a=1'. It returns an empty
     * string when there is no '?', and a '?' at position 0 does not count as a separator.
     */
    private String extractQueryString(String urlString)
    {
        String queryString = "";
        int indexQM = urlString.indexOf('?');
        if (indexQM > 0)
        {
            queryString = urlString.substring(indexQM + 1);
        }
        return queryString;
    }

    /**
     * Keeps the text before the first '?', with the same rule for position 0, so '/app/x?a=1'
     * gives '/app/x'.
     */
    private String detachQueryString(String urlString)
    {
        String result = urlString;
        int indexQM = urlString.indexOf('?');
        if (indexQM > 0)
        {
            result = urlString.substring(0, indexQM);
        }
        return result;
    }

    /**
     * Drops the first 11 characters and then everything before the next '/', leaving the path plus
     * any query string. The input must therefore be longer than 11 characters and contain a '/'
     * after them.
     */
    private String extractLocalUrlString(String urlString)
    {
        urlString = urlString.substring(11);
        int index = urlString.indexOf('/');
        urlString = urlString.substring(index);
        return urlString;
    }

}
