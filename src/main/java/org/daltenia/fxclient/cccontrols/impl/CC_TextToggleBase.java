package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Wraps an edit control and shows its text as a plain label until the edit control gets the
 * focus. The label lies on top of the edit control and lets mouse events through, so a click or
 * the focus traversal reaches the edit control, which then becomes visible. With the focus lost
 * the label is shown again.
 */
public abstract class CC_TextToggleBase<E extends CC_TextInputControl<?>> extends CC_Pane {

    E m_field;

    CC_Label m_label;

    public CC_TextToggleBase(E field, IImageLoader imageLoader) {
        super(imageLoader);
        m_field = field;
        m_label = new CC_Label(imageLoader);
        m_label.setMouseTransparent(true);
        addCCControl(m_field);
        // The label is added after the field, so it lies on top of it.
        addCCControl(m_label);
        m_field.getNode().textProperty().addListener(new ChangeListener<String>() {
            public void changed(ObservableValue<? extends String> observable, String from, String to) {
                // the label takes the field's bounds: its size does not count
                m_label.getNode().setText(to);
            }
        });
        // The control starts with the label shown and the field transparent.
        showEditControl(false);
    }

    private void showEditControl(boolean show) {
        // The field uses opacity 0 rather than being made invisible: an invisible node cannot take
        // the focus, but a transparent one still can and still receives clicks through the label.
        m_field.setOpacity(show ? 1 : 0);
        m_label.setVisible(!show);
    }

    @Override
    public boolean isWrappingComponent() {
        return true;
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        // Only focus changes of the inner field toggle the view; focus events from other sources
        // pass by.
        if (ccEvent.getSource() == m_field) {
            switch (ccEvent.getId()) {
            case EVENT_focusGained:
                showEditControl(true);
                break;
            case EVENT_focusLost:
                showEditControl(false);
                break;
            }
        }
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        return m_field.getMinimumSize();
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        m_field.setBounds(0, 0, width, height);
        m_label.setBounds(0, 0, width, height);
    }

    @Override
    public String getControlContent() {
        return m_field.getControlContent();
    }

    @Override
    public void requestFocus() {
        // Focus goes to the field; its focusGained event then makes it visible.
        m_field.requestFocus();
    }

    @Override
    public boolean getCCFocused() {
        return m_field.getCCFocused();
    }

    // ----------------------------------------------------------------------------------------
    // settings of the element that the label and the edit control share
    // ----------------------------------------------------------------------------------------

    @Override
    public void setCCEnabled(boolean value) {
        super.setCCEnabled(value);
        m_field.setCCEnabled(value);
    }

    @Override
    public void applyStyleSequence(String styleSequence) {
        super.applyStyleSequence(styleSequence);
        m_field.applyStyleSequence(styleSequence);
    }

    @Override
    public void setCCFont(String ccFont) {
        super.setCCFont(ccFont);
        m_field.setCCFont(ccFont);
        m_label.setCCFont(ccFont);
    }

    @Override
    public void setCCForeground(String ccForeground) {
        super.setCCForeground(ccForeground);
        m_field.setCCForeground(ccForeground);
        m_label.setCCForeground(ccForeground);
    }

    @Override
    public void setCCAlign(ICCConstants.ALIGN align, ICCConstants.VALIGN valign) {
        super.setCCAlign(align, valign);
        m_field.setCCAlign(align, valign);
        m_label.setCCAlign(align, valign);
    }
}
