/*
 * Holds style extension content in three lists and fills it from XML with a SAX handler.
 * unmarshalViaSAX creates an empty result, and MyParser appends one CCStyleExtensionStyleValue per
 * styleValue element, setting its name and value from child elements. The image info and control
 * info lists stay empty on this path. Any setup or parse failure is rethrown wrapped in an Error.
 */
package org.daltenia.fxclient.controls;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Content of style extension.
 * 
 */
@XmlRootElement
@XmlType(propOrder = { "styleValue", "styleInfo", "imageInfo" })
public class CCStyleExtension {
	/**
	 * SAX handler that reads the style values.
	 */
	static class MyParser extends DefaultHandler {
		CCStyleExtension i_result;

		String i_currentTagCharacters;

		CCStyleExtensionStyleValue i_curStyleValue = null;

		public MyParser(CCStyleExtension result) {
			i_result = result;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

			// The buffer is cleared at each element start, so text collects only for the most
			// recent element. An empty name or value element therefore stores null.
			i_currentTagCharacters = null;
			if ("styleValue".equals(name)) {
				i_curStyleValue = new CCStyleExtensionStyleValue();
				i_result.getStyleValue().add(i_curStyleValue);
			}

		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one text node in several chunks, so the chunks are concatenated.
			String s = new String(ch, start, length);
			if (i_currentTagCharacters == null)
				i_currentTagCharacters = s;
			else
				i_currentTagCharacters = i_currentTagCharacters + s;
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Tags are compared by their qualified name as written. name and value elements
			// outside a styleValue are ignored because the current entry is null there.
			if ("styleValue".equals(name))
				i_curStyleValue = null;
			if ("name".equals(name) && i_curStyleValue != null) {
				i_curStyleValue.setName(i_currentTagCharacters);
			}
			if ("value".equals(name) && i_curStyleValue != null) {
				i_curStyleValue.setValue(i_currentTagCharacters);
			}
		}
	}

	public static CCStyleExtension unmarshalViaSAX(String xml) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// no resolving of external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			InputSource is = new InputSource(new StringReader(xml));
			CCStyleExtension result = new CCStyleExtension();
			parser.parse(is, new MyParser(result));
			return result;
		} catch (Throwable t) {
			throw new Error(t);
		}
	}

	List<CCStyleExtensionImageInfo> m_imageInfo = new ArrayList<CCStyleExtensionImageInfo>();

	List<CCStyleExtensionStyleValue> m_styleValue = new ArrayList<CCStyleExtensionStyleValue>();

	List<CCStyleExtensionControlInfo> m_styleInfo = new ArrayList<CCStyleExtensionControlInfo>();

	@Deprecated
	public List<CCStyleExtensionControlInfo> getStyleInfo() {
		return m_styleInfo;
	}

	@Deprecated
	public void setStyleInfo(List<CCStyleExtensionControlInfo> controlInfo) {
		m_styleInfo = controlInfo;
	}

	public List<CCStyleExtensionStyleValue> getStyleValue() {
		return m_styleValue;
	}

	public void setStyleValue(List<CCStyleExtensionStyleValue> styleValue) {
		m_styleValue = styleValue;
	}

	public List<CCStyleExtensionImageInfo> getImageInfo() {
		return m_imageInfo;
	}

	public void setImageInfo(List<CCStyleExtensionImageInfo> imageInfo) {
		m_imageInfo = imageInfo;
	}

}
