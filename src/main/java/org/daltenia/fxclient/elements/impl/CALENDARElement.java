/*
 * Shows a date-selection control as a column element and exchanges its value as an
 * epoch-millisecond string. Incoming values are turned into a Calendar in the element's time zone
 * when data is applied. A date the user picks is written back as a new millisecond string.
 * External-calendar and style settings are read from the init attributes before the control is
 * built, because its constructor takes them. When exacttime is on, the picked day gets its time of
 * day from the exacttimehhmmssmmm string before it is registered.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_DateSelection;
import org.daltenia.fxclient.elements.PageElementColumn;

public class CALENDARElement extends PageElementColumn {

    CC_DateSelection m_dateSelection;

    String m_value;
    boolean m_changeValue = false;
    /**
     * Parsed copy of m_value, kept in step by setValue; it is null exactly when m_value is null.
     */
    Date m_valueAsDate;

    public void setValue(String value) {
        m_value = value;
        m_changeValue = true;
        if (m_value == null) {
            m_valueAsDate = null;
        } else {
            // m_value holds epoch milliseconds; 0, the epoch start, is passed as the decodeLong
            // fallback.
            m_valueAsDate = new Date(ValueManager.decodeLong(m_value, 0));
        }
    }

    public String getValue() {
        return m_value;
    }

    String m_timezone;

    public void setTimezone(String value) {
        m_timezone = value;
    }

    public String getTimezone() {
        return m_timezone;
    }

    boolean m_exacttime = false;

    public void setExacttime(String value) {
        m_exacttime = ValueManager.decodeBoolean(value, false);
    }

    public String getExacttime() {
        return "" + m_exacttime;
    }

    String m_exacttimehhmmssmmm = null;

    public void setExacttimehhmmssmmm(String value) {
        m_exacttimehhmmssmmm = value;
    }

    public String getExacttimehhmmssmmm() {
        return m_exacttimehhmmssmmm;
    }

    String m_extcalendarid;

    public void setExtcalendarid(String value) {
        m_extcalendarid = value;
    }

    public String getExtcalendarid() {
        return m_extcalendarid;
    }

    int m_extcalendarmode;

    public void setExtcalendarmode(String value) {
        m_extcalendarmode = ValueManager.decodeInt(value, 0);
    }

    public String getExtcalendarmode() {
        return "" + m_extcalendarmode;
    }

    boolean m_extcalendarbuffer = true;

    public void setExtcalendarbuffer(String value) {
        m_extcalendarbuffer = ValueManager.decodeBoolean(value, true);
    }

    public String getExtcalendarbuffer() {
        return "" + m_extcalendarbuffer;
    }

    String m_calendarstyle = null;

    public void setCalendarstyle(String value) {
        m_calendarstyle = value;
    }

    public String getCalendarstyle() {
        return m_calendarstyle;
    }

    /**
     * The control takes the external calendar and style attributes when it is created, which is
     * before the attributes are set.
     */
    @Override
    public void createComponent(Map<String, String> initAttributes) {
        // These four values are set before super.createComponent, because the no-argument
        // createComponent hands them to the CC_DateSelection constructor.
        setExtcalendarid(initAttributes.get("extcalendarid"));
        setExtcalendarmode(initAttributes.get("extcalendarmode"));
        setExtcalendarbuffer(initAttributes.get("extcalendarbuffer"));
        setCalendarstyle(initAttributes.get("calendarstyle"));
        super.createComponent(initAttributes);
    }

    @Override
    public void createComponent() {
        m_dateSelection = new CC_DateSelection(getId(), getPage().getPage_ExtCalendar(), m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer, m_calendarstyle);
        m_dateSelection.setListener(new MyDateSelectionListener());
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_dateSelection = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_dateSelection;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        // Time zone and external calendar id are pushed on every apply, whereas the value is
        // pushed only after setValue.
        m_dateSelection.setTimezone(m_timezone);
        m_dateSelection.setExtcalendarid(m_extcalendarid);
        if (m_changeValue) {
            m_changeValue = false;
            // A non-null value selects that instant; a null value moves the control to today's
            // date in the time zone and leaves nothing selected.
            if (m_value != null) {
                Calendar cal = ValueManager.getCalendar(m_timezone);
                cal.setTime(m_valueAsDate);
                m_dateSelection.setDate(cal);
            } else {
                Calendar cal = ValueManager.getCalendar(m_timezone);
                cal.setTime(new Date());
                m_dateSelection.showDateAndDeselect(cal);
            }
        }
    }

    @Override
    public void updateComponentAfterCreation() {
        super.updateComponentAfterCreation();
        // With no value set, the freshly created control is positioned on today's date in the
        // element's time zone.
        if (m_value == null) {
            Calendar cal = ValueManager.getCalendar(m_timezone);
            cal.setTime(new Date());
            m_dateSelection.showDate(cal);
        }
    }

    public class MyDateSelectionListener implements CC_DateSelection.IListener {

        @Override
        public void dateChanged(Calendar date) {
            processChangeByUser();
        }

        @Override
        public void reactOnCancel() {
            // nothing to be done here
        }

    };

    protected void processChangeByUser() {
        // transfer value from control into buffer and into server data structure
        Calendar nowContent = m_dateSelection.getSelectedDate();
        // Example: if the helpers read 12, 0, 0 and 0 from the string, a picked day is sent as
        // noon of that day, whatever time the control supplied.
        if (m_exacttime) {
            nowContent.set(Calendar.HOUR_OF_DAY, ValueManager.getExactHourFromHHMMSSMMM(m_exacttimehhmmssmmm));
            nowContent.set(Calendar.MINUTE, ValueManager.getExactMinuteFromHHMMSSMMM(m_exacttimehhmmssmmm));
            nowContent.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(m_exacttimehhmmssmmm));
            nowContent.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(m_exacttimehhmmssmmm));
        }
        // Stored in the same millisecond format that setValue parses; m_changeValue stays false,
        // so the next apply does not push the value back into the control.
        m_value = "" + (nowContent.getTime().getTime());
        registerDirtyInformation(getId(), m_value);
    }

}
