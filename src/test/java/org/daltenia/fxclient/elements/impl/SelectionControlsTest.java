/*
 * Exercises the selection controls: each test formats elements into PAGE, opens it, checks what
 * the control shows, lets the server change the page through serverChanges, acts as a user and
 * then checks the id=value strings that send makes the client post. serverChanges only rewrites
 * the page file; the new attributes reach the client with the reply to the next click on b1, which
 * send waits for. Controls are fetched by id and cast to the expected CC type. Their state is read
 * on the FX thread through onFx or polled with waitUntil.
 */
package org.daltenia.fxclient.elements.impl;

import static org.daltenia.fxclient.elements.PageTestSupport.click;
import static org.daltenia.fxclient.elements.PageTestSupport.onFx;
import static org.daltenia.fxclient.elements.PageTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.input.KeyCode;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_AutoComplete;
import org.daltenia.fxclient.cccontrols.impl.CC_CheckBox;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboBox;
import org.daltenia.fxclient.cccontrols.impl.CC_DateSelection;
import org.daltenia.fxclient.cccontrols.impl.CC_RadioButton;
import org.daltenia.fxclient.cccontrols.impl.CC_ScrollBar;
import org.daltenia.fxclient.cccontrols.impl.CC_Slider;
import org.daltenia.fxclient.cccontrols.impl.CC_Toggle;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The selection controls (checkbox, radiobutton, toggle, combobox, comboboxitem, autocomplete,
 * touchselector, slider, scrollbar, calendar) on pages of the stand-in server: each shows the
 * page's attributes, the user's input reaches the server and the server's changes show after the
 * next round trip.
 */
public class SelectionControlsTest
{
    /**
     * Every page has one row r1 with the elements under test followed by the send button b1; write
     * fills the %s with String.format.
     */
    static final String PAGE = "<page id='page'><row id='r1'>%s<button id='b1' text='Send'/></row></page>";

    /**
     * %1$s fills the value of all three buttons from one argument, so String.format(RADIOS, "b")
     * selects rb2, whose refvalue is b.
     */
    static final String RADIOS = "<radiobutton id='rb1' group='g' refvalue='a' value='%1$s' text='A'/>"
            + "<radiobutton id='rb2' group='g' refvalue='b' value='%1$s' text='B'/><radiobutton id='rb3' group='g' refvalue='c' value='%1$s' text='C'/>";

    /**
     * Two %s: the first is co1's value, the second co2's; co1 takes its items from the binding,
     * co2 from its comboboxitem children.
     */
    static final String COMBOS = "<combobox id='co1' width='120' value='%s' validvaluesbinding='v1;1;One;;;2;Two;;'/>"
            + "<combobox id='co2' width='120' value='%s'><comboboxitem id='x' text='Ex' valuecomment='c'/><comboboxitem id='y' text='Why'/></combobox>";

    /**
     * extcalendarid hol names the file hol.ccextcalendar that the calendar tests write to the
     * root; the value is a time in milliseconds, shown in Berlin time.
     */
    static final String CALENDAR = "<calendar id='ca1' value='%s' timezone='Europe/Berlin' extcalendarid='hol'/>";

    /** 2024-04-30 23:30 UTC, in Berlin 2024-05-01 01:30 */
    static final long MAY1 = 1714519800000L;

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; the calendar tests add multiples of it, e.g.
     * MAY1 + 45 × DAY is 2024-06-15 01:30 in Berlin.
     */
    static final long DAY = 86400000L;

    /**
     * Per-test temporary directory holding the pages, images and data files the controls fetch.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_s;

    @BeforeEach
    void start() throws Exception
    {
        m_s = new PageTestSupport(m_root);
    }

    @AfterEach
    void close()
    {
        m_s.close();
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    void open(String elements) throws Exception
    {
        // The page is written before opening, so the first request finds it.
        write(elements);
        m_s.open("sel");
    }

    void write(String elements) throws Exception
    {
        // Each write replaces the whole page sel.
        m_s.writePage("sel", String.format(PAGE, elements));
    }

    /**
     * The server's page changes to the elements; the send button brings it.
     */
    void serverChanges(String elements) throws Exception
    {
        write(elements);
        send();
    }

