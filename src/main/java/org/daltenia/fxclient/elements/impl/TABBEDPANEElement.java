/*
 * Maps tab pane attributes onto a CC_TabPane that is built lazily, on the first getComponent or
 * applyComponentData, rather than in createComponent. Setters decode the attribute strings, and
 * most of them raise a change flag. applyComponentData pushes only the flagged values to the pane
 * and clears each flag, so a value that is set once is applied once. Child TABBEDPANETABElement
 * instances reach the pane through getComponent, and that call is what forces its creation. User
 * tab switches and close clicks come back through the pane's listener: a switch records the index
 * as dirty data for this element, and a close is forwarded to the matching tab child.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.cccontrols.impl.CC_TabPane;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Page element for a tabbed pane.
 * 
 * The component is generated lazily at the point of time when it is needed.
 */
public class TABBEDPANEElement extends PageElementColumn
{
    boolean m_transparent = false;
    
    int m_tabplacement;  // top=(1), bottom=(3), left=(2), right=(4)
    boolean m_changeTabplacement = false;

    String m_fxstyleseqtabs;
    boolean m_changeFxdstyleseqtabs = false;

    int m_value = -1; // -1: no tab index set

    String m_tabstyle;

    boolean m_onlydrawselectedtab = false;

    int m_tabindent = 0;

    boolean m_onetablineonly = false;
    
    /**
     * A null hidden mode is only sent to the pane once m_changeHiddenmode has been set.
     */
    ICCConstants.HIDDENMODE m_hiddenmode = null;
    boolean m_changeHiddenmode = false;

    boolean m_changeTransparent = false;

    public void setHiddenmode(String value)
    {
        // The flag is raised even for unrecognised text such as "auto". That text keeps the
        // previous mode, but the mode is still resent on the next apply.
        m_changeHiddenmode = true;
        if( value == null)
            m_hiddenmode = null;
        else if( "hide".equalsIgnoreCase(value) )
            m_hiddenmode = ICCConstants.HIDDENMODE.HIDE;
        else if( "size".equalsIgnoreCase(value) )
            m_hiddenmode = ICCConstants.HIDDENMODE.SIZE;
    }

    public String getHiddenmode()
    {
        if( m_hiddenmode == ICCConstants.HIDDENMODE.HIDE )
            return "hide";
        else if( m_hiddenmode == ICCConstants.HIDDENMODE.SIZE )
            return "size";
        return null;
    }
    
    public void setTabindent(String value)
    {
        // 0 is the fallback passed to decodeSize when the text cannot be decoded.
        m_tabindent = ValueManager.decodeSize(value, 0);
    }

    public String getTabindent()
    {
        return m_tabindent + "";
    }

    public void setOnlydrawselectedtab(String value)
    {
        m_onlydrawselectedtab = ValueManager.decodeBoolean(value, false);
    }

    public String getOnlydrawselectedtab()
    {
        return m_onlydrawselectedtab + "";
    }

    public void setTabplacement(String value)
    {
        // Falls back to TABPLACEMENT_TOP when decoding fails. If the value arrives before the pane
        // exists, it also fixes the pane's orientation.
        m_tabplacement = ValueManager.decodeInt(value, TABPLACEMENT_TOP);
        m_changeTabplacement = true;
    }

    public String getTabplacement()
    {
        return m_tabplacement + "";
    }

    public void setTransparent(String value)
    {
        m_changeTransparent = true;
        m_transparent = ValueManager.decodeBoolean(value, false);
    }

    public String getTransparent()
    {
        return m_transparent + "";
    }

    public void setValue(String value)
    {
        // -1 is both the fallback for undecodable text and the marker that tells
        // applyComponentData not to select any tab.
        m_value = ValueManager.decodeInt(value, -1);
        m_changeValue = true;
    }

    public String getValue()
    {
        return m_value + "";
    }

    public void setOnetablineonly(String value)
    {
        m_onetablineonly = ValueManager.decodeBoolean(value, false);
        m_changeOnetablineonly = true;
    }

    public String getOnetablineonly()
    {
        return m_onetablineonly + "";
    }

    public void setFxstyleseqtabs(String value)
    {
        m_fxstyleseqtabs = value;
        m_changeFxdstyleseqtabs = true;
    }

    public String getFxstyleseqtabs()
    {
        return m_fxstyleseqtabs;
    }

    public void setTabstyle(String value)
    {
        m_tabstyle = value;
    }

    public String getTabstyle()
    {
        return m_tabstyle;
    }

    CC_TabPane m_tabbedPane;

    boolean m_changeBorderlightcolor = false;

    boolean m_changeBordershadowcolor = false;

    boolean m_changeBorderdarkshadowcolor = false;

    boolean m_changeBackground;

    boolean m_changeBackgroundunselected;

    boolean m_changeTabbackground = false;
    
    boolean m_changeOnetablineonly = false;

    TABBEDPANEElement m_this = this;

    @Override
    public CC_Control getComponent()
    {
        // Creates the pane on first access, so a tab child that calls getComponent in its own
        // createComponent finds a pane to add itself to.
        createComponentLazy();
        return m_tabbedPane;
    }

    /**
     * Unlike getComponent, this does not create the pane, so it returns null before the first lazy
     * creation.
     */
    public CC_TabPane getTabbedPaneComponent()
    {
        return m_tabbedPane;
    }
    
