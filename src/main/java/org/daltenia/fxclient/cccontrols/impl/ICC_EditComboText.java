package org.daltenia.fxclient.cccontrols.impl;

/**
 * Text editing control with a combo icon that asks for a value help.
 */
public interface ICC_EditComboText extends ICC_EditText {

    /**
     * An overload next to setListener of ICC_EditText, taking the combo field's listener type.
     */
    public void setListener(CC_ComboField.IListener listener);

    public void setComboImage(String comboImage);

    public void setKeepfocus(boolean keepfocus);

    public void setCCEditable(boolean editable);
}
