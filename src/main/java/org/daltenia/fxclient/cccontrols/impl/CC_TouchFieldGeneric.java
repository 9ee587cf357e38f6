/*
 * Draws an on-screen touch keyboard inside a flex table and feeds its key presses into a text
 * field or text area at the caret. A layout name becomes a list of text lines, taken from a
 * resource bundle, from a touch-layouts XML loaded by URL, or built from the items of the focused
 * combo box. renderLine then turns each line into a row of key buttons and spacers. In robot mode
 * each press is also replayed to whichever node has focus, through synthesized JavaFX key events
 * or java.awt.Robot. Shift and caps lock state lives on the outer object, and every press
 * recomputes the case of all key labels. A listener hears about each press and, separately, about
 * the OK key.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.awt.Robot;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.IImageLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Touch pad for different type of applications
 */
public class CC_TouchFieldGeneric extends CC_FlexTable {
	//
	public static final String CHARX_SLASH = "\\x47";
	//
	public static final int ACTION_OK = 888;
	public static final int ACTION_NORMALKEY = 777;
	//
	public static final int FIXKEYWIDTH = 50;
	//
	static final String BGPAINT_PRESSED = "background(#FF808030)";
	//
	protected CursorNavigationButton m_cursorLeftButton;
	protected CursorNavigationButton m_cursorRightButton;
	//
	protected MyTextField mm_textField;
	/**
	 * Only one of mm_textField and mm_taTextArea is created, chosen by the constructor's multiline
	 * flag; m_textField() returns whichever one exists.
	 */
	protected TATextArea mm_taTextArea;
	//
	/**
	 * Touch button inside the table
	 */
	class TouchKeyButton extends CC_Button {
		/**
		 * When true, the key is sized in scaled pixels and does not count toward the row's total
		 * width.
		 */
		boolean i_fixSize = false;
		boolean i_isKey = false;
		boolean i_specialBackground = false;
		/**
		 * Never changed in the code shown, so robot replays of normal keys hold SHIFT whenever
		 * shift or caps lock is active.
		 */
		boolean i_differentLowerAndUpperCase = true;
		/**
		 * Width in layout units, left offset as the sum of the widths before it in the row, and
		 * row index; together they give the key's percentage size.
		 */
		int i_keyWidth;
		int i_keyLeft;
		int i_keyTop;
		/**
		 * Text on button
		 */
		String i_text;
		/**
		 * For keys: the text sent to field access
		 * For commands: the command text of the form @...@
		 */
		String i_keyText;
		/**
		 * AWT key code used for robot replay; it is -1 for layout and combo commands and for the
		 * cursor buttons beside the field.
		 */
		int i_keyCode;

		/**
		 * @param keyText: either the text to be set on the field (that's default), or a command of the form @...@
		 */
		public TouchKeyButton(String text, String keyText, int keyCode, CC_FlexTableRow row, int keyWidth, int keyLeft,
				int keyTop, boolean fixSize) {
			super(null);
			applyStyleSequence("cc_touch_button");
			setFocusTraversable(false);
			// Registering the button here lets toUpperCase and toLowerCase relabel it; the list is
			// emptied whenever a layout is rebuilt.
			m_addedComponents.add(this);
			setCCFocusable(false);
			setText(text);
			i_text = text;
			i_isKey = true;
			// Text that starts with "@" and is longer than one character is a command. A lone "@"
			// is typed like any other key. Combo item commands keep the normal button style.
			if (keyText.startsWith("@") && keyText.length() > 1) {
				i_isKey = false;
				if (!keyText.startsWith("@combo:")) {
					i_specialBackground = true;
				}
			} else {
				// The restriction uses String.contains, so it is a substring test. With "123", the
				// keys "1", "12" and "" stay enabled, while "4" is disabled. Commands are never
				// disabled.
				if (m_restricttokeys != null) {
					if (!m_restricttokeys.contains(keyText)) {
						setDisable(true);
					}
				}
			}
			if (i_specialBackground) {
				//
				applyStyleSequence("cc_touch_buttonfunction");
			}
			i_keyWidth = keyWidth;
			i_keyTop = keyTop;
			i_keyText = keyText;
			i_keyCode = keyCode;
			i_keyLeft = keyLeft;
			i_fixSize = fixSize;
			// The button adds itself to the row, so callers only construct it.
			row.addCCControl(this);
			//
			//
			addEventFilter(MouseEvent.MOUSE_PRESSED, new MyMouseListener());
			addEventFilter(MouseEvent.MOUSE_RELEASED, new MyMouseUpListener());
			drawDefaultBackground();
			//
		}

		public void toUppercase() {
			if (i_isKey && i_text != null) {
				setText(i_text.toUpperCase());
			}
		}

		/**
		 * Only one-character labels go back to lower case; longer labels keep whatever text they
		 * currently show. Command buttons never change.
		 */
		public void toLowercase() {
			if (i_isKey && i_text != null) {
				if (i_text.length() == 1) {
					setText(i_text.toLowerCase());
				}
			}
		}

		class MyMouseUpListener implements EventHandler<MouseEvent> {

			@Override
			public void handle(MouseEvent e) {
				// An active caps lock key keeps its pressed paint after release; every other key
				// drops it.
				if (i_keyText.equalsIgnoreCase("@capslock@")) {
					if (m_capsPressed)
						;
					else {
						getBgpaint().updateBgpaint(null);
					}
				} else {
					getBgpaint().updateBgpaint(null);
				}

			}

		}

