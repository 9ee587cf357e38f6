package org.daltenia.clientfx.util.valuemgmt;

import java.util.Map;
import java.util.Objects;

import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.ICCConstants;

/**
 * JavaFX counterpart of ValueManager: decodes and encodes colours, alignments, borders, hot keys
 * and rectangles.
 */
public class FXValueManager {

	//-------------------------------------------------------------------------------
	// hot keys
	//-------------------------------------------------------------------------------

	/**
	 * Hot key with a JavaFX key code, see ValueManager.HotKeyInfo for the AWT variant. Equal
	 * values are equal objects, so hot keys can be kept in sets.
	 */
	public static class CCHotKeyInfo {
		public KeyCode m_keyCode;
		public boolean m_isAltDown;
		public boolean m_isShiftDown;
		public boolean m_isControlDown;

		public CCHotKeyInfo(KeyCode keyCode) {
			m_keyCode = keyCode;
		}

		public CCHotKeyInfo(KeyCode keyCode, boolean isAltDown, boolean isShiftDown, boolean isControlDown) {
			m_keyCode = keyCode;
			m_isAltDown = isAltDown;
			m_isShiftDown = isShiftDown;
			m_isControlDown = isControlDown;
		}

		/**
		 * equals and hashCode use the same four fields. Changing one without the other breaks
		 * lookups in sets and maps.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CCHotKeyInfo))
				return false;
			CCHotKeyInfo other = (CCHotKeyInfo) o;
			return m_keyCode == other.m_keyCode && m_isAltDown == other.m_isAltDown && m_isShiftDown == other.m_isShiftDown
					&& m_isControlDown == other.m_isControlDown;
		}

		@Override
		public int hashCode() {
			return Objects.hash(m_keyCode, m_isAltDown, m_isShiftDown, m_isControlDown);
		}
	}

	/**
	 * Same syntax as ValueManager.decodeHotKey, e.g. "ctrl-shift-65" or "alt-e". The AWT key code
	 * is mapped to the JavaFX key code with the same code; an unknown code leaves the key code
	 * null, so the hot key never matches.
	 */
	public static CCHotKeyInfo decodeHotKey(String value) {
		ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(value);
		// A value ValueManager cannot decode gives no hot key. An unknown key code still gives
		// one, with a null key code.
		if (hki == null)
			return null;
		KeyCode keyCode = null;
		// Linear search; the first constant with a matching code wins.
		for (KeyCode kc : KeyCode.values()) {
			if (kc.getCode() == hki.m_keyCode) {
				keyCode = kc;
				break;
			}
		}
		return new CCHotKeyInfo(keyCode, hki.m_isAltDown, hki.m_isShiftDown, hki.m_isControlDown);
	}

	/**
	 * Mouse button as numbered by the server: 1 = left, 2 = middle, 3 = right, 0 = none/other.
	 */
	public static int getMouseButtonIntFromMouseEvent(MouseEvent me) {
		// Any other button, NONE included, gives 0.
		switch (me.getButton()) {
			case PRIMARY:
				return 1;
			case MIDDLE:
				return 2;
			case SECONDARY:
				return 3;
			default:
				return 0;
		}
	}

	//-------------------------------------------------------------------------------
	// alignment
	//-------------------------------------------------------------------------------

	/**
	 * "left", "left!", "leading" give LEFT, "center" CENTER, "right", "right!", "trailing" RIGHT;
	 * null and other values give nullValue.
	 */
	public static ICCConstants.ALIGN decodeAlign(String value, ICCConstants.ALIGN nullValue) {
		// The "!" variants decode like the plain ones. "leading" and "trailing" are fixed to left
		// and right; the layout direction is not taken into account.
		if ("left".equals(value) || "left!".equals(value) || "leading".equals(value))
			return ICCConstants.ALIGN.LEFT;
		if ("center".equals(value))
			return ICCConstants.ALIGN.CENTER;
		if ("right".equals(value) || "right!".equals(value) || "trailing".equals(value))
			return ICCConstants.ALIGN.RIGHT;
		return nullValue;
	}

