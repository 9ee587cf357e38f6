package org.daltenia.fxclient.cccontrols.impl;

import java.math.BigDecimal;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Stack;

import javafx.scene.input.KeyCode;

import org.daltenia.client.resources.FormatRules;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Field bound to a format (date, datetime, time, numbers, color). The value is kept in its
 * canonical form (milliseconds since the epoch for dates, a plain decimal string for numbers) and
 * shown as text through the formatter of ValueManager. Typed text is processed when the field
 * loses focus, on Enter and on the flush timer.
 */
public class CC_FormattedField extends CC_Field implements ICC_EditFormattedText, FieldValueManager.ISwingFXFormattedField,
        FormatRules.IConvertValueToString {

    /**
     * "date", "datetime" and "time" are treated as date formats. Any other format that has a
     * formatter is treated as a number.
     */
    String m_format;

    String m_formatmask;

    String m_timezone;

    /**
     * Limits of the date popup of subclasses; no limit by default.
     */
    long m_fromdate = Long.MIN_VALUE;

    long m_todate = Long.MAX_VALUE;

    boolean m_exacttime = false;

    String m_exacttimehhmmssmmm;

    String m_dateformatrule;

    boolean m_avoidshortcutyy = false;

    boolean m_withformatadvice = false;

    /**
     * The canonical value; null when the field is empty.
     */
    String m_value;

    /**
     * The text that shows m_value. Text that differs from it is user input not yet processed.
     */
    String m_valueText = "";

    public CC_FormattedField(IImageLoader imageLoader) {
        super(imageLoader);
    }

    // ----------------------------------------------------------------------------------------
    // format settings
    // ----------------------------------------------------------------------------------------

    /**
     * Takes the same arguments as ValueManager.findFormatter. The current value is shown again in
     * the new format.
     */
    @Override
    public void setFormat(String format, String formatmask, String timezone, String language, String country) {
        m_format = format;
        m_formatmask = formatmask;
        m_timezone = timezone;
        m_language = language;
        m_country = country;
        // Shows the current value again with the new formatter. Typed text that has not been
        // processed yet is replaced.
        setValue(m_value);
        // The advice depends on the format, mask, country and language, so it is rebuilt here.
        updateFormatAdvice();
    }

    @Override
    public void setWithformatadvice(boolean withformatadvice) {
        m_withformatadvice = withformatadvice;
        updateFormatAdvice();
    }

    @Override
    public void setDateformatrule(String dateformatrule) {
        m_dateformatrule = dateformatrule;
    }

    @Override
    public void setExacttime(boolean exacttime) {
        m_exacttime = exacttime;
    }

    @Override
    public void setExacttimehhmmssmmm(String exacttimehhmmssmmm) {
        m_exacttimehhmmssmmm = exacttimehhmmssmmm;
    }

    @Override
    public void setAvoidshortcutyy(boolean avoidshortcutyy) {
        m_avoidshortcutyy = avoidshortcutyy;
    }

    @Override
    protected String getFormat() {
        return m_format;
    }

    /**
     * The advice is written into the empty field by the background paint.
     */
    private void updateFormatAdvice() {
        // Added only when the flag and a format are both set. Otherwise it is removed, without
        // creating a background paint just for that.
        if (m_withformatadvice && m_format != null) {
            getBgpaint().addPreBgpaintCommand("formatadvice",
                    FormatRules.getFormatAdviceBgpaint(m_format, m_formatmask, m_country, m_language, this));
        } else if (getBgpaintWithoutCreation() != null) {
            getBgpaintWithoutCreation().removePreBgpaintCommand("formatadvice");
        }
    }

    // ----------------------------------------------------------------------------------------
    // value and text
    // ----------------------------------------------------------------------------------------

    /**
     * Takes the canonical value; an empty string counts as no value.
     */
    @Override
    public void setValue(String value, boolean fromInside) {
        if (value != null && value.length() == 0) {
            value = null;
        }
        m_value = value;
        // A value the format cannot read is shown as it is. For example, "abc" under a number
        // format shows "abc".
        String text = value == null ? "" : convertValueToString(m_format, getTextFormat(), value);
        // Set before the text is written, so the written text already counts as processed.
        m_valueText = text;
        if (getBgpaintWithoutCreation() != null) {
            // A new value clears any earlier error mark.
            getBgpaintWithoutCreation().removePostBgpaintCommand("format");
        }
        super.setValue(text, fromInside);
    }

    @Override
    public String getValue() {
        return m_value;
    }

    /**
     * Writes the text only, the value is not touched.
     */
    @Override
    protected void setTextExecute(String text) {
        // Goes to super directly so that this class's setValue does not treat the text as a
        // canonical value.
        super.setValue(text, false);
    }

    @Override
    public String getText() {
        // Reads the node, so the result may be typed input that m_valueText does not show yet.
        return getNode().getText();
    }

    @Override
    public Format getTextFormat() {
        return ValueManager.findFormatter(m_format, m_formatmask, m_timezone, m_language, m_country);
    }

    /**
     * The value as Date for date formats, as BigDecimal for numbers, otherwise as String.
     */
    @Override
    public Object getValueObject() throws Exception {
        if (m_value == null) {
            return null;
        }
        if (checkIfDateFormat(m_format)) {
            // Throws NumberFormatException if the stored value is not whole milliseconds.
            return new Date(Long.parseLong(m_value.trim()));
        }
        // With a formatter and no date format, the value must be numeric, or NumberFormatException
        // is thrown.
        if (getTextFormat() != null) {
            return new BigDecimal(m_value.trim());
        }
        return m_value;
    }

    @Override
    public void setValueObject(Object value) {
        if (value == null) {
            m_value = null;
        } else if (value instanceof Date) {
            // Milliseconds since the epoch; for example, new Date(1500) is stored as "1500".
            m_value = ((Date) value).getTime() + "";
        } else if (value instanceof BigDecimal) {
            m_value = FieldValueManager.rightScale((BigDecimal) value, m_formatmask).toPlainString();
        } else if (value instanceof Double || value instanceof Float) {
            // Goes through toString so the short decimal form is kept: 0.1 becomes "0.1", not the
            // long binary expansion, and 1.0E10 becomes "10000000000". NaN and Infinity throw
            // NumberFormatException, which is not caught.
            m_value = new BigDecimal(value.toString()).toPlainString();
        } else {
            // Other types are stored as their toString; for example, Long 42 becomes "42".
            m_value = value.toString();
        }
    }

    /**
     * Converts a canonical value into the text shown for it. Values that do not fit the format are
     * returned unchanged.
     */
    public static String convertValueToString(String format, Format formatter, String value) {
        // Null and empty values come back unchanged.
        if (formatter == null || value == null || value.length() == 0) {
            return value;
        }
        try {
            if (checkIfDateFormat(format)) {
                return formatter.format(new Date(Long.parseLong(value.trim())));
            }
            return formatter.format(new BigDecimal(value.trim()));
        } catch (Throwable t) {
            return value;
        }
    }

    @Override
    public String convertValueToString(String value) {
        return convertValueToString(m_format, getTextFormat(), value);
    }

    private static boolean checkIfDateFormat(String format) {
        return "date".equals(format) || "datetime".equals(format) || "time".equals(format);
    }

    // ----------------------------------------------------------------------------------------
    // processing of the input
    // ----------------------------------------------------------------------------------------

    /**
     * Turns the typed text into the value: shortcuts are expanded, the text is checked and parsed,
     * and then shown in the format. Input that is not accepted keeps the previous value and is
     * marked as error; the result is false then.
     */
    protected boolean processCurrentInput() {
        if (getBgpaintWithoutCreation() != null) {
            getBgpaintWithoutCreation().removePostBgpaintCommand("format");
        }
        // Unchanged text is not processed again. Its error mark was already cleared above.
        if (ValueManager.checkIfStringsAreEqual(getText(), m_valueText)) {
            return true;
        }
        // the regex checks the text as typed, before the format rewrites it
        if (!processRegex(getText(), false)) {
            // A refused regex leaves m_value and the text untouched.
            return false;
        }
        // Restored if any step below throws.
        String valueBefore = m_value;
        try {
            String text = getText();
            // Blank text clears the value. processCurrentInputSpecialRules still runs, so a
            // subclass can refuse an empty field.
            if (text == null || text.trim().length() == 0) {
                m_value = null;
            } else {
                // false means the text was completed and has to be processed once more
                if (!processSpecialFormattingRulesForDates()) {
                    // At most two passes; the result of the second is not checked.
                    processSpecialFormattingRulesForDates();
                }
                // Order matters here: the number and color steps act before the text is parsed,
                // and the date value rules act after m_value has been set from it.
                FieldValueManager.processSpecialChecksForNumbers(this, m_format, m_formatmask, m_language, m_country);
                FieldValueManager.processSpecialValueRulesForNumbers(this, m_format, m_formatmask, m_language, m_country);
                FieldValueManager.processSpecialChecksForColor(this, m_format, m_value);
                // getText is read again because the rules above may have rewritten the field's
                // text.
                setValueObject(parseText(getText()));
                FieldValueManager.processSpecialValueRulesForDates(this, m_format, m_formatmask, m_timezone, m_exacttimehhmmssmmm);
            }
            processCurrentInputSpecialRules();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Input not accepted by format " + m_format + ": " + t.toString());
            m_value = valueBefore;
            getBgpaint().addPostBgpaintCommand("format", "error()");
            return false;
        }
        // Shows the value again in the format and updates m_valueText, so the next call with the
        // same text returns early.
        setValue(m_value);
        return true;
    }

    /**
     * Hook for subclasses: checks the new value (getValueObject) and throws if it is not allowed.
     */
    protected void processCurrentInputSpecialRules() {
    }

    private boolean processSpecialFormattingRulesForDates() {
        return FieldValueManager.processSpecialFormattingRulesForDates(this, m_format, m_formatmask, m_timezone, m_exacttime,
                m_exacttimehhmmssmmm, m_dateformatrule, m_country, m_language, m_avoidshortcutyy);
    }

    private Object parseText(String text) throws Exception {
        Format format = getTextFormat();
        if (format == null) {
            return text;
        }
        // The whole trimmed text must be used. For example, "12abc" parses 12 and stops at index
        // 2, which is less than 5, so ParseException is thrown.
        text = text.trim();
        ParsePosition position = new ParsePosition(0);
        // This form of parseObject returns null instead of throwing when nothing can be parsed.
        Object result = format.parseObject(text, position);
        if (result == null || position.getIndex() < text.length()) {
            throw new ParseException(text, position.getIndex());
        }
        return result;
    }

    /**
     * The text that shows the value is not checked again outside editing: the regex checked the
     * input as typed.
     */
    @Override
    protected boolean processRegex(String text, boolean duringEdit) {
        // Outside editing, text equal to the shown value passes, so a value set from outside is
        // not refused by the regex.
        if (!duringEdit && ValueManager.checkIfStringsAreEqual(text, m_valueText)) {
            return true;
        }
        return super.processRegex(text, duringEdit);
    }

    /**
     * A refused input shows the last accepted value again.
     */
    @Override
    protected void resetWrongInput(String text) {
        // The refused text is dropped; the last accepted value is shown again.
        setValue(m_value);
    }

    @Override
    protected void processChangeByUser(boolean byTimer) {
        // The input becomes the value before super runs, so super reads the processed value. The
        // result is not used, so refused input still reaches super.
        processCurrentInput();
        super.processChangeByUser(byTimer);
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        // Enter takes over the input before hot keys up the control chain may call the server
        if (ccEvent.getId() == EVENT_keyPressed && ccEvent.getKeyEvent().getCode() == KeyCode.ENTER && getCCEnabled()) {
            processCurrentInput();
        }
        super.reactOnEvent(ccEvent, controlStack);
    }
}
