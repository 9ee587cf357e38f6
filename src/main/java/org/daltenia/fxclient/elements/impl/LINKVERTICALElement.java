package org.daltenia.fxclient.elements.impl;

/**
 * Link whose text runs vertically (rotated by -90 degrees). It keeps the click protocol of LINK.
 */
public class LINKVERTICALElement extends LINKElement {

  @Override
  public void createComponent() {
    super.createComponent();
    // Rotation is set up once, right after the link is created.
    m_link.initRotation();
  }

}
