/*
 * Shows a map web page in an embedded browser and keeps it in step with this element and its
 * waypoint children. The longitude, latitude and zoom setters mark the center as changed, and
 * waypoints queue themselves through addDirtyWayPoint. applyPosition turns these pending changes
 * into jumpTo, removeMarker and addMarker script calls. Before the page has loaded it does
 * nothing, so the load callback set up in createComponent flushes whatever has built up. Clicks
 * travel back from the page through window.ccApp to CCApp.callback, which hands them to the
 * matching waypoint.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.HashSet;
import java.util.Set;

import netscape.javascript.JSObject;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Browser;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Implementation of the corresponding CCGlassControl
 *
 */
public class  OSMVIEWERElement extends PageElementColumn
{

  /**
   * Exposed to the page script as window.ccApp. The id passed in is compared with child element
   * ids, and the first match handles the click; an id with no matching child is ignored.
   */
  public class CCApp
  {
    public void callback(String id)
    {
      CLog.L.log(CLog.LL_INF, "Callback received from OSM web page for id " + id);
      for (PageElement pe : getChildren())
      {
        if (pe.getId().equals(id))
        {
          ((OSMVIEWERWAYPOINTElement) pe).reactOnClicked();
          return;
        }
      }
    }
  }

  CC_Browser m_browser;

  /**
   * The page's script holds the callback only weakly, so the element keeps it.
   */
  CCApp m_ccApp = new CCApp();

  /**
   * Default zoom; setOsmzoom passes the same 5 as its fallback.
   */
  int m_osmzoom = 5;

  double m_longitude = 0;

  /**
   * Starts true so that the first flush after loading jumps to the initial position even if no
   * setter ever ran.
   */
  boolean m_changeCenter = true;

  public void setLongitude(String value)
  {
    m_longitude = ValueManager.decodeDouble(value, 0);
    m_changeCenter = true;
  }

  public String getLongitude()
  {
    return m_longitude + "";
  }

  double m_latitude = 0;

  /**
   * Set only by the load callback. Until then applyPosition returns early and leaves the flag and
   * the dirty set untouched, so nothing queued before loading is lost.
   */
  boolean m_loaded = false;

  /**
   * A set, so a waypoint reported twice before a flush gets only one remove/add pair.
   */
  Set<OSMVIEWERWAYPOINTElement> m_dirtyWaypoints = new HashSet<OSMVIEWERWAYPOINTElement>();

  public void setLatitude(String value)
  {
    m_latitude = ValueManager.decodeDouble(value, 0);
    m_changeCenter = true;
  }

  public String getLatitude()
  {
    return m_latitude + "";
  }

  public void setOsmzoom(String value)
  {
    m_osmzoom = ValueManager.decodeInt(value, 5);
    m_changeCenter = true;
  }

  public String getOsmzoom()
  {
    return m_osmzoom + "";
  }

  @Override
  public void createComponent()
  {
    m_browser = new CC_Browser(getPage());
    String url = getPage().convertWebappReferenceToURL("/eclntjsfserver/utilpages/osm.html");
    Runnable r = new Runnable()
    {
      public void run()
      {
        // Set before applyPosition below, which would otherwise return without doing anything.
        m_loaded = true;
        try
        {
          JSObject window = (JSObject) m_browser.getNode().getEngine().executeScript("window");
          window.setMember("ccApp", m_ccApp);
          applyPosition();
        }
        catch (Throwable t)
        {
          // Any failure here, including the cast of the window object, is only logged; m_loaded
          // stays true.
          CLog.L.log(CLog.LL_INF, "Problem occurred during communication to web view");
        }
      }
    };
    m_browser.showURL(url, r);
  }

  @Override
  public void destroyElement()
  {
    super.destroyElement();
    m_browser = null;
  }

  @Override
  public CC_Control getComponent()
  {
    return m_browser;
  }

  @Override
  public void applyComponentData()
  {
    super.applyComponentData();
    // Waypoint changes do not depend on this flag; they are flushed through addDirtyWayPoint.
    if (m_changeCenter)
    {
      applyPosition();
    }
  }

  public void addDirtyWayPoint(OSMVIEWERWAYPOINTElement wayPoint)
  {
    m_dirtyWaypoints.add(wayPoint);
    // Flushes at once if the page is loaded; otherwise the waypoint just waits in the set.
    applyPosition();
  }

  private void applyPosition()
  {
    if (!m_loaded)
      return;
    try
    {
      if (m_changeCenter)
      {
        // Cleared before the script runs, so a jumpTo that throws is not repeated on every later
        // apply.
        m_changeCenter = false;

        // Longitude comes before latitude, e.g. 8.5, 49.0 and zoom 5 give jumpTo(8.5,49.0,5).
        m_browser.getNode().getEngine().executeScript("jumpTo(" + m_longitude + "," + m_latitude + "," + m_osmzoom + ")");
      }

      for (OSMVIEWERWAYPOINTElement waypoint : m_dirtyWaypoints)
      {
        // Each dirty marker is removed first, so an update is a remove followed by an add, and a
        // destroyed waypoint is only removed.
        m_browser.getNode().getEngine().executeScript("removeMarker(\"" + waypoint.getId() + "\")");
        if (!waypoint.isDestroyed())
        {
          // Two layers of escaping: the text is escaped for HTML, then the whole snippet for the
          // JS string literal. A null text shows as "null" through String.valueOf; a"b becomes
          // a&quot;b.
          String text = "<span style='font-family: Trebuchet MS;font-size: 12px;cursor: pointer;cursor: hand'>" + escapeForHtml(String.valueOf(waypoint.getText())) + "</span>";
          m_browser.getNode().getEngine()
              .executeScript("addMarker(\"" + waypoint.getId() + "\"," + waypoint.getLongitideAsDouble() + "," + waypoint.getLatitideAsDouble() + ",\"" + escapeForJsString(text) + "\")");
        }
      }

      // Skipped when a script call throws, so the remaining waypoints stay queued for the next
      // applyPosition.
      m_dirtyWaypoints.clear();
    }
    catch (Throwable t)
    {
      CLog.L.log(CLog.LL_INF, "Problem when passing info into browser-OSM", t);
    }
  }

  /**
   * Escapes a plain text value so that it can be placed as text content into HTML.
   */
  private static String escapeForHtml(String value)
  {
    // Example: "a<b & c" becomes "a&lt;b &amp; c".
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Escapes a value so that it can be placed inside a double quoted JavaScript string literal.
   */
  private static String escapeForJsString(String value)
  {
    // Backslashes are doubled first so the backslashes added by the later replacements are not
    // doubled again; a"b becomes a\"b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
  }
}
