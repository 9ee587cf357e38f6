/*
 * Runs each client device element on a page served through PageTestSupport and checks its effect
 * on posted pairs, log lines, files, windows or dialogs. open writes page "t" as the fixed ROW
 * plus the elements and waits for layout. answerOnce makes the next server answer carry a trigger,
 * clicks OK, then swaps back to a page without it, so each triggered job runs once. dialog,
 * dialogTexts and answer find modal dialogs by walking the showing windows and the CC_Control
 * children. close settles and closes the support, ends the socat processes and resets the static
 * scale, in that order.
 */
package org.daltenia.fxclient.elements.impl;

import static org.daltenia.fxclient.elements.PageTestSupport.onFx;
import static org.daltenia.fxclient.elements.PageTestSupport.sleep;
import static org.daltenia.fxclient.elements.PageTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.daltenia.client.util.subdevice.TestSubDevice;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.cccontrols.impl.CC_OKDialog;
import org.daltenia.fxclient.cccontrols.impl.CC_YesNoDialog;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlassedPane;
import org.daltenia.fxclient.controls.CCScalePane;
import org.daltenia.fxclient.controls.ClientImageStore;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.daltenia.fxclient.page.Page;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Client devices and OS integration: invisible elements that read serial ports, sub-devices and
 * local HTTP, send the clipboard, grabbed images and system properties, start processes, hand
 * addresses to the desktop, close the client and change client settings, on pages of the stand-in
 * server. A serial device is a pseudo-terminal pair from socat: the element opens one end, the test
 * writes to the other.
 */
public class ClientDevicesTest
{
    /**
     * Every page starts with this row: b1 is the button clickOK presses and whose width signals
     * layout, msg is the label the highlight tests read.
     */
    static final String ROW = "<row id='r1'><label id='l1' text='Devices here'/><field id='f1' text='abc' width='150'/>"
            + "<button id='b1' text='OK'/><label id='msg' text='-' width='200'/></row>";

    /**
     * Holds pages, pty links and files created by started processes; JUnit gives each test its own
     * folder and removes it afterwards.
     */
    @TempDir
    Path m_root;

    /**
     * Stays null until a test opens a page; close tears it down only when set.
     */
    PageTestSupport m_support;

    /**
     * The socat processes from ptyPair; close destroys and then awaits each one.
     */
    List<Process> m_processes = new ArrayList<Process>();

    @AfterEach
    void close() throws Exception
    {
        if (m_support != null)
        {
            // the calls the elements still make end first (a round trip of a destroyed page would
            // keep the events blocked)
            m_support.settle();
            m_support.close();
        }
        // socat removes its links as it ends, before the folder goes
        for (Process process : m_processes)
            process.destroy();
        // All processes are destroyed first and awaited afterwards, so they end side by side
        // instead of one after another.
        for (Process process : m_processes)
            process.waitFor();
        // The scale is static, so a test that changed it would otherwise leave every later page
        // scaled.
        CCScalePane.updateScale(1.0);
    }

    static String page(String elements)
    {
        // The page id is "page", and ROW always comes first, ahead of the elements under test.
        return "<page id='page'>" + ROW + elements + "</page>";
    }

    void open(String elements) throws Exception
    {
        // Each test gets a fresh support rooted at its temporary folder, and the page is loaded
        // from that support's own server.
        m_support = new PageTestSupport(m_root);
        show(m_support.getServerUrl(), elements);
    }

    /**
     * Shows the page t with the elements from the server address; the window's close request goes
     * to the page browser.
     */
    void show(String serverUrl, String elements) throws Exception
    {
        m_support.writePage("t", page(elements));
        m_support.open(serverUrl, "t", true);
        // A positive button width shows the page has been laid out, which clicks and control
        // lookups need.
        waitUntil("page laid out", () -> control("b1").getWidth() > 0);
    }

    CC_Control control(String id)
    {
        // Resolves through the current page on every call, so after a client reload it finds the
        // control of the new page.
        return m_support.getPage().getPageRoot().findPageElementById(id).getComponent();
    }

    /**
     * Static because JUnit builds a new instance per test, and clicks from consecutive tests must
     * still keep their spacing.
     */
    static long s_lastClick;

