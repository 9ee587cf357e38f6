package org.daltenia.fxclient.controls;

import java.util.HashMap;
import java.util.Map;

import javafx.stage.Window;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Tracks the focused control, per window and globally.
 */
public class CCFocusTracker {

	static Map<Window, CC_Control> s_focusMap = new HashMap<Window, CC_Control>();

	static CC_Control s_lastFocusedControl = null;

	static CC_Control s_currentlytFocusedControl = null;

	public static void notifyFocusGained(CC_Control control) {

		if (control != null) {
			CLog.L.log(CLog.LL_INF, "FOCUSTRACKER: focus gained in control: " + control.getClass().getName());
			CLog.L.log(CLog.LL_INF, "FOCUSTRACKER: focus gained in scene  : " + control.getScene());
			if (control instanceof CC_Control) {
				CLog.L.log(CLog.LL_INF, "FOCUSTRACKER: focus gained in control: id = " + control.getCCId());
				CLog.L.log(CLog.LL_INF, "FOCUSTRACKER: focus gained in control: controlContent = " + control.getControlContent());
			}
		}

		// remember last and current focused control
		s_lastFocusedControl = control;
		// Last and current are both set, even to null; only notifyFocusLost clears current, so
		// last keeps the previous control.
		s_currentlytFocusedControl = control;

		// early exits if there is no control or it is not part of a scene
		if (control == null)
			return;
		if (control.getScene() == null)
			return;

		// when there is a wrapping component as parent...we set the focus tracking to the parent
		//
		if (control.getCCParent() != null)
			if (control.getCCParent().isWrappingComponent()) {
				// Focus is tracked on the wrapping parent so moving between a wrapper and its
				// inner control is not seen as a focus change.
				control = control.getCCParent();
			}

		// find root window
		Window w = CCFxUtil.findWindowOfComponent(control);
		if (w == null)
			return;

		// get component formerly focused in this window; if it is another
		// component, notify it that it lost the focus
		//
		CC_Control current = s_focusMap.get(w);
		// The previous control of the same window is told it lost the focus only when a different
		// control gains it; a failure there is logged and the new control is still recorded.
		if (current != null) {
			if (current != control) {
				CLog.L.log(CLog.LL_INF, "FOCUSTRACKER: current: " + current.getClass().getName());
				try {
				current.notifyFocusLostToComponentInSameWindow();
				} catch (Throwable t) {
					CLog.L.log(CLog.LL_ERR, "Problems: ", t);
				}
			}
		}

		// memorize focused component
		s_focusMap.put(w, control);
	}

	public static void notifyFocusLost(CC_Control control) {
		s_currentlytFocusedControl = null;
	}

	public static void notifyWindowDestroyed(Window w) {
		if (w == null)
			return;
		// Entries are kept per window until this is called, so each destroyed window must be
		// reported here to drop its control.
		s_focusMap.remove(w);
	}

	public static CC_Control getLastFocusedControl() {
		return s_lastFocusedControl;
	}

	public static CC_Control getCurrentlyFocuedControl() {
		return s_currentlytFocusedControl;
	}


}
