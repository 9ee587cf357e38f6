package org.daltenia.client.comm.http;

import java.util.List;
import java.util.Map;

/**
 * In-process Tomcat that serves the embedded:// addresses.
 */
public interface IEmbeddedTomcat
{
    /**
     * Reads the content of the URL via GET.
     */
    public byte[] readBytesFromURL(String url);

    /**
     * Posts the params and header attributes to the URL and returns the response as string.
     */
    public String readStringFromURL(String url, RequestParams params, Map<String, String> headerAttributes);

    /**
     * Posts the params (names and values by position) and header attributes to the URL and
     * returns the response as string.
     */
    public String readStringFromURL(String url, List<String> paramNames, List<String> paramValues, Map<String, String> headerAttributes);

    public void shutdown();
}
