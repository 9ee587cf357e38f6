/*
 * Adds file upload to the file chooser element. A click or hotkey opens the upload dialog through
 * a FileUploader. A drop of one or more file names uploads them directly, without the dialog. The
 * setters decode server attribute strings into fields, and each upload path builds a new
 * FileUploader from the current field values, so a changed limit or URL takes effect on the next
 * upload. After a dialog upload, the chosen name goes into the inherited field and is reported as
 * a user change.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.DragDropUtil;
import org.daltenia.fxclient.elements.util.FileUploader;

/**
 * Element for file uploads.
 */
public class FILEUPLOADElement extends FILECHOOSERElement {

    boolean m_multiselect;

    /**
     * Decoded with false as default; this flag decides whether the dialog allows several files and
     * whether getDropreceive accepts the multi-name drop type.
     */
    public void setMultiselect(String b) {
        m_multiselect = ValueManager.decodeBoolean(b, false);
    }

    public String getMultiselect() {
        return "" + m_multiselect;
    }

    String m_fileextensions;

    @Override
    public void setFileextensions(String s) {
        m_fileextensions = s;
    }

    @Override
    public String getFileextensions() {
        return m_fileextensions;
    }

    /**
     * Total size limit, decoded as an int with 0 as default; it is passed unchanged to both start
     * and startUploadFiles.
     */
    int m_maxfilesize = 0;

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
    
    /**
     * Per-file limit, held as a long and read with decodeLong, unlike the int total limit above.
     */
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
     * Flags the drop-receive setting as changed from the start, so the file-name types from
     * getDropreceive count as pending even if no dropreceive attribute is ever set.
     */
    public FILEUPLOADElement() {
        m_changeDropreceive = true;
    }

    @Override
    protected void triggerServer() {
        FileUploader fu = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile);
        // start returns the resulting file name or null; on null the field and its change state
        // are left as they were.
        String fileNameResult = fu.start(m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename, null, m_fileselectiondialogtitle);
        if ( fileNameResult != null )
        {
            // the field shows the file and reports it as changed (compared to m_text)
            m_field.setValue(fileNameResult);
            // Must follow setValue so the change check sees the new field value.
            processChangeByUser(false);
        }
    }

    @Override
    protected Runnable createHotkeyCallBack() {
        return new Runnable() {
            public void run() {
                triggerServer();
            }
        };
    }
    
    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return false;
    }
    
    /**
     * Puts the file drop types in front of whatever the parent accepts. For example, with
     * multiselect on and a parent value of "x" the result is "ccfilename;ccfilenames;x", and with
     * a null parent value only the file types remain.
     */
    @Override
    public String getDropreceive() {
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
            // The text after the "ccfilenames:" prefix is CSV-decoded into one path per entry, and
            // every path is wrapped in a File and uploaded in a single call.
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
            // For "ccfilename:doc.pdf" the path is "doc.pdf"; only this single-name branch also
            // shows the path in the field, after the upload has been started.
            String file = match.substring("ccfilename:".length());
            File[] toBeUploaded = new File[]{ new File(file) };
            uploadFiles(toBeUploaded);
            m_field.setValue(file);
        }
        else
            super.reactOnDrop(b, mi, x, y);
    }

    protected void uploadFiles( File[] files)
    {
        // Drops skip the dialog, so extensions, default file name, multiselect and dialog title
        // are not passed; only the limits and the asynchronous flag apply.
        FileUploader fu = new FileUploader( m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_onerequestperfile);
        fu.startUploadFiles(files, m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_asynchronous);
    }
}
