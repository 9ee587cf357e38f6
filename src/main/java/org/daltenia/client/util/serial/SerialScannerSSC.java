/*
 * Reads text from a serial port through jSSC and hands it to one registered listener. Port
 * settings arrive as strings through the setters. activate then opens the port with those settings
 * and subscribes the event listener, and deactivate closes it. Received bytes go to reactOnScan
 * either per read chunk or, when a terminator is set, gathered across events until that byte
 * arrives. The listener must be added before activation, because received data is passed to it
 * directly.
 */
package org.daltenia.client.util.serial;

import java.io.ByteArrayOutputStream;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.daltenia.client.util.valuemgmt.ValueManager;

public class SerialScannerSSC implements ISerialScannerSSC {
	
	private ISerialScannerListener m_serialScannerListener;
	
	// configuration
	private String m_portName;
	private int m_baudRate;
	private int m_databits;
	private int m_stopbits;
	private int m_parity;
	private Byte m_terminator = null;

	// runtime environment
	private boolean m_open;
	protected SerialPort m_serialPort;
	
	/**
	 * i_buffer carries bytes between events while the code waits for the terminator, and it is
	 * reset to null after each delivery.
	 */
	private SerialPortEventListener m_serialPortEventListener = new SerialPortEventListener() {
		ByteArrayOutputStream i_buffer;

		public void serialEvent(SerialPortEvent event) {
			if (event.isRXCHAR()) {
				if (event.getEventValue() > 0) {
					try {
						byte[] inputBuffer = m_serialPort.readBytes(event
								.getEventValue());
						// there was an input on the line

						// we have a check on the terminator which is part of
						// configuration
						if (m_terminator == null) {
							// send byte buffer for processing
							m_serialScannerListener.reactOnScan(new String(
									inputBuffer));
						} else {
							// Every byte of the chunk is appended, so bytes after the terminator
							// arrive with it: with terminator 13, the chunk A B 13 C yields one
							// four-character string.
							boolean terminatorOccurred = false;
							for (byte b : inputBuffer) {
								if (i_buffer == null)
									i_buffer = new ByteArrayOutputStream();
								i_buffer.write(b);
								if (b == m_terminator)
									terminatorOccurred = true;
							}
							if (terminatorOccurred) {
								byte[] allBytes = i_buffer.toByteArray();
								// send byte buffer for processing
								m_serialScannerListener.reactOnScan(new String(
										allBytes));
								i_buffer = null;
							}
						}
					} catch (SerialPortException ex) {
						m_serialScannerListener.reactOnProblem(ex);
					}
				}
			} else if (event.isCTS()) {
				// CTS and DSR are in the event mask; their values are read but not acted on.
				event.getEventValue();
			} else if (event.isDSR()) {
				event.getEventValue();
			}
		}
	};

	public SerialScannerSSC() {
		m_portName = "COM1";
		m_baudRate = 9600;
		m_databits = 8;
		m_stopbits = SerialPort.STOPBITS_1;
		m_parity = SerialPort.PARITY_NONE;
	}

	/**
	 * Only non-null arguments are applied, each through its setter.
	 */
	public SerialScannerSSC(String portName, String baudRate, String databits, String stopbits, String parity)
	{
		if (portName != null)
			setPortName(portName);

		if (baudRate != null)
			setBaudRate(baudRate);
		
		if (databits != null)
			setDatabits(databits);

		if (stopbits != null)
			setStopbits(stopbits);
		
		if (parity != null)
			setParity(parity);

	}

	@Override
	public void activate() throws Exception {
		openConnection();
	}

	@Override
	public void addListener(ISerialScannerListener listener) {
		m_serialScannerListener = listener;
		
	}

	@Override
	public void removeListener(ISerialScannerListener listener) {
		// The listener is cleared only when the same instance is passed. addListener replaces any
		// previous listener, so there is only one at a time.
		if(m_serialScannerListener == listener)
			m_serialScannerListener = null;
		
	}

	@Override
	public void deactivate() throws Exception {
		closeConnection();
	}

	@Override
	public void setBaudRate(String value) {
		// Integer.parseInt throws NumberFormatException for non-numeric text.
		m_baudRate = Integer.parseInt(value);
		
	}

	@Override
	public void setDatabits(String value)
	{
        if(value == null)
        	return;
        // Values other than 5 to 8 leave m_databits unchanged.
        if (value.equals("5"))
        	m_databits = SerialPort.DATABITS_5;
        else if (value.equals("6"))
        	m_databits = SerialPort.DATABITS_6;
        else if (value.equals("7"))
        	m_databits = SerialPort.DATABITS_7;
        else if (value.equals("8"))
        	m_databits = SerialPort.DATABITS_8;
	}
	
	@Override
	public void setParity(String value)
	{
        if(value == null)
        	return;
        // Matching is exact: None works but none leaves the parity unchanged.
        if (value.equals("None"))
        	m_parity = SerialPort.PARITY_NONE;
        else if (value.equals("Even"))
        	m_parity = SerialPort.PARITY_EVEN;
        else if (value.equals("Odd"))
        	m_parity = SerialPort.PARITY_ODD;
	}

	@Override
	public void setPortName(String value)
	{
        m_portName = value;
	}


	@Override
	public void setStopbits(String value)
	{
        if(value == null)
        	return;
        if (value.equals("1"))
        	m_stopbits = SerialPort.STOPBITS_1;
        else if (value.equals("1.5"))
        	m_stopbits = SerialPort.STOPBITS_1_5;
        else if (value.equals("2"))
        	m_stopbits = SerialPort.STOPBITS_2;
	}
	

	@Override
	public void setTerminator(String value)
	{
		// -1 means no terminator. Because of the cast to byte, a decoded 255 also becomes -1 and
		// clears the terminator.
		m_terminator = (byte) ValueManager.decodeInt(value, -1);
		if (m_terminator == -1)
			m_terminator = null;
	}

	public void openConnection() throws SerialConnectionException,
			SerialPortException {
		m_serialPort = new SerialPort(m_portName);
		// Any failure while opening or configuring closes the port and is rethrown as
		// SerialConnectionException, so m_open stays false.
		try {
			m_serialPort.openPort();
			m_serialPort.setParams(m_baudRate, m_databits, m_stopbits, m_parity);

			// The mask constants are distinct bits, so adding them combines them.
			int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS
					+ SerialPort.MASK_DSR;
			m_serialPort.setEventsMask(mask);
			m_serialPort.addEventListener(m_serialPortEventListener);
		} catch (SerialPortException e) {
			m_serialPort.closePort();
			throw new SerialConnectionException(e);
		}
		m_open = true;
	}

	public void closeConnection() throws SerialPortException {
		// Does nothing unless openConnection succeeded, so deactivate before activate is a no-op.
		if (!m_open)
			return;

		// close port
		if (m_serialPort != null)
			m_serialPort.closePort();

		m_open = false;
	}

}
