/*
 * A button that shows its chosen color as a stripe along its bottom edge. When pressed, it opens a
 * CC_ColorChooserDialog as a modeless popup, preset with the current value. Confirming in the
 * dialog closes it, stores the color through setValue, which repaints the stripe, and then passes
 * the color to the registered IListener. Cancelling or a request from the popup closes the dialog
 * without a change. The style and webAppUrlNS given to the constructor are only handed on to the
 * popup.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.stage.Stage;

import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * JavaFX based implementation of the CC_ColorButton control
 * 
 */
public class CC_ColorButton extends CC_Button {

    public CC_ColorButton(IImageLoader imageLoader, String style, String webAppUrlNS) {
        super(imageLoader);
        m_style = style;
        m_webAppUrlNS = webAppUrlNS;
    }

    private IListener m_listener;

    String m_value;

    String m_style;

    String m_webAppUrlNS;

    /**
     * Calling this directly repaints the stripe but does not notify m_listener; only a
     * confirmation in the dialog does.
     */
    public void setValue(String value) {
        m_value = value;
        adjustBackground();
    }

    public String getValue() {
        return m_value;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    @Override
    protected void reactOnButtonAction(CC_Event ccEvent) {
        openColorChooserDialog(m_style, m_webAppUrlNS);
    }

    private void openColorChooserDialog(String style, String webAppUrlNS) {
        CC_ColorChooserDialog d = new CC_ColorChooserDialog(getImageLoader(), getValue(), null);
        // create the listener
        CC_ColorChooserDialog.IListener listener = new CC_ColorChooserDialog.IListener() {

            @Override
            public void reactOnOK(String color) {
                ((Stage) d.getScene().getWindow()).close();
                CC_ColorButton.this.setValue(color);
                // The value is stored before the listener runs, so getValue() inside
                // reactOnValueUpdate already returns the new color.
                if (CC_ColorButton.this.m_listener != null) {
                    CC_ColorButton.this.m_listener.reactOnValueUpdate(color);
                }
            }

            @Override
            public void reactOnCancel() {
                ((Stage) d.getScene().getWindow()).close();
            }
        };
        d.setListener(listener);
        // show dialog
        CCPopup popup = CCFxUtil.showModelessDialog(getScene().getWindow(), d, this, style, webAppUrlNS);
        // Clicking outside the popup leads to reactOnRequestClose below, which closes the dialog
        // window like Cancel.
        popup.setCloseOnClickOutside(true);
        popup.setListener(new CCPopup.IListener() {

            @Override
            public void reactOnRequestClose() {
                ((Stage) d.getScene().getWindow()).close();
            }

            @Override
            public void reactOnClosed() {
            }

        });
    }

    private void adjustBackground() {
        // A null value removes the stripe. Any other value paints a full-width rectangle 5 pixels
        // high at the bottom edge, in that color.
        if (m_value == null) {
            // remove the rectangle line under the color button
            getBgpaint().removePreBgpaintCommand("colorbutton");
        } else {
            // add the rectangle line under the color button
            getBgpaint().addPreBgpaintCommand("colorbutton", "rectangle(0,100%-5,100%,5," + m_value + ")");
        }

    }

    public interface IListener {
        void reactOnValueUpdate(String color);
    }

}
