/*
 * Checks the client elements that act without a user action of their own: timers, inactivity and
 * trigger calls, long polling, direct updates, message listeners, the scroll notifier, size
 * transfer, the client monitor, the focus listener and the session closer. Each test opens page t,
 * which page() builds from the fixed ROW plus the test's elements, and waits until the OK button
 * b1 has a width. Server-side changes are made by rewriting the page file. What the client sent is
 * read from the posted name=value pairs, counted by prefix with count(). clickOK() waits for an
 * idle client and a focused window before it clicks.
 */
package org.daltenia.fxclient.elements.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Bounds;
import javafx.scene.control.Labeled;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Timers, polling and server triggers: invisible elements that call the server on their own, push
 * server-side changes to the client or report client state, on pages of the stand-in server.
 */
public class TimersAndTriggersTest
{
    /**
     * Every page starts with this row: label l1, whose text the tests change on the server; field
     * f1, which already holds abc; and button b1 for round trips.
     */
    static final String ROW = "<row id='r1'><label id='l1' text='one'/><field id='f1' text='abc' width='150'/><button id='b1' text='OK'/></row>";

    static final String LONGPOLLING = "<longpolling id='lp' longpollingurl='t.cclongpolling' duration='100'/>";

    @TempDir
    Path m_root;

    /**
     * Set by open() and closed after each test when set.
     */
    PageTestSupport m_support;

    @AfterEach
    void close()
    {
        if (m_support != null)
            m_support.close();
    }

    static String page(String elements)
    {
        // The extra elements follow the row inside the one page element.
        return "<page id='page'>" + ROW + elements + "</page>";
    }

    void open(String elements) throws Exception
    {
        // A null address opens the page at m_support's own server URL.
        open(null, elements);
    }

