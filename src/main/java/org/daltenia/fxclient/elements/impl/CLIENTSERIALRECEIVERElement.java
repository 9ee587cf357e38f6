/*
 * Connects a serial scanner to the page and sends each scanned value to the server as a
 * clientserialreceive event on the element's action. The setters for the port settings only store
 * the value and mark the configuration as changed. applyComponentData then deactivates a running
 * scanner, pushes each non-null setting to it and activates it again. createComponent builds the
 * scanner that applyComponentData and destroyElement use, so it has to run first. Failures in
 * these steps are caught and logged, not passed on.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.serial.ISerialScannerListener;
import org.daltenia.client.util.serial.SerialScanner;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

public class CLIENTSERIALRECEIVERElement extends PageElement {

	/**
	 * Built in createComponent; it stays null if construction threw, and later calls on it then
	 * end in the logging catch blocks.
	 */
	SerialScanner m_serialScanner;

	/**
	 * Callback from the scanner; each scan is forwarded at once as its own event, with no
	 * buffering.
	 */
	class SerialScannerListener implements ISerialScannerListener {
		public void reactOnProblem(Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem reported from serial scanner", t);
		}

		public void reactOnScan(String scannedValue) {
			CLog.L.log(CLog.LL_INF, "Received scanned value");
			sendScannedStringToServer(scannedValue);
		}
	}

	;
	SerialScannerListener m_serialScannerListener = new SerialScannerListener();
	/**
	 * Set only after activation succeeds, so reconfiguration and destroy deactivate the scanner
	 * only when it is running.
	 */
	boolean m_serialScannerActivated = false;
	/**
	 * Starts true, so the first applyComponentData configures and activates the scanner even if no
	 * setter was called.
	 */
	boolean m_configChanged = true;

	String m_serialport;
	String m_baudrate;
	String m_flowcontrolin;
	String m_flowcontrolout;
	String m_databits;
	String m_stopbits;
	String m_parity;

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

	public String getFlowcontrolin() {
		return m_flowcontrolin;
	}

	public void setFlowcontrolin(String flowcontrolin) {
		m_flowcontrolin = flowcontrolin;
		m_configChanged = true;
	}

	public String getFlowcontrolout() {
		return m_flowcontrolout;
	}

	public void setFlowcontrolout(String flowcontrolout) {
		m_flowcontrolout = flowcontrolout;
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
			m_serialScanner = new SerialScanner();
			m_serialScanner.addListener(m_serialScannerListener);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_WAR, "Problem when creating serial scanner component; maybe caused because serials scanner is connected");
			CLog.L.log(CLog.LL_INF, "Problem when creating serial scanner component; maybe caused because serials scanner is connected", t);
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
				// Cleared before the work, so a failure is not retried on the next apply unless a
				// setter marks the configuration changed again.
				m_configChanged = false;
				// The scanner is stopped before new settings are applied, then restarted with
				// activate at the end.
				if (m_serialScannerActivated) {
					deactivate();
				}
				// Null settings are skipped, leaving the scanner's current value for that
				// parameter unchanged.
				if (m_serialport != null)
					m_serialScanner.setPortName(m_serialport);
				if (m_baudrate != null)
					m_serialScanner.setBaudRate(m_baudrate);
				if (m_flowcontrolin != null)
					m_serialScanner.setFlowControlIn(m_flowcontrolin);
				if (m_flowcontrolout != null)
					m_serialScanner.setFlowControlOut(m_flowcontrolout);
				if (m_databits != null)
					m_serialScanner.setDatabits(m_databits);
				if (m_stopbits != null)
					m_serialScanner.setStopbits(m_stopbits);
				if (m_parity != null)
					m_serialScanner.setParity(m_parity);

				activate();
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_WAR, "Problem when creating serial scanner component; maybe caused because serials scanner is connected");
				CLog.L.log(CLog.LL_INF, "Problem when creating serial scanner component; maybe caused because serials scanner is connected", t);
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
			// The listener is unhooked before both references are dropped.
			m_serialScanner.removeListener(m_serialScannerListener);
			m_serialScanner = null;
			m_serialScannerListener = null;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_WAR, "Problem when creating serial scanner component; maybe caused because serials scanner is connected");
			CLog.L.log(CLog.LL_INF, "Problem when creating serial scanner component; maybe caused because serials scanner is connected", t);
		}
	}
	/**
	 * Returns false so that server calls caused by scans do not count as closing open popups.
	 */
	@Override
	public  boolean checkIfServerCallCausesClosingOfPopups() {
		return false;
	}

	/**
	 * Logs the settings, then activates; the flag is set only if activation did not throw, and any
	 * failure is logged rather than passed to the caller.
	 */
	private void activate() {
		try {
			CLog.L.log(CLog.LL_INF, "Now activating serial scanner");
			CLog.L.log(CLog.LL_INF, "   Port: " + m_serialport);
			CLog.L.log(CLog.LL_INF, "   Baud Rate: " + m_baudrate);
			CLog.L.log(CLog.LL_INF, "   Flow Control In: " + m_flowcontrolin);
			CLog.L.log(CLog.LL_INF, "   Flow Control Out: " + m_flowcontrolout);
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
	 * Called straight from the listener callback; without a page the scan is dropped, and a null
	 * scan is sent as an empty string.
	 */
	private void sendScannedStringToServer(String scannedValue) {
		CLog.L.log(CLog.LL_INF, "Sending scanned value to server");
		if (getPage() == null) {
			CLog.L.log(CLog.LL_INF, "Page not ready yet, or page already destroyed");
			return;
		}
		if (scannedValue == null) {
			CLog.L.log(CLog.LL_INF, "Scanned valued of null was converted to blank space");
			scannedValue = "";
		}
		String eventString = ValueManager.encodeMethod("clientserialreceive", new String[] { scannedValue });
		CLog.L.log(CLog.LL_INF, "Event string is: " + eventString);
		// callServerWhenPossible leaves the timing of the call to the page instead of calling at
		// once.
		getPage().callServerWhenPossible(this, getId() + ".action", eventString, null);
	}
}
