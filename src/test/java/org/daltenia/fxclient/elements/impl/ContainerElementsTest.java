/*
 * Tests drive the client's container elements end to end: each test writes a page definition into
 * a temporary root, opens it through PageTestSupport and waits until the Go button has a width. It
 * then reads scene bounds or selections of controls by element id. A server-side change is
 * simulated by rewriting the page file with String.replace on one of the constants and clicking
 * Go. The tests then wait on layout conditions or on the strings the client posts. m_support is
 * created by open and closed after each test, so open must run before any helper.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Window;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_ButtonStack;
import org.daltenia.fxclient.cccontrols.impl.CC_ScrollPane;
import org.daltenia.fxclient.cccontrols.impl.CC_TabbedLine;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Layout, containers and tabs: rows, panes, adaptive and flex rows, scroll, split, sizeable,
 * adaptive-split, layered, stacked and hideable panes, tabbed panes, tabbed lines and outlook
 * bars, shown from pages of the stand-in server.
 */
public class ContainerElementsTest
{
    /**
     * Prefixed to every page: open waits on the Go button's width to know the page is laid out,
     * and serverChanges clicks it to fetch the rewritten file.
     */
    static final String GO = "<row id='gr'><button id='go' text='Go'/></row>";

    /**
     * The tests rewrite this text with String.replace on exact substrings such as "width='100'",
     * which occurs only on l1. If an attribute's text changes, a replace silently matches nothing
     * and the test waits until it times out.
     */
    static final String ROWS = "<page id='page'>" + GO
            + "<row id='r1' coldistance='20'><label id='l1' text='A' width='100'/><label id='l2' text='B' width='50%'/><label id='l3' text='C' width='80'/></row>"
            + "<rowdistance id='rd' height='30'/>"
            + "<row id='r2'><pane id='p1' width='300' rowdistance='10'><row id='pa'><label id='pal' text='PA'/></row><row id='pb'><label id='pbl' text='PB'/></row></pane>"
            + "<form id='fo' width='200'><row id='for'><label id='fol' text='in form'/></row></form>"
            + "<colsynchedpane id='cs'><colsynchedrow id='csa'><label id='c11' text='short'/><label id='c12' text='x'/></colsynchedrow>"
            + "<colsynchedrow id='csb'><label id='c21' text='a much longer text'/><label id='c22' text='y'/></colsynchedrow></colsynchedpane></row></page>";

    /**
     * The categories map names to pixel widths, and each item gives its width and whether it
     * breaks per category. ai3 only has a default width of 200, so it keeps 200 pixels in every
     * category.
     */
    static final String ADAPTIVE = "<page id='page'>" + GO
            + "<rowadaptivearea id='ra' coldistance='5' adaptivecategories='wide:2000;normal:900;narrow:600'>"
            + "<adaptiveareaitem id='ai1' widths='wide:30%;normal:50%;narrow:100%' breaks='narrow:true'><row id='ai1r'><label id='ail1' text='item1'/></row></adaptiveareaitem>"
            + "<adaptiveareaitem id='ai2' widths='wide:30%;normal:50%;narrow:100%' breaks='narrow:true'><row id='ai2r'><label id='ail2' text='item2'/></row></adaptiveareaitem>"
            + "<adaptiveareaitem id='ai3' widths='default:200' breaks='normal:true;narrow:true'><row id='ai3r'><label id='ail3' text='item3'/></row></adaptiveareaitem></rowadaptivearea>"
            + "<rowadaptiveline id='al' breakpixels='500' breakindex='1'><label id='al1' text='first' width='200'/><label id='al2' text='second' width='200'/></rowadaptiveline>"
            + "<rowflexlinecontainer id='fl' coldistance='5'><label id='fl1' text='F1' width='150'/><label id='fl2' text='F2' width='150'/><label id='fl3' text='F3' width='150'/><label id='fl4' text='F4' width='150'/></rowflexlinecontainer>"
            + "<rowflexcolumncontainer id='fc'><label id='fc1' text='C1' width='60' height='100'/><label id='fc2' text='C2' width='60' height='100'/></rowflexcolumncontainer></page>";

