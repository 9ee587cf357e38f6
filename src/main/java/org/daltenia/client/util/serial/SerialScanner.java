package org.daltenia.client.util.serial;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Serial scanner with flow control (element clientserialreceiver). It was written for javax.comm,
 * which is gone; it now is the jssc scanner SerialScannerSSC without terminator, so every chunk
 * read from the port is reported as one scan, plus the flow control of the port.
 */
public class SerialScanner extends SerialScannerSSC {

	/**
	 * Both default to none; the in and out bits are ORed into one jssc mode when the port opens.
	 */
	private int m_flowControlIn = SerialPort.FLOWCONTROL_NONE;
	private int m_flowControlOut = SerialPort.FLOWCONTROL_NONE;

	/**
	 * Opens the port; a port whose flow control can not be set is closed again.
	 */
	@Override
	public void openConnection() throws SerialConnectionException, SerialPortException {
		super.openConnection();
		try {
			// Set after opening, since jssc can configure only an opened port.
			m_serialPort.setFlowControlMode(m_flowControlIn | m_flowControlOut);
		} catch (SerialPortException e) {
			// Closed again so a failed open does not leave the port held.
			closeConnection();
			throw new SerialConnectionException(e);
		}
	}

	/**
	 * The flow control names of javax.comm: "None", "Xon/Xoff In", "RTS/CTS In". Unrecognised
	 * values keep the previous setting.
	 */
	public void setFlowControlIn(String value) {
		m_flowControlIn = decodeFlowControl(value, SerialPort.FLOWCONTROL_XONXOFF_IN, SerialPort.FLOWCONTROL_RTSCTS_IN, m_flowControlIn);
	}

	/**
	 * "None", "Xon/Xoff Out", "RTS/CTS Out"
	 */
	public void setFlowControlOut(String value) {
		m_flowControlOut = decodeFlowControl(value, SerialPort.FLOWCONTROL_XONXOFF_OUT, SerialPort.FLOWCONTROL_RTSCTS_OUT, m_flowControlOut);
	}

	/**
	 * value must not be null. Matching is by prefix and the direction comes from the setter:
	 * setFlowControlIn("Xon/Xoff Out") still selects FLOWCONTROL_XONXOFF_IN.
	 */
	private static int decodeFlowControl(String value, int xonXoff, int rtsCts, int previous) {
		if ("None".equals(value))
			return SerialPort.FLOWCONTROL_NONE;
		if (value.startsWith("Xon/Xoff"))
			return xonXoff;
		if (value.startsWith("RTS/CTS"))
			return rtsCts;
		return previous;
	}

}