	/**
	 * "top", "center" (or "middle"), "bottom"; null and other values give nullValue.
	 */
	public static ICCConstants.VALIGN decodeValign(String value, ICCConstants.VALIGN nullValue) {
		if ("top".equals(value))
			return ICCConstants.VALIGN.TOP;
		if ("center".equals(value) || "middle".equals(value))
			return ICCConstants.VALIGN.MIDDLE;
		if ("bottom".equals(value))
			return ICCConstants.VALIGN.BOTTOM;
		return nullValue;
	}

	/**
	 * Example: RIGHT and TOP give "-fx-alignment: top-right". If both are null there is no style
	 * (null); if one is null, left or middle is taken for it.
	 */
	public static String decodeAlignIntoStyle(ICCConstants.ALIGN align, ICCConstants.VALIGN valign) {
		if (align == null && valign == null)
			return null;
		// Names as in the JavaFX "-fx-alignment" values: top, center, bottom for vertical and
		// left, center, right for horizontal.
		String vertical = "center";
		if (valign == ICCConstants.VALIGN.TOP)
			vertical = "top";
		else if (valign == ICCConstants.VALIGN.BOTTOM)
			vertical = "bottom";
		String horizontal = "left";
		if (align == ICCConstants.ALIGN.CENTER)
			horizontal = "center";
		else if (align == ICCConstants.ALIGN.RIGHT)
			horizontal = "right";
		// Both centred would give "center-center", which is not an alignment value; JavaFX uses
		// plain "center".
		if (vertical.equals(horizontal))
			return "-fx-alignment: center";
		return "-fx-alignment: " + vertical + "-" + horizontal;
	}

	//-------------------------------------------------------------------------------
	// colours
	//-------------------------------------------------------------------------------

	/**
	 * "#RRGGBB" or "#RRGGBBAA" (alpha last, e.g. "#00000010"); null and undecodable values give
	 * null.
	 */
	public static Color decodeColor(String value) {
		if (value == null)
			return null;
		try {
			// Color.web also accepts named colours and other CSS colour forms, so more than the
			// two documented forms decode. trim allows surrounding blanks.
			return Color.web(value.trim());
		} catch (IllegalArgumentException e) {
			// An invalid string does not propagate; callers get null, as for a missing value.
			return null;
		}
	}

	/**
	 * If value gives no colour, defaultColor is decoded instead.
	 */
	public static Color decodeColor(String value, String defaultColor) {
		// If defaultColor is null or undecodable too, the result is null.
		Color result = decodeColor(value);
		if (result == null)
			result = decodeColor(defaultColor);
		return result;
	}

	/**
	 * Inverse of decodeColor: "#RRGGBB" for opaque colours, otherwise "#RRGGBBAA"; null gives null.
	 */
	public static String encodeColor(Color c) {
		if (c == null)
			return null;
		// Channels are doubles from 0 to 1, scaled to 0..255 and rounded: 0.5 gives 128, written
		// "80".
		String result = String.format("#%02X%02X%02X", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
				Math.round(c.getBlue() * 255));
		// Alpha is appended only below full opacity, so opaque colours always give six digits.
		// Example: opacity 0.5 appends "80".
		if (c.getOpacity() < 1)
			result = result + String.format("%02X", Math.round(c.getOpacity() * 255));
		return result;
	}

	/**
	 * Black ("#000000") on light or mostly transparent backgrounds, white ("#FFFFFF") on dark ones.
	 */
	public static String findTextColorForBackgroundColor(String bgColor) {
		Color c = decodeColor(bgColor);
		// Below 50% opacity the colour is ignored and black is used, as for an undecodable colour.
		if (c == null || c.getOpacity() < 0.5)
			return "#000000";
		// Weighted brightness, each channel 0..1. Example: pure blue gives 0.114, so white text;
		// pure green gives 0.587, so black text.
		double brightness = 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
		if (brightness < 0.5)
			return "#FFFFFF";
		return "#000000";
	}

	//-------------------------------------------------------------------------------
	// border
	//-------------------------------------------------------------------------------

