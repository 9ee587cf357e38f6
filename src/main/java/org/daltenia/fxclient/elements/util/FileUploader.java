/*
 * Lets the user pick local files, or takes a named file directly in certain local-file modes,
 * checks them against count and size limits, and sends their contents to the server. start
 * resolves the file list and hands it to startUploadFiles, which either builds a synchronous
 * hex-encoded upload(...) command for the page's server call or calls startUploadAsynchronous. The
 * asynchronous path runs an UploadWorker that POSTs the data over HTTP and reports progress to a
 * CC_UploadInfoDialog through runnables queued with CCFxUtil.invokeLater. The dialog and the
 * worker are held in shared fields and are cleared together by closeUploadInfoDialog. Images may
 * be shrunk according to m_imagereduction before they are sent.
 */
package org.daltenia.fxclient.elements.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ImageShrinker;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_UploadInfoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.Page;

public class FileUploader
{
    /**
     * Progress dialog for the asynchronous upload; null for dark uploads and after
     * closeUploadInfoDialog, so code on the FX thread checks it before use.
     */
    CC_UploadInfoDialog  m_uid;
    Page                 m_page;
    PageElement          m_pageElement;

    /**
     * Raw upload address; startUploadAsynchronous converts it through the page before handing it
     * to the worker.
     */
    String               m_url;

    /**
     * Worker of the running upload; set in startUploadAsynchronous, cleared by
     * closeUploadInfoDialog, and checked by abortUpload.
     */
    UploadWorker         m_uploadWorker;

    /**
     * Owner window for the file chooser, taken from the page element at construction.
     */
    Window               m_baseWindow;

    /**
     * Compared with "darkapproved" and "dark" in start, and tested for containing "dark" in
     * startUploadFiles.
     */
    String               m_localfilemode;
    /**
     * The value "modal" makes the progress dialog modal; any other value, including null, does
     * not.
     */
    String               m_infopouptype;
    /**
     * Comma-separated integers, read by readFile as three parameters with the third as a quality
     * percentage; null turns image shrinking off.
     */
    String               m_imagereduction;

    /**
     * Mutable holder, so anonymous callbacks can add to a count reached through a final local
     * variable.
     */
    class FinalCounter
    {
        long counter = 0;
    }

    /**
     * Shows a failure's message in the progress dialog; the worker queues it only after seeing a
     * non-null m_uid.
     */
    class UidSetMessageRunnable implements Runnable
    {
        Throwable i_t;

        public UidSetMessageRunnable(Throwable t)
        {
            i_t = t;
        }

        @Override
        public void run()
        {
            m_uid.setMessage(ClientLiterals.getLit("errorwithdetail"), i_t.getMessage());
        }
    }

    /**
     * Queued on the FX thread to update the progress dialog's text and, optionally, its
     * percentage.
     */
    class UidSetInfoMessageRunnable implements Runnable
    {
        String i_infoMessage;
        /**
         * -1 means no percentage, which makes run use the two-argument setInfoMessage.
         */
        int    i_percentage = -1;

        public UidSetInfoMessageRunnable(String infoMessage)
        {
            i_infoMessage = infoMessage;
        }

        public UidSetInfoMessageRunnable(String infoMessage, long counter, long counterMax)
        {
            i_infoMessage = infoMessage;
            // Float division, for example 2500 of 10000 bytes gives 0.25 * 100 = 25. When both
            // values are 0, 0/0 is NaN and Math.round turns it into 0.
            i_percentage = Math.round(((float) counter / (float) counterMax) * 100f);
        }

        @Override
        public void run()
        {
            // The dialog may have been closed and the field nulled between queuing and running
            // this.
            if (m_uid != null)
            {
                if (i_percentage >= 0)
                {
                    m_uid.setInfoMessage(i_infoMessage, null, i_percentage);
                }
                else
                {
                    m_uid.setInfoMessage(i_infoMessage, null);
                }
            }
        }
    }

