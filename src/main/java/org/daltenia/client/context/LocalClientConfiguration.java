package org.daltenia.client.context;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.comm.http.LocalErrorScreenProviderFactory;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.resources.ClientLiteralsFromServer;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class manages the local client configuration and the client parameters.
 */
public class LocalClientConfiguration {

	/**
	 * flag identifying the way the client is running: CLIENTTYPE_APPLICATION:
	 * running standalone, e.g. by calling the main method, CLIENTYPE_APPLET:
	 * running embedded into HTML page as an applet CLIENTTYPE_WEBSTART: running
	 * by calling JNLP file processed via Web Start
	 */
	public static final String CLIENTTYPE_APPLICATION = "application";
	public static final String CLIENTTYPE_APPLET = "applet";
	public static final String CLIENTTYPE_WEBSTART = "webstart";

	/**
	 * This flag identifies which JAVA client type is running: CLIENTJAVATYPE_SWING: SWING
	 * client CLIENTJAVATYPE_FX: JavaFX client
	 */
	public final static String CLIENTJAVATYPE_SWING = "swing";
	public final static String CLIENTJAVATYPE_FX = "fx";

	/**
	 * static parser only used inside initialize method
	 */
	static class MyParser extends DefaultHandler {
		/**
		 * responds to different tags
		 */
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			// The qualified name is compared, so a namespace-prefixed tag would not match. A
			// missing attribute sets the field to null.
			if ("clientid".equals(name)) {
				String value = attributes.getValue("value");
				s_clientId = value;
			} else if ("localdirectory".equals(name)) {
				String value = attributes.getValue("value");
				s_localDirectory = value;
			} else if ("suppressautofilefunctions".equals(name)) {
				String value = attributes.getValue("value");
				// A missing or undecodable value falls back to false.
				s_suppressautofilefunctions = ValueManager.decodeBoolean(value, false);
			} else if ("proxy".equals(name)) {
				s_proxyName = attributes.getValue("proxyname");
				s_proxyPort = attributes.getValue("proxyport");
				s_proxyUser = attributes.getValue("proxyuser");
				s_proxyPassword = attributes.getValue("proxypassword");
			}
		}
	}

	/**
	 * resource string used to display a page in error situations
	 * may also come from local client config file
	 */
	public static String s_clientErrorScreen = "org/daltenia/client/comm/http/errorscreen.xml";

	/**
	 * This setting is used in client error screen
	 */
	public static String s_clientErrorScreenReloadButtonHotkey = "116"; // F5

	/**
	 * name of JSESSIONID, may be overwriten via client parameter jsessionidname
	 */
	public static String s_jsessionidname = "jsessionid";

	/**
	 * path of icon picture file to be used for frames
	 */
	public static String s_icon = "/daltenia/images/icon.png";

	/**
	 * cliendID, may come from local client config file
	 */
	static String s_clientId;

	/**
	 * local directory, may come from local client config file (used for all kinds of local files
	 * that should not be loaded from server)
	 */
	static String s_localDirectory;

	/**
	 * suppress auto-file functions, may come from local config file
	 */
	static boolean s_suppressautofilefunctions = false;

	/**
	 * proxy settings, may come from local config file
	 */
	static String s_proxyName;
	static String s_proxyPort;
	static String s_proxyUser;
	static String s_proxyPassword;

	/**
	 * User and password for authentication; may come from client parameters
	 */
	static String s_authenticationUser;
	static String s_authenticationPassword;

	/**
	 * Icons to be used for fake title bar if decorated windows option is used
	 */
	public static String s_flatmodeiconclose = null;
	public static String s_flatmodeiconminimize = null;
	public static String s_flatmodeiconmaximize = null;

	/**
	 * option: confirm exit
	 */
	public static boolean s_confirmExit = true;

	/**
	 * url connection timeouts settings
	 */
	public static int s_urlconnectiontimeoutconnect = 0;
	public static int s_urlconnectiontimeoutread = 0;

	/**
	 * accepted texts to keep the server session when we get an http error from the server
	 */
	static String[] s_errorTextsKeepingServerSession;

	/**
	 * configuration array of languages that can be chosen, may come via local client configuration
	 * file
	 */
	static String[] s_configLanguages = null;

	/**
	 * configuration of countries, may come via local client configuration file
	 */
	static String[] s_configCountries = null;

	/**
	 * parameter for animate setting, may come from client configuration file
	 */
	static boolean s_animate = true;

	/**
	 * whether to do painting of focused background
	 */
	static boolean s_focusbackgrounddrawing = true;

	/**
	 * whether to avoid all decorated popups
	 */
	public static boolean s_avoiddecoratedpopups = false;

	/**
	 * background painters for error and mandatory input fields
	 */

	public static String s_errorbgpaintcombo = "rectangle(0,0,100%,5,#FF000040,#FFFFFF40,vertical);image(100%-20,2,/eclntjsfserver/images/deco_error.png,righttop)";
	public static String s_errorbgpaint = "rectangle(0,0,100%,5,#FF000040,#FFFFFF40,vertical);image(100%-2,2,/eclntjsfserver/images/deco_error.png,righttop)";
	public static String s_mandatorybgpaintcombo = "rectangle(0,0,100%,5,#0000FF40,#FFFFFF40,vertical);image(100%-20,2,/eclntjsfserver/images/deco_mandatory.png,righttop)";
	public static String s_mandatorybgpaint = "rectangle(0,0,100%,5,#00004040,#FFFFFF40,vertical);image(100%-2,2,/eclntjsfserver/images/deco_mandatory.png,righttop)";

	public static boolean s_sortImageCentered = true;

	/**
	 * client parameter flag for application client (standalone), for applet client or for client
	 * starting via Web Start
	 */
	static String s_clientType = CLIENTTYPE_APPLICATION;

	/**
	 * flag identifying whether the popup menu offers copying to clipboard
	 */
	static boolean s_popupmenucopyclipboard = false;

	/**
	 * flag identifying hotkey for popup menu
	 */
	static String s_popupmenucopyclipboardhotkey = "alt-c";

	/**
	 * Flag whether a separator is generated in the copy popup menu
	 */
	static boolean s_popupmenucopyclipboardwithseparator = true;

	/**
	 * Background color of copy command
	 */
	static String s_popupmenucopyclipboardbackground = null;

	/**
	 * Foreground color of copy command
	 */
	static String s_popupmenucopyclipboardforeground = null;

	/**
	 * Flag to leave the lookandfeel to be set on client side
	 */
	public static boolean s_lookandfeeltobekept = false;

	/**
	 * scrollbar unit increment
	 */
	public static int SCROLLBAR_UNIT_INCREMENT = 50;

	/**
	 * scrollbar rounding
	 */
	public static int s_scrollbarRounding = -1;

	/**
	 * gridscrolldelay
	 */
	public static int s_gridscrolldelay = 250;

	/**
	 * scrollbar colors
	 */
	public static String s_scrollbarcolorthumb = "#dadada";
	public static String s_scrollbarcolorthumb2 = "#eaeaea";
	public static String s_scrollbarcolorthumbrollover = "#d0d0d0";
	public static String s_scrollbarcolorthumb2rollover = "#e8e8e8";
	public static String s_scrollbarcolortrack = "#f0f0f0";
	public static String s_scrollbarcolorborder = "#c8c8c8";
	public static String s_scrollbarcolorborderrollover = "#c8c8c8";
	public static String s_scrollbarcolorarrow = "#808080";
	public static String s_scrollbarcolorfocsuarrow = "#00000040";
	public static String s_scrollbarcolorbutton = "#cacaca";

	/**
	 * tooltipfont
	 */
	public static String s_tooltipfont = null;

	/**
	 * option: show block cursor (as default)
	 */
	public static boolean s_showblockcursor = true;

	/**
	 * option: show cursor (default)
	 */
	public static boolean s_showcursor = true;

	/**
	 * option: downloadopenimmediately
	 */
	public static boolean s_downloadopenimmediately = false;

	/**
	 * URL for touch layouts config file
	 */
	public static String s_touchLayoutURL = "/eclntjsfserver/config/touchlayouts.xml";

	/**
	 * Some fields holding config data
	 */
	private static Locale s_localeOfLiterals = null;
	public static boolean s_dateresolutionintopast = true;
	public static int s_century19resolution = -1;

	public static boolean s_avoidmodalpopupdialogs = false;

	public static boolean s_checkclasspathforimages = false;

	public static boolean s_headerline = false;

	public static boolean s_footerline = false;

	public static boolean s_progressbar = false;

	public static boolean s_footerlinereload = true;

	public static boolean s_footerlinetools = true;

	public static boolean s_footerlineduration = true;

	/**
	 * nagle response size, -1 if not set
	 */
	public static int s_nagleresponsesize = -1;

	private static boolean s_sound = true;

	private static String s_errorscreen = "/faces/eclntjsfserver/includes/showservererror.jsp";

	private static String s_errorscreentimeout = null;

	public static Map<String, String> s_startClientParameters;
	
	public static Map<String,String> s_httpHeaderAttributes = new HashMap<String,String>();
	
	public static Map<String,String> s_httpCookieAttributes = new HashMap<String,String>();
	
	private static boolean s_showSplashUrl = true;
	
	public static String s_httplibrary = "java";
	
	public static boolean s_undecoratedavoidsizers = false;

	/**
	 * method to be called when the client is starting in order to initialize any parameters. Reads
	 * the file "daltenia/eclntconfig.xml" below the temp directory and initializes all fields that had
	 * been found there.
	 */
	static public void initialize() {
		// Any failure while locating, reading or parsing the file is only logged, so a broken file
		// leaves the defaults in place and never stops client start.
		try {
			String fileName = getConfigurationFileName();
			FileManager.ensureDirectoryForFileExists(fileName);
			CLog.L.log(CLog.LL_INF, "Reading client configuration file: " + fileName);
			String xml = FileManager.readUTF8File(fileName, false);
			if (xml == null || xml.length() <= 0) {
				CLog.L.log(CLog.LL_INF, "Client configuration file does not exist");
			} else {
				// The whole file content, proxy user included, is written to the info log.
				CLog.L.log(CLog.LL_INF, "Client configuration:\n\n" + xml + "\n\n");

				SAXParser parser = SAXParserCreator.createSAXParser();
				InputSource is = new InputSource(new StringReader(xml));

				// The handler writes straight into the static fields. Elements not present in the
				// file leave the current values unchanged.
				parser.parse(is, new MyParser());
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem when reading local configuration: ", t);
		}
	}

	/**
	 * Initializes all the configuration fields from the client parameters given in a map. The map
	 * contains all client parameters that are given to the URL call.
	 */
	static public void initClientParameters(Map<String, String> paramMap) {                                                                                                                                                                                                                                                     
		// The map is passed to ValueManager first; every lookup below reads the map after that
		// call. The same instance is kept as the start parameters.
		ValueManager.updateParameterMap(paramMap);
		s_startClientParameters = paramMap;
		String sValue;
		sValue = paramMap.get("clienterrorscreen");
		if (sValue != null) {
			s_clientErrorScreen = sValue;
		}
		sValue = paramMap.get("confirmexit");
		// Only the exact strings "true" and "false" change the flag; any other value keeps the
		// current setting.
		if ("false".equals(sValue)) {
			s_confirmExit = false;
		} else if ("true".equals(sValue)) {
			s_confirmExit = true;
		}

		// set some values that could come from parameters
		sValue = paramMap.get("clienterrorscreenreloadbuttonhotkey");
		if (sValue != null) {
			s_clientErrorScreenReloadButtonHotkey = sValue;
		}

		String sLookandfeel = paramMap.get("lookandfeel");
		// Only "keep" sets the flag. No parameter value ever resets it to false.
		if ("keep".equals(sLookandfeel)) {
			s_lookandfeeltobekept = true;
		}

		sValue = paramMap.get("icon");
		if (sValue != null) {
			s_icon = sValue;
		}

		sValue = paramMap.get("flatmodeiconmaximize");
		if (sValue != null) {
			s_flatmodeiconmaximize = sValue;
		}

		sValue = paramMap.get("flatmodeiconminimize");
		if (sValue != null) {
			s_flatmodeiconminimize = sValue;
		}

		sValue = paramMap.get("flatmodeiconclose");
		if (sValue != null) {
			s_flatmodeiconclose = sValue;
		}

		// handling of headerline, footerline, progressbar
		String sHeaderline = paramMap.get("headerline"); 
		String sFooterline = paramMap.get("footerline");
		String sProgressbar = paramMap.get("progressbar");
		String sFooterlinereload = paramMap.get("footerlinereload");
		String sFooterlinetools = paramMap.get("footerlinetools");
		String sFooterlineduration = paramMap.get("footerlineduration");
		if (sHeaderline != null) {
			s_headerline = ValueManager.decodeBoolean(sHeaderline, false);
		}
		if (sFooterline != null) {
			s_footerline = ValueManager.decodeBoolean(sFooterline, false);
		}
		if (sProgressbar != null) {
			s_progressbar = ValueManager.decodeBoolean(sProgressbar, false);
		}
		if (sFooterlinereload != null) {
			s_footerlinereload = ValueManager.decodeBoolean(sFooterlinereload, true);
		}
		if (sFooterlinetools != null) {
			s_footerlinetools = ValueManager.decodeBoolean(sFooterlinetools, true);
		}
		if (sFooterlineduration != null) {
			s_footerlineduration = ValueManager.decodeBoolean(sFooterlineduration, true);
		}

		
		// url connection timeouts
		sValue = paramMap.get("urlconnectiontimeoutconnect");
		if (sValue != null) {
			s_urlconnectiontimeoutconnect = ValueManager.decodeInt(sValue, 0);
		}

		sValue = paramMap.get("urlconnectiontimeoutread");
		if (sValue != null) {
			s_urlconnectiontimeoutread = ValueManager.decodeInt(sValue, 0);
		}

		// initialize accepted texts for keeping server session
		sValue = paramMap.get("errortextskeepingserversession");
		if (sValue != null) {
			s_errorTextsKeepingServerSession = ValueManager.decodeCSV(sValue);
		}

		sValue = paramMap.get("configlanguages");
		if (sValue != null) {
			initConfigLanguages(sValue);
		}

		sValue = paramMap.get("configcountries");
		if (sValue != null) {
			initConfigCountries(sValue);
		}

		sValue = paramMap.get("animate");
		if (sValue != null) {
			s_animate = ValueManager.decodeBoolean(sValue, true);
		}

		sValue = paramMap.get("focusbackgrounddrawing");
		if (sValue != null) {
			s_focusbackgrounddrawing = ValueManager.decodeBoolean(sValue, true);
		}

		sValue = paramMap.get("popupmenucopyclipboard");
		if (sValue != null) {
			initPopupMenuCopyClipboard(sValue);
		}

		sValue = paramMap.get("popupmenucopyclipboardwithseparator");
		if (sValue != null) {
			initPopupMenuCopyClipboardWithSeparator(sValue);
		}

		sValue = paramMap.get("popupmenucopyclipboardhotkey");
		if (sValue != null) {
			initPopupMenuCopyClipboardHotkey(sValue);
		}

		// Foreground color of copy command
		sValue = paramMap.get("popupmenucopyclipboardforeground");
		if (sValue != null) {
			s_popupmenucopyclipboardforeground = sValue;
		}

		// Background color of copy command
		sValue = paramMap.get("popupmenucopyclipboardbackground");
		if (sValue != null) {
			s_popupmenucopyclipboardbackground = sValue;
		}

		// Decorated popups to be avoided
		sValue = paramMap.get("avoiddecoratedpopups");
		if (sValue != null) {
			s_avoiddecoratedpopups = ValueManager.decodeBoolean(sValue, false);
		}

		// Tooltip font
		sValue = paramMap.get("tooltipfont");
		if (sValue != null) {
			initTooltipFont(sValue);
		}

		// show cursor
		sValue = paramMap.get("showcursor");
		if (sValue != null) {
			initShowCursor(sValue);
		}

		// show blocked cursor as default
		sValue = paramMap.get("showblockcursor");
		if (sValue != null) {
			initShowBlockCursor(sValue);
		}

		// set default error and mandatory bg paints
		sValue = paramMap.get("errorbgpaint");
		if (sValue != null) {
			s_errorbgpaint = sValue;
		}
		sValue = paramMap.get("errorbgpaintcombo");
		if (sValue != null) {
			s_errorbgpaintcombo = sValue;
		}
		sValue = paramMap.get("mandatorybgpaint");
		if (sValue != null) {
			s_mandatorybgpaint = sValue;
		}
		sValue = paramMap.get("mandatorybgpaintcombo");
		if (sValue != null) {
			s_mandatorybgpaintcombo = sValue;
		}

		// URL for touch layouts
		sValue = paramMap.get("touchlayouturl");
		if (sValue != null) {
			s_touchLayoutURL = sValue;
		}

		// flag to open downloads immediately
		sValue = paramMap.get("downloadopenimmediately");
		if ("true".equals(sValue)) {
			s_downloadopenimmediately = true;
		} else if ("false".equals(sValue)) {
			s_downloadopenimmediately = false;
		}

		// gridscrolldelay
		sValue = paramMap.get("gridscrolldelay");
		// These helpers accept null and then leave the current value unchanged.
		initClientParamGridscrolldelay(sValue);

		// set country, language and timezone
		sValue = paramMap.get("language");
		String sCountry = paramMap.get("country");
		CLog.L.log(CLog.LL_INF, "Client Parameter language,country=" + sValue + "," + sCountry);
		// Language/country are applied before languageofliterals, so getLocaleOfLiterals falls
		// back to the new default when no literals language is given.
		initLanguageCountry(sValue, sCountry);
		sValue = paramMap.get("timezone");
		CLog.L.log(CLog.LL_INF, "Client Parameter timezone=" + sValue);
		// TimeZone.getTimeZone returns GMT for an unknown id instead of throwing, so a misspelled
		// zone quietly sets GMT.
		initClientParamTimezone(sValue);

		// other settings
		String languageOfLiterals = paramMap.get("languageofliterals");
		if (languageOfLiterals != null) {
			initLanguageOfLiterals(languageOfLiterals);
		}

		sValue = paramMap.get("sortimagecentered");
		initSortImageCentered(sValue);

		sValue = paramMap.get("jsessionidname");
		CLog.L.log(CLog.LL_INF, "Client Parameter jsessionidname=" + sValue);
		if (sValue != null) {
			s_jsessionidname = sValue;
		}

		sValue = paramMap.get("dateresolutionintopast");
		CLog.L.log(CLog.LL_INF, "Client Parameter dateresolutionintopast=" + sValue);
		if (sValue != null) {
			initializeDateResolutionIntoPast(ValueManager.decodeBoolean(sValue, true));
		}

		sValue = paramMap.get("century19resolution");
		CLog.L.log(CLog.LL_INF, "Client Parameter century19resolution=" + sValue);
		if (sValue != null) {
			initializeCentury19resolution(ValueManager.decodeInt(sValue, -1));
		}

		sValue = paramMap.get("scrollbarrounding");
		CLog.L.log(CLog.LL_INF, "Client Parameter scrollbarrounding=" + sValue);
		if (sValue != null) {
			initializeScrollbarRounding(ValueManager.decodeInt(sValue, -1));
		}

		// configure scrollbar colors
		sValue = paramMap.get("scrollbarcolorthumb");
		if (sValue != null) {
			s_scrollbarcolorthumb = sValue;
		}
		sValue = paramMap.get("scrollbarcolorthumb2");
		if (sValue != null) {
			s_scrollbarcolorthumb2 = sValue;
		}
		sValue = paramMap.get("scrollbarcolorthumbrollover");
		if (sValue != null) {
			s_scrollbarcolorthumbrollover = sValue;
		}
		sValue = paramMap.get("scrollbarcolorthumb2rollover");
		if (sValue != null) {
			s_scrollbarcolorthumb2rollover = sValue;
		}
		sValue = paramMap.get("scrollbarcolortrack");
		if (sValue != null) {
			s_scrollbarcolortrack = sValue;
		}
		sValue = paramMap.get("scrollbarcolorborder");
		if (sValue != null) {
			s_scrollbarcolorborder = sValue;
		}
		sValue = paramMap.get("scrollbarcolorborderrollover");
		if (sValue != null) {
			s_scrollbarcolorborderrollover = sValue;
		}
		sValue = paramMap.get("scrollbarcolorarrow");
		if (sValue != null) {
			s_scrollbarcolorarrow = sValue;
		}
		sValue = paramMap.get("scrollbarcolorfocsuarrow");
		if (sValue != null) {
			s_scrollbarcolorfocsuarrow = sValue;
		}
		sValue = paramMap.get("scrollbarcolorbutton");
		if (sValue != null) {
			s_scrollbarcolorbutton = sValue;
		}

		// avoid modal dialogs
		sValue = paramMap.get("avoidmodalpopupdialogs");
		CLog.L.log(CLog.LL_INF, "Client Parameter avoidmodaldialogs=" + sValue);
		if (sValue != null) {
			initializeAvoidModalPopupDialogs(ValueManager.decodeBoolean(sValue, false));
		}

		// check classpath for images
		sValue = paramMap.get("checkclasspathforimages");
		if (sValue != null) {
			initializeCheckClassPathForImages(ValueManager.decodeBoolean(sValue, false));
		}

		// nagle response size
		sValue = paramMap.get("nagleresponsesize");
		// Unlike most settings, this one is assigned even when the parameter is absent, so every
		// call resets it to -1 unless the parameter is present.
		s_nagleresponsesize = ValueManager.decodeInt(sValue, -1);

		// sound
		sValue = paramMap.get("sound");
		if ("false".equals(sValue)) {
			s_sound = false;
		} else if ("true".equals(sValue)) {
			s_sound = true;
		}

		sValue = paramMap.get("authenticationuser");
		if (sValue != null) {
			s_authenticationUser = sValue;
		}

		sValue = paramMap.get("authenticationpassword");
		if (sValue != null) {
			s_authenticationPassword = sValue;
		}

		// http header attributes handling
		for (String key : paramMap.keySet()) {
			if (key.startsWith("http-header:")) {
				String attributeName = key.substring("http-header:".length());
				String attributeValue = paramMap.get(key);
				if (attributeValue != null) {
					s_httpHeaderAttributes.put(attributeName, attributeValue);
				}
			}
		}

		// http cookie attributes handling
		for (String key : paramMap.keySet()) {
			if (key.startsWith("http-cookie:")) {
				String attributeName = key.substring("http-cookie:".length());
				String attributeValue = paramMap.get(key);
				if (attributeValue != null) {
					s_httpCookieAttributes.put(attributeName, attributeValue);
				}
			}
		}

		// error screen handling
		sValue = paramMap.get("errorscreen");
		CLog.L.log(CLog.LL_INF, "Client Parameter errorscreen=" + sValue);
		if (sValue != null) {
			s_errorscreen = sValue;
		}

		// error screen timeout handling
		sValue = paramMap.get("errorscreentimeout");
		CLog.L.log(CLog.LL_INF, "Client Parameter errorscreentimeout =" + sValue);
		if (sValue != null) {
			s_errorscreentimeout = sValue;
		}

		// clientliterals extension
		sValue = paramMap.get("clientliteralsextensionclassname");
		if (sValue != null) {
			ClientLiterals.initializeExtension(sValue);
		}

		// clientliterals from server
		sValue = paramMap.get("loadclientliteralsfromserver");
		// Only "true" activates this; nothing here deactivates it.
		if ("true".equals(sValue)) {
			ClientLiteralsFromServer.initializeActive();
		}

		// number of reconnects
		sValue = paramMap.get("numberofreconnects");
		CLog.L.log(CLog.LL_INF, "Client Parameter numberofreconnects=" + sValue);
		if (sValue != null) {
			// An undecodable value falls back to 1 reconnect.
			DataTransfer.initializeNumberOfReconnects(ValueManager.decodeInt(sValue, 1));
		}

		// reconnect popup
		sValue = paramMap.get("reconnectpopup");
		CLog.L.log(CLog.LL_INF, "Client Parameter reconnectpopup=" + sValue);
		if (sValue != null) {
			DataTransfer.initializeReconnectPopup(ValueManager.decodeBoolean(sValue, true));
		}

		// error screen provider class, both spellings of the parameter are accepted
		sValue = paramMap.get("errorscreenproviderclassName");
		if (sValue == null) {
			sValue = paramMap.get("errorscreenproviderclassname");
		}
		if (sValue != null) {
			CLog.L.log(CLog.LL_INF, "Creating instance of LocalErrorScreenProvider");
			LocalErrorScreenProviderFactory.initialize(sValue);
		}
		
		// whether the splash URL is shown
		sValue = paramMap.get("showsplashurl");
		// Any value other than "false" sets true; an absent parameter keeps the current value.
		if("false".equals(sValue)) {
			s_showSplashUrl = false;
		} else
		if(sValue != null) {
			s_showSplashUrl = true;
		}

		// http library
		sValue = paramMap.get("httplibrary");
		if (sValue != null) {
			s_httplibrary = sValue;
		}

		// undecoratedavoidsizers
		sValue = paramMap.get("undecoratedavoidsizers");
		if (sValue != null) {
			s_undecoratedavoidsizers = ValueManager.decodeBoolean(sValue, false);
		}

	}

	/**
	 * initialize for sort image centered
	 */
	static public void initSortImageCentered(boolean sortImageCentered) {
		s_sortImageCentered = sortImageCentered;
	}

	/**
	 * initialize for sort image centered
	 */
	static public void initSortImageCentered(String sortImageCentered) {
		if (sortImageCentered == null) {
			return;
		}
		// An undecodable value falls back to true.
		s_sortImageCentered = ValueManager.decodeBoolean(sortImageCentered, true);
	}

	/**
	 * initialize language of literals
	 */
	public static void initLanguageOfLiterals(String language) {
		if (language == null) {
			s_localeOfLiterals = null;
		} else {
			// Only the language is used, so the literals locale has no country.
			s_localeOfLiterals = new Locale(language); // we currently only use language, no country..
		}
	}

	/**
	 * method for initializination of language and country
	 */
	public static boolean initLanguageCountry(String language, String country) {
		// initialize language / country localization
		Locale defaultLocale = Locale.getDefault();
		// With neither value given, the default is rebuilt from language and country alone, which
		// drops any variant. Literals are always reinitialized and true is returned.
		if (language == null && country == null) {
			Locale newDefault = new Locale(defaultLocale.getLanguage(), defaultLocale.getCountry());
			Locale.setDefault(newDefault);
			ClientLiterals.initialize();
			return true;
		}
		if (language == null) {
			language = defaultLocale.getLanguage();
		}
		if (country == null) {
			country = defaultLocale.getCountry();
		}
		// Returns false, and leaves literals untouched, only when the default locale has no
		// variant and already matches the requested language/country. A default with a variant is
		// always replaced, even if language and country match.
		if ("".equals(defaultLocale.getVariant()) && ValueManager.checkIfStringsAreEqual(language + "/" + country, defaultLocale.getLanguage() + "/" + defaultLocale.getCountry())) {
			return false;
		} else {
			Locale newDefault = new Locale(language, country);
			Locale.setDefault(newDefault);
			// Make sure user context gets also the same locale
			try {
				LocalClientConfigurationAppContextAccess.setLocaleInAppContext(newDefault);
			} catch (Throwable t) {
			}
			ClientLiterals.initialize();
			return true;
		}
	}

	/**
	 * initializes the popup menu copy to clipboard option
	 */
	public static void initPopupMenuCopyClipboard(String value) {
		s_popupmenucopyclipboard = ValueManager.decodeBoolean(value, false);
	}

	/**
	 * initializes the hotkey which activates the popupmenu.
	 */
	public static void initPopupMenuCopyClipboardHotkey(String value) {
		s_popupmenucopyclipboardhotkey = value;
	}

	/**
	 * initializes the flag which indicates whether a separator should be generated.
	 */
	public static void initPopupMenuCopyClipboardWithSeparator(String value) {
		s_popupmenucopyclipboardwithseparator = ValueManager.decodeBoolean(value, true);
	}

	/**
	 * initializes client error screen
	 */
	public static void initClientErrorScreen(String value) {
		if (value != null) {
			s_clientErrorScreen = value;
		}
	}

	/**
	 * initializes config languages
	 */
	public static void initConfigLanguages(String value) {
		if (value != null) {
			s_configLanguages = ValueManager.decodeCSV(value);
		} else {
			s_configLanguages = null;
		}
		// Literals are reloaded whenever the language list changes, even when it is cleared to
		// null.
		ClientLiterals.initialize(); // to refresh literals
	}

	/**
	 * initialize config countries
	 */
	public static void initConfigCountries(String value) {
		if (value != null) {
			s_configCountries = ValueManager.decodeCSV(value);
		} else {
			s_configCountries = null;
		}
	}

	/**
	 * initialize animate
	 */
	public static void initAnimate(boolean animate) {
		s_animate = animate;
	}

	/**
	 * initialize tooltip font
	 */
	public static void initTooltipFont(String value) {
		s_tooltipfont = value;
	}

	/**
	 * initialize show block cursor
	 */
	public static void initShowBlockCursor(String value) {
		s_showblockcursor = ValueManager.decodeBoolean(value, true);
	}

	/**
	 * initialize show cursor
	 */
	public static void initShowCursor(String value) {
		s_showcursor = ValueManager.decodeBoolean(value, true);
	}

	/**
	 * initialize client param grischolldelay
	 */
	public static void initClientParamGridscrolldelay(String value) {
		if (value != null) {
			// An undecodable value falls back to 250, the field default.
			s_gridscrolldelay = ValueManager.decodeInt(value, 250);
		}
	}

	/**
	 * sets the default time zone
	 */
	public static void initClientParamTimezone(String timeZoneName) {
		if (timeZoneName != null) {
			try {
				TimeZone.setDefault(TimeZone.getTimeZone(timeZoneName));
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Could not set default timezone: " + timeZoneName, t);
			}
		}
	}

	/**
	 * initialize proxy
	 */
	public static void initProxy() {
		// System proxy properties are touched only for the standalone application type. Applet and
		// Web Start clients keep the proxy settings of their host environment.
		if (!CLIENTTYPE_APPLICATION.equals(s_clientType)) {
			return;
		}
		try {
			// Each property is cleared when its value is null, so a proxy removed by update() does
			// not linger in the JVM. The same values go to both http.* and https.*.
			if (s_proxyName != null) {
				System.setProperty("http.proxyHost", s_proxyName);
			} else {
				System.clearProperty("http.proxyHost");
			}
			if (s_proxyPort != null) {
				System.setProperty("http.proxyPort", s_proxyPort);
			} else {
				System.clearProperty("http.proxyPort");
			}
			if (s_proxyUser != null) {
				System.setProperty("http.proxyUser", s_proxyUser);
			} else {
				System.clearProperty("http.proxyUser");
			}
			if (s_proxyPassword != null) {
				System.setProperty("http.proxyPassword", s_proxyPassword);
			} else {
				System.clearProperty("http.proxyPassword");
			}

			if (s_proxyName != null) {
				System.setProperty("https.proxyHost", s_proxyName);
			} else {
				System.clearProperty("https.proxyHost");
			}
			if (s_proxyPort != null) {
				System.setProperty("https.proxyPort", s_proxyPort);
			} else {
				System.clearProperty("https.proxyPort");
			}
			if (s_proxyUser != null) {
				System.setProperty("https.proxyUser", s_proxyUser);
			} else {
				System.clearProperty("https.proxyUser");
			}
			if (s_proxyPassword != null) {
				System.setProperty("https.proxyPassword", s_proxyPassword);
			} else {
				System.clearProperty("https.proxyPassword");
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem when setting proxySettings", t);
		}
	}

	/**
	 * updates the settings and writes them into the local configuration file
	 * (the proxy password is not written).
	 */
	static public void update(String clientId, String localDirectory, boolean suppressAutoFileFunctions, String proxyName, String proxyPort, String proxyUser, String proxyPassword) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<clientconfig>\n");
			if (clientId != null && clientId.trim().length() > 0) {
				s_clientId = clientId;
				sb.append("  <clientid value='" + ValueManager.encodeIntoValidXMLString(clientId) + "'/>\n");
			} else {
				s_clientId = null;
			}
			if (localDirectory != null && localDirectory.trim().length() > 0) {
				s_localDirectory = localDirectory;
				sb.append("  <localdirectory value='" + ValueManager.encodeIntoValidXMLString(localDirectory) + "'/>\n");
			} else {
				s_localDirectory = null;
			}
			s_suppressautofilefunctions = suppressAutoFileFunctions;
			sb.append("  <suppressautofilefunctions value='" + suppressAutoFileFunctions + "'/>\n");

			// All proxy fields are reset first so that values omitted in this call do not survive
			// from an earlier configuration or from the file read by initialize.
			s_proxyName = null;
			s_proxyPort = null;
			s_proxyUser = null;
			s_proxyPassword = null;
			// The proxy element is written when any of name, port or user is non-null, even if all
			// are empty strings, which yields a bare "<proxy/>". The password is never written; it
			// is kept only in memory for this run.
			if (proxyName != null || proxyPort != null || proxyUser != null) {
				sb.append("  <proxy");
				if (proxyName != null && proxyName.length() != 0) {
					sb.append(" proxyname='" + ValueManager.encodeIntoValidXMLString(proxyName) + "'");
					s_proxyName = proxyName;
				}
				if (proxyPort != null && proxyPort.length() != 0) {
					sb.append(" proxyport='" + ValueManager.encodeIntoValidXMLString(proxyPort) + "'");
					s_proxyPort = proxyPort;
				}
				if (proxyUser != null && proxyUser.length() != 0) {
					sb.append(" proxyuser='" + ValueManager.encodeIntoValidXMLString(proxyUser) + "'");
					s_proxyUser = proxyUser;
				}
				// An empty password counts as no password, like the other proxy fields, so
				// s_proxyPassword stays null.
				if (proxyPassword != null && proxyPassword.length() != 0) {
					s_proxyPassword = proxyPassword;
				}
				sb.append("/>\n");
			}

			sb.append("</clientconfig>\n");
			String fileName = getConfigurationFileName();
			// The whole file is rewritten, so any element not produced above is lost.
			FileManager.writeUTF8File(fileName, sb.toString(), true);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem when reading local configuration: ", t);
		}
	}

	/**
	 * getter for client id
	 */
	public static String getClientId() {
		return s_clientId;
	}

	/**
	 * getter for local directory
	 */
	public static String getLocalDirectory() {
		if (s_localDirectory != null) {
			return s_localDirectory;
		}
		// Without a configured directory, "daltenia/local/" under the client temp directory is used.
		return FileUtil.getClientTempDirectory() + "daltenia/local/";
	}

	/**
	 * getter for sound
	 */
	public static boolean getSound() {
		return s_sound;
	}

	/**
	 * getter for suppress auto file functions
	 */
	public static boolean getSuppressAutoFileFunctions() {
		return s_suppressautofilefunctions;
	}

	/**
	 * getter for array of error message texts that keep server session in place
	 */
	public static String[] getErrorTextsKeepingServerSession() {
		return s_errorTextsKeepingServerSession;
	}

	/**
	 * getter for config languages
	 */
	public static String[] getConfigLanguages() {
		return s_configLanguages;
	}

	/**
	 * getter for config countries
	 */
	public static String[] getConfigCountries() {
		return s_configCountries;
	}

	/**
	 * getter for animate
	 */
	public static boolean getAnimate() {
		return s_animate;
	}

	/**
	 * getter for focused background drawing
	 */
	public static boolean getFocusBackgroundDrawing() {
		return s_focusbackgrounddrawing;
	}

	/**
	 * getter for popup menu copy clipboard
	 */
	public static boolean getPopupmenucopyclipboard() {
		return s_popupmenucopyclipboard;
	}

	/**
	 * getter for popup menu copy clipboard hotkey
	 */
	public static String getPopupmenucopyclipboardhotkey() {
		return s_popupmenucopyclipboardhotkey;
	}

	/**
	 * getter for popup menu copy clipboard separator flag
	 */
	public static boolean getPopupmenucopyclipboardwithseparator() {
		return s_popupmenucopyclipboardwithseparator;
	}

	/**
	 * Getter for popup menu background color
	 */
	public static String getPopupmenucopyclipboardbackground() {
		return s_popupmenucopyclipboardbackground;
	}

	/**
	 * Getter for popup menu foreground color
	 */
	public static String getPopupmenucopyclipboardforeground() {
		return s_popupmenucopyclipboardforeground;
	}

	/**
	 * Getter for tooltip font
	 */
	public static String getTooltipFont() {
		return s_tooltipfont;
	}

	/**
	 * getter for showing splash URL
	 */
	public static boolean getShowSplashUrl() {
		return s_showSplashUrl;
	}

	public static boolean getUndecoratedavoidsizers() {
		return s_undecoratedavoidsizers;
	}

	/**
	 * getter for proxy name
	 */
	public static String getProxyName() {
		return s_proxyName;
	}

	/**
	 * getter for proxy port
	 */
	public static String getProxyPort() {
		return s_proxyPort;
	}

	/**
	 * getter for proxy port as int
	 */
	public static int getProxyPortAsInt() {
		// Falls back to 80 when no port is set or the port cannot be decoded.
		return ValueManager.decodeInt(s_proxyPort, 80);
	}

	/**
	 * getter for proxy user
	 */
	public static String getProxyUser() {
		return s_proxyUser;
	}

	/**
	 * getter for proxy password
	 */
	public static String getProxyPassword() {
		return s_proxyPassword;
	}

	/**
	 * getter for error screen name
	 */
	public static String getErrorscreen() {
		return s_errorscreen;
	}

	/**
	 * setter for error screen
	 */
	static public void setErrorscreen(String errorscreen) {
		if (errorscreen == null) {
			return;
		}
		s_errorscreen = errorscreen;
	}

	/**
	 * getter for error screen timeout
	 */
	public static String getErrorscreentimeout() {
		return s_errorscreentimeout;
	}

	/**
	 * getter for s_authenticationUser
	 */
	public static String getAuthenticationUser() {
		return s_authenticationUser;
	}

	static public void setAuthenticationUser(String authenticationUser) {
		// A blank or whitespace-only value is stored as null, so callers see either null or
		// non-blank text.
		if (authenticationUser != null && authenticationUser.trim().length() == 0) {
			authenticationUser = null;
		}
		s_authenticationUser = authenticationUser;
	}

	/**
	 * getter for s_authenticationPassword
	 */
	public static String getAuthenticationPassword() {
		return s_authenticationPassword;
	}

	static public void setAuthenticationPassword(String authenticationPassword) {
		if (authenticationPassword != null && authenticationPassword.trim().length() == 0) {
			authenticationPassword = null;
		}
		s_authenticationPassword = authenticationPassword;
	}

	/**
	 * initializes client type
	 */
	public static void initClientType(String clientType) {
		s_clientType = clientType;
	}

	/**
	 * getter for client type
	 */
	public static String getClientType() {
		return s_clientType;
	}

	/**
	 * getter for http header attributes map
	 */
	public static Map<String,String> getHttpHeaderAttributes(){
		// The live static map is returned, so callers' changes affect all later requests.
		return s_httpHeaderAttributes;
	}
	

	/**
	 * gets language which is used for all literals to be displayed
	 */
	public static Locale getLocaleOfLiterals() {
		// With no literals language set, the current default locale is used, so it follows later
		// changes of Locale.setDefault.
		if (s_localeOfLiterals != null) {
			return s_localeOfLiterals;
		}
		return Locale.getDefault();
	}

	/**
	 * getter for jsessionidname
	 */
	public static String getJsessionidname() {
		return s_jsessionidname;
	}

	/**
	 * initialize date resolution
	 */
	public static void initializeDateResolutionIntoPast(boolean value) {
		s_dateresolutionintopast = value;
	}

	/**
	 * initialize century 19 resolution
	 */
	public static void initializeCentury19resolution(int value) {
		s_century19resolution = value;
	}

	/**
	 * initialize scrollbar rounding
	 */
	public static void initializeScrollbarRounding(int value) {
		s_scrollbarRounding = value;
	}

	/**
	 * initialize avoid modal popup dialogs
	 */
	public static void initializeAvoidModalPopupDialogs(boolean value) {
		s_avoidmodalpopupdialogs = value;
	}

	/**
	 * initialize check classpath for images
	 */
	public static void initializeCheckClassPathForImages(boolean value) {
		s_checkclasspathforimages = value;
	}

	/**
	 * get start client parameters
	 */
	public static Map<String, String> getStartClientParameters() {
		return s_startClientParameters;
	}

	/**
	 * returns name of configuration file to be used (daltenia/eclntconfig.xml below the temp directory)
	 */
	private static String getConfigurationFileName() throws Exception {
		// A temp file is created only to learn the temp directory; its name is then cut at the
		// last '/' and replaced by "daltenia/eclntconfig.xml". The created temp file itself is left
		// in place.
		File f = File.createTempFile("eclntconfig", "xml_");
		String fileName = f.getAbsolutePath();
		fileName = ValueManager.encodeIntoValidFileName(fileName, false);
		// This relies on encodeIntoValidFileName leaving the path with '/' separators; if no '/'
		// were present, lastIndexOf returns -1 and substring throws.
		int indexLastSlash = fileName.lastIndexOf('/');
		fileName = fileName.substring(0, indexLastSlash) + "/" + "daltenia/eclntconfig.xml";
		return fileName;
	}

}
