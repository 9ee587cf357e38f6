package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Planning board: an axis from 0 to schedulemax, drawn as a number of blocks (e.g. the hours of a
 * day), horizontal or vertical. Its items are sizeable bars placed by their schedule left and
 * width; the items are direct children, because they ask their parent for the pixel factor.
 */
public class CC_Schedule extends CC_Pane {

	boolean m_horizontal = true;

	/**
	 * This is the padding in pixels on every side; it is kept outside the axis and the items.
	 */
	int m_schedulePadding = 2;

	long m_schedulemax = 100;

	/**
	 * With 0 no block lines are drawn.
	 */
	int m_numberOfBlocks = 0;

	/**
	 * Schedule units per pixel, as of the last layout.
	 */
	double m_currentPixelScheduleMaxFactor = 1;

	/**
	 * Holds the block lines; it is added before any item, so the lines stay behind the items.
	 */
	Pane m_blockPane = new Pane();

	public CC_Schedule(IImageLoader imageLoader) {
		super(imageLoader);
		m_blockPane.setMouseTransparent(true);
		getChildren().add(m_blockPane);
	}

	/**
	 * Any value other than "vertical" gives a horizontal schedule.
	 */
	public void setOrientation(String orientation) {
		m_horizontal = !"vertical".equals(orientation);
		// Every CC child must be a CC_ScheduleItem, as creteScheduleItem adds them; any other
		// child throws a ClassCastException here.
		for (CC_Control child : getCCChildren()) {
			((CC_ScheduleItem) child).setHorizontalOrientation(m_horizontal);
		}
		notifyChangeOfControlSize();
	}

	public void setSchedulePadding(int schedulePadding) {
		m_schedulePadding = schedulePadding;
		notifyChangeOfControlSize();
	}

	public void setSchedulemax(long schedulemax) {
		m_schedulemax = schedulemax;
		notifyChangeOfControlSize();
	}

	/**
	 * One line is drawn at each block border, the outer borders included.
	 */
	public void setNumberOfBlocks(int numberOfBlocks) {
		m_numberOfBlocks = numberOfBlocks;
		m_blockPane.getChildren().clear();
		// This draws numberOfBlocks + 1 lines, e.g. 25 lines for 24 hours; zero or a negative
		// count draws none.
		for (int i = 0; i <= numberOfBlocks && numberOfBlocks > 0; i++) {
			Line line = new Line();
			line.getStyleClass().add("cc_schedule_block");
			m_blockPane.getChildren().add(line);
		}
		notifyChangeOfControlSize();
	}

	public CC_ScheduleItem creteScheduleItem() {
		CC_ScheduleItem item = new CC_ScheduleItem(getImageLoader());
		// The item gets the orientation before it is added, so its first size is already measured
		// the right way.
		item.setHorizontalOrientation(m_horizontal);
		addCCControl(item);
		return item;
	}

	public void removeScheduleItem(CC_ScheduleItem item) {
		removeCCControl(item);
	}

	public double getCurrentPixelScheduleMaxFactor() {
		return m_currentPixelScheduleMaxFactor;
	}

	/**
	 * Across the axis an item needs its minimum size plus the padding on both sides; along the
	 * axis the schedule takes any size.
	 */
	@Override
	protected CCDimension calculateMinimumSize() {
		// With no items this stays 0, and the schedule needs only the padding.
		int itemSize = 0;
		for (CC_Control child : getCCChildren()) {
			CCDimension dim = child.getMinimumSize();
			itemSize = Math.max(itemSize, m_horizontal ? dim.height : dim.width);
		}
		int size = itemSize + 2 * m_schedulePadding;
		if (m_horizontal) {
			return new CCDimension(2 * m_schedulePadding, size);
		}
		return new CCDimension(size, 2 * m_schedulePadding);
	}

	/**
	 * The axis runs inside the padding. Example: width 604, padding 2 and schedulemax 1440 give
	 * 2.4 units per pixel, so an item with left 600 and width 120 covers pixels 252 to 302.
	 */
	@Override
	protected void layoutCCChildren(int width, int height) {
		super.layoutCCChildren(width, height);
		int axisSize = (m_horizontal ? width : height) - 2 * m_schedulePadding;
		// The value is clamped to 1, so a schedule smaller than its padding neither divides by
		// zero nor gets a negative factor.
		if (axisSize < 1) {
			axisSize = 1;
		}
		m_currentPixelScheduleMaxFactor = ((double) m_schedulemax) / axisSize;

		for (int i = 0; i < m_blockPane.getChildren().size(); i++) {
			Line line = (Line) m_blockPane.getChildren().get(i);
			double pos = m_schedulePadding + ((double) axisSize) * i / m_numberOfBlocks;
			if (m_horizontal) {
				line.setStartX(pos);
				line.setEndX(pos);
				line.setStartY(0);
				line.setEndY(height);
			} else {
				line.setStartX(0);
				line.setEndX(width);
				line.setStartY(pos);
				line.setEndY(pos);
			}
		}

		for (CC_Control child : getCCChildren()) {
			CC_ScheduleItem item = (CC_ScheduleItem) child;
			// Start and size are rounded separately, so items that touch in schedule units may
			// overlap or leave a gap of one pixel.
			int start = m_schedulePadding + (int) Math.round(item.getScheduleleft() / m_currentPixelScheduleMaxFactor);
			int size = (int) Math.round(item.getSchedulewidth() / m_currentPixelScheduleMaxFactor);
			if (m_horizontal) {
				item.setBounds(start, m_schedulePadding, size, height - 2 * m_schedulePadding);
			} else {
				item.setBounds(m_schedulePadding, start, width - 2 * m_schedulePadding, size);
			}
		}
	}
}