    /**
     * Clicks the send button and waits until its round trip is done.
     */
    void send()
    {
        // Counts the earlier b1 actions, so the wait below needs a new one.
        long sent = m_s.getPosted().stream().filter(p -> p.startsWith("b1.action=")).count();
        click(control("b1").getNode());
        // Done only when a new b1.action was posted and the page is no longer occupied; the tests
        // rely on this to see the server's changes right after send returns.
        waitUntil("send", () -> m_s.getPosted().stream().filter(p -> p.startsWith("b1.action=")).count() > sent && !m_s.getPage().isOccupied());
    }

    @SuppressWarnings("unchecked")
    <T extends CC_Control> T control(String id)
    {
        // The cast is unchecked, so a wrong type fails only where the result is assigned.
        return (T) m_s.element(id).getComponent();
    }

    /**
     * The shown node of the style class with the text below root (below the open popups if root
     * is null).
     */
    static Node find(Parent root, String styleClass, String text)
    {
        return onFx(() -> {
            // With root null, every showing PopupWindow is searched; this is where the tests look
            // for combo and autocomplete list cells.
            List<Parent> roots = root != null ? List.of(root)
                    : Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing()).map(w -> w.getScene().getRoot()).collect(Collectors.toList());
            for (Parent r : roots)
                for (Node n : r.lookupAll(styleClass))
                    if (n.isVisible() && text.equals(((Labeled) n).getText()))
                        return n;
            // Fails at once with an AssertionError instead of waiting, so callers use it only
            // where the node is already shown.
            throw new AssertionError("no " + styleClass + " " + text);
        });
    }

    //------------------------------------------------------------------------
    // jobs
    //------------------------------------------------------------------------

    @Test
    void checkBoxShowsAndSendsItsState() throws Exception
    {
        open("<checkbox id='cb1' selected='false' text='Check'/>");
        CC_CheckBox cb = control("cb1");
        assertEquals("Check", onFx(() -> cb.getNode().getText()));
        assertEquals(false, onFx(() -> cb.isSelected()));
        serverChanges("<checkbox id='cb1' selected='true' text='Check'/>");
        // The server set selected to true; the click below turns it off, so cb1=false is posted.
        waitUntil("server's state", () -> cb.isSelected());
        click(cb.getNode());
        send();
        m_s.waitForPosted("cb1=false");
    }

    @Test
    void radioButtonsSendTheLatestChosenValueOfTheirGroup() throws Exception
    {
        open(String.format(RADIOS, "b"));
        CC_RadioButton rb1 = control("rb1"), rb2 = control("rb2"), rb3 = control("rb3");
        assertEquals("A", onFx(() -> rb1.getNode().getText()));
        assertTrue(onFx(() -> rb2.getNode().isSelected() && !rb1.getNode().isSelected() && !rb3.getNode().isSelected()));
        serverChanges(String.format(RADIOS, "c"));
        waitUntil("server's value", () -> rb3.getNode().isSelected() && !rb2.getNode().isSelected());
        // Clicking rb1 and then rb2 leaves only rb2 selected; the group sends its latest choice.
        click(rb1.getNode());
        click(rb2.getNode());
        assertTrue(onFx(() -> rb2.getNode().isSelected() && !rb1.getNode().isSelected() && !rb3.getNode().isSelected()));
        send();
        m_s.waitForPosted("rb2=b");
        // rb1's earlier choice is not posted.
        assertFalse(m_s.getPosted().contains("rb1=a"), m_s.getPosted().toString());
    }

    @Test
    void toggleShowsAndSendsItsState() throws Exception
    {
        // Two images, green and red in ARGB; pixel (1,1) of the shown image tells which one the
        // toggle shows.
        m_s.writeImage("on.png", 0xff00ff00);
        m_s.writeImage("off.png", 0xffff0000);
        String toggle = "<toggle id='tg1' selected='%s' text='Toggle' imagetrue='on.png' imagefalse='off.png'/>";
        open(String.format(toggle, "false"));
        CC_Toggle tg = control("tg1");
        // selected false shows imagefalse, the red one.
        assertEquals(0xffff0000, (int) onFx(() -> tg.getNode().getImage().getPixelReader().getArgb(1, 1)));
        assertTrue(onFx(() -> tg.lookupAll(".label").stream().anyMatch(n -> "Toggle".equals(((Labeled) n).getText()))));
        serverChanges(String.format(toggle, "true"));
        waitUntil("server's state", () -> tg.getNode().getImage().getPixelReader().getArgb(1, 1) == 0xff00ff00);
        // From true, a click switches to false, shown in red again.
        click(tg.getNode());
        send();
        m_s.waitForPosted("tg1=false");
        assertEquals(0xffff0000, (int) onFx(() -> tg.getNode().getImage().getPixelReader().getArgb(1, 1)));
    }

    @Test
    void comboBoxShowsItsItemsAndSendsTheChosenId() throws Exception
    {
        open(String.format(COMBOS, "2", "y"));
        CC_ComboBox co1 = control("co1"), co2 = control("co2");
        // The items show their texts, One and Two, from the binding.
        assertEquals("[One, Two]", onFx(() -> co1.getNode().getItems().toString()));
        assertEquals("[Ex, Why]", onFx(() -> co2.getNode().getItems().toString()));
        // The value y selects the item whose id is y, shown as Why.
        assertEquals("Why", onFx(() -> co2.getNode().getValue().toString()));
        serverChanges(String.format(COMBOS, "1", "y"));
        waitUntil("server's value", () -> "1".equals(co1.getSelectionAsString()));
        click(co2.getNode());
        // The open list shows Ex with its valuecomment c on a second line; choosing it posts the
        // id x, not the text.
        click(find(null, ".list-cell", "Ex\nc"));
        send();
        m_s.waitForPosted("co2=x");
    }

    @Test
    void autoCompleteOffersTheServersProposalsAndSendsTheChosenOne() throws Exception
    {
        // The proposals the control fetches from valuesurl; each has an id and a text.
        Files.writeString(m_root.resolve("names.ccautocomplete"),
                "<proposals><proposal id='m1' text='Maria'/><proposal id='m2' text='Mario'/><proposal id='p1' text='Paul'/></proposals>");
        String autoComplete = "<autocomplete id='ac1' width='150' value='%s' valuesurl='names.ccautocomplete' autocompletetimer='200'/>";
        open(String.format(autoComplete, "Paula"));
        CC_AutoComplete ac = control("ac1");
        waitUntil("page's value", () -> "Paula".equals(ac.getTextContent()));
        serverChanges(String.format(autoComplete, "Pia"));
        waitUntil("server's value", () -> "Pia".equals(ac.getTextContent()));
        click(ac.getNode().getEditor());
        // Selecting all makes the typed text replace Pia.
        onFx(() -> ac.getNode().getEditor().selectAll());
        PageTestSupport.type("mar");
        // Of the three proposals only Maria and Mario are offered for "mar", and the list must be
        // showing.
        waitUntil("proposals", () -> ac.getNode().isShowing() && "[Maria, Mario]".equals(ac.getNode().getItems().toString()));
        click(find(null, ".list-cell", "Mario"));
        send();
        // The chosen proposal is posted by its id, m2.
        m_s.waitForPosted("ac1=m2");
    }

    @Test
    void touchSelectorSendsItsValueAndWrapsAround() throws Exception
    {
        String selector = "<touchselector id='ts1' width='60' height='100' value='%s' validvaluesbinding='v1;a;A;;;b;B;;;c;C;;'/>";
        open(String.format(selector, "a"));
        CC_Control ts = control("ts1");
        // find asserts that A is shown and fails otherwise.
        find(ts, ".label", "A");
        serverChanges(String.format(selector, "c"));
        find(ts, ".label", "C");
        // The first of the two buttons steps backward and the second forward. From C the second
        // shows A, wrapping at the end; from A the first shows C and then B.
        Node[] upDown = onFx(() -> ts.lookupAll(".button").toArray(new Node[0]));
        click(upDown[1]);
        find(ts, ".label", "A");
        click(upDown[0]);
        click(upDown[0]);
        find(ts, ".label", "B");
        send();
        m_s.waitForPosted("ts1=b");
    }

    @Test
    void sliderSendsItsValueWithinItsBounds() throws Exception
    {
        String slider = "<slider id='sl1' width='200' value='%s' minvalue='10' maxvalue='48' majortickspacing='10' minortickspacing='5'/>";
        open(String.format(slider, "30"));
        CC_Slider sl = control("sl1");
        // The slider is expected to show a max of 45, although maxvalue is 48.
        assertEquals("10.0-30.0-45.0", onFx(() -> sl.getNode().getMin() + "-" + sl.getNode().getValue() + "-" + sl.getNode().getMax()));
        serverChanges(String.format(slider, "40"));
        waitUntil("server's value", () -> sl.getValue() == 40);
        click(sl.getNode());
        // END moves the focused slider to its max, 45, which is posted.
        PageTestSupport.press(KeyCode.END);
        send();
        m_s.waitForPosted("sl1=45");
        // The server's 40 is not sent back once the user has changed the value.
        assertFalse(m_s.getPosted().contains("sl1=40"), m_s.getPosted().toString());
    }

    @Test
    void scrollBarSendsItsValueWithinItsBounds() throws Exception
    {
        String scrollBar = "<scrollbar id='sb1' orientation='vertical' width='20' height='200' value='%s' sbminvalue='0' sbmaxvalue='40' sbsize='10'/>";
        open(String.format(scrollBar, "10"));
        CC_ScrollBar sb = control("sb1");
        // sbsize becomes the visible amount 10, and vertical becomes VERTICAL.
        assertEquals("VERTICAL 0.0-10.0-40.0-10.0", onFx(() -> sb.getNode().getOrientation() + " " + sb.getNode().getMin() + "-" + sb.getNode().getValue() + "-" + sb.getNode().getMax() + "-" + sb.getNode().getVisibleAmount()));
        serverChanges(String.format(scrollBar, "39"));
        waitUntil("server's value", () -> sb.getValue() == 39);
        Node increment = onFx(() -> sb.getNode().lookup(".increment-button"));
        // Two increments from 39 end at 40, the max, not beyond it.
        click(increment);
        click(increment);
        send();
        m_s.waitForPosted("sb1=40");
        assertEquals(40, (long) onFx(() -> sb.getValue()));
    }

    @Test
    void calendarShowsTheMonthOfItsValueAndSendsThePickedDay() throws Exception
    {
        // May 2 is marked not selectable.
        Files.writeString(m_root.resolve("hol.ccextcalendar"), "<extcalendar><day date='20240502' selectable='false'/></extcalendar>");
        open(String.format(CALENDAR, MAY1));
        CC_DateSelection ca = control("ca1");
        // getMonths is zero-based in the default locale, so index 4 is May and index 5 June, as
        // the calendar's labels should read in that locale.
        String[] months = DateFormatSymbols.getInstance().getMonths();
        find(ca, ".label", months[4]);
        // MAY1 is still April 30 in UTC but day 1 in Berlin, so the selected day follows the
        // timezone attribute.
        assertEquals(1, (int) onFx(() -> ca.getSelectedDate().get(Calendar.DAY_OF_MONTH)));
        Node day2 = find(ca, ".label", "2");
        // May 2 is disabled by the external calendar.
        assertTrue(onFx(() -> day2.isDisabled()));
        // MAY1 + 31 days is 2024-06-01 01:30 in Berlin, so the calendar moves to June with day 1
        // selected.
        serverChanges(String.format(CALENDAR, MAY1 + 31 * DAY));
        find(ca, ".label", months[5]);
        waitUntil("server's day", () -> ca.getSelectedDate().get(Calendar.DAY_OF_MONTH) == 1);
        click(find(ca, ".label", "15"));
        send();
        // June 15 is 45 days after May 1 (day 30 is May 31, day 31 is June 1), and the time 01:30
        // is kept.
        m_s.waitForPosted("ca1=" + (MAY1 + 45 * DAY));
    }

    //------------------------------------------------------------------------
    // rules
    //------------------------------------------------------------------------

    @Test
    void checkBoxTripleStateShowsNullAsUndefined() throws Exception
    {
        // %1$s gives both boxes the same attribute; only cb1 is triple state.
        String boxes = "<checkbox id='cb1' triplestate='true' %1$s/><checkbox id='cb2' %1$s/>";
        open(String.format(boxes, "selected='true'"));
        CC_CheckBox cb1 = control("cb1"), cb2 = control("cb2");
        // natts='selected' leaves selected without a value: the triple state cb1 shows null and
        // indeterminate, the plain cb2 shows false.
        serverChanges(String.format(boxes, "natts='selected'"));
        waitUntil("undefined", () -> cb1.isSelected() == null && cb1.getNode().isIndeterminate());
        assertEquals(false, onFx(() -> cb2.isSelected()));
        click(cb1.getNode());
        // The click leaves a defined state, which is read before sending and must be the value
        // posted.
        Boolean shown = onFx(() -> cb1.isSelected());
        send();
        m_s.waitForPosted("cb1=" + shown);
        assertTrue(shown != null);
    }

    @Test
    void toggleStartsUndefinedAndIgnoresClicksWhenDisabled() throws Exception
    {
        m_s.writeImage("on.png", 0xff00ff00);
        m_s.writeImage("null.png", 0xff0000ff);
        // tg1 has no selected attribute and so shows imagenull, the blue one; tg2 is disabled and
        // selected.
        open("<toggle id='tg1' imagetrue='on.png' imagenull='null.png'/><toggle id='tg2' enabled='false' selected='true'/>");
        CC_Toggle tg1 = control("tg1"), tg2 = control("tg2");
        assertEquals(0xff0000ff, (int) onFx(() -> tg1.getNode().getImage().getPixelReader().getArgb(1, 1)));
        click(tg1.getNode());
        click(tg2.getNode());
        // One click on tg1 from undefined shows imagetrue; tg2 ignores its click.
        assertEquals(0xff00ff00, (int) onFx(() -> tg1.getNode().getImage().getPixelReader().getArgb(1, 1)));
        assertEquals(true, onFx(() -> tg2.getSelected()));
        send();
        m_s.waitForPosted("tg1=true");
        // tg2 posts nothing.
        assertFalse(m_s.getPosted().stream().anyMatch(p -> p.startsWith("tg2=")), m_s.getPosted().toString());
    }

    @Test
    void radioButtonGroupsAreSeparateAndTheDefaultStandsForNoValue() throws Exception
    {
        open("<radiobutton id='rb1' group='g1' refvalue='a'/><radiobutton id='rb2' group='g1' refvalue='b' isdefault='true'/>"
                + "<radiobutton id='rb3' group='g2' refvalue='c' value='x'/><radiobutton id='rb4' group='g2' refvalue='d' value='x'/>");
        CC_RadioButton rb1 = control("rb1"), rb2 = control("rb2"), rb3 = control("rb3"), rb4 = control("rb4");
        // rb2 is selected as isdefault although no button has a value; the value x of rb3 and rb4
        // matches neither refvalue c nor d, so g2 starts empty.
        assertTrue(onFx(() -> rb2.getNode().isSelected() && !rb1.getNode().isSelected() && !rb3.getNode().isSelected() && !rb4.getNode().isSelected()));
        click(rb4.getNode());
        // Selecting rb4 in g2 leaves rb2 selected in g1.
        assertTrue(onFx(() -> rb2.getNode().isSelected() && rb4.getNode().isSelected()));
        click(rb1.getNode());
        send();
        m_s.waitForPosted("rb1=a");
        // Each group posts its own choice.
        m_s.waitForPosted("rb4=d");
    }

    @Test
    void comboBoxItemsFollowTheServer() throws Exception
    {
        String combos = "<combobox id='co1' withnullitem='true' defaultvalue='2' validvaluesbinding='v1;1;One;;;2;@null@;;'>"
                + "<comboboxitem id='x' text='Ex'/><comboboxitem id='y' text='Why'/></combobox><combobox id='co2' value='zz'><comboboxitem id='x2' text='Ex'/></combobox>";
        open(combos);
        CC_ComboBox co1 = control("co1"), co2 = control("co2");
        // The expected order is the binding's items, then the children, then an empty entry for
        // withnullitem; co1 has no value, so defaultvalue 2 is selected.
        assertEquals("[One, 2, Ex, Why, ]", onFx(() -> co1.getNode().getItems().toString()));
        assertEquals("2", onFx(() -> co1.getSelectionAsString()));
        // co2's value zz matches no item, so it is added after Ex and stays selected.
        assertEquals("[Ex, zz]", onFx(() -> co2.getNode().getItems().toString()));
        assertEquals("zz", onFx(() -> co2.getSelectionAsString()));
        // as the server answers a change: the item y is unchanged, x is gone
        serverChanges("<combobox id='co1' value='1'><comboboxitem id='y'/></combobox><combobox id='co2'><comboboxitem id='x2'/></combobox>");
        // After the change x is dropped, and y keeps its text Why although the new item has none;
        // the binding items stay.
        waitUntil("server's items", () -> "[One, 2, Why, ]".equals(co1.getNode().getItems().toString()));
        assertEquals("1", onFx(() -> co1.getSelectionAsString()));
    }

    @Test
    void autoCompleteSendsTheTypedTextWithoutProposals() throws Exception
    {
        // Only ac1 gets a proposals file; ac2's url names no file.
        Files.writeString(m_root.resolve("names.ccautocomplete"), "<proposals><proposal id='m1' text='Maria'/></proposals>");
        open("<autocomplete id='ac1' width='150' valuesurl='names.ccautocomplete' autocompletetimer='100'/>"
                + "<autocomplete id='ac2' width='150' valuesurl='missing.ccautocomplete' autocompletetimer='100'/>");
        CC_AutoComplete ac1 = control("ac1"), ac2 = control("ac2");
        click(ac2.getNode().getEditor());
        // Typing in ac2 finds no proposals.
        PageTestSupport.type("ma");
        click(ac1.getNode().getEditor());
        PageTestSupport.type("ma");
        waitUntil("proposal", () -> ac1.getNode().isShowing());
        click(find(null, ".list-cell", "Maria"));
        PageTestSupport.press(KeyCode.END);
        PageTestSupport.type("x");
        // Longer than autocompletetimer 100, so a lookup for Mariax would have run by now; none is
        // offered and no list shows.
        PageTestSupport.sleep(500);
        assertEquals("[][] Mariax", onFx(() -> ac1.getNode().getItems().toString() + ac2.getNode().getItems() + " " + ac1.getTextContent()));
        assertFalse(onFx(() -> ac1.getNode().isShowing() || ac2.getNode().isShowing()));
        send();
        // Without a chosen proposal the text itself is posted: Mariax rather than the id m1, and
        // the typed ma for ac2.
        m_s.waitForPosted("ac1=Mariax");
        m_s.waitForPosted("ac2=ma");
    }

    @Test
    void daysOfTheAdditionalMonthFallInTheFollowingMonth() throws Exception
    {
        // 2024-12-10 and 2024-02-10, 12:00 in Berlin
        long december = 1733828400000L, february = 1707562800000L;
        // showadditionalmonth shows a second month grid after the month of the value.
        String calendar = "<calendar id='%s' value='%s' timezone='Europe/Berlin' calendarstyle='showadditionalmonth:true'/>";
        open(String.format(calendar, "ca1", december) + String.format(calendar, "ca2", february));
        CC_DateSelection ca1 = control("ca1"), ca2 = control("ca2");
        // 15 stands in December and, in the additional grid, in January
        click(onFx(() -> ca1.lookupAll(".label").stream().filter(n -> n.isVisible() && "15".equals(((Labeled) n).getText())).reduce((a, b) -> b).get()));
        // March 30 is a day that February does not have
        click(find(ca2, ".label", "30"));
        send();
        m_s.waitForPosted("ca1=" + (december + 36 * DAY));
        m_s.waitForPosted("ca2=" + (february + 49 * DAY));
    }

    @Test
    void calendarReadsEachShownMonthOfTheExternalCalendar() throws Exception
    {
        // May 2 is not selectable, and June 3 has only a background color.
        Files.writeString(m_root.resolve("hol.ccextcalendar"), "<extcalendar><day date='20240502' selectable='false'/><day date='20240603' background='#00FF00'/></extcalendar>");
        // ca2 uses extcalendarmode 1 and starts in June.
        open(String.format(CALENDAR, MAY1) + "<calendar id='ca2' timezone='Europe/Berlin' extcalendarid='hol' extcalendarmode='1' value='" + (MAY1 + 31 * DAY) + "'/>");
        CC_DateSelection ca1 = control("ca1"), ca2 = control("ca2");
        click(find(ca1, ".label", "2"));
        Node day3 = find(ca2, ".label", "3");
        // In mode 1, June 3, listed only with a background, is disabled.
        assertTrue(onFx(() -> day3.isDisabled()));
        click(day3);
        send();
        // Clicks on disabled days select nothing, so no ca post is made.
        assertFalse(m_s.getPosted().stream().anyMatch(p -> p.startsWith("ca")), m_s.getPosted().toString());
        // The second label with a graphic is clicked to move ca1 on; the next find expects June.
        click(onFx(() -> ca1.lookupAll(".label").stream().filter(n -> ((Labeled) n).getGraphic() != null).toArray(Node[]::new)[1]));
        find(ca1, ".label", DateFormatSymbols.getInstance().getMonths()[5]);
        Node june3 = find(ca1, ".label", "3");
        // Once June is shown, its day 3 gets the background from the external calendar on the
        // parent of its label.
        assertTrue(onFx(() -> june3.getParent().getStyle().contains("-fx-background-color:#00FF00")));
        click(june3);
        send();
        // June 3 is 33 days after May 1.
        m_s.waitForPosted("ca1=" + (MAY1 + 33 * DAY));
    }
}
