package org.daltenia.fxclient.page;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.scene.Node;

import org.daltenia.client.util.log.CLog;

/**
 * Keeps the key events that arrive while the page is blocked and passes them on to their targets
 * once the response of the server has been processed, so that nothing the user typed meanwhile is
 * lost.
 */
public class EventBlocker {

    /**
     * One blocker is shared by all pages.
     */
    static EventBlocker s_instance = new EventBlocker();

    public static EventBlocker getInstance() {
        return s_instance;
    }

    List<Event> m_queuedEvents = new ArrayList<Event>();

    void queueEvent(Event event) {
        m_queuedEvents.add(event);
    }

    /**
     * Passes the kept events on, in the order they came. Targets that are no longer shown do not
     * get them. Events that arrive while the page is still blocked are kept again.
     */
    public void consumeQueuedEvents() {
        // The list is copied and cleared before firing, because firing goes through the key filter
        // again and may queue the event anew while the page is still blocked.
        Event[] events = m_queuedEvents.toArray(new Event[0]);
        m_queuedEvents.clear();
        for (Event event : events) {
            EventTarget target = event.getTarget();
            if (target instanceof Node && ((Node) target).getScene() != null) {
                try {
                    // copyFor makes the target both source and target, so the event is dispatched
                    // again from the scene down to that node.
                    Event.fireEvent(target, event.copyFor(target, target));
                } catch (Throwable t) {
                    // A failure on one event does not stop the remaining events.
                    CLog.L.log(CLog.LL_INF, "Problem when passing on queued event", t);
                }
            }
        }
    }

}
