package org.daltenia.clientfx.util.valuemgmt;

import javafx.scene.layout.Region;

/**
 * Rectangle "with percentages": each of left, top, width and height is either pixels or a
 * percentage of the parent's width or height, optionally with a minimum in pixels (e.g. "50%;100").
 */
public class CCRectangleWP {

	/**
	 * Indexes into the three parallel arrays below.
	 */
	static final int LEFT = 0;
	static final int TOP = 1;
	static final int WIDTH = 2;
	static final int HEIGHT = 3;

	/**
	 * pixels, or the percentage if the matching m_percentage entry is set
	 */
	double[] m_raw = new double[4];
	boolean[] m_percentage = new boolean[4];
	/**
	 * minimum in pixels of a percentage value, -1 if there is none
	 */
	int[] m_min = new int[] { -1, -1, -1, -1 };

	/**
	 * All four values start as pixels without a minimum.
	 */
	public CCRectangleWP(int left, int top, int width, int height) {
		m_raw[LEFT] = left;
		m_raw[TOP] = top;
		m_raw[WIDTH] = width;
		m_raw[HEIGHT] = height;
	}

	public CCRectangleWP(CCRectangle r) {
		this(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
	}

	public void setRawLeft(double value) {
		m_raw[LEFT] = value;
	}

	public void setRawTop(double value) {
		m_raw[TOP] = value;
	}

	public void setRawWidth(double value) {
		m_raw[WIDTH] = value;
	}

	public void setRawHeight(double value) {
		m_raw[HEIGHT] = value;
	}

	public void setPercentageLeft(boolean value) {
		m_percentage[LEFT] = value;
	}

	public void setPercentageTop(boolean value) {
		m_percentage[TOP] = value;
	}

	public void setPercentageWidth(boolean value) {
		m_percentage[WIDTH] = value;
	}

	public void setPercentageHeight(boolean value) {
		m_percentage[HEIGHT] = value;
	}

	public int calculateLeft(double parentWidth) {
		return calculate(LEFT, parentWidth);
	}

	public int calculateTop(double parentHeight) {
		return calculate(TOP, parentHeight);
	}

	public int calculateWidth(double parentWidth) {
		return calculate(WIDTH, parentWidth);
	}

	public int calculateHeight(double parentHeight) {
		return calculate(HEIGHT, parentHeight);
	}

	/**
	 * The pixel value, or for a percentage its minimum (negative if there is none).
	 */
	public int getMinLeft() {
		return getMin(LEFT);
	}

	public int getMinTop() {
		return getMin(TOP);
	}

	public int getMinWidth() {
		return getMin(WIDTH);
	}

	public int getMinHeight() {
		return getMin(HEIGHT);
	}

	/**
	 * The rectangle in pixels within the given parent.
	 */
	public CCRectangle calculateBounds(Region parent) {
		// A parent that has not been laid out yet has width and height 0, so percentages then give
		// 0 or their minimum.
		return new CCRectangle(calculateLeft(parent.getWidth()), calculateTop(parent.getHeight()), calculateWidth(parent.getWidth()),
				calculateHeight(parent.getHeight()));
	}

	/**
	 * Pixel values are truncated to int. Percentages are rounded, e.g. 33.3% of 200 gives 67, then
	 * raised to the minimum; a minimum of -1 never raises a result.
	 */
	private int calculate(int index, double reference) {
		if (!m_percentage[index])
			return (int) m_raw[index];
		// Example: 50% of 300 with a minimum of 200 gives 200.
		return Math.max(m_min[index], (int) Math.round(m_raw[index] * reference / 100));
	}

	/**
	 * A pixel value does not scale with the parent, so it is its own minimum.
	 */
	private int getMin(int index) {
		if (!m_percentage[index])
			return (int) m_raw[index];
		return m_min[index];
	}

}
