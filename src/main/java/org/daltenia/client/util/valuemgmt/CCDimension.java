/*
 * Holds a mutable width and height as public ints, which start at zero unless set or copied.
 */
package org.daltenia.client.util.valuemgmt;

/**
 * Simple width/height pair.
 */
public class CCDimension {

	public int width;
	public int height;

	/**
	 * Default constructor
	 */
	public CCDimension() {
	}

	/**
	 * Copy constructor
	 */
	public CCDimension(CCDimension dim) {
		width = dim.width;
		height = dim.height;
	}


	/**
	 * x becomes the width and y becomes the height.
	 */
	public CCDimension(int x, int y) {
		this.width = x;
		this.height = y;
	}



}
