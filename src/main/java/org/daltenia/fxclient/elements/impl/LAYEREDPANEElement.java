/*
 * Shows child elements as layers of a CC_LayeredPane. It keeps the pane's sub-controls in step
 * with the element tree by adding and removing each child's component alongside the superclass
 * registration. The cutwidth and cutheight flags are decoded booleans that this class only reads
 * back through its getters.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_LayeredPane;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * LAYEREDPANE
 */
public class LAYEREDPANEElement extends PageElementColumn {

  CC_LayeredPane m_layeredPane;

  boolean m_cutwidth = false;
  boolean m_cutheight = false;

  @Override
  public void setCutwidth(String value) {
    m_cutwidth = ValueManager.decodeBoolean(value, false);
  }

  @Override
  public String getCutwidth() {
    return "" + m_cutwidth;
  }

  @Override
  public void setCutheight(String value) {
    m_cutheight = ValueManager.decodeBoolean(value, false);
  }

  @Override
  public String getCutheight() {
    return "" + m_cutheight;
  }

  @Override
  public void createComponent() {
    m_layeredPane = new CC_LayeredPane(getPage());
  }

  @Override
  public CC_Control getComponent() {
    return m_layeredPane;
  }

  @Override
  public void registerChild(PageElement child) {
    // The superclass registers the child first; the child's component must already exist, because
    // it is then added to the pane.
    super.registerChild(child);
    m_layeredPane.addSubControl(child.getComponent());
  }

  @Override
  public void removeChild(PageElement child) {
    // The component leaves the pane while the child is still registered, then the superclass drops
    // it.
    m_layeredPane.removeSubControl(child.getComponent());
    super.removeChild(child);
  }

  @Override
  public void moveChildElement(PageElement child, int toIndex) {
    // Only the element order changes; the pane's sub-controls are not reordered here.
    super.moveChildElement(child, toIndex);
    // nothing more to do here
  }

}
