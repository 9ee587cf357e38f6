package org.daltenia.clientfx.util.valuemgmt;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.text.Font;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Turns the font value of a control into a JavaFX inline style. The value is a complex value of
 * family, size, weight and posture, e.g. "family:Arial;size:12;weight:bold;posture:italic"; items
 * that are JavaFX properties themselves ("-fx-...:value") are passed on as they are.
 */
public class FontValueManager {

	/**
	 * Example: "size:12;weight:bold" gives "-fx-font-size: 12px; -fx-font-weight: bold".
	 */
	public static String decodeFontIntoStyle(String ccFont) {
		List<String> style = new ArrayList<String>();
		// Items are handled in the order of the value, and names that are not known are dropped. A
		// repeated name adds its property twice.
		for (ValueManager.NameValue nv : ValueManager.decodeComplexValueIntoList(ccFont)) {
			if ("family".equals(nv.name))
				style.add("-fx-font-family: \"" + nv.value + "\"");
			else if ("size".equals(nv.name))
				style.add("-fx-font-size: " + decodeFontSize(nv.value));
			else if ("weight".equals(nv.name))
				style.add("-fx-font-weight: " + nv.value);
			else if ("posture".equals(nv.name))
				style.add("-fx-font-style: " + decodePosture(nv.value));
			else if (nv.name.startsWith("-fx-") && nv.value != null)
				style.add(nv.name + ": " + nv.value);
		}
		return String.join("; ", style);
	}

	/**
	 * Same as decodeFontIntoStyle, but family, size, weight and posture go into one "-fx-font"
	 * property; size and family that are not given come from the default font. Example:
	 * "weight:bold" gives "-fx-font: bold 13px \"System\"".
	 */
	public static String decodeFontIntoCompactStyle(String ccFont) {
		// The defaults matter only if some font item is given: the "-fx-font" property needs both
		// size and family.
		String family = "\"" + Font.getDefault().getFamily() + "\"";
		// The default size is a double, e.g. "13.0", which decodeFontSize turns into "13px".
		String size = decodeFontSize("" + Font.getDefault().getSize());
		String weight = "";
		String posture = "";
		boolean fontGiven = false;
		List<String> style = new ArrayList<String>();
		for (ValueManager.NameValue nv : ValueManager.decodeComplexValueIntoList(ccFont)) {
			// Passed-through "-fx-" items do not count as font items. One without a value is
			// dropped.
			if (nv.name.startsWith("-fx-")) {
				if (nv.value != null)
					style.add(nv.name + ": " + nv.value);
				continue;
			}
			if ("family".equals(nv.name))
				family = "\"" + nv.value + "\"";
			else if ("size".equals(nv.name))
				size = decodeFontSize(nv.value);
			else if ("weight".equals(nv.name))
				weight = nv.value + " ";
			else if ("posture".equals(nv.name))
				posture = decodePosture(nv.value) + " ";
			else
				continue;
			// Names that are not known skip this line through continue, so only the four font
			// names mark the font as given.
			fontGiven = true;
		}
		if (fontGiven)
			style.add(0, "-fx-font: " + posture + weight + size + " " + family);
		return String.join("; ", style);
	}

	/**
	 * A plain number is taken as pixels: "12" gives "12px", "12.5" gives "12.5px".
	 */
	private static String decodeFontSize(String size) {
		// A size that does not decode to a non-negative number is passed on as given, so sizes
		// with a unit still work.
		if (ValueManager.decodeDouble(size, -1) >= 0)
			return FXValueManager.updateStringDouble2Int(size) + "px";
		return size;
	}

	/**
	 * The posture names of JavaFX fonts ("regular", "italic") as CSS font style.
	 */
	private static String decodePosture(String posture) {
		// Only "regular" is compared ignoring case; every other posture is passed on unchanged.
		if ("regular".equalsIgnoreCase(posture))
			return "normal";
		return posture;
	}

}
