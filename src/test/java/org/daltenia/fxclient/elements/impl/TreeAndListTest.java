/*
 * Tests for tree nodes, a plain list and a pick list, each driven through a page written to a
 * temporary folder and opened by PageTestSupport. Each test calls open(..) first, which creates
 * the shared m_s, and close() disposes of it afterwards. A test clicks or presses keys, then
 * checks the pairs the client posted and the state shown after the answer. Before the action that
 * triggers a round trip, a test rewrites page "p", so the answer carries the server's changed
 * values and the test can see them applied.
 */
package org.daltenia.fxclient.elements.impl;

import static org.daltenia.fxclient.elements.PageTestSupport.click;
import static org.daltenia.fxclient.elements.PageTestSupport.clickWith;
import static org.daltenia.fxclient.elements.PageTestSupport.onFx;
import static org.daltenia.fxclient.elements.PageTestSupport.press;
import static org.daltenia.fxclient.elements.PageTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_ListView;
import org.daltenia.fxclient.cccontrols.impl.CC_SingleTreeNode;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tree nodes, lists and pick lists on pages of the stand-in server: a node opens and closes with
 * toggle(..), a list and a pick list send the chosen ids, and the server's changes show after the
 * next round trip.
 */
public class TreeAndListTest
{
    /**
     * The three %s slots take, in order, extra attributes for tree node t0, extra attributes for
     * list l, and the listselection value of pick list p. Node t1 always has level 2 and status 2.
     */
    static final String PAGE = "<page id='page'>"
            + "<row id='r0'><treenode id='t0' text='Root' level='0' %s width='200' height='20'/></row>"
            + "<row id='r1'><treenode id='t1' text='Child' level='2' status='2' width='200' height='20'/></row>"
            + "<row id='r2'><list id='l' %s width='150' height='80'/></row>"
            + "<row id='r3'><picklist id='p' listvalues='x;Xylo;y;Yak;z;Zebra' listselection='%s' width='300' height='90'/></row>"
            + "<row id='r4'><button id='b' text='Send'/></row></page>";

    /**
     * Entries pair an id with its text, so a, b and c are what gets posted and Apple, Banana and
     * Cherry are what is shown. The trailing space keeps the next attribute separate when a test
     * appends one.
     */
    static final String LIST = "listvalues='a;Apple;b;Banana;c;Cherry' ";

    @TempDir
    Path m_root;

    /**
     * Stays null until open(..) runs, which is why close() checks it.
     */
    PageTestSupport m_s;

    @AfterEach
    void close()
    {
        if (m_s != null)
            m_s.close();
    }

    void open(String tree, String list, String pick) throws Exception
    {
        m_s = new PageTestSupport(m_root);
        m_s.writePage("p", String.format(PAGE, tree, list, pick));
        m_s.open("p");
        // Button b sits in the last row, so a nonzero width means the page has been laid out and
        // clicks will land.
        waitUntil("laid out", () -> cell("b").getWidth() > 0);
    }

    /**
     * The control of the element with the id; callable on the FX thread.
     */
    CC_Control cell(String id)
    {
        return m_s.getPage().getPageRoot().findPageElementById(id).getComponent();
    }

    CC_SingleTreeNode node(String id)
    {
        return (CC_SingleTreeNode) cell(id);
    }

    CC_ListView list(String id, int index)
    {
        // For the pick list, the tests use child 0 as the list of items still offered and 1 as the
        // list of chosen items. Child 2 moves the selected items to the chosen list and child 3
        // moves them back. The index is ignored for "l".
        return (CC_ListView) (id.equals("l") ? cell("l") : cell("p").getCCChildren().get(index));
    }

    /**
     * The cell of the list showing the text.
     */
    Node item(CC_ListView list, String text)
    {
        // lookupAll also returns recycled cells, hence the isVisible filter. get() throws if no
        // visible cell shows the text yet, which is why tests call settle() before clicking after
        // an answer.
        return onFx(() -> list.getNode().lookupAll(".list-cell").stream().filter(n -> n.isVisible() && text.equals(((ListCell<?>) n).getText())).findFirst().get());
    }