    /**
     * scrollposition is read as x;y, and the client posts the scroll position in the same form,
     * for example "sp=0;60". The substring "width='150' height='120'" occurs only on the sizeable
     * pane, so tests use it to change that pane alone.
     */
    static final String PANES = "<page id='page'>" + GO + "<row id='r1'>"
            + "<scrollpane id='sp' width='250' height='120' scrollposition='0;60'>"
            + "<row id='s1'><label id='sl1' text='line 1' height='40'/></row><row id='s2'><label id='sl2' text='line 2' height='40'/></row>"
            + "<row id='s3'><label id='sl3' text='line 3' height='40'/></row><row id='s4'><label id='sl4' text='line 4' height='40'/></row>"
            + "<row id='s5'><label id='sl5' text='line 5' height='40'/></row><row id='s6'><label id='sl6' text='line 6' height='40'/></row></scrollpane>"
            + "<splitpane id='spl' width='350' height='120' dividerlocation='120' withwritebackdividerlocation='true'>"
            + "<splitpanesplit id='spl1'><row id='slr'><label id='sll' text='left'/></row></splitpanesplit>"
            + "<splitpanesplit id='spl2'><row id='srr'><label id='srl' text='right'/></row></splitpanesplit></splitpane>"
            + "<sizeablepane id='sz' orientation='horizontal' width='150' height='120' maxsize='300'><row id='szr'><label id='szl' text='sizeable'/></row></sizeablepane></row>"
            + "<row id='r2'><adaptivesplitarea id='asa' width='500' height='60' dividersize='8'>"
            + "<pane id='asa1'><row id='a1r'><label id='a1l' text='adaptive split content 1'/></row></pane>"
            + "<pane id='asa2'><row id='a2r'><label id='a2l' text='adaptive split content 2'/></row></pane></adaptivesplitarea></row>"
            + "<row id='r3' coldistance='10'><layeredpane id='lp' width='150' height='80'>"
            + "<pane id='lp1'><row id='lpr1'><label id='lpl1' text='bottom'/></row></pane><pane id='lp2'><row id='lpr2'><label id='lpl2' text='top'/></row></pane></layeredpane>"
            + "<stackedpane id='stp' width='200' height='100'><stackedpaneitem id='sti1'><row id='str1'><label id='stl1' text='item 1'/></row></stackedpaneitem>"
            + "<stackedpaneitem id='sti2'><row id='str2'><label id='stl2' text='item 2'/></row></stackedpaneitem></stackedpane>"
            + "<hideable id='hd' hidden='false'><label id='hdl' text='hideable content'/></hideable><label id='after' text='after'/></row></page>";

    /**
     * The tabbed pane's value is a tab index, and 1 selects Second. In the outlook bar the content
     * sits between items in the markup. The tabbed line's third tab carries a selection id that a
     * value can name instead of an index.
     */
    static final String TABS = "<page id='page'>" + GO + "<row id='r1'>"
            + "<tabbedpane id='tp' value='1' width='400' height='150'>"
            + "<tabbedpanetab id='tpt0' text='First'><row id='tr0'><label id='tl0' text='content 0'/></row></tabbedpanetab>"
            + "<tabbedpanetab id='tpt1' text='Second' withcloseicon='true'><row id='tr1'><label id='tl1' text='content 1'/></row></tabbedpanetab>"
            + "<tabbedpanetab id='tpt2' text='Third'><row id='tr2'><label id='tl2' text='content 2'/></row></tabbedpanetab></tabbedpane>"
            + "<outlookbar id='ob' value='0' width='250' height='200'><outlookbaritem id='obi0' text='Mail'/><outlookbaritem id='obi1' text='Calendar'/>"
            + "<outlookbarcontent id='obc'><row id='obr'><label id='obl' text='outlook content'/></row></outlookbarcontent><outlookbaritem id='obi2' text='Contacts'/></outlookbar></row>"
            + "<row id='r2'><tabbedline id='tl' value='0' width='400'><tabbedlinetab id='tlt0' text='Line A'/>"
            + "<tabbedlinetab id='tlt1' text='Line B' withcloseicon='true'/><tabbedlinetab id='tlt2' text='Line C' selectionid='cee'/></tabbedline></row></page>";

    /**
     * JUnit gives each test a fresh directory, so page and style files written by one test never
     * reach another.
     */
    @TempDir
    Path m_root;

    /**
     * Stays null until open runs; close checks for null so a test that fails before open does not
     * also fail in cleanup.
     */
    PageTestSupport m_support;

    @AfterEach
    void close()
    {
        // Closing after each test releases the page and client that open started.
        if (m_support != null)
            m_support.close();
    }

