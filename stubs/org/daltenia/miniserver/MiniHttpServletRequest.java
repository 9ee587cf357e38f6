/*
 * Stand-in for the request class of the mini server (package org.daltenia.miniserver), which is
 * not available to this project. It carries one request to MiniServer.
 */
package org.daltenia.miniserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the mini server: URL, header attributes and the request parameters.
 */
public class MiniHttpServletRequest
{
    String m_url;

    Map<String, String> m_headers = new HashMap<String, String>();

    Map<String, String> m_ccParameters = new LinkedHashMap<String, String>();

    public MiniHttpServletRequest(String url)
    {
        m_url = url;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setHeader(String name, String value)
    {
        m_headers.put(name, value);
    }

    public String getHeader(String name)
    {
        return m_headers.get(name);
    }

    /**
     * Returns the live map of request parameters (name to value) in the order they were put;
     * callers put into it.
     */
    public Map<String, String> getCCParameters()
    {
        return m_ccParameters;
    }
}
