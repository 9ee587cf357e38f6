/*
 * A link whose activation downloads a file instead of making the link's usual server call. Both
 * triggerServer and the hotkey callback build a fresh FileDownloader from the current attribute
 * values and start it on the link's own component. Unlike FILEDOWNLOADElement, this class has no
 * trigger attribute, queues nothing through invokeLater, and does not check whether an earlier
 * download is still active.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.util.FileDownloader;

public class FILEDOWNLOADLINKElement extends LINKElement
{
    public void setWithcontentsize ( String withContentSize ) {
        m_withcontentsize = ValueManager.decodeBoolean( withContentSize, false );
    }
    /**
     * The getters of the flag attributes return "true" or "false", produced by string
     * concatenation.
     */
    public String getWithcontentsize () { return "" + m_withcontentsize; };
    boolean m_withcontentsize = false;

    public void setWithcallback ( String withCallback ) {
        m_withcallback = ValueManager.decodeBoolean( withCallback, false );
    }
    public String getWithcallback () { return "" + m_withcallback; };
    boolean m_withcallback = false;

    public void setLocalfilemode ( String localfilemode ) {
        m_localfilemode = localfilemode;
    }
    public String getLocalfilemode() { return m_localfilemode; }
    String m_localfilemode;

    public void setUrl ( String url ) {
        // No change flag is set here, because the URL is only read when the link is activated.
        m_url = url;
    }
    public String getUrl() { return m_url; }
    String m_url;

    public void setFilename ( String filename ) {
        m_filename = filename;
    }
    public String getFilename () { return m_filename; }
    String m_filename;

    public void setAsynchronous ( String asynchronous ) {
        m_asynchronous = ValueManager.decodeBoolean( asynchronous, false );
    }
    public String getAsynchronous() { return "" + m_asynchronous; }
    boolean m_asynchronous = false;

    public void setFileextensions(String fileextensions) {
        m_fileextensions = fileextensions;
    }
    public String getFileextensions() { return m_fileextensions; }
    String m_fileextensions;
    
    public void setOpensupported ( String opensupported ) {
        m_opensupported = ValueManager.decodeBoolean( opensupported, false );
    }
    public String getOpensupported () { return "" + m_opensupported; }
    boolean m_opensupported = false;

    public void setOpenimmediately ( String openimmediately ) {
        m_openimmediately = ValueManager.decodeBoolean( openimmediately, false );
    }
    public String getOpenimmediately () { return "" + m_openimmediately; }
    boolean m_openimmediately = false;
    
    public void setPrintsupported(String printsupported) {
        m_printsupported = ValueManager.decodeBoolean(printsupported, false);
    }
    public String getPrintsupported() {
        return "" + m_printsupported;
    }
    boolean m_printsupported = false;
    
    public void setPrintimmediately(String printimmediately) {
        m_printimmediately = ValueManager.decodeBoolean(printimmediately, false);
    }
    public String getPrintimmediately() {
        return "" + m_printimmediately;
    }
    boolean m_printimmediately = false;

    public void setEnforceextension ( String enforceextension ) {
        m_enforceextension = enforceextension;
    }
    public String getEnforceextension() { return m_enforceextension; }
    String m_enforceextension    = null;

    public FILEDOWNLOADLINKElement()
    {
    }

    @Override
    protected void triggerServer()
    {
        // A new downloader is created on every activation. The values are taken from the fields at
        // this moment, so changing an attribute affects only later activations.
        FileDownloader fileDownloader= new FileDownloader( this, m_withcallback, m_withcontentsize, m_url, m_filename, getPage(), m_fileextensions, m_opensupported, m_printsupported, m_openimmediately, m_printimmediately, m_localfilemode, m_enforceextension );
        // The link's own control is the anchor, so no parent walk is needed as in
        // FILEDOWNLOADElement.
        fileDownloader.start( getComponent(), m_asynchronous );
    }
    
    @Override
    protected Runnable createHotkeyCallBack () {
        return new Runnable() { public void run() { triggerServer(); } };
    }
    
    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return false;
    }
}
