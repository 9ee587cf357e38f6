/*
 * Shows a label as a resizable bar in a schedule and keeps its left position and width in schedule
 * units instead of pixels. Pixel sizes from edge dragging are converted with the parent
 * CC_Schedule's factor, and the item listener receives the new values once a drag finishes.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.controls.IImageLoader;

/**
 * The item in a schedule control.
 */
public class CC_ScheduleItem extends CC_SizeablePane {

	CC_Label m_content;

	/**
	 * Listener informing the parent about the position of the content.
	 */
	public interface IListener {

		public void reactOnNewSchedulePosition(long scheduleleft, long schedulewidth);
	}

	IListener m_listener;

	
	public CC_ScheduleItem(IImageLoader imageLoader) {
		super(new CC_Label(imageLoader), imageLoader);
		init();
	}

	private void init() {
		// The cast holds because the constructor passes a CC_Label as content. The anonymous
		// listener below is a CC_SizeablePane.IListener, so it goes to the pane's own setter, not
		// to setListener in this class.
		m_content = (CC_Label) getContent();
		// distribute sizing from the sizeable pane to the outside (towards the parent)
		setListener(new CC_SizeablePane.IListener() {

			// The parent must be a CC_Schedule or the cast throws; e.g. a size of 50 px at factor
			// 2.0 gives a width of 100.
			@Override
			public void reactOnSizing(boolean rightOrBottomSizerWasUsed, int size) {
				double calcFactor = ((CC_Schedule) getParent()).getCurrentPixelScheduleMaxFactor();
				long formerScheduleleft = m_scheduleleft;
				long formerSchedulewidth = m_schedulewidth;
				m_schedulewidth = Math.round((double) size * calcFactor);
				// A left-edge drag keeps the right end fixed: left 1000 with width 80 growing to
				// 100 gives left 980, so the end stays at 1080.
				if (rightOrBottomSizerWasUsed == false) {
					m_scheduleleft = m_scheduleleft - (m_schedulewidth - formerSchedulewidth);
				}
				notifyChangeOfControlSize();
			}

			// Only the finished drag is reported to the item listener; intermediate steps only
			// update the size.
			@Override
			public void reactOnFinishedWithSizing(boolean rightOrBottomSizerWasUsed, int size) {
				reactOnSizing(rightOrBottomSizerWasUsed, size);
				if (m_listener != null) {
					m_listener.reactOnNewSchedulePosition(m_scheduleleft, m_schedulewidth);
				}
			}
		});
		m_alwaysKeepMinimumContentSize = false;
	}

	public void setListener(IListener listener) {
		this.m_listener = listener;
	}

	public void setText(String text) {
		this.m_content.setText(text);
	}

	long m_scheduleleft;
	long m_schedulewidth;

	public void setScheduleLeftWidth(long scheduleleft, long schedulewidth) {
		// Unchanged values skip the size notification.
		if (scheduleleft == this.m_scheduleleft && schedulewidth == this.m_schedulewidth) {
			return;
		}
		this.m_scheduleleft = scheduleleft;
		this.m_schedulewidth = schedulewidth;
		notifyChangeOfControlSize();
	}

	boolean m_noCollissions = true;

	public boolean getNoCollissions() {
		return m_noCollissions;
	}

	public void setNoCollissions(boolean noCollissions) {
		this.m_noCollissions = noCollissions;
	}

	/**
	 * Position in "schedule range" (numeric).
	 */
	public long getScheduleleft() {
		return this.m_scheduleleft;
	}

	/**
	 * Width in "schedule range" (numeric).
	 */
	public long getSchedulewidth() {
		return this.m_schedulewidth;
	}

	/**
	 * The label.
	 */
	public CC_Label getLabel() {
		return this.m_content;
	}
}
