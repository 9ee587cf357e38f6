package org.daltenia.fxclient.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.page.GlobalEventHandler;
import org.daltenia.miniserver.MiniServerHttp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The start as a launcher joins it: PageBrowserStarter.initArgs, then start(new Stage()) on the
 * FX thread. The server URL is static in PageBrowserStarter and the "server page" form keeps a
 * URL set before, so that form runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class PageBrowserStarterTest
{
    /**
     * The label text is what the tests swap ("Mini", "Changed") to tell which copy of the page the
     * client actually loaded; the field's width of 150 is what the scale check measures.
     */
    static final String DEMO = "<page id='page'><row id='r1'><label id='l1' text='Name'/>"
            + "<field id='f1' text='abc' width='150'/><button id='b1' text='OK'/></row></page>";

    /**
     * JUnit gives each test a new folder, so pages and styles written by one test never reach the
     * next.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @BeforeEach
    void serve() throws Exception
    {
        // Starts the FX toolkit (once per VM) and a server on a free port; /demo/faces/demo.jsp is
        // answered from root/demo.xml.
        m_support = new PageTestSupport(m_root);
        m_support.writePage("demo", DEMO);
    }

    @AfterEach
    void close()
    {
        // The tests open their own stages and hide them, so this mainly stops the server and
        // removes log handlers.
        m_support.close();
    }

    /**
     * Starts the client with the arguments and waits until the page replaced the splash.
     */
    PageBrowserStarter start(Stage[] stage, String... args)
    {
        PageBrowserStarter starter = new PageBrowserStarter();
        // Both steps share one FX turn, so the splash check sees the pane right after start,
        // before any later turn can replace it.
        PageTestSupport.onFx(() -> {
            PageBrowserStarter.initArgs(args);
            // The stage is created on the FX thread and handed back through the array, since a
            // lambda cannot assign the caller's local.
            stage[0] = new Stage();
            starter.start(stage[0]);
            // the splash shows first
            assertSame(PageBrowserStarter.s_splash, ((ImageView) starter.getOutestPane().getChildren().get(0)).getImage());
        });
        PageTestSupport.waitUntil("page shown", () -> starter.getOutestPane().getChildren().contains(starter.m_pageBrowser)
                && starter.m_pageBrowser.getPageContainer().getPage().getPageRoot() != null);
        return starter;
    }

    /**
     * Writes the style mystyle of the stand-in with the background color of the outest pane.
     */
    void writeStyle(String color) throws Exception
    {
        // style=mystyle makes the client read this folder; fx.css colours the .cc_outest pane.
        Path style = Files.createDirectories(m_root.resolve("eclntjsfserver/styles/mystyle"));
        Files.write(style.resolve("fx.xml"), "<ccStyleExtension/>".getBytes(StandardCharsets.UTF_8));
        Files.write(style.resolve("fx.css"), (".cc_outest { -fx-background-color: " + color + "; }").getBytes(StandardCharsets.UTF_8));
    }

    static Object background(PageBrowserStarter starter)
    {
        Background b = starter.getOutestPane().getBackground();
        // Null until a style has set a background; only the first fill is read, e.g. "#FFCC00"
        // yields Color.web("#FFCC00").
        return b == null ? null : b.getFills().get(0).getFill();
    }

    @Test
    @Order(1)
    void startShowsSplashThenPageWithParameters() throws Exception
    {
        writeStyle("#FFCC00");
        Stage[] stage = new Stage[1];
        // Server URL and page path are passed as two plain arguments, the rest as name=value
        // pairs.
        PageBrowserStarter starter = start(stage, m_support.getServerUrl(), "/demo/faces/demo.jsp", "title=T1", "startwidth=640",
                "startheight=420", "startx=30", "starty=40", "scale=2", "loglevel=FINE", "style=mystyle");
        // The bounds are applied after the stage shows, so they are polled rather than asserted at
        // once.
        PageTestSupport.waitUntil("start bounds", () -> stage[0].getX() == 30 && stage[0].getY() == 40 && stage[0].getWidth() == 640
                && stage[0].getHeight() == 420);
        PageTestSupport.onFx(() -> {
            assertEquals("T1", stage[0].getTitle());
            assertEquals(Level.FINE, CLog.L.getLevel());
            assertEquals(Color.web("#FFCC00"), background(starter));
            Node field = element(starter, "f1").getComponent();
            Bounds onScreen = field.localToScreen(field.getBoundsInLocal());
            // With scale=2 a field 150 wide in local units covers about 300 screen pixels; 0.5
            // allows for rounding.
            assertEquals(2 * field.getBoundsInLocal().getWidth(), onScreen.getWidth(), 0.5);
            stage[0].hide();
        });
    }

    @Test
    @Order(2)
    void urlFormStoresWindowPositionOnCloseAndTakesItOver() throws Exception
    {
        // The url= form carries server and page in one argument.
        String url = "url=" + m_support.getServerUrl() + "/demo/faces/demo.jsp";
        Stage[] stage = new Stage[1];
        PageBrowserStarter first = start(stage, url, "startx=10", "starty=20", "startwidth=500", "startheight=300");
        PageTestSupport.waitUntil("start bounds", () -> stage[0].getX() == 10 && stage[0].getWidth() == 500);
        PageTestSupport.onFx(() -> {
            // The moved position, not the start values, is what closing should store.
            stage[0].setX(70);
            stage[0].setY(80);
            first.m_pageBrowser.closeClient(false);
            stage[0].hide();
        });
        // The second start gives no width, height or starty and a startx of 10, yet expects 70,
        // 80, 500 and 300: all four come from the stored position.
        start(stage, url, "startuselastwindowposition=true", "startx=10", "undecorated=true");
        PageTestSupport.waitUntil("stored bounds", () -> stage[0].getX() == 70 && stage[0].getY() == 80 && stage[0].getWidth() == 500
                && stage[0].getHeight() == 300);
        assertEquals(StageStyle.UNDECORATED, stage[0].getStyle());
        PageTestSupport.onFx(() -> stage[0].hide());
    }

    /**
     * The element of the page shown (FX thread).
     */
    static PageElement element(PageBrowserStarter starter, String id)
    {
        return starter.m_pageBrowser.getPageContainer().getPage().getPageRoot().findPageElementById(id);
    }

    static String label(PageBrowserStarter starter)
    {
        // Controls are read on the FX thread; this returns the text the label shows.
        return PageTestSupport.onFx(() -> ((CC_Label) element(starter, "l1").getComponent()).getNode().getText());
    }

    /**
     * Clicks the button once the window has the focus and the page takes input.
     */
    static void click(PageBrowserStarter starter, Stage stage, String id)
    {
        // The robot clicks on the screen, so input only lands once the window has focus and events
        // are not blocked.
        PageTestSupport.waitUntil("input taken", () -> stage.isFocused() && !GlobalEventHandler.isBlocked());
        PageTestSupport.click(PageTestSupport.onFx(() -> ((CC_Button) element(starter, id).getComponent()).getNode()));
    }

    @Test
    @Order(3)
    void miniAndReplayStartAddressesShowThePage() throws Exception
    {
        // mini:// is served in-process by the stand-in of this support, over the same folder
        m_support.writePage("demo", DEMO.replace("Name", "Mini"));
        Stage[] stage = new Stage[1];
        assertEquals("Mini", label(start(stage, "url=mini://local/demo/faces/demo.jsp")));
        PageTestSupport.onFx(() -> stage[0].hide());
        // a session recorded into the client log file, then replayed from that folder
        m_support.writePage("demo", DEMO);
        Path replay = Files.createDirectories(m_root.resolve("replay"));
        // The session is recorded into the log file in the replay folder while the page still says
        // "Name".
        start(stage, "url=" + m_support.getServerUrl() + "/demo/faces/demo.jsp", "clientlogfile=" + replay.resolve("rec"), "loglevel=FINE");
        PageTestSupport.onFx(() -> stage[0].hide());
        // Changing the page after recording proves the replay shows the recorded answer, not the
        // server's current file.
        m_support.writePage("demo", DEMO.replace("Name", "Changed"));
        // Static, so it must be set before the replay start reads it.
        DataTransfer.s_replayFileRoot = replay.toString();
        assertEquals("Name", label(start(stage, "url=replay://local/demo/faces/demo.jsp")));
        PageTestSupport.onFx(() -> stage[0].hide());
    }

    @Test
    @Order(4)
    void errorScreenWhenServerIsDownReloadsOnceItIsUp() throws Exception
    {
        int port;
        // Opening and closing a socket on port 0 yields a port nobody listens on, so the first
        // start gets no answer.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Stage[] stage = new Stage[1];
        // start returns once a page root is present, here the error screen with its reload button.
        PageBrowserStarter starter = start(stage, "url=http://127.0.0.1:" + port + "/demo/faces/demo.jsp");
        // The server comes up on that same port only now, so the reload finds it.
        HttpServer server = MiniServerHttp.start(port, m_root.toString());
        try
        {
            click(starter, stage[0], "ccerrorscreen_reload");
            PageTestSupport.waitUntil("page shown", () -> element(starter, "f1") != null);
        }
        finally
        {
            // Stopped in finally so the port is freed even when the wait fails.
            server.stop(0);
            PageTestSupport.onFx(() -> stage[0].hide());
        }
    }

    @Test
    @Order(5)
    void styleSheetIsReadAnewWhenTheServerClearsTheBuffers() throws Exception
    {
        writeStyle("#FFCC00");
        Stage[] stage = new Stage[1];
        PageBrowserStarter starter = start(stage, "url=" + m_support.getServerUrl() + "/demo/faces/demo.jsp", "style=mystyle");
        PageTestSupport.waitUntil("style applied", () -> Color.web("#FFCC00").equals(background(starter)));
        // The new colour only shows if the client reads fx.css again rather than using its
        // buffered copy.
        writeStyle("#0000FF");
        // The next answer carries a clientconfig with clearbuffertrigger, which makes the client
        // drop its buffers.
        m_support.writePage("demo", DEMO.replace("</page>", "<clientconfig id='cc' clearbuffertrigger='1'/></page>"));
        // The click makes the round trip that fetches the changed page.
        click(starter, stage[0], "b1");
        PageTestSupport.waitUntil("style read anew", () -> Color.web("#0000FF").equals(background(starter)));
        PageTestSupport.onFx(() -> stage[0].hide());
    }
}
