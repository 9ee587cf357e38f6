/*
 * Opens one page with fields, a formatted field, a spinner and a touch field once for all tests.
 * Each test drives these controls on the FX thread through PageTestSupport.onFx and checks the
 * text shown, the value kept and the markers of the background. Every formatted-field test goes
 * through formatted(), which reconfigures and empties the single control ff, so no test depends on
 * what another left there. Steps that open a modal dialog go through answerDialog, which closes
 * it; the smart text test needs no page.
 */
package org.daltenia.fxclient.cccontrols.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.SmartText;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the text input jobs rest on, run on the controls of a page of the stand-in server:
 * input mask, case, maximum length and regular expression of fields, the reading of dates, times
 * and numbers by formatted fields, the bounds of the spinner, the keys of the touch field and the
 * smart text read back from the editor.
 */
public class TextInputRulesTest
{
    /**
     * Each control is configured only by its attributes here: the mask __-__, a limit of 3
     * characters, regexmode 1 on reset and ffr, and a spinner from 0 to 10 in steps of 2.5. The
     * tests look the controls up by id.
     */
    static final String PAGE = "<page id='page'><row id='r1'><field id='mask' inputmask='__-__' width='60'/>"
            + "<field id='upper' uppercase='true' width='60'/><field id='lower' lowercase='true' width='60'/>"
            + "<field id='max' maxlength='3' width='60'/><field id='keep' regex='[0-9]*' regexhint='digits only' width='60'/>"
            + "<field id='reset' regex='[0-9]*' regexmode='1' width='60'/><formattedfield id='ff' width='150'/>"
            + "<formattedfield id='ffr' format='int' regex='[0-9]{1,4}' regexmode='1' flush='true' width='100'/>"
            + "<spinner id='sp' minvalue='0' maxvalue='10' increment='2.5' width='60'/></row>"
            + "<row id='r2'><touchfield id='tf' width='600' height='200'/></row></page>";

    @TempDir
    static Path s_root;

    static PageTestSupport s_support;

    @BeforeAll
    static void open() throws Exception
    {
        // The layout file is copied into the config folder under the root before the page with the
        // touch field opens; the source path is relative to the working directory.
        Path config = s_root.resolve("eclntjsfserver/config");
        Files.createDirectories(config);
        Files.copy(Paths.get("stubs/pages/eclntjsfserver/config/touchlayouts.xml"), config.resolve("touchlayouts.xml"));
        s_support = new PageTestSupport(s_root);
        s_support.writePage("p", PAGE);
        s_support.open("p");
    }

    @AfterAll
    static void close()
    {
        s_support.close();
    }

    //------------------------------------------------------------------------
    // fields
    //------------------------------------------------------------------------

    @Test
    void inputMaskCaseAndMaxLengthShapeTheTypedText()
    {
        // Digits fill the underscores in order and the dash is kept: 1234 and 12-345 both give
        // 12-34, since the fifth digit has no place; a single 1 leaves the rest as underscores.
        assertEquals("12-34", typed("mask", "1234"));
        assertEquals("12-34", typed("mask", "12-345"));
        assertEquals("1_-__", typed("mask", "1"));
        assertEquals("ABC", typed("upper", "abc"));
        assertEquals("abc", typed("lower", "AbC"));
        // Three characters fit; a fourth typed key is undone.
        assertEquals("abc", typed("max", "abc"));
        // one key too many is undone, a longer paste is cut and reported in a dialog
        assertEquals("abc", typed("max", "abcd"));
        // The field is emptied first so that the paste below starts from nothing.
        typed("max", "");
        CC_Field max = field("max");
        // Setting five characters at once opens a dialog, so the step runs through answerDialog;
        // the value keeps the first three.
        answerDialog(() -> max.getNode().setText("vwxyz"));
        assertEquals("vwx", PageTestSupport.onFx(() -> max.getValue()));
    }

