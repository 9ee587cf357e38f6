/*
 * Wraps a CC_FlexGrid in a scroll pane that shows only a horizontal bar, and lays out its own
 * vertical ScrollBar beside it whose value is a row offset rather than a pixel position. The
 * offset, maximum and visible row count are pushed in through the setters, each of which calls
 * recalculateScrollbar to size and show or hide the bar. User input from the scrollbar, arrow and
 * page keys, scroll events and the mouse wheel all ends in requestVerticalScrolling and
 * executeVerticalScrolling, which report the change to the IListener as a delta. After that,
 * further scrolling is ignored until passSbDataUpdated or resetWaitingForResponse clears
 * m_waitingForResponse; passSbDataUpdated also restores focus to the cell that held it before the
 * scroll.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Date;
import java.util.List;
import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_FlexGridScrollContainer extends CC_Pane {

	static int s_scroobarSize;

	/**
	 * Of these callbacks the container itself calls only reactOnScrollDelta, with the signed
	 * change of the row offset; while no listener is set, scroll requests are dropped.
	 */
	public interface IListener {
		public void reactOnScrollUp();

		public void reactOnScrollDown();

		public void reactOnScrollLongUp();

		public void reactOnScrollLongDown();

		public void reactOnScrollDelta(int delta);

		public void reactOnResize();
	}

	IListener m_listener;

	MyCC_ScrollPane m_scrollPane;
	CC_FlexGrid m_grid;

	ScrollBar m_scrollBar;

	boolean m_variableHeight = false;

	/**
	 * The value -1 means not yet set; recalculateScrollbar does nothing until value and maximum
	 * are at least 0 and the visible amount is above 0.
	 */
	int m_currentSbvalue = -1;
	int m_currentSbmaximum = -1;
	int m_currentSbvisibleamount = -1;

	/**
	 * Caller-supplied visible row count; it is used only while it lies between 0 and
	 * m_currentSbvisibleamount, otherwise the current amount applies.
	 */
	int m_clientSbvisibleamount = -1;

	/**
	 * Raised around a programmatic setValue so ScrollValueChangeListener and
	 * executeVerticalScrolling return early; this works because the value listener runs
	 * synchronously inside setValue.
	 */
	boolean m_scrollbarEventProcessingBlocked = false;

	boolean m_scrollingEnabled = true;

	String m_verticalscrollmode;
	String m_horizontalscrollmode;

	/**
	 * True from the first drag on the scrollbar until release; only while it is true does
	 * requestVerticalScrolling defer work by the configured delay.
	 */
	boolean m_scrollbarJustInMotion = false;

	/**
	 * Focus position captured by executeVerticalScrolling before a scroll and restored by
	 * passSbDataUpdated once the new rows are in place.
	 */
	FocusIndexInfo m_focusIndexInfoToBeApplied = null;
	/**
	 * Kept after a restore for key navigation and as a fallback when focus is outside the grid;
	 * MyGlobalFocusListener clears it on any focus request.
	 */
	FocusIndexInfo m_lastValidfocusIndexInfoToBeApplied = null;

	MyGlobalFocusListener m_globalFocusListener = new MyGlobalFocusListener();

	/**
	 * Rows moved per wheel notch, read from the style value "gridMouseWheelSteps" with 1 as
	 * default and fallback.
	 */
	int m_mouseWheelSteps = 1;

	long m_lastScrollEvent = 0L;

	public CC_FlexGridScrollContainer(IImageLoader imageLoader, CC_FlexGrid _grid) {
		super(imageLoader);

		this.applyStyleSequence("cc_flexgridscrollcontainer");

		m_grid = _grid;
		m_grid.setScrollContainer(this);

		m_scrollPane = new MyCC_ScrollPane(imageLoader);
		m_scrollPane.applyStyleSequence("cc_flexgridscrollpane");
		// The pane's own vertical bar is suppressed because vertical scrolling is handled by
		// m_scrollBar, which is a sibling of the pane placed by layoutCCChildren.
		m_scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
		m_scrollPane.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
		m_scrollPane.setPreferredSizeHeight(-100);
		m_scrollPane.setPreferredSizeWidth(-100);
		addCCControl(m_scrollPane);
		m_scrollPane.setRealContent(m_grid);
		m_scrollPane.getStyleMgmt().setStylePadding("-fx-padding:0");

		m_scrollBar = new ScrollBar();
		m_scrollBar.setOrientation(Orientation.VERTICAL);
		m_scrollBar.valueProperty().addListener(new ScrollValueChangeListener());
		// A filter, so drag and release are seen in the capture phase before the scrollbar's own
		// handling of the mouse.
		m_scrollBar.addEventFilter(MouseEvent.ANY, new ScrollbarMouseEventHandler());
		m_scrollBar.addEventHandler(KeyEvent.ANY, new ScrollbarKeyEventHandler());
		m_scrollBar.setFocusTraversable(true);
		getChildren().add(m_scrollBar);

		// Registered here and removed again in destroy.
		CCFocusSetter.addListener(m_globalFocusListener);

		String s = getStyleExtensionManager().getStyleValue("gridMouseWheelSteps", "1");
		m_mouseWheelSteps = ValueManager.decodeInt(s, 1);

	}

	public void setScrollingEnabled(boolean scrollingEnabled) {
		m_scrollingEnabled = scrollingEnabled;
	}

	public IListener getListener() {
		return m_listener;
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	public String getVerticalscrollmode() {
		return m_verticalscrollmode;
	}

	/**
	 * The new mode is only read by recalculateScrollbar, so the bar's visibility changes on the
	 * next value update; the size notification forces a new layout pass.
	 */
	public void setVerticalscrollmode(String verticalscrollmode) {
		m_verticalscrollmode = verticalscrollmode;
		notifyChangeOfControlSize(); //enforce new preferred size calculation
	}

	public String getHorizontalscrollmode() {
		return m_horizontalscrollmode;
	}

	/**
	 * Any value other than "always", "hidden" or "auto" falls back to AS_NEEDED; "autowithresize"
	 * additionally changes the minimum height and triggers the re-layout loop in setBounds.
	 */
	public void setHorizontalscrollmode(String horizontalscrollmode) {
		m_horizontalscrollmode = horizontalscrollmode;
		if ("always".equals(m_horizontalscrollmode)) {
			m_scrollPane.setHbarPolicy(ScrollBarPolicy.ALWAYS);
		} else if ("hidden".equals(m_horizontalscrollmode)) {
			m_scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
		} else if ("auto".equals(m_horizontalscrollmode)) {
			m_scrollPane.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
		} else { //auto with resize
			m_scrollPane.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
		}
		notifyChangeOfControlSize(); //enforce new preferred size calculation
	}

	public void setClientSbvisibleamount(int clientSbvisibleamount) {
		// An unchanged value returns early so no scrollbar recalculation or size notification
		// follows.
		if (clientSbvisibleamount == m_clientSbvisibleamount)
			return;
		m_clientSbvisibleamount = clientSbvisibleamount;
		recalculateScrollbar();
	}

	/**
	 * Example: current 20 with client 15 gives 15; client 25 or -1 gives 20, matching the rule
	 * recalculateScrollbar applies.
	 */
	public int getActualSbVisibleAmount() {
		if (m_clientSbvisibleamount >= 0 && m_clientSbvisibleamount <= m_currentSbvisibleamount)
			return m_clientSbvisibleamount;
		return m_currentSbvisibleamount;
	}

	public void setVariableHeight(boolean value) {
		m_variableHeight = value;
		if (m_variableHeight) {
			m_scrollPane.setContentHeightDrivenByScrollPane(true);
		} else {
			m_scrollPane.setContentHeightDrivenByScrollPane(false);
		}
	}

	/**
	 * Each of these setters recalculates at once, so calls made before all three values are valid
	 * have no visible effect.
	 */
	public void setCurrentSbvalue(int sbvalue) {
		m_currentSbvalue = sbvalue;
		recalculateScrollbar();
	}

	public void setCurrentSbvisibleamount(int sbvisibleamount) {
		m_currentSbvisibleamount = sbvisibleamount;
		recalculateScrollbar();
	}

	public int getCurrentSbvisibleamount() {
		return m_currentSbvisibleamount;
	}

	public void setCurrentSbmaximum(int sbmax) {
		m_currentSbmaximum = sbmax;
		recalculateScrollbar();
	}

	@Override
	protected void layoutCCChildren(int width, int height) {
		super.layoutCCChildren(width, height);
		CLog.L.log(CLog.LL_INF, "***** Layouting: CC_FlexGridScrollContainer, " + width + "/" + height);
		CLog.L.log(CLog.LL_INF, "***** m_scrollBar.isVisible(), " + m_scrollBar.isVisible());
		double scrollBarSizeRight = CCStyleExtensionManager.getInstance(getImageLoader()).getStyleValue("gridScrollBarWidth", 13);
		if (!m_scrollBar.isVisible())
			scrollBarSizeRight = 0;
		Insets insets = getNode().getInsets();
		CLog.L.log(CLog.LL_INF, "***** getNode().getInsets(), " + getNode().getInsets());
		width -= (int) insets.getLeft() + (int) insets.getRight();
		height -= (int) insets.getTop() + (int) insets.getBottom();
		m_grid.getMinimumSize();
		m_scrollPane.setBounds((int) (insets.getLeft()), (int) (insets.getTop()), width - (int) scrollBarSizeRight, height);
		double scrollBarHeight = height;
		// Shortening the bar by the same width leaves the bottom-right corner free for the
		// horizontal bar.
		if (m_scrollPane.isHbarVisible())
			scrollBarHeight -= scrollBarSizeRight; // take into account the horizontal scroller space too
		m_scrollBar.setMinWidth(scrollBarSizeRight);
		m_scrollBar.setMinHeight(scrollBarHeight);
		m_scrollBar.setPrefWidth(scrollBarSizeRight);
		m_scrollBar.setPrefHeight(scrollBarHeight);
		m_scrollBar.resizeRelocate((width - scrollBarSizeRight) + insets.getLeft(), insets.getTop(), scrollBarSizeRight, scrollBarHeight);
	}

	@Override
	public CCDimension calculateMinimumSize() {

		int dimPrefWidth = getPreferredSizeWidth();
		int dimPrefHeight = getPreferredSizeHeight();

		Insets insets = getNode().getInsets();

		CCDimension dim = m_grid.getMinimumSize();
		if (dimPrefHeight != Integer.MIN_VALUE && dimPrefHeight < 0)
			dim.height = m_grid.calculateMinHeightWithOneRow();
		dim.height += Scale.getScrollbarScaledSize() + insets.getTop() + insets.getBottom(); //consider the horizontal scrollbar
		// Horizontal bar space is removed again when the mode hides it, or in "autowithresize"
		// mode when the pane currently shows no horizontal bar.
		if ("hidden".equals(m_horizontalscrollmode))
			dim.height -= Scale.getScrollbarScaledSize(); //horizontal scrollbar not shown
		if ("autowithresize".equals(m_horizontalscrollmode)) {
			if (!m_scrollPane.isHbarVisible()) {
				dim.height -= Scale.getScrollbarScaledSize(); //horizontal scrollbar not shown
			}
		}
		dim.width += Scale.getScrollbarScaledSize() + insets.getLeft() + insets.getRight(); //consider the vertical scrollbar
		if (dimPrefWidth != Integer.MIN_VALUE && dimPrefWidth < 0)
			dim.width = 0; //is resized
		return dim;
	}

	/**
	 * State for the "autowithresize" re-layout loop in setBounds: last height, last hbar
	 * visibility and a count of consecutive changes.
	 */
	int m_lastSetBoundsHeight = -1;
	boolean m_lastSetBoundsHbarVisible = false;
	int m_setBoundsCounter = 0;

	@Override
	public void setBounds(int left, int top, int width, int height) {
		super.setBounds(left, top, width, height);
		if ("autowithresize".equals(m_horizontalscrollmode)) {
			if (m_lastSetBoundsHeight == height) {
				if (m_lastSetBoundsHbarVisible == m_scrollPane.isHbarVisible()) {
					// okay: layouted again with same height and same hbar visibility
					m_setBoundsCounter = 0;
					return;
				}
			}
			m_lastSetBoundsHeight = height;
			m_lastSetBoundsHbarVisible = m_scrollPane.isHbarVisible();
			m_setBoundsCounter++;
			if (m_setBoundsCounter > 20) {
				if (m_scrollPane.isHbarVisible())
					return; // otherwise we bail out
			}
			if (m_setBoundsCounter > 30) {
				return; //totally bail out
			}
			notifyChangeOfControlSize();
		}
	}

	@Override
	public CCDimension calculatePreferredSize() {
		CCDimension dim = getMinimumSize();
		if (getPreferredSizeWidth() != Integer.MIN_VALUE) {
			dim.width = getPreferredSizeWidth();
		}
		if (getPreferredSizeHeight() != Integer.MIN_VALUE)
			dim.height = getPreferredSizeHeight();
		return dim;
	}

	@Override
	protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
		super.reactOnEvent(ccEvent, controlStack);
		// Key navigation is marked as processed so other controls on the event path do not scroll
		// a second time.
		if (ccEvent.getId() != EVENT_scrollUp && ccEvent.getId() != EVENT_scrollDown) {
			if (ccEvent.getId() == EVENT_keyPressed) {
				KeyCode keyCode = ccEvent.getKeyEvent().getCode(); //testing for UP/DOWN because these events are not necessarily coming via the scrollbar
				if (keyCode == KeyCode.UP || keyCode == KeyCode.DOWN || keyCode == KeyCode.PAGE_UP || keyCode == KeyCode.PAGE_DOWN) {
					if (ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_KEYNAVIGATION)) {
						return; //already processed 
					}
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_KEYNAVIGATION);
					// With a known focus row the scrollbar is moved to that absolute row index,
					// and its value listener then requests the scroll.
					if (m_lastValidfocusIndexInfoToBeApplied != null) {
						updateScrollbarWithEventProcessing(m_lastValidfocusIndexInfoToBeApplied.i_rowIndex);
					} else {
						int delta = 0;
						switch (keyCode) {
							case PAGE_UP:
								delta = -1 * m_grid.getActualNumberOfContentRows();
								break;
							case PAGE_DOWN:
								delta = m_grid.getActualNumberOfContentRows();
								break;
							case UP:
								delta = -1;
								break;
							case DOWN:
								delta = +1;
								break;
							default:
								break;
						}
						if (delta != 0) {
							int newSbValue = m_currentSbvalue + delta;
							// Clamped to the range 0 to maximum minus visible rows. Example:
							// maximum 100, 20 rows and value 75 with PAGE_DOWN gives 95, clamped
							// to 80.
							if (newSbValue > m_currentSbmaximum - m_grid.getActualNumberOfContentRows()) {
								newSbValue = m_currentSbmaximum - m_grid.getActualNumberOfContentRows();
							}
							if (newSbValue < 0) {
								newSbValue = 0;
							}
							if (newSbValue == m_currentSbvalue) {
								return; // nothing to scroll
							}

							requestVerticalScrolling(newSbValue, true);
						}
					}
				}
			}
		} else {
			// scroll events
			if (ccEvent.getScrollEvent().getDeltaY() < 0) {
				if (m_scrollBar.getValue() < m_scrollBar.getMax()) {
					// set value directly in the scrollbar -> will run the internal listener of the scrollbar
					m_scrollBar.setValue(m_scrollBar.getValue() + 1);
				}
			} else {
				if (m_scrollBar.getValue() > 0) {
					// set value directly in the scrollbar -> will run the internal listener of the scrollbar
					m_scrollBar.setValue(m_scrollBar.getValue() - 1);
				}
			}
		}
	}

	public void resetYShift() {
	}

	/**
	 * An equal value returns early, so no block flag is set needlessly.
	 */
	public void updateScrollbarWithoutEventProcessing(int value) {
		if (((int) m_scrollBar.getValue()) == value) {
			return;
		}
		m_scrollbarEventProcessingBlocked = true;
		m_scrollBar.setValue(value);
		m_scrollbarEventProcessingBlocked = false;
	}

	/**
	 * Unlike the variant above, the value listener runs and requests the scroll.
	 */
	public void updateScrollbarWithEventProcessing(int value) {
		if (((int) m_scrollBar.getValue()) == value) {
			return;
		}
		m_scrollBar.setValue(value);
	}

	/**
	 * Turns each scrollbar value change, including drags, into a scroll request for the rounded
	 * value.
	 */
	public class ScrollValueChangeListener implements ChangeListener<Number> {

		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			if (m_scrollbarEventProcessingBlocked) {
				return;
			}
			if (m_listener == null) {
				return;
			}
			int currentValue = Math.round(newValue.floatValue());
			requestVerticalScrolling(currentValue, true);
		}
	}

	public class ScrollbarMouseEventHandler implements EventHandler<MouseEvent> {

		@Override
		public void handle(MouseEvent event) {
			if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				// Press resets the drag flag; only a drag in between makes release
				// trigger the final scroll.
				m_scrollbarJustInMotion = false;
			} else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
				m_scrollbarJustInMotion = true;
			}
			// A click follows the release after a drag, but the flag is cleared by then, so a drag
			// is finished only once; -1 makes executeVerticalScrolling read the bar's current
			// value.
			if (event.getEventType() == MouseEvent.MOUSE_RELEASED || event.getEventType() == MouseEvent.MOUSE_CLICKED) {
				if (m_scrollbarJustInMotion) {
					executeVerticalScrolling(-1, true);
				}
				m_scrollbarJustInMotion = false;
			}

		}

	}

	/**
	 * After a key on the focused scrollbar, scrolls to whatever value the bar now holds; an
	 * unchanged value does nothing.
	 */
	public class ScrollbarKeyEventHandler implements EventHandler<KeyEvent> {

		@Override
		public void handle(KeyEvent event) {
			if (event.getEventType() == KeyEvent.KEY_TYPED || event.getEventType() == KeyEvent.KEY_RELEASED) {
				executeVerticalScrolling(-1, true);
			}
		}
	}

	/**
	 * Called once new row data is in place: restores the captured focus, keeps it as the last
	 * valid info and lifts the wait set by executeVerticalScrolling.
	 */
	public void passSbDataUpdated() {
		if (m_focusIndexInfoToBeApplied != null) {
			reapplyFocus(m_focusIndexInfoToBeApplied);
			if (m_focusIndexInfoToBeApplied != null) {
				m_lastValidfocusIndexInfoToBeApplied = m_focusIndexInfoToBeApplied;
			}
			m_focusIndexInfoToBeApplied = null;
		}
		resetWaitingForResponse();
	}

	public void resetWaitingForResponse() {
		m_waitingForResponse = false;
	}

	/**
	 * Unregisters the global focus listener added in the constructor.
	 */
	@Override
	public void destroy() {
		super.destroy();
		CCFocusSetter.removeListener(m_globalFocusListener);
		m_globalFocusListener = null;
	}

	/**
	 * The bar is hidden when at the top with all rows fitting, unless the vertical mode forces
	 * "always" or "hidden". Normally max is maximum minus visible and the thumb is visible/maximum
	 * of that range: maximum 100 and visible 20 give max 80 and thumb 16.
	 */
	private void recalculateScrollbar() {
		if (m_currentSbvalue < 0)
			return;
		if (m_currentSbmaximum < 0)
			return;
		if (m_currentSbvisibleamount <= 0)
			return;
		int sbvisibleamount = m_currentSbvisibleamount;
		if (m_clientSbvisibleamount >= 0)
			if (m_clientSbvisibleamount <= m_currentSbvisibleamount)
				sbvisibleamount = m_clientSbvisibleamount;
		boolean beforeVisibilityOfScrollbar = m_scrollBar.isVisible();
		if (sbvisibleamount > 0) {
			if (m_currentSbvalue == 0 && m_currentSbmaximum <= sbvisibleamount) {
				m_scrollBar.setVisible(false);
			} else {
				m_scrollBar.setVisible(true);
			}
		}
		if ("always".equals(m_verticalscrollmode))
			m_scrollBar.setVisible(true);
		else if ("hidden".equals(m_verticalscrollmode))
			m_scrollBar.setVisible(false);
		m_scrollBar.setMin(0);
		int max = m_currentSbmaximum - sbvisibleamount;
		// Handles an offset beyond the content: maximum 10, visible 20 and value 5 give local max
		// 25, bar max 5 and thumb 5 * 20 / 25 = 4.
		if (max < 0 && m_currentSbvalue > 0) {
			max = m_currentSbvalue + sbvisibleamount;
			m_scrollBar.setMax(m_currentSbvalue);
			m_scrollBar.setValue(m_currentSbvalue);
			double x = ((double) m_currentSbvalue) * (((double) sbvisibleamount) / (double) max);
			m_scrollBar.setVisibleAmount(x);
			m_scrollBar.setBlockIncrement(x);
		} else {
			m_scrollBar.setMax(max);
			m_scrollBar.setValue(m_currentSbvalue);
			double x = ((double) sbvisibleamount) / (double) m_currentSbmaximum * (m_currentSbmaximum - sbvisibleamount);
			m_scrollBar.setVisibleAmount(x);
			m_scrollBar.setBlockIncrement(x);
		}
		m_scrollBar.setUnitIncrement(1);

		// A change of visibility changes the pane's width, so a new layout is requested.
		if (beforeVisibilityOfScrollbar != m_scrollBar.isVisible()) {
			notifyChangeOfControlSize();
		}
	}

	/**
	 * Without a configured delay or outside a drag the scroll runs at once. During a drag the grid
	 * is only shifted visually, and a runner scheduled after the delay performs the scroll only if
	 * the thumb still sits at the same index, so a fast drag triggers one scroll at its end
	 * instead of one per step.
	 */
	public void requestVerticalScrolling(int index, boolean withAnimation) {

		CLog.L.log(CLog.LL_INF, "Request vertical scrolling to index: " + index);

		int delay = LocalClientConfiguration.s_gridscrolldelay;
		if (delay == 0 || m_scrollbarJustInMotion == false) {
			executeVerticalScrolling(index, withAnimation);
			return;
		}

		m_grid.shiftGridVerticallyTo(index);

		long now = System.currentTimeMillis();
		long nowPlusLatency = now + delay;
		class ShowVerticalScrollRunner implements Runnable {
			int i_index;

			public ShowVerticalScrollRunner(int index) {
				i_index = index;
			}

			@Override
			public void run() {
				int currentIndex = (int) Math.round(m_scrollBar.getValue());
				if (currentIndex == i_index) {
					CCFxUtil.invokeLater(new Runnable() {

						@Override
						public void run() {
							executeVerticalScrolling(index, withAnimation);
						}

					});
				}
			}

		}
		ClientMessageGenerator.getInstance().invokeRunnableAt(new ShowVerticalScrollRunner(index), new Date(nowPlusLatency));
	}

	/**
	 * Set by executeVerticalScrolling and cleared by passSbDataUpdated or resetWaitingForResponse;
	 * requests arriving meanwhile are dropped, not queued.
	 */
	boolean m_waitingForResponse = false;

	private void executeVerticalScrolling(int newValue, boolean withAnimation) {
		if (m_scrollbarEventProcessingBlocked)
			return;
		if (m_listener == null)
			return;
		if (m_waitingForResponse)
			return; // still waiting for the response to the last scrolling
		// A negative value means take the scrollbar's current position.
		if (newValue < 0) {
			newValue = (int) Math.round(m_scrollBar.getValue());
		}
		if (newValue != m_currentSbvalue) {
			// Focus is captured before the listener is told, while the rows still show the old
			// offset the index formula depends on.
			FocusIndexInfo fii = findCurrentFocusInfo();
			if (fii == null) { // whenever we leave the grid => re-apply the LAST incoming focus index info
				fii = m_lastValidfocusIndexInfoToBeApplied;
			}
			m_grid.setFocusTraversable(true);
			CCFocusSetter.requestFocus(m_grid, this);
			m_waitingForResponse = true;
			int delta = newValue - m_currentSbvalue;
			m_listener.reactOnScrollDelta(delta);
			// The offset is updated at once so the next delta is computed against the new
			// position, even before the data arrives.
			m_currentSbvalue = m_currentSbvalue + delta;
			m_grid.removeRolloverFromGridRows(); //remove rollover information from the grid rows
			if (withAnimation)
				m_grid.animateGridContent(); // re-animate the grid
			m_focusIndexInfoToBeApplied = fii;
		}
	}

	/**
	 * Maps the absolute row to a child index as header rows + row - sbvalue: 1 header, row 42 and
	 * sbvalue 30 give child 13. Rows outside the visible window are skipped, and exceptions are
	 * swallowed. The visibility block is lifted in finally via invokeMuchLater, so early returns
	 * unblock it as well.
	 */
	private void reapplyFocus(FocusIndexInfo fii) {
		try {
			CCFxUtil.blockEnsureComponentVisibility();
			int rowIndex = m_grid.getNumberOfHeaderRows() + fii.i_rowIndex - m_grid.getSbvalue();
			if (rowIndex < m_grid.getNumberOfHeaderRows())
				return; //row was scrolled out
			if (rowIndex >= m_grid.getNumberOfHeaderRows() + getActualSbVisibleAmount())
				return;
			CC_FlexGridRow row = (CC_FlexGridRow) m_grid.getCCChildren().get(rowIndex);
			CC_Control f = row.getCCChildren().get(fii.i_cellIndex);
			CCFocusSetter.requestFocus(f, this);
		} catch (Throwable t) {
		} finally {
			CCFxUtil.invokeMuchLater(new Runnable() {

				@Override
				public void run() {
					CCFxUtil.unblockEnsureComponentVisibility();
				}

			});
		}
	}

	/**
	 * Inverse of reapplyFocus: in the parent list, the entry just before the grid is taken as the
	 * row and the one before that as the cell, giving row offset + sbvalue - header rows. Any
	 * exception, such as a missing scene or focus owner, is logged and yields null.
	 */
	private FocusIndexInfo findCurrentFocusInfo() {
		try {
			Node n = getScene().getFocusOwner();
			CLog.L.log(CLog.LL_INF, "Node that currently holds the focus: " + n.getClass().getSimpleName());
			List<Node> parentNodes = CCFxUtil.findParentNodes(n);
			int gridIndex = parentNodes.indexOf(m_grid);
			if (gridIndex < 0) {
				return null;
			}
			Node n2 = parentNodes.get(gridIndex - 1);
			CC_FlexGridRow row = (CC_FlexGridRow) n2;
			int rowIndex = m_grid.getCCChildren().indexOf(row) - m_grid.getNumberOfHeaderRows() + m_grid.getSbvalue();
			n2 = parentNodes.get(gridIndex - 2);
			int cellIndex = row.getCCChildren().indexOf(n2);
			return new FocusIndexInfo(rowIndex, cellIndex);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, t.toString());
		}
		return null;
	}

	/**
	 * Row index counted from the first content row including the scroll offset, plus the cell's
	 * index within that row.
	 */
	class FocusIndexInfo {
		int i_rowIndex;
		int i_cellIndex;

		public FocusIndexInfo(int rowIndex, int cellIndex) {
			i_rowIndex = rowIndex;
			i_cellIndex = cellIndex;
		}

	}

	/**
	 * Turns wheel events into row-offset changes of m_mouseWheelSteps, clamped like key
	 * navigation. The bar is updated with its listener blocked and scrolling is requested once
	 * directly, without animation.
	 */
	class MyCC_ScrollPane extends CC_ScrollPane {

		public MyCC_ScrollPane(IImageLoader imageLoader) {
			super(imageLoader);
		}

		@Override
		protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
			super.reactOnEvent(ccEvent, controlStack);
			switch (ccEvent.getId()) {
				case EVENT_wheelUp:
				case EVENT_wheelDown:
					if (!m_scrollingEnabled)
						return; //if scrolling is blocked we bail out here
					if (ccEvent.checkIfAlreadyProcessed(ALREADYPROCESSED_SCROLL)) {
						return; //already processed 
					}
					ccEvent.markAsAlreadyProcessed(ALREADYPROCESSED_SCROLL);
					int newSbValue = m_currentSbvalue;
					if (ccEvent.getId() == EVENT_wheelDown)
						newSbValue += m_mouseWheelSteps;
					else
						newSbValue -= m_mouseWheelSteps;
					if (newSbValue > (m_currentSbmaximum - m_grid.getActualNumberOfContentRows())) {
						newSbValue = m_currentSbmaximum - m_grid.getActualNumberOfContentRows();
					}
					if (newSbValue < 0)
						newSbValue = 0;
					if (newSbValue != m_currentSbvalue) {
						updateScrollbarWithoutEventProcessing(newSbValue);
						requestVerticalScrolling(newSbValue, false);
					}
					break;
				default:

			}
		}
	}

	/**
	 * Any focus request anywhere drops the last valid focus info, so key navigation then falls
	 * back to plain delta scrolling.
	 */
	class MyGlobalFocusListener implements CCFocusSetter.IListener {

		@Override
		public void reactOnFocusRequest(Node c) {
			m_lastValidfocusIndexInfoToBeApplied = null;
		}

	}

}
