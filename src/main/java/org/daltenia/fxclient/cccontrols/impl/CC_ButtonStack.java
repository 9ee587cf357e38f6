/*
 * Arranges CC buttons as rows of a flex table and shows one content control in its own row
 * directly below the selected button. m_buttons and m_buttonRows are parallel lists: the button at
 * index i lives in the row at index i, and createButton, remove and moveButton change both
 * together. Selecting a button, through its ActionEvent or programmatically, moves the content row
 * to just after that button's row and restyles every button as selected or default. Styles,
 * paints, colors and fonts are read only at selection time, so setters take effect on the next
 * selectButton call.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_ButtonStack extends CC_FlexTable
{
  /**
   * interface for the button stack listener
   */
  public interface IButtonStackListener
  {
    void reactOnAction(CC_Button but);
  }

  /**
   * Attached to each StackButton; a click on a button other than the current selection selects it
   * with listener notification.
   */
  class MyActionListener implements EventHandler<ActionEvent>
  {
    CC_Button i_button;

    public MyActionListener(CC_Button but)
    {
      i_button = but;
    }

    @Override
    public void handle(ActionEvent event)
    {
      if (m_selectedButton != i_button)
        selectButton(i_button, true);
    }
  }

  /**
   * Every button made by createButton is of this type, which selectButton relies on when it casts
   * each entry of m_buttons.
   */
  class StackButton extends CC_Button
  {
    public StackButton()
    {
      super(m_imageLoader);
      applyStyleSequence("cc_buttonoutlookbar");
      addEventHandler(ActionEvent.ACTION, new CC_ButtonStack.MyActionListener(this));
    }

    @Override
    protected CCDimension calculateMinimumSize()
    {
      CCDimension result = super.calculateMinimumSize();
      return result;
    }
  }

  /**
   * Background paint values passed to updateBgpaint for unselected and selected buttons; the
   * rollover value is only stored and returned in this class.
   */
  String                   m_bgpaintdefault          = null;

  String                   m_bgpaintselected         = null;

  String                   m_bgpaintrollover         = null;

  String                   m_foregrounddefault       = null;

  String                   m_foregroundselected      = null;

  String                   m_fxstyleseqitems         = null;

  /**
   * Font used to reset unselected buttons when a selected font is set but no default font is; this
   * class never assigns it.
   */
  String                   m_nullFont;

  String                   m_font                    = null;

  String                   m_fontSelected            = null;

  IImageLoader             m_imageLoader;

  CC_Control               m_content                 = null;

  CC_FlexTableRow          m_contentLayoutRow        = null;

  /**
   * Parallel to m_buttonRows: both lists must keep the same length and order, because rows are
   * looked up by the button's index.
   */
  List<CC_Button>          m_buttons                 = new ArrayList<>();

  List<CC_FlexTableRow>    m_buttonRows              = new ArrayList<CC_FlexTableRow>();

  /**
   * Null until the first selection; while it is null, selectButton does not notify the listener.
   */
  CC_Button                m_selectedButton          = null;

  IButtonStackListener     m_listener                = null;

  public CC_ButtonStack(IImageLoader imageLoader, IButtonStackListener listener)
  {
    super(imageLoader);
    m_listener = listener;
    m_imageLoader = imageLoader;
  }

  public String getFxstyleseqitems()
  {
    return m_fxstyleseqitems;
  }

  public void setFxstyleseqitems(String fxstyleseqitems)
  {
    m_fxstyleseqitems = fxstyleseqitems;
    // Restyles the buttons with the new sequence without notifying the listener; with no
    // selection, the index check in selectButton ends the call early.
    selectButton(m_selectedButton, false);
  }

  public CC_Button createButton()
  {
    // The new button and its row are appended to both lists at the same index. It gets the default
    // font if one is set, but selected or default styling only arrives with the next selectButton.
    CC_Button result = new StackButton();
    result.setPreferredSizeWidth(-100);

    CC_FlexTableRow row = createRow("BUTTONSTACK-Button");
    addComponentToRow(row, result);

    m_buttons.add(result);
    m_buttonRows.add(row);

    if (m_font != null)
      result.getStyleMgmt().setStyleFontCCSTYLE(m_font);

    return result;
  }

  public void setContent(CC_Control content)
  {
    // Only one content control is kept: the old one loses its row before the new one gets a fresh
    // row with the same -100 preferred width as the buttons, plus a -100 preferred height.
    if (m_content != null)
      removeContent(m_content);
    CC_FlexTableRow row = createRow("BUTTONSTACK-Content");
    content.setPreferredSizeWidth(-100);
    content.setPreferredSizeHeight(-100);
    addComponentToRow(row, content);
    m_content = content;
    m_contentLayoutRow = row;
  }

  public void removeContent(Node content)
  {
    // Only the current content is removed; any other node is ignored, so a second call has no
    // further effect.
    if (m_content == content)
    {
      removeRow(m_contentLayoutRow);
      getCCChildren().remove(content);
      m_content = null;
      m_contentLayoutRow = null;
    }
  }

  public void selectButton(CC_Button button, boolean withListenerNotification)
  {
    // The listener is told about the new button before the index check, and only when a button was
    // already selected, so the very first selection is silent.
    if (withListenerNotification && m_selectedButton != null)
    {
      if (m_listener != null)
        m_listener.reactOnAction(button);
    }
    int selectButtonIndex = m_buttons.indexOf(button);
    if (selectButtonIndex < 0)
      return;
    // The content row is taken out and reinserted right after the selected button. With buttons A,
    // B, C and B selected (index 1), it goes to position 2, giving A, B, content, C.
    removeRow(m_contentLayoutRow);
    if (m_contentLayoutRow != null)
    {
      addRow(m_contentLayoutRow, selectButtonIndex + 1);
    }
    // Every button is restyled, not only the old and new selection. The selected one gets the item
    // style sequence with _selected appended, plus the selected paint, color and font.
    for (int i = 0; i < m_buttons.size(); i++)
    {
      StackButton but = (StackButton) m_buttons.get(i);
      if (but == button)
      {
        but.applyStyleSequence(CCFxUtil.appendToStyleSequence(m_fxstyleseqitems, "_selected"));
        but.getBgpaint().updateBgpaint(m_bgpaintselected);
        if (m_foregroundselected != null)
          but.getStyleMgmt().setStyleForeground("-fx-text-fill:" + m_foregroundselected);
        if (m_fontSelected != null)
          but.getStyleMgmt().setStyleFontCCSTYLE(m_fontSelected);
      }
      else
      {
        but.applyStyleSequence(m_fxstyleseqitems);
        but.getBgpaint().updateBgpaint(m_bgpaintdefault);
        if (m_foregrounddefault != null)
          but.getStyleMgmt().setStyleForeground("-fx-text-fill:" + m_foregrounddefault);
        // Fonts are reset only when a selected font exists, since otherwise no button received a
        // different font; the default font is used, or m_nullFont when there is none.
        if (m_fontSelected != null)
        {
          if (m_font != null)
            but.getStyleMgmt().setStyleFontCCSTYLE(m_font);
          else
            but.getStyleMgmt().setStyleFontCCSTYLE(m_nullFont);
        }

      }
    }
    m_selectedButton = button;

  }

  public CC_Button getSelectedButton()
  {
    return m_selectedButton;
  }

  public String getBgpaintdefault()
  {
    return m_bgpaintdefault;
  }

  public void setBgpaintdefault(String bgpaintdefault)
  {
    m_bgpaintdefault = bgpaintdefault;
  }

  public String getBgpaintselected()
  {
    return m_bgpaintselected;
  }

  public void setBgpaintselected(String bgpaintselected)
  {
    m_bgpaintselected = bgpaintselected;
  }

  public String getBgpaintrollover()
  {
    return m_bgpaintrollover;
  }

  public void setBgpaintrollover(String bgpaintrollover)
  {
    m_bgpaintrollover = bgpaintrollover;
  }

  public String getForegrounddefault()
  {
    return m_foregrounddefault;
  }

  public void setForegrounddefault(String foregrounddefault)
  {
    m_foregrounddefault = foregrounddefault;
  }

  public String getForegroundselected()
  {
    return m_foregroundselected;
  }

  public void setForegroundselected(String foregroundselected)
  {
    m_foregroundselected = foregroundselected;
  }

  public String getFont()
  {
    return m_font;
  }

  public void setFont(String font)
  {
    m_font = font;
  }

  public void setFontSelected(String font)
  {
    m_fontSelected = font;
  }

  public void remove(CC_Button button)
  {
    // The button must belong to this stack, because its index picks the row to remove. Clearing
    // the selection first leaves no button marked as selected afterwards.
    if (m_selectedButton == button)
      m_selectedButton = null;
    int index = m_buttons.indexOf(button);
    removeRow(m_buttonRows.get(index));
    m_buttonRows.remove(index);
    m_buttons.remove(index);
    getCCChildren().remove(button);
  }

  public void showItemAsSelectedItem(int value)
  {
    // Selects without notifying the listener; an index out of range is caught and logged instead
    // of thrown.
    try
    {
      CC_Button selButton = m_buttons.get(value);
      selectButton(selButton, false);
    }
    catch (Throwable t)
    {
      CLog.L.log(CLog.LL_ERR, "Error when selecting item " + value, t);
    }
  }
  
  public int getIndexOfButton (CC_Button button)
  {
    return m_buttons.indexOf(button);
  }

  /**
   * Held locally and starts centered, taking the place of the flex table's own row alignment.
   */
  int m_rowAlignmentY = ROWALIGNMENTY_CENTER;

  @Override
  public int getRowAlignmentY()
  {
    return m_rowAlignmentY;
  }

  @Override
  public void setRowAlignmentY(int value)
  {
    m_rowAlignmentY = value;
  }
  
  public void moveButton (CC_Button toBeMovedButton, CC_Button inFrontOfButton)
  {
    if (toBeMovedButton == null)
      return;
    if (inFrontOfButton == null)
      return;
    // Example: with A, B, C, D, moving D in front of B removes D at index 3, finds B again at 1
    // and inserts there, giving A, D, B, C. Moving A in front of C gives B, A, C, D, because C's
    // index is looked up again after the removal.
    int toBeMovedIndex = m_buttons.indexOf(toBeMovedButton);
    int toIndex = m_buttons.indexOf(inFrontOfButton);
    
    CC_FlexTableRow toBeMovedRow = m_buttonRows.get(toBeMovedIndex);
    CC_FlexTableRow inFrontOfRow = m_buttonRows.get(toIndex);
    
    m_buttons.remove(toBeMovedIndex);
    toIndex = m_buttons.indexOf(inFrontOfButton);
    m_buttons.add(toIndex,toBeMovedButton);

    // Rows are removed and inserted at the same indices as the buttons, keeping the two lists
    // aligned; the table itself is then reordered to the current position of the target row.
    m_buttonRows.remove(toBeMovedIndex);
    m_buttonRows.add(toIndex,toBeMovedRow);

    int rowToIndex = getIndexOfRow(inFrontOfRow);
    moveRow(toBeMovedRow, rowToIndex);
    
    // The move can separate the content row from its button, so it is placed behind the selected
    // one again.
    updateSelectionAfterRowMove();
  }
  
  public void updateSelectionAfterRowMove ()
  {
    if (m_selectedButton == null)
      return;
    // Does nothing without a selection or when the selected button is no longer listed; otherwise
    // the content row goes to the position after the selected button's index.
    int selectIndex = m_buttons.indexOf(m_selectedButton);
    if (selectIndex >= 0)
    {
      int oldContentIndex = getRows().indexOf(m_contentLayoutRow);
      moveRow(m_contentLayoutRow, selectIndex+1);
    }
  }

}
