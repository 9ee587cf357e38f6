package org.daltenia.fxclient.elements.impl;

import javafx.scene.paint.Color;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Schedule;
import org.daltenia.fxclient.cccontrols.impl.CC_ScheduleItem;
import org.daltenia.fxclient.elements.PageElement;

/**
 * <cc:scheduleitem>
 * 
 * each scheduleitem contains at least one resize/move element for visualising the (ui) position of the schedule item
 * within the schedule
 * 
 * Standard UI related things like fonts, color and styles are set by standard means
 * 
 * xmlns_ui_begin: moved data object/element (a :td) attributes
 * 
 * scheduleleft - start position of the item within the schedule (number)
 * 
 * schedulewidth - width of the item within the schedule (number)
 * 
 * flushonselect - if element is selected all schedule items are flushed (default: false) (_boolean)
 * 
 * resizingenabled - if element is enabled the schedule item is resizable.
 * 
 * contenttype - sets the content type of the scheduleitem (_string: empty |
 * "green,middle,data-area-xyz,data-resource-abc-xyz,vacation,absence,new, )
 * 
 * text - Content of the schedule item, if "contenttype" is empty (_string: Sample Text )
 * 
 * textwithlinewrap - Should we write the text with linewrapping (true : default)
 * 
 * notext - if true, the text will not be added.(boolean)
 * 
 * sizeratbothsides - if true the schedule item will be rendered bordered on both sides. If false the item will be
 * flushed with the left and the right side (boolean)
 * 
 * sizerbackground - the visual color of the sizer area must differ from the color of the area.
 * 
 * xmlns_elements_end: </cc:scheduleitem>
 * 
 * xmlns_elements_end>
 */
public class SCHEDULEITEMElement extends PageElement {

    @Override
    public void setFont(String p) {
        super.setFont(p);
        // Extra flag so applyComponentData sees font changes; it is only reset there.
        m_changeFontSI = true;
    }

    @Override
    public void setForeground(String p) {
        super.setForeground(p);
        m_changeForegroundSI = true;
    }

    String m_contenttype;
    boolean m_changeContenttype;

    public void setContenttype(String p) {
        m_contenttype = p;
        m_changeContenttype = true;
    }

    public String getContenttype() {
        return m_contenttype;
    }

    /**
     * sizer-background (code)
     */
    Color m_sizerbackground = null;
    boolean m_changeSizerbackground = false;

    public void setSizerbackground(String p) {
        // Unparsable or missing input falls back to a mostly transparent black.
        m_sizerbackground = FXValueManager.decodeColor(p, "#00000010");
        m_changeSizerbackground = true;
    }

    public String getSizerbackground() {
        return m_sizerbackground + "";
    }

    /**
     * scheduleleft (number)
     */
    long m_scheduleleft;
    boolean m_changeScheduleleft;

    public void setScheduleleft(String p) {
        // Unparsable input yields 0; the value is in schedule units, not pixels.
        m_scheduleleft = ValueManager.decodeLong(p, 0);
        m_changeScheduleleft = true;
    }

    public String getScheduleleft() {
        return m_scheduleleft + "";
    }

    public long getScheduleleftLong() {
        return m_scheduleleft;
    }

    /**
     * schedulewidth (number)
     */
    long m_schedulewidth;
    boolean m_changeSchedulewidth;

    public void setSchedulewidth(String p) {
        m_schedulewidth = ValueManager.decodeLong(p, 0);
        m_changeSchedulewidth = true;
    }

    public String getSchedulewidth() {
        return m_schedulewidth + "";
    }

    public long getSchedulewidthLong() {
        return m_schedulewidth;
    }

    /**
     * text (string)
     */
    String m_text;
    boolean m_changeText;

