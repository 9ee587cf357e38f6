/*
 * Drives each text input element of the client end to end, through a page served from a temporary
 * folder. open() writes the page and waits until the OK button has a width. serverChanges() edits
 * the kept page text and clicks OK, so the next answer carries the change, and shows(), text() and
 * html() poll what the FX controls display. Input goes through real clicks, keys and a JavaFX
 * Robot, and what reached the server is read back from the posted name=value pairs. Every page
 * includes the FIELDS row, because it holds the button b that open() and ok() rely on.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Line;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_HTMLViewerEditor;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.cccontrols.impl.CC_TouchFieldGeneric;
import org.daltenia.fxclient.cccontrols.impl.TextInputRulesTest;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the text input elements, run as a user runs them: a page of the stand-in server
 * shows the element, the server changes its value (the page file is edited) and the change shows
 * after the next round trip, then input through the screen reaches the server.
 */
public class TextInputElementsTest
{
    /**
     * Field f is upper case and at most six characters long, so typing "hello world" posts "HELLO
     * ". Field ft is created as a toggle field, which node() resolves to its first child, the edit
     * control. Button b starts every round trip of this class.
     */
    static final String FIELDS = "<row id='r1'><field id='f' text='abc' width='150' uppercase='true' maxlength='6'/>"
            + "<field id='ft' text='toggled' width='150' creationhint='toggle'/><button id='b' text='OK'/></row>";

    /**
     * The formatted field starts empty so that serverChanges can swap value='' for a real value;
     * the newline entity in the long text field gives it two lines.
     */
    static final String COMBOS = "<row id='r2'><formattedfield id='ff' value='' format='date' formatmask='dd.MM.yyyy'"
            + " timezone='Europe/Berlin' dateformatrule='dmy' width='150'/><combofield id='cf' text='cfv' width='150'/>"
            + "<longtextfield id='lt' text='line1&#10;line2' width='150'/></row>";

    /**
     * Field pw has no encryption and pwd names SHA-256. The spinner allows values up to 7, so two
     * up-clicks from 6 still end at 7.
     */
    static final String MORE = "<row id='r3'><password id='pw' text='' width='150'/><password id='pwd' text=''"
            + " encryption='SHA-256' width='150'/><textarea id='ta' text='a' width='200' height='60'/>"
            + "<spinner id='sp' value='5' minvalue='0' maxvalue='7' width='80'/></row>";

    static final String RICH = "<row id='r4'><smarttextarea id='st' smarttext='hello' width='200' height='60'/>"
            + "<simplehtmleditor id='he' text='start' width='400' height='200'/></row>";

    /**
     * The label takes the first 60 pixels of row r5, so the touch field is expected to start at x
     * 60; the virtual keyboard sits in a row of its own.
     */
    static final String TOUCH = "<row id='r5'><label id='tl' text='Touch' width='60'/><touchfield id='tf' value='' width='600' height='200'/>"
            + "<touchsignature id='sig' width='100' height='100'/></row><row id='r6'><touchvirtualkeyboard id='vk' width='700' height='200'/></row>";

    /**
     * JUnit gives each test a fresh folder, and the pages and the touch layout file are written
     * into it.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    /**
     * The whole page text as last written, kept so serverChanges() can edit it and write it back.
     */
    String m_page;

    @AfterEach
    void close()
    {
        // A test that fails before open() leaves m_support null.
        if (m_support != null)
            m_support.close();
    }

    //------------------------------------------------------------------------
    // jobs
    //------------------------------------------------------------------------

    @Test
    void fieldSendsTypedTextInItsCaseAndLengthAndShowsTheServerText() throws Exception
    {
        open(FIELDS);
        // The server text is lower case, but the field is expected to show it in upper case.
        serverChanges("text='abc'", "text='srv'");
        shows("f", "SRV");
        // Eleven characters are typed; the uppercase rule and maxlength 6 keep "HELLO " with its
        // trailing space, which the next round trip posts.
        retype("f", "hello world");
        ok();
        m_support.waitForPosted("f=HELLO ");
    }

