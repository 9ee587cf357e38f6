/*
 * Holds one map marker's position and text as a child of the map viewer. Changing the text or
 * coordinates sets a flag, and applyComponentData then queues the waypoint in the parent viewer.
 * Destroying it queues it as well, so the next flush removes the marker from the page. A click on
 * the marker reaches reactOnClicked and becomes a server call. The parent is always cast to
 * OSMVIEWERElement.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Implementation of the corresponding CCGlassControl
 * 
 *
 */
public class OSMVIEWERWAYPOINTElement extends PageElement
{

  double m_longitude = 0;

  /**
   * Starts true so the first applyComponentData sends the marker; width, height and tooltip do not
   * set it, so changing them alone sends nothing.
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

  public double getLongitideAsDouble()
  {
    return m_longitude;
  }

  double m_latitude = 0;

  public void setLatitude(String value)
  {
    m_latitude = ValueManager.decodeDouble(value, 0);
    m_changeCenter = true;
  }

  public String getLatitude()
  {
    return m_latitude+"";
  }
  
  public double getLatitideAsDouble()
  {
    return m_latitude;
  }

  String m_text = null;

  int m_width = 20;

  int m_height = 20;

  public void setWidth(String value)
  {
    m_width = ValueManager.decodeInt(value, 20);
  }

  public String getWidth()
  {
    return m_width + "";
  }

  public int getWidthInt()
  {
    return m_width;
  }

  public void setHeight(String value)
  {
    m_height = ValueManager.decodeInt(value, 20);
  }

  public String getHeight()
  {
    return m_height + "";
  }

  public int getHeightInt()
  {
    return m_height;
  }

  String m_bgpaint;

  String m_tooltip;

  @Override
  public void setTooltip(String value)
  {
    m_tooltip = value;
  }

  @Override
  public String getTooltip()
  {
    return m_tooltip;
  }

  public void setText(String value)
  {
    m_text = value;
    m_changeCenter = true;
  }

  public String getText()
  {
    return m_text;
  }

  public OSMVIEWERWAYPOINTElement()
  {
  }

  @Override
  public CC_Control getComponent()
  {
    return null;
  }

  @Override
  public void applyComponentData()
  {
    super.applyComponentData();
    if (m_changeCenter)
    {
      m_changeCenter = false;
      // Resetting before the call means the waypoint is queued once for each change, not on every
      // apply.
      OSMVIEWERElement parent = (OSMVIEWERElement) getParent();
      parent.addDirtyWayPoint(this);
    }
  }

  @Override
  public void destroyElement()
  {
    OSMVIEWERElement parent = (OSMVIEWERElement) getParent();
    super.destroyElement();
    // Notified after the base destroy; the parent's flush skips addMarker for destroyed waypoints,
    // so the marker is removed and not added back.
    parent.addDirtyWayPoint(this);
  }

  public void reactOnClicked()
  {
    // Example: a waypoint with id wp1 calls the server with "wp1.action" and "invoke".
    getPage().callServer(this, getId() + ".action", "invoke");
  }
}