    void open(String xml) throws Exception
    {
        // The order matters: the page file must exist before open, and bounds are only meaningful
        // after the wait below sees a laid-out Go button.
        m_support = new PageTestSupport(m_root);
        m_support.writePage("page", xml);
        m_support.open("page");
        PageTestSupport.waitUntil("page laid out", () -> control("go").getWidth() > 0);
    }

    /**
     * The element with the id (from any thread).
     */
    CC_Control control(String id)
    {
        // The element must already exist; tests that wait for inserted elements first check
        // element(...) != null so this does not throw while the update is in flight.
        return m_support.element(id).getComponent();
    }

    /**
     * Bounds of the element's control in the scene (from any thread).
     */
    Bounds at(String id)
    {
        // Off the FX thread the call re-runs itself through onFx and returns that result, so
        // bounds are never read while a layout pass is changing them.
        if (!Platform.isFxApplicationThread())
            return PageTestSupport.onFx(() -> at(id));
        CC_Control c = control(id);
        // Converting to scene coordinates lets tests compare controls that sit in different
        // parents.
        return c.localToScene(c.getLayoutBounds());
    }

    /**
     * The page file changes and the user's click on Go brings it to the client.
     */
    void serverChanges(String xml) throws Exception
    {
        // After the idle wait, the click starts the round trip that brings the rewritten file to
        // the client. The update arrives asynchronously, so callers wait for its effect.
        m_support.writePage("page", xml);
        m_support.waitForIdle();
        PageTestSupport.click(control("go"));
    }

    void resizeWindow(double width, double height)
    {
        // Window size must be set on the FX thread; the new layout follows later, so callers wait
        // with waitUntil.
        PageTestSupport.onFx(() -> {
            Window w = m_support.getBrowser().getScene().getWindow();
            w.setWidth(width);
            w.setHeight(height);
        });
    }

    /**
     * Clicks the close icon, which sits 6 pixels from the right edge of the tab button.
     */
    static void clickCloseIcon(CC_Control tabButton)
    {
        // The JavaFX Robot must be created and used on the FX thread, and it works in screen
        // coordinates, hence localToScreen. The click lands at the vertical centre of the button.
        PageTestSupport.onFx(() -> {
            Bounds b = tabButton.localToScreen(tabButton.getLayoutBounds());
            Robot robot = new Robot();
            robot.mouseMove(b.getMaxX() - 14, b.getCenterY());
            robot.mouseClick(MouseButton.PRIMARY);
        });
    }

    boolean tabShown(String id)
    {
        // A tab counts as shown only when it both has a width from layout and is visible.
        return control(id).getWidth() > 0 && control(id).isVisible();
    }

    CC_Control tabButton(String tabId)
    {
        // The tab element's own control is its content; the clickable button is reached through
        // the cast element's tab.
        return ((TABBEDPANETABElement) m_support.element(tabId)).getTab().getTabButton();
    }

    CC_Control selectedLineTab()
    {
        // The tabbed line itself tracks which tab button is selected, so the test reads the
        // selection from the container.
        return ((CC_TabbedLine) control("tl")).getSelectedButton();
    }

    CC_Control selectedItem()
    {
        // The outlook bar is a button stack, and its selected button is the selected item.
        return ((CC_ButtonStack) control("ob")).getSelectedButton();
    }

