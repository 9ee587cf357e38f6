package org.daltenia.fxclient.cccontrols.impl;

/**
 * Text editing control as the FIELD elements see it (CC_Field, CC_TextArea, the formatted and combo
 * fields and their toggle variants). Every implementation is a CC_Control.
 */
public interface ICC_EditText {

    /**
     * Listener of the text input; the calendar and combo interfaces add setListener overloads with
     * their own listener types, so an implementation may have both.
     */
    public void setListener(CC_TextInputControl.IListener listener);

    public void setLanguage(String language);

    public void setCountry(String country);

    /** number of characters; 0 or less means no limit */
    public void setMaxlength(int maxlength);

    public void setUppercase(boolean uppercase);

    public void setLowercase(boolean lowercase);

    /** mask with '_' for each input character, other characters are fixed */
    public void setInputmask(String inputmask);

    /** CC_TextInputControl.REGEXMODE_* */
    public void setRegexmode(int regexmode);

    public void setRegex(String regex);

    public void setRegexhint(String regexhint);

    /** sets the value without treating it as user input */
    public void setValue(String value);

    /**
     * Returns the text value of the control.
     */
    public String getValue();

    /** shows an icon that clears the value; the style sequence is the one of the element */
    public void setWithRemoveIcon(boolean withRemoveIcon, String styleSequence);

    /** milliseconds after the last key stroke after which the value is reported; 0 = never */
    public void setFlushtimer(int flushtimer);

    public int getCaretPosition();

    public void setCaretPosition(int caretPosition);

    /** the current width of the control */
    public double getWidth();
}
