package org.daltenia.fxclient.page;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.controls.CCFxKeyUtil;
import org.daltenia.fxclient.elements.PageElement;

/**
 * The hotkeys of all elements of a page. A key pressed in any element runs the callback of the
 * element whose hotkey matches: only elements of the same window count, an element within a
 * container with hotkeyisolation only reacts to keys pressed inside that container, and among
 * several matches the element nearest to the source in the element tree wins.
 */
public class Page_GlobalHotkeys {

    class HotKeyInfo {

        PageElement i_pageElement;

        ValueManager.HotKeyInfo i_hotKey;

        Runnable i_callBack;

        HotKeyInfo(PageElement pageElement, ValueManager.HotKeyInfo hotKey, Runnable callBack) {
            i_pageElement = pageElement;
            i_hotKey = hotKey;
            i_callBack = callBack;
        }
    }

    /**
     * One entry per element: adding again replaces the earlier hotkey. The insertion order breaks
     * ties in processKey.
     */
    Map<PageElement, HotKeyInfo> m_hotKeyInfos = new LinkedHashMap<PageElement, HotKeyInfo>();

    public Page_GlobalHotkeys() {
    }

    public void addHotKeyInfo(PageElement pe, String hotkey, Runnable callBack) {
        // An undecodable hotkey leaves any earlier entry of that element untouched.
        ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(hotkey);
        if (hki == null) {
            CLog.L.log(CLog.LL_WAR, "Hotkey could not be decoded: " + hotkey);
            return;
        }
        m_hotKeyInfos.put(pe, new HotKeyInfo(pe, hki, callBack));
    }

    public void removeHotKeyInfo(PageElement pe) {
        m_hotKeyInfos.remove(pe);
    }

    /**
     * Runs the callback of the matching hotkey; the result tells if one was found.
     */
    public boolean processKey(PageElement source, KeyEvent e) {
        HotKeyInfo found = null;
        // This starts below every level of 0 or more, so the first reachable match is always
        // taken.
        int foundLevel = -1;
        for (HotKeyInfo hki : m_hotKeyInfos.values()) {
            if (!CCFxKeyUtil.checkIfEventMatchesKey(e, hki.i_hotKey))
                continue;
            if (hki.i_pageElement.isDestroyed() || !checkIfReachable(source, hki.i_pageElement))
                continue;
            int level = source.findPageElementSharedHierarchyLevel(hki.i_pageElement);
            // The comparison is strict, so on equal levels the entry registered first wins.
            if (level > foundLevel) {
                found = hki;
                foundLevel = level;
            }
        }
        if (found == null)
            return false;
        // The callback runs on the calling thread, only after all entries were compared.
        found.i_callBack.run();
        return true;
    }

    public void destroy() {
        m_hotKeyInfos.clear();
    }

    private boolean checkIfReachable(PageElement source, PageElement pe) {
        try {
            Window sourceWindow = source.findWindow();
            // Windows are compared by identity.
            if (sourceWindow != pe.findWindow())
                return false;
        } catch (Throwable t) {
            // an element that is not shown has no window
            return false;
        }
        // Only the nearest isolating container from pe upwards decides. Isolation further out is
        // not looked at.
        for (PageElement current = pe; current != null; current = current.getParent()) {
            if (current.getHotkeyisolationBoolean())
                return source.checkIfPageElementIsOnTop(current);
        }
        return true;
    }

}
