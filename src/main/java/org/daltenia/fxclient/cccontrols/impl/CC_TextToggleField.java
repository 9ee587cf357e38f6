/*
 * Lets the toggle pane stand in for a text field by handing each listener, text setting, value and
 * caret call to the inner field m_field. The label that CC_TextToggleBase shows until focus
 * follows the field's text through the text listener the base class puts on it, so no call here
 * updates the label itself.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Field that shows its text as a label until it is activated ("creationhint" toggle). All text
 * settings are passed to the inner field.
 */
public class CC_TextToggleField<E extends CC_Field> extends CC_TextToggleBase<E> implements ICC_EditText {

    /**
     * Builds a plain CC_Field as the inner field; subclasses that need another field type, such as
     * the combo variant, pass their own field through the protected constructor.
     */
    @SuppressWarnings("unchecked")
    public CC_TextToggleField(IImageLoader imageLoader) {
        this((E) new CC_Field(imageLoader), imageLoader);
    }

    /**
     * Takes an already built field of type E, which the base class adds together with a
     * mouse-transparent label on top of it.
     */
    protected CC_TextToggleField(E field, IImageLoader imageLoader) {
        super(field, imageLoader);
    }

    @Override
    public void setListener(CC_TextInputControl.IListener listener) {
        m_field.setListener(listener);
    }

    @Override
    public void setLanguage(String language) {
        m_field.setLanguage(language);
    }

    @Override
    public void setCountry(String country) {
        m_field.setCountry(country);
    }

    @Override
    public void setMaxlength(int maxlength) {
        m_field.setMaxlength(maxlength);
    }

    @Override
    public void setUppercase(boolean uppercase) {
        m_field.setUppercase(uppercase);
    }

    @Override
    public void setLowercase(boolean lowercase) {
        m_field.setLowercase(lowercase);
    }

    @Override
    public void setInputmask(String inputmask) {
        m_field.setInputmask(inputmask);
    }

    @Override
    public void setRegexmode(int regexmode) {
        m_field.setRegexmode(regexmode);
    }

    @Override
    public void setRegex(String regex) {
        m_field.setRegex(regex);
    }

    @Override
    public void setRegexhint(String regexhint) {
        m_field.setRegexhint(regexhint);
    }

    @Override
    public void setValue(String value) {
        m_field.setValue(value);
    }

    @Override
    public String getValue() {
        return m_field.getValue();
    }

    @Override
    public void setWithRemoveIcon(boolean withRemoveIcon, String styleOfRemoveIcon) {
        m_field.setWithRemoveIcon(withRemoveIcon, styleOfRemoveIcon);
    }

    @Override
    public void setFlushtimer(int flushtimer) {
        m_field.setFlushtimer(flushtimer);
    }

    /**
     * The caret belongs to the inner field, which holds the text, while the label is only drawn
     * over it.
     */
    @Override
    public int getCaretPosition() {
        return m_field.getCaretPosition();
    }

    @Override
    public void setCaretPosition(int caretPosition) {
        m_field.setCaretPosition(caretPosition);
    }
}
