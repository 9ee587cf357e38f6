/*
 * Turns a button into the selector of one grid row, showing either a selection icon or the row
 * number. When its parent is a FIXGRIDROWElement, it registers with the row control for selection
 * painting and with the row element for apply notifications, and destroyElement removes both
 * registrations. reactOnSelect and reactOnDeselect swap the icon, or make the number bold in index
 * mode. They also remember the state, so applyComponentData can repaint it after the icons change.
 * Button clicks send nothing to the server.
 */
package org.daltenia.fxclient.elements.impl;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.CC_FlexGridRow;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.page.Page;

/**
 * Flexgrid row selector as button, with element-specific images.
 */
public class GRIDROWSELECTORElement extends BUTTONElement implements CC_FlexGridRow.ISelectionPaintListener,
        FIXGRIDROWElement.IApplyComponentDataListener
{
    /**
     * Shared default select icon, loaded once for the class. If loading throws, the error is
     * logged and the field stays null.
     */
    static Image     s_selectIcon;
    static
    {
        try
        {
            s_selectIcon = new FXClassLoaderReader().readFXImage( "org/daltenia/client/resources/rowselect.png&mirrorrtl",
                    true );
        }
        catch ( Throwable t )
        {
            CLog.L.log( CLog.LL_ERR, "Could not load selection icon", t );
        }
    }
    /**
     * Icons in use: the select icon starts as the shared default and the deselect icon starts
     * empty.
     */
    Image            m_selectIcon   = s_selectIcon;
    Image            m_deselectIcon = null;

    String           m_imagetrue    = null;
    String           m_imagefalse   = null;

    boolean          m_showindex    = false;

    boolean          m_changeImage  = false;

    /**
     * Last state set by reactOnSelect or reactOnDeselect, which applyComponentData repaints from.
     */
    boolean          m_currentSelectStatus;

    public GRIDROWSELECTORElement()
    {
        // Draws the button without a filled content area and with the cc_icon style sequence.
        setContentareafilled( "false" );
        setFxstyleseq( "cc_icon" );
    }

    public void setImagetrue( String value )
    {
        m_imagetrue = value;
        m_changeImage = true;
    }

    public String getImagetrue()
    {
        return m_imagetrue;
    }

    public void setImagefalse( String value )
    {
        m_imagefalse = value;
        m_changeImage = true;
    }

    public String getImagefalse()
    {
        return m_imagefalse;
    }

    public void setShowindex( String value )
    {
        // No change flag is raised, because applyComponentData and the row callbacks read
        // m_showindex directly each time.
        m_showindex = ValueManager.decodeBoolean( value, false );
    }

    public String getShowindex()
    {
        return "" + m_showindex;
    }

    public void applyComponentData()
    {
        super.applyComponentData();

        // In index mode the icons are not reloaded, and m_changeImage stays set until index mode
        // is turned off.
        if ( !m_showindex )
        {
            if ( m_changeImage )
            {
                m_changeImage = false;
                // A missing imagetrue falls back to the shared default icon, and a missing
                // imagefalse to no icon.
                if ( m_imagetrue != null )
                {
                    m_selectIcon = getPage().loadImageIcon( m_imagetrue );
                }
                else
                {
                    m_selectIcon = s_selectIcon;
                }

                if ( m_imagefalse != null )
                {
                    m_deselectIcon = getPage().loadImageIcon( m_imagefalse );
                }
                else
                {
                    m_deselectIcon = null;
                }
            }
        }
        // Repaints with the remembered state so that newly loaded icons show at once.
        if ( m_currentSelectStatus )
            reactOnSelect();
        else
            reactOnDeselect();
    }

    /**
     * Left empty, so clicking the selector makes no server call.
     */
    protected void triggerServer( CC_Event event )
    {
    }

    public void setParent( PageElement parent, Page page )
    {
        super.setParent( parent, page );
        // Listeners are hooked only when the parent is a FIXGRIDROWElement, whose component is
        // cast to CC_FlexGridRow.
        if ( parent instanceof FIXGRIDROWElement )
        {
            CC_FlexGridRow rowComponent = (CC_FlexGridRow) parent.getComponent();
            rowComponent.addSelectionPaintListener( this );
            ( (FIXGRIDROWElement) parent ).addApplyComponentDataListener( this );
        }
    }

    public void reactOnApplyComponentData( FIXGRIDROWElement fixGridRow )
    {
        if ( m_showindex )
        {
            FIXGRIDElement fge = (FIXGRIDElement) fixGridRow.getParent();
            // The shown number is the row index plus getSbValueAsInteger of the parent
            // FIXGRIDElement plus one. Example: index 3 and value 10 show 14.
            m_button.setText( "" + ( fixGridRow.getIndexInt() + fge.getSbValueAsInteger() + 1 ) );
        }
    }

    public void reactOnDeselect()
    {
        if ( !m_showindex )
        {
            m_button.setGraphic( new ImageView( m_deselectIcon ) );
        }
        else
        {
            // In index mode selection is shown by font weight: no style when deselected, bold when
            // selected.
            m_button.getStyleMgmt().setStyleFontCCSTYLE( null );
        }
        m_currentSelectStatus = false;
    }

    public void reactOnSelect()
    {
        if ( !m_showindex )
        {
            m_button.setGraphic( new ImageView( m_selectIcon ) );
        }
        else
        {
            m_button.getStyleMgmt().setStyleFontCCSTYLE( "weight:bold" );
        }
        m_currentSelectStatus = true;
    }

    public void destroyElement()
    {
        // Undoes both registrations made in setParent before the superclass destroys the element.
        if ( getParent() instanceof FIXGRIDROWElement )
        {
            CC_FlexGridRow rowComponent = (CC_FlexGridRow) getParent().getComponent();
            rowComponent.removeSelectionPaintListener( this );
            ( (FIXGRIDROWElement) getParent() ).removeApplyComponentDataListener( this );
        }
        super.destroyElement();
    }
}
