/*
 * Renders a clickable link with text, an optional image and separate font, colours and alignment
 * for the visited state. Setters store values and raise change flags. applyComponentData forwards
 * only the changed values to the CC_Link and clears their flags. A click reaches the listener set
 * in createComponent, which calls triggerServer. triggerServer queues a server action only while
 * the element is enabled. destroyElement detaches the listener and drops the link.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.Image;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.CC_Link;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Page element to render link.
 */
public class LINKElement extends PageElementColumn {

  CC_Link m_link;

  String m_text;
  boolean m_changeText = false;

  String m_image;
  boolean m_changeImage = false;

  String m_fontvisited;
  boolean m_changeFontvisited = false;

  String m_backgroundvisited;
  boolean m_changeBackgroundvisited = false;

  String m_foregroundvisited;
  boolean m_changeForegroundvisited = false;

  String m_alignvisited;
  boolean m_changeAlignvisited = false;

  public void setText(String text) {
    m_text = text;
    m_changeText = true;
  }

  public String getText() {
    return m_text;
  }

  public void setImage(String value) {
    m_image = value;
    m_changeImage = true;
  }

  public String getImage() {
    return m_image;
  }

  public void setFontvisited(String value) {
    m_fontvisited = value;
    m_changeFontvisited = true;
  }

  public String getFontvisited() {
    return m_fontvisited;
  }

  public void setBackgroundvisited(String value) {
    m_backgroundvisited = value;
    m_changeBackgroundvisited = true;
  }

  public String getBackgroundvisited() {
    return m_backgroundvisited;
  }

  public void setForegroundvisited(String value) {
    m_foregroundvisited = value;
    m_changeForegroundvisited = true;
  }

  public String getForegroundvisited() {
    return m_foregroundvisited;
  }

  public void setAlignvisited(String value) {
    m_alignvisited = value;
    m_changeAlignvisited = true;
  }

  public String getAlignvisited() {
    return m_alignvisited;
  }

  @Override
  public void createComponent() {
    m_link = new CC_Link(getPage());
    // Every action event from the link goes to triggerServer; the listener is removed again in
    // destroyElement.
    m_link.setListener(new CC_Link.IListener() {

      @Override
      public void reactOnAction(CC_Event event) {
        triggerServer();
      }
    });
  }

  @Override
  public void destroyElement() {
    super.destroyElement();
    // The null check covers an element destroyed before createComponent ever ran.
    if (m_link != null)
      m_link.setListener((CC_Link.IListener) null);
    m_link = null;
  }

  @Override
  public CC_Control getComponent() {
    return m_link;
  }

  @Override
  public void applyComponentData() {
    super.applyComponentData();

    // The four visited-state properties are applied independently, each only when its own setter
    // was called since the last apply.
    if (m_changeFontvisited) {
      m_changeFontvisited = false;
      m_link.setCCFontVisited(m_fontvisited);
    }
    if (m_changeBackgroundvisited) {
      m_changeBackgroundvisited = false;
      m_link.setCCBackgroundVisited(m_backgroundvisited);
    }
    if (m_changeForegroundvisited) {
      m_changeForegroundvisited = false;
      m_link.setCCForegroundVisited(m_foregroundvisited);
    }
    if (m_changeAlignvisited) {
      m_changeAlignvisited = false;
      m_link.setCCAlignVisited(m_alignvisited);
    }

    // change text?
    if (m_changeText) {
      m_changeText = false;
      m_link.setText(m_text);
    }

    if (m_changeImage) {
      m_changeImage = false;
      // A null image removes the graphic; otherwise a fresh image view wraps the page-loaded
      // image.
      if (m_image == null) {
        m_link.setGraphic(null);
      } else {
        Image image = getPage().loadImageIcon(m_image);
        CCImageViewWrapper imageView = new CCImageViewWrapper();
        imageView.setImage(image);
        m_link.setGraphic(imageView);
      }

    }

  }

  protected void triggerServer() {
    // A disabled link ignores clicks. An element with id "12" queues the call "12.action" with
    // method "invoke" and no extra data.
    if (getEnabledBoolean()) {
      getPage().callServerWhenPossible(this, "" + getId() + ".action", "invoke", null);
    }
  }

}
