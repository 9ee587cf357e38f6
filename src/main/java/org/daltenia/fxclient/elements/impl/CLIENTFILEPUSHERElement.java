/*
 * Writes server-supplied content to a client file when a trigger is set. setTrigger marks a
 * pending change, and applyComponentData consumes that mark once and starts a WriteFileThread.
 * writeFile decodes the hex text into bytes, creates the directory and writes the file. If
 * m_fileoverwrite is off, an existing file is left untouched, and if m_fileremoveondestroy is on,
 * the file is deleted when the element is destroyed.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Writes file to client file system.
 * 
 * 
 */
public class CLIENTFILEPUSHERElement extends PageElement {

	class WriteFileThread extends Thread {
		public void run() {
			writeFile();
		}
	}

	String m_filename;

	boolean m_fileoverwrite = true;

	String m_hexcontent;

	boolean m_fileremoveondestroy = true;

	String m_trigger;

	public void setFilename(String p_filename) {
		m_filename = FileUtil.updateTempLocalFileName(p_filename);
	}

	public String getFilename() {
		return m_filename;
	}

	public void setFileoverwrite(String p_fileoverwrite) {
		m_fileoverwrite = ValueManager.decodeBoolean(p_fileoverwrite, true);
	}

	public String getFileoverwrite() {
		return "" + m_fileoverwrite;
	}

	public void setHexcontent(String p_hexcontent) {
		m_hexcontent = p_hexcontent;
	}

	public String getHexcontent() {
		return m_hexcontent;
	}

	public void setFileremoveondestroy(String p_fileremoveondestroy) {
		m_fileremoveondestroy = ValueManager.decodeBoolean(p_fileremoveondestroy, false);
	}

	public String getFileremoveondestroy() {
		return "" + m_fileremoveondestroy;
	}

	public void setTrigger(String p_trigger) {
		m_trigger = p_trigger;
		// Any call, even with an unchanged value, marks a pending write that the next
		// applyComponentData carries out.
		m_changeTrigger = true;
	}

	public String getTrigger() {
		return m_trigger;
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
		// Clearing the flag first gives one write per setTrigger call; a null trigger clears the
		// mark without writing.
		if (m_changeTrigger) {
			m_changeTrigger = false;
			if (m_trigger != null)
				new WriteFileThread().start();
		}
	}

	@Override
	public void destroyElement() {
		super.destroyElement();
		// Deletion depends only on the flag and the name, not on whether this element actually
		// wrote the file.
		if (m_fileremoveondestroy && m_filename != null)
			FileManager.deleteFile(m_filename, false);
	}

	private void writeFile() {
		CLog.L.log(CLog.LL_INF, "Wrting client side file " + m_filename);

		if (m_filename == null)
			return;
		if (m_hexcontent == null)
			return;

		byte[] content = ValueManager.decodeHexString(m_hexcontent);
		CLog.L.log(CLog.LL_INF, "Wrting client side file, number of bytes " + content.length);
		// With overwriting off, an existing file ends the write, so the first content written
		// stays in place.
		if (!m_fileoverwrite) {
			if (FileManager.checkIfFileExists(m_filename)) {
				CLog.L.log(CLog.LL_INF, "There is already a client file that must not be overwritten!");
				return;
			}
		}
		CLog.L.log(CLog.LL_INF, "Now writing the file...");
		FileManager.ensureDirectoryForFileExists(m_filename);
		FileManager.writeFile(m_filename, content, false);
	}
}
