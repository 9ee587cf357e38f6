/*
 * Drives a CC_ComboBox from server attributes and reports user selections back. Setters store
 * decoded values, and most of them raise change flags. applyComponentData applies those flags and
 * rebuilds the item list from a CSV valid-values binding, then from COMBOBOXITEMElement children,
 * then from an optional null item. It always finishes by pushing m_value as the selection.
 * MyListener keeps the element registered for call-server notifications while the user is changing
 * the value. After a completed change, processChangeByUser reads the new selection and registers
 * it as dirty information.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboBox;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Combo box (equivalent to <select>).
 * 
 *
 */
public class COMBOBOXElement extends PageElementColumn {

    /**
     * Created by createComboBoxComponent, which subclasses may override to supply a different
     * control.
     */
    protected CC_ComboBox m_comboBox;

    String m_value;

    /**
     * Registers the element with the page when the user starts a change, and unregisters it when
     * the change ends either way.
     */
    class MyListener implements CC_ComboBox.IListener {

        @Override
        public void reactOnValueChanging() {
            getPage().addNotifiedByCallServerElements(m_this);
        }

        @Override
        public void reactOnValueChanged() {
            // If the page is already gone, for example after the element was removed, the listener
            // does nothing.
            if (getPage() == null) {
                return;
                
            }
            getPage().removeNotifiedByCallServerElements(m_this);

            // Only a completed change is passed to processChangeByUser; an unchanged outcome just
            // unregisters.
            processChangeByUser();
        }

        @Override
        public void reactOnValueUnchanged() {
            if (getPage() == null) {
                return;
                
            }
            getPage().removeNotifiedByCallServerElements(m_this);
        }

    }

    boolean m_changeValue = false;

    String m_validvaluesbinding;
    boolean m_changeValidvaluesbinding = false;

    boolean m_editable;
    boolean m_changeEditable = false;

    String m_valuetextmode;
    boolean m_changeValuetextmode = false;

    /**
     * Decoded with ValueManager.decodeSize; 0 means the width was not given.
     */
    int m_combopopupwidth = 0;
    boolean m_changeCombopopupwidth = false;

    /**
     * Has no change flag; it is read only while m_value is null.
     */
    String m_defaultvalue;

    boolean m_withnullitem;
    boolean m_changeWithnullitem = false;

    boolean m_drawoddevenrows = false;
    boolean m_changeDrawoddevenrows = false;

    String m_itemborder;
    boolean m_changeItemborder = false;

    boolean m_withvaluecomment = false;

    String m_itemfont;
    boolean m_changeItemfont = false;

    int m_maxrowcount = 0;
    boolean m_changeMaxrowcount = false;

    boolean m_touchsupport = false;
    boolean m_changeTouchsupport = false;

    /**
     * Layout name given to the control together with the touch support flag.
     */
    protected String m_touchlayout = "qwert";
    boolean m_changeTouchlayout = false;

    @Override
    public void setTouchsupport(String _value) {
        m_touchsupport = ValueManager.decodeBoolean(_value, false);
        m_changeTouchsupport = true;
    }

    @Override
    public String getTouchsupport() {
        return "" + m_touchsupport;
    }

    @Override
    public void setTouchlayout(String _value) {
        m_touchlayout = _value;
        m_changeTouchlayout = true;
    }

    @Override
    public String getTouchlayout() {
        return m_touchlayout;
    }

    public void setMaxrowcount(String _value) {
        m_maxrowcount = ValueManager.decodeInt(_value, 0);
        m_changeMaxrowcount = true;
    }

    public String getMaxrowcount() {
        return "" + m_maxrowcount;
    }

    public void setValidvaluesbinding(String _value) {
        m_validvaluesbinding = _value;
        m_changeValidvaluesbinding = true;
    }

    public String getValidvaluesbinding() {
        return m_validvaluesbinding;
    }

    public void setItemfont(String _value) {
        m_itemfont = _value;
        m_changeItemfont = true;
    }

    public String getItemfont() {
        return m_itemfont;
    }

    public void setWithvaluecomment(String _value) {
        m_withvaluecomment = ValueManager.decodeBoolean(_value, false);
    }

