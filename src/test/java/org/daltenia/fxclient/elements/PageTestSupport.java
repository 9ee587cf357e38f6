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

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.directupdate.FXDirectUpdateClient;
import org.daltenia.fxclient.controls.CCFxUtil;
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
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        Platform.setImplicitExit(false);
        onFx(() -> {
            CCFxUtil.initialize();
            LocalClientConfiguration.initialize();
            ClientMessageGenerator.initialize();
            FXDirectUpdateClient.initialize();
        });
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
        Platform.runLater(() -> {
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
        });
        try
        {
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
                if (pair.equals(pairOrPrefix) || ((pairOrPrefix.endsWith("=") || pairOrPrefix.endsWith("(")) && pair.startsWith(pairOrPrefix)))
                    return pair;
            }
            sleep(50);
        }
        throw new AssertionError("Server did not get " + pairOrPrefix + "; it got " + getPosted());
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
        onFx(() -> {
            m_stage = new Stage();
            m_browser = new PageBrowser(m_stage);
            m_browser.init(m_stage, m_serverUrl, "/demo/faces/" + name + ".jsp?ccstyle=defaultfx", "defaultfx", false, false);
            m_stage.setScene(new javafx.scene.Scene(m_browser, 800, 600));
            m_stage.show();
        });
        waitUntil("page " + name + " shown", () -> getPage().getPageRoot() != null && getPage().getPageRoot().getComponent().getScene() != null);
        return getPage();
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

    //------------------------------------------------------------------------
    // user input, through the screen
    //------------------------------------------------------------------------

    /**
     * Clicks the middle of the node with the mouse button, as a user does.
     */
    public static void click(Node node, MouseButton button, int count)
    {
        onFx(() -> {
            Bounds b = node.localToScreen(node.getBoundsInLocal());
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
        if (m_stage != null)
            onFx(() -> m_stage.hide());
        m_server.stop(0);
    }
}
