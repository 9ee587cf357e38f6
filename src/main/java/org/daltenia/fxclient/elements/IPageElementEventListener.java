package org.daltenia.fxclient.elements;

/**
 * Listener for events of page elements that a page passes on (Page.throwPageElementEvent).
 */
public interface IPageElementEventListener
{
    /**
     * pe is the element that raised the event; eventId tells its kind.
     */
    public void reactOnEvent(Object event, PageElement pe, int eventId);
}
