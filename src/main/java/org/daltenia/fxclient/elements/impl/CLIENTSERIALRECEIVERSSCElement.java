/*
 * Receives values from a serial scanner and forwards them to the server as clientserialreceive
 * events, buffering them first. The listener appends each scan to a locked buffer and queues
 * sendToServer through CCFxUtil.invokeLater. Without concatenation, each run sends the oldest
 * buffered value. With concatenation, a run made while the page is talking to the server is
 * rescheduled after the configured duration. Otherwise the whole buffer is joined with the
 * optional separator and sent as one value. Port settings follow a pattern: setters mark a change,
 * and applyComponentData applies it between deactivate and activate.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.serial.ISerialScannerListener;
import org.daltenia.client.util.serial.SerialScannerSSC;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class CLIENTSERIALRECEIVERSSCElement extends PageElement {

	SerialScannerSSC m_serialScanner;

	/**
	 * Each scan is only buffered here; sending happens later on the queued sendToServer run.
	 */
	class SerialScannerListener implements ISerialScannerListener {
		public void reactOnProblem(Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem reported from serial scanner", t);
		}

		public void reactOnScan(String scannedValue) {
			CLog.L.log(CLog.LL_INF, "Received scanned value");
			addToSendBuffer(scannedValue);
		}
	}


	SerialScannerListener m_serialScannerListener = new SerialScannerListener();
	boolean m_serialScannerActivated = false;
	/**
	 * Starts true, so the first applyComponentData configures and activates the scanner even if no
	 * setter was called.
	 */
	boolean m_configChanged = true;

	String m_serialport;
	String m_baudrate;
	String m_databits;
	String m_stopbits;
	String m_parity;
	String m_terminator;

	/**
	 * When true, buffered scans go out as one joined value instead of one event each.
	 */
	boolean m_concatenate = false;

	/**
	 * Unlike the port settings, the concatenation setters do not mark the configuration changed;
	 * they take effect on the next send.
	 */
	public void setConcatenate(String value) {
		m_concatenate = ValueManager.decodeBoolean(value, false);
	}

	public String getConcatenate() {
		return m_concatenate + "";
	}

	/**
	 * Placed between joined items; when null, items are joined with nothing in between.
	 */
	String m_concatenateseparator = null;

	public void setConcatenateseparator(String value) {
		m_concatenateseparator = value;
	}

	public String getConcatenateseparator() {
		return m_concatenateseparator;
	}

	/**
	 * Added to System.currentTimeMillis for the retry time, so it is in milliseconds; unreadable
	 * input falls back to 200.
	 */
	int m_concatenateduration = 200;

	public void setConcatenateduration(String value) {
		m_concatenateduration = ValueManager.decodeInt(value, 200);
	}

	public String getConcatenateduration() {
		return "" + m_concatenateduration;
	}

	public String getSerialport() {
		return m_serialport;
	}

	public void setSerialport(String serialport) {
		m_serialport = serialport;
		m_configChanged = true;
	}

	public String getBaudrate() {
		return m_baudrate;
	}

	public void setBaudrate(String baudrate) {
		m_baudrate = baudrate;
		m_configChanged = true;
	}

	public String getDatabits() {
		return m_databits;
	}

	public void setDatabits(String databits) {
		m_databits = databits;
		m_configChanged = true;
	}

	public String getStopbits() {
		return m_stopbits;
	}

	public void setStopbits(String stopbits) {
		m_stopbits = stopbits;
		m_configChanged = true;
	}

	public void setTerminator(String terminator) {
		m_terminator = terminator;
		m_configChanged = true;
	}

	public String getTerminator() {
		return m_terminator;
	}

	public String getParity() {
		return m_parity;
	}

	public void setParity(String parity) {
		m_parity = parity;
		m_configChanged = true;
	}
	
	@Override
	public void createComponent() {
		try {
			CLog.L.log(CLog.LL_INF, "Now creating serial scanner instance");
			m_serialScanner = new SerialScannerSSC();
			m_serialScanner.addListener(m_serialScannerListener);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_WAR, "Problem when creating serial scanner component; maybe caused because serial scanner is connected");
			CLog.L.log(CLog.LL_INF, "Problem when creating serial scanner component; maybe caused because serial scanner is connected",
			        t);
		}
	}

	@Override
	public CC_Control getComponent() {
		return null;
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();

		if (m_configChanged) {
			try {
				// Cleared before the work, so a failure is not retried unless a setter marks the
				// configuration changed again.
				m_configChanged = false;
				if (m_serialScannerActivated) {
					deactivate();
				}
				// Null settings are skipped and keep the scanner's current value.
				if (m_serialport != null)
					m_serialScanner.setPortName(m_serialport);
				if (m_baudrate != null)
					m_serialScanner.setBaudRate(m_baudrate);
				if (m_databits != null)
					m_serialScanner.setDatabits(m_databits);
				if (m_stopbits != null)
					m_serialScanner.setStopbits(m_stopbits);
				if (m_parity != null)
					m_serialScanner.setParity(m_parity);
				// Unlike the other settings, the terminator is passed even when it is null.
				m_serialScanner.setTerminator(m_terminator);

				activate();
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_WAR, "Problem when creating serial scanner component; maybe caused because serials scanner is connected");
				CLog.L.log(CLog.LL_INF, "Problem when creating serial scanner component; maybe caused because serials scanner is connected",
				        t);
			}
		}
	}

	@Override
	public void destroyElement() {
		super.destroyElement();
		try {
			if (m_serialScannerActivated) {
				deactivate();
			}
			m_serialScanner.removeListener(m_serialScannerListener);
			m_serialScanner = null;
			m_serialScannerListener = null;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_WAR, "Problem when creating serial scanner component; maybe caused because serials scanner is connected");
			CLog.L.log(CLog.LL_INF, "Problem when creating serial scanner component; maybe caused because serials scanner is connected",
			        t);
		}
	}
	@Override
	public  boolean checkIfServerCallCausesClosingOfPopups() {
		return false;
	}

	/**
	 * The flag is set only when activation did not throw; failures are logged, not passed on.
	 */
	private void activate() {
		try {
			CLog.L.log(CLog.LL_INF, "Now activating serial scanner");
			CLog.L.log(CLog.LL_INF, "   Port: " + m_serialport);
			CLog.L.log(CLog.LL_INF, "   Baud Rate: " + m_baudrate);
			CLog.L.log(CLog.LL_INF, "   Databits: " + m_databits);
			CLog.L.log(CLog.LL_INF, "   Stopbits: " + m_stopbits);
			CLog.L.log(CLog.LL_INF, "   Parity: " + m_parity);

			m_serialScanner.activate();
			m_serialScannerActivated = true;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems when activating scanner", t);
		}
	}

	private void deactivate() {
		try {
			CLog.L.log(CLog.LL_INF, "Now deactivating serial scanner");
			m_serialScanner.deactivate();
			m_serialScannerActivated = false;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problems when deactivating scanner", t);
		}
	}

	/**
	 * Shared between the scanner listener and sendToServer; every access locks on the list itself.
	 */
	List<String> m_sendBuffer = new ArrayList<String>();

	private void addToSendBuffer(String scannedValue) {
		synchronized (m_sendBuffer) {
			if (scannedValue != null)
				m_sendBuffer.add(scannedValue);
			else
				m_sendBuffer.add("");
		}
		// One sendToServer run is queued per scan. In single mode each run pops one value. In
		// concatenated mode a later run may find the buffer already drained and return.
		CCFxUtil.invokeLater(new Runnable() {
			public void run() {
				sendToServer();
			}
		});
	}

	private int getSendBufferLength() {
		synchronized (m_sendBuffer) {
			return m_sendBuffer.size();
		}
	}

	private String popFirstSendBufferItem() {
		synchronized (m_sendBuffer) {
			// Returns null on an empty buffer instead of throwing.
			if (m_sendBuffer.size() == 0)
				return null;
			String result = m_sendBuffer.get(0);
			m_sendBuffer.remove(0);
			return result;
		}
	}

	/**
	 * Example: a buffer of A, B, C with separator ";" gives "A;B;C"; with a null separator it
	 * gives "ABC"; either way the buffer is emptied.
	 */
	private String popConcatenatedSendBufferItems() {
		synchronized (m_sendBuffer) {
			if (m_sendBuffer.size() == 0)
				return null;
			StringBuffer sb = new StringBuffer();
			int counter = 0;
			for (String item : m_sendBuffer) {
				// The counter keeps the separator off the front, so it appears only between items.
				if (m_concatenateseparator != null && counter != 0)
					sb.append(m_concatenateseparator);
				sb.append(item);
				counter++;
			}
			m_sendBuffer.clear();
			return sb.toString();
		}
	}

	private void sendToServer() {
		CLog.L.log(CLog.LL_INF, "sendToServer invoked");
		if (getPage() == null) {
			CLog.L.log(CLog.LL_INF, "Page not ready yet, or page already destroyed");
			return;
		}
		// An empty buffer means an earlier run already sent everything this run was queued for.
		if (getSendBufferLength() == 0) {
			CLog.L.log(CLog.LL_INF, "Size of send buffer is 0");
			return;
		}
		String sendValue = null;
		if (!m_concatenate) {
			sendValue = popFirstSendBufferItem();
		} else {
			// while a server roundtrip is running, retry later so that further scans get concatenated
			if (getPage().isJustCommunicatingToServer()) {
				// Example: with the default of 200, the retry is set 200 ms from now, and scans
				// arriving in between join the same value.
				Date atDate = new Date(System.currentTimeMillis() + m_concatenateduration);
				ClientMessageGenerator.getInstance().invokeRunnableAt(new Runnable() {
					public void run() {
						sendToServer();
					}
				}, atDate);
				return;
			}
			sendValue = popConcatenatedSendBufferItems();
		}
		// Another run may have drained the buffer between the length check and the pop; null means
		// nothing is left to send.
		if (sendValue == null)
			return;
		String eventString = ValueManager.encodeMethod("clientserialreceive", new String[] { sendValue });
		CLog.L.log(CLog.LL_INF, "Event string is: " + eventString);
		// callServerWhenPossible leaves the timing of the call to the page.
		getPage().callServerWhenPossible(this, getId() + ".action", eventString, null);
	}
}