    public String getWithvaluecomment() {
        return "" + m_withvaluecomment;
    }

    public void setValue(String _value) {
        m_value = _value;
        m_changeValue = true;
    }

    public String getValue() {
        return m_value;
    }

    public void setEditable(String _value) {
        m_editable = ValueManager.decodeBoolean(_value, false);
        m_changeEditable = true;
    }

    public String getEditable() {
        return "" + m_editable;
    }

    public void setValuetextmode(String _value) {
        m_valuetextmode = _value;
        m_changeValuetextmode = true;
    }

    public String getValuetextmode() {
        return m_valuetextmode;
    }

    public void setCombopopupwidth(String _value) {
        m_combopopupwidth = ValueManager.decodeSize(_value);
        m_changeCombopopupwidth = true;
    }

    public String getCombopopupwidth() {
        return "" + m_combopopupwidth;
    }

    public void setDefaultvalue(String _value) {
        m_defaultvalue = _value;
    }

    public String getDefaultvalue() {
        return m_defaultvalue;
    }

    public void setDrawoddevenrows(String _value) {
        m_drawoddevenrows = ValueManager.decodeBoolean(_value, false);
        m_changeDrawoddevenrows = true;
    }

    public String getDrawoddevenrows() {
        return "" + m_drawoddevenrows;
    }

    public void setItemborder(String _value) {
        m_itemborder = _value;
        m_changeItemborder = true;
    }

    public String getItemborder() {
        return m_itemborder;
    }

    public void setWithnullitem(String _value) {
        m_withnullitem = ValueManager.decodeBoolean(_value, false);
        m_changeWithnullitem = true;
    }

    public String getWithnullitem() {
        return "" + m_withnullitem;
    }

    @Override
    public void createComponent() {
        createComboBoxComponent();
        // The listener is attached after creation, so an overriding createComboBoxComponent must
        // assign m_comboBox.
        m_comboBox.setListener(new MyListener());
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_comboBox = null;
        // After destruction m_items is null, not an empty list.
        if (m_items != null) {
            m_items.clear();
        }
        m_items = null;
    }

    protected void createComboBoxComponent() {
        m_comboBox = new CC_ComboBox(getPage());
    }

    @Override
    public CC_Control getComponent() {
        return m_comboBox;
    }

    boolean m_justBlocked = false;
    boolean m_notyetFullyCreated = true;
    boolean m_filledWithDummyItems = false;
    String m_previouBufferobjecttype = "inittini";
    boolean m_loaded = false;
    boolean m_popupIsOpen = false;
    boolean m_processChangeDuringPopupIsOpen = false;
    boolean m_currentlyFocussed = false;

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        // This flag is never cleared, so once set the popup width is reapplied on every apply.
        if (m_changeCombopopupwidth) {
            m_comboBox.setComboPopupWidth(m_combopopupwidth);
        }
        // Layout and support are always pushed as a pair, whichever of the two changed.
        if (m_changeTouchlayout || m_changeTouchsupport) {
            m_changeTouchlayout = false;
            m_changeTouchsupport = false;
            m_comboBox.setTouchlayout(m_touchlayout);
            m_comboBox.setTouchsupport(m_touchsupport);
        }
        if (m_changeMaxrowcount) {
            m_changeMaxrowcount = false;
            // Zero or a negative count falls back to 10 rows.
            if (m_maxrowcount > 0) {
                m_comboBox.setMaximumRowCount(m_maxrowcount);
            } else {
                // default row count if none is specified
                m_comboBox.setMaximumRowCount(10);
            }
        }

        // The default is used only while no value exists and raises no change flag; the selection
        // is still applied at the end of this method.
        if (m_value == null && m_defaultvalue != null) {
            m_value = m_defaultvalue;
        }

