/*
 * Persists a window's bounds and maximized flag as a small XML file and restores them later. Both
 * directions derive the path through getConfigurationFileName, so an instance and reference pair
 * always maps to the same file. storeWindowPosition writes the element, and readWindowPosition
 * parses it with SAX through MyParser. Errors are swallowed: storing logs them, and reading
 * returns null.
 */
package org.daltenia.client.context;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Mechanims to store/restore window position ...
 * 
 */
public class LocalClientConfigurationWindowPosition
{
	public static void storeWindowPosition (String instance, String reference, int left, int top, int width, int height, boolean maximized)
	{
		// A null instance is stored under the name "default".
		if (instance == null)
			instance = "default";
		try
		{
			// Every value is an int or a boolean, so no XML escaping is needed. For example, left
			// 10, top 20, width 800, height 600 and not maximized give left="10" top="20"
			// width="800" height="600" maximized="false".
			String xml = 
				  "<windowposition"
				+ " left=\"" + left + "\""
				+ " top=\"" + top + "\""
				+ " width=\"" + width + "\""
				+ " height=\"" + height + "\""
				+ " maximized=\"" + maximized + "\">"
				+ "</windowposition>";
			String fileName = getConfigurationFileName (instance, reference);
			FileManager.ensureDirectoryForFileExists(fileName);
			FileManager.writeUTF8File(fileName, xml, true);
		} catch (Throwable t)
		{
			CLog.L.log(CLog.LL_INF, "Problem when storing window position", t);
		}
	}
	
	public static WindowPosition readWindowPosition (String instance, String reference)
	{
		try
		{
			String fileName = getConfigurationFileName (instance, reference);
			String xml = FileManager.readUTF8File(fileName, true);
			SAXParser parser = SAXParserCreator.createSAXParser();
	        InputSource is = new InputSource (new StringReader (xml));
	        MyParser mp = new MyParser ();
	        parser.parse (is, mp);
	        // This stays null when the file holds no windowposition element.
	        return mp.i_wp;
		} catch (Throwable t)
		{
			// Any failure, such as a missing file or malformed XML, yields null, so callers must
			// handle null.
			return null;
		}
	}
	
	/**
	 * Plain holder for the parsed values. The parser passes -1 as the default for the numbers and
	 * false for maximized to ValueManager.
	 */
	public static class WindowPosition
	{
		public int left;
		public int top;
		public int width;
		public int height;
		public boolean maximized;
	}
	
	static class MyParser extends DefaultHandler
	{
		
		WindowPosition i_wp;
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException 
		{
			if ("windowposition".equals(name))
			{
				 i_wp = new WindowPosition ();
				 i_wp.left = ValueManager.decodeInt(attributes.getValue("left"), -1);
				 i_wp.top = ValueManager.decodeInt(attributes.getValue("top"), -1);
				 i_wp.width = ValueManager.decodeInt(attributes.getValue("width"), -1);
				 i_wp.height = ValueManager.decodeInt(attributes.getValue("height"), -1);
				 i_wp.maximized = ValueManager.decodeBoolean(attributes.getValue("maximized"), false);
			}
		}
		
	}
	
	private static String getConfigurationFileName (String instance, String reference) throws Exception
	{
		int qmIndex = instance.indexOf('?');
		if (qmIndex >= 0)
			instance = instance.substring(0, qmIndex);
		String dirNameInstance = updateFileName (instance);
		String dirNameReference = updateFileName (reference);
		File tempFile = File.createTempFile("test", "xml_");
		String fileName = ValueManager.encodeIntoValidFileName(tempFile.getAbsolutePath(), false);
		int index = fileName.lastIndexOf('/');
		fileName = fileName.substring(0, index);
		fileName += "/daltenia/windowposition/" + dirNameInstance + "/WP_" + dirNameReference + ".xml";
		fileName = ValueManager.encodeIntoValidFileName(fileName, false);
		return fileName;
	}

	/**
	 * Removing these characters keeps a name from adding directory levels or a dot, so "a/b.c"
	 * becomes "abc". A null name passes through and would be concatenated as "null".
	 */
	private static String updateFileName(String text)
	{
		if (text == null)
			return text;
		text = text.replace("\\", "");
		text = text.replace("/", "");
		text = text.replace(":", "");
		text = text.replace("&", "");
		text = text.replace("?", "");
		text = text.replace("=", "");
		text = text.replace(".", "");
		return text;
	}
	
}
