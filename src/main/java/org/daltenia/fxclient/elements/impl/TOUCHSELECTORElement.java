/*
 * Turns a CSV list of valid values into combo-box items and shows them in a touch selector from
 * which the user picks one. setValidvaluesbinding and setValue only store text and raise flags;
 * applyComponentData rebuilds the item list and then pushes the value, so new items are in place
 * before a value is selected. A pick by the user is registered as dirty information only when it
 * differs from the stored value.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboBox;
import org.daltenia.fxclient.cccontrols.impl.CC_TouchSelector;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * The <TOUCHSELECTOR> element presents a touch selector, from which the user picks one of
 * the valid values.
 * 
 */
public class TOUCHSELECTORElement extends PageElementColumn
{
    protected CC_TouchSelector               m_touchSelector;
    
    String               m_value;
    /**
     * Forwards the id reported by the selector to processChangeByUser.
     */
    class MyListener implements CC_TouchSelector.IListener
    {
        @Override
        public void reactOnValueChanged(String id)
        {
            processChangeByUser(id);
        }
    }
    boolean              m_changeValue                     = false;
    
    String               m_validvaluesbinding;
    boolean              m_changeValidvaluesbinding        = false;
    List<CC_ComboBox.ComboBoxValue> m_items                = new ArrayList<CC_ComboBox.ComboBoxValue>();

    protected boolean m_clearAllItemsBeforeSettingValue = false;
    /**
     * There MUST be the handover of the valid values in the form of "v1,<valueid>,<text>,<valuecommment>,<imageURL>,<valueid>,..."
     * 
     * @param value
     */

    public void setValidvaluesbinding(String value)
    {
        m_validvaluesbinding = value;
        m_changeValidvaluesbinding = true;
    }

    public String getValidvaluesbinding()
    {
        return m_validvaluesbinding;
    }

    public void setValue(String value)
    {
        m_value = value;
        m_changeValue = true;
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public void createComponent()
    {
        m_touchSelector = new CC_TouchSelector(getPage());
        m_touchSelector.prepare(new MyListener());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_touchSelector = null;
        m_items = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_touchSelector;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        if (m_changeValidvaluesbinding)
        {
            m_changeValidvaluesbinding = false;
            // A fresh list is built on every binding change, so a null binding or an unknown type
            // prepares an empty selector.
            m_items = new ArrayList<CC_ComboBox.ComboBoxValue>();
            if (m_validvaluesbinding != null)
            {
                String[] cols = ValueManager.decodeCSV(m_validvaluesbinding, "@null@");
                if (cols.length > 1)
                {
                    String type = cols[0];
                    if ("v1".equals(type))
                    {
                        // Entries come in groups of four after the type: id, text, comment, image.
                        // For v1,A,Apple,c1,i1,B,Banana,c2,i2 the loop runs at i = 1 and i = 5 and
                        // builds two items.
                        for (int i = 1; i < cols.length; i += 4)
                        {
                            // A short trailing group reads past the array end; the exception is
                            // logged and that group skipped, while items already built are kept.
                            try
                            {
                                String id = cols[i];
                                String text = cols[i + 1];
                                // An entry without text shows its id instead.
                                if (text == null) text = id;
                                String valueComment = cols[i + 2];
                                String image = cols[i + 3];
                                CC_ComboBox.ComboBoxValue cbxItem = new CC_ComboBox.ComboBoxValue(id, text, valueComment, image);
                                m_items.add(cbxItem);
                            }
                            catch (Throwable t)
                            {
                                CLog.L.log(CLog.LL_ERR, "Problem when parsing valid values: " + m_validvaluesbinding, t);
                            }
                        }
                    }
                }
            }
            // Hands the rebuilt list to the selector; the overload called in createComponent hands
            // over the listener instead.
            m_touchSelector.prepare(m_items);
        }
        if (m_changeValue)
        {
            m_changeValue = false;
            m_touchSelector.setValue(m_value);
        }
    }

    private void processChangeByUser(String value)
    {
        // A selection equal to the current value, as checked by ValueManager, registers nothing,
        // so re-picking the same entry does not mark the element dirty.
        if (ValueManager.checkIfStringsAreEqual(value, m_value)) return;
        m_value = value;
        registerDirtyInformation(getId(), m_value);
    }
}