    @Test
    void regularExpressionMarksOrResetsAWrongValueAsItsModeSays()
    {
        CC_Field keep = field("keep");
        typed("keep", "12a");
        // processChangeByUser(false) applies the regex: in the default mode the wrong 12a is kept,
        // marked by a regex background command and given the hint text.
        PageTestSupport.onFx(() -> keep.processChangeByUser(false));
        assertEquals("12a", PageTestSupport.onFx(() -> keep.getValue()));
        assertTrue(PageTestSupport.onFx(() -> keep.getBgpaint().checkIfPostBgpaintCommandsContainsMethod("regex")));
        assertEquals("digits only", PageTestSupport.onFx(() -> keep.getUserhintRegex()));
        // A matching value removes the marker.
        typed("keep", "123");
        assertFalse(PageTestSupport.onFx(() -> keep.getBgpaint().checkIfPostBgpaintCommandsContainsMethod("regex")));

        CC_Field reset = field("reset");
        typed("reset", "77");
        // 77 must be taken over first, so that it is the last accepted value that the refused 7x
        // falls back to.
        PageTestSupport.onFx(() -> reset.processChangeByUser(false));
        typed("reset", "7x");
        // The mismatch in mode 1 opens a dialog and resets the value.
        answerDialog(() -> reset.processChangeByUser(false));
        assertEquals("77", PageTestSupport.onFx(() -> reset.getValue()));
    }

    //------------------------------------------------------------------------
    // formatted fields
    //------------------------------------------------------------------------

    @Test
    void datesAreReadFromShortcutsInTheOrderOfTheirRule()
    {
        // dmy reads 3.4.24 as 3 April 2024, the two-digit year going to the 2000s; the value is
        // the milliseconds of that midnight in UTC, 19816 days of 86,400,000 ms.
        CC_FormattedField ff = formatted("date", "dd.MM.yyyy", "dmy");
        assertEquals("03.04.2024", entered(ff, "3.4.24"));
        assertEquals("1712102400000", PageTestSupport.onFx(() -> ff.getValue()));
        // Eight digits without separators are split as dd, MM and yyyy.
        assertEquals("03.04.2024", entered(ff, "03042024"));
        // The same text under mdy is 4 March, and under ymd 240403 is read year first.
        assertEquals("04.03.2024", entered(formatted("date", "dd.MM.yyyy", "mdy"), "3.4.24"));
        assertEquals("03.04.2024", entered(formatted("date", "dd.MM.yyyy", "ymd"), "240403"));
        // Back to dmy after the other rules; formatted() always hands back the same control as ff.
        formatted("date", "dd.MM.yyyy", "dmy");
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        format.setTimeZone(today.getTimeZone());
        // A day alone takes month and year from today in UTC, so only the first two characters
        // differ from today's date.
        assertEquals("15" + format.format(today.getTime()).substring(2), entered(ff, "15"));
        today.add(Calendar.DATE, 1);
        // +1 is tomorrow; the calendar then goes back three days to match -2, two days before
        // today.
        assertEquals(format.format(today.getTime()), entered(ff, "+1"));
        today.add(Calendar.DATE, -3);
        assertEquals(format.format(today.getTime()), entered(ff, "-2"));
        // With a century resolution of 50, 60 falls in the 1900s and 49 in the 2000s. The static
        // setting is put back to -1 in finally so later tests see the default.
        LocalClientConfiguration.s_century19resolution = 50;
        try
        {
            assertEquals("03.04.1960", entered(ff, "030460"));
            assertEquals("03.04.2049", entered(ff, "030449"));
        }
        finally
        {
            LocalClientConfiguration.s_century19resolution = -1;
        }
        // the empty field shows the format as advice, if it is to
        PageTestSupport.onFx(() -> ff.setWithformatadvice(true));
        // The format advice is a pre-paint command of the background and goes away when the advice
        // is turned off.
        assertTrue(PageTestSupport.onFx(() -> ff.getBgpaint().checkIfPreBgpaintCommandsContainsMethod("formatadvice")));
        PageTestSupport.onFx(() -> ff.setWithformatadvice(false));
        assertFalse(PageTestSupport.onFx(() -> ff.getBgpaint().checkIfPreBgpaintCommandsContainsMethod("formatadvice")));
        // 120000000 is 12:00:00.000 as hhmmssmmm, so the same date now adds 43,200,000 ms to the
        // midnight value.
        PageTestSupport.onFx(() -> ff.setExacttimehhmmssmmm("120000000"));
        entered(ff, "3.4.24");
        assertEquals("1712145600000", PageTestSupport.onFx(() -> ff.getValue()));
    }

    @Test
    void timesAndDateTimesAreReadFromShortcuts()
    {
        CC_FormattedField time = formatted("time", "HH:mm:ss", "dmy");
        // Four digits are hours and minutes, h:m with one digit each is padded, and six digits add
        // seconds.
        assertEquals("14:55:00", entered(time, "1455"));
        assertEquals("07:09:00", entered(time, "7:9"));
        assertEquals("07:09:05", entered(time, "070905"));
        CC_FormattedField dateTime = formatted("datetime", "dd.MM.yyyy HH:mm", "dmy");
        // A date alone gets 00:00; the time after the space is read as in a time field, and 14:55
        // adds 53,700,000 ms to midnight.
        assertEquals("03.04.2024 00:00", entered(dateTime, "3.4.24"));
        assertEquals("03.04.2024 14:55", entered(dateTime, "3.4.24 1455"));
        assertEquals("1712156100000", PageTestSupport.onFx(() -> dateTime.getValue()));
    }

