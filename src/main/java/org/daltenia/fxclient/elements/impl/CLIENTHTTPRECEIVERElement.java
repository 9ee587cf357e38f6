package org.daltenia.fxclient.elements.impl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * This client element allows the reception of http request from the outside.
 * As soon as a request has been received, this element will call the "clienthttpreceive" method of the server
 * control which owns the client element.
 *
 */
public class CLIENTHTTPRECEIVERElement extends PageElement {

    /**
     * Passes a received request to the server.
     */
    class ReceiveReactor implements Runnable {

        String i_query;
        String i_hostName;
        String i_hostAddress;

        public ReceiveReactor(String query, String hostName, String hostAddress) {
            i_query = query;
            i_hostName = hostName;
            i_hostAddress = hostAddress;
        }

        public void run() {
            if (getPage() != null) {
                String eventString = ValueManager.encodeMethod("clienthttpreceive", new String[] { i_query, i_hostName, i_hostAddress });
                getPage().callServer(m_this, getId() + ".action", eventString);
            }
        }

    }

    /**
     * Listens on the server socket and hands each connection to a request handler.
     */
    class SocketListenerThread extends Thread {

        int i_errorCounter = 0;

        public void run() {
            boolean createdSocket = false;
            try {
                // Establish the listen socket.
                m_serverSocket = new ServerSocket(m_port);
                createdSocket = true;

                // Process HTTP service requests as long as the element is shown.
                while (m_isShown) {

                    // Wait for the next connection.
                    Socket socket = m_serverSocket.accept();

                    // Create a new thread to process the request.
                    try {
                        HttpRequestHandler request = new HttpRequestHandler(socket);
                        // Create a new thread to process the request.
                        Thread thread = new Thread(request);
                        // Start the thread.
                        thread.start();
                    } catch (Exception e) {
                        CLog.L.log(CLog.LL_ERR, "Error when receiving from socket", e);
                    }
                }
            } catch (BindException bt) {
                CLog.L.log(CLog.LL_ERR, "Could not start http receiver", bt);
                {
                    CCFxUtil.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            CC_OKDialog.showAndWait(
                                    getPage().getOwningDialog(),
                                    "Could not start client http receiver. Port " + m_port + " is already in use.",
                                    getPage(),
                                    findNextComponent(CLIENTHTTPRECEIVERElement.this));
                        }
                    });
                }
            } catch (Throwable t) {
                if (!createdSocket) // this means that we ran into that on socket creation time, other exceptions are probably caused
                // by the fact that the socket has been aborted, i.e. closed.
                {
                    CLog.L.log(CLog.LL_ERR, "Could not start http receiver", t);
                    {
                        CC_OKDialog.showAndWait(
                                getPage().getOwningDialog(),
                                "Could not start client http receiver. Port: " + m_port,
                                getPage(),
                                findNextComponent(CLIENTHTTPRECEIVERElement.this));
                    }
                }
            }
        }
    }

    class HttpRequestHandler implements Runnable {

        final static String CRLF = "\r\n";
        Socket i_socket;
        InputStream i_input;
        OutputStream i_output;
        BufferedReader i_br;

        // Constructor
        public HttpRequestHandler(Socket socket) throws Exception {
            i_socket = socket;
            i_input = socket.getInputStream();
            i_output = socket.getOutputStream();
            i_br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }

        // Implement the run() method of the Runnable interface.
        public void run() {
            try {
                processRequest();
            } catch (Exception e) {
                CLog.L.log(CLog.LL_ERR, "Error when processing http request", e);
            }
        }

        private void processRequest() throws Exception {
            while (true) {
                //
                // Get the request line of the HTTP request message.
                String headerLine = i_br.readLine();
                // end of the header or connection closed by the sender
                if (headerLine == null || headerLine.equals(CRLF) || headerLine.equals("")) {
                    break;
                }
                // A HTTP request has been received. Analyze it's request line.
                StringTokenizer tokenizer = new StringTokenizer(headerLine);
                String temp = tokenizer.nextToken();
                // make sure that we are working with a get request
                if (temp.equals("GET")) {
                    String fileName = tokenizer.nextToken();
                    //
                    // Also get the host name and address  included in the http request:
                    String hostName = i_socket.getInetAddress().getHostName();
                    String hostAddress = i_socket.getInetAddress().getHostAddress();
                    //
                    // Send back a HTML response message which indicates to http client that the operation has been executed.
                    String response = "<HTML><BODY>Received: " + escapeHtml(fileName) + "</BODY></HTML>";
                    i_output.write(response.getBytes("UTF8"));
                    //
                    // Take the received request and analyze it.
                    ReceiveReactor rr = new ReceiveReactor(fileName, hostName, hostAddress);
                    CCFxUtil.invokeLater(rr);

                }
            }
            try {
                i_output.close();
                i_br.close();
                i_socket.close();
            } catch (Exception e) {
                CLog.L.log(CLog.LL_ERR, "Error when sending response to http sender");
            }
        }

        // escapes text that is echoed into the html response
        private String escapeHtml(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    static Map<String, CLIENTHTTPRECEIVERElement> s_activeReceivers = new HashMap<String, CLIENTHTTPRECEIVERElement>();

    //
    // attributes
    //

    int m_port = 50999;

    public void setPort(String value) {
        m_port = ValueManager.decodeInt(value, 50999);
    }

    public String getPort() {
        return m_port + "";
    }

    /**
     * Thread listening on the server socket.
     */
    SocketListenerThread m_socketListenerThread;

    /**
     * Base socket for the server.
     */
    ServerSocket m_serverSocket;

    /**
     * Set to false when the socket is disconnected; ends the listener loop.
     */
    boolean m_isShown = true;

    CLIENTHTTPRECEIVERElement m_this = this;

    /**
     * The listener starts with the component, which is before the attributes are set, so the port
     * is taken from the initial attributes.
     */
    @Override
    public void createComponent(Map<String, String> initAttributes) {
        setPort(initAttributes.get("port"));
        super.createComponent(initAttributes);
    }

    @Override
    public void createComponent() {
        // we have to make sure that only one socket receiver is active on one particular port - thus we track the socket receivers and disconnect
        // them in case the port is getting used by the new one
        CLIENTHTTPRECEIVERElement chr = s_activeReceivers.get("" + m_port);
        if (chr != null) {
            chr.disconnectSocket();
        }
        s_activeReceivers.put("" + m_port, this);
        m_socketListenerThread = new SocketListenerThread();
        m_socketListenerThread.start();
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        disconnectSocket();
    }

    private void disconnectSocket() {
        m_isShown = false;
        try {
            if (m_serverSocket != null) {
                m_serverSocket.close();
            }
            s_activeReceivers.remove("" + m_port);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Could not close socket", t);
        }
    }

    /**
     * Server calls caused by this element do not close open popups.
     */
    @Override
    public boolean checkIfServerCallCausesClosingOfPopups() {
        return false;
    }

}
