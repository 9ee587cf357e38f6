/*
 * Keeps one cached manager per style and URL namespace. Each is built by fetching that style's
 * fx.xml from the server, unmarshalling it with JAXB and copying its style values and image
 * renamings into maps. Once a new manager is cached, its "styleSequence" value names further
 * styles, and their entries fill in only the keys it still lacks. Any failure while loading yields
 * the shared rescue manager, which starts with empty maps, so lookups return their defaults.
 * Control info lookups drop trailing underscore segments, and localized values try locale suffixes
 * first.
 */
package org.daltenia.fxclient.controls;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.ICCConstants;

/**
 * Class that allows to manipulate and access the style data that are provided
 * in fx.xml.
 * 
 * @See CCStyleExtension
 */
public class CCStyleExtensionManager implements ICCConstants {

	/**
	 * Cache key is the style, an underscore and the URL namespace, so style "a" with namespace "b"
	 * is stored under "a_b".
	 */
	static Map<String,CCStyleExtensionManager> s_styleExtensionManagers = new HashMap<>();
	
	/**
	 * Shared fallback returned for a null context, an empty cache and every load failure, so one
	 * instance may sit under several cache keys.
	 */
	static CCStyleExtensionManager s_rescueStyleExensionManager = new CCStyleExtensionManager(true);
	
	public final static CCStyleExtensionControlInfo DEFAULT_EXTCONTROLINFO = new CCStyleExtensionControlInfo();
	
	boolean m_isRescue = false;
	
	String m_style = "defaultfx";
	
	String m_webAppURLNS = null;
	
	Map<String,CCStyleExtensionControlInfo> m_map = new HashMap<>();
	
	Map<String,String> m_styleValues = new HashMap<>();

	Map<String,String> m_imageInfos = new HashMap<>();
	
	public CCStyleExtensionManager(String style, String webAppURLNS){
		m_style= style;
		m_webAppURLNS = webAppURLNS;
	}
	
	public CCStyleExtensionManager(boolean isRescue){
		m_isRescue = isRescue;
	}
	
	/**
	 * With several managers cached, which one is returned depends on HashMap iteration order and
	 * is unspecified.
	 */
	public static CCStyleExtensionManager getOneInstance(){
		if (s_styleExtensionManagers.size() > 0){
			return s_styleExtensionManagers.values().iterator().next();
		}
		else {
			return s_rescueStyleExensionManager;
		}
	}
		
	public static CCStyleExtensionManager getInstance(IImageLoader context){
		if (context==null){
			return s_rescueStyleExensionManager;
		}
		return getInstance(context.getStyle(), context.getWebAppUrlNS());
	}
	
	public static CCStyleExtensionManager getInstance(String style, String webAppUrlNS){
		String mapKey = style + "_" + webAppUrlNS;
		CCStyleExtensionManager result = s_styleExtensionManagers.get(mapKey);
		if (result == null){
			result = loadStyleExtension(style, webAppUrlNS);
			s_styleExtensionManagers.put(mapKey, result);
			// Runs after the put, so the merged sequence entries land in the very instance that
			// later lookups receive; after a failed load this is the shared rescue manager.
			drillDownStyle(result, webAppUrlNS);
		}
		return result;
	}
	
	private static void drillDownStyle(CCStyleExtensionManager extension, String webAppUrlNS){
		String styleSequence = extension.getStyleValue("styleSequence", null);
		if (styleSequence != null){
			String[] styles = ValueManager.decodeCSV(styleSequence);
			// Walking from last to first lets later styles win, because takeOverSequenceExtensions
			// only adds absent keys: for "a,b", b's keys go in first and a then fills only what
			// neither the base nor b defined.
			for (int i=(styles.length-1); i>=0; i--){
				String style = styles[i];
				CCStyleExtensionManager seqExtension = loadStyleExtension(style, webAppUrlNS);
				extension.takeOverSequenceExtensions(seqExtension);
			}
		}
	}
	
	public static void clearBuffer(){
		Set<String> keySet = s_styleExtensionManagers.keySet();
		List<String> keyList = new ArrayList<>();
		for (String key: keySet){
			if (key.contains("embedded://" ))
				continue;
			keyList.add(key);
		}
		// Keys are collected first and removed in a second loop, since removing while iterating
		// the key set would throw ConcurrentModificationException.
		for (String key: keyList){
			s_styleExtensionManagers.remove(key);
		}
	}

	public boolean isRescue() {
		return m_isRescue;
	}

	public CCStyleExtensionControlInfo getStyleExtensionControlInfo(String styleName){
		CCStyleExtensionControlInfo ci = m_map.get(styleName);
		if (ci != null)
			return ci;
		// Strips one trailing segment per recursion, so "button_big_red" tries "button_big", then
		// "button", then yields the default once no underscore is left.
		int indexOfLastUnderscore = styleName.lastIndexOf("_");
		if (indexOfLastUnderscore >= 0){
			ci = getStyleExtensionControlInfo(styleName.substring(0, indexOfLastUnderscore));
			if (ci != null)
				return ci;
		}
		return DEFAULT_EXTCONTROLINFO;
	}
		
	public String getStyleValue(String name, String defaultValue){
		String result = m_styleValues.get(name);
		if (result == null){
			result = defaultValue;
		}
		return result;
	}
	
