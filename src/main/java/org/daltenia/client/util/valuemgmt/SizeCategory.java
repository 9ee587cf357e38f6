package org.daltenia.client.util.valuemgmt;

/**
 * One named size category with its width in pixels, see SizeCategories.
 */
public class SizeCategory {

	String m_name;
	int m_pixels;

	/**
	 * Fixed once created; pixels is the width of the category.
	 */
	public SizeCategory(String name, int pixels) {
		m_name = name;
		m_pixels = pixels;
	}

	public String getName() {
		return m_name;
	}

	public int getPixels() {
		return m_pixels;
	}

}
