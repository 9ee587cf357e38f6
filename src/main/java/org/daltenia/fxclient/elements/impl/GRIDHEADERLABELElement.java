/*
 * Holds the header properties of one grid column as decoded fields, each paired with a change
 * flag, and pushes them onto a CC_HeaderLabel. Setters only store a value and raise its flag.
 * applyComponentData then writes each flagged value to the label, clears the flag, and finally
 * lets the superclass run. createComponent must run before applyComponentData, registerChild or
 * removeChild, because all three use m_label. Child components are placed into the label row of
 * the header label.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_HeaderLabel;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Element surrounding a CC_HeaderLabel (representing a FIXGRID column)
 */
public class GRIDHEADERLABELElement extends PageElementColumn
{
    /**
     * Header label control, created in createComponent and null until then.
     */
    CC_HeaderLabel          m_label;

    String                  m_text;
    /**
     * Each m_change flag marks its value as set since the last applyComponentData, so only changed
     * values reach the control.
     */
    boolean                 m_changeText                    = false;

    String                  m_sortreference;
    boolean                 m_changeSortreference           = false;

    /**
     * Stays -100 until setTextwidth is called, and -100 is also the default handed to decodeSize.
     */
    int                     m_textwidth                     = -100;
    boolean                 m_changeTextwidth               = false;

    /**
     * Sort status and sort sequence share one repaint: a change to either rebuilds the sort
     * indicator from both values.
     */
    String                  m_sortstatus;
    boolean                 m_changeSortstatus;

    int                     m_sortsequence;
    boolean                 m_changeSortsequence;

    boolean                 m_sortenabled                   = true;
    boolean                 m_changeSortenabled             = false;

    boolean                 m_columnresizingenabled         = true;
    boolean                 m_changeResizingenabled;

    boolean                 m_columnresizingalwaysshowtitle = false;
    boolean                 m_changeResizingalwaysshowtitle;

    String                  m_columnresizerbackground       = null;
    boolean                 m_changeResizerbackground;

    //--------------------------------------------------------------------------
    // Java setters and getters
    //--------------------------------------------------------------------------
    /**
       Enable column resizing.
               
       Initial value is "true" 
     */
    public void setColumnresizingenabled( String value )
    {
        m_columnresizingenabled = ValueManager.decodeBoolean( value, true );
        m_changeResizingenabled = true;
    }

    public String getColumnresizingenabled()
    {
        // Returns the decoded flag as text, so the getter gives "true" or "false" rather than the
        // raw string given to the setter.
        return "" + m_columnresizingenabled;
    }

    /**
      Column header width can not be smaller than actual content width.
               
      Initial value is false. 
     */
    public void setColumnresizingalwaysshowtitle( String value )
    {
        m_columnresizingalwaysshowtitle = ValueManager.decodeBoolean( value, true );
        m_changeResizingalwaysshowtitle = true;
    }

    public String getColumnresizingalwaysshowtitle()
    {
        return "" + m_columnresizingalwaysshowtitle;
    }

    /**
      Color of the resizer line.
     */
    public void setColumnresizerbackground( String value )
    {
        m_columnresizerbackground = value;
        m_changeResizerbackground = true;
    }

    public String getColumnresizerbackground()
    {
        return m_columnresizerbackground;
    }

    public void setText( String value )
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setSortreference( String value )
    {
        m_sortreference = value;
        m_changeSortreference = true;
    }

    public String getSortreference()
    {
        return m_sortreference;
    }

    public void setTextwidth( String value )
    {
        // The decoded width is applied as the preferred width of the inner label, not of the whole
        // header.
        m_textwidth = ValueManager.decodeSize( value, -100 );
        m_changeTextwidth = true;
    }

    public String getTextwidth()
    {
        return "" + m_textwidth;
    }

    public void setSortstatus( String value )
    {
        m_sortstatus = value;
        m_changeSortstatus = true;
    }

    public String getSortstatus()
    {
        return m_sortstatus;
    }

    public void setSortsequence( String value )
    {
        // The sequence is painted next to the sort arrow; 0 is the default handed to decodeInt.
        m_sortsequence = ValueManager.decodeInt( value, 0 );
        m_changeSortsequence = true;
    }

