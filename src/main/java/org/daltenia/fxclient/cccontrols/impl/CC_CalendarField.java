/*
 * Adds a popup date picker to the formatted combo field. A combo request commits the typed input,
 * builds a CC_DateSelection matching the date, time or datetime format, and opens it as a modeless
 * dialog next to the field. A chosen date is written back as epoch milliseconds in a decimal
 * string, to this field or to a wrapping parent; the value listener is then told and the popup
 * closes. The selection and popup fields are cleared when the popup closes, so each request builds
 * fresh ones.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Calendar;
import java.util.Date;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.page.Page_ExtCalendar;

public class CC_CalendarField extends CC_ComboFormattedField implements ICC_EditCalendarText
{

  Page_ExtCalendar                  m_extCalendar;
  String                            m_extcalendarid;
  int                               m_extcalendarmode;
  boolean                           m_extcalendarbuffer             = true;

  IListener                         m_listener;

  /**
   * Passed unchanged to every CC_DateSelection; null until setCalendarStyle is called.
   */
  String                            m_calendarStyle                 = null;

  CC_DateSelection                  m_dateSelection;
  CCPopup                           m_dateSelectionPopup;

  String                            m_style;
  String                            m_webAppUrlNS;

  public interface IListener
  {
    void reactOnValueUpdate();
  }

  public CC_CalendarField(IImageLoader imageLoader, Page_ExtCalendar extCalendar, String style, String webAppUrlNS)
  {
    super(imageLoader);
    applyStyleSequence("cc_calendarfield");
    m_extCalendar = extCalendar;
    m_style = style;
    m_webAppUrlNS = webAppUrlNS;
  }

  @Override
  public void setListener(IListener listener)
  {
    m_listener = listener;
  }

  @Override
  public void setCalendarStyle(String calendarStyle)
  {
    m_calendarStyle = calendarStyle;
  }

  /**
   * long and medium show seconds and short never does; any other mask shows them only if it
   * contains ss. For example, HH:mm:ss gives true, while HH:mm and null give false.
   */
  private boolean checkIfToShowSeconds()
  {
    boolean showSeconds = false;
    if ("long".equals(m_formatmask))
      showSeconds = true;
    if ("medium".equals(m_formatmask))
      showSeconds = true;
    if ("short".equals(m_formatmask))
      showSeconds = false;
    else if (m_formatmask != null && m_formatmask.contains("ss"))
      // explicit mask containing seconds
      showSeconds = true;
    return showSeconds;
  }

  @Override
  protected void reactOnComboRequest()
  {
    if (!getCCEnabled())
      return;

    // The typed text is committed first; if it cannot be processed, no popup opens.
    boolean success = super.processCurrentInput();
    if (success == false)
      return;

    // show the date selection according the format
    if ("datetime".equals(m_format))
      m_dateSelection = new CC_DateSelection(
          getId(),
          true,
          true,
          checkIfToShowSeconds(),
          m_exacttime,
          m_exacttimehhmmssmmm,
          m_extCalendar,
          m_extcalendarid,
          m_extcalendarmode,
          m_extcalendarbuffer,
          m_calendarStyle);
    else if ("time".equals(m_format))
      m_dateSelection = new CC_DateSelection(
          getId(),
          false,
          true,
          checkIfToShowSeconds(),
          m_exacttime,
          m_exacttimehhmmssmmm,
          m_extCalendar,
          m_extcalendarid,
          m_extcalendarmode,
          m_extcalendarbuffer,
          m_calendarStyle);
    else
      m_dateSelection = new CC_DateSelection(getId(), m_extCalendar, m_extcalendarid, m_extcalendarmode, m_extcalendarbuffer, m_calendarStyle);

    // The time variant above differs from datetime only in its first flag; any other format, null
    // included, gets the plain constructor without seconds or exact-time settings.
    m_dateSelection.setDisable(isDisabled());
    // Resolved once and captured by the callback, so a chosen date reaches the wrapping parent
    // when there is one.
    final ICC_EditCalendarText stableControl = findStableControl();
    m_dateSelection.setListener(new CC_DateSelection.IListener()
    {
      @Override
      public void dateChanged(Calendar date)
      {
        if (date != null)
        {
          // Example: a Calendar at 1000 ms becomes the string 1000. A null date skips the update
          // but still notifies the listener and closes the popup.
          String value = date.getTime().getTime() + "";
          stableControl.setValue(value);
        }

        // inform the listener about the value update
        if (m_listener != null)
          m_listener.reactOnValueUpdate();

        // close the popup after selection
        if (m_dateSelectionPopup != null)
          m_dateSelectionPopup.close();
      }

      @Override
      public void reactOnCancel()
      {
        if (m_dateSelectionPopup != null)
          m_dateSelectionPopup.close();
      }
    });

    // Copied from the field on each request, so changes to timezone or range take effect the next
    // time the popup opens.
    m_dateSelection.setTimezone(m_timezone);
    m_dateSelection.setFromdate(m_fromdate);
    m_dateSelection.setTodate(m_todate);

    String dateValue = getValue();
    if (dateValue != null)
    {
      // The stored value is read back as epoch milliseconds in the field's timezone, with 0L
      // passed to decodeLong as the fallback.
      long l = ValueManager.decodeLong(dateValue, 0L);
      Date date = new Date(l);
      Calendar cal = ValueManager.getCalendar(m_timezone);
      cal.setTime(date);
      m_dateSelection.setDate(cal);
    }
    else
    {
      // no value yet: start with the current date
      Date date = new Date();
      Calendar cal = ValueManager.getCalendar(m_timezone);
      cal.setTime(date);
      // For time-only fields the current time becomes the set date; for the other formats the
      // current date is only passed to showDate.
      if ("time".equals(m_format))
        m_dateSelection.setDate(cal);
      else
        m_dateSelection.showDate(cal);
    }

    CC_Control invokingNode = this;

    // the date selection is opened as modeless dialog
    m_dateSelectionPopup = CCFxUtil.showModelessDialog(this.getScene().getWindow(), m_dateSelection, this, m_style, m_webAppUrlNS);
    // Closes on a click outside; a close request from the popup is likewise turned into close().
    m_dateSelectionPopup.setCloseOnClickOutside(true);
    m_dateSelectionPopup.setListener(new CCPopup.IListener()
    {
      @Override
      public void reactOnRequestClose()
      {
        if (m_dateSelectionPopup != null)
          m_dateSelectionPopup.close();
      }

      @Override
      public void reactOnClosed()
      {
        /*
         * Reset so that the next request creates a new selection and popup.
         */
        m_dateSelection = null;
        m_dateSelectionPopup = null;
      }
    });

  }

  /**
   * Returns the parent when it is a wrapping component, otherwise this field; the parent must then
   * implement ICC_EditCalendarText for the cast to succeed.
   */
  private ICC_EditCalendarText findStableControl()
  {
    ICC_EditCalendarText callbackControl = this;
    if (getCCParent() != null && getCCParent().isWrappingComponent())
      callbackControl = (ICC_EditCalendarText) getCCParent();
    return callbackControl;
  }

  @Override
  protected CCDimension calculateMinimumSize()
  {
    // Enforces a minimum width of 25, e.g. 18 x 22 becomes 25 x 22 while 40 x 22 stays; the height
    // is never changed.
    CCDimension result = super.calculateMinimumSize();
    if (result.width < 25)
    {
      result = new CCDimension(25, result.height);
    }
    return result;
  }

}