		/**
		 * Also called from the constructor, so a caps lock button in a newly built layout shows
		 * caps state kept from the previous layout.
		 */
		protected void drawDefaultBackground() {
			if ("@capslock@".equals(i_keyText)) {
				if (m_capsPressed) {
					getBgpaint().updateBgpaint(BGPAINT_PRESSED);
					return;
				}
			}
			if (i_specialBackground == false) {
				getBgpaint().updateBgpaint(null);
			} else {
				getBgpaint().updateBgpaint(null);
			}
		}

		class MyMouseListener implements EventHandler<MouseEvent> {

			@Override
			public void handle(MouseEvent e) {
				// Presses on disabled buttons, including keys outside m_restricttokeys, change no
				// state and notify no listener.
				if (getCCEnabled() == false)
					return;
				if (isDisabled())
					return;
				// Shift works as a one-shot modifier: any press other than shift itself clears it
				// at the end of this handler.
				boolean resetShiftPressed = true;

				// The pressed paint stays until the mouse-up filter clears it.
				getBgpaint().updateBgpaint(BGPAINT_PRESSED);

				if (i_isKey) {
					// A key replaces the content only when the whole value is selected. For
					// example, with "12" fully selected, pressing "3" gives "3". A partial
					// selection is left alone and the key is inserted at the caret.
					String selText = m_textField().getSelectedText();
					if (selText != null) {
						if (selText.equals(m_textField().getValue())) {
							m_textField().setValue("");
						}
					}
					// Subclasses can consume the key here; when they do, the field is not edited,
					// but robot replay below still happens.
					boolean cont = applySpecialRule(i_keyText);
					if (cont) {
						String s = m_textField().getValue();
						if (s == null)
							s = "";
						String key = i_keyText;
						// The key is upper-cased when exactly one of shift and caps lock is
						// active; with both active, the key stays as written.
						if (checkIfUppercaseConversionRequired()) {
							key = ValueManager.toUpperCaseText(key);
						}
						int caretPosition = m_textField().getCaretPosition();
						// If the caret is inside the text, the key is inserted there. For example,
						// "abc" with the caret at 1 and key "x" gives "axbc" with the caret at 2.
						// A caret at the end, or a negative one, appends the key instead.
						if (caretPosition >= 0 && caretPosition < s.length()) {
							s = s.substring(0, caretPosition) + key + s.substring(caretPosition);
							m_textField().setValue(s);
							// The focus comes first: a field that gains it selects all, and the
							// caret set afterwards clears that selection.
							if (m_robotMode == false)
								CCFocusSetter.requestFocus(m_textField(), m_this);
							m_textField().setCaretPosition(caretPosition + 1);
						} else {
							s += key;
							m_textField().setValue(s);
							if (m_robotMode == false)
								CCFocusSetter.requestFocus(m_textField(), m_this);
							m_textField().setCaretPosition(s.length());
						}
					}
					// In robot mode the field edit above is kept, and the same key is also sent to
					// the focused control.
					if (m_robotMode) {
						robotCharacter(i_keyCode, i_keyText.charAt(0), true, i_differentLowerAndUpperCase);
					}
				} else if (i_keyText.equalsIgnoreCase("@clearall@")) {
					m_textField().setValue("");
					if (m_robotMode) {
						// Up to 100 right-arrow presses move the target's caret to the end, then
						// 50 backspaces erase at most 50 characters before it.
						for (int i = 0; i < 100; i++) {
							robotCharacter(java.awt.event.KeyEvent.VK_RIGHT, (char) 0, true);
						}
						for (int i = 0; i < 50; i++) {
							robotCharacter(java.awt.event.KeyEvent.VK_BACK_SPACE, (char) 8, true);
						}
					}
				} else if (i_keyText.equalsIgnoreCase("@clearlast@")) {
					String s = m_textField().getValue();
					int caretPosition = m_textField().getCaretPosition();
					// Deletes the character before the caret. For example, "abc" with the caret at
					// 2 becomes "ac" with the caret at 1. A caret at 0 leaves the field unchanged.
					if (caretPosition > 0) {
						if (s.length() != 0)
							s = s.substring(0, caretPosition - 1) + s.substring(caretPosition);
						m_textField().setValue(s);
						m_textField().setCaretPosition(caretPosition - 1);
					}
					if (m_robotMode) {
						robotCharacter(java.awt.event.KeyEvent.VK_BACK_SPACE, (char) 8, true);
					}
				} else if (i_keyText.equalsIgnoreCase("@shift@")) {
					m_shiftPressed = !m_shiftPressed;
					// Skipping the reset keeps shift active for the next key press.
					resetShiftPressed = false;
					updateLowerUpperCase();

				} else if (i_keyText.equalsIgnoreCase("@capslock@")) {
					// Caps lock does not skip the reset, so pressing it also clears a pending
					// shift.
					m_capsPressed = !m_capsPressed;
					if (m_capsPressed) {
						getBgpaint().updateBgpaint(BGPAINT_PRESSED);
					} else {
						getBgpaint().updateBgpaint(null);
					}
				} else if (i_keyText.equalsIgnoreCase("@tab@")) {
					// Tab is sent through the Robot even outside robot mode. Its char code 9 is
					// not above a space, so field access is never tried for it.
					robotCharacter(java.awt.event.KeyEvent.VK_TAB, (char) 9, false);
				} else if (i_keyText.equalsIgnoreCase("@backtab@")) {
					// Shift is forced on and caps lock is cleared for the call, so robotCharacter
					// holds SHIFT around TAB. Caps lock is then restored, and shift is cleared by
					// the reset below.
					m_shiftPressed = true;
					boolean bufferCapsPressed = m_capsPressed;
					m_capsPressed = false;
					robotCharacter(java.awt.event.KeyEvent.VK_TAB, (char) 9, false, true);
					m_capsPressed = bufferCapsPressed;
					resetShiftPressed = true;
				} else if (i_keyText.equalsIgnoreCase("@cursorleft@")) {
					int caretPosition = m_textField().getCaretPosition();
					if (caretPosition > 0) {
						m_textField().setCaretPosition(caretPosition - 1);
					}
					if (m_robotMode) {
						robotCharacter(java.awt.event.KeyEvent.VK_LEFT, (char) 0, true);
					}

				} else if (i_keyText.equalsIgnoreCase("@cursorRIGHt@")) {
					int caretPosition = m_textField().getCaretPosition();
					if (caretPosition < m_textField().getValue().length()) {
						m_textField().setCaretPosition(caretPosition + 1);
					}
					if (m_robotMode) {
						robotCharacter(java.awt.event.KeyEvent.VK_RIGHT, (char) 0, true);
					}
				} else if (i_keyText.equalsIgnoreCase("@cursorUP@")) {
					// (char) 0xffff compares above a space, so field access is tried first. The
					// Robot arrow press happens only when the focus owner is not a text input
					// control.
					robotCharacter(java.awt.event.KeyEvent.VK_UP, (char) 0xffff, false);
				} else if (i_keyText.equalsIgnoreCase("@cursorDOWN@")) {
					robotCharacter(java.awt.event.KeyEvent.VK_DOWN, (char) 0xffff, false);
				} else if (i_keyText.equalsIgnoreCase("@ok@")) {
					// OK notifies reactOnOKPressed here, and reactOnKeyPressed is still called at
					// the end of this handler.
					throwActionEvent(true);
					if (m_robotMode) {
						robotCharacter(java.awt.event.KeyEvent.VK_ENTER, (char) 10, true);
					}

				} else if (i_keyText.startsWith("@layout:")) {
					// Strips the "@layout:" prefix and the trailing "@": "@layout:numeric@"
					// becomes "numeric". The current rows, this button's included, are then
					// rebuilt.
					String newLayout = i_keyText.substring(8, i_keyText.length() - 1);
					displayLayout(newLayout);
				} else if (i_keyText.startsWith("@combo:")) {
					// "@combo:3@" yields "3"; a non-numeric value throws NumberFormatException out
					// of this handler.
					String itemStr = i_keyText.substring(7, i_keyText.length() - 1);
					int itemIndex = new Integer(itemStr);
					selectComboItem(itemIndex);
				}
				//
				if (resetShiftPressed) {
					m_shiftPressed = false;
				}
				// Runs on every press, so labels follow shift and caps changes made by any key.
				updateLowerUpperCase();
				//
				if (m_robotMode == false)
					if (m_textField().isFocused() == false) {
						CCFocusSetter.requestFocus(m_textField(), this);
					}
				throwActionEvent(false);
			}

