/*
 * Tests build grid pages with grid(), where sbvalue picks which four of six names show. Before
 * each user action a test writes the page the server answers with next. It then acts through
 * clicks, keys, the wheel and drags, and checks the posted pairs and what the grid draws. A row
 * pair such as rowselect(2,1,false,false,false,1) gives the row index and the column of the
 * clicked cell: 1 for n cells, 2 for a cells, 0 for the selector, -1 for a key. Three flags
 * follow; the second turns true with Shift and the third with Control. Pairs without an action of
 * their own, such as column widths, go with the next click on b.
 */
package org.daltenia.fxclient.elements.impl;

import static org.daltenia.fxclient.elements.PageTestSupport.click;
import static org.daltenia.fxclient.elements.PageTestSupport.clickWith;
import static org.daltenia.fxclient.elements.PageTestSupport.drag;
import static org.daltenia.fxclient.elements.PageTestSupport.onFx;
import static org.daltenia.fxclient.elements.PageTestSupport.sleep;
import static org.daltenia.fxclient.elements.PageTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGridRow;
import org.daltenia.fxclient.cccontrols.impl.CC_HeaderLabel;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The grid (fixgrid, fixgridrow, gridheaderlabel, gridrowselector) on pages of the stand-in
 * server: it shows what the page gives, the user's clicks, keys, scrolling, sorting and column
 * dragging reach the server, and the server's next rows show after the round trip.
 */
public class FIXGRIDElementTest
{
    /**
     * Row i shows NAMES[sbvalue + i], so with four rows sbvalue can be at most 2.
     */
    static final String[] NAMES = { "Anna", "Bob", "Carl", "Dora", "Emil", "Fred" };

    @TempDir
    Path m_root;

    PageTestSupport m_s;

    @AfterEach
    void close()
    {
        if (m_s != null)
            m_s.close();
    }

    //------------------------------------------------------------------------
    // page and helpers
    //------------------------------------------------------------------------

    /**
     * A grid of 6 data rows of which 4 are shown from sbvalue on; the shown row selected is
     * selected and row 2 is 40 high. attributes go on the fixgrid, sort on the "Name" header.
     */
    static String grid(int sbvalue, int selected, String attributes, String sort)
    {
        StringBuilder rows = new StringBuilder();
        // The index attribute runs from 0 to 3 whatever sbvalue is. The age cell shows 20 +
        // sbvalue + i, and only row 2 gets a row height of its own.
        for (int i = 0; i < 4; i++)
        {
            rows.append("<fixgridrow id='r" + i + "' index='" + i + "'" + " selected='" + (i == selected) + "'" + (i == 2 ? " rowheight='40'" : "")
                    + "><gridrowselector id='s" + i + "' showindex='true'/><label id='n" + i + "' text='" + NAMES[sbvalue + i]
                    + "'/><label id='a" + i + "' text='" + (20 + sbvalue + i) + "'/><field id='c" + i + "' text='x'/></fixgridrow>");
        }
        // Four columns, index, Name, Age and City, which are 30, 120, 80 and 100 wide. The second
        // page row holds button b, whose click starts the round trips that carry pairs not sent at
        // once.
        return "<page id='page'><row id='p1'><fixgrid id='g' sbvalue='" + sbvalue + "' sbmaximum='6' sbvisibleamount='4' rowheight='24'"
                + " columnwidths='30;120;80;100' mincolumnwidths='10;10;10;10' drawoddevenrows='true' " + attributes + ">"
                + "<fixgridrow id='h'><label id='h0' text='#'/><gridheaderlabel id='hn' text='Name' sortreference='name' " + sort + "/>"
                + "<gridheaderlabel id='ha' text='Age' sortreference='age'/><gridheaderlabel id='hc' text='City' sortreference='city'/></fixgridrow>"
                + rows + "</fixgrid></row><row id='p2'><button id='b' text='Send'/></row></page>";
    }

