/*
 * Lays out three kinds of children on a free-form surface. Sizeable items and flex-table panes are
 * CC controls placed by their bounds. Connector lines are plain JavaFX Line nodes with optional
 * arrow shapes and a text label. Callers give each child next bounds and call animateNextStep,
 * which records start and end rectangles and drives the step property from 0 to 100; each step
 * interpolates bounds and lays the children out. Layout sorts CC children by z order and re-adds
 * them when that order changed, then places lines and items. Dragged items pass through grid and
 * snap-position snapping and carry the other selected items by the same delta, and an unhandled
 * drag can draw a range-selection rectangle that is reported to items and the listener.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.clientfx.util.valuemgmt.CCRectangleWP;
import org.daltenia.clientfx.util.valuemgmt.FontValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_PaintArea extends CC_Pane {

	/**
	 * Same object as this; inner classes reach the enclosing area's children list through it.
	 */
	CC_PaintArea m_this = this;
	
	public static interface IInnerResizeListener
	{
		public void reactOnInnerResize();
	}
	
	public static interface IListener
	{
		public void reactOnRangeSelection(CCRectangle r);
	}
	
	/**
	 * Receives the final range-selection rectangle when a selection drag ends; while null, the
	 * area itself notifies nobody.
	 */
	private CC_PaintArea.IListener m_listener;
	
	/**
	 * Orders CC children ascending by their next z order; children that are neither items nor
	 * panes count as -1 and so sort first, e.g. z orders 5, 3 and a plain control give plain, 3,
	 * 5.
	 */
	class ControlComparator implements Comparator<CC_Control>
	{

		@Override
		public int compare(CC_Control o1, CC_Control o2) {
			
			Integer z1 = -1;
			Integer z2 = -1;
			if (o1 instanceof PaintAreaItem)
			{
				z1 = ((PaintAreaItem)o1).i_nextZOrder;
			}
			if (o1 instanceof PaintAreaPaneItem)
			{
				z1 = ((PaintAreaPaneItem)o1).i_nextZOrder;
			}
			if (o2 instanceof PaintAreaItem)
			{
				z2 = ((PaintAreaItem)o2).i_nextZOrder;
			}
			if (o2 instanceof PaintAreaPaneItem)
			{
				z2 = ((PaintAreaPaneItem)o2).i_nextZOrder;
			}
			
			// the range selection pane is always sorted on top
			if (o1 instanceof PaneForRangeSelection)
	        {
				z1 = Integer.MAX_VALUE;
	        }
			if (o2 instanceof PaneForRangeSelection)
	        {
				z2 = Integer.MAX_VALUE;
	        }
			
			return z1.compareTo(z2);
		}
		
	}
	
	IInnerResizeListener m_innerResizeListener;
	
	/**
	 * Start rectangles of the running animation, keyed by item, pane or line; filled by
	 * animateNextStep and read by layoutStep.
	 */
	Map<Object,CCRectangle> m_previousPoss = new HashMap<>();
	/**
	 * End rectangles of the running animation, already resolved to pixels against this area's
	 * size.
	 */
	Map<Object,CCRectangle> m_nextPoss = new HashMap<>();
	/**
	 * Unresolved end bounds of sizeable items, kept so the final step restores the exact bounds
	 * with their percentage flags instead of the rounded pixel rectangle.
	 */
	Map<Object,CCRectangleWP> m_endPossWP = new HashMap<>();
	
	/**
	 * Lines are not CC children, so layout and animation find them only through this set.
	 */
	Set<PaintAreaLineItem> m_lines = new HashSet<>();
	
	int m_magnifyfactor = -1;
	
	/**
	 * Spacing of the edit grid in pixels; zero or less turns off both the painted grid and grid
	 * snapping.
	 */
	int m_editgrid = 0;
	boolean m_editgridvisible = true;
	boolean m_editgridsnapto = true;
	
	/**
	 * Optional absolute coordinates that dragged positions jump to when within m_snapTolerance
	 * pixels; null disables this snapping for that axis.
	 */
	int[] m_snapPositionsHorizontal = null;
	int[] m_snapPositionsVertical = null;
	int m_snapTolerance = 15;

	/**
	 * Counter handed to items on mouse entry; starting high lets a hovered item sort after items
	 * whose z order is below this start value.
	 */
	int m_highestZOrder = 1000000;

	/**
	 * Overriding set makes every step value, including those the Timeline interpolates, run
	 * layoutStep at once; 100 marks the end state.
	 */
	IntegerProperty m_step = new SimpleIntegerProperty() {
		@Override
		public void set(int value) {
			super.set(value);
			layoutStep(value);
		}
	};
	
	boolean m_withrangeselection = false;
	
	/**
	 * When true, animateNextStep places children directly at their next bounds.
	 */
	boolean m_avoidItemAnimation = false;

	/**
	 * Press point and current drag point of a range selection, in this area's local coordinates;
	 * both are reset when the selection ends.
	 */
	Point2D m_rsCurrentClickPoint;
	Point2D m_rsCurrentDragPoint;

	public CC_PaintArea(IImageLoader imageLoader, IInnerResizeListener innerResizeListener) {
		super(imageLoader);

		m_innerResizeListener = innerResizeListener;
		
	}

	public void setListener(CC_PaintArea.IListener listener) {
		m_listener = listener;
	}

	public boolean getAvoidItemAmimation()
	{
		return m_avoidItemAnimation;
	}
	
	public void setAvoidItemAnimation(boolean avoidItemAnmiation)
	{
		m_avoidItemAnimation = avoidItemAnmiation;
	}
	
	/**
	 * Presses are recorded whether or not this is on; it only decides whether drags draw and
	 * report a rectangle.
	 */
	public void setWithrangeselection(boolean withrangeselection) {
		m_withrangeselection = withrangeselection;
	}

	public void setSnapPositionsHorizontal(int[] snapPositionsHorizontal) {
		m_snapPositionsHorizontal = snapPositionsHorizontal;
	}
	
	public void setSnapPositionsVertical(int[] snapPositionsVertical) {
		m_snapPositionsVertical = snapPositionsVertical;
	}
	
	public void setSnapTolerance(int snapTolerance)
	{
		m_snapTolerance = snapTolerance;
	}

	public int getEditgrid() {
		return m_editgrid;
	}

	public void setEditgrid(int editgrid) {
		m_editgrid = editgrid;
		refreshEditGrid();
	}
	
	public boolean getEditgridsnapto() {
		return m_editgridsnapto;
	}

	public void setEditgridsnapto(boolean editgridsnapto) {
		m_editgridsnapto = editgridsnapto;
	}

	public boolean isEditgridvisible() {
		return m_editgridvisible;
	}

	public void setEditgridvisible(boolean editgridvisible) {
		m_editgridvisible = editgridvisible;
		refreshEditGrid();
	}

	private void refreshEditGrid() {
		if (m_editgridvisible && m_editgrid > 0) {
			// The grid command gets twice the edit grid, e.g. an edit grid of 10 adds
			// grid(20,#F0F0F0); hiding the grid or setting it to 0 removes the command by its key.
			getBgpaint().addPostBgpaintCommand("editgrid", "grid(" + (2 * m_editgrid) + ",#F0F0F0)");
		} else {
			getBgpaint().removePostBgpaintCommand("editgrid");
		}
	}
	
	public IntegerProperty stepProperty() {
		return m_step;
	}

	/**********************************
	 * Item Section
	 */
	public PaintAreaItem createPaintAreaItem(CC_SizeablePaintAreaItem.IListener listener) {
		PaintAreaItem result = new PaintAreaItem(getImageLoader(), listener);
		// Added as a CC child, so the item takes part in z-order sorting, animation and layout.
		addCCControl(result);
		return result;
	}

	public PaintAreaItem createPaintAreaItem(CC_Control content,
			CC_SizeablePaintAreaItem.IListener listener) {
		// The content is wrapped; updatePaintAreaWithoutAnimation recurses into it when it is
		// itself a paint area.
		PaintAreaItem result = new WrappingPaintAreaItem(getImageLoader(), content, listener);
		addCCControl(result);
		return result;
	}

	/**
	 * Item placed by two CCRectangleWP values: current bounds used by layout and next bounds that
	 * the next animation moves towards. Both must be set before layout or animation, and position
	 * queries prefer the next bounds when present.
	 */
	public class PaintAreaItem extends CC_SizeablePaintAreaItem {
		/**
		 * When true, mouse entry gives the item a fresh highest z order, so it sorts after the
		 * other children at the next layout.
		 */
		boolean i_moveToFrontOnMouseOver = true;
		private CC_PaintArea.IListener i_listener = null;
		
		public PaintAreaItem(IImageLoader imageLoader, CC_SizeablePaintAreaItem.IListener listener) {
			this(imageLoader, null, listener);
		}

		public PaintAreaItem(IImageLoader imageLoader, CC_Control content,
				CC_SizeablePaintAreaItem.IListener listener) {
			super(imageLoader, content, listener);
		}

		boolean i_snappingenabled = true;
		/**
		 * Sort key read by ControlComparator; -1 until set.
		 */
		int i_nextZOrder = -1;
		boolean i_selected = false;

		public void setListener (CC_PaintArea.IListener listener)
		{
			i_listener = listener;
		}
		public boolean isSelected() {
			return i_selected;
		}

		@Override
		public void setSelected(boolean selected) {
			i_selected = selected;
		}

		public boolean isSnappingenabled() {
			return i_snappingenabled;
		}

		public void setSnappingenabled(boolean snapenabled) {
			i_snappingenabled = snapenabled;
		}

		public void setMoveToFrontOnMouseOver(boolean moveToFrontOnMouseOver) {
			i_moveToFrontOnMouseOver = moveToFrontOnMouseOver;
		}

		CCRectangleWP i_currentBounds;

		public void setCurrentBounds(CCRectangleWP currentBounds) {
			i_currentBounds = currentBounds;
		}

		public CCRectangleWP getCurrentBounds() {
			return i_currentBounds;
		}

		CCRectangleWP i_nextBounds;

		public void setNextBounds(CCRectangleWP nextBounds) {
			i_nextBounds = nextBounds;
		}

		/**
		 * Changes the next bounds object in place, so setNextBounds must have been called first.
		 */
		public void setNextBoundsWidthHeight(double width, double height) {
			i_nextBounds.setRawWidth(width);
			i_nextBounds.setRawHeight(height);
		}

		public void setNextBoundsXY(double x, double y) {
			i_nextBounds.setRawLeft(x);
			i_nextBounds.setRawTop(y);
		}

		public void setZorder(int zOrder) {
			i_nextZOrder = zOrder;
		}

		/**
		 * Same effect as setZorder.
		 */
		public void setNextZOrder(int zOrder) {
			i_nextZOrder = zOrder; 
		}

		/**
		 * Clamps to the content's minimum size, then snaps to the edit grid only along the resized
		 * dimensions: "vertical" leaves width as given and "horizontal" leaves height as given.
		 * The result is written to current bounds as absolute pixels, dropping any percentage
		 * width or height.
		 */
		@Override
		protected void updateBoundsDuringResize(int width, int height, String resizingDirection) {
			if (getContent() != null) {
				CCDimension minDim = getContent().getMinimumSize();
				if (width < minDim.width) {
					width = minDim.width;
				}
				if (height < minDim.height) {
					height = minDim.height;
				}
			}
			if (!"vertical".equals(resizingDirection))
				width = snapToSize(width);
			if (!"horizontal".equals(resizingDirection))
				height = snapToSize(height);
			super.updateBoundsDuringResize(width, height, resizingDirection);
			i_currentBounds.setRawWidth(width);
			i_currentBounds.setPercentageWidth(false);
			i_currentBounds.setRawHeight(height);
			i_currentBounds.setPercentageHeight(false);
			setBoundsDD(i_currentBounds);
		}

		/**
		 * Same clamping and snapping as during the resize, applied to the final size when it ends.
		 */
		@Override
		protected void updateBoundsAfterResize(int width, int height, String resizingDirection) {
			if (getContent() != null) {
				CCDimension minDim = getContent().getMinimumSize();
				if (width < minDim.width) {
					width = minDim.width;
				}
				if (height < minDim.height) {
					height = minDim.height;
				}
			}
			if (!"vertical".equals(resizingDirection))
				width = snapToSize(width);
			if (!"horizontal".equals(resizingDirection))
				height = snapToSize(height);
			super.updateBoundsAfterResize(width, height, resizingDirection);
			i_currentBounds.setRawWidth(width);
			i_currentBounds.setPercentageWidth(false);
			i_currentBounds.setRawHeight(height);
			i_currentBounds.setPercentageHeight(false);
			setBoundsDD(i_currentBounds);
		}

		/**
		 * Drag steps go through the three-argument form with propagation on.
		 */
		@Override
		protected void updateBoundsDuringMove(int newX, int newY) {
			updateBoundsDuringMove(newX, newY, true);
		}
		/**
		 * The dragged item snaps its position and passes the snapped delta from its old position
		 * to the other selected items. Those followers are called with false, which skips snapping
		 * and further propagation, so each moves by exactly the leader's delta. Next bounds become
		 * the same object as current bounds, so a later animation keeps the dragged position.
		 */
		protected void updateBoundsDuringMove(int newX, int newY, boolean updateOtherSelectedItems) {
			int oldX = getBounds().getLeft();
			int oldY = getBounds().getTop();
			if (updateOtherSelectedItems)
			{
				newX = snapToPosition(this, newX, true, i_snappingenabled);
				newY = snapToPosition(this, newY, false, i_snappingenabled);
			}
			super.updateBoundsDuringMove(newX, newY);
			i_currentBounds.setRawLeft(newX);
			i_currentBounds.setPercentageLeft(false);
			i_currentBounds.setRawTop(newY);
			i_currentBounds.setPercentageTop(false);
			setBoundsDD(i_currentBounds);
			i_nextBounds = i_currentBounds;
			if (updateOtherSelectedItems)
			moveOtherSelectedItems(this, newX-oldX, newY-oldY, true);
		}

		@Override
		protected void updateBoundsAfterMove(int newX, int newY) {
			updateBoundsAfterMove(newX, newY, true);
		}
		/**
		 * Unlike the drag form, this snaps even for followers, so at drop each selected item lands
		 * on the grid by itself, and a follower's move does not propagate. The delta is measured
		 * from the bounds before the update, e.g. old left 40 and snapped new left 60 move the
		 * others by 20.
		 */
		protected void updateBoundsAfterMove(int newX, int newY, boolean updateOtherSelectedItems) {
			int oldX = getBounds().getLeft();
			int oldY = getBounds().getTop();
			newX = snapToPosition(this, newX, true, i_snappingenabled);
			newY = snapToPosition(this, newY, false, i_snappingenabled);
			super.updateBoundsAfterMove(newX, newY);
			i_currentBounds.setRawLeft(newX);
			i_currentBounds.setPercentageLeft(false);
			i_currentBounds.setRawTop(newY);
			i_currentBounds.setPercentageTop(false);
			setBoundsDD(i_currentBounds);
			if (updateOtherSelectedItems)
			moveOtherSelectedItems(this, newX-oldX, newY-oldY, false);
		}
		
		/**
		 * Resolves the possibly percentage-based rectangle against the parent area's current width
		 * and height, so the item needs a CC parent.
		 */
		public void setBoundsDD(CCRectangleWP bounds)
		{
			setBoundsDD(bounds.calculateLeft(getCCParent().getWidth()), 
					bounds.calculateTop(getCCParent().getHeight()), 
					bounds.calculateWidth(getCCParent().getWidth()), 
					bounds.calculateHeight(getCCParent().getHeight()));
		}

		/**
		 * Zero or negative sizes fall back to the item's minimum size before the bounds are
		 * applied.
		 */
		public void setBoundsDD(int left, int top, int width, int height) {
			if (width <= 0) {
				width = getMinimumSize().width;
			}
			if (height <= 0) {
				height = getMinimumSize().height;
			}
			super.setBounds(left, top, width, height);
			notifyChangeOfControlSize();
		}
		
		int i_zOrderWhenEntered = -1;

		/**
		 * On mouse entry the item takes the next value of the area's z-order counter and triggers
		 * a relayout, which re-sorts the children so this item comes last; the previous z order is
		 * kept in i_zOrderWhenEntered.
		 */
		@Override
		protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			if (i_moveToFrontOnMouseOver&&ccEvent.getId() == EVENT_mouseEntered) {
				i_zOrderWhenEntered = i_nextZOrder;
				int zOrder = findNextHighestZorder();
				i_nextZOrder = zOrder;
				CC_PaintArea.this.relayoutCCChildren();
			}
		}

		/**
		 * Minimum size comes from the next bounds if set, else from the current ones; a negative
		 * minimum counts as unset and is replaced by the content's minimum, e.g. -1 with a content
		 * minimum of 80 gives 80.
		 */
		@Override
		protected CCDimension calculateMinimumSize() {
			int width, height;
			if (i_nextBounds == null) {
				width = i_currentBounds.getMinWidth();
				height = i_currentBounds.getMinHeight();
			} else {
				width = i_nextBounds.getMinWidth();
				height = i_nextBounds.getMinHeight();
			}
			if (getContent() != null) {
				if (width < 0)
					width = getContent().getMinimumSize().width;
				if (height < 0)
					height = getContent().getMinimumSize().height;
			}

			return new CCDimension(width, height);
		}

		/**
		 * Returns the pending target in preference to the current bounds, as getCurrentX and
		 * getCurrentY do.
		 */
		public CCRectangleWP getCurrentBoundsWP() {
			if (i_nextBounds != null)
				return i_nextBounds;
			return i_currentBounds;
		}

		/**
		 * Gives 0 when neither bounds object is set.
		 */
		public int getCurrentX() {
			if (i_nextBounds != null)
				return i_nextBounds.calculateLeft(getCCParent().getWidth());
			if (i_currentBounds != null)
				return i_currentBounds.calculateLeft(getCCParent().getWidth());
			return 0;
		}

		public int getCurrentY() {
			if (i_nextBounds != null)
				return i_nextBounds.calculateTop(getCCParent().getHeight());
			if (i_currentBounds != null)
				return i_currentBounds.calculateTop(getCCParent().getHeight());
			return 0;
		}

		/**
		 * Called by the area when this item lies inside a finished range selection; the item-level
		 * listener is optional.
		 */
		public void reactOnRangeSelection(CCRectangle r)
		{
			if (i_listener != null)
			{
				i_listener.reactOnRangeSelection(r);
			}
		}
	}

	public class WrappingPaintAreaItem extends PaintAreaItem {
		public WrappingPaintAreaItem(IImageLoader imageLoader, CC_Control content,
				CC_SizeablePaintAreaItem.IListener listener) {
			super(imageLoader, content, listener);
		}

		public WrappingPaintAreaItem(IImageLoader imageLoader, CC_SizeablePaintAreaItem.IListener listener) {
			super(imageLoader, null, listener);
		}
	}

	/**********************************
	 * Pane Section
	 */
	public PaintAreaPaneItem createPaintAreaPaneItem() {
		PaintAreaPaneItem result = new PaintAreaPaneItem(getImageLoader());
		addCCControl(result);
		return result;
	}

	/**
	 * Pane child placed by plain pixel rectangles: layout uses its current bounds directly, and
	 * animation moves them towards its next bounds.
	 */
	public class PaintAreaPaneItem extends CC_FlexTable {
		CCRectangle i_currentBounds;
		CCRectangle i_nextBounds;
		int i_nextZOrder = -1;

		public PaintAreaPaneItem(IImageLoader imageLoader) {
			super(imageLoader);
		}

		public void setCurrentBounds(CCRectangle currentBounds) {
			i_currentBounds = currentBounds;
		}

		public CCRectangle getCurrentBounds() {
			return i_currentBounds;
		}

		public void setNextBounds(CCRectangle nextBounds) {
			i_nextBounds = nextBounds;
		}

		public void setZorder(int zOrder) {
			i_nextZOrder = zOrder;
		}

	}

	/**********************************
	 * Line Section
	 */
	public PaintAreaLineItem createPaintAreaLineItem() {
		// The line and its label are added as raw JavaFX nodes, not CC children, so they are not
		// z-sorted; layout positions them through m_lines.
		PaintAreaLineItem result = new PaintAreaLineItem();
		m_lines.add(result);
		getChildren().add(result);
		getChildren().add(result.getLineItemText());
		return result;
	}
	
	public void removePaintAreaLineItem(PaintAreaLineItem pali)
	{
		// Arrow shapes were inserted separately by setArrowfrom and setArrowto, so they are
		// removed here too.
		m_lines.remove(pali);
		getChildren().remove(pali);
		getChildren().remove(pali.getLineItemText());
		if (pali.i_shapeFrom != null)
			getChildren().remove(pali.i_shapeFrom);
		if (pali.i_shapeTo != null)
			getChildren().remove(pali.i_shapeTo);
	}

	/**
	 * Label node for a line; its mouse handling mirrors the line's, so clicks on the text report
	 * the owning line to that line's listener.
	 */
	public class PaintAreaLineItemText extends Text
	{
		public PaintAreaLineItemText (PaintAreaLineItem owningLine)
		{
			i_owningLine = owningLine;
			addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent event) {
					// A disabled line ignores mouse events entirely, including the cursor change.
					if (i_owningLine.i_enabled)
					{
						if (event.getEventType() == MouseEvent.MOUSE_CLICKED)
						{
							if (i_owningLine.i_listener != null)
							{
								i_owningLine.i_listener.reactOnMouseEvent(i_owningLine, event);
							}
						}
						else if (event.getEventType () == MouseEvent.MOUSE_ENTERED)
						{
							setCursor (Cursor.HAND);
						}
						else if (event.getEventType () == MouseEvent.MOUSE_EXITED)
						{
							setCursor (Cursor.DEFAULT);
						}
					}
				}});
		}
		
		PaintAreaLineItem i_owningLine;
	}
	
	/**
	 * Connector drawn from (left, top) to (left + width, top + height) of its current bounds, with
	 * optional shapes at either end and a centred label.
	 */
	public class PaintAreaLineItem extends Line {
		
		PaintAreaLineItemText i_lineItemText = new PaintAreaLineItemText(this);
		CCRectangle i_currentBounds;
		CCRectangle i_nextBounds;
		Color i_foreground = Color.BLACK;
		Color i_linecolor = Color.BLACK;
		int i_linesize = 1;
		String i_text;
		int i_arrowfrom = 0;
		int i_arrowto = 0;
		/**
		 * Lines start disabled: no clicks reach the listener and no hand cursor appears until
		 * setEnabled(true).
		 */
		boolean i_enabled = false;
		Node i_shapeFrom;
		Node i_shapeTo;
		IPaintAreaLineItemListener i_listener;
		Tooltip i_tooltip;

		public PaintAreaLineItem() {
			// Applies the default stroke width to the Line node.
			setLinesize(1);
			addEventHandler(MouseEvent.ANY, new EventHandler<MouseEvent>() {

				@Override
				public void handle(MouseEvent event) {
					if (i_enabled)
					{
						if (event.getEventType() == MouseEvent.MOUSE_CLICKED)
						{
							if (i_listener != null)
							{
								i_listener.reactOnMouseEvent(PaintAreaLineItem.this, event);
							}
						}
						else if (event.getEventType () == MouseEvent.MOUSE_ENTERED)
						{
							setCursor (Cursor.HAND);
						}
						else if (event.getEventType () == MouseEvent.MOUSE_EXITED)
						{
							setCursor (Cursor.DEFAULT);
						}
					}
				}});
		}

		public PaintAreaLineItemText getLineItemText()
		{
			return i_lineItemText;
		}
		
		public void setListener (IPaintAreaLineItemListener listener)
		{
			i_listener = listener;
		}
		
		public void setCurrentBounds(CCRectangle bounds) {
			i_currentBounds = bounds;
		}

		public CCRectangle getCurrentBounds() {
			return i_currentBounds;
		}

		public void setNextBounds(CCRectangle nextBounds) {
			i_nextBounds = nextBounds;
		}

		public void setLinesize(int linesize) {
			i_linesize = linesize;
			setStrokeWidth(i_linesize);
		}

		public void setForeground(Color c) {
			i_foreground = c;
		}
		
		/**
		 * The colour is copied into arrow shapes only when they are created, so shapes made
		 * earlier keep their colour.
		 */
		public void setLinecolor(Color c) {
			i_linecolor = c;
			setStroke(i_linecolor);
		}
		
		public void setText(String text) {
			i_text = text;
			i_lineItemText.setText(i_text);
		}
		
		public void setEnabled(boolean enabled)
		{
			i_enabled = enabled;
		}
		
		/**
		 * Replaces any existing end shape; an arrow code outside the ARROW_ constants yields no
		 * shape. The new shape goes directly after the line in the children list, so it is drawn
		 * just above the line.
		 */
		public void setArrowto (int arrowto) {
			i_arrowto = arrowto;
			if (i_shapeTo != null)
			{
				CC_PaintArea.this.m_this.getChildren().remove(i_shapeTo);
				i_shapeTo = null;
			}
			i_shapeTo = createShape (i_arrowto);
			if (i_shapeTo != null)
			{
				int index = CC_PaintArea.this.m_this.getChildren().indexOf(this);
				CC_PaintArea.this.m_this.getChildren().add(index+1, i_shapeTo);
			}
		}
		
		/**
		 * Same as setArrowto, for the start point.
		 */
		public void setArrowfrom (int arrowfrom)
		{
			i_arrowfrom = arrowfrom;
			if (i_shapeFrom != null)
			{
				CC_PaintArea.this.m_this.getChildren().remove(i_shapeFrom);
				i_shapeFrom = null;
			}
			i_shapeFrom = createShape (i_arrowfrom);
			if (i_shapeFrom != null)
			{
				int index = CC_PaintArea.this.m_this.getChildren().indexOf(this);
				CC_PaintArea.this.m_this.getChildren().add(index+1, i_shapeFrom);
			}
		}
		/**
		 * Puts the label at the line's midpoint. x moves left by half the text width to centre it,
		 * and y, the text baseline, moves down a third of the text height; e.g. a line from (0,0)
		 * to (100,40) with text 30 wide and 12 high gives (35, 24).
		 */
		private void updateLineItemText ()
		{
			double xMid = 0;
			double yMid = 0;
			if (getEndX() > getStartX())
			{
				xMid = getStartX()+(getEndX()-getStartX())/2;
			}
			else
			{
				xMid = getEndX()+(getStartX()-getEndX())/2;
			}
			if (getEndY() > getStartY())
			{
				yMid = getStartY()+(getEndY()-getStartY())/2;
			}
			else
			{
				yMid = getEndY()+(getStartY()-getEndY())/2;
			}
			double tw = i_lineItemText.prefWidth(0);
			double th = i_lineItemText.prefHeight(0);
			xMid = xMid-tw/2.0;
			yMid = yMid+th/3.0;
			i_lineItemText.setX(xMid);
			i_lineItemText.setY(yMid);
		}
		
		/**
		 * Moves each shape to its endpoint and turns it along the line: the slope's arctangent
		 * gives -90 to 90 degrees, and 180 is added when the line runs leftwards, e.g. from (0,0)
		 * to (-10,10) the slope -1 gives -45, then 135. The rotation pivots at half the shape's
		 * width.
		 */
		public void updateArrows () {
			if (i_shapeTo != null)
			{
				Bounds b = i_shapeTo.getLayoutBounds();
				i_shapeTo.setLayoutX(getEndX());
				i_shapeTo.setLayoutY(getEndY());
				double degree = 90;
				try {
					double m = (getEndY()-getStartY())/(getEndX()-getStartX());
					degree = Math.atan(m);
					degree = Math.toDegrees(degree);
				} catch (Throwable e) {}
				if (getEndX()< getStartX())
				{
					degree = degree + 180;
				}
				Rotate r = new Rotate(degree,b.getWidth()/2,0 );
				Translate t = new Translate(-b.getWidth()/2,0);
				i_shapeTo.getTransforms().clear(); // important to do first!
				i_shapeTo.getTransforms().add(t);
				i_shapeTo.getTransforms().add(r);
			}
			// The start shape is mirrored with Scale(-1, 1) and given the negated angle, so the
			// same shape faces the opposite way from the end arrow.
			if (i_shapeFrom != null)
			{
				Bounds b = i_shapeFrom.getLayoutBounds();
				i_shapeFrom.setLayoutX(getStartX());
				i_shapeFrom.setLayoutY(getStartY());
				double degree = 90;
				try {
					double m = (getEndY()-getStartY())/(getEndX()-getStartX());
					degree = Math.atan(m);
					degree = -Math.toDegrees(degree);
				} catch (Throwable e) {}
				if (getEndX()	< getStartX())
				{
					degree = degree + 180;
				}
				Scale s = new Scale(-1, 1);
				Rotate r = new Rotate(degree,b.getWidth()/2,0 );
				Translate t = new Translate(-b.getWidth()/2,0);
				i_shapeFrom.getTransforms().clear(); // important to do first!
				i_shapeFrom.getTransforms().add(s);
				i_shapeFrom.getTransforms().add(t);
				i_shapeFrom.getTransforms().add(r);
			}
		}
		
		/**
		 * Shapes are drawn around the origin, about 10 pixels across or 20 for the double forms,
		 * with pointed forms tipped towards positive x; updateArrows then places and rotates them.
		 * Unknown codes, including 0, return null.
		 */
		private Node createShape (int arrow)
		{
			Object o = null;
			switch (arrow)
			{
			case ARROW_FILLED: 
				o = new Polygon (new double[]{-5.0,-5.0,5.0,0.0,-5.0,5.0});
				((Shape)o).setFill(i_linecolor);
				break;
			case ARROW_DOUBLEFILLED: 
				o = new Polygon (new double[]{-10.0,-5.0,0.0,0.0,0.0,-5.0,10.0,0.0,0.0,5.0,0.0,0.0,-10.0,5.0});
				((Shape)o).setFill(i_linecolor);
				break;
			case ARROW_LINED:
				o = new Polyline (new double[]{-5.0,-5.0,5.0,0.0,-5.0,5.0});
				((Polyline)o).setStroke(i_linecolor);
				break;
			case ARROW_DOUBLELINED: 
				o = new Polyline (new double[]{-10.0,-5.0,0.0,0.0,-10.0,5.0,0.0,0.0,10.0,0.0,0.0,-5.0,10.0,0.0,0.0,5.0});
				((Polyline)o).setStroke(i_linecolor);
				break;
			case ARROW_LOZENGEFILLED:
				o = new Polygon (new double[]{-5.0,0.0,0.0,-5.0,5.0,0.0,0.0,5.0});
				((Shape)o).setFill(i_linecolor);
				break;
			case ARROW_SQUAREFILLED:
				o = new Polygon (new double[]{-5.0,-5.0,5.0,-5.0,5.0,5.0,-5.0,5.0});
				((Shape)o).setFill(i_linecolor);
				break;
			case ARROW_CIRCLEFILLED: 
				o = new Circle(5);
				((Shape)o).setFill(i_linecolor);
				break;
			}
			return (Node)o;
		}
		
		/**
		 * Removes any installed tooltip from both the line and its label; null text only removes
		 * it. The font value is decoded into a style string for the tooltip.
		 */
		public void setTooltip (String text)
		{
			if (i_tooltip != null)
			{
				Tooltip.uninstall(this, i_tooltip);
				if (i_lineItemText != null)
					Tooltip.uninstall(i_lineItemText, i_tooltip);
			}
	        if (text != null)
	        {
	        	i_tooltip = new Tooltip(text);
	        	BRUTEFORCE_UpdateTooltip.applyCustomTooltipBehavior(i_tooltip);
		        String tooltipfont = CCStyleExtensionManager.getInstance(CC_PaintArea.this.getImageLoader()).getStyleValue("tooltipfont", null);
		        if (LocalClientConfiguration.s_tooltipfont != null) {
					// global setting overrules style setting!
					tooltipfont = LocalClientConfiguration.s_tooltipfont;
				}
		        if (tooltipfont != null) {
					String fontStyle = FontValueManager.decodeFontIntoStyle(tooltipfont);
					i_tooltip.setStyle(fontStyle);
				}
		        Tooltip.install(this, i_tooltip);
				if (i_lineItemText != null)
					Tooltip.install(i_lineItemText, i_tooltip);
	        }
		}

	}
	
	/**********************************
	 * General Section
	 */
	public void setMagnifyFactor(int value) {
		m_magnifyfactor = value;
	}

	public int getMagnifyFactor() {
		return m_magnifyfactor;
	}

	/**
	 * Runs for each step value. Below 100, items get the interpolated pixel rectangle wrapped as
	 * new current bounds; at 100 they get the exact end bounds from m_endPossWP. Panes and lines
	 * get the interpolated rectangle. It reads the start and end rectangles that animateNextStep
	 * stored.
	 */
	public void layoutStep(int iStep) {
		int componentCount = getCCChildren().size();
		for (int iComp = 0; iComp < componentCount; iComp++) {
			CC_Control c = getCCChildren().get(iComp);
			CCRectangle stepBounds = calculateStepBounds(m_previousPoss.get(c), m_nextPoss.get(c), iStep);
			if (c instanceof PaintAreaItem) {
				if (iStep < 100)
				{
					// start and end are based on current bounds and next bounds
					((PaintAreaItem) c).setCurrentBounds(new CCRectangleWP(stepBounds));
				}
				else 
				{
					// sizeable items have precise value as source for animation: push this into bounds
					((PaintAreaItem) c).setCurrentBounds(m_endPossWP.get(c));
				}
			}
			if (c instanceof PaintAreaPaneItem) {
				((PaintAreaPaneItem) c).setCurrentBounds(stepBounds);
			}
		}
		for (PaintAreaLineItem c : m_lines) {
			CCRectangle stepBounds = calculateStepBounds(m_previousPoss.get(c), m_nextPoss.get(c), iStep);
			c.setCurrentBounds(stepBounds);
		}
		layoutCCChildren((int) getWidth(), (int) getHeight());
	}

	/**
	 * Takes each item's and pane's present bounds as the start and its next bounds as the end,
	 * does the same for lines, then starts the animation.
	 */
	public void animateNextStep() {
		
		if (m_avoidItemAnimation)
		{
			updatePaintAreaWithoutAnimation();
			return;
		}
		
		// Clearing drops entries for children removed since the last animation.
		m_previousPoss.clear();
		m_nextPoss.clear();
		m_endPossWP.clear();
		int componentCount = getCCChildren().size();
		for (int i=0; i<componentCount; i++) {
			CC_Control comp = getCCChildren().get(i);
			if (comp instanceof PaintAreaItem) {
				PaintAreaItem pai = (PaintAreaItem) comp;
				m_previousPoss.put(comp, pai.getBounds());
				// Item ends are resolved to pixels now, so percentage bounds use the area's size
				// at this moment.
				m_nextPoss.put(comp, pai.i_nextBounds.calculateBounds(this));
				m_endPossWP.put(comp, pai.i_nextBounds);
			} else if (comp instanceof PaintAreaPaneItem) {
				PaintAreaPaneItem pai = (PaintAreaPaneItem) comp;
				m_previousPoss.put(pai, pai.getBounds());
				m_nextPoss.put(pai, pai.i_nextBounds);
			} else if (comp instanceof PaintAreaPaneItem && (((PaintAreaPaneItem) comp).getCCChildren().size()>0)) {
				CC_Control cc = ((PaintAreaPaneItem) comp).getCCChildren().get(0);
				if (cc instanceof CC_PaintArea) {
					((CC_PaintArea)cc).updatePaintAreaWithoutAnimation();
				}
			}
		}
		
		for (PaintAreaLineItem pai : m_lines)
		{
			m_previousPoss.put(pai, pai.i_currentBounds);
			m_nextPoss.put(pai, pai.i_nextBounds);
		}

		animate();
	}

	/**
	 * With animation off, the step jumps straight to 100, so layout runs once with the end bounds.
	 * Otherwise a Timeline moves the step from 0 to 100 over the style value
	 * paintarea_animationduration, 200 ms by default.
	 */
	public void animate() {
		if(!org.daltenia.client.context.LocalClientConfiguration.getAnimate()){
			stepProperty().set(100);
			return;
		}
		
		Timeline tl = new Timeline();
		tl.setAutoReverse(false);
		tl.setCycleCount(0);

		int animationDuration = getStyleExtensionManager().getStyleValue("paintarea_animationduration", 200);
		tl.getKeyFrames().add(new KeyFrame(Duration.millis(0),
				new KeyValue[] { new KeyValue(stepProperty(), 0) }));
		tl.getKeyFrames().add(new KeyFrame(Duration.millis(animationDuration),
				new KeyValue[] { new KeyValue(stepProperty(), 100) }));

		tl.play();
	}
	
	/**
	 * After the base layout, children are sorted by z order. When the sequence of CC ids differs
	 * from before, all of them are removed and added back in sorted order, with size-change
	 * notifications blocked meanwhile. Lines and items then get pixel positions from their current
	 * bounds.
	 */
	@Override
	protected void layoutCCChildren(int width, int height) {
		super.layoutCCChildren(width, height);
		
		blockNotificationChangeOfControlSize(true);
		
		StringBuffer beforeSort = new StringBuffer ();
		for (CC_Control cc : getCCChildren())
		{
			beforeSort.append(cc.getCCId());
		}
		Collections.sort(getCCChildren(), new ControlComparator());
		StringBuffer afterSort = new StringBuffer ();
		for (CC_Control cc : getCCChildren())
		{
			afterSort.append(cc.getCCId());
		}
		if (!beforeSort.toString().equals(afterSort.toString()))
		{
			List<CC_Control> l = new ArrayList<>();
			for (CC_Control cc : getCCChildren())
			{
				l.add(cc);
			}
			for (CC_Control cc : l)
			{
				removeCCControl(cc);
			}
			for (CC_Control cc : l)
			{
				addCCControl(cc);
			}
		}
		
		blockNotificationChangeOfControlSize(false);
		
		for (PaintAreaLineItem pali : m_lines) {
			// Odd stroke widths are offset by half a pixel so the stroke is centred on pixel
			// centres and renders sharp, e.g. width 1 at left 10 draws at x 10.5; even widths need
			// no offset.
			double delta = 0.5;
			if (pali.i_linesize % 2 == 0) {
				delta = 0;
			}
			CCRectangle r = pali.getCurrentBounds();
			if (r != null) {
				pali.setStartX(r.getLeft() + delta);
				pali.setStartY(r.getTop() + delta);
				pali.setEndX(r.getLeft() + delta + r.getWidth()); 
				pali.setEndY(r.getTop() + delta + r.getHeight());
				pali.updateArrows();
				pali.updateLineItemText();
			}
		}

		for (CC_Control child : getCCChildren()) {
			if (child instanceof PaintAreaItem) {
				CCRectangle r = ((PaintAreaItem) child).getCurrentBounds().calculateBounds(this);
				int w = r.getWidth();
				// An item that resolves to zero or negative width or height falls back to its
				// minimum size.
				if (w <= 0)
					w = child.getMinimumSize().width;
				int h = r.getHeight();
				if (h <= 0)
					h = child.getMinimumSize().height;
				child.setBounds(r.getLeft(), r.getTop(), w, h);
			}
			if (child instanceof PaintAreaPaneItem) {
				CCRectangle r = ((PaintAreaPaneItem) child).getCurrentBounds();
				child.setBounds(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
			}
		}
	}
	
	/**
	 * Sets items and panes straight to their next bounds, leaving their current bounds as they
	 * are. It recurses into nested paint areas held by wrapping items or as a pane's first child.
	 */
	public void updatePaintAreaWithoutAnimation() {
		m_nextPoss.clear();
		int componentCount = getCCChildren().size();
		for (int i=0; i<componentCount; i++) {
			CC_Control comp = getCCChildren().get(i);
			if (comp instanceof PaintAreaItem) {
				PaintAreaItem pai = (PaintAreaItem) comp;
				m_nextPoss.put(comp, pai.i_nextBounds.calculateBounds(this));
			} else if (comp instanceof PaintAreaPaneItem) {
				PaintAreaPaneItem pai = (PaintAreaPaneItem) comp;
				m_nextPoss.put(pai, pai.i_nextBounds);
			}
		}
		for (int iComp = 0; iComp < componentCount; iComp++) {
			CC_Control c = getCCChildren().get(iComp);
			CCRectangle stepBounds = m_nextPoss.get(c);
			c.setBounds(stepBounds.getLeft(), stepBounds.getTop(), stepBounds.getWidth(), stepBounds.getHeight());
			if (c instanceof PaintAreaItem) {
				if (c instanceof WrappingPaintAreaItem) {
					CC_Control cc = ((WrappingPaintAreaItem) c).getContent();
					if (cc instanceof CC_PaintArea) {
						((CC_PaintArea)cc).updatePaintAreaWithoutAnimation();
					}
				}
			} else if (c instanceof PaintAreaPaneItem && (((PaintAreaPaneItem) c).getCCChildren().size()>0)) {
				CC_Control cc = ((PaintAreaPaneItem) c).getCCChildren().get(0);
				if (cc instanceof CC_PaintArea) {
					((CC_PaintArea)cc).updatePaintAreaWithoutAnimation();
				}
			}
		}
	}

	/**
	 * Interpolates each coordinate linearly and rounds to whole pixels: from left 10 to left 110
	 * at step 25 gives 10 + round(100 × 0.25) = 35. Step 100 returns the end rectangle object
	 * itself.
	 */
	protected CCRectangle calculateStepBounds(CCRectangle from, CCRectangle to, int step) {
		if (step == 100) {
			return to;
		}
		float factor = ((float) step) / 100F;
		int left, top, width, height;
		left = Math.round((to.getLeft() - from.getLeft()) * factor) + from.getLeft();
		top = Math.round((to.getTop() - from.getTop()) * factor) + from.getTop();
		width = Math.round((to.getWidth() - from.getWidth()) * factor) + from.getWidth();
		height = Math.round((to.getHeight() - from.getHeight()) * factor) + from.getHeight();
		CCRectangle result = new CCRectangle(left, top, width, height);
		return result;
	}
	
	@Override
	public boolean checkIfToDrawLinesDuringDragDrop() {
		return true;
	}
	
	/*************************************************************
	 * Calculation of minimum size
	 */
	
	@Override
	protected CCDimension calculateMinimumSize() {
		// find maximum x and maximum y ...
		int maxX = 0;
		int maxY = 0;
		
		int componentCount = getCCChildren().size();
		for (int i=0; i<componentCount; i++) {
			CC_Control comp = getCCChildren().get(i);
			CCDimension minSize = comp.getMinimumSize();
			// Five pixels are added to each width as a margin; children whose minimum width or
			// height exceeds 10000 are skipped so they cannot inflate the area.
			double compWidth = minSize.width + 5;
			double compHeight = minSize.height;
			if (compWidth > 10000)
			{
				continue;
			}
			if (compHeight > 10000)
			{
				continue;
			}
			
			int x = comp.getX();
			int y = comp.getY();
			if (comp instanceof PaintAreaItem)
			{
				// Items use the minimum left and top of their pending or current bounds instead of
				// their laid-out position, e.g. minimum left 20 and minimum width 100 make the
				// area at least 125 wide.
				CCRectangleWP rwp = ((PaintAreaItem)comp).getCurrentBoundsWP();
				x = rwp.getMinLeft();
				y = rwp.getMinTop();
			}
			if (maxX < (x+compWidth))
			{
				maxX = (int)(x+compWidth);
			}
			if (maxY < (y+compHeight))
			{
				maxY = (int)(y+compHeight);
			}
		}
		
		CCDimension result = new CCDimension(maxX, maxY);
		
		// if explicit sizes are set, those are used
		CCDimension preferredSize = getPreferredSize();
		if (preferredSize.width >= 0)
		{
			result.width = preferredSize.width;
		}
		if (preferredSize.height >= 0)
		{
			result.height = preferredSize.height;
		}
		
		return result;
	}
	
	/*************************************************************
	 * React on range selection
	 */
	
	@Override
	protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
		super.reactOnEvent(ccEvent, controlStack);
		// A press records the start point even with range selection off. A drag draws only when
		// range selection is on and no child has handled the event, and marks the event so others
		// skip it; release finishes only after a drag.
		if (ccEvent.getId() == EVENT_mousePressed) {
			MouseEvent me = ccEvent.getMouseEvent();
			m_rsCurrentClickPoint = new Point2D (me.getScreenX(), me.getScreenY());
			// Screen coordinates are converted to local ones so the rectangle matches child
			// bounds.
			m_rsCurrentClickPoint = screenToLocal(m_rsCurrentClickPoint);
			m_rsCurrentDragPoint = null;
		}
		else if (ccEvent.getId() == EVENT_mouseDragged) {
			if (m_withrangeselection && m_rsCurrentClickPoint != null && !ccEvent.checkIfAlreadyProcessed()) {
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
				MouseEvent de = ccEvent.getMouseEvent();
				m_rsCurrentDragPoint = new Point2D (de.getScreenX(), de.getScreenY());
				m_rsCurrentDragPoint = screenToLocal(m_rsCurrentDragPoint);
				drawSelectionRectangle();
			} 
		}
        else if (m_withrangeselection && ccEvent.getId() == EVENT_mouseReleasedAlways && m_rsCurrentDragPoint != null) {
				drawSelectionRectangle();	
				removeSelectionRectangle(true);
        }
	}

	PaneForRangeSelection m_rsDragRectangle;
	
	/**
	 * The translucent pane is created on the first drag and resized on each later one;
	 * ControlComparator keeps it sorted last.
	 */
	private void drawSelectionRectangle ()
	{
		if (m_rsDragRectangle == null)
		{
			m_rsDragRectangle = new PaneForRangeSelection(getImageLoader());
			m_rsDragRectangle.setCCBackground("#00000020");
			addCCControl(m_rsDragRectangle);
		}
		CCRectangle r = findRangeSelectionArea();
		m_rsDragRectangle.setBounds(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
	}
	
	/**
	 * With notify, items whose bounds lie inside the selection are told first, then the area
	 * listener. Afterwards the pane is removed and both points are reset, so the next press starts
	 * afresh.
	 */
	private void removeSelectionRectangle(boolean notify)
	{
		if (m_rsDragRectangle == null)
			return;
		
		if (notify)
		{
			CCRectangle r = findRangeSelectionArea();
			for (CC_Control cc : getCCChildren()) {
				if (cc instanceof PaintAreaItem) {
					CCRectangle ccr = ((PaintAreaItem)cc).getBounds();
					if (ccr.isInside(r))
					{
						((PaintAreaItem)cc).reactOnRangeSelection (r);
					}
				}
			}
			if (m_listener != null)
			{
				m_listener.reactOnRangeSelection(r);
			}
		}	
		removeCCControl(m_rsDragRectangle);
		m_rsCurrentClickPoint = null;
		m_rsCurrentDragPoint = null;
		m_rsDragRectangle = null;
	}
	
	/**
	 * Turns the two points into a rectangle with non-negative size, e.g. press (100,80) and drag
	 * (40,120) give left 40, top 80, width 60, height 40; coordinates are truncated to int.
	 */
	private CCRectangle findRangeSelectionArea ()
	{
		double x = m_rsCurrentClickPoint.getX();
		double y = m_rsCurrentClickPoint.getY();
		double width = m_rsCurrentDragPoint.getX()-x;
		double height = m_rsCurrentDragPoint.getY()-y;
		if (x> m_rsCurrentDragPoint.getX())
		{
			x = m_rsCurrentDragPoint.getX();
			width = m_rsCurrentClickPoint.getX()-x;
		}
		if (y> m_rsCurrentDragPoint.getY())
		{
			y = m_rsCurrentDragPoint.getY();
			height = m_rsCurrentClickPoint.getY()-y;
		}
		return new CCRectangle ((int)x, (int)y, (int)width, (int)height);
		
	}

	/**
	 * Own type for the selection rectangle so the comparator can recognise it.
	 */
	public class PaneForRangeSelection extends CC_Pane {

		public PaneForRangeSelection(IImageLoader imageLoader) {
			super(imageLoader);
		}
		
	}

	/*************************************************************
	 * Snapping
	 */

	
	private int snapToSize(int size) {
		int result = snapToSizeToEditGrid(size);
		return result;
	}

	/**
	 * Snaps to the edit grid first, then to a listed snap position if the item allows snapping,
	 * then raises the result to the item's minimum coordinate.
	 */
	private int snapToPosition(PaintAreaItem item, int size, boolean xValue, boolean snappingEnabled) {
		int result = snapToSizeToEditGrid(size);
		if (snappingEnabled)
		{
			if (xValue)
			{
				result = snapToSizeToSnapPositions(result, m_snapPositionsHorizontal);
			}
			else 
			{
				result = snapToSizeToSnapPositions(result, m_snapPositionsVertical);
			}
		}
		int minSize = 0;
		if (xValue)
			minSize = calculateMinXValue (item);
		else 
			minSize = calculateMinYValue (item);
		if (result < minSize)
		{
			result = minSize;
		}
		return result;
	}

	/**
	 * For a selected item, returns its distance from the leftmost selected item, so the group's
	 * leftmost member cannot be pushed below 0; e.g. an item at 50 with the leftmost selected at
	 * 20 cannot go below 30. Unselected items get 0.
	 */
	private int calculateMinXValue(PaintAreaItem item) {
		if (!item.isSelected())
			return 0;
		int lowestPos = item.getCurrentX();
		for (CC_Control cc : getCCChildren())
		{
			if (cc == item)
				continue;
			if (cc instanceof PaintAreaItem)
			{
				PaintAreaItem ccpi = (PaintAreaItem)cc;
				if (ccpi.isSelected() && lowestPos > ccpi.getCurrentX())
				{
					lowestPos = ccpi.getCurrentX();
				}
			}
		}
		return item.getCurrentX() - lowestPos;
	}

	private int calculateMinYValue(PaintAreaItem item) {
		if (!item.isSelected())
			return 0;
		int lowestPos = item.getCurrentY();
		for (CC_Control cc : getCCChildren())
		{
			if (cc == item)
				continue;
			if (cc instanceof PaintAreaItem)
			{
				PaintAreaItem ccpi = (PaintAreaItem)cc;
				if (ccpi.isSelected() && lowestPos > ccpi.getCurrentY())
				{
					lowestPos = ccpi.getCurrentY();
				}
			}
		}
		return item.getCurrentY() - lowestPos;
	}

	/**
	 * Returns the first position, in array order, within the tolerance, not necessarily the
	 * closest, e.g. positions {100, 110}, tolerance 15 and size 108 give 100.
	 */
	private int snapToSizeToSnapPositions(int size, int[] snapPositions) {
		if (snapPositions == null)
			return size;
		for (int snapPosition : snapPositions)
		{
			int diff = Math.abs(snapPosition-size);
			if (diff <= m_snapTolerance)
			{
				return snapPosition;
			}
		}
		return size;
	}

	/**
	 * Negative sizes become 0. The grid rounding uses integer arithmetic, e.g. with grid 10, 14
	 * gives (14+5)/10 = 1, so 10, and 15 gives 20/10 = 2, so 20.
	 */
	private int snapToSizeToEditGrid(int size) {
		if (size < 0)
			size = 0;
		if (!m_editgridsnapto)
			return size;
		if (m_editgrid <= 0)
			return size;
		return Math.round((size+m_editgrid/2)/m_editgrid)*m_editgrid;
	}
	
	/**
	 * Post-increment returns the current value and advances the counter, so each call returns a
	 * larger value than the one before.
	 */
	private int findNextHighestZorder ()
	{
		return m_highestZOrder++;
	}
	
	/**
	 * An unselected leader moves nothing. During a drag a zero delta is skipped, but at drop the
	 * followers are updated even with zero delta, so they get snapped.
	 */
	private void moveOtherSelectedItems (PaintAreaItem item, int deltaX, int deltaY, boolean duringMove)
	{
		if (!item.isSelected())
			return;
		if (duringMove && deltaX == 0 && deltaY == 0)
			return;
		for (CC_Control cc : getCCChildren())
		{
			if (cc == item)
				continue;
			if (cc instanceof PaintAreaItem)
			{
				PaintAreaItem ccpi = (PaintAreaItem)cc;
				if (ccpi.isSelected())
				{
					int oldX = ccpi.getBounds().getLeft();
					int oldY = ccpi.getBounds().getTop();
					if (duringMove)
					{
						ccpi.updateBoundsDuringMove(oldX+deltaX, oldY+deltaY, false);
					}
					else 
					{
						ccpi.updateBoundsAfterMove(oldX+deltaX, oldY+deltaY, false);
					}
				}
			}
		}
	}

	/**
	 * Receives clicks on an enabled line or its label, with the line as source.
	 */
	public static interface IPaintAreaLineItemListener
	{
		public void reactOnMouseEvent (PaintAreaLineItem source, MouseEvent me);
	}
	
	/*************************************************************
	 * Arrows
	 */
	
	public static final int ARROW_FILLED = 1;
	/**
	 * Arrow codes for setArrowfrom and setArrowto; any other value means no shape.
	 */
	public static final int ARROW_DOUBLEFILLED = 2;
	public static final int ARROW_LINED = 3;
	public static final int ARROW_DOUBLELINED = 4;
	public static final int ARROW_LOZENGEFILLED = 5;
	public static final int ARROW_SQUAREFILLED = 6;
	public static final int ARROW_CIRCLEFILLED = 7;
	
}
