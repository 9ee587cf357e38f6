/*
 * Builds the color chooser panel used by the color button and color field. It has a palette of
 * clickable swatches on the left and red, green, blue and transparency sliders on the right. Below
 * them are a preview field that shows and accepts the color text, a Clear link, and OK and Cancel
 * buttons. The current color lives in m_color as a string, with null meaning no color; swatches,
 * sliders, typed text and Clear all end in updateColor, which pushes m_color back into the sliders
 * and the preview. OK, Enter, Cancel and Escape only call the IListener, so closing the window is
 * left to the caller.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCStyleExtensionManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * JavaFX based implementation of the CC_ColorChooserDialog control
 * 
 */
public class CC_ColorChooserDialog extends CC_FlexTable {
    /**
     * Palette of 64 swatch colors in reading order, which the constructor lays out as eight rows.
     */
    static final String[] COLORS = new String[] { "#0f0e0e", "#ffff80", "#80ff80", "#00ff80", "#80ffff", "#0080ff", "#ff80c0", "#ff80ff", "#ff0000", "#ffff00", "#80ff00", "#00ff40", "#00ffff", "#0080c0", "#8080c0", "#ff00ff", "#804040", "#ff8040", "#00ff00", "#008080", "#004080", "#8080ff", "#800040", "#ff0080", "#800000", "#ff8000", "#008000", "#008040", "#0000ff", "#8080ff", "#800080", "#8000ff", "#400000", "#804000", "#004000", "#004040", "#000080", "#000040", "#400040", "#400080", "#000000", "#808000", "#808040", "#808080", "#408080", "#c0c0c0", "#400040", "#ffffff", "#ffffff", "#f0f0f0", "#e0e0e0", "#d0d0d0", "#c0c0c0", "#b0b0b0", "#a0a0a0", "#909090", "#808080", "#606060", "#404040", "#000000",
            "#ff0000", "#00ff00", "#0000ff", "#ffff00" };

    static String[] COLOR_FRAGMENTS = new String[] { "00", "60", "C0", "FF" };

    /**
     * Palette swatch: a fixed 25x25 button filled with its color that makes that color the
     * dialog's current one when clicked.
     */
    public class MyColorButton extends CC_Button {

        String i_color;

        public MyColorButton(IImageLoader imageLoader, String color) {
            super(imageLoader);
            applyStyleSequence("cc_colorchoosercolorbutton");
            i_color = color;
            getStyleMgmt().setStyleBackgroundColor(i_color);
        }

        @Override
        protected CCDimension calculateMinimumSize() {
            return new CCDimension(25, 25);
        }

        @Override
        protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {

            // The base handling runs first. A mouse click then calls the outer setColor, which is
            // ignored while the dialog is refreshing its controls.
            super.reactOnEvent(ccEvent, controlStack);

            if (ccEvent.getId() == EVENT_mouseClicked) {
                CC_ColorChooserDialog.this.setColor(i_color);
            }
        }

    }

    /**
     * Implemented by the opener. reactOnOK receives m_color as it stands, which is null after
     * Clear.
     */
    interface IListener {
        void reactOnOK(String color);

        void reactOnCancel();
    }

    IListener m_listener;

    /**
     * Kept when no initial color is given. Null stands for no color and puts all sliders at 0.
     */
    String m_color = "#FFFFFF";

    CC_Link m_clear;

    CC_Field m_preview;

    CC_Slider m_sliderRed;

    CC_Slider m_sliderGreen;

    CC_Slider m_sliderBlue;

    CC_Slider m_sliderTransparency;

    CC_Button m_buttonOK;

    /**
     * True only while updateColor writes into the sliders. setColor and the pass methods return at
     * once while it is set, so slider changes made by the refresh cannot feed back into m_color.
     */
    boolean m_justUpdating = false;

