package org.daltenia.fxclient.cccontrols;

import java.util.BitSet;

import javafx.event.Event;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * One UI event as it is passed up the CC control parent chain (see CC_Control.processCCEvent). The
 * id is one of the ICCConstants.EVENT_* codes. Every control in the chain sees the same object, so
 * the "already processed" markers (ICCConstants.ALREADYPROCESSED_*) let each kind of handling act
 * only once per event.
 */
public class CC_Event {

	//-------------------------------------------------------------------------------------------------
	// event data
	//-----------

	int m_id;
	/**
	 * Kept as the general JavaFX event; the typed getters below give it only when its type
	 * matches.
	 */
	Event m_originalEvent;
	CC_Control m_source;
	String m_serverCalledMethod;

	/** markers set by markAsAlreadyProcessed, indexed by the ALREADYPROCESSED_* code */
	BitSet m_alreadyProcessed = new BitSet();

	/**
	 * The original event and the source may be null for events that are raised by the program.
	 */
	public CC_Event(int id, Event originalEvent, CC_Control source, String serverCalledMethod) {
		// Only the markers change after creation; id, source, original event and method stay as
		// passed.
		m_id = id;
		m_originalEvent = originalEvent;
		m_source = source;
		m_serverCalledMethod = serverCalledMethod;
	}

	public int getId() {
		return m_id;
	}

	public Event getOriginalEvent() {
		return m_originalEvent;
	}

	/** the control that raised the event (the innermost control of the chain) */
	public CC_Control getSource() {
		return m_source;
	}

	/** the method passed with EVENT_serverCalled, null for other events */
	public String getServerCalledMethod() {
		return m_serverCalledMethod;
	}

	//-------------------------------------------------------------------------------------------------
	// typed access: null if the original event is of another type
	//------------------------------------------------------------

	public MouseEvent getMouseEvent() {
		// instanceof is false for null, so events raised by the program give null from every typed
		// getter.
		if (m_originalEvent instanceof MouseEvent) {
			return (MouseEvent) m_originalEvent;
		}
		return null;
	}

	public KeyEvent getKeyEvent() {
		if (m_originalEvent instanceof KeyEvent) {
			return (KeyEvent) m_originalEvent;
		}
		return null;
	}

	public DragEvent getDragEvent() {
		if (m_originalEvent instanceof DragEvent) {
			return (DragEvent) m_originalEvent;
		}
		return null;
	}

	public ScrollEvent getScrollEvent() {
		if (m_originalEvent instanceof ScrollEvent) {
			return (ScrollEvent) m_originalEvent;
		}
		return null;
	}

	//-------------------------------------------------------------------------------------------------
	// already processed markers
	//--------------------------

	public void markAsAlreadyProcessed(int what) {
		// The BitSet grows as needed. A negative code throws IndexOutOfBoundsException.
		m_alreadyProcessed.set(what);
	}

	public boolean checkIfAlreadyProcessed(int what) {
		// A code that was never set reads false, even one beyond the highest set code.
		return m_alreadyProcessed.get(what);
	}

	/** true if any marker is set */
	public boolean checkIfAlreadyProcessed() {
		// True as soon as any code was marked, whichever it was.
		return !m_alreadyProcessed.isEmpty();
	}
}
