/*
 * Drives pages through PageTestSupport: each test writes page XML, opens it, reads control values
 * and geometry on the FX thread, drags or clicks, and checks the name=value pairs the client
 * posts. roundTrip first rewrites the page file and then clicks button b1, so the answer to that
 * click is the new page. The static s_lastClick keeps the clicks of consecutive round trips at
 * least 600 ms apart. The helpers look up controls by their XML id through the current page root,
 * so the lookups still work after the page is replaced.
 */
package org.daltenia.fxclient.elements.impl;

import static org.daltenia.fxclient.elements.PageTestSupport.onFx;
import static org.daltenia.fxclient.elements.PageTestSupport.sleep;
import static org.daltenia.fxclient.elements.PageTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Progress bar, clock, paint area with its items and schedule with its items, on pages of the
 * stand-in server: they show the page's values, send what the user moves or resizes, and show the
 * server's changes after the next round trip.
 */
public class PaintAreaAndScheduleTest
{
    /**
     * Every page gets this row through page(); open waits for b1 to be laid out, and roundTrip
     * clicks it.
     */
    static final String ROW = "<row id='r1'><button id='b1' text='OK'/></row>";

    /**
     * Bounds are left;top;width;height, the same order bounds() returns, so tests can swap the
     * literal with String.replace; movingenabled and resizingenabled give the MOVE and SE_RESIZE
     * handles that are dragged.
     */
    static final String ITEM = "<paintareaitem id='pi1' bounds='10;10;120;60' movingenabled='true' resizingenabled='true'>"
            + "<label id='pil' text='Item one'/></paintareaitem>";

    static final String PANE = "<paintareapaneitem id='pp1' bounds='250;20;100;50'><row id='ppr'><label id='ppl' text='Pane'/></row></paintareapaneitem>";

    /**
     * scheduleleft and schedulewidth count schedule units, not pixels; tests replace the exact
     * text "scheduleleft='20' schedulewidth='30'", so changing its spacing breaks those
     * replacements.
     */
    static final String SCHEDULE = "<row id='r3'><schedule id='sch' numberofblocks='10' schedulemax='100' width='504' height='40'>"
            + "<scheduleitem id='si1' scheduleleft='20' schedulewidth='30' text='Task'/></schedule></row>";

    @TempDir
    Path m_root;

    PageTestSupport m_support;

    /**
     * Static because JUnit makes a new instance per test, so the last click time carries over from
     * one test's round trip into the next test's.
     */
    static long s_lastClick;

    @AfterEach
    void close()
    {
        // Stays null when open never ran or threw before assigning it.
        if (m_support != null)
            m_support.close();
    }

    static String page(String elements)
    {
        return "<page id='page'>" + ROW + elements + "</page>";
    }

    static String paintArea(String attributes, String items)
    {
        // attributes is appended directly after height='200', so it must start with a space, as "
        // trigger='1'" does.
        return "<row id='r2'><paintarea id='pa' width='400' height='200'" + attributes + ">" + items + "</paintarea></row>";
    }

