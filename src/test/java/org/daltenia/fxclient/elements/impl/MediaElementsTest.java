/*
 * Each test opens a page named media whose row holds the elements under test next to button go.
 * open first writes the files these elements load: red.png, a two-page PDF built by pdf, a short
 * silent WAV, an HTML page with a button that calls CCMessageBridge, and osm.html copied from the
 * project's stubs folder. serverChanges writes the page the next answer brings and starts that
 * answer with a click on go, so changed attributes show afterwards. Helpers find nodes below a
 * control, click or turn the wheel with Robot at given points, run scripts in WebView-based
 * browsers and read the colour at an image's centre.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Browser;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboBox;
import org.daltenia.fxclient.cccontrols.impl.CC_Image;
import org.daltenia.fxclient.cccontrols.impl.CC_ZoomContent;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.ClientImageStore;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Labels, images, image maps, sound, beep, media player, PDF renderer, SVG viewer, browser, sub
 * page, OSM viewer and chart, shown from pages of the stand-in server.
 */
public class MediaElementsTest
{
    /**
     * The XML is escaped because it sits inside a double-quoted attribute. The item ids jan and
     * feb are what fxchartselection sends, and feb is the second item of the only series.
     */
    static final String CHART = "&lt;fxchart type='bar' title='Sales'&gt;&lt;series name='2024'&gt;&lt;item id='jan' x='Jan' y='10'/&gt;"
            + "&lt;item id='feb' x='Feb' y='20'/&gt;&lt;/series&gt;&lt;/fxchart&gt;";

    /**
     * An SVG of 200 by 100 whose rect fills the left half. The rect's cc_id box is what
     * svgelementselection sends.
     */
    static final String SVG = "&lt;svg xmlns='http://www.w3.org/2000/svg' width='200' height='100'&gt;&lt;rect cc_id='box' x='0' y='0' width='100' height='100' fill='orange'/&gt;&lt;/svg&gt;";

    /**
     * Goes into the row as it is, unlike the escaped bindings. The tests find this waypoint's
     * marker in the viewer's page under the id marker_w1.
     */
    static final String OSM = "<osmviewer id='osm' longitude='8.5' latitude='49.3' osmzoom='7' width='300' height='100'>"
            + "<osmviewerwaypoint id='w1' longitude='8.6' latitude='49.4' text='Home'/></osmviewer>";

    /**
     * The page's button calls CCMessageBridge.processMessage with greet(hello,page). A
     * messagelistener that filters on greet posts it as message(greet,hello,page).
     */
    static final String WEB = "<html><body style='margin:0'><button id='send' style='width:150px;height:40px' "
            + "onclick=\"CCMessageBridge.processMessage('greet(hello,page)')\">Send</button></body></html>";

    @TempDir
    Path m_root;

    PageTestSupport m_support;

    /**
     * Log lines from PageTestSupport.logged, read under their own lock in logged(prefix).
     */
    List<String> m_log;

    @AfterEach
    void close()
    {
        if (m_support != null)
            m_support.close();
    }

