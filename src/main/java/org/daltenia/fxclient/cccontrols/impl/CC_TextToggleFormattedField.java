/*
 * Forwards the date, time and number format settings of ICC_EditFormattedText to m_field, a
 * formatted field wrapped in a text toggle. Each setter passes its argument on unchanged and does
 * nothing else.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Formatted field that shows its text as a label until it is activated ("creationhint" toggle).
 */
public class CC_TextToggleFormattedField extends CC_TextToggleField<CC_FormattedField> implements ICC_EditFormattedText {

    public CC_TextToggleFormattedField(IImageLoader imageLoader) {
        // The inner field is built here, before the base class exists, and it gets the same image
        // loader as the toggle.
        super(new CC_FormattedField(imageLoader), imageLoader);
    }

    @Override
    public void setFormat(String format, String formatmask, String timezone, String language, String country) {
        // The arguments are not checked or converted here, so only the wrapped field reads the
        // format and locale values.
        m_field.setFormat(format, formatmask, timezone, language, country);
    }

    @Override
    public void setWithformatadvice(boolean withformatadvice) {
        m_field.setWithformatadvice(withformatadvice);
    }

    @Override
    public void setDateformatrule(String dateformatrule) {
        m_field.setDateformatrule(dateformatrule);
    }

    @Override
    public void setExacttime(boolean exacttime) {
        m_field.setExacttime(exacttime);
    }

    @Override
    public void setExacttimehhmmssmmm(String exacttimehhmmssmmm) {
        m_field.setExacttimehhmmssmmm(exacttimehhmmssmmm);
    }

    @Override
    public void setAvoidshortcutyy(boolean avoidshortcutyy) {
        m_field.setAvoidshortcutyy(avoidshortcutyy);
    }
}
