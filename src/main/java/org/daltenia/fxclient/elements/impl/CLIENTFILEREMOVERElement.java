/*
 * Deletes a client file or directory on a server-set trigger and reports the outcome to the
 * server. setTrigger marks a pending removal, and applyComponentData consumes it once and defers
 * removeFile through CCFxUtil.invokeMuchLater. removeFile checks that the path exists and then
 * deletes it silently in the dark modes, or asks first in a yes/no dialog. Success, a missing
 * file, a cancellation or an error is sent as a clientfileremovalmessage call carrying a success
 * flag, the path and a message.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Removes file from client file system.
 * 
 * 
 */
public class CLIENTFILEREMOVERElement extends PageElement {

	String m_filename;

	String m_trigger;

	String m_localfilemode;

	public void setFilename(String p_deletefilename) {
		m_filename = FileUtil.updateTempLocalFileName(p_deletefilename);
	}

	public String getFilename() {
		return m_filename;
	}

	public void setTrigger(String p_trigger) {
		m_trigger = p_trigger;
		m_changeTrigger = true;
	}

	public String getTrigger() {
		return m_trigger;
	}

	public void setLocalfilemode(String p_localfilemode) {
		m_localfilemode = p_localfilemode;
	}

	public String getLocalfilemode() {
		return m_localfilemode;
	}

	boolean m_changeTrigger = false;

	@Override
	public void createComponent() {

	}

	@Override
	public CC_Control getComponent() {
		return null;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeTrigger) {
			m_changeTrigger = false;
			if (m_trigger != null) {
				CCFxUtil.invokeMuchLater(new Runnable() {
					@Override
					public void run() {
						removeFile();
					}
				});
			}
		}
	}

	@Override
	public void destroyElement() {
		super.destroyElement();
	}

	private void removeFile() {
		CLog.L.log(CLog.LL_INF, "Removing client side file " + m_filename);

		// prepare filename
		if (m_filename == null)
			return;
		// Only names containing {local} may be removed without a dialog in "dark" mode.
		boolean isLocal = m_filename.contains("{local}");
		String fileName = FileUtil.updateTempLocalFileName(m_filename);
		fileName = ValueManager.encodeIntoValidFileName(fileName, false);
		// ensure that it exists - remove potential wildcard characters
		String checkFileName = fileName;
		if (checkFileName.endsWith("/*"))
			checkFileName = checkFileName.substring(0, checkFileName.length() - 2);
		if (!FileManager.checkIfFileExists(checkFileName)) {
			notifyServer(false, fileName, "The file does not exsit in the client file system");
			return;
		}

		// When automatic file functions are suppressed, both silent modes fall through to the
		// dialog, so the user still confirms.
		if (isLocal && "dark".equals(m_localfilemode) && (!LocalClientConfiguration.getSuppressAutoFileFunctions()))
			removeFileExecute(fileName);
		else if ("darkapproved".equals(m_localfilemode) && (!LocalClientConfiguration.getSuppressAutoFileFunctions()))
			removeFileExecute(fileName);
		else {
			// choose literals for file or directory
			String litQuestion = "clientfileremover_removequestion";
			String litTitle = "clientfileremover_removetitle";
			if (FileManager.checkIfDirectory(m_filename)) {
				litQuestion = "clientdirectoryremover_removequestion";
				litTitle = "clientdirectoryremover_removetitle";
			}

			CC_Control ccc = findNextComponent(this);
			// open popup
			int result = CC_YesNoDialog.showAndWait(
					ClientLiterals.getLit(litQuestion).replace("$1$", m_filename),
					getPage(),
					ccc,
					getPage().getStyle(),
					getPage().getFullRootUrlNS());
			// A result of 0 counts as confirmation; any other result reports a cancellation to the
			// server.
			if (result == 0) {
				removeFileExecute(fileName);
			} else
				notifyServer(false, fileName, "Cancelled by user");
		}
	}

	private void removeFileExecute(String p_filename) {
		CLog.L.log(CLog.LL_INF, "Removing - execute! - client side file " + p_filename);

		String filename = p_filename;

		try {

			boolean deleteDirectory = true; // set to false, if /* or \* is there at the end of the filename

			if (filename.endsWith("/*") || filename.endsWith("\\*")) {
				filename = filename.substring(0, filename.length() - 2);
				deleteDirectory = false;
			}

			if (!FileManager.checkIfFileExists(filename))
				throw new Exception("The file does not exsit in the client file system");

			// A plain file is deleted directly; a directory is emptied first and then removed
			// itself only when no trailing wildcard was given.
			if (!FileManager.checkIfDirectory(filename)) {
				FileManager.deleteFile(filename, true);
			} else {
				FileManager.deleteDirectoryContent(filename);
				if (deleteDirectory)
					FileManager.deleteFile(filename, true);
			}

			notifyServer(true, filename, "");

		} catch (Throwable t) {
			// Failures, including the missing-file exception above, are reported with the stripped
			// path and the throwable's text instead of propagating.
			notifyServer(false, filename, "" + t);
		}

	}

	private void notifyServer(boolean p_success, String p_filename, String p_message) {
		// The report is posted through CCFxUtil.invokeLater, so the server call runs later rather
		// than inside the caller.
		CCFxUtil.invokeLater(new Runnable() {
			@Override
			public void run() {
				notifyServerExecute(p_success, p_filename, p_message);
			}
		});
	}

	private void notifyServerExecute(boolean p_success, String p_filename, String p_message) {
		// The method string carries three parameters in a fixed order: the success flag as true or
		// false, the path and the message.
		String method = ValueManager.encodeMethod(
				"clientfileremovalmessage",
				new String[] { "" + p_success, p_filename, p_message });
		getPage().callServerWhenPossible(
				this,
				"" + getId() + ".action",
				method,
				null);

	}
}
