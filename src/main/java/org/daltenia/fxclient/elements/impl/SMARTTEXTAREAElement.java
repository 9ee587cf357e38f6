/*
 * Shows smart text, parsed from CSV or XML, in an HTML viewer-editor. On each server call it
 * converts edited HTML back into smart text of the same type and sends it together with selection
 * info. m_lastSetHtml holds the editor HTML as last shown or sent, and notifyCallServer uses it to
 * tell an edit from no change.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.SmartText;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_HTMLViewerEditor;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElementColumn;

public class SMARTTEXTAREAElement extends PageElementColumn {

	String m_smarttext;
	boolean m_changeSmarttext;
	/**
	 * An identical value raises no flag, so the editor is not reloaded with text it already shows.
	 */
	public void setSmarttext(String s) {
		if (ValueManager.checkIfStringsAreEqual(s, m_smarttext))
			return;
		m_smarttext = s;
		m_changeSmarttext = true;
	}
	public String getSmarttext() {
		return m_smarttext;
	}
	
	String m_smarttexttype = "csv";
	/**
	 * Has no change flag, so a new type alone does not re-render; it takes effect on the next text
	 * change and the next send.
	 */
	public void setSmarttexttype(String s) {
		m_smarttexttype = s;
	}
	public String getSmarttexttype() {
		return m_smarttexttype;
	}
	
	String m_calculatedHTMLText;
	
	String m_resetcarettrigger = null;
	boolean m_changeResetcarettrigger = false;
	public void setResetcarettrigger(String s) {
		m_resetcarettrigger = s;
		m_changeResetcarettrigger = true;
	}
	public String getResetcarettrigger() {
		return m_resetcarettrigger;
	}

	
	CC_HTMLViewerEditor m_editor;
	
	public void createComponent() {
		super.createComponent();
		m_editor = new CC_HTMLViewerEditor(getPage());
		getPage().addNotifiedByCallServerElements(this);
	}
	
	public void destroyElement() {
		super.destroyElement();
		m_editor = null;
		m_smarttext = null;
		m_lastSetHtml = null;
	}
	
	public CC_Control getComponent() {
		return m_editor;
	}
	
	public void applyComponentData() {
		super.applyComponentData();
		
		if (m_changeSmarttext) {
			m_changeSmarttext = false;
			m_calculatedHTMLText = null;
			SmartText st;
			// Parses as XML when the type is "xml", else as CSV, matching what notifyCallServer writes.
			if (!"xml".equalsIgnoreCase(m_smarttexttype)) {
				st = SmartText.createSmartTextByCSV(m_smarttext);
			} else {
				st = SmartText.createSmartTextByXML(m_smarttext);
			}
			m_editor.showSmartText(st);
			// The HTML is captured after a 100 ms delay, so an untouched editor compares equal in
			// notifyCallServer and sends nothing.
			CCFxUtil.invokeWithDelay(new Runnable() {
				@Override
				public void run() {
					m_lastSetHtml = m_editor.getHtml();
				}
			}, 100L);
	   	}
		
		if (m_changeResetcarettrigger) {
			m_changeResetcarettrigger = false;
			// Every set re-fires the scroll, even with the same trigger value; only null is
			// ignored.
			if (m_resetcarettrigger != null) {
				m_editor.scrollToAnchor();
			}
		}
	}
	
	String m_lastSetHtml = null;
	public boolean notifyCallServer() {
		// A disabled element sends nothing and reports success without calling the superclass.
		if (!getEnabledBoolean())
			return true;
		String html = m_editor.getHtml();
		if (ValueManager.checkIfStringsAreEqual(html, m_lastSetHtml))
			return true;  // no change -> ignore
		m_lastSetHtml = html;
		SmartText st = m_editor.getSmartText();
		if (!"xml".equalsIgnoreCase(m_smarttexttype)) {
			m_smarttext = st.toSmartTextCSV();
		} else {
			m_smarttext = st.toSmartTextXML();
		}
		// Text and selection go under two keys: the element id, and the id followed by
		// ".textselectioninfo".
		registerDirtyInformation(getId(), m_smarttext, false, true, null, false);
		registerDirtyInformation(getId() + ".textselectioninfo", st.getHtmlSelectionStart() + ";" + st.getHtmlSelectionStart() + ";" + st.getHtmlSelectionEnd(), false, true, null, false);
		return super.notifyCallServer();
	}
}
