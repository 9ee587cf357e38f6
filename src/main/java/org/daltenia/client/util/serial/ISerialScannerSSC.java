package org.daltenia.client.util.serial;

/**
 * Serial scanner on jssc: configured by the setters (values as text, as in the page attributes),
 * then activated.
 */
public interface ISerialScannerSSC {

	/**
	 * Opens the port with the current configuration.
	 */
	public void activate() throws Exception;

	/**
	 * Closes the port.
	 */
	public void deactivate() throws Exception;

	public void addListener(ISerialScannerListener listener);

	public void removeListener(ISerialScannerListener listener);

	/**
	 * Set the port and the other parameters before activate(), which opens the port with them.
	 */
	public void setPortName(String value);

	public void setBaudRate(String value);

	/**
	 * "5" to "8"
	 */
	public void setDatabits(String value);

	/**
	 * "1", "1.5" or "2"
	 */
	public void setStopbits(String value);

	/**
	 * "None", "Even" or "Odd"
	 */
	public void setParity(String value);

	/**
	 * Code of the byte that ends one scan; without it every chunk read is one scan.
	 */
	public void setTerminator(String value);

}
