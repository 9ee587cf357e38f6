package org.daltenia.fxclient.elements.impl;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Menu bar holding MENU children. It sends nothing itself: the MENUITEMs below its menus send
 * "select".
 */
public class MENUBARElement extends PageElementColumn {

    /**
     * Null before createComponent and after destroyElement.
     */
    CC_ControlHoldingInnerControl<MenuBar> m_menuBar;

    @Override
    public void createComponent() {
        m_menuBar = new CC_ControlHoldingInnerControl<MenuBar>(new MenuBar(), getPage());
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Menus still held are dropped so none stays attached to the bar.
        m_menuBar.getNode().getMenus().clear();
        m_menuBar = null;
    }

    @Override
    public CC_Control getComponent() {
        return m_menuBar;
    }

    /**
     * Menus stay in the bar in the order they were registered.
     */
    public void registerMenu(Menu menu) {
        m_menuBar.getNode().getMenus().add(menu);
        // Each menu changes the width of the bar, so the layout must measure it again.
        m_menuBar.notifyChangeOfControlSize();
    }

    public void unregisterMenu(Menu menu) {
        m_menuBar.getNode().getMenus().remove(menu);
        m_menuBar.notifyChangeOfControlSize();
    }

}