			public void mouseReleased(MouseEvent e) {
				drawDefaultBackground();
			}

		}

		@Override
		public CCDimension calculateMinimumSize() {
			if (i_fixSize == false) {
				CCDimension result = new CCDimension();
				// The result is negative, in the same form as the -100 width given to the text
				// field. For example, left 2, width 1 and widest row 10 give round(20) - round(30)
				// = -10. Row 1 of 4 gives 25 - 50 = -25 for the height.
				int percLeft = Math.round((float) i_keyLeft / (float) m_highestKeyWidth * 100f);
				int percRight = Math.round((float) (i_keyLeft + i_keyWidth) / (float) m_highestKeyWidth * 100f);
				result.width = percLeft - percRight;
				int percTop = Math.round((float) i_keyTop / (float) m_rowNumber * 100f);
				int percTopp1 = Math.round((float) (i_keyTop + 1) / (float) m_rowNumber * 100f);
				result.height = percTop - percTopp1;
				return result;
			} else {
				CCDimension result = new CCDimension();
				// A fixed key is its unit width times the scaled 50-pixel base; only the height
				// stays proportional to the row count.
				result.width = i_keyWidth * Scale.calculateScaledSize(FIXKEYWIDTH);
				int percTop = Math.round((float) i_keyTop / (float) m_rowNumber * 100f);
				int percTopp1 = Math.round((float) (i_keyTop + 1) / (float) m_rowNumber * 100f);
				result.height = percTop - percTopp1;
				return result;
			}
		}
	}

	/**
	 * Empty spacer filling key slots. It is sized like a key except that its fixed width is
	 * rounded from a float product, and its minimum size equals its preferred size.
	 */
	class MyDistance extends CC_Pane {
		int i_keyWidth;
		int i_keyLeft;
		int i_keyTop;
		boolean i_fixSize = false;

		public MyDistance(CC_FlexTableRow row, int keyWidth, int keyLeft, int keyTop, boolean fixSize) {
			super(null);
			m_addedComponents.add(this);
			i_keyWidth = keyWidth;
			i_keyLeft = keyLeft;
			i_keyTop = keyTop;
			i_fixSize = fixSize;
			row.addCCControl(this);
		}

		@Override
		protected CCDimension calculateMinimumSize() {
			return calculatePreferredSize();
		}

