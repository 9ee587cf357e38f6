/*
 * Connects a tab line described by the server to a CC_TabbedLine control. Attribute setters store
 * decoded values, most of them with a change flag, and applyComponentData later pushes the flagged
 * or non-null values to the control and clears the flags. Child TABBEDLINETABElement objects get
 * their buttons from this element through registerTABBEDLINETAB and give them back through
 * unregisterTABBEDLINETAB. When a button is clicked or closed, reactOnAction and
 * reactOnCloseAction find the child that owns it, trigger that child's server call and record the
 * new value as dirty. m_value holds either a child's selection id or a child index as text, and
 * findIndexForValue turns it back into an index.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_TabbedLine;
import org.daltenia.fxclient.cccontrols.impl.CC_TabbedLine.ITabbedLineListener;
import org.daltenia.fxclient.cccontrols.impl.CC_TabbedLine.TabButton;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

public class TABBEDLINEElement extends PageElementColumn implements ITabbedLineListener {

	/**
	 * The paint and foreground strings have no change flag, so applyComponentData passes each
	 * non-null one to the control again on every call.
	 */
	String m_bgpaintdefault;
	String m_bgpaintselected;
	String m_bgpaintrollover;
	String m_bgpaintdefaultfirst;
	String m_bgpaintselectedfirst;
	String m_bgpaintrolloverfirst;
	String m_bgpaintdefaultlast;
	String m_bgpaintselectedlast;
	String m_bgpaintrolloverlast;
	String m_bgpaintdefaultonly;
	String m_bgpaintselectedonly;
	String m_bgpaintrolloveronly;
	String m_foregrounddefault;
	String m_foregroundselected;
	String m_foregroundrollover;
	String m_fxstyleseqtabs;
	/**
	 * Each m_change flag marks a value set since the last applyComponentData, which pushes only
	 * the flagged values and then resets the flags.
	 */
	boolean m_changeFxstyleseqtabs = false;
	
	boolean m_cutwidth = false;
	/**
	 * No change flag: applyComponentData passes this to the control on every call.
	 */
	boolean m_reselectable = false;
	
	/**
	 * Sent to the control at once by setTabheight, not during applyComponentData.
	 */
	int m_tabheight;

	/**
	 * Forwards straight to the control without buffering, so createComponent must already have
	 * run; otherwise m_tabbedLine is null and this throws NullPointerException.
	 */
	public void setFont(String s) {
		m_tabbedLine.setFont(s);
	}

	public void setFontselected(String s) {
		m_tabbedLine.setFontselected(s);
	}

	public void setFxstyleseqtabs(String s) {
		m_fxstyleseqtabs = s;
		m_changeFxstyleseqtabs = true;
	}

	public String getFxstyleseqtabs() {
		return m_fxstyleseqtabs;
	}

	int m_indentwidth;
	int m_taboverlap = 0;
	boolean m_menuiconvisible = true;
	/**
	 * Starts true, but setWithscrollicons passes false as the decodeBoolean fallback.
	 */
	boolean m_withscrollicons = true;
	boolean m_changeWithscrollicons = false;

	/**
	 * Either a child's selection id or a child index as decimal text; it stays null until setValue
	 * or a tab click sets it.
	 */
	String m_value;
	boolean m_changeValue;
	boolean m_changeIndentwidth;
	boolean m_changeCutwidth = false;
	boolean m_changeTaboverlap = false;
	boolean m_changeMenuiconvisible = false;

	public void setMenuiconvisible(String s) {
		m_menuiconvisible = ValueManager.decodeBoolean(s, true);
		m_changeMenuiconvisible = true;
	}

	public String getMenuiconvisible() {
		return "" + m_menuiconvisible;
	}

	public void setTaboverlap(String s) {
		m_taboverlap = ValueManager.decodeSize(s, 0);
		m_changeTaboverlap = true;
	}

	public String getTaboverlap() {
		return "" + m_taboverlap;
	}

	public void setBgpaintdefault(String s) {
		m_bgpaintdefault = s;
	}

	public String getBgpaintdefault() {
		return m_bgpaintdefault;
	}

	public void setBgpaintselected(String s) {
		m_bgpaintselected = s;
	}

	public String getBgpaintselected() {
		return m_bgpaintselected;
	}

	public void setBgpaintrollover(String s) {
		m_bgpaintrollover = s;
	}

	public String getBgpaintrollover() {
		return m_bgpaintrollover;
	}

	public void setBgpaintdefaultfirst(String s) {
		m_bgpaintdefaultfirst = s;
	}

	public String getBgpaintdefaultfirst() {
		return m_bgpaintdefaultfirst;
	}

	public void setBgpaintselectedfirst(String s) {
		m_bgpaintselectedfirst = s;
	}

	public String getBgpaintselectedfirst() {
		return m_bgpaintselectedfirst;
	}

	public void setBgpaintrolloverfirst(String s) {
		m_bgpaintrolloverfirst = s;
	}

	public String getBgpaintrolloverfirst() {
		return m_bgpaintrolloverfirst;
	}

	public void setBgpaintdefaultlast(String s) {
		m_bgpaintdefaultlast = s;
	}

	public String getBgpaintdefaultlast() {
		return m_bgpaintdefaultlast;
	}

	public void setBgpaintselectedlast(String s) {
		m_bgpaintselectedlast = s;
	}

	public String getBgpaintselectedlast() {
		return m_bgpaintselectedlast;
	}

	public void setBgpaintrolloverlast(String s) {
		m_bgpaintrolloverlast = s;
	}

	public String getBgpaintrolloverlast() {
		return m_bgpaintrolloverlast;
	}

	public void setBgpaintdefaultonly(String s) {
		m_bgpaintdefaultonly = s;
	}

	public String getBgpaintdefaultonly() {
		return m_bgpaintdefaultonly;
	}

	public void setBgpaintselectedonly(String s) {
		m_bgpaintselectedonly = s;
	}

	public String getBgpaintselectedonly() {
		return m_bgpaintselectedonly;
	}

	public void setBgpaintrolloveronly(String s) {
		m_bgpaintrolloveronly = s;
	}

	public String getBgpaintrolloveronly() {
		return m_bgpaintrolloveronly;
	}

	public void setForegrounddefault(String s) {
		m_foregrounddefault = s;
	}

	public String getForegrounddefault() {
		return m_foregrounddefault;
	}

	public void setForegroundselected(String s) {
		m_foregroundselected = s;
	}

	public String getForegroundselected() {
		return m_foregroundselected;
	}

	public void setForegroundrollover(String s) {
		m_foregroundrollover = s;
	}

	public String getForegroundrollover() {
		return m_foregroundrollover;
	}

	public void setIndentwidth(String s) {
		// -10 is the fallback given to decodeSize; the result reaches the control's setIndent on
		// the next applyComponentData.
		m_indentwidth = ValueManager.decodeSize(s, -10);
		m_changeIndentwidth = true;
	}

	public String getIndentwidth() {
		return "" + m_indentwidth;
	}

	public void setValue(String s) {
		m_value = s;
		m_changeValue = true;
	}

	public String getValue() {
		// String concatenation turns a null m_value into the text "null".
		return "" + m_value;
	}

	@Override
	public void setCutwidth(String s) {
		m_cutwidth = ValueManager.decodeBoolean(s, false);
		m_changeCutwidth = true;
	}

	@Override
	public String getCutwidth() {
		return "" + m_cutwidth;
	}

	public void setReselectable(String s) {
		// No change flag is set; the value is pushed on every applyComponentData.
		m_reselectable = ValueManager.decodeBoolean(s, false);
	}

	public String getReselectable() {
		return "" + m_reselectable;
	}

	public boolean getReselectableAsBoolean() {
		return m_reselectable;
	}

	public void setWithscrollicons(String s) {
		m_withscrollicons = ValueManager.decodeBoolean(s, false);
		m_changeWithscrollicons = true;
	}

	public String getWithscrollicons() {
		return "" + m_withscrollicons;
	}

	public void setTabheight(String s) {
		// Applied to the control immediately, so like setFont it needs createComponent to have
		// run; -1 is the decodeSize fallback.
		m_tabheight = ValueManager.decodeSize(s, -1);
		m_tabbedLine.setButtonHeight(m_tabheight);
	}

	public String getTabheight() {
		return "" + m_tabheight;
	}

	protected CC_TabbedLine m_tabbedLine;

	@Override
	public void createComponent() {
		// Passes this element, which implements ITabbedLineListener, to the new control.
		m_tabbedLine = new CC_TabbedLine(getPage(), this, getId(), false);
	}

	@Override
	public void destroyElement() {
		super.destroyElement();
		// After this, any setter or apply call that uses m_tabbedLine throws NullPointerException.
		m_tabbedLine = null;
	}

	@Override
	public CC_Control getComponent() {
		return m_tabbedLine;
	}

	/**
	 * Creates a new button on the control and returns it to the calling tab, which keeps it as its
	 * component; reactOnAction later finds the tab again by comparing button references.
	 */
	public CC_TabbedLine.TabButton registerTABBEDLINETAB(TABBEDLINETABElement tabbedLineTab) {
		TabButton but = m_tabbedLine.createButton();
		return but;
	}

	public void unregisterTABBEDLINETAB(TabButton but) {
		// Called from the tab's destroyElement before the tab's own teardown.
		m_tabbedLine.removeButton(but);
	}

	@Override
	public void applyComponentData() {
		// The tab style sequence is pushed before super.applyComponentData, while all other
		// attributes are pushed after it.
		if (m_changeFxstyleseqtabs) {
			m_changeFxstyleseqtabs = false;
			m_tabbedLine.setFxStyleSeqTabs(m_fxstyleseqtabs);
		}
		super.applyComponentData();
		m_tabbedLine.setReselectable(m_reselectable);
		if (m_changeMenuiconvisible) {
			m_changeMenuiconvisible = false;
			m_tabbedLine.setMenuIconVisible(m_menuiconvisible);
		}
		if (m_changeTaboverlap) {
			m_changeTaboverlap = false;
			m_tabbedLine.setTabOverlap(m_taboverlap);
		}
		if (m_changeCutwidth) {
			m_changeCutwidth = false;
			m_tabbedLine.setCutWidth(m_cutwidth);
		}
		if (m_changeWithscrollicons) {
			m_changeWithscrollicons = false;
			m_tabbedLine.setNavigationButtonVisible(m_withscrollicons);
		}
		if (m_bgpaintdefault != null)
			m_tabbedLine.setBgpaintdefault(m_bgpaintdefault);
		if (m_bgpaintselected != null)
			m_tabbedLine.setBgpaintselected(m_bgpaintselected);
		if (m_bgpaintrollover != null)
			m_tabbedLine.setBgpaintrollover(m_bgpaintrollover);
		if (m_bgpaintdefaultfirst != null)
			m_tabbedLine.setBgpaintdefaultfirst(m_bgpaintdefaultfirst);
		if (m_bgpaintselectedfirst != null)
			m_tabbedLine.setBgpaintselectedfirst(m_bgpaintselectedfirst);
		if (m_bgpaintrolloverfirst != null)
			m_tabbedLine.setBgpaintrolloverfirst(m_bgpaintrolloverfirst);
		if (m_bgpaintdefaultlast != null)
			m_tabbedLine.setBgpaintdefaultlast(m_bgpaintdefaultlast);
		if (m_bgpaintselectedlast != null)
			m_tabbedLine.setBgpaintselectedlast(m_bgpaintselectedlast);
		if (m_bgpaintrolloverlast != null)
			m_tabbedLine.setBgpaintrolloverlast(m_bgpaintrolloverlast);
		if (m_bgpaintdefaultonly != null)
			m_tabbedLine.setBgpaintdefaultonly(m_bgpaintdefaultonly);
		if (m_bgpaintselectedonly != null)
			m_tabbedLine.setBgpaintselectedonly(m_bgpaintselectedonly);
		if (m_bgpaintrolloveronly != null)
			m_tabbedLine.setBgpaintrolloveronly(m_bgpaintrolloveronly);
		if (m_foregrounddefault != null)
			m_tabbedLine.setForegrounddefault(m_foregrounddefault);
		if (m_foregroundselected != null)
			m_tabbedLine.setForegroundselected(m_foregroundselected);
		if (m_foregroundrollover != null)
			m_tabbedLine.setForegroundrollover(m_foregroundrollover);
		if (m_changeIndentwidth) {
			m_changeIndentwidth = false;
			m_tabbedLine.setIndent(m_indentwidth);
		}
		// A value from the server becomes a child index through findIndexForValue. For example,
		// "reports" selects the child whose selection id is "reports", and "1" with no matching id
		// selects the second child.
		if (m_changeValue) {
			m_changeValue = false;
			try {
				// The index is not range-checked here, so "5" with three tabs makes get throw; the
				// catch logs the passed value instead of aborting the rest of the apply.
				TabButton button = ((TABBEDLINETABElement) getChildren().get(findIndexForCurrentValue())).getComponent();
				m_tabbedLine.selectButton(button, false);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_WAR, "Selection of tab could not be executed");
				CLog.L.log(CLog.LL_WAR, "Selection value passed from server: " + m_value);
			}
		}
		// If nothing is selected yet, including after a failed lookup above, the first tab is
		// selected; with no children nothing is selected.
		if (m_tabbedLine.getSelectedButton() == null) {
			if (getChildren().size() > 0) {
				TabButton firstButton = ((TABBEDLINETABElement) getChildren().get(0)).getComponent();
				m_tabbedLine.selectButton(firstButton, false);
			}
		}
	}

	/**
	 * The child is found by comparing each tab's button by reference with the clicked one, not
	 * through the index argument. The third tab with selection id "reports" sets m_value to
	 * "reports"; without an id it becomes "2".
	 */
	public void reactOnAction(int index, TabButton but) {
		for (int i = 0; i < getChildren().size(); i++) {
			TABBEDLINETABElement tlt = (TABBEDLINETABElement) getChildren().get(i);
			if (tlt.getComponent() == but) {
				// The server call is triggered before m_value is updated and marked dirty.
				tlt.processSelection();
				m_value = "" + getChildren().indexOf(tlt);
				if (tlt.getSelectionid() != null) {
					m_value = tlt.getSelectionid();
				}
				// Records the new value under this element's id as changed data.
				registerDirtyInformation(getId(), getValue());
				break;
			}
		}
	}

	@Override
	public void reactOnCloseAction(int index, TabButton but) {
		for (int i = 0; i < getChildren().size(); i++) {
			TABBEDLINETABElement tlt = (TABBEDLINETABElement) getChildren().get(i);
			if (tlt.getComponent() == but) {
				tlt.processCloseSelection();
				m_value = "" + getChildren().indexOf(tlt);
				if (tlt.getSelectionid() != null) {
					m_value = tlt.getSelectionid();
				}
				registerDirtyInformation(getId(), getValue());
				break;
			}
		}
	}

	/**
	 * Moves the control's button first and then the child element, keeping the button order and
	 * the getChildren order in step; index-based selection in findIndexForValue and reactOnAction
	 * depends on both orders matching.
	 */
	public void moveChildElement(PageElement child, int toIndex) {
		// Children that are not tabs are only moved in the element list.
		if (child instanceof TABBEDLINETABElement) {
			TABBEDLINETABElement tltChild = (TABBEDLINETABElement) child;
			m_tabbedLine.moveButton(tltChild.getComponent(), toIndex);
		}
		super.moveChildElement(child, toIndex);
	}

	public void updateComponentAfterChildUpdate() {
		super.updateComponentAfterChildUpdate();
		if (!getChildren().isEmpty()) {
			// Unlike applyComponentData, the range is checked first; for example, m_value "4" with
			// four tabs gives index 4, which is logged as an error and leaves the selection
			// unchanged.
			int value = findIndexForCurrentValue();
			if (value >= 0 && value < getChildren().size()) {
				TabButton firstButton = ((TABBEDLINETABElement) getChildren().get(value)).getComponent();
				m_tabbedLine.selectButton(firstButton, false);
			} else {
				CLog.L.log(CLog.LL_ERR, "Index does not fit to tabbed line: " + m_value);
			}
		}
	}

	private int findIndexForCurrentValue() {
		return findIndexForValue(m_value);
	}

	/**
	 * Selection ids are tried first, in child order, so the first matching child wins, and tabs
	 * without an id are skipped. If none matches, the value is decoded as an integer with fallback
	 * 0: "2" gives 2 and an unmatched id "gone" gives 0. The result can be negative or past the
	 * last child, so callers must handle that.
	 */
	private int findIndexForValue(String value) {
		for (int i = 0; i < getChildren().size(); i++) {
			TABBEDLINETABElement tlt = (TABBEDLINETABElement) getChildren().get(i);
			if (tlt.getSelectionid() != null) {
				if (ValueManager.checkIfStringsAreEqual(value, tlt.getSelectionid())) {
					return i;
				}
			}
		}
		return ValueManager.decodeInt(value, 0);
	}
}