    //------------------------------------------------------------------------
    // jobs
    //------------------------------------------------------------------------

    @Test
    void treeNodeOpensAndClosesWithToggle() throws Exception
    {
        open("status='0'", "", "");
        assertEquals(TREENODEElement.s_treeOpened, onFx(() -> node("t0").getIconstatus().getNode().getImage()));
        // The page now says status 1, so the answer to the toggle shows the node closed.
        m_s.writePage("p", String.format(PAGE, "status='1'", "", ""));
        click(node("t0").getIconstatus());
        assertEquals("t0.action=toggle(toggle)", m_s.waitForPosted("t0.action="));
        waitUntil("node closed", () -> node("t0").getIconstatus().getNode().getImage() == TREENODEElement.s_treeClosed);
    }

    @Test
    void listSendsTheChosenIdsAndInvokesOnDoubleClick() throws Exception
    {
        // listselection 'b' is shown as index 1, the position of Banana. Clicking Apple and then
        // Ctrl-clicking Cherry selects ids a and c.
        open("", LIST + "listselection='b' multiselect='true'", "");
        assertEquals(Arrays.asList(1), onFx(() -> list("l", 0).getListSelection()));
        click(item(list("l", 0), "Apple"));
        clickWith(KeyCode.CONTROL, item(list("l", 0), "Cherry"), 1);
        // The server's answer selects c, index 2, while the post still carries the client's a;c.
        m_s.writePage("p", String.format(PAGE, "", LIST + "listselection='c' multiselect='true'", ""));
        click(cell("b"));
        assertEquals("l=a;c", m_s.waitForPosted("l="));
        waitUntil("server's selection shown", () -> list("l", 0).getListSelection().equals(Arrays.asList(2)));
        // the list still lays out its cells again after the answer; a click before that misses
        m_s.settle();
        click(item(list("l", 0), "Banana"), MouseButton.PRIMARY, 2);
        assertEquals("l.action2=invoke()", m_s.waitForPosted("l.action2="));
        // The first click of the double click selects only Banana, so "l=b" is posted just before
        // the invoke.
        assertEquals("l=b", m_s.getPosted().get(m_s.getPosted().size() - 2));
    }

    @Test
    void pickListSendsTheChosenIds() throws Exception
    {
        // With y chosen, Yak is on the chosen side and the offered side keeps Xylo and Zebra in
        // listvalues order.
        open("", "", "y");
        assertEquals(Arrays.asList("Xylo", "Zebra"), onFx(() -> list("p", 0).getNode().getItems()));
        click(item(list("p", 0), "Zebra"));
        click(cell("p").getCCChildren().get(2));
        assertEquals(Arrays.asList("Yak", "Zebra"), onFx(() -> list("p", 1).getNode().getItems()));
        m_s.writePage("p", String.format(PAGE, "", "", "x"));
        click(cell("b"));
        assertEquals("p=y;z", m_s.waitForPosted("p="));
        waitUntil("server's selection shown", () -> list("p", 1).getNode().getItems().equals(Arrays.asList("Xylo")));
        m_s.settle();
        // Double-clicking a chosen item moves it back without pressing Send.
        click(item(list("p", 1), "Xylo"), MouseButton.PRIMARY, 2);
        waitUntil("moved back", () -> list("p", 1).getNode().getItems().isEmpty());
    }

    //------------------------------------------------------------------------
    // rules
    //------------------------------------------------------------------------

