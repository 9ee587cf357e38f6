/*
 * Represents one entry in a menu bar, button menu or popup menu, backed by a CC_MenuItem rather
 * than a CC_Control. Setters store text, image, colours, font and hotkey-only state with change
 * flags; applyComponentData pushes flagged values to the menu item, decodes the hotkey and
 * rewrites the label on every pass. After creation the item registers with a MENU, BUTTONMENU or
 * POPUPMENU parent and unregisters on destroy. Mouse selection and a matching hotkey both send
 * "select" on the element's .action property and, if a command is set, forward it to an enclosing
 * popup menu.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_MenuItem;
import org.daltenia.fxclient.controls.CCFxKeyUtil;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElement;

public class MENUITEMElement extends PageElement {

	CC_MenuItem m_menuItem;

	String m_text;
	boolean m_changeText;

	public void setText(String value) {
		m_text = value;
		// Underscores become hyphens, since JavaFX mnemonic parsing treats _ as a mnemonic marker;
		// a null text stays null.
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

	String m_command;

	public void setCommand(String value) {
		m_command = value;
	}

	public String getCommand() {
		return m_command;
	}

	/**
	 * These overrides of background, foreground and font only add a change flag so
	 * applyComponentData knows to copy the inherited value onto the menu item.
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

	boolean m_hotkeyonly = false;
	boolean m_changeHotkeyonly = false;

	public void setHotkeyonly(String value) {
		m_hotkeyonly = ValueManager.decodeBoolean(value, false);
		m_changeHotkeyonly = true;
	}

	public String getHotkeyonly() {
		return "" + m_hotkeyonly;
	}

	public boolean getHotkeyonlyAsBoolean() {
		return m_hotkeyonly;
	}

	public MenuItem getMenuItem() {
		return m_menuItem;
	}

	@Override
	public void createComponent() {
		m_menuItem = new CC_MenuItem(getPage());
		m_menuItemEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				processUserSelection();
			}
		};
		m_menuItem.addEventHandler(ActionEvent.ACTION, m_menuItemEventHandler);
		if (getParent() instanceof MENUElement)
			CCFxUtil.updateMenuItem(m_menuItem);
	}

	@Override
	public CC_Control getComponent() {
		// Returns null because a JavaFX MenuItem is not a scene node; processUserSelection reaches
		// a scene through findPageElementWithComponent instead.
		return null;
	}

	@Override
	public void applyComponentData() {
		if (m_changeFont) {
			m_changeFont = false;
			m_menuItem.setCCFont(getFont());
		}
		if (m_changeBackground) {
			m_changeBackground = false;
			m_menuItem.setCCBackground(getBackground());
		}
		if (m_changeForeground) {
			m_changeForeground = false;
			m_menuItem.setCCForeground(getForeground());
		}
		if (m_changeImage) {
			m_changeImage = false;
			Image image = getPage().loadImageIcon(m_image);
			CCImageViewWrapper imageView = new CCImageViewWrapper();
			imageView.setImage(image);
			m_menuItem.setGraphic(imageView);
		}
		// The hotkey is decoded on every pass, not only on change; a null hotkey clears both the
		// decoded key and the label suffix, which makes processHotkey return false.
		if (m_hotkey == null) {
			m_hotkeyHKI = null;
			m_itemTextComment = null;
		} else {
			m_hotkeyHKI = ValueManager.decodeHotKey(m_hotkey);
			m_itemTextComment = ValueManager.createHotKeyString(m_hotkeyHKI);
		}
		// Only the flag is cleared here, because setTextOfMenuItem below rewrites the label
		// unconditionally.
		if (m_changeText) {
			m_changeText = false;
		}
		if (m_changeEnabled) {
			m_menuItem.setDisable(!m_enabled);
		}
		if (m_changeHotkeyonly) {
			m_changeHotkeyonly = false;
			// A hotkey-only item is hidden from the menu but still fires through processHotkey,
			// which checks only the decoded key and the enabled state.
			if (m_hotkeyonly) {
				m_menuItem.setVisible(false);
			} else {
				m_menuItem.setVisible(true);
			}
		}
		setTextOfMenuItem();
		super.applyComponentData();
	}

	@Override
	public void updateComponentAfterCreation() {
		super.updateComponentAfterCreation();
		// Only the first matching parent type receives the item; other parents leave it
		// unregistered.
		if (getParent() instanceof MENUElement) {
			((MENUElement) getParent()).registerMenuItem(m_menuItem);
		} else if (getParent() instanceof BUTTONMENUElement) {
			((BUTTONMENUElement) getParent()).registerMenuItem(m_menuItem);
		} else if (getParent() instanceof POPUPMENUElement) {
			((POPUPMENUElement) getParent()).registerMenuItem(m_menuItem);
		}
	}

	@Override
	public void destroyElement() {
		// Each teardown step is wrapped on its own so that one failing does not skip the rest; the
		// item reference is nulled last.
		if (m_menuItemEventHandler != null) {
			try {
				m_menuItem.removeEventHandler(ActionEvent.ACTION, m_menuItemEventHandler);
			} catch (Throwable e) {
			}
		}
		try {
			if (getParent() instanceof MENUElement) {
				((MENUElement) getParent()).unregisterMenuItem(m_menuItem);
			}
			if (getParent() instanceof BUTTONMENUElement) {
				((BUTTONMENUElement) getParent()).unregisterMenuItem(m_menuItem);
			}
			if (getParent() instanceof POPUPMENUElement) {
				((POPUPMENUElement) getParent()).unregisterMenuItem(m_menuItem);
			}
		} catch (Throwable e) {
		}
		try {
			super.destroyElement();
		} catch (Throwable e) {
		}
		try {
			m_menuItem.destroy();
		} catch (Throwable e) {
		}
		m_menuItem = null;
	}

	ValueManager.HotKeyInfo m_hotkeyHKI;
	String m_itemTextComment = null;
	EventHandler<ActionEvent> m_menuItemEventHandler;

	/**
	 * Returns true only when the item has a decoded hotkey, is enabled and the event matches; a
	 * given fromPageElement is reported as caller instead of the item itself.
	 */
	public boolean processHotkey(PageElement fromPageElement, KeyEvent originalEvent) {
		if (m_hotkeyHKI == null)
			return false;
		if (getEnabledBoolean() == false)
			return false;
		if (CCFxKeyUtil.checkIfEventMatchesKey(originalEvent, m_hotkeyHKI)) {
			PageElement caller = this;
			if (fromPageElement != null)
				caller = fromPageElement;
			getPage().callServerWhenPossible(caller, getId() + ".action", "select", null);
			if (m_command != null) {
				PageElement currentElement = this;
				PageElement containingElement = findContainingElement();
				// Only popup menus receive the command; under a menu bar or button menu just the
				// select call is sent.
				if (containingElement instanceof POPUPMENUElement) {
					((POPUPMENUElement) containingElement).sendCommand(m_command, fromPageElement);
				}
			}
			return true;
		}
		return false;
	}

	protected void processUserSelection() {
		if (getEnabledBoolean() == false)
			return;
		PageElement caller = this;

		// Tries to report the focused control as caller: the scene of the nearest element with a
		// component gives the focus owner, and findNextCCControl maps it to a control whose
		// reference is used; any failure leaves the item itself as caller.
		try {
			PageElement pe = findPageElementWithComponent();
			Scene sc = pe.getComponent().getScene();
			Node nd = sc.getFocusOwner();
			CC_Control cc = CCFxUtil.findNextCCControl(nd);
			caller = (PageElement) cc.getReference();
		} catch (Throwable t) {

		}

		getPage().callServerWhenPossible(caller, getId() + ".action", "select", null);
		if (m_command != null) {
			PageElement currentElement = this;
			PageElement containingElement = findContainingElement();
			if (containingElement instanceof POPUPMENUElement) {
				((POPUPMENUElement) containingElement).sendCommand(m_command);
			}
		}
	}

	/**
	 * Walks up the parent chain and returns the first MENUBAR, POPUPMENU or BUTTONMENU ancestor,
	 * throwing an Error if the chain leads back to this item.
	 */
	private PageElement findContainingElement() {
		PageElement currentElement = this;
		while (true) {
			PageElement parentElement = currentElement.getParent();
			if (parentElement == this) {
				throw new Error("MENUITEM not contained in either MENUBAR or POPUPMENU!");
			}
			if (parentElement instanceof MENUBARElement)
				return parentElement;
			if (parentElement instanceof POPUPMENUElement)
				return parentElement;
			if (parentElement instanceof BUTTONMENUElement)
				return parentElement;
			if (parentElement instanceof MENUBARElement)
				return parentElement;
			currentElement = parentElement;
		}
	}

	private void setTextOfMenuItem() {
		String text = null;
		// With a hotkey the label gets a suffix, e.g. text "Save" and hotkey string K give "Save
		// (K)"; HTML tags are then stripped if the text is HTML.
		if (m_itemTextComment == null)
			text = m_text;
		else
			text = m_text + "   (" + m_itemTextComment + ")";
		text = ValueManager.removeAllHtmlTagsIfHtmlString(text);
		m_menuItem.setText(text);
	}
}
