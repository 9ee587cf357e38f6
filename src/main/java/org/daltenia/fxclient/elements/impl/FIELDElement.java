/*
 * Single-line text element that keeps server-set attributes (text, locale, regex, mask, case,
 * length, remove icon) in fields with change flags. In applyComponentData it pushes only the
 * flagged attributes to the control. User input comes back through MyFieldListener. While the user
 * types, the element registers with the page to be notified before server calls; on a change it
 * deregisters, and processChangeByUser compares the control's content with m_text and registers
 * dirty information. On focus loss, processServerSideValidation may send a "validate" action.
 * createComponent must run before applyComponentData because it creates m_field, and subclasses
 * override createFieldComponent to supply other controls.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Field;
import org.daltenia.fxclient.cccontrols.impl.CC_TextInputControl;
import org.daltenia.fxclient.cccontrols.impl.CC_TextToggleField;
import org.daltenia.fxclient.cccontrols.impl.ICC_EditText;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * A component that allows to enter/display information in a single line.
 */
public class FIELDElement
        extends PageElementColumn
{
    /**
     * Created by createFieldComponent and set to null by destroyElement; getComponent exposes it
     * cast to CC_Control.
     */
    ICC_EditText m_field;

    private CC_Control m_fieldComponent()
    {
        return (CC_Control) m_field;
    }

    String m_text;

    boolean m_changeText = false;

    public void setText(String value)
    {
        // An equal value leaves the change flag untouched, so unchanged text is not pushed to the
        // control again.
        if (ValueManager.checkIfStringsAreEqual(value, m_text))
            return;
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    /**
     * When true, m_lastValidatedText is tracked, and focus loss sends "validate" only if the
     * content differs from it.
     */
    boolean m_withvalidationevent = false;

    String m_language;

    boolean m_changeLanguage;

    public void setLanguage(String value)
    {
        m_language = value;
        m_changeLanguage = true;
    }

    public String getLanguage()
    {
        return m_language;
    }

    String m_country;

    boolean m_changeCountry;

    public void setCountry(String value)
    {
        m_country = value;
        m_changeCountry = true;
    }

    public String getCountry()
    {
        return m_country;
    }

    public void setWithvalidationevent(String value)
    {
        m_withvalidationevent = ValueManager.decodeBoolean(value, false);
    }

    public String getWithvalidationevent()
    {
        return m_withvalidationevent + "";
    }

    String m_regex;

    boolean m_changeRegex = false;

    /**
     * Decoded with 0 as the fallback; mode, regex and hint share m_changeRegex and are applied
     * together.
     */
    int m_regexmode = 0;

    public void setRegex(String value)
    {
        m_regex = value;
        m_changeRegex = true;
    }

    public String getRegex()
    {
        return m_regex;
    }

    public void setRegexmode(String value)
    {
        m_regexmode = ValueManager.decodeInt(value, 0);
        m_changeRegex = true;
    }

    public String getRegexmode()
    {
        return m_regexmode + "";
    }

    String m_regexhint;

    boolean m_changeRegexhint;

    public void setRegexhint(String value)
    {
        m_regexhint = value;
        // Uses the regex flag, not m_changeRegexhint, so the hint is reapplied together with mode
        // and regex.
        m_changeRegex = true;
    }

    public String getRegexhint()
    {
        return m_regexhint;
    }

    String m_inputmask;

    boolean m_changeInputmask;

    public void setInputmask(String value)
    {
        m_inputmask = value;
        m_changeInputmask = true;
    }

    public String getInputmask()
    {
        return m_inputmask;
    }

    boolean m_uppercase = false;

    boolean m_changeUppercase = false;

    public void setUppercase(String value)
    {
        m_uppercase = ValueManager.decodeBoolean(value, false);
        m_changeUppercase = true;
    }

    public String getUppercase()
    {
        return m_uppercase + "";
    }

    boolean m_lowercase = false;

    boolean m_changeLowercase = false;

    public void setLowercase(String value)
    {
        m_lowercase = ValueManager.decodeBoolean(value, false);
        m_changeLowercase = true;
    }

    public String getLowercase()
    {
        return m_lowercase + "";
    }

    int m_maxlength = 0;

    boolean m_changeMaxlength = false;

    public void setMaxlength(String value)
    {
        // A value that cannot be decoded becomes 0.
        m_maxlength = ValueManager.decodeInt(value, 0);
        m_changeMaxlength = true;
    }

    public String getMaxlength()
    {
        return m_maxlength + "";
    }

    boolean m_withremoveicon = false;

    boolean m_changeWithremoveicon = false;

    public void setWithremoveicon(String value)
    {
        m_withremoveicon = ValueManager.decodeBoolean(value, false);
        m_changeWithremoveicon = true;
    }

    public String getWithremoveicon()
    {
        return "" + m_withremoveicon;
    }

    class MyFieldListener
            implements
                CC_TextInputControl.IListener
    {
        /**
         * Registering makes the page call notifyCallServer before its next server call, so typed
         * but uncommitted text is still sent.
         */
        public void reactOnValueChanging()
        {
            getPage().addNotifiedByCallServerElements(m_this);
            // marker value that never equals real content, so the next focus loss validates
            m_lastValidatedText = "inittiniinittini";
        }

        /**
         * The argument is passed on as processChangeByUser's flag; when true, dirty information is
         * registered even if the content is unchanged.
         */
        public void reactOnValueChanged(boolean triggeredByTimer)
        {
            getPage().removeNotifiedByCallServerElements(m_this);
            processChangeByUser(triggeredByTimer);
        }

        /**
         * Handled exactly like a change: deregister, then let processChangeByUser decide whether
         * anything is registered.
         */
        public void reactOnValueUnchanged(boolean triggeredByTimer)
        {
            getPage().removeNotifiedByCallServerElements(m_this);
            processChangeByUser(triggeredByTimer);
        }

        /**
         * Focus loss is the only point where server-side validation is requested.
         */
        public void reactOnFocusLostToComponentInSameWindow()
        {
            processServerSideValidation();
        }
    }

    @Override
    public void createComponent(Map<String, String> renderAttributes)
    {
        // The listener can only be attached after createFieldComponent has assigned m_field.
        createFieldComponent(renderAttributes);
        m_field.setListener(new MyFieldListener());
    }

    protected void createFieldComponent(Map<String, String> renderAttributes)
    {
        String creationHint = renderAttributes.get("creationhint");
        if (creationHint != null && "toggle".equals(creationHint))
            m_field = new CC_TextToggleField<>(getPage());
        else
            m_field = new CC_Field(getPage());
    }

    @Override
    public CC_Control getComponent()
    {
        return m_fieldComponent();
    }

    @Override
    public void applyComponentData()
    {
        // Inherited attributes are applied first, then each flagged field attribute, with its flag
        // cleared before the setter.
        super.applyComponentData();
        if (m_changeLanguage)
        {
            m_changeLanguage = false;
            m_field.setLanguage(m_language);
        }
        if (m_changeCountry)
        {
            m_changeCountry = false;
            m_field.setCountry(m_country);
        }
        if (m_changeMaxlength)
        {
            m_changeMaxlength = false;
            m_field.setMaxlength(m_maxlength);
        }
        if (m_changeUppercase)
        {
            m_changeUppercase = false;
            m_field.setUppercase(m_uppercase);
        }
        if (m_changeLowercase)
        {
            m_changeLowercase = false;
            m_field.setLowercase(m_lowercase);
        }
        if (m_changeInputmask)
        {
            m_changeInputmask = false;
            m_field.setInputmask(m_inputmask);
        }
        if (m_changeText)
        {
            m_changeText = false;
            // The stored text is shown in converted case; with m_uppercase, "abc" is displayed as
            // "ABC".
            String text = convertContentForReceive(m_text);
            m_field.setValue(text);
            if (m_withvalidationevent)
            {
                // Server-set text counts as already validated, so a focus loss without edits sends
                // no "validate".
                m_lastValidatedText = m_text;
            }
        }
        if (m_changeRegex)
        {
            m_changeRegex = false;
            // The mode is set before the regex and hint it applies to.
            m_field.setRegexmode(m_regexmode);
            m_field.setRegex(m_regex);
            m_field.setRegexhint(m_regexhint);
        }
        if (m_changeWithremoveicon)
        {
            // The style sequence is passed along with the flag.
            m_field.setWithRemoveIcon(m_withremoveicon, getFxstyleseq());
        }
    }

    @Override
    public boolean notifyCallServer()
    {
        // Unless the page's current request skips validations, pending field content is registered
        // before the server call; the result is true in each case.
        super.notifyCallServer();
        if (!getPage().getCurrentRequestAvoidValidations())
            processChangeByUser(false);
        return true;
    }

    @Override
    public void destroyElement()
    {
        // The listener is detached before the control is dropped, so the control no longer calls
        // back into this element.
        super.destroyElement();
        m_field.setListener(null);
        m_field = null;
        m_text = null;
    }

    /**
     * Null content and null m_text are both treated as "". Unless the flag is set, the method
     * returns when the control shows the converted stored text. For example, with uppercase,
     * m_text "abc" and control "ABC" nothing happens. Otherwise m_text takes the content even on a
     * disabled element, but dirty information is registered only when enabled.
     */
    protected void processChangeByUser(boolean triggeredByValueChanging)
    {
        String nowContent = m_field.getValue();
        if (nowContent == null)
            nowContent = "";
        if (m_text == null)
            m_text = "";
        if (triggeredByValueChanging == false && nowContent.equals(convertContentForReceive(m_text)))
        {
            return;
        }
        m_text = nowContent;
        nowContent = convertContentForSend(nowContent);
        if (getEnabledBoolean())
            registerDirtyInformation(getId(), nowContent, triggeredByValueChanging, true, null, false);
    }

    /**
     * Holds the last content that was validated or set by the server; the marker from
     * reactOnValueChanging makes any real content differ.
     */
    String m_lastValidatedText;

    /**
     * Skipped on a disabled element. The validated text is updated before the call, so repeated
     * focus losses without edits send "validate" to the id plus ".action2" only once.
     */
    protected void processServerSideValidation()
    {
        if (!getEnabledBoolean())
            return;

        boolean doValidation = false;

        String nowContent = m_field.getValue();
        if (nowContent == null)
            nowContent = "";
        if (m_lastValidatedText == null)
            m_lastValidatedText = "";
        if (m_withvalidationevent && !ValueManager.checkIfStringsAreEqual(nowContent, m_lastValidatedText))
            doValidation = true;

        if (doValidation)
        {
            if (m_withvalidationevent)
                m_lastValidatedText = nowContent;
            getPage().callServerWhenPossible(this, getId() + ".action2", "validate", null);
        }
    }

    /**
     * Identity by default; processChangeByUser applies it to the content before registering it.
     */
    protected String convertContentForSend(String input)
    {
        return input;
    }

    /**
     * Null passes through. Uppercase is applied before lowercase, so with both set "Ab" becomes
     * "AB" and then "ab".
     */
    protected String convertContentForReceive(String input)
    {
        if (input == null)
            return input;
        if (m_uppercase)
            input = ValueManager.toUpperCaseText(input);
        if (m_lowercase)
            input = ValueManager.toLowerCaseText(input);
        return input;
    }
}