	/**
	 * Complex value "color:#808080;top:1;bottom:1;left:1;right:1"; missing widths are 0.
	 */
	public static CCBorder decodeBorder(String value) {
		Map<String, String> values = ValueManager.decodeComplexValue(value);
		// A missing colour stays null and is left out of the style string. Each missing width is
		// 0.
		return new CCBorder(values.get("color"), ValueManager.decodeInt(values.get("top"), 0), ValueManager.decodeInt(values.get("right"), 0),
				ValueManager.decodeInt(values.get("bottom"), 0), ValueManager.decodeInt(values.get("left"), 0));
	}

	//-------------------------------------------------------------------------------
	// rectangles: CSV "left;top;width;height" (a fifth field is the z-order, see
	// ValueManager.decodeZOrder)
	//-------------------------------------------------------------------------------

	/**
	 * Pixel values, e.g. "10;20;100;50"; a value that cannot be decoded gives nullValue.
	 */
	public static CCRectangle decodeRectangle(String value, CCRectangle nullValue) {
		// Fewer than four fields or a non-integer field throws inside the try and gives nullValue.
		// Fields after the fourth, such as the z-order, are ignored.
		try {
			String[] parts = ValueManager.decodeCSV(value);
			return new CCRectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
					Integer.parseInt(parts[3]));
		} catch (RuntimeException e) {
			return nullValue;
		}
	}

	/**
	 * Only four fields are written, so a z-order from the decoded string is not written back.
	 */
	public static String encodeRectangle(CCRectangle r) {
		return r.getLeft() + ";" + r.getTop() + ";" + r.getWidth() + ";" + r.getHeight();
	}

	/**
	 * Each value is pixels or a percentage, a percentage optionally with a minimum in pixels, e.g.
	 * "0;0;50%\x3B200;100%" (the ';' inside a value is masked as in every CSV). A value that cannot
	 * be decoded gives nullValue.
	 */
	public static CCRectangleWP decodeRectangleWP(String value, CCRectangleWP nullValue) {
		try {
			String[] parts = ValueManager.decodeCSV(value);
			// Fields are written into a fresh object; if any field fails, nullValue is returned,
			// never a partly filled result.
			CCRectangleWP result = new CCRectangleWP(0, 0, 0, 0);
			for (int i = 0; i < 4; i++) {
				// After CSV decoding a field may still carry its ";minimum" part. Only the text
				// before it is the size. Example: "50%;200" gives size "50%".
				String size = parts[i];
				int index = size.indexOf(';');
				if (index >= 0)
					size = size.substring(0, index);
				if (size.endsWith("%")) {
					result.m_percentage[i] = true;
					// A percentage may be fractional, e.g. "33.5%". The minimum is read from the
					// whole field, including its ";minimum" part.
					result.m_raw[i] = Double.parseDouble(size.substring(0, size.length() - 1));
					result.m_min[i] = ValueManager.decodeMinSize(parts[i]);
				} else {
					// Pixel values must be integers: "10.5" makes the whole rectangle nullValue. A
					// minimum after a pixel value is dropped.
					result.m_raw[i] = Integer.parseInt(size);
				}
			}
			return result;
		} catch (RuntimeException e) {
			return nullValue;
		}
	}

	public static String encodeRectangleWP(CCRectangleWP r) {
		String[] parts = new String[4];
		for (int i = 0; i < 4; i++) {
			// Inverse of decodeRectangleWP. Pixels lose any fraction, percentages drop ".0", and a
			// minimum is written only when it is >= 0. Example: 50% with minimum 200 gives
			// "50%;200", which encodeCSV masks.
			if (!r.m_percentage[i])
				parts[i] = "" + (int) r.m_raw[i];
			else if (r.m_min[i] < 0)
				parts[i] = updateStringDouble2Int("" + r.m_raw[i]) + "%";
			else
				parts[i] = updateStringDouble2Int("" + r.m_raw[i]) + "%;" + r.m_min[i];
		}
		return ValueManager.encodeCSV(parts);
	}

	//-------------------------------------------------------------------------------
	// numbers
	//-------------------------------------------------------------------------------

	/**
	 * Drops a zero fraction: "3.0" gives "3", "3.5" stays "3.5".
	 */
	public static String updateStringDouble2Int(String value) {
		// Only an exact ".0" ending is removed: "3.00" stays as it is.
		if (value != null && value.endsWith(".0"))
			return value.substring(0, value.length() - 2);
		return value;
	}

}
