package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.control.PasswordField;
import javafx.scene.control.skin.TextFieldSkin;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Masked input field. With the show-text icon, an eye icon takes the place of the combo icon;
 * while it is pressed the entered text is shown in plain.
 */
public class CC_PasswordField extends CC_ComboField {

    boolean m_withShowTextIcon = false;

    public CC_PasswordField(IImageLoader imageLoader) {
        super(new PasswordField(), imageLoader);
        // The combo icon is restyled as the show-text icon.
        m_comboIcon.getStyleClass().remove("cc_combofield_icon");
        m_comboIcon.getStyleClass().add("cc_passwordfield_showtexticon");
        // The icon starts hidden, and only its reserved room is set.
        setWithShowTextIcon(false);
    }

    public void setWithShowTextIcon(boolean withShowTextIcon) {
        m_withShowTextIcon = withShowTextIcon;
        m_comboIcon.setVisible(withShowTextIcon);
        // With the icon shown, the remove icon moves left by COMBOICON_WIDTH to make room for it.
        m_removeIconDistance = withShowTextIcon ? m_removeIconWidth + COMBOICON_WIDTH : m_removeIconWidth;
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        // Only events whose original source is the icon itself toggle the display.
        if (m_withShowTextIcon && ccEvent.getOriginalEvent() != null && ccEvent.getOriginalEvent().getSource() == m_comboIcon) {
            if (ccEvent.getId() == EVENT_mousePressed) {
                showText(true);
            } else if (ccEvent.getId() == EVENT_mouseReleasedAlways) {
                showText(false);
            }
        }
    }

    /**
     * The password field's skin masks the text; a skin that does not mask shows it.
     */
    private void showText(boolean show) {
        if (show) {
            // Swapping the skin changes the display only; the field's text stays the same.
            getNode().setSkin(new TextFieldSkin(getNode()) {
                @Override
                protected String maskText(String text) {
                    return text;
                }
            });
        } else {
            // A fresh default skin masks the text again.
            getNode().setSkin(new TextFieldSkin(getNode()));
        }
    }
}
