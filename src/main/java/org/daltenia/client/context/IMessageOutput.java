package org.daltenia.client.context;

/**
 * Receiver of the messages of a long running transfer, e.g. an upload or download dialog.
 */
public interface IMessageOutput {

	/**
	 * A message for the user; asStatus marks a final status (e.g. success) rather than progress.
	 */
	public void outputMessage(String message, boolean asStatus);

	/**
	 * A message that is only logged.
	 */
	public void outputLog(String message);

}