    @Test
    void wrongInputKeepsTheValueAndIsMarked()
    {
        CC_FormattedField ff = formatted("date", "dd.MM.yyyy", "dmy");
        entered(ff, "3.4.24");
        // February 30 in 2024, month 13 and letters are each refused: enter returns false, the
        // value stays the one of 3.4.24, and a format marker is painted.
        for (String wrong : new String[] { "30.02.2024", "13.13.2024", "abc" })
        {
            assertFalse(PageTestSupport.onFx(() -> enter(ff, wrong)), wrong);
            assertEquals("1712102400000", PageTestSupport.onFx(() -> ff.getValue()), wrong);
            assertTrue(PageTestSupport.onFx(() -> ff.getBgpaint().checkIfPostBgpaintCommandsContainsMethod("format")), wrong);
        }
        // With avoidshortcutyy a two-digit year is refused; the setting is switched off again for
        // later tests.
        PageTestSupport.onFx(() -> ff.setAvoidshortcutyy(true));
        assertFalse(PageTestSupport.onFx(() -> enter(ff, "030424")));
        PageTestSupport.onFx(() -> ff.setAvoidshortcutyy(false));
        CC_FormattedField time = formatted("time", "HH:mm:ss", "dmy");
        // Hour 25 is refused.
        assertFalse(PageTestSupport.onFx(() -> enter(time, "2561")));
        CC_FormattedField number = formatted("double", "dec2", null);
        // A valid number is entered first, so the refused 12x can be seen to keep 1234.50.
        entered(number, "1,234.5");
        assertFalse(PageTestSupport.onFx(() -> enter(number, "12x")));
        assertEquals("1234.50", PageTestSupport.onFx(() -> number.getValue()));
        CC_FormattedField integer = formatted("int", null, null);
        // An int refuses a decimal part.
        assertFalse(PageTestSupport.onFx(() -> enter(integer, "1.5")));
        // an emptied field has no value
        formatted("double", "dec2", null);
        entered(number, "1");
        assertEquals("", entered(number, " "));
        assertNull(PageTestSupport.onFx(() -> number.getValue()));
    }

    @Test
    void numbersAreParsedAndShownWithTheDecimalsOfTheirMask()
    {
        CC_FormattedField number = formatted("double", "dec2", null);
        // The text shows grouping and two decimals while the value is plain with two decimals;
        // 1.005 is rounded to 1.01.
        assertEquals("1,234.50", entered(number, "1,234.5"));
        assertEquals("1234.50", PageTestSupport.onFx(() -> number.getValue()));
        assertEquals("1.01", entered(number, "1.005"));
        CC_FormattedField max = formatted("double", "decmax2", null);
        // decmax2 shows 1.5 without a trailing zero, yet the value still has two decimals.
        assertEquals("1.5", entered(max, "1.5"));
        assertEquals("1.50", PageTestSupport.onFx(() -> max.getValue()));
        CC_FormattedField integer = formatted("int", null, null);
        // An int is shown grouped and kept without grouping.
        assertEquals("1,234", entered(integer, "1234"));
        assertEquals("1234", PageTestSupport.onFx(() -> integer.getValue()));
    }

    @Test
    void formattedFieldChecksItsRegexOnTheTypedText()
    {
        CC_FormattedField ffr = (CC_FormattedField) control("ffr");
        // Posts are counted before the change, so waitForRoundTrip looks only at what this change
        // sends.
        int before = s_support.getPosted().size();
        typed("ffr", "1234");
        // The regex is checked on 1234 as typed, not on the shown 1,234, which [0-9]{1,4} would
        // refuse; the accepted value reaches the server as ffr=1234.
        PageTestSupport.onFx(() -> ffr.processChangeByUser(false));
        assertEquals("1,234", PageTestSupport.onFx(() -> ffr.getText()));
        assertTrue(s_support.waitForRoundTrip(before, "ffr=").contains("ffr=1234"));
        // a mismatch is refused and the last accepted value shown again
        typed("ffr", "12345");
        answerDialog(() -> ffr.processChangeByUser(false));
        assertEquals("1,234", PageTestSupport.onFx(() -> ffr.getText()));
        assertEquals("1234", PageTestSupport.onFx(() -> ffr.getValue()));
        // the default mode keeps, marks and sends it
        PageTestSupport.onFx(() -> ffr.setRegexmode(CC_TextInputControl.REGEXMODE_KEEPWRONGVALUE));
        int sent = s_support.getPosted().size();
        typed("ffr", "12345");
        PageTestSupport.onFx(() -> ffr.processChangeByUser(false));
        assertTrue(PageTestSupport.onFx(() -> ffr.getBgpaint().checkIfPostBgpaintCommandsContainsMethod("regex")));
        assertTrue(s_support.waitForRoundTrip(sent, "ffr=").contains("ffr=12345"));
    }

