/*
 * Backs a toggle element whose selection can be true, false or null, drawing each state with its
 * own image. Setters store attribute strings and raise matching change flags; applyComponentData
 * pushes each flagged value onto the CC_Toggle built in createComponent and clears the flag, so
 * createComponent must run first. User clicks and the hotkey both change the control, and a user
 * click copies the new state back into m_selected and registers it as dirty information under the
 * element id.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_Toggle;
import org.daltenia.fxclient.elements.IPageElementAlignable;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * The <TOGGLE> element provides access to the toggle button.
 * 
 */
public class TOGGLEElement extends PageElementColumn implements IPageElementAlignable
{
    /**
     * Created in createComponent and set to null in destroyElement; every apply step and callback
     * below dereferences it.
     */
    CC_Toggle        m_icon;

    /**
     * Image paths for the true, false and null states; a null path means the CC_Toggle default
     * image for that state is used.
     */
    String           m_imagetrue        = null;
    boolean          m_changeImage      = false;
    String           m_imagefalse       = null;
    String           m_imagenull        = null;

    String           m_selected;
    /**
     * Starts true so the first applyComponentData pushes sizes, all three images and the selection
     * even when no attribute was set.
     */
    boolean          m_changeSelected   = true;

    String           m_animationtype    = "shrinktocenter";
    boolean          m_changeAnimationtype = false;
    
    String           m_foregrounddisabled = null;
    boolean          m_changeForedgrounddisabled = false;
    
    String           m_imageborder = null;
    boolean          m_changeImageborder = false;

    String           m_text;
    boolean          m_changeText;

    boolean          m_triplestate      = true;

    /**
     * Width and height start at -1 until their setters run; both are passed to the control
     * unchanged whenever images are applied.
     */
    int              m_imagewidth       = -1;

    int              m_imageheight      = -1;

    int              m_valign;
    boolean          m_changeValign     = false;

    boolean          m_keepratio        = true;
    boolean          m_changeKeepratio  = false;

    String           m_type             = "icon";

    /**
     * width in pixels
     */
    public void setImagewidth(String value)
    {
        m_imagewidth = ValueManager.decodeSize(value, 0);
        // Sizes share the image flag, so a size change also reloads the three images in the same
        // apply step.
        m_changeImage = true;
    }

    public String getImagewidth()
    {
        return "" + m_imagewidth;
    }

    /**
     * height in pixels
     */
    public void setImageheight(String value)
    {
        m_imageheight = ValueManager.decodeSize(value, 0);
        m_changeImage = true;
    }

    public String getImageheight()
    {
        return "" + m_imageheight;
    }

    /**
     * Border of the image
     * 
     * @param value
     */
    public void setImageborder(String value)
    {
        m_imageborder = value;
        m_changeImageborder = true;
    }
    
    public String getImageborder()
    {
        return m_imageborder;
    }
    
    public void setTriplestate(String value)
    {
        m_triplestate = ValueManager.decodeBoolean(value, true);
    }
    
    public String getTriplestate()
    {
        return "" + m_triplestate;
    }
    
    public void setImagetrue(String value)
    {
        m_imagetrue = value;
        m_changeImage = true;
    }

    public String getImagetrue()
    {
        return m_imagetrue;
    }
    
    public void setImagefalse(String value)
    {
        m_imagefalse = value;
        m_changeImage = true;
    }

    public String getImagefalse()
    {
        return m_imagefalse;
    }
    
    public void setImagenull(String value)
    {
        m_imagenull = value;
        m_changeImage = true;
    }

    public String getImagenull()
    {
        return m_imagenull;
    }
    
    public void setKeepratio(String value)
    {
        m_keepratio = ValueManager.decodeBoolean(value, true);
        m_changeKeepratio = true;
    }

    public String getKeepratio()
    {
        return "" + m_keepratio;
    }

    @Override
    public void setValign(String value)
    {
        m_valign = ValueManager.decodeValign(value);
        m_changeValign = true;
    }
    
    @Override
    public String getValign()
    {
        return "" + m_valign;
    }

    /**
     * Selection state - can be switched by user as well
     * 
     * @param value
     */
    public void setSelected(String value)
    {
        // Kept as raw text and only decoded at apply time, so null survives as the third state.
        m_selected = value;
        m_changeSelected = true;
    }

