package org.daltenia.client.comm.http.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP exchange: set the URL, open, set the request properties, prepare for sending,
 * optionally set the callback writing the request body, then read the response via
 * getInputStream(). Failures keep the semantics of HttpURLConnection: 404 is thrown as
 * FileNotFoundException, other error codes as IOException whose text contains the code.
 */
public interface IHttpCommunicator
{
    public void setURL(String url);

    /**
     * Must come before setRequestProperty, the timeouts, setChunkedStreamingMode and
     * prepareForSend, which all act on the opened connection.
     */
    public void open() throws IOException;

    public void setRequestProperty(String name, String value);

    /**
     * Zero means no timeout, as with HttpURLConnection.
     */
    public void setConnectTimeout(int millis);

    public void setReadTimeout(int millis);

    /**
     * Must be called before prepareForSend().
     */
    public void setChunkedStreamingMode(int chunkLength);

    /**
     * Call after all settings; whether the request is a POST is decided only when getInputStream
     * runs.
     */
    public void prepareForSend();

    /**
     * With a callback the request is sent as POST, the callback writing the body.
     */
    public void setOutputStreamCallback(IOutputStreamCallback callback);

    /**
     * Sends the request (running the output stream callback if there is one) and returns the
     * response stream.
     */
    public InputStream getInputStream() throws IOException;

    /**
     * Returns the response header field, or null if it is not set.
     */
    public String getHeaderField(String name);
}