    @Test
    void rowsLayOutPixelAndPercentWidthsAndDistances() throws Exception
    {
        open(ROWS);
        // The wait lets the first layout pass finish before fixed widths are read. In r1, l1 is
        // 100 wide and is followed by a 20 pixel gap, so l2 starts at 120.
        PageTestSupport.waitUntil("row laid out", () -> at("l3").getWidth() == 80);
        double rowWidth = at("r1").getWidth();
        assertEquals(100, at("l1").getWidth());
        assertEquals(120, at("l2").getMinX());
        // The percent width is half of what is left after the fixed widths and two 20 pixel gaps.
        // For a 900 pixel row that is (900-100-80-40)/2 = 340, within one pixel for rounding.
        assertEquals(Math.floor((rowWidth - 100 - 80 - 40) / 2), at("l2").getWidth(), 1);
        assertEquals(at("l2").getMaxX() + 20, at("l3").getMinX());
        // The rowdistance element puts 30 pixels between r1 and r2, and the pane's rowdistance
        // puts 10 pixels between its own rows.
        assertEquals(at("r1").getMaxY() + 30, at("r2").getMinY());
        assertEquals(at("pa").getMaxY() + 10, at("pb").getMinY());
        assertEquals(300, at("p1").getWidth());
        assertEquals(at("fo").getMinX(), at("fol").getMinX());
        assertEquals(200, at("fo").getWidth());
        // Labels inside the form resolve the form as their window-page element.
        assertEquals(m_support.element("fo"), m_support.element("fol").findWindowPageElement());
        // the columns of the synched rows are as wide as their widest cell
        assertEquals(at("c12").getMinX(), at("c22").getMinX());
        // c21 is the widest cell of the first column and no column distance is set, so the second
        // column starts right at its end.
        assertEquals(at("c21").getMaxX(), at("c22").getMinX());

        serverChanges(ROWS.replace("coldistance='20'", "coldistance='40'").replace("width='100'", "width='150'"));
        PageTestSupport.waitUntil("new widths shown", () -> at("l1").getWidth() == 150);
        // After the change l1 is 150 wide and the gap is 40, so l2 starts at 150 + 40 = 190.
        assertEquals(190, at("l2").getMinX());
    }

    @Test
    void adaptiveAndFlexRowsRearrangeWhenTheWindowNarrows() throws Exception
    {
        open(ADAPTIVE);
        // 800 pixels are "normal": two items in the first row, the third below; the area is as
        // high as its rows
        PageTestSupport.waitUntil("normal layout", () -> at("ai3").getMinY() > at("ai2").getMinY());
        // In the normal category ai1 and ai2 share a line, and ai3 breaks below them.
        assertEquals(at("ai1").getMinY(), at("ai2").getMinY());
        assertEquals(at("ai3").getMaxY(), at("ra").getMaxY());

        // At 1100 wide all three items share one line, with ai2 five pixels after ai1 from
        // coldistance. The area is only one item high, the adaptive line stays unbroken and the
        // flex column keeps both cells in one column.
        resizeWindow(1100, 500);
        PageTestSupport.waitUntil("wide layout", () -> at("ai3").getMinY() == at("ai1").getMinY() && at("fl4").getMinY() == at("fl1").getMinY());
        assertEquals(at("ai1").getMaxX() + 5, at("ai2").getMinX());
        assertEquals(200, at("ai3").getWidth());
        assertEquals(at("ai1").getHeight(), at("ra").getHeight());
        assertEquals(at("al1").getMinY(), at("al2").getMinY());
        assertEquals(at("fc1").getMinX(), at("fc2").getMinX());

        // Narrow makes every item break, and ai1's 100% equals the area width. The flex line wraps
        // because three 150 pixel cells plus two 5 pixel gaps need 460 pixels, more than the
        // narrowed window leaves.
        resizeWindow(450, 300);
        PageTestSupport.waitUntil("narrow layout", () -> at("ai2").getMinY() > at("ai1").getMinY() && at("ai3").getMinY() > at("ai2").getMinY());
        double areaWidth = at("ra").getWidth();
        assertEquals(areaWidth, at("ai1").getWidth());
        assertEquals(200, at("ai3").getWidth());
        assertEquals(at("ai3").getMaxY(), at("ra").getMaxY());
        // The adaptive line breaks after index 1 once its width falls under breakpixels 500, so
        // al2 moves below al1.
        PageTestSupport.waitUntil("line broken", () -> at("al2").getMinY() > at("al1").getMinY());
        assertTrue(at("fl3").getMinY() > at("fl2").getMinY());
        // Two 100 pixel high cells no longer fit above each other in the 300 pixel window, so the
        // second opens a new column.
        assertTrue(at("fc2").getMinX() > at("fc1").getMinX(), "flex column container wraps into a new column");
    }

