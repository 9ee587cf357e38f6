/*
 * A formatted text field in color format whose combo action opens a CC_ColorChooserDialog as a
 * modeless popup, preset with the current value. Each value passed to setValue, whether set by
 * code or confirmed in the dialog, is also painted as the field's background, with a text color
 * chosen to stay readable on it. After a confirmation the IListener is told only that the value
 * changed and must read it with getValue(). The style and webAppUrlNS given to the constructor are
 * only handed on to the popup.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.stage.Stage;

import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * JavaFX based implementation of the CC_ColorChooser control
 * 
 */
public class CC_ColorChooser extends CC_ComboFormattedField {
    public CC_ColorChooser(IImageLoader imageLoader, String style, String webAppUrlNS) {
        super(imageLoader);
        setFormat("color", null, null, null, null);
        m_style = style;
        m_webAppUrlNS = webAppUrlNS;
    }

    IListener m_listener;

    String m_extcalendarid;

    int m_extcalendarmode;

    boolean m_extcalendarbuffer = true;

    String m_calendarStyle = null;

    CC_DateSelection m_dateSelection;

    CCPopup m_dateSelectionPopup;

    String m_style;

    String m_webAppUrlNS;

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        updateColorsInControl(value);
    }

    @Override
    protected void reactOnComboRequest() {
        // A disabled control ignores the combo request.
        if (!getCCEnabled()) {
            return;
        }
        // Pending typed text is processed first, so the dialog starts from it. If that processing
        // fails, the dialog is not opened.
        boolean success = super.processCurrentInput();
        if (!success) {
            return;
        }
        openColorChooserDialog(m_style, m_webAppUrlNS);
    }

    private void openColorChooserDialog(String style, String webAppUrlNS) {
        CC_ColorChooserDialog d = new CC_ColorChooserDialog(getImageLoader(), getValue(), null);
        // create the listener
        CC_ColorChooserDialog.IListener listener = new CC_ColorChooserDialog.IListener() {

            @Override
            public void reactOnOK(String color) {
                ((Stage) d.getScene().getWindow()).close();
                // setValue already repaints the colors. The listener is called afterwards, so
                // getValue() there returns the new color.
                CC_ColorChooser.this.setValue(color);
                CC_ColorChooser.this.updateColorsInControl(color);
                if (CC_ColorChooser.this.m_listener != null) {
                    // No color is passed; the listener reads it through getValue().
                    CC_ColorChooser.this.m_listener.reactOnValueUpdate();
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

    private void updateColorsInControl(String color) {
        // A null value is painted as opaque white, "#FFFFFFFF", so the previous background does
        // not stay in place.
        if (color == null) {
            color = "#FFFFFFFF";
        }
        getBgpaint().addPreBgpaintCommand("colorchooser", "background(" + color + ")");
        // The foreground is derived from the background color so the text stays readable on it.
        getStyleMgmt().setStyleForegroundColor(FXValueManager.findTextColorForBackgroundColor(color));

    }

    public interface IListener {
        void reactOnValueUpdate();
    }

}
