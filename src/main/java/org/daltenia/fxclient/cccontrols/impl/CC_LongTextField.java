package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Single-line field for long, possibly multi-line text. Line breaks and tabs are shown as marker
 * characters; the combo icon opens a popup text area to edit the full text.
 */
public class CC_LongTextField extends CC_ComboField {

    String m_style;

    String m_webAppUrlNS;

    int m_popupWidth = -1;

    int m_popupHeight = -1;

    public CC_LongTextField(IImageLoader imageLoader, String style, String webAppUrlNS) {
        super(imageLoader);
        m_style = style;
        m_webAppUrlNS = webAppUrlNS;
    }

    /**
     * A width of 0 or less makes the popup as wide as the field.
     */
    public void setPopupWidth(int popupWidth) {
        m_popupWidth = popupWidth;
    }

    /**
     * A height of 0 or less gives the text area's own height.
     */
    public void setPopupHeight(int popupHeight) {
        m_popupHeight = popupHeight;
    }

    @Override
    public void setValue(String value, boolean fromInside) {
        // The value is kept in one-line form, and getValue converts it back, so callers always see
        // the multi-line text.
        super.setValue(FieldValueManager.convertMulitLineIntoOneLine(value), fromInside);
    }

    @Override
    public String getValue() {
        return FieldValueManager.convertOneLineIntoNormalMultiLine(super.getValue());
    }

    /**
     * Opens the text area; its text is taken over when the popup closes.
     */
    @Override
    protected void reactOnComboRequest() {
        // A disabled field opens no popup. A read-only field does open one, with a non-editable
        // text area.
        if (!getCCEnabled()) {
            return;
        }
        final CC_TextArea textArea = new CC_TextArea(getImageLoader());
        textArea.setValue(getValue());
        textArea.setCCEditable(getCCEditable());
        // The caret position in the one-line form is mapped to the same place in the multi-line
        // text.
        textArea.setCaretPosition(FieldValueManager.convertCaretPositionForMultiLine(getCaretPosition(), getValue()));
        // Without a popup width the field's width is used, truncated: a field 250.7 wide gives
        // 250.
        int width = m_popupWidth > 0 ? m_popupWidth : (int) getWidth();
        // A height of 0 leaves the popup height to the text area.
        int height = m_popupHeight > 0 ? m_popupHeight : 0;
        final CCPopup popup = CCFxUtil.showModelessDialog(getScene().getWindow(), textArea, width, height, this, m_style, m_webAppUrlNS);
        popup.setCloseOnClickOutside(true);
        popup.setListener(new CCPopup.IListener() {
            @Override
            public void reactOnRequestClose() {
                popup.close();
            }

            @Override
            public void reactOnClosed() {
                String text = textArea.getValue();
                // Only a real change is taken over and reported; unchanged text leaves value and
                // caret alone.
                if (!ValueManager.checkIfStringsAreEqual(text, getValue())) {
                    setValue(text);
                    setCaretPosition(FieldValueManager.convertCaretPositionForOneLine(textArea.getCaretPosition(), text));
                    processChangeByUser(false);
                }
            }
        });
        // The focus request is deferred until after the current event handling, once the popup is
        // shown.
        CCFxUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                textArea.requestFocus();
            }
        });
    }
}