    /**
     * Opens the page t holding the row and the elements, at the server address (null: the stand-in
     * over HTTP).
     */
    void open(String serverUrl, String elements) throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("t", page(elements));
        m_support.open(serverUrl == null ? m_support.getServerUrl() : serverUrl, "t");
        // A width on the button marks the first layout.
        PageTestSupport.waitUntil("page laid out", () -> control("b1").getWidth() > 0);
    }

    /**
     * The element's control (FX thread).
     */
    CC_Control control(String id)
    {
        return m_support.getPage().getPageRoot().findPageElementById(id).getComponent();
    }

    String text(String id)
    {
        // The label's inner node is a Labeled, whose text is what the user sees.
        return ((Labeled) ((CC_Label) control(id)).getNode()).getText();
    }

    long count(String prefix)
    {
        // Counts posted pairs, so repeated sends by the same element add up across round trips.
        return m_support.getPosted().stream().filter(p -> p.startsWith(prefix)).count();
    }

    /**
     * The user clicks the button once no round trip runs.
     */
    void clickOK()
    {
        // waitForIdle comes first so the click does not land while a round trip is still running.
        m_support.waitForIdle();
        PageTestSupport.waitUntil("window focused", () -> control("b1").getScene().getWindow().isFocused());
        PageTestSupport.click(PageTestSupport.onFx(() -> control("b1")));
    }

    /**
     * The user clicks into the field and types the text.
     */
    void typeIntoField(String text)
    {
        PageTestSupport.waitUntil("window focused", () -> control("f1").getScene().getWindow().isFocused());
        // No text is selected, so the typed text is added to the field's abc; typing x posts
        // f1=abcx.
        PageTestSupport.click(PageTestSupport.onFx(() -> control("f1")));
        PageTestSupport.type(text);
    }

    //------------------------------------------------------------------------
    // one test per job
    //------------------------------------------------------------------------

    @Test
    void timerCallsTheServerEveryDuration() throws Exception
    {
        open("<timer id='t' duration='600'/>");
        long start = System.currentTimeMillis();
        PageTestSupport.waitUntil("two timer calls", () -> count("t.action=invoke(") >= 2);
        // The timer may already be running when start is taken, so the check asks for 1000 ms
        // rather than the 1200 ms of two full periods.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    void inactivityCallComesDurationAfterTheLastInput() throws Exception
    {
        open("<callserveroninactivity id='ina' duration='800'/>");
        typeIntoField("x");
        long typed = System.currentTimeMillis();
        m_support.waitForPosted("ina.action=invoke(");
        // The call must not come sooner than 800 ms after the typing, and the typed value is
        // posted as well, as f1=abcx.
        assertTrue(System.currentTimeMillis() - typed >= 800);
        m_support.waitForPosted("f1=abcx");
    }

    @Test
    void triggerCallComesDurationAfterTheTriggerArrived() throws Exception
    {
        open("<callserverontrigger id='trg' duration='700'/>");
        // The page written before the click carries the trigger, so the click's answer brings it.
        m_support.writePage("t", page("<callserverontrigger id='trg' trigger='1' duration='700'/>"));
        clickOK();
        long clicked = System.currentTimeMillis();
        m_support.waitForRoundTrip(0, "b1.action=");
        // the next answers carry no trigger again
        m_support.writePage("t", page("<callserverontrigger id='trg' duration='700'/>"));
        m_support.waitForPosted("trg.action=invoke(");
        // The call is timed from the click, because the trigger arrived in that click's answer.
        assertTrue(System.currentTimeMillis() - clicked >= 700);
    }

    @Test
    void longPollingBringsAServerChangeWithoutUserAction() throws Exception
    {
        longPollingBringsAServerChange(null);
    }

    void longPollingBringsAServerChange(String serverUrl) throws Exception
    {
        open(serverUrl, LONGPOLLING);
        // Only the page file changes and no click follows, so the new label text can only come
        // through the polling.
        m_support.writePage("t", page(LONGPOLLING).replace("'one'", "'two'"));
        PageTestSupport.waitUntil("server change shown", () -> "two".equals(text("l1")));
        m_support.waitForPosted("lp.action=invoke(");
    }

    @Test
    void directUpdateSetsAnAttributeWithoutRoundTrip() throws Exception
    {
        open("<clientdirectupdate id='du'/>");
        int posted = m_support.getPosted().size();
        // The line gives the update type, element l1, attribute text and the new value, separated
        // by semicolons.
        Files.write(m_root.resolve("ccdirectupdate.ccdirectupdate"), "ccComponentUpdate;l1;text;pushed\n".getBytes(StandardCharsets.UTF_8));
        PageTestSupport.waitUntil("pushed value shown", () -> "pushed".equals(text("l1")));
        // The posted list has the same size as before the push, so the change needed no round
        // trip.
        assertEquals(posted, m_support.getPosted().size());
    }

    @Test
    void messageOnTheBusReachesTheServer() throws Exception
    {
        open("<messagelistener id='ml' commandfilter='hello' delay='200'/>");
        // The message's name and arguments reach the server as message(hello,a,b), together with
        // the auto-triggered flag.
        MessageBusFactory.getInstance().sendMessage("hello(a,b)");
        m_support.waitForPosted("ml.action=message(hello,a,b)");
        m_support.waitForPosted("ml.autotriggered=true");
    }

    /**
     * Four rows sit in a pane 100 pixels high, the first three holding 80-pixel labels. The
     * notifier in the fourth row therefore starts out of view, at least 240 pixels down.
     */
    static final String SCROLLED = "<row id='r2'><scrollpane id='sp' width='200' height='100'>"
            + "<row id='s1'><label id='sl1' text='line 1' height='80'/></row><row id='s2'><label id='sl2' text='line 2' height='80'/></row>"
            + "<row id='s3'><label id='sl3' text='line 3' height='80'/></row><row id='s4'><scrollnotifier id='sn'/><label id='sl4' text='end'/></row>"
            + "</scrollpane></row>";

    @Test
    void scrollNotifierCallsTheServerWhenScrolledIntoView() throws Exception
    {
        open(SCROLLED);
        Bounds b = PageTestSupport.onFx(() -> control("sp").localToScreen(control("sp").getLayoutBounds()));
        // Up to 20 wheel steps at the pane's center, 200 ms apart, stopping as soon as the
        // notifier has called.
        for (int i = 0; i < 20 && count("sn.action=invoke(") == 0; i++)
        {
            // Any action by the notifier before its invoke would mean it called while still
            // hidden.
            assertEquals(0, count("sn.action="), "called before it was in view");
            PageTestSupport.onFx(() -> {
                Robot robot = new Robot();
                robot.mouseMove(b.getCenterX(), b.getCenterY());
                robot.mouseWheel(1);
            });
            PageTestSupport.sleep(200);
        }
        m_support.waitForPosted("sn.action=invoke(");
    }

    @Test
    void sizeTransferSendsTheSizeOfItsParent() throws Exception
    {
        open("<row id='r2'><label id='l2' text='size'/><sizetransfer id='st' flush='true'/></row>");
        // The first size goes out without any click, right after the page opens.
        m_support.waitForPosted("st=");
        // Narrowing the window to 500 pixels changes the parent's size, which sends a second pair.
        PageTestSupport.onFx(() -> m_support.getBrowser().getScene().getWindow().setWidth(500));
        PageTestSupport.waitUntil("new size sent", () -> count("st=") == 2);
        // Takes the component that findPageElementWithComponent gives for st. reduce keeps the
        // last st= pair, which must read that component's width;height in whole pixels.
        CC_Control row = PageTestSupport.onFx(() -> m_support.getPage().getPageRoot().findPageElementById("st").findPageElementWithComponent().getComponent());
        assertEquals("st=" + (int) row.getWidth() + ";" + (int) row.getHeight(), m_support.getPosted().stream().filter(p -> p.startsWith("st=")).reduce((a, c) -> c).get());
        // The parent fits inside the window, which is 500 pixels wide.
        assertTrue(row.getWidth() <= 500);
    }

    @Test
    void clientMonitorSendsItsFiguresWithEachRequest() throws Exception
    {
        open("<clientmonitor id='mon'/>");
        clickOK();
        m_support.waitForRoundTrip(0, "b1.action=");
        // Each figure must be a run of digits; the pattern fixes their names and their order.
        assertTrue(m_support.getPosted().stream().anyMatch(p -> p.matches("mon=roundtrip:\\d+;uiupdate:\\d+;maxmemory:\\d+;freememory:\\d+;totalmemory:\\d+")), m_support.getPosted().toString());
    }

    @Test
    void focusListenerReportsTheApplicationLosingAndGainingFocus() throws Exception
    {
        open("<clientfocuslistener id='fl'/>");
        Stage stage = (Stage) PageTestSupport.onFx(() -> control("b1").getScene().getWindow());
        // as PageBrowserStarter does with the window of the client
        PageTestSupport.onFx(() -> CCPopupManager.registerPrimaryStage(stage));
        // Showing and focusing a second stage takes the focus from the client window, which must
        // post clientfocuschange(false).
        Stage other = PageTestSupport.onFx(() -> {
            Stage s = new Stage();
            s.setScene(new javafx.scene.Scene(new javafx.scene.layout.Pane(), 100, 100));
            s.show();
            s.requestFocus();
            return s;
        });
        m_support.waitForPosted("fl.action=clientfocuschange(false)");
        PageTestSupport.onFx(() -> {
            // Hiding the other stage and focusing the client window again must post
            // clientfocuschange(true).
            other.hide();
            stage.requestFocus();
        });
        m_support.waitForPosted("fl.action=clientfocuschange(true)");
    }

    @Test
    void removedSessionCloserEndsTheServerSession() throws Exception
    {
        open("<sessioncloser id='sc'/>");
        String session = PageTestSupport.onFx(() -> m_support.getPage().getJSessionId());
        // The next answer no longer holds the session closer.
        m_support.writePage("t", page(""));
        clickOK();
        m_support.waitForRoundTrip(0, "b1.action=");
        // a second click at once would be a double click
        PageTestSupport.sleep(700);
        clickOK();
        // The second click runs under a new session id.
        PageTestSupport.waitUntil("new session", () -> !session.equals(m_support.getPage().getJSessionId()));
    }

    //------------------------------------------------------------------------
    // rules and branches
    //------------------------------------------------------------------------

    @Test
    void timerTypesCountFromTheLastRoundTripOrTheLastActivity() throws Exception
    {
        // rt counts from the last round trip and la from the last user activity. off has a
        // duration of 0 and odd an unknown duration type, and neither may ever call.
        String timers = "<timer id='rt' duration='1000' durationtype='lastroundtrip'/><timer id='la' duration='1000' durationtype='lastactivity'/>"
                + "<timer id='off' duration='0'/><timer id='odd' duration='200' durationtype='other'/>";
        open(timers);
        // a duration that arrives restarts the timer, so later answers leave it out
        m_support.writePage("t", page(timers.replaceAll(" duration='\\d+'", "")));
        // clicks every 400 ms: round trips and activity hold back both
        clickOK();
        m_support.waitForRoundTrip(0, "b1.action=");
        // The counts after the first click's round trip are the base. The 400 ms gaps are shorter
        // than the 1000 ms durations, so neither timer may call during the clicks.
        long rt = count("rt.action="), la = count("la.action=");
        for (int i = 0; i < 3; i++)
        {
            PageTestSupport.sleep(400);
            PageTestSupport.onFx(() -> new Robot().mouseMove(0, 0));
            clickOK();
        }
        long lastClick = System.currentTimeMillis();
        assertEquals(rt, count("rt.action="));
        assertEquals(la, count("la.action="));
        PageTestSupport.waitUntil("both after the clicks", () -> count("rt.action=") > rt && count("la.action=") > la);
        // Both calls come a full duration after the last click.
        assertTrue(System.currentTimeMillis() - lastClick >= 1000);
        // typing is activity without round trips: only the round trip timer calls
        long rt2 = count("rt.action="), la2 = count("la.action=");
        typeIntoField("x");
        // Six keys 300 ms apart give about 1.8 s without a round trip. That is longer than rt's
        // 1000 ms, while each key keeps la from reaching its duration.
        for (int i = 0; i < 6; i++)
        {
            PageTestSupport.sleep(300);
            PageTestSupport.type("y");
        }
        assertTrue(count("rt.action=") > rt2);
        assertEquals(la2, count("la.action="));
        assertEquals(0, count("off.action=") + count("odd.action="));
    }

    @Test
    void inactivityCallsOnceUntilTheNextInput() throws Exception
    {
        open("<callserveroninactivity id='ina' duration='500'/>");
        typeIntoField("x");
        m_support.waitForPosted("ina.action=invoke(");
        // 1200 ms is more than twice the 500 ms duration, yet only one call may come without new
        // input.
        PageTestSupport.sleep(1200);
        assertEquals(1, count("ina.action="));
        PageTestSupport.type("y");
        // One key starts the next period.
        PageTestSupport.waitUntil("second call", () -> count("ina.action=") == 2);
    }

    @Test
    void longPollingStopsOnFalseAndRestartsOnTheRestartTrigger() throws Exception
    {
        open(LONGPOLLING);
        // a poll longer than the server's wait is answered reconnect and polling goes on
        PageTestSupport.sleep(1500);
        // With the page file deleted, the wait below expects the polling thread's run flag to turn
        // false.
        Files.delete(m_root.resolve("t.xml"));
        LONGPOLLINGElement lp = (LONGPOLLINGElement) m_support.element("lp");
        PageTestSupport.waitUntil("polling stopped on false", () -> !lp.m_pollingThread.i_continueToRun);
        // This change must not arrive while polling is stopped, so 1500 ms later no lp action has
        // been posted.
        m_support.writePage("t", page(LONGPOLLING).replace("'one'", "'two'"));
        PageTestSupport.sleep(1500);
        assertEquals(0, count("lp.action="));
        // The restart trigger comes with the click's answer, which also shows three; polling then
        // brings four without a click.
        m_support.writePage("t", page(LONGPOLLING.replace("/>", " restarttrigger='1'/>")).replace("'one'", "'three'"));
        clickOK();
        PageTestSupport.waitUntil("click answered", () -> "three".equals(text("l1")));
        m_support.writePage("t", page(LONGPOLLING.replace("/>", " restarttrigger='1'/>")).replace("'one'", "'four'"));
        PageTestSupport.waitUntil("server change shown", () -> "four".equals(text("l1")));
        m_support.waitForPosted("lp.action=invoke(");
    }

    @Test
    void longPollingOfTheInProcessServerGoesThroughTheClientTrigger() throws Exception
    {
        longPollingBringsAServerChange("mini://local");
    }

    @Test
    void directUpdateAppliesWholeComponentUpdatesOnly() throws Exception
    {
        open("<clientdirectupdate id='du'/>");
        // Only the last of the three lines applies: the first has another update type, and the
        // second names an element that does not exist.
        Files.write(m_root.resolve("ccdirectupdate.ccdirectupdate"),
                "ccOther;l1;text;no\nccComponentUpdate;nosuch;text;x\nccComponentUpdate;l1;text;two\n".getBytes(StandardCharsets.UTF_8));
        PageTestSupport.waitUntil("update shown", () -> "two".equals(text("l1")));
        // a message split over two parts of the stream is applied once it is whole
        CLIENTDIRECTUPDATEElement du = (CLIENTDIRECTUPDATEElement) m_support.element("du");
        // Feeds the polling thread directly. The first part has no end marker, so after 300 ms the
        // label still shows two; the second part completes three and adds the marker.
        byte[] first = "ccComponentUpdate;l1;text;thr".getBytes(StandardCharsets.UTF_8);
        byte[] second = "ee@@@@@ccUpdateEnd@@@@@".getBytes(StandardCharsets.UTF_8);
        du.m_pollingThread.reactOnDataReceived(first, first.length);
        PageTestSupport.sleep(300);
        assertEquals("two", PageTestSupport.onFx(() -> text("l1")));
        du.m_pollingThread.reactOnDataReceived(second, second.length);
        PageTestSupport.waitUntil("joined update shown", () -> "three".equals(text("l1")));
    }

    @Test
    void messageListenerFiltersAndSendsTheLastMessageWithinItsDelay() throws Exception
    {
        // ml passes only messages named hello and waits 300 ms before sending; ml2 listens for the
        // client's own no-activity message.
        open("<messagelistener id='ml' commandfilter='hello' delay='300'/><messagelistener id='ml2' commandfilter='dalteniaNoActivity1'/>");
        // other(x) fails the filter. hello(1) and hello(2) come 150 ms apart, within the delay, so
        // only hello(2) is sent, and only once.
        MessageBusFactory.getInstance().sendMessage("other(x)");
        MessageBusFactory.getInstance().sendMessage("hello(1)");
        PageTestSupport.sleep(150);
        MessageBusFactory.getInstance().sendMessage("hello(2)");
        m_support.waitForPosted("ml.action=message(hello,2)");
        assertEquals(1, count("ml.action="));
        // the client's own messages: one second without input
        long before = count("ml2.action=message(dalteniaNoActivity1)");
        typeIntoField("x");
        long typed = System.currentTimeMillis();
        PageTestSupport.waitUntil("no-activity message sent", () -> count("ml2.action=message(dalteniaNoActivity1)") > before);
        // The no-activity message comes at least one second after the last key.
        assertTrue(System.currentTimeMillis() - typed >= 1000);
    }

    @Test
    void sizeTransferSendsCategoriesAndOnlyChangedValues() throws Exception
    {
        open("<row id='r2'><label id='l2' text='size'/><sizetransfer id='st' horizontalcategories='narrow:100;wide:5000' verticalcategories='none'/></row>");
        clickOK();
        m_support.waitForRoundTrip(0, "b1.action=");
        // The width is reported as the category wide, and with vertical categories set to none the
        // second part is null.
        assertEquals(1, count("st=wide;null"), m_support.getPosted().toString());
        // The 700 ms pause keeps the clicks apart. Since the size has not changed, the second
        // round trip adds no st= pair.
        PageTestSupport.sleep(700);
        clickOK();
        PageTestSupport.waitUntil("second click answered", () -> count("b1.action=") == 2);
        assertEquals(1, count("st="));
    }

    @Test
    void sessionCloserKeepsTheSessionWhileClosingIsBlocked() throws Exception
    {
        open("<sessioncloser id='sc'/>");
        String session = PageTestSupport.onFx(() -> m_support.getPage().getJSessionId());
        m_support.writePage("t", page(""));
        PageTestSupport.waitUntil("window focused", () -> control("b1").getScene().getWindow().isFocused());
        // as the client does for a short while when it reloads the page
        CCStaticContext.getInstance().blockClosingOfServerSession();
        // The button is clicked while closing is still blocked.
        PageTestSupport.click(PageTestSupport.onFx(() -> control("b1")));
        m_support.waitForRoundTrip(0, "b1.action=");
        PageTestSupport.sleep(700);
        clickOK();
        // Also waits for the second round trip to finish before the session id is compared.
        PageTestSupport.waitUntil("second click answered", () -> count("b1.action=") == 2 && !m_support.getPage().isJustCommunicatingToServer());
        // With closing blocked, the session id stays as it was, whereas
        // removedSessionCloserEndsTheServerSession gets a new one.
        assertEquals(session, PageTestSupport.onFx(() -> m_support.getPage().getJSessionId()));
    }
}
