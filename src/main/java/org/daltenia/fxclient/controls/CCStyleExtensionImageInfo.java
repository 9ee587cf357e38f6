package org.daltenia.fxclient.controls;

/**
 * Replacement of one image by another within a style of fx.xml ("imageInfo"): references to
 * "from" load "to".
 */
public class CCStyleExtensionImageInfo {

	/**
	 * Both stay null until their setter is called; neither has a default.
	 */
	String m_from;

	String m_to;

	public String getFrom() {
		return m_from;
	}

	public void setFrom(String from) {
		m_from = from;
	}

	public String getTo() {
		return m_to;
	}

	public void setTo(String to) {
		m_to = to;
	}

}
