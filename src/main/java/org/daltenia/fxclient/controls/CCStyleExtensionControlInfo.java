package org.daltenia.fxclient.controls;

/**
 * Style information for one kind of control within fx.xml ("styleInfo"). The default instance
 * carries no information.
 */
public class CCStyleExtensionControlInfo {

	/**
	 * Null in the default instance, so nothing is appended.
	 */
	String m_ccfont;

	/**
	 * Font definition that is appended to the font of the control, or null.
	 */
	public String getCcfont() {
		return m_ccfont;
	}

	public void setCcfont(String ccfont) {
		m_ccfont = ccfont;
	}

}
