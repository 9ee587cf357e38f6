/*
 * Button that downloads a file from the server when it is pressed or its hotkey fires. Its
 * attributes are plain fields without change flags: they are read at press time and passed to a
 * new FileDownloader. That downloader is started on the button component in synchronous or
 * asynchronous mode according to m_asynchronous. The hotkey takes the same path with a null event.
 * checkIfServerCallCausesClosingOfPopups is overridden to return false.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.elements.util.FileDownloader;

/**
 * Component that allows to download a file from server (embedded into button)
 */
public class FILEDOWNLOADBUTTONElement
        extends BUTTONElement
{
    /**
     * These values are passed unchanged to FileDownloader on each press; no change flags exist, so
     * a new value takes effect with the next press.
     */
    String m_url;
    String m_filename;
    String m_fileextensions;

    /**
     * Decides whether FileDownloader.start runs in asynchronous mode.
     */
    boolean m_asynchronous = false;

    boolean m_opensupported = false;
    boolean m_openimmediately = false;
    boolean m_printsupported = false;
    boolean m_printimmediately = false;

    /**
     * Kept as the raw string and passed through uninterpreted.
     */
    String m_localfilemode;

    boolean m_withcallback = false;
    
    boolean m_withcontentsize = false;

    public void setWithcontentsize( String value )
    {
        // Passes false as the fallback, as do the other boolean setters here.
        m_withcontentsize = ValueManager.decodeBoolean( value, false );
    }

    public String getWithcontentsize()
    {
        return m_withcontentsize+"";
    }

    public void setWithcallback( String value )
    {
        m_withcallback = ValueManager.decodeBoolean( value, false );
    }

    public String getWithcallback()
    {
        return m_withcallback+"";
    }

    public void setLocalfilemode(String value)
    {
        m_localfilemode = value;
    }

    public String getLocalfilemode()
    {
        return m_localfilemode;
    }

    public void setUrl(String value)
    {
        m_url = value;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setFilename(String value)
    {
        m_filename = value;
    }

    public String getFilename()
    {
        return m_filename;
    }

    public void setAsynchronous(String value)
    {
        m_asynchronous = ValueManager.decodeBoolean(value, false);
    }

    public String getAsynchronous()
    {
        return "" + m_asynchronous;
    }

    public void setFileextensions(String value)
    {
        m_fileextensions = value;
    }

    public String getFileextensions()
    {
        return m_fileextensions;
    }

    public void setOpensupported(String value)
    {
        m_opensupported = ValueManager.decodeBoolean(value, false);
    }

    public String getOpensupported()
    {
        return "" + m_opensupported;
    }

    public void setOpenimmediately(String value)
    {
        m_openimmediately = ValueManager.decodeBoolean(value, false);
    }

    public String getOpenimmediately()
    {
        return "" + m_openimmediately;
    }

    public void setPrintsupported(String value)
    {
        m_printsupported = ValueManager.decodeBoolean(value, false);
    }

    public String getPrintsupported()
    {
        return "" + m_printsupported;
    }

    public void setPrintimmediately(String value)
    {
        m_printimmediately = ValueManager.decodeBoolean(value, false);
    }

    public String getPrintimmediately()
    {
        return "" + m_printimmediately;
    }
    
    /**
     * Null unless set; passed as FileDownloader's last constructor argument.
     */
    String m_enforceextension = null;
    
    public void setEnforceextension( String value )
    {
        m_enforceextension = value;
    }
    
    public String getEnforceextension()
    {
        return m_enforceextension;
    }

    /**
     * Replaces the button's inherited server trigger: each call creates a new FileDownloader from
     * the current field values, with this element and the page.
     */
    @Override
    protected void triggerServer(CC_Event ccEvent)
    {
        FileDownloader fd = new FileDownloader(
                this,
                m_withcallback,
                m_withcontentsize,
                m_url,
                m_filename,
                getPage(),
                m_fileextensions,
                m_opensupported,
                m_printsupported,
                m_openimmediately,
                m_printimmediately,
                m_localfilemode,
                m_enforceextension );
        // The button component is handed to the downloader together with the asynchronous flag.
        fd.start(getComponent(), m_asynchronous );
    }

    @Override
    protected Runnable createHotkeyCallBack()
    {
        // The hotkey has no event, so it calls triggerServer with null and follows the same path
        // as a press.
        return new Runnable()
        {
            @Override
            public void run()
            {
                triggerServer(null);
            }
        };
    }

    @Override
    public boolean checkIfServerCallCausesClosingOfPopups()
    {
        // Returns false whatever the element's state.
        return false;
    }

}
