/*
 * Keeps a plain text string together with a list of formatted ranges, each a begin offset, end
 * offset and format code, and converts between that model and several string forms. The forms are
 * a CSV list of the text plus offset triples, a simple tag markup, HTML for labels or style-class
 * rendering, and editor HTML carrying <cc_N> tags and selection markers. Factory methods build an
 * instance from one form, the set methods parse into m_text and m_formatInfos, and the to methods
 * render back out. A change counter bumped on format changes lets toSmartTextCSV reuse its last
 * result.
 */
package org.daltenia.client.util.valuemgmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;

public class SmartText implements Serializable {

	/**
	 * Format codes: the tens digit picks one style and the ones digit (1 to 3) adds a color, so 21
	 * is underlined red and 52 is highlighted green.
	 */
	public static final int F_REGULAR = 0;
	public static final int F_BOLD = 10;
	public static final int F_UNDERLINED = 20;
	public static final int F_SUBSCRIPT = 30;
	public static final int F_SUPERSCRIPT = 40;
	public static final int F_HIGHLIGHTED = 50;
	public static final int F_HIGHLIGHTEDANCHOR = 60;
	public static final int F_ADDCOLOR_RED = 1;
	public static final int F_ADDCOLOR_GREEN = 2;
	public static final int F_ADDCOLOR_BLUE = 3;

	/**
	 * One formatted range; offsets index into the owning text with the end exclusive, as substring
	 * uses them.
	 */
	public static class SmartTextFormatInfo {
		int i_beginOffset;
		int i_endOffset;
		int i_format;

		public SmartTextFormatInfo(int f_beginOffset, int f_endOffset,
				int f_format) {
			i_beginOffset = f_beginOffset;
			i_endOffset = f_endOffset;
			i_format = f_format;
		}

		/**
		 * Each style test accepts its base code plus color addons 1 to 3, so bold covers 10 to 13.
		 */
		public boolean isBold() {
			if (i_format >= F_BOLD)
				if (i_format <= F_BOLD + 3)
					return true;
			return false;
		}

		public boolean isUnderlined() {
			if (i_format >= F_UNDERLINED)
				if (i_format <= F_UNDERLINED + 3)
					return true;
			return false;
		}

		public boolean isSubscript() {
			if (i_format >= F_SUBSCRIPT)
				if (i_format <= F_SUBSCRIPT + 3)
					return true;
			return false;
		}

		public boolean isSuperscript() {
			if (i_format >= F_SUPERSCRIPT)
				if (i_format <= F_SUPERSCRIPT + 3)
					return true;
			return false;
		}

		/**
		 * Anchor codes 60 to 63 also count as highlighted, so an anchor range is drawn with a
		 * highlight as well.
		 */
		public boolean isHighlighted() {
			if (i_format >= F_HIGHLIGHTED)
				if (i_format <= F_HIGHLIGHTED + 3)
					return true;
			if (i_format >= F_HIGHLIGHTEDANCHOR)
				if (i_format <= F_HIGHLIGHTEDANCHOR + 3)
					return true;
			return false;
		}

		public boolean isAnchor() {
			if (i_format >= F_HIGHLIGHTEDANCHOR)
				if (i_format <= F_HIGHLIGHTEDANCHOR + 3)
					return true;
			return false;
		}

		/**
		 * Ones digit of the code: 0 means no color, and 23 gives 3 (blue).
		 */
		public int getColorAddon() {

			return i_format % 10;
		}

		public int getBeginOffset() {
			return i_beginOffset;
		}

		public int getEndOffset() {
			return i_endOffset;
		}

		public int getFormat() {
			return i_format;
		}
	}

	/**
	 * m_changeIndex counts format changes, and the two LastGet fields hold the cached CSV string
	 * and the counter value it was built at; the -1 start makes the first toSmartTextCSV call
	 * always build.
	 */
	int m_changeIndex = 0;
	int m_changeIndexLastGet = -1;
	String m_smartTextCSVLastGet = null;

	String m_text;
	ArrayList<SmartTextFormatInfo> m_formatInfos = new ArrayList<SmartTextFormatInfo>();

	private SmartText() {

	}

	public static SmartText createSmartTextByPlainText(String f_text) {
		SmartText result = new SmartText();
		result.m_text = f_text;
		return result;
	}

