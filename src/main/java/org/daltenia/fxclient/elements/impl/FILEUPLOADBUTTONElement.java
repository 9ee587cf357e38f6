/*
 * A button that uploads files chosen in a dialog, or files dropped onto it. Button activation, the
 * hotkey and the trigger attribute all lead to triggerServer, which starts a FileUploader with the
 * stored limits and dialog options. getDropreceive adds the "ccfilename" tokens, and "ccfilenames"
 * as well when multiselect is on, to whatever the base class defines. reactOnDrop turns a matching
 * drop into File objects and sends them through uploadFiles, which skips the dialog. Drops
 * matching neither token are left to BUTTONElement.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.util.FileUploader;

public class FILEUPLOADBUTTONElement extends BUTTONElement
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
        // decodeInt is given 0 as the fallback; the long single-file limit below uses decodeLong
        // in the same way.
        m_maxfilesize = ValueManager.decodeInt(maxfilesize, 0);
    }
    public String getMaxfilesize() {
        return "" + m_maxfilesize;
    }
    int m_maxfilesize = 0;

    /**
     * Unlike FILEUPLOADASYNCHRONOUSElement, this defaults to false and can be changed through
     * setAsynchronous.
     */
    boolean m_asynchronous = false;
    
    public void setAsynchronous(String asynchronous) {
        m_asynchronous = ValueManager.decodeBoolean(asynchronous, false);
    }
    public String getAsynchronous() {
        return "" + m_asynchronous;
    }
    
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
     * "modeless" is used as the popup type for dialog uploads unless set; uploadFiles does not
     * pass it on.
     */
    String m_infopopuptype = "modeless";
    
    public void setLocalfilemode(String localfilemode) {
        m_localfilemode = localfilemode;
    }
    public String getLocalfilemode() {
        return m_localfilemode;
    }
    String m_localfilemode ;
    
    public void setImagereduction ( String imageReduction ) {
        m_imagereduction = imageReduction;
    }
    public String getImagereduction () { return m_imagereduction; }
    String m_imagereduction;
    
    public void setMaxsinglefilesize ( String maxsinglefilesize ) {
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
    boolean m_onerequestperfile = false;
    
    public void setMaxnumberoffiles ( String maxnumberoffiles ) {
        m_maxnumberoffiles = ValueManager.decodeInt(maxnumberoffiles, 0);
    }
    public String getMaxnumberoffiles () {
        return "" + m_maxnumberoffiles;
    }
    int m_maxnumberoffiles = 0;

    public FILEUPLOADBUTTONElement()
    {
        // The inherited drop-receive change flag is raised at construction, even if no
        // drop-receive attribute is ever set, so the file tokens from getDropreceive are in play
        // from the start.
        m_changeDropreceive = true;
    }

    public void setTrigger ( String trigger ) {
        m_trigger = trigger;
        m_changeTrigger = true;
    }
    public String getTrigger () { return m_trigger; }
    String m_trigger;/*trigger in this control means to trigger a upload action*/
    
    /**
     * This is set by setTrigger and consumed by applyComponentData.
     */
    boolean m_changeTrigger = false;

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeTrigger)
        {
            // The flag is cleared before scheduling, so a later apply without a new trigger does
            // not open another upload.
            m_changeTrigger = false;
            if ( m_trigger != null )
            {
                // The upload is deferred with invokeMuchLater, and null stands in for the event
                // because no user event exists here; triggerServer ignores it anyway.
                CCFxUtil.invokeMuchLater( new Runnable() { public void run() { triggerServer(null); } });
            }
        }
    }

    @Override
    public String getDropreceive() {
        String dropReceiveDefinitionBase = super.getDropreceive(); 
        if (dropReceiveDefinitionBase == null) {
            if ( m_multiselect ) return "ccfilename;ccfilenames";
            else return "ccfilename";
        }
        if (m_multiselect) dropReceiveDefinitionBase = "ccfilename;ccfilenames;" + dropReceiveDefinitionBase;
        else dropReceiveDefinitionBase = "ccfilename;" + dropReceiveDefinitionBase;
        return dropReceiveDefinitionBase;
    }
    
    @Override
    protected void triggerServer(CC_Event ccEvent){
        FileUploader fileUploader = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile );
        fileUploader.start( m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename, m_infopopuptype, m_fileselectiondialogtitle );
    }
    
    @Override
    protected Runnable createHotkeyCallBack () {
        // The hotkey starts the same dialog-based upload as pressing the button.
        return new Runnable() { public void run() { triggerServer(null); } };
    }
    
    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return false;
    }
    
    @Override
    public void reactOnDrop ( boolean copy, DragDropUtil.MatchInfo matchInfo, double osx, double osy ) {
        // The match carries its token as a prefix, such as "ccfilenames:" followed by a CSV list
        // or "ccfilename:" followed by one path. The two prefixes cannot both match, because the
        // colon comes at a different position in each.
        String match = matchInfo.getMatch();
        if (match.startsWith("ccfilenames:"))
        {
            String filenamesCSV = match.substring( "ccfilenames:".length() );
             
            // The text after the prefix is split by ValueManager.decodeCSV, and each resulting
            // entry becomes one File below.
            String[] filenames = ValueManager.decodeCSV(filenamesCSV);
          
            // The array is sized to the decoded entry count and filled in order, so for
            // "ccfilenames:a,b" files[0] is "a" and files[1] is "b".
            File[] files = new File[filenames.length];
            int counter = 0;
            for (String filename : filenames) {
                files[counter] = new File(filename);
                counter++;
            }
            uploadFiles(files);
            return;
        }
        if (match.startsWith("ccfilename:"))
        {
            // A single-file drop becomes an array of one path, and the same upload path is used.
            String fileName = match.substring("ccfilename:".length());
            File[] files = new File[1];
            files[0] = new File(fileName);
            uploadFiles(files);
        } else // let the base class do the work
        super.reactOnDrop(copy, matchInfo, osx, osy);
    }
    
    /**
     * This uploads the given files without opening a selection dialog. Only the size and count
     * limits and the asynchronous flag go to startUploadFiles. The extension filter, file name,
     * popup type and dialog title are used only by the dialog path in triggerServer.
     */
    protected void uploadFiles(File[] files){
        FileUploader fileUploader = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile );
        fileUploader.startUploadFiles( files, m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_asynchronous );
    }
}
