package org.daltenia.fxclient.page;

import java.util.LinkedHashSet;
import java.util.Set;

import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Flush areas of a page: an element with flusharea=true becomes dirty when a value inside it
 * changes. When the focus then moves to an element outside the area, the area is flushed
 * ("id.action" = "flush(false)"). Areas still dirty when the page calls the server for another
 * reason send their flush action with that request.
 */
public class Page_FlushArea {

    Page m_page;

    /**
     * Insertion order decides the order of the flush actions. Registering an area twice keeps one
     * entry.
     */
    Set<PageElement> m_dirtyAreas = new LinkedHashSet<PageElement>();

    public Page_FlushArea(Page page) {
        m_page = page;
    }

    public void registerDirtyFlushArea(PageElement pe) {
        m_dirtyAreas.add(pe);
    }

    public void unregisterDirtyFlushArea(PageElement pe) {
        m_dirtyAreas.remove(pe);
    }

    /**
     * Flushes every dirty area that the focused element is not part of.
     */
    public void processFocusGained(PageElement pe) {
        // This iterates over a copy because areas are removed from the set inside the loop.
        for (PageElement area : m_dirtyAreas.toArray(new PageElement[0])) {
            // An area that contains the newly focused element stays dirty.
            if (pe.checkIfPageElementIsOnTop(area))
                continue;
            // This is removed before the destroyed check, so destroyed areas also leave the set,
            // without any call.
            m_dirtyAreas.remove(area);
            if (area.isDestroyed())
                continue;
            CLog.L.log(CLog.LL_INF, "Focus left flush area: " + area.getId());
            m_page.callServerWhenPossible(area, area.getId() + ".action", "flush(false)", null);
        }
    }

    /**
     * Puts the flush actions of all dirty areas into the request that is just being built.
     */
    public void sendFlushActions() {
        for (PageElement area : m_dirtyAreas) {
            if (!area.isDestroyed())
                m_page.registerDirtyInformationWithKeepingExistingValue(area.getId() + ".action", "flush(false)");
        }
        // Destroyed areas are dropped here too.
        m_dirtyAreas.clear();
    }

    public void destroy() {
        m_dirtyAreas.clear();
        m_page = null;
    }

}
