package org.daltenia.fxclient.page;

/**
 * Marker of the classes that process the events of the page elements.
 */
public interface IEventConstants {

}
