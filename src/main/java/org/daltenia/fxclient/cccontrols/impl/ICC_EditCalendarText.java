package org.daltenia.fxclient.cccontrols.impl;

/**
 * Formatted text editing control whose combo icon opens a date selection.
 */
public interface ICC_EditCalendarText extends ICC_EditFormattedText {

    /**
     * An overload next to setListener of ICC_EditText, taking the calendar field's own listener
     * type.
     */
    public void setListener(CC_CalendarField.IListener listener);

    public void setCalendarStyle(String calendarStyle);
}
