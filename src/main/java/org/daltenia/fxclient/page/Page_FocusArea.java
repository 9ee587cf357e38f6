package org.daltenia.fxclient.page;

/**
 * Tracks the focus sensitive area (element with focussensitive=true) that holds the focus, so
 * that entering an area is reported to the server once and not with every focus change inside
 * it.
 */
public class Page_FocusArea {

    String m_currentAreaId = null;

    public Page_FocusArea(Page page) {
    }

    /**
     * Called when the focus moves into the area with the given id; true if this is another area
     * than the one that had the focus before.
     */
    public boolean processFocusIn(String elementId) {
        // A null id never matches, so it always counts as a change. It also resets the current
        // area.
        if (elementId != null && elementId.equals(m_currentAreaId))
            return false;
        m_currentAreaId = elementId;
        return true;
    }

}