    public String getSortsequence()
    {
        return "" + m_sortsequence;
    }

    public void setSortenabled( String value )
    {
        m_sortenabled = ValueManager.decodeBoolean( value, true );
        m_changeSortenabled = true;
    }

    public String getSortenabled()
    {
        return "" + m_sortenabled;
    }

    //--------------------------------------------------------------------------
    // super implementation
    //--------------------------------------------------------------------------

    public void createComponent()
    {
        m_label = new CC_HeaderLabel( getPage() );
    }

    public CC_Control getComponent()
    {
        return m_label;
    }

    /**
     * Each block clears its flag before applying its value, so a repeated call with no new setter
     * calls leaves the label untouched.
     */
    public void applyComponentData()
    {
        // process delta properties 
        if ( m_changeSortreference )
        {
            m_changeSortreference = false;
            m_label.setSortreference( m_sortreference );
        }
        if ( m_changeTextwidth )
        {
            m_changeTextwidth = false;
            m_label.getLabel().setPreferredSizeWidth( m_textwidth );
        }
        if ( m_changeText )
        {
            m_changeText = false;
            m_label.setText( m_text );
        }
        if ( m_changeSortstatus || m_changeSortsequence )
        {
            m_changeSortstatus = false;
            m_changeSortsequence = false;
            // The old command named sort is removed first so two indicators never stack, and a
            // status other than ascending or descending leaves no indicator at all.
            m_label.getBgpaint().removePostBgpaintCommand( "sort" );
            String align = "center";
            // When the image is not centered it goes to the right, or to the left when the column
            // is right aligned, and a trailing ! on the alignment is kept. Example: status
            // ascending, sequence 2, alignment right gives the command sortdown(2,left).
            if ( !LocalClientConfiguration.s_sortImageCentered )
            {
                align = "right";
                if ( "right".equals( getAlign() ) )
                    align = "left";
                if ( "right!".equals( getAlign() ) )
                    align = "left!";
            }
            // Ascending maps to the sortdown command and descending to sortup, and the null checks
            // cover a status that was never set.
            if ( m_sortstatus != null && m_sortstatus.equals( "ascending" ) )
            {
                m_label.getBgpaint().addPostBgpaintCommand( "sort", "sortdown(" + m_sortsequence + "," + align + ")" );
            }
            else if ( m_sortstatus != null && m_sortstatus.equals( "descending" ) )
            {
                m_label.getBgpaint().addPostBgpaintCommand( "sort", "sortup(" + m_sortsequence + "," + align + ")" );
            }
        }
        if ( m_changeSortenabled )
        {
            m_changeSortenabled = false;
            m_label.setSortenabled( m_sortenabled );
        }
        if ( m_changeResizingenabled )
        {
            m_changeResizingenabled = false;
            m_label.setEnableResizing( m_columnresizingenabled );
        }
        if ( m_changeResizerbackground )
        {
            m_changeResizerbackground = false;
            m_label.setStretcherColor( m_columnresizerbackground );
        }
        if ( m_changeResizingalwaysshowtitle )
        {
            m_changeResizingalwaysshowtitle = false;
            m_label.setAlwaysKeepMinimumContentSize( m_columnresizingalwaysshowtitle );
        }

        // then signal to child objects (LABEL!)
        super.applyComponentData();
    }

    //----------------------------------------------------
    // container implementation
    //----------------------------------------------------

    public void registerChild( PageElement child )
    {
        // Children without a component are skipped here, and removeChild makes the same check.
        if ( child.getComponent() == null )
            return; // component not registered (e.g. window element)
        // Child components go into the label row of the header, and super.registerChild is not
        // called.
        m_label.getLabelRow().addCCControl( child.getComponent() );
    }

    public void removeChild( PageElement child )
    {
        // The child is detached from the label row before super.removeChild runs.
        if ( child.getComponent() != null ) // else component not registered (e.g. window element)
            m_label.getLabelRow().removeCCControl( child.getComponent() );
        super.removeChild( child );
    }

}
