package org.daltenia.clientfx.util.valuemgmt;

/**
 * Border of a control: a colour and the widths of the four sides in pixels, see
 * FXValueManager.decodeBorder.
 */
public class CCBorder {

	String m_color;
	int m_top;
	int m_right;
	int m_bottom;
	int m_left;

	CCBorder(String color, int top, int right, int bottom, int left) {
		m_color = color;
		m_top = top;
		m_right = right;
		m_bottom = bottom;
		m_left = left;
	}

	/**
	 * Example: "-fx-border-color: #808080; -fx-border-width: 1 1 2 1". Without a colour only the
	 * widths are given.
	 */
	public String exportToStyleString() {
		// Widths are written in CSS order top, right, bottom, left, the order the constructor
		// takes them.
		String result = "-fx-border-width: " + m_top + " " + m_right + " " + m_bottom + " " + m_left;
		if (m_color != null)
			result = "-fx-border-color: " + m_color + "; " + result;
		return result;
	}

}
