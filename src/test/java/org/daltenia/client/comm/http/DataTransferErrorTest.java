package org.daltenia.client.comm.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.daltenia.miniserver.MiniServer;
import org.daltenia.miniserver.MiniServerHttp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Where DataTransfer sends a failing page request: the local error screen (errorscreen.xml), the
 * server's error page or the session timeout page, and its retries.
 */
public class DataTransferErrorTest
{
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @BeforeEach
    void start() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("demo", Files.readString(DataTransferTest.DEMO));
    }

    @AfterEach
    void close()
    {
        m_support.close();
    }

    /** the text the control of the element shows */
    String text(String id)
    {
        PageElement element = m_support.element(id);
        return PageTestSupport.onFx(() -> {
            Object node = ((CC_ControlHoldingInnerControl<?>) element.getComponent()).getNode();
            // Labels and text inputs keep their text in different controls.
            return node instanceof Labeled ? ((Labeled) node).getText() : ((TextInputControl) node).getText();
        });
    }

    /** waits until the page shown holds the element */
    void waitForElement(String id)
    {
        PageTestSupport.waitUntil(id + " shown", () -> {
            try
            {
                return m_support.getPage().getPageRoot().findPageElementById(id) != null;
            }
            catch (NullPointerException pageNotYetThere)
            {
                return false;
            }
        });
    }

    void click(String id)
    {
        PageTestSupport.click(((CC_Button) m_support.element(id).getComponent()).getNode());
    }

    @Test
    void notFoundServerErrorAndSessionTimeoutEndOnTheirScreens() throws Exception
    {
        // 404: local error screen
        m_support.open("nothere");
        assertTrue(text("ccerrorscreen_stacktrace").contains("The page is not available on server side"));

        // 500: the server renders its error page, getting the client's error
        m_support.writePage("fail", "ERROR on purpose");
        // The server looks up its error page under eclntjsfserver/includes/showservererror. Its
        // label cc_clienterrortext receives the client error text.
        Files.createDirectories(m_root.resolve("eclntjsfserver/includes"));
        m_support.writePage("eclntjsfserver/includes/showservererror", "<page id='page'><row id='r'><label id='cc_clienterrortext' text=''/></row></page>");
        m_support.open("fail");
        // The client posts the class of its error to that page.
        m_support.waitForPosted("cc_clienterrorclass=java.io.IOException");
        assertTrue(text("cc_clienterrortext").contains("response code: 500"));

        // CCSESSIONTIMEOUT without timeout page: local error screen telling of the timeout
        m_support.writePage("timeout", "CCSESSIONTIMEOUT");
        m_support.open("timeout");
        assertEquals(ClientLiterals.getLit("clienterror_title_extension_sessiontimeout"), text("ccerrorscreen_title"));

        // CCSESSIONTIMEOUT on a user action with timeout page: that page, usable
        Map<String, String> params = new HashMap<String, String>();
        params.put("errorscreentimeout", "/sessionend.jsp");
        LocalClientConfiguration.initClientParameters(params);
        m_support.writePage("sessionend", "<page id='page'><row id='r'><button id='again' text='Again'/></row></page>");
        m_support.open("demo");
        // demo is overwritten after it was opened, so only the click's request gets the timeout
        // answer.
        m_support.writePage("demo", "CCSESSIONTIMEOUT");
        click("b1");
        waitForElement("again");
        click("again");
        m_support.waitForPosted("again.action=invoke(");
    }

    @Test
    void unreachableServerIsRetriedThenShownAndReachedAgainByReloadAndRetry() throws Exception
    {
        // The port is free but nothing listens once the socket is closed, so the first open fails.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String server = "http://127.0.0.1:" + port;
        m_support.open(server, "demo");
        assertTrue(text("ccerrorscreen_stacktrace").contains("No connection to the server"));

        // the server is up again: the error screen's reload brings the page
        HttpServer http = MiniServerHttp.start(port, m_root.toString());
        click("ccerrorscreen_reload");
        waitForElement("b1");

        // the server is gone during a user action: after the automatic retry the user is asked
        http.stop(0);
        click("b1");
        waitForFocusedYes();
        // The server is back before the user answers, so the retry reaches it.
        http = MiniServerHttp.start(port, m_root.toString());
        // SPACE presses the focused button, which waitForFocusedYes showed to be Yes.
        PageTestSupport.press(KeyCode.SPACE);
        PageTestSupport.waitUntil("retry reached the server", () -> MiniServer.getInstance().getLastPageRequest() != null);
        // the retry sends the click again
        m_support.waitForPosted("b1.action=invoke(");
        // the server goes once it has answered: cut off, the retry would ask the user again
        m_support.waitForIdle();
        http.stop(0);
    }

    void waitForFocusedYes()
    {
        PageTestSupport.waitUntil("reconnect question", () -> {
            for (Window window : Window.getWindows())
                for (Node node : window.getScene().getRoot().lookupAll(".button"))
                    if (node.isFocused() && ClientLiterals.getLit("optionpane_yes").equals(((Button) node).getText()))
                        return true;
            return false;
        });
    }
}
