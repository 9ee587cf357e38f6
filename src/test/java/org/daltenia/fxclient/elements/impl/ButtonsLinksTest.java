/*
 * Each test writes the page XML and two single-colour images into a fresh folder, opens the page
 * through PageTestSupport and drives its real window with clicks and key presses. It then checks
 * the name=value pairs the client posted and reads the controls' state on the FX thread. open runs
 * before every test, so each test starts from the unchanged PAGE. A page written again with
 * writePage shows only after the next round trip. roundTrip starts that round trip with a click on
 * b1 and returns once a new pair is posted and the page is no longer occupied.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;

import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Buttons, icons and links of a page from the stand-in server: what a click sends, what the
 * server's next answer shows.
 */
public class ButtonsLinksTest
{
    /**
     * Row r1 holds the elements that the tests click. Row r2 holds the labels lab and lab2, whose
     * text attribute the two animate elements switch between their from and to values. The escaped
     * anchor stays text inside the textwithlinks attribute, so the client receives link markup
     * whose href is L7.
     */
    static final String PAGE = "<page id='page'><row id='r1'>"
            + "<button id='b1' text='Go' hotkey='116'/><button id='b2' text='Off' enabled='false' hotkey='117'/>"
            + "<icon id='i1' image='/red.png'/><helpicon id='h1' image='/red.png' helpid='h42'/>"
            + "<awesomefonticon id='af' iconhexcode='f013' iconsize='20'/>"
            + "<link id='l1' text='Link'/><cclink id='l2' text='CC' enabled='false'/>"
            + "<linkvertical id='lv' text='vert' height='60'/>"
            + "<hyperlink id='hl' text='web' url='http://127.0.0.1:9/x'/>"
            + "<textwithlinks id='tw' width='200' text='Go &lt;a href=\"L7\"&gt;there&lt;/a&gt;'/></row>"
            + "<row id='r2'><label id='lab' text='?' width='60'/><label id='lab2' text='A' width='60'/>"
            + "<animateicon id='ai' image='/red.png' imageto='/blue.png' value='true' referredid='lab'"
            + " referredattribute='text' from='OFF' to='ON'/>"
            + "<animatelinkvertical id='alv' text='anim' height='50' value='false' referredid='lab2'"
            + " referredattribute='text' from='A' to='B'/></row></page>";

    /**
     * ARGB values filled into red.png and blue.png. imageColor reads one pixel back and compares
     * it exactly, which works because PNG keeps the pixels unchanged.
     */
    static final int RED = 0xffcc2020;

    static final int BLUE = 0xff2020cc;

    /**
     * JUnit gives each test a new folder. PageTestSupport is built on it, so /red.png in the page
     * finds the file that writeImage puts there.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @BeforeEach
    void open() throws Exception
    {
        // The images and the page are written before open, so the first load already finds them.
        m_support = new PageTestSupport(m_root);
        writeImage("red.png", RED);
        writeImage("blue.png", BLUE);
        m_support.writePage("bl", PAGE);
        m_support.open("bl");
        // a click at once may reach the new window before it is on the screen
        PageTestSupport.sleep(500);
    }

    @AfterEach
    void close()
    {
        m_support.close();
    }

    void writeImage(String name, int argb) throws Exception
    {
        // Every pixel of the 24x24 image gets the same colour, so any point read from it gives
        // that colour.
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 24; x++)
            for (int y = 0; y < 24; y++)
                image.setRGB(x, y, argb);
        ImageIO.write(image, "png", m_root.resolve(name).toFile());
    }

    /**
     * Text of the element's control; call it on the FX thread.
     */
    String text(String id)
    {
        // Works only for elements whose control is a Labeled; any other control throws
        // ClassCastException.
        return ((Labeled) m_support.node(id)).getText();
    }

    /**
     * Colour of the image the button shows.
     */
    static int imageColor(Button button)
    {
        // Works only while the button's graphic is a CCImageViewWrapper that holds an image.
        return ((CCImageViewWrapper) button.getGraphic()).getImage().getPixelReader().getArgb(5, 5);
    }

    static boolean transparent(Button button)
    {
        // True when the button has no background or when every fill is transparent. A background
        // without fills also counts as transparent, since allMatch on an empty stream gives true.
        return button.getBackground() == null || button.getBackground().getFills().stream().allMatch(f -> Color.TRANSPARENT.equals(f.getFill()));
    }