		@Override
		protected CCDimension calculatePreferredSize() {
			if (i_fixSize == false) {
				CCDimension result = new CCDimension();
				int percLeft = Math.round((float) i_keyLeft / (float) m_highestKeyWidth * 100f);
				int percRight = Math.round((float) (i_keyLeft + i_keyWidth) / (float) m_highestKeyWidth * 100f);
				result.width = percLeft - percRight;
				int percTop = Math.round((float) i_keyTop / (float) m_rowNumber * 100f);
				int percTopp1 = Math.round((float) (i_keyTop + 1) / (float) m_rowNumber * 100f);
				result.height = percTop - percTopp1;
				return result;
			} else {
				CCDimension result = new CCDimension();
				result.width = Math.round((float) i_keyWidth * Scale.calculateScaledSize(FIXKEYWIDTH));
				int percTop = Math.round((float) i_keyTop / (float) m_rowNumber * 100f);
				int percTopp1 = Math.round((float) (i_keyTop + 1) / (float) m_rowNumber * 100f);
				result.height = percTop - percTopp1;
				return result;
			}
		}

	}

	//
	List<Node> m_addedComponents = new ArrayList<Node>();
	/**
	 * Only rows built from layouts are listed here, so the text field row made by the constructor
	 * survives layout changes.
	 */
	List<CC_FlexTableRow> m_addedRows = new ArrayList<CC_FlexTableRow>();
	//
	int m_highestKeyWidth = 0;
	/**
	 * m_rowCount drives the pixel minimum size; m_rowNumber is the divisor for key heights.
	 * displayLayout sets both to the layout's line count.
	 */
	int m_rowCount = 0;
	int m_rowNumber = 0;
	//
	boolean m_shiftPressed = false;
	/**
	 * Neither shift nor caps lock is reset by a layout change, so both carry over to the new keys.
	 */
	boolean m_capsPressed = false;
	// keys that may be pressed; keys not contained are disabled
	String m_restricttokeys = null;
	//
	boolean m_passwordMode = false;
	//
	String m_currentLayout = "inittini";
	String m_layoutUrl;
	//
	String m_defaultTextLayout = "qwert";
	/**
	 * Only read when robot mode is on, where it decides whether tab and arrow keys are appended.
	 */
	boolean m_withNavigationKeys = true;
	//
	CC_TouchFieldGeneric m_this = this;
	boolean m_robotMode = false;
	//
	IListener m_listener;
	//
	boolean m_withSelectAll = true;

	//
	public static void initializeTouchDialogSizeFactor(String defaultTouchDialogSizeFactor) {

	}

	public CC_TouchFieldGeneric(IImageLoader imageLoader, String comment, boolean showTextField, String layoutUrl,
			boolean robotMode, boolean multiline, String restricttokeys) {
		super(imageLoader);
		applyStyleSequence("cc_touchfieldgeneric");
		m_isTopLayout = true;
		//
		m_robotMode = robotMode;
		m_layoutUrl = layoutUrl;
		m_restricttokeys = restricttokeys;
		//
		if (multiline == false) {
			mm_textField = new MyTextField();
			mm_textField.setValue("");
			mm_textField.setPreferredSizeWidth(-100);
			mm_textField.setPreferredSizeHeight(Integer.MIN_VALUE);
			if (showTextField) {
				CC_FlexTableRow row = createRow("");
				row.addCCControl(mm_textField);
				m_cursorLeftButton = new CursorNavigationButton("<", "@cursorleft@", -1, row);
				m_cursorRightButton = new CursorNavigationButton(">", "@cursorright@", -1, row);
			}
		} else {
			mm_taTextArea = new TATextArea();
			mm_taTextArea.setText("");
			mm_taTextArea.setPreferredSizeWidth(-100);
			mm_taTextArea.setPreferredSizeHeight(60);
			if (showTextField) {
				CC_FlexTableRow row = createRow("");
				row.addCCControl(mm_taTextArea);
				m_cursorLeftButton = new CursorNavigationButton("<", "@cursorleft@", -1, row);
				m_cursorRightButton = new CursorNavigationButton(">\u2192", "@cursorright@", -1, row);
			}
		}
	}

	/**
	 * Re-renders the current layout so that navigation keys are added or removed
	 */
	public void setWithNavigationKeys(boolean withNavigationKeys) {
		m_withNavigationKeys = withNavigationKeys;
		// "inittini" marks that no layout has been shown yet. Setting it before displayLayout
		// defeats that method's same-name check, so the current layout is rebuilt with or without
		// navigation keys.
		if ("inittini".equals(m_currentLayout) == false) {
			String layout = m_currentLayout;
			m_currentLayout = "inittini";
			displayLayout(layout);
		}
	}

	public String getDefaultTextLayout() {
		return m_defaultTextLayout;
	}

	public void setDefaultTextLayout(String defaultTextLayout) {
		m_defaultTextLayout = defaultTextLayout;
	}

