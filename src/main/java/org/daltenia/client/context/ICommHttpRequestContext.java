package org.daltenia.client.context;

/**
 * Context of a page request: the page that sends it and the reactions the data transfer
 * triggers in it.
 */
public interface ICommHttpRequestContext {

	/**
	 * Returns the URL of the page (server and page address).
	 */
	public String getUrl();

	/**
	 * Shows a throwable that ended the request, e.g. a SessionTimeoutError.
	 */
	public void outputThrowable(Throwable t);

	/**
	 * Loads the page again, starting a new session.
	 */
	public void reloadCurrentURL();
}