    @Test
    void itemsTheServerInsertsTakeTheirPlaceInArrangedRows() throws Exception
    {
        open(ADAPTIVE);
        // fln is inserted before fl2 in the flex line, and ain is inserted between ai1 and ai2 in
        // the adaptive area.
        serverChanges(ADAPTIVE.replace("<label id='fl2'", "<label id='fln' text='FN' width='150'/><label id='fl2'")
                .replace("<adaptiveareaitem id='ai2'", "<adaptiveareaitem id='ain' widths='default:10%'><row id='ainr'><label id='ainl' text='new'/></row></adaptiveareaitem><adaptiveareaitem id='ai2'"));
        PageTestSupport.waitUntil("inserted item shown", () -> m_support.element("fln") != null && at("fln").getWidth() == 150);
        List<CC_Control> cells = m_support.element("fl1").getComponent().getCCParent().getCCChildren();
        // The client's child order must follow the markup order, not the order of arrival.
        assertEquals(List.of("fl1", "fln", "fl2", "fl3", "fl4"), cells.stream().map(CC_Control::getCCId).toList());
        // Inserted cells keep the 5 pixel coldistance on both sides.
        assertEquals(at("fln").getMaxX() + 5, at("fl2").getMinX());
        assertEquals(at("ai1").getMaxX() + 5, at("ain").getMinX());
        assertEquals(at("ain").getMaxX() + 5, at("ai2").getMinX());
        // the area still follows the window into another size category
        resizeWindow(1100, 500);
        PageTestSupport.waitUntil("wide layout", () -> at("ai3").getMinY() == at("ai1").getMinY());
    }

    @Test
    void scrollSplitAndSizeablePanesShowContentAndSendWhatTheUserChanged() throws Exception
    {
        open(PANES);
        CC_ScrollPane scrollPane = (CC_ScrollPane) control("sp");
        // Both the position and the content's layoutY of -60 are awaited, so the pane has really
        // moved its content.
        PageTestSupport.waitUntil("scrolled to 60", () -> scrollPane.getScrollPositionY() == 60 && scrollPane.getRealContent().getLayoutY() == -60);
        // the element scrolls twice, at once and much later, each time animated for 200 ms
        PageTestSupport.sleep(500);
        // dividerlocation 120 makes the left split 120 wide, and the 10 pixel step to the right
        // split is the divider.
        assertEquals(120, at("spl1").getWidth());
        assertEquals(at("spl1").getMaxX() + 10, at("spl2").getMinX());
        assertEquals(150, at("sz").getWidth());
        assertEquals(at("a1l").getMinY(), at("a2l").getMinY());
        // In the 500 pixel area both contents fit side by side, with the divider between them.
        assertTrue(at("asa2").getMinX() > at("asa1").getMaxX());

        // the user scrolls with the wheel and drags the divider and the sizer
        PageTestSupport.onFx(() -> {
            Bounds b = scrollPane.localToScreen(scrollPane.getLayoutBounds());
            Robot robot = new Robot();
            robot.mouseMove(b.getCenterX(), b.getCenterY());
            // One wheel notch over the centre of the pane scrolls it past 60.
            robot.mouseWheel(1);
        });
        PageTestSupport.waitUntil("scrolled by the wheel", () -> scrollPane.getScrollPositionY() > 60);
        // The real position after the wheel is kept, because the value the client posts must match
        // it.
        int scrolled = (int) scrollPane.getScrollPositionY();

        // Child 1 of the split pane and of the sizeable pane is the drag handle. Dragging by 60
        // and 50 gives 120+60 = 180 and 150+50 = 200.
        PageTestSupport.drag(control("spl").getCCChildren().get(1), 60, 0);
        PageTestSupport.drag(control("sz").getCCChildren().get(1), 50, 0);
        PageTestSupport.waitUntil("dragged", () -> control("spl1").getWidth() == 180 && control("sz").getWidth() == 200);

        // The user's values are posted with the Go round trip, and then the server's new values
        // 20, 200 and 250 replace them on screen.
        serverChanges(PANES.replace("0;60", "0;20").replace("dividerlocation='120'", "dividerlocation='200'").replace("width='150' height='120'", "width='250' height='120'"));
        m_support.waitForPosted("sp=0;" + scrolled);
        m_support.waitForPosted("spl=180");
        m_support.waitForPosted("sz=200");
        PageTestSupport.waitUntil("server values shown", () -> scrollPane.getScrollPositionY() == 20 && control("spl1").getWidth() == 200 && control("sz").getWidth() == 250);
    }

    @Test
    void splitPaneThatLosesASplitLaysOutWithout() throws Exception
    {
        open(PANES);
        // The control is held before the split is removed, because control("srl") cannot resolve
        // once the element is gone.
        CC_Control right = control("srl");
        serverChanges(PANES.replace("<splitpanesplit id='spl2'><row id='srr'><label id='srl' text='right'/></row></splitpanesplit>", "")
                .replace("width='150' height='120'", "width='250' height='120'"));
        // A null scene means the control was detached. The sizeable pane's new width shows that
        // the whole update was applied.
        PageTestSupport.waitUntil("split gone, page laid out", () -> right.getScene() == null && control("sz").getWidth() == 250);
    }