    /**
     * The user clicks the button once no round trip runs (not so soon after the last click that
     * the two make a double click).
     */
    void clickOK()
    {
        m_support.waitForIdle();
        // without a window manager a closed dialog does not hand the focus back
        onFx(() -> control("b1").getScene().getWindow().requestFocus());
        waitUntil("window focused", () -> control("b1").getScene().getWindow().isFocused());
        // Keeps clicks at least 600 ms apart: if the last click was at 1000 and now is 1300, it
        // sleeps 300 ms; Math.max turns a negative wait into 0.
        sleep(Math.max(0, s_lastClick + 600 - System.currentTimeMillis()));
        // The control is fetched on the FX thread; the click itself is made from the test thread.
        PageTestSupport.click(onFx(() -> control("b1")));
        s_lastClick = System.currentTimeMillis();
    }

    /**
     * The server answers the next round trip (started by the user's click) with the elements, the
     * later ones with the elements after; returns the pairs posted from the click on.
     */
    List<String> answerOnce(String elements, String after) throws Exception
    {
        m_support.replacePage("t", page(elements));
        // Counts the pairs posted before the click, so only the round trip started by this click
        // is waited for and returned.
        int skip = m_support.getPosted().size();
        clickOK();
        m_support.waitForRoundTrip(skip, "b1.action=");
        // Later round trips get the page without the trigger, so the element's job is not started
        // a second time.
        m_support.replacePage("t", page(after));
        // With 12 pairs posted before the click, this is the view of the posted list from index 12
        // to its current end.
        return m_support.getPosted().subList(skip, m_support.getPosted().size());
    }

