package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_TouchFieldGeneric;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * The <TOUCHFIELD> element presents a touch field. A touch field is an on-screen keyboard, whereby
 * the keys of the keyboard are touch items. The look of the on-screen keyboard can be configured
 * with the touch layout files.
 * <p>
 * Pressing OK registers the value as dirty information of the element; any other key press
 * registers the value at the page.
 * 
 */
public class TOUCHFIELDElement extends PageElementColumn
{
    /**
     * Shared with subclasses, which may override the value conversion methods below.
     */
    protected CC_TouchFieldGeneric m_touchField;

    public class MyListener implements CC_TouchFieldGeneric.IListener
    {

        @Override
        public void reactOnOKPressed()
        {
            // OK registers through the element, a plain key press registers at the page with a
            // null third argument.
            processChangeByUser(true);
        }

        @Override
        public void reactOnKeyPressed()
        {
            processChangeByUser(false);
        }
    }

    protected String  m_touchlayout       = "qwert";
    boolean           m_changeTouchlayout = false;

    protected String  m_value;
    boolean           m_changeValue       = false;

    protected boolean m_passwordmode      = false;

    /**
     * Forces the layout to be displayed on the first applyComponentData even if no touchlayout
     * attribute was set.
     */
    boolean           m_firstrun          = true;

    public void setValue(String value)
    {
        m_value = value;
        m_changeValue = true;
    }

    public String getValue()
    {
        return m_value;
    }

    /**
     * Touch layout to be displayed
     * 
     * @param value
     */
    @Override
    public void setTouchlayout(String value)
    {
        m_touchlayout = value;
        m_changeTouchlayout = true;
    }

    @Override
    public String getTouchlayout()
    {
        return m_touchlayout;
    }

    public void setPasswordmode(String value)
    {
        m_passwordmode = ValueManager.decodeBoolean(value, false);
    }

    public String getPasswordmode()
    {
        return "" + m_passwordmode;
    }

    @Override
    public void createComponent()
    {
        m_touchField = new CC_TouchFieldGeneric(getPage(), getId(), true, getPage().getTouchLayoutURL(), false, false, null);
        // placed by its row like any column, not as a top layout at the row's origin
        m_touchField.setTopLayout(false);
        m_touchField.setListener(new MyListener());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        // Null check allows destroyElement to run when createComponent never did.
        if (m_touchField != null) m_touchField.destroy();
        m_touchField = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_touchField;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        if (m_firstrun || m_changeTouchlayout)
        {
            m_firstrun = false;
            m_changeTouchlayout = false;
            m_touchField.displayLayout(m_touchlayout);
        }
        if (m_changeValue)
        {
            m_changeValue = false;
            String displayString = m_value;
            // Null values bypass the conversion so subclasses never receive null in
            // convertValueStringToDisplayString.
            if (m_value != null)
            {
                displayString = convertValueStringToDisplayString(displayString);
            }
            m_touchField.setValue(displayString);
        }
        // Password mode has no change flag and is pushed on every applyComponentData.
        m_touchField.setPasswordMode(m_passwordmode);
    }

    protected void processChangeByUser(boolean okPressed)
    {
        // The display text is converted back to the value form before storing, the inverse of the
        // conversion in applyComponentData.
        String valueString = convertDisplayStringToValueString(m_touchField.getValue());
        m_value = valueString;
        if (okPressed) registerDirtyInformation(getId(), m_value);
        else getPage().registerDirtyInformation(getId(), m_value, null);
    }

    /**
     * Identity by default; subclasses override this and the reverse method as a matching pair.
     */
    protected String convertDisplayStringToValueString(String displayString)
    {
        return displayString;
    }

    protected String convertValueStringToDisplayString(String valueString)
    {
        return valueString;
    }

}
