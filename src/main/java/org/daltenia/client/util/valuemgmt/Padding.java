/*
 * Holds four independent pixel values behind plain getters and setters; nothing checks their
 * range, so negative values pass through unchanged.
 */
package org.daltenia.client.util.valuemgmt;

/**
 * Padding of the four sides in pixels, see ValueManager.decodePadding.
 */
public class Padding {

	int m_top;
	int m_left;
	int m_bottom;
	int m_right;

	/**
	 * A new instance has all four sides at 0, as int fields default to zero.
	 */
	public Padding() {
	}

	public int getTop() {
		return m_top;
	}

	public void setTop(int top) {
		m_top = top;
	}

	public int getLeft() {
		return m_left;
	}

	public void setLeft(int left) {
		m_left = left;
	}

	public int getBottom() {
		return m_bottom;
	}

	public void setBottom(int bottom) {
		m_bottom = bottom;
	}

	public int getRight() {
		return m_right;
	}

	public void setRight(int right) {
		m_right = right;
	}

}
