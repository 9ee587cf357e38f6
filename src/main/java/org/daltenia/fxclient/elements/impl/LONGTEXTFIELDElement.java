/*
 * Configures a combo-style field whose component is a CC_LongTextField and forwards an optional
 * popup width and height to it. Each setter decodes its string and raises a change flag;
 * applyComponentData later pushes only the flagged values to the component and clears their flags.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_LongTextField;

public class LONGTEXTFIELDElement extends COMBOFIELDElement {

	int m_popupwidth = -1;
	boolean m_changePopupwidth = false;

	public void setPopupwidth(String value) {
		// decodeInt is given -1 as its default, the same as the initial value, and the flag is
		// raised even then, so -1 is still sent on the next apply.
		m_popupwidth = ValueManager.decodeInt(value, -1);
		m_changePopupwidth = true;
	}

	public String getPopupwidth() {
		return "" + m_popupwidth;
	}

	int m_popupheight = -1;
	boolean m_changePopupheight = false;

	public void setPopupheight(String value) {
		m_popupheight = ValueManager.decodeInt(value, -1);
		m_changePopupheight = true;
	}

	public String getPopupheight() {
		return "" + m_popupheight;
	}

	@Override
	protected void createFieldComponent(Map<String, String> attributes) {
		m_field = new CC_LongTextField(getPage(), getPage().getStyle(), getPage().getFullRootUrlNS());
	}

	@Override
	public void applyComponentData() {
		// The base data is applied first; the casts below require the element's component to be a
		// CC_LongTextField.
		super.applyComponentData();
		if (m_changePopupwidth) {
			m_changePopupwidth = false;
			((CC_LongTextField) getComponent()).setPopupWidth(m_popupwidth);
		}
		if (m_changePopupheight) {
			m_changePopupheight = false;
			((CC_LongTextField) getComponent()).setPopupHeight(m_popupheight);
		}
	}

}
