/*
 * Represents one line item inside a parent PAINTAREA element. Server-set attributes arrive as
 * strings through the setters, which decode them and mark them changed; applyComponentData later
 * pushes only the changed ones to the CC_PaintArea.PaintAreaLineItem. createComponent must run
 * before applyComponentData, because the item is obtained from the parent through
 * createPaintAreaLineItem and is otherwise null. Mouse events on the item reach the listener, are
 * matched against the invoke event and, on a match, go to the server as an invoke call.
 * destroyElement detaches the item from the parent again.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.input.MouseEvent;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PaintArea;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.GlobalEventHandler;

public class PAINTAREALINEITEMElement extends PageElement {

  /**
   * Fallback passed to decodeRectangle when a bounds string cannot be decoded: a 100 by 100
   * rectangle at the origin.
   */
  static CCRectangle DUMMYBOUNDS = new CCRectangle(0, 0, 100, 100);

  /**
   * Stays true until the first bounds change is applied, so that this first application sets both
   * current and next bounds.
   */
  boolean m_boundsNotSet = true;

  CC_PaintArea.PaintAreaLineItem m_paintAreaLineItem;

  CCRectangle m_bounds = new CCRectangle(0, 0, 100, 100);
  boolean m_changeBounds = false;

  int m_linesize = 1;
  String m_linecolor;
  String m_foreground;
  String m_text;
  int m_arrowfrom = 0;
  int m_arrowto = 0;

  int m_zindex = 0;

  boolean m_changeLinesize = false;
  boolean m_changeForeground = false;
  boolean m_changeText = false;
  boolean m_changeLinecolor = false;
  boolean m_changeArrow = false;
  boolean m_changeZindex = false;

  public void setBounds(String value) {
    m_bounds = FXValueManager.decodeRectangle(value, DUMMYBOUNDS);
    m_changeBounds = true;
  }

  public String getBounds() {
    return FXValueManager.encodeRectangle(m_bounds);
  }

  public void setLinesize(String value) {
    m_linesize = ValueManager.decodeInt(value, 1);
    m_changeLinesize = true;
  }

  public String getLinesize() {
    return "" + m_linesize;
  }

  @Override
  public void setForeground(String value) {
    m_foreground = value;
    m_changeForeground = true;
  }

  @Override
  public String getForeground() {
    return m_foreground;
  }

  public void setText(String value) {
    m_text = value;
    m_changeText = true;
  }

  public String getText() {
    return m_text;
  }

  public void setLinecolor(String value) {
    m_linecolor = value;
    m_changeLinecolor = true;
  }

  public String getLinecolor() {
    return m_linecolor;
  }

  public void setArrowfrom(String value) {
    // Both arrow setters raise the same flag, so applyComponentData always pushes both ends
    // together.
    m_arrowfrom = ValueManager.decodeInt(value, 0);
    m_changeArrow = true;
  }

  public String getArrowfrom() {
    return "" + m_arrowfrom;
  }

  public void setArrowto(String value) {
    m_arrowto = ValueManager.decodeInt(value, 0);
    m_changeArrow = true;
  }

  public String getArrowto() {
    return "" + m_arrowto;
  }

  public void setZindex(String value) {
    m_zindex = ValueManager.decodeInt(value, 0);
    m_changeZindex = true;
  }

  public String getZindex() {
    return "" + m_zindex;
  }

  private boolean m_changeTooltip = false;

  @Override
  public void setTooltip(String value) {
    // The tooltip value itself is kept by the base class; this flag is what tells
    // applyComponentData to forward it to the item.
    m_changeTooltip = true;
    super.setTooltip(value);
  }

  @Override
  public void createComponent() {
    // getParent() casts to PAINTAREAElement, so this element only works under such a parent.
    m_paintAreaLineItem = getParent().createPaintAreaLineItem();
    m_paintAreaLineItem.setListener(new CC_PaintArea.IPaintAreaLineItemListener() {

      @Override
      public void reactOnMouseEvent(CC_PaintArea.PaintAreaLineItem pali, MouseEvent mouseEvent) {
        // Without an invoke event the item reacts to no mouse event.
        if (getInvokeevent() == null)
          return;
        boolean match = CCFxUtil.checkIfMouseEventMatchesInvokeevent(getInvokeevent(), mouseEvent);
        if (match) {
          callServerInvoke(mouseEvent);
        }
      }

    });
  }

  /**
   * called in clean-up path
   */
  @Override
  public void destroyElement() {
    // Detaches the item from the parent's paint area before the base clean-up runs and before the
    // reference is dropped.
    getParent().removePaintAreaLineItem(m_paintAreaLineItem);
    super.destroyElement();
    m_paintAreaLineItem = null;
    m_bounds = null;
  }

  @Override
  public CC_Control getComponent() {
    // There is no control of its own: the drawn item belongs to the parent's paint area and is
    // reached through m_paintAreaLineItem.
    return null;
  }

  @Override
  public void applyComponentData() {
    super.applyComponentData();
    // This runs on every call rather than behind a change flag, so enablement always follows the
    // current invoke event.
    if (getInvokeevent() != null) {
      // we have to signal, that the item reacts on mouse event
      m_paintAreaLineItem.setEnabled(true);
    } else {
      m_paintAreaLineItem.setEnabled(false);
    }
    if (m_changeTooltip) {
      m_changeTooltip = false;
      m_paintAreaLineItem.setTooltip(getTooltip());
    }
    if (m_changeArrow) {
      m_changeArrow = false;
      m_paintAreaLineItem.setArrowfrom(m_arrowfrom);
      m_paintAreaLineItem.setArrowto(m_arrowto);
    }
    if (m_changeText) {
      m_changeText = false;
      m_paintAreaLineItem.setText(m_text);
    }
    if (m_changeForeground) {
      m_changeForeground = false;
    }
    if (m_changeLinecolor) {
      m_changeLinecolor = false;
    }
    if (m_changeLinesize) {
      m_changeLinesize = false;
      m_paintAreaLineItem.setLinesize(m_linesize);
    }
    if (m_changeZindex) {
      m_changeZindex = false;
    }
    if (m_changeBounds) {
      m_changeBounds = false;

      // for the bounds we have to take care, that in case the bounds have not been
      // set we set them as partner position as well, by this means, that the items
      // do not start from 0 position in case they are newly created.
      if (m_boundsNotSet) {
        m_boundsNotSet = false;
        m_paintAreaLineItem.setCurrentBounds(m_bounds);
        m_paintAreaLineItem.setNextBounds(m_bounds);
      } else {
        // Later changes only set the next bounds and leave the item's current bounds as they are.
        m_paintAreaLineItem.setNextBounds(m_bounds);
      }

    }
  }

  public void invalidateLayoutSizeBuffer() {
  }

  @Override
  public PAINTAREAElement getParent() {
    return (PAINTAREAElement) super.getParent();
  }

  /**
   * call server invoke 
   */
  private void callServerInvoke(MouseEvent event) {
    // The four leading arguments are fixed to 0, followed by the click count and the alt, shift
    // and control states from GlobalEventHandler. A double click with only shift held gives
    // invoke(0,0,0,0,2,false,true,false), sent under the element id plus ".action".
    getPage().callServerWhenPossible(m_this, "" + getId() + ".action", "" + "invoke(" + 0 + "," + 0 + "," + 0 + "," + 0 + "," + event.getClickCount() + "," + GlobalEventHandler.getAltKeyIsPressed() + "," + GlobalEventHandler.getShiftKeyIsPressed() + "," + GlobalEventHandler.getControlKeyIsPressed() + ")", null);
  }

}
