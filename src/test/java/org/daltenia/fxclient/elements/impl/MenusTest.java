/*
 * Tests drive a JavaFX page built from the PAGE markup with real mouse clicks and key presses,
 * then check the pairs the client posts back. Before each test, open() writes the markup into a
 * fresh temporary directory and opens it; after each test, close() shuts it down. The helpers find
 * the JavaFX menu item behind an element id, click an entry once its popup window is showing, and
 * list the showing context menus. roundTrip() clicks the bm2 button and waits for the answer.
 * Tests that rewrite the markup call it so the client picks up the new page before they check
 * texts or items.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menu bar, button menus and popup menus of a page from the stand-in server.
 */
public class MenusTest
{
    /**
     * The tests rely on these ids and texts. Both the label and the field name popup menu pm. pm
     * holds two adjacent separators, one item with a hot key and one command with arguments. bm2
     * has a button part and a menu part that is loaded by round trip.
     */
    static final String PAGE = "<page id='page'><row id='r1'>"
            + "<menubar id='mb' width='200'><menu id='m1' text='File'><menuitem id='mi1' text='Open'/>"
            + "<menuseparator id='ms1'/><menu id='m1s' text='Recent'><menuitem id='mi2' text='One'/></menu></menu>"
            + "<menu id='m2' text='Edit'><menuitem id='mi3' text='Copy'/></menu></menubar>"
            + "<buttonmenu id='bm' text='Menu'><menuitem id='bi1' text='Alpha'/><menuitem id='bi2' text='Beta' enabled='false'/></buttonmenu>"
            + "<buttonmenu id='bm2' text='Split' width='120' buttonmenumode='buttonandmenu' menuloadroundtrip='true'>"
            + "<menuitem id='ci1' text='Gamma'/></buttonmenu>"
            + "<label id='lab' text='Right click me' popupmenu='pm'/><field id='fld' text='f' width='60' popupmenu='pm'/></row>"
            + "<popupmenu id='pm'><menuitem id='p1' text='Cmd one' command='cmd1' hotkey='ctrl-k'/>"
            + "<menuseparator id='ps1'/><menuseparator id='ps2'/><menuitem id='p2' text='Cmd two' command='cmd2(a,b)'/></popupmenu></page>";

    /**
     * JUnit supplies a new directory for each test, so pages written by one test never reach
     * another.
     */
    @TempDir
    Path m_root;

    /**
     * Created anew in open() for each test. It holds the open page and the list of pairs posted so
     * far.
     */
    PageTestSupport m_support;

