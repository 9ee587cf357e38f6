package org.daltenia.fxclient.cccontrols.layout;

import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Item of a CC_AdaptiveArea: a flex table that carries, per size category, its width and whether
 * it starts a new row of the area. Both are complex values such as "wide:25%;narrow:100%"; a
 * category without entry uses the entry of category "default".
 */
public class CC_AdaptiveAreaItem extends CC_FlexTable {

    /**
     * The raw string is kept for the getter; lookups use only the decoded map, and setWidths
     * replaces both together.
     */
    String m_widthsString;
    Map<String, String> m_widths = new HashMap<String, String>();

    String m_breaksString;
    Map<String, String> m_breaks = new HashMap<String, String>();

    public CC_AdaptiveAreaItem(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public void setWidths(String widths) {
        m_widthsString = widths;
        m_widths = ValueManager.decodeComplexValue(widths);
        // Widths and breaks decide how the area arranges its items, so the area has to lay out
        // again.
        notifyChangeOfControlSize();
    }

    public String getWidthsString() {
        return m_widthsString;
    }

    public void setBreaks(String breaks) {
        m_breaksString = breaks;
        m_breaks = ValueManager.decodeComplexValue(breaks);
        notifyChangeOfControlSize();
    }

    public String getBreaksString() {
        return m_breaksString;
    }

    /**
     * Size string for the category (decoded by the area); null if neither the category nor
     * "default" has an entry.
     */
    public String getWidthForCategory(String category) {
        return findValue(m_widths, category);
    }

    public boolean getBreakForCategory(String category) {
        // Without an entry for the category or for "default" there is no break. Example:
        // "wide:true" asked for "narrow" gives false.
        return ValueManager.decodeBoolean(findValue(m_breaks, category), false);
    }

    private String findValue(Map<String, String> values, String category) {
        // The fallback to "default" also applies when a category is present with a null value,
        // because get returns null in both cases.
        String result = values.get(category);
        if (result == null)
            result = values.get(CC_AdaptiveArea.CATEGORY_DEFAULT);
        return result;
    }
}
