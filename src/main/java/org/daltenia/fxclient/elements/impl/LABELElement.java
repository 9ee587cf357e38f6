/*
 * Renders a text label with an optional image and a popup image. Each setter stores a string
 * attribute and raises a matching change flag. applyComponentData pushes only the flagged values
 * into the CC_Label and clears each flag, so the label must already exist from createComponent.
 * The format, formatmask and timezone setters raise the text flag rather than their own, because
 * the displayed string is built from the raw text and those settings together.
 */
package org.daltenia.fxclient.elements.impl;

import java.text.Format;

import javafx.scene.image.Image;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_FormattedField;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Page element to render label.
 */
public class LABELElement extends PageElementColumn {

    /**
     * Created by createLabelComponent and dereferenced without a null check in applyComponentData,
     * so createComponent must run first.
     */
    CC_Label m_label;

    String m_text;
    /**
     * Set by setText, setFormat, setFormatmask and setTimezone; read and cleared in
     * applyComponentData, which rebuilds the displayed text.
     */
    boolean m_changeText = false;

    String m_image;
    boolean m_changeImage = false;

    String m_format;
    String m_formatmask;
    String m_timezone;

    boolean m_popuptextonclick = false;
    boolean m_changePopuptextonclick = false;

    String m_popupimage = null;
    boolean m_changePopupimage;

    String m_language;
    boolean m_changeLanguage;
    String m_country;
    boolean m_changeCountry;

    public void setLanguage(String value) {
        m_language = value;
        m_changeLanguage = true;
    }

    public String getLanguage() {
        return m_language;
    }

    public void setCountry(String value) {
        m_country = value;
        m_changeCountry = true;
    }

    public String getCountry() {
        return m_country;
    }

    public void setText(String text) {
        m_text = text;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    public void setImage(String value) {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage() {
        return m_image;
    }

    public void setFormat(String value) {
        m_format = value;
        // Changing the format re-renders the current text with the new formatter on the next
        // applyComponentData.
        m_changeText = true;
    }

    public String getFormat() {
        return m_format;
    }

    public void setFormatmask(String value) {
        m_formatmask = value;
        m_changeText = true;
    }

    public String getFormatmask() {
        return m_formatmask;
    }

    public void setTimezone(String value) {
        m_timezone = value;
        m_changeText = true;
    }

    public String getTimezone() {
        return m_timezone;
    }

    public void setPopuptextonclick(String value) {
        // Anything ValueManager cannot decode as a boolean falls back to false; the getter reports
        // the result as "true" or "false".
        m_popuptextonclick = ValueManager.decodeBoolean(value, false);
        m_changePopuptextonclick = true;
    }

    public String getPopuptextonclick() {
        return "" + m_popuptextonclick;
    }

    public void setPopupimage(String value) {
        m_popupimage = value;
        m_changePopupimage = true;
    }

    public String getPopupimage() {
        return m_popupimage;
    }

    @Override
    public void createComponent() {
        createLabelComponent();
    }

    /**
     * Protected and separate from createComponent, so a subclass can override it to create a
     * different CC_Label before getComponent hands it out.
     */
    protected void createLabelComponent() {
        m_label = new CC_Label(getPage());
    }

    @Override
    public CC_Control getComponent() {
        return m_label;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        // change text?
        if (m_changeText) {
            // The flag is cleared before formatting starts, so a formatting failure is not retried
            // on every later applyComponentData.
            m_changeText = false;
            String text = m_text;
            // Formatting needs both a text and a format; if either is null, the raw m_text
            // (possibly null) is shown as it is.
            if (m_text != null && m_format != null) {
                try {
                    Format f =
                        ValueManager.findFormatter(m_format, m_formatmask, m_timezone, m_language, m_country);
                    // A null formatter leaves the raw text in place.
                    if (f != null) {
                        text = CC_FormattedField.convertValueToString(m_format, f, m_text);
                    }
                } catch (Throwable t) {
                    // Any failure is only logged as a warning, and text still holds m_text, so the
                    // label shows the unformatted value.
                    CLog.L.log(CLog.LL_WAR, "Problem when formatting label text", t);
                }
            }
            m_label.setText(text);
        }

        if (m_changeImage) {
            m_changeImage = false;
            // A null image removes the graphic; otherwise a new image view wraps the image loaded
            // by the page.
            if (m_image == null) {
                m_label.setGraphic(null);
            } else {
                Image image = getPage().loadImageIcon(m_image);
                CCImageViewWrapper imageView = new CCImageViewWrapper();
                imageView.setImage(image);
                m_label.setGraphic(imageView);
            }

        }

        if (m_changePopuptextonclick) {
            m_changePopuptextonclick = false;
            m_label.setPopupTextOnClick(m_popuptextonclick);
        }

        if (m_changePopupimage) {
            m_changePopupimage = false;
            // A null popup image clears the popup image; otherwise the image is loaded through the
            // page.
            if (m_popupimage == null) {
                m_label.setPopupImage(null);
            } else {
                Image image = getPage().loadImageIcon(m_popupimage);
                m_label.setPopupImage(image);
            }
        }
    }

}