    void open(String elements) throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("t", page(elements));
        m_support.open("t");
        // A zero width means b1 is not laid out yet; clicks and bounds reads before that would hit
        // an empty node.
        waitUntil("page laid out", () -> control("b1").getWidth() > 0);
    }

    CC_Control control(String id)
    {
        return m_support.getPage().getPageRoot().findPageElementById(id).getComponent();
    }

    Node inner(String id)
    {
        // The cast fails for controls that do not wrap an inner node; it is used for the progress
        // bar, the clock and labels.
        return ((CC_ControlHoldingInnerControl<?>) control(id)).getNode();
    }

    /**
     * The user clicks the button once no round trip runs (not so soon after the last click that
     * the two make a double click); the server answers with the elements. Returns the pairs posted.
     */
    List<String> roundTrip(String elements) throws Exception
    {
        // The file is replaced before the click so that the server answers that click with the new
        // elements.
        m_support.replacePage("t", page(elements));
        m_support.waitForIdle();
        waitUntil("window focused", () -> control("b1").getScene().getWindow().isFocused());
        // Example: if the last click was 200 ms ago this sleeps 400 ms; after more than 600 ms,
        // max clamps it to 0.
        sleep(Math.max(0, s_lastClick + 600 - System.currentTimeMillis()));
        // Earlier pairs are skipped, so only pairs from this click are searched and returned.
        int skip = m_support.getPosted().size();
        PageTestSupport.click(onFx(() -> control("b1")));
        s_lastClick = System.currentTimeMillis();
        return m_support.waitForRoundTrip(skip, "b1.action=");
    }

    /**
     * The control's bounds in its parent: left;top;width;height (FX thread).
     */
    String bounds(String id)
    {
        Bounds b = control(id).getBoundsInParent();
        // Rounding to whole pixels gives stable strings such as "80;60;100;50" despite fractional
        // layout positions.
        return Math.round(b.getMinX()) + ";" + Math.round(b.getMinY()) + ";" + Math.round(b.getWidth()) + ";" + Math.round(b.getHeight());
    }

    /**
     * The handles of the control that show the cursor and have a size, from left to right.
     */
    List<Node> handles(String id, Cursor cursor)
    {
        // Zero-width nodes are dropped, and sorting by scene x makes get(0) the leftmost handle,
        // which is the left sizer when a schedule item has sizers on both sides.
        return onFx(() -> control(id).lookupAll("*").stream().filter(n -> n.getCursor() == cursor && n.getLayoutBounds().getWidth() > 0)
                .sorted(Comparator.comparingDouble(n -> n.localToScene(0, 0).getX())).toList());
    }

    Node handle(String id, Cursor cursor)
    {
        // Throws IndexOutOfBoundsException when no handle shows the cursor; tests that expect none
        // call handles() instead.
        return handles(id, cursor).get(0);
    }

    String text(String id)
    {
        return ((Labeled) inner(id)).getText();
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void progressBarShowsItsValue() throws Exception
    {
        open("<progressbar id='pb' value='40' width='200'/>");
        // A value of 40 is expected as progress 0.4, the value divided by 100.
        assertEquals(0.4, onFx(() -> ((ProgressBar) inner("pb")).getProgress()), 0.001);
        roundTrip("<progressbar id='pb' value='75' width='200'/>");
        assertEquals(0.75, onFx(() -> ((ProgressBar) inner("pb")).getProgress()), 0.001);
    }

    @Test
    void clockShowsTheTimeInItsFormatAndZone() throws Exception
    {
        open("<clock id='clk' clockformat='timeLong' timezone='America/New_York' width='250'/>");
        DateFormat format = DateFormat.getTimeInstance(DateFormat.LONG);
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // Polled, because the clock ticks; the expected text comes from the JDK's LONG time format
        // in the same zone and default locale.
        waitUntil("time shown", () -> format.format(new Date()).equals(((Labeled) inner("clk")).getText()));
        roundTrip("<clock id='clk' clockformat='dateShort' timezone='America/New_York' width='250'/>");
        DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
        date.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        waitUntil("date shown", () -> date.format(new Date()).equals(((Labeled) inner("clk")).getText()));
    }

    @Test
    void paintAreaItemMovesAndResizesWithTheNewBoundsSent() throws Exception
    {
        open(paintArea("", ITEM));
        assertEquals("10;10;120;60", onFx(() -> bounds("pi1")));
        // the server's bounds come with its answer; its trigger moves the item there
        roundTrip(paintArea(" trigger='1'", ITEM.replace("10;10;120;60", "20;30;100;50")));
        waitUntil("moved by the server", () -> "20;30;100;50".equals(bounds("pi1")));
        // Without trigger, later answers no longer move the item, so the assertion on the final
        // line can show that the user's bounds survive an answer carrying 10;10;120;60.
        m_support.replacePage("t", page(paintArea("", ITEM.replace("10;10;120;60", "20;30;100;50"))));
        PageTestSupport.drag(handle("pi1", Cursor.MOVE), 60, 30);
        // Dragging by (60, 30) from 20;30 gives 80;60, and the size stays 100;50.
        waitUntil("moved", () -> "80;60;100;50".equals(bounds("pi1")));
        assertTrue(roundTrip(paintArea("", ITEM)).contains("pi1=80;60;100;50"));
        // The south-east handle grows 100x50 by (20, 10) to 120x60, and the position stays 80;60.
        PageTestSupport.drag(handle("pi1", Cursor.SE_RESIZE), 20, 10);
        waitUntil("resized", () -> "80;60;120;60".equals(bounds("pi1")));
        assertTrue(roundTrip(paintArea("", ITEM)).contains("pi1=80;60;120;60"));
        assertEquals("80;60;120;60", onFx(() -> bounds("pi1")));
    }

    @Test
    void paneItemShowsItsRowsAtItsBounds() throws Exception
    {
        open(paintArea("", PANE));
        assertEquals("250;20;100;50", onFx(() -> bounds("pp1")));
        // The label's left edge lies at or right of the pane item's left edge, so the row is laid
        // out inside the pane.
        assertTrue(onFx(() -> control("ppl").getScene() != null && control("ppl").localToScene(0, 0).getX() >= control("pp1").localToScene(0, 0).getX()));
        roundTrip(paintArea(" trigger='1'", PANE.replace("250;20;100;50", "30;120;150;60")));
        waitUntil("moved by the server", () -> "30;120;150;60".equals(bounds("pp1")));
    }

    @Test
    void scheduleItemShowsAndResizesWithItsWidthSent() throws Exception
    {
        open(SCHEDULE);
        // 500 pixels inside the padding of 2 hold 100 units: 5 pixels each
        assertEquals("102;2;150;36", onFx(() -> bounds("si1")));
        roundTrip(SCHEDULE.replace("scheduleleft='20' schedulewidth='30'", "scheduleleft='50' schedulewidth='40'"));
        // Left 50 and width 40 give 252 = 2 + 50*5 and 200 = 40*5.
        assertEquals("252;2;200;36", onFx(() -> bounds("si1")));
        // Without sizeratbothsides the only H_RESIZE handle is at the right end; -50 px is -10
        // units, so the width drops from 40 to 30 and the start stays at 50.
        PageTestSupport.drag(handle("si1", Cursor.H_RESIZE), -50, 0);
        // The drag itself posts, with no click, so the search starts at index 0.
        List<String> pairs = m_support.waitForRoundTrip(0, "si1.action=");
        assertTrue(pairs.contains("si1=30") && pairs.contains("si1.action=schedulesizechanged(30,50)"), pairs.toString());
        // 30 units times 5 px gives 150 px.
        assertEquals("252;2;150;36", onFx(() -> bounds("si1")));
    }

    //------------------------------------------------------------------------
    // rules and branches the jobs rest on
    //------------------------------------------------------------------------

    @Test
    void stopwatchStartsAtZeroAndResetsOnTriggerAndAnOffsetShiftsTheTime() throws Exception
    {
        // timeoffset is in milliseconds: 7200000 ms is two hours.
        String clocks = "<clock id='sw' startatzero='true'/><clock id='off' clockformat='timeShort' timezone='UTC' timeoffset='7200000'/>";
        open(clocks);
        DateFormat elapsed = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        elapsed.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing the shown elapsed text as a UTC time of day yields milliseconds since midnight,
        // which equals the elapsed time.
        assertTrue(elapsed.parse(onFx(() -> text("sw")), new ParsePosition(0)).getTime() < 2000);
        DateFormat shifted = DateFormat.getTimeInstance(DateFormat.SHORT);
        shifted.setTimeZone(TimeZone.getTimeZone("UTC"));
        waitUntil("time plus two hours", () -> shifted.format(new Date(System.currentTimeMillis() + 7200000)).equals(text("off")));
        // Waiting for at least two seconds first keeps the reset check after the round trip from
        // passing just because the stopwatch is young.
        waitUntil("two seconds counted", () -> elapsed.parse(text("sw"), new ParsePosition(0)).getTime() >= 2000);
        roundTrip(clocks.replace("startatzero='true'", "startatzero='true' resettrigger='1'"));
        assertTrue(elapsed.parse(onFx(() -> text("sw")), new ParsePosition(0)).getTime() < 2000);
    }

    @Test
    void rangeSelectionAndLineClicksGoToTheServer() throws Exception
    {
        // pi2 at 210;110 with size 20x20 lies inside the rectangle dragged from (200, 100) to
        // (260, 140).
        open(paintArea(" withrangeselection='true'", "<paintareaitem id='pi2' bounds='210;110;20;20'/>"
                + "<paintarealineitem id='pl' bounds='10;150;300;20' linesize='4' invokeevent='leftclick'/>"));
        Node area = onFx(() -> control("pa"));
        // from the middle (200, 100) to (260, 140): the item inside is told too
        PageTestSupport.drag(area, 60, 40);
        // The range selection posts by itself at the end of the drag, so the search starts at
        // index 0.
        List<String> pairs = m_support.waitForRoundTrip(0, "pa.action=");
        assertTrue(pairs.contains("pa.action=rangeselection(200,100,60,40)") && pairs.contains("pi2.action=rangeselection(200,100,60,40)"), pairs.toString());
        // The line item is drawn as a JavaFX Line; the first one inside the area is taken as the
        // click target.
        Node line = onFx(() -> control("pa").lookupAll("*").stream().filter(n -> n instanceof javafx.scene.shape.Line).findFirst().get());
        // The 600 ms pauses keep the two clicks from pairing with each other or with the drag as a
        // double click.
        sleep(600);
        // A single right click, which invokeevent='leftclick' must ignore; the count below proves
        // that it posted nothing.
        PageTestSupport.click(line, javafx.scene.input.MouseButton.SECONDARY, 1);
        sleep(600);
        PageTestSupport.click(line);
        pairs = m_support.waitForRoundTrip(pairs.size(), "pl.action=");
        assertTrue(pairs.contains("pl.action=invoke(0,0,0,0,1,false,false,false)"), pairs.toString());
        // Exactly one pl.action pair in all posts: the left click's.
        assertEquals(1, m_support.getPosted().stream().filter(p -> p.startsWith("pl.action=")).count());
    }

    @Test
    void editItemAndItemWithoutMovingOnlyResize() throws Exception
    {
        open(paintArea("", "<paintareaedititem id='pe' bounds='10;10;100;50' movingenabled='true' resizingenabled='true'><label id='pel' text='Edit'/></paintareaedititem>"
                + "<paintareaitem id='pr' bounds='200;10;100;50' resizingenabled='true'/>"));
        // The edit item has movingenabled='true' yet shows no MOVE handle; pr has no movingenabled
        // at all.
        assertTrue(handles("pe", Cursor.MOVE).isEmpty() && handles("pr", Cursor.MOVE).isEmpty());
        PageTestSupport.drag(handle("pe", Cursor.SE_RESIZE), 20, 10);
        // 100x50 plus (20, 10) gives 120x60, and the position 10;10 stays.
        waitUntil("resized", () -> "10;10;120;60".equals(bounds("pe")));
        // The answer holds an empty paint area, yet the click still posts pe's new bounds.
        assertTrue(roundTrip(paintArea("", "")).contains("pe=10;10;120;60"));
    }

    @Test
    void leftSizerMovesTheStartAndAVerticalScheduleRunsDown() throws Exception
    {
        // sizeratbothsides adds a left sizer, which handle() picks because it is leftmost.
        open(SCHEDULE.replace("text='Task'", "text='Task' sizeratbothsides='true'")
                + "<row id='r4'><schedule id='vs' orientation='vertical' schedulemax='10' width='60' height='204'>"
                + "<scheduleitem id='vi' scheduleleft='2' schedulewidth='5' resizingenabled='false' text='V'/></schedule></row>");
        // 200 pixels for 10 units: 20 pixels each, across the padding of 2
        assertEquals("2;42;56;100", onFx(() -> bounds("vi")));
        // resizingenabled='false' leaves the vertical item without a V_RESIZE handle.
        assertTrue(handles("vi", Cursor.V_RESIZE).isEmpty());
        // dragging the left sizer 25 pixels to the left adds 5 units before the start
        PageTestSupport.drag(handle("si1", Cursor.H_RESIZE), -25, 0);
        List<String> pairs = m_support.waitForRoundTrip(0, "si1.action=");
        // 25 px is 5 units, so the start goes from 20 to 15 and the width from 30 to 35; the
        // action lists width then start.
        assertTrue(pairs.contains("si1=35") && pairs.contains("si1.action=schedulesizechanged(35,15)"), pairs.toString());
    }
}
