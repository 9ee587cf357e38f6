/*
 * Resolves literal keys to display text by asking three sources in turn: an optional extension
 * created by class name, the per-locale server cache in ClientLiteralsFromServer, and then a
 * properties bundle for the configured literal locale. If all three fail, the result is "L: " plus
 * the key. The overloads fill the $1$, $2$ and $3$ placeholders. initialize() re-reads the hotkey
 * prefixes through getLit, so their values depend on which sources are set up when it is called.
 */
package org.daltenia.client.resources;

import java.util.List;
import java.util.ResourceBundle;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;

/**
 * Access to multilingual client literals is based on normal resource bundle
 * approach - an extension and literals from the server are asked first
 * 
 */
public class ClientLiterals {
	
	/**
	 * Restricts bundle lookup to .properties files, so class-based bundles with the same base name
	 * are never loaded.
	 */
	static public class MyResourceBundleControl extends ResourceBundle.Control {
		@Override
		public List<String> getFormats(String baseName) {
			return FORMAT_PROPERTIES;
		}
	}
	
	protected static String s_bundle = "org.daltenia.client.resources.clientliterals";
	protected static MyResourceBundleControl s_control = new MyResourceBundleControl();
	
	/**
	 * These defaults stay until initialize() runs; after that, an unknown key yields text such as
	 * "L: hotkey_ctrl".
	 */
	public static String HOTKEY_CTRL = "ctrl-";
	public static String HOTKEY_SHIFT = "shift-";
	public static String HOTKEY_ALT = "alt-";

	public static void initialize() {
		HOTKEY_CTRL = getLit("hotkey_ctrl");
		HOTKEY_SHIFT = getLit("hotkey_shift");
		HOTKEY_ALT = getLit("hotkey_alt");
	}

	static IClientLiteralsExtension s_clientLiteralExtension = null;

	/**
	 * Allows an implementation of a client literals extension to be initialized
	 * 
	 * @param clientNameOfExtensionClass
	 */
	public static void initializeExtension(String clientNameOfExtensionClass) {
		try {
			// Needs a public no-argument constructor; on any failure the assignment is skipped and
			// the previous extension, null by default, stays in use.
			s_clientLiteralExtension = (IClientLiteralsExtension) Class.forName(clientNameOfExtensionClass)
					.newInstance();
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem when creating instance of IClientLiteralExtension", t);
		}
	}

	public static String getLit(String literal) {
		if (s_clientLiteralExtension != null) {
			try {
				// A null result or an exception from the extension falls through to the next
				// source.
				String result = s_clientLiteralExtension.getLit(literal);
				if (result != null) return result;
			} catch (Throwable t) {
			}
		}
		String literalsFromServer = ClientLiteralsFromServer.loadLiteral(LocalClientConfiguration.getLocaleOfLiterals(), literal);
		if (literalsFromServer != null) {
			return literalsFromServer;
		}
		try {
			ResourceBundle rb = ResourceBundle.getBundle(s_bundle,LocalClientConfiguration.getLocaleOfLiterals(),
					s_control);
			// For an unknown key, getString throws MissingResourceException instead of returning
			// null, so the catch and the fallback below handle it.
			String result = rb.getString(literal);
			if (result == null) {
				result = "L: " + literal;
			}
			return result;
		} catch (Throwable t) {
		}
		return "L: " + literal;
	}
	
	/**
	 * Replaces every "$1$", e.g. "Saved $1$" with "x" gives "Saved x"; a null part leaves the
	 * placeholder in place.
	 */
	public static String getLit(String literal, String part1) {
		String result = getLit(literal);
		if (part1 != null) {
			result = result.replace("$1$", part1);
		}
		return result;
	}
	/**
	 * $1$ is substituted before $2$, so a "$2$" inside part1 is replaced as well.
	 */
	public static String getLit(String literal, String part1, String part2) {
		String result = getLit(literal, part1);
		if (part2 != null) {
			result = result.replace("$2$", part2);
		}
		return result;
	}
	public static String getLit(String literal, String part1, String part2, String part3) {
		String result = getLit(literal, part1, part2);
		if (part3 != null) {
			result = result.replace("$3$", part3);
		}
		return result;
	}

}
