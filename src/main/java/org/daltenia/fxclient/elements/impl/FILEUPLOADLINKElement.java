/*
 * Offers the same upload behaviour as the upload field, on a hyperlink. A click, a hotkey or a
 * server-set trigger opens the upload dialog through a FileUploader, and dropped file names are
 * uploaded directly. A link has no input field, so the name returned by the dialog is not kept.
 * Setting the trigger attribute schedules a dialog opening that runs only after applyComponentData
 * and the current processing are done.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.util.FileUploader;

/**
 * Element for file upload via hyperlink.
 */
public class FILEUPLOADLINKElement extends LINKElement {

    boolean m_multiselect;

    public void setMultiselect(String b) {
        m_multiselect = ValueManager.decodeBoolean(b, false);
    }

    public String getMultiselect() {
        return "" + m_multiselect;
    }

    String m_fileextensions;

    public void setFileextensions(String s) {
        m_fileextensions = s;
    }

    public String getFileextensions() {
        return m_fileextensions;
    }

    /**
     * Held as a long, but read through decodeInt with 0 as default.
     */
    long m_maxfilesize = 0;

    public void setMaxfilesize(String i) {
        m_maxfilesize = ValueManager.decodeInt(i, 0);
    }

    public String getMaxfilesize() {
        return "" + m_maxfilesize;
    }

    boolean m_asynchronous = false;

    public void setAsynchronous(String b) {
        m_asynchronous = ValueManager.decodeBoolean(b, false);
    }

    public String getAsynchronous() {
        return "" + m_asynchronous;
    }

    String m_asynchronousuploadurl;

    public void setAsynchronousuploadurl(String asynchronousuploadurl) {
        m_asynchronousuploadurl = asynchronousuploadurl;
    }

    public String getAsynchronousuploadurl() {
        return m_asynchronousuploadurl;
    }

    String m_filename;

    public void setFilename(String filename) {
        m_filename = filename;
    }

    public String getFilename() {
        return m_filename;
    }
    
    String m_localfilemode;

    public void setLocalfilemode(String localfilemode) {
        m_localfilemode = localfilemode;
    }

    public String getLocalfilemode() {
        return m_localfilemode;
    }
    String m_imagereduction;

    public void setImagereduction(String imagereduction) {
        m_imagereduction = imagereduction;
    }

    public String getImagereduction() {
        return m_imagereduction;
    }

    long m_maxsinglefilesize = 0;

    public void setMaxsinglefilesize(String i) {
        m_maxsinglefilesize = ValueManager.decodeLong(i, 0);
    }

    public String getMaxsinglefilesize() {
        return "" + m_maxsinglefilesize;
    }
    
    String m_fileselectiondialogtitle;

    public void setFileselectiondialogtitle(String fileselectiondialogtitle) {
        m_fileselectiondialogtitle = fileselectiondialogtitle;
    }

    public String getFileselectiondialogtitle() {
        return m_fileselectiondialogtitle;
    }
    
    boolean m_onerequestperfile = false;
    
    public void setOnerequestperfile(String b) {
        m_onerequestperfile = ValueManager.decodeBoolean(b, false);
    }

    public String getOnerequestperfile() {
        return "" + m_onerequestperfile;
    }
    
    int m_maxnumberoffiles = 0;

    public void setMaxnumberoffiles(String i) {
        m_maxnumberoffiles = ValueManager.decodeInt(i, 0);
    }

    public String getMaxnumberoffiles() {
        return "" + m_maxnumberoffiles;
    }
    
    /**
     * Any value set here counts as a request to open the dialog; the value itself is only checked
     * against null.
     */
    String m_trigger;

    boolean m_changeTrigger = false;

    /**
     * Sets the change flag even when the same value arrives again, so each call can open the
     * dialog once more.
     */
    public void setTrigger(String s) {
        m_trigger = s;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }
    
    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            // Cleared before scheduling, so later applyComponentData calls without a new
            // setTrigger do not reopen the dialog; a null trigger only clears the flag.
            m_changeTrigger = false;
            if (m_trigger != null) {
                // start the upload dialog after the current processing has finished
                CCFxUtil.invokeMuchLater( new Runnable() {
                	public void run() {
                		triggerServer();
                	}
                });
            }
        }
    }
    
    public FILEUPLOADLINKElement() {
        // Marks the drop-receive setting as changed from construction on, so the file-name types
        // from getDropreceive are pending without any dropreceive attribute.
        m_changeDropreceive = true;
    }

    @Override
    protected void triggerServer() {
        FileUploader fu = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile);
        // The returned file name is ignored, since the link has no field to show it in.
        fu.start(m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename, null, m_fileselectiondialogtitle);
    }

    @Override
    protected Runnable createHotkeyCallBack() {
        // Hotkeys open the upload dialog the same way a click does.
        return new Runnable() {
            public void run() {
                triggerServer();
            }
        };
    }

    @Override
    public String getDropreceive() {
        // Puts the file drop types in front of the parent's accepted types; with multiselect off
        // and a null parent value the result is just "ccfilename".
        String super_dropreceive = super.getDropreceive();
        if ( super_dropreceive == null )
        {
            if ( m_multiselect )
                return "ccfilename;ccfilenames";
            else    
                return "ccfilename";
        }
        else
        {
            if ( m_multiselect )
                return "ccfilename;ccfilenames;" + super_dropreceive;
            else    
                return "ccfilename;" + super_dropreceive;
        }
    }

    @Override
    public void reactOnDrop(boolean b, DragDropUtil.MatchInfo mi, double x, double y) {
        String match = mi.getMatch();
        if ( match.startsWith("ccfilenames:"))
        {
            // The text after "ccfilenames:" is CSV-decoded into separate paths, all uploaded in
            // one call.
            String concats = match.substring("ccfilenames:".length());
            String[] files = ValueManager.decodeCSV(concats);
            File[] toBeUploaded = new File[files.length];
            int i = 0;
            for ( String file: files )
            {
                toBeUploaded[i] = new File(file);
                i++;
            }
            uploadFiles(toBeUploaded);
        }
        else if ( match.startsWith("ccfilename:"))
        {
            // Single-name drop: for "ccfilename:doc.pdf" only "doc.pdf" is uploaded, and nothing
            // else on the link changes.
            String file = match.substring("ccfilename:".length());
            File[] toBeUploaded = new File[]{ new File(file) };
            uploadFiles(toBeUploaded);
        }
        else
            super.reactOnDrop(b, mi, x, y);
    }

    protected void uploadFiles( File[] files)
    {
        // A new FileUploader per drop reads the current settings; dialog-only settings such as
        // extensions and title are not passed.
        FileUploader fu = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile);
        fu.startUploadFiles(files, m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_asynchronous);
    }
    
    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        // Returns false, so starting an upload from the link does not count as a server call that
        // closes popups.
        return false;
    }
    
}
