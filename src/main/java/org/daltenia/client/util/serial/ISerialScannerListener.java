package org.daltenia.client.util.serial;

/**
 * Receives what a serial scanner reads.
 */
public interface ISerialScannerListener {

	/**
	 * One scanned value.
	 */
	public void reactOnScan(String scannedValue);

	/**
	 * A problem when reading from the port.
	 */
	public void reactOnProblem(Throwable t);

}