    public void setText(String p) {
        m_text = p;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    /**
     * flushonselect (boolean)
     */
    boolean m_flushonselect = false;

    public void setFlushonselect(String p) {
        // No change flag: the value is only stored here and read elsewhere.
        m_flushonselect = ValueManager.decodeBoolean(p, false);
    }

    public String getFlushonselect() {
        return "" + m_flushonselect;
    }

    /**
     * resizingenabled (boolean)
     */
    boolean m_resizingenabled = true;
    boolean m_changeResizingenabled = false;

    public void setResizingenabled(String p) {
        // Fallback is false although the field starts as true, so an invalid value disables
        // resizing.
        m_resizingenabled = ValueManager.decodeBoolean(p, false);
        m_changeResizingenabled = true;
    }

    public String getResizingenabled() {
        return "" + m_resizingenabled;
    }

    boolean m_textwithlinewrap = true;

    public void setTextwithlinewrap(String p) {
        m_textwithlinewrap = ValueManager.decodeBoolean(p, true);
    }

    public String getTextwithlinewrap() {
        return "" + m_textwithlinewrap;
    }

    boolean m_notext = false;

    public void setNotext(String p) {
        m_notext = ValueManager.decodeBoolean(p, false);
    }

    public String getNotext() {
        return "" + m_notext;
    }

    boolean m_sizeratbothsides = false;
    boolean m_changeSizeratbothsides = false;

    public void setSizeratbothsides(String p) {
        m_sizeratbothsides = ValueManager.decodeBoolean(p, false);
        m_changeSizeratbothsides = true;
    }

    public String getSizeratbothsides() {
        return "" + m_sizeratbothsides;
    }

    CC_ScheduleItem m_scheduleItem;

    @Override
    public void createComponent() {
        // The parent element's component must be a CC_Schedule, otherwise this cast throws; the
        // parent must be created first.
        CC_Schedule parentSchedule = (CC_Schedule) getParent().getComponent();
        m_scheduleItem = parentSchedule.creteScheduleItem();
        m_scheduleItem.setListener(new CC_ScheduleItem.IListener() {

            @Override
            public void reactOnNewSchedulePosition(long scheduleleft, long schedulewidth) {
                m_scheduleleft = scheduleleft;
                m_schedulewidth = schedulewidth;
                processChangeByUser();
            }

        });
    }

    @Override
    public void destroyElement() {
        // The item is unregistered from the parent schedule before the base teardown; the parent
        // must still hold its component.
        CC_Schedule parentSchedule = (CC_Schedule) getParent().getComponent();
        parentSchedule.removeScheduleItem(m_scheduleItem);
        super.destroyElement();
        m_scheduleItem = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_scheduleItem;
    }

    @Override
    protected CC_Control getComponentForStyleMgmt() {
        // Styles go to the item's label, so font and foreground act on the text, not the item
        // frame.
        return m_scheduleItem.getLabel();
    }

    boolean m_changeFontSI = false;
    boolean m_changeForegroundSI = false;

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        // Sizer background and content type flags are only reset; the values are not passed to the
        // control.
        if (m_changeSizerbackground) {
            m_changeSizerbackground = false;
        }
        if (m_changeResizingenabled) {
            m_changeResizingenabled = false;
            m_scheduleItem.setEnableResizing(m_resizingenabled);
        }
        if (m_changeContenttype) {
            m_changeContenttype = false;
        }
        if (m_changeText) {
            m_changeText = false;
            m_scheduleItem.setText(m_text);
        }

        if (m_changeFontSI || m_changeForegroundSI) {
            m_changeFontSI = false;
            m_changeForegroundSI = false;
        }

        // Left and width are always sent as a pair; example: left 60 with width 30 spans 60 to 90
        // of schedulemax.
        if (m_changeScheduleleft || m_changeSchedulewidth) {
            m_changeScheduleleft = false;
            m_changeSchedulewidth = false;
            m_scheduleItem.setScheduleLeftWidth(m_scheduleleft, m_schedulewidth);
        }

        if (m_changeSizeratbothsides) {
            m_changeSizeratbothsides = false;
            m_scheduleItem.setSizeratbothsides(m_sizeratbothsides);
        }
    }

    protected void processChangeByUser() {
        // Only the width is registered as dirty; the call sends width first, then left, e.g.
        // "schedulesizechanged(30,60)".
        registerDirtyInformation(getId(), m_schedulewidth + "");
        getPage().callServer(this, getId() + ".action", "schedulesizechanged(" + m_schedulewidth + "," + m_scheduleleft + ")");
    }

}
