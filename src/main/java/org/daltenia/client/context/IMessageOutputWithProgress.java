package org.daltenia.client.context;

/**
 * Message output that also shows the progress of the transfer.
 */
public interface IMessageOutputWithProgress extends IMessageOutput {

	/**
	 * Total amount (e.g. bytes of a download).
	 */
	public void setMaxProgress(long max);

	/**
	 * Amount done so far.
	 */
	public void setCurrentProgress(long progress);

}
