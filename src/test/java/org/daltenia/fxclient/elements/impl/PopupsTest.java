/*
 * Opens pages holding popups through PageTestSupport and finds each popup as a showing CCPopup
 * among JavaFX's windows whose scene contains a Labeled whose text starts with a given string. To
 * change what the server answers, a test rewrites the page file with writePage and then triggers a
 * round trip by a click, usually on b1 through roundTrip. A user close (title bar, Escape, mouse
 * exit or click outside) only posts mp.action=close(normal); the popup stays until an answer page
 * lacks it. MODAL and NO_POPUP are derived from PAGE by string replacement.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Popup windows, the button popup, the blocker and the dialogs the code opens, with pages from the
 * stand-in server.
 */
public class PopupsTest
{
    /**
     * Ids the tests use: b1 for round trips, bp with bpl for the button popup, lab as a click
     * target outside, mp with mpl and mpb; left and top are checked relative to the owner window.
     */
    static final String PAGE = "<page id='page'><row id='r1'><button id='b1' text='Hello'/>"
            + "<buttonpopup id='bp' text='Popup'><pane id='bpc'><row id='bpr'><label id='bpl' text='in popup'/></row></pane></buttonpopup>"
            + "<label id='lab' text='outside' width='100'/></row>"
            + "<modelesspopup id='mp' title='Modeless' width='300' height='150' left='100' top='120'>"
            + "<row id='mpr'><label id='mpl' text='content'/><button id='mpb' text='Inner'/></row></modelesspopup></page>";

    /**
     * Replaces both the opening and the closing tag name.
     */
    static final String MODAL = PAGE.replace("modelesspopup", "modalpopup");

    /**
     * The greedy .* spans from the popup's opening tag to the last closing tag on this single-line
     * string, removing the whole popup.
     */
    static final String NO_POPUP = PAGE.replaceAll("<modelesspopup.*</modelesspopup>", "");

    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @BeforeEach
    void start() throws Exception
    {
        // Created for every test, so close never sees null.
        m_support = new PageTestSupport(m_root);
    }

    @AfterEach
    void close()
    {
        m_support.close();
    }

    void open(String xml) throws Exception
    {
        m_support.writePage("popups", xml);
        m_support.open("popups");
        // a click at once may reach the new window before it is on the screen
        PageTestSupport.sleep(500);
    }

    /**
     * The shown popup window that holds a control with the text (null if there is none).
     */
    static CCPopup popupWith(String text)
    {
        // Windows and the scene graph are read on the FX thread; from another thread the call hops
        // there and returns the result.
        if (!Platform.isFxApplicationThread())
            return PageTestSupport.onFx(() -> popupWith(text));
        for (Window w : Window.getWindows())
            if (w instanceof CCPopup && w.isShowing() && labeled(w, text).isPresent())
                return (CCPopup) w;
        return null;
    }

    static Optional<Labeled> labeled(Window w, String text)
    {
        // Prefix match, so "Error when starting program" finds a longer message; the first match
        // in depth-first order wins.
        return labeled(w.getScene().getRoot()).filter(n -> n.getText() != null && n.getText().startsWith(text)).findFirst();
    }

    static Stream<Labeled> labeled(Node node)
    {
        // Depth-first: the node comes before its children, and a node that is not a Parent ends
        // the recursion.
        Stream<Labeled> own = node instanceof Labeled ? Stream.of((Labeled) node) : Stream.empty();
        if (!(node instanceof Parent))
            return own;
        return Stream.concat(own, ((Parent) node).getChildrenUnmodifiable().stream().flatMap(PopupsTest::labeled));
    }

    static CCPopup waitForPopupWith(String text)
    {
        PageTestSupport.waitUntil("popup with " + text, () -> popupWith(text) != null);
        // As in open, the extra pause lets the window reach the screen before it is clicked.
        PageTestSupport.sleep(300);
        return popupWith(text);
    }

    static void clickIn(Window w, String text)
    {
        // get() throws NoSuchElementException when the window holds no such text.
        PageTestSupport.click(PageTestSupport.onFx(() -> labeled(w, text).get()));
    }

