/*
 * Adds the combo settings to the label toggle: a CC_ComboField is built as the inner field, and
 * the listener, combo image, editable state and the image check go straight to that field.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Combo field that shows its text as a label until it is activated ("creationhint" toggle).
 */
public class CC_TextToggleComboField extends CC_TextToggleField<CC_ComboField> implements ICC_EditComboText {

    public CC_TextToggleComboField(IImageLoader imageLoader) {
        super(new CC_ComboField(imageLoader), imageLoader);
    }

    @Override
    public void setListener(CC_ComboField.IListener listener) {
        m_field.setListener(listener);
    }

    @Override
    public void setComboImage(String comboImage) {
        m_field.setComboImage(comboImage);
    }

    @Override
    public void setKeepfocus(boolean keepfocus) {
        // Keepfocus is set on the toggle pane itself as well as on the inner combo field.
        super.setKeepfocus(keepfocus);
        m_field.setKeepfocus(keepfocus);
    }

    @Override
    public void setCCEditable(boolean editable) {
        m_field.setCCEditable(editable);
    }

    public boolean checkIfComboImageIsSet() {
        return m_field.checkIfComboImageIsSet();
    }
}
