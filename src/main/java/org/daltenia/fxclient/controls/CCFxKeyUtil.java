/*
 * Translates between integer key codes and JavaFX KeyCode values through one fixed table. A static
 * initializer copies each table row into two hash maps, one keyed by the int code and one by the
 * KeyCode, so either direction is a single lookup. checkIfEventMatchesKey builds on the reverse
 * lookup. It passes the event's key through CCFxUtil.updateKeyCode, turns it into the int code,
 * and compares that code and the Alt, Control and Shift states with a ValueManager.HotKeyInfo.
 */
package org.daltenia.fxclient.controls;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.daltenia.client.util.valuemgmt.ValueManager;

public class CCFxKeyUtil implements IKeyCodes {

	/**
	 * One table row: an int code paired with a JavaFX key; both public fields are set by the
	 * constructor.
	 */
	static class KeyCodeInfo {

		public KeyCodeInfo(int keyCodeSwing, KeyCode keyCodeFx) {
			this.keyCodeSwing = keyCodeSwing;
			this.keyCodeFx = keyCodeFx;
		}

		public int keyCodeSwing;

		public KeyCode keyCodeFx;

	}

	/**
	 * Maps an int code to its row; it is filled from KEYCODEINFOS in the static block.
	 */
	static Map<Integer, KeyCodeInfo> KEYCODEINFOS_BYCODE = new HashMap<Integer, CCFxKeyUtil.KeyCodeInfo>();

	/**
	 * Maps a JavaFX KeyCode to its row; it is filled alongside KEYCODEINFOS_BYCODE.
	 */
	static Map<KeyCode, KeyCodeInfo> KEYCODEINFOS_BYKEYCODE = new HashMap<KeyCode, CCFxKeyUtil.KeyCodeInfo>();

	/**
	 * Source table: a key without a row here has no mapping in either direction.
	 */
	static KeyCodeInfo[] KEYCODEINFOS = new KeyCodeInfo[] {
			// standard keys
			new KeyCodeInfo(10, KeyCode.ENTER),
			new KeyCodeInfo(9, KeyCode.TAB),
			new KeyCodeInfo(27, KeyCode.ESCAPE),
			new KeyCodeInfo(8, KeyCode.BACK_SPACE),
			new KeyCodeInfo(92, KeyCode.BACK_SLASH),
			new KeyCodeInfo(192, KeyCode.BACK_QUOTE),
			new KeyCodeInfo(32, KeyCode.SPACE),
			new KeyCodeInfo(34, KeyCode.PAGE_DOWN),
			new KeyCodeInfo(33, KeyCode.PAGE_UP),
			new KeyCodeInfo(38, KeyCode.UP),
			new KeyCodeInfo(40, KeyCode.DOWN),
			new KeyCodeInfo(44, KeyCode.COMMA),
			new KeyCodeInfo(46, KeyCode.PERIOD),
			new KeyCodeInfo(45, KeyCode.MINUS),
			new KeyCodeInfo(47, KeyCode.SLASH),
			new KeyCodeInfo(91, KeyCode.OPEN_BRACKET),
			new KeyCodeInfo(93, KeyCode.CLOSE_BRACKET),
			new KeyCodeInfo(106, KeyCode.MULTIPLY),
			new KeyCodeInfo(107, KeyCode.ADD),
			new KeyCodeInfo(108, KeyCode.SEPARATOR),
			new KeyCodeInfo(59, KeyCode.SEMICOLON),
			new KeyCodeInfo(109, KeyCode.SUBTRACT),
			new KeyCodeInfo(110, KeyCode.DECIMAL),
			new KeyCodeInfo(111, KeyCode.DIVIDE),
			new KeyCodeInfo(127, KeyCode.DELETE),
			// function keys
			new KeyCodeInfo(112, KeyCode.F1),
			new KeyCodeInfo(113, KeyCode.F2),
			new KeyCodeInfo(114, KeyCode.F3),
			new KeyCodeInfo(115, KeyCode.F4),
			new KeyCodeInfo(116, KeyCode.F5),
			new KeyCodeInfo(117, KeyCode.F6),
			new KeyCodeInfo(118, KeyCode.F7),
			new KeyCodeInfo(119, KeyCode.F8),
			new KeyCodeInfo(120, KeyCode.F9),
			new KeyCodeInfo(121, KeyCode.F10),
			new KeyCodeInfo(122, KeyCode.F11),
			new KeyCodeInfo(123, KeyCode.F12),
			new KeyCodeInfo(61440, KeyCode.F13),
			new KeyCodeInfo(61441, KeyCode.F14),
			new KeyCodeInfo(61442, KeyCode.F15),
			new KeyCodeInfo(61443, KeyCode.F16),
			new KeyCodeInfo(61444, KeyCode.F17),
			new KeyCodeInfo(61445, KeyCode.F18),
			new KeyCodeInfo(61446, KeyCode.F19),
			new KeyCodeInfo(61447, KeyCode.F20),
			new KeyCodeInfo(61448, KeyCode.F21),
			new KeyCodeInfo(61449, KeyCode.F22),
			new KeyCodeInfo(61450, KeyCode.F23),
			new KeyCodeInfo(61451, KeyCode.F24),
			// special
			new KeyCodeInfo(112, KeyCode.F1),
			new KeyCodeInfo(150, KeyCode.AMPERSAND),
			new KeyCodeInfo(151, KeyCode.ASTERISK),
			new KeyCodeInfo(160, KeyCode.GREATER),
			new KeyCodeInfo(153, KeyCode.LESS),
			new KeyCodeInfo(161, KeyCode.BRACELEFT),
			new KeyCodeInfo(162, KeyCode.BRACERIGHT),
			new KeyCodeInfo(512, KeyCode.AT),
			new KeyCodeInfo(513, KeyCode.COLON),
			new KeyCodeInfo(515, KeyCode.DOLLAR),
			new KeyCodeInfo(516, KeyCode.EURO_SIGN),
			// characters and numbers
			new KeyCodeInfo(65, KeyCode.A),
			new KeyCodeInfo(66, KeyCode.B),
			new KeyCodeInfo(67, KeyCode.C),
			new KeyCodeInfo(68, KeyCode.D),
			new KeyCodeInfo(69, KeyCode.E),
			new KeyCodeInfo(70, KeyCode.F),
			new KeyCodeInfo(71, KeyCode.G),
			new KeyCodeInfo(72, KeyCode.H),
			new KeyCodeInfo(73, KeyCode.I),
			new KeyCodeInfo(74, KeyCode.J),
			new KeyCodeInfo(75, KeyCode.K),
			new KeyCodeInfo(76, KeyCode.L),
			new KeyCodeInfo(77, KeyCode.M),
			new KeyCodeInfo(78, KeyCode.N),
			new KeyCodeInfo(79, KeyCode.O),
			new KeyCodeInfo(80, KeyCode.P),
			new KeyCodeInfo(81, KeyCode.Q),
			new KeyCodeInfo(82, KeyCode.R),
			new KeyCodeInfo(83, KeyCode.S),
			new KeyCodeInfo(84, KeyCode.T),
			new KeyCodeInfo(85, KeyCode.U),
			new KeyCodeInfo(86, KeyCode.V),
			new KeyCodeInfo(87, KeyCode.W),
			new KeyCodeInfo(88, KeyCode.X),
			new KeyCodeInfo(89, KeyCode.Y),
			new KeyCodeInfo(90, KeyCode.Z),
			new KeyCodeInfo(48, KeyCode.DIGIT0),
			new KeyCodeInfo(49, KeyCode.DIGIT1),
			new KeyCodeInfo(50, KeyCode.DIGIT2),
			new KeyCodeInfo(51, KeyCode.DIGIT3),
			new KeyCodeInfo(52, KeyCode.DIGIT4),
			new KeyCodeInfo(53, KeyCode.DIGIT5),
			new KeyCodeInfo(54, KeyCode.DIGIT6),
			new KeyCodeInfo(55, KeyCode.DIGIT7),
			new KeyCodeInfo(56, KeyCode.DIGIT8),
			new KeyCodeInfo(57, KeyCode.DIGIT9),

	};

