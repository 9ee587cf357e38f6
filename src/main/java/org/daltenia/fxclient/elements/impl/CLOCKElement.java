/*
 * Configures a CC_Clock control from server attributes. Setters store decoded values and raise
 * change flags. applyComponentData then pushes these values into the clock in this order:
 * start-at-zero, format and timezone, reset, and offset. Turning start-at-zero on or off also
 * forces the format to be rebuilt, because it decides whether UTC replaces the configured
 * timezone.
 */
package org.daltenia.fxclient.elements.impl;

import java.text.DateFormat;
import java.util.TimeZone;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Clock;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Display of a clock.
 * 
 * The display format and the timezone can be specified. With "startatzero=true" the
 * clock starts at zero, using UTC as timezone.
 * 
 */
public class CLOCKElement extends PageElementColumn {

    /**
     * Medium time format is the default, and it is also the fallback for any unrecognised format
     * name.
     */
    String m_clockformat = "timeMedium";
    boolean m_changeClockformat = false;

    String m_timezone;
    boolean m_changeTimezone = false;

    boolean m_startatzero = false;
    boolean m_changeStartatzero = false;

    String m_resettrigger;
    boolean m_changeResettrigger = false;

    /**
     * Decoded with 0 as the fallback given to decodeLong, and passed unchanged to the clock.
     */
    long m_timeoffset = 0;
    boolean m_changeTimeoffset = false;

    CC_Clock m_clock;

    public void setClockformat(String _value) {
        m_clockformat = _value;
        m_changeClockformat = true;
    }

    public String getClockformat() {
        return m_clockformat;
    }

    public void setStartatzero(String _value) {
        m_startatzero = ValueManager.decodeBoolean(_value, false);
        m_changeStartatzero = true;
    }

    public String getStartatzero() {
        return "" + m_startatzero;
    }

    public void setTimezone(String _value) {
        m_timezone = _value;
        m_changeTimezone = true;
    }

    public String getTimezone() {
        return m_timezone;
    }

    public void setResettrigger(String _value) {
        m_resettrigger = _value;
        m_changeResettrigger = true;
    }

    public String getResettrigger() {
        return m_resettrigger;
    }

    public void setTimeoffset(String _value) {
        m_timeoffset = ValueManager.decodeLong(_value, 0);
        m_changeTimeoffset = true;
    }

    public String getTimeoffset() {
        return "" + m_timeoffset;
    }

    @Override
    public void createComponent() {
        m_clock = new CC_Clock(getPage());
    }

    @Override
    public void destroyElement() {
        // The clock control is destroyed and released; m_clock is null afterwards.
        super.destroyElement();
        m_clock.destroy();
        m_clock = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_clock;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        if (m_changeStartatzero) {
            m_changeStartatzero = false;
            m_clock.setStartatzero(m_startatzero);
            // Forces the format block below to run, so UTC is applied or removed to match the new
            // start-at-zero state.
            m_changeTimezone = true;
        }

        // Format and timezone are rebuilt together because the timezone is set on the DateFormat
        // instance itself, so a new format would otherwise lose it.
        if (m_changeClockformat || m_changeTimezone) {
            m_changeClockformat = false;
            m_changeTimezone = false;
            DateFormat dateFormat = null;
            if ("timeShort".equals(m_clockformat)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            } else if ("timeMedium".equals(m_clockformat)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            } else if ("timeLong".equals(m_clockformat)) {
                dateFormat = DateFormat.getTimeInstance(DateFormat.LONG);
            } else if ("dateShort".equals(m_clockformat)) {
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            } else if ("dateMedium".equals(m_clockformat)) {
                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            } else if ("dateLong".equals(m_clockformat)) {
                dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
            } else {
                dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            }
            // start at zero needs always UTC as the timezone
            String timezone = m_startatzero ? "UTC" : m_timezone;
            // With start-at-zero on, "UTC" is used whatever m_timezone holds; otherwise a null
            // m_timezone leaves the DateFormat's default timezone.
            if (timezone != null) {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of
                // failing.
                TimeZone tz = TimeZone.getTimeZone(timezone);
                dateFormat.setTimeZone(tz);
            }
            m_clock.setDateFormat(dateFormat);
        }

        if (m_changeResettrigger) {
            m_changeResettrigger = false;
            // The zero date is reset only on a non-null trigger value; a null trigger just clears
            // the flag.
            if (m_resettrigger != null) {
                m_clock.resetZeroDate();
            }
        }

        if (m_changeTimeoffset) {
            m_changeTimeoffset = false;
            // The decoded offset is passed to the clock whenever it changes, including a fallback
            // of 0.
            m_clock.setTimeoffset(m_timeoffset);
        }

    }

}
