package org.daltenia.clientfx.util.valuemgmt;

/**
 * Position and size of a rectangle, e.g. of a screen or a window.
 */
public class RectangleData {

	/**
	 * The fields are public and mutable; the getters read them directly.
	 */
	public int x;
	public int y;
	public int width;
	public int height;

	public RectangleData(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