    void roundTrip()
    {
        int before = m_support.getPosted().size();
        // Keeps this click from pairing with an earlier one as a double click.
        PageTestSupport.sleep(600);
        PageTestSupport.click(m_support.node("b1"));
        // Done once new pairs were posted and the page is no longer occupied, that is, the answer
        // has been applied.
        PageTestSupport.waitUntil("round trip", () -> m_support.getPosted().size() > before && !m_support.getPage().isOccupied());
    }

    static void requestClose(Stage stage)
    {
        // what the window manager sends when the user closes the window in its title bar
        PageTestSupport.onFx(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void modelessPopupOpensWithTheValuesOfThePageAndClosesOnUserCloseAndServerRemoval() throws Exception
    {
        open(PAGE);
        CCPopup popup = waitForPopupWith("content");
        Window owner = PageTestSupport.onFx(() -> m_support.node("b1").getScene().getWindow());
        assertEquals("Modeless", popup.getTitle());
        assertEquals(Modality.NONE, popup.getModality());
        // Polled, because the window's size and position settle after it opens; left 100 and top
        // 120 count from the owner's corner.
        PageTestSupport.waitUntil("size and position", () -> popup.getWidth() == 300 && popup.getHeight() == 150
                && popup.getX() == owner.getX() + 100 && popup.getY() == owner.getY() + 120);
        clickIn(popup, "Inner");
        m_support.waitForPosted("mpb.action=invoke(");

        // the user's close asks the server, which decides
        requestClose(popup);
        m_support.waitForPosted("mp.action=close(normal)");
        PageTestSupport.waitUntil("answer", () -> !m_support.getPage().isOccupied());
        // The answer still held the popup, so the close request alone does not close it.
        assertTrue(popup.isShowing());
        m_support.writePage("popups", NO_POPUP);
        roundTrip();
        PageTestSupport.waitUntil("popup closed", () -> !popup.isShowing());
    }

    @Test
    void modalPopupBlocksItsOwnerAndClosesOnUserCloseAndServerRemoval() throws Exception
    {
        open(MODAL);
        CCPopup popup = waitForPopupWith("content");
        assertEquals(Modality.WINDOW_MODAL, popup.getModality());
        // The modal popup blocks b1's window, so this click must post nothing, as the assertion
        // below checks.
        PageTestSupport.click(m_support.node("b1"));
        requestClose(popup);
        m_support.waitForPosted("mp.action=close(normal)");
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("b1.")), m_support.getPosted().toString());
        PageTestSupport.waitUntil("answer", () -> !m_support.getPage().isOccupied());
        m_support.writePage("popups", NO_POPUP);
        PageTestSupport.sleep(600);
        // With b1 blocked, the round trip is made by clicking inside the popup; the answer no
        // longer holds it.
        clickIn(popup, "Inner");
        PageTestSupport.waitUntil("popup closed", () -> !popup.isShowing());
    }

