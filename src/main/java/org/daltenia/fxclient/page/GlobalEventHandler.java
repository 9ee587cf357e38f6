package org.daltenia.fxclient.page;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.daltenia.clientfx.util.valuemgmt.FXValueManager;

/**
 * Keeps the input state of the whole client (modifier keys, mouse button, time of the last user
 * input) from every key and mouse event. While a page waits for the server, events are blocked:
 * the filters on the components of the page elements swallow mouse presses and clicks and keep
 * key events in the EventBlocker, which passes them on after the response.
 */
public class GlobalEventHandler {

    static boolean s_altKeyIsPressed = false;

    static boolean s_shiftKeyIsPressed = false;

    static boolean s_controlKeyIsPressed = false;

    static boolean s_leftMouseIsPressed = false;

    static int s_mouseButton = 0;

    static long s_lastUserActivity = System.currentTimeMillis();

    /**
     * Switched through blockEvents; it applies to every node that has the filters installed.
     */
    static boolean s_blocked = false;

    static EventHandler<KeyEvent> s_keyFilter = new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent event) {
            processKeyEvent(event);
            // The state is updated first, so modifiers and the activity time stay current even
            // while input is blocked.
            if (s_blocked) {
                event.consume();
                EventBlocker.getInstance().queueEvent(event);
            }
        }
    };

    static EventHandler<MouseEvent> s_mouseFilter = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            processMouseEvent(event);
            // Only presses and clicks are swallowed, and they are dropped, not kept. Moves, drags
            // and releases still get through.
            if (s_blocked && (event.getEventType() == MouseEvent.MOUSE_PRESSED || event.getEventType() == MouseEvent.MOUSE_CLICKED)) {
                event.consume();
            }
        }
    };

    /**
     * Installs the filters on the component of a page element.
     */
    public static void addGlobalEventFilters(Node node) {
        // As filters they run in the capturing phase, before any handler of the node or its
        // children.
        node.addEventFilter(KeyEvent.ANY, s_keyFilter);
        node.addEventFilter(MouseEvent.ANY, s_mouseFilter);
    }

    public static void processMouseEvent(MouseEvent event) {
        // The modifier state is overwritten by every event, so it always reflects the most recent
        // event.
        s_altKeyIsPressed = event.isAltDown();
        s_shiftKeyIsPressed = event.isShiftDown();
        s_controlKeyIsPressed = event.isControlDown();
        s_leftMouseIsPressed = event.isPrimaryButtonDown();
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // The button is only taken on a press and keeps its value after the release.
            s_mouseButton = FXValueManager.getMouseButtonIntFromMouseEvent(event);
        }
        // entering and leaving a node is no activity of the user
        if (event.getEventType() != MouseEvent.MOUSE_ENTERED && event.getEventType() != MouseEvent.MOUSE_EXITED
                && event.getEventType() != MouseEvent.MOUSE_ENTERED_TARGET && event.getEventType() != MouseEvent.MOUSE_EXITED_TARGET) {
            s_lastUserActivity = System.currentTimeMillis();
        }
    }

    public static void processKeyEvent(KeyEvent event) {
        s_altKeyIsPressed = event.isAltDown();
        s_shiftKeyIsPressed = event.isShiftDown();
        s_controlKeyIsPressed = event.isControlDown();
        // Every key event counts as activity, releases included.
        s_lastUserActivity = System.currentTimeMillis();
    }

    public static boolean getAltKeyIsPressed() {
        return s_altKeyIsPressed;
    }

    public static boolean getShiftKeyIsPressed() {
        return s_shiftKeyIsPressed;
    }

    public static boolean getControlKeyIsPressed() {
        return s_controlKeyIsPressed;
    }

    public static boolean getLeftMouseIsPressed() {
        return s_leftMouseIsPressed;
    }

    /**
     * The button of the last mouse press, coded as FXValueManager.getMouseButtonIntFromMouseEvent.
     */
    public static int getMouseButton() {
        return s_mouseButton;
    }

    /**
     * Time stamp (ms) of the last key or mouse input.
     */
    public static long getLastUserActivity() {
        return s_lastUserActivity;
    }

    public static void blockEvents(boolean value) {
        s_blocked = value;
    }

    public static boolean isBlocked() {
        return s_blocked;
    }

}
