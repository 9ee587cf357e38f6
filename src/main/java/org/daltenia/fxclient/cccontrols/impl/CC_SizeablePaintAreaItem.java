/*
 * Wraps one content control in a container the user can resize and move by dragging two overlay
 * handles. A shared drag-detecting label turns press, drag and release events into offsets from
 * the press point, measured in the parent's coordinates, and passes them to hooks that the Sizer
 * and Mover handles override. While dragging, the item updates its preferred size or position,
 * refreshes the info label, lays out its children again and tells the listener. On release it also
 * sends a "ccMoveResize" message with the id and bounds over the message bus. A press must come
 * before a drag, because the press records the starting size or bounds.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_SizeablePaintAreaItem<CONTENTCLASS extends CC_Control> extends
		CC_Control {

	static String SIZERMOVER_FONT = "size:8";
	static String SIZER_STYLE = "-fx-background-color: #8080FF60";
	static String SIZER_STYLE_SELECTED = "-fx-background-color: #8080FFA0";

	static String MOVER_STYLE = "-fx-background-color: #FF808060";
	static String MOVER_STYLE_SELECTED = "-fx-background-color: #FF8080A0";

	/**
	 * The mover uses these transparent styles when resizing is off, because it then covers the
	 * whole item.
	 */
	static String MOVER_STYLE_TRANSPARENT = "-fx-background-color: transparent";
	static String MOVER_STYLE_SELECTED_TRANSPARENT = "-fx-background-color: transparent";

	/**
	 * Directions are compared with equals, so any other value, including null, lets both axes
	 * change.
	 */
	public static final String DIRECTION_HORIZONTAL = "horizontal";
	public static final String DIRECTION_VERTICAL = "vertical";

	class LabelWithDragDetection extends CC_Label {
		/**
		 * The press point is kept in the parent's coordinates because the item itself moves during
		 * a drag, so its own local space would shift under the mouse.
		 */
		double i_pressedX;
		double i_pressedY;

		double i_acceptanceTolerance = 0;

		/**
		 * This is set from the first drag event until release. A release is handled only while it
		 * is set, so a plain click does nothing on release. sizeContent and updateInfoLabel read
		 * it to show or hide the info label.
		 */
		boolean i_dragDrop = false;

		public LabelWithDragDetection() {
			super(null);
		}

		@Override
		protected void reactOnEvent(CC_Event ccEvent,
				Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			// 1: pressed, 16: dragged, 2: released
			if (ccEvent.getId() == EVENT_mousePressed) {
				i_dragDrop = false;
				MouseEvent me = ccEvent.getMouseEvent();
				// The scene position is converted into the same space as the item's x and y.
				Point2D pme = getThisParent().sceneToLocal(me.getSceneX(),
						me.getSceneY());
				i_pressedX = pme.getX();
				i_pressedY = pme.getY();
				notifyPressed();
			} else if (ccEvent.getId() == EVENT_mouseDragged) {
				i_dragDrop = true;
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
				MouseEvent me = ccEvent.getMouseEvent();
				Point2D pme = getThisParent().sceneToLocal(me.getSceneX(),
						me.getSceneY());
				// Subclasses may reject a position through this hook; rejecting skips the whole
				// update for that event.
				if (checkIfToAccept(pme) == false) {
					return;
				}
				double nowX = pme.getX();
				double nowY = pme.getY();
				// Offsets are always taken from the press point, not from the previous event. For
				// example, a press at (100,50) and a current position of (130,40) give an offset
				// of (30,-10).
				double deltaX = nowX - i_pressedX;
				double deltaY = nowY - i_pressedY;
				// The order matters: the hook changes size or position first, so the info label
				// reads the new bounds, and the layout then refits the handles to them.
				notifyDrag(deltaX, deltaY);
				updateInfoLabel();
				sizeContent();
				CC_SizeablePaintAreaItem.this.notifyChangeOfControlSize();
			} else if (ccEvent.getId() == EVENT_mouseReleased
					&& i_dragDrop == true) {
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
				MouseEvent me = ccEvent.getMouseEvent();
				Point2D pme = getThisParent().sceneToLocal(me.getSceneX(),
						me.getSceneY());
				if (checkIfToAccept(pme) == false) {
					return;
				}
				double nowX = pme.getX();
				double nowY = pme.getY();
				double deltaX = nowX - i_pressedX;
				double deltaY = nowY - i_pressedY;
				notifyDrop(deltaX, deltaY);
				// The flag is cleared before sizeContent so that this final layout hides the info
				// label.
				i_dragDrop = false;
				sizeContent();
			}
		}

		protected void notifyPressed() {
		}

		protected void notifyDrag(double deltaX, double deltaY) {
		}

		protected void notifyDrop(double deltaX, double deltaY) {
		}

		protected boolean checkIfToAccept(Point2D pme) {
			return true;
		}

	}

	class Sizer extends LabelWithDragDetection {

		/**
		 * These hold the item size at the press; every drag adds its offset to them.
		 */
		double i_pressedWidth;
		double i_pressedHeight;

		public Sizer() {
			i_acceptanceTolerance = -20;
			setStyle(SIZER_STYLE);
			setCursor(Cursor.SE_RESIZE);
		}

		@Override
		protected void notifyPressed() {
			super.notifyPressed();
			i_pressedWidth = CC_SizeablePaintAreaItem.this.getWidth();
			i_pressedHeight = CC_SizeablePaintAreaItem.this.getHeight();
		}

		@Override
		protected void notifyDrag(double deltaX, double deltaY) {
			super.notifyDrag(deltaX, deltaY);
			// The preferred size changes only along the allowed axis and is rounded, while the
			// values reported below are truncated. With a start width of 200 and an offset of
			// 15.6, the preferred width becomes 216 but the listener receives 215.
			if (DIRECTION_VERTICAL.equals(m_resizingDirection) == false)
				CC_SizeablePaintAreaItem.this.setPreferredSizeWidth((int) Math.round(i_pressedWidth + deltaX));
			if (DIRECTION_HORIZONTAL.equals(m_resizingDirection) == false)
				CC_SizeablePaintAreaItem.this.setPreferredSizeHeight((int) Math.round(i_pressedHeight + deltaY));
			// Each reported dimension starts at the press size and takes the offset only along the
			// allowed axis.
			int newWidth = (int) i_pressedWidth;
			int newHeight = (int) i_pressedHeight;
			if (DIRECTION_VERTICAL.equals(m_resizingDirection))
				newHeight = (int) (i_pressedHeight + deltaY);
			else if (DIRECTION_HORIZONTAL.equals(m_resizingDirection))
				newWidth = (int) (i_pressedWidth + deltaX);
			else {
				newWidth = (int) (i_pressedWidth + deltaX);
				newHeight = (int) (i_pressedHeight + deltaY);
			}
			updateBoundsDuringResize(newWidth, newHeight, m_resizingDirection);
		}

		@Override
		protected void notifyDrop(double deltaX, double deltaY) {
			super.notifyDrop(deltaX, deltaY);
			// On drop, as during the drag, preferred size changes only along the allowed axis.
			if (DIRECTION_VERTICAL.equals(m_resizingDirection) == false)
				CC_SizeablePaintAreaItem.this.setPreferredSizeWidth((int) Math.round(i_pressedWidth + deltaX));
			if (DIRECTION_HORIZONTAL.equals(m_resizingDirection) == false)
				CC_SizeablePaintAreaItem.this.setPreferredSizeHeight((int) Math.round(i_pressedHeight + deltaY));
			// These are computed as during the drag, but they go to updateBoundsAfterResize, which
			// also sends the bus message.
			int newWidth = (int) i_pressedWidth;
			int newHeight = (int) i_pressedHeight;
			if (DIRECTION_VERTICAL.equals(m_resizingDirection))
				newHeight = (int) (i_pressedHeight + deltaY);
			else if (DIRECTION_HORIZONTAL.equals(m_resizingDirection))
				newWidth = (int) (i_pressedWidth + deltaX);
			else {
				newWidth = (int) (i_pressedWidth + deltaX);
				newHeight = (int) (i_pressedHeight + deltaY);
			}
			updateBoundsAfterResize(newWidth, newHeight, m_resizingDirection);
		}
	}

	class Mover extends LabelWithDragDetection {

		/**
		 * These are the item bounds at the press; each offset is added to their left and top.
		 */
		CCRectangle i_pressedBounds;

		public Mover() {
			i_acceptanceTolerance = 20;
			setStyle(MOVER_STYLE);
			setCursor(Cursor.MOVE);
		}

		@Override
		protected void notifyPressed() {
			super.notifyPressed();
			i_pressedBounds = CC_SizeablePaintAreaItem.this.getBounds();
			// The copy constructor keeps a separate rectangle as the fixed start point for the
			// whole drag.
			i_pressedBounds = new CCRectangle(i_pressedBounds);
		}

		@Override
		protected void notifyDrag(double deltaX, double deltaY) {
			super.notifyDrag(deltaX, deltaY);
			// A drag that arrives without an earlier press is ignored.
			if (i_pressedBounds == null)
				return;
			double oldX = i_pressedBounds.getLeft();
			double oldY = i_pressedBounds.getTop();
			double newX = oldX;
			double newY = oldY;
			// For example, with a horizontal direction, a start left of 40 and an offset of
			// (25,9), x becomes 65 and y stays at the start top.
			if (DIRECTION_VERTICAL.equals(m_movingDirection)) {
				newY += deltaY;
			} else if (DIRECTION_HORIZONTAL.equals(m_movingDirection)) {
				newX += deltaX;
			} else {
				newX += deltaX;
				newY += deltaY;
			}

			// The casts truncate fractional positions towards zero.
			CC_SizeablePaintAreaItem.this.setX((int) newX);
			CC_SizeablePaintAreaItem.this.setY((int) newY);
			CLog.L.log(CLog.LL_INF, "$$$$$ " + ((int) newX));

			updateBoundsDuringMove((int) newX, (int) newY);
		}

		@Override
		protected void notifyDrop(double deltaX, double deltaY) {
			super.notifyDrop(deltaX, deltaY);
			double oldX = i_pressedBounds.getLeft();
			double oldY = i_pressedBounds.getTop();
			double newX = oldX;
			double newY = oldY;
			if (DIRECTION_VERTICAL.equals(m_movingDirection)) {
				newY += deltaY;
			} else if (DIRECTION_HORIZONTAL.equals(m_movingDirection)) {
				newX += deltaX;
			} else {
				newX += deltaX;
				newY += deltaY;
			}

			CC_SizeablePaintAreaItem.this.setX((int) newX);
			CC_SizeablePaintAreaItem.this.setY((int) newY);

			updateBoundsAfterMove((int) newX, (int) newY);

		}

		@Override
		protected boolean checkIfToAccept(Point2D pme) {
			return true;
		}

	}

	Sizer m_sizer;
	Mover m_mover;
	CC_Label m_infoLabel;
	IListener m_listener;

	/**
	 * sizeContent reads these to stretch the matching handle over the whole item and, for the
	 * sizer, to show its size as text.
	 */
	boolean m_justDragging = false;

	Node m_justDraggingComponent = null;

	/**
	 * Both handles are disabled by default, so they stay hidden until enabled.
	 */
	boolean m_resizingEnabled = false;
	String m_resizingDirection = null;

	boolean m_movingEnabled = false;
	String m_movingDirection = null;

	/**
	 * The content is stretched to fill the item on every layout.
	 */
	CONTENTCLASS m_content;

	/**
	 * Selection picks the stronger handle styles in sizeContent.
	 */
	boolean m_selected;

	/**
	 * The content is added first, then the info label (as a plain child), then the sizer, and the
	 * mover last, so the mover lies on top when the handles overlap.
	 */
	public CC_SizeablePaintAreaItem(IImageLoader imageLoader,
			CONTENTCLASS content, IListener listener) {
		super(imageLoader);
		m_content = content;
		if (m_content != null)
			addCCControl(m_content);
		m_infoLabel = new CC_Label(getImageLoader());
		m_infoLabel.applyStyleSequence("cc_paintareaitem_infolabel");
		getChildren().add(m_infoLabel);
		m_sizer = new Sizer();
		addCCControl(m_sizer);
		m_mover = new Mover();
		addCCControl(m_mover);
		m_listener = listener;
	}

	@Override
	protected CCDimension calculateMinimumSize() {
		if (m_content != null)
			return m_content.getMinimumSize();
		return new CCDimension(0, 0);
	}

	/**
	 * The enable setters do not lay out again; the change takes effect on the next sizeContent.
	 */
	public void setResizingEnabled(boolean value) {
		m_resizingEnabled = value;
	}

	public void setMovingEnabled(boolean value) {
		m_movingEnabled = value;
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	/**
	 * The cursor shows which axis the mover may change.
	 */
	public void setMovingDirection(String movingDirection) {
		m_movingDirection = movingDirection;
		if (DIRECTION_HORIZONTAL.equals(movingDirection))
			m_mover.setCursor(Cursor.H_RESIZE);
		else if (DIRECTION_VERTICAL.equals(movingDirection))
			m_mover.setCursor(Cursor.V_RESIZE);
		else
			m_mover.setCursor(Cursor.MOVE);
	}

	/**
	 * For any value other than the two directions, the sizer shows the MOVE cursor, replacing the
	 * SE_RESIZE cursor set in its constructor.
	 */
	public void setResizingDirection(String resizingDirection) {
		m_resizingDirection = resizingDirection;
		if (DIRECTION_HORIZONTAL.equals(resizingDirection))
			m_sizer.setCursor(Cursor.H_RESIZE);
		else if (DIRECTION_VERTICAL.equals(resizingDirection))
			m_sizer.setCursor(Cursor.V_RESIZE);
		else
			m_sizer.setCursor(Cursor.MOVE);
	}

	public void setSelected(boolean value) {
		m_selected = value;
		// The layout runs again so the handles pick up the selected or unselected style.
		layoutCCChildren((int) getWidth(), (int) getHeight());
	}

	public boolean getSelected() {
		return m_selected;
	}

	public void setContent(CONTENTCLASS content) {
		// Passing the current instance again does nothing.
		if (content == m_content)
			return;
		if (m_content != null)
			removeCCControl(m_content);
		m_content = content;
		// The content is inserted at index 0 so that it stays beneath the info label and the
		// handles.
		if (m_content != null)
			addCCControl(0, m_content);
		// A size change is reported because the minimum size comes from the content.
		notifyChangeOfControlSize();
	}

	public CONTENTCLASS getContent() {
		return m_content;
	}

	@Override
	protected void layoutCCChildren(int width, int height) {
		super.layoutCCChildren(width, height);
		sizeContent();
	}

	/**
	 * The content is fitted to the item, the handles are styled for the selection state and placed
	 * according to the enable flags, and the info label is shown only during a drag.
	 */
	private void sizeContent() {

		if (m_content != null)
			m_content.setBounds(0, 0, (int) getWidth(), (int) getHeight());

		if (m_selected) {
			m_sizer.setStyle(SIZER_STYLE_SELECTED);
			m_mover.setStyle(findMoverStyleSelected());
		} else {
			m_sizer.setStyle(SIZER_STYLE);
			m_mover.setStyle(findMoverStyle());
		}

		if (m_resizingEnabled) {
			// The sizer is a 10 by 10 square in the bottom-right corner.
			m_sizer.resizeRelocate(getWidth() - 10, getHeight() - 10, 10, 10);

			if (m_justDragging && m_justDraggingComponent == m_sizer) {
				m_sizer.resizeRelocate(0, 0, getWidth(), getHeight());
				m_sizer.setText("" + getWidth() + ", " + getHeight());
			} else
				m_sizer.setText("");
		} else
			m_sizer.resizeRelocate(-1, -1, 0, 0);

		if (m_movingEnabled) {
			// When resizing is also on, the mover shrinks to the top-left corner so the sizer
			// stays reachable; otherwise the whole item acts as the mover.
			if (m_resizingEnabled)
				m_mover.resizeRelocate(0, 0, 10, 10);
			else
				m_mover.resizeRelocate(0, 0, (int) getWidth(),
						(int) getHeight());
			if (m_justDragging && m_justDraggingComponent == m_mover) {
				m_mover.resizeRelocate(0, 0, getWidth(), getHeight());
			} else
				m_mover.setText("");
		} else
			m_mover.resizeRelocate(-1, -1, 0, 0);

		if (m_mover.i_dragDrop == false && m_sizer.i_dragDrop == false)
			m_infoLabel.setVisible(false);
		else {
			m_infoLabel.setVisible(true);
			CCDimension dim = m_infoLabel.getMinimumSize();
			// The label goes to the top-right corner, but only if the item is larger than the
			// label in both width and height; otherwise it is hidden.
			if (getWidth() > dim.width && getHeight() > dim.height)
				m_infoLabel.setBounds((int) getWidth() - dim.width, 0,
						dim.width, dim.height);
			else
				m_infoLabel.setVisible(false);
		}

	}

	protected void updateBoundsDuringResize(int width, int height,
			String resizingDirection) {
		if (m_listener != null)
			m_listener.reactOnSizeUpdate(this, width, height);
	}

	protected void updateBoundsAfterResize(int width, int height,
			String resizingDirection) {
		// The listener is told first; any Throwable from encoding or sending the message is caught
		// and ignored, so the drop still completes.
		if (m_listener != null)
			m_listener.reactOnSizeUpdateFinished(this, width, height);
		try {
			String messagePrefix = "ccMoveResize";
			// The resize message takes left and top from the current bounds but uses the width and
			// height passed in, whereas the move message uses all four current bounds.
			CCRectangle bounds = getBounds();
			String message = ValueManager.encodeMethod(messagePrefix, new String[]{
					findId(),
					bounds.getLeft() + "",
					bounds.getTop() + "",
					width + "",
					height + ""});
			MessageBusFactory.getInstance().sendMessage(message);
		} catch (Throwable e) {
		}

	}

	protected void updateBoundsDuringMove(int newX, int newY) {
		if (m_listener != null)
			m_listener.reactOnPositionUpdate(this, newX, newY);
	}

	protected void updateBoundsAfterMove(int newX, int newY) {
		if (m_listener != null)
			m_listener.reactOnPositionUpdateFinished(this, newX, newY);
		try {
			String messagePrefix = "ccMoveResize";
			CCRectangle bounds = getBounds();
			String message = ValueManager.encodeMethod(messagePrefix, new String[]{
					findId(),
					bounds.getLeft() + "",
					bounds.getTop() + "",
					bounds.getWidth() + "",
					bounds.getHeight() + ""});
			MessageBusFactory.getInstance().sendMessage(message);
		} catch (Throwable e) {
		}
	}

	private String findId() {
		// The content's id is preferred when it is set; otherwise the item's own id is used.
		if (m_content != null && m_content.getId() != null)
			return m_content.getId();
		return getId();
	}

	private void updateInfoLabel() {
		CCRectangle bounds = getBounds();
		// The mover is checked first, so it shows position, the sizer shows size, and any other
		// case shows both.
		if (m_mover.i_dragDrop) {
			m_infoLabel.setText(bounds.getLeft() + ":" + bounds.getTop());
		} else if (m_sizer.i_dragDrop) {
			m_infoLabel.setText(bounds.getWidth() + ":" + bounds.getHeight());
		} else {
			m_infoLabel
					.setText(bounds.getLeft() + ":" + bounds.getTop() + " "
							+ bounds.getWidth() + ":" + bounds.getHeight());
		}
	}

	/**
	 * The parent is the coordinate space used for press and drag points.
	 */
	private Node getThisParent() {
		return this.getParent();
	}

	private String findMoverStyle() {
		// When resizing is off, the mover covers the whole item, so it is drawn transparent to
		// keep the content visible.
		return m_resizingEnabled ? MOVER_STYLE : MOVER_STYLE_TRANSPARENT;
	}

	private String findMoverStyleSelected() {
		return m_resizingEnabled ? MOVER_STYLE_SELECTED
				: MOVER_STYLE_SELECTED_TRANSPARENT;
	}

	/**
	 * Implementations receive sizes and positions live during a drag and once more as final values
	 * on release.
	 */
	public interface IListener {

		void reactOnSizeUpdate(CC_SizeablePaintAreaItem item, int width,
				int height);

		void reactOnSizeUpdateFinished(CC_SizeablePaintAreaItem item,
				int width, int height);

		void reactOnPositionUpdate(CC_SizeablePaintAreaItem item, int x, int y);

		void reactOnPositionUpdateFinished(CC_SizeablePaintAreaItem item,
				int x, int y);

		void reactOnSelection(CC_SizeablePaintAreaItem item);

	}
}