    @BeforeEach
    void open() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("menus", PAGE);
        m_support.open("menus");
        // a click at once may reach the new window before it is on the screen
        PageTestSupport.sleep(500);
    }

    @AfterEach
    void close()
    {
        m_support.close();
    }

    /**
     * Separators and items return their own menu item. Any other id is cast to MENUElement and
     * returns its Menu, so an id of another element kind throws ClassCastException. Callers cast
     * the result to Menu to reach its children.
     */
    MenuItem item(String id)
    {
        Object pe = m_support.element(id);
        if (pe instanceof MENUSEPARATORElement)
            return ((MENUSEPARATORElement) pe).getMenuItem();
        return pe instanceof MENUITEMElement ? ((MENUITEMElement) pe).getMenuItem() : ((MENUElement) pe).m_menu;
    }

    /**
     * Clicks the entry of a shown menu as the user does, once it is on the screen.
     */
    static void clickItem(MenuItem item)
    {
        // The styleable node stays null until the popup has built its skin, so all three checks
        // must pass before the click can land on screen.
        PageTestSupport.waitUntil("item " + item.getText() + " shown", () -> item.getStyleableNode() != null && item.getStyleableNode().getScene() != null
                && item.getStyleableNode().getScene().getWindow().isShowing());
        PageTestSupport.sleep(200);
        PageTestSupport.click(PageTestSupport.onFx(() -> item.getStyleableNode()));
    }

    /**
     * The context menus on the screen.
     */
    static List<ContextMenu> shownMenus()
    {
        // Window.getWindows() is read on the FX thread. Counting the showing ContextMenus shows
        // whether a second popup, such as a control's built-in menu, opened as well.
        return PageTestSupport.onFx(() -> Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).map(w -> (ContextMenu) w)
                .collect(Collectors.toList()));
    }

    void roundTrip()
    {
        // The size is taken before the click, so the wait below only ends on a pair posted by this
        // round trip.
        int before = m_support.getPosted().size();
        PageTestSupport.sleep(600);
        PageTestSupport.click(m_support.node("bm2"), MouseButton.PRIMARY, 1);
        // The page is no longer occupied once the answer has been handled, so markup written
        // before the click has been applied.
        PageTestSupport.waitUntil("round trip", () -> m_support.getPosted().size() > before && !m_support.getPage().isOccupied());
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void menuBarOpensItsMenusAndAnItemSendsSelect()
    {
        MenuBar bar = (MenuBar) m_support.node("mb");
        assertEquals(List.of("File", "Edit"), PageTestSupport.onFx(() -> bar.getMenus().stream().map(Menu::getText).collect(Collectors.toList())));
        // Menu bar headers are found by the .menu style class and matched on their label text.
        // get() throws if no header reads "File".
        PageTestSupport.click(PageTestSupport.onFx(() -> bar.lookupAll(".menu").stream().filter(n -> "File".equals(((Labeled) n).getText())).findFirst().get()));
        clickItem(item("mi1"));
        m_support.waitForPosted("mi1.action=select()");
        // Opening the header and choosing an item posts only the item's select, with nothing for
        // the bar or the menu.
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("mb") || p.startsWith("m1")), m_support.getPosted().toString());
    }

    @Test
    void buttonMenuOpensItsMenuAndAnItemSendsSelect()
    {
        PageTestSupport.click(m_support.node("bm"));
        clickItem(item("bi1"));
        m_support.waitForPosted("bi1.action=select()");
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("bm.")), m_support.getPosted().toString());
    }

    @Test
    void popupMenuOpensOnRightClickAndSendsCommandToTheElementNamingIt()
    {
        PageTestSupport.click(m_support.node("lab"), MouseButton.SECONDARY, 1);
        clickItem(item("p1"));
        // position of the right click in percent and pixels of the label, no grid row
        String pair = m_support.waitForPosted("lab.action=cmd1(");
        // For example, lab.action=cmd1(eclntpopupmenu,12.5,40.0,25,8,-1) matches: two decimals,
        // two integers, then -1.
        assertTrue(pair.matches("lab\\.action=cmd1\\(eclntpopupmenu,[\\d.]+,[\\d.]+,\\d+,\\d+,-1\\)"), pair);
        m_support.waitForPosted("p1.action=select()");
    }

    @Test
    void valuesTheServerChangesShowAfterTheNextRoundTrip() throws Exception
    {
        // Renames File and Alpha and removes Copy, leaving Edit empty. The client shows none of
        // this until roundTrip().
        m_support.writePage("menus", PAGE.replace("text='File'", "text='File2'").replace("<menuitem id='mi3' text='Copy'/>", "")
                .replace("text='Alpha'", "text='Alpha2'"));
        roundTrip();
        // The new texts arrive asynchronously after the round trip, so this check waits. Once
        // File2 is seen, the other changes are checked directly.
        PageTestSupport.waitUntil("new texts", () -> "File2".equals(item("m1").getText()));
        assertEquals("Alpha2", item("bi1").getText());
        // the item the server removed has left its menu
        assertEquals(0, PageTestSupport.onFx(() -> ((Menu) item("m2")).getItems().size()));
    }

    //------------------------------------------------------------------------
    // rules and branches
    //------------------------------------------------------------------------

    @Test
    void subMenuSeparatorAndDisabledItem()
    {
        // the sub menu of a menu opens its items, a separator sits between
        MenuBar bar = (MenuBar) m_support.node("mb");
        // mi1 is at index 0 and ms1 at index 1, and the check compares identity, not equality.
        assertTrue(PageTestSupport.onFx(() -> ((Menu) item("m1")).getItems().get(1) == item("ms1")));
        PageTestSupport.click(PageTestSupport.onFx(() -> bar.lookupAll(".menu").stream().filter(n -> "File".equals(((Labeled) n).getText())).findFirst().get()));
        clickItem(item("m1s"));
        clickItem(item("mi2"));
        m_support.waitForPosted("mi2.action=select()");

        // a disabled item sends nothing
        PageTestSupport.sleep(600);
        PageTestSupport.click(m_support.node("bm"));
        MenuItem beta = item("bi2");
        // The disabled item is still shown, so its node can be clicked. The click must produce no
        // pair.
        PageTestSupport.waitUntil("beta shown", () -> beta.getStyleableNode() != null && beta.getStyleableNode().getScene().getWindow().isShowing());
        assertTrue(beta.isDisable());
        PageTestSupport.click(PageTestSupport.onFx(() -> beta.getStyleableNode()));
        // Escape closes the menu that the disabled click left open. The round trip then gives any
        // stray bi2 pair time to arrive before the check.
        PageTestSupport.press(KeyCode.ESCAPE);
        roundTrip();
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("bi2")), m_support.getPosted().toString());
    }

    @Test
    void popupMenuThatComesLaterIsFound() throws Exception
    {
        // Cuts the whole popupmenu element, so the label and field name a pm that does not exist.
        // The first right click then has no menu to open.
        String menu = PAGE.substring(PAGE.indexOf("<popupmenu"), PAGE.indexOf("</page>"));
        m_support.writePage("menus", PAGE.replace(menu, ""));
        roundTrip();
        PageTestSupport.click(m_support.node("lab"), MouseButton.SECONDARY, 1);
        PageTestSupport.press(KeyCode.ESCAPE);
        m_support.writePage("menus", PAGE);
        roundTrip();
        // After the full markup returns, the same right click finds pm and opens it.
        PageTestSupport.click(m_support.node("lab"), MouseButton.SECONDARY, 1);
        clickItem(item("p1"));
        m_support.waitForPosted("lab.action=cmd1(");
    }

    @Test
    void popupMenuCommandArgumentsHotkeyAndSeparators()
    {
        // the field's own context menu stays closed: only the page's popup menu opens
        PageTestSupport.click(m_support.node("fld"), MouseButton.SECONDARY, 1);
        MenuItem two = item("p2");
        // p2's parent popup is pm's context menu, whichever element opened it.
        PageTestSupport.waitUntil("popup menu shown", () -> two.getParentPopup().isShowing());
        PageTestSupport.sleep(300);
        // Exactly one, so the text field's built-in context menu stayed closed.
        assertEquals(1, shownMenus().size());
        clickItem(two);
        // a command with arguments gets the position appended to them
        String pair = m_support.waitForPosted("fld.action=cmd2(");
        // The arguments a,b come first, followed by the same five position values as for a command
        // without arguments.
        assertTrue(pair.matches("fld\\.action=cmd2\\(a,b,[\\d.]+,[\\d.]+,\\d+,\\d+,-1\\)"), pair);
        // of two separators in a row only the second is shown
        assertFalse(PageTestSupport.onFx(() -> item("ps1").isVisible()));
        assertTrue(PageTestSupport.onFx(() -> item("ps2").isVisible()));

        // the hot key of an item fires in the element that names the popup menu
        PageTestSupport.waitUntil("answer", () -> !m_support.getPage().isOccupied());
        PageTestSupport.onFx(() -> m_support.node("fld").requestFocus());
        // Ctrl+K is p1's hot key. It posts under fld because the focus is in the field that names
        // pm.
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.K);
        assertTrue(m_support.waitForPosted("fld.action=cmd1(").startsWith("fld.action=cmd1(eclntpopupmenu,"));
        m_support.waitForPosted("p1.action=select()");
    }

    @Test
    void splitButtonMenuSendsInvokeOnItsButtonPartAndLoadsTheMenuByRoundTrip()
    {
        Node button = m_support.node("bm2");
        PageTestSupport.click(button);
        // A plain click hits the button part, which posts invoke instead of opening the menu.
        m_support.waitForPosted("bm2.action=invoke(");
        PageTestSupport.waitUntil("answer", () -> !m_support.getPage().isOccupied());
        PageTestSupport.sleep(600);
        // the right 15 pixels ask the server for the menu and open it after its answer
        PageTestSupport.onFx(() -> {
            Bounds b = button.localToScreen(button.getBoundsInLocal());
            Robot robot = new Robot();
            // Five pixels in from the right edge at half height falls inside the right 15-pixel
            // menu zone of the 120-pixel-wide button. The Robot is created and used inside the
            // FX-thread block.
            robot.mouseMove(b.getMaxX() - 5, b.getMinY() + b.getHeight() / 2);
            robot.mouseClick(MouseButton.PRIMARY);
        });
        // The items are shown only after the menuload answer, so clickItem waits for ci1 to appear
        // on screen.
        m_support.waitForPosted("bm2.action=menuload()");
        clickItem(item("ci1"));
        m_support.waitForPosted("ci1.action=select()");
    }
}
