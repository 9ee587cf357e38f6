/*
 * Downloads a server resource into a local file on a background thread, while a download info
 * dialog shows progress and offers abort, open, print and close. The constructor normalizes the
 * target name and decides whether it is a local-directory name that may skip the file chooser.
 * start asks the user for a target when needed, then startDownload resolves the URL, shows the
 * dialog and launches a DownloadWorker. The worker writes the bytes and posts its follow-up steps
 * to the FX thread through CCFxUtil.invokeLater. m_did, m_downloadWorker and m_actualFilename are
 * shared between both threads; closeDownloadInfoDialog clears the first two, after which open,
 * print and abort do nothing.
 */
package org.daltenia.fxclient.elements.util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Date;

import javafx.scene.Node;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_DownloadInfoDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.Page;

/**
 * Handles downloading a file from the server into a local file.
 */
@SuppressWarnings("restriction")
public class FileDownloader
{
    /**
     * Target name with backslashes turned into forward slashes and passed through
     * FileUtil.updateTempLocalFileName; it falls back to "${temp}/temp.download" when none is
     * given.
     */
    String m_filename;
    /**
     * Passed unchanged to the file chooser as its extension filter.
     */
    String m_fileextensions;

    /**
     * Dialog of the current download. It is null before startDownload and after
     * closeDownloadInfoDialog, and it is used from both the worker thread and the FX thread.
     */
    CC_DownloadInfoDialog m_did;

    Page m_page;
    PageElement m_pageElement;

    /**
     * When true, a successful download is reported to the server as a "downloadfinished" action.
     */
    boolean m_withCallBack;

    String m_url;

    /**
     * Current worker. abortDownload, openDownload and printDownload act only while this is
     * non-null.
     */
    DownloadWorker m_downloadWorker;

    /**
     * Carries a failure from the worker thread to the FX thread, so the error is written into the
     * dialog on the FX thread.
     */
    class DidSetMessageRunnable implements Runnable
    {
        Throwable i_t;

        public DidSetMessageRunnable(Throwable p_t)
        {
            i_t = p_t;
        }

        public void run()
        {
            m_did.outputError(i_t);
        }
    }

    /**
     * Background thread that performs one transfer into one file and then triggers the follow-up
     * steps.
     */
    public class DownloadWorker extends Thread
    {
        String i_url;
        String i_fileName;

        /**
         * The URL parameter is added only when both the file name and the URL are set and the URL
         * contains ".ccbuffer".
         */
        public DownloadWorker(String p_url, String p_fileName)
        {
            i_url = p_url;
            i_fileName = p_fileName;
            // pass the client file name to the server as URL parameter
            if (i_fileName != null && i_url != null && i_url.contains(".ccbuffer"))
            {
                // Any failure while encoding leaves i_url as it was, without the parameter.
                try
                {
                    String fileNameParam = p_fileName;
                    fileNameParam = ValueManager.encodeIntoValidFileName(fileNameParam, false);
                    // With no slash, lastIndexOf returns -1, so substring(0) keeps the whole name;
                    // only the last path segment is sent.
                    int index = fileNameParam.lastIndexOf('/');
                    fileNameParam = fileNameParam.substring(index + 1);
                    fileNameParam = URLEncoder.encode(fileNameParam, "UTF-8");
                    // Picks the separator: "x.ccbuffer" gets "?cc_clientfilename=…", while
                    // "x.ccbuffer?a=1" gets "&cc_clientfilename=…".
                    if (!i_url.contains("?"))
                    {
                        i_url = i_url + "?cc_clientfilename=" + fileNameParam;
                    }
                    else
                    {
                        i_url = i_url + "&cc_clientfilename=" + fileNameParam;
                    }
                }
                catch (Throwable t)
                {
                }
            }
        }

