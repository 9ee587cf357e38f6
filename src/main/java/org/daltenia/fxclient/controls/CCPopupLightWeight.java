package org.daltenia.fxclient.controls;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Popup that is drawn above its owner window without a stage of its own: it has no title bar and
 * no icon and always stays in front of its owner. Its content is added to getLightWeightContent.
 */
public class CCPopupLightWeight extends Popup implements ICCPopup {

	Window m_owner;

	CCPopup.IListener m_listener;

	boolean m_closeOnMouseExit = false;

	boolean m_maximized = false;

	public CCPopupLightWeight(Window owner) {
		m_owner = owner;
		setAutoHide(false);
		// clicks outside hide the popup (if configured) and are reported as close request
		setOnAutoHide(new EventHandler<Event>() {
			public void handle(Event event) {
				if (m_listener != null)
					m_listener.reactOnRequestClose();
			}
		});
		addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
			public void handle(WindowEvent event) {
				if (m_listener != null)
					m_listener.reactOnClosed();
			}
		});
		addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				if (m_closeOnMouseExit && event.getTarget() == getScene())
					requestClose();
			}
		});
	}

	public Window getWindow() {
		return this;
	}

	public void requestClose() {
		if (m_listener != null)
			m_listener.reactOnRequestClose();
		else
			close();
	}

	public void close() {
		hide();
	}

	/**
	 * A lightweight popup is always in front of its owner.
	 */
	public void toFront() {
	}

	/**
	 * A lightweight popup has no title bar.
	 */
	public void setTitle(String title) {
	}

	/**
	 * A lightweight popup has no icon.
	 */
	public void setImage(Image image) {
	}

	public void setClientName(String clientName) {
		getProperties().put("CCClientName", clientName);
	}

	public void setCCPopupWidth(int width) {
		for (Node n : getContent()) {
			if (n instanceof Region)
				((Region) n).setPrefWidth(width);
		}
	}

	public void setCCPopupHeight(int height) {
		for (Node n : getContent()) {
			if (n instanceof Region)
				((Region) n).setPrefHeight(height);
		}
	}

	/**
	 * A maximized lightweight popup covers its owner window.
	 */
	public void setMaximized(boolean maximized) {
		m_maximized = maximized;
		if (maximized && m_owner != null) {
			setX(m_owner.getX());
			setY(m_owner.getY());
			setCCPopupWidth((int) m_owner.getWidth());
			setCCPopupHeight((int) m_owner.getHeight());
		}
	}

	public boolean isMaximized() {
		return m_maximized;
	}

	public void setCloseOnClickOutside(boolean value) {
		setAutoHide(value);
	}

	public void setCloseOnMouseExit(boolean value) {
		m_closeOnMouseExit = value;
	}

	public void setListener(CCPopup.IListener listener) {
		m_listener = listener;
	}

	public boolean isLightWeight() {
		return true;
	}

	/**
	 * A lightweight popup has no scene of its own to set.
	 */
	public void setCCScene(Scene scene) {
		throw new UnsupportedOperationException("CCPopupLightWeight has no scene of its own");
	}

	public ObservableList<Node> getLightWeightContent() {
		return getContent();
	}

	public void ccShow(Node nodeToFocus) {
		show(m_owner);
		if (nodeToFocus != null)
			CCFocusSetter.requestFocusInComponentOrSubcomponent(nodeToFocus, this);
	}

	/**
	 * Clicks outside are detected by the popup window itself, which knows no exceptions.
	 */
	public void addCloseOnClickOutsideException(CC_Control control) {
	}

}
