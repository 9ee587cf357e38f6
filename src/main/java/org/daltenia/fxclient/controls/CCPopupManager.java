package org.daltenia.fxclient.controls;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;

/**
 * Static registry of open popups that closes them on clicks outside and tracks whether any
 * application window has focus; all state is global to the client.
 */
public class CCPopupManager {

	static Stage s_primaryStage;

	static Set<CCPopup> s_popups = new HashSet<CCPopup>();

	/**
	 * A value of 0 means no processing id; popups created under the same nonzero id survive clicks
	 * until a new id is notified.
	 */
	static long s_processinId = 0;

	static boolean s_blockedCloseOnClickOutside = false;

	static Set<Window> s_modelessPopupsNotToBeClosed = new HashSet<Window>();

	static SimpleBooleanProperty s_appFocused = new SimpleBooleanProperty(true);

	public static BooleanProperty appFocusedProperty() {
		return s_appFocused;
	}

	/**
	 * Registers the primary stage of the application.
	 */
	public static void registerPrimaryStage(Stage primaryStage) {
		s_primaryStage = primaryStage;
		// update the application focus on focus change of the primary stage
		s_primaryStage.focusedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				registerWindowFocusUpdate();
			}
		});
	}

	static void register(CCPopup popup) {
		s_popups.add(popup);
	}

	static void unregister(CCPopup popup) {
		// The focus tracker is told before removal so it drops any reference to the closed window.
		CCFocusTracker.notifyWindowDestroyed(popup);
		s_popups.remove(popup);
	}

	public static void notifyProcessingId(long processingId) {
		s_processinId = processingId;
	}

	/**
	 * Suppresses click-outside closing until a much later runnable clears the flag, so a click
	 * that opens a popup does not close it at once.
	 */
	public static void blockClosingOnClickOutside() {
		s_blockedCloseOnClickOutside = true;
		CCFxUtil.invokeMuchLater(new Runnable() {
			public void run() {
				s_blockedCloseOnClickOutside = false;
			}
		});
	}

	public static void notifyUserActivity(CC_Control control, CC_Event ccEvent) {
		// exceptions are ignored
		try {
			// Events from a wrapped inner control are treated as events on the wrapping parent, so
			// exception lists match the parent.
			if (control.getCCParent() != null && control.getCCParent().isWrappingComponent())
				control = control.getCCParent();
			if (s_blockedCloseOnClickOutside)
				return;
			// find window in which event occured
			Window w = null;
			// A control without a scene throws here; the catch below swallows it and no popup is
			// closed.
			if (control != null)
				w = control.getScene().getWindow();
			// run through popups and check whether one of these must be closed
			for (final CCPopup ccp : s_popups) {
				// popup must be relevant
				if (!ccp.getCloseOnClickOutside())
					continue;
				// event occured inside the popup itself
				if (ccp == w)
					continue;
				// no modeless popup
				if (s_modelessPopupsNotToBeClosed.contains(ccp))
					continue;
				// control is an exception of the popup
				if (checkIfWindowActionIsCallerWithKeepfocus(ccp, control))
					continue;
				// window is owned by the popup
				if (checkIfWindowIsOwnedByPopup(ccp, w))
					continue;
				// popup belongs to the current processing id
				if (s_processinId > 0 && ccp.getProcessingId() > 0 && s_processinId == ccp.getProcessingId())
					continue;
				// close the popup
				CLog.L.log(CLog.LL_INF, "Closing popup due to closeonclickoutside: control " + control);
				// close asynchronously
				CCFxUtil.invokeMuchLater(new Runnable() {
					public void run() {
						ccp.requestClose();
					}
				});
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * 
	 * Checks, if window is owned by popup
	 * 
	 */
	public static boolean checkIfWindowIsOwnedByPopup(CCPopup popup, Window w) {
		if (popup == null)
			return false;
		if (w == null)
			return false;
		if (!(w instanceof CCPopup))
			return false;
		// Only CCPopup windows can be owned; any other window returns false.
		List<Window> owners = ((CCPopup) w).getListOfOwners();
		if (owners.contains(popup))
			return true;
		else
			return false;
	}

	/**
	 * 
	 * Checks, if control is one of the popup's exceptions for closing on click
	 * outside
	 */
	private static boolean checkIfWindowActionIsCallerWithKeepfocus(CCPopup popup, CC_Control control) {

		if (popup == null)
			return false;

		if (control == null)
			return false;

		if (popup.getCloseOnClickOutsideExceptions().contains(control))
			return true;
		else
			return false;
	}

	public static void addModelessPopupsNotToBeClosed(Window w) {
		s_modelessPopupsNotToBeClosed.add(w);
	}

	/**
	 * 
	 * So no popup is anymore part of the group
	 * 
	 */
	public static void clearModelessPopupsNotToBeClosed() {
		s_modelessPopupsNotToBeClosed.clear();
	}

	/**
	 * Deferred so that focus has settled on the newly focused window; checked right on a focus
	 * change, both windows may report unfocused.
	 */
	public static void registerWindowFocusUpdate() {
		CCFxUtil.invokeMuchLater(new Runnable() {
			public void run() {
				registerWindowFocusUpdateExecute();
			}
		});
	}

	private static void registerWindowFocusUpdateExecute() {

		//
		// check all popups for focus
		boolean appFocus = findApplicationFocus();

		s_appFocused.set(appFocus);

	}

	public static boolean findApplicationFocus() {

		boolean appFocus = false;
		for (CCPopup p : s_popups) {
			if (p.isFocused()) {
				appFocus = true;
				break;
			}
		}

		if (!appFocus) {
			// Requires registerPrimaryStage to have run first, otherwise this throws when no popup
			// is focused.
			if (s_primaryStage.isFocused())
				appFocus = true;
		}

		return appFocus;
	}
}