    @Test
    void toggleFieldEditsItsLabelText() throws Exception
    {
        open(FIELDS);
        serverChanges("text='toggled'", "text='other'");
        shows("ft", "other");
        retype("ft", "typed");
        // The edit control, the first child, must be fully opaque while the field is being edited;
        // after OK the label, the second child, shows the typed text.
        assertEquals(1.0, PageTestSupport.onFx(() -> control("ft").getCCChildren().get(0).getOpacity()), "edit control shown");
        ok();
        m_support.waitForPosted("ft=typed");
        CC_Label label = (CC_Label) control("ft").getCCChildren().get(1);
        PageTestSupport.waitUntil("label shown", () -> label.isVisible() && "typed".equals(label.getControlContent()));
    }

    @Test
    void formattedFieldReadsAndShowsADateInItsMaskAndTimeZone() throws Exception
    {
        open(FIELDS, COMBOS);
        // Value 0 is the start of the epoch, and 00:00 UTC is 01:00 in Berlin on that day, so the
        // mask shows 01.01.1970.
        serverChanges("value=''", "value='0'");
        shows("ff", "01.01.1970");
        // With the dmy rule the six digits read as day 03, month 04 and year 24, shown as
        // 03.04.2024.
        retype("ff", "030424");
        ok();
        // 3 April 2024, 00:00 in Berlin (UTC+2)
        m_support.waitForPosted("ff=1712095200000");
        shows("ff", "03.04.2024");
    }

    @Test
    void comboFieldButtonAsksForValueHelp() throws Exception
    {
        open(FIELDS, COMBOS);
        serverChanges("text='cfv'", "text='cf2'");
        shows("cf", "cf2");
        // Clicks 9 pixels in from the right edge at half height (x = 141 in the 150-pixel field).
        // That click posts a value help action instead of a value.
        clickAt(control("cf"), -9, 0.5);
        m_support.waitForPosted("cf.action=valuehelp(150,0)");
    }