    /**
     * Thread that sends the files. startUploadAsynchronous starts it in the background or calls
     * run inline.
     */
    public class UploadWorker extends Thread
    {
        String  i_url;
        File[]  i_files;

        public UploadWorker(String url, File[] files)
        {
            i_url = url;
            i_files = files;
        }

        @Override
        public void run()
        {
            String message = ClientLiterals.getLit("upload_message");
            try
            {
                // The sum of all file lengths is the denominator for progress percentages.
                final FinalCounter maxCount = new FinalCounter();

                // how much data do we have to upload?
                //
                for (File file : i_files)
                {
                    maxCount.counter += file.length();
                }
                
                // embedded URLs receive the files as posted parameters
                if (i_url.startsWith ("embedded://"))
                {
                    // Index n pairs FILENAMEn with CONTENTn. Whole files are read into memory with
                    // FileManager.readFile, so no image shrinking or progress reporting happens in
                    // this branch.
                    int counter = 0;
                    List<String> paramNames = new ArrayList<String> ();
                    List<String> paramValues = new ArrayList<String> ();
                    for (File file : i_files)
                    {
                        // Backslashes become slashes before URL encoding, e.g. C:\a\b.txt becomes
                        // C:/a/b.txt and then C%3A%2Fa%2Fb.txt.
                        String fileName = file.getAbsolutePath().replace('\\', '/');
                        byte[] bytes = FileManager.readFile (file.getAbsolutePath(), true);
                        fileName = URLEncoder.encode(fileName, "UTF-8");
                        paramNames.add ("FILENAME" + counter);
                        paramValues.add (fileName);
                        paramNames.add ("CONTENT" + counter);
                        paramValues.add (ValueManager.encodeHexString (bytes));
                        counter ++;
                    }
                    DataTransfer.postEmbeddedURL (i_url, paramNames, paramValues);  
                }
                else
                {
                    Date d1 = new Date();
                    // Chooses between one POST per file and a single POST that carries every file.
                    if (m_oneRequestPerFile)
                    {
                        final FinalCounter bytesCounter = new FinalCounter();
                        for (File file : i_files)
                        {
                            final File thatFile = file;
                            // Each request gets its own DataTransfer, carrying the page's session
                            // id and session check id.
                            DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
                            dt.setContentType("application/octet-stream");
                            // The callback writes a form-encoded body while the connection is
                            // open, so file content is streamed as hex rather than built in
                            // memory.
                            dt.openOutputStreamWriterToURL(i_url, true, new DataTransfer.ExtOutputStreamCallback()
                            {
                                public void triggerWritingContent(OutputStreamWriter writer) throws Exception
                                {
                                    String fileName = thatFile.getAbsolutePath().replace('\\', '/');
                                    fileName = URLEncoder.encode(fileName, "UTF-8");
                                    // The index is always 0 because each request carries exactly
                                    // one file.
                                    writer.write("FILENAME" + 0 + "=" + fileName + "&CONTENT" + 0 + "=");
                                    // Shrinkable images come from memory after readFile; other
                                    // files are streamed from disk.
                                    InputStream fis = readInputStreamForFile (thatFile);
                                    while (true)
                                    {
                                        // Reads in chunks of up to 100 bytes; read returns -1 at
                                        // end of stream, which ends the loop.
                                        byte[] bytes = new byte[100];
                                        int numOfBytes = fis.read(bytes);
                                        bytesCounter.counter += numOfBytes;
                                        if (numOfBytes <= 0)
                                            break;
                                        // A short last chunk is copied into an exactly sized array
                                        // so the hex encoding covers only the bytes actually read.
                                        if (numOfBytes < bytes.length)
                                        {
                                            byte[] newBytes = new byte[numOfBytes];
                                            for (int j = 0; j < numOfBytes; j++)
                                                newBytes[j] = bytes[j];
                                            bytes = newBytes;
                                        }
                                        char[] cs = ValueManager.encodeHexString(bytes).toCharArray();
                                        writer.write(cs);
                                        // Progress is queued only when the running total is an
                                        // exact multiple of 1000. With full 100-byte chunks this
                                        // happens every tenth chunk, and $1$ shows kilobytes, e.g.
                                        // 3000 bytes gives "3".
                                        if ((bytesCounter.counter) % 1000 == 0)
                                        {
                                            String s = message
                                                    .replace("$1$", new StringBuilder().append(bytesCounter.counter / 1000).toString());
                                            CCFxUtil.invokeLater(new UidSetInfoMessageRunnable(s, bytesCounter.counter, maxCount.counter));
                                        }
                                    }
                                    fis.close();
                                }
                            });
                        }
                    }
                    else
                    {
                        DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
                        dt.setContentType("application/octet-stream");
                        dt.openOutputStreamWriterToURL(i_url, true, new DataTransfer.ExtOutputStreamCallback()
                        {
                            public void triggerWritingContent(OutputStreamWriter writer) throws Exception
                            {
                                // counter numbers the parameter pairs; bytesCounter runs across
                                // all files, so the percentage covers the whole upload.
                                long counter = 0;
                                long bytesCounter = 0;
                                for (File file : i_files)
                                {
                                    String fileName = file.getAbsolutePath().replace('\\', '/');
                                    fileName = URLEncoder.encode(fileName, "UTF-8");
                                    // From the second file on, "&" separates the pairs, e.g.
                                    // FILENAME0=..&CONTENT0=..&FILENAME1=..&CONTENT1=...
                                    if (counter > 0)
                                        writer.write("&");
                                    writer.write("FILENAME" + counter + "=" + fileName + "&CONTENT" + counter + "=");
                                    InputStream fis = readInputStreamForFile(file);
                                    while (true)
                                    {
                                        byte[] bytes = new byte[100];
                                        int numOfBytes = fis.read(bytes);
                                        bytesCounter += numOfBytes;
                                        if (numOfBytes <= 0)
                                            break;
                                        if (numOfBytes < bytes.length)
                                        {
                                            byte[] newBytes = new byte[numOfBytes];
                                            for (int j = 0; j < numOfBytes; j++)
                                                newBytes[j] = bytes[j];
                                            bytes = newBytes;
                                        }
                                        char[] cs = ValueManager.encodeHexString(bytes).toCharArray();
                                        writer.write(cs);
                                        if ((bytesCounter) % 1000 == 0)
                                        {
                                            String s = message.replace("$1$", new StringBuilder().append(bytesCounter / 1000).toString());
                                            CCFxUtil.invokeLater(new UidSetInfoMessageRunnable(s, bytesCounter, maxCount.counter));
                                        }
                                    }
                                    fis.close();
                                    counter++;
                                }
                                // The writer is closed after the last file, which ends the single
                                // request body.
                                writer.close();
                                Date d2 = new Date();
                                long diff = d2.getTime() - d1.getTime();
                            }
                        });
                    }
                    Date d2 = new Date();
                    long l = d2.getTime() - d1.getTime();
                }
                // Forces the bar to 100 percent (100 of 100) once all sending has finished.
                CCFxUtil.invokeLater(new UidSetInfoMessageRunnable("", 100, 100));
                // There is no dialog to switch for dark uploads.
                if (m_uid != null)
                {
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_uid.switchToFinished();
                        }
                    });
                }