	protected CC_TextInputControl m_textField() {
		if (mm_textField != null)
			return mm_textField;
		return mm_taTextArea;
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	class TATextArea extends CC_TextArea {
		public TATextArea() {
			super(m_this.getImageLoader());
			applyStyleSequence("cc_touch_textarea");
			// In robot mode the keyboard's own area cannot take focus, so the target control stays
			// the focus owner.
			if (m_robotMode) {
				setFocusTraversable(false);
			}
		}

		@Override
		protected CCDimension calculateMinimumSize() {
			// Minimum size of 0 wide and 60 high.
			return new CCDimension(000, 60);
		}
	}

	class MyTextField extends CC_Field {
		public MyTextField() {
			super(m_this.getImageLoader());
			applyStyleSequence("cc_touch_field");
			if (m_robotMode) {
				setFocusTraversable(false);
			}
		}

		/**
		 * Holds the real content; in password mode the control only shows one bullet per
		 * character.
		 */
		String i_realText = "";

		@Override
		public String getValue() {
			// In password mode callers get the stored text, not the bullets.
			if (m_passwordMode) {
				return i_realText;
			}
			return super.getValue();
		}

		@Override
		public void setValue(String t) {
			// The real text is stored in both modes, but switching mode later does not redraw text
			// that is already set. For example, "abc" set in password mode shows three bullets.
			i_realText = t;
			if (m_passwordMode) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < t.length(); i++) {
					sb.append('\u25CF');
				}
				super.setValue(sb.toString());
			} else {
				super.setValue(t);
			}
		}
	}

	@Override
	protected CCDimension calculateMinimumSize() {
		int buttonSize = 50;
		// 50 pixels per row and per width unit. For example, 4 rows, a widest row of 11 units and
		// a 30-pixel field give 550 wide by 230 high.
		int height = m_rowCount * buttonSize + m_textField().getMinimumSize().height;
		int width = m_highestKeyWidth * buttonSize;
		CCDimension result = new CCDimension(width, height);
		return result;
	}

	public boolean getWithSelectAll() {
		return m_withSelectAll;
	}

	public void setWithSelectAll(boolean withSelectAll) {
		m_withSelectAll = withSelectAll;
	}

	public String getRestricttokeys() {
		return m_restricttokeys;
	}

	public void setValue(String value) {
		m_textField().setValue(value);
	}

	public String getValue() {
		return m_textField().getValue();
	}

	public void setPasswordMode(boolean value) {
		m_passwordMode = value;
		if (m_passwordMode) {
			// Only direct editing of the field is turned off; key buttons still write to it
			// through setValue.
			m_textField().setCCEnabled(false);
		} else {
			m_textField().setCCEnabled(true);
		}
	}

	/**
	 * Renders one layout line as a row of keys and distances
	 */
	private void renderLine(String line, int lineCount) {
		// Each entry has the form display/width/keyText/fontSize, and every part after the display
		// is optional. "@fix@" toggles fixed sizing for the entries that follow, and "@null@"
		// gives a spacer.
		CC_FlexTableRow row = createRow("TouchFieldGeneric");
		m_addedRows.add(row);
		String[] infos = ValueManager.decodeCSV(line);
		boolean fixSize = false;
		int totalKeyWidth = 0;
		for (String info : infos) {
			if ("@fix@".equals(info)) {
				// The toggle means a second "@fix@" in the same line switches back to proportional
				// sizing.
				fixSize = fixSize == false;
			} else {
				String[] parts = ValueManager.tokenize(info, "/");
				String p_disp = parts[0];
				String p_keyString;
				int p_keyCode = -1;
				if (p_disp.equals("@slash@")) {
					p_disp = "/";
				}
				if (p_disp.equals("@semicolon@")) {
					p_disp = ";";
				}
				if (p_disp.equals("@colon@")) {
					p_disp = ":";
				}
				p_disp = p_disp.replace(CHARX_SLASH, "/");
				int p_keyWidth = 1;
				// Without an explicit key text, the key types its lower-cased label.
				p_keyString = ValueManager.toLowerCaseText(p_disp);
				String p_fontSize = null;
				if (parts.length >= 2) {
					// A width that cannot be parsed falls back to 1.
					p_keyWidth = ValueManager.decodeInt(parts[1], 1);
				}
				if (parts.length >= 3) {
					p_keyString = parts[2];
				}
				if (parts.length >= 4) {
					p_fontSize = parts[3];
				}
				int colonIndex = p_keyString.indexOf(':');
				// A colon after the first character separates an explicit key code: "a:65" gives
				// key "a" with code 65. With no colon, or a colon at the start, the code comes
				// from keyCode4KeyText. Layout and combo commands keep their colon and code -1.
				if (colonIndex <= 0) {
					p_keyCode = keyCode4KeyText(p_keyString);
				} else if (p_keyString.startsWith("@layout") || p_keyString.startsWith("@combo")) {
					// to be understood in the button itself (onMousePressed)
				} else {
					String keyCodeStr = p_keyString.substring(colonIndex + 1);
					p_keyString = p_keyString.substring(0, colonIndex);
					p_keyCode = new Integer(keyCodeStr);
				}
				//
				if (p_disp.equals("@null@")) {
					new MyDistance(row, p_keyWidth, totalKeyWidth, lineCount, fixSize);
				} else {
					TouchKeyButton tkb = new TouchKeyButton(p_disp, p_keyString, p_keyCode, row, p_keyWidth,
							totalKeyWidth, lineCount, fixSize);
					if (p_fontSize != null && p_fontSize.length() > 0) {
						tkb.setCCFont("size:" + p_fontSize);
					}
				}
				// Fixed-size entries do not advance the offset, so they do not shift the
				// proportional keys after them or widen m_highestKeyWidth.
				if (fixSize == false) {
					totalKeyWidth += p_keyWidth;
				}
			}
		}
		// The widest row sets the denominator for every key's percentage width.
		if (totalKeyWidth > m_highestKeyWidth) {
			m_highestKeyWidth = totalKeyWidth;
		}
	}

	/**
	 * Clear the layout
	 */
	public void clearLayout() {
		// A second call does nothing. Leaving the name null makes a later displayLayout(null)
		// return early, while any named layout is rebuilt.
		if (m_currentLayout == null) {
			return;
		}
		//
		m_currentLayout = null;
		//
		for (CC_FlexTableRow row : m_addedRows) {
			row.removeAllCCControls();
			removeCCControl(row);
		}
		m_addedRows.clear();
		m_addedComponents.clear();
		m_highestKeyWidth = 0;
	}

	public void displayLayout(String layoutName) {
		//
		if (ValueManager.checkIfStringsAreEqual(m_currentLayout, layoutName)) {
			return;
		}
		m_currentLayout = layoutName;
		//
		for (CC_FlexTableRow row : m_addedRows) {
			row.removeAllCCControls();
			removeCCControl(row);
		}
		m_addedRows.clear();
		m_addedComponents.clear();
		m_highestKeyWidth = 0;
		//
		if (layoutName != null) {
			// A null name only removes the old rows; no rows are created.
			List<String> layoutLines = loadLayoutLines(layoutName);
			//
			m_rowNumber = layoutLines.size();
			int lineCount = 0;
			for (String line : layoutLines) {
				renderLine(line, lineCount);
				lineCount++;
			}
			m_rowCount = layoutLines.size();

			//
			updateLowerUpperCase();
		}
	}

	/**
	 * Reads the layout lines; in robot mode with navigation keys, tab and
	 * cursor keys are appended to the lines
	 */
	private List<String> loadLayoutLines(String layoutName) {
		// Navigation keys are appended after "@fix@", so they are fixed-size. A layout with 3
		// lines gets backtab/tab, up, and left/down/right on its three rows plus an extra spacer
		// row. A longer layout uses rows 0 to 3 and pads every later row with a 3-unit spacer.
		// Fewer than 3 lines are left unchanged.
		List<String> result = readLayoutLines(layoutName);
		if (m_robotMode) {
			if (m_withNavigationKeys) {
				if (result.size() == 3) {
					String s = result.get(0);
					s += ";@null@;@fix@;<</1/@backtab@;>>/2/@tab@";
					result.set(0, s);
					s = result.get(1);
					s += ";@null@;@fix@;@null@;" + (char) 0x2191 + "/1/@cursorup@;@null@";
					result.set(1, s);
					s = result.get(2);
					s += ";@null@;@fix@;" + (char) 0x2190 + "/1/@cursorleft@;" + (char) 0x2193 + "/1/@cursordown@;"
							+ (char) 0x2192 + "/1/@cursorright@";
					result.set(2, s);
					//
					result.add("@null@/50;@fix@;@null@/3");
				} else if (result.size() > 3) {
					{
						String s = result.get(0);
						s += ";@null@;@fix@;<</1/@backtab@;>>/2/@tab@";
						result.set(0, s);
					}
					{
						String s = result.get(1);
						s += ";@null@;@fix@;@null@/3";
						result.set(1, s);
					}
					{
						String s = result.get(2);
						s += ";@null@;@fix@;@null@;" + (char) 0x2191 + "/1/@cursorup@;@null@";
						result.set(2, s);
					}
					{
						String s = result.get(3);
						s += ";@null@;@fix@;" + (char) 0x2190 + "/1/@cursorleft@;" + (char) 0x2193 + "/1/@cursordown@;"
								+ (char) 0x2192 + "/1/@cursorright@";
						result.set(3, s);
					}
					//
					for (int i = 4; i < result.size(); i++) {
						String line = result.get(i);
						line += ";@null@;@fix@;@null@/3";
						result.set(i, line);
					}
				}
			}
		}
		//
		return result;
	}

	private List<String> readLayoutLines(String layoutName) {
		// This name skips all lookups and builds keys from the focused combo box.
		if ("dynamiccombo".equals(layoutName)) {
			return buildDynamicComboLayout();
		}

		ResourceBundle rb = ResourceBundle.getBundle(CC_TouchFieldGeneric.class.getName());
		int counter;
		List<String> result = new ArrayList<String>();
		counter = 0;
		try {
			// Reads name_0, name_1, and so on until a key is missing; the exception that getString
			// throws ends the loop.
			while (true) {
				String line = rb.getString(layoutName + "_" + counter);
				result.add(line);
				counter++;
			}
		} catch (Throwable t) {
		}
		if (counter != 0) {
			//
		} else {
			//
			if (m_layoutUrl != null) {
				// The language file is tried first: with a default language of "de", "layouts.xml"
				// becomes "layouts_de.xml". It is used only if it contains "<touchlayouts>";
				// otherwise the base URL is read.
				String localizedLayoutURL = m_layoutUrl.replace(".xml", "_" + Locale.getDefault().getLanguage() + ".xml");
				String xml = new DataTransfer(null, null, null).readAndBufferXMLFromURL(localizedLayoutURL);
				if (xml != null && xml.indexOf("<touchlayouts>") >= 0) {
					//
				} else {
					xml = new DataTransfer(null, null, null).readAndBufferXMLFromURL(m_layoutUrl);
				}
				if (xml != null) {
					//
					try {
						SAXParser saxParser = SAXParserCreator.createSAXParser();
						InputSource is = new InputSource(new StringReader(xml));
						TouchLayoutsConfigParser handler = new TouchLayoutsConfigParser(layoutName, result);
						saxParser.parse(is, handler);
					} catch (Throwable t) {
						CLog.L.log(CLog.LL_ERR, "Problem when parsing the touchlayouts configuration", t);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects the lines of the requested layout from the touchlayouts XML
	 */
	class TouchLayoutsConfigParser extends DefaultHandler {
		//
		List<String> i_result;
		//
		String i_layoutName;

		public TouchLayoutsConfigParser(String layoutName, List<String> result) {
			i_layoutName = layoutName;
			i_result = result;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			// Each layout element whose name matches appends its line0, line1, and so on, stopping
			// at the first missing index; with line0 and line2 only line0 is read.
			if ("layout".equals(name)) {
				String layoutName = attributes.getValue("name");
				if (i_layoutName.equals(layoutName)) {
					int counter = 0;
					while (true) {
						String lineName = "line" + counter;
						String line = attributes.getValue(lineName);
						if (line == null) {
							break;
						}
						i_result.add(line);
						counter++;
					}
				}
			}
		}
	}

	/**
	 * Touch fields may override this in order to react on special key texts
	 * 
	 * @return true means that processing should continue
	 *         otherwise immediately return after special processing
	 */
	protected boolean applySpecialRule(String touchedStr) {
		// The default lets every key through to the field.
		return true;
	}

	/**
	 * lower or uppercase conversion required?
	 */
	private boolean checkIfUppercaseConversionRequired() {
		// Both modifiers cancel out: caps lock together with shift gives lower case.
		if (m_capsPressed == false && m_shiftPressed == true) {
			return true;
		}
		if (m_capsPressed == true && m_shiftPressed == false) {
			return true;
		}
		//
		return false;
	}

	private void robotCharacter(int keyCode, char charCode, boolean withKEYTYPED) {
		// Without case handling, so no SHIFT is held; used for commands and navigation keys.
		robotCharacter(keyCode, charCode, withKEYTYPED, false);
	}

	/**
	 * Robot access
	 */
	private void robotCharacter(int keyCode, char charCode, boolean withKEYTYPED, boolean differentLowerAndUpperCase) {
		try {
			// Printable characters go straight to the focused text control as JavaFX events; the
			// Robot is used only when that fails or for control keys.
			if (charCode > ' ') {
				boolean suc = robotFieldCharacter(charCode, differentLowerAndUpperCase);
				if (suc)
					return;
			}
			//
			Robot r = new Robot();
			if (keyCode > 0) {
				int mask = 0;
				// SHIFT is held only for the duration of this single key press.
				if (differentLowerAndUpperCase) {
					if (m_shiftPressed || m_capsPressed) {
						r.keyPress(java.awt.event.KeyEvent.VK_SHIFT);
					}
				}
				r.keyPress(keyCode);
				r.keyRelease(keyCode);
				if (differentLowerAndUpperCase) {
					if (m_shiftPressed || m_capsPressed) {
						r.keyRelease(java.awt.event.KeyEvent.VK_SHIFT);
					}
				}
			} else {
				CLog.L.log(CLog.LL_ERR, "Keycode 0");
			}
		} catch (Throwable t) {
			// If the Robot cannot be created or used, for example in a headless environment, the
			// character is tried once more through field access.
			CLog.L.log(CLog.LL_ERR,
					"Problem processing key: " + keyCode + "/" + charCode + " ==> passing it via field access");
			robotFieldCharacter(charCode, differentLowerAndUpperCase);
		}
	}

	/**
	 * Alternative implementation of robot mode: direct access to the field
	 */
	private boolean robotFieldCharacter(char charCode, boolean differentLowerAndUpperCase) {
		try {
			// The target is the scene's focus owner, not necessarily this keyboard's field.
			// Without a scene the exception is caught and false is returned.
			Node c = getScene().getFocusOwner();
			if (!(c instanceof TextInputControl)) {
				return false;
			}
			//
			boolean shiftPressed = false;
			boolean capsPressed = false;
			if (differentLowerAndUpperCase) {
				// Here either shift or caps lock is enough to upper-case the character.
				if (m_shiftPressed || m_capsPressed) {
					String s = "" + charCode;
					s = s.toUpperCase();
					charCode = s.charAt(0);
					//
					shiftPressed = m_shiftPressed;
					capsPressed = m_capsPressed;
				}
			}
			//
			KeyEvent ke = new KeyEvent(c, c, KeyEvent.KEY_PRESSED, "" + charCode, "" + charCode, KeyCode.UNDEFINED,
					shiftPressed, false, false, false);
			c.fireEvent(ke);
			ke = new KeyEvent(c, c, KeyEvent.KEY_RELEASED, "" + charCode, "" + charCode, KeyCode.UNDEFINED,
					shiftPressed, false, false, false);
			c.fireEvent(ke);
			ke = new KeyEvent(c, c, KeyEvent.KEY_TYPED, "" + charCode, "" + charCode, KeyCode.UNDEFINED, shiftPressed,
					false, false, false);
			c.fireEvent(ke);
			return true;

		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "", t);
			return false;
		}
	}

	/**
	 * Listener handling
	 */
	public static interface IListener {
		/**
		 * Called for the OK key, which also triggers reactOnKeyPressed afterwards.
		 */
		void reactOnOKPressed();

		/**
		 * Called after every enabled key press, commands included.
		 */
		void reactOnKeyPressed();
	}

	private void throwActionEvent(boolean okPressed) {
		if (m_listener != null) {
			if (okPressed) {
				m_listener.reactOnOKPressed();
			} else {
				m_listener.reactOnKeyPressed();
			}
		}
	}

	/**
	 * Cursor navigation
	 */
	class CursorNavigationButton extends TouchKeyButton {

		public CursorNavigationButton(String text, String keyText, int keyCode, CC_FlexTableRow row) {
			// Fixed-size, one unit wide, with key code -1, so the robot's cursor branches send the
			// arrow keys.
			super(text, keyText, keyCode, row, 1, 1, 1, true);
		}

		@Override
		public CCDimension calculateMinimumSize() {
			if (m_textField() != null) {
				if (m_textField() instanceof TATextArea) {
					// Width 25, height matching the neighbouring field or area so the row lines
					// up.
					return new CCDimension(25, mm_taTextArea.getPreferredSize().height);
				}
				return new CCDimension(25, mm_textField.getMinimumSize().height);
			}
			return new CCDimension(25, 25);
		}
	}

	/**
	 * KeyText: @...@ for special keys, char for normal
	 */
	private int keyCode4KeyText(String keyText) {
		//
		// space
		if (keyText.equals(""))
			return java.awt.event.KeyEvent.VK_SPACE;
		//
		if (keyText.length() == 1) {
			// space
			if (keyText.equals(" "))
				return java.awt.event.KeyEvent.VK_SPACE;
			// A few punctuation characters are mapped explicitly; an empty key text is treated as
			// space.
			if (keyText.equals("!"))
				return java.awt.event.KeyEvent.VK_EXCLAMATION_MARK;
			if (keyText.equals("\""))
				return java.awt.event.KeyEvent.VK_QUOTEDBL;
			if (keyText.equals("'"))
				return java.awt.event.KeyEvent.VK_QUOTE;
			if (keyText.equals("$"))
				return java.awt.event.KeyEvent.VK_DOLLAR;
			if (keyText.equals("%"))
				return java.awt.event.KeyEvent.VK_QUOTEDBL;
			// Any other single character uses the extended code of its upper-case form: "a" gives
			// VK_A.
			return java.awt.event.KeyEvent.getExtendedKeyCodeForChar(keyText.toUpperCase().charAt(0));
		}
		if (keyText.equals("@tab@")) {
			return java.awt.event.KeyEvent.VK_TAB;
		}
		if (keyText.equals("@colon@")) {
			return java.awt.event.KeyEvent.VK_COLON;
		}
		if (keyText.equals("@semicolon@")) {
			return java.awt.event.KeyEvent.VK_SEMICOLON;
		}
		// Other multi-character texts, including most commands, get 0, which robotCharacter logs
		// as "Keycode 0" if field access is not used.
		return 0;
	}

	//
	public List<String> buildDynamicComboLayout() {
		// Four items per row, each 2 units wide, so a full row is 8 units.
		int breakFactor = 4;
		int sizeFactor = 2;
		List<String> result = new ArrayList<String>();
		try {
			// If the focus owner is not a ComboBox, the cast fails and the lines built so far are
			// returned.
			ComboBox cb = (ComboBox) getScene().getFocusOwner();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < cb.getItems().size(); i++) {
				if (i % breakFactor == 0) {
					if (line.length() != 0) {
						result.add(line.toString());
						line = new StringBuffer();
					}
				}
				String text = "";
				if (cb.getItems().get(i) != null) {
					text = cb.getItems().get(i).toString();
				}
				// Escaped so the slash cannot be read as a part separator in renderLine.
				text = text.replace("/", CHARX_SLASH);
				if (line.length() != 0) {
					line.append(";");
				}
				line.append(text + "/" + sizeFactor + "/@combo:" + i + "@");
			}
			if (line.length() != 0) {
				// Pads the last row to 8 units. With 6 items, 2 are missing, giving a 4-unit
				// spacer; a full last row still gets an 8-unit spacer.
				int missing = breakFactor - (cb.getItems().size() % breakFactor);
				line.append(";" + "@null@/" + (missing * sizeFactor));
				result.add(line.toString());
			}
			// At least four rows are returned, so robot-mode navigation always takes the branch
			// for layouts longer than three lines.
			while (result.size() < 4) {
				result.add("@null@/" + (breakFactor * sizeFactor));
			}
			//

			return result;

		} catch (Throwable t) {
			// return what we have
		}
		return result;
	}

	//
	public void selectComboItem(int itemIndex) {
		// Any failure, such as no combo box in focus or an index out of range, is ignored.
		try {
			ComboBox cb = (ComboBox) getScene().getFocusOwner();
			Object cbValue = cb.getItems().get(itemIndex);
			cb.setValue(cbValue);
		} catch (Throwable t) {
		}
	}

	private void toUpperCase() {
		// Only registered key buttons are affected; spacers are skipped by the type check.
		for (Node n : m_addedComponents) {
			if (n instanceof TouchKeyButton) {
				TouchKeyButton tkb = (TouchKeyButton) n;
				tkb.toUppercase();
			}
		}
	}

	private void updateLowerUpperCase() {
		// Labels show upper case when either flag is set, and every call is logged at info level.
		if (m_shiftPressed || m_capsPressed) {
			CLog.L.log(CLog.LL_INF, "toUPPERcase");
			toUpperCase();
		} else {
			CLog.L.log(CLog.LL_INF, "toLOWERcase");
			toLowerCase();
		}
	}

	private void toLowerCase() {
		for (Node n : m_addedComponents) {
			if (n instanceof TouchKeyButton) {
				TouchKeyButton tkb = (TouchKeyButton) n;
				tkb.toLowercase();
			}
		}
	}
}
