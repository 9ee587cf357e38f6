package org.daltenia.fxclient.controls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Popup with a stage of its own. While it is showing it is registered with CCPopupManager, which
 * closes it on clicks outside if so configured. Closing by the user (window close button, mouse
 * leaving the popup) is passed to the listener as a request; without a listener the window
 * simply closes.
 */
public class CCPopup extends Stage implements ICCPopup {

	/**
	 * Listener of the owner of the popup.
	 */
	public interface IListener {
		/**
		 * The user wants to close the popup.
		 */
		public void reactOnRequestClose();

		/**
		 * The popup was closed.
		 */
		public void reactOnClosed();
	}

	/**
	 * Without a listener, user closing and requestClose close the window directly.
	 */
	IListener m_listener;

	/**
	 * Kept only so that others can read it through getProcessingId.
	 */
	long m_processingId;

	boolean m_closeOnClickOutside = false;

	Set<CC_Control> m_closeOnClickOutsideExceptions = new HashSet<CC_Control>();

	/**
	 * The owner may be null; a modal popup blocks its owner (the whole application without owner).
	 * The style is only set if given. The processing id is the id of the server response the popup
	 * was created in.
	 */
	public CCPopup(Window owner, boolean modal, StageStyle style, long processingId) {
		// Owner, modality and style can only be set before the stage is first shown, so they are
		// set here in the constructor.
		if (owner != null)
			initOwner(owner);
		if (modal) {
			// Window modality needs an owner; without one the popup blocks the whole application.
			if (owner != null)
				initModality(Modality.WINDOW_MODAL);
			else
				initModality(Modality.APPLICATION_MODAL);
		}
		if (style != null)
			initStyle(style);
		m_processingId = processingId;
		// closing by the user is a request to the listener
		setOnCloseRequest(new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {
				if (m_listener != null) {
					// Consuming the event keeps the window open, so the listener decides whether
					// it actually closes.
					event.consume();
					m_listener.reactOnRequestClose();
				}
			}
		});
		addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {
				// Registered when shown and removed when hidden, so the manager only holds popups
				// that are on screen.
				CCPopupManager.register(CCPopup.this);
			}
		});
		addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {
				CCPopupManager.unregister(CCPopup.this);
				// WINDOW_HIDDEN fires for every hide, including close() called by code, so
				// reactOnClosed follows every closing.
				if (m_listener != null)
					m_listener.reactOnClosed();
			}
		});
		focusedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Both gaining and losing focus are reported to the manager.
				CCPopupManager.registerWindowFocusUpdate();
			}
		});
	}

	//------------------------------------------------------------------
	// listener and closing
	//------------------------------------------------------------------

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	/**
	 * Takes the same route as the window close button: with a listener this is only a request.
	 */
	public void requestClose() {
		if (m_listener != null)
			m_listener.reactOnRequestClose();
		else
			close();
	}

	public void setCloseOnClickOutside(boolean value) {
		m_closeOnClickOutside = value;
	}

	public boolean getCloseOnClickOutside() {
		return m_closeOnClickOutside;
	}

	public void setCloseOnMouseExit(boolean value) {
		// the popup's page element closes it when the mouse leaves its content
	}

	public void addCloseOnClickOutsideException(CC_Control control) {
		m_closeOnClickOutsideExceptions.add(control);
	}

	/**
	 * Returns the set itself, not a copy; changes made by the caller apply to the popup.
	 */
	public Set<CC_Control> getCloseOnClickOutsideExceptions() {
		return m_closeOnClickOutsideExceptions;
	}

	public long getProcessingId() {
		return m_processingId;
	}

	/**
	 * The owner, the owner's owner and so on.
	 */
	public List<Window> getListOfOwners() {
		// The popup itself is not in the list; the chain ends at a window that is neither a Stage
		// nor a PopupWindow.
		List<Window> result = new ArrayList<Window>();
		Window current = getOwner();
		while (current != null) {
			result.add(current);
			if (current instanceof Stage)
				current = ((Stage) current).getOwner();
			else if (current instanceof PopupWindow)
				current = ((PopupWindow) current).getOwnerWindow();
			else
				current = null;
		}
		return result;
	}

	//------------------------------------------------------------------
	// window
	//------------------------------------------------------------------

	public Window getWindow() {
		return this;
	}

	public boolean isLightWeight() {
		return false;
	}

	public void setCCScene(Scene scene) {
		setScene(scene);
	}

	/**
	 * A popup with a stage of its own has no lightweight content.
	 */
	public ObservableList<Node> getLightWeightContent() {
		// Callers must check isLightWeight first; this implementation always throws.
		throw new UnsupportedOperationException("CCPopup is not lightweight");
	}

	public void ccShow(Node nodeToFocus) {
		show();
		// Focus is requested after show() so that the node is in a showing window.
		if (nodeToFocus != null)
			CCFocusSetter.requestFocusInComponentOrSubcomponent(nodeToFocus, this);
	}

	public void setImage(Image image) {
		// Icons are replaced, not added to; a null image leaves the popup without an icon.
		getIcons().clear();
		if (image != null)
			getIcons().add(image);
	}

	public void setClientName(String clientName) {
		// Stored in the stage properties under "CCClientName"; code that reads the name must use
		// the same key.
		getProperties().put("CCClientName", clientName);
	}

	public void setCCPopupWidth(int width) {
		setWidth(width);
	}

	public void setCCPopupHeight(int height) {
		setHeight(height);
	}

}