    @Test
    void spinnerKeepsTypedAndSteppedValuesWithinItsBounds()
    {
        CC_Spinner sp = (CC_Spinner) control("sp");
        // 10 is the maximum and is accepted; 11 is refused and the value stays 10.
        assertTrue(PageTestSupport.onFx(() -> enter(sp, "10")));
        assertFalse(PageTestSupport.onFx(() -> enter(sp, "11")));
        assertEquals("10", PageTestSupport.onFx(() -> sp.getValue()));
        // A step up at the maximum stays at 10, and a step down subtracts the increment 2.5.
        PageTestSupport.onFx(() -> sp.reactOnIcon(sp.m_iconUp));
        assertEquals("10", PageTestSupport.onFx(() -> sp.getValue()));
        PageTestSupport.onFx(() -> sp.reactOnIcon(sp.m_iconDown));
        assertEquals("7.5", PageTestSupport.onFx(() -> sp.getValue()));
        // A value below the minimum is refused when typed; a step down from 1 stops at 0 instead
        // of -1.5.
        assertFalse(PageTestSupport.onFx(() -> enter(sp, "-1")));
        PageTestSupport.onFx(() -> sp.setValue("1"));
        PageTestSupport.onFx(() -> sp.reactOnIcon(sp.m_iconDown));
        assertEquals("0", PageTestSupport.onFx(() -> sp.getValue()));
    }

    //------------------------------------------------------------------------
    // touch field and smart text
    //------------------------------------------------------------------------

    @Test
    void touchKeysShiftDeleteAndSwitchTheLayout()
    {
        CC_TouchFieldGeneric tf = (CC_TouchFieldGeneric) control("tf");
        // Emptied first so that the expected text holds only these keys.
        PageTestSupport.onFx(() -> tf.setValue(""));
        // Shift makes the next letter a capital A; Del removes the character before the caret, so
        // b goes and c follows, giving Ac.
        touch(tf, "Shift", "A", "b", "Del", "c");
        assertEquals("Ac", PageTestSupport.onFx(() -> tf.getValue()));
        // With the caret after A, d is inserted there and Del removes it again.
        PageTestSupport.onFx(() -> tf.m_textField().setCaretPosition(1));
        touch(tf, "d", "Del");
        assertEquals("Ac", PageTestSupport.onFx(() -> tf.getValue()));
        // The 123 key switches to a layout without a q key, so key() finds none; abc switches
        // back, and Clear empties the text before q.
        touch(tf, "123");
        assertNull(PageTestSupport.onFx(() -> key(tf, "q")));
        touch(tf, "7", "abc", "Clear", "q");
        assertEquals("q", PageTestSupport.onFx(() -> tf.getValue()));
    }

