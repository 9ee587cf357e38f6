/*
 * Periodically moves the files of one client directory to the server. A heartbeat listener is
 * registered in createComponent and removed in destroyElement; it starts an UploadThread once at
 * least m_scanduration milliseconds have passed since the last start. Each run is serialized by
 * the synchronized executeUpload. A run ensures the directory exists, selects files, renames them
 * with a batch suffix ending in .inupload, hex-encodes their content into one CSV string for a
 * clientfilepoll server call, and with the behavior "remove" deletes them afterwards. Files that
 * already carry the .inupload suffix are never selected again.
 */
package org.daltenia.fxclient.elements.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * This component polls the local client for a certain directory and makes all
 * files available to the server. 
 * 
 * 
 */
public class CLIENTFILEPOLLERElement extends PageElement {

	class UploadThread extends Thread {
		public void run() {
			executeUpload();
		}
	}

	class MyHeartbeatListener implements IHeartbeatListener {
		long i_lastActivation = 0;

		@Override
		public void reactOnHeartbeat() {
			if (m_scanduration <= 0)
				return;
			long now = System.currentTimeMillis();
			// A duration of zero or less returns above and disables polling. Example: with 30000
			// ms and a last start at T, heartbeats before T+30000 do nothing, and the first one at
			// or after T+30000 starts an upload and becomes the new reference.
			if (now < (i_lastActivation + m_scanduration))
				return;
			startUpload();
			i_lastActivation = now;
		}

		@Override
		public void reactOnReset(long p_timeIntervalInMS) {
			// Moves the reference time forward by the given interval, so the next upload is due
			// that much later.
			i_lastActivation += p_timeIntervalInMS;
		}

		private void startUpload() {
			new UploadThread().start();
		}

	};

	MyHeartbeatListener m_hbListener = new MyHeartbeatListener();

	String m_filedirectory;

	String m_fileextensions;

	int m_scanduration = 30000;

	/**
	 * Only the exact value "remove" deletes transferred files; any other value leaves them on disk
	 * under their .inupload name.
	 */
	String m_posttransferbehavior = "remove";

	public void setFiledirectory(String p_filedirectory) {
		m_filedirectory = FileUtil.updateTempLocalFileName(p_filedirectory);
	}

	public String getFiledirectory() {
		return m_filedirectory;
	}

	public void setScanduration(String p_scanduration) {
		m_scanduration = ValueManager.decodeInt(p_scanduration, 30000);
	}

	public String getScanduration() {
		return "" + m_scanduration;
	}

	public void setFileextensions(String p_fileextensions) {
		m_fileextensions = p_fileextensions;
	}

	public String getFileextensions() {
		return m_fileextensions;
	}

	public void setPosttransferbehavior(String p_posttransferbehavior) {
		m_posttransferbehavior = p_posttransferbehavior;
	}

	public String getPosttransferbehavior() {
		return m_posttransferbehavior;
	}

	@Override
	public void createComponent() {
		// A fresh listener is registered with the shared ClientMessageGenerator, and polling runs
		// only while this registration lasts.
		m_hbListener = new MyHeartbeatListener();
		ClientMessageGenerator.getInstance().addHeartbeatListener(m_hbListener);
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}

	@Override
	public void destroyElement() {
		super.destroyElement();

		ClientMessageGenerator.getInstance().removeHeartbeatListener(m_hbListener);
		m_hbListener = null;
	}

	@Override
	public boolean checkIfServerCallCausesClosingOfPopups() {
		return false;
	}

	// ...............................................................................
	// utilities - upload process
	// ...............................................................................
	private synchronized void executeUpload() {
		if (m_filedirectory == null)
			return;
		try {
			CLog.L.log(CLog.LL_INF, "***** Starting File Transfer");

			createDirectories();

			List<File> files = selectFiles();

			// Renaming before reading marks the batch as in transfer, so a concurrent or later
			// selectFiles skips these files.
			if (files.size() > 0) {
				files = renameFiles(files);

				uploadFiles(files);

				// uploadFiles has already copied the contents into the queued server call, so
				// deleting the files here does not change what is sent.
				if ("remove".equals(m_posttransferbehavior))
					removeFiles(files);
			}

			CLog.L.log(CLog.LL_INF, "***** File transfer finished");
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem during transfer", t);

			StringBuffer message = new StringBuffer();
			message.append("Problem during file transfer:\n\n");
			message.append("Message: " + t.toString() + "\n\n");
			message.append("Directory: " + m_filedirectory + "\n");

			outputMessageInPopup(message.toString());
		}
	}