    @Test
    void layeredStackedAndHideablePanesShowTheRightChild() throws Exception
    {
        open(PANES);
        // Every layer fills the layered pane, and lp2 comes later among the children, so it is
        // drawn over lp1.
        assertEquals(at("lp"), at("lp1"));
        assertEquals(at("lp"), at("lp2"));
        assertTrue(PageTestSupport.onFx(() -> control("lp").getChildren().indexOf(control("lp2")) > control("lp").getChildren().indexOf(control("lp1"))));
        CC_Control stack = control("stp");
        // The child at index 1 is the front item, and it sits lower than the item behind it.
        assertEquals(control("sti2"), stack.getCCChildren().get(1));
        assertTrue(at("sti2").getMinY() > at("sti1").getMinY());

        // a click on the edge of the item behind brings it to the front
        PageTestSupport.onFx(() -> {
            Bounds b = control("sti1").localToScreen(control("sti1").getLayoutBounds());
            Robot robot = new Robot();
            // Five pixels below sti1's top edge lies above the lower front item, so the click
            // reaches the item behind.
            robot.mouseMove(b.getMinX() + 30, b.getMinY() + 5);
            robot.mouseClick(MouseButton.PRIMARY);
        });
        m_support.waitForPosted("sti1.action=invoke(");
        PageTestSupport.waitUntil("item 1 in front", () -> stack.getCCChildren().get(1) == control("sti1"));
        assertTrue(at("sti1").getMinY() > at("sti2").getMinY());

        double hideableX = at("hd").getMinX();
        assertTrue(PageTestSupport.onFx(() -> control("hdl").isVisible()));
        // trigger='1' brings sti2 back to the front, and hidden='true' collapses the hideable to
        // zero width.
        serverChanges(PANES.replace("<stackedpaneitem id='sti2'", "<stackedpaneitem id='sti2' trigger='1'").replace("hidden='false'", "hidden='true'"));
        PageTestSupport.waitUntil("item 2 in front, content hidden", () -> stack.getCCChildren().get(1) == control("sti2") && !control("hdl").isVisible()
                && at("hd").getWidth() == 0);
        // The label after the hideable moves to where the hideable began; the 10.5 tolerance
        // covers r3's 10 pixel coldistance.
        assertEquals(hideableX, at("after").getMinX(), 10.5);
    }

    @Test
    void adaptiveSplitAreaClosesAndOpensContent1() throws Exception
    {
        open(PANES);
        // The divider is found as the first CC_Button among the area's children.
        Node divider = PageTestSupport.onFx(() -> control("asa").getChildrenUnmodifiable().stream().filter(n -> n instanceof CC_Button).findFirst().get());
        // side by side, a click on the divider closes content 1 and another one opens it
        PageTestSupport.click(divider);
        PageTestSupport.waitUntil("content 1 closed", () -> control("asa1").getWidth() == 0);
        // With content 1 closed, content 2 starts right after the 8 pixel divider.
        assertEquals(at("asa").getMinX() + 8, at("asa2").getMinX());
        PageTestSupport.click(divider);
        PageTestSupport.waitUntil("content 1 open", () -> control("asa1").getWidth() > 0);

        // too narrow for both: content 1 closes and content 2 fills the area behind the divider;
        // opened by the user, content 1 lies on content 2 until the server's close trigger
        serverChanges(PANES.replace("width='500' height='60'", "width='200' height='60'"));
        PageTestSupport.waitUntil("condensed", () -> control("asa").getWidth() == 200 && control("asa1").getWidth() == 0);
        // At 200 wide, content 2 gets 200 - 8 = 192 pixels behind the divider. It stays 192 when
        // content 1 opens on top of it.
        assertEquals(192, at("asa2").getWidth());
        PageTestSupport.click(divider);
        PageTestSupport.waitUntil("content 1 on top", () -> control("asa1").getWidth() > 0);
        assertEquals(192, at("asa2").getWidth());
        // Adding closetrigger makes the server close the content that the user opened.
        serverChanges(PANES.replace("width='500' height='60'", "width='200' height='60' closetrigger='1'"));
        PageTestSupport.waitUntil("content 1 closed by the server", () -> control("asa1").getWidth() == 0);
    }

