package org.daltenia.client.util.directupdate;

/**
 * UI-specific receiver of the attribute changes that the server pushes.
 */
public interface IDirectUpdateClient {

	/**
	 * Sets the attribute of the component with the given id to the value.
	 */
	public void updateElement(String componentId, String attributeName, String attributeValue);

}
