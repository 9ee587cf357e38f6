package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.control.Button;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Formatted field with a combo icon at its right edge. A click on the icon calls
 * reactOnComboRequest, which subclasses use to open their selection popups.
 */
public class CC_ComboFormattedField extends CC_FormattedField {

    /**
     * Shown in every state; see checkIfComboImageIsSet.
     */
    Button m_comboIcon;

    public CC_ComboFormattedField(IImageLoader imageLoader) {
        super(imageLoader);
        m_comboIcon = new Button();
        m_comboIcon.getStyleClass().add("cc_combofield_icon");
        // Tab never stops on the icon. A press on it focuses the field in reactOnEvent.
        m_comboIcon.setFocusTraversable(false);
        getChildren().add(m_comboIcon);
        registerTransferEventHandlers(m_comboIcon);
        // the remove icon sits left of the combo icon
        m_removeIconDistance = m_removeIconWidth + CC_ComboField.COMBOICON_WIDTH;
    }

    /**
     * The combo icon is always shown, so paints leave room for it.
     */
    public boolean checkIfComboImageIsSet() {
        // Always true because this class never hides the icon, unlike CC_ComboField, which asks
        // the button's visibility.
        return true;
    }

    /**
     * Called when the combo icon is clicked.
     */
    protected void reactOnComboRequest() {
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        if (ccEvent.getOriginalEvent() != null && ccEvent.getOriginalEvent().getSource() == m_comboIcon) {
            switch (ccEvent.getId()) {
            case EVENT_mousePressed:
                // A press focuses the field, so the following click works on a focused field.
                CCFocusSetter.requestFocus(getNode(), this);
                break;
            case EVENT_mouseClicked:
                reactOnComboRequest();
                break;
            }
        }
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);
        // Same geometry as CC_ComboField: the rightmost 18 pixels at full height.
        m_comboIcon.resizeRelocate(width - CC_ComboField.COMBOICON_WIDTH, 0, CC_ComboField.COMBOICON_WIDTH, height);
    }
}
