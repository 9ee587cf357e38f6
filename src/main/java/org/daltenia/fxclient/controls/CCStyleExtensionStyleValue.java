package org.daltenia.fxclient.controls;

/**
 * One name/value pair of a style's fx.xml ("styleValue").
 */
public class CCStyleExtensionStyleValue {

	/**
	 * Name and value stay null until set; neither has a default.
	 */
	String m_name;

	String m_value;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getValue() {
		return m_value;
	}

	public void setValue(String value) {
		m_value = value;
	}

}
