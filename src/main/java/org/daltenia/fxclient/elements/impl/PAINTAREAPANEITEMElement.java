package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.clientfx.util.valuemgmt.CCRectangle;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PaintArea;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * A container placed at absolute bounds on the parent paint area; its rows are laid out in the
 * pane item that the paint area creates. Its bounds string also carries the z-order.
 */
public class PAINTAREAPANEITEMElement extends PageElementContainer
{

    /**
     * Fallback used when a bounds string cannot be decoded.
     */
    static CCRectangle                      DUMMYBOUNDS                   = new CCRectangle(0, 0, 100, 100);

    /**
     * Stays true until the first applyComponentData, which places the pane directly instead of
     * moving it.
     */
    boolean                                 m_boundsNotSet                = true;
    CC_PaintArea.PaintAreaPaneItem          m_paintAreaPaneItem;
    CCRectangle                             m_bounds                      = new CCRectangle(0, 0, 100, 100);
    /**
     * -1 is also the value when the bounds string carries no z-order.
     */
    int                                     m_zorder                      = -1;
    boolean                                 m_changeBounds                = false;

    public void setBounds(String bounds)
    {
        m_bounds = FXValueManager.decodeRectangle(bounds, DUMMYBOUNDS);
        m_zorder = ValueManager.decodeZOrder(bounds, -1);
        // The new bounds reach the pane item only in the next applyComponentData.
        m_changeBounds = true;
    }

    public String getBounds()
    {
        return FXValueManager.encodeRectangle(m_bounds);
    }

    @Override
    public void createComponent()
    {
        // The pane item is created by the parent, which must be a PAINTAREAElement whose paint
        // area already exists.
        m_paintAreaPaneItem = getParent().createPaintAreaPaneItem();
    }

    @Override
    public void destroyElement()
    {
        // The pane item leaves the parent's paint area before the container is destroyed. Bounds
        // and pane item are cleared last, so they still exist during super.destroyElement.
        getParent().removePaintAreaPaneItem(m_paintAreaPaneItem);
        super.destroyElement();
        m_paintAreaPaneItem = null;
        m_bounds = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_paintAreaPaneItem;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // The first bounds are set as current and next bounds, so the pane starts at its place;
        // later bounds only set the next bounds, which the paint area moves to on its next step.
        if (m_boundsNotSet)
        {
            // Cleared here so that the block below does not set the same bounds a second time.
            m_changeBounds = false;
            m_boundsNotSet = false;
            m_paintAreaPaneItem.setCurrentBounds(m_bounds);
            m_paintAreaPaneItem.setNextBounds(m_bounds);
            m_paintAreaPaneItem.setZorder(m_zorder);
        }
        if (m_changeBounds)
        {
            // Bounds set after the first apply only become the target; the current bounds stay
            // until the paint area moves the pane.
            m_changeBounds = false;
            m_paintAreaPaneItem.setNextBounds(m_bounds);
            m_paintAreaPaneItem.setZorder(m_zorder);
        }
    }

    /**
     * The cast holds only when the parent element is a PAINTAREAElement.
     */
    @Override
    public PAINTAREAElement getParent()
    {
        return (PAINTAREAElement) super.getParent();
    }
}