	private void createDirectories() {
		CLog.L.log(CLog.LL_DBG, "***** Ensure that directories are available");

		CLog.L.log(CLog.LL_DBG, "***** Transferdirectory: " + m_filedirectory);
		if (m_filedirectory != null) {
			FileManager.ensureDirectoryForFileExists(m_filedirectory + "/dummy");
		}
	}

	private List<File> renameFiles(List<File> p_files) {
		List<File> result = new ArrayList<File>();
		// All files of one batch share a suffix built from the current milliseconds and this
		// counter, e.g. data.csv becomes data.csv.123_4.inupload. The counter separates batches
		// started in the same millisecond.
		s_counter++;
		String extension = "." + System.currentTimeMillis() + "_" + s_counter + ".inupload";
		for (File file : p_files) {
			try {
				File newFile = new File(file.getAbsolutePath() + extension);
				// A file that cannot be renamed is left out of the batch and keeps its original
				// name, so the next poll selects it again.
				if (file.renameTo(newFile))
					result.add(newFile);
				else
					CLog.L.log(CLog.LL_ERR, "Problem when renaming file: " + file.getAbsolutePath());
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Problem when renaming file", t);
			}
		}
		return result;
	}

	private List<File> selectFiles() {
		CLog.L.log(CLog.LL_INF, "***** Searching for files to be transferred");
		List<File> files = FileManager.getFilesOfDirectory(m_filedirectory);
		// filter on extenstions
		if (m_fileextensions != null) {
			String[] extensions = ValueManager.decodeCSV(m_fileextensions);
			List<File> checkedFiles = new ArrayList<File>();
			for (File file : files) {
				// do not take already renamed, in transfer files
				if (file.getAbsolutePath().endsWith(".inupload"))
					continue;
				// check for acceptance
				boolean accepted = false;
				// Matching is a plain suffix test on the file name, so an entry written without a
				// leading dot, such as csv, also matches a name like mycsv.
				for (String extension : extensions) {
					if (file.getName().endsWith(extension)) {
						accepted = true;
						break;
					}
				}
				if (accepted)
					checkedFiles.add(file);
			}
			files = checkedFiles;
		} else {
			List<File> checkedFiles = new ArrayList<File>();
			for (File file : files) {
				// do not take already renamed, in transfer files
				if (file.getAbsolutePath().endsWith(".inupload"))
					continue;
				checkedFiles.add(file);
			}
			files = checkedFiles;
		}
		if (files.size() > 0)
			CLog.L.log(CLog.LL_INF, "***** Number of files: " + files.size());
		return files;
	}

	private void uploadFiles(List<File> p_files) {
		List<String> strs = new ArrayList<String>();
		List<File> failed = new ArrayList<File>();
		for (File file : p_files) {
			try {
				String fileName = file.getAbsolutePath();
				// Recovers the original path. For C:/in/data.csv.123_4.inupload, removing
				// .inupload gives C:/in/data.csv.123_4, and cutting at the last dot leaves
				// C:/in/data.csv.
				fileName = fileName.substring(0, fileName.length() - ".inupload".length());
				int indexDot = fileName.lastIndexOf('.');
				fileName = fileName.substring(0, indexDot);
				byte[] content = FileManager.readFile(file.getAbsolutePath(), true);
				if (content == null)
					content = new byte[0];
				String hex = ValueManager.encodeHexString(content);
				strs.add(fileName);
				strs.add(hex);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Problem when assembling the upload string", t);
				failed.add(file);
			}
		}
		// Files that could not be encoded are also dropped from the caller's list, so removeFiles
		// leaves them on disk as .inupload files, which selectFiles ignores.
		p_files.removeAll(failed);
		final String csv = ValueManager.encodeCSV(strs);
		CCFxUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				getPage().callServerWhenPossible(m_this,
						getId() + ".action",
						"clientfilepoll(" + csv + ")",
						null);
			}
		});
	}

	private void backupFiles(List<File> p_files) {

	}

	private void removeFiles(List<File> p_files) {
		CLog.L.log(CLog.LL_INF, "***** Removing");
		StringBuffer log = new StringBuffer();
		for (File file : p_files) {
			try {
				CLog.L.log(CLog.LL_INF, "***** File    " + file.getAbsolutePath());
				FileManager.deleteFile(file.getAbsolutePath(), true);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "", t);
				// Failures are collected rather than aborting, so every file is attempted and the
				// thrown Error names all paths that remained.
				log.append("Could not remove file: " + file.getAbsolutePath() + "\n");
			}
		}
		if (log.length() > 0)
			throw new Error(log.toString());
	}

	boolean m_errorMissingDirectoryShown = false;

	long s_counter = 0;

}
