package org.daltenia.fxclient.page;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.impl.CC_DateSelection;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Day information of external calendars (CALENDAR attribute extcalendarid), read from the server
 * one month at a time and buffered per calendar and month. The request goes to
 * "extcalendar.ccextcalendar;jsessionid=..." relative to the page with the parameters
 * calendarid, month (yyyyMM) and timezone; the answer is XML like
 * <pre>
 * &lt;extcalendar&gt;
 *   &lt;day date="20240501" comment="Holiday" selectable="false" background="#FFE0E0" warningonselection="true"/&gt;
 * &lt;/extcalendar&gt;
 * </pre>
 * Days without entry have no information (null).
 */
public class Page_ExtCalendar implements CC_DateSelection.IExtCalendarProvider {

    Page m_page;

    /**
     * "calendarId/yyyyMM" to the infos of the month by "yyyyMMdd"
     */
    Map<String, Map<String, CC_DateSelection.ExtCalendarDayInfo>> m_buffer = new HashMap<String, Map<String, CC_DateSelection.ExtCalendarDayInfo>>();

    public Page_ExtCalendar(Page page) {
        m_page = page;
    }

    @Override
    public CC_DateSelection.ExtCalendarDayInfo getComment(String calendarId, Date date, String timezone) {
        Calendar cal = ValueManager.getCalendar(timezone);
        cal.setTime(date);
        // Calendar.MONTH counts from 0, hence the +1: a date in May 2024 gives "202405". The
        // calendar uses the given timezone, so a time near midnight can fall on another day or
        // month than in the local zone.
        String month = String.format("%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        String key = calendarId + "/" + month;
        Map<String, CC_DateSelection.ExtCalendarDayInfo> days = m_buffer.get(key);
        // A month is read only once per calendar. A failed read also stores its empty map, so it
        // is not requested again until clearBuffer.
        if (days == null) {
            days = readMonth(calendarId, month, timezone);
            m_buffer.put(key, days);
        }
        // The key has the same yyyyMMdd form as the date attribute, e.g. "202405" + "07" =
        // "20240507". A day the server did not list gives null.
        return days.get(month + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
    }

    @Override
    public void clearBuffer() {
        m_buffer.clear();
    }

    public void destroy() {
        m_buffer.clear();
        m_page = null;
    }

    private Map<String, CC_DateSelection.ExtCalendarDayInfo> readMonth(String calendarId, String month, String timezone) {
        final Map<String, CC_DateSelection.ExtCalendarDayInfo> result = new HashMap<String, CC_DateSelection.ExtCalendarDayInfo>();
        try {
            // The session id goes into the path, so the request runs in the page's server session.
            String url = "extcalendar.ccextcalendar;" + CCStaticContext.getInstance().getJsessionidname() + "=" + m_page.getJSessionId()
                    + "?calendarid=" + URLEncoder.encode(calendarId, "UTF-8") + "&month=" + month;
            // Without a timezone the parameter is left out.
            if (timezone != null)
                url += "&timezone=" + URLEncoder.encode(timezone, "UTF-8");
            DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
            dt.readXMLFromURL(m_page.convertWebappReferenceToURL(url));
            // A transfer error ends up in the catch below, so the month is buffered as empty.
            if (dt.getDataTransferException() != null)
                throw dt.getDataTransferException();
            SAXParserCreator.createSAXParser().parse(new InputSource(new StringReader(dt.getResponse())), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // Other elements, and day elements without a date, are ignored.
                    if (!"day".equals(qName) || attributes.getValue("date") == null)
                        return;
                    // true is passed as the default for selectable and warningonselection. A later
                    // day with the same date replaces the earlier one.
                    result.put(attributes.getValue("date"), new CC_DateSelection.ExtCalendarDayInfo(attributes.getValue("comment"),
                            ValueManager.decodeBoolean(attributes.getValue("selectable"), true), attributes.getValue("background"),
                            ValueManager.decodeBoolean(attributes.getValue("warningonselection"), true)));
                }
            });
        } catch (Throwable t) {
            // the month stays without information and is not requested again until the buffer is
            // cleared
            CLog.L.log(CLog.LL_ERR, "Problem when reading external calendar " + calendarId + " for " + month, t);
        }
        return result;
    }

}
