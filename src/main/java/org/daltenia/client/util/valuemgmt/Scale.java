package org.daltenia.client.util.valuemgmt;

/**
 * Conversion between the logical sizes the server sends and screen pixels. The FX client scales
 * the whole node tree through CCScalePane, so inside that tree one logical unit is one pixel.
 */
public class Scale {

	/**
	 * Thickness of a scroll bar in pixels, as the grid's bars have it by default (style value
	 * gridScrollBarWidth).
	 */
	static int s_scrollbarSize = 13;

	/**
	 * logical size to pixels
	 */
	public static int calculateScaledSize(int logical) {
		// Identity because CCScalePane scales the whole tree: 100 logical units give 100 pixels.
		return logical;
	}

	/**
	 * logical size to pixels, keeping the sign of negative values (e.g. popup offsets)
	 */
	public static int calculateScaledSizeAllowingNegativeValues(int logical) {
		// A negative value is scaled as its absolute value and negated, e.g. -20 gives
		// -calculateScaledSize(20).
		if (logical < 0)
			return -1 * calculateScaledSize(-1 * logical);
		return calculateScaledSize(logical);
	}

	/**
	 * pixels to logical size
	 */
	public static int calculateSize(int pixels) {
		return pixels;
	}

	public static int getScrollbarScaledSize() {
		// 13 pixels, as the scaling is the identity.
		return calculateScaledSize(s_scrollbarSize);
	}

}
