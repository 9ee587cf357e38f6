/*
 * Fetches key/text pairs from a server URL set in init and caches one map per "language/country"
 * key. loadLiteral returns null until both init has produced a URL and initializeActive has run. A
 * locale whose load fails is cached as an empty map, so it is not fetched again until init clears
 * the cache.
 */
package org.daltenia.client.resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Functionality to read literals from server. Literals are loaded per locale
 * on first access and cached.
 * 
 * The functionality is only used after it has been activated.
 * 
 */
public class ClientLiteralsFromServer {

	private static boolean s_active = false;

	private static String s_serverUrl = null;
	private static String s_serverUrlParamString = null;
	private static Map<String, Map<String, String>> s_literals = new HashMap<String, Map<String, String>>();

	/**
	 * Example: "/app/faces/page?a=1" keeps "a=1" as extra parameters and becomes
	 * "/app/literals.ccclientliterals". A null argument is logged and leaves the URL null, which
	 * disables loading.
	 */
	public static void init(String argument) {
		s_literals.clear();
		try {
			s_serverUrl = argument;
			int p = s_serverUrl.indexOf("?");
			if (p > 0) {
				s_serverUrlParamString = s_serverUrl.substring(p + 1);
			}
			int ip = s_serverUrl.indexOf("/faces/");
			if (ip > 0) {
				// Only done when "/faces/" is found after index 0; otherwise the argument is kept
				// whole, including its query.
				s_serverUrl = s_serverUrl.substring(0, ip + 1);
				s_serverUrl += "literals.ccclientliterals";
			}
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "", t);
		}
	}

	public static void initializeActive() {
		s_active = true;
	}
	

	public static String loadLiteral(Locale l, String key) {
		if (!s_active)
			return null;
		if (s_serverUrl == null)
			return null;
		try {
			// Example keys: "de/DE", or "en/" for a locale without a country.
			String localeKey = l.getLanguage() + "/" + l.getCountry();
			Map<String, String> m = s_literals.get(localeKey);
			if (m == null) {
				m = loadServerLiterals(l);
				if (m == null)
					return null;
				s_literals.put(localeKey, m);
			}
			return m.get(key);
		} catch (Throwable t) {
			// Any failure, such as a null locale, returns null so ClientLiterals moves on to its
			// bundle.
			return null;
		}
	}

	private static Map<String, String> loadServerLiterals(Locale l) {
		try {
			String url = s_serverUrl;
			// Example result: "/app/literals.ccclientliterals?language=de&country=DE&a=1".
			url += "?language=" + l.getLanguage();
			url += "&country=" + l.getCountry();
			if (s_serverUrlParamString != null) {
				url += "&" + s_serverUrlParamString;
			}
			CLog.L.log(CLog.LL_INF, "Accessing server side client literals via URL " + url);

			DataTransfer dt = new DataTransfer(null, null, null);
			dt.readXMLFromURL(url);
			String s = dt.getResponse();
			// Rethrown so that the outer catch logs it and returns the empty map.
			if (dt.getDataTransferException() != null)
				throw dt.getDataTransferException();
			// trim: the reader ends every line of the answer with a line break
			String[] as = ValueManager.decodeCSV(s.trim());
			Map<String, String> result = new HashMap<String, String>();
			int counter = 0;
			// key/text pairs are read until the array is exhausted
			try {
				// The loop ends on the index exception; an odd trailing key is dropped because
				// reading as[counter + 1] throws before put, e.g. ["a","A","b"] gives {a=A}.
				while (true) {
					String key = as[counter];
					String text = as[counter + 1];
					counter += 2;
					result.put(key, text);
				}
			} catch (Throwable t) {
			}
			return result;
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Problem when accessing server side client literals", t);
			// Returning an empty map rather than null makes loadLiteral cache it for this locale.
			return new HashMap<String, String>();
		}
	}
}