    public String getSelected()
    {
        return m_selected;
    }
    
    /**
     * Animation type of the toggle, default is "shrinktocenter"
     * 
     * @param value
     */
    public void setAnimationtype(String value)
    {
        m_animationtype = value;
        m_changeAnimationtype = true;
    }
    
    public String getAnimationtype()
    {
        return m_animationtype;
    }

    public void setForegrounddisabled(String value)
    {
        m_foregrounddisabled = value;
        m_changeForedgrounddisabled = true;
    }
    
    public String getForegrounddisabled()
    {
        return m_foregrounddisabled;
    }

    /**
     * Text to be appended to icon
     * 
     * @param value
     */
    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    @Override
    public void createComponent()
    {
        m_icon = new CC_Toggle(getPage());
        // The listener routes each selection change reported by the control into
        // processChangeByUser.
        m_icon.setListener(new CC_Toggle.IListener() {
            @Override
            public void reactOnSelectionChanged(CC_Toggle source, boolean selected)
            {
                processChangeByUser();
            }
        });
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_icon = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_icon;
    }

    @Override
    public void applyComponentData()
    {
        // Superclass data is applied first; the toggle-specific steps then run in a fixed order,
        // with images and selection handled together.
        super.applyComponentData();

        if (m_changeAnimationtype)
        {
            m_changeAnimationtype = false;
            m_icon.setAnimationType(m_animationtype);
        }
        if (m_changeKeepratio)
        {
            m_changeKeepratio = false;
            m_icon.setKeepRatio(m_keepratio);
        }
        if (m_changeValign)
        {
            m_changeValign = false;
        }
        // One flag pair drives a full refresh: sizes are set before images are loaded, and the
        // selection is set last.
        if (m_changeImage || m_changeSelected)
        {
            m_changeImage = false;
            m_changeSelected = false;
            m_icon.setImagewidth(m_imagewidth);
            m_icon.setImageheight(m_imageheight);
            // A configured path is loaded through the page; otherwise the shared default image of
            // CC_Toggle is used. The same pattern follows for the false and null images.
            if (m_imagetrue != null) m_icon.setImageTrue(getPage().loadImageIcon(m_imagetrue));
            else                     m_icon.setImageTrue(CC_Toggle.s_imageTrue);
            if (m_imagefalse != null) m_icon.setImageFalse(getPage().loadImageIcon(m_imagefalse));
            else                     m_icon.setImageFalse(CC_Toggle.s_imageFalse);
            if (m_imagenull != null) m_icon.setImageNull(getPage().loadImageIcon(m_imagenull));
            else                     m_icon.setImageNull(CC_Toggle.s_imageNull);
            // A null m_selected sets the null state; any other text is decoded with false as
            // decodeBoolean's fallback argument, so "true" selects and "false" deselects.
            if (m_selected == null)  m_icon.setSelected(null);
            else                     m_icon.setSelected(ValueManager.decodeBoolean(m_selected, false));
        }
        if (m_changeText)
        {
            m_changeText = false;
            m_icon.setText(m_text);
        }
        if (m_changeImageborder)
        {
            m_changeImageborder = false;
            m_icon.setCCImageBorder(m_imageborder);
        }
    }

    @Override
    public void applyAllign(int align)
    {
    }

    @Override
    protected Runnable createHotkeyCallBack()
    {
        // The hotkey cycles the state: null and false both become true, true becomes false, so
        // after a null start it alternates true, false, true.
        return new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    Boolean b = m_icon.getSelected();
                    if (b == null) b = true;
                    else b = !b;
                    m_icon.setSelected(b, true);
                }
                catch (Throwable t)
                {
                    // Any failure is logged rather than thrown, so the hotkey caller is not
                    // interrupted.
                    CLog.L.log(CLog.LL_ERR, "Error when processing hotkey callback", t);
                }
            }
        };
    }

    private void processChangeByUser()
    {
        // String concatenation turns a null selection into the text "null" and true into "true",
        // which is what gets registered.
        m_selected = "" + m_icon.getSelected();
        registerDirtyInformation(getId(), m_selected);
    }
}
