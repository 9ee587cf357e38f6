/*
 * Extends the button so that, depending on the mode, activating it opens a popup menu of
 * registered menus and items, runs the normal server action, or picks one of the two by click
 * position. Entries are added and removed through the register and unregister methods. When
 * menuloadroundtrip is on, opening first asks the server with menuload() and shows the menu only
 * at the next page update. The mode also switches the button's content-area override and style
 * sequence.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;

public class BUTTONMENUElement extends BUTTONElement
{

    boolean m_withseparator = true;
    boolean m_changeWithseparator = false;

    private static final String MODE_MENU = "menu";
    private static final String MODE_BUTTONANDMENU = "buttonandmenu";
    private static final String MODE_MENUWITHICON = "menuwithicon";

    String m_buttonmenumode = MODE_MENU;
    boolean m_changeButtonmenumode;

    boolean m_menuloadroundtrip = false;

    ContextMenu m_popupMenu;
    boolean m_openMenuViaNextRoundtrip = false;

    public void setWithseparator(
        String value)
    {
        m_withseparator = ValueManager.decodeBoolean(value, false);
        m_changeWithseparator = true;
    }

    public String getWithseparator()
    {
        return m_withseparator + "";
    }

    public void setButtonmenumode(
        String value)
    {
        m_buttonmenumode = value;
        m_changeButtonmenumode = true;
    }

    public String getButtonmenumode()
    {
        return m_buttonmenumode;
    }

    public void setMenuloadroundtrip(
        String value)
    {
        m_menuloadroundtrip = ValueManager.decodeBoolean(value, false);
    }

    public String getMenuloadroundtrip()
    {
        return m_menuloadroundtrip + "";
    }

    @Override
    public void createComponent()
    {
        super.createComponent();
        m_button.addAdditionalHotKey(new ValueManager.HotKeyInfo(40));
        // The popup is built once per element and is replaced only when unregistering empties it.
        m_popupMenu = new ContextMenu();
        getPage().addNotifiedByPageUpdateElements(this);
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        // This runs after the parent teardown, which drops the button. The popup's entries are
        // cleared before the popup itself is dropped.
        m_popupMenu.getItems().clear();
        m_popupMenu = null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeButtonmenumode)
        {
            m_changeButtonmenumode = false;
            // Both buttonandmenu and menuwithicon get the menu-icon content-area override and the
            // style sequence with _buttonandmenu appended. Any other mode falls back to the plain
            // override and sequence. reapplyContentAreaFilled follows each override so that it
            // takes effect on the control.
            if (MODE_BUTTONANDMENU.equals(m_buttonmenumode) || MODE_MENUWITHICON.equals(m_buttonmenumode))
            {
                m_button.setContentareafilledoverride(CC_Button.CONTENTAREAFILLEDOVERRIDE_WITHMENUICON, CC_Button.CONTENTAREAFILLEDOVERRIDE_WITHMENUICON_NODE);
                m_button.reapplyContentAreaFilled();
                m_button.applyStyleSequence(CCFxUtil.appendToStyleSequence(getFxstyleseq(), "_buttonandmenu"));
            } else
            {
                m_button.setContentareafilledoverride(CC_Button.CONTENTAREAFILLEDOVERRIDE, CC_Button.CONTENTAREAFILLEDOVERRIDE_NODE);
                m_button.reapplyContentAreaFilled();
                m_button.applyStyleSequence(getFxstyleseq());
            }
        }
    }

    public void registerMenu(
        Menu menu)
    {
        m_popupMenu.getItems().add(menu);
    }

    public void unregisterMenu(
        Menu menu)
    {
        m_popupMenu.getItems().remove(menu);
        if (m_popupMenu.getItems().size() == 0)
        {
            // replace the emptied menu by a fresh one
            m_popupMenu = new ContextMenu();
        }
    }

    public void registerMenuItem(
        MenuItem menu)
    {
        m_popupMenu.getItems().add(menu);
    }

    public void unregisterMenuItem(
        MenuItem menu)
    {
        m_popupMenu.getItems().remove(menu);
        if (m_popupMenu.getItems().size() == 0)
        {
            // replace the emptied menu by a fresh one
            m_popupMenu = new ContextMenu();
        }
    }

    @Override
    protected void triggerServer(
        CC_Event event)
    {
        if (getEnabledBoolean() == false)
            return;
        // The menu and menuwithicon modes open the menu on any activation. In buttonandmenu, a
        // mouse click left of a 15 px strip at the right edge runs the normal action: for a button
        // at screen x 100 that is 80 wide, the limit is 165, so a click at 150 calls the server
        // and a click at 170 opens the menu. Activation without a mouse opens the menu, and a mode
        // that matches none of the three does nothing.
        if (MODE_MENU.equals(m_buttonmenumode) || MODE_MENUWITHICON.equals(m_buttonmenumode))
        {
            openMenu();
        }
        if (MODE_BUTTONANDMENU.equals(m_buttonmenumode))
        {
            if (event.getOriginalEvent() instanceof MouseEvent)
            {
                MouseEvent me = event.getMouseEvent();
                double clickX = me.getScreenX();
                Point2D p = CCFxUtil.getScreenPosition(m_button);
                double buttonX = p.getX() + m_button.getWidth() - 15.0;
                if (buttonX > clickX)
                {
                    super.triggerServer(event);
                    return;
                }
            }
            openMenu();
        }
    }

    @Override
    public void notifyPageUpdate()
    {
        super.notifyPageUpdate();
        // Only the first page update after a menuload() request opens the menu. The flag is
        // cleared on every update, so later updates do not reopen it.
        if (m_openMenuViaNextRoundtrip == true)
        {
            CCFxUtil.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openMenuExecute();
                    }
                });

        }
        m_openMenuViaNextRoundtrip = false;
    }

    private void openMenu()
    {
        // Without the roundtrip option, the current entries are shown at once.
        if (m_menuloadroundtrip == false)
        {
            openMenuExecute();
        } else
        {
            openMenuViaRoundtrip();
        }
    }

    protected void openMenuViaRoundtrip()
    {
        m_openMenuViaNextRoundtrip = true;
        getPage().callServerWhenPossible(this, getId() + ".action", "menuload()", null);
    }

    private void openMenuExecute()
    {
        m_popupMenu.setAutoHide(true);
        Point2D p = CCFxUtil.getScreenPosition(m_button);
        double menuX = p.getX();
        double menuY = p.getY() + m_button.getHeight();
        double width = m_popupMenu.getWidth();
        // Shows the popup below the button; it closes on an outside click or Escape.
        m_popupMenu.show(getComponent(), Side.BOTTOM, 0, 0);
        m_popupMenu.setHideOnEscape(true);
        if (ICCConstants.ALIGN.RIGHT.toString().equals(getAlign()))
        {
            // For right alignment, the popup's x is shifted in a deferred step after showing. The
            // shift is the button width minus the popup width plus a style correction, which is 24
            // if unset or unparsable. An 80 px button with a 150 px popup moves the popup 46 px
            // left.
            CCFxUtil.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String correctionStr = CCStyleExtensionManager.getInstance(getPage()).getStyleValue("contextMenuWidthCorrection", "24");
                        int correction = ValueManager.decodeInt(correctionStr, 24);
                        double width = getComponent().getWidth() - m_popupMenu.getWidth() + correction;
                        m_popupMenu.setX(m_popupMenu.getX() + width);
                    }
                });
        }
    }

}
