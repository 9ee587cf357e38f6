/*
 * Moves files from a local transfer directory to an upload URL on a timer: each run selects the
 * files, uploads them, copies them to a backup directory and then deletes them. createComponent
 * registers a heartbeat listener. On each heartbeat the listener checks whether m_scanduration
 * milliseconds have passed since its last activation and, if so, starts a new UploadThread that
 * calls executeUpload. executeUpload is synchronized, so runs started by successive heartbeats
 * never overlap, and it turns any Throwable into a log entry and a popup. The element has no
 * control of its own.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.util.FileUploader;

public class CLIENTFILETRANSFERElement extends PageElement {

    /**
     * Runs the upload off the heartbeat callback; each activation creates and starts a fresh
     * thread.
     */
    class UploadThread extends Thread {
        public void run() {
            executeUpload();
        }
    }

    class MyHeartbeatListener implements IHeartbeatListener {

        /**
         * Starting at 0 makes the first heartbeat with a positive scan duration trigger
         * immediately, because the current time is far beyond 0 + 30000.
         */
        long i_lastActivation = 0;

        public void reactOnHeartbeat() {

            // A zero or negative scan duration disables scanning altogether.
            if (m_scanduration <= 0)
                return;

            long now = System.currentTimeMillis();
            // Example: last activation 100000 and duration 30000; a heartbeat at 120000 returns
            // here, and one at 130000 goes on to start an upload.
            if (now < i_lastActivation + m_scanduration)
                return;

            // start separate thread which takes care about the actions to be executed
            startUpload();

            // remember the activation time
            i_lastActivation = now;
        }

        /**
         * Shifts the stored activation time by the given difference, so the interval check above
         * measures elapsed time against the shifted value.
         */
        public void reactOnReset(long timeDiff) {
            i_lastActivation = i_lastActivation + timeDiff;
        }

        private void startUpload() {
            new UploadThread().start();
        }

    }

    /**
     * Replaced by a new instance in createComponent and cleared in destroyElement after it is
     * unregistered.
     */
    MyHeartbeatListener m_hbListener = new MyHeartbeatListener();

    //
    // attributes
    //

    String m_transferdirectory;

    /**
     * When true, backupFiles puts each run into its own subdirectory named backup_ plus the
     * current millis.
     */
    public void setSeparatebackupdirectories(String value) {
        m_separatebackupdirectories = ValueManager.decodeBoolean(value, false);
    }

    public String getSeparatebackupdirectories() {
        return "" + m_separatebackupdirectories;
    }

    /**
     * A null transfer directory makes executeUpload return without doing anything.
     */
    public void setTransferdirectory(String value) {
        m_transferdirectory = FileUtil.updateTempLocalFileName(value);
    }

    public String getTransferdirectory() {
        return m_transferdirectory;
    }

    String m_transferbackupdirectory;

    public void setTransferbackupdirectory(String value) {
        m_transferbackupdirectory = FileUtil.updateTempLocalFileName(value);
    }

    public String getTransferbackupdirectory() {
        return m_transferbackupdirectory;
    }

    /**
     * Interval between scans in milliseconds; 30000 is also the fallback when the attribute cannot
     * be decoded as an int.
     */
    int m_scanduration = 30000;

    public void setScanduration(String value) {
        m_scanduration = ValueManager.decodeInt(value, 30000);
    }

    public String getScanduration() {
        return "" + m_scanduration;
    }

    /**
     * Read only by createDirectories: true creates missing directories, false only reports them.
     */
    boolean m_creatdirectories = false;

    public void setCreatedirectories(String value) {
        m_creatdirectories = ValueManager.decodeBoolean(value, false);
    }

    public String getCreatedirectories() {
        return "" + m_creatdirectories;
    }

    /**
     * Comma-separated name suffixes; null means every file of the transfer directory is uploaded.
     */
    String m_fileextensions;

    public void setFileextensions(String value) {
        m_fileextensions = value;
    }

    public String getFileextensions() {
        return m_fileextensions;
    }

    /**
     * A null URL makes executeUpload return without doing anything.
     */
    String m_asynchronousuploadurl;

    public void setAsynchronousuploadurl(String value) {
        m_asynchronousuploadurl = value;
    }

    public String getAsynchronousuploadurl() {
        return m_asynchronousuploadurl;
    }

    /**
     * Passed unchanged to the FileUploader constructor.
     */
    String m_imagereduction;

    public void setImagereduction(String value) {
        m_imagereduction = value;
    }

    public String getImagereduction() {
        return m_imagereduction;
    }

    /**
     * Passed as the last argument of startUploadAsynchronous.
     */
    boolean m_darkupload = false;

    public void setDarkupload(String value) {
        m_darkupload = ValueManager.decodeBoolean(value, false);
    }

    public String getDarkupload() {
        return "" + m_darkupload;
    }

    boolean m_separatebackupdirectories = false;

    /**
     * Passed to the FileUploader constructor as its last argument.
     */
    boolean m_onerequestperfile = false;
    public void setOnerequestperfile(String value)
    {
        m_onerequestperfile = ValueManager.decodeBoolean(value, false);
    }

    public String getOnerequestperfile()
    {
        return "" + m_onerequestperfile;
    }
    //
    // messages and methods
    //

    @Override
    public void createComponent() {
        // Registers with the shared heartbeat source; from here on heartbeats can start uploads.
        m_hbListener = new MyHeartbeatListener();
        ClientMessageGenerator.getInstance().addHeartbeatListener(m_hbListener);
    }

    @Override
    public CC_Control getComponent() {
        // No control of its own, which is why uploadFiles borrows the component of another page
        // element.
        return null;
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Unregistering stops heartbeats from starting further uploads once the element is
        // destroyed.
        ClientMessageGenerator.getInstance().removeHeartbeatListener(m_hbListener);
        m_hbListener = null;
    }

    /**
     * Synchronized on the element, so a second UploadThread waits until the running transfer has
     * finished.
     */
    private synchronized void executeUpload() {

        if (m_transferdirectory == null)
            return;
        if (m_asynchronousuploadurl == null)
            return;

        try {

            CLog.L.log(CLog.LL_INF, "***** Starting File Transfer");

            createDirectories();

            List<File> uploadFiles = selectFiles();

            // An empty selection skips upload, backup and removal, so only the start and end log
            // lines appear.
            if (uploadFiles.size() > 0) {
                uploadFiles(uploadFiles);

                // Backup runs after the upload and before removal, so files are copied before they
                // are deleted; if an earlier step throws, the later steps are skipped and the
                // files stay for the next scan.
                backupFiles(uploadFiles);

                removeFiles(uploadFiles);
            }

            CLog.L.log(CLog.LL_INF, "***** File transfer finished");

        } catch (Throwable t) {

            // Also catches the Error thrown by removeFiles, so undeletable files end up in the
            // popup.
            CLog.L.log(CLog.LL_ERR, "Problem during transfer", t);

            StringBuffer message = new StringBuffer();
            message.append("Problem during file transfer:\n\n");
            message.append("Message: " + t.toString() + "\n\n");
            message.append("Directory: " + m_transferdirectory + "\n");
            message.append("BackupDirectory: " + m_transferbackupdirectory + "\n");
            outputMessageInPopup(message.toString());
        }
    }

    /**
     * Once set, the missing-directory popup is not shown again for the lifetime of this element.
     */
    boolean m_errorMissingDirectoryShown = false;

    private void createDirectories() {
        if (m_creatdirectories) {
            CLog.L.log(CLog.LL_INF, "***** Ensure that directories are available");
            CLog.L.log(CLog.LL_INF, "***** Transferdirectory: " + m_transferdirectory);
            CLog.L.log(CLog.LL_INF, "***** Transferbackupdirectory: " + m_transferbackupdirectory);
            // Appending "dummy" makes the directory of that file path the transfer directory
            // itself, which is therefore created if missing.
            if (m_transferdirectory != null)
                FileManager.ensureDirectoryForFileExists(m_transferdirectory + "/" + "dummy");
            if (m_transferbackupdirectory != null)
                FileManager.ensureDirectoryForFileExists(m_transferbackupdirectory + "/" + "dummy");
        } else {
            // Without directory creation, missing directories are only reported; both are
            // collected into one message.
            StringBuffer message = new StringBuffer();
            if (!m_errorMissingDirectoryShown) {
                if (m_transferdirectory != null && !FileManager.checkIfFileExists(m_transferdirectory)) {
                    message.append(ClientLiterals.getLit("clientfiletransferNoDirectory").replace("$dir$", m_transferdirectory) + "\n");
                }
                if (m_transferbackupdirectory != null && !FileManager.checkIfFileExists(m_transferbackupdirectory)) {
                    message.append(ClientLiterals.getLit("clientfiletransferNoDirectory").replace("$dir$", m_transferbackupdirectory));
                }
                // The flag is set only when something was actually reported, so later runs keep
                // checking until a directory is first found missing.
                if (message.length() > 0) {
                    outputMessageInPopup(message.toString());
                    m_errorMissingDirectoryShown = true;
                }
            }
        }
    }

    private List<File> selectFiles() {

        CLog.L.log(CLog.LL_INF, "***** Searching for files to be transferred");

        List<File> uploadFiles = FileManager.getFilesOfDirectory(m_transferdirectory);

        // Without extensions the full directory listing is returned unfiltered.
        if (m_fileextensions != null) {
            String[] extensions = ValueManager.decodeCSV(m_fileextensions);
            List<File> relevantFiles = new ArrayList<File>();
            for (File file : uploadFiles) {
                boolean relevant = false;
                for (String extension : extensions) {
                    // A plain suffix test: the entry "pdf" matches both a.pdf and a.xpdf. A file
                    // is added only once, even if several entries match.
                    if (file.getName().endsWith(extension)) {
                        relevant = true;
                        break;
                    }
                }
                if (relevant) {
                    relevantFiles.add(file);
                }
            }
            uploadFiles = relevantFiles;
        }

        CLog.L.log(CLog.LL_INF, "***** Number of files: " + uploadFiles.size());

        return uploadFiles;
    }

    private void uploadFiles(List<File> files) {

        CLog.L.log(CLog.LL_INF, "***** Uploading...");

        // The uploader takes an array, so the list is copied into one of the same size.
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);

        FileUploader fu = new FileUploader(
                m_asynchronousuploadurl,
                getPage(),
                this,
                "dark",
                m_imagereduction,
                m_onerequestperfile);

        //
        // perform the upload; the uploader is given a real component of the page,
        // taken from the next page element that has one.
        //

        CC_Control comp = findPageElementWithComponent().getComponent();

        // The component comes from findPageElementWithComponent because getComponent of this
        // element returns null.
        fu.startUploadAsynchronous(
                comp,
                fileArray,
                false,
                m_darkupload);

    }

    private void backupFiles(List<File> files) {
        // With no backup directory configured, files are not copied before removeFiles deletes
        // them.
        if (m_transferbackupdirectory == null)
            return;

        String transferBackupDirectory = m_transferbackupdirectory;
        // Example: transfer "/data/in" and a missing backup directory give the fallback
        // "/data/in/backup_filetransfer".
        if (!FileManager.checkIfFileExists(transferBackupDirectory)) {
            CLog.L.log(CLog.LL_ERR, "The transferbackup directory " + transferBackupDirectory
                    + " does not exist. In order to provide some backup, the backup will be done withon the transferdirectory: "
                    + m_transferdirectory);
            transferBackupDirectory = m_transferdirectory + "/" + "backup_filetransfer";
        }

        CLog.L.log(CLog.LL_INF, "***** Backing up...");

        String backupDirectory = transferBackupDirectory;
        if (m_separatebackupdirectories) {
            // Example: backup "/data/bak" becomes "/data/bak/backup_<current millis>", one fresh
            // subdirectory per run.
            backupDirectory += "/backup_" + System.currentTimeMillis();
        }

        CLog.L.log(CLog.LL_INF, "***** Backup directory: " + backupDirectory);
        // Ensures that the backup directory, and not a file named dummy, exists before any copy is
        // written.
        FileManager.ensureDirectoryForFileExists(backupDirectory + "/dummy");

        for (File file : files) {
            // Each file is copied by reading all its bytes and writing them under the same name
            // into the backup directory.
            byte[] bytes = FileManager.readFile(file.getAbsolutePath(), true);
            FileManager.writeFile(backupDirectory + "/" + file.getName(), bytes, true);
        }
    }

    private void removeFiles(List<File> files) {

        CLog.L.log(CLog.LL_INF, "***** Removing");

        StringBuffer log = new StringBuffer();
        // Every file is attempted even if an earlier deletion fails; failures are collected
        // instead of stopping the loop.
        for (File file : files) {
            try {
                CLog.L.log(CLog.LL_INF, "***** File    " + file.getAbsolutePath());
                FileManager.deleteFile(file.getAbsolutePath(), true);
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "", t);
                log.append("Could not remove file: " + file.getAbsolutePath() + "\n");
            }
        }
        if (log.length() > 0) {
            // Thrown only after all deletions were attempted, so executeUpload's catch reports
            // every path that could not be removed.
            throw new Error(log.toString());
        }
    }

}
