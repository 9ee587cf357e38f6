/*
 * Extends the single-line field with a combo button. When the button is requested on an enabled
 * element, it sends a "valuehelp" action to the server with the field's width and a caret
 * position, then registers any edited text. Image, editable and keep-focus attributes are stored
 * with change flags and pushed to the control in applyComponentData. The combo image goes before
 * the inherited field data, and keep-focus and editable go after it. A creationhint of "toggle"
 * selects the toggle variant of the control.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.Map;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.CC_ComboField;
import org.daltenia.fxclient.cccontrols.impl.CC_TextToggleComboField;
import org.daltenia.fxclient.cccontrols.impl.ICC_EditComboText;

public class COMBOFIELDElement
    extends FIELDElement
{
    /**
     * Only this image is handed to setComboImage; the rollover and pressed setters raise the same
     * change flag.
     */
    String m_image;

    /**
     * Connects the control's combo request to executeOnComboRequest, which holds the enabled check
     * and the server call.
     */
    class MyComboFieldListener
        implements CC_ComboField.IListener
    {
        @Override
        public void reactOnComboRequest()
        {
            executeOnComboRequest();
        }
    }

    /**
     * Fixed answer, independent of any attribute of this element.
     */
    public ICCConstants.USERHINTDIRECTION getUserHintDirection()
    {
        return ICCConstants.USERHINTDIRECTION.TOP;
    }

    public void setImage(String value)
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    /**
     * Shared by all three image setters and cleared once the image is applied.
     */
    boolean m_changeImage = false;

    boolean m_editable = true;

    boolean m_changeEditable;

    public void setEditable(String value)
    {
        // Passes true as the fallback to decodeBoolean, matching the field's initial value.
        m_editable = ValueManager.decodeBoolean(value, true);
        m_changeEditable = true;
    }

    public String getEditable()
    {
        // Yields "true" or "false".
        return "" + m_editable;
    }

    String m_imagerollover;

    public void setImagerollover(String value)
    {
        m_imagerollover = value;
        m_changeImage = true;
    }

    public String getImagerollover()
    {
        return m_imagerollover;
    }

    String m_imagepressed;

    public void setImagepressed(String value)
    {
        m_imagepressed = value;
        m_changeImage = true;
    }

    public String getImagepressed()
    {
        return m_imagepressed;
    }

    boolean m_keepfocus = false;

    boolean m_changeKeepfocus = false;

    public void setKeepfocus(String value)
    {
        // Passes false as the fallback, matching the field's initial value.
        m_keepfocus = ValueManager.decodeBoolean(value, false);
        m_changeKeepfocus = true;
    }

    public String getKeepfocus()
    {
        return "" + m_keepfocus;
    }

    @Override
    protected void createFieldComponent(Map<String, String> renderAttributes)
    {
        String creationHint = renderAttributes.get("creationhint");
        // Any other hint, including none, gives the plain combo field; both variants are cast to
        // ICC_EditComboText to receive the combo listener, and FIELDElement.createComponent adds
        // the text listener afterwards.
        if (creationHint != null && "toggle".equals(creationHint))
            m_field = new CC_TextToggleComboField(getPage());
        else
            m_field = new CC_ComboField(getPage());
        ((ICC_EditComboText) m_field).setListener(new MyComboFieldListener());
    }

    @Override
    public void applyComponentData()
    {
        // the combo image is applied before the generic field data
        if (m_changeImage)
        {
            m_changeImage = false;
            ((ICC_EditComboText) m_field).setComboImage(m_image);
        }
        // Text, regex, case and other inherited attributes are applied here, so keep-focus and
        // editable reach the control after them; each flag is cleared before its setter so a later
        // pass does not repeat it.
        super.applyComponentData();
        if (m_changeKeepfocus)
        {
            m_changeKeepfocus = false;
            ((ICC_EditComboText) m_field).setKeepfocus(m_keepfocus);
        }
        if (m_changeEditable)
        {
            m_changeEditable = false;
            ((ICC_EditComboText) m_field).setCCEditable(m_editable);
        }
    }

    /**
     * Does nothing on a disabled element; the control width is truncated to int, so 152.7 is sent
     * as "152", and the caret position is always "0", both encoded as arguments of "valuehelp" to
     * the id plus ".action".
     */
    private void executeOnComboRequest()
    {
        if (getEnabledBoolean())
        {
            int width = (int) m_field.getWidth();
            String caretPosition = "0";

            getPage().callServerWhenPossible(
                    this,
                    getId() + ".action",
                    ValueManager.encodeMethod("valuehelp", new String[]
                        {
                            width + "",
                            caretPosition }),
                    null);
            // With false, dirty information is registered only if the control content differs from
            // the case-converted stored text.
            processChangeByUser(false);
        }
    }
}
