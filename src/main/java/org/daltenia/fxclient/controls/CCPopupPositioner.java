package org.daltenia.fxclient.controls;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.stage.Window;

import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.CC_Control;

/**
 * Finds the screen position of a popup: below the node that opened it, or above it if there is
 * no room below, always kept on the screen of the node. Without a calling node (or when it is the
 * root of its window) the popup is centered on the window.
 */
public class CCPopupPositioner {

	/**
	 * Screen position of the left top corner of a popup.
	 */
	public static class LeftTop {

		int m_left;

		int m_top;

		public LeftTop(int left, int top) {
			m_left = left;
			m_top = top;
		}

		public int getLeft() {
			return m_left;
		}

		public int getTop() {
			return m_top;
		}
	}

	/**
	 * Screen pixels are truncated to int. Without a usable caller the popup is centered on
	 * sizingBaseWindow, or on the primary screen if that is null too.
	 */
	public static LeftTop calculateLeftTop(Window sizingBaseWindow, Node probableCaller, int width, int height) {
		Bounds caller = null;
		if (probableCaller != null && probableCaller.getScene() != null && probableCaller.getScene().getRoot() != probableCaller)
			caller = probableCaller.localToScreen(probableCaller.getLayoutBounds());
		// JavaFX localToScreen returns null for a node outside any window. Such a caller falls
		// back to centering, like a missing caller or a scene root.
		if (caller == null) {
			// centered on the window, or on the primary screen if there is no window
			RectangleData area = CCFxUtil.findPrimaryScreen();
			if (sizingBaseWindow != null)
				area = new RectangleData((int) sizingBaseWindow.getX(), (int) sizingBaseWindow.getY(), (int) sizingBaseWindow.getWidth(), (int) sizingBaseWindow.getHeight());
			// Integer halves: a 400 wide popup on a window at x=100 with width 800 gets left
			// 100+200=300. A popup wider than the window goes negative here until keepOnScreen
			// clamps it.
			return keepOnScreen(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
		}
		RectangleData screen = CCFxUtil.findScreen(caller.getMinX(), caller.getMinY());
		int left = (int) caller.getMinX();
		// Below the caller first. Above only if it fits there; otherwise keepOnScreen pushes it up
		// over the caller.
		int top = (int) caller.getMaxY();
		// no room below: above the caller
		if (top + height > screen.y + screen.height && caller.getMinY() - height >= screen.y)
			top = (int) caller.getMinY() - height;
		return keepOnScreen(left, top, width, height);
	}

	/**
	 * Places an already sized popup next to the control that opened it.
	 */
	public static void positionPopup(CCPopup popup, CC_Control invokingNode) {
		// Width and height are read now, so the popup must already be sized.
		LeftTop lt = calculateLeftTop(popup.getOwner(), invokingNode, (int) popup.getWidth(), (int) popup.getHeight());
		popup.setX(lt.getLeft());
		popup.setY(lt.getTop());
	}

	/**
	 * The screen is the one holding the proposed left top corner. The right and bottom edges are
	 * fixed first; then left and top win. A 2000 wide popup on a 0..1920 screen ends at left 0 and
	 * overflows right.
	 */
	private static LeftTop keepOnScreen(int left, int top, int width, int height) {
		RectangleData screen = CCFxUtil.findScreen(left, top);
		if (left + width > screen.x + screen.width)
			left = screen.x + screen.width - width;
		if (top + height > screen.y + screen.height)
			top = screen.y + screen.height - height;
		if (left < screen.x)
			left = screen.x;
		if (top < screen.y)
			top = screen.y;
		return new LeftTop(left, top);
	}

}
