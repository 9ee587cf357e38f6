/*
 * Represents one item inside a parent paint-area element and obtains that item from the parent.
 * Bounds, z-order and interaction attributes arrive as strings with change flags, and
 * applyComponentData pushes the flagged values onto the item. The first apply places the item
 * directly by setting current and next bounds alike; later bounds changes set only the next
 * bounds. When the user finishes moving or resizing, the item's current bounds are encoded and
 * registered as dirty information under the element id. A child element's component becomes the
 * item's content.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.clientfx.util.valuemgmt.CCRectangleWP;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PaintArea;
import org.daltenia.fxclient.cccontrols.impl.CC_SizeablePaintAreaItem;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

public class PAINTAREAITEMElement extends PageElementColumn implements CC_SizeablePaintAreaItem.IListener
{

    /**
     * Fallback rectangle of 0,0,100,100 used when a bounds string does not decode.
     */
    static CCRectangleWP                    DUMMYBOUNDS                   = new CCRectangleWP(0, 0, 100, 100);

    /**
     * True until the first applyComponentData, which places the item at once instead of only
     * setting next bounds.
     */
    boolean                                 m_boundsNotSet                = true;
    CC_PaintArea.PaintAreaItem              m_paintAreaItem;
    CCRectangleWP                           m_bounds                      = new CCRectangleWP(0, 0, 100, 100);
    /**
     * Z-order taken from the same string as the bounds; -1 when decodeZOrder finds no value.
     */
    int m_zorder                                                          = -1;
    boolean                                 m_changeBounds                = false;
    boolean                                 m_resizingenabled             = false;
    boolean                                 m_changeResizingenabled       = false;
    String                                  m_resizingdirection;
    boolean                                 m_changeResizingdirection     = false;
    boolean                                 m_movingenabled               = false;
    boolean                                 m_changedMovingenabled        = false;
    String                                  m_movingdirection;
    boolean                                 m_changeMovingdirection       = false;
    boolean                                 m_movetofrontonmouseover      = true;
    boolean                                 m_snappingenabled             = true;
    boolean                                 m_changeSnappingenabled       = false;
    boolean                                 m_selected                    = false;
    boolean                                 m_changeSelected              = false;
    boolean                                 m_changeMovetofrontonmouseover= false;

    public void setBounds(String bounds)
    {
        // Both values come from one string, so setting bounds always resets the z-order too, to -1
        // when the string carries none.
        m_bounds = FXValueManager.decodeRectangleWP(bounds, DUMMYBOUNDS);
        m_zorder = ValueManager.decodeZOrder(bounds, -1);
        m_changeBounds = true;
    }

    public String getBounds()
    {
        return FXValueManager.encodeRectangleWP(m_bounds);
    }

    public void setResizingenabled(String resizingenabled)
    {
        m_resizingenabled = ValueManager.decodeBoolean(resizingenabled, false);
        m_changeResizingenabled = true;
    }

    public String getResizingenabled()
    {
        return m_resizingenabled + "";
    }

    public void setResizingdirection(String resizingdirection)
    {
        m_resizingdirection = resizingdirection;
        m_changeResizingdirection = true;
    }

    public String getResizingdirection()
    {
        return m_resizingdirection;
    }

    public void setMovingenabled(String movingenabled)
    {
        m_movingenabled = ValueManager.decodeBoolean(movingenabled, false);
        m_changedMovingenabled = true;
    }

    public String getMovingenabled()
    {
        return m_movingenabled + "";
    }

    public void setMovingdirection(String movingdirection)
    {
        m_movingdirection = movingdirection;
        m_changeMovingdirection = true;
    }

    public String getMovingdirection()
    {
        return m_movingdirection;
    }

    public void setMovetofrontonmouseover(String movetofrontonmouseover)
    {
        // Falls back to true when the string does not decode, so items come to the front on
        // mouse-over by default.
        m_movetofrontonmouseover = ValueManager.decodeBoolean(movetofrontonmouseover, true);
        m_changeMovetofrontonmouseover = true;
    }

    public String getMovetofrontonmouseover()
    {
        return m_movetofrontonmouseover + "";
    }

    public void setSnappingenabled(String snappingenabled)
    {
        // Also falls back to true, so snapping stays on for undecodable input.
        m_snappingenabled = ValueManager.decodeBoolean(snappingenabled, true);
        m_changeSnappingenabled = true;
    }

    public String getSnappingenabled()
    {
        return m_snappingenabled + "";
    }

    public void setSelected(String selected)
    {
        m_selected = ValueManager.decodeBoolean(selected, false);
        m_changeSelected = true;
    }

    public String getSelected()
    {
        return m_selected + "";
    }

    @Override
    public void createComponent()
    {
        // The parent must be a PAINTAREAElement whose paint area already exists. This element is
        // passed as the item's listener, but its own reactOn methods are empty.
        m_paintAreaItem = getParent().createPaintAreaItem(this);
        // This listener reports only finished moves and resizes, by encoding the item's current
        // bounds and registering them as dirty under this element's id. Updates during a drag send
        // nothing.
        m_paintAreaItem.setListener(new CC_SizeablePaintAreaItem.IListener()
        {

            public void reactOnSizeUpdate(CC_SizeablePaintAreaItem source, int newWidth, int newHeight)
            {

            }

            public void reactOnSizeUpdateFinished(CC_SizeablePaintAreaItem source, int newWidth, int newHeight)
            {
                String boundsCSV = FXValueManager.encodeRectangleWP(m_paintAreaItem.getCurrentBounds());
                registerDirtyInformation(getId(), boundsCSV);
            }

            public void reactOnPositionUpdate(CC_SizeablePaintAreaItem source, int newX, int newY)
            {

            }

            public void reactOnPositionUpdateFinished(CC_SizeablePaintAreaItem source, int newX, int newY)
            {
                String boundsCSV = FXValueManager.encodeRectangleWP(m_paintAreaItem.getCurrentBounds());
                registerDirtyInformation(getId(), boundsCSV);
            }

            public void reactOnSelection(CC_SizeablePaintAreaItem source)
            {

            }

        });
        // The range-selection listener on the item always sends a "rangeselection" call with left,
        // top, width and height to the server under this element's id plus ".action". Unlike the
        // parent element, no attribute switches this off.
        m_paintAreaItem.setListener(new CC_PaintArea.IListener() {
        
            @Override
            public void reactOnRangeSelection(CCRectangle selectedRange)
            {
                String message = ValueManager.encodeMethod("rangeselection", 
                    new String[]{selectedRange.getLeft()+"", selectedRange.getTop()+"", selectedRange.getWidth()+"", selectedRange.getHeight()+""});
                getPage().callServerWhenPossible(PAINTAREAITEMElement.this, getId() + ".action", message, null);
            }
            
        });
    }

    @Override
    public void destroyElement()
    {
        // The item is taken out of the parent's paint area before the superclass teardown, and the
        // fields are cleared only afterwards.
        getParent().removePaintAreaItem(m_paintAreaItem);
        super.destroyElement();
        m_paintAreaItem = null;
        m_bounds = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_paintAreaItem;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // On the first apply, current and next bounds and z-order get the same values, so the item
        // appears in place with nothing to move between. m_changeBounds is cleared so the block
        // below does not set the next bounds again.
        if (m_boundsNotSet)
        {
            m_changeBounds = false;
            m_boundsNotSet = false;
            m_paintAreaItem.setCurrentBounds(m_bounds);
            m_paintAreaItem.setNextBounds(m_bounds);
            m_paintAreaItem.setZorder(m_zorder);
            m_paintAreaItem.setNextZOrder(m_zorder);
        }
        if (m_changeBounds)
        {
            m_changeBounds = false;
            // Later changes touch only the next bounds and z-order, leaving the current bounds as
            // the item's starting point.
            m_paintAreaItem.setNextBounds(m_bounds);
            m_paintAreaItem.setNextZOrder(m_zorder);
        }
        if (m_changeMovetofrontonmouseover)
        {
            m_changeMovetofrontonmouseover = false;
            m_paintAreaItem.setMoveToFrontOnMouseOver(m_movetofrontonmouseover);
        }
        if (m_changeSnappingenabled)
        {
            m_changeSnappingenabled = false;
            m_paintAreaItem.setSnappingenabled(m_snappingenabled);
        }
        if (m_changeResizingenabled)
        {
            m_changeResizingenabled = false;
            m_paintAreaItem.setResizingEnabled(m_resizingenabled);
        }
        if (m_changeResizingdirection)
        {
            m_changeResizingdirection = false;
            m_paintAreaItem.setResizingDirection(m_resizingdirection);
        }
        if (m_changedMovingenabled)
        {
            m_changedMovingenabled = false;
            m_paintAreaItem.setMovingEnabled(m_movingenabled);
        }
        if (m_changeMovingdirection)
        {
            m_changeMovingdirection = false;
            m_paintAreaItem.setMovingDirection(m_movingdirection);
        }
        if (m_changeSelected)
        {
            m_changeSelected = false;
            m_paintAreaItem.setSelected(m_selected);
        }
    }

    /**
     * Required by CC_SizeablePaintAreaItem.IListener; nothing happens here, since finished moves
     * and resizes are reported by the listener installed in createComponent.
     */
    @Override
    public void reactOnSizeUpdate(CC_SizeablePaintAreaItem source, int newWidth, int newHeight)
    {
    }

    @Override
    public void reactOnSizeUpdateFinished(CC_SizeablePaintAreaItem source, int newWidth, int newHeight)
    {
    }

    @Override
    public void reactOnPositionUpdate(CC_SizeablePaintAreaItem source, int newX, int newY)
    {
    }

    @Override
    public void reactOnPositionUpdateFinished(CC_SizeablePaintAreaItem source, int newX, int newY)
    {
    }

    @Override
    public void reactOnSelection(CC_SizeablePaintAreaItem source)
    {
    }

    @Override
    public void registerChild(PageElement child)
    {
        super.registerChild(child);
        // Only children with a component contribute; each such component is set as the item's
        // content.
        if (child.getComponent() != null)
        {
            m_paintAreaItem.setContent(child.getComponent());
        }
    }

    @Override
    public PAINTAREAElement getParent()
    {
        // Casts the generic parent, so a parent of any other type throws ClassCastException.
        // createComponent and destroyElement reach the parent through this method.
        return (PAINTAREAElement) super.getParent();
    }
}