                // The server is told of completion only while the page element still exists.
                if (!m_pageElement.isDestroyed())
                {
                    // called on the FX thread, where the page runs the calls it queued while occupied
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            m_page.callServerWhenPossible(m_pageElement, m_pageElement.getId() + ".action", "uploadasynchronousfinished", null);
                        }
                    });
                }
                // Keeps the finished dialog visible for about two seconds before it is closed.
                try
                {
                    Thread.currentThread();
                    Thread.sleep(2000);
                }
                catch (Throwable e)
                {
                }
                // Closing on the FX thread also clears m_uploadWorker.
                CCFxUtil.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        closeUploadInfoDialog();
                    }
                });
            }
            catch (final Throwable t)
            {
                // A failure is shown in the progress dialog when one exists; otherwise a modal OK
                // dialog appears over the page's owning dialog.
                if (m_uid != null)
                {
                    CCFxUtil.invokeLater(new UidSetMessageRunnable(t));
                }
                else
                {
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Window w = m_pageElement.getPage().getOwningDialog();
                            CC_Control c = m_pageElement.getComponent();
                            CC_OKDialog.showAndWait(w, "Problem occurred when transferring files to server: " + t.toString(), null, c);
                        }
                    });
                }
                // Every failure is logged, whichever way it is shown.
                CLog.L.log(CLog.LL_ERR, "Error when uploading files", t);
            }
        }
    }

    /**
     * Connects the dialog's abort and close actions to this uploader.
     */
    public class UploadInfoListener implements CC_UploadInfoDialog.IListener
    {

        @Override
        public void reactOnAbortUpload()
        {
            abortUpload();
        }

        @Override
        public void reactOnCloseUpload()
        {
            closeUploadInfoDialog();
        }

    }

    /**
     * Stops the worker thread with Thread.stop, ignores anything thrown, and closes the dialog.
     * Does nothing once m_uploadWorker is null, e.g. after an earlier close.
     */
    protected void abortUpload()
    {
        if (m_uploadWorker != null)
        {
            try
            {
                m_uploadWorker.stop();
            }
            catch (Throwable t)
            {
            }
            closeUploadInfoDialog();
        }
    }

    /**
     * Hides the dialog and closes its Stage, then resets both fields. A second call finds m_uid
     * null and only clears the worker again.
     */
    protected void closeUploadInfoDialog()
    {
        if (m_uid != null)
        {
            m_uid.setVisible(false);
            ((Stage) m_uid.getScene().getWindow()).close();
            m_uid = null;
        }
        m_uploadWorker = null;
    }
    
    /**
     * Set once by the constructor and read by UploadWorker to pick its sending path.
     */
    boolean m_oneRequestPerFile = false;

    /**
     * The chooser's owner window is looked up from the page element here, so the element must
     * already be attached to a window.
     */
    public FileUploader(String url, Page page, PageElement pageElement, String localfilemode, String imagereduction, boolean oneRequestPerFile)
    {
        m_page = page;
        m_url = url;
        m_localfilemode = localfilemode;
        m_pageElement = pageElement;
        m_baseWindow = pageElement.findWindow();
        m_imagereduction = imagereduction;
        m_oneRequestPerFile = oneRequestPerFile;
    }

    /**
     * Returns null when the user cancels the chooser; otherwise it returns whatever
     * startUploadFiles returns.
     */
    public String start(long maxfilesize, long maxsinglefilesize, int maxnumberoffiles, boolean multiselect, boolean asynchronous, String fileextensions,
            String filename, String infopopuptype, String title)
    {
        boolean isLocalFileName = false;
        boolean isFileNameExisting = false;

        m_infopouptype = infopopuptype;

        String fileNameResult = null;

        String proposal = "";
        if (filename != null)
        {
            // The name is made a valid file name first. A ${local}/ or {local}/ prefix counts as
            // local only when a local directory is configured, and updateTempLocalFileName then
            // resolves the name.
            filename = ValueManager.encodeIntoValidFileName(filename, false);
            if (LocalClientConfiguration.getLocalDirectory() != null && (filename.startsWith("${local}/") || filename.startsWith("{local}/")))
            {
                isLocalFileName = true;
            }
            filename = FileUtil.updateTempLocalFileName(filename);

            if (FileManager.checkIfFileExists(filename))
            {
                isFileNameExisting = true;
            }
            // A bare name without a slash gets the last upload directory in front, e.g.
            // "report.pdf" becomes s_lastDirectoryWSUpload + "report.pdf".
            if (filename.indexOf('/') < 0)
            {
                proposal = FileUtil.s_lastDirectoryWSUpload + filename;
            }
            else
            {
                proposal = filename;
            }
        }
        else
        {
            // Without a given name, the last uploaded file name is proposed.
            proposal = FileUtil.s_lastFileNameUpload;
        }

        File[] files;
        // && binds tighter than ||, so this reads (exists and "darkapproved") or (exists and
        // "dark" and local); either case skips the chooser.
        if (isFileNameExisting && "darkapproved".equals(m_localfilemode) || isFileNameExisting && "dark".equals(m_localfilemode) && isLocalFileName)
        {
            // if the file exists and LOCALMODE is set to 'darkapproved' we will bypass opening the FileChooser
            files = new File[] { new File(proposal) };
        }
        else
        {
            // create filechooser
            //
            FileChooser fc = new FileChooser();
            CCFxUtil.passFileExtensionsToFileChooser(fc, fileextensions);
            if (title == null)
                fc.setTitle(ClientLiterals.getLit("upload_popuptitle"));
            else
                fc.setTitle(title);
            CCFxUtil.passFileProposalToChooser(fc, proposal);

            // Single selection; showOpenDialog returns null on cancel.
            if (!multiselect)
            {
                File result = fc.showOpenDialog(m_baseWindow);
                if (result == null)
                {
                    return null;
                }
                if (!multiselect)
                {
                    files = new File[] { result };
                }
                else
                {
                    files = new File[] { result };
                }
            }
            else
            {
                // Multiple selection; null or an empty list counts as a cancel.
                List<File> result = fc.showOpenMultipleDialog(m_baseWindow);
                if (result == null || result.size() <= 0)
                {
                    return null;
                }
                files = new File[result.size()];
                result.toArray(files);
            }
        }
        
        fileNameResult = startUploadFiles (files, maxfilesize, maxsinglefilesize, maxnumberoffiles, asynchronous);
        
        return fileNameResult;
    }
    
    /**
     * Checks existence, count and sizes, stopping with a dialog and returning null at the first
     * failure. Otherwise it records the first file as last uploaded and sends either synchronously
     * or asynchronously, returning the first file's absolute path.
     */
    public String startUploadFiles (File[] files, long maxfilesize, long maxsinglefilesize, int maxnumberoffiles, boolean asynchronous)
    {
        String fileNameResult = null;

        // check files whether they are existing
        //
        for (File file : files)
        {
            // The first missing file stops the whole upload.
            if (!FileManager.checkIfFileExists(file.getAbsolutePath()))
            {
                Window w = m_pageElement.getPage().getOwningDialog();
                CC_Control c = m_pageElement.getComponent();
                CC_OKDialog.showAndWait(w, ClientLiterals.getLit("upload_notexist").replace("$1$", file.getAbsolutePath()), null, c);
                return null;
            }
        }

        // check size of files
        //
        long accumSize = 0;
        // Holds the largest single file length, not a sum.
        long accumSingleSize = 0;
        for (File selFile : files)
        {
            String extension;
            // When image reduction is set, files whose extension ImageShrinker supports count
            // toward neither limit, since readFile shrinks them before sending.
            if (m_imagereduction == null || !ImageShrinker.checkIfShrinkingIsSupported(extension = ValueManager.getFileExtension(selFile.getAbsolutePath())))
            {
                accumSize += selFile.length();
                if (accumSingleSize < selFile.length())
                    accumSingleSize = selFile.length();
            }
        }
        // Values of 1 or less skip the count check.
        if (maxnumberoffiles > 1)
        {
            if (files.length > maxnumberoffiles)
            {
                Window w = m_pageElement.getPage().getOwningDialog();
                CC_Control c = m_pageElement.getComponent();
                String message = ClientLiterals.getLit("upload_numberoffiles_exceeded1").replace("$1$", files.length + "") + "\n"
                        + ClientLiterals.getLit("upload_numberoffiles_exceeded2").replace("$1$", maxnumberoffiles + "");
                CC_OKDialog.showAndWait(w, message, null, c);
                return null;
            }
        }
        // Zero or negative disables the limit. Sizes are shown in kB by dividing by 1000, e.g.
        // 2500000 bytes shows as "2500 kB".
        if (maxfilesize > 0)
        {
            if (accumSize > maxfilesize)
            {
                Window w = m_pageElement.getPage().getOwningDialog();
                CC_Control c = m_pageElement.getComponent();
                String message = ClientLiterals.getLit("upload_exceeded1").replace("$1$", (accumSize / 1000) + " " + ClientLiterals.getLit("kB")) + "\n"
                        + ClientLiterals.getLit("upload_exceeded2").replace("$1$", (maxfilesize / 1000) + " " + ClientLiterals.getLit("kB"));
                CC_OKDialog.showAndWait(w, message, null, c);
                return null;
            }
        }
        if (maxsinglefilesize > 0)
        {
            if (accumSingleSize > maxsinglefilesize)
            {
                Window w = m_pageElement.getPage().getOwningDialog();
                CC_Control c = m_pageElement.getComponent();
                String message = ClientLiterals.getLit("upload_singlefile_exceeded1").replace("$1$", (accumSingleSize / 1000) + " " + ClientLiterals.getLit("kB"))
                        + "\n" + ClientLiterals.getLit("upload_singlefile_exceeded2").replace("$1$", (maxsinglefilesize / 1000) + " " + ClientLiterals.getLit("kB"));
                CC_OKDialog.showAndWait(w, message, null, c);
                return null;
            }
        }

        // store the information regarding last upload in the file utilities
        //
        for (File selFile : files)
        {
            FileUtil.passLastTouchedFileNameUpload(selFile.getAbsolutePath());
            fileNameResult = selFile.getAbsolutePath();
            break;
        }

        // in case of synchronous call the contents is sent as hex strings
        // within the server call
        //
        if (!asynchronous)
        {
            // Builds upload(hex0,name0,hex1,name1,...) as a list of pieces joined later.
            List<String> buffer = new ArrayList<String>();

            buffer.add("upload(");
            int counter = 0;

            for (File selFile : files)
            {
                String fileName = selFile.getAbsolutePath();
                // The path is turned into a valid file name before it is read and before it is
                // sent.
                fileName = ValueManager.encodeIntoValidFileName(fileName, false);

                byte[] bytes = readFile(fileName);
                CLog.L.log(CLog.LL_INF, "Upload: length of byte array " + bytes.length);

                String hexBytes = ValueManager.encodeHexString(bytes);
                // Dropping references lets each large array be collected while later files are
                // processed.
                bytes = null;
                CLog.L.log(CLog.LL_INF, "Upload: length of hex byte string " + hexBytes.length());

                if (counter != 0)
                    buffer.add(",");
                buffer.add(hexBytes);
                hexBytes = null;

                buffer.add(",");
                // Commas in the name become \x2C so they cannot split the command's argument list.
                buffer.add(fileName.replace(",", "\\x2C"));

                counter++;
            }
            buffer.add(")");
            
            String uploadCommand = ValueManager.concatenateStrings(buffer, true);
            
            // Sends the whole command in one server call; the method then returns without starting
            // a worker.
            m_page.callServer(m_pageElement, m_pageElement.getId() + ".action", uploadCommand);
            return fileNameResult;
        }
        else
        {
            boolean darkUpload = false;
            // Any mode containing "dark", such as "dark" or "darkapproved", uploads without a
            // progress dialog.
            if (m_localfilemode != null && m_localfilemode.contains("dark"))
            {
                darkUpload = true;
            }
            // Walks up through parent elements until one has a component.
            CC_Control component = findPageElementComponent (m_pageElement);
            startUploadAsynchronous (component, files, true, darkUpload);
        }
        return fileNameResult;
    }

    /**
     * Converts the upload address through the page, shows the progress dialog on the FX thread
     * unless the upload is dark, then creates the worker and either starts it or runs it on the
     * caller's thread.
     */
    public void startUploadAsynchronous(CC_Control component, final File[] files, boolean inNewThread, boolean darkUpload)
    {
        String uploadUrl = m_url;
        uploadUrl = m_page.convertWebappReferenceToURL(uploadUrl);

        if (!darkUpload)
        {
            // Copied into a final local so the anonymous Runnable can capture it.
            final boolean modal;
            {
                boolean modalTemp = false;
                if ("modal".equals(m_infopouptype))
                    modalTemp = true;
                modal = modalTemp;
            }

            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    m_uid = CC_UploadInfoDialog.show(null, modal, m_pageElement.getComponent(), m_page.getStyle(), m_page.getFullRootUrlNS());
                    m_uid.setListener(new UploadInfoListener());
                    m_uid.setFromAddress(files.length + " file(s)");
                }

            };
            // Already on the FX worker thread the dialog is created at once; from any other thread
            // it is queued there.
            if (Thread.currentThread() == CCFxUtil.getFxWorkerThread())
            {
                r.run();
            }
            else
            {
                CCFxUtil.invokeLater(r);
            }
        }
        else
        {
            // Clears any dialog left over, so the worker's dialog updates are skipped for dark
            // uploads.
            m_uid = null;
        }

        m_uploadWorker = new UploadWorker(uploadUrl, files);
        // With inNewThread false, run executes on the caller's thread and blocks until the upload
        // and its two-second pause are done.
        if (inNewThread)
        {
            m_uploadWorker.start();
        }
        else
            m_uploadWorker.run();

    }

    /**
     * True only while a dialog exists and is visible; a null m_uid throws, and the catch turns
     * that into false.
     */
    public boolean checkIfActive()
    {
        try
        {
            if (!m_uid.isVisible())
                return false;
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Searches upward through parents and returns null when no element in the chain has a
     * component.
     */
    private CC_Control findPageElementComponent(PageElement pageElement)
    {
        if (pageElement.getComponent() != null)
            return pageElement.getComponent();
        if (pageElement.getParent() != null)
            return findPageElementComponent(pageElement.getParent());
        return null;
    }

    /**
     * Images whose extension ImageShrinker supports are read whole through readFile, which can
     * shrink them, and served from memory; other files are streamed from disk.
     */
    private InputStream readInputStreamForFile(File file) throws Exception
    {
        InputStream result;
        String extension = ValueManager.getFileExtension(file.getName());
        if (ImageShrinker.checkIfShrinkingIsSupported(extension))
        {
            byte[] bytes = readFile(file.getAbsolutePath());
            result = new ByteArrayInputStream(bytes);
        }
        else
        {
            result = new FileInputStream(file);
        }
        return result;
    }

    private byte[] readFile(String fileName)
    {
        // Reads the whole file; the bytes are returned unchanged when image reduction is off.
        byte[] bytes = FileManager.readFile(fileName, true);
        if (m_imagereduction != null)
        {
            try
            {
                String extension = ValueManager.getFileExtension(fileName);
                if (ImageShrinker.checkIfShrinkingIsSupported(extension))
                {
                    // For a value such as "800,600,75", 800 and 600 are passed through as they are
                    // and quality becomes 75 / 100 = 0.75.
                    int[] params = ValueManager.decodeStraighIntCSV(m_imagereduction);
                    float quality = (float) params[2] / (float) 100;
                    bytes = ImageShrinker.shrinkImage(bytes, params[0], params[1], quality, extension);
                }
            }
            catch (Throwable t)
            {
                // On any failure the original bytes are kept and only the error is logged.
                CLog.L.log(CLog.LL_ERR, "Could not reduce image: " + m_imagereduction + " // " + fileName, t);
            }
        }
        return bytes;
    }

}
