package org.daltenia.client.util.serial;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Serial scanner with flow control (element clientserialreceiver). It was written for javax.comm,
 * which is gone; it now runs on jssc like SerialScannerSSC. Every chunk read from the port is
 * reported as one scan.
 */
public class SerialScanner {

	private ISerialScannerListener m_serialScannerListener;

	// configuration
	private String m_portName = "COM1";
	private int m_baudRate = 9600;
	private int m_flowControlIn = SerialPort.FLOWCONTROL_NONE;
	private int m_flowControlOut = SerialPort.FLOWCONTROL_NONE;
	private int m_databits = SerialPort.DATABITS_8;
	private int m_stopbits = SerialPort.STOPBITS_1;
	private int m_parity = SerialPort.PARITY_NONE;

	// runtime environment
	private SerialPort m_serialPort;

	private SerialPortEventListener m_serialPortEventListener = new SerialPortEventListener() {
		public void serialEvent(SerialPortEvent event) {
			if (event.isRXCHAR() && event.getEventValue() > 0) {
				try {
					byte[] inputBuffer = m_serialPort.readBytes(event.getEventValue());
					m_serialScannerListener.reactOnScan(new String(inputBuffer));
				} catch (SerialPortException ex) {
					m_serialScannerListener.reactOnProblem(ex);
				}
			}
		}
	};

	public SerialScanner() {
	}

	public void addListener(ISerialScannerListener listener) {
		m_serialScannerListener = listener;
	}

	public void removeListener(ISerialScannerListener listener) {
		if (m_serialScannerListener == listener)
			m_serialScannerListener = null;
	}

	/**
	 * Opens the port; a port that can not be opened or configured is closed again.
	 */
	public void activate() throws SerialConnectionException, SerialPortException {
		m_serialPort = new SerialPort(m_portName);
		try {
			m_serialPort.openPort();
			m_serialPort.setParams(m_baudRate, m_databits, m_stopbits, m_parity);
			m_serialPort.setFlowControlMode(m_flowControlIn | m_flowControlOut);
			m_serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
			m_serialPort.addEventListener(m_serialPortEventListener);
		} catch (SerialPortException e) {
			m_serialPort.closePort();
			m_serialPort = null;
			throw new SerialConnectionException(e);
		}
	}

	public void deactivate() throws SerialPortException {
		if (m_serialPort == null)
			return;
		m_serialPort.closePort();
		m_serialPort = null;
	}

	public void setPortName(String value) {
		m_portName = value;
	}

	public void setBaudRate(String value) {
		m_baudRate = Integer.parseInt(value);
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
	 * "5" to "8"; unrecognised values keep the previous setting.
	 */
	public void setDatabits(String value) {
		if ("5".equals(value))
			m_databits = SerialPort.DATABITS_5;
		else if ("6".equals(value))
			m_databits = SerialPort.DATABITS_6;
		else if ("7".equals(value))
			m_databits = SerialPort.DATABITS_7;
		else if ("8".equals(value))
			m_databits = SerialPort.DATABITS_8;
	}

	/**
	 * "1", "1.5" or "2"
	 */
	public void setStopbits(String value) {
		if ("1".equals(value))
			m_stopbits = SerialPort.STOPBITS_1;
		else if ("1.5".equals(value))
			m_stopbits = SerialPort.STOPBITS_1_5;
		else if ("2".equals(value))
			m_stopbits = SerialPort.STOPBITS_2;
	}

	/**
	 * "None", "Even" or "Odd"
	 */
	public void setParity(String value) {
		if ("None".equals(value))
			m_parity = SerialPort.PARITY_NONE;
		else if ("Even".equals(value))
			m_parity = SerialPort.PARITY_EVEN;
		else if ("Odd".equals(value))
			m_parity = SerialPort.PARITY_ODD;
	}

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