    public CC_ColorChooserDialog(IImageLoader imageLoader, String initialColor, IListener listener) {
        super(imageLoader);
        m_listener = listener;
        m_isTopLayout = true;
        setPadding(new Insets(10, 10, 10, 10));
        setIsWindowMover(true);
        applyStyleSequence(CCStyleExtensionManager.getOneInstance().getStyleValue("fxstyleseq_colorchooserdialog", "cc_pane"));
        getBgpaint().updateBgpaint(CCStyleExtensionManager.getOneInstance().getStyleValue("bgpaint_colorchooserdialog", "roundedrectangle(2,2,100%-4,100%-4,30,30,#ffffe0);roundedborder(2,2,100%-4,100%-4,30,30,#808080,1)"));

        setRowdistance(2);
        // The top row holds the palette pane and the slider pane side by side, 20 apart.
        CC_FlexTableRow topRow = createRow("top");
        topRow.setColdistance(20);
        CC_FlexTable colorPane = new CC_FlexTable(getImageLoader());
        topRow.addCCControl(colorPane);
        int buttonCounter = 0;
        CC_FlexTableRow row = null;
        for (int i = 0; i < COLORS.length; i++) {
            String color = COLORS[i];
            MyColorButton cb = new MyColorButton(getImageLoader(), color);
            // eight color buttons per row
            if (buttonCounter % 8 == 0) {
                row = colorPane.createRow("colorRow");
            }
            row.addCCControl(cb);
            buttonCounter++;
        }

        CC_FlexTable sliderPane = new CC_FlexTable(getImageLoader());
        topRow.addCCControl(sliderPane);
        sliderPane.setRowdistance(2);
        CC_FlexTableRow r = sliderPane.createRow("red");
        CC_Label l = new CC_Label(getImageLoader());
        r.addCCControl(l);
        l.setText("Red");
        // The same 80 pixel label width lines the four sliders up in a column.
        l.setPreferredSizeWidth(80);
        // Channel sliders run from 0 to 255, and their listener rescales the value to the 0 to 1
        // range of JavaFX Color.
        m_sliderRed = createColorSlider();
        m_sliderRed.setListener(new CC_Slider.IListener() {

            @Override
            public void reactOnValueChanged(double newValue) {
                passRed(newValue);
            }

        });
        r.addCCControl(m_sliderRed);
        CC_FlexTableRow r1 = sliderPane.createRow("green");
        CC_Label l1 = new CC_Label(getImageLoader());
        r1.addCCControl(l1);
        l1.setText("Green");
        l1.setPreferredSizeWidth(80);
        m_sliderGreen = createColorSlider();
        m_sliderGreen.setListener(new CC_Slider.IListener() {

            @Override
            public void reactOnValueChanged(double newValue) {
                passGreen(newValue);
            }

        });
        r1.addCCControl(m_sliderGreen);
        CC_FlexTableRow r2 = sliderPane.createRow("blue");
        CC_Label l2 = new CC_Label(getImageLoader());
        r2.addCCControl(l2);
        l2.setText("Blue");
        l2.setPreferredSizeWidth(80);
        m_sliderBlue = createColorSlider();
        m_sliderBlue.setListener(new CC_Slider.IListener() {

            @Override
            public void reactOnValueChanged(double newValue) {
                passBlue(newValue);
            }

        });
        r2.addCCControl(m_sliderBlue);
        CC_FlexTableRow r3 = sliderPane.createRow("transparency");
        CC_Label l3 = new CC_Label(getImageLoader());
        r3.addCCControl(l3);
        l3.setText("Transparency");
        l3.setPreferredSizeWidth(80);
        // This slider runs from 0 to 100 and is read as opacity in percent, so 100 is fully opaque
        // and 0 fully transparent.
        m_sliderTransparency = createSlider();
        m_sliderTransparency.setListener(new CC_Slider.IListener() {

            @Override
            public void reactOnValueChanged(double newValue) {
                passTransparency(newValue);
            }
        });
        r3.addCCControl(m_sliderTransparency);

        CC_FlexTableRow row1 = createRow("dist");
        CC_Pane dist = new CC_Pane(getImageLoader());
        dist.setPreferredSizeHeight(20);
        row1.addCCControl(dist);

        CC_FlexTableRow row2 = createRow("previewRow");
        CC_Pane dist1 = new CC_Pane(getImageLoader());
        dist1.setPreferredSizeWidth(-100);
        row2.addCCControl(dist1);
        m_preview = new CC_Field(getImageLoader());
        CCFxUtil.applyDefaultstyleToControl(m_preview);
        m_preview.setPreferredSizeWidth(170);
        m_preview.setPreferredSizeHeight(40);
        m_preview.getStyleMgmt().setStyleBorderCCSTYLE("color:#000000;left:1;right:1;top:1;bottom:1");
        m_preview.setCCAlign(ICCConstants.ALIGN.CENTER, null);
        // Typed text is parsed only when the preview field loses focus, not on every keystroke.
        m_preview.getNode().focusedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> paramObservableValue, Boolean from, Boolean to) {
                if (!to) {
                    reactOnFieldFocusLost();
                }
            }

        });

        row2.addCCControl(m_preview);

        CC_FlexTableRow row3 = createRow("clearRow");
        CC_Pane dist2 = new CC_Pane(getImageLoader());
        dist2.setPreferredSizeWidth(-100);
        row3.addCCControl(dist2);

        m_clear = new CC_Link(getImageLoader());
        m_clear.setText("Clear");
        m_clear.setListener(new CC_Link.IListener() {

            @Override
            public void reactOnAction(CC_Event event) {
                // Clear sets no color: the sliders go to 0 and the preview shows the null value.
                setColor(null);
            }

        });
        row3.addCCControl(m_clear);

        CC_FlexTableRow row4 = createRow("dist");
        CC_Pane dist3 = new CC_Pane(getImageLoader());
        dist3.setPreferredSizeHeight(20);
        row4.addCCControl(dist3);

        CC_FlexTableRow buttonRow = createRow("buttonRow");
        buttonRow.setColdistance(10);
        CC_Pane dist4 = new CC_Pane(getImageLoader());
        dist4.setPreferredSizeWidth(-100);
        buttonRow.addCCControl(dist4);
        m_buttonOK = new CC_Button(getImageLoader()) {
            @Override
            protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                super.reactOnEvent(ccEvent, controlStack);

                if (ccEvent.getId() == EVENT_mouseClicked) {

                    if (CC_ColorChooserDialog.this.m_listener != null) {
                        // Clicking OK hands over m_color as it is at the moment of the click.
                        CC_ColorChooserDialog.this.m_listener.reactOnOK(CC_ColorChooserDialog.this.m_color);
                    }
                }
            }
        };
        m_buttonOK.setText(ClientLiterals.getLit("optionpane_ok"));
        m_buttonOK.setPreferredSizeWidth(80);
        m_buttonOK.setCCFont("weight:bold");
        CCFocusSetter.requestFocus(m_buttonOK, this);
        buttonRow.addCCControl(m_buttonOK);
        CC_Button buttonCancel = new CC_Button(getImageLoader()) {
            @Override
            protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                super.reactOnEvent(ccEvent, controlStack);
                if (ccEvent.getId() == EVENT_mouseClicked) {
                    if (CC_ColorChooserDialog.this.m_listener != null) {
                        CC_ColorChooserDialog.this.m_listener.reactOnCancel();
                    }
                }
            }

        };
        buttonCancel.setText(ClientLiterals.getLit("optionpane_cancel"));
        buttonCancel.setPreferredSizeWidth(80);
        buttonRow.addCCControl(buttonCancel);

        // Without an initial color the default "#FFFFFF" stays. updateColor runs in both cases, so
        // the sliders and the preview match m_color from the start.
        if (initialColor != null) {
            setColor(initialColor);
        }
        updateColor();
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public String getColor() {
        return m_color;
    }

    public void setColor(String color) {
        // Ignored while updateColor is running, so values pushed into the sliders are not read
        // back as new colors. Otherwise it stores the color and refreshes every control.
        if (m_justUpdating) {
            return;
        }

        m_color = color;
        updateColor();
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);

        if (ccEvent.getId() == EVENT_keyPressed) {
            KeyEvent ke = ccEvent.getKeyEvent();

            // Key presses with Alt, Control or Shift held are left alone. Of the rest, Escape
            // cancels and Enter confirms.
            if (ke.isAltDown()) {
                return;
            }
            if (ke.isControlDown()) {
                return;
            }
            if (ke.isShiftDown()) {
                return;
            }

            if (ke.getCode() == KeyCode.ESCAPE) {
                if (m_listener != null) {
                    m_listener.reactOnCancel();
                }
            } else if (ke.getCode() == KeyCode.ENTER) {
                if (m_listener != null) {
                    // Moving focus to OK makes a focused preview field lose focus, which commits
                    // its typed text into m_color. The deferred call reads m_color only when it
                    // runs, so Enter confirms the text just typed.
                    m_buttonOK.requestFocus();
                    CCFxUtil.invokeMuchLater(new Runnable() {
                        public void run() {
                            m_listener.reactOnOK(m_color);
                        }
                    });
                }
            }
        }

    }

    private void reactOnFieldFocusLost() {
        // Parses the preview text when the field loses focus. Text equal to m_color changes
        // nothing, and blank text clears the color. Text that does not decode, or that throws
        // while decoding (a null text fails on trim), falls back to the current m_color. The
        // result is re-encoded, so m_color takes the encoder's form, and updateColor then rewrites
        // the preview with it.
        String fieldText = m_preview.getValue();
        if (ValueManager.checkIfStringsAreEqual(m_color, fieldText)) {
            return;
        }
        Color c = null;
        try {
            if (fieldText.trim().length() == 0) {
                c = null;
            } else {
                c = FXValueManager.decodeColor(fieldText);
                if (c == null) {
                    c = FXValueManager.decodeColor(m_color);
                }
            }
        } catch (Throwable t) {
            c = FXValueManager.decodeColor(m_color);
        }
        m_color = FXValueManager.encodeColor(c);
        updateColor();
    }

    private Color decodeCurrentColor() {
        // No color matches the sliders at 0, i.e. fully transparent black.
        Color c = FXValueManager.decodeColor(m_color);
        return c != null ? c : Color.TRANSPARENT;
    }

    private void passRed(double red) {
        if (m_justUpdating) {
            return;
        }
        Color c = decodeCurrentColor();
        // Replaces only the red channel and keeps green, blue and opacity; slider 128 gives 128 /
        // 255, about 0.502. The 0 to 255 slider range keeps the value within the 0 to 1 that Color
        // accepts.
        Color newC = new Color(red / 255, c.getGreen(), c.getBlue(), c.getOpacity());
        setColor(FXValueManager.encodeColor(newC));
    }

    private void passGreen(double green) {
        if (m_justUpdating) {
            return;
        }
        Color c = decodeCurrentColor();
        // Same as passRed, for the green channel only.
        Color newC = new Color(c.getRed(), green / 255, c.getBlue(), c.getOpacity());
        setColor(FXValueManager.encodeColor(newC));
    }

    private void passBlue(double blue) {
        if (m_justUpdating) {
            return;
        }
        Color c = decodeCurrentColor();
        // Same as passRed, for the blue channel only.
        Color newC = new Color(c.getRed(), c.getGreen(), blue / 255, c.getOpacity());
        setColor(FXValueManager.encodeColor(newC));
    }

    private void passTransparency(double transparency) {
        if (m_justUpdating) {
            return;
        }
        Color c = decodeCurrentColor();
        // The slider percent becomes opacity: 50 gives 0.5, and 100 gives fully opaque.
        Color newC = new Color(c.getRed(), c.getGreen(), c.getBlue(), transparency / 100);
        setColor(FXValueManager.encodeColor(newC));
    }

    /**
     * Pushes m_color into every control. Channels are scaled back by 255 and opacity by 100, so
     * red 1.0, green 0.5, blue 0 and opacity 1 set the sliders to 255, 127.5, 0 and 100. A color
     * that does not decode, such as null, sets all four sliders to 0. The preview shows the color
     * text and uses the color as its background, with a contrasting text color.
     */
    private void updateColor() {
        m_justUpdating = true;
        Color c = FXValueManager.decodeColor(m_color);
        if (c != null) {
            m_sliderRed.setValue(c.getRed() * 255);
            m_sliderGreen.setValue(c.getGreen() * 255);
            m_sliderBlue.setValue(c.getBlue() * 255);
            m_sliderTransparency.setValue(c.getOpacity() * 100);
        } else {
            m_sliderRed.setValue(0);
            m_sliderGreen.setValue(0);
            m_sliderBlue.setValue(0);
            m_sliderTransparency.setValue(0);
        }
        m_preview.setText(m_color);
        m_preview.getStyleMgmt().setStyleBackgroundColor(m_color);
        m_preview.getStyleMgmt().setStyleForegroundColor(FXValueManager.findTextColorForBackgroundColor(m_color));
        // Cleared only after all controls are set, so every slider callback during the refresh is
        // ignored.
        m_justUpdating = false;
    }

    /**
     * Transparency slider from 0 to 100 in steps of 1. Its listener is also called while the thumb
     * is dragged, so the preview follows live.
     */
    private CC_Slider createSlider() {
        CC_Slider s = new CC_Slider(getImageLoader());
        s.setPreferredSizeWidth(120);
        s.setMin(0);
        s.setMax(100);
        s.setMajorTickSpacing(50);
        s.setMinorTickSpacing(1);
        s.setSnapToTicks(true);
        s.setCallListenerDuringMouseMove(true);
        s.getNode().setBlockIncrement(1);
        return s;
    }

    /**
     * Channel slider from 0 to 255 in steps of 1, which also calls its listener while being
     * dragged.
     */
    private CC_Slider createColorSlider() {
        CC_Slider s = new CC_Slider(getImageLoader());
        s.setPreferredSizeWidth(120);
        s.setMin(0);
        s.setMax(255);
        s.setMajorTickSpacing(100);
        s.setMinorTickSpacing(1);
        s.setSnapToTicks(true);
        s.setCallListenerDuringMouseMove(true);
        s.getNode().setBlockIncrement(1);
        return s;
    }
}
