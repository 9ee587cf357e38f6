/*
 * Drives a stack of selectable buttons with one content area. Item children get their buttons from
 * registerOUTLOOKBARITEM, and the content child hands its component to the stack. Most properties
 * are buffered in fields and pushed to the stack in applyComponentData, with change flags for the
 * ones that must be sent only once. A button press arrives in reactOnAction, which reports the new
 * index, notifies the matching item and starts the content's hide animation. Because the element
 * registers for process-response notification, notifyProcessResponse later shows the content
 * again.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_ButtonStack;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Implementation of the corresponding CCGlassControl
 * 
 *
 */
public class OUTLOOKBARElement extends PageElementColumn implements CC_ButtonStack.IButtonStackListener
{

  String m_bgpaintdefault;

  String m_bgpaintselected;

  String m_bgpaintrollover;

  String m_foregrounddefault;

  String m_foregroundselected;

  /**
   * Passed unchanged to the content's animateHide; null unless set.
   */
  String m_animationtype = null;

  /**
   * When true, pressing the already selected button still reports the index and triggers the item.
   */
  boolean m_reselectable = false;

  String m_fontselected = null;

  String m_fxstyleseqitems = null;

  public void setFxstyleseqitems(String value)
  {
    m_fxstyleseqitems = value;
    m_changeFxstyleseqitems = true;
  }

  public String getFxstyleseqitems()
  {
    return m_fxstyleseqitems;
  }

  boolean m_changeFxstyleseqitems = false;

  public void setAnimationtype(String value)
  {
    m_animationtype = value;
  }

  public String getAnimationtype()
  {
    return m_animationtype;
  }

  public void setBgpaintdefault(String value)
  {
    m_bgpaintdefault = value;
  }

  public String getBgpaintdefault()
  {
    return m_bgpaintdefault;
  }

  public void setBgpaintselected(String value)
  {
    m_bgpaintselected = value;
  }

  public String getBgpaintselected()
  {
    return m_bgpaintselected;
  }

  public void setBgpaintrollover(String value)
  {
    m_bgpaintrollover = value;
  }

  public String getBgpaintrollover()
  {
    return m_bgpaintrollover;
  }

  public void setForegrounddefault(String value)
  {
    m_foregrounddefault = value;
  }

  public String getForegrounddefault()
  {
    return m_foregrounddefault;
  }

  public void setForegroundselected(String value)
  {
    m_foregroundselected = value;
  }

  public String getForegroundselected()
  {
    return m_foregroundselected;
  }

  /**
   * Index of the selected button in the stack; negative values are never shown as selected.
   */
  int m_value;

  boolean m_changeValue = false;

  public void setValue(String value)
  {
    // A value decoded as -1, the fallback given here, is skipped by the m_value >= 0 checks.
    m_value = ValueManager.decodeInt(value, -1);
    m_changeValue = true;
  }

  public String getValue()
  {
    return m_value + "";
  }

  public void setReselectable(String value)
  {
    m_reselectable = ValueManager.decodeBoolean(value, false);
  }

  public String getReselectable()
  {
    return m_reselectable + "";
  }

  public void setFontselected(String value)
  {
    m_fontselected = value;
    m_changeFontselected = true;
  }

  public String getFontselected()
  {
    return m_fontselected;
  }

  @Override
  public void setFont(String value)
  {
    // Forwarded at once rather than buffered, so it relies on createComponent having already built
    // m_buttonStack.
    m_buttonStack.setFont(value);
  }

  CC_ButtonStack m_buttonStack;

  boolean m_changeFontselected = false;

  @Override
  public void createComponent()
  {
    m_buttonStack = new CC_ButtonStack(this.getPage(), this);
    // Without this registration notifyProcessResponse would not run and the content would never be
    // animated back in.
    getPage().addNotifiedByProcessResponseElement(this);
  }

  @Override
  public void destroyElement()
  {
    super.destroyElement();
    m_buttonStack = null;
  }

  @Override
  public CC_Control getComponent()
  {
    return m_buttonStack;
  }

  public CC_Button registerOUTLOOKBARITEM()
  {
    CC_Button but = m_buttonStack.createButton();
    return but;
  }

  public void registerOUTLOOKBARCONTENT(OUTLOOKBARCONTENTElement contentElement)
  {
    m_buttonStack.setContent(contentElement.getComponent());
  }

  public void unregisterOUTLOOKBARCONTENT(OUTLOOKBARCONTENTElement contentElement)
  {
    m_buttonStack.removeContent(contentElement.getComponent());
  }

  public void unregisterOUTLOOKBARITEM(CC_Button but)
  {
    m_buttonStack.remove(but);
  }