        if (m_changeValidvaluesbinding) {
            m_changeValidvaluesbinding = false;
            // Both the control's items and m_items are emptied before rebuilding; a null binding
            // leaves only the child items and the optional null item.
            m_comboBox.getNode().getItems().clear();
            m_items.clear();

            if (m_validvaluesbinding != null) {

                String[] cols = ValueManager.decodeCSV(m_validvaluesbinding, "@null@");
                // Format: the first field is the type "v1", followed by groups of four fields,
                // each holding an id, text, comment and image. For example, 5 fields give one
                // item. With 7 fields, the group starting at index 5 reads past the end, and that
                // error is logged; the partial group is dropped.
                if (cols.length > 1) {
                    String type = cols[0];
                    if ("v1".equals(type)) {
                        for (int i = 1; i < cols.length; i = i + 4) {
                            try {
                                String id = cols[i];
                                String text = cols[i + 1];
                                // An item without text shows its id.
                                if (text == null) {
                                    text = id;
                                }
                                String valueComment = cols[i + 2];
                                String image = cols[i + 3];
                                CC_ComboBox.ComboBoxValue cbxItem = new CC_ComboBox.ComboBoxValue(id, text, valueComment, image);
                                m_comboBox.addItem(cbxItem);
                            } catch (Throwable t) {
                                CLog.L.log(CLog.LL_ERR, "Problem when parsing valid values: " + m_validvaluesbinding, t);
                            }
                        }
                    }
                }
            }

            for (PageElement child : getChildren()) {
                try {
                    // Child items come after the binding entries and are added straight to the
                    // node's item list rather than through addItem.
                    if (child instanceof COMBOBOXITEMElement) {
                        COMBOBOXITEMElement itemChild = (COMBOBOXITEMElement) child;
                        String id = itemChild.getId();
                        String text = itemChild.getText();
                        if (text == null) {
                            text = id;
                        }
                        String valueComment = itemChild.getValuecomment();
                        String image = itemChild.getImage();
                        CC_ComboBox.ComboBoxValue cbxItem = new CC_ComboBox.ComboBoxValue(id, text, valueComment, image);
                        m_comboBox.getNode().getItems().add(cbxItem);
                    }
                } catch (Throwable t) {
                }
            }

            if (m_withnullitem) {
                // The null item always comes last, with empty text, so the user can pick no value.
                m_comboBox.getNode().getItems().add(new CC_ComboBox.ComboBoxValue(null, "", null, null));
            }
        }

        if (m_changeValue) {
            m_changeValue = false;
            // Subclasses set m_clearAllItemsBeforeSettingValue to empty the control whenever a new
            // value arrives.
            if (m_clearAllItemsBeforeSettingValue) {
                m_comboBox.clearAllItems();
            }
        }

        if (m_changeValuetextmode) {
            m_changeValuetextmode = false;
            m_comboBox.setValueTextMode(m_valuetextmode);
        }
        // m_changeEditable is not cleared.
        if (m_changeEditable) {
            // once changed, the editable property is reapplied within every apply component data
            m_comboBox.setEditable(m_editable);
        }
        if (m_changeDrawoddevenrows) {
            m_changeDrawoddevenrows = false;
        }
        if (m_changeItemborder) {
            m_changeItemborder = false;
        }
        if (m_changeItemfont) {
            m_changeItemfont = false;
        }

        // Runs on every apply, after any rebuild, so the selection is matched against the current
        // item list.
        m_comboBox.setSelectionAsString(m_value);

    }

    List<CC_ComboBox.ComboBoxValue> m_items = new ArrayList<>();

    protected boolean m_clearAllItemsBeforeSettingValue = false;

    private void processChangeByUser() {

        CLog.L.log(CLog.LL_INF, "COMBO: processChaneByUser called");

        String oldValue = m_value;

        m_value = m_comboBox.getSelectionAsString();
        // An unchanged selection reports nothing.
        if (ValueManager.checkIfStringsAreEqual(oldValue, m_value)) {
            return;
        }

        // Dirty information is registered only while the popup is closed. While it is open, the
        // change is only noted in the flag, although m_value is already updated.
        if (!m_popupIsOpen) {
            CLog.L.log(CLog.LL_INF, "COMBO: the popup is not open");
            m_processChangeDuringPopupIsOpen = true;
            registerDirtyInformation(getId(), m_value);

        } else {
            CLog.L.log(CLog.LL_INF, "COMBO: Ignored change (popup is open) - " + m_value);
            m_processChangeDuringPopupIsOpen = true;
        }
    }

}
