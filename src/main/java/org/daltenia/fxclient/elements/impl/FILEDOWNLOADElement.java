/*
 * A page element with no visible control of its own that starts a file download each time its
 * trigger attribute is set. The setters store string attributes as fields, decoding the flag
 * attributes to booleans with false as the fallback. When the trigger has changed,
 * applyComponentData queues one triggerServer run through CCFxUtil.invokeLater, and
 * m_justCreatingFileDownloader keeps further applies from queueing a second run before it
 * executes. triggerServer passes the current attribute values to a new FileDownloader and starts
 * it, anchored to the nearest ancestor that has a component. It skips this when the previous
 * downloader still reports itself active.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.util.FileDownloader;

public class FILEDOWNLOADElement extends PageElement
{
    public void setWithcontentsize ( String withContentSize ) {
        m_withcontentsize = ValueManager.decodeBoolean( withContentSize, false );
    }
    /**
     * String concatenation turns the stored flag into "true" or "false", and the setter can read
     * these back.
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
        m_url = url;
        m_changeUrl = true;
    }
    public String getUrl() { return m_url; }
    String m_url;
    boolean m_changeUrl = false;

    public void setFilename ( String filename ) {
        m_filename = filename;
    }
    public String getFilename () { return m_filename; }
    String m_filename;

    public void setCommandfilter ( String commandfilter ) {
        m_commandfilter = commandfilter;
    }
    public String getCommandfilter() { return m_commandfilter; }
    String m_commandfilter;

    public void setTrigger ( String trigger ) {
        m_trigger = trigger;
        // The change flag is raised even when the same value is set again, so every call can lead
        // to a new download attempt.
        m_changeTrigger = true;
    }
    public String getTrigger () { return m_trigger; }
    String m_trigger;
    boolean m_changeTrigger = false;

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

    /**
     * The most recent downloader is kept only so the next trigger can ask whether it is still
     * running.
     */
    FileDownloader m_fileDownloader;

    public FILEDOWNLOADElement()
    {
    }

    /**
     * No control is created here and getComponent returns null, which is why
     * findNextComponentOnTop has to look above this element for an anchor.
     */
    @Override
    public void createComponent()
    {
    }

    @Override
    public CC_Control getComponent()
    {
        return null;
    }
    
    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeTrigger)
        {
            // The flag is cleared before the download is queued, so a later apply with no new
            // trigger value does not download again.
            m_changeTrigger = false;
            // A null trigger uses up the change without starting anything.
            if ( m_trigger != null )
            {
                try
                {
                    // While a run is queued but has not finished, further trigger changes are
                    // dropped rather than queued. triggerServer resets the flag on both of its
                    // exit paths.
                    if ( ! m_justCreatingFileDownloader )
                    {
                        m_justCreatingFileDownloader = true;
                        // The download is deferred out of applyComponentData. Any Throwable from
                        // triggerServer is logged and does not reach the caller.
                        CCFxUtil.invokeLater( new Runnable() {public void run() { 
                            try { triggerServer(); } catch ( Throwable t ) { CLog.L.log(CLog.LL_ERR,  "Problem occurred when triggering download", t); } } } );
                    }
                    return;
                }
                catch ( Throwable t )
                {
                }
                return;
            }
        }
    }
    /**
     * This is true from the moment a run is queued until triggerServer returns normally.
     */
    boolean m_justCreatingFileDownloader = false;
    protected void triggerServer(){
        CLog.L.log(CLog.LL_INF, "Triggering download processing (URL = " + m_url + ")");
        // A still-active downloader blocks a new one; the flag is reset before this return, so
        // later triggers are still accepted.
        if ( m_fileDownloader != null && m_fileDownloader.checkIfActive() )
        {
            CLog.L.log(CLog.LL_INF,  "File downloader already active - not opening a second one");
            m_justCreatingFileDownloader = false;
            return;
        }
        CLog.L.log(CLog.LL_INF, "Creating FileDownloader instance");
        m_fileDownloader = new FileDownloader( this, m_withcallback, m_withcontentsize, m_url, m_filename, getPage(), m_fileextensions, m_opensupported, m_printsupported, m_openimmediately, m_printimmediately, m_localfilemode, m_enforceextension );
        CLog.L.log(CLog.LL_INF, "Starting FileDownloader instance");
        // The downloader is anchored to the first enclosing element that has a control, and
        // m_asynchronous is passed through to start.
        m_fileDownloader.start(findNextComponentOnTop(), m_asynchronous);
        m_justCreatingFileDownloader = false;
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
    }
    
    /**
     * This walks getParent upward until an element returns a non-null component. Because this
     * element's own getComponent is null, the result is always an ancestor's control. It needs at
     * least one ancestor that has a component.
     */
    private CC_Control findNextComponentOnTop()
    {
        PageElement pe = this;
        while ( pe.getComponent() == null )
        {
            pe = pe.getParent();
        }
        return pe.getComponent();
    }

    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return false;
    }

}