    @Test
    void treeNodeIndentsByLevelAndTogglesByKeysOnlyWithAStatus() throws Exception
    {
        open("", LIST, "");
        // Level 0 puts the icon at 5.0 and level 2 puts it at 45.0.
        assertEquals(Arrays.asList(5.0, 45.0), onFx(() -> Arrays.asList(node("t0").getIconstatus().getLayoutX(), node("t1").getIconstatus().getLayoutX())));
        // t0 has no status attribute here, so clicking its icon posts nothing; the check below
        // would fail otherwise. Clicking t1 gives it the focus for the keys.
        click(node("t0").getIconstatus());
        click(node("t1"));
        for (KeyCode key : new KeyCode[] { KeyCode.SPACE, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.MINUS })
        {
            // Taking the count before each press makes every key wait for its own round trip
            // before the next one is sent.
            int count = m_s.getPosted().size();
            press(key);
            m_s.waitForRoundTrip(count, "t1.action=");
        }
        // Only t1's four toggles may appear, one per key, named after the key.
        assertEquals("[t1.action=toggle(space), t1.action=toggle(left), t1.action=toggle(right), t1.action=toggle(minus)]",
                m_s.getPosted().stream().filter(p -> p.contains(".action=")).toList().toString());
    }

    @Test
    void listSelectsOneItemWithoutMultiselectAndKeepsTheSelectionOnNewValues() throws Exception
    {
        // These values use four fields per entry after a leading v1, and the unknown id zz in the
        // selection is ignored, leaving b at index 1. The pick argument closes the listselection
        // quote and adds multiselect='false' to the pick list.
        open("", "listvalues='v1;a;Apple;-;-;b;Banana;-;-;c;Cherry;-;-' listselection='zz;b'", "' multiselect='false");
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"), onFx(() -> list("l", 0).getNode().getItems()));
        assertEquals(Arrays.asList(1), onFx(() -> list("l", 0).getListSelection()));
        click(item(list("l", 0), "Apple"));
        // Without multiselect, the Ctrl-click replaces Apple with Cherry, so only c is posted.
        clickWith(KeyCode.CONTROL, item(list("l", 0), "Cherry"), 1);
        m_s.writePage("p", String.format(PAGE, "", "listvalues='c;Cherry;b;Banana' listselection='c'", ""));
        press(KeyCode.ENTER);
        List<String> pairs = m_s.waitForRoundTrip(0, "l.action2=invoke()");
        assertTrue(pairs.contains("l=c"), pairs.toString());
        // The new values put Cherry first, so the kept selection c is now index 0.
        assertEquals(Arrays.asList(Arrays.asList("Cherry", "Banana"), Arrays.asList(0)), onFx(() -> Arrays.asList(list("l", 0).getNode().getItems(), list("l", 0).getListSelection())));
        // so does each side of the pick list
        m_s.settle();
        click(item(list("p", 0), "Xylo"));
        clickWith(KeyCode.CONTROL, item(list("p", 0), "Zebra"), 1);
        // Single selection holds here too: only Zebra is moved to the empty chosen side.
        click(cell("p").getCCChildren().get(2));
        assertEquals(Arrays.asList("Zebra"), onFx(() -> list("p", 1).getNode().getItems()));
    }

    @Test
    void pickListMovesChosenItemsBothWaysAndSendsThemInListOrder() throws Exception
    {
        open("", LIST, "zz;y");
        assertEquals(Arrays.asList("Yak"), onFx(() -> list("p", 1).getNode().getItems()));
        Node add = cell("p").getCCChildren().get(2);
        // Nothing is selected yet, so this move changes nothing.
        click(add);
        click(item(list("p", 0), "Zebra"));
        click(add);
        click(item(list("p", 0), "Xylo"));
        click(add);
        click(item(list("p", 1), "Yak"));
        // Zebra and Xylo were added in that order and Yak is moved back, leaving only Yak on the
        // offered side.
        click(cell("p").getCCChildren().get(3));
        assertEquals(Arrays.asList("Yak"), onFx(() -> list("p", 0).getNode().getItems()));
        click(cell("b"));
        assertEquals(1, m_s.waitForRoundTrip(0, "b.action=").stream().filter(p -> p.startsWith("p=")).count());
        // The ids are posted in listvalues order, x before z, not in the order they were added.
        assertEquals("p=x;z", m_s.waitForPosted("p="));
    }
}
