/*
 * Wraps a JavaFX Button as a CC control that turns key presses and mouse clicks into one action
 * callback. reactOnEvent lets the base class handle each event first and then filters it. While
 * the button is enabled, SPACE, ENTER, a registered extra hotkey, or a mouse click that matches
 * the button's own invoke event calls reactOnButtonAction, which forwards to the optional
 * IListener. Changes to text or graphic trigger a size recalculation. Content-area and
 * text-position styling go through the base class's style management, using per-instance override
 * strings.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxKeyUtil;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_Button extends CC_ControlHoldingInnerControl<Button>
{
  /**
   * Default button style when the content area is not filled: background and border become
   * transparent, so only the text and graphic stay visible.
   */
  public static String      CONTENTAREAFILLEDOVERRIDE           = "-fx-background-color: transparent;-fx-border-color: transparent;-fx-border-width:0";
  public static String      CONTENTAREAFILLEDOVERRIDE_WITHMENUICON = "-fx-background-color: transparent;-fx-border-color: transparent;-fx-border-width:0";
  /**
   * Node-level counterpart handed to setStyleContentAreaFilled together with the button style; the
   * menu-icon variant below differs only by 25 px of right padding.
   */
  public static String      CONTENTAREAFILLEDOVERRIDE_NODE           = "-fx-background-color:transparent;-fx-padding: 2";
  public static String      CONTENTAREAFILLEDOVERRIDE_WITHMENUICON_NODE = "-fx-background-color:transparent;-fx-padding: 2 25 2 2";

  /**
   * Starts true before any style has been applied, so an initial setContentAreaFilled(true)
   * changes nothing; reapplyContentAreaFilled forces the current state onto the style.
   */
  boolean                   m_contentAreaFilled                 = true;
  String                    m_contentareafilledoverride;
  String                    m_contentareafilledoverridenode;

  /**
   * Held here because setInvokeevent and getInvokeevent are overridden; this value, null included,
   * is what CCFxUtil matches mouse clicks against.
   */
  private String            m_ownInvokeevent                    = null;
  /**
   * Created lazily by addAdditionalHotKey; null means there are no extra hotkeys, and
   * clearAdditionalHotKeys drops the whole list at once.
   */
  private List<ValueManager.HotKeyInfo> m_additionalHotkeys     = null;

  /**
   * When false, only the first click of a sequence (count 1) fires the action, so a double click
   * triggers once rather than twice.
   */
  private boolean           m_doubleclickenabled                = false;

  private IListener         m_listener;

  public interface IListener
  {
    void reactOnAction(CC_Event eventData);
  }

  public CC_Button(IImageLoader imageLoader)
  {
    super(new Button(), imageLoader);
    init();
  }

  public CC_Button(IImageLoader imageLoader, String styleSeq)
  {
    super(new Button(), imageLoader);
    init();
    applyStyleSequence(styleSeq);
  }

  /**
   * Both constructors call this to copy the static defaults into per-instance fields, so a later
   * setContentareafilledoverride affects only this button.
   */
  private void init()
  {
    m_contentareafilledoverride = CONTENTAREAFILLEDOVERRIDE;
    m_contentareafilledoverridenode = CONTENTAREAFILLEDOVERRIDE_NODE;
  }

  @Override
  protected boolean checkIfControlSupportsRollover()
  {
    return true;
  }

  @Override
  protected boolean checkIfControlSupportsMouseOrKeyAction()
  {
    return true;
  }

  @Override
  public void setCCEnabled(boolean value)
  {
    super.setCCEnabled(value);
  }

  public boolean getDoubleclickenabled()
  {
    return m_doubleclickenabled;
  }

  public void setDoubleclickenabled(boolean doubleclickenabled)
  {
    m_doubleclickenabled = doubleclickenabled;
  }

  @Override
  protected boolean checkIfComponentOccupiesDragDrop()
  {
    // An enabled button claims drag and drop for itself; a disabled one defers to the base class
    // rule.
    if (getCCEnabled())
      return true;
    return super.checkIfComponentOccupiesDragDrop();
  }

  public IListener getListener()
  {
    return m_listener;
  }

  public void setListener(IListener listener)
  {
    m_listener = listener;
  }

  public String getContentareafilledoverride()
  {
    return m_contentareafilledoverride;
  }

  public void setContentareafilledoverride(String contentareafilledoverride, String contentareafilledoverridenode)
  {
    m_contentareafilledoverride = contentareafilledoverride;
    m_contentareafilledoverridenode = contentareafilledoverridenode;
  }

  /**
   * Duplicates are kept, but matching stops at the first hit, so a duplicate has no extra effect.
   */
  public void addAdditionalHotKey(ValueManager.HotKeyInfo hki)
  {
    if (m_additionalHotkeys == null)
      m_additionalHotkeys = new ArrayList<>();
    m_additionalHotkeys.add(hki);
  }

  public void clearAdditionalHotKeys()
  {
    m_additionalHotkeys = null;
  }

  @Override
  public void setInvokeevent(String value)
  {
    m_ownInvokeevent = value;
  }

  @Override
  public String getInvokeevent()
  {
    return m_ownInvokeevent;
  }

  public void setText(String value)
  {
    getNode().setText(value);
    // the size depends on the text, so it needs to be recalculated
    notifyChangeOfControlSize();
  }

  public String getText()
  {
    return getNode().getText();
  }

  public void setGraphic(Node graphicNode)
  {
    getNode().setGraphic(graphicNode);
    // the size depends on the graphic, so it needs to be recalculated
    notifyChangeOfControlSize();
  }

  public void setContentAreaFilled(boolean value)
  {
    if (value == m_contentAreaFilled)
      return; // nothing changed - do not apply the style again

    applyContentAreaFilled(value);

    // Stored only after the style was applied, so the equality check above always compares against
    // the last applied state.
    m_contentAreaFilled = value;
  }

  public void reapplyContentAreaFilled()
  {
    applyContentAreaFilled(m_contentAreaFilled);
  }

  /**
   * false installs the two override strings (button style and node style); true clears both with
   * nulls so the base styling shows again. The remembered state is not changed here.
   */
  public void applyContentAreaFilled(boolean value)
  {
    if (value == false)
      getStyleMgmt().setStyleContentAreaFilled(m_contentareafilledoverride, m_contentareafilledoverridenode);
    else
      getStyleMgmt().setStyleContentAreaFilled(null, null);
  }

  @Override
  public String getControlContent()
  {
    return getNode().getText();
  }

  public void setTextPosition(String horizontalTextPosition, String verticalTextPosition)
  {
    // The arguments name where the text sits, while -fx-content-display names where the graphic
    // sits, hence the reversal: text on the right puts the graphic on the left. The horizontal
    // value wins, and the vertical one is checked only when the horizontal is neither right nor
    // left, e.g. (center, top) gives bottom. Unmatched input falls back to left.
    String style = null;
    if ("right".equalsIgnoreCase(horizontalTextPosition))
      style = "-fx-content-display: left";
    else if ("left".equalsIgnoreCase(horizontalTextPosition))
      style = "-fx-content-display: right";
    else if ("top".equalsIgnoreCase(verticalTextPosition))
      style = "-fx-content-display: bottom";
    else if ("bottom".equalsIgnoreCase(verticalTextPosition))
      style = "-fx-content-display: top";
    else
    {
      style = "-fx-content-display: left"; // default
    }
    getStyleMgmt().setStyleContentDisplay(style);
  }

  @Override
  protected CCDimension calculateMinimumSize()
  {
    // Example: a base size of 80 x 24 with non-empty text on Java 8 or later gives 81 x 24. Before
    // Java 8 it gives 81 x 25 regardless of text. Empty or null text on later versions keeps 80 x
    // 24.
    CCDimension result = super.calculateMinimumSize();

    if (JavaVersion.isBeforeJava8())
    {
      /*
       * One extra pixel in both directions
       */
      result = new CCDimension(result.width + 1, result.height + 1);
    }
    else if (getText() != null && getText().length() > 0)
    {
      /*
       * One extra pixel in width for buttons with text
       */
      result = new CCDimension(result.width + 1, result.height);
    }

    return result;

  }

  @Override
  public void setBounds(int left, int top, int width, int height)
  {
    super.setBounds(left, top, width, height);
  }

  @Override
  protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
  {
    // The base class sees the event first; the switch below only decides whether the action fires,
    // and other event ids pass through without effect.
    super.reactOnEvent(ccEvent, controlStack);

    switch (ccEvent.getId())
    {
    case EVENT_keyPressed: // key event

      if (!getCCEnabled())
        break;

      // Checked in addition to SPACE and ENTER, so extra hotkeys trigger the same action; a
      // disabled button has already left the switch above.
      boolean matchAdditionalHotKeys = checkIfKeyEventMatchesAdditionalHotKeys(ccEvent.getKeyEvent());

      KeyCode kc = ((KeyEvent) ccEvent.getOriginalEvent()).getCode();
      if (kc == KeyCode.SPACE || kc == KeyCode.ENTER || matchAdditionalHotKeys)
      {
        reactOnButtonAction(ccEvent);
      }
      break;
    case EVENT_mouseClicked: // mouse event
      if (!getCCEnabled())
        break;

      // The cast relies on a mouse-clicked event wrapping a JavaFX MouseEvent, just as the key
      // case relies on a KeyEvent.
      MouseEvent me = (MouseEvent) ccEvent.getOriginalEvent();
      if (CCFxUtil.checkIfMouseEventMatchesInvokeevent(m_ownInvokeevent, me))
      {
        if (!m_doubleclickenabled)
        {
          if (me.getClickCount() > 1)
            return;
        }

        reactOnButtonAction(ccEvent);
      }
      break;
    }
  }

  /**
   * Returns true at the first HotKeyInfo that CCFxKeyUtil reports as matching; no list or no match
   * gives false.
   */
  private boolean checkIfKeyEventMatchesAdditionalHotKeys(KeyEvent ke)
  {
    if (m_additionalHotkeys == null)
      return false;
    for (ValueManager.HotKeyInfo hki : m_additionalHotkeys)
    {
      boolean match = CCFxKeyUtil.checkIfEventMatchesKey(ke, hki);
      if (match)
        return true;
    }
    return false;
  }

  /**
   * Single exit point for both key and mouse triggers that subclasses can override; without a
   * listener the action has no effect.
   */
  protected void reactOnButtonAction(CC_Event ccEvent)
  {
    if (m_listener != null)
      m_listener.reactOnAction(ccEvent);
  }

  @Override
  public void destroy()
  {
    // release the graphic so that it no longer references this button as parent
    getNode().setGraphic(null);
    super.destroy();
  }

}
