package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.image.ImageView;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Text field with a combo (value help) icon at its right edge. A click on the icon is passed to
 * the listener through reactOnComboRequest.
 */
public class CC_ComboField extends CC_Field implements ICC_EditComboText {

    /**
     * Width in pixels of the combo icon. CC_ComboFormattedField uses it too, and the remove icon
     * is moved left by it.
     */
    static final int COMBOICON_WIDTH = 18;

    Button m_comboIcon;

    private IListener m_listener;

    public static interface IListener {
        public void reactOnComboRequest();
    }

    public CC_ComboField(IImageLoader imageLoader) {
        super(imageLoader);
        construct();
    }

    public CC_ComboField(PasswordField fxControl, IImageLoader imageLoader) {
        super(fxControl, imageLoader);
        construct();
    }

    private void construct() {
        m_comboIcon = new Button();
        m_comboIcon.getStyleClass().add("cc_combofield_icon");
        // Tab never stops on the icon. A mouse press on it moves focus to the field instead, in
        // reactOnEvent.
        m_comboIcon.setFocusTraversable(false);
        getChildren().add(m_comboIcon);
        // Mouse events on the icon have to reach reactOnEvent, which picks them out by their
        // source.
        registerTransferEventHandlers(m_comboIcon);
        // the remove icon sits left of the combo icon
        m_removeIconDistance = m_removeIconWidth + COMBOICON_WIDTH;
    }

    @Override
    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * The image is shown on the combo icon; null shows the icon as its style defines it.
     */
    @Override
    public void setComboImage(String comboImage) {
        if (comboImage == null) {
            m_comboIcon.setGraphic(null);
        } else {
            m_comboIcon.setGraphic(new ImageView(getImageLoader().loadImageIcon(comboImage)));
        }
    }

    /**
     * Tells whether the combo icon is shown, so that paints leave room for it.
     */
    public boolean checkIfComboImageIsSet() {
        // The button's visibility, not its graphic: after setComboImage(null) the icon is still
        // visible, so this stays true.
        return m_comboIcon.isVisible();
    }

    /**
     * Called when the combo icon is clicked.
     */
    protected void reactOnComboRequest() {
        // Without a listener a click on the icon does nothing.
        if (m_listener != null) {
            m_listener.reactOnComboRequest();
        }
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        // Events without an original event, and events from the text part, only get the field's
        // handling from super. The press focuses the field, so the click that follows it works on
        // a focused field.
        if (ccEvent.getOriginalEvent() != null && ccEvent.getOriginalEvent().getSource() == m_comboIcon) {
            switch (ccEvent.getId()) {
            case EVENT_mousePressed:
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
        // The icon covers the rightmost 18 pixels at full height. For example, width 200 puts it
        // at x 182 to 200.
        m_comboIcon.resizeRelocate(width - COMBOICON_WIDTH, 0, COMBOICON_WIDTH, height);
    }
}
