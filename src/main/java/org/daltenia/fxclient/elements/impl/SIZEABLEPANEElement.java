/*
 * Wraps a flex-table container in a sizeable pane whose sizer the user can drag, and keeps the
 * pane's settings in line with string properties set on the element. Each setter decodes and
 * stores its value and raises a change flag. applyComponentData later pushes only the flagged
 * groups to the pane and clears their flags. While the user drags, the inner listener updates the
 * pane's preferred height or width. Once dragging ends, it also records the new size as dirty
 * information under the element id.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_SizeablePane;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.elements.PageElementContainer;

public class SIZEABLEPANEElement extends PageElementContainer {
	
	SIZEABLEPANEElement m_this = this;
	
	CC_FlexTable m_container;
	CC_SizeablePane m_sizeablePane;
	
	String m_sizerbackground = null;
	boolean m_changeSizerbackground = false;
	
	/**
	 * Read by both the apply step and the listener. The pane is horizontal only for exactly
	 * "horizontal", while the listener sizes the height only for exactly "vertical".
	 */
	String m_orientation = "vertical";
	boolean m_sizeratleftortopside = false; 
	boolean m_sizeratrightorbottomside = true;
	int m_sizersize = 4;
	
	/**
	 * -1 is both the initial value and the fallback decodeInt uses for text it cannot read.
	 */
	int m_minsize = -1;
	int m_maxsize = -1;
	boolean m_changeMinMaxSize = false;

	/**
	 * One flag covers orientation, both sizer sides and sizer size, so changing any one of them
	 * re-sends all four on the next apply.
	 */
	boolean m_changeSizer = false;

	public void setOrientation(String s) {
		// Setting the same orientation again raises no flag; the other setters flag even when the
		// value is unchanged.
		if (ValueManager.checkIfStringsAreEqual(s, m_orientation))
			return;
		m_orientation = s;
		m_changeSizer = true;
	}
	public String getOrientation() {
		return m_orientation;
	}
	
	public void setSizeratleftortopside(String s) {
		m_sizeratleftortopside = ValueManager.decodeBoolean(s, false);
		m_changeSizer = true;
	}
	public String getSizeratleftortopside() {
		return "" + m_sizeratleftortopside;
	}
	
	public void setSizeratrightorbottomside(String s) {
		m_sizeratrightorbottomside = ValueManager.decodeBoolean(s, true);
		m_changeSizer = true;
	}
	public String getSizeratrightorbottomside() {
		return "" + m_sizeratrightorbottomside;
	}
	
	public void setSizerbackground(String v) {
		m_sizerbackground = v;
		m_changeSizerbackground = true;
	}
	public String getSizerbackground() {
		return m_sizerbackground;
	}
	
	public void setMinsize(String v) {
		m_minsize = ValueManager.decodeInt(v, -1);
		m_changeMinMaxSize = true;
	}
	public String getMinsize() {
		return "" + m_minsize;
	}
	
	public void setMaxsize(String v) {
		m_maxsize = ValueManager.decodeInt(v, -1);
		m_changeMinMaxSize = true;
	}
	public String getMaxsize() {
		return "" + m_maxsize;
	}
	
	public void setSizersize(String v) {
		m_sizersize = ValueManager.decodeSize(v, 4);
		m_changeSizer = true;
	}
	public String getSizersize() {
		return "" + m_sizersize;
	}
	
	/**
	 * Must run before applyComponentData, which uses m_sizeablePane without a null check.
	 */
	public void createComponent() {
		m_container = new CC_FlexTable(getPage());
		m_sizeablePane = new CC_SizeablePane(m_container, getPage());
		m_sizeablePane.setListener(new SizeablePaneListener());
		m_sizeablePane.setHorizontalContentPadding(0);
	}
	
	public void destroyElement() {
		super.destroyElement();
		m_container = null;
		m_sizeablePane = null;
		m_this = null;
	}
	
	public CC_Control getComponent() {
		return m_sizeablePane;
	}
	
	public CC_FlexTable getContainer() {
		return m_container;
	}
	
	public void applyComponentData() {
		super.applyComponentData();
		if (m_changeSizerbackground) {
			m_changeSizerbackground = false;
			m_sizeablePane.setStretcherColor(m_sizerbackground);
		}
		if (m_changeSizer) {
			m_changeSizer = false;
			// Any other orientation, including null, gives a vertical pane.
			if ("horizontal".equals(m_orientation))
				m_sizeablePane.setHorizontalOrientation(true);
			else
				m_sizeablePane.setHorizontalOrientation(false);
			m_sizeablePane.setSizeratLOTSide(m_sizeratleftortopside);
			m_sizeablePane.setSizeratROBSide(m_sizeratrightorbottomside);
			m_sizeablePane.setStrecherSize(m_sizersize);
		}
		if (m_changeMinMaxSize) {
			m_changeMinMaxSize = false;
			m_sizeablePane.setMinSize(m_minsize);
			m_sizeablePane.setMaxSize(m_maxsize);
		}
	}

	/**
	 * The size is sent as its decimal text, e.g. a drag ending at 240 registers "240".
	 */
	private void processChangeOfSize(int newsize) {
		registerDirtyInformation(getId(), "" + newsize);
	}
	
	class SizeablePaneListener
		implements CC_SizeablePane.IListener {

		@Override
		public void reactOnFinishedWithSizing(boolean rightOrBottomSizerWasUsed, int newsize) {
			// Uses the same branch as during sizing, so the final preferred size matches the
			// reported one.
			if ("vertical".equals(m_orientation))
				m_sizeablePane.setPreferredSizeHeight(newsize);
			else
				m_sizeablePane.setPreferredSizeWidth(newsize);
			processChangeOfSize(newsize);
		}
        
		@Override
		public void reactOnSizing(boolean rightOrBottomSizerWasUsed, int newsize) {
			if ("vertical".equals(m_orientation))
				m_sizeablePane.setPreferredSizeHeight(newsize);
			else
				m_sizeablePane.setPreferredSizeWidth(newsize);
		}
	}

}
