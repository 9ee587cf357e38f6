/*
 * Collects static JavaFX helpers for the client: scheduling work onto the FX application thread,
 * snapshotting nodes into images, walking the scene graph for positions and containers, loading
 * stylesheets, opening popup dialogs, preparing file choosers, matching key and mouse events, and
 * finding screens. Static state is shared by all callers: the UI thread captured by initialize, a
 * cache of stylesheet URLs, a flag that suppresses scrolling components into view, and a counter
 * that forces stylesheets to be fetched again. Style setup runs initializeStyle, then
 * initializeOneStyle for each entry, which calls findStyleSheetResourceName to turn a style name
 * into a URL. Dialogs are shown first and sized afterwards by a queued runnable that reads the
 * content's minimum size. Every snapshot blocks CC_Control layouting until it finishes.
 */
package org.daltenia.fxclient.controls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.comm.http.EmbeddedTomcat;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.clientfx.util.valuemgmt.FontValueManager;
import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.BRUTEFORCE_UpdateTooltip;
import org.daltenia.fxclient.cccontrols.impl.CC_ScrollPane;
import org.daltenia.fxclient.cccontrols.impl.CC_TabbedLine;
import org.daltenia.fxclient.cccontrols.impl.ICC_EditText;
import org.daltenia.miniserver.MiniServer;

/**
 * Utility functions for handling with JavaFX API
 */
public class CCFxUtil implements ICCConstants {

    /**
     * Thread captured by initialize and returned by getFxWorkerThread; it stays null until
     * initialize has run.
     */
    static Thread s_fxThread;

    /**
     * Maps the key "style/webAppUrlNS" to a stylesheet URL. Only the plain web-app case of
     * findStyleSheetResourceName stores entries here; replay, embedded and mini names are rebuilt
     * on every call.
     */
    static Map<String, String> s_styleSheetResourceNames = new HashMap<String, String>();

    /**
     * When true, ensureThatContainedComponentIsShown returns without scrolling. This is a plain
     * flag, not a count, so one unblock call clears any number of block calls.
     */
    static boolean s_ensureComponentVisibilityBlocked = false;

    //================================================================
    //
    // Memorize the UI thread
    //
    //================================================================
    public static void initialize() {
        // Must be called on the FX application thread, because the calling thread is recorded as
        // the UI thread.
        s_fxThread = Thread.currentThread();
        //
        // initialize awesome font (if available)
        try {
            // Loading the font once registers its family with JavaFX, so CSS can then use it at
            // any size; the 12 is only the size of the returned Font. If the resource is missing,
            // getResource returns null and the resulting exception is logged at info level and not
            // rethrown.
            Font.loadFont(
                    CCFxUtil.class.getResource("/org/daltenia/client/resources/fonts/fontawesome-webfont.ttf").toExternalForm(),
                    12);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem loading awesome font", t);
        }
    }

    static class DummyClass {
    }

    //================================================================
    //
    // Block / Unblock capability to ensure contained component visibility in scrollPanes
    //
    //================================================================
    public static void blockEnsureComponentVisibility() {
        // Must be paired with unblockEnsureComponentVisibility; until then every scroll-into-view
        // request through this class is ignored.
        s_ensureComponentVisibilityBlocked = true;
    }

    public static void unblockEnsureComponentVisibility() {
        s_ensureComponentVisibilityBlocked = false;
    }

    //================================================================
    //
    // Call of java invoke later
    //
    //================================================================
    public static void invokeLater(Runnable runnable) {
        // Platform.runLater can be called from any thread; runnables run on the FX thread in the
        // order they were queued.
        Platform.runLater(runnable);
    }

    public static void invokeMuchLater(Runnable runnable) {
        // Delays the runnable by 50 extra passes through the FX event queue, so events queued in
        // the meantime (layout, focus, other runLater calls) are handled first.
        invokeMuchLater(runnable, 50);
    }

