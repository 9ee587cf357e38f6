/*
 * Supplies a SeparatorMenuItem for a separator element and places it into its parent menu.
 * createComponent makes the item, updateComponentAfterCreation adds it to a MENU, BUTTONMENU or
 * POPUPMENU parent, and destroyElement removes it again. Under any other parent the separator
 * stays unattached.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.elements.PageElement;

/**
 * Separator line inside a MENU, BUTTONMENU or POPUPMENU.
 */
public class MENUSEPARATORElement extends PageElement {

	SeparatorMenuItem m_separator;

	public MenuItem getMenuItem() {
		return m_separator;
	}

	@Override
	public void createComponent() {
		m_separator = new SeparatorMenuItem();
	}

	/**
	 * The separator is a menu item, not a CC_Control, so the element reports no component and is
	 * attached only through its parent's registerMenuItem.
	 */
	@Override
	public CC_Control getComponent() {
		return null;
	}

	@Override
	public void updateComponentAfterCreation() {
		super.updateComponentAfterCreation();
		if (getParent() instanceof MENUElement) {
			((MENUElement) getParent()).registerMenuItem(m_separator);
		} else if (getParent() instanceof BUTTONMENUElement) {
			((BUTTONMENUElement) getParent()).registerMenuItem(m_separator);
		} else if (getParent() instanceof POPUPMENUElement) {
			((POPUPMENUElement) getParent()).registerMenuItem(m_separator);
		}
	}

	@Override
	public void destroyElement() {
		try {
			if (getParent() instanceof MENUElement) {
				((MENUElement) getParent()).unregisterMenuItem(m_separator);
			}
			if (getParent() instanceof BUTTONMENUElement) {
				((BUTTONMENUElement) getParent()).unregisterMenuItem(m_separator);
			}
			if (getParent() instanceof POPUPMENUElement) {
				((POPUPMENUElement) getParent()).unregisterMenuItem(m_separator);
			}
		} catch (Throwable e) {
		}
		super.destroyElement();
		m_separator = null;
	}

}
