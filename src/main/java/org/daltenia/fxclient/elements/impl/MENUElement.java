/*
 * Builds a CC_Menu for a menu element, holds its text, image, colours, font and enabled state as
 * pending changes, and links the menu into the menu parent that holds it. createComponent makes
 * the menu, updateComponentAfterCreation registers it with a MENUBAR, BUTTONMENU, POPUPMENU or
 * parent MENU, and applyComponentData copies each flagged value into it. Child items and sub menus
 * reach it through registerMenuItem. destroyElement unregisters the menu from its parent before
 * destroying it.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Menu;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElement;

/**
 * (Sub)menu inside a MENUBAR, BUTTONMENU, POPUPMENU or MENU. Holds MENUITEM, MENUSEPARATOR and
 * MENU children; it sends nothing itself, its items do.
 */
public class MENUElement extends PageElement {

	CC_Menu m_menu;

	String m_text;
	boolean m_changeText;

	/**
	 * Example: "File_Open" is stored as "File-Open". A null value stays null but still marks the
	 * text as changed.
	 */
	public void setText(String value) {
		m_text = value;
		// as for MENUITEM: "_" would be taken as mnemonic marker
		if (m_text != null)
			m_text = m_text.replace("_", "-");
		m_changeText = true;
	}

	public String getText() {
		return m_text;
	}

	String m_image;
	boolean m_changeImage;

	public void setImage(String value) {
		m_image = value;
		m_changeImage = true;
	}

	public String getImage() {
		return m_image;
	}

	/**
	 * Each of these three overrides raises its own flag, so applyComponentData sends only the
	 * style that changed.
	 */
	@Override
	public void setBackground(String value) {
		m_changeBackground = true;
		super.setBackground(value);
	}

	private boolean m_changeBackground = false;

	@Override
	public void setForeground(String value) {
		m_changeForeground = true;
		super.setForeground(value);
	}

	private boolean m_changeForeground = false;

	@Override
	public void setFont(String value) {
		m_changeFont = true;
		super.setFont(value);
	}

	private boolean m_changeFont = false;

	@Override
	public void createComponent() {
		m_menu = new CC_Menu(getPage());
		// Only a sub menu nested in another MENU goes through CCFxUtil.updateMenuItem; menus in a
		// bar, button menu or popup menu do not.
		if (getParent() instanceof MENUElement)
			CCFxUtil.updateMenuItem(m_menu);
	}

	@Override
	public CC_Control getComponent() {
		// The Menu is not a CC_Control; it is handed to the parent in updateComponentAfterCreation.
		return null;
	}

	@Override
	public void applyComponentData() {
		if (m_changeFont) {
			m_changeFont = false;
			m_menu.setCCFont(getFont());
		}
		if (m_changeBackground) {
			m_changeBackground = false;
			m_menu.setCCBackground(getBackground());
		}
		if (m_changeForeground) {
			m_changeForeground = false;
			m_menu.setCCForeground(getForeground());
		}
		if (m_changeImage) {
			m_changeImage = false;
			// A null image name removes the graphic. Otherwise the page loads the image, and a new
			// image view wraps it on every change.
			if (m_image == null) {
				m_menu.setGraphic(null);
			} else {
				Image image = getPage().loadImageIcon(m_image);
				CCImageViewWrapper imageView = new CCImageViewWrapper();
				imageView.setImage(image);
				m_menu.setGraphic(imageView);
			}
		}
		if (m_changeText) {
			m_changeText = false;
			m_menu.setText(m_text);
		}
		// Unlike the other flags, m_changeEnabled is not reset in this method.
		if (m_changeEnabled) {
			m_menu.setDisable(!m_enabled);
		}
		super.applyComponentData();
	}

	@Override
	public void updateComponentAfterCreation() {
		super.updateComponentAfterCreation();
		if (getParent() instanceof MENUBARElement) {
			((MENUBARElement) getParent()).registerMenu(m_menu);
		} else if (getParent() instanceof BUTTONMENUElement) {
			((BUTTONMENUElement) getParent()).registerMenu(m_menu);
		} else if (getParent() instanceof POPUPMENUElement) {
			((POPUPMENUElement) getParent()).registerMenuItem(m_menu);
		} else if (getParent() instanceof MENUElement) {
			((MENUElement) getParent()).registerMenuItem(m_menu);
		}
	}

	@Override
	public void destroyElement() {
		// Each parent type is checked on its own, and any throwable is swallowed so that a failed
		// removal does not stop the rest of the teardown. The menu itself is destroyed only after
		// the inherited destroyElement.
		try {
			if (getParent() instanceof MENUBARElement) {
				((MENUBARElement) getParent()).unregisterMenu(m_menu);
			}
			if (getParent() instanceof BUTTONMENUElement) {
				((BUTTONMENUElement) getParent()).unregisterMenu(m_menu);
			}
			if (getParent() instanceof POPUPMENUElement) {
				((POPUPMENUElement) getParent()).unregisterMenuItem(m_menu);
			}
			if (getParent() instanceof MENUElement) {
				((MENUElement) getParent()).unregisterMenuItem(m_menu);
			}
		} catch (Throwable e) {
		}
		super.destroyElement();
		m_menu.destroy();
		m_menu = null;
	}

	/**
	 * Adds a menu item (or sub menu) of a child element.
	 */
	public void registerMenuItem(MenuItem menuItem) {
		m_menu.getItems().add(menuItem);
	}

	public void unregisterMenuItem(MenuItem menuItem) {
		m_menu.getItems().remove(menuItem);
	}

}