	public String getLocalizedStyleValue(String name, String defaultValue){
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// With a de_DE default locale, "title" is looked up as "title_de_DE", "title_de", then
		// "title".
		String[] names = new String[]{ name + "_" + language + "_" + country, 
				name + "_" + language, 
				name };
		/*
		 * names are checked from the most specific one (language and country)
		 * down to the plain name.
		 */
		for (String n: names){
			String result = getStyleValue(n, null);
			if (result != null)
				return result;
		}
		return defaultValue;
	}
	
	public int getStyleValue(String name, int defaultValue){
		String styleValue = getStyleValue(name, null);
		if (styleValue == null){
			return defaultValue;
		}
		// Only a present value is parsed, and decodeInt receives the same default as its own
		// fallback.
		return ValueManager.decodeInt(styleValue, defaultValue);
	}
	
	/**
	 * Maps an image name through the fx.xml image infos and returns the name unchanged when no
	 * mapping exists.
	 */
	public String getImageName(String imageName){
		String result = m_imageInfos.get(imageName);
		if (result == null)
			return imageName;
		return result;
	}
	
	public String getStyle() {
		return m_style;
	}

	public String getWebAppUrlNS() {
		return m_webAppURLNS;
	}
	
	/**
	 * Existing entries are never overwritten; null values are skipped for style values and control
	 * infos, while image infos are copied as they are.
	 */
	private void takeOverSequenceExtensions(CCStyleExtensionManager seqExtension){
		for (String key: seqExtension.m_styleValues.keySet()  ){
			if (m_styleValues.containsKey(key)==false){
				String value = seqExtension.m_styleValues.get(key);
				if (value != null)
					m_styleValues.put(key, value);
			}
		}
		for (String key: seqExtension.m_map.keySet()  ){
			if (m_map.containsKey(key)==false){
				CCStyleExtensionControlInfo ci = seqExtension.m_map.get(key);
			   if (ci != null)
				m_map.put(key, seqExtension.m_map.get(key));
		}
		}
		for (String key: seqExtension.m_imageInfos.keySet()  ){
			if (m_imageInfos.containsKey(key)==false){
				m_imageInfos.put(key, seqExtension.m_imageInfos.get(key));
			}
		}
		
	}
	
	private static CCStyleExtensionManager loadStyleExtension(String styleName, String webAppUrlNS){
		try {
			CCStyleExtension styleExtension = readStyleExtension(styleName, webAppUrlNS);
			
			CCStyleExtensionManager result = new CCStyleExtensionManager(styleName, webAppUrlNS);
			
 			for (CCStyleExtensionStyleValue cv: styleExtension.getStyleValue()){
				// Entries lacking a name or a value are ignored rather than stored under null.
				if (cv.getName() == null || cv.getValue() == null)
					continue;
				result.m_styleValues.put(cv.getName(), cv.getValue());
			}				
			
			for (CCStyleExtensionImageInfo ii: styleExtension.getImageInfo()){
				if (ii.getFrom() == null || ii.getTo() == null)
					continue;
				result.m_imageInfos.put(ii.getFrom(), ii.getTo());
			}

			return result;
		}
		catch (Throwable t){
			CLog.L.log(CLog.LL_ERR, "Problem when reading style extension: " + styleName + " / " + webAppUrlNS);
			return s_rescueStyleExensionManager;
		}
	}
	
	private static CCStyleExtension readStyleExtension(String style, String webAppUrlNS){

		String xml = null;
		
		try {
		    
			// URL is the namespace followed by "/eclntjsfserver/styles/", the style and "/fx.xml".
			String url = webAppUrlNS + "/eclntjsfserver/styles/" + style + "/fx.xml";			
			DataTransfer dt = new DataTransfer(null, null, null);
			CLog.L.log (CLog.LL_INF, "Reading style extension: " + url);
			dt.readXMLFromURL(url);
			xml = dt.getResponse();
				
			Reader r = new StringReader (xml);
			JAXBContext jbContext = JAXBContext.newInstance(CCStyleExtension.class);
			Unmarshaller um = jbContext.createUnmarshaller();
			// no DTDs and no external entities in the received XML
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			CCStyleExtension result = (CCStyleExtension) um.unmarshal(xif.createXMLStreamReader(r));
			return result;			
		}
		catch (NoClassDefFoundError t){
			try {
    			CLog.L.log(CLog.LL_INF, "Exception with normal parsing => using SAX parsing");
    			CCStyleExtension result = CCStyleExtension.unmarshalViaSAX(xml);
    			return result;
			}
			catch (Throwable tt){
				CLog.L.log(CLog.LL_INF, "Could not read style extension for " + style + "," + webAppUrlNS, t);
			}
			throw new Error (t);
		}
		catch (Throwable t){
			CLog.L.log(CLog.LL_INF, "Could not read style extension for " + style + "," + webAppUrlNS, t);
			throw new Error (t);
		}
	}
	
	private static void dumpCCStyleExtension(CCStyleExtension ext){
		try {	
		    JAXBContext jbContext = JAXBContext.newInstance(CCStyleExtension.class);
	
			Marshaller m = jbContext.createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			Writer writer = new StringWriter();
			m.marshal(ext, writer);
			String xml = writer.toString();

		}
		catch (Throwable t){
			t.printStackTrace();
		}
    }

}