    /**
     * Opens the page whose XML is given, or for attributes the grid(0, 1, attributes, "").
     */
    void open(String page) throws Exception
    {
        m_s = new PageTestSupport(m_root);
        // A text starting with < is a whole page. Any other text goes into grid() as fixgrid
        // attributes, with row 1 selected.
        m_s.writePage("grid", page.startsWith("<") ? page : grid(0, 1, page, ""));
        m_s.open("grid");
        // Before layout the cells have zero size, so measuring or clicking them would fail.
        waitUntil("grid laid out", () -> cell("n0").getWidth() > 0);
    }

    /**
     * The control of the element with the id; callable on the FX thread.
     */
    CC_Control cell(String id)
    {
        // Looks the id up in the page's element tree. An unknown id gives null from
        // findPageElementById, and so a NullPointerException here.
        return m_s.getPage().getPageRoot().findPageElementById(id).getComponent();
    }

    CC_FlexGridRow row(int i)
    {
        return (CC_FlexGridRow) cell("r" + i);
    }

    String text(String id)
    {
        // onFx runs the read on the FX thread and returns its result, so text may be called from
        // the test thread.
        return onFx(() -> ((CC_Label) cell(id)).getNode().getText());
    }

    /**
     * Clicks row 2, checks what is sent and waits until the server's answer selects it.
     */
    void clickRow2(String attributes) throws Exception
    {
        // The page is written before the click so the answer to it selects row 2. The given
        // attributes go into that page so they survive the answer.
        m_s.writePage("grid", grid(0, 2, attributes, ""));
        click(cell("n2"));
        // n2 lies in column 1, hence the second value 1.
        assertEquals("g.actionbefore=rowselect(2,1,false,false,false,1)", m_s.waitForPosted("g.actionbefore="));
        // Both the selection state and the painting of row 2 are checked. Row 1, selected before,
        // must no longer be painted as selected.
        waitUntil("server selected row 2", () -> row(2).isSelected() && row(2).isDrawnAsSelected() && !row(1).isDrawnAsSelected());
    }

    /**
     * Clicks the button and returns the pairs posted since the first skip ones.
     */
    List<String> send(int skip)
    {
        click(cell("b"));
        // skip leaves out the pairs already posted. The list comes back once the round trip
        // carrying a b.action= pair has ended.
        return m_s.waitForRoundTrip(skip, "b.action=");
    }

