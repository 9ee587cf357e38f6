/*
 * Wraps a CC_PaintArea as a page element whose attributes arrive as strings. Each setter decodes
 * its value and usually raises a matching change flag, and applyComponentData later pushes the
 * flagged values onto the paint area. createComponent builds the paint area and hooks two
 * listeners. One is on the shared message bus and queues an animation step when a message's
 * command equals the command filter. The other is on the paint area and reports range selections
 * to the server. Child columns that are not paint-area item elements are wrapped in paint-area
 * items when registered, and remembered so removeChild can take them out again.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.asynch.IMessageBusListener;
import org.daltenia.client.asynch.Message;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.clientfx.util.valuemgmt.CCRectangleWP;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PaintArea;
import org.daltenia.fxclient.cccontrols.impl.CC_SizeablePaintAreaItem;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

public class PAINTAREAElement extends PageElementColumn
{
    /**
     * Only whether the trigger is null matters: every call to setTrigger raises the flag, even
     * with the same value again, and so requests one animation step.
     */
    String              m_trigger                   = null;
    boolean             m_changeTrigger             = false;
    /**
     * Stays -1 when the attribute is missing or does not decode, and is handed to the paint area
     * on every applyComponentData, not only after a change.
     */
    int                 m_magnifyfactor             = -1;
    boolean             m_withuserscaling;
    boolean             m_changeWithuserscaling     = false;
    /**
     * Edit grid size; decodeInt falls back to 0 when the string does not decode.
     */
    int                 m_editgrid                  = 0;
    boolean             m_changeEditgrid            = false;
    boolean             m_editgridvisible           = true;
    boolean             m_changeEditgridvisible     = false;
    boolean             m_editgridsnapto            = true;
    boolean             m_changeEditgridsnapto      = false;
    boolean             m_withrangeselection        = false;
    boolean             m_changeWithrangeselection  = false;
    boolean             m_avoiditemanimation        = false;
    boolean             m_changeAvoiditemanimation  = false;
    /**
     * Kept as comma-separated text and only decoded in applyComponentData; a null value clears the
     * snap positions on the paint area.
     */
    String              m_snappositionshorizontal   = null;
    boolean             m_changeSnappositionshorizontal;
    String              m_snappositionsvertical     = null;
    boolean             m_changeSnappositionsvertical;
    /**
     * Message-bus command that advances the animation; while it is null every bus message is
     * ignored. It has no change flag because the bus listener reads the field directly.
     */
    String              m_commandfilter;

    public void setAvoiditemanimation(String avoiditemanimation)
    {
        // The second argument to decodeBoolean is the fallback used when the string does not
        // decode, here false.
        m_avoiditemanimation = ValueManager.decodeBoolean(avoiditemanimation, false);
        m_changeAvoiditemanimation = true;
    }

    public String getAvoiditemanimation()
    {
        return m_avoiditemanimation + "";
    }

    public void setSnappositionshorizontal(String snappositionshorizontal)
    {
        m_snappositionshorizontal = snappositionshorizontal;
        m_changeSnappositionshorizontal = true;
    }

    public String getSnappositionshorizontal()
    {
        return m_snappositionshorizontal;
    }

    public void setSnappositionsvertical(String snappositionsvertical)
    {
        m_snappositionsvertical = snappositionsvertical;
        m_changeSnappositionsvertical = true;
    }

    public String getSnappositionsvertical()
    {
        return m_snappositionsvertical;
    }

    public void setWithuserscaling(String withuserscaling)
    {
        m_withuserscaling = ValueManager.decodeBoolean(withuserscaling, false);
        m_changeWithuserscaling = true;
    }

    public String getWithuserscaling()
    {
        return m_withuserscaling + "";
    }

    public void setCommandfilter(String commandfilter)
    {
        m_commandfilter = commandfilter;
    }

    public String getCommandfilter()
    {
        return m_commandfilter;
    }

    // property "trigger": is used to trigger changes of animator transitions
    public void setTrigger(String trigger)
    {
        m_trigger = trigger;
        m_changeTrigger = true;
    }

    public String getTrigger()
    {
        return m_trigger;
    }

    // magnify factor
    public void setMagnifyfactor(String magnifyfactor)
    {
        m_magnifyfactor = ValueManager.decodeInt(magnifyfactor, -1);
    }

    public String getMagnifyfactor()
    {
        return m_magnifyfactor + "";
    }

    public void setEditgrid(String editgrid)
    {
        m_editgrid = ValueManager.decodeInt(editgrid, 0);
        m_changeEditgrid = true;
    }

    public String getEditgrid()
    {
        return m_editgrid + "";
    }

    public void setEditgridvisible(String editgridvisible)
    {
        // Falls back to true, unlike most boolean attributes here, so an undecodable value keeps
        // the grid visible.
        m_editgridvisible = ValueManager.decodeBoolean(editgridvisible, true);
        m_changeEditgridvisible = true;
    }

    public String getEditgridvisible()
    {
        return m_editgridvisible + "";
    }

    public void setEditgridsnapto(String editgridsnapto)
    {
        m_editgridsnapto = ValueManager.decodeBoolean(editgridsnapto, true);
        m_changeEditgridsnapto = true;
    }

    public String getEditgridsnapto()
    {
        return m_editgridsnapto + "";
    }

    public void setWithrangeselection(String withrangeselection)
    {
        m_withrangeselection = ValueManager.decodeBoolean(withrangeselection, false);
        m_changeWithrangeselection = true;
    }

    public String getWithrangeselection()
    {
        return m_withrangeselection + "";
    }

    boolean                                 m_changePaintareascale    = false;

    /**
     * Created with the element but only added to the message bus in createComponent;
     * destroyElement removes it and drops the reference.
     */
    MyMessageBusListener                    m_listener                = new MyMessageBusListener();

    /**
     * Links each plain column child to the item that wraps it, so removeChild can find the item to
     * take out of the paint area.
     */
    Map<PageElementColumn, CC_PaintArea.PaintAreaItem>   m_pageElementPaintAreaItems = new HashMap<>();

    CC_PaintArea m_paintArea;

    @Override
    public void createComponent()
    {
        m_paintArea = new CC_PaintArea(getPage(), null);
        m_paintArea.setListener(new MyPaintAreaListener());
        // The bus listener is registered only after the paint area exists, so a matching message
        // cannot reach a null paint area through it.
        MessageBusFactory.getInstance().addMessageBusListener(m_listener);
    }

    @Override
    public void destroyElement()
    {
        // The bus listener is removed first so no new animation steps are queued for a paint area
        // about to be dropped. m_paintArea is nulled only after super.destroyElement(), so
        // getComponent still returns it during that call.
        MessageBusFactory.getInstance().removeMessageBusListener(m_listener);
        m_listener = null;
        super.destroyElement();
        m_paintArea = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_paintArea;
    }

    @Override
    public void applyComponentData()
    {
        // Superclass data is applied before the paint-area specific attributes.
        super.applyComponentData();
        if (m_changeAvoiditemanimation)
        {
            m_changeAvoiditemanimation = false;
            m_paintArea.setAvoidItemAnimation(m_avoiditemanimation);
        }
        if (m_changeEditgrid)
        {
            m_changeEditgrid = false;
            m_paintArea.setEditgrid(m_editgrid);
        }
        if (m_changeEditgridvisible)
        {
            m_changeEditgridvisible = false;
            m_paintArea.setEditgridvisible(m_editgridvisible);
        }
        if (m_changeEditgridsnapto)
        {
            m_changeEditgridsnapto = false;
            m_paintArea.setEditgridsnapto(m_editgridsnapto);
        }
        if (m_changeWithuserscaling)
        {
            m_changeWithuserscaling = false;
        }
        if (m_changeSnappositionshorizontal)
        {
            if (m_snappositionshorizontal != null)
            {
                // The CSV text is decoded into an int array only here, in applyComponentData.
                int[] ps = ValueManager.decodeStraighIntCSV(m_snappositionshorizontal);
                m_paintArea.setSnapPositionsHorizontal(ps);
            }
            else
            {
                m_paintArea.setSnapPositionsHorizontal(null);
            }
        }
        if (m_changeSnappositionsvertical)
        {
            if (m_snappositionsvertical != null)
            {
                int[] ps = ValueManager.decodeStraighIntCSV(m_snappositionsvertical);
                m_paintArea.setSnapPositionsVertical(ps);
            }
            else
            {
                m_paintArea.setSnapPositionsVertical(null);
            }
        }
        if (m_changeTrigger)
        {
            m_changeTrigger = false;
            if (m_trigger != null)
            {
                // The step is queued with CCFxUtil.invokeLater rather than run now. The runnable
                // re-checks m_paintArea because destroyElement may have nulled it before the
                // queued step runs.
                CCFxUtil.invokeLater(new Runnable() {
        
                          public void run()
                          {
                              if (m_paintArea != null)
                              {
                                  m_paintArea.animateNextStep();
                              }
                          }
                      });
            }
        }
        if (m_changeWithrangeselection)
        {
            m_paintArea.setWithrangeselection(m_withrangeselection);
        }
        // Applied unconditionally; -1 is passed through when the attribute was never set or did
        // not decode.
        m_paintArea.setMagnifyFactor(m_magnifyfactor);
        
    }
    
    public void updatePaintAreaWithoutAnimation()
    {
        // Delegates directly, so it only works between createComponent and destroyElement, while
        // m_paintArea is not null.
        m_paintArea.updatePaintAreaWithoutAnimation();
    }

    @Override
    public void registerChild(PageElement child)
    {
        // The superclass registers every child first. Item element children are then left alone
        // because they obtain their own items through createPaintAreaItem and its siblings.
        super.registerChild(child);
        if (child instanceof PAINTAREAITEMElement) // solved by element itself
        {
            // do nothing
        }
        else if (child instanceof PAINTAREALINEITEMElement) // solved by element itself
        {
            // do nothing            
        }
        else if (child instanceof PAINTAREAPANEITEMElement) // soleved by element itself
        {
            // do nothing
        }
        else if (child instanceof PageElementColumn)
        {
            PageElementColumn childColumn = (PageElementColumn) child;
            if (child.getComponent() != null)
            {
                CC_Control childComponent = child.getComponent();
                // Any other column child with a component is wrapped in a movable, resizable item.
                // Its current and next bounds both equal the child's absolute rectangle, so it
                // starts exactly where the child already is.
                CC_PaintArea.PaintAreaItem pai = m_paintArea.createPaintAreaItem(childComponent, null);
                pai.setResizingEnabled(true);
                pai.setMovingEnabled(true);
                CCRectangle r = childColumn.getAbsRectangle();
                // Two separate CCRectangleWP objects are built from r, so current and next bounds
                // are not one shared instance.
                pai.setCurrentBounds(new CCRectangleWP(r));
                pai.setNextBounds(new CCRectangleWP(r));
                m_pageElementPaintAreaItems.put(childColumn, pai);
            }
        }
    }

    protected CC_Control getComponentForHightlighting()
    {
        return m_paintArea;
    }

    @Override
    public void removeChild(PageElement child)
    {
        // Item element children manage their own items, so here they are only unregistered through
        // the superclass.
        if (child instanceof PAINTAREAITEMElement) // solved by element itself
        {
            super.removeChild(child);
        }
        else if (child instanceof PAINTAREALINEITEMElement) // solved by element itself
        {
            super.removeChild(child);
        }
        else if (child instanceof PAINTAREAPANEITEMElement) // solved by element itself
        {
            super.removeChild(child);
        }
        else if (child instanceof PageElementColumn)
        {
            // Columns registered without a component were never wrapped, so only those with a
            // component have an item to remove.
            if (child.getComponent() != null)
            {
                CC_PaintArea.PaintAreaItem pai = m_pageElementPaintAreaItems.get(child);
                removePaintAreaItem(pai);
            }
            super.removeChild(child);
        }
        else
        {
            super.removeChild(child);
        }
    }

    // ---------------------------------------------------------------------------
    // item management functions (class can be used as an item container also)
    // ---------------------------------------------------------------------------
    public CC_PaintArea.PaintAreaItem createPaintAreaItem(CC_SizeablePaintAreaItem.IListener listener)
    {
        // Called by child item elements, which pass themselves as listener; it needs m_paintArea
        // and so only works after createComponent.
        return m_paintArea.createPaintAreaItem(listener);
    }

    public CC_PaintArea.PaintAreaPaneItem createPaintAreaPaneItem()
    {
        return m_paintArea.createPaintAreaPaneItem();
    }

    public CC_PaintArea.PaintAreaLineItem createPaintAreaLineItem()
    {
        return m_paintArea.createPaintAreaLineItem();
    }

    public void removePaintAreaItem(CC_PaintArea.PaintAreaItem pai)
    {
        m_paintArea.removeCCControl(pai);
    }

    public void removePaintAreaPaneItem(CC_PaintArea.PaintAreaPaneItem pai)
    {
        m_paintArea.removeCCControl(pai);
    }

    public void removePaintAreaLineItem(CC_PaintArea.PaintAreaLineItem pali)
    {
        // Line items have their own removal call on the paint area, while plain and pane items
        // both go through removeCCControl.
        m_paintArea.removePaintAreaLineItem(pali);
    }

    /**
     * Runnable used by the bus listener, with the same null check as the inline one in
     * applyComponentData and for the same reason.
     */
    public class AnimateNextStepRunner implements Runnable
    {
        public void run()
        {
            if (m_paintArea != null)
            {
                m_paintArea.animateNextStep();
            }
        }
    }

    public class MyMessageBusListener implements IMessageBusListener
    {
        
        public void reactOnMessage(Message message)
        {
            // A null filter disables the reaction entirely; otherwise the command must match
            // exactly, case included, as String.equals compares.
            if (m_commandfilter == null)
            {
                return;
            }
            if (message.getCommand().equals(m_commandfilter))
            {
                CCFxUtil.invokeLater(new AnimateNextStepRunner());
            }
        }
        
    }

    public class MyPaintAreaListener implements CC_PaintArea.IListener
    {

        @Override
        public void reactOnRangeSelection(CCRectangle selectedRange)
        {
            // Selections are dropped unless withrangeselection is on. Otherwise the server
            // receives a "rangeselection" call with left, top, width and height as strings: a 40
            // by 20 selection at 10,5 sends 10, 5, 40, 20, addressed to this element's id plus
            // ".action".
            if (m_withrangeselection)
            {
                String message = ValueManager.encodeMethod("rangeselection", 
                    new String[]{selectedRange.getLeft()+"", selectedRange.getTop()+"", selectedRange.getWidth()+"", selectedRange.getHeight()+""});
                getPage().callServerWhenPossible(PAINTAREAElement.this, getId() + ".action", message, null);
            }
        }
        
    }
}