    /**
     * Starts a pseudo-terminal pair; returns the end the element opens and the end the test writes to.
     */
    Path[] ptyPair(String name) throws Exception
    {
        Path a = m_root.resolve(name + "A");
        Path b = m_root.resolve(name + "B");
        // Raw mode without echo passes written bytes to the other end unchanged; inheritIO sends
        // socat's own output to the test output.
        m_processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).inheritIO().start());
        // The links appear only once socat has created both terminals, so the element must not
        // open its end earlier.
        waitUntil("pty pair", () -> Files.exists(a) && Files.exists(b));
        return new Path[] { a, b };
    }

    static void write(Path device, String text) throws Exception
    {
        // Opens the writing end anew for each write and closes it afterwards, so each text is
        // flushed to the element at once.
        try (OutputStream out = new FileOutputStream(device.toFile()))
        {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    static boolean anyContains(List<String> texts, String part)
    {
        // Copies first because other threads may log while the stream runs, and skips null
        // entries.
        return new ArrayList<String>(texts).stream().anyMatch(t -> t != null && t.contains(part));
    }

    /**
     * The shown dialog of the type (its content control), or null (FX thread).
     */
    static Node dialog(Class<?> type)
    {
        // Picks the first showing window whose scene root has an instance of the type as its first
        // child, and returns that child.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().getChildrenUnmodifiable())
                .filter(c -> c.size() > 0 && type.isInstance(c.get(0))).map(c -> c.get(0)).findFirst().orElse(null);
    }

    /**
     * The control and all controls in it.
     */
    static List<CC_Control> controls(CC_Control control, List<CC_Control> result)
    {
        result.add(control);
        // Depth first, the parent before its children, all into the same result list.
        control.getCCChildren().forEach(c -> controls(c, result));
        return result;
    }

    /**
     * Waits for the dialog of the type and returns the texts of its controls.
     */
    static List<String> dialogTexts(Class<?> type)
    {
        waitUntil(type.getSimpleName(), () -> dialog(type) != null);
        // Reads each control's content on the FX thread, e.g. the message text of a label and the
        // caption of a button.
        return onFx(() -> controls((CC_Control) dialog(type), new ArrayList<CC_Control>()).stream().map(CC_Control::getControlContent).toList());
    }

    /**
     * Waits for the dialog of the type and clicks its button with the text.
     */
    static void answer(Class<?> type, String button)
    {
        dialogTexts(type);
        // Matches a control whose content equals the button text exactly; get throws if the dialog
        // has no such control.
        CC_Control b = onFx(() -> controls((CC_Control) dialog(type), new ArrayList<CC_Control>()).stream().filter(c -> button.equals(c.getControlContent())).findFirst().get());
        // Waits for the dialog window to get focus before clicking its button.
        waitUntil("dialog focused", () -> b.getScene().getWindow().isFocused());
        PageTestSupport.click(b);
        // Waits until the dialog is gone, so the next step does not find it again.
        waitUntil("dialog closed", () -> dialog(type) == null);
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void serialScanArrivesAsClientSerialReceive() throws Exception
    {
        Path[] pty = ptyPair("ser");
        // The element opens the first end of the pair; the test writes to the second.
        open("<clientserialreceiver id='ser' serialport='" + pty[0] + "' baudrate='9600' parity='None'/>");
        write(pty[1], "4711");
        // Without a terminator attribute the four written characters arrive as one value.
        m_support.waitForPosted("ser.action=clientserialreceive(4711)");
    }

    @Test
    void scansDuringARoundTripAreSentConcatenated() throws Exception
    {
        Path[] pty = ptyPair("ssc");
        open("<clientserialreceiverssc id='ssc' serialport='" + pty[0] + "' terminator='13' concatenate='true' concatenateseparator='|'/>");
        Page page = m_support.getPage();
        // a round trip runs while two scans come in
        onFx(() -> page.blockBlockingGlassPanes(true));
        write(pty[1], "A1\r");
        sleep(300);
        write(pty[1], "B2\r");
        sleep(500);
        onFx(() -> page.blockBlockingGlassPanes(false));
        // Both scans go in one call, joined by the separator and each keeping its carriage return
        // terminator.
        m_support.waitForPosted("ssc.action=clientserialreceive(A1\r|B2\r)");
    }

    @Test
    void subDeviceGetsItsInitAndSendValues() throws Exception
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output sent to System.out is captured in printed and still copied to the real stdout, so
        // the sub-device's messages stay visible.
        System.setOut(new PrintStream(printed, true)
        {
            public void write(byte[] buf, int off, int len)
            {
                super.write(buf, off, len);
                stdout.write(buf, off, len);
            }
        });
        try
        {
            String device = "<clientsubdevice id='sub' subdeviceclassname='" + TestSubDevice.class.getName() + "' initvalue='port=7' sendvalue='hello'";
            open(device + "/>");
            // The init value from the first page reaches the sub-device as soon as the page is
            // built.
            waitUntil("init", () -> printed.toString().contains("## initData      - port=7"));
            // Nothing is sent before a send trigger arrives.
            assertFalse(printed.toString().contains("SEND"));
            answerOnce(device + " sendtrigger='1'/>", device + "/>");
            waitUntil("sent", () -> printed.toString().contains("## sendData      - hello"));
            // A close trigger ends the sub-device, which prints its close message.
            answerOnce(device + " closetrigger='1'/>", device + "/>");
            waitUntil("closed", () -> printed.toString().contains("TestSubDevice - CLOSE"));
        }
        finally
        {
            // Restored in finally, so a failed wait cannot leave later tests with a captured
            // stdout.
            System.setOut(stdout);
        }
    }

    @Test
    void httpRequestToTheReceiverPortReachesTheServer() throws Exception
    {
        int port = freePort();
        open("<clienthttpreceiver id='hr' port='" + port + "'/>");
        String response = null;
        // The receiver binds its port only after the page is built, so the request is retried
        // every 100 ms for up to 5 s while get returns null.
        for (long end = System.currentTimeMillis() + 5000; response == null && System.currentTimeMillis() < end; sleep(100))
            response = get(port, "/scan?code=42");
        assertEquals("<HTML><BODY>Received: /scan?code=42</BODY></HTML>", response);
        String pair = m_support.waitForPosted("hr.action=clienthttpreceive(");
        assertTrue(pair.startsWith("hr.action=clienthttpreceive(/scan?code=42,") && pair.endsWith(",127.0.0.1)"), pair);
    }

    static int freePort() throws Exception
    {
        // Port 0 makes the system choose a free port; the socket closes at once so the element can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /**
     * Sends a GET request to the local port and returns the answer, or null if nobody listens.
     */
    static String get(int port, String path)
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            // HTTP/1.0 makes the receiver close the connection after its answer, which is what
            // lets readAllBytes return.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            // Any failure, such as a refused connection while nobody listens yet, returns null.
            return null;
        }
    }

    @Test
    void senderRequestReachesItsUrlAndTheResultComesBack() throws Exception
    {
        List<String> received = new ArrayList<String>();
        HttpServer target = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Records the method, the X-Key header and the body of each request, so the assertion can
        // check everything the sender set.
        target.createContext("/echo", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Key") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The stated length of 4 matches the four bytes written next.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("pong".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        target.start();
        try
        {
            // The header parameter "X-Key;abc" must arrive as header X-Key with value abc, and the
            // post data makes the request a POST.
            String sender = "<clienthttpsender id='hs' url='http://127.0.0.1:" + target.getAddress().getPort()
                    + "/echo' urlpostdata='q=1' httpheaderparams='X-Key;abc' urlcallback='true' senddelay='300'";
            open(sender + "/>");
            answerOnce(sender + " trigger='1'/>", sender + "/>");
            // With urlcallback the result returns as a call whose first argument is true for
            // success, followed by the encoded answer body.
            m_support.waitForPosted("hs.action=clienthttpsend(true,706F6E67)");
            // Exactly one request was made, so the trigger fired once.
            assertEquals(List.of("POST abc q=1"), received);
        }
        finally
        {
            target.stop(0);
        }
    }

    @Test
    void clipboardTextIsSentOnTrigger() throws Exception
    {
        open("<clipboardget id='cb'/>");
        // The system clipboard must be changed on the FX thread.
        onFx(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString("copied text");
            Clipboard.getSystemClipboard().setContent(content);
        });
        answerOnce("<clipboardget id='cb' trigger='1'/>", "<clipboardget id='cb'/>");
        // Starting at index 0 searches every posted pair for the clipboard call.
        List<String> pairs = m_support.waitForRoundTrip(0, "cb.action=clipboardget()");
        // the text travels with the call itself (the pairs of a request come sorted by name)
        assertEquals("cb=copied text", pairs.get(pairs.indexOf("cb.action=clipboardget()") - 1));
    }

    @Test
    void grabbedPaneIsSentAsPng() throws Exception
    {
        open("<screengrabber id='sg'/>");
        answerOnce("<screengrabber id='sg' trigger='1'/>", "<screengrabber id='sg'/>");
        String pair = m_support.waitForPosted("sg.action=sendImage(");
        java.awt.image.BufferedImage image = png(pair);
        CC_Control pageRoot = onFx(() -> m_support.getPage().getPageRoot().getComponent());
        // The PNG has the page root's size in pixels, width and height cast to int.
        assertEquals(onFx(() -> (int) pageRoot.getWidth()), image.getWidth());
        assertEquals(onFx(() -> (int) pageRoot.getHeight()), image.getHeight());
    }

    static java.awt.image.BufferedImage png(String sendImagePair) throws Exception
    {
        // Takes the text between the first '(' and the closing ')' as hex digits and decodes the
        // bytes as an image.
        String hex = sendImagePair.substring(sendImagePair.indexOf('(') + 1, sendImagePair.length() - 1);
        return ImageIO.read(new ByteArrayInputStream(HexFormat.of().parseHex(hex)));
    }

    @Test
    void processStartsAfterTheUsersYes() throws Exception
    {
        Path file = m_root.resolve("started.txt");
        String process = "<startprocess id='sp' commandline='/usr/bin/touch' commandlineargumentscsv='" + file + "'";
        open(process + "/>");
        answerOnce(process + " trigger='1'/>", process + "/>");
        // The question names the program and then each argument, each on its own line.
        assertTrue(dialogTexts(CC_YesNoDialog.class).contains("Do you want to start the following program?\n/usr/bin/touch\n" + file));
        // Nothing may run before the user agrees.
        assertFalse(Files.exists(file));
        answer(CC_YesNoDialog.class, "Yes");
        waitUntil("process ran", () -> Files.exists(file));
    }

    @Test
    void mailtoAndShowDocumentHandTheirAddressToTheDesktop() throws Exception
    {
        List<String> logged = PageTestSupport.logged();
        String elements = "<mailto id='mt' receiver='a@b.org' subject='Hi there' body='one&#10;two'/>"
                + "<appletcontextshowdocument id='sd' url='/files/x.html' usedesktop='true'/>";
        open(elements);
        // Adds trigger='1' to both elements at once by rewriting every element end.
        answerOnce(elements.replace("/>", " trigger='1'/>"), elements);
        waitUntil("handed over", () -> anyContains(logged, "Problem when opening page /files/x.html") || anyContains(logged, "Using desktop for opening page"));
        // The subject and body are percent-encoded: the space becomes %20 and the newline
        // character reference becomes %0D%0A.
        assertTrue(anyContains(logged, "Opening: mailto:a@b.org?subject=Hi%20there&body=one%0D%0Atwo"));
        // A relative url is resolved against the server URL plus /demo.
        assertTrue(anyContains(logged, "Used     URL: " + m_support.getServerUrl() + "/demo/files/x.html"));
        // without a desktop that can mail or browse (as under xvfb) the client only logs it
        if (!java.awt.Desktop.isDesktopSupported() || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MAIL))
            assertTrue(anyContains(logged, "Problem when opening mail mailto:a@b.org"));
    }

    @Test
    void systemPropertiesAreSentOnce() throws Exception
    {
        open("<systempropertyreader id='spr'/>");
        // the properties go with the next request once the page is built
        for (int i = 0; i < 3; i++)
        {
            int skip = m_support.getPosted().size();
            clickOK();
            m_support.waitForRoundTrip(skip, "b1.action=");
        }
        assertEquals(1, m_support.getPosted().stream().filter(p -> p.startsWith("spr=")).count());
        String pair = m_support.waitForPosted("spr=");
        // The value is CSV of alternating names and values, so the value of a property is the
        // entry right after its name.
        List<String> values = Arrays.asList(ValueManager.decodeCSV(pair.substring(4)));
        assertEquals(System.getProperty("java.version"), values.get(values.indexOf("java.version") + 1));
        assertTrue(values.contains("daltenia-tempdirectory"), values.toString());
    }

    /**
     * Records System.exit instead of ending the VM.
     */
    static class ExitRecorder extends SecurityManager
    {
        /**
         * Written on the thread that calls exit and read by the test thread's waitUntil, hence
         * volatile.
         */
        volatile Integer m_status;

        /**
         * Permits everything else, so installing this recorder changes nothing but exit.
         */
        public void checkPermission(Permission permission)
        {
        }

        public void checkExit(int status)
        {
            m_status = status;
            // The exception stops System.exit from ending the VM once the status is recorded.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    void closerReportsClosingAndClosesTheClientOnTrigger() throws Exception
    {
        open("<clientcloser id='cc' closeclientdelay='200'/>");
        Stage stage = (Stage) onFx(() -> control("b1").getScene().getWindow());
        // the user closes the window: the server is told, the window stays
        onFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        m_support.waitForPosted("cc.action=invoke()");
        // The close request only informs the server; the window must still show.
        assertTrue(onFx(() -> stage.isShowing()));
        ExitRecorder exit = new ExitRecorder();
        System.setSecurityManager(exit);
        try
        {
            answerOnce("<clientcloser id='cc' closeclienttrigger='1' closeclientdelay='200'/>", "<clientcloser id='cc'/>");
            waitUntil("client closed", () -> exit.m_status != null);
            // The closer exits with status 1.
            assertEquals(1, exit.m_status);
        }
        finally
        {
            // Removed in finally, so later tests can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    void clientConfigAppliesTitleAndScale() throws Exception
    {
        open("<clientconfig id='cfg' title='First'/>");
        Stage stage = (Stage) onFx(() -> control("b1").getScene().getWindow());
        // The title from the first page is applied to the window.
        assertEquals("First", onFx(() -> stage.getTitle()));
        Page before = m_support.getPage();
        answerOnce("<clientconfig id='cfg' title='Second' scale='1.5'/>", "<clientconfig id='cfg' title='Second' scale='1.5'/>");
        assertEquals("Second", onFx(() -> stage.getTitle()));
        // the client reloads itself at the new scale
        waitUntil("reloaded", () -> m_support.getPage() != before && m_support.getPage().getPageRoot() != null
                && m_support.getPage().getPageRoot().findPageElementById("b1") != null);
        // The browser's first child is the scaled content, which must now carry a factor of 1.5.
        assertEquals(1.5, onFx(() -> m_support.getBrowser().getChildrenUnmodifiable().get(0).getScaleX()));
    }

    @Test
    void highlightTextMarksTheTextFound() throws Exception
    {
        String highlight = "<clienthighlighttext id='hl' text='devices' messagecontrolid='msg'";
        open("<row id='r2'><label id='l2' text='No match'/></row>" + highlight + "/>");
        answerOnce("<row id='r2'><label id='l2' text='No match'/></row>" + highlight + " trigger='1'/>", "<row id='r2'><label id='l2' text='No match'/></row>" + highlight + "/>");
        // Label l1 reads "Devices here" and is marked for the text 'devices', so the search
        // ignores case.
        waitUntil("highlighted", () -> highlighted("l1"));
        assertFalse(onFx(() -> highlighted("l2")));
        // hits clear the message
        assertEquals("", onFx(() -> ((Labeled) ((CC_Label) control("msg")).getNode()).getText()));
    }

    boolean highlighted(String id)
    {
        // True when the control's background paint has a post command named highlight.
        return control(id).getBgpaint().checkIfPostBgpaintCommandsContainsMethod("highlight");
    }

    @Test
    void captureAnimatorAnimatesASnapshot() throws Exception
    {
        open("<captureanimator id='ca'/>");
        // The glass pane is looked up before the trigger, since the snapshot animation is shown
        // inside it.
        CCGlassedPane glass = onFx(() -> CCFxUtil.findGlassedPane(control("b1")));
        answerOnce("<captureanimator id='ca' trigger='1' animatestepcount='40'/>", "<captureanimator id='ca' animatestepcount='40'/>");
        waitUntil("snapshot animated", () -> glass.getChildren().stream().anyMatch(n -> n instanceof ImageView));
        ImageView view = onFx(() -> (ImageView) glass.getChildren().stream().filter(n -> n instanceof ImageView).findFirst().get());
        // The animated snapshot is as wide as the page root, within one pixel.
        assertEquals(onFx(() -> m_support.getPage().getPageRoot().getComponent().getWidth()), onFx(() -> view.getImage().getWidth()), 1);
    }

    //------------------------------------------------------------------------
    // rules and branches the jobs rest on
    //------------------------------------------------------------------------

    @Test
    void serialPortThatCannotBeOpenedIsLoggedAndAChangedPortIsOpened() throws Exception
    {
        List<String> logged = PageTestSupport.logged();
        Path[] pty = ptyPair("ser");
        // A path with no device makes opening fail, which only logs the problem.
        open("<clientserialreceiver id='ser' serialport='" + m_root.resolve("missing") + "'/>");
        waitUntil("failure logged", () -> anyContains(logged, "Problems when activating scanner"));
        String working = "<clientserialreceiver id='ser' serialport='" + pty[0] + "'/>";
        // Changing the port on a later page makes the element open the new one.
        answerOnce(working, working);
        write(pty[1], "77");
        m_support.waitForPosted("ser.action=clientserialreceive(77)");
    }

    @Test
    void scansWaitForTheTerminatorAndGoOneByOneWithoutConcatenation() throws Exception
    {
        Path[] pty = ptyPair("ssc");
        // Terminator 13 is the carriage return written after each scan below.
        open("<clientserialreceiverssc id='ssc' serialport='" + pty[0] + "' terminator='13'/>");
        write(pty[1], "AB");
        sleep(300);
        // The two writes are 300 ms apart, yet the element holds "AB" until the terminator and
        // posts "ABC" as one scan.
        write(pty[1], "C\r");
        m_support.waitForPosted("ssc.action=clientserialreceive(ABC\r)");
        Page page = m_support.getPage();
        onFx(() -> page.blockBlockingGlassPanes(true));
        write(pty[1], "D\r");
        sleep(300);
        write(pty[1], "E\r");
        sleep(300);
        onFx(() -> page.blockBlockingGlassPanes(false));
        m_support.waitForPosted("ssc.action=clientserialreceive(D\r)");
        // Without concatenation the two scans held during the block are posted as two calls.
        m_support.waitForPosted("ssc.action=clientserialreceive(E\r)");
    }

    @Test
    void receiverOnAPortInUseTellsTheUser() throws Exception
    {
        // Keeps the port bound while the page opens, so the receiver cannot get it.
        try (ServerSocket taken = new ServerSocket(0))
        {
            open("<clienthttpreceiver id='hr' port='" + taken.getLocalPort() + "'/>");
            assertTrue(dialogTexts(CC_OKDialog.class).contains("Could not start client http receiver. Port " + taken.getLocalPort() + " is already in use."));
            answer(CC_OKDialog.class, "OK");
        }
        // a receiver that the server removes before any request came closes without an error
        List<String> logged = PageTestSupport.logged();
        // The receiver hr2 is on the answer page but gone from the following one, so the server
        // removes it before any request.
        answerOnce("<clienthttpreceiver id='hr2' port='" + freePort() + "'/>", "");
        sleep(500);
        answerOnce("", "");
        sleep(500);
        // Removing an unused receiver logs no start error.
        assertFalse(anyContains(logged, "Could not start http receiver"));
    }

    @Test
    void senderReportsAFailureAndNothingWithoutCallback() throws Exception
    {
        // sent after the answers carry no trigger again, so each is sent once
        String elements = "<clienthttpsender id='hs' url='/missing.txt' urlcallback='true' senddelay='300'/><clienthttpsender id='hq' url='/t.xml' senddelay='300'/>";
        open(elements);
        answerOnce(elements.replace("/>", " trigger='1'/>"), elements);
        String pair = m_support.waitForPosted("hs.action=clienthttpsend(");
        // A failed request reports false as its first argument.
        assertTrue(pair.startsWith("hs.action=clienthttpsend(false,"), pair);
        // The rest of the arguments is the error text hex-encoded in UTF-8.
        String text = new String(HexFormat.of().parseHex(pair.substring(pair.indexOf(',') + 1, pair.length() - 1)), StandardCharsets.UTF_8);
        // The relative url was resolved under /demo, and the missing file shows as a
        // FileNotFoundException.
        assertTrue(text.contains("FileNotFoundException") && text.contains("/demo/missing.txt"), text);
        // Without urlcallback the sender posts nothing, even though it sent its request.
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("hq.action")));
    }

    @Test
    void darkProcessStartsWithoutQuestionNoRefusesAndAFailureIsShown() throws Exception
    {
        Path asked = m_root.resolve("asked.txt");
        Path dark = m_root.resolve("dark.txt");
        String elements = "<startprocess id='sp' commandline='/usr/bin/touch' commandlineargumentscsv='" + asked + "'/>"
                + "<startprocess id='dp' commandline='/usr/bin/touch' commandlineargumentscsv='" + dark + "' darkexecution='true'/>";
        open(elements);
        answerOnce(elements.replace("/>", " trigger='1'/>"), elements);
        dialogTexts(CC_YesNoDialog.class);
        // The dark process runs while the question for the other one is still open.
        waitUntil("dark process ran", () -> Files.exists(dark));
        answer(CC_YesNoDialog.class, "No");
        String failing = "<startprocess id='fp' commandline='/no/such/program' darkexecution='true'/>";
        answerOnce(failing.replace("/>", " trigger='1'/>"), failing);
        // A program that cannot start shows its command line in an OK dialog.
        assertTrue(anyContains(dialogTexts(CC_OKDialog.class), "Command line: /no/such/program"));
        answer(CC_OKDialog.class, "OK");
        // Answering No means the asked process never ran.
        assertFalse(Files.exists(asked));
    }

    @Test
    void showDocumentOnlyWithUsedesktopAndMailtoCarriesCopies() throws Exception
    {
        List<String> logged = PageTestSupport.logged();
        // mailtocalltype 'os' is used here, and the copies must show up in the address.
        String elements = "<mailto id='mt' receiver='a@b.org' cc='c@d.org' bcc='e@f.org' mailtocalltype='os'/>"
                + "<appletcontextshowdocument id='sd' url='http://127.0.0.1:1/x.html'/>";
        open(elements);
        answerOnce(elements.replace("/>", " trigger='1'/>"), elements);
        // The '@' in the cc and bcc addresses is encoded as %40.
        waitUntil("handed over", () -> anyContains(logged, "Opening: mailto:a@b.org?cc=c%40d.org&bcc=e%40f.org")
                && anyContains(logged, "Used     URL: http://127.0.0.1:1/x.html"));
        // Without usedesktop the document is not opened through the desktop.
        assertFalse(anyContains(logged, "Using desktop for opening page"));
    }

    @Test
    void clientReloadsOnlyForARealChangeThatIsNotAvoided() throws Exception
    {
        // The language setting changes the JVM default locale, which is restored in finally.
        java.util.Locale locale = java.util.Locale.getDefault();
        try
        {
            open("<clientconfig id='cfg' scale='1'/>");
            Page first = m_support.getPage();
            // rounding noise and an avoided reload keep the page
            answerOnce("<clientconfig id='cfg' scale='1.004'/>", "<clientconfig id='cfg' scale='1.004'/>");
            String avoided = "<clientconfig id='cfg' scale='1.25' avoidclientreload='true'/>";
            answerOnce(avoided, avoided);
            sleep(500);
            // With avoidclientreload the new scale applies without reloading the page.
            assertEquals(1.25, CCScalePane.getScale());
            assertSame(first, m_support.getPage());
            String language = "<clientconfig id='cfg' scale='1.25' avoidclientreload='false' language='fr'/>";
            answerOnce(language, language);
            // A language change with avoidclientreload false reloads the client.
            waitUntil("reloaded", () -> m_support.getPage() != first);
            assertEquals("fr", java.util.Locale.getDefault().getLanguage());
        }
        finally
        {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    void reconnectSettingsApplyWhenTheServerIsAway() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        // A second support on the same folder serves the page; closing it below leaves the client
        // without a server.
        PageTestSupport away = new PageTestSupport(m_root);
        // numberofreconnects 0 makes the first failed request show the configured message right
        // away.
        show(away.getServerUrl(), "<clientconfig id='cfg' numberofreconnects='0' connectionproblemmessage='The server is away.'/>");
        away.close();
        clickOK();
        assertTrue(dialogTexts(CC_YesNoDialog.class).contains("The server is away."));
        answer(CC_YesNoDialog.class, "No");
    }

    @Test
    void highlightReportsNoHitStaysInItsPaneAndIsClearedByEmptyText() throws Exception
    {
        String row = "<row id='r2'><label id='l2' text='More devices'/>";
        // highlightarea 'pane' limits the search to the pane holding the element, so l1 in the
        // fixed row stays unmarked.
        String highlight = "<clienthighlighttext id='hl' messagecontrolid='msg' messagenohit='Nothing here' highlightarea='pane'";
        open(row + highlight + " text='devices'/></row>");
        answerOnce(row + highlight + " text='devices' trigger='1'/></row>", row + highlight + " text='devices'/></row>");
        waitUntil("highlighted", () -> highlighted("l2"));
        assertFalse(onFx(() -> highlighted("l1")));
        // Each triggering answer uses a new trigger value.
        answerOnce(row + highlight + " text='zebra' trigger='2'/></row>", row + highlight + " text='zebra'/></row>");
        // A search without a hit shows messagenohit and removes the earlier mark.
        waitUntil("no hit", () -> "Nothing here".equals(((Labeled) ((CC_Label) control("msg")).getNode()).getText()) && !highlighted("l2"));
        answerOnce(row + highlight + " text='devices' trigger='3'/></row>", row + highlight + " text=''/></row>");
        waitUntil("highlighted again", () -> highlighted("l2"));
        // An empty text clears the marks.
        answerOnce(row + highlight + " text='' trigger='4'/></row>", row + highlight + " text=''/></row>");
        waitUntil("cleared", () -> !highlighted("l2"));
    }

    @Test
    void grabIntoTheImageStoreIsShownAndASizedGrabIsSent() throws Exception
    {
        String elements = "<row id='r2'><image id='im' image='/clientimagestore:shot'/></row>"
                + "<screengrabber id='sg' grabtype='window' grabtoclientid='shot'/><screengrabber id='sz' grabbedimagewidth='40' grabbedimageheight='30'/>";
        open(elements);
        // Adds a trigger to both grabbers and then strips the one the rewrite also added to the
        // image element.
        answerOnce(elements.replace("/>", " trigger='1'/>").replace("image='/clientimagestore:shot' trigger='1'", "image='/clientimagestore:shot'"), elements);
        java.awt.image.BufferedImage sized = png(m_support.waitForPosted("sz.action=sendImage("));
        // The sized grab keeps its aspect ratio: one side fills the 40 by 30 box and the other
        // stays within it.
        assertTrue(sized.getWidth() == 40 && sized.getHeight() <= 30 || sized.getHeight() == 30 && sized.getWidth() <= 40, sized.getWidth() + "x" + sized.getHeight());
        waitUntil("stored", () -> ClientImageStore.getInstance().getImage("shot") != null);
        CCGlassedPane glass = onFx(() -> CCFxUtil.findGlassedPane(control("b1")));
        // grabtype 'window' grabs as wide as the glass pane, within one pixel.
        assertEquals(onFx(() -> glass.getWidth()), ClientImageStore.getInstance().getImage("shot").getWidth(), 1);
        waitUntil("image shown", () -> control("im").lookupAll("*").stream()
                .anyMatch(n -> n instanceof ImageView && ((ImageView) n).getImage() == ClientImageStore.getInstance().getImage("shot")));
        // A grab into the image store is kept on the client and posts nothing.
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("sg.action")));
    }
}
