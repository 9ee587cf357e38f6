package org.daltenia.fxclient.cccontrols.impl;

/**
 * Text editing control bound to a format (date, time, number, ...).
 */
public interface ICC_EditFormattedText extends ICC_EditText {

    /** the arguments are passed as they come from the page; all but the format may be null */
    public void setFormat(String format, String formatmask, String timezone, String language, String country);

    /**
     * The toggle variant passes each of these options unchanged to its inner formatted field.
     */
    public void setWithformatadvice(boolean withformatadvice);

    public void setDateformatrule(String dateformatrule);

    public void setExacttime(boolean exacttime);

    public void setExacttimehhmmssmmm(String exacttimehhmmssmmm);

    public void setAvoidshortcutyy(boolean avoidshortcutyy);
}
