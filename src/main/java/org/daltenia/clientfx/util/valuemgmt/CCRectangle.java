/*
 * Holds a rectangle in pixels as left, top, width and height. FXValueManager decodes and encodes
 * it as "left;top;width;height", and CCRectangleWP.calculateBounds creates it.
 */
package org.daltenia.clientfx.util.valuemgmt;

/**
 * Rectangle in pixels.
 */
public class CCRectangle {

	int m_left;
	int m_top;
	int m_width;
	int m_height;

	public CCRectangle(int left, int top, int width, int height) {
		m_left = left;
		m_top = top;
		m_width = width;
		m_height = height;
	}

	/**
	 * Copy constructor
	 */
	public CCRectangle(CCRectangle copy) {
		this(copy.m_left, copy.m_top, copy.m_width, copy.m_height);
	}

	public int getLeft() {
		return m_left;
	}

	public int getTop() {
		return m_top;
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	/**
	 * True if this rectangle lies completely inside the other one.
	 */
	public boolean isInside(CCRectangle other) {
		// The right and bottom edges are left+width and top+height, and equal edges count as
		// inside. Example: 10;10;50;50 lies inside 0;0;60;60 because 60 <= 60.
		return m_left >= other.m_left && m_top >= other.m_top && m_left + m_width <= other.m_left + other.m_width
				&& m_top + m_height <= other.m_top + other.m_height;
	}

}
