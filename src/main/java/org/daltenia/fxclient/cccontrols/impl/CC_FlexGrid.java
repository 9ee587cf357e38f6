/*
 * Lays out a stack of row controls as a grid of header rows, a window of content rows and footer
 * rows, and turns mouse and keyboard input on those rows into selection, execution, move and
 * scroll callbacks on a listener. Scrollbar data arrives through passSbData; layoutCCChildren then
 * combines it with calculateContentRowSizing and calculateColumnSizing to set row and cell bounds,
 * and paints borders, row backgrounds, odd/even colors and row activation. The arrays m_rowTops,
 * m_columnLefts and m_columnWidths are written by layout and read later by border painting, drag
 * shifting, animation and header interaction. A drag scroll moves rows visually and shows numbered
 * placeholder labels until mouse release reports the row delta. getActualNumberOfContentRows reads
 * the scroll container, so it must be set before layout or event handling.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeType;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.clientfx.util.valuemgmt.RectangleData;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.ComponentOrientator;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.page.GlobalEventHandler;

public class CC_FlexGrid
	extends CC_Pane
{

	/**
	 * Initial row execute hot key (Enter) of every grid; reactOnEvent and reactOnKeyPressedInRow
	 * compare key events against m_rowexecutehotkey, which starts with this value.
	 */
	static FXValueManager.CCHotKeyInfo s_default_hotkeyrowexecute = new FXValueManager.CCHotKeyInfo(KeyCode.ENTER);

	/**
	 * List of per-column row sets that grows on demand: get(index) appends empty sets until the
	 * index exists, so layout can add to any column without sizing the list first; for example
	 * get(3) on an empty list adds four sets and returns the last.
	 */
	class ColumnNoLineInfo
		extends ArrayList<Set<Integer>>
	{

		public Set<Integer> get(int index)
		{
			while (index >= size())
				add(new HashSet<Integer>());
			return super.get(index);
		}

		public void clear()
		{
			super.clear();
		}
	}

	/**
	 * Result of calculateContentRowSizing: how many content rows fit into the current height, plus
	 * the height sums used by layout to spread leftover space and to anchor footers.
	 */
	public static class ContentRowSizingResult
	{
		int i_numberOfContentRows;

		/**
		 * Heights of header, footer and fitted content rows together, including one border gap
		 * between each two counted rows.
		 */
		int i_accumulatedHeight;

		/**
		 * Sum of the fitted content row heights only, without border gaps.
		 */
		int i_accumContentRowHeight;

		int i_accumHeaderRowHeight;

		int i_accumFooterRowHeight;

		public ContentRowSizingResult(int numberOfContentRows, int accumulatedHeight, int accumContentRowHeight,
				int accumHeaderRowHeight, int accumFooterRowHeight)
		{
			i_numberOfContentRows = numberOfContentRows;
			i_accumulatedHeight = accumulatedHeight;

			i_accumContentRowHeight = accumContentRowHeight;
			i_accumHeaderRowHeight = accumHeaderRowHeight;
			i_accumFooterRowHeight = accumFooterRowHeight;
		}

		public int getNumberOfContentRows()
		{
			return i_numberOfContentRows;
		}

		public int getAccumulatedHeight()
		{
			return i_accumulatedHeight;
		}

		public int getAccumContentRowHeight()
		{
			return i_accumContentRowHeight;
		}

		public int getAccumHeaderRowHeight()
		{
			return i_accumHeaderRowHeight;
		}

		public int getAccumFooterRowHeight()
		{
			return i_accumFooterRowHeight;
		}

	}

	/**
	 * Callbacks through which the grid reports user actions; row indexes passed here are relative
	 * to the first content row (child index minus number of header rows), and eventParamsSuffix
	 * has the form column,alt,shift,ctrl,mouse button.
	 */
	public static interface IListener
	{
		void reactOnExecute(int index, CC_FlexGridRow fgr, int colindex, String eventParamsSuffix,
				Stack<CC_Control> controlStack);

		void reactOnShiftSelect(int index, String eventParamsSuffix, Stack<CC_Control> controlStack);

		void reactOnControlSelect(int index, String eventParamsSuffix, Stack<CC_Control> controlStack);

		/**
		 * serverCallMode receives ROWSELECT_NEXTROUNDTRIP for client side selection or
		 * ROWSELECT_IMMEDIATE otherwise, as chosen in selectRow.
		 */
		void reactOnRowSelect(int index, String eventParamsSuffix, Stack<CC_Control> controlStack, int serverCallMode);

		/**
		 * Delta in rows from keyboard navigation; page keys pass the number of visible content
		 * rows minus one.
		 */
		void reactOnMove(int delta, Stack<CC_Control> controlStack);

		/**
		 * Row delta of a finished drag scroll, reported on mouse release.
		 */
		void reactOnScrollDelta(int delta);

		/**
		 * Receives the width array that the grid uses afterwards as its original widths.
		 */
		void reactOnColumnWidthUpdate(int[] columnWidths);

		void reactOnColumnSequenceUpate(int[] columnSequence);

		void reactOnSort(String sortId);

		void reactOnInnerValueUpdate();

		void reactOnFirstLineUp();

		void reactOnLastLineDown();

		void reactOnSelectAll();

	}

	IListener m_listener;

	CC_FlexGridScrollContainer m_scrollContainer;

	private CC_FlexGrid m_this = this;

	public CC_FlexGrid(IImageLoader imageLoader)
	{
		super(imageLoader);
		applyStyleSequence("cc_flexgridpane");

	}

	/**
	 * Default height for each row whose own rowheight is not positive, and the divisor of
	 * findNumberOfRows.
	 */
	int m_rowHeight = 20;

	int m_lastRenderParentHeight = -1;

	/**
	 * Used as the mirroring width when vertical borders are placed for right-to-left orientation.
	 */
	int m_lastRenderParentWidth = -1;

	/**
	 * Number of content rows with data at the last layout, as computed by
	 * findNumberOfAvailableContentRows.
	 */
	int m_lastRenderNumberOfAvailableContentRows = -1;

	int m_numberOfHeaderRows = 1;

	int m_numberOfFooterRows = 0;

	/**
	 * Scrollbar data from passSbData: number of visible content slots, total number of content
	 * records, and index of the first shown record.
	 */
	int m_sbvisibleamount = 0;

	int m_sbmax = 0;

	int m_sbvalue = 0;

	/**
	 * When true, hideNonVisibleControls computes the visible row count itself and pushes it to the
	 * scroll container.
	 */
	boolean m_variableHeight = false;

	/**
	 * Signature of the last passSbData call without the scroll value, used to tell a real change
	 * of situation from a plain scroll.
	 */
	String m_currentSbSituation = null;

	/**
	 * A positive value makes calculateContentRowSizing return exactly this many content rows,
	 * whatever the available height.
	 */
	int m_fixNumberOfContentRows = -1;

	/**
	 * When false, empty content rows are left out of the height distribution and, with a fixed row
	 * count, out of the total height.
	 */
	boolean m_showemptyrows = true;

	/**
	 * Display order of columns: entry ii is the model column shown at position ii; null means
	 * natural order.
	 */
	int[] m_columnSequence;

	/**
	 * Configured widths per model column; a non-negative value is absolute pixels, a negative
	 * value is a relative share (for example -50 for 50).
	 */
	int[] m_originalColumnWidths;

	/**
	 * Minimum widths per model column, indexed like the original widths, so both arrays need the
	 * same length.
	 */
	int[] m_originalMinColumnWidths;

	/**
	 * When the index is not negative, getColumnWidths reports that column reduced by
	 * m_remainingWidth; calculateColumnSizing resets the index to -1.
	 */
	int m_remainingWidthPassedIndex = -1;

	int m_remainingWidth = -1;

	/**
	 * Left x and width per model column, written by calculateColumnSizing and read by layout,
	 * border painting and header interaction.
	 */
	int[] m_columnLefts;

	int[] m_columnWidths;

	/**
	 * Top y of each row in rendering order (headers, rendered content rows, footers), filled
	 * during layout; entries beyond the rendered rows stay 0.
	 */
	int[] m_rowTops;

	/**
	 * Model column indexes whose minimum widths adjustWidthsAccordingToDynamicWidthSizing
	 * recomputes from cell content.
	 */
	int[] m_dynamicWidthSizing;

	/**
	 * Totals computed by calculateColumnSizing and returned as minimum size.
	 */
	int m_totalWidth;

	int m_totalHeight;

	/**
	 * A null color disables all border painting.
	 */
	Color m_borderColor;

	/**
	 * Thickness of the vertical lines between columns; also added as gap between column lefts.
	 */
	int m_borderWidth = 0;

	/**
	 * Vertical gap between rows, painted as horizontal lines; also counted into every height
	 * calculation between rows.
	 */
	int m_borderHeight = 0;

	boolean m_nextLayoutForced = false;

	/**
	 * Switched off while cell bounds are set during layout, so those bounds changes are not
	 * treated as invalidations of the grid.
	 */
	boolean m_invalidationIsActive = true;

	public void setCellBorderDashArray(double[] cellBorderDashArray)
	{
		m_cellBorderDashArray = cellBorderDashArray;
	}

	/**
	 * Y positions of horizontal border lines collected during layout; a set, so a row bottom that
	 * equals the next row's top line is painted once.
	 */
	Set<Integer> m_horizontalBorders = new HashSet<Integer>();

	/**
	 * Background paint applied to rendered content rows by paintRowbgpaints; null leaves rows
	 * untouched.
	 */
	String m_rowbgpaint = null;

	/**
	 * One rectangle per rendered row in rendering order, used by animateGridContent and
	 * paintRowbgpaints.
	 */
	List<RectangleData> m_currentRowBounds = new ArrayList<RectangleData>();

	/**
	 * Animation type passed to the glass pane animation when the grid is moved or scrolled.
	 */
	String m_scrollAnimationType = "fogdark";

	boolean m_scrollingEnabled = true;

	public void setScrollingEnabled(boolean scrollingEnabled)
	{
		m_scrollingEnabled = scrollingEnabled;
	}

	// m_columnNoLineInfo.get(x) gives the rows (indexes of rows, including the header rows)
	// for which no border-line shall be drawn left of column#x
	ColumnNoLineInfo m_columnNoLineInfo = new ColumnNoLineInfo();

	int m_currentSbvalue = 0;

	int m_currentSbmaximum = 0;

	int m_lastClientVisibleAmount = -1;

	/**
	 * Line nodes added by paintBorders; removed at the start of each paint, so border lines do not
	 * pile up across layouts.
	 */
	List<Node> m_borderNodes = new ArrayList<Node>();

	/**
	 * Placeholder labels shown in row slots that are empty during a drag shift; removed by
	 * clearSummaryNodes.
	 */
	List<Label> m_summaryNodes = new ArrayList<Label>();

	public void setScrollAnimationType(String scrollAnimationType)
	{
		m_scrollAnimationType = scrollAnimationType;
	}

	public String getScrollAnimationType()
	{
		return m_scrollAnimationType;
	}

	public CC_FlexGridScrollContainer getScrollContainer()
	{
		return m_scrollContainer;
	}

	public void setScrollContainer(CC_FlexGridScrollContainer scrollContainer)
	{
		m_scrollContainer = scrollContainer;
	}

	public void setCurrentSbvalue(int value)
	{
		m_currentSbvalue = value;
	}

	public void setCurrentSbmaximum(int value)
	{
		m_currentSbmaximum = value;
	}

	public IListener getListener()
	{
		return m_listener;
	}

	public void setListener(IListener listener)
	{
		m_listener = listener;
	}

	public boolean getShowemptyrows()
	{
		return m_showemptyrows;
	}

	public void setShowemptyrows(boolean showemptyrows)
	{
		m_showemptyrows = showemptyrows;
	}

	public Color getBorderColor()
	{
		return m_borderColor;
	}

	public void setBorderColor(Color borderColor)
	{
		m_borderColor = borderColor;
	}

	boolean m_singleclickexecute = false;

	public boolean getSingleclickexecute()
	{
		return m_singleclickexecute;
	}

	public void setSingleclickexecute(boolean singleclickexecute)
	{
		m_singleclickexecute = singleclickexecute;
	}

	int m_columnIndexOfLastSelection = -1;

	boolean m_multiselect = false;

	/**
	 * AvoidRoundtrips indicates that there is no server side activity (in context of selecting a grid row). 0 is the
	 * standard process, any other value means clientside selection of grid rows.
	 */
	int m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;

	boolean m_reselectable = false;

	boolean m_cellselection = false;

	int m_multiselectmode = MULTISELECTMODE_CTRLCLICK;

	/**
	 * Row selected by the previous selectRow; selectRow forgets it once it is no longer drawn as
	 * selected.
	 */
	CC_FlexGridRow m_lastSelectedFGR = null;

	FXValueManager.CCHotKeyInfo m_rowexecutehotkey = s_default_hotkeyrowexecute;

	boolean m_drawOddEvenRows = false;

	/**
	 * Default odd/even overlay colors; the setters ignore null, so these stay in place unless a
	 * real value is given.
	 */
	String m_colorOddRows = "#FFFFFF08";

	String m_colorEvenRows = "#00000008";

	/**
	 * Scene y of the last mouse press, the origin for drag deltas.
	 */
	double m_dragStartY = -1;

	double m_dragDeltaY = 0;

	/**
	 * Drag delta at the last shift, so an unchanged delta does not shift again.
	 */
	double m_lastDragDeltaY = 0;

	/**
	 * Number of rows the content is shifted visually by an ongoing drag; reported via
	 * reactOnScrollDelta on mouse release and reset by each layout.
	 */
	int m_dragDeltaIndexShift = 0;

	boolean m_scrollByDragDrop = false;

	/**
	 * Row that was selected by a server call while the left mouse button was down; the following
	 * mouse release on the same row is then not selected a second time.
	 */
	CC_FlexGridRow m_ignoreNextMouseReleasedSelection = null;

	String m_selectionColor1 = null;

	String m_selectionColor2 = null;

	String m_selectionBgpaint = null;

	String m_rolloverBgpaint = null;

	double[] m_cellBorderDashArray = null;

	public String getSelectionColor1()
	{
		return m_selectionColor1;
	}

	public void setSelectionColor1(String selectionColor1)
	{
		m_selectionColor1 = selectionColor1;
	}

	public String getSelectionColor2()
	{
		return m_selectionColor2;
	}

	public void setSelectionColor2(String selectionColor2)
	{
		m_selectionColor2 = selectionColor2;
	}

	public String getSelectionBgpaint()
	{
		return m_selectionBgpaint;
	}

	public void setSelectionBgpaint(String selectionBgpaint)
	{
		m_selectionBgpaint = selectionBgpaint;
	}

	public String getRolloverBgpaint()
	{
		return m_rolloverBgpaint;
	}

	public void setRolloverBgpaint(String rolloverBgpaint)
	{
		m_rolloverBgpaint = rolloverBgpaint;
	}

	public boolean getScrollByDragDrop()
	{
		return m_scrollByDragDrop;
	}

	public void setScrollByDragDrop(boolean scrollByDragDrop)
	{
		m_scrollByDragDrop = scrollByDragDrop;
	}

	public void setDrawOddEvenRows(boolean drawOddEvenRows)
	{
		m_drawOddEvenRows = drawOddEvenRows;
	}

	public void setColorOddRows(String colorOddRows)
	{
		if (colorOddRows != null)
			m_colorOddRows = colorOddRows;
	}

	public void setColorEvenRows(String colorEvenRows)
	{
		if (colorEvenRows != null)
			m_colorEvenRows = colorEvenRows;
	}

	public boolean getReselectable()
	{
		return m_reselectable;
	}

	public void setReselectable(boolean reselectable)
	{
		m_reselectable = reselectable;
	}

	public int getAvoidroundtrips()
	{
		return m_avoidroundtrips;
	}

	public void setAvoidroundtrips(int avoidroundtrips)
	{
		m_avoidroundtrips = avoidroundtrips;
	}

	public boolean getMultiselect()
	{
		return m_multiselect;
	}

	public void setMultiselect(boolean multiselect)
	{
		m_multiselect = multiselect;
	}

	public int getMultiselectmode()
	{
		return m_multiselectmode;
	}

	public void setMultiselectmode(int multiselectmode)
	{
		m_multiselectmode = multiselectmode;
	}

	public int getNumberOfHeaderRows()
	{
		return m_numberOfHeaderRows;
	}

	public int getNumberOfFooterRows()
	{
		return m_numberOfFooterRows;
	}

	public int getSbvalue()
	{
		return m_sbvalue;
	}

	public int getBorderWidth()
	{
		return m_borderWidth;
	}

	/**
	 * Border and row height setters do nothing for an unchanged value, so only real changes
	 * trigger a new layout.
	 */
	public void setBorderWidth(int borderWidth)
	{
		if (m_borderWidth == borderWidth)
			return;
		m_borderWidth = borderWidth;
		notifyChangeOfControlSize();
	}

	public int getBorderHeight()
	{
		return m_borderHeight;
	}

	public void setBorderHeight(int borderHeight)
	{
		if (m_borderHeight == borderHeight)
			return;
		m_borderHeight = borderHeight;
		notifyChangeOfControlSize();
	}

	public int getRowheight()
	{
		return m_rowHeight;
	}

	public void setRowheight(int rowheight)
	{
		if (m_rowHeight == rowheight)
			return;
		m_rowHeight = rowheight;
		notifyChangeOfControlSize();
	}

	public void setColumnSequence(int[] sequence)
	{
		m_columnSequence = sequence;
		notifyChangeOfControlSize();
	}

	public int[] getColumnSequence()
	{
		return m_columnSequence;
	}

	public void setOriginalColumnWidths(int[] widths)
	{
		m_originalColumnWidths = widths;
		notifyChangeOfControlSize();
	}

	public int[] getOriginalColumnWidths()
	{
		return m_originalColumnWidths;
	}

	public void setOriginalMinColumnWidths(int[] widths)
	{
		m_originalMinColumnWidths = widths;
	}

	public int[] getOriginalMinColumnWidths()
	{
		return m_originalMinColumnWidths;
	}

	public void setDynamicWidthSizing(int[] dynamicWidthSizing)
	{
		m_dynamicWidthSizing = dynamicWidthSizing;
	}

	public int[] getDynamicWidthSizing()
	{
		return m_dynamicWidthSizing;
	}

	public void setRowbgpaint(String value)
	{
		m_rowbgpaint = value;
		notifyChangeOfControlSize(true);
	}

	public String getRowbgpaint()
	{
		return m_rowbgpaint;
	}

	/**
	 * Does not trigger a layout; the value takes effect at the next layout.
	 */
	public void setFixNumberOfContentRows(int value)
	{
		m_fixNumberOfContentRows = value;
	}

	/**
	 * Delegates to the scroll container, which must be set before this is called.
	 */
	public int getActualNumberOfContentRows()
	{
		return m_scrollContainer.getActualSbVisibleAmount();
	}

	/**
	 * Stores new scrollbar data and decides how much to redo. The signature covers everything but
	 * the value, for example "false/120/15/0/1"; if both signature and value are unchanged nothing
	 * happens. A plain scroll only recolors odd/even rows, since parity follows the first record
	 * index, while a changed situation or a pending drag shift triggers a full layout so the
	 * visual shift is undone.
	 */
	public void passSbData(boolean variableHeight, int sbvalue, int sbmax, int sbvisibleamount,
			int numberofheaderrows, int numberoffooterrows)
	{
		boolean sbValueSame = sbvalue == m_sbvalue;
		String currentSbSituation = new StringBuilder().append(variableHeight).append("/").append(sbmax).append("/")
				.append(sbvisibleamount).append("/").append(numberoffooterrows).append("/").append(numberofheaderrows)
				.toString();
		boolean currentSbStituationSame = currentSbSituation.equals(m_currentSbSituation);
		if (currentSbStituationSame && sbValueSame)
			return;
		m_currentSbSituation = currentSbSituation;
		m_sbvalue = sbvalue;
		m_sbmax = sbmax;
		m_sbvisibleamount = sbvisibleamount;
		m_numberOfHeaderRows = numberofheaderrows;
		m_numberOfFooterRows = numberoffooterrows;
		m_variableHeight = variableHeight;
		if (!currentSbStituationSame || m_dragDeltaIndexShift != 0)
		{
			// only re-layout when the situation really changed, not just the value
			notifyChangeOfControlSize();
		}
		drawOddEvenRows(false);
	}

	@Override
	protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
	{
		super.reactOnEvent(ccEvent, controlStack);
		// The top of the control stack is the row only for events that come from inside a row; the
		// element below it is then the cell control.
		CC_FlexGridRow fgr = null;
		if (controlStack.size() >= 2)
		{
			CC_Control o = controlStack.peek();
			if (o instanceof CC_FlexGridRow)
				fgr = (CC_FlexGridRow) o;
		}

		String selectComment = null;
		boolean eventComingFromMouse = true;
		boolean waitForMouseReleased = false;
		Runnable keyRunnable = null;

		// Several cases have no break: keyReleased continues into keyPressed, then dragDetected,
		// serverCalled and finally the mouse release/click cases, with selectComment and
		// eventComingFromMouse set by the first case entered.
		switch (ccEvent.getId())
		{
		// ---------------------------------------------------------------
		// on mouse press, update m_dragStartY to remember where we are
		case EVENT_mousePressed:
		{
			// Remember where a drag would start.
			MouseEvent e = (MouseEvent) ccEvent.getOriginalEvent();
			m_dragStartY = e.getSceneY();
			break;
		}
		case EVENT_keyReleased:
			if (selectComment == null)
			{
				selectComment = "keyReleased";
				eventComingFromMouse = false;
			}
			// Key releases only continue into selection for TAB and DOWN.
			if (ccEvent.getOriginalEvent() instanceof KeyEvent)
			{
				KeyEvent ke = (KeyEvent) ccEvent.getOriginalEvent();
				if (ke != null && ke.getCode() != KeyCode.TAB && ke.getCode() != KeyCode.DOWN)
					return; // no selection processing on key release except for TAB and DOWN
			}
		case EVENT_keyPressed:
			if (selectComment == null)
			{
				selectComment = "keyPressed";
				eventComingFromMouse = false;
				// Ctrl+A without shift or alt selects all in multiselect grids; the hotkey mark
				// keeps enclosing controls from handling the same event again.
				if (getMultiselect())
				{
					// ctrl-A means select all items
					try
					{
						KeyEvent ke = ccEvent.getKeyEvent();
						if (ke.isControlDown() && !ke.isShiftDown() && !ke.isAltDown() && ke.getCode() == KeyCode.A
								&& !ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_HOTKEY))
						{
							ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_HOTKEY);
							selectAllItems();
							return;
						}
					}
					catch (Throwable t)
					{
					}
				}
			}
			/*
			 * first of all check if we need to handle other keys than TAB in this event
			 */
			if (ccEvent.getOriginalEvent() instanceof KeyEvent)
			{
				KeyEvent ke = (KeyEvent) ccEvent.getOriginalEvent();
				if (ke == null)
					return;
				if ("keyPressed".equals(selectComment))
				{
					// Keys other than the execute hot key and TAB, UP, DOWN, PAGE_UP, PAGE_DOWN
					// are left alone on an already selected row, so typing inside it does not
					// reselect.
					if (!CCFxUtil.checkIfMatchesKeyCodeOnly(m_rowexecutehotkey, ke))
					{
						if (ke.getCode() != KeyCode.TAB && ke.getCode() != KeyCode.UP && ke.getCode() != KeyCode.DOWN
								&& ke.getCode() != KeyCode.PAGE_UP && ke.getCode() != KeyCode.PAGE_DOWN)
						{
							// special logic: when row is already selected we do not react
							// on key pressed except for TAB, Up, Down, PageUp, PageDown or the execute hot key
							if (fgr != null && fgr.isSelected())
							{
								return;
							}
						}
					}
					if ("keyPressed".equals(selectComment))
					{
						// Deferred navigation: runs after the row has been selected (or directly
						// for an already selected row) and only when the row still lies in the
						// rendered content range of the grid's children.
						keyRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								if (controlStack.size() == 0)
									return;
								Object lo = controlStack.lastElement();
								if (lo instanceof CC_FlexGridRow)
								{
									CC_FlexGridRow fgr = (CC_FlexGridRow) lo;
									int index = CC_FlexGrid.this.getCCChildren().indexOf(fgr);
									if (index < CC_FlexGrid.this.m_numberOfHeaderRows)
										return;
									if (index >= CC_FlexGrid.this.m_numberOfHeaderRows
											+ CC_FlexGrid.this.getActualNumberOfContentRows())
										return;
								}
								reactOnKeyPressedInRow(ccEvent, controlStack);
							}
						};

						// on an already selected row the key is processed directly
						if (ke != null && fgr != null && ke.getCode() != KeyCode.TAB && fgr.isSelected())
						{
							keyRunnable.run();
							return;
						}
					}
				}
			}
		case EVENT_dragDetected:
			// A mouse drag on a selected row, or with no drag source on parent or stack, is not
			// processed; otherwise the dragged row is selected first. Key events pass this check
			// unchanged.
			if (ccEvent.getOriginalEvent() instanceof MouseEvent)
			{
				if (fgr != null && fgr.isSelected())
					return;
				if (!rowIsDragged(controlStack))
					return;
			}
		case EVENT_serverCalled:
			// Server calls are ignored for drop methods, for events not from inside a row and for
			// rows already drawn as selected.
			if (ccEvent.getId() == EVENT_serverCalled)
			{
				// ignore when the server call is a drop
				if (ccEvent.getServerCalledMethod() != null && ccEvent.getServerCalledMethod().startsWith("drop"))
					return;
				if (controlStack.size() <= 1)
					return;
				// in case of mouse press prepare ignoring next mouse release events
				if (GlobalEventHandler.getLeftMouseIsPressed())
					m_ignoreNextMouseReleasedSelection = fgr;
				// see whether row is already selected --- in this case we will not issue any selection event
				if (fgr.isDrawnAsSelected())
					return;
				selectComment = "serverCalled";
			}
		case EVENT_mouseReleased:
		case EVENT_mouseRightClicked:
		case EVENT_mouseDoubleClicked:
			// Release after a drag scroll: report the row shift, reset drag state and focus the
			// grid; no row is selected in this case.
			if (ccEvent.getId() == EVENT_mouseReleased && m_dragDeltaIndexShift != 0)
			{
				scrollGrid(m_dragDeltaIndexShift, controlStack);
				m_dragDeltaY = 0;
				m_lastDragDeltaY = 0;
				CCFocusSetter.requestFocus(this, this);
				m_ignoreNextMouseReleasedSelection = null;
			}
			else
			{
				m_dragDeltaY = 0;
				m_lastDragDeltaY = 0;
				// Without single click execute a double click executes the row, but only for
				// rendered content rows with data.
				if (ccEvent.getOriginalEvent() instanceof MouseEvent && m_singleclickexecute == false
						&& ccEvent.getId() == EVENT_mouseDoubleClicked)
				{
					// without single click execute the row is executed here
					if (fgr != null)
					{
						// check whether this is an non-empty fgr
						int index = getCCChildren().indexOf(fgr);
						if (index < m_numberOfHeaderRows)
							return;
						if (index >= m_numberOfHeaderRows + getActualNumberOfContentRows())
							return;
						CLog.L.log(CLog.LL_INF, new StringBuilder("Triggering executeRow ").append(ccEvent.getId())
								.toString());
						executeRow(fgr, controlStack);
					}
					// in any case we reset this flag here
					m_ignoreNextMouseReleasedSelection = null;
				}
				else
				{
					// Plain mouse events arrive here without a label; they are tagged as mouse and
					// a release right after a server called selection of the same row is swallowed
					// once.
					if (selectComment == null)
					{
						eventComingFromMouse = true;
						selectComment = "mousePressed";
						if (m_ignoreNextMouseReleasedSelection != null && fgr == m_ignoreNextMouseReleasedSelection)
						{
							// ignore this event once after a server called selection on this row
							m_ignoreNextMouseReleasedSelection = null;
							break;
						}
						m_ignoreNextMouseReleasedSelection = null;
					}
					/*
					 * ROWELEMENT SELECTION
					 */
					if (fgr != null)
					{
						// Only header-count to header-count plus visible-count minus one is
						// selectable; for example with one header and 10 visible rows children 1
						// to 10, so header, footer and empty rows are skipped.
						int index = getCCChildren().indexOf(fgr);
						if (index < m_numberOfHeaderRows)
							return;
						if (index >= m_numberOfHeaderRows + getActualNumberOfContentRows())
							return;
						for (int i = controlStack.size() - 1; i >= 0; i--)
						{
						}
						if (selectComment == null)
							selectComment = "focusGained";
						selectRow(fgr, controlStack, waitForMouseReleased, eventComingFromMouse, selectComment);
						/*
						 * EXECUTE ROWELEMENT
						 */
						if (ccEvent.getOriginalEvent() instanceof MouseEvent && m_singleclickexecute == true)
						{
							if (((MouseEvent) ccEvent.getOriginalEvent()).getClickCount() == 1)
							{
								executeRow(fgr, controlStack);
							}
						}
					}
					// Keyboard navigation runs after selection, so it starts from the newly
					// selected row.
					if (keyRunnable != null)
						keyRunnable.run();
				}
			}
			break;
		case EVENT_mouseEntered:
		case EVENT_mouseExited:
		{
			/*
			 * ROLLOVER CALCULATIONS
			 */
			if (!getEnabledOriginal())
				return;
			if (fgr == null)
				return;
			int index = getCCChildren().indexOf(fgr);
			if (index < m_numberOfHeaderRows)
				return;
			if (index >= m_numberOfHeaderRows + getActualNumberOfContentRows())
				return;
			if (ccEvent.getId() == EVENT_mouseEntered)
			{
				fgr.rolloverStart();
			}
			else if (ccEvent.getId() == EVENT_mouseExited)
			{
				fgr.rolloverEnd();
			}
			break;
		}
		case EVENT_mouseDragged:
		{
			// Drag scrolling needs both flags; the mark prevents nested controls that see the same
			// event from shifting twice. The delta is measured from the press position.
			if (!m_scrollingEnabled)
				return;
			if (!m_scrollByDragDrop)
				return;
			if (!ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_DRAGDROP))
			{
				ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_DRAGDROP);
				MouseEvent e = (MouseEvent) ccEvent.getOriginalEvent();
				m_dragDeltaY = e.getSceneY() - m_dragStartY;
				// only if the delta Y has changed we shift
				if (m_lastDragDeltaY != m_dragDeltaY)
				{
					shiftGridVerticallyDueToDrag((int) getWidth(), (int) getHeight());
					m_lastDragDeltaY = m_dragDeltaY;
				}
			}
			break;
		}
		case EVENT_valueUpdate:
		{
			// Only value updates from inside a row (stack deeper than the grid) are forwarded to
			// the listener.
			if (m_listener != null)
			{
				if (controlStack.size() > 1)
				{
					m_listener.reactOnInnerValueUpdate();
				}
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Selects a row and informs the listener. It first drops a stale last-selected row, records
	 * the clicked column and stops for a disabled grid or an already selected row; then it paints
	 * selection colors and calls the multiselect or single-select branch, which chooses between
	 * shift, control and plain selection and between client side and immediate server selection.
	 * The row is remembered at the end for the next call.
	 */
	private void selectRow(CC_FlexGridRow fgr, Stack<CC_Control> controlStack, boolean waitForMouseReleased,
			boolean eventComingFromMouse, String comment)
	{
		if (m_lastSelectedFGR != null && !m_lastSelectedFGR.isDrawnAsSelected())
		{
			// forget the last selected row if it is not drawn as selected anymore
			m_lastSelectedFGR = null;
		}

		m_columnIndexOfLastSelection = calculateColumnIndex(fgr, controlStack);
		CLog.L.log(CLog.LL_INF, new StringBuilder("selectRow: waitForMouseReleased: ").append(waitForMouseReleased)
				.toString());
		CLog.L.log(CLog.LL_INF, new StringBuilder("selectRow: comment: ").append(comment).toString());
		if (!getEnabledOriginal())
		{
			CLog.L.log(CLog.LL_INF, "selectRow: grid is disabled => no selection passed");
			return;
		}

		CLog.L.log(CLog.LL_INF, "Checking if call someone is vetoing call server");

		/*
		 * There are several situations:
		 * 
		 * SINGLESELECT vs. MULTISELECT (means item can be selected by using CTRL or SHIFT), reselectable rows,
		 * AVOIDINGROUNDTRIPS (client side selection) vs. SERVER CALL
		 */
		boolean altkeyPressedAndRelevant = GlobalEventHandler.getAltKeyIsPressed();
		if (!eventComingFromMouse)
			altkeyPressedAndRelevant = false;

		// Early return for single select when the row is already selected (by server flag when
		// roundtrips are on, by drawn state when selection is client side), unless alt was held
		// with the mouse or a mouse click hits a reselectable row.
		if (!m_multiselect && !altkeyPressedAndRelevant
				&& ((m_avoidroundtrips == AVOIDROUNDTRIPS_OFF && fgr.getIsSelected()) || (m_avoidroundtrips != AVOIDROUNDTRIPS_OFF && fgr
						.isDrawnAsSelected()))
				&& ((!m_reselectable) || (m_reselectable && !eventComingFromMouse)))
		{
			CLog.L.log(CLog.LL_INF,
					new StringBuilder("selectRow: already selected, fgr.getIsSelected() = ").append(
							fgr.getIsSelected()).toString());
			CLog.L.log(CLog.LL_INF,
					new StringBuilder("selectRow: already selected, fgr.getIsDrawnAsSelected() = ").append(
							fgr.isDrawnAsSelected()).toString());
			CLog.L.log(CLog.LL_INF, "selectRow: already selected ==> no selection processing required");
			return;
		}

		// Alt with cell selection forces an immediate server selection even when roundtrips are
		// avoided.
		boolean altKeyPressedAndRelevant = false;
		if (GlobalEventHandler.getAltKeyIsPressed() && m_cellselection)
		{
			altKeyPressedAndRelevant = true;
		}
		// Same format as in executeRow: for column 2 with shift held the suffix starts
		// "2,false,true,false," followed by the mouse button.
		String eventParamsSuffix = new StringBuilder().append(m_columnIndexOfLastSelection).append(",")
				.append(GlobalEventHandler.getAltKeyIsPressed()).append(",")
				.append(GlobalEventHandler.getShiftKeyIsPressed()).append(",")
				.append(GlobalEventHandler.getControlKeyIsPressed()).append(",")
				.append(GlobalEventHandler.getMouseButton()).toString();

		// draw the select colors directly unless the event comes from the mouse
		if (waitForMouseReleased || (!waitForMouseReleased && !eventComingFromMouse))
		{
			fgr.drawSelectColors();
		}

		// Index relative to the first content row; child 3 with one header row gives 2.
		int index = getCCChildren().indexOf(fgr) - m_numberOfHeaderRows;
		CLog.L.log(CLog.LL_INF, new StringBuilder("selectRow: index is ").append(index).toString());

		// serverCallMode passed to reactOnRowSelect: 11 = client side selection, 10 = server side selection
		if (m_multiselect)
		{
			// multiselect means selection extension via shift- and control-keys
			if (GlobalEventHandler.getShiftKeyIsPressed())
			{
				transferEvent(null, EVENT_valueUpdate);
				if (m_listener != null)
				{
					m_listener.reactOnShiftSelect(index, eventParamsSuffix, controlStack);
				}
			}
			else if (GlobalEventHandler.getControlKeyIsPressed()
					|| (m_multiselectmode == MULTISELECTMODE_MULTICLICKS && eventComingFromMouse == true))
			{
				transferEvent(null, EVENT_valueUpdate);
				if (m_listener != null)
				{
					m_listener.reactOnControlSelect(index, eventParamsSuffix, controlStack);
				}
			}
			else
			{
				// plain selection of a row in a multiselect table
				if (m_lastSelectedFGR == fgr && !eventComingFromMouse)
					return;
				if (m_lastSelectedFGR == fgr && eventComingFromMouse && m_multiselectmode == MULTISELECTMODE_CTRLCLICK && !m_reselectable)
				{
					// ==> selection of last selected row in multiselect mode is rejected
					return;
				}
				if (m_lastSelectedFGR != null && m_lastSelectedFGR != fgr)
					m_lastSelectedFGR.drawDeselectColors();
				// Repaint every row so that afterwards only this row looks selected.
				for (CC_Control child : getCCChildren())
				{
					if (child instanceof CC_FlexGridRow)
					{
						CC_FlexGridRow cfgr = (CC_FlexGridRow) child;
						if (cfgr != fgr)
							cfgr.drawDeselectColors();
						else
							cfgr.drawSelectColors();
					}
				}
				transferEvent(null, EVENT_valueUpdate);
				if (m_listener != null)
				{
					if (m_avoidroundtrips != AVOIDROUNDTRIPS_OFF && !altKeyPressedAndRelevant)
					{
						m_listener.reactOnRowSelect(index, eventParamsSuffix, controlStack, ROWSELECT_NEXTROUNDTRIP);
					}
					else
						m_listener.reactOnRowSelect(index, eventParamsSuffix, controlStack, ROWSELECT_IMMEDIATE);
				}
			}
		}
		else
		{
			// before any server side processing is called we deselect the previous selected row
			if (m_lastSelectedFGR != null)
			{
				m_lastSelectedFGR.deselect();
			}
			drawDeselectColorsForAllItems();
			fgr.drawSelectColors();

			@SuppressWarnings("unused")
			String actionBorSuffix = new StringBuilder(String.valueOf(getId())).append(".actionbefore").toString();
			@SuppressWarnings("unused")
			String actionBefore = new StringBuilder("rowselect(").append(index).append(",").append(eventParamsSuffix)
					.append(")").toString();
			transferEvent(null, EVENT_valueUpdate);
			if (m_avoidroundtrips != AVOIDROUNDTRIPS_OFF && !altKeyPressedAndRelevant)
			{
				if (m_listener != null)
					m_listener.reactOnRowSelect(index, eventParamsSuffix, controlStack, ROWSELECT_NEXTROUNDTRIP);
			}
			else
			{
				if (m_listener != null)
					m_listener.reactOnRowSelect(index, eventParamsSuffix, controlStack, ROWSELECT_IMMEDIATE);
			}
		}

		// Kept for the stale check and the same-row checks of the next call.
		m_lastSelectedFGR = fgr;

	}

	/**
	 * Executes a row for the listener: no-op for a disabled grid, index made relative to content
	 * rows, column taken from the control stack, and the same modifier suffix format as selection.
	 */
	private void executeRow(CC_FlexGridRow fgr, Stack<CC_Control> controlStack)
	{
		if (!getEnabledOriginal())
			return;
		int index = getCCChildren().indexOf(fgr) - m_numberOfHeaderRows; // make index relative to content rows
		int columnIndex = calculateColumnIndex(fgr, controlStack);
		CLog.L.log(CLog.LL_INF, "!!!!! Row execute is triggered");
		if (m_listener != null)
		{
			// following property carries additional information about the event
			String eventParamsSuffix = new StringBuilder().append(columnIndex).append(",")
					.append(GlobalEventHandler.getAltKeyIsPressed()).append(",")
					.append(GlobalEventHandler.getShiftKeyIsPressed()).append(",")
					.append(GlobalEventHandler.getControlKeyIsPressed()).append(",")
					.append(GlobalEventHandler.getMouseButton()).toString();
			m_listener.reactOnExecute(index, fgr, columnIndex, eventParamsSuffix, controlStack);
		}
	}

	//
	// ====================================================================================
	// getters for columns and numbers of columns
	// ====================================================================================
	//

	public int[] getColumnWidths()
	{
		// With a passed remaining width the caller gets a copy with that column reduced; otherwise
		// the internal width array itself is returned.
		if (m_remainingWidthPassedIndex >= 0)
		{
			try
			{
				int[] result = new int[m_columnWidths.length];
				for (int i = 0; i < result.length; i++)
				{
					result[i] = m_columnWidths[i];
				}
				result[m_remainingWidthPassedIndex] = result[m_remainingWidthPassedIndex] - m_remainingWidth;
				return result;
			}
			catch (Throwable t)
			{
			}
		}
		return m_columnWidths;
	}

	public int getNumberOfColumns()
	{
		// Requires a prior column sizing, since m_columnLefts is only set there.
		return m_columnLefts.length;
	}

	public int getNumberOfColumnsOfFirstRow()
	{
		// Zero when there is no row or the first row cannot be read.
		try
		{
			CC_FlexGridRow row = getRowAt(0);
			return row.getChildCount();
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	//
	// ====================================================================================
	// external interaction and activation
	// ====================================================================================
	//

	public void addRow(CC_FlexGridRow child)
	{
		addCCControl(child);
	}

	public void removeRow(CC_FlexGridRow row)
	{
		removeCCControl(row);
	}

	public void hideNonVisibleControls()
	{
		try
		{
			// Activates content slots that hold data and deactivates the rest; with sbvalue 95,
			// sbmax 100 and 10 visible the first 5 slots are active and the other 5 not. Slots
			// beyond the visible count up to the footers are deactivated as well.
			int hideFromContentRowIndex = m_sbvisibleamount;
			if (m_variableHeight)
			{
				int clientVisibleAmount = calculateNumberOfContentRows();
				m_lastClientVisibleAmount = hideFromContentRowIndex;
				hideFromContentRowIndex = clientVisibleAmount;
			}
			else
			{
				m_lastClientVisibleAmount = hideFromContentRowIndex;
			}
			int rowIndex = m_sbvalue;

			for (int i = 0; i < hideFromContentRowIndex; i++)
			{
				CC_FlexGridRow row = (CC_FlexGridRow) getCCChildren().get(m_numberOfHeaderRows + i);
				if (rowIndex < m_sbmax)
					row.activate();
				else
					row.deactivate();
				rowIndex++;
			}

			int countHiddenAfterDisplay = 0;
			for (int i = m_numberOfHeaderRows + hideFromContentRowIndex; i < getCCChildren().size()
					- m_numberOfFooterRows; i++)
			{

				CC_FlexGridRow row = (CC_FlexGridRow) getCCChildren().get(i);
				row.deactivate();

			}
			// With variable heights the client side row count found here becomes the scroll
			// container's visible amount.
			if (m_variableHeight)
			{
				m_scrollContainer.setClientSbvisibleamount(hideFromContentRowIndex);
			}
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "", t);
		}
	}

	@Override
	protected void layoutCCChildren(int width, int height)
	{
		CLog.L.log(CLog.LL_INF, "+++++ CC_FlexGrid: layouting children BEGIN");
		int numberOfAvailableContentRows = findNumberOfAvailableContentRows();
		m_lastRenderNumberOfAvailableContentRows = numberOfAvailableContentRows;
		m_currentRowBounds.clear();
		ContentRowSizingResult crsr = calculateContentRowSizing();
		//
		// ==========================================================================
		// go through children and place them according to columns etc.
		// ==========================================================================
		//
		int numOfContentRows = crsr.getNumberOfContentRows();
		calculateColumnSizing(width);

		// With no height only the column sizing is refreshed; rows keep their previous bounds.
		if (height <= 0)
			return;
		int rowCounter = 0;
		// if there is not enough data the number of rendered content rows is truncated
		int numOfRenderedContentRows = numOfContentRows;
		// At the end of the data fewer rows are rendered than fit: with 10 fitting and 4 available
		// only 4 are rendered, and the other 6 slots are parked off screen.
		if (numberOfAvailableContentRows >= 0 && numOfContentRows > numberOfAvailableContentRows)
			numOfRenderedContentRows = numberOfAvailableContentRows;

		m_horizontalBorders.clear();
		int cumulatedExplicitHeights = 0;
		int numberOfExplicitHeights = 0;
		m_columnNoLineInfo.clear();
		m_rowTops = new int[getCCChildren().size()];
		int rowTopCounter = 0;
		float addonPerContentRow = 0;
		// Leftover height is spread evenly over content rows so rows fill the grid; height 230,
		// accumulated 220 and 10 content rows add 1 pixel per row. Without empty rows the space
		// goes to the rows with data only.
		if (crsr.getAccumulatedHeight() > 0)
		{
			if (m_showemptyrows)
				addonPerContentRow = (float) (height - crsr.getAccumulatedHeight()) / (float) numOfContentRows;
			else
				addonPerContentRow = (float) (height - crsr.getAccumulatedHeight())
						/ (float) numberOfAvailableContentRows;
		}

		int contentRowCounter = 0;
		float currentTop = 0;
		int lastLoopedRenderedY = -1;
		for (int y = 0; y < getCCChildren().size(); y++)
		{
			// Rendered rows are headers, rendered content rows and footers; all others are parked
			// at (-10,-10) with zero size.
			if ((y < m_numberOfHeaderRows + numOfRenderedContentRows)
					|| (y >= getCCChildren().size() - m_numberOfFooterRows))
			{
				if (CLog.L.isLoggable(CLog.LL_DBG))
					CLog.L.log(
							CLog.LL_DBG,
							new StringBuilder("Laying out grid row: y = ").append(y).append(" ---------------")
									.toString());
				CC_FlexGridRow row = getRowAt(y);

				//
				// =================================================================================================
				// height calculation for all different types of
				// row: header or footer or contentrow
				// =================================================================================================
				//

				float yValFloat;
				float nextYValFloat;
				// Each row takes its own height or the default row height, plus the border gap;
				// content rows also get the spread leftover height.
				if (y < m_numberOfHeaderRows)
				{
					yValFloat = currentTop;
					if (row.getRowheight() <= 0)
						nextYValFloat = yValFloat + m_rowHeight;
					else
						nextYValFloat = yValFloat + row.getRowheight();
					nextYValFloat = nextYValFloat + m_borderHeight;
				}
				else if (y >= getCCChildren().size() - m_numberOfFooterRows)
				{
					yValFloat = currentTop;
					// When content rows were skipped the first footer is anchored to the bottom:
					// height 300, two footers of 20 and border 1 give 300 - (40 + 1) = 259.
					if (y == getCCChildren().size() - m_numberOfFooterRows && (y - 1) != lastLoopedRenderedY)
					{
						// the first footer row must always start at exactly the same place,
						// independent of empty rows in the content area
						yValFloat = height
								- (crsr.getAccumFooterRowHeight() + m_borderHeight * (m_numberOfFooterRows - 1));
					}
					if (row.getRowheight() <= 0)
						nextYValFloat = yValFloat + m_rowHeight;
					else
						nextYValFloat = yValFloat + row.getRowheight();
					nextYValFloat = nextYValFloat + m_borderHeight;
				}
				else
				{
					yValFloat = currentTop;
					if (row.getRowheight() <= 0)
						nextYValFloat = yValFloat + m_rowHeight;
					else
						nextYValFloat = yValFloat + row.getRowheight();
					nextYValFloat = nextYValFloat + addonPerContentRow;

					nextYValFloat = nextYValFloat + m_borderHeight;
				}

				currentTop = nextYValFloat;
				// rounding - to avoid problems when content row height is determined due to size of flex grid
				int yVal = Math.round(yValFloat);
				int nextYVal = Math.round(nextYValFloat);
				m_rowTops[rowTopCounter] = yVal;
				rowTopCounter++;
				// Row height without the border gap below it.
				int heightVal = nextYVal - yVal - m_borderHeight;

				int colspanPlus = 0;
				row.setBounds(0, yVal, width, heightVal);
				// xx is the display position, x the model column from the sequence; colspanPlus
				// pushes later cells right by the columns already spanned.
				for (int xx = 0; xx < row.getChildCount() && m_columnLefts != null && (xx + colspanPlus) < m_columnLefts.length; xx++)
				{
					int x = xx;
					if (CLog.L.isLoggable(CLog.LL_DBG))
						CLog.L.log(CLog.LL_DBG,
								new StringBuilder("Laying out grid column: x = ").append(x).toString());
					if (m_columnSequence != null)
					{
						try
						{
							x = m_columnSequence[xx];
							if (x >= row.getChildCount())
								continue; // skip not existing columns
						}
						catch (Throwable t)
						{
							// in any case we just continue
							continue;
						}
					}

					if (m_columnLefts == null)
					{
						CLog.L.log(CLog.LL_ERR, "Should never happend - m_columns is null");
					}

					CC_Control currentComponent = row.getCCChildren().get(x);
					int xVal = m_columnLefts[x + colspanPlus];
					int widthVal = m_columnWidths[x + colspanPlus];
					//
					// column span handling through preferred width: a preferred width of
					// 100000 + colspan defines the number of spanned columns
					//
					int preferredWidth = currentComponent.getPreferredSizeWidth();
					if (CLog.L.isLoggable(CLog.LL_DBG))
						CLog.L.log(CLog.LL_DBG,
								new StringBuilder("Preferred column width = ").append(preferredWidth).toString());
					// Preferred width 100003 gives colspan 3: the cell gets its own width plus the
					// next two column widths and two borders, and those two columns record this
					// row so no vertical line is drawn inside the span.
					int colspan = preferredWidth - 100000;

					if (preferredWidth > 0 && colspan > 1)
					{
						if (CLog.L.isLoggable(CLog.LL_DBG))
							CLog.L.log(
									CLog.LL_DBG,
									new StringBuilder("Laying out grid column, oh a colspan: x = ").append(x)
											.append(", colspan = ").append(colspan).append(", m_columnWidhts[] ")
											.append(m_columnWidths).append(", colspanPlus = ").append(colspanPlus)
											.toString());
						for (int i = 1; i < colspan; i++)
						{
							m_columnNoLineInfo.get(x + colspanPlus + i).add(y);
							widthVal += m_columnWidths[x + colspanPlus + i];
							widthVal += m_borderWidth;
						}
						colspanPlus += colspan - 1;
					}

					// Rows whose height is negative never get cells lower than the default row
					// height.
					if (heightVal < m_rowHeight && row.getRowheight() < 0)
						heightVal = m_rowHeight;
					//
					// the invalidation resulting from setting the bounds is not needed
					// from the perspective of the flexgrid => we disable this
					//
					m_invalidationIsActive = false;
					currentComponent.setBounds(xVal, 0, widthVal, heightVal);
					m_invalidationIsActive = true;
					// remember positions of horizontal borders

					m_horizontalBorders.add(new Integer(yVal + heightVal));
					m_horizontalBorders.add(new Integer(yVal - m_borderHeight));
				}
				m_currentRowBounds.add(new RectangleData(0, yVal, 5000, heightVal));
				rowCounter++;

				lastLoopedRenderedY++;
			}
			else if (y >= (m_numberOfHeaderRows + numOfRenderedContentRows)
					&& (y < m_numberOfHeaderRows + numOfContentRows))
			{
				// content rows that are not rendered
				rowCounter++;
				CC_FlexGridRow row = getRowAt(y);
				row.setBounds(-10, -10, 0, 0);
			}
			else
			{
				// all other rows are hidden
				CC_FlexGridRow row = getRowAt(y);
				row.setBounds(-10, -10, 0, 0);

			}

		}

		// Border painting needs the row tops, horizontal borders and no-line info of this pass, so
		// it comes after the loop.
		paintBorders(width);
		paintRowbgpaints();
		hideNonVisibleControls();
		drawOddEvenRows(false);

		// Layout undoes any visual drag shift and its placeholder labels; a drag still in progress
		// is re-applied with the new row tops.
		m_dragDeltaIndexShift = 0;

		clearSummaryNodes();

		if (m_dragDeltaY != 0)
			shiftGridVerticallyDueToDrag(width, height);

		m_scrollContainer.setClientSbvisibleamount(getActualNumberOfContentRows());

		CLog.L.log(CLog.LL_INF, "+++++ CC_FlexGrid: layouting children END");

	}

	/**
	 * Turns the pixel drag delta into a row shift: counts content rows whose top lies within the
	 * absolute delta of the first content row top. Row tops 20, 41, 62, 83 with one header and a
	 * drag of 45 give deltas 21 and 42, so 2 rows; dragging down shows earlier rows, so the shift
	 * becomes -2. The scrollbar shows the shifted value without firing events.
	 */
	private void shiftGridVerticallyDueToDrag(int width, int height)
	{
		// we must shift the rows
		// ---------------------------------------------------------------------------------------
		// here we find out by how many rows the drag shifts
		// ---------------------------------------------------------------------------------------
		int dragIndexDeltaValue = 0;
		int dragIndexDeltaShiftY = 0;
		CLog.L.log(CLog.LL_INF,
				new StringBuilder("shiftGridVerticallyDueToDrag: ").append(m_dragDeltaY).toString());
		int topBegin = m_rowTops[m_numberOfHeaderRows];
		for (int i = m_numberOfHeaderRows + 1; i < m_rowTops.length; i++)
		{
			int topDelta = m_rowTops[i] - topBegin;
			if (topDelta < Math.abs(m_dragDeltaY))
			{
				dragIndexDeltaValue++;
				dragIndexDeltaShiftY++;
			}
			else
			{
				break;
			}
		}
		if (m_dragDeltaY > 0)
			dragIndexDeltaShiftY = dragIndexDeltaShiftY * -1;
		if (dragIndexDeltaShiftY != 0)
			shiftGridVerticallyBy(width, height, dragIndexDeltaShiftY);
		m_scrollContainer.updateScrollbarWithoutEventProcessing(m_sbvalue + dragIndexDeltaShiftY);

	}

	/**
	 * Shift relative to the current first record.
	 */
	public void shiftGridVerticallyTo(int topIndex)
	{
		// ------------------------------------------------------------------------------------
		// we simply delegate to the shiftVerticallyBy
		// ------------------------------------------------------------------------------------
		int dragDeltaShiftY = topIndex - m_sbvalue;
		shiftGridVerticallyBy((int) getWidth(), (int) getHeight(), dragDeltaShiftY);
	}

	private void clearSummaryNodes()
	{
		for (int i = 0; i < m_summaryNodes.size(); i++)
		{
			// the summary nodes are placeholder labels showing row numbers during shift-processing
			getChildren().remove(m_summaryNodes.get(i));
		}
		m_summaryNodes.clear();
	}

	/**
	 * Shifts rows visually by dragDeltaShiftY rows without new data. The shift is clamped to the
	 * data: sbvalue 3 with -5 becomes -3, and sbmax 100, sbvalue 88, 10 visible with +5 becomes
	 * +2. Each slot i moves to the top of slot i minus shift; slots that would leave the view are
	 * deactivated and replaced by a label.
	 */
	public void shiftGridVerticallyBy(int width, int height, int dragDeltaShiftY)
	{
		if (dragDeltaShiftY < 0)
		{
			if (m_sbvalue + dragDeltaShiftY < 0)
			{
				// do not shift above the top
				dragDeltaShiftY = -1 * m_sbvalue;
			}
		}
		if (dragDeltaShiftY > 0)
		{
			if (m_sbvalue + dragDeltaShiftY + getActualNumberOfContentRows() > m_sbmax)
			{
				// do not shift below the end
				dragDeltaShiftY = m_sbmax - m_sbvalue - getActualNumberOfContentRows();
				if (dragDeltaShiftY < 0)
					dragDeltaShiftY = 0;
			}

		}
		//
		// we go through the rows of the content area:
		// rows that still fit into the view after the shift are repositioned,
		// for the other positions summary nodes are shown
		//
		if (dragDeltaShiftY != m_dragDeltaIndexShift)
		{
			clearSummaryNodes();
			for (int i = 0; i < getActualNumberOfContentRows(); i++)
			{
				CC_Control row = getCCChildren().get(i + m_numberOfHeaderRows);
				try
				{
					if ((i - dragDeltaShiftY) >= 0 && (i - dragDeltaShiftY) < getActualNumberOfContentRows())
					{
						((CC_FlexGridRow) row).activate();
						int topIndex = m_numberOfHeaderRows + i - dragDeltaShiftY;
						int y = m_rowTops[topIndex];
						row.setBounds(0, y, width, (int) row.getHeight());
					}
					else
					{
						((CC_FlexGridRow) row).deactivate();
						Label summaryNode = new Label();
						summaryNode.setAlignment(Pos.CENTER);
						// Labels fill slots from the bottom and show the one-based record number
						// of that slot after the shift: one header, 10 visible, sbvalue 20, shift
						// 2 put 32 and 31 into the last two slots.
						int index = m_numberOfHeaderRows + getActualNumberOfContentRows() - i - 1;
						int y = m_rowTops[index];
						summaryNode.setText(Integer.toString(m_sbvalue + index + dragDeltaShiftY + 1 - m_numberOfHeaderRows));
						summaryNode.getStyleClass().add("cc_griddummyrowlabel");
						summaryNode.resizeRelocate(0, y, width, m_rowHeight);
						getChildren().add(summaryNode);
						m_summaryNodes.add(summaryNode);
					}
				}
				catch (Throwable t)
				{
					CLog.L.log(CLog.LL_ERR, "", t);
				}
			}
			// Remembered so the same shift is not redone and mouse release can report it.
			m_dragDeltaIndexShift = dragDeltaShiftY;
		}
	}

	/**
	 * Minimum size is the sum of all row heights and gaps (minus hidden empty rows) by absolute
	 * column widths, borders and minimum widths of relative columns.
	 */
	@Override
	public CCDimension calculateMinimumSize()
	{
		calculateColumnSizing();
		CLog.L.log(CLog.LL_INF, new StringBuilder("+++++ ").append(m_totalWidth).append("/").append(m_totalHeight)
				.toString());
		CCDimension result = new CCDimension(m_totalWidth, m_totalHeight);
		return result;
	}

	protected int findNumberOfRows(int pixelHeight)
	{
		// Integer division: 95 pixels with rows of 20 give 4.
		return pixelHeight / m_rowHeight;
	}

	/**
	 * Counts how many content rows fit: headers and footers first, then content rows while the
	 * total stays within the height, with a border gap between each two counted rows. Height 100,
	 * rows of 20, border 1 and one header give 20, 41, 62, 83, then 104 overflows, so 3 rows,
	 * accumulated 83, content 60.
	 */
	private ContentRowSizingResult calculateContentRowSizing()
	{
		int height = (int) getHeight();
		if (height <= 0)
		{
			return new ContentRowSizingResult(0, 0, 0, 0, 0);
		}
		//
		// TOTAL RESULT
		//
		int accumHeight = 0;

		boolean calculatedFirstRow = false;
		// ==============================================================================
		// HEADER ROW HEIGHT CALCULATION
		// ==============================================================================
		//
		int accumHeaderRowHeight = 0;
		for (int i = 0; i < m_numberOfHeaderRows; i++)
		{
			CC_FlexGridRow row = getRowAt(i);
			int explicitRowHeight = row.getRowheight();
			if (explicitRowHeight > 0)
			{
				accumHeight = accumHeight + explicitRowHeight;
				accumHeaderRowHeight = accumHeaderRowHeight + explicitRowHeight;
			}
			else
			{
				accumHeight = accumHeight + m_rowHeight;
				accumHeaderRowHeight = accumHeaderRowHeight + m_rowHeight;
			}
			if (!calculatedFirstRow)
			{
				calculatedFirstRow = true;
			}
			else
			{
				accumHeight += m_borderHeight;
			}
		}
		//
		// ==============================================================================
		// FOOTER ROW HEIGHT CALCULATION
		// ==============================================================================
		//
		int accumFooterRowHeight = 0;
		for (int i = 0; i < m_numberOfFooterRows; i++)
		{
			CC_FlexGridRow row = getRowAt(getNumberOfRows() - m_numberOfFooterRows + i);
			int explicitRowHeight = row.getRowheight();
			if (explicitRowHeight > 0)
			{
				accumHeight += explicitRowHeight;
				accumFooterRowHeight += explicitRowHeight;
			}
			else
			{
				accumHeight += m_rowHeight;
				accumFooterRowHeight += m_rowHeight;
			}
			if (!calculatedFirstRow)
			{
				calculatedFirstRow = true;
			}
			else
			{
				accumHeight += m_borderHeight;
			}
		}
		// A fixed row count wins; the accumulated height then comes from the last column sizing.
		if ((m_fixNumberOfContentRows > 0))
		{
			// in case of fixed contents we simply use this in any case
			// no matter whether there is enough room or not
			return new ContentRowSizingResult(m_fixNumberOfContentRows, m_totalHeight, 0, accumHeaderRowHeight,
					accumFooterRowHeight);
		}
		// ==============================================================================
		// if the header and footer row use already all available space we only return the header and footer rows
		// ==============================================================================
		if (accumHeight >= height)
		{
			return new ContentRowSizingResult(0, 0, 0, accumHeaderRowHeight, accumFooterRowHeight);
		}
		// ==============================================================================
		// add content rows till available space is used
		// ==============================================================================
		int counter = 0;
		int prevAccumHeight = accumHeight;
		int accumContentRowHeight = 0;
		int prevAccumContentRowHeight = 0;

		for (int i = m_numberOfHeaderRows; i < getCCChildren().size() - m_numberOfFooterRows; i++)
		{
			CC_FlexGridRow row = getRowAt(i);
			int explicitRowHeight = row.getRowheight();
			if (explicitRowHeight > 0)
			{
				accumHeight = accumHeight + explicitRowHeight;
				accumContentRowHeight = accumContentRowHeight + explicitRowHeight;
			}
			else
			{
				accumHeight = accumHeight + m_rowHeight;
				accumContentRowHeight = accumContentRowHeight + m_rowHeight;
			}
			if (!calculatedFirstRow)
			{
				calculatedFirstRow = true;
			}
			else
			{
				accumHeight += m_borderHeight;
			}
			if (accumHeight > height)
				break;
			prevAccumHeight = accumHeight;
			prevAccumContentRowHeight = accumContentRowHeight;
			counter++;
		}
		return new ContentRowSizingResult(counter, prevAccumHeight, prevAccumContentRowHeight, accumHeaderRowHeight,
				accumFooterRowHeight);
	}

	public int calculateNumberOfContentRows()
	{
		return calculateContentRowSizing().getNumberOfContentRows();

	}

	private int findNumberOfEmptyContentRows()
	{
		// Only with hidden empty rows and a fixed count: fix 10 with 4 available gives 6 empty
		// rows.
		if (m_showemptyrows)
			return 0;
		if (m_fixNumberOfContentRows <= 0)
			return 0; // we need a fix number of rows otherwise we cannot calculate how many rows we make empty
		return m_fixNumberOfContentRows - findNumberOfAvailableContentRows();
	}

	private int findNumberOfAvailableContentRows()
	{
		// Rows with data in the view, the smaller of remaining records and visible slots: sbmax
		// 100, sbvalue 95, visible 10 give 5.
		int result = m_sbmax - m_sbvalue;
		if (result < m_sbvisibleamount)
			return result;
		return m_sbvisibleamount;
	}

	private void calculateColumnSizing()
	{
		calculateColumnSizing((int) getWidth());
	}

	/**
	 * Height of all header rows, the first content row and all footer rows with gaps; the skip
	 * starts after child index equal to the header count.
	 */
	public int calculateMinHeightWithOneRow()
	{
		int height = 0;
		int counter = 0;
		// header rows, the first content row and footer rows are taken into account
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			if (i > m_numberOfHeaderRows && i < getCCChildren().size() - m_numberOfFooterRows)
				continue; // skip all but the first content row
			CC_FlexGridRow row = getRowAt(i);
			int explicitRowHeight = row.getRowheight();
			if (explicitRowHeight > 0)
			{
				height = height + explicitRowHeight;
			}
			else
			{
				height = height + m_rowHeight;
			}
			if (counter != 0)
				height += m_borderHeight;
			counter++;
		}
		return height;
	}

	/**
	 * Computes column lefts and widths in two passes in display order. The first pass raises
	 * absolute widths to their minimum and places them left to right; relative columns get a left
	 * but add only their minimum to totalWidthAllMins. The second pass shares the remaining parent
	 * width among relative columns and shifts later lefts. Width 500 with [100, -50, -50] and
	 * minimums [0, 30, 30] gives lefts 0, 100, 300 and widths 100, 200, 200.
	 */
	private void calculateColumnSizing(int parWidth)
	{
		if (m_originalColumnWidths == null)
			return; // column widths are not yet set
		m_remainingWidthPassedIndex = -1;
		m_totalHeight = 0;
		int counter = 0;
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexGridRow row = getRowAt(i);
			int explicitRowHeight = row.getRowheight();
			if (explicitRowHeight > 0)
			{
				m_totalHeight = m_totalHeight + explicitRowHeight;
			}
			else
			{
				m_totalHeight = m_totalHeight + m_rowHeight;
			}
			if (counter != 0)
				m_totalHeight += m_borderHeight;
			counter++;
		}
		int numberOfEmptyContentRows = findNumberOfEmptyContentRows();
		// Hidden empty rows are cut out of the total height.
		m_totalHeight = m_totalHeight - numberOfEmptyContentRows * m_rowHeight - numberOfEmptyContentRows
				* m_borderHeight; // cut out empty lines

		m_totalWidth = 0;
		int totalWidthAllMins = 0;

		//
		// this works like this:
		// - first we calculate the desired widths (absolute and relative widths)
		// - then the remaining width is distributed to the columns with relative widths
		//
		m_columnLefts = new int[m_originalColumnWidths.length];
		m_columnWidths = new int[m_originalColumnWidths.length];
		boolean percentageDefinitionOccurred = false;
		int indexOfLastPercentageDefinition = -1;
		int cumulatedPercentageWidth = 0;
		for (int ii = 0; ii < m_originalColumnWidths.length; ii++)
		// we need to make sure that the sequence is kept but we have the calculation with adapted sequence
		{
			if (ii != 0)
			{
				m_totalWidth = m_totalWidth + m_borderWidth;
				totalWidthAllMins = totalWidthAllMins + m_borderWidth;
			}
			int i = ii;
			if (m_columnSequence != null)
				try
				{
					i = m_columnSequence[ii];
					if (i >= m_originalColumnWidths.length)
					{
						continue;
					}
				}
				catch (Throwable t)
				{
					continue;
				}
			int width = m_originalColumnWidths[i];
			if (width >= 0)
			{
				if (width < m_originalMinColumnWidths[i])
					width = m_originalMinColumnWidths[i];
			}
			m_columnLefts[i] = m_totalWidth;
			m_columnWidths[i] = width;
			if (width >= 0)
			{
				m_totalWidth += width;
				totalWidthAllMins += width;
			}
			else // negative width defines a relative width
			{
				percentageDefinitionOccurred = true;
				indexOfLastPercentageDefinition = i;
				cumulatedPercentageWidth += -1 * width;
				if (m_originalMinColumnWidths[i] > 0)
					totalWidthAllMins += m_originalMinColumnWidths[i];
			}
		}
		if (percentageDefinitionOccurred)
		{
			// Shares summing below 100 are computed against 100; what is left then goes to the
			// last relative column below.
			if (cumulatedPercentageWidth < 100)
				cumulatedPercentageWidth = 100;
			int remainingWidth = parWidth - m_totalWidth;
			// Width not yet covered by absolute widths and all minimums; each relative column may
			// exceed its minimum only by what remains of it.
			int remainingCake = parWidth - totalWidthAllMins; // remaining width not yet spread out, respecting the min widths
			if (remainingWidth <= 0)
			{
				remainingWidth = 0;
			}
			int leftAdjust = 0;
			int takenFromRemainingWidth = 0;
			for (int ii = 0; ii < m_originalColumnWidths.length; ii++)
			// we need to make sure that the sequence is kept but we have the calculation with adapted sequence
			{
				int i = ii;
				if (m_columnSequence != null)
					try
					{
						i = m_columnSequence[ii];
						if (i >= m_originalColumnWidths.length)
							continue;
					}
					catch (Throwable t)
					{
					}
				m_columnLefts[i] += leftAdjust;
				if (m_originalColumnWidths[i] < 0)
				{
					// careful logic is here: we take away from the remainingCake but only if the respective val is above the calculation
					m_columnWidths[i] = Math.round(m_columnWidths[i] * -1 * remainingWidth / cumulatedPercentageWidth);
					int diffToMin = m_columnWidths[i] - m_originalMinColumnWidths[i];
					// Above the minimum the excess is taken from the cake; if the cake runs out
					// the column gets its minimum plus what was left before. At or below the
					// minimum the column gets its minimum and the difference is given back.
					if (diffToMin > 0)
					{
						int remainingCakeBefore = remainingCake;
						remainingCake -= diffToMin;
						if (remainingCake < 0)
						{
							if (remainingCakeBefore > 0)
							{
								// in case of exceeding the cake the column only gets what is left
								m_columnWidths[i] = m_originalMinColumnWidths[i] + remainingCakeBefore;
								remainingCake = 0;
							}
							else
							{
								m_columnWidths[i] = m_originalMinColumnWidths[i];

							}
						}
					}
					else
					{
						// we need to reset ==> give take width back
						m_columnWidths[i] = m_originalMinColumnWidths[i];
						remainingCake += diffToMin;
					}
					takenFromRemainingWidth += m_columnWidths[i];
					// The last relative column absorbs rounding rests, so relative columns fill
					// the remaining width exactly when it is positive.
					if (i == indexOfLastPercentageDefinition)
					{
						// give what is left to the last column that is having percentage width definition
						int diff = remainingWidth - takenFromRemainingWidth;
						if (diff > 0)
							m_columnWidths[i] += diff;
					}
					leftAdjust += m_columnWidths[i];
					// Total width counts relative columns with their minimum widths.
					m_totalWidth = m_totalWidth + m_originalMinColumnWidths[i];
				}

			}
		}
		else
		{
			// the remaining width is not distributed
			int i_empty = parWidth - m_totalWidth;
		}
	}

	//
	// ========================================================================================
	// Graphical drawing outputs: color changes, borders and rowbgpaints
	// ========================================================================================
	// 

	public void paintRowbgpaints()
	{
		if (m_rowbgpaint == null)
			return;
		for (int counter = 0; counter < getCCChildren().size(); counter++)
		{
			// m_currentRowBounds holds one entry per rendered row, so one header, 4 rendered
			// content rows and one footer paint children 1 to 4.
			if ((counter >= m_numberOfHeaderRows) && (counter < (m_currentRowBounds.size() - m_numberOfFooterRows)))
			{

				CC_FlexGridRow row = getRowAt(counter);
				row.getBgpaint().updateBgpaint(m_rowbgpaint);
			}
		}
	}

	/**
	 * Replaces all border lines: horizontal ones at each collected y, and a vertical one left of
	 * each column that does not start at the left edge, plus a final one on the right. Columns
	 * with spanned rows get per-row segments that skip those rows; the others get one line from 0
	 * to the fixed end 2222. Right-to-left orientation mirrors x using the last parent width.
	 */
	private void paintBorders(int width)
	{
		for (Node n : m_borderNodes)
		{
			getChildren().remove(n);
		}
		m_borderNodes.clear();

		if (m_borderColor == null)
			return;
		// ------------------------------------------------------------------
		// first of all HORIZONTAL LINES (simple one)
		// ------------------------------------------------------------------
		if (m_borderHeight > 0)
		{
			Iterator<Integer> iter = m_horizontalBorders.iterator();
			while (iter.hasNext())
			{
				int y = iter.next();
				addBorderRect(0, y, width, m_borderHeight, true);
			}

		}
		// ------------------------------------------------------------------
		// VERTICAL LINES are calculated in a more sophisticated way
		// ------------------------------------------------------------------
		if (m_borderWidth > 0)
		{

			// we need to make sure the columns are already calculated
			if (m_columnLefts == null)
			{
				calculateColumnSizing();
				if (m_columnLefts == null)
					return;
			}
			// Tracks the column with the greatest left seen so far; its right edge is used for the
			// final line and for mirrored segments.
			int highestI = -1;
			int highestLeft = -1;
			for (int i = 0; i < m_columnLefts.length; i++)
			{
				if (m_columnLefts[i] > highestLeft)
				{
					highestI = i;
					highestLeft = m_columnLefts[i];
				}
				// =========================================================
				// no border left of columns starting at the very left
				// =========================================================
				if (m_columnLefts[i] <= 1)
					continue;
				Set<Integer> noLineAt = m_columnNoLineInfo.get(i);
				// =========================================================
				// in case that there is no colspan at all we use the simple situation for borders
				// =========================================================
				if (noLineAt.size() > 0)
				{
					int lastX = m_columnLefts[highestI] + m_columnWidths[highestI] - 1;
					for (int rowi = 0; rowi < m_rowTops.length; rowi++)
					{
						if (!noLineAt.contains(rowi))
						{
							int startY = m_rowTops[rowi];
							// The last row, and a row followed by an unrendered entry with top 0,
							// run to the same fixed end as full-height lines.
							int nextY = 2222;
							if (rowi != (m_rowTops.length - 1))
							{
								nextY = m_rowTops[rowi + 1];
								if (startY != 0 && nextY == 0) // skip empty
								{
									nextY = 2222;
								}
							}
							// Stops at the first row whose next top is not below its own.
							if (nextY <= startY)
								break;
							if (ComponentOrientator.isLeftToRight())
							{
								addBorderRect(m_columnLefts[i] - m_borderWidth, startY, m_borderWidth, nextY - startY,
										false);
							}
							else
							{
								addBorderRect(m_lastRenderParentWidth - (lastX + 1 - m_borderWidth), startY,
										m_borderWidth, nextY - startY, false);
							}
						}
					}
				}
				else
				{
					// in all other cases we simply draw a line from over all rows 0 to 2222
					if (ComponentOrientator.isLeftToRight())
					{
						addBorderRect(m_columnLefts[i] - m_borderWidth, 0, m_borderWidth, 2222, false);
					}
					else
					{
						addBorderRect(m_lastRenderParentWidth - (m_columnLefts[i] - m_borderWidth), 0, m_borderWidth,
								2222, false);
					}
				}
			}
			if (m_columnLefts.length > 0)
			{
				// a final line on the right border
				int lastX = m_columnLefts[highestI] + m_columnWidths[highestI] - 1;
				if (ComponentOrientator.isLeftToRight())
				{
					addBorderRect(lastX + 1, 0, m_borderWidth, 2222, false);
				}
				else
				{
					addBorderRect(m_lastRenderParentWidth - (lastX + 1 - m_borderWidth), 0, m_borderWidth, 2222, false);
				}
			}
		}
	}

	/**
	 * Draws a rectangle as a centered line whose stroke width is the thickness: y 40 with height 2
	 * gives a line at y 41 covering 40 to 42. Dash lengths are scaled by thickness minus one for
	 * thicknesses above 1, and a zero thickness adds nothing.
	 */
	private void addBorderRect(int x, int y, int width, int height, boolean isHorizontal)
	{
		double dx = x, dy = y, dwidth = width, dheight = height;
		if (isHorizontal)
		{
			if (dheight > 0)
			{
				Line l = new Line(dx, dy + dheight / 2.0, dx + dwidth, dy + dheight / 2.0);
				l.setStroke(m_borderColor);
				l.setStrokeType(StrokeType.CENTERED);
				l.setStrokeLineCap(StrokeLineCap.BUTT);
				l.setStrokeWidth(dheight);
				double dashFactor = 1.0;
				if (dheight > 1.0)
					dashFactor = dheight - 1.0;
				if (m_cellBorderDashArray != null)
					for (double d : m_cellBorderDashArray)
					{
						l.getStrokeDashArray().add(d * dashFactor);
					}
				getChildren().add(l);
				m_borderNodes.add(l);
			}
		}
		else
		{
			if (dwidth > 0)
			{
				Line l = new Line(dx + dwidth / 2.0, dy, dx + dwidth / 2.0, dy + dheight);
				l.setStroke(m_borderColor);
				l.setStrokeWidth(dwidth);
				l.setStrokeType(StrokeType.CENTERED);
				l.setStrokeLineCap(StrokeLineCap.BUTT);
				double dashFactor = 1.0;
				if (dwidth > 1.0)
					dashFactor = dwidth - 1.0;
				if (m_cellBorderDashArray != null)
					for (double d : m_cellBorderDashArray)
					{
						l.getStrokeDashArray().add(d * dashFactor);
					}
				getChildren().add(l);
				m_borderNodes.add(l);
			}
		}
	}

	//
	// ========================================================================================
	// HELPER METHODS
	// ========================================================================================
	//

	private int getHeightOfHeaderArea()
	{
		if (m_numberOfHeaderRows == 0)
			return 0;
		// Top of the first content row, so this requires a prior layout.
		return m_rowTops[m_numberOfHeaderRows];
	}

	private int getHeightOfFooterArea()
	{
		if (m_numberOfFooterRows == 0)
			return 0;
		// Height from the top of the row rendered after the visible content rows down to the
		// bottom.
		return (int) (getHeight() - m_rowTops[m_numberOfHeaderRows + getActualNumberOfContentRows()]);
	}

	private int getCurrentContentRowHeight()
	{
		try
		{
			// Integer division; errors such as zero visible rows fall back to the default row
			// height.
			return ((int) (getHeight() - getHeightOfHeaderArea() - getHeightOfFooterArea()) / getActualNumberOfContentRows());
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "", t);
			return m_rowHeight;
		}

	}

	private void hideHeaderAndFooterControls()
	{
		for (int i = 0; i < m_numberOfHeaderRows; i++)
		{
			CC_FlexGridRow row = getRowAt(i);
			row.setVisibilityOfAllChilderen(false);
		}
		for (int i = 0; i < m_numberOfFooterRows; i++)
		{
			// Locates footers assuming the children are exactly headers, visible content rows and
			// footers.
			CC_FlexGridRow row = getRowAt(m_numberOfHeaderRows + getActualNumberOfContentRows() + i);
			row.setVisibilityOfAllChilderen(false);
		}

	}

	private void showHeaderAndFooterControls()
	{
		for (int i = 0; i < m_numberOfHeaderRows; i++)
		{
			CC_FlexGridRow row = getRowAt(i);
			row.setVisibilityOfAllChilderen(true);
		}
		for (int i = 0; i < m_numberOfFooterRows; i++)
		{
			CC_FlexGridRow row = getRowAt(m_numberOfHeaderRows + getActualNumberOfContentRows() + i);
			row.setVisibilityOfAllChilderen(true);
		}

	}

	private CC_FlexGridRow getRowAt(int index)
	{
		return (CC_FlexGridRow) getCCChildren().get(index);
	}

	private int getNumberOfRows()
	{
		return getCCChildren().size();
	}

	/**
	 * The stack element just below the row is the cell control; its position among the row's
	 * children is the column. Any failure, such as the row missing from the stack or lying at its
	 * bottom, gives -1.
	 */
	private int calculateColumnIndex(CC_FlexGridRow fgr, Stack<CC_Control> controlStack)
	{
		try
		{
			int thisIndex = controlStack.indexOf(fgr);
			CC_Control columnPE = controlStack.get(thisIndex - 1);
			return fgr.getCCChildren().indexOf(columnPE);
		}
		catch (Throwable t)
		{
			return -1;
		}

	}

	private void drawDeselectColorsForAllItems()
	{
		for (int i = 0; i < getCCChildren().size(); i++)
		{
			CC_FlexGridRow ifgr = getRowAt(i);
			if (ifgr.isDrawnAsSelected())
				ifgr.drawDeselectColors();
		}
	}

	//
	// ========================================================================================
	// Row/Grid actions
	// ========================================================================================
	//
	private void reactOnKeyPressedInRow(CC_Event event, Stack<CC_Control> controlStack)
	{
		KeyEvent ke = event.getKeyEvent();
		KeyCode keyCode = ke.getCode();
		if (CCFxUtil.checkIfMatchesKeyCodeOnly(m_rowexecutehotkey, ke)
				|| (keyCode == KeyCode.UP || keyCode == KeyCode.DOWN || keyCode == KeyCode.PAGE_UP || keyCode == KeyCode.PAGE_DOWN))
		{
			CC_Control o = controlStack.get(controlStack.size() - 1);
			{
				if (o instanceof CC_FlexGrid)
				{
					// simple case: focus the first element of the first fgr
					CC_FlexGridRow nfgr = (CC_FlexGridRow) getCCChildren().get(m_numberOfHeaderRows);
					CC_Control ncol = nfgr.getCCChildren().get(0);
					CCFocusSetter.requestFocus(ncol, this + "// o instanceof FIXGRIDElement");
				}
				else if (o instanceof CC_FlexGridRow)
				{
					// the key event comes from a control hosted inside the FGR
					CC_FlexGridRow fgr = (CC_FlexGridRow) o;
					CC_Control col = controlStack.get(controlStack.size() - 2);
					int indexFGR = getCCChildren().indexOf(fgr);
					int indexCOL = fgr.getCCChildren().indexOf(col);
					int newFocusedRowIndex = indexFGR;
					
					// row execute hot key pressed ?
					if (CCFxUtil.checkIfMatchesKeyCodeOnly(m_rowexecutehotkey, ke))
					{
						executeRow(fgr, controlStack);
						return;
					}
					
					// prevent multiple processing of the navigation keys
					if (event.checkIfAlreadyProcessed(ALREADYPROCESSED_KEYNAVIGATION))
						return;
					event.markAsAlreadyProcessed(ALREADYPROCESSED_KEYNAVIGATION);
					
					if (keyCode == KeyCode.PAGE_UP)
					{
						if (!m_scrollingEnabled)
							return;
						if (m_sbvalue == 0)
							return;
						// With 10 visible rows a page moves 9 rows, keeping one row of overlap.
						moveGrid(-(getActualNumberOfContentRows() - 1), controlStack);
						return;
					}
					if (keyCode == KeyCode.PAGE_DOWN)
					{
						if (!m_scrollingEnabled)
							return;
						if ((m_sbvalue + getActualNumberOfContentRows()) >= m_sbmax)
							return;
						moveGrid(getActualNumberOfContentRows() - 1, controlStack);
						return;
					}
					// --
					if (keyCode == KeyCode.UP)
					{
						newFocusedRowIndex--;

						if (newFocusedRowIndex < m_numberOfHeaderRows)
						{
							if (!m_scrollingEnabled)
							{
								return;
							}
							if (m_sbvalue > 0)
							{
								moveGrid(-1, controlStack);
								return;
							}
							else if (m_sbvalue == 0)
							{
								if (m_listener != null)
									m_listener.reactOnFirstLineUp();
								return;
							}
							else
							{
								return;
							}
						}
					}
					else if (keyCode == KeyCode.DOWN)
					{
						newFocusedRowIndex++;
						// Absolute record index of the target row; beyond the data the listener is
						// told instead of moving.
						int newIndex = m_sbvalue + (newFocusedRowIndex - m_numberOfHeaderRows);
						if (newIndex >= m_sbmax)
						{
							if (m_listener != null)
							{
								m_listener.reactOnLastLineDown();
							}
							return;
						}
						if ((newFocusedRowIndex - m_numberOfHeaderRows) >= getActualNumberOfContentRows())
						{
							if (!m_scrollingEnabled)
								return;
							if ((m_sbvalue + getActualNumberOfContentRows()) >= m_sbmax)
								return;
							// need to issue down of line ==> trigger main scroll container
							moveGrid(1, controlStack);
							return;
						}
					}
					CC_FlexGridRow nfgr = (CC_FlexGridRow) getCCChildren().get(newFocusedRowIndex);
					CC_Control ncol = nfgr.getCCChildren().get(indexCOL);
					final Node currentComponent = (Node) ke.getTarget();
					Point2D currentComponentScreenLocation = CCFxUtil.getScreenPosition(currentComponent);
					// Prefers the component 5 pixels right of the current component's screen x in
					// the target row, falling back to the cell with the same column index.
					final Node nextComponent = nfgr
							.findComponentAtXPosition(currentComponentScreenLocation.getX() + 5.0);
					final Node toBeFocusedComponent = (nextComponent == null) ? ncol : nextComponent;
					CCFocusSetter.requestFocusInComponentOrSubcomponent(toBeFocusedComponent, this
							+ "// instanceof FIXGRIDROWElement");
					// Focus is requested again much later so it stays on the target even after
					// later focus changes.
					CCFxUtil.invokeMuchLater(new Runnable()
					{
						@Override
						public void run()
						{
							CCFocusSetter.requestFocusInComponentOrSubcomponent(toBeFocusedComponent,
									this + "// instanceof FIXGRIDROWElement");
						}
					});
					try
					{
						// New stack: the same path with the row replaced by the target row. The
						// event carries no original key event, so reactOnEvent skips key filtering
						// and goes straight to selecting the target row.
						final Stack<CC_Control> newControlStack = new Stack<CC_Control>();
						for (int i = 0; i < controlStack.size() - 1; i++)
						{
							newControlStack.push(controlStack.get(i));
						}
						newControlStack.push(nfgr);
						final KeyEvent newKe = (KeyEvent) ke.clone();
						final CC_Event newEvent = new CC_Event(EVENT_keyPressed, null, null, null);
						CCFxUtil.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								throwKeyEvent(newEvent, newControlStack);
							}
						});
					}
					catch (Throwable t)
					{
					}

				}
			}
		}
	}

	/**
	 * Dispatches the event once the global handler is not blocked, retrying on later runs until
	 * then.
	 */
	private void throwKeyEvent(final CC_Event newEvent, final Stack<CC_Control> controlStack)
	{
		if (!GlobalEventHandler.isBlocked())
			CC_FlexGrid.this.invokeReactOnEvent(newEvent, controlStack);
		else
		{
			CCFxUtil.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					throwKeyEvent(newEvent, controlStack);
				}
			});
		}
	}

	/**
	 * Both move and scroll do nothing without a listener; after informing it they end rollovers
	 * and animate the content area.
	 */
	private void moveGrid(int byValue, Stack<CC_Control> controlStack)
	{
		if (m_listener != null)
		{
			m_listener.reactOnMove(byValue, controlStack);
			removeRolloverFromGridRows();
			animateGridContent();
		}
	}

	private void scrollGrid(int byValue, Stack<CC_Control> controlStack)
	{
		if (m_listener != null)
		{
			m_listener.reactOnScrollDelta(byValue);
			removeRolloverFromGridRows();
			animateGridContent();
		}
	}

	public void animateGridContent()
	{
		try
		{
			// Animates the area from the top of the first content row to the bottom of the last
			// rendered content row, at the grid's glass pane position and the parent's width;
			// failures such as too few row bounds are logged.
			Point2D p = CCFxUtil.getGlassedPaneLayoutPosition(this);
			RectangleData first = m_currentRowBounds.get(m_numberOfHeaderRows);
			RectangleData last = m_currentRowBounds.get(m_currentRowBounds.size() - m_numberOfFooterRows - 1);
			int yPosStart = first.y;
			int yPosEnd = last.y + last.height;
			RectangleData rect = new RectangleData((int) p.getX(), (int) p.getY() + yPosStart, (int) getCCParent()
					.getWidth(), yPosEnd - yPosStart);
			CCFxUtil.animateNodeInGlassPane(this, m_scrollAnimationType, rect);
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "", t);
		}
	}

	public void removeRolloverFromGridRows()
	{
		for (CC_Control child : getCCChildren())
		{
			if (child instanceof CC_FlexGridRow)
			{
				CC_FlexGridRow cfgr = (CC_FlexGridRow) child;
				cfgr.rolloverEnd();
			}
		}
	}

	//
	// -------------------------------------------------------------------------------------------------
	// communication between this flexgrid and the header and footer rows
	// -------------------------------------------------------------------------------------------------
	//

	public void updateWidth(int colIndex, int width, boolean finished)
	{
		// Widths below 5 are raised to 5. The computed width array becomes the original widths, so
		// relative columns are stored with their current pixel widths from then on.
		if (width < 5)
			width = 5;
		m_columnWidths[colIndex] = width;
		m_originalColumnWidths = m_columnWidths;
		notifyChangeOfControlSize();
		if (finished)
		{
			// The listener is only told once resizing has finished.
			if (m_listener != null)
				m_listener.reactOnColumnWidthUpdate(m_originalColumnWidths);
		}
	}

	public void processSort(String sortReference)
	{
		if (m_listener != null)
			m_listener.reactOnSort(sortReference);
	}

	/**
	 * Moves a model column before or after a reference column in the display order. [0,1,2,3]
	 * moving 3 before 1 gives [0,3,1,2]; moving 0 after 2 gives [1,2,0,3]. Without a sequence the
	 * natural order is used as start.
	 */
	public void updateColumnSequence(int movedCol, int refCol, boolean before)
	{
		if (movedCol == refCol)
			return;
		int[] columnSequence = getColumnSequence();
		if (columnSequence == null)
		{
			columnSequence = new int[getNumberOfColumns()];
			for (int i = 0; i < columnSequence.length; i++)
			{
				columnSequence[i] = i;
			}
		}
		//
		int movedIndex = -1;
		int refIndex = -1;
		for (int i = 0; i < columnSequence.length; i++)
		{
			if (columnSequence[i] == movedCol)
			{
				movedIndex = i;
			}
			if (columnSequence[i] == refCol)
			{
				refIndex = i;
			}
		}
		if (!before)
			refIndex++;
		// now everything in between must be moved
		if (movedIndex == refIndex)
			return;
		if (movedIndex > refIndex)
		{
			for (int i = movedIndex; i > refIndex; i--)
			{
				columnSequence[i] = columnSequence[i - 1];
			}
			columnSequence[refIndex] = movedCol;
		}
		else
		{
			for (int i = movedIndex; i < refIndex - 1; i++)
			{
				columnSequence[i] = columnSequence[i + 1];
			}
			columnSequence[refIndex - 1] = movedCol;
		}
		setColumnSequence(columnSequence);
		notifyChangeOfControlSize();
		if (m_listener != null)
			m_listener.reactOnColumnSequenceUpate(getColumnSequence());

	}

	/*
	 * checks whether the grid's parent or one of the controls in the control stack has a drag send
	 */
	private boolean rowIsDragged(Stack<CC_Control> controlStack)
	{
		// Needs a parent; a drag source on the parent or on any stacked control counts.
		if (getCCParent().getDragsend() != null)
			return true;
		for (CC_Control ccc : controlStack)
		{
			if (ccc.getDragsend() != null)
				return true;
		}
		return false;
	}

	/**
	 * Odd/even follows the absolute record index, so colors stay with the data while scrolling:
	 * with sbvalue 3 slot 0 shows record 3 and is odd, slot 1 even. reapply selects
	 * reapplyDrawnOdd over setDrawnOdd.
	 */
	public void drawOddEvenRows(boolean reapply)
	{
		if (!m_drawOddEvenRows)
			return;
		boolean firstLineIsOdd = true;
		if (m_sbvalue % 2 == 1)
		{
			firstLineIsOdd = false;
		}
		for (int i = m_numberOfHeaderRows; i < getCCChildren().size() - m_numberOfFooterRows; i++)
		{
			CC_FlexGridRow fgr = (CC_FlexGridRow) getCCChildren().get(i);
			boolean odd = (i - m_numberOfHeaderRows) % 2 == 1;
			if (!firstLineIsOdd)
				odd = !odd;
			if (!reapply)
				fgr.setDrawnOdd(odd, m_colorOddRows, m_colorEvenRows);
			else
				fgr.reapplyDrawnOdd(odd, m_colorOddRows, m_colorEvenRows);
		}
	}

	/**
	 * For each listed column the largest minimum width of that column's cell over all rows becomes
	 * the column's minimum width, followed by a new layout. Every row needs a cell at that index.
	 * With recall set, a second pass without recall is scheduled much later.
	 */
	public void adjustWidthsAccordingToDynamicWidthSizing(boolean recall)
	{
		if (m_dynamicWidthSizing == null)
			return;
		if (m_dynamicWidthSizing.length == 0)
			return;
		if (recall)
			CCFxUtil.invokeMuchLater(new Runnable()
			{
				@Override
				public void run()
				{
					adjustWidthsAccordingToDynamicWidthSizing(false);
				}
			});
		for (int index : m_dynamicWidthSizing)
		{
			int originalIndex = index;
			int maxWidth = 0;
			for (int i = 0; i < getCCChildren().size(); i++)
			{
				CC_Control c = getCCChildren().get(i).getCCChildren().get(index);
				int minWidth = c.getMinimumSize().width;
				if (minWidth > maxWidth)
					maxWidth = minWidth;
			}
			int currentPrefWidth = getOriginalColumnWidths()[index];

			getOriginalMinColumnWidths()[index] = maxWidth;
		}
		boolean changed = true;
		if (changed)
		{
			notifyChangeOfControlSize();
		}
	}

	/**
	 * Selection of all items is left entirely to the listener.
	 */
	private void selectAllItems()
	{
		if (m_listener != null)
		{
			m_listener.reactOnSelectAll();
		}
	}

}
