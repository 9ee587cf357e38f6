package org.daltenia.fxclient.elements.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Defaults that the server defines for the sessions of a web application, read once per start
 * address from "eclntjsfserver/config/sessiondefaults.xml" of the web application, e.g.
 * &lt;sessiondefaults style="defaultfx"/&gt;. Without that file there are no defaults.
 */
public class SessionDefaultsReader
{
    /**
     * One reader per start address. A failed read is cached as well, so it is not tried again.
     */
    static Map<String, SessionDefaultsReader> s_instances = new HashMap<String, SessionDefaultsReader>();

    public static SessionDefaultsReader getInstance(String startUrl)
    {
        SessionDefaultsReader result = s_instances.get(startUrl);
        if (result == null)
        {
            result = new SessionDefaultsReader(startUrl);
            s_instances.put(startUrl, result);
        }
        return result;
    }

    String m_style;

    private SessionDefaultsReader(String startUrl)
    {
        try
        {
            // the web application is the start address up to "/faces/"
            String url = startUrl.substring(0, startUrl.indexOf("/faces/")) + "/eclntjsfserver/config/sessiondefaults.xml";
            DataTransfer dt = new DataTransfer(null, null, null);
            dt.readXMLFromURL(url);
            // Transfer problems go to the same catch as parse problems.
            if (dt.getDataTransferException() != null)
                throw dt.getDataTransferException();
            SAXParserCreator.createSAXParser().parse(new InputSource(new StringReader(dt.getResponse())), new DefaultHandler()
            {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                {
                    // A missing attribute gives null. If there are several sessiondefaults
                    // elements, the last one wins.
                    if ("sessiondefaults".equals(qName))
                        m_style = attributes.getValue("style");
                }
            });
        }
        catch (Throwable t)
        {
            // Any failure only leaves the style null, logged at info level.
            CLog.L.log(CLog.LL_INF, "No session defaults available for " + startUrl + ": " + t);
        }
    }

    /**
     * The default style, or null if the server defines none.
     */
    public String getStyle()
    {
        return m_style;
    }
}