    @Test
    void whatAPaneDoesNotReportStaysOnTheClient() throws Exception
    {
        // Without the writeback attribute the divider position is not reported. scrolltotoptrigger
        // and scrollposition are both set so the test can see which one wins.
        open(PANES.replace(" withwritebackdividerlocation='true'", "").replace("scrollposition='0;60'", "scrollposition='0;60' scrolltotoptrigger='1'"));
        CC_ScrollPane scrollPane = (CC_ScrollPane) control("sp");
        // the scroll-to-top trigger comes first, the position wins
        PageTestSupport.waitUntil("scrolled to 60", () -> scrollPane.getScrollPositionY() == 60);
        PageTestSupport.drag(control("spl").getCCChildren().get(1), 60, 0);
        PageTestSupport.waitUntil("dragged", () -> control("spl1").getWidth() == 180);
        // a click on the item in front is not reported
        PageTestSupport.click(control("sti2"));
        // Dropping scrollposition and raising the trigger to 2 makes the client scroll to the top.
        serverChanges(PANES.replace(" withwritebackdividerlocation='true'", "").replace("scrollposition='0;60'", "scrolltotoptrigger='2'"));
        // Waiting for Go's own post ensures everything the client sends in this round is in
        // getPosted before the check.
        m_support.waitForPosted("go.action=invoke(");
        PageTestSupport.waitUntil("scrolled to top", () -> scrollPane.getScrollPositionY() == 0);
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("spl=") || p.startsWith("sti2.")), m_support.getPosted().toString());
    }

    @Test
    void tabbedPaneShowsTheSelectedTabAndSendsSelectionAndClose() throws Exception
    {
        open(TABS);
        PageTestSupport.waitUntil("second tab shown", () -> tabShown("tpt1"));
        // value='1' shows only the second tab; the other two have no width or are not visible.
        assertFalse(tabShown("tpt0") || tabShown("tpt2"));

        serverChanges(TABS.replace("value='1'", "value='0'"));
        PageTestSupport.waitUntil("first tab shown", () -> tabShown("tpt0") && !tabShown("tpt1"));

        PageTestSupport.click(tabButton("tpt2"));
        PageTestSupport.waitUntil("third tab shown", () -> tabShown("tpt2") && !tabShown("tpt0"));
        // Closing an unselected tab posts the close action and the selection index 2, while the
        // third tab stays shown.
        clickCloseIcon(tabButton("tpt1"));
        m_support.waitForPosted("tpt1.action=tabclose()");
        m_support.waitForPosted("tp=2");
        assertTrue(tabShown("tpt2"));
    }

    @Test
    void tabbedLineShowsTheSelectedTabAndSendsSelectionAndClose() throws Exception
    {
        open(TABS);
        assertEquals(control("tlt0"), selectedLineTab());
        // the value names the tab by its selection id
        serverChanges(TABS.replace("<tabbedline id='tl' value='0'", "<tabbedline id='tl' value='cee'"));
        PageTestSupport.waitUntil("Line C selected", () -> selectedLineTab() == control("tlt2"));

        PageTestSupport.click(control("tlt0"));
        // The click on a tab posts its invoke action and the line's new index.
        m_support.waitForPosted("tlt0.action=invoke()");
        m_support.waitForPosted("tl=0");
        assertEquals(control("tlt0"), selectedLineTab());
        // The close click only starts after the client is idle again, so its posts follow the
        // earlier ones.
        m_support.waitForIdle();
        clickCloseIcon(control("tlt1"));
        // The tabbed line reports closing through action2, and then it posts its index.
        m_support.waitForPosted("tlt1.action2=tabclose()");
        m_support.waitForPosted("tl=1");
    }

    @Test
    void outlookBarShowsContentUnderTheSelectedItemAndSendsTheSelection() throws Exception
    {
        open(TABS);
        assertEquals(control("obi0"), selectedItem());
        // The content sits directly under the selected item.
        assertEquals(at("obi0").getMaxY(), at("obc").getMinY());

        // value='2' selects Contacts, so the content moves under obi2.
        serverChanges(TABS.replace("<outlookbar id='ob' value='0'", "<outlookbar id='ob' value='2'"));
        PageTestSupport.waitUntil("Contacts selected", () -> selectedItem() == control("obi2") && at("obi2").getMaxY() == at("obc").getMinY());

        PageTestSupport.click(control("obi1"));
        m_support.waitForPosted("obi1.action=invoke()");
        m_support.waitForPosted("ob=1");
        PageTestSupport.waitUntil("content under Calendar", () -> selectedItem() == control("obi1") && at("obi1").getMaxY() == at("obc").getMinY());
    }

    @Test
    void tabStylesNameThePositionAndTheSelectionWithoutSimpleStyleManagement() throws Exception
    {
        // The style extension is written before open so the page is styled with simple style
        // management turned off for the 'tabs' sequence; the tabbed line uses that sequence
        // through fxstyleseqtabs.
        Path style = Files.createDirectories(m_root.resolve("eclntjsfserver/styles/defaultfx"));
        Files.writeString(style.resolve("fx.xml"), "<ccStyleExtension><styleValue><name>simpleStyleManagement:tabs</name><value>false</value></styleValue></ccStyleExtension>");
        open(TABS.replace("<tabbedline id='tl'", "<tabbedline id='tl' fxstyleseqtabs='tabs'"));
        // The style class names the sequence, the position and the selection: tlt0 is first and
        // selected, and tlt2 is last.
        assertTrue(control("tlt0").getStyleClass().contains("tabs_first_selected_sp"), control("tlt0").getStyleClass().toString());
        assertTrue(control("tlt2").getStyleClass().contains("tabs_last_sp"), control("tlt2").getStyleClass().toString());
    }

    @Test
    void reselectingIsSentOnlyWhenReselectable() throws Exception
    {
        open(TABS.replace("<tabbedline id='tl'", "<tabbedline id='tl' reselectable='true'"));
        // Only the tabbed line is reselectable. Clicking the already selected outlook item first
        // means that, by the time the later tlt0 post arrives, any obi0 post would already be
        // listed.
        PageTestSupport.click(control("obi0"));
        PageTestSupport.click(control("tlt0"));
        m_support.waitForPosted("tlt0.action=invoke()");
        assertFalse(m_support.getPosted().stream().anyMatch(p -> p.startsWith("obi0.") || p.startsWith("ob=")), m_support.getPosted().toString());
    }

    @Test
    void tabsAndItemsTheServerInsertsTakeTheirPlace() throws Exception
    {
        open(TABS);
        // New children are inserted before tpt2, obi1 and tlt2.
        serverChanges(TABS.replace("<tabbedpanetab id='tpt2'", "<tabbedpanetab id='tptn' text='New'><row id='trn'><label id='tln' text='new content'/></row></tabbedpanetab><tabbedpanetab id='tpt2'")
                .replace("<outlookbaritem id='obi1'", "<outlookbaritem id='obin' text='New'/><outlookbaritem id='obi1'")
                .replace("<tabbedlinetab id='tlt2'", "<tabbedlinetab id='tltn' text='New'/><tabbedlinetab id='tlt2'"));
        PageTestSupport.waitUntil("new item shown", () -> m_support.element("obin") != null && control("obin").getWidth() > 0 && control("tltn").getWidth() > 0);
        // Top to bottom: the selected obi0, then the content, then the new item, then obi1, with
        // no gaps.
        assertEquals(at("obi0").getMaxY(), at("obc").getMinY());
        assertEquals(at("obc").getMaxY(), at("obin").getMinY());
        assertEquals(at("obin").getMaxY(), at("obi1").getMinY());
        // The new line tab sits directly between tlt1 and tlt2.
        assertEquals(at("tlt1").getMaxX(), at("tltn").getMinX());
        assertEquals(at("tltn").getMaxX(), at("tlt2").getMinX());
        CC_Control newTab = tabButton("tptn");
        // Tab button positions are read on the FX thread in one call, so all three come from the
        // same layout pass.
        List<Double> xs = PageTestSupport.onFx(() -> List.of(tabButton("tpt1").getLayoutX(), newTab.getLayoutX(), tabButton("tpt2").getLayoutX()));
        assertTrue(xs.get(0) < xs.get(1) && xs.get(1) < xs.get(2), xs.toString());
        // A click on the inserted tab's button shows its content.
        PageTestSupport.click(newTab);
        PageTestSupport.waitUntil("new tab shown", () -> tabShown("tptn"));
    }
}
