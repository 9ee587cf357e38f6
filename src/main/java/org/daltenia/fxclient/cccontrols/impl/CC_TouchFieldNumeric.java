/*
 * Touch input field that shows the "numeric" key layout when a decimal point is allowed and
 * "numericint" otherwise, and filters touched keys so that the comma-separated number typed so far
 * stays well formed. The second constructor is the same with multiline set to false.
 */
package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.controls.IImageLoader;

public class CC_TouchFieldNumeric extends CC_TouchFieldGeneric {

    public CC_TouchFieldNumeric(IImageLoader loader, String comment, boolean showTextField, String layoutUrl, boolean robotMode,
            boolean multiline, String restricttokeys, boolean withdecimalpoint) {
        super(loader, comment, showTextField, layoutUrl, robotMode, multiline, restricttokeys);

        init(withdecimalpoint);
    }

    public CC_TouchFieldNumeric(IImageLoader loader, String comment, boolean showTextField, String layoutUrl, boolean robotMode,
            String restricttokeys, boolean withdecimalpoint) {
        super(loader, comment, showTextField, layoutUrl, robotMode, false, restricttokeys);

        init(withdecimalpoint);

    }

    private void init(boolean withdecimalpoint) {
        if (withdecimalpoint)
            displayLayout("numeric");
        else
            displayLayout("numericint");
    }

    @Override
    protected boolean applySpecialRule(String p_touchedStr) {
        String s = m_textField().getValue();
        // if a "," is contained, a further "," cannot be added
        if (p_touchedStr.equals(",")) {
            if (s.indexOf(",") >= 0)
                return false;
        }
        // a single "0" does not get a further "0"
        if (p_touchedStr.equals("0")) {
            if (s.equals("0"))
                return false;
        }
        // a "," typed into an empty field gets a leading "0"
        if (p_touchedStr.equals(",")) {
            if (s.length() == 0) {
                s = s + "0" + p_touchedStr;
                m_textField().setValue(s);
                return false;
            }
        }
        return true;
    }

}
