/*
 * An invisible page element that opens a file upload whenever its trigger attribute is set. The
 * setters decode the attributes into fields; the integer and long size and count limits fall back
 * to 0. Upload is always asynchronous here, because m_asynchronous has no setter. On a trigger
 * change, applyComponentData calls triggerServer(100), which reposts itself through
 * CCFxUtil.invokeLater until the count reaches zero. Only then does it build a FileUploader and
 * start it with the stored limits and selection options.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.util.FileUploader;

public class FILEUPLOADASYNCHRONOUSElement extends PageElement
{
    // selected files
    public void setMultiselect(String multiselect) {
        m_multiselect = ValueManager.decodeBoolean(multiselect, false);
    }
    public String getMultiselect() {
        return "" + m_multiselect;
    }
    boolean m_multiselect;

    public void setFileextensions(String fileextensions) {
        m_fileextensions = fileextensions;
    }
    public String getFileextensions() {
        return m_fileextensions;
    }
    String m_fileextensions;

    // settings for type of upload
    public void setMaxfilesize(String maxfilesize) {
        // decodeInt is given 0 as the fallback, so a missing or undecodable value leaves the limit
        // at 0.
        m_maxfilesize = ValueManager.decodeInt(maxfilesize, 0);
    }
    public String getMaxfilesize() {
        return "" + m_maxfilesize;
    }
    int m_maxfilesize = 0;

    /**
     * With no setter, this stays true, and it is the value passed to FileUploader.start on every
     * upload from this element.
     */
    boolean m_asynchronous = true;
 
    public void setAsynchronousuploadurl ( String asynchronousuploadurl ) {
        m_asynchronousuploadurl = asynchronousuploadurl;
    }
    public String getAsynchronousuploadurl() { return m_asynchronousuploadurl; }
    String m_asynchronousuploadurl;

    public void setFilename ( String filename ) {
        m_filename = filename;
    }
    public String getFilename () { return m_filename; }
    String m_filename;

    public void setInfopopuptype(String infopopuptype) {
        m_infopopuptype = infopopuptype;
    }
    public String getInfopopuptype() {
        return m_infopopuptype;
    }
    /**
     * "modeless" is used as the popup type unless the attribute is set.
     */
    String m_infopopuptype = "modeless";
    
    public void setLocalfilemode(String localfilemode) {
        m_localfilemode = localfilemode;
    }
    public String getLocalfilemode() {
        return m_localfilemode;
    }
    String m_localfilemode ;
    
    public void setTrigger ( String trigger ) {
        m_trigger = trigger;
        // The change flag is raised on every set, even for the same value, so each set can start a
        // new upload.
        m_changeTrigger = true;
    }
    public String getTrigger () { return m_trigger; }
    String m_trigger;
    
    public void setImagereduction ( String imageReduction ) {
        m_imagereduction = imageReduction;
    }
    public String getImagereduction () { return m_imagereduction; }
    String m_imagereduction;
    
    public void setArchivedirectory ( String archivedirectory ) {
        m_archivedirectory = archivedirectory;
    }
    public String getArchivedirectory () { return m_archivedirectory; }
    String m_archivedirectory;
    
    public void setMaxsinglefilesize ( String maxsinglefilesize ) {
        // This is decoded as a long, while m_maxfilesize is an int decoded with decodeInt.
        m_maxsinglefilesize = ValueManager.decodeLong(maxsinglefilesize, 0);
    }
    public String getMaxsinglefilesize () {
        return "" + m_maxsinglefilesize;
    }
    long m_maxsinglefilesize = 0;
    
    public void setFileselectiondialogtitle ( String fileselectiondialogtitle ) {
        m_fileselectiondialogtitle = fileselectiondialogtitle;
    }
    public String getFileselectiondialogtitle() {
        return m_fileselectiondialogtitle;
    }
    String m_fileselectiondialogtitle;
    
    public void setOnerequestperfile ( String onerequestperfile ) {
        m_onerequestperfile = ValueManager.decodeBoolean(onerequestperfile,false);
    }
    public String getOnerequestperfile () {
        return "" + m_onerequestperfile;
    }
    /**
     * This is passed to the FileUploader constructor rather than to start, unlike the size and
     * count limits.
     */
    boolean m_onerequestperfile = false;
    
    public void setMaxnumberoffiles ( String maxnumberoffiles ) {
        m_maxnumberoffiles = ValueManager.decodeInt(maxnumberoffiles, 0);
    }
    public String getMaxnumberoffiles () {
        return "" + m_maxnumberoffiles;
    }
    int m_maxnumberoffiles = 0;
    
    boolean m_changeTrigger = false;

    public FILEUPLOADASYNCHRONOUSElement()
    {
    }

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
            // The flag is cleared first, so later applies without a new trigger do not upload
            // again.
            m_changeTrigger = false;
            if ( m_trigger != null )
            {
                // The upload is delayed by 100 rounds of invokeLater rather than started inside
                // applyComponentData. A null trigger starts nothing.
                triggerServer(100   );
            }
        }
    }
    /**
     * Each call with count > 0 posts a new runnable with count - 1 and returns. For example, 100
     * posts 99, then 98, and so on, until the run with 0 creates the uploader. Each step is a
     * separate runnable, so the stack does not grow across the rounds, and a count of 0 or less
     * uploads at once.
     */
    protected void triggerServer( int count ){
        if ( count > 0 )
        {
            CCFxUtil.invokeLater( new Runnable() { public void run() { triggerServer(count - 1); } });
            return;
        }
        // A fresh uploader is built for each trigger from the field values current at the final
        // round, not those at trigger time.
        FileUploader fileUploader = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile );
        fileUploader.start( m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename, m_infopopuptype, m_fileselectiondialogtitle );
    }

    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return false;
    }
}
