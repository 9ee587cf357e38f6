package org.daltenia.client.util.valuemgmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Serves for evaluation of size categories, passed as complex value of category names and pixel sizes.
 */
public class SizeCategories {
	
	/* **********************************************************************
	 * Categories (size)
	 * ********************************************************************** */
	
	List<SizeCategory> m_categories = new ArrayList<SizeCategory>();
	SizeCategory m_topCategory = null;
	
	public SizeCategories () {
		
	}

	/**
	 * Entries whose pixel value does not decode to an int, or decodes to -1, are skipped.
	 */
	public SizeCategories (String p_complexValue) {
		m_categories.clear();
		m_topCategory = null;
		if (p_complexValue != null) {
			Map<String,String> responsiveCat = ValueManager.decodeComplexValue(p_complexValue);
			for (String category : responsiveCat.keySet()) {
				String pixel = responsiveCat.get(category);
				int pixelInt = ValueManager.decodeInt(pixel, -1);
				if (pixelInt == -1)
					continue;
				SizeCategory sizeCategory = new SizeCategory(category, pixelInt);
				m_categories.add(sizeCategory);
				// The largest category becomes the top. Because the comparison is strict, an equal
				// size keeps the earlier entry.
				if (m_topCategory == null || m_topCategory.getPixels() < sizeCategory.getPixels())
					m_topCategory = sizeCategory;
			}
		}
	}
	
	/* **********************************************************************
	 * Getting category
	 * ********************************************************************** */
	
	/**
	 * returns the specific category for the pixels. Therefore all categories larger then pixels are taken and the smallest
	 * result is returned; if there is none, the largest category is returned
	 * @param p_pixels -- screen size width
	 * @return category of choice
	 */
	public String getCategory (int p_pixels) {
		// Chooses the smallest category strictly wider than p_pixels, or the largest if none is
		// wider. For example, with 600, 1000 and 1400, a width of 800 gives 1000, and widths of
		// 1000 or 1500 give 1400. Returns null only when there are no categories.
		SizeCategory result = m_topCategory;
		for (SizeCategory sc : m_categories) {
			if (sc.getPixels() > p_pixels) {
				if (result == null || sc.getPixels() < result.getPixels()) {
					result = sc;
				}
			}
		}
		if (result != null)
			return result.getName();
		return null;
	}
	
}
