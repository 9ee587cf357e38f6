/*
 * Represents one button of the parent button stack without owning it. createComponent asks the
 * parent for a new button, destroyElement hands it back before the base destroy, and
 * applyComponentData copies the text onto it on every pass. The parent calls processSelection when
 * this button is pressed.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Implementation of the corresponding CCGlassControl
 * 
 *
 */
public class OUTLOOKBARITEMElement extends PageElementColumn
{

  CC_Button m_button;

  String m_text;

  public OUTLOOKBARITEMElement()
  {
    // Items fill the full width of the stack by default.
    setWidth("100%");
  }

  String m_image;

  public void setImage(String value)
  {
    m_image = value;
  }

  public String getImage()
  {
    return m_image;
  }

  public void setText(String value)
  {
    m_text = value;
  }

  public String getText()
  {
    return m_text;
  }

  @Override
  public void createComponent()
  {
    // Requires an OUTLOOKBARElement parent whose createComponent has already run, because the
    // button comes from its stack.
    m_button = ((OUTLOOKBARElement) getParent()).registerOUTLOOKBARITEM();
  }

  @Override
  public void destroyElement()
  {
    ((OUTLOOKBARElement) getParent()).unregisterOUTLOOKBARITEM(m_button);
    // The button is unregistered before this runs and before m_button is cleared, so the stack
    // receives the real button.
    super.destroyElement();
    m_button = null;
  }

  @Override
  public CC_Control getComponent()
  {
    return m_button;
  }

  @Override
  public void applyComponentData()
  {
    super.applyComponentData();
    m_button.setText(m_text);
  }

  public void invalidateLayoutSizeBuffer()
  {
  };

  /**
   * Intentionally empty: the button is created and held by the parent OUTLOOKBAR element.
   * 
   */
  public void registerComponent()
  {
  }

  public void processSelection()
  {
    // Example: an item with id it3 calls the server with "it3.action" and "invoke".
    getPage().callServer(this, getId() + ".action", "invoke");

  }

  public CC_Button getButton()
  {
    return m_button;
  }
}