    @Override
    public void createComponent()
    {
        // we do this lazy
    }

    public void createComponentLazy()
    {
        // Returns at once when a pane exists, so getComponent and applyComponentData can both call
        // this repeatedly.
        if (m_tabbedPane != null)
            return;
        boolean vertical = false;
        // Orientation is fixed here from the placement known at creation. Later placement changes
        // reach the pane only through setTabplacement in applyComponentData.
        if ( TABPLACEMENT_LEFT == m_tabplacement || TABPLACEMENT_RIGHT == m_tabplacement )
        	vertical = true;
        m_tabbedPane = new CC_TabPane(getPage(), vertical);
        m_tabbedPane.setListener(new CC_TabPane.IListener()
        {

            public void reactOnTabSelectionByUser(int newTabIndex)
            {
                processChangeByUser(newTabIndex);
            }

            public void reactOnTabClosedByUser(int index)
            {
                processCloseByUser(index);
            }
        });
    }

    /**
     * Releases the listener and the tab pane
     */
    @Override
    public void destroyElement()
    {
        // Runs the superclass teardown first, then detaches the listener. The empty catch also
        // absorbs the NullPointerException thrown when the pane was never created.
        super.destroyElement();
        try
        {
            m_tabbedPane.setListener((CC_TabPane.IListener) null);
        }
        catch (Throwable t)
        {
        }
        m_tabbedPane = null;
    }

    boolean m_changeValue = false;

    @Override
    public void applyComponentData()
    {
        // The pane must exist before any flagged value below is pushed to it.
        createComponentLazy();

        super.applyComponentData();

        if (m_changeHiddenmode)
        {
            m_changeHiddenmode = false;
            m_tabbedPane.setHiddenMode(m_hiddenmode);
        }
        
        if (m_changeFxdstyleseqtabs)
        {
            m_changeFxdstyleseqtabs = false;
            m_tabbedPane.setFxStyleSeqTabs(m_fxstyleseqtabs);
        }

        if (m_changeOnetablineonly)
        {
            m_changeOnetablineonly = false;
        }

        if (m_changeTabbackground)
        {
            m_changeTabbackground = false;
        }

        if (m_changeBackground)
        {
            m_changeBackground = false;
        }

        if (m_changeBackgroundunselected)
        {
            m_changeBackgroundunselected = false;
        }
        
        if( m_changeTabplacement )
        {
        	m_changeTabplacement = false;
        	m_tabbedPane.setTabplacement (m_tabplacement);
        }

        if (m_changeValue)
        {
            m_changeValue = false;
            // A negative index, including the -1 default, clears the flag without selecting
            // anything. Any exception from selectTab is logged at info level and does not break
            // the rest of the apply pass.
            if (m_value >= 0)
            {
                try
                {
                    m_tabbedPane.selectTab(m_value, false);
                }
                catch (Exception exc)
                {
                    CLog.L.log(CLog.LL_INF, "Problems setting the tab index", exc);
                }
            }
        }

    }


    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        // Moves the visual tab in the pane first, then lets the superclass reorder the element's
        // children, so pane order and child order stay aligned. Children that are not tabs are
        // only reordered by the superclass.
        if (child instanceof TABBEDPANETABElement)
        {
            TABBEDPANETABElement childTab = (TABBEDPANETABElement) child;
            CC_TabPane.ContentPane tab = childTab.getTab();
            m_tabbedPane.moveTab(tab, toIndex);
        }
        super.moveChildElement(child, toIndex);
    }

    @Override
    public void updateComponentAfterCreation()
    {
        super.updateComponentAfterCreation();
    }

    /**
     * updateComponentAfterChildUpdate
     *      resetting value
     */
    @Override
    public void updateComponentAfterChildUpdate()
    {
        // After the children change, the stored index is selected again, so the pane keeps showing
        // the same tab index. With no index set (-1), the pane's own selection is left alone.
        if (m_value >= 0)
        {
            try
            {
                if (m_value >= 0)
                    m_tabbedPane.selectTab(m_value, false, true);
                else
                    m_tabbedPane.selectTab(0, false, true);
            }
            catch (Exception exc)
            {
                CLog.L.log(CLog.LL_INF, "Problems setting the tab index", exc);
            }
        }
    };

    protected void processChangeByUser(int index)
    {
        // Keeps m_value in step with the user's choice, so a later updateComponentAfterChildUpdate
        // reselects the tab the user picked. Example: choosing the third tab stores 2 and
        // registers "2" under this element's id.
        m_value = index;
        registerDirtyInformation(getId(), m_value + "");
    }

    protected void processCloseByUser(int index)
    {
        try
        {
            // The pane's index is matched against the tab children in the order
            // findChildElementsOfClass returns them. An out-of-range index or a failure in
            // reactOnClose is logged, not thrown.
            List<PageElement> pes = findChildElementsOfClass(TABBEDPANETABElement.class);
            TABBEDPANETABElement tpt = (TABBEDPANETABElement) pes.get(index);
            tpt.reactOnClose();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem when processing closing within tab", t);
        }
    }

    private boolean checkIfOneChildHasHeightIfUnselected()
    {
        List<PageElement> children = getChildren();
        for (PageElement child : children)
        {
            if (child instanceof TABBEDPANETABElement)
            {
                TABBEDPANETABElement pe = (TABBEDPANETABElement) child;
                if (pe.getHeightifunselectedAsInt() >= 0)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
