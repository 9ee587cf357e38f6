/*
 * Drives a shown page window through PageTestSupport and checks the round trip: typed text and
 * clicks reach the posted pairs, and answers are merged into the shown page by element id. The
 * merge cases cover removal, insertion in place, reordering, natts clearing and the nochange
 * marker, both as attribute and as child element. Further tests cover a button hotkey, the key
 * that copies the page XML to the clipboard, the error screen for a missing page file, and keys
 * typed while the page is blocked. Each test writes the answer it expects into the page file
 * before clicking. The helpers look nodes up by id anew on each call and wait for window focus
 * before clicking.
 */
package org.daltenia.fxclient.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PageRoundTripTest
{
    /**
     * Row shared by most tests; the hotkey test depends on b1's ctrl-e and the merge tests on the
     * ids l1, f1 and b1.
     */
    static final String ROW1 = "<row id='r1'><label id='l1' text='Name'/><field id='f1' text='abc' width='150'/>"
            + "<button id='b1' text='OK' hotkey='ctrl-e'/></row>";

    static final String DEMO = "<page id='page'>" + ROW1 + "</page>";

    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @AfterEach
    void close()
    {
        if (m_support != null)
            m_support.close();
    }

    /**
     * Creates a new support per test; every helper below uses m_support, so this must run first.
     */
    void open(String xml) throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("demo", xml);
        // the pointer left over the button of the last test's window would act on the new one
        PageTestSupport.onFx(() -> new Robot().mouseMove(0, 0));
        m_support.open("demo");
    }

    /**
     * The control of the element with the id, or null (FX thread).
     */
    Node node(String id)
    {
        // Searches the page root on each call, so it sees the page as merged by now; a null result
        // is how the tests detect removed elements.
        PageElement pe = m_support.getPage().getPageRoot().findPageElementById(id);
        return pe == null ? null : ((CC_ControlHoldingInnerControl<?>) pe.getComponent()).getNode();
    }

    /**
     * The text of the element with the id (FX thread).
     */
    String text(String id)
    {
        Node n = node(id);
        // Any node that is not Labeled is cast to TextInputControl, so this suits only labels,
        // buttons and fields.
        return n instanceof Labeled ? ((Labeled) n).getText() : ((TextInputControl) n).getText();
    }

    void click(String id)
    {
        // a window just shown takes clicks once it has the focus and the page is not blocked
        PageTestSupport.waitUntil("input taken", () -> node(id).getScene().getWindow().isFocused() && !GlobalEventHandler.isBlocked());
        // The node is fetched on the FX thread and then clicked.
        PageTestSupport.click(PageTestSupport.onFx(() -> node(id)));
    }

    /**
     * Clicks into the field and selects its text.
     */
    void focus(String id)
    {
        click(id);
        PageTestSupport.waitUntil(id + " focused", () -> node(id).isFocused());
        // Selecting all makes the next typing replace the field's text "abc".
        PageTestSupport.onFx(() -> ((TextInputControl) node(id)).selectAll());
    }

    @Test
    void typedTextAndButtonClickReachTheServer() throws Exception
    {
        open(DEMO);
        focus("f1");
        PageTestSupport.type("xyz");
        click("b1");
        m_support.waitForPosted("b1.action=invoke(");
        m_support.waitForPosted("f1=xyz");
        // The page file still says abc, so xyz in the answer shows the posted value was put back
        // on f1.
        PageTestSupport.waitUntil("answer merged", () -> "xyz".equals(text("f1")));
    }

    @Test
    void laterAnswerIsMergedById() throws Exception
    {
        open("<page id='page'>" + ROW1 + "<row id='r2'><label id='l2' text='Two'/><field id='f2' text='x' width='100'/></row>"
                + "<row id='r3'><label id='l3' text='Three'/></row><row id='r4'><label id='l4' text='Four'/></row></page>");
        // References kept from before the click let the test check below that the removed nodes
        // left the scene, not just the id lookup.
        Node f1 = PageTestSupport.onFx(() -> node("f1"));
        Node l4 = PageTestSupport.onFx(() -> node("l4"));
        // Answer: new l0 before l1, f1 and row r4 dropped, l2 without text, f2 with natts='text',
        // and r3 marked nochange with a different label text.
        m_support.writePage("demo", "<page id='page'><row id='r1'><label id='l0' text='New'/><label id='l1' text='Changed'/>"
                + "<button id='b1' text='OK'/></row><row id='r2'><label id='l2'/><field id='f2' natts='text' width='100'/></row>"
                + "<row id='r3' nochange='true'><label id='l3' text='Ignored'/></row></page>");
        click("b1");
        // new elements appear in the place the answer gives them
        PageTestSupport.waitUntil("answer merged and laid out", () -> "Changed".equals(text("l1")) && node("l0") != null
                && node("l0").localToScene(0, 0).getX() < node("l1").localToScene(0, 0).getX());
        PageTestSupport.onFx(() -> {
            // removed elements go
            assertNull(node("f1"));
            assertNull(f1.getScene());
            assertNull(node("l4"));
            assertNull(l4.getScene());
            // attributes left out stay, natts clears them, nochange keeps the children
            assertEquals("Two", text("l2"));
            // Objects.toString maps a null text to "", so a cleared field passes whether its text
            // is null or empty.
            assertEquals("", Objects.toString(text("f2"), ""));
            // "Three", not "Ignored", because r3 carries nochange='true'.
            assertEquals("Three", text("l3"));
        });
    }

    @Test
    void noChangeMarkerKeepsTheUnlistedChildrenAndMergesTheRest() throws Exception
    {
        open("<page id='page'>" + ROW1 + "<row id='r5'><label id='l5' text='Five'/><label id='l5b' text='Kept'/></row></page>");
        // Answer: r5 gets a background, a new l5n before l5 and a changed l5, but omits l5b behind
        // a nochange element; r8 is a new row with nochange.
        m_support.writePage("demo", "<page id='page'>" + ROW1 + "<row id='r5' background='#ff8080'><label id='l5n' text='New'/>"
                + "<label id='l5' text='Changed'/><nochange/></row>"
                + "<row id='r8' background='#8080ff'><label id='l8' text='Eight'/><nochange/></row></page>");
        click("b1");
        PageTestSupport.waitUntil("answer merged and laid out", () -> node("l5n") != null && node("l8") != null
                && node("l8").getScene() != null && node("l5n").localToScene(0, 0).getX() < node("l5").localToScene(0, 0).getX());
        PageTestSupport.onFx(() -> {
            assertEquals("Changed", text("l5"));
            assertEquals("Kept", text("l5b"));
            // The unlisted l5b keeps its place after l5.
            assertTrue(node("l5").localToScene(0, 0).getX() < node("l5b").localToScene(0, 0).getX());
            assertEquals("Eight", text("l8"));
            Region r5 = (Region) m_support.element("r5").getComponent();
            assertEquals(Color.web("#ff8080"), r5.getBackground().getFills().get(0).getFill());
        });
    }

    @Test
    void answerThatOnlyReordersTheChildrenMovesThem() throws Exception
    {
        open(DEMO);
        m_support.writePage("demo", "<page id='page'><row id='r1'><button id='b1' text='OK'/><label id='l1' text='Name'/>"
                + "<field id='f1' text='abc' width='150'/></row></page>");
        click("b1");
        // Only the order of r1's children changed, yet b1 must move ahead of l1.
        PageTestSupport.waitUntil("reordered", () -> node("b1").localToScene(0, 0).getX() < node("l1").localToScene(0, 0).getX());
        // a nochange answer that lists a later child only leaves it in its place
        m_support.writePage("demo", "<page id='page'><row id='r1'><field id='f1' text='def' width='150'/><nochange/></row></page>");
        click("b1");
        PageTestSupport.waitUntil("answer merged", () -> "def".equals(text("f1")));
        // Waiting for idle lets any late move of f1 happen before the position check.
        m_support.waitForIdle();
        PageTestSupport.onFx(() -> assertTrue(node("l1").localToScene(0, 0).getX() < node("f1").localToScene(0, 0).getX()));
    }

    @Test
    void buttonHotkeyFiresAndDumpKeyCopiesPageXml() throws Exception
    {
        open(DEMO);
        click("f1");
        // The hotkey is pressed while the field, not the button, has the focus.
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.E);
        m_support.waitForPosted("b1.action=invoke(");
        PageTestSupport.onFx(() -> {
            // The clipboard is emptied first so a copy left from earlier can't satisfy the wait.
            ClipboardContent cc = new ClipboardContent();
            cc.putString("");
            Clipboard.getSystemClipboard().setContent(cc);
        });
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.ALT, KeyCode.SHIFT, KeyCode.D);
        PageTestSupport.waitUntil("page xml on the clipboard",
                () -> Clipboard.getSystemClipboard().getString().contains("<button hotkey=\"ctrl-e\" id=\"b1\" text=\"OK\">"));
    }

    @Test
    void errorScreenForMissingPageReloadsOnceThePageIsBack() throws Exception
    {
        open(DEMO);
        // Without the file the click's answer fails and the client shows its error screen with a
        // reload button.
        Files.delete(m_root.resolve("demo.xml"));
        click("b1");
        PageTestSupport.waitUntil("error screen", () -> node("ccerrorscreen_reload") != null);
        assertTrue(PageTestSupport.onFx(() -> text("ccerrorscreen_stacktrace")).contains("not available on server side"));
        // The page file is restored before reload, so the reload brings the page back.
        m_support.writePage("demo", DEMO);
        click("ccerrorscreen_reload");
        PageTestSupport.waitUntil("page back", () -> node("f1") != null);
    }

    @Test
    void keysTypedWhileBlockedArePassedOnAfterTheAnswer() throws Exception
    {
        open(DEMO);
        focus("f1");
        Page page = m_support.getPage();
        // Blocking the glass panes makes the page hold input as it does while awaiting an answer.
        PageTestSupport.onFx(() -> page.blockBlockingGlassPanes(true));
        PageTestSupport.type("q");
        PageTestSupport.waitUntil("key kept", () -> EventBlocker.getInstance().m_queuedEvents.stream()
                .anyMatch(e -> e.getEventType() == KeyEvent.KEY_TYPED && "q".equals(((KeyEvent) e).getCharacter())));
        PageTestSupport.onFx(() -> {
            // The typed q was queued, not delivered, so the field still reads abc.
            assertEquals("abc", text("f1"));
            // as after the answer
            page.blockBlockingGlassPanes(false);
            // The queued KEY_TYPED reaches the field, replacing the selected "abc" with "q".
            EventBlocker.getInstance().consumeQueuedEvents();
            assertEquals("q", text("f1"));
        });
    }
}