    static void wheel(Node node, int amount)
    {
        // Robot work runs on the FX thread. A positive amount scrolls the grid down one row per
        // step, as scroll(2) after scroll(1) shows in the scrolling test.
        onFx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            new Robot().mouseMove(b.getCenterX(), b.getCenterY());
            new Robot().mouseWheel(amount);
        });
    }

    //------------------------------------------------------------------------
    // jobs
    //------------------------------------------------------------------------

    @Test
    void gridShowsHeaderRowsAndCellsAsThePageGivesThem() throws Exception
    {
        open("");
        onFx(() -> {
            assertEquals("Name", ((CC_HeaderLabel) cell("hn")).getLabel().getNode().getText());
            // The header and the data cell of a column share the width 120 and, below, the same
            // left edge, so the rows follow columnwidths.
            assertEquals(120, cell("hn").getWidth());
            assertEquals(120, cell("n0").getWidth());
            assertEquals(80, cell("a3").getWidth());
            assertEquals(cell("n0").getLayoutX(), cell("hn").getLayoutX());
            // Only row 2 carries rowheight 40; the other rows keep the grid's 24.
            assertTrue(cell("n2").getHeight() >= 40 && cell("n1").getHeight() < 40, "row heights");
            // With drawoddevenrows on, rows 0 and 1 get different oddeven paint commands.
            assertEquals("rectangle(0,0,100%,100%,#00000008)", cell("n0").getBgpaint().getPostBgpaintCommandString("oddeven"));
            assertEquals("rectangle(0,0,100%,100%,#FFFFFF08)", cell("n1").getBgpaint().getPostBgpaintCommandString("oddeven"));
            assertTrue(row(1).isDrawnAsSelected() && !row(0).isDrawnAsSelected(), "row 1 is selected");
        });
        assertEquals("Carl", text("n2"));
        // The selector shows sbvalue + row + 1, so row 2 at sbvalue 0 shows 3.
        assertEquals("3", onFx(() -> ((CC_Button) cell("s2")).getNode().getText()));
    }

    @Test
    void clickSelectsTheRowAndCtrlOrShiftExtendTheSelection() throws Exception
    {
        open("multiselect='true'");
        clickRow2("multiselect='true'");
        m_s.writePage("grid", grid(0, 0, "multiselect='true'", ""));
        // With multiselect on, a Shift click posts g.action=rowshiftselect instead of
        // actionbefore=rowselect. n0 lies in column 1, and the Shift flag is set.
        clickWith(KeyCode.SHIFT, cell("n0"), 1);
        assertEquals("g.action=rowshiftselect(0,1,false,true,false,1)", m_s.waitForPosted("g.action=rowshiftselect("));
        waitUntil("server selected row 0", () -> row(0).isSelected());
        clickWith(KeyCode.CONTROL, cell("a3"), 1);
        // a3 lies in column 2, and Control sets the third flag.
        assertEquals("g.action=rowcontrolselect(3,2,false,false,true,1)", m_s.waitForPosted("g.action=rowcontrolselect("));
    }

    @Test
    void doubleClickExecutesTheRow() throws Exception
    {
        open("");
        // Two quick clicks make a double click, which posts rowexecute for row 0 in column 2.
        click(cell("a0"), MouseButton.PRIMARY, 2);
        assertEquals("g.action=rowexecute(0,2,false,false,false,1)", m_s.waitForPosted("g.action=rowexecute("));
    }

    @Test
    void arrowKeysMoveTheSelection() throws Exception
    {
        open("");
        clickRow2("");
        m_s.writePage("grid", grid(0, 3, "", ""));
        // A key press has no column, hence -1.
        PageTestSupport.press(KeyCode.DOWN);
        waitUntil("row 3 selected", () -> m_s.getPosted().contains("g.actionbefore=rowselect(3,-1,false,false,false,1)"));
        waitUntil("row 3 drawn selected", () -> row(3).isSelected() && row(3).isDrawnAsSelected() && !row(2).isDrawnAsSelected());
        // Row 3 is the last of the four rows shown out of six. DOWN there posts a move of one row
        // instead of a selection.
        PageTestSupport.press(KeyCode.DOWN);
        assertEquals("g.action=move(1,false)", m_s.waitForPosted("g.action=move("));
    }

    @Test
    void scrollingSendsScrollAndTheServersNextRowsShow() throws Exception
    {
        open("");
        // The scroll bar is a direct ScrollBar child of the grid; its increment button is found
        // through its style class.
        Node bar = onFx(() -> cell("g").getChildrenUnmodifiable().stream().filter(n -> n instanceof ScrollBar).findFirst().get().lookup(".increment-button"));
        m_s.writePage("grid", grid(1, 1, "", ""));
        // The click posts scroll(1), the new scroll value. The answer grid(1, ...) moves the names
        // by one, so n0 shows Bob.
        click(bar);
        assertEquals("g.action=scroll(1)", m_s.waitForPosted("g.action=scroll("));
        waitUntil("next rows shown", () -> "Bob".equals(((CC_Label) cell("n0")).getNode().getText()));
        m_s.writePage("grid", grid(2, 1, "", ""));
        // the scroll animation's fog over the rows takes the mouse for 400 ms
        sleep(600);
        wheel(cell("n1"), 1);
        waitUntil("next rows shown", () -> "Carl".equals(((CC_Label) cell("n0")).getNode().getText()));
        // The check is by position: scroll(2) must be the pair just before the last one posted.
        assertEquals("g.action=scroll(2)", m_s.getPosted().get(m_s.getPosted().size() - 2));
        // At sbvalue 2 the selector of row 2 shows 2 + 2 + 1 = 5.
        assertEquals("5", onFx(() -> ((CC_Button) cell("s2")).getNode().getText()));
    }

    @Test
    void headerClickSortsAndShowsTheSortMarker() throws Exception
    {
        open(grid(0, 1, "", "sortstatus='ascending'"));
        // Ascending draws sortdown, with first value 0, the default sortsequence.
        waitUntil("marker shown", () -> cell("hn").getBgpaint().getPostBgpaintCommandString("sort") != null);
        assertTrue(onFx(() -> cell("hn").getBgpaint().getPostBgpaintCommandString("sort")).startsWith("sortdown(0,"));
        m_s.writePage("grid", grid(0, 1, "", "sortstatus='descending' sortsequence='1'"));
        click(((CC_HeaderLabel) cell("ha")).getLabel());
        // A click on Age without Control posts false as the second argument. In the answer the
        // Name header turns descending with sortsequence 1, which draws sortup(1,.
        assertEquals("g.action=sort(age,false)", m_s.waitForPosted("g.action=sort("));
        waitUntil("marker changed", () -> cell("hn").getBgpaint().getPostBgpaintCommandString("sort").startsWith("sortup(1,"));
    }

    @Test
    void draggedColumnBorderSendsTheNewWidths() throws Exception
    {
        open("");
        CC_HeaderLabel header = (CC_HeaderLabel) cell("hn");
        // The handle at the right border is the child of the 120-wide header that lies right of x
        // 100.
        Node stretcher = onFx(() -> header.getChildren().stream().filter(n -> n.getLayoutX() > 100).findFirst().get());
        drag(stretcher, 30, 0);
        // Dragging the handle 30 to the right turns 120 into 150 for the whole column. The widths
        // are posted only with the following click on b.
        waitUntil("column wider", () -> cell("n0").getWidth() == 150);
        click(cell("b"));
        assertEquals("g.modcolumnwidths=30;150;80;100", m_s.waitForPosted("g.modcolumnwidths="));
    }

    @Test
    void draggedHeaderMovesTheColumn() throws Exception
    {
        open("");
        drag(((CC_HeaderLabel) cell("ha")).getLabel(), -100, 0);
        waitUntil("column moved", () -> cell("a0").getLayoutX() < cell("n0").getLayoutX());
        click(cell("b"));
        // Moving Age 100 to the left puts it before Name. The sequence lists the original column
        // indices in their new order.
        assertEquals("g.columnsequence=0;2;1;3", m_s.waitForPosted("g.columnsequence="));
    }

    //------------------------------------------------------------------------
    // rules
    //------------------------------------------------------------------------

    @Test
    void singleSelectGridIgnoresReselectionAndModifiersAndTheRowSelectorSelects() throws Exception
    {
        open("");
        // Row 1, selected in the page, shows as selected in its selector.
        GRIDROWSELECTORElement selector = (GRIDROWSELECTORElement) m_s.element("s1");
        assertTrue(selector.m_currentSelectStatus, "selector shows the selection");
        // n1 is already selected, and in a single-select grid that click posts nothing. The
        // Control click on a3 then posts a plain rowselect that only carries the Control flag.
        click(cell("n1"));
        clickWith(KeyCode.CONTROL, cell("a3"), 1);
        List<String> pairs = m_s.waitForRoundTrip(0, "g.action");
        // Exactly one action pair proves that the repeated selection sent nothing.
        assertEquals("[g.actionbefore=rowselect(3,2,false,false,true,1)]", pairs.stream().filter(p -> p.startsWith("g.action")).toList().toString());
        m_s.writePage("grid", grid(0, 2, "", ""));
        // The selector sits in column 0, hence rowselect(2,0,...). Afterwards only s2 shows as
        // selected.
        click(cell("s2"));
        assertTrue(m_s.waitForRoundTrip(pairs.size(), "g.actionbefore=").contains("g.actionbefore=rowselect(2,0,false,false,false,1)"));
        assertTrue(((GRIDROWSELECTORElement) m_s.element("s2")).m_currentSelectStatus && !selector.m_currentSelectStatus);
    }

    @Test
    void avoidroundtripsDefersTheSelectionAndSingleclickexecuteExecutes() throws Exception
    {
        open("avoidroundtrips='true'");
        // With avoidroundtrips on, the click only paints row 2 as selected, and nothing is posted
        // yet.
        click(cell("n2"));
        waitUntil("row 2 drawn selected", () -> row(2).isDrawnAsSelected());
        m_s.writePage("grid", grid(0, 2, "singleclickexecute='true' multiselect='true'", ""));
        // The held-back rowselect goes with b's round trip, as the only action pair in it.
        List<String> pairs = send(0);
        assertEquals(1, pairs.stream().filter(p -> p.startsWith("g.action")).count(), pairs.toString());
        assertTrue(pairs.contains("g.actionbefore=rowselect(2,1,false,false,false,1)"), pairs.toString());
        m_s.writePage("grid", grid(0, 3, "singleclickexecute='true' multiselect='true'", ""));
        // With singleclickexecute on, one click posts both rowexecute and rowselect in the same
        // round trip.
        click(cell("n3"));
        List<String> next = m_s.waitForRoundTrip(pairs.size(), "g.action=rowexecute(");
        assertTrue(next.contains("g.action=rowexecute(3,1,false,false,false,1)") && next.contains("g.actionbefore=rowselect(3,1,false,false,false,1)"), next.toString());
        waitUntil("server selected row 3", () -> row(3).isSelected());
        // With multiselect on, Ctrl+A posts gridselectall.
        PageTestSupport.press(KeyCode.CONTROL, KeyCode.A);
        m_s.waitForRoundTrip(0, "g.action=gridselectall()");
    }

    @Test
    void scrollingStopsAtTheEndsOfTheData() throws Exception
    {
        // grid(2, 3) shows the last four of the six names, so the wheel finds nothing below and
        // posts nothing. DOWN from row 3 then posts gridlastlinedown.
        open(grid(2, 3, "", ""));
        wheel(cell("n1"), 1);
        click(cell("n3"));
        PageTestSupport.press(KeyCode.DOWN);
        List<String> pairs = m_s.waitForRoundTrip(0, "g.action=gridlastlinedown()");
        // The next answer shows the top rows with row 0 selected.
        m_s.writePage("grid", grid(0, 0, "", ""));
        pairs = send(pairs.size());
        click(cell("n0"));
        PageTestSupport.press(KeyCode.UP);
        // UP from row 0 at the top posts gridfirstlineup. The wheel turned up there afterwards
        // again posts nothing.
        m_s.waitForRoundTrip(pairs.size(), "g.action=gridfirstlineup()");
        wheel(cell("n1"), -1);
        send(m_s.getPosted().size());
        // Only g.action= pairs are kept, which leaves out the actionbefore pairs of the clicks.
        // The two end actions must be the only ones.
        assertEquals("[g.action=gridlastlinedown(), g.action=gridfirstlineup()]",
                m_s.getPosted().stream().filter(p -> p.startsWith("g.action=")).toList().toString());
    }

    @Test
    void indextobevisibleScrollsOnceUntilTheRowIsShown() throws Exception
    {
        // open() is not used because it waits for layout, while this page posts a scroll of its
        // own as soon as it opens.
        m_s = new PageTestSupport(m_root);
        m_s.writePage("grid", grid(0, 1, "height='110' indextobevisible='3'", ""));
        m_s.open("grid");
        List<String> pairs = m_s.waitForRoundTrip(0, "g.action=scroll(");
        // the server scrolls: while it doesn't, the client asks again on each answer
        m_s.writePage("grid", grid(2, 1, "height='110'", ""));
        // settle lets the client apply the answer. With a height of 110, fewer than four rows fit.
        m_s.settle();
        int shown = onFx(() -> ((FIXGRIDElement) m_s.getPage().getPageRoot().findPageElementById("g")).getFlexGrid().getActualNumberOfContentRows());
        assertTrue(shown < 4, "rows shown: " + shown);
        // The scroll value asked for makes row 3 the last row shown. With three rows shown the
        // pair is scroll(1,3), so rows 1 to 3 show.
        assertTrue(pairs.contains("g.action=scroll(" + (3 - shown + 1) + ",3)"), pairs.toString());
        List<String> next = send(m_s.getPosted().size());
        // Once the server's page shows row 3, the client asks for no further scroll.
        assertEquals(0, next.stream().filter(p -> p.startsWith("g.action=scroll(")).count(), next.toString());
    }

    @Test
    void cellsSpanningColumnsTakeTheWidthOfTheirColumns() throws Exception
    {
        // The data row has no index cell, and n0 and c0 carry the same width attribute.
        open("<page id='page'><row id='p1'><fixgrid id='g' sbvalue='0' sbmaximum='1' sbvisibleamount='1' rowheight='24' columnwidths='30;120;80;100' mincolumnwidths='10;10;10;10'>"
                + "<fixgridrow id='h'><label id='h0' text='#'/><label id='h1' text='Name'/><label id='h2' text='Age'/><label id='h3' text='City'/></fixgridrow>"
                + "<fixgridrow id='r0' index='0'><label id='n0' text='Anna' width='100002'/><label id='c0' text='Berlin' width='100002'/></fixgridrow>"
                + "</fixgrid></row></page>");
        onFx(() -> {
            // c0 starts where the Age header starts and ends where the City header ends, so it
            // takes the width of both columns.
            assertEquals(cell("h2").getLayoutX(), cell("c0").getLayoutX());
            assertEquals(cell("h3").getLayoutX() + cell("h3").getWidth() - cell("h2").getLayoutX(), cell("c0").getWidth());
        });
    }

    @Test
    void sortAndColumnUpdatesFollowTheGridsSettings() throws Exception
    {
        // sortenabled='false' sits on the Name header only. Its click posts nothing, so the first
        // sort pair is Age's.
        open(grid(0, 1, "", "sortenabled='false'"));
        click(((CC_HeaderLabel) cell("hn")).getLabel());
        // With Control held, the sort flag is true.
        clickWith(KeyCode.CONTROL, ((CC_HeaderLabel) cell("ha")).getLabel(), 1);
        assertEquals("g.action=sort(age,true)", m_s.waitForRoundTrip(0, "g.action=sort(").stream().filter(p -> p.startsWith("g.action")).findFirst().get());
        // multicolumnsort='false' keeps the flag false even with Control held, as City's click
        // shows.
        m_s.writePage("grid", grid(0, 1, "multicolumnsort='false'", ""));
        send(m_s.getPosted().size());
        clickWith(KeyCode.CONTROL, ((CC_HeaderLabel) cell("hc")).getLabel(), 1);
        assertTrue(m_s.waitForRoundTrip(0, "g.action=sort(city").contains("g.action=sort(city,false)"));
        // The handle of the 80-wide Age header is its child right of x 60.
        Node stretcher = onFx(() -> cell("ha").getChildrenUnmodifiable().stream().filter(n -> n.getLayoutX() > 60).findFirst().get());
        // With flushcolumnupdates on, the drag itself starts a columnupdate round trip. Taking 50
        // off turns 80 into 30.
        m_s.writePage("grid", grid(0, 1, "flushcolumnupdates='true'", ""));
        send(m_s.getPosted().size());
        drag(stretcher, -50, 0);
        List<String> pairs = m_s.waitForRoundTrip(0, "g.action=columnupdate()");
        assertTrue(pairs.contains("g.modcolumnwidths=30;120;30;100"), pairs.toString());
    }
}
