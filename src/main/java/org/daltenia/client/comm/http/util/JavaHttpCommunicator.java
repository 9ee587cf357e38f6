/*
 * Wraps one HttpURLConnection per exchange. setURL only stores the address, open() creates the
 * connection, and every later setter forwards to that connection, so open() must run before them.
 * getInputStream() sends the request: as a POST whose body the callback writes when a callback is
 * set, otherwise with the connection's default method, GET.
 */
package org.daltenia.client.comm.http.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP communicator on java.net.HttpURLConnection (http library "java").
 */
public class JavaHttpCommunicator implements IHttpCommunicator
{
    String m_url;

    /**
     * Null until open() runs; each request setter, prepareForSend and getHeaderField dereference
     * it.
     */
    HttpURLConnection m_connection;

    IOutputStreamCallback m_outputStreamCallback;

    @Override
    public void setURL(String url)
    {
        m_url = url;
    }

    @Override
    public void open() throws IOException
    {
        m_connection = (HttpURLConnection) new URL(m_url).openConnection();
    }

    @Override
    public void setRequestProperty(String name, String value)
    {
        m_connection.setRequestProperty(name, value);
    }

    @Override
    public void setConnectTimeout(int millis)
    {
        m_connection.setConnectTimeout(millis);
    }

    @Override
    public void setReadTimeout(int millis)
    {
        m_connection.setReadTimeout(millis);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength)
    {
        m_connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void prepareForSend()
    {
        m_connection.setDoInput(true);
        m_connection.setUseCaches(false);
    }

    @Override
    public void setOutputStreamCallback(IOutputStreamCallback callback)
    {
        m_outputStreamCallback = callback;
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        // Without a callback no output is enabled, so nothing is written and the request keeps the
        // default GET.
        if (m_outputStreamCallback != null)
        {
            // Both settings must come before getOutputStream(), which connects; HttpURLConnection
            // rejects them once connected.
            m_connection.setDoOutput(true);
            m_connection.setRequestMethod("POST");
            OutputStream os = m_connection.getOutputStream();
            // the callback closes the stream after writing
            m_outputStreamCallback.triggerWriting(os);
        }
        return m_connection.getInputStream();
    }

    @Override
    public String getHeaderField(String name)
    {
        return m_connection.getHeaderField(name);
    }
}