	static {
		// Rows are inserted in array order, so for a repeated int code or KeyCode the row nearest
		// the end is the one kept.
		for (KeyCodeInfo kci : KEYCODEINFOS) {
			KEYCODEINFOS_BYCODE.put(kci.keyCodeSwing, kci);
			KEYCODEINFOS_BYKEYCODE.put(kci.keyCodeFx, kci);
		}
	}

	/**
	 * Looks up the JavaFX key for an int code; an unlisted code such as 0 returns null rather than
	 * a default key.
	 */
	public static KeyCode getKeyCode(int keyCode) {
		KeyCodeInfo result = KEYCODEINFOS_BYCODE.get(keyCode);
		if (result == null)
			return null;
		return result.keyCodeFx;
	}

	/**
	 * Reverse lookup; an unlisted key or a null argument returns -1.
	 */
	public static int getKeyCode(KeyCode keyCode) {
		KeyCodeInfo result = KEYCODEINFOS_BYKEYCODE.get(keyCode);
		if (result == null)
			return -1;
		return result.keyCodeSwing;
	}

	/**
	 * Returns false for a null hotkey or event before reading either.
	 */
	public static boolean checkIfEventMatchesKey(KeyEvent event, ValueManager.HotKeyInfo hki) {
		if (hki == null)
			return false;
		if (event == null)
			return false;
		KeyCode eventKeyCode = event.getCode();
		// The event's code goes through CCFxUtil.updateKeyCode first, so the lookup uses that
		// result rather than the raw code.
		eventKeyCode = CCFxUtil.updateKeyCode(eventKeyCode);

		// A key outside the table yields -1, which matches only a hotkey whose m_keyCode is also
		// -1.
		int keyCodeInt = getKeyCode(eventKeyCode);
		// Modifiers must match exactly in both directions, and Meta is not compared. For example,
		// with event key A (table code 65) and Control held, a hotkey of code 65 with only
		// m_isControlDown true matches, but also holding Shift makes the check fail.
		if (keyCodeInt == hki.m_keyCode//
				&& event.isAltDown() == hki.m_isAltDown //
				&& event.isControlDown() == hki.m_isControlDown//
				&& event.isShiftDown() == hki.m_isShiftDown //
		) {
			return true;
		} else {
			return false;
		}
	}

}
