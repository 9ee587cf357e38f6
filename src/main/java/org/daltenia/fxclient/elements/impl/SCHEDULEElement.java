package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Schedule;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * 
 * xmlns_ui_begin: <cc:schedule>
 * 
 * xmlns_ui: the schedule component is in general responsible for all activities scheduling elements within the schedule
 * (resizing an moving)
 * 
 * xmlns_ui_attributes_begin: attributes
 * 
 * numberofblocks - the number of "blocks" (e.g. the number of hours in a day - from midnight to midnight)
 * 
 * schedulemax - to what maximum value of the x axis should this be scaled? (e.g. the number of minutes a day - for an 24
 * hours schedule)
 * 
 * padding - how many pixels padding all around
 * 
 * orientation - vertical / horizontal
 * 
 * xmlns_ui_attributes_end: /attributes
 * 
 * xmlns_ui_languagecustomization_begin: language customization
 * 
 * none
 * 
 * xmlns_ui_languagecustomization_end: /language customization
 * 
 * xmlns_ui_usecases_begin: use cases
 * 
 * - displaying data appointments for central units (like working hours or appointments
 * 
 * - displaying data area sector and highlighted area sectors
 * 
 * xmlns_ui_usecases_end: /use cases
 * 
 * xmlns_ui: /the schedule component is in general responsible for all activities scheduling elements within the
 * schedule
 * 
 * xmlns_ui_end: </cc:schedule>
 * 
 */
public class SCHEDULEElement extends PageElementColumn {

    /**
     * Defaults to 100 and falls back to 100 when the attribute cannot be decoded.
     */
    long m_schedulemax = 100;
    boolean m_changeSchedulemax;

    int m_numberofblocks;
    boolean m_changeNumberofblocks;

    /**
     * Defaults to 2 pixels and falls back to 2 on unparsable input.
     */
    int m_padding = 2;
    boolean m_changePadding;

    /**
     * Passed through unchecked; any string other than the documented values reaches the schedule
     * as is.
     */
    String m_orientation = "horizontal";
    boolean m_changeOrientation;

    public void setNumberofblocks(String p) {
        // Unparsable input yields 0 blocks.
        m_numberofblocks = ValueManager.decodeInt(p, 0);
        m_changeNumberofblocks = true;
    }

    public String getNumberofblocks() {
        return "" + m_numberofblocks;
    }

    public void setSchedulemax(String p) {
        m_schedulemax = ValueManager.decodeLong(p, 100);
        m_changeSchedulemax = true;
    }

    public String getSchedulemax() {
        return "" + m_schedulemax;
    }

    @Override
    public void setPadding(String p) {
        m_padding = ValueManager.decodeInt(p, 2);
        m_changePadding = true;
    }

    @Override
    public String getPadding() {
        return "" + m_padding;
    }

    public void setOrientation(String p) {
        m_orientation = p;
        m_changeOrientation = true;
    }

    public String getOrientation() {
        return m_orientation;
    }

    CC_Schedule m_schedule;

    @Override
    public void createComponent() {
        m_schedule = new CC_Schedule(getPage());
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_schedule = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_schedule;
    }

    @Override
    public void applyComponentData() {
        // Number of blocks is applied on its own; the other three values are always sent together.
        super.applyComponentData();
        if (m_changeNumberofblocks) {
            m_changeNumberofblocks = false;
            m_schedule.setNumberOfBlocks(m_numberofblocks);
        }
        // A change to any one of max, padding or orientation re-sends all three, orientation
        // first, so the schedule is rescaled with a consistent set.
        if (m_changeSchedulemax || m_changePadding || m_changeOrientation) {
            m_changeSchedulemax = false;
            m_changePadding = false;
            m_changeOrientation = false;
            m_schedule.setOrientation(m_orientation);
            m_schedule.setSchedulePadding(m_padding);
            m_schedule.setSchedulemax(m_schedulemax);
        }

    }

}