    /**
     * Makes a server round trip by a click on the button b1.
     */
    void roundTrip()
    {
        // Pairs posted before this call are counted out, so an answer to an earlier click cannot
        // end the wait.
        int before = m_support.getPosted().size();
        // a second click within the double click time would not count as a new click
        PageTestSupport.sleep(600);
        PageTestSupport.click(m_support.node("b1"));
        // Both conditions are needed. A new pair shows the request went out, and the page no
        // longer being occupied shows its answer has been applied.
        PageTestSupport.waitUntil("round trip", () -> m_support.getPosted().size() > before && !m_support.getPage().isOccupied());
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void buttonClickSendsInvokeWithMouseData()
    {
        PageTestSupport.click(m_support.node("b1"));
        // waitForPosted returns the pair that starts with the prefix, and the regex then checks
        // the whole pair.
        String pair = m_support.waitForPosted("b1.action=invoke(");
        // x,y inside the button, its size, one click, no modifier, left button
        assertTrue(pair.matches("b1\\.action=invoke\\(\\d+,\\d+,\\d+,\\d+,1,false,false,false,1\\)"), pair);
    }

    @Test
    void iconShowsItsImageWithoutButtonChromeAndSendsInvoke()
    {
        Button button = (Button) m_support.node("i1");
        assertTrue(PageTestSupport.onFx(() -> imageColor(button) == RED));
        // The check needs b1 to have a non-transparent background for the contrast to mean
        // anything: the icon lacks the background an ordinary button paints.
        assertTrue(PageTestSupport.onFx(() -> transparent((Button) m_support.node("i1")) && !transparent((Button) m_support.node("b1"))));
        PageTestSupport.click(button);
        m_support.waitForPosted("i1.action=invoke(");
    }

    @Test
    void helpIconSendsHelpForItsHelpId()
    {
        PageTestSupport.click(m_support.node("h1"));
        // The first argument comes from the helpid attribute, not from the element's id.
        m_support.waitForPosted("h1.action=help(h42,true)");
    }

    @Test
    void awesomeFontIconShowsTheGlyphOfTheFontAndSendsInvoke()
    {
        Button button = (Button) m_support.node("af");
        assertEquals("\uf013", PageTestSupport.onFx(() -> button.getText()));
        // the glyph font was found, not replaced by the system font
        assertEquals("FontAwesome", PageTestSupport.onFx(() -> button.getFont().getFamily()));
        // The iconhexcode f013 becomes the single character U+F013 of the button text, and
        // iconsize becomes the font size 20.
        assertEquals(20.0, PageTestSupport.onFx(() -> button.getFont().getSize()));
        PageTestSupport.click(button);
        m_support.waitForPosted("af.action=invoke(");
    }

    @Test
    void linkClickSendsInvoke()
    {
        PageTestSupport.click(m_support.node("l1"));
        m_support.waitForPosted("l1.action=invoke()");
    }

    @Test
    void verticalLinkIsRotatedAndSendsInvoke()
    {
        // The node itself is turned by -90 degrees. Its parent's bounds are measured because they
        // take in the child's rotated bounds, so they come out taller than wide.
        assertEquals(-90.0, PageTestSupport.onFx(() -> m_support.node("lv").getRotate()));
        Bounds b = PageTestSupport.onFx(() -> m_support.node("lv").getParent().getBoundsInParent());
        assertTrue(b.getHeight() > b.getWidth(), "taller than wide: " + b);
        PageTestSupport.click(m_support.node("lv"));
        m_support.waitForPosted("lv.action=invoke()");
    }

    @Test
    void hyperlinkHandsItsUrlToTheDesktopBrowserAndSendsNothing()
    {
        List<String> messages = PageTestSupport.logged();
        PageTestSupport.click(m_support.node("hl"));
        // The log line is the only sign of the hand-over. The 500 ms pause after it leaves time
        // for a late post before checking that no pair starts with hl.
        PageTestSupport.waitUntil("url opened", () -> messages.contains("Using desktop for opening page: http://127.0.0.1:9/x"));
        PageTestSupport.sleep(500);
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("hl")), m_support.getPosted().toString());
    }

    @Test
    void textWithLinksSendsTheClickedLink()
    {
        WebView view = (WebView) m_support.node("tw");
        // The script returns the centre of the first anchor in viewport coordinates as "x,y", or
        // null while the document has no anchor yet; the wait below relies on that null.
        String rect = "(function(){var a=document.getElementsByTagName('a')[0]; if(!a) return null; var r=a.getBoundingClientRect(); return r.left+r.width/2+','+(r.top+r.height/2);})()";
        PageTestSupport.waitUntil("link shown", () -> view.getEngine().executeScript(rect) != null);
        PageTestSupport.sleep(300);
        // Robot must be used on the FX thread. The anchor's centre is added to the view's top-left
        // corner on screen, which assumes the page is neither scrolled nor zoomed.
        PageTestSupport.onFx(() -> {
            String[] xy = ((String) view.getEngine().executeScript(rect)).split(",");
            Bounds b = view.localToScreen(view.getBoundsInLocal());
            Robot robot = new Robot();
            robot.mouseMove(b.getMinX() + Double.parseDouble(xy[0]), b.getMinY() + Double.parseDouble(xy[1]));
            robot.mouseClick(javafx.scene.input.MouseButton.PRIMARY);
        });
        // The link argument posted is the anchor's href L7, not its text.
        m_support.waitForPosted("tw.action=link(L7)");
    }

    @Test
    void animateIconSwitchesTheReferredAttributeAndSendsItsState()
    {
        Button button = (Button) m_support.node("ai");
        PageTestSupport.click(button);
        // ai starts with value true. The click turns it false, which writes the from text OFF into
        // lab and shows the imageto picture, blue.png.
        PageTestSupport.waitUntil("switched to from", () -> "OFF".equals(text("lab")));
        assertTrue(PageTestSupport.onFx(() -> imageColor(button) == BLUE));
        roundTrip();
        // The new value travels as ai=false with b1's round trip, not at the click itself.
        m_support.waitForPosted("ai=false");
    }

    @Test
    void animateLinkVerticalSwitchesTheReferredAttributeAndSendsItsState()
    {
        PageTestSupport.click(m_support.node("alv"));
        // alv starts with value false. The click turns it true, which writes the to text B into
        // lab2; alv=true then goes out with the following round trip.
        PageTestSupport.waitUntil("switched to to", () -> "B".equals(text("lab2")));
        roundTrip();
        m_support.waitForPosted("alv=true");
    }

    @Test
    void valuesTheServerChangesShowAfterTheNextRoundTrip() throws Exception
    {
        // The answer to the next round trip carries new texts for b1, l1 and lv, and the glyph
        // code f007 for af.
        m_support.writePage("bl", PAGE.replace("text='Go'", "text='Go2'").replace("text='Link'", "text='Link2'")
                .replace("f013", "f007").replace("text='vert'", "text='vert2'"));
        roundTrip();
        // b1's text is awaited first. Once it has changed, the other elements from the same answer
        // are checked directly.
        PageTestSupport.waitUntil("new texts", () -> "Go2".equals(text("b1")));
        assertEquals("Link2", PageTestSupport.onFx(() -> text("l1")));
        assertEquals("vert2", PageTestSupport.onFx(() -> text("lv")));
        assertEquals("\uf007", PageTestSupport.onFx(() -> text("af")));
    }

    //------------------------------------------------------------------------
    // rules and branches
    //------------------------------------------------------------------------

    @Test
    void hotkeySendsInvokeWithoutMouseDataAndDisabledElementsSendNothing()
    {
        // Focus on b1 keeps the key press inside the page's window.
        PageTestSupport.onFx(() -> m_support.node("b1").requestFocus());
        PageTestSupport.press(KeyCode.F5);
        // -1 for the unknown mouse values, the button's size, mouse button 0
        String pair = m_support.waitForPosted("b1.action=invoke(");
        // Compared with the pair a mouse click sends, the fifth value drops from 1 to -1 and the
        // last from 1 to 0.
        assertTrue(pair.matches("b1\\.action=invoke\\(-1,-1,\\d+,\\d+,-1,false,false,false,0\\)"), pair);

        // the disabled button (clicked or by its hot key) and the disabled cclink (the tag of a
        // link) do not send
        PageTestSupport.click(m_support.node("b2"));
        PageTestSupport.click(m_support.node("l2"));
        PageTestSupport.onFx(() -> m_support.node("b1").requestFocus());
        PageTestSupport.press(KeyCode.F6);
        // The round trip afterwards ensures that any pair the clicks or the key could cause is
        // already in the posted list.
        roundTrip();
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("b2.") || p.startsWith("l2.")), m_support.getPosted().toString());
        // The cclink tag builds the same element class as link.
        assertTrue(m_support.element("l2") instanceof LINKElement);
    }

    @Test
    void animatedElementsFollowTheServerValueWithoutSendingAndFlipFromTheCurrentValue() throws Exception
    {
        // the server sets the icon's value: the referred label follows, nothing is sent (though
        // the icon flushes)
        m_support.writePage("bl", PAGE.replace("value='true' referredid='lab'", "value='false' flush='true' referredid='lab'"));
        // The answer sets ai to false with flush on, and lab must follow to OFF.
        roundTrip();
        PageTestSupport.waitUntil("server value applied", () -> "OFF".equals(text("lab")));
        // With value false the icon shows its imageto picture, the same as after a click.
        assertEquals(BLUE, PageTestSupport.onFx(() -> imageColor((Button) m_support.node("ai"))));
        // A second round trip gives any ai pair caused by the flush the chance to be posted before
        // the check.
        roundTrip();
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("ai")), m_support.getPosted().toString());

        // the vertical link flips from the referred attribute's current value: B goes back to A
        m_support.writePage("bl", PAGE.replace("text='A' width", "text='B' width"));
        // This answer sets lab2 to B while alv's own value stays false.
        roundTrip();
        PageTestSupport.waitUntil("server text", () -> "B".equals(text("lab2")));
        // If the flip went by alv's own value, false would turn true and set B again. A shows the
        // flip starts from lab2's current text B, and alv=false is posted.
        PageTestSupport.click(m_support.node("alv"));
        PageTestSupport.waitUntil("flipped to from", () -> "A".equals(text("lab2")));
        roundTrip();
        m_support.waitForPosted("alv=false");
    }
}
