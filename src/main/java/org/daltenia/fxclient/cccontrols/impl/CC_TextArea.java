package org.daltenia.fxclient.cccontrols.impl;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Multi-line text input (TextArea).
 */
public class CC_TextArea extends CC_TextInputControl<TextArea> implements ICC_EditText {

    boolean m_tabtonextcomponent = false;

    Button m_removeIcon;

    protected int m_removeIconSize = 18;

    public CC_TextArea(IImageLoader imageLoader) {
        super(new TextArea(), imageLoader);
        init();
    }

    private void init() {
        // With tabtonextcomponent, TAB and SHIFT-TAB leave the area instead of inserting a tab:
        // the key is passed on with CONTROL held, which the TextArea treats as focus traversal.
        getNode().addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // The refired copy has CONTROL set, so without this test the filter would catch
                // its own event again and loop.
                if (m_tabtonextcomponent && event.getCode() == KeyCode.TAB && !event.isControlDown()) {
                    event.consume();
                    // The copy keeps shift, alt and meta, so SHIFT-TAB still moves backward; only
                    // the control flag is set to true.
                    getNode().fireEvent(new KeyEvent(event.getSource(), event.getTarget(), event.getEventType(), event.getCharacter(),
                            event.getText(), event.getCode(), event.isShiftDown(), true, event.isAltDown(), event.isMetaDown()));
                }
            }
        });
    }

    @Override
    protected void setTextExecute(String value) {
        setValue(value);
    }

    public void setTabtonextcomponent(boolean tabtonextcomponent) {
        m_tabtonextcomponent = tabtonextcomponent;
    }

    /**
     * The icon sits in the upper right corner. It shows only while the area is focused, editable
     * (which includes enabled) and not empty. A click clears the value as user input.
     */
    @Override
    public void setWithRemoveIcon(boolean withRemoveIcon, String styleSequence) {
        // The method returns early when the icon is already in the requested state, so repeated
        // calls never add a second icon.
        if (withRemoveIcon == (m_removeIcon != null)) {
            return;
        }
        if (withRemoveIcon) {
            m_removeIcon = new Button();
            m_removeIcon.getStyleClass().add("cc_field_withremove_icon");
            // If the icon could take the focus, clicking it would unfocus the area, and the
            // binding below would hide the icon.
            m_removeIcon.setFocusTraversable(false);
            m_removeIcon.visibleProperty().bind(
                    getNode().focusedProperty().and(getNode().editableProperty()).and(getNode().textProperty().isNotEmpty()));
            m_removeIcon.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    setValue("", true);
                }
            });
            getChildren().add(m_removeIcon);
        } else {
            getChildren().remove(m_removeIcon);
            m_removeIcon = null;
        }
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (m_removeIcon != null) {
            // Example: a width of 300 puts the 18-pixel icon at x 282 to 300 and y 0 to 18.
            m_removeIcon.resizeRelocate(getWidth() - m_removeIconSize, 0, m_removeIconSize, m_removeIconSize);
        }
    }
}
