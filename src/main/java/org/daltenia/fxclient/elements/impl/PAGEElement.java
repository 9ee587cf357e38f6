/*
 * Top-level container of a page. createComponent builds a PageFlexTable marked as the top layout,
 * and registerComponent attaches it to an outside container that must be supplied first through
 * setOutsideContainer. The table watches key presses for the HKI_DUMP hot key and then writes the
 * page XML both to the log and to the system clipboard. The element also stores the server class
 * and the post URL sent by the server.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Stack;

import javafx.scene.Node;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.daltenia.client.util.log.CLog;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * Implementation of the corresponding CCGlassControl
 * 
 *
 */
public class PAGEElement extends PageElementContainer
{

  class PageFlexTable extends CC_FlexTable
  {
    public PageFlexTable(IImageLoader imageLoad)
    {
      super(imageLoad);
      // Set in the constructor so the table is treated as a top layout from the start.
      m_isTopLayout = true;
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> ctrlStack)
    {
      // The base handling runs first, so the hot key check never replaces normal event processing.
      super.reactOnEvent(ccEvent, ctrlStack);
      // event id 7: keyboard event
      if (ccEvent.getId() == EVENT_keyPressed)
      {
        KeyEvent ke = ccEvent.getKeyEvent();
        if (CCFxUtil.checkIfMatches(HKI_DUMP, ke))
        {
          StringBuffer xml = new StringBuffer();
          PAGEElement.this.dumpToXml(xml);
          CLog.L.log(CLog.LL_INF, "Dump of current page-xml:\n\n\n" + xml + "\n\n\n");

          // The clipboard receives the same XML text that was just logged.
          Clipboard cb = Clipboard.getSystemClipboard();
          ClipboardContent cc = new ClipboardContent();
          cc.putString(xml.toString());
          cb.setContent(cc);
        }
      }
    }
  }

  static final FXValueManager.CCHotKeyInfo HKI_DUMP = new FXValueManager.CCHotKeyInfo(KeyCode.D, true, true, true);

  String m_serverclass;

  public void setServerclass(String value)
  {
    m_serverclass = value;
  }

  public String getServerclass()
  {
    return m_serverclass;
  }

  PageFlexTable m_container;

  CC_Control m_outsideContainer;

  public Node getOutsideContainer()
  {
    return m_outsideContainer;
  }

  public void setOutsideContainer(Object outsideContainer)
  {
    // Anything that is not a CC_Control fails here with a ClassCastException.
    m_outsideContainer = (CC_Control) outsideContainer;
  }

  public CC_FlexTable getContainer()
  {
    return m_container;
  }

  public PAGEElement()
  {
  }

  @Override
  public void createComponent()
  {
    m_container = new PageFlexTable(getPage());
  }

  @Override
  public void destroyElement()
  {
    super.destroyElement();
    m_container = null;
    m_outsideContainer = null;
  }

  public void registerComponent()
  {
    // Without an outside container the table stays unattached and nothing is reported.
    if (m_outsideContainer == null)
      return;
    m_outsideContainer.addCCControl(m_container);
  }

  @Override
  public CC_Control getComponent()
  {
    return m_container;
  }

  String m_posturl;

  public void setPosturl(String value)
  {
    m_posturl = value;
  }

  public String getPostURL()
  {
    // The server passes the URL for posting data changes with the page (attribute posturl,
    // e.g. "/demo/faces/demo.jsp;jsessionid=S1").
    return m_posturl;
  }
}
