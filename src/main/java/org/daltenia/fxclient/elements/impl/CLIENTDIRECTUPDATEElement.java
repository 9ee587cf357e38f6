package org.daltenia.fxclient.elements.impl;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.directupdate.DirectUpdateClient;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class CLIENTDIRECTUPDATEElement extends PageElement {

    /**
     * Base pause in milliseconds before each request; also the base for the error backoff.
     */
    int m_duration = 500;

    PollingThread m_pollingThread;

    String m_pollingUrl;

    /**
     * Text after the last end marker stays here until a later chunk, possibly from a later
     * request, completes the message.
     */
    String m_currentResponseString = "";

    class PollingThread extends Thread implements DataTransfer.IResponseListener {

        /**
         * Cleared by destroyElement or when the page is gone. It is checked after each sleep, so a
         * stop takes effect only once the current sleep or transfer ends.
         */
        boolean i_continueToRun = true;

        int i_errorCounter = 0;

        CharsetDecoder i_decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

        /**
         * Holds the tail of an incomplete UTF-8 sequence from the previous chunk, prepended to the
         * next one.
         */
        byte[] i_pendingBytes = new byte[0];

        public PollingThread() {
            setDaemon(true);
        }

        public void run() {
            while (i_continueToRun) {
                try {
                    // slow down polling after repeated errors
                    int duration = m_duration;
                    if (i_errorCounter > 20) {
                        duration = m_duration * 10;
                        if (duration < 10000)
                            duration = 10000;
                    } else if (i_errorCounter > 10) {
                        duration = m_duration * 5;
                        if (duration < 5000)
                            duration = 5000;
                    }
                    Thread.currentThread().sleep(duration);
                    if (!i_continueToRun)
                        break;
                    // Without a page there is no session to poll with, so the loop ends for good.
                    if (getPage() != null) {
                        String longpollingurl = "ccdirectupdate.ccdirectupdate;"
                                + CCStaticContext.getInstance().getJsessionidname() + "="
                                + getPage().getJSessionId();
                        CLog.L.log(CLog.LL_INF, "Starting communication: " + longpollingurl);
                        DataTransfer dt = new DataTransfer(null, getPage().getJSessionId(), getPage()
                                .getCcSessionCheckId());
                        String url = getPage().convertWebappReferenceToURL(longpollingurl);
                        // Passes the thread itself as the response listener; its
                        // reactOnDataReceived is the callback for received data.
                        dt.readBytesFromURL(url, null, this);
                        if (dt.getDataTransferException() != null) {
                            // Rethrown so the catch below counts it toward the backoff.
                            throw dt.getDataTransferException();
                        }
                        CLog.L.log(CLog.LL_INF, "Finished communication");
                        String s = new String(dt.getResponseBytes(), "UTF-8");
                        CLog.L.log(CLog.LL_INF, "Response is: " + s);
                        // One successful request resets the backoff to the base pause.
                        i_errorCounter = 0;
                    } else {
                        i_continueToRun = false;
                        break;
                    }
                } catch (Throwable t) {
                    i_errorCounter++;
                    CLog.L.log(CLog.LL_INF, "Problem occurred during communication. Continuing to poll", t);
                }
            }
            i_errorCounter = 0;
            i_continueToRun = false;
        }

        @Override
        public synchronized void reactOnDataReceived(byte[] bytes, int read) {
            // Chunks are decoded as UTF-8; bytes of a character split across chunks are kept
            // until the next chunk arrives.
            ByteBuffer in = ByteBuffer.allocate(i_pendingBytes.length + read);
            in.put(i_pendingBytes).put(bytes, 0, read).flip();
            CharBuffer out = CharBuffer.allocate(in.remaining());
            // endOfInput is false, so an incomplete trailing sequence stays in the input. A
            // character of three bytes arriving as two bytes then one is decoded only when the
            // second chunk comes.
            i_decoder.decode(in, out, false);
            out.flip();
            String s = out.toString();
            // Whatever the decoder left unread becomes the pending prefix for the next call.
            i_pendingBytes = new byte[in.remaining()];
            in.get(i_pendingBytes);
            m_currentResponseString += s;
            while (true) {
                // Each complete message is removed before it is processed. Two markers in one
                // chunk yield two messages, and text after the last marker stays buffered.
                int index = m_currentResponseString.indexOf("@@@@@ccUpdateEnd@@@@@");
                // Stops when no marker is found; a marker at position 0 is an empty message
                // and is consumed like any other.
                if (index < 0)
                    break;
                String message = m_currentResponseString.substring(0, index);
                CLog.L.log(CLog.LL_INF, "Received direct update: " + message);
                m_currentResponseString = m_currentResponseString.substring(index
                        + "@@@@@ccUpdateEnd@@@@@".length());
                processMessage(message);
            }
        }

    }

    @Override
    public void createComponent() {
        // Polling starts only after a later UI pass, not during component creation.
        CCFxUtil.invokeMuchLater(new Runnable() {
            public void run() {
                startPollingThread();
            }
        });
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void destroyElement() {
        // Only signals the thread; it is not interrupted or joined.
        if (m_pollingThread != null) {
            m_pollingThread.i_continueToRun = false;
        }
        super.destroyElement();
    }

    boolean m_embeddedServerTriggered = false;
    long m_embeddedServerLastTrigger = 0;
    Runnable m_embeddedServerClientTriggerRunnable;

    private void startPollingThread() {
        if (!getPage().getUrlServer().startsWith("mini://")) {
            CCFxUtil.invokeLater(new Runnable() {
                public void run() {
                    startPollingThreadRun();
                }
            });
        }
    }

    private void startPollingThreadRun() {
        if (getPage().getUrlServer().startsWith("replay://"))
            return;
        if (getPage().getUrlServer().startsWith("mini://"))
            return;
        m_pollingThread = new PollingThread();
        m_pollingThread.start();
    }

    private void processMessage(String message) {
        try {
            // A ccComponentUpdate record needs at least four fields. A shorter record throws on
            // the array access and is only logged below; other first values are ignored.
            String[] values = ValueManager.decodeCSV(message);
            if ("ccComponentUpdate".equals(values[0])) {
                processComponentUpdate(values[1], values[2], values[3]);
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Could not process message: " + message, t);
        }
    }

    private void processComponentUpdate(String id, String attribute, String value) {
        DirectUpdateClient.update(id, attribute, value);
    }

}