  @Override
  public void applyComponentData()
  {
    super.applyComponentData();
    if (m_changeFxstyleseqitems)
    {
      m_changeFxstyleseqitems = false;
      m_buttonStack.setFxstyleseqitems(m_fxstyleseqitems);
    }

    if (m_changeFontselected)
    {
      m_changeFontselected = false;
      m_buttonStack.setFontSelected(m_fontselected);
    }
    // These colors are sent on every apply while they are non-null, unlike the flagged properties;
    // a null field leaves the stack's current value in place.
    if (m_bgpaintdefault != null)
      m_buttonStack.setBgpaintdefault(m_bgpaintdefault);
    if (m_bgpaintselected != null)
      m_buttonStack.setBgpaintselected(m_bgpaintselected);
    if (m_bgpaintrollover != null)
      m_buttonStack.setBgpaintrollover(m_bgpaintrollover);
    if (m_foregrounddefault != null)
      m_buttonStack.setForegrounddefault(m_foregrounddefault);
    if (m_foregroundselected != null)
      m_buttonStack.setForegroundselected(m_foregroundselected);

    if (m_changeValue)
    {
      m_changeValue = false;
      // The flag is reset even for a negative value, so a later apply does not retry it.
      if (m_value >= 0)
        m_buttonStack.showItemAsSelectedItem(m_value);
    }

    // if no button is selected, automatically select first button
    if (m_buttonStack.getSelectedButton() == null && getChildren().size() > 0)
    {
      // Picks the first item child rather than the first child, since the content child has no
      // button; the return is safe because this is the last step.
      for (PageElement pe : getChildren())
      {
        if (pe instanceof OUTLOOKBARITEMElement)
        {
          CC_Button firstButton = (CC_Button) ((OUTLOOKBARITEMElement) pe).getComponent();
          m_buttonStack.selectButton(firstButton, false);
          return;
        }
      }
    }
  }

  @Override
  public void reactOnAction(CC_Button but)
  {
    // The old index decides both whether anything happens and the direction of the hide animation.
    int prevValue = m_value;
    m_value = m_buttonStack.getIndexOfButton(but);
    if (m_reselectable || prevValue != m_value)
    {
      // Example: moving from index 0 to 2 registers "2" under this element's id.
      registerDirtyInformation(getId(), m_value + "");
      for (int i = 0; i < getChildren().size(); i++)
      {
        PageElement child = getChildren().get(i);
        if (child instanceof OUTLOOKBARITEMElement)
        {
          OUTLOOKBARITEMElement item = (OUTLOOKBARITEMElement) child;
          if (item.getComponent() == but)
          {
            item.processSelection();
          }
        }
        else if (child instanceof OUTLOOKBARCONTENTElement)
        {
          boolean greaterIndexWasSelected = true;
          // Example: going from 2 to 0 gives false; a reselect of the same index keeps true.
          if (m_value < prevValue)
            greaterIndexWasSelected = false;
          ((OUTLOOKBARCONTENTElement) child).animateHide(greaterIndexWasSelected, m_animationtype);
        }
      }
    }
  }

  /**
   * button stack gets informed when containing row element is added or moved, 
   * so that it can check if the selection status is still correct
   */
  public void updateComponentAfterChildUpdate()
  {
    // Same default selection as in applyComponentData, but it breaks instead of returning so the
    // stored index below is still reapplied.
    if (m_buttonStack.getSelectedButton() == null && getChildren().size() > 0)
    {
      for (PageElement pe : getChildren())
      {
        if (pe instanceof OUTLOOKBARITEMElement)
        {
          CC_Button firstButton = (CC_Button) ((OUTLOOKBARITEMElement) pe).getComponent();
          m_buttonStack.selectButton(firstButton, false);
          break;
        }
      }
    }
    if (m_value >= 0)
      m_buttonStack.showItemAsSelectedItem(m_value);
  }

  /**
   * Individual move transaction: item buttons are exchanged directly in the button stack
   */
  @Override
  public void moveChildElement(PageElement child, int toIndex)
  {
    // A move involving the content element only refreshes the selection. Otherwise both elements
    // are cast to items, so any other child type would fail here. The child list is already in
    // the new order, so the child goes in front of the element that now follows it.
    PageElement toPageElement = getChildren().get(toIndex + 1);
    if (child instanceof OUTLOOKBARCONTENTElement || toPageElement instanceof OUTLOOKBARCONTENTElement)
    {
      m_buttonStack.updateSelectionAfterRowMove();
    }
    else
    {
      // handle buttons, that are going to be exchanged
      OUTLOOKBARITEMElement childOI = (OUTLOOKBARITEMElement) child;
      OUTLOOKBARITEMElement toOI = (OUTLOOKBARITEMElement) toPageElement;
      CC_Button childB = childOI.getButton();
      CC_Button toB = toOI.getButton();
      // Only the two buttons are passed; the stack works out their positions itself.
      m_buttonStack.moveButton(childB, toB);
    }
  }

  @Override
  public void notifyProcessResponse()
  {
    super.notifyProcessResponse();
    animateShow();
  }

  private void animateShow()
  {
    // Only the first content child is shown; the loop returns after it.
    for (int i = 0; i < getChildren().size(); i++)
    {
      PageElement child = getChildren().get(i);
      if (child instanceof OUTLOOKBARCONTENTElement)
      {
        ((OUTLOOKBARCONTENTElement) child).animateShow();
        return;
      }
    }
  }
}