    @Test
    void smartTextIsReadBackFromTheEditorHtml()
    {
        // Runs of spaces collapse to one, &nbsp; stays a no-break space and the trailing newline
        // is dropped, giving seven characters.
        SmartText st = SmartText.createSmartTextByHTML("<html><body>a  <cc_10>bc</cc_10><selectionBegin/>d&nbsp;e<selectionEnd/>\n</body></html>");
        assertEquals("a bcd\u00a0e", st.getText());
        // The cc_10 tag becomes the range 2 to 4 with code 10, and the XML shows that range as
        // bold.
        assertEquals("a bcd\u00a0e;2;4;10", st.toSmartTextCSV());
        assertEquals("a <b>bc</b>d\u00a0e", st.toSmartTextXML());
        // The selection markers give 4 and 7, the offsets of d and of the end of the seven
        // characters.
        assertEquals(4, st.getHtmlSelectionStart());
        assertEquals(7, st.getHtmlSelectionEnd());
        assertEquals("<html>x<span class=\"cc_12\"/>yz</span></html>", SmartText.createSmartTextByCSV("xyz;1;3;12").toHTMLString());
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    static CC_Control control(String id)
    {
        // Looks the element up by its id on the open page and returns its control.
        return s_support.element(id).getComponent();
    }

    static CC_Field field(String id)
    {
        return (CC_Field) control(id);
    }

    /**
     * Sets the text as the user's input (the field's text listener reacts as on typing) and
     * returns the text then shown.
     */
    static String typed(String id, String text)
    {
        // The node is fetched off the FX thread, but the text is set and read on it, so the
        // listeners that apply mask, case and length run before the text is read back.
        TextInputControl node = field(id).getNode();
        return PageTestSupport.onFx(() -> {
            node.setText(text);
            return node.getText();
        });
    }

    /**
     * The formatted field of the page, set to the format in English (US), time zone UTC, empty.
     */
    static CC_FormattedField formatted(String format, String formatmask, String dateformatrule)
    {
        // The page has one formatted field, so every call configures and returns this same
        // control.
        CC_FormattedField ff = (CC_FormattedField) control("ff");
        PageTestSupport.onFx(() -> {
            // en_US and UTC fix the separators and the time zone on which the expected texts and
            // millisecond values rest.
            ff.setFormat(format, formatmask, "UTC", "en", "US");
            ff.setDateformatrule(dateformatrule);
            // Clearing the exact time and the value keeps a setting from an earlier test out of
            // this one.
            ff.setExacttimehhmmssmmm(null);
            ff.setValue(null);
        });
        return ff;
    }

    /**
     * Types the text and takes it over as on Enter; true if it was accepted.
     */
    static boolean enter(CC_FormattedField ff, String text)
    {
        // Must run on the FX thread, as every caller ensures through onFx.
        ff.getNode().setText(text);
        return ff.processCurrentInput();
    }

    static String entered(CC_FormattedField ff, String text)
    {
        return PageTestSupport.onFx(() -> {
            // Fails the test at once if the text was refused, then returns the text as formatted.
            assertTrue(enter(ff, text), text);
            return ff.getText();
        });
    }

    /**
     * Runs the step that opens a modal dialog, closes the dialog and waits for the step to end.
     */
    static void answerDialog(Runnable step)
    {
        // The latch shows when the step has returned, which happens only after its dialog is
        // closed.
        CountDownLatch done = new CountDownLatch(1);
        // runLater, unlike onFx, does not wait for the step, so this thread can go on to find and
        // close the dialog in which the step is waiting.
        Platform.runLater(() -> {
            step.run();
            done.countDown();
        });
        // Waits until a modal dialog is showing, then closes it on the FX thread.
        PageTestSupport.waitUntil("dialog shown", () -> dialog() != null);
        PageTestSupport.onFx(() -> dialog().close());
        try
        {
            // Fails if the step has not ended within WAIT_MS.
            assertTrue(done.await(PageTestSupport.WAIT_MS, TimeUnit.MILLISECONDS));
        }
        catch (InterruptedException e)
        {
            // An interrupt is turned into a test failure so that the method needs no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    static Stage dialog()
    {
        // Returns the first showing stage whose modality is not NONE, or null; windows without
        // modality, such as the page itself, are skipped.
        for (Window w : Window.getWindows())
            if (w instanceof Stage && w.isShowing() && ((Stage) w).getModality() != Modality.NONE)
                return (Stage) w;
        return null;
    }

    /**
     * The key (button) with the text within the node, or null.
     */
    public static Node key(Node node, String keyText)
    {
        // Depth-first search: the node itself if it is a CC_Button with exactly this text,
        // otherwise the first match among its children in order. keyText must not be null.
        if (node instanceof CC_Button && keyText.equals(((CC_Button) node).getText()))
            return node;
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable())
            {
                Node key = key(child, keyText);
                if (key != null)
                    return key;
            }
        return null;
    }

    /**
     * Presses the keys of the touch field one after the other.
     */
    static void touch(CC_TouchFieldGeneric tf, String... keyTexts)
    {
        // Each press is fired on the FX thread in its own onFx call, so it is handled before the
        // next one; a primary-button mouse press is all the key needs. A key text missing from the
        // current layout makes key() return null.
        for (String keyText : keyTexts)
            PageTestSupport.onFx(() -> Event.fireEvent(key(tf, keyText), new MouseEvent(MouseEvent.MOUSE_PRESSED, 1, 1, 1, 1,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
    }
}