    /**
     * Opens the page "media" with the elements in its row, beside the button "go"; the page
     * folder holds red.png, two.pdf (a red and a blue page), beep.wav and web.html.
     */
    void open(String elements) throws Exception
    {
        // Tests that write a sub page first build m_support themselves, and open reuses it.
        if (m_support == null)
            m_support = new PageTestSupport(m_root);
        m_support.writeImage("red.png", 0xffff0000);
        // Each content stream sets a fill colour with rg and fills the whole 300x200 media box, so
        // the centre of a page shows that page's colour.
        Files.write(m_root.resolve("two.pdf"), pdf("1 0 0 rg 0 0 300 200 re f", "0 0 1 rg 0 0 300 200 re f"));
        Files.write(m_root.resolve("web.html"), WEB.getBytes(StandardCharsets.UTF_8));
        // 4000 zero samples at 8000 samples per second, 8 bit mono, give half a second of silence.
        byte[] samples = new byte[4000];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 8, 1, true, false), samples.length),
                AudioFileFormat.Type.WAVE, m_root.resolve("beep.wav").toFile());
        Path osm = m_root.resolve("eclntjsfserver/utilpages/osm.html");
        Files.createDirectories(osm.getParent());
        // Files.copy fails if the target exists. The folder is new for each test, and each test
        // calls open once.
        Files.copy(Path.of("stubs/pages/eclntjsfserver/utilpages/osm.html"), osm);
        // Captured before the page opens, so log lines from the first load are kept.
        m_log = PageTestSupport.logged();
        m_support.writePage("media", page(elements));
        m_support.open("media");
    }

    static String page(String elements)
    {
        return "<page id='page'><row id='r1'>" + elements + "<button id='go' text='Go'/></row></page>";
    }

    /**
     * The server answers the next round trip, which a click on "go" starts, with these elements.
     */
    void serverChanges(String elements) throws Exception
    {
        m_support.writePage("media", page(elements));
        // The wait for idle comes first, so pairs from earlier work are counted into skip and
        // cannot end the wait.
        m_support.waitForIdle();
        int skip = m_support.getPosted().size();
        // not within the double click time of a click before
        PageTestSupport.sleep(600);
        PageTestSupport.click(control("go"));
        // The wait ends once the round trip started by go has come back.
        m_support.waitForRoundTrip(skip, "go.action=");
    }

    /**
     * A PDF of 300x200 points with one page per content stream.
     */
    static byte[] pdf(String... contents)
    {
        // Object numbers follow list order from 1: the catalog is 1, the page tree 2, then for
        // page i a page object 3 + 2i and its content 4 + 2i. Two pages give Kids 3 0 R 5 0 R and
        // contents 4 and 6.
        List<String> objects = new ArrayList<String>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < contents.length; i++)
            kids.append(3 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.length + " >>");
        for (int i = 0; i < contents.length; i++)
        {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents " + (4 + 2 * i) + " 0 R >>");
            // /Length counts characters, which equal bytes because all text is ASCII and is
            // written as ISO-8859-1.
            objects.add("<< /Length " + contents[i].length() + " >>\nstream\n" + contents[i] + "\nendstream");
        }
        StringBuilder result = new StringBuilder("%PDF-1.4\n");
        // The xref table has one entry per object plus the free entry 0. Each entry is 20 bytes
        // long, like the fixed free entry.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++)
        {
            // The offset is taken before the object is appended, so it points at the object's
            // number. This holds because one character is one byte in the output.
            xref.append(String.format("%010d 00000 n \n", result.length()));
            result.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        // startxref gives the byte offset of the xref keyword, and /Size counts object 0 as well.
        int start = result.length();
        result.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return result.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The element with the id (from any thread).
     */
    CC_Control control(String id)
    {
        return m_support.element(id).getComponent();
    }

    /**
     * The nodes of the type below the root, depth first (FX thread).
     */
    static <T> List<T> find(Node root, Class<T> type)
    {
        // The root itself counts too. The order of the result decides what get(0) and the later
        // indexes in the tests return.
        List<T> result = new ArrayList<T>();
        if (type.isInstance(root))
            result.add(type.cast(root));
        if (root instanceof Parent)
            for (Node child : ((Parent) root).getChildrenUnmodifiable())
                result.addAll(find(child, type));
        return result;
    }

    /**
     * Clicks the point x/y of the node, as a user does.
     */
    static void clickAt(Node node, double x, double y, int count)
    {
        PageTestSupport.onFx(() -> {
            Robot robot = new Robot();
            // Robot must be used on the FX thread. The count clicks follow one another at once, so
            // two of them make a double click.
            robot.mouseMove(node.localToScreen(x, y));
            for (int i = 0; i < count; i++)
                robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    /**
     * Turns the mouse wheel up by the steps over the middle of the node.
     */
    static void wheelUp(Node node, int steps)
    {
        for (int i = 0; i < steps; i++)
        {
            PageTestSupport.onFx(() -> {
                Bounds b = node.localToScreen(node.getBoundsInLocal());
                Robot robot = new Robot();
                robot.mouseMove(b.getCenterX(), b.getCenterY());
                // -1 is one step up, which zooms the content in.
                robot.mouseWheel(-1);
            });
            // wheel steps closer than 50 ms count once
            PageTestSupport.sleep(100);
        }
    }

    static Object js(CC_Browser browser, String script)
    {
        // WebEngine scripts run only on the FX thread. Numeric results come back as a Number.
        return PageTestSupport.onFx(() -> browser.getNode().getEngine().executeScript(script));
    }

    /**
     * Waits until the browser's page answers the script with the text.
     */
    static void waitForJs(CC_Browser browser, String script, String expected)
    {
        PageTestSupport.waitUntil(script + " gives " + expected, () -> {
            try
            {
                // String.valueOf turns a null result into "null", which some tests compare
                // against. A script that fails while the page is still loading counts as "not
                // yet".
                return expected.equals(String.valueOf(browser.getNode().getEngine().executeScript(script)));
            }
            catch (RuntimeException pageNotReady)
            {
                return false;
            }
        });
    }

    /**
     * Clicks the middle of the page element the script selects (document.querySelector), after a
     * garbage collection: the page's script holds the Java objects it calls only weakly.
     */
    static void clickInPage(CC_Browser browser, String selector)
    {
        System.gc();
        // getBoundingClientRect gives viewport coordinates, which are used directly as the
        // WebView's local coordinates; this assumes the page is not scrolled. Each js call goes to
        // the FX thread on its own.
        String rect = "document.querySelector(\"" + selector + "\").getBoundingClientRect()";
        double x = ((Number) js(browser, rect + ".left")).doubleValue() + ((Number) js(browser, rect + ".width")).doubleValue() / 2;
        double y = ((Number) js(browser, rect + ".top")).doubleValue() + ((Number) js(browser, rect + ".height")).doubleValue() / 2;
        clickAt(browser.getNode(), x, y, 1);
    }

    static Color centerColor(Image image)
    {
        // Integer division picks the centre pixel, so a 5x5 image gives 2,2.
        return image.getPixelReader().getColor((int) image.getWidth() / 2, (int) image.getHeight() / 2);
    }

    List<String> logged(String prefix)
    {
        synchronized (m_log)
        {
            // The filtered list is built under the lock and handed out as a list of its own.
            return m_log.stream().filter(m -> m.startsWith(prefix)).toList();
        }
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void labelAndImageShowFormattedTextAndImagesInTheirSize() throws Exception
    {
        // i1 must keep the square picture's ratio inside 60 by 30. i2 loads from the classpath,
        // and i3 loads from the client image store under the name grab.
        String images = "<image id='i1' image='/red.png' imagewidth='60' imageheight='30'/>"
                + "<image id='i2' image='/classpath:org/daltenia/client/resources/control_play.png'/><image id='i3' image='/clientimagestore:grab'/>";
        // formatmask dec2 with a German locale turns 12345.678 into 12.345,68: rounded to two
        // decimals, with a point between thousands and a comma before the decimals.
        open("<label id='l1' text='12345.678' format='float' formatmask='dec2' language='de' country='DE'/><label id='l2' text='Pic' image='/red.png'/>" + images);
        PageTestSupport.onFx(() -> {
            assertEquals("12.345,68", ((LABELElement) m_support.element("l1")).m_label.getNode().getText());
            assertEquals(Color.RED, centerColor(((CCImageViewWrapper) ((LABELElement) m_support.element("l2")).m_label.getNode().getGraphic()).getImage()));
        });
        // A square image placed in 60 by 30 with its ratio kept comes out 30 by 30. The classpath
        // image is 16 pixels wide.
        assertEquals("30.0x30.0 16.0", PageTestSupport.onFx(() -> size("i1") + " " + ((IMAGEElement) m_support.element("i2")).m_ccImage.getNode().getImage().getWidth()));
        // an image of the client image store shows after the next round trip, and its changes at once
        PageTestSupport.onFx(() -> ClientImageStore.getInstance().addImage("grab", new WritableImage(5, 5)));
        // The answer changes the label text to 0.5 and adds keepratio='false' to i1.
        serverChanges("<label id='l1' text='0.5' format='float' formatmask='dec2' language='de' country='DE'/>" + images.replace("imageheight='30'", "imageheight='30' keepratio='false'"));
        // Changed after the round trip, this image must show without another round trip.
        PageTestSupport.onFx(() -> ClientImageStore.getInstance().addImage("grab", new WritableImage(7, 7)));
        // Without keepratio the image takes the full 60 by 30.
        PageTestSupport.waitUntil("ratio given up", () -> "60.0x30.0".equals(size("i1")));
        PageTestSupport.onFx(() -> {
            assertEquals("0,50", ((LABELElement) m_support.element("l1")).m_label.getNode().getText());
            assertEquals(7, ((IMAGEElement) m_support.element("i3")).m_ccImage.getNode().getImage().getWidth());
        });
    }

    /**
     * Width x height of the image as the image element shows it (FX thread).
     */
    String size(String id)
    {
        // The view's bounds in its parent reflect its fit size, so they give the size shown rather
        // than the picture's own.
        Bounds b = ((IMAGEElement) m_support.element(id)).m_ccImage.getNode().getImageView().getBoundsInParent();
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    void imageMapSendsTheAreaClicked() throws Exception
    {
        // The point 80,10 lies outside a1 and inside a2's triangle with corners 60,0, 100,0 and
        // 80,40. The trailing number follows the clicks: 1 here, 2 after the double click in
        // another test.
        open("<imagemap id='m1' image='/red.png' width='100' height='60' imageareas='rect(a1,Area one,0,0,40,40);poly(a2,Area two,60,0,100,0,80,40)'/>");
        clickAt(control("m1"), 80, 10, 1);
        m_support.waitForPosted("m1.action=imagemapareaselected(a2,1)");
    }

    @Test
    void soundPlaysTheServersFileAndBeepBeeps() throws Exception
    {
        open("<sound id='s1' sound='/beep.wav' trigger='1'/><beep id='bp' trigger='1' beepcount='2'/>");
        // trigger 1 starts both the sound and the beep on load, and beepcount 2 gives two BEEP!
        // log lines.
        PageTestSupport.waitUntil("two beeps", () -> logged("BEEP!").size() == 2);
        // without an audio device the clip is refused once the file has been read and decoded
        boolean device;
        // Getting a Clip shows whether the machine can play sound, and the expected log depends on
        // that.
        try
        {
            AudioSystem.getClip().close();
            device = true;
        }
        catch (Exception noDevice)
        {
            device = false;
        }
        List<String> problems = logged("Problems");
        // replaceAll cuts from " supporting" to the end, the closing bracket included, so the
        // expected text has no bracket. With a device the problem list is empty, "[]".
        assertEquals(device ? "[]" : "[Problems playing sound /beep.wav java.lang.IllegalArgumentException: No line matching interface Clip", problems.toString().replaceAll(" supporting.*", ""));
    }

    @Test
    void mediaPlayerPlaysAndReportsItsStatus() throws Exception
    {
        open("<mediaplayer id='mp' url='/beep.wav' playtrigger='1' width='200' height='100'/>");
        // the stand-in sends all attributes again: the url would load the media anew after each status
        m_support.writePage("media", page("<mediaplayer id='mp' width='200' height='100'/>"));
        // the sound ends, or, without an audio device, playing fails
        String status = m_support.waitForPosted("mp.action=mediaplayer(");
        // When the sound runs through, the status is ENDED with an empty second value.
        assertTrue(status.equals("mp.action=mediaplayer(ENDED,)") || status.contains("Could not open audio device"), status);
    }

    @Test
    void pdfRendererShowsPagesZoomsAndPrints() throws Exception
    {
        open("<pdfrenderer id='pdf' pdfurl='/two.pdf' triggerrenderpdf='1' width='300' height='250'/>");
        CC_Control viewer = control("pdf");
        // The first CC_Image below the viewer shows the rendered page, and page one is red.
        CC_Image image = PageTestSupport.onFx(() -> find(viewer, CC_Image.class).get(0));
        assertEquals(Color.RED, PageTestSupport.onFx(() -> centerColor(image.getNode().getImage())));
        // first, previous, next, last, fit, fit width
        PageTestSupport.click(PageTestSupport.onFx(() -> find(viewer, CC_Button.class).get(2)));
        // Page two of two.pdf is blue.
        PageTestSupport.waitUntil("second page", () -> Color.BLUE.equals(centerColor(image.getNode().getImage())));
        // One wheel step up zooms by 1.2 over the fill zoom that zoomOf gives.
        wheelUp(image, 1);
        PageTestSupport.waitUntil("zoomed by 1.2", () -> Math.abs(image.getScaleX() / zoomOf(image) - 1.2) < 0.01);
        // a PDF given as hex; printing to a printer the client does not have reports the error
        int skip = m_support.getPosted().size();
        // The PDF arrives as hex bytes instead of a URL. Printing goes to a printer name that does
        // not exist, aborts on a wrong name and asks for a notification.
        serverChanges("<pdfrenderer id='pdf' pdf='" + HexFormat.of().formatHex(pdf("0 1 0 rg 0 0 300 200 re f")) + "' triggerprint='1' withprintdialog='false' "
                + "clientprintername='nosuchprinter' abortonwrongprintername='true' withserverprintnotification='true' width='300' height='250'/>");
        // Written at once, so the answer to the notification's round trip brings no print trigger
        // again.
        m_support.writePage("media", page("<pdfrenderer id='pdf' width='300' height='250'/>"));
        // The hex PDF's single page is filled with full green, which JavaFX calls LIME. The same
        // CC_Image object shows it.
        assertEquals(Color.LIME, PageTestSupport.onFx(() -> centerColor(image.getNode().getImage())));
        // The error notification is posted after skip, in a later round trip.
        m_support.waitForRoundTrip(skip, "pdf.action=pdfprinternotification(ERROR,java.lang.Error: The printer nosuchprinter");
    }

    /**
     * The zoom the zoomer gives the content by its default zoom level (fill), without the user's.
     */
    static double zoomOf(CC_Image image)
    {
        // The zoomer is the image's parent. Fill takes the smaller of the two ratios, so the whole
        // image fits.
        CC_ZoomContent<?> zoomer = (CC_ZoomContent<?>) image.getParent();
        return Math.min(zoomer.getWidth() / image.getWidth(), zoomer.getHeight() / image.getHeight());
    }

    @Test
    void svgViewerSendsTheElementSelected() throws Exception
    {
        open("<svgviewer id='svg' withelementselection='true' width='200' height='100' svg=\"" + SVG + "\"/>");
        CC_Browser browser = PageTestSupport.onFx(() -> ((SVGVIEWERElement) m_support.element("svg")).m_browser);
        // typeof ccApp being object shows the page has the object that the selection click calls,
        // not only the drawn SVG.
        waitForJs(browser, "document.querySelector('[cc_id=box]').getAttribute('fill') + typeof ccApp", "orangeobject");
        clickInPage(browser, "[cc_id=box]");
        m_support.waitForPosted("svg.action=svgelementselection(box)");
        // The same browser receives the new SVG, with green in place of orange.
        serverChanges("<svgviewer id='svg' withelementselection='true' width='200' height='100' svg=\"" + SVG.replace("orange", "green") + "\"/>");
        waitForJs(browser, "document.querySelector('[cc_id=box]').getAttribute('fill')", "green");
    }

    @Test
    void browserShowsUrlAndPassesScriptMessagesToTheMessageBus() throws Exception
    {
        open("<browser id='br' url='/web.html' width='200' height='100'/><messagelistener id='ml' commandfilter='greet'/>");
        CC_Browser browser = (CC_Browser) control("br");
        // Waits until both the button text and the bridge object exist in the page.
        waitForJs(browser, "document.getElementById('send').textContent + typeof CCMessageBridge", "Sendobject");
        clickInPage(browser, "#send");
        // The listener posts the message under its own id ml, split into the command and its two
        // arguments.
        m_support.waitForPosted("ml.action=message(greet,hello,page)");
        Files.write(m_root.resolve("web2.html"), WEB.replace(">Send<", ">Other<").getBytes(StandardCharsets.UTF_8));
        // The new url makes the same browser load web2.html.
        serverChanges("<browser id='br' url='/web2.html' width='200' height='100'/><messagelistener id='ml' commandfilter='greet'/>");
        waitForJs(browser, "document.getElementById('send').textContent", "Other");
    }

    @Test
    void subPageShowsAnotherPageAndSendsClicks() throws Exception
    {
        // Built before open, so the sub page is on disk when media loads.
        m_support = new PageTestSupport(m_root);
        m_support.writePage("sub", "<page id='page'><row id='sr'><button id='sb' text='Sub button'/></row></page>");
        open("<subpage id='sp' url='/sub.jsp' previewmode='true' width='200' height='60'/>");
        CC_Control button = PageTestSupport.onFx(() -> subElement("sb").getComponent());
        PageTestSupport.click(button);
        // In preview mode the click is posted by the sub page element as click(sb,...), not by sb
        // itself. Without preview mode sb.action=invoke is posted instead.
        m_support.waitForPosted("sp.action=click(sb,false,false)");
        m_support.writePage("sub2", "<page id='page'><row id='sr'><label id='sl' text='Second'/></row></page>");
        serverChanges("<subpage id='sp' url='/sub2.jsp' width='200' height='60'/>");
        // sl appearing and sb vanishing show the old page was replaced.
        PageTestSupport.waitUntil("second sub page", () -> subElement("sl") != null && subElement("sb") == null);
    }

    /**
     * The element with the id in the page the sub page shows, or null (FX thread).
     */
    PageElement subElement(String id)
    {
        SUBPAGEElement sp = (SUBPAGEElement) m_support.element("sp");
        // Goes from the sub page element through its page browser and container to the shown
        // page's element tree.
        return sp.m_pageBrowser.getPageBrowser().getPageContainer().getPage().getPageRoot().findPageElementById(id);
    }

    @Test
    void osmViewerCallsItsPageWithPositionZoomAndWaypoints() throws Exception
    {
        open(OSM);
        CC_Browser browser = (CC_Browser) control("osm");
        // The viewer's page writes longitude, latitude and zoom into its position element.
        waitForJs(browser, "document.getElementById('position').textContent", "Position 8.5, 49.3, zoom 7");
        waitForJs(browser, "document.getElementById('marker_w1').textContent", "Marker 8.6, 49.4: Home");
        clickInPage(browser, "#marker_w1");
        // A click on the marker posts invoke under the waypoint's id.
        m_support.waitForPosted("w1.action=invoke()");
        // Only osmzoom has the value '7', so besides the waypoint text only the zoom changes.
        serverChanges(OSM.replace("'7'", "'9'").replace("Home", "Work"));
        waitForJs(browser, "document.getElementById('position').textContent", "Position 8.5, 49.3, zoom 9");
        waitForJs(browser, "document.getElementById('marker_w1').textContent", "Marker 8.6, 49.4: Work");
    }

    @Test
    void chartShowsItsBindingAndSendsTheItemClicked() throws Exception
    {
        open("<fxchart id='c1' width='300' height='200' fxchartbinding=\"" + CHART + "\"/>");
        BarChart<?, ?> chart = PageTestSupport.onFx(() -> find(control("c1"), BarChart.class).get(0));
        // Waits for the chart's full width of 300 and for feb's bar to have a height before
        // clicking that bar.
        PageTestSupport.waitUntil("bars laid out", () -> chart.getWidth() == 300 && chart.getData().get(0).getData().get(1).getNode().getLayoutBounds().getHeight() > 0);
        PageTestSupport.click(PageTestSupport.onFx(() -> chart.getData().get(0).getData().get(1).getNode()));
        m_support.waitForPosted("c1.action=fxchartselection(feb)");
        serverChanges("<fxchart id='c1' width='300' height='200' fxchartbinding=\"" + CHART.replace("'20'", "'5'") + "\"/>");
        PageTestSupport.onFx(() -> {
            BarChart<?, ?> changed = find(control("c1"), BarChart.class).get(0);
            XYChart.Data<?, ?> feb = changed.getData().get(0).getData().get(1);
            // feb's y value follows the new binding, 20 becoming 5.
            assertEquals(5.0, ((Number) feb.getYValue()).doubleValue());
        });
    }

    //------------------------------------------------------------------------
    // rules and branches
    //------------------------------------------------------------------------

    @Test
    void zoomContentFitsToTheDefaultLevelAndZoomsAndPansByMouse() throws Exception
    {
        open("<pdfrenderer id='pdf' pdfurl='/two.pdf' triggerrenderpdf='1' defaultzoomlevel='height' width='300' height='300'/>");
        // The first CC_ZoomContent below the viewer; its first child is the page image.
        CC_ZoomContent<?> zoomer = PageTestSupport.onFx(() -> find(control("pdf"), CC_ZoomContent.class).get(0));
        CC_Image image = (CC_Image) PageTestSupport.onFx(() -> zoomer.getCCChildren().get(0));
        // the page (600x400 pixels) fills the height, so it is wider than the viewer and is moved sideways
        assertEquals(PageTestSupport.onFx(() -> zoomer.getHeight() / 400), PageTestSupport.onFx(() -> image.getScaleX()), 0.01);
        PageTestSupport.drag(zoomer, -30, 0);
        // Dragging the zoomer to the left moves the image the same way.
        PageTestSupport.waitUntil("moved left", () -> image.getBoundsInParent().getMinX() < -20);
        PageTestSupport.drag(zoomer, 300, 0);
        // A drag of 300 to the right goes past the left edge, and the image stops with its left
        // edge at 0.
        PageTestSupport.waitUntil("stopped at the left edge", () -> Math.abs(image.getBoundsInParent().getMinX()) < 1);
        // more than the maximum zoom stays at it; fit shows the whole page again
        wheelUp(zoomer, 15);
        // Fifteen steps of 1.2 would give about 15.4 times; the zoom stops at 10 times the
        // height-fitting scale.
        PageTestSupport.waitUntil("zoomed in tenfold", () -> Math.abs(image.getScaleX() / (zoomer.getHeight() / 400) - 10) < 0.01);
        // Button 4 is fit.
        PageTestSupport.click(PageTestSupport.onFx(() -> find(control("pdf"), CC_Button.class).get(4)));
        PageTestSupport.waitUntil("fits", () -> Math.abs(image.getScaleX() - Math.min(zoomer.getWidth() / 600, zoomer.getHeight() / 400)) < 0.01);
        serverChanges("<pdfrenderer id='pdf' defaultzoomlevel='width' width='300' height='300'/>");
        // defaultzoomlevel width sets the scale to the viewer's width over 600.
        PageTestSupport.waitUntil("fits the width", () -> Math.abs(image.getScaleY() - zoomer.getWidth() / 600) < 0.01);
    }

    @Test
    void pdfRendererEnablesItsPageControlsAndEmptiesOnBadInput() throws Exception
    {
        open("<pdfrenderer id='pdf' pdfurl='/two.pdf' triggerrenderpdf='1' width='300' height='250'/>");
        CC_Control viewer = control("pdf");
        List<CC_Button> buttons = PageTestSupport.onFx(() -> find(viewer, CC_Button.class));
        CC_ComboBox pages = PageTestSupport.onFx(() -> find(viewer, CC_ComboBox.class).get(0));
        CC_Image image = PageTestSupport.onFx(() -> find(viewer, CC_Image.class).get(0));
        // On page one of two, first and previous are disabled while next and last are enabled.
        // disabled leaves a trailing space before the combo's state.
        assertEquals("true true false false enabled", PageTestSupport.onFx(() -> disabled(buttons) + (pages.getCCEnabled() ? "enabled" : "disabled")));
        // Button 3 is last.
        PageTestSupport.click(buttons.get(3));
        PageTestSupport.waitUntil("last page", () -> "2".equals(pages.getSelectionAsString()));
        assertEquals("false false true true ", PageTestSupport.onFx(() -> disabled(buttons)));
        assertEquals(Color.BLUE, PageTestSupport.onFx(() -> centerColor(image.getNode().getImage())));
        // one page: nothing to choose
        serverChanges("<pdfrenderer id='pdf' pdf='" + HexFormat.of().formatHex(pdf("0 1 0 rg 0 0 300 200 re f")) + "' width='300' height='250'/>");
        // A one-page PDF leaves all four buttons disabled, and the combo as well.
        assertEquals("true true true true disabled", PageTestSupport.onFx(() -> disabled(buttons) + (find(viewer, CC_ComboBox.class).get(0).getCCEnabled() ? "enabled" : "disabled")));
        // bytes that are no PDF leave no pages to choose, a URL the server does not have an empty viewer
        serverChanges("<pdfrenderer id='pdf' pdf='00ff' width='300' height='250'/>");
        // The bytes 00ff are not a PDF, so the combo gets no items and is disabled.
        assertEquals("0 disabled", PageTestSupport.onFx(() -> pages.getNode().getItems().size() + (pages.getCCEnabled() ? " enabled" : " disabled")));
        // A new trigger makes the viewer load again, and the missing URL leaves the image null.
        serverChanges("<pdfrenderer id='pdf' pdfurl='/missing.pdf' triggerrenderpdf='2' width='300' height='250'/>");
        PageTestSupport.onFx(() -> assertNull(image.getNode().getImage()));
    }

    static String disabled(List<CC_Button> buttons)
    {
        StringBuilder result = new StringBuilder();
        // Only the first four buttons, which move between pages, are listed.
        for (CC_Button b : buttons.subList(0, 4))
            result.append(b.isDisable()).append(' ');
        return result.toString();
    }

    @Test
    void imageMapFollowsItsInvokeEventEnablingAndHexImage() throws Exception
    {
        // imageareainvokeevent doubleclick means a single click posts nothing.
        String map = "<imagemap id='m1' image='/red.png' width='100' height='60' imageareas='rect(a1,Area one,0,0,40,40)' imageareainvokeevent='doubleclick'";
        open(map + "/>");
        clickAt(control("m1"), 20, 20, 1);
        // The pause keeps the single click and the double click from counting as three clicks.
        PageTestSupport.sleep(500);
        clickAt(control("m1"), 20, 20, 2);
        // The first m1.action pair is the double click's, so the single click before it posted
        // nothing.
        assertEquals("m1.action=imagemapareaselected(a1,2)", m_support.waitForPosted("m1.action="));
        // a new area list replaces the old one; a disabled map sends nothing
        String hex = "' hexdata='" + HexFormat.of().formatHex(Files.readAllBytes(m_root.resolve("red.png")));
        // The page names a missing image file and carries red.png's bytes as hexdata, so only the
        // hex data can give the red picture.
        serverChanges(map.replace("rect(a1,Area one,0,0,40,40)", "rect(a2,Area two,50,0,40,40)").replace("image='/red.png", "image='/missing.png" + hex) + " enabled='false'/>");
        PageTestSupport.onFx(() -> {
            // One polygon shows the new area list replaced the old one rather than being added to
            // it.
            assertEquals(1, find(control("m1"), javafx.scene.shape.Polygon.class).size());
            assertEquals(Color.RED, centerColor(((CC_Image) control("m1")).getNode().getImage()));
        });
        // a server that sends only what changed leaves the hex image in place
        PageTestSupport.onFx(() -> {
            // Applying the element's data again with unchanged attributes must not replace the hex
            // image.
            m_support.element("m1").applyComponentData();
            assertEquals(Color.RED, centerColor(((CC_Image) control("m1")).getNode().getImage()));
        });
        int posted = m_support.getPosted().size();
        // A double click inside a2 on the disabled map.
        clickAt(control("m1"), 70, 20, 2);
        PageTestSupport.sleep(500);
        // The count of posted pairs has not grown.
        assertEquals(posted, m_support.getPosted().size());
    }

    @Test
    void svgViewerWithoutSelectionSendsNothingAndZoomsToItsSize() throws Exception
    {
        open("<svgviewer id='svg' width='100' height='100' svgwidth='200' svgheight='100' svg=\"" + SVG + "\"/>");
        CC_Browser browser = PageTestSupport.onFx(() -> ((SVGVIEWERElement) m_support.element("svg")).m_browser);
        // Without withelementselection the rect gets no onclick handler, and String.valueOf turns
        // the null attribute into "null".
        waitForJs(browser, "document.querySelector('[cc_id=box]').getAttribute('onclick')", "null");
        // the SVG of 200x100 fits the width of the viewer
        PageTestSupport.waitUntil("scaled to half", () -> Math.abs(browser.getScaleX() - 0.5) < 0.01);
        int posted = m_support.getPosted().size();
        clickInPage(browser, "[cc_id=box]");
        PageTestSupport.sleep(500);
        // A click on the rect has posted nothing.
        assertEquals(posted, m_support.getPosted().size());
        // natts names svg and svgwidth. Afterwards the browser shows about:blank and its scale is
        // back to 1.
        serverChanges("<svgviewer id='svg' width='100' height='100' natts='svg;svgwidth'/>");
        waitForJs(browser, "location.href", "about:blank");
        PageTestSupport.waitUntil("not zoomed", () -> browser.getScaleX() == 1);
    }

    @Test
    void osmViewerEscapesTextsAndRemovesWaypoints() throws Exception
    {
        // The text holds XML entities for quotes and angle brackets and ends with a backslash. It
        // arrives as a "b" 'c' <d> \ and must show unchanged in the marker.
        open(OSM.replace("text='Home'", "text='a &quot;b&quot; &apos;c&apos; &lt;d&gt; \\'"));
        CC_Browser browser = (CC_Browser) control("osm");
        waitForJs(browser, "document.getElementById('marker_w1').textContent", "Marker 8.6, 49.4: a \"b\" 'c' <d> \\");
        // w1 is replaced by w2, so markers must list only Two.
        serverChanges(OSM.replace("<osmviewerwaypoint id='w1' longitude='8.6' latitude='49.4' text='Home'/>", "<osmviewerwaypoint id='w2' longitude='1' latitude='2' text='Two'/>"));
        waitForJs(browser, "document.getElementById('markers').textContent", "Marker 1, 2: Two");
        // a server that sends only what changed may change the zoom alone
        PageTestSupport.onFx(() -> {
            OSMVIEWERElement osm = (OSMVIEWERElement) m_support.element("osm");
            // setOsmzoom followed by applyComponentData changes only the zoom, while the other
            // attributes stay as they were.
            osm.setOsmzoom("11");
            osm.applyComponentData();
        });
        waitForJs(browser, "document.getElementById('position').textContent", "Position 8.5, 49.3, zoom 11");
    }

    @Test
    void chartShowsPiesReportsSlicesAndSurvivesABadBinding() throws Exception
    {
        open("<fxchart id='c1' width='300' height='200' fxchartbinding=\"" + CHART.replace("'bar'", "'pie'") + "\"/>");
        // The pie type turns the same binding into a PieChart, whose first slice is jan.
        Node slice = PageTestSupport.onFx(() -> find(control("c1"), javafx.scene.chart.PieChart.class).get(0).getData().get(0).getNode());
        PageTestSupport.waitUntil("slice laid out", () -> slice.getBoundsInLocal().getWidth() > 0);
        PageTestSupport.click(slice);
        m_support.waitForPosted("c1.action=fxchartselection(jan)");
        // A y value that is not a number leaves no chart below the control.
        serverChanges("<fxchart id='c1' width='300' height='200' fxchartbinding='&lt;fxchart&gt;&lt;series&gt;&lt;item id=\"x\" x=\"X\" y=\"no number\"/&gt;&lt;/series&gt;&lt;/fxchart&gt;'/>");
        PageTestSupport.onFx(() -> assertTrue(find(control("c1"), javafx.scene.chart.Chart.class).isEmpty()));
    }

    @Test
    void subPageWithoutPreviewModeWorksOnItsOwnAndIsNotReloadedForTheSameUrl() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("sub", "<page id='page'><row id='sr'><button id='sb' text='Sub button'/></row></page>");
        open("<subpage id='sp' url='/sub.jsp' width='200' height='60'/>");
        // Without preview mode the sub page's own button posts sb.action=invoke.
        PageElement button = PageTestSupport.onFx(() -> subElement("sb"));
        PageTestSupport.click(PageTestSupport.onFx(() -> button.getComponent()));
        m_support.waitForPosted("sb.action=invoke(");
        serverChanges("<subpage id='sp' url='/sub.jsp' width='200' height='60'/>");
        // The same element object shows the sub page was not reloaded for the unchanged url, and
        // sp has posted nothing.
        PageTestSupport.onFx(() -> assertTrue(subElement("sb") == button));
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("sp.action=")));
        // natts='url' removes the url, after which the page browser holds no page container.
        serverChanges("<subpage id='sp' natts='url' width='200' height='60'/>");
        PageTestSupport.onFx(() -> assertNull(((SUBPAGEElement) m_support.element("sp")).m_pageBrowser.getPageBrowser().getPageContainer()));
    }

    @Test
    void labelShowsItsFullTextOrImageInAPopupOnClick() throws Exception
    {
        open("<label id='l1' text='A long text' width='30' popuptextonclick='true'/><label id='l2' text='Pic' popupimage='/red.png'/>");
        PageTestSupport.click(control("l1"));
        // The label is only 30 wide, so its text is cut; the popup shows the whole text.
        PageTestSupport.waitUntil("text popup", () -> popupContent(javafx.scene.control.Labeled.class, "A long text"));
        // The window list is copied because hiding a window changes Window.getWindows.
        PageTestSupport.onFx(() -> new ArrayList<javafx.stage.Window>(javafx.stage.Window.getWindows()).forEach(w -> {
            if (w instanceof org.daltenia.fxclient.controls.CCPopup)
                w.hide();
        }));
        PageTestSupport.click(control("l2"));
        // popupimage shows the image in a popup on click.
        PageTestSupport.waitUntil("image popup", () -> popupContent(CC_Image.class, null));
    }

    /**
     * Tells if a shown popup window holds a node of the type (with the text, if given).
     */
    static boolean popupContent(Class<?> type, String text)
    {
        // Only showing CCPopup windows count. The text is compared only when given, and then the
        // match is cast to Labeled.
        for (javafx.stage.Window w : javafx.stage.Window.getWindows())
            if (w.isShowing() && w instanceof org.daltenia.fxclient.controls.CCPopup)
                for (Object n : find(w.getScene().getRoot(), type))
                    if (text == null || text.equals(((javafx.scene.control.Labeled) n).getText()))
                        return true;
        return false;
    }
}