    @Test
    void longTextPopupEditsTheText() throws Exception
    {
        open(FIELDS, COMBOS);
        serverChanges("line1&#10;line2", "one&#10;two");
        // The one-line field shows the line break as the arrow character U+27A5.
        shows("lt", "one\u27a5two");
        // The same right-edge click opens the popup, and the half-second sleep lets it appear
        // before the keys go to it.
        clickAt(control("lt"), -9, 0.5);
        sleep();
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.END);
        PageTestSupport.press(KeyCode.ENTER);
        PageTestSupport.type("three");
        PageTestSupport.click(node("f"));
        // After the click on field f, the long text field shows the third line too.
        shows("lt", "one\u27a5two\u27a5three");
        ok();
        // The posted value has real newlines where the field shows arrows.
        m_support.waitForPosted("lt=one\ntwo\nthree");
    }

    @Test
    void passwordIsSentPlainOrAsTheDigestItsEncryptionNames() throws Exception
    {
        open(FIELDS, MORE);
        // Both fields get the same text; pw posts it as typed, and pwd posts the Base64 digest
        // asserted below.
        retype("pw", "secret");
        retype("pwd", "secret");
        ok();
        m_support.waitForPosted("pw=secret");
        m_support.waitForPosted("pwd=K7gNU3sdo+OL0wNhqoVWhr3g6s1xYv72ol/pe/Unols=");
    }

    @Test
    void textAreaKeepsLineBreaks() throws Exception
    {
        open(FIELDS, MORE);
        serverChanges("text='a'", "text='x&#10;y'");
        // The newline entity reaches the text area as a real line break.
        shows("ta", "x\ny");
        PageTestSupport.click(node("ta"));
        // Ctrl+End puts the caret after the last line, so Enter and z add a third line.
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.END);
        PageTestSupport.press(KeyCode.ENTER);
        PageTestSupport.type("z");
        ok();
        m_support.waitForPosted("ta=x\ny\nz");
    }

    @Test
    void spinnerStepsWithinItsBoundsAndSendsAValueOnce() throws Exception
    {
        open(FIELDS, MORE);
        serverChanges("value='5'", "value='6'");
        shows("sp", "6");
        // Clicks six pixels in from the right edge at a quarter of the height. From 6 the first
        // click gives 7, and the second stays at the upper bound.
        clickAt(control("sp"), -6, 0.25);
        clickAt(control("sp"), -6, 0.25);
        ok();
        m_support.waitForPosted("sp=7");
        // Waits until the posted 7 has come back in the answer and shows in the field, so the
        // focus step below starts from a settled value.
        PageTestSupport.waitUntil("answer merged", () -> m_support.getPosted().contains("sp=7") && "7".equals(text("sp")));
        // focus in and out without a change, then a round trip: the value is not sent again
        PageTestSupport.click(node("sp"));
        // Counted before the click, so the wait ends only after this round trip.
        long before = roundTrips();
        ok();
        PageTestSupport.waitUntil("round trip", () -> roundTrips() > before);
        // The decimal form sp=7.0 must not appear after the focus round trip.
        assertFalse(m_support.getPosted().contains("sp=7.0"), m_support.getPosted().toString());
    }

    @Test
    void smartTextAndHtmlEditorSendTheirText() throws Exception
    {
        open(FIELDS, RICH);
        serverChanges("smarttext='hello'", "smarttext='bold;0;4;10'");
        // The server smart text is laid out as HTML, with the word bold wrapped in a cc_10
        // element.
        PageTestSupport.waitUntil("server smart text shown", () -> html("st").contains("<cc_10>bold</cc_10>"));
        // the element takes the shown text as unchanged 100 ms after showing it
        sleep();
        // 0.5 and 0.3 are fractions of the control's size, so the click lands inside its text; End
        // then puts the caret after bold.
        clickAt(control("st"), 0.5, 0.3);
        PageTestSupport.press(KeyCode.END);
        PageTestSupport.type(" x");
        clickAt(control("he"), 0.5, 0.8);
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.END);
        PageTestSupport.type(" typed");
        ok();
        // Only the start is checked, since the rest of the smart text pair is not fixed here;
        // "bold x" is six characters, which is why the selection info below reads 6;6;6.
        waitForPosted("st=bold x;0;");
        m_support.waitForPosted("st.textselectioninfo=6;6;6");
        // The HTML editor posts its whole document, with the typed text after start.
        waitForPosted("he=<html dir=\"ltr\"><head></head><body contenteditable=\"true\">start typed</body>");
    }

    @Test
    void smartTextOfTypeXmlIsReadAsXml() throws Exception
    {
        // The escaped markup arrives as x<b>yz</b>, and the b element becomes a cc_10 element,
        // like the bold range of the plain form.
        open(FIELDS, RICH.replace("smarttext='hello'", "smarttexttype='xml' smarttext='x&lt;b&gt;yz&lt;/b&gt;'"));
        PageTestSupport.waitUntil("smart text shown", () -> html("st").contains("x<cc_10>yz</cc_10>"));
    }

    @Test
    void touchFieldAndVirtualKeyboardTypeIntoTheirField() throws Exception
    {
        // The layout file is placed in the config folder under the page root before open(), so it
        // is there when the touch elements are built.
        Path config = m_root.resolve("eclntjsfserver/config");
        Files.createDirectories(config);
        Files.copy(Paths.get("stubs/pages/eclntjsfserver/config/touchlayouts.xml"), config.resolve("touchlayouts.xml"));
        open(FIELDS, TOUCH);
        serverChanges("value=''", "value='tv'");
        // The server value is read through the touch field's getValue(), not through a text
        // control.
        PageTestSupport.waitUntil("server value shown", () -> "tv".equals(((CC_TouchFieldGeneric) control("tf")).getValue()));
        assertEquals(60.0, PageTestSupport.onFx(() -> control("tf").getBoundsInParent().getMinX()), "placed after the label");
        // the keys type into the touch field while another field has the focus
        PageTestSupport.click(key("tf", "Clear"));
        PageTestSupport.click(node("f"));
        PageTestSupport.onFx(() -> ((TextInputControl) node("f")).clear());
        PageTestSupport.click(key("tf", "h"));
        PageTestSupport.click(key("tf", "i"));
        // h, i and OK go to the touch field even though f holds the focus, which gives tf=hi.
        PageTestSupport.click(key("tf", "OK"));
        // the virtual keyboard types into the focused field
        PageTestSupport.click(node("f"));
        PageTestSupport.click(key("vk", "x"));
        PageTestSupport.click(key("vk", "y"));
        // f is upper case, so the keys x and y show as XY.
        shows("f", "XY");
        ok();
        m_support.waitForPosted("tf=hi");
        m_support.waitForPosted("f=XY");
    }

    @Test
    void signatureDrawnWithTheMouseIsSentAsPixelValues() throws Exception
    {
        open(FIELDS, TOUCH);
        // The server's pixel values are expected to be drawn as two Line children of the signature
        // control.
        serverChanges("<touchsignature id='sig'", "<touchsignature id='sig' pixelvalues='1;1;9;1;-100;-100'");
        PageTestSupport.waitUntil("server signature drawn", () -> control("sig").getChildrenUnmodifiable().stream().filter(n -> n instanceof Line).count() == 2);
        // Six steps 100 ms apart. Steps 0 to 4 move to (20,20), (30,25), (40,30), (50,35) and
        // (60,40); step 0 also presses, and step 5 only releases.
        for (int i = 0; i <= 5; i++)
        {
            int step = i;
            PageTestSupport.onFx(() -> {
                Robot robot = new Robot();
                if (step < 5)
                    robot.mouseMove(screen(control("sig"), 20 + 10 * step, 20 + 5 * step));
                if (step == 0)
                    robot.mousePress(MouseButton.PRIMARY);
                if (step == 5)
                    robot.mouseRelease(MouseButton.PRIMARY);
            });
            PageTestSupport.sleep(100);
        }
        ok();
        // The expected pairs are the five mouse points divided by five, (4,4) to (12,8), followed
        // by the -20;-20 and -100;-100 entries.
        m_support.waitForPosted("sig=4;4;6;5;8;6;10;7;12;8;-20;-20;-100;-100");
    }

    //------------------------------------------------------------------------
    // rules
    //------------------------------------------------------------------------

    @Test
    void fieldAsksForValidationAndRemoveIconsClearFieldAndTextArea() throws Exception
    {
        // Both elements have remove icons; v also posts a validate action when its edit ends.
        open(FIELDS, "<row id='r7'><field id='v' text='x' withvalidationevent='true' withremoveicon='true' width='150'/>"
                + "<textarea id='vta' text='t' withremoveicon='true' width='150' height='50'/></row>");
        retype("v", "y");
        // Moving the focus to the text area ends the edit of v, which starts the validation round
        // trip.
        PageTestSupport.click(node("vta"));
        m_support.waitForRoundTrip(0, "v.action2=validate()");
        m_support.waitForPosted("v=y");
        // The text area's icon is clicked first; then the focus moves to v so that its own icon
        // can be clicked.
        clickRemoveIcon("vta");
        PageTestSupport.click(node("v"));
        clickRemoveIcon("v");
        ok();
        // The cleared values may come in one round trip or several, so only their presence is
        // checked, as vta= and v= with nothing after the sign.
        PageTestSupport.waitUntil("both cleared values posted", () -> m_support.getPosted().containsAll(List.of("vta=", "v=")));
    }

    @Test
    void passwordIsDigestedByItsAlgorithmAndShownAsPlaceholder()
    {
        // No page is needed, because the element's conversions are called directly.
        PASSWORDElement pw = new PASSWORDElement();
        assertEquals("secret", pw.convertContentForSend("secret"));
        // Without encryption, the asterisk in the received text comes back as ø.
        assertEquals("a\u00f8b", pw.convertContentForReceive("a*b"));
        pw.setEncryption("MD5");
        assertEquals("Xr3iwEcK8GOQv6kT6hwscZ==", pw.convertContentForSend("secret"));
        // With an encryption set, the received 24-character digest shows as five ø characters
        // rather than as the digest.
        assertEquals("\u00f8\u00f8\u00f8\u00f8\u00f8", pw.convertContentForReceive("Xr3iwEcK8GOQv6kT6hwscZ=="));
        pw.setEncryption("NOPE");
        // An algorithm name that the digest lookup does not know gives null instead of a value.
        assertNull(pw.convertContentForSend("secret"));
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    void open(String... rows) throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_page = "<page id='page'>" + String.join("", rows) + "</page>";
        m_support.writePage("p", m_page);
        m_support.open("p");
        // A laid-out button has a width, so this wait marks the end of the first layout.
        PageTestSupport.waitUntil("page laid out", () -> control("b").getWidth() > 0);
    }

    /**
     * The server changes the page (an attribute) and the user clicks OK for a round trip.
     */
    void serverChanges(String from, String to) throws Exception
    {
        // String.replace changes every match; if from is missing, the page stays the same and the
        // following shows() keeps waiting.
        m_page = m_page.replace(from, to);
        m_support.writePage("p", m_page);
        ok();
    }

    void shows(String id, String text)
    {
        // The condition is checked again and again until the field's text equals the expected text
        // exactly.
        PageTestSupport.waitUntil(id + " shows " + text, () -> text.equals(text(id)));
    }

    /**
     * Clicks into the field, selects its text and types the new one.
     */
    void retype(String id, String text)
    {
        PageTestSupport.click(node(id));
        // Selecting all first makes the typed text replace the old text instead of being inserted
        // at the caret.
        PageTestSupport.onFx(() -> ((TextInputControl) node(id)).selectAll());
        PageTestSupport.type(text);
    }

    void ok()
    {
        // The click goes to the button's inner FX node; each click posts a b.action pair, which
        // roundTrips() counts.
        PageTestSupport.click(((CC_Button) control("b")).getNode());
    }

    /**
     * Waits until the server got a pair that starts with the text.
     */
    void waitForPosted(String start)
    {
        // Unlike m_support.waitForPosted, only a prefix of some posted pair has to match.
        PageTestSupport.waitUntil("posted " + start, () -> m_support.getPosted().stream().anyMatch(p -> p.startsWith(start)));
    }

    long roundTrips()
    {
        // Only the OK button's actions are counted, so other elements' actions do not move this
        // number.
        return m_support.getPosted().stream().filter(p -> p.startsWith("b.action=")).count();
    }

    CC_Control control(String id)
    {
        // The element is found by id in the page tree on the FX thread, and its component is the
        // CC control.
        return PageTestSupport.onFx(() -> m_support.getPage().getPageRoot().findPageElementById(id).getComponent());
    }

    /**
     * The inner FX control, also of a toggle field's edit control.
     */
    Node node(String id)
    {
        CC_Control control = control(id);
        // A control that has CC children but holds no inner control itself, such as the toggle
        // field, is replaced by its first child. Any other control must hold an inner control, or
        // the cast below fails.
        if (control.getCCChildren().size() > 0 && !(control instanceof CC_ControlHoldingInnerControl))
            control = control.getCCChildren().get(0);
        return ((CC_ControlHoldingInnerControl<?>) control).getNode();
    }

    /**
     * Read on the FX thread; called there (in a waitUntil condition) directly.
     */
    String text(String id)
    {
        return PageTestSupport.onFx(() -> ((TextInputControl) node(id)).getText());
    }

    String html(String id)
    {
        return PageTestSupport.onFx(() -> ((CC_HTMLViewerEditor) control(id)).getHtml());
    }

    /**
     * The key of the touch field with the text.
     */
    Node key(String id, String keyText)
    {
        // The lookup runs on the FX thread, inside the given element's control.
        return PageTestSupport.onFx(() -> TextInputRulesTest.key(control(id), keyText));
    }

    /**
     * A position within the node: a fraction of its size, or pixels from its right edge if negative.
     */
    static Point2D screen(Node node, double x, double y)
    {
        // For a node 150 by 30 pixels, x = -9 gives 141, x = 0.5 gives 75 and x = 20 stays 20. A
        // value of exactly 1 means the full size, not one pixel.
        double w = node.getLayoutBounds().getWidth();
        double h = node.getLayoutBounds().getHeight();
        return node.localToScreen(x < 0 ? w + x : x <= 1 ? w * x : x, y <= 1 ? h * y : y);
    }

    static void clickAt(Node node, double x, double y)
    {
        PageTestSupport.onFx(() -> {
            // A JavaFX Robot must be created and used on the FX application thread, hence onFx.
            Robot robot = new Robot();
            robot.mouseMove(screen(node, x, y));
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    void clickRemoveIcon(String id)
    {
        // The icon is found by its style class and clicked only once it is visible.
        PageTestSupport.waitUntil("remove icon shown", () -> control(id).lookup(".cc_field_withremove_icon").isVisible());
        PageTestSupport.click(PageTestSupport.onFx(() -> control(id).lookup(".cc_field_withremove_icon")));
    }

    static void sleep()
    {
        // Half a second for popups and delayed updates to settle.
        PageTestSupport.sleep(500);
    }
}
