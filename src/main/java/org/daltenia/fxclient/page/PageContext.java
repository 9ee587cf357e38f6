package org.daltenia.fxclient.page;

/**
 * Holder of state that belongs to one page as a whole.
 */
public class PageContext {

}
