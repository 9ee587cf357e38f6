package org.daltenia.fxclient.elements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.directupdate.FXDirectUpdateClient;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.page.GlobalEventHandler;
import org.daltenia.fxclient.page.Page;
import org.daltenia.miniserver.MiniServer;
import org.daltenia.miniserver.MiniServerHttp;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs pages of the stand-in server in the client, for tests: starts the FX toolkit once, the
 * stand-in server on a free port of 127.0.0.1 over a page folder, and opens a page in a
 * PageBrowser the way PageBrowserStarter does. Steps run on the FX thread with bounded waits.
 */
public class PageTestSupport
{
    /**
     * Bound for every FX step and every poll loop: 20 seconds.
     */
    public static final long WAIT_MS = 20000;

    static boolean s_initialized;

    final Path m_root;
    final HttpServer m_server;
    final String m_serverUrl;
    Stage m_stage;
    PageBrowser m_browser;

    /**
     * Starts the stand-in server over the page folder root (pages are root/&lt;name&gt;.xml).
     */
    public PageTestSupport(Path root) throws IOException
    {
        startFx();
        m_root = root;
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        m_server = MiniServerHttp.start(0, root.toString());
        m_serverUrl = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    //------------------------------------------------------------------------
    // FX thread
    //------------------------------------------------------------------------

    /**
     * Starts the toolkit and the client services once per VM, as PageBrowserStarter.start does.
     */
    public static synchronized void startFx()
    {
        if (s_initialized)
            return;
        try
        {
            // startup throws IllegalStateException if the toolkit already runs in this VM; that
            // case is taken as started.
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        // Without this, hiding the last window between steps would end the toolkit, and later
        // runLater steps would never run.
        Platform.setImplicitExit(false);
        onFx(() -> {
            CCFxUtil.initialize();
            LocalClientConfiguration.initialize();
            ClientMessageGenerator.initialize();
            FXDirectUpdateClient.initialize();
        });
        // Set only after all services started, so a failing start is retried on the next call.
        s_initialized = true;
    }

    public static void onFx(Runnable r)
    {
        onFx(() -> {
            r.run();
            return null;
        });
    }

    /**
     * Runs the step on the FX thread and waits for it; its exception is thrown here.
     */
    public static <T> T onFx(Callable<T> c)
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        CountDownLatch latch = new CountDownLatch(1);
        // Throwable is caught, including the test's own AssertionError, so it is thrown again on
        // the calling thread, where JUnit sees it.
        Runnable step = () -> {
            try
            {
                result.set(c.call());
            }
            catch (Throwable t)
            {
                failure.set(t);
            }
            finally
            {
                latch.countDown();
            }
        };
        // called on the FX thread itself, the step runs at once
        if (Platform.isFxApplicationThread())
            step.run();
        else
            Platform.runLater(step);
        try
        {
            // On timeout the step may still run later; its result is then lost.
            if (!latch.await(WAIT_MS, TimeUnit.MILLISECONDS))
                throw new AssertionError("FX step did not end in time");
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
        if (failure.get() != null)
            throw new AssertionError("FX step failed: " + failure.get(), failure.get());
        return result.get();
    }

    /**
     * Waits until the condition, evaluated on the FX thread, is true.
     */
    public static void waitUntil(String what, Supplier<Boolean> condition)
    {
        // Each check is its own FX step. The sleep runs off the FX thread so the toolkit can
        // progress between checks. A null answer counts as false.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end)
        {
            if (Boolean.TRUE.equals(onFx(() -> condition.get())))
                return;
            sleep(50);
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    //------------------------------------------------------------------------
    // stand-in server
    //------------------------------------------------------------------------

    public String getServerUrl()
    {
        return m_serverUrl;
    }

    /**
     * Writes the page file; the server reads it anew on the next request.
     */
    public void writePage(String name, String xml) throws IOException
    {
        Files.write(m_root.resolve(name + ".xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * As writePage, in one step: a request served meanwhile reads the old or the new page, never an
     * empty or half written file (for pages changed while the client calls the server on its own).
     */
    public void replacePage(String name, String xml) throws IOException
    {
        // The temp file sits in the same folder, so the move is a rename on one file system. It is
        // not named <name>.xml, so it is never served as a page.
        Path temp = Files.write(m_root.resolve(name + ".tmp"), xml.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, m_root.resolve(name + ".xml"), java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes a PNG image of one colour (ARGB) into the page folder, e.g. for an image attribute.
     */
    public void writeImage(String name, int argb) throws IOException
    {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                image.setRGB(x, y, argb);
        // The name is used as given, so it carries its own extension, e.g. "red.png".
        javax.imageio.ImageIO.write(image, "png", m_root.resolve(name).toFile());
    }

    /**
     * Kept so that close() can remove from CLog.L every handler that logged() added.
     */
    static List<java.util.logging.Handler> s_logHandlers = new java.util.ArrayList<java.util.logging.Handler>();

    /**
     * Collects, until the test's support closes, the messages the client logs (CLog), each with
     * the exception it carries.
     */
    public static List<String> logged()
    {
        // Synchronized because client threads publish while the test reads.
        List<String> messages = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
        java.util.logging.Handler handler = new java.util.logging.Handler()
        {
            public void publish(java.util.logging.LogRecord record)
            {
                // Holds the raw message, with the thrown exception's toString appended, e.g.
                // "failed java.io.IOException: x".
                messages.add(record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        s_logHandlers.add(handler);
        CLog.L.addHandler(handler);
        return messages;
    }

    public List<String> getPosted()
    {
        return MiniServer.getInstance().getPostedPairs();
    }

    /**
     * Waits until the server got the pair name=value (or, for a prefix ending with "=" or "(",
     * a pair starting with it) and returns the pair.
     */
    public String waitForPosted(String pairOrPrefix)
    {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end)
        {
            for (String pair : getPosted())
            {
                // "f1.text=" matches "f1.text=abc", while "f1.text" matches only itself.
                if (pair.equals(pairOrPrefix) || ((pairOrPrefix.endsWith("=") || pairOrPrefix.endsWith("(")) && pair.startsWith(pairOrPrefix)))
                    return pair;
            }
            sleep(50);
        }
        throw new AssertionError("Server did not get " + pairOrPrefix + "; it got " + getPosted());
    }

    /**
     * Waits until the server got a pair starting with prefix after its first skip pairs and the
     * client shows the answer; returns the pairs from skip on.
     */
    public List<String> waitForRoundTrip(int skip, String prefix)
    {
        // Only pairs after the first skip count: with skip=3 and 5 pairs, pairs 4 and 5 are
        // checked and returned.
        waitUntil("server got " + prefix, () -> getPosted().stream().skip(skip).anyMatch(p -> p.startsWith(prefix)));
        waitForIdle();
        List<String> posted = getPosted();
        return posted.subList(skip, posted.size());
    }

    /**
     * Waits until no round trip runs and the page takes input again.
     */
    public void waitForIdle()
    {
        waitUntil("no round trip running", () -> !getPage().isJustCommunicatingToServer() && !GlobalEventHandler.isBlocked());
    }

    //------------------------------------------------------------------------
    // client
    //------------------------------------------------------------------------

    /**
     * Opens /demo/faces/&lt;name&gt;.jsp in a PageBrowser on a new stage, as
     * PageBrowserStarter.startPageBrowser does, and waits until the page shows its root.
     */
    public Page open(String name)
    {
        return open(m_serverUrl, name);
    }

    /**
     * As open(name), at another server address (e.g. mini://local or another http server).
     */
    public Page open(String serverUrl, String name)
    {
        return open(serverUrl, name, false);
    }

    /**
     * As open(serverUrl, name); with registerWindowEventFilter the window's close request goes to
     * the page browser, as PageBrowserStarter has it.
     */
    public Page open(String serverUrl, String name, boolean registerWindowEventFilter)
    {
        // one page at a time: the last one goes
        hideStage();
        onFx(() -> {
            m_stage = new Stage();
            m_browser = new PageBrowser(m_stage);
            m_browser.init(m_stage, serverUrl, "/demo/faces/" + name + ".jsp?ccstyle=defaultfx", "defaultfx", registerWindowEventFilter, false);
            m_stage.setScene(new javafx.scene.Scene(m_browser, 800, 600));
            m_stage.show();
        });
        // user input reaches the page once a window of it has the focus; without a window
        // manager a busy machine may not hand it over on the first request; sizes hold once laid out
        waitUntil("page " + name + " shown", () -> getPage().getPageRoot() != null && getPage().getPageRoot().getComponent().getScene() != null
                && !m_stage.getScene().getRoot().isNeedsLayout()
                && (Window.getWindows().stream().anyMatch(w -> w.isFocused()) || requestFocus(m_stage)));
        return getPage();
    }

    static boolean requestFocus(Window window)
    {
        window.requestFocus();
        return false;
    }

    public PageBrowser getBrowser()
    {
        return m_browser;
    }

    public Page getPage()
    {
        return m_browser.getPageContainer().getPage();
    }

    /**
     * Returns the element of the shown page with the id (null if there is none).
     */
    public PageElement element(String id)
    {
        return onFx(() -> getPage().getPageRoot().findPageElementById(id));
    }

    /**
     * Returns the inner JavaFX node of the control of the element with the id.
     */
    public Node node(String id)
    {
        return onFx(() -> ((CC_ControlHoldingInnerControl<?>) element(id).getComponent()).getNode());
    }

    //------------------------------------------------------------------------
    // user input, through the screen
    //------------------------------------------------------------------------

    /**
     * Clicks the middle of the node with the mouse button, as a user does.
     */
    public static void click(Node node, MouseButton button, int count)
    {
        // A click before the bounds settle could land beside the control.
        waitInPlace(node);
        onFx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            // The JavaFX Robot is created and used on the FX thread. It aims at the middle of the
            // screen bounds.
            Robot robot = new Robot();
            robot.mouseMove(b.getMinX() + b.getWidth() / 2, b.getMinY() + b.getHeight() / 2);
            for (int i = 0; i < count; i++)
                robot.mouseClick(button);
        });
    }

    public static void click(Node node)
    {
        click(node, MouseButton.PRIMARY, 1);
    }

    /**
     * Waits until the node stays in place (a page just shown and a dialog just opened still move
     * their controls for some turns).
     */
    static void waitInPlace(Node node)
    {
        // last holds the previous bounds and the count of polls in a row with equal bounds. Null
        // bounds, or a width of 1 or less, reset the count. A,A,A,A counts 0,1,2,3, so the fourth
        // poll ends the wait.
        Object[] last = { null, 0 };
        waitUntil("node in place", () -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
            last[1] = b != null && b.getWidth() > 1 && b.equals(last[0]) ? (Integer) last[1] + 1 : 0;
            last[0] = b;
            return (Integer) last[1] >= 3;
        });
    }

    /**
     * Clicks the node count times while the modifier key (e.g. CONTROL, SHIFT) is held down.
     */
    public static void clickWith(KeyCode modifier, Node node, int count)
    {
        // The modifier is pressed and released in FX steps of their own around the click.
        onFx(() -> new Robot().keyPress(modifier));
        click(node, MouseButton.PRIMARY, count);
        onFx(() -> new Robot().keyRelease(modifier));
    }

    /**
     * Presses the primary button in the middle of the node, moves the mouse by dx/dy in a few
     * steps (each in its own FX turn) and releases it, as a user drags.
     */
    public static void drag(Node node, double dx, double dy)
    {
        waitInPlace(node);
        Bounds b = onFx(() -> node.localToScreen(node.getBoundsInLocal()));
        double x = b.getMinX() + b.getWidth() / 2;
        double y = b.getMinY() + b.getHeight() / 2;
        onFx(() -> {
            Robot robot = new Robot();
            robot.mouseMove(x, y);
            robot.mousePress(MouseButton.PRIMARY);
        });
        // With dx=100 the mouse goes to +25, +50, +75 and +100. Each move is its own FX turn, and
        // the sleep lets drag events arrive in between.
        for (int i = 1; i <= 4; i++)
        {
            double step = i / 4.0;
            onFx(() -> new Robot().mouseMove(x + dx * step, y + dy * step));
            sleep(50);
        }
        onFx(() -> new Robot().mouseRelease(MouseButton.PRIMARY));
    }

    /**
     * Types the keys (letters, digits and blanks) into the focused control.
     */
    public static void type(String text)
    {
        onFx(() -> {
            Robot robot = new Robot();
            for (char c : text.toCharArray())
            {
                if (Character.isUpperCase(c))
                {
                    robot.keyPress(KeyCode.SHIFT);
                    // Upper case is SHIFT plus the key named by the letter.
                    robot.keyType(KeyCode.getKeyCode(String.valueOf(c)));
                    robot.keyRelease(KeyCode.SHIFT);
                }
                else
                    robot.keyType(c == ' ' ? KeyCode.SPACE : KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(c))));
            }
        });
    }

    public static void press(KeyCode... keys)
    {
        onFx(() -> {
            Robot robot = new Robot();
            // Pressed in order and released in reverse, so press(CONTROL, A) gives Ctrl+A.
            for (KeyCode k : keys)
                robot.keyPress(k);
            for (int i = keys.length - 1; i >= 0; i--)
                robot.keyRelease(keys[i]);
        });
    }

    /**
     * Closes the stage and stops the server.
     */
    public void close()
    {
        // hideStage may time out; the finally still stops the server and drops the log handlers.
        try
        {
            hideStage();
        }
        finally
        {
            // the page's elements go with the test (timers, polling, ports), as do the dialogs
            // left open
            if (m_stage != null)
            {
                onFx(() -> m_browser.destroyPageContainer());
                // A copy, because hiding a window removes it from Window.getWindows().
                onFx(() -> new java.util.ArrayList<Window>(Window.getWindows()).forEach(Window::hide));
            }
            m_server.stop(0);
            s_logHandlers.forEach(CLog.L::removeHandler);
            s_logHandlers.clear();
        }
    }

    /**
     * Waits until the server got nothing new for half a second and no round trip runs: the calls
     * that timers and pollers of the page still make are done.
     */
    public void settle()
    {
        // A count of -1 makes the first poll record the size and start the clock. Each new pair
        // restarts the 500 ms.
        long[] countAndTime = { -1, 0 };
        waitUntil("server calls settled", () -> {
            if (getPosted().size() != countAndTime[0])
            {
                countAndTime[0] = getPosted().size();
                countAndTime[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - countAndTime[1] > 500 && !getPage().isJustCommunicatingToServer()
                    && !GlobalEventHandler.isBlocked();
        });
    }

    /**
     * Hides the page shown once its last round trip is answered: the events stay blocked for the
     * next page if one is cut off.
     */
    void hideStage()
    {
        // Nothing has been opened yet.
        if (m_stage == null)
            return;
        try
        {
            // waitForIdle reads the page, so it runs only while one is shown. The finally hides
            // the stage even if the wait times out.
            if (onFx(() -> m_browser.getPageContainer() != null && getPage() != null))
                waitForIdle();
        }
        finally
        {
            onFx(() -> m_stage.hide());
        }
    }
}