    public static void invokeWithDelay(Runnable runnable, long delay) {
        // Each call starts its own background thread, which sleeps for delay milliseconds and then
        // queues the runnable on the FX thread. If the sleep is interrupted the exception is
        // swallowed and the runnable is queued early.
        Runnable tr = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (Throwable t) {

                }
                invokeLater(runnable);
            }
        };
        new Thread(tr).start();
    }

    /**
     * Each level queues a runnable that calls back with counter - 1, so the target runs after
     * counter + 1 queue passes. For counter 2: queue w2, w2 queues w1, w1 queues the runnable,
     * giving three passes; the default of 50 gives 51.
     */
    private static void invokeMuchLater(Runnable runnable, int counter) {
        if (counter > 0) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    CCFxUtil.invokeMuchLater(runnable, counter - 1);
                }
            });
        } else {
            Platform.runLater(runnable);
        }
    }

    //================================================================
    //
    // Size correct scaling of images (down in size) - e.g. for thumbnails
    //
    //================================================================
    public static ImageView adaptImageSizeKeepingRatioAndSize(ImageView original, int toWidth, int toHeight) {
        // Sets both fit bounds on the given view and returns that same instance, not a copy.
        // Whether the aspect ratio is kept depends on the view's own preserveRatio setting; the
        // width and height read above do not affect the result.
        Image originalImage = original.getImage();
        int width = (int) originalImage.getWidth();
        int height = (int) originalImage.getHeight();
        original.setFitHeight(toHeight);
        original.setFitWidth(toWidth);
        return original;
    }

    /**
     * Returns the original image untouched when the target size already matches exactly. Otherwise
     * it returns a new snapshot image no larger than toWidth x toHeight, with the source aspect
     * ratio kept.
     */
    public static Image adaptImageSizeKeepingRatioAndSize(Image original, int toWidth, int toHeight) {
        int fromWidth = (int) original.getWidth();
        int fromHeight = (int) original.getHeight();

        // adapt only if necessary
        if (toWidth == fromWidth && toHeight == fromHeight) {
            return original;
        }

        // calculate factor for scaling
        double factorWidth = ((double) fromWidth) / toWidth;
        // The larger shrink factor wins, so both dimensions fit the target box. Example: 400x200
        // into 100x100 gives factors 4 and 2; with factor 4 the result is 100x50.
        double factorHeight = ((double) fromHeight) / toHeight;
        double factor = factorWidth;
        if (factorHeight > factor) {
            factor = factorHeight;
        }

        // adapt sizes with factor
        toWidth = (int) Math.round(fromWidth / factor);
        toHeight = (int) Math.round(fromHeight / factor);

        // An ImageView renders the scaled image so it can be snapshotted; the Image itself is
        // never resampled.
        ImageView iv = new ImageView(original);
        iv.setFitWidth(toWidth);
        iv.setFitHeight(toHeight);

        // now use minWidth/minHeight to calculate true outcome
        toWidth = (int) iv.minWidth(-1);
        toHeight = (int) iv.minHeight(-1);

        // Passing null parameters makes captureView use default SnapshotParameters, with a white
        // fill.
        return captureView(iv, toWidth, toHeight, null);
    }

    //================================================================
    //
    // Some useful node functions
    //
    //================================================================
    public static void dumpNode(Node node) {
        // Prints the class names of the whole subtree to standard output, indented two spaces per
        // depth level; it does not use the client log.
        dumpNode(node, 0);
    }

    private static void dumpNode(Node node, int level) {
        for (int i = 0; i < level; ++i) {
            System.out.print("  ");
        }
        System.out.println(node.getClass().getName());
        if (node instanceof Parent) {
            Parent pNode = (Parent) node;
            for (Node child : pNode.getChildrenUnmodifiable()) {
                dumpNode(child, level + 1);
            }
        }
    }

    /**
     * Compares only the key code: modifiers are ignored and numpad digits are not folded to row
     * digits.
     */
    public static boolean checkIfMatchesKeyCodeOnly(FXValueManager.CCHotKeyInfo hotKey, KeyEvent keyEvent) {
        if (hotKey.m_keyCode == keyEvent.getCode()) {
            return true;
        }
        return false;
    }

    /**
     * Numpad digits are first mapped to row digits, so a hot key defined on DIGIT5 also fires for
     * NUMPAD5. Alt, Shift and Control must match exactly; the meta key is not compared.
     */
    public static boolean checkIfMatches(FXValueManager.CCHotKeyInfo hotKey, KeyEvent keyEvent) {
        KeyCode eventKeyCode = keyEvent.getCode();
        eventKeyCode = updateKeyCode(eventKeyCode);

        if (hotKey.m_keyCode == eventKeyCode && hotKey.m_isAltDown == keyEvent.isAltDown()
                && hotKey.m_isShiftDown == keyEvent.isShiftDown()
                && hotKey.m_isControlDown == keyEvent.isControlDown()) {
            return true;
        }
        return false;
    }

    /**
     * Only NUMPAD0 to NUMPAD9 are mapped, each to the DIGIT key with the same number; any other
     * code, null included, is returned unchanged.
     */
    public static KeyCode updateKeyCode(KeyCode eventKeyCode) {
        if (eventKeyCode == KeyCode.NUMPAD0) {
            eventKeyCode = KeyCode.DIGIT0;
        } else if (eventKeyCode == KeyCode.NUMPAD1) {
            eventKeyCode = KeyCode.DIGIT1;
        } else if (eventKeyCode == KeyCode.NUMPAD2) {
            eventKeyCode = KeyCode.DIGIT2;
        } else if (eventKeyCode == KeyCode.NUMPAD3) {
            eventKeyCode = KeyCode.DIGIT3;
        } else if (eventKeyCode == KeyCode.NUMPAD4) {
            eventKeyCode = KeyCode.DIGIT4;
        } else if (eventKeyCode == KeyCode.NUMPAD5) {
            eventKeyCode = KeyCode.DIGIT5;
        } else if (eventKeyCode == KeyCode.NUMPAD6) {
            eventKeyCode = KeyCode.DIGIT6;
        } else if (eventKeyCode == KeyCode.NUMPAD7) {
            eventKeyCode = KeyCode.DIGIT7;
        } else if (eventKeyCode == KeyCode.NUMPAD8) {
            eventKeyCode = KeyCode.DIGIT8;
        } else if (eventKeyCode == KeyCode.NUMPAD9) {
            eventKeyCode = KeyCode.DIGIT9;
        }
        return eventKeyCode;
    }

    /**
     * Returns the node's top-left corner in screen coordinates. On newer runtimes localToScreen
     * does this directly; it returns null when the node is not shown in a window.
     */
    public static Point2D getScreenPosition(Node n) {
        if (JavaVersion.isBeforeJava8()) {
            return getScreenPositionOld(n);
        } else {
            Point2D p = new Point2D(0, 0);
            return n.localToScreen(p);
        }
    }

    /**
     * Fallback for runtimes where JavaVersion reports a version before Java 8: scene coordinates
     * plus the scene's offset inside its window plus the window's screen position. Requires the
     * node to be in a scene that is in a window.
     */
    private static Point2D getScreenPositionOld(Node n) {
        Point2D p = new Point2D(0, 0);
        p = n.localToScene(p);
        Scene s = n.getScene();
        Window w = s.getWindow();
        p = new Point2D(p.getX() + s.getX() + w.getX(), p.getY() + s.getY() + w.getY());
        return p;
    }

    /**
     * Scene coordinates divided by the CCScalePane scale. Example: scene position (300, 100) at
     * scale 2 gives (150, 50).
     */
    public static Point2D getScaledScenePosition(Node n) {
        Point2D p = getScenePosition(n);
        return getScaledSceneXY(p.getX(), p.getY());
    }

    public static Point2D getScenePosition(Node n) {
        Point2D p = new Point2D(0, 0);
        p = n.localToScene(p);
        return p;
    }

    /**
     * Transforms the top and bottom edges to screen space and subtracts them, so scaling by
     * ancestors counts. Example: height 20 under a 1.5 scale measures 30.
     */
    public static double getScreenHeight(CC_Control n) {
        Point2D origin = new Point2D(0, 0);
        Point2D bottom = new Point2D(0, n.getHeight());
        origin = n.localToScreen(origin);
        bottom = n.localToScreen(bottom);
        return bottom.getY() - origin.getY();
    }

    /**
     * Same method as getScreenHeight, but across the width, using the left and right edges.
     */
    public static double getScreenWidth(CC_Control n) {
        Point2D origin = new Point2D(0, 0);
        Point2D right = new Point2D(n.getWidth(), 0);
        origin = n.localToScreen(origin);
        right = n.localToScreen(right);
        return right.getX() - origin.getX();
    }

    /**
     * Adds up layoutX/layoutY from the node upward, stopping below the first CCGlassedPane
     * ancestor, so the pane's own offset is excluded. If there is no such pane the root's offset
     * is included. Translate and scale transforms are not counted, and if the node itself is a
     * glassed pane the result is (0, 0).
     */
    public static Point2D getGlassedPaneLayoutPosition(Node n) {
        double currentX = 0;
        double currentY = 0;
        for (; !(n instanceof CCGlassedPane); n = n.getParent()) {
            currentX += n.getLayoutX();
            currentY += n.getLayoutY();
            if (n.getParent() == null) {
                break;
            }
        }
        return new Point2D(currentX, currentY);
    }

    /**
     * Adds up layout offsets from n up to, but not including, inContainer. If inContainer is null
     * or not an ancestor, the sum runs through the root.
     */
    public static Point2D getRelativeLayoutPosition(Node n, Node inContainer) {
        Point2D result = new Point2D(0, 0);
        Node currentNode = n;
        Node parentNode;
        for (; currentNode != inContainer; currentNode = parentNode) {
            double x = currentNode.getLayoutX();
            double y = currentNode.getLayoutY();
            result = new Point2D(result.getX() + x, result.getY() + y);
            parentNode = currentNode.getParent();
            if (parentNode == null) {
                break;
            }
        }
        return result;
    }

    public static void applyStyleToControl(Node node, String style) {
        if (node == null) {
            return;
        }
        node.setStyle(style);
    }

    /**
     * Checks the node itself first, then its ancestors; returns null if none of them is a
     * CCGlassedPane.
     */
    public static CCGlassedPane findGlassedPane(Node node) {
        CCGlassedPane result = null;
        for (; node != null; node = node.getParent()) {
            if (node instanceof CCGlassedPane) {
                result = (CCGlassedPane) node;
                break;
            }
        }
        return result;
    }

    public static void animateNodeInGlassPane(Node pc, String animationtype) {
        // The overloads without a duration use 400 ms.
        animateNodeInGlassPane(pc, animationtype, null, 400);
    }

    public static void animateNodeInGlassPane(Node pc, String animationtype, long duration) {
        animateNodeInGlassPane(pc, animationtype, null, duration);
    }

    public static void animateNodeInGlassPane(Node pc, String animationtype, RectangleData rect) {
        animateNodeInGlassPane(pc, animationtype, rect, 400);
    }

    public static void animateNodeInGlassPane(Node pc, String animationtype, RectangleData rect, long duration) {
        // Does nothing when animations are switched off in the local client configuration, or when
        // the type is "noanimation".
        if (!LocalClientConfiguration.getAnimate()) {
            return;
        }
        //
        //
        if ("noanimation".equals(animationtype)) {
            return;
        }
        try {
            Image im = null;
            //
            // image needed only for all animations which do not work with "fog"
            if (animationtype != null) {
                // Animation types starting with "fog" need no picture, and a null type gets none.
                // Only Pane nodes are snapshotted; for any other node the image stays null.
                if (!animationtype.startsWith("fog")) {
                    if (pc instanceof Pane) {
                        im = captureView((Pane) pc);
                    }
                }
            }
            //
            CCGlassedPane gp = findGlassedPane(pc);
            // The animated area is pc's layout position relative to its glassed pane together with
            // pc's layout-bounds size, unless an explicit rectangle is given.
            Point2D prel = getRelativeLayoutPosition(pc, gp);
            if (rect == null) {
                gp.animate(animationtype, im, prel.getX(), prel.getY(), pc.getLayoutBounds().getWidth(),
                        pc.getLayoutBounds().getHeight(), duration);
            } else {
                gp.animate(animationtype, im, rect.x, rect.y, rect.width, rect.height, duration);
            }
        } catch (Throwable t) {
            // Any Throwable is logged and the animation is skipped; this includes the case where
            // pc has no glassed pane ancestor and gp is null.
            CLog.L.log(CLog.LL_INF, "Problem occurred during animation " + t.toString());
        }

    }

    public static Image captureView(final Pane node) {
        // Uses the Pane's current size, truncated to int; a Pane that has not been laid out yet
        // has size zero, and the snapshot then fails with an Error.
        return captureView(node, (int) node.getWidth(), (int) node.getHeight(), null);
    }

    public static Image captureViewWithTransparentBackground(final Node node) {
        SnapshotParameters sps = new SnapshotParameters();
        // A transparent fill leaves pixels the node does not paint see-through instead of the
        // default white.
        sps.setFill(Color.TRANSPARENT);
        return captureView(node, sps);
    }

    public static Image captureView(final Node node, SnapshotParameters sps) {
        double width;
        double height;
        // Regions report their laid-out size; other nodes fall back to their layout bounds.
        if (node instanceof Region) {
            width = ((Region) node).getWidth();
            height = ((Region) node).getHeight();
        } else if (node instanceof Control) {
            width = ((Control) node).getWidth();
            height = ((Control) node).getHeight();
        } else {
            width = node.getLayoutBounds().getWidth();
            height = node.getLayoutBounds().getHeight();
        }
        return captureView(node, (int) width, (int) height, sps);
    }

    /**
     * All snapshots go through here. JavaFX requires snapshot to run on the FX application thread.
     */
    private static Image captureView(final Node node, int width, int height, SnapshotParameters sps) {

        //
        // no layout operation is allowed during snapshot
        CC_Control.blockLayouting();
        try {
            //
            // speed measurement
            long start = System.currentTimeMillis();
            //
            if (sps == null) {
                sps = new SnapshotParameters();
            }
            // The buffer has exactly width x height pixels, and the node is drawn into it from its
            // own origin. A width or height of zero or less makes WritableImage throw, and that is
            // rethrown below as an Error.
            WritableImage wim = new WritableImage(width, height);
            node.snapshot(sps, wim);
            //
            // speed measurement
            long end = System.currentTimeMillis();
            CLog.L.log(CLog.LL_INF, "captureView: taking image took " + (end - start) + " ms");
            //
            return wim;
        } catch (Throwable t) {
            // Failures are wrapped in an Error instead of being returned as null, so callers must
            // expect an Error rather than a checked exception.
            throw new Error(t);
        } finally {
            CC_Control.unblockLayouting();
        }

    }

    public static Window findWindowOfComponent(Node node) {
        // The node must belong to a scene; getScene returns null for a detached node.
        return node.getScene().getWindow();
    }

    /**
     * Starts at the parent, never at the node itself. It returns the nearest CC_ScrollPane
     * ancestor, but null as soon as a CC_TabbedLine ancestor is met first or the root is reached.
     */
    public static CC_ScrollPane findScrollPaneOfComponent(Node node) {
        //
        // DISABLE JUMP INTO OTHER PANES FOR TABBED LINE..
        while (true) {
            Node parent = node.getParent();
            if (parent instanceof CC_TabbedLine) {
                return null;
            } else if (parent == null) {
                return null;
            } else if (parent instanceof CC_ScrollPane) {
                return (CC_ScrollPane) parent;
            }
            node = parent;
        }
    }

    /**
     * Checks the node itself first, then walks up the parents.
     */
    public static CC_Control findNextCCControl(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof CC_Control) {
                return (CC_Control) current;
            }
        }
        return null;
    }

    //===========================================================
    //
    // Style handling
    //
    //===========================================================
    public static boolean initializeStyle(Pane node) {
        // Takes the style and web-app namespace from the shared style manager; if there is no
        // manager both stay null and only the client stylesheet is added.
        CCStyleExtensionManager sem = CCStyleExtensionManager.getOneInstance();
        String style = null;
        String webAppUrlNS = null;
        if (sem != null) {
            //
            // THE STYLE MANAGER CAN REALLY BE NULL!
            style = sem.getStyle();
            webAppUrlNS = sem.getWebAppUrlNS();
        }
        return initializeStyle(node, style, webAppUrlNS);
    }

    /**
     * Returns true only when the style sequence was applied. It returns false when the node is
     * null, when no style is given (the client stylesheet is added instead), or when the manager
     * for the style is in rescue state (stylesheets left untouched).
     */
    public static boolean initializeStyle(Pane node, String style, String webAppUrlNS) {
        if (node == null) {
            return false;
        }
        //
        if (style == null) {
            // no style: only the client style is used
            initializeClientStyle(node);
            return false;
        }
        //
        // now extract the style sequence for documents and decode it
        CCStyleExtensionManager exm = CCStyleExtensionManager.getInstance(style, webAppUrlNS);
        //
        String styleSequence = exm.getStyleValue("styleSequence", null);
        //
        if (exm.isRescue()) {
            return false;
        }
        //
        List<String> styleSequenceItems = new ArrayList<String>();
        //
        // add the proposed style to the list to use
        boolean alreadyAddedStyle = false;
        // Example: sequence "base,dark" with style "blue" loads base, dark, blue in that order.
        // Sequence "base,blue" with style "blue" does not add blue twice; it stays at its listed
        // position.
        if (styleSequence != null && styleSequence.length() > 0) {
            String[] items = ValueManager.decodeCSV(styleSequence);
            for (String item : items) {
                styleSequenceItems.add(item);
                if (ValueManager.checkIfStringsAreEqual(item, style)) {
                    alreadyAddedStyle = true;
                }
            }
        }
        if (!alreadyAddedStyle) {
            styleSequenceItems.add(style);
        }
        //
        node.getStylesheets().clear();
        //
        for (String item : styleSequenceItems) {
            initializeOneStyle(node, item, webAppUrlNS);
        }
        //
        try {
            // "root" is removed and added again so that it is the last style class
            node.getStyleClass().remove("root");
        } catch (Throwable t) {
        }
        node.getStyleClass().add("root");

        return true;
    }

    /**
     * Adds the bundled client stylesheet without clearing existing sheets; a missing resource is
     * only logged.
     */
    private static void initializeClientStyle(Pane node) {
        try {
            String s = CCFxUtil.class.getResource("/org/daltenia/fxclient/resources/clientstyle.css").toExternalForm();
            node.getStylesheets().add(s);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when initializing client style", t);
        }
    }

    /**
     * Each entry fails on its own: an error is logged as a warning and the remaining entries are
     * still added. A null style is skipped.
     */
    private static void initializeOneStyle(Pane node, String style, String webAppUrlNS) {
        try {
            CLog.L.log(CLog.LL_INF, "Initializing style: " + style);
            if (style != null) {
                String s = findStyleSheetResourceName(style, webAppUrlNS);
                node.getStylesheets().add(s);
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "Could not initialize style", t);
        }
    }

    /**
     * Incremented on each non-null resetStyleSheetAccess call and appended to http stylesheet URLs
     * as the ccreset query value.
     */
    static int s_styleSheetAccessCounter = 0;

    /**
     * Adds the style sheets of the scene's nodes again, so that they are read anew (with the
     * images they refer to). JavaFX reads a sheet from a server only once as long as any node uses
     * it, so such a sheet is added under a new address (a counter appended as query).
     */
    public static void resetStyleSheetAccess(Scene scene) {
        // A null scene changes nothing and does not increment the counter.
        if (scene == null) {
            return;
        }
        s_styleSheetAccessCounter++;
        resetStyleSheetAccess(scene.getRoot());
    }

    /**
     * Visits the given parent and every Parent below it, depth first.
     */
    private static void resetStyleSheetAccess(Parent parent) {
        // a sheet may stand on several nodes (a popup has it on its root and its glassed pane);
        // the nearest one counts, so each is added anew
        if (!parent.getStylesheets().isEmpty()) {
            List<String> styleSheets = new ArrayList<String>();
            for (String styleSheet : parent.getStylesheets()) {
                // Only URLs starting with "http" are rewritten; file and jar sheets are kept as
                // they are. An existing ccreset suffix and everything after it is cut off first.
                // Example: with counter 4, "…/fx.css?ccreset=3" becomes "…/fx.css?ccreset=4", and
                // "…/fx.css" also becomes "…/fx.css?ccreset=4".
                if (styleSheet.startsWith("http")) {
                    int index = styleSheet.indexOf("?ccreset=");
                    styleSheet = (index < 0 ? styleSheet : styleSheet.substring(0, index)) + "?ccreset=" + s_styleSheetAccessCounter;
                }
                styleSheets.add(styleSheet);
            }
            // setAll replaces the whole list in one change, so JavaFX resolves every sheet again
            // under its new URL.
            parent.getStylesheets().setAll(styleSheets);
        }
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof Parent) {
                resetStyleSheetAccess((Parent) child);
            }
        }
    }

    /**
     * The prefix of webAppUrlNS selects where fx.css is found, and webAppUrlNS must be non-null
     * when no cached entry exists. Every result ends in "eclntjsfserver/styles/<style>/fx.css".
     */
    private static String findStyleSheetResourceName(String style, String webAppUrlNS) {
        String result = s_styleSheetResourceNames.get(style + "/" + webAppUrlNS);
        if (result == null) {
            if (webAppUrlNS.startsWith("replay://")) {
                //
                // REPLAY CASE
                String fileName = DataTransfer.s_replayFileRoot + "/eclntjsfserver/styles/" +
                        style + "/fx.css";
                fileName = ValueManager.encodeIntoValidFileName(fileName, false);
                return "file:///" + fileName;
            } else if (webAppUrlNS.startsWith("embedded://")) {
                //
                // EMBEDDED CASE
                int lastSlashIndex = webAppUrlNS.lastIndexOf('/');
                File f = new File(EmbeddedTomcat.s_embeddedWebAppDir + webAppUrlNS.substring(lastSlashIndex)
                        + "/eclntjsfserver/styles/" +
                        style + "/fx.css");
                return f.toURI().toString();
            } else if (webAppUrlNS.startsWith("mini://")) {
                int lastSlashIndex = webAppUrlNS.lastIndexOf('/');
                // Mini-server case: the deploy root is joined without a separator, so it must
                // already end with one.
                File f = new File(MiniServer.getInstance().getDeployFileRoot() + "eclntjsfserver/styles/" +
                        style + "/fx.css");
                return f.toURI().toString();
            } else {
                // Plain web-app case: the sheet is loaded over the namespace URL, and only this
                // result is stored in the cache.
                result = webAppUrlNS + "/eclntjsfserver/styles/" +
                        style + "/fx.css";
                s_styleSheetResourceNames.put(style + "/" + webAppUrlNS, result);
            }
        }
        return result;
    }

    //===========================================================
    //
    // Node handling
    //
    //===========================================================
    public static void setControlBounds(Control control, int left, int top, int width, int height) {
        // Min and pref are set to the same size so later layout passes keep the control at that
        // size; resizeRelocate applies size and position at once. The max size is not set.
        control.setMinWidth(width);
        control.setMinHeight(height);
        control.setPrefWidth(width);
        control.setPrefHeight(height);
        control.resizeRelocate(left, top, width, height);
    }

    /**
     * Separate overload for Pane, which is not a Control; the steps are the same.
     */
    public static void setControlBounds(Pane control, int left, int top, int width, int height) {
        control.setMinWidth(width);
        control.setMinHeight(height);
        control.setPrefWidth(width);
        control.setPrefHeight(height);
        control.resizeRelocate(left, top, width, height);
    }

    //===========================================================
    //
    // Stage handling
    //
    //===========================================================
    public static CCPopup showModalDialog(Window owner, CC_Control content, boolean andWait, CC_Control invokingNode,
            String style, String webAppUrlNS) {
        // Width and height of 0 mean the popup is sized from the content's minimum size once it is
        // shown.
        return showModalDialog(owner, content, andWait, 0, 0, invokingNode, style, webAppUrlNS);
    }

    public static CCPopup showModalDialog(Window owner, CC_Control content, boolean andWait, int width, int height,
            CC_Control invokingNode, String style, String webAppUrlNS) {
        return showDialog(owner, content, true, andWait, width, height, invokingNode, style, webAppUrlNS);
    }

    public static CCPopup showModelessDialog(Window owner, CC_Control content, CC_Control invokingNode, String style,
            String webAppUrlNS) {
        return showModelessDialog(owner, content, 0, 0, invokingNode, style, webAppUrlNS);
    }

    public static CCPopup showModelessDialog(Window owner, CC_Control content, int width, int height,
            CC_Control invokingNode, String style, String webAppUrlNS) {
        return showDialog(owner, content, false, false, width, height, invokingNode, style, webAppUrlNS);
    }

    /**
     * Wraps the content in a styled CCScalePane inside a transparent CCPopup, shows it, and sizes
     * and positions it in a queued runnable. It returns the popup; with andWait this happens only
     * after the popup has closed.
     */
    public static CCPopup showDialog(Window owner, CC_Control content, boolean modal, boolean andWait, int width,
            int height, CC_Control invokingNode, String style, String webAppUrlNS) {
        //
        // invokingNode may be wrapped by a wrapping component
        if (invokingNode != null) {
            // When the invoking control sits inside a wrapping component, the wrapper is used for
            // positioning, so the popup lines up with the whole wrapped control.
            if (invokingNode.getCCParent() != null && invokingNode.getCCParent().isWrappingComponent()) {
                invokingNode = invokingNode.getCCParent();
            }
        }
        //
        final CCPopup stage = new CCPopup(owner, modal, null, 0);
        // The stylesheets are put on the scale pane, which is the scene root, so they reach all
        // the content.
        CCScalePane p = new CCScalePane();
        p.getChildren().add(content);
        //
        initializeStyle(p, style, webAppUrlNS);
        //
        //
        final Scene scene = new Scene(p);
        //
        stage.initStyle(StageStyle.TRANSPARENT);
        //
        if (width > 0 && height > 0) {
            stage.setCCPopupWidth(width);
            stage.setCCPopupHeight(height);
        } else {
            //
            // MINIMAL SIZE UNTIL RESIZING IS FINISHED
            stage.setCCPopupWidth(1);
            stage.setCCPopupHeight(1);
        }
        //
        stage.setScene(scene);
        //
        final CC_Control myInvokingNode = invokingNode;
        // Queued so it runs after show in this method. With andWait, the nested event loop of
        // showAndWait still processes it while the caller waits.
        invokeLater(new Runnable() {
            public void run() {
                int pWidth = width;
                int pHeight = height;

                CCDimension dim = content.getMinimumSize();
                if (pWidth == 0) {
                    pWidth = dim.width;
                }
                if (pHeight == 0) {
                    pHeight = dim.height;
                }
                // The content is set to its final bounds before the popup takes the same size, so
                // both match.
                content.setBounds(0, 0, pWidth, pHeight);

                stage.setCCPopupWidth(pWidth);
                stage.setCCPopupHeight(pHeight);
                //
                if (myInvokingNode != null) {
                    // Without an invoking node no explicit positioning happens and the stage stays
                    // wherever it was placed.
                    CCPopupPositioner.positionPopup(stage, myInvokingNode);
                }

            }
        });

        scene.setFill(null);
        //
        stage.toFront();
        if (andWait) {
            // Blocks the caller until the popup closes; JavaFX allows showAndWait only on the FX
            // application thread.
            stage.showAndWait();
        } else {
            stage.show();
        }

        return stage;
    }

    public static Thread getFxWorkerThread() {
        // Returns null until initialize has been called.
        return s_fxThread;
    }

    /**
     * Takes Object because FileChooser and DirectoryChooser share no common type here; other types
     * are ignored. A null or empty proposal changes nothing, and any error is logged.
     */
    public static void passFileProposalToChooser(Object fileChooser, String proposal) {
        if (proposal == null) {
            return;
        }
        if (proposal.length() == 0) {
            return;
        }
        try {
            File f = new File(proposal);
            // File chooser: an existing file gives its folder, an existing directory is used
            // itself, and a missing path whose parent exists gives the parent. The last name
            // segment is always the initial file name. Example: a missing "a/b/report.pdf" with an
            // existing "a/b" opens in a/b with name report.pdf.
            if (fileChooser instanceof FileChooser) {
                FileChooser fc = (FileChooser) fileChooser;
                if (f.exists()) {
                    if (!f.isDirectory()) {
                        fc.setInitialDirectory(f.getParentFile());
                    } else {
                        fc.setInitialDirectory(f);
                    }
                } else if (f.getParentFile() != null && f.getParentFile().exists()) {
                    fc.setInitialDirectory(f.getParentFile());
                }
                f.getName();
                fc.setInitialFileName(f.getName());
            } else if (fileChooser instanceof DirectoryChooser) {
                DirectoryChooser dc = (DirectoryChooser) fileChooser;
                // Directory chooser: only existing paths are used; a missing path leaves the
                // chooser unchanged.
                if (f.exists()) {
                    if (!f.isDirectory()) {
                        dc.setInitialDirectory(f.getParentFile());
                    } else {
                        dc.setInitialDirectory(f);
                    }
                }
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "", t);
        }
    }

    public static void passFileExtensionsToFileChooser(FileChooser fileChooser, String fileExtensions) {
        if (fileExtensions != null) {
            try {
                // Example: "pdf,txt" gives one filter with patterns *.pdf and *.txt, described by
                // the raw string "pdf,txt". An empty list adds no filter, and existing filters are
                // kept.
                String[] extensions = ValueManager.decodeCSV(fileExtensions);
                if (extensions.length > 0) {
                    List<String> extensionsList = new ArrayList<String>();
                    for (int i = 0; i < extensions.length; i++) {
                        extensionsList.add("*." + extensions[i]);
                    }
                    FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(fileExtensions, extensionsList);
                    fileChooser.getExtensionFilters().add(filter);
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "", t);
            }
        }
    }

    /**
     * A null invokeevent or a null event counts as a match. An invokeevent value not listed here
     * never matches.
     */
    public static boolean checkIfMouseEventMatchesInvokeevent(String invokeevent, MouseEvent mouseEvent) {
        if (invokeevent == null) {
            return true;
        }
        if (mouseEvent == null) {
            return true;
        }
        // "doubleclick" needs a click count of exactly 2 with the primary button; "leftanyclick"
        // accepts any click count with the primary button.
        if (invokeevent.equals("click")) {
            // any click (double or single) is good
            return true;
        } else if (mouseEvent.getClickCount() == 1 && mouseEvent.getButton() == MouseButton.PRIMARY
                && invokeevent.equals("leftclick")) {
            // one click - primary button
            return true;
        } else if (mouseEvent.getClickCount() == 1 && mouseEvent.getButton() == MouseButton.SECONDARY
                && invokeevent.equals("rightclick")) {
            // one click - secondary button
            return true;
        } else if (mouseEvent.getClickCount() == 2 && mouseEvent.getButton() == MouseButton.PRIMARY
                && invokeevent.equals("doubleclick")) {
            // double click - primary button
            return true;
        } else if (mouseEvent.getButton() == MouseButton.PRIMARY && invokeevent.equals("leftanyclick")) {
            // "any" click with primary button
            return true;
        } else {
            return false;
        }
    }

    public static Rectangle2D findPrimaryScreenSize() {
        Screen screen = Screen.getPrimary();
        // Visual bounds leave out areas the system reserves, such as task bars.
        return screen.getVisualBounds();
    }

    //===========================================================
    //
    // finding elements in scene graph
    //
    //===========================================================
    public static CC_Control findDeepestNodeBelow(CC_Control parent, double sceneX, double sceneY) {
        // Descends into the first child, in getCCChildren order, whose rectangle contains the
        // point, edges included, and returns the deepest match or parent itself. Positions come
        // from localToScene, while sizes are the children's own width and height.
        for (CC_Control ccc : parent.getCCChildren()) {
            Point2D p = getScenePosition(ccc);
            if (sceneX >= p.getX() && sceneX <= p.getX() + ccc.getWidth() && sceneY >= p.getY()
                    && sceneY <= p.getY() + ccc.getHeight()) {
                return findDeepestNodeBelow(ccc, sceneX, sceneY);
            }
        }
        return parent;
    }

    public static Point2D getScaledSceneXY(double sceneX, double sceneY) {
        // Example: scene point (300, 100) at scale 2 maps to (150, 50).
        return new Point2D(sceneX / CCScalePane.getScale(), sceneY / CCScalePane.getScale());
    }

    //===========================================================
    //
    // helpers to check if nodes are visible
    //
    //===========================================================
    /**
     * Checks (very roughly) if points are reachable (including the start point of the scrolling)
     * 
     * @param n
     *          start node
     * @param p
     *          point within n
     * @return true if point is reachable
     */
    public static boolean checkIfPointIsVisibleToUser(Node n, Point2D p) {
        //
        Node parent = n.getParent();
        // Reaching the root ends the check with true.
        if (parent == null) {
            return true;
        }
        //
        p = n.localToParent(p);
        //
        if (parent.getLayoutBounds().getWidth() > p.getX() && parent.getLayoutBounds().getHeight() > p.getY()) {
            // ok, all bounds are well, go on with next level...
            return checkIfPointIsVisibleToUser(parent, p);
        } else {
            return false;
        }
    }

    /**
     * Horizontal variant with 1 pixel of tolerance: for parent width 100, x = 100.5 passes and x =
     * 101 fails. Negative x is not rejected.
     */
    public static boolean checkIfPointIsVisibleToUserX(Node n, Point2D p) {
        //
        Node parent = n.getParent();
        if (parent == null) {
            return true;
        }
        //
        p = n.localToParent(p);
        //
        if (parent.getLayoutBounds().getWidth() + 1 > p.getX()) {
            // ok, all bounds are well, go on with next level...
            return checkIfPointIsVisibleToUserX(parent, p);
        } else {
            return false;
        }
    }

    /**
     * Vertical variant with the same 1 pixel tolerance, and it also rejects any negative y at any
     * level.
     */
    public static boolean checkIfPointIsVisibleToUserY(Node n, Point2D p) {
        //
        Node parent = n.getParent();
        if (parent == null) {
            return true;
        }
        //
        p = n.localToParent(p);
        //
        if (parent.getLayoutBounds().getHeight() + 1 > p.getY() && p.getY() >= 0) {
            // ok, all bounds are well, go on with next level...
            return checkIfPointIsVisibleToUserY(parent, p);
        } else {
            return false;
        }
    }

    /**
     * The node counts as visible if the top-left or bottom-right corner passes vertically and one
     * of them passes horizontally, each axis judged on its own. Example: a node scrolled half out
     * above still passes through its bottom corner.
     */
    public static boolean checkIfNodeIsVisibleToUser(Node n) {
        Bounds b = n.getLayoutBounds();
        boolean ok1 = checkIfPointIsVisibleToUserY(n, new Point2D(0, 0));
        boolean ok2 = checkIfPointIsVisibleToUserY(n, new Point2D(b.getWidth(), b.getHeight()));
        boolean ok3 = checkIfPointIsVisibleToUserX(n, new Point2D(0, 0));
        boolean ok4 = checkIfPointIsVisibleToUserX(n, new Point2D(b.getWidth(), b.getHeight()));
        if (!ok1 && !ok2) {
            return false;
        }
        if (!ok3 && !ok4) {
            return false;
        }
        return true;
    }

    //===========================================================
    //
    // multiscreen handling
    //
    //===========================================================
    public static RectangleData findScreen(double x, double y) {
        return findScreen(x, y, true);
    }

    /**
     * Finds the screen whose full bounds contain the point (minimum inclusive, maximum exclusive)
     * and returns its visual bounds truncated to int. A point on no screen gives the primary
     * screen, or null when the flag is false.
     */
    public static RectangleData findScreen(double x, double y, boolean returnDefaultScreenAsDefault) {
        List<Screen> ss = Screen.getScreens();
        for (Screen s : ss) {
            Rectangle2D sr = s.getBounds();
            if (sr.getMinX() <= x && sr.getMaxX() > x && sr.getMinY() <= y && sr.getMaxY() > y) {
                sr = s.getVisualBounds();
                return new RectangleData((int) sr.getMinX(), (int) sr.getMinY(), (int) sr.getWidth(),
                        (int) sr.getHeight());
            }
        }
        if (returnDefaultScreenAsDefault) {
            return findPrimaryScreen();
        }
        return null;
    }

    /**
     * Uses the node's top-left corner on screen; that position may not be null.
     */
    public static RectangleData findScreen(Node n) {
        Point2D p = getScreenPosition(n);
        return findScreen(p.getX(), p.getY());
    }

    public static RectangleData findPrimaryScreen() {
        Screen s = Screen.getPrimary();
        Rectangle2D sr = s.getVisualBounds();
        return new RectangleData((int) sr.getMinX(), (int) sr.getMinY(), (int) sr.getWidth(), (int) sr.getHeight());
    }

    //===========================================================
    //
    // FX SceneGraph helpers
    //
    //===========================================================
    public static List<Node> findParentNodes(Node node) {
        // Nearest parent first, up to the root; the node itself is not included. A null node or
        // the root gives an empty list.
        List<Node> result = new ArrayList<Node>();
        if (node == null) {
            return result;
        }
        //
        while (true) {
            if (node.getParent() == null) {
                break;
            }
            node = node.getParent();
            result.add(node);
        }
        return result;
    }

    //===========================================================
    //
    // find certain cccontrols
    //
    //===========================================================
    public static CC_Control findFirstCCControlWithVisibleTextContent(CC_Control ccc) {
        // Checks the control itself, then its CC parents; null and empty texts are skipped.
        // Returns null when no control on the path has text.
        if (ccc == null) {
            return null;
        }
        if (ccc.getControlVisibleTextContent() != null) {
            if (ccc.getControlVisibleTextContent().length() > 0) {
                return ccc;
            }
        }
        if (ccc.getCCParent() == null) {
            return null;
        }
        return findFirstCCControlWithVisibleTextContent(ccc.getCCParent());
    }

    /**
     * Returns the nearest CC_Control, starting at the node itself; if that control's CC parent is
     * a wrapping component, the parent is returned instead, one level only.
     */
    public static CC_Control findeFirstCCControlParent(Node node) {
        if (node == null) {
            return null;
        }
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof CC_Control) {
                CC_Control result = (CC_Control) current;
                if (result.getCCParent() != null) {
                    if (result.getCCParent().isWrappingComponent()) {
                        return result.getCCParent();
                    }
                }
                return result;
            }
        }
        return null;
    }

    //===========================================================
    //
    // dump CCControls into list
    //
    //===========================================================
    public static void dumpIntoList(CC_Control control, List<CC_Control> list) {
        // Depth-first pre-order: each control is appended before its children, and the list is
        // added to, never cleared.
        list.add(control);
        for (CC_Control child : control.getCCChildren()) {
            dumpIntoList(child, list);
        }
    }

    //===========================================================
    //
    // find the CC_Control which is a toplayout object
    //
    //===========================================================
    public static CC_Control findTopCCControl(CC_Control ccc) {
        // Walks up the CC parents to the first control marked as top layout.
        if (ccc.isTopLayout()) {
            return ccc;
        }
        return findTopCCControl(ccc.getCCParent());
    }

    //===========================================================
    //
    // Locale helper
    //
    //===========================================================
    public static void logLocaleInfo(String comment) {
        logLocaleInfo(comment, null);
    }

    public static void logLocaleInfo(String comment, Locale l) {
        // A null locale means the JVM default locale is logged.
        if (l == null) {
            l = Locale.getDefault();
        }
        CLog.L.log(CLog.LL_INF, "##### LOCALE: " + comment + ", " + l.getCountry() + "/" + l.getLanguage() + "/"
                + l.getVariant());
    }

    //===========================================================
    //
    // Set the stage icon
    //
    //===========================================================
    public static void applyStageIcon(Stage stage, IImageLoader il) {
        try {
            Image image = il.loadImageIcon(LocalClientConfiguration.s_icon);
            // An image of 1 pixel or less in either direction is treated as no icon and not added;
            // load errors are logged.
            if (image.getWidth() <= 1 || image.getHeight() <= 1) {
                return;
            }
            stage.getIcons().add(image);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when setting stage icon: " + t.toString(), t);
        }
    }

    //===========================================================
    //
    // handle styles
    //
    //===========================================================
    public static void removeStyleSequenceFromNode(String styleSequence, String appendix, Node n) {
        if (styleSequence == null) {
            return;
        }
        // A null sequence is ignored; each CSV name gets the appendix before removal.
        removeStylesFromNode(ValueManager.decodeCSV(styleSequence), appendix, n);
    }

    public static void removeStylesFromNode(String[] styles, String appendix, Node n) {
        for (String style : styles) {
            style = style + appendix;
            // ObservableList.remove deletes only the first occurrence, so a style class added
            // twice keeps one copy.
            if (n.getStyleClass().contains(style)) {
                n.getStyleClass().remove(style);
            }
        }
    }

    public static void addStyleSequenceToNode(String styleSequence, String appendix, Node n) {
        if (n == null) {
            return;
        }
        if (styleSequence == null) {
            return;
        }
        addStylesToNode(ValueManager.decodeCSV(styleSequence), appendix, n);
    }

    /**
     * Null appendix counts as empty; classes are added even if already present, so repeated calls
     * create duplicates.
     */
    public static void addStylesToNode(String[] styles, String appendix, Node n) {
        if (n == null) {
            return;
        }
        if (appendix == null) {
            appendix = "";
        }
        for (String style : styles) {
            n.getStyleClass().add(style + appendix);
        }
    }

    /**
     * Example: "a,b" with appendix "_x" gives "a_x,b_x", re-encoded by ValueManager. A null
     * sequence or appendix returns the sequence unchanged.
     */
    public static String appendToStyleSequence(String sequence, String appendix) {
        if (sequence == null) {
            return sequence;
        }
        if (appendix == null) {
            return sequence;
        }
        String[] styles = ValueManager.decodeCSV(sequence);
        for (int i = 0; i < styles.length; ++i) {
            styles[i] += appendix;
        }
        return ValueManager.encodeCSV(styles);
    }

    //===========================================================
    //
    // scrollpane support
    //
    //===========================================================
    public static void ensureThatContainedComponentIsShown(CC_Control control) {
        // Does nothing while blocked, when there is no scroll pane above, or when a CC_TabbedLine
        // comes first; otherwise the nearest scroll pane does the scrolling.
        if (s_ensureComponentVisibilityBlocked) {
            return;
        }
        CC_ScrollPane sp = CCFxUtil.findScrollPaneOfComponent(control);
        if (sp != null) {
            sp.ensureThatContainedComponentIsShown(control);
        }
    }

    //===========================================================
    //
    // apply defaultstyle to control
    //
    //===========================================================
    public static void applyDefaultstyleToControl(CC_Control control) {
        // Style keys are built from the lower-case id of the simple class name, as
        // "defaultstyle_<id>" and "defaultrounding_<id>". Unlike initializeStyle, this assumes the
        // shared style manager exists.
        String id = ValueManager.toLowerCaseId(control.getClass().getSimpleName());
        String style = CCStyleExtensionManager.getOneInstance().getStyleValue("defaultstyle_" + id, null);
        if (style != null) {
            control.applyStyleSequence(style);
        }
        String rounding =  CCStyleExtensionManager.getOneInstance().getStyleValue("defaultrounding_" + id, null);
        if (rounding != null) {
            control.setCcRounding(rounding);
        }
    }

    //===========================================================
    //
    // debugging and helpers
    //
    //===========================================================
    public static void dumpNodeStyleSheets(Node node) {
        // Writes one log line for this node and then one for each ancestor up to the root, listing
        // each level's stylesheet URLs; nodes that are not Parent report 0.
        StringBuffer sb = new StringBuffer();
        sb.append("Node: " + node.getClass().getSimpleName());
        int numOfStylsheets = 0;
        String comment = "";
        if (node instanceof Parent) {
            numOfStylsheets = ((Parent) node).getStylesheets().size();
            for (int i = 0; i < numOfStylsheets; ++i) {
                comment += " " + ((Parent) node).getStylesheets().get(i);
            }
        }
        sb.append(" / " + numOfStylsheets + ": " + comment);
        CLog.L.log(CLog.LL_INF, sb.toString());
        if (node.getParent() != null) {
            dumpNodeStyleSheets(node.getParent());
        }
    }

    /**
     * True when otherNode is the node itself or one of its ancestors; either argument being null
     * gives false.
     */
    public static boolean checkIfNodeIsContainedInOtherNode(Node node, Node otherNode) {
        if (node == null) {
            return false;
        }
        if (otherNode == null) {
            return false;
        }
        Node currentNode = node;
        do {
            if (currentNode == otherNode) {
                return true;
            }
            currentNode = currentNode.getParent();
        } while (currentNode != null);
        return false;
    }

    public static void applyTooltip(Node n, String text) {
        if (n == null) {
            return;
        }
        if (text == null) {
            return;
        }
        // HTML tags are removed because a Tooltip shows plain text.
        text = ValueManager.removeAllHtmlTagsIfHtmlString(text);
        Tooltip tt = new Tooltip(text);
        BRUTEFORCE_UpdateTooltip.applyCustomTooltipBehavior(tt);
        String tooltipfont = CCStyleExtensionManager.getOneInstance().getStyleValue("tooltipfont", null);
        // A tooltip font from the local configuration overrides the style manager's "tooltipfont";
        // the chosen font is turned into an inline CSS style.
        if (LocalClientConfiguration.s_tooltipfont != null) {
            tooltipfont = LocalClientConfiguration.s_tooltipfont;
        }
        if (tooltipfont != null) {
            String fontStyle = FontValueManager.decodeFontIntoStyle(tooltipfont);
            tt.setStyle(fontStyle);
        }
        Tooltip.install(n, tt);
    }

    public static void updateMenuItem(MenuItem menu) {
        // Only a positive menu font size is applied, and it replaces the menu item's whole inline
        // style.
        if (CCScalePane.getMenuFontSize() > 0) {
            menu.setStyle("-fx-font-size:" + CCScalePane.getMenuFontSize());
        }

    }

    /**
     * Returns -1 for nodes that are not edit texts; setCaretPosition ignores negative values, so
     * passing that -1 back changes nothing.
     */
    public static int getCaretPosition(Node n) {
        if (n instanceof ICC_EditText) {
            return ((ICC_EditText) n).getCaretPosition();
        }
        return -1;
    }

    public static void setCaretPosition(Node n, int caretPosition) {
        if (caretPosition < 0) {
            return;
        }
        if (n instanceof ICC_EditText) {
            ((ICC_EditText) n).setCaretPosition(caretPosition);
        }
    }

}