        public void run()
        {
            try
            {
                // Thrown as an Error so the catch below shows it in the dialog and removes the
                // target file.
                if (i_url == null)
                    throw new Error(
                            "Download URL is not defined. This is a program error within your application - the URL attribute of the corresponding download component needs to be defined.");
                CLog.L.log(CLog.LL_INF, "Now downloading, URL: " + i_url);
                CLog.L.log(CLog.LL_INF, "Now downloading, file name: " + i_fileName);
                long nofBytes = -1;
                // The size is requested only if content size was asked for. A failed request
                // yields -1, which is still passed to the dialog.
                if (m_sizeTransferred)
                {
                    nofBytes = readNumberOfBytes(i_url);
                    m_did.setMaxProgress(nofBytes);
                }
                Date d1 = new Date();
                // Kept in a field so explicitlyInterrupt, called from the FX thread, can stop this
                // transfer.
                i_currDataTransfer = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
                FileOutputStream fos = new FileOutputStream(i_fileName);
                // The dialog is passed in so the transfer can report progress to it.
                i_currDataTransfer.readBytesFromURL(i_url, fos, m_did, null, null);
                CLog.L.log(CLog.LL_ERR, "Download finished");
                Date d2 = new Date();
                long diff = d2.getTime() - d1.getTime();

                if (m_did != null)
                    m_did.switchToFinished();

                // When neither open nor print is offered, the dialog has nothing left to do. It
                // stays visible for two seconds, with the sleep on this worker thread, and is then
                // closed on the FX thread.
                if (m_opensupported == false && m_printsupported == false)
                {
                    try
                    {
                        Thread.currentThread().sleep(2000);
                    }
                    catch (Throwable t2)
                    {
                    }
                    ;
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            closeDownloadInfoDialog();
                        }
                    });
                }

