package org.daltenia.client.comm.http.util;

import java.io.OutputStream;

/**
 * Writes the body of a request into the output stream of the connection.
 */
public interface IOutputStreamCallback
{
    /**
     * Must close the stream when done writing; JavaHttpCommunicator relies on that before reading
     * the response.
     */
    public void triggerWriting(OutputStream os);
}
