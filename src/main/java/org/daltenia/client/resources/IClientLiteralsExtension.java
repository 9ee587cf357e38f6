package org.daltenia.client.resources;

/**
 * Own source of client literals, named by the client parameter clientliteralsextensionclassname.
 * It is asked before the literals of the server and the resource bundle.
 */
public interface IClientLiteralsExtension {

	/**
	 * Returns the text of the literal, or null to leave it to the next source.
	 */
	public String getLit(String key);

}
