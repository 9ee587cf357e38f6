package org.daltenia.client.comm.http;

/**
 * Creates the page XML of an error screen on client side, when the server cannot render it.
 */
public interface ILocalErrorScreenProvider
{
    /**
     * Passes the URL of the page in which the error occurred.
     */
    public void passUrl(String url);

    /**
     * Returns the page XML showing the error; comment may be null.
     */
    public String getXMLOfErrorScreen(String comment, Throwable exc);
}