	public static SmartText createSmartTextByCSV(String csvText) {
		SmartText result = new SmartText();
		result.setSmartTextCSV(csvText);
		return result;
	}

	public static SmartText createSmartTextByXML(String xmlText) {
		SmartText result = new SmartText();
		result.setSmartTextXML(xmlText);
		return result;
	}

	public static SmartText createSmartTextByHTML(String htmlText) {
		SmartText result = new SmartText();
		result.setSmartTextEditorHTML(htmlText);
		return result;

	}

	public String getText() {
		return m_text;
	}

	public void addTextFormatInfo(int f_beginOffset, int f_endOffset,
			int f_format) {
		// Bumping the counter makes the next toSmartTextCSV rebuild instead of returning the
		// cached string.
		updateChangeIndex();
		m_formatInfos.add(new SmartTextFormatInfo(f_beginOffset, f_endOffset,
				f_format));
	}

	public void clearFormatInfos() {
		updateChangeIndex();
		m_formatInfos.clear();
	}

	/**
	 * Null or empty input leaves no text and no ranges. Otherwise field 0 is the text and each
	 * following group of three fields is begin, end and format, so fields "Hello
	 * world","0","5","10" give one bold range over "Hello". Unparsable numbers become 0 through
	 * the decodeInt default. A trailing incomplete group throws inside the loop, and the catch
	 * logs it and keeps the ranges added so far.
	 */
	public void setSmartTextCSV(String f_smartText) {
		if (f_smartText == null || f_smartText.length() == 0) {
			m_text = null;
			m_formatInfos.clear();
		} else {
			try {
				String[] values = ValueManager.decodeCSV(f_smartText);
				m_text = values[0];
				m_formatInfos.clear();
				for (int i = 1; i < (values.length); i += 3) {
					int beginOffset = ValueManager.decodeInt(values[i], 0);
					int endOffset = ValueManager.decodeInt(values[i + 1], 0);
					int format = ValueManager.decodeInt(values[i + 2], 0);
					addTextFormatInfo(beginOffset, endOffset, format);
				}
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR,
						"Problem when parsing smart text: " + f_smartText);
				CLog.L.log(CLog.LL_ERR, "", t);
			}
		}
		// Caching the input with the counter as it stands after all the adds makes toSmartTextCSV
		// return this exact string until the formats change.
		m_smartTextCSVLastGet = f_smartText;
		m_changeIndexLastGet = m_changeIndex;
	}

	/**
	 * Scans for the earliest opening tag from TAGS_OPEN, copies the text before it, then copies
	 * everything up to the matching close as the tagged range, measured in the output buffer.
	 * Nested tags are not parsed: in "<b><u>x</u></b>" the inner tags stay as literal text inside
	 * the bold range. Example: "a<b>bc</b>d" gives text "abcd" and range (1,3,F_BOLD).
	 */
	public void setSmartTextXML(String xmlText) {
		if (xmlText == null) {
			m_text = null;
			m_formatInfos.clear();
		} else {
			try {
				int currentIndex = 0;
				StringBuffer sb = new StringBuffer();
				while (true) {
					int foundCharIndex = Integer.MAX_VALUE;
					int foundTagCounter = 0;
					int counter = 0;
					for (String tag : TAGS_OPEN) {
						int index = xmlText.indexOf(tag, currentIndex);
						if (index >= 0 && index < foundCharIndex) {
							foundCharIndex = index;
							foundTagCounter = counter;
						}
						counter++;
					}
					if (foundCharIndex == Integer.MAX_VALUE) {
						sb.append(xmlText.substring(currentIndex));
						break;
					}
					sb.append(xmlText.substring(currentIndex, foundCharIndex));
					int foundEndTagCharIndex = xmlText.indexOf(
							TAGS_CLOSE[foundTagCounter], currentIndex);
					// An unclosed tag ends parsing, and the text from that opening tag on is
					// dropped.
					if (foundEndTagCharIndex < 0) {
						// tag is not closed
						break;
					}
					int offsetBegin = sb.length();
					sb.append(xmlText.substring(foundCharIndex
							+ TAGS_OPEN[foundTagCounter].length(),
							foundEndTagCharIndex));
					int offsetEnd = sb.length();
					currentIndex = foundEndTagCharIndex
							+ TAGS_CLOSE[foundTagCounter].length();
					addTextFormatInfo(offsetBegin, offsetEnd,
							TAGS_FORMATS[foundTagCounter]);
				}
				m_text = sb.toString();
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "", t);
			}
		}
	}

	/**
	 * The cache check comes before the null check, so a null or empty string cached by
	 * setSmartTextCSV is returned as is.
	 */
	public String toSmartTextCSV() {
		if (m_changeIndex == m_changeIndexLastGet) {
			return m_smartTextCSVLastGet;
		}
		if (m_text == null)
			return null;
		List<String> values = new ArrayList<String>();
		values.add(getText());
		for (SmartTextFormatInfo stfi : m_formatInfos) {
			values.add("" + stfi.i_beginOffset);
			values.add("" + stfi.i_endOffset);
			values.add("" + stfi.i_format);
		}
		m_smartTextCSVLastGet = ValueManager.encodeCSV(values);
		m_changeIndexLastGet = m_changeIndex;
		return m_smartTextCSVLastGet;
	}

	/**
	 * Walking the ranges from last to first keeps earlier offsets valid while tags are spliced in,
	 * as long as ranges are stored in ascending, non-overlapping order, which is how
	 * setSmartTextXML produces them. Each range gets one tag, chosen by the priority below. Color
	 * addons are not written, and anchor codes come out as <highlighted>.
	 */
	public String toSmartTextXML() {
		String result = m_text;
		for (int i = getFormatInfos().size() - 1; i >= 0; i--) {
			SmartTextFormatInfo stfi = getFormatInfos().get(i);
			String tagBegin = null;
			String tagEnd = null;
			if (stfi.isBold()) {
				tagBegin = "<b>";
				tagEnd = "</b>";
			} else if (stfi.isUnderlined()) {
				tagBegin = "<u>";
				tagEnd = "</u>";
			} else if (stfi.isSubscript()) {
				tagBegin = "<sub>";
				tagEnd = "</sub>";
			} else if (stfi.isSuperscript()) {
				tagBegin = "<sup>";
				tagEnd = "</sup>";
			} else if (stfi.isHighlighted()) {
				tagBegin = "<highlighted>";
				tagEnd = "</highlighted>";
			}
			if (tagBegin != null) {
				result = result.substring(0, stfi.i_beginOffset) + tagBegin
						+ result.substring(stfi.i_beginOffset,
								stfi.i_endOffset) + tagEnd
						+ result.substring(stfi.i_endOffset);
			}
		}

		return result;
	}

	@Override
	public String toString() {
		return toSmartTextCSV();
	}

	public String toLabelHTMLString() {
		return toHTMLString(true, false);
	}

	public String toHTMLString() {
		return toHTMLString(false, true);
	}

	/**
	 * Returns the raw text, with no <html> wrapper, when there are no ranges. Otherwise tags are
	 * inserted from the last range back and line endings are converted only afterwards, so offsets
	 * stay aligned with m_text during insertion.
	 */
	public String toHTMLString(boolean oneLine, boolean useStyleClasses) {
		if (m_text == null)
			return null;
		if (m_formatInfos.size() == 0)
			return m_text;
		String result = m_text;
		if (oneLine) {
			// Space, tab and newline are replaced one-for-one, so these replacements keep offsets
			// aligned with m_text; carriage returns are removed once the tags are in.
			result = result.replace(' ', '\u00A0');
			result = result.replace('\t', '\u00A0');
			result = result.replace('\n', '\u00A0');
		}
		for (int i = m_formatInfos.size() - 1; i >= 0; i--) {
			SmartTextFormatInfo stfi = m_formatInfos.get(i);
			if (!useStyleClasses) {

				int colorAddon = stfi.getColorAddon();

				String colorBegin = null;
				String colorEnd = null;
				if (colorAddon != 0) {
					switch (colorAddon) {
					case SmartText.F_ADDCOLOR_RED:
						colorBegin = "<font color=\"#800000\">";
						colorEnd = "</font>";
						break;
					case SmartText.F_ADDCOLOR_GREEN:
						colorBegin = "<font color=\"#008000\">";
						colorEnd = "</font>";
						break;
					case SmartText.F_ADDCOLOR_BLUE:
						colorBegin = "<font color=\"#000080\">";
						colorEnd = "</font>";
						break;
					}
				}
				// Closing tags go in first because inserting at the end offset leaves the begin
				// offset valid. Each insert at the same index lands left of the one before, so the
				// openers below come out in mirror order of the closers and the markup nests
				// properly. Example: format 21 over (0,5) of "Hello world" gives <font
				// color="#800000"><u>Hello</u></font> world.
				if (stfi.isBold()) {
					result = insertText(result, "</b>", stfi.i_endOffset);
				}
				if (stfi.isSubscript()) {
					result = insertText(result, "</sub>", stfi.i_endOffset);
				}
				if (stfi.isSuperscript()) {
					result = insertText(result, "</sup>", stfi.i_endOffset);
				}
				if (stfi.isUnderlined()) {
					result = insertText(result, "</u>", stfi.i_endOffset);
				}
				if (stfi.isHighlighted()) {
					result = insertText(result, "</span>", stfi.i_endOffset);
				}
				if (colorAddon != 0) {
					result = insertText(result, colorEnd, stfi.i_endOffset);
				}

				if (stfi.isBold()) {
					result = insertText(result, "<b>", stfi.i_beginOffset);
				}
				if (stfi.isSubscript()) {
					result = insertText(result, "<sub>", stfi.i_beginOffset);
				}
				if (stfi.isSuperscript()) {
					result = insertText(result, "<sup>", stfi.i_beginOffset);
				}
				if (stfi.isUnderlined()) {
					result = insertText(result, "<u>", stfi.i_beginOffset);
				}
				if (stfi.isHighlighted()) {
					result = insertText(result,
							"<span style=\"background-color:#FFFFC0\">",
							stfi.i_beginOffset);
				}
				if (stfi.isAnchor()) {
					result = insertText(result,
							"<span id=\"ccscrollanchor\"/>",
							stfi.i_beginOffset);
				}
				if (colorAddon != 0) {
					result = insertText(result, colorBegin, stfi.i_beginOffset);
				}
			} else {
				// Style-class mode marks each range with a span whose class is cc_ plus the full
				// format code, such as cc_52, and anchor ranges also carry the scroll anchor id.
				result = insertText(result, "</span>", stfi.i_endOffset);
				if (!stfi.isAnchor()) {
					result = insertText(result,
							"<span class=\"cc_" + stfi.getFormat() + "\"/>",
							stfi.i_beginOffset);
				} else {
					result = insertText(
							result,
							"<span id=\"ccscrollanchor\" class=\"cc_"
									+ stfi.getFormat() + "\"/>",
							stfi.i_beginOffset);
				}
			}
		}
		result = result.replace("\r", "");
		if (!oneLine) {
			result = result.replace('\t', ' ');
			result = result.replace("\n", "<br>");
		}
		return "<html>" + result + "</html>";
	}

	/**
	 * index must lie in 0..s.length(), or substring throws.
	 */
	private static String insertText(String s, String f_insertString, int index) {
		return s.substring(0, index) + f_insertString + s.substring(index);
	}

	/**
	 * Input without any closing tag is returned unchanged and unwrapped; tags other than
	 * highlighted, such as <b>, pass through as HTML.
	 */
	public static String convertSmartTextXMLToLabelHTML(String s) {
		if (s == null)
			return null;
		if (s.indexOf("</") < 0)
			return s;
		String result = s;
		result = result.replace("<highlighted>",
				"<span style=\"background-color:#FFFFC0\">");
		result = result.replace("</highlighted>", "</span>");

		result = "<html>" + result + "</html>";
		return result;
	}

	/**
	 * Parses the CSV and renders it as a one-line label with inline tags.
	 */
	public static String convertSmartTextCSVToLabelHTML(String s,
			boolean replaceSpaces) {
		if (s == null)
			return null;
		SmartText st = SmartText.createSmartTextByCSV(s);
		return st.toLabelHTMLString();
	}

	/**
	 * Selection offsets in the tag-free text, set by setSmartTextEditorHTML; -1 means no marker
	 * was seen.
	 */
	int m_htmlSelectionStart = -1;

	public int getHtmlSelectionStart() {
		return m_htmlSelectionStart;
	}

	public int getHtmlSelectionEnd() {
		return m_htmlSelectionEnd;
	}

	int m_htmlSelectionEnd = -1;

	/**
	 * Keeps only the body content, removes line breaks and collapses runs of spaces to one, so the
	 * text and its offsets follow the rendered content.
	 */
	private void setSmartTextEditorHTML(String s) {

		s = s.replace("&nbsp;", "\u00a0");

		// find body
		int index1 = s.indexOf("<body");
		index1 = s.indexOf(">", index1 + 5) + 1;
		int index2 = s.indexOf("</body");
		s = s.substring(index1, index2);
		s = s.replace("\r", "");
		s = s.replace("\n", "");
		while (s.indexOf("  ") >= 0) {
			s = s.replace("  ", " ");
		}

		List<String> tags = new ArrayList<String>();
		List<Integer> indices = new ArrayList<Integer>();

		// copy out tags, remembering their position in the remaining text
		int currentIndex = 0;
		// Each tag is cut out of s as it is found, so its recorded index is its position in the
		// tag-free text, and scanning resumes at that same index. A "<" with no later ">" ends the
		// scan and stays in the text.
		while (true) {
			// decode until end
			int tagIndex = s.indexOf("<", currentIndex);
			if (tagIndex < 0)
				break;
			int tagIndex2 = s.indexOf('>', tagIndex + 1);
			if (tagIndex2 < 0)
				break;
			String tag = s.substring(tagIndex, tagIndex2 + 1);
			tags.add(tag);
			indices.add(tagIndex);
			s = s.substring(0, tagIndex) + s.substring(tagIndex2 + 1);
			currentIndex = tagIndex;
		}
		m_text = s;

		// now derive selection and format infos from the tags
		for (int i = 0; i < tags.size(); i++) {
			String tag = tags.get(i);
			if (tag.equals("<selectionBegin/>")) {
				m_htmlSelectionStart = indices.get(i);
				continue;
			}
			if (tag.equals("<selectionEnd/>")) {
				m_htmlSelectionEnd = indices.get(i);
				continue;
			}
			if (tag.startsWith("</"))
				continue;
			// try to find closing tag
			int closingTagIndex = i;
			for (int j = i + 1; j < tags.size(); j++) {
				String closingTag = tags.get(j);
				if (closingTag.equals("</" + tag.substring(1))) {
					closingTagIndex = j;
					break;
				}
			}
			if (closingTagIndex < 0)
				continue;
			// identify tagged stuff
			if (tag.startsWith("<cc_")) {
				String numberString = tag.substring(4, tag.length() - 1);
				int number = ValueManager.decodeInt(numberString, -1);
				if (number >= 0) {
					addTextFormatInfo(indices.get(i),
							indices.get(closingTagIndex), number);
				}
			}
		}
	}

	public static String convertHTMLToPlainText(String s) {
		return ValueManager.removeAllHtmlTagsIfHtmlString(s);
	}

	/**
	 * TAGS_OPEN, TAGS_CLOSE and TAGS_FORMATS are parallel by index and must stay aligned.
	 */
	static String[] TAGS_OPEN = { "<b>", "<u>", "<sub>", "<sup>",
			"<highlighted>", "<highlightedanchor>" };

	static String[] TAGS_CLOSE = { "</b>", "</u>", "</sub>", "</sup>",
			"</highlighted>", "</highlightedanchor>" };

	static final int[] TAGS_FORMATS = { SmartText.F_BOLD,
			SmartText.F_UNDERLINED, SmartText.F_SUBSCRIPT,
			SmartText.F_SUPERSCRIPT, SmartText.F_HIGHLIGHTED,
			SmartText.F_HIGHLIGHTEDANCHOR};

	/**
	 * Returns the begin offset of the last anchor range in the list, or 0 if there is none.
	 */
	public int getScrollAnchorPosition() {
		int result = 0;
		for (SmartTextFormatInfo fi : m_formatInfos) {
			if (fi.isAnchor()) {
				result = fi.i_beginOffset;
			}
		}
		return result;
	}

	/**
	 * Returns the live list; the CSV cache tracks only the counter that addTextFormatInfo and
	 * clearFormatInfos bump.
	 */
	public ArrayList<SmartTextFormatInfo> getFormatInfos() {
		return m_formatInfos;
	}

	private void updateChangeIndex() {
		m_changeIndex++;
	}
}
