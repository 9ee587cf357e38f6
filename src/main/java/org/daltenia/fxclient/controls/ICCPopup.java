package org.daltenia.fxclient.controls;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Window;

import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Popup window of the client, a stage of its own (CCPopup). Sizes and positions are screen
 * pixels.
 */
public interface ICCPopup {

	/**
	 * The window that shows the popup.
	 */
	public Window getWindow();

	public boolean isShowing();

	/**
	 * Asks the listener to close the popup; the popup itself stays open until it is closed.
	 */
	public void requestClose();

	/**
	 * Closes at once, unlike requestClose, which leaves the decision to the listener.
	 */
	public void close();

	public void toFront();

	public void setTitle(String title);

	/**
	 * Icon of the popup; null removes it.
	 */
	public void setImage(Image image);

	/**
	 * Name under which the popup is known to tools outside the client.
	 */
	public void setClientName(String clientName);

	public double getX();

	public double getY();

	public double getWidth();

	public double getHeight();

	/**
	 * Left top corner in screen pixels; getWidth and getHeight are doubles, but the setters below
	 * take whole pixels.
	 */
	public void setX(double x);

	public void setY(double y);

	public void setCCPopupWidth(int width);

	public void setCCPopupHeight(int height);

	/**
	 * isMaximized reports the state set here.
	 */
	public void setMaximized(boolean maximized);

	public boolean isMaximized();

	public void setOpacity(double opacity);

	/**
	 * Clicks into controls given to addCloseOnClickOutsideException do not count as outside.
	 */
	public void setCloseOnClickOutside(boolean value);

	public void setCloseOnMouseExit(boolean value);

	/**
	 * The listener receives the close requests made by requestClose.
	 */
	public void setListener(CCPopup.IListener listener);

	/**
	 * True if the popup is drawn within its owner window and has no scene of its own.
	 */
	public boolean isLightWeight();

	/**
	 * Scene of a popup that is not lightweight.
	 */
	public void setCCScene(Scene scene);

	/**
	 * Content nodes of a lightweight popup.
	 */
	public ObservableList<Node> getLightWeightContent();

	/**
	 * Shows the popup and, if given, moves the focus into the node.
	 */
	public void ccShow(Node nodeToFocus);

	/**
	 * A click into this control does not close a popup that closes on clicks outside.
	 */
	public void addCloseOnClickOutsideException(CC_Control control);

}