    @Test
    void buttonPopupOpensItsContentBelowTheButton() throws Exception
    {
        open(NO_POPUP);
        // The popup content is not in any scene until the button is clicked.
        assertNull(PageTestSupport.onFx(() -> m_support.node("bpl").getScene()));
        PageTestSupport.click(m_support.node("bp"));
        CCPopup popup = waitForPopupWith("in popup");
        Node button = m_support.node("bp");
        // The popup's top is at or below the button's bottom edge on screen, with 1 pixel of
        // tolerance for rounding.
        assertTrue(PageTestSupport.onFx(() -> popup.getY() >= button.localToScreen(button.getBoundsInLocal()).getMaxY() - 1));
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("bp.")), m_support.getPosted().toString());
    }

    @Test
    void blockerBlocksInputWhileBlocked() throws Exception
    {
        // the timer makes the round trips that a server would push
        String blocked = NO_POPUP.replace("<label id='lab'", "<blocker id='blk' blocked='true'/><timer id='tm' duration='400'/><label id='lab'");
        open(blocked);
        // The first timer post shows the page is live while the blocker is on.
        m_support.waitForPosted("tm.action=invoke()");
        PageTestSupport.click(m_support.node("b1"));
        // Timer round trips run during this second, yet the blocked click must still post nothing.
        PageTestSupport.sleep(1000);
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("b1.")), m_support.getPosted().toString());
        // the server's next answer unblocks; it also ends the timer, which would go on calling
        m_support.writePage("popups", blocked.replace("blocked='true'", "blocked='false'").replace("<timer id='tm' duration='400'/>", ""));
        // Waits until the timer is gone and the answer is applied, so the next click meets the
        // unblocked page.
        PageTestSupport.waitUntil("timer removed", () -> m_support.getPage().getPageRoot().findPageElementById("tm") == null && !m_support.getPage().isOccupied());
        PageTestSupport.click(m_support.node("b1"));
        m_support.waitForPosted("b1.action=invoke(");
    }

    @Test
    void yesNoAndOkDialogsAnswerAsTheUserClicks() throws Exception
    {
        // the start process element asks before it starts a program and reports its failure
        String page = NO_POPUP.replace("<label id='lab'", "<startprocess id='sp' commandline='/nonexistent/prog' trigger='1'/><label id='lab'");
        open(page);
        // The button texts come from ClientLiterals, so the lookups match the client's own labels.
        CCPopup question = waitForPopupWith(ClientLiterals.getLit("optionpane_no"));
        clickIn(question, ClientLiterals.getLit("optionpane_no"));
        PageTestSupport.waitUntil("question closed", () -> !question.isShowing());
        PageTestSupport.sleep(1000);
        // After No, no OK dialog appears within a second, so no start was attempted and no failure
        // reported.
        assertNull(popupWith(ClientLiterals.getLit("optionpane_ok")));

        // A new trigger value fires the element again on the next answer.
        m_support.writePage("popups", page.replace("trigger='1'", "trigger='2'"));
        roundTrip();
        CCPopup question2 = waitForPopupWith(ClientLiterals.getLit("optionpane_yes"));
        clickIn(question2, ClientLiterals.getLit("optionpane_yes"));
        CCPopup error = waitForPopupWith(ClientLiterals.getLit("optionpane_ok"));
        assertFalse(question2.isShowing());
        assertTrue(PageTestSupport.onFx(() -> labeled(error, "Error when starting program").get().getText().contains("Command line: /nonexistent/prog")));
        clickIn(error, ClientLiterals.getLit("optionpane_ok"));
        PageTestSupport.waitUntil("error closed", () -> !error.isShowing());
    }

    //------------------------------------------------------------------------
    // rules and branches
    //------------------------------------------------------------------------

    @Test
    void popupClosesWhenTheMouseLeavesIt() throws Exception
    {
        open(PAGE.replace("title='Modeless'", "title='Modeless' closeonmouseexit='true'"));
        CCPopup popup = waitForPopupWith("content");
        // The click puts the mouse inside the popup before it leaves.
        clickIn(popup, "content");
        // Moves the pointer 30 pixels above and left of the popup's corner, outside it.
        PageTestSupport.onFx(() -> new javafx.scene.robot.Robot().mouseMove(popup.getX() - 30, popup.getY() - 30));
        m_support.waitForPosted("mp.action=close(normal)");
    }

    @Test
    void popupsCloseOnEscapeAndOnClickOutside() throws Exception
    {
        open(PAGE.replace("title='Modeless'", "title='Modeless' closeonclickoutside='true'"));
        CCPopup popup = waitForPopupWith("content");
        // escape in the popup is the user's close
        clickIn(popup, "content");
        PageTestSupport.press(KeyCode.ESCAPE);
        m_support.waitForPosted("mp.action=close(normal)");
        PageTestSupport.waitUntil("answer", () -> !m_support.getPage().isOccupied());
        // a click outside into the page is one as well
        int before = m_support.getPosted().size();
        PageTestSupport.sleep(600);
        PageTestSupport.click(m_support.node("lab"));
        PageTestSupport.waitUntil("close sent again", () -> m_support.getPosted().subList(before, m_support.getPosted().size()).contains("mp.action=close(normal)"));
        PageTestSupport.waitUntil("answer", () -> !m_support.getPage().isOccupied());

        // the button popup closes on a click outside, without a server call of its own
        m_support.writePage("popups", NO_POPUP);
        roundTrip();
        PageTestSupport.waitUntil("modeless popup gone", () -> !popup.isShowing());
        PageTestSupport.sleep(600);
        PageTestSupport.click(m_support.node("bp"));
        CCPopup content = waitForPopupWith("in popup");
        // A click on the page outside; the popup must close without any bp pair being posted.
        PageTestSupport.click(m_support.node("lab"));
        PageTestSupport.waitUntil("button popup closed", () -> !content.isShowing());
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("bp.")), m_support.getPosted().toString());
    }
}
