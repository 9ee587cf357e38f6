package org.daltenia.client.context;

import java.util.Locale;

import javax.swing.JComponent;

/**
 * Access to the AWT/Swing application context, which keeps a default locale of its own.
 */
public class LocalClientConfigurationAppContextAccess {

	/**
	 * Makes the locale the default of the application context too, so that AWT/Swing parts (e.g.
	 * print dialogs) use the same language as the client.
	 */
	public static void setLocaleInAppContext(Locale locale) {
		// Affects only Swing components created afterwards; existing ones keep their locale.
		JComponent.setDefaultLocale(locale);
	}

}