                // Posted to the FX thread because openDownload may write into the dialog and
                // closes it.
                if (m_opensupported && m_openimmediately)
                {
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            openDownload();
                        }
                    });
                }

                // Same as opening: printing runs on the FX thread because it touches the dialog.
                if (m_printsupported && m_printimmediately)
                {
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            printDownload();
                        }
                    });
                }

                // The server is told only while the page element still exists; the call is made on
                // the FX thread and queued there until the page can talk to the server.
                if (m_withCallBack && m_pageElement.isDestroyed() == false)
                {

                    // Encodes the method "downloadfinished" with the file name as its single
                    // argument. It is final so the runnable can capture it.
                    final String command = ValueManager.encodeMethod("downloadfinished", new String[] { i_fileName });
                    CCFxUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // The action is addressed to the element id plus ".action".
                            m_page.callServerWhenPossible(m_pageElement, m_pageElement.getId() + ".action", command, null);
                        }
                    });
                }
            }
            catch (Throwable t)
            {
                // On any failure the error goes into the dialog, both the URL and the error are
                // logged, and the file is deleted. A failed deletion is only logged.
                if (m_did != null)
                    CCFxUtil.invokeLater(new DidSetMessageRunnable(t));
                CLog.L.log(CLog.LL_ERR, "Error when downloading from " + i_url);
                CLog.L.log(CLog.LL_ERR, "Error message is:", t);
                try
                {
                    CLog.L.log(CLog.LL_INF, "Now removing the file: " + i_fileName);
                    FileManager.deleteFile(i_fileName);
                }
                catch (Throwable tt)
                {
                    CLog.L.log(CLog.LL_INF, "Problem occurred when removing file: " + i_fileName, tt);
                }
            }
        }

        /**
         * Stays null until run creates the transfer, so an interrupt that comes earlier has
         * nothing to stop.
         */
        DataTransfer i_currDataTransfer = null;

        /**
         * Interrupts the DataTransfer, not this Thread, and ignores any failure while doing so.
         */
        public void explicitlyInterrupt()
        {
            CLog.L.log(CLog.LL_INF, "Download to be interrupted");
            if (i_currDataTransfer != null)
            {
                CLog.L.log(CLog.LL_INF, "Data transfer is active");
                try
                {
                    i_currDataTransfer.interrupt();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }

    /**
     * Routes the dialog's buttons to the matching methods of the outer downloader.
     */
    public class DownloadInfoListener implements CC_DownloadInfoDialog.IListener
    {

        public void reactOnAbortDownload()
        {
            abortDownload();
        }

        public void reactOnOpenDownload()
        {
            openDownload();
        }

        public void reactOnPrintDownload()
        {
            printDownload();
        }

        public void reactOnCloseDownload()
        {
            closeDownloadInfoDialog();
        }
    }

    /**
     * For open and print, "supported" makes the dialog offer the action, and "immediately" runs it
     * as soon as the download finishes.
     */
    boolean m_opensupported = false;
    boolean m_openimmediately = false;
    boolean m_printsupported = false;
    boolean m_printimmediately = false;
    /**
     * Owner window for the file chooser, resolved again in both start and startDownload.
     */
    Window m_baseWindow;

    /**
     * True only when a local directory is configured and the name really lies inside it. Such
     * names may skip the file chooser, depending on m_localfilemode.
     */
    boolean m_isLocalFileName = false;
    String m_localfilemode;

    /**
     * Whether the size is fetched first so the dialog can show bounded progress.
     */
    boolean m_sizeTransferred = false;

    String m_enforceExtension = null;

    /**
     * Name actually written to, with forward slashes. openDownload and printDownload use it.
     */
    String m_actualFilename;

    public FileDownloader(PageElement p_pageElement, boolean p_withCallBack, boolean p_withContentSize, String p_url, String p_targetfilename,
            Page p_page, String fileextensions, boolean p_opensupported, boolean p_printsupported, boolean p_openimmediately,
            boolean p_printimmediately, String p_localfilemode, String p_enforceExtension)
    {
        m_sizeTransferred = p_withContentSize;
        m_pageElement = p_pageElement;
        m_withCallBack = p_withCallBack;
        m_filename = p_targetfilename;
        if (m_filename == null)
            m_filename = "${temp}/temp.download";
        m_filename = m_filename.replace('\\', '/');
        m_enforceExtension = p_enforceExtension;
        // Marked local when the mode is "darkapproved" or the name starts with "${local}/" or
        // "{local}/". For example, "${local}/a.txt" qualifies when a local directory is set.
        if (m_filename != null
                && LocalClientConfiguration.getLocalDirectory() != null
                && ("darkapproved".equals(p_localfilemode) || m_filename.startsWith("${local}/") || m_filename.startsWith("{local}/")))
        {
            m_isLocalFileName = true;
        }
        m_filename = FileUtil.updateTempLocalFileName(m_filename);
        // Compares canonical paths, so a name that leaves the local directory, for example through
        // ".." segments, loses its local status.
        if (m_isLocalFileName && !isInsideLocalDirectory(m_filename))
        {
            // file names outside the local directory are chosen via the file chooser
            m_isLocalFileName = false;
        }
        m_fileextensions = fileextensions;
        m_page = p_page;
        m_url = p_url;
        m_opensupported = p_opensupported;
        m_openimmediately = p_openimmediately;
        m_printsupported = p_printsupported;
        m_printimmediately = p_printimmediately;
        m_localfilemode = p_localfilemode;
    }

    /**
     * The chooser is skipped only for a local name whose mode is set to something other than
     * "confirm". Cancelling the chooser or declining the overwrite question returns without
     * downloading.
     */
    public void start(CC_Control p_component, boolean p_asynchronous)
    {
        CLog.L.log(CLog.LL_INF, "FileDownloader was started");
        m_baseWindow = findWindowOfComponent(p_component);
        String fileName = m_filename;
        if (!m_isLocalFileName || m_localfilemode == null || "confirm".equals(m_localfilemode))
        {
            String proposal = "";
            if (m_filename != null)
            {
                proposal = m_filename;
                // A bare name such as "a.pdf" is proposed inside the directory of the last
                // download.
                if (m_filename.indexOf('/') < 0)
                {
                    proposal = FileUtil.s_lastDirectoryWSDownload + m_filename;
                }
            }
            else
            {
                proposal = FileUtil.s_lastFileNameDownload;
            }
            // In confirm mode the proposed directory is created first, so the chooser can open in
            // it.
            if ("confirm".equals(m_localfilemode))
            {
                // ensure that the directory of the proposal exists
                FileManager.ensureDirectoryForFileExists(proposal);
            }
            CLog.L.log(CLog.LL_INF, "File name proposal: " + proposal);
            CLog.L.log(CLog.LL_INF, "Creating file chooser...");
            final FileChooser fc = new FileChooser();
            CCFxUtil.passFileExtensionsToFileChooser(fc, m_fileextensions);
            fc.setTitle(ClientLiterals.getLit("download_popuptitle"));
            CCFxUtil.passFileProposalToChooser(fc, proposal);
            CLog.L.log(CLog.LL_INF, "Opening file chooser dialog...");
            final File result = fc.showSaveDialog(m_baseWindow);
            CLog.L.log(CLog.LL_INF, "File chooser dialog was closed: result = " + result);
            if (result == null)
            {
                return;
            }
            fileName = result.getAbsolutePath();
            String fileNameWithExt = ValueManager.enforceFileNameExtension(fileName, m_enforceExtension);
            // The overwrite question is asked only when enforcing the extension changed the chosen
            // name, because the file that will be written then differs from the one picked. Any
            // answer other than 0 cancels.
            if (fileNameWithExt.equals(fileName) == false)
            {
                fileName = fileNameWithExt;
                if (FileManager.checkIfFileExists(fileNameWithExt))
                {
                    String message = ClientLiterals.getLit("download_overwritequestion");
                    message = message.replace("$1$", fileName);
                    int r = org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog.showAndWait(message, null, m_pageElement.getComponent(),
                            m_page.getStyle(), m_page.getFullRootUrlNS());
                    if (r != 0)
                        return;
                }
            }
        }

        Object[] options = { ClientLiterals.getLit("download_btnoverwrite"), ClientLiterals.getLit("download_btncancel") };

        // start
        CLog.L.log(CLog.LL_INF, "Starting downlowd");

        // ensure that the directory for the file exists
        FileManager.ensureDirectoryForFileExists(fileName);

        // fileName is either the local name, when the chooser was skipped, or the chosen absolute
        // path.
        startDownload(p_component, fileName, p_asynchronous);
    }

    /**
     * Can also be called directly with a target name, which bypasses the chooser. p_asynchronous
     * only changes the flag passed to the dialog. The worker starts before the dialog is made
     * visible.
     */
    public void startDownload(Node p_component, String p_fileName, boolean p_asynchronous)
    {
        m_baseWindow = findWindowOfComponent(p_component);
        CLog.L.log(CLog.LL_INF, "Starting download of " + p_fileName);
        p_fileName = p_fileName.replace('\\', '/');

        // handle last touched file name
        m_actualFilename = p_fileName;
        // Remembered so later downloads can propose this name or directory.
        FileUtil.passLastTouchedFileNameDownload(p_fileName);

        // assign URL
        String downloadUrl = m_url;
        // Turns the webapp reference into a complete URL, which the worker then uses.
        downloadUrl = m_page.convertWebappReferenceToURL(downloadUrl);
        CLog.L.log(CLog.LL_INF, "The complete URL for download is " + downloadUrl);

        // start dialogs (depending on synchronous or asynchronous call)
        if (p_asynchronous == false)
            m_did = CC_DownloadInfoDialog.show(null, m_opensupported, m_printsupported, m_sizeTransferred, true,
                    m_pageElement.getComponent(), m_page.getStyle(), m_page.getFullRootUrlNS());
        else
            m_did = CC_DownloadInfoDialog.show(null, m_opensupported, m_printsupported, m_sizeTransferred,
                    false, m_pageElement.getComponent(), m_page.getStyle(), m_page.getFullRootUrlNS());
        m_did.setToAddress(p_fileName);
        m_did.setListener(new DownloadInfoListener());
        m_downloadWorker = new DownloadWorker(downloadUrl, p_fileName);
        m_downloadWorker.start();

        m_did.setVisible(true);
    }

    /**
     * Returns false when the dialog is hidden, or when it is already gone: the resulting exception
     * from a null m_did is caught.
     */
    public boolean checkIfActive()
    {
        try
        {
            if (m_did.isVisible() == false)
                return false;
        }
        catch (Throwable t)
        {
            return false;
        }
        return true;
    }

    /**
     * Stops the running transfer, then closes the dialog. Once the dialog is closed, the worker's
     * later dialog updates are skipped because m_did is null.
     */
    protected void abortDownload()
    {
        if (m_downloadWorker != null)
        {
            try
            {
                m_downloadWorker.explicitlyInterrupt();
            }
            catch (Throwable t)
            {
            }
            closeDownloadInfoDialog();
        }
    }

    /**
     * On Windows the file is opened with the rundll32 FileProtocolHandler. A path containing two
     * spaces in a row is passed as a file URI instead, and Desktop.open is the fallback if exec
     * fails. On failure the error is shown and the dialog stays open; on success it closes.
     */
    protected void openDownload()
    {
        if (m_downloadWorker != null)
        {
            try
            {
                File f = new File(m_actualFilename);
                String osName = ValueManager.toLowerCaseId(System.getProperty("os.name"));
                if (osName.contains("windows"))
                {
                    try
                    {
                        String fileName = f.getAbsolutePath();
                        if (fileName.contains("  "))
                        {
                            fileName = f.toURI().toString();
                        }
                        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + fileName + "\"");
                    }
                    catch (Throwable t)
                    {
                        Desktop.getDesktop().open(f);
                    }

                }
                else
                    Desktop.getDesktop().open(f);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when opening file: ", t);
                m_did.outputError(t);
                return;
            }
            closeDownloadInfoDialog();
        }
    }

    /**
     * Prints through Desktop.print. As with opening, a failure keeps the dialog open with the
     * error, while success closes it.
     */
    protected void printDownload()
    {
        if (m_downloadWorker != null)
        {
            try
            {
                File f = new File(m_actualFilename);
                Desktop.getDesktop().print(f);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when printing file: ", t);
                m_did.outputError(t);
                return;
            }
            closeDownloadInfoDialog();
        }
    }

    /**
     * Closes the Stage that holds the dialog, then clears both fields, which ends any further
     * open, print or abort handling.
     */
    protected void closeDownloadInfoDialog()
    {
        if (m_did != null)
        {
            m_did.setVisible(false);
            ((Stage) m_did.getScene().getWindow()).close();
            m_did = null;
        }
        m_downloadWorker = null;
    }

    //
    // helper methods
    //
    private Window findWindowOfComponent(Node c)
    {
        // With no component, the page element's window is used, or the page's owning dialog when
        // there is no element. A failed lookup also falls back to the owning dialog.
        if (c == null)
        {
            if (m_pageElement != null)
                return m_pageElement.findWindow();
            else
                return m_page.getOwningDialog();
        }
        try
        {
            return CCFxUtil.findWindowOfComponent(c);
        }
        catch (Throwable t)
        {
            return m_page.getOwningDialog();
        }
    }

    /**
     * Walks up the canonical parents of the file until one equals the canonical local directory.
     * For example, /data/local/sub/a.txt reaches /data/local. Any exception counts as outside.
     */
    private static boolean isInsideLocalDirectory(String p_fileName)
    {
        try
        {
            File base = new File(String.valueOf(LocalClientConfiguration.getLocalDirectory())).getCanonicalFile();
            for (File f = new File(p_fileName).getCanonicalFile(); f != null; f = f.getParentFile())
            {
                if (f.equals(base))
                    return true;
            }
            return false;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Asks the server for the size, removes newlines, carriage returns and spaces, and decodes the
     * rest. For example, " 2048\n" becomes 2048. A value that cannot be parsed, or any failure,
     * gives -1.
     */
    private long readNumberOfBytes(String p_downloadUrl)
    {
        try
        {
            String url = buildTransferSizeUrl(p_downloadUrl);
            DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
            dt.readXMLFromURL(url);
            String response = dt.getResponse();
            response = response.replace("\n", "");
            response = response.replace("\r", "");
            response = response.replace(" ", "");
            long result = ValueManager.decodeLong(response, -1);
            return result;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem when reading number of bytes of download", t);
            return -1;
        }
    }

    private String buildTransferSizeUrl(String p_downloadUrl)
    {
        // Adds the size request with "?" when the URL has no query yet, otherwise with "&":
        // "d?x=1" becomes "d?x=1&cc_requestsize=true".
        int qmIndex = p_downloadUrl.indexOf("?");
        if (qmIndex < 0)
        {
            return p_downloadUrl + "?cc_requestsize=true";
        }
        else
        {
            return p_downloadUrl + "&cc_requestsize=true";
        }
    }
}
