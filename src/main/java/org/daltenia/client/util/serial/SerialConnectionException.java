package org.daltenia.client.util.serial;

/**
 * The serial port could not be opened or configured.
 */
public class SerialConnectionException extends Exception {

	/**
	 * Wraps the cause, e.g. the jssc SerialPortException when setting the flow control failed.
	 */
	public SerialConnectionException(Throwable cause) {
		super(cause);
	}

}
