package org.daltenia.client.util.directupdate;

/**
 * Passes the attribute changes that the server pushes (direct update) to the registered
 * UI-specific client.
 */
public class DirectUpdateClient {

	/**
	 * Static, so one receiver serves the whole client; null until initInstance has run, and update
	 * then throws NullPointerException.
	 */
	static IDirectUpdateClient s_instance;

	/**
	 * Registers the client that applies the updates, replacing an earlier one.
	 */
	public static void initInstance(IDirectUpdateClient client) {
		s_instance = client;
	}

	/**
	 * Requires initInstance to have run (FXDirectUpdateClient.initialize at start of the client).
	 */
	public static void update(String componentId, String attributeName, String attributeValue) {
		s_instance.updateElement(componentId, attributeName, attributeValue);
	}

}
