package org.daltenia.fxclient.elements.impl;

import java.util.Stack;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.impl.CC_Pane;
import org.daltenia.fxclient.controls.IImageLoader;
import org.daltenia.fxclient.elements.PageElement;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Stack of STACKEDPANEITEMs. The items lie on top of each other like cards, each one shifted a bit
 * to the bottom right of the one behind it, so that the edges of the items behind stay visible. An
 * item comes to the front when its trigger changes or when the user clicks on it; the click is
 * also reported to the server.
 */
public class STACKEDPANEElement extends PageElementColumn
{
    /**
     * Pixels by which each item is shifted against the item behind it.
     */
    static int s_itemOffset = 12;

    class ItemStackPane extends CC_Pane
    {
        public ItemStackPane(IImageLoader imageLoader)
        {
            super(imageLoader);
        }

        @Override
        protected CCDimension calculateMinimumSize()
        {
            // The minimum size is that of the largest item, plus room for all shifts.
            CCDimension result = new CCDimension(0, 0);
            for (CC_Control ccc : getCCChildren())
            {
                CCDimension dim = ccc.getMinimumSize();
                result.width = Math.max(result.width, dim.width);
                result.height = Math.max(result.height, dim.height);
            }
            // Example: 3 items of at most 100x50 with an offset of 12 give offsets 24 and a
            // minimum size of 124x74.
            int offsets = findOffsets();
            return new CCDimension(result.width + offsets, result.height + offsets);
        }

        /**
         * The first child is the item at the back, the last one the item in front.
         */
        @Override
        protected void layoutCCChildren(int width, int height)
        {
            // Every item gets the same size, the pane size minus all shifts. Example: width 200
            // and 3 items give items 176 wide at x 0, 12 and 24, so the front item ends exactly at
            // 200. Math.max keeps the size at 0 when the pane is smaller than the shifts.
            int offsets = findOffsets();
            for (int i = 0; i < getCCChildren().size(); i++)
                getCCChildren().get(i).setBounds(i * s_itemOffset, i * s_itemOffset, Math.max(0, width - offsets), Math.max(0, height - offsets));
        }

        private int findOffsets()
        {
            // Math.max keeps an empty pane at 0 instead of -12.
            return Math.max(0, getCCChildren().size() - 1) * s_itemOffset;
        }

        @Override
        protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack)
        {
            super.reactOnEvent(ccEvent, controlStack);
            // The pane reacts only after the superclass has processed the event, and only to
            // presses while it is enabled.
            if (ccEvent.getId() != EVENT_mousePressed || controlStack.isEmpty() || !getCCEnabled())
                return;
            // Only a control that is one of the item components matches below; any other top of
            // the stack is ignored.
            CC_Control itemComponent = controlStack.peek();
            // A press on the item that is already in front is not reported to the server.
            if (itemComponent == getCCChildren().get(getCCChildren().size() - 1))
                return;
            // Only STACKEDPANEITEMElement children can be brought to the front.
            for (PageElement child : STACKEDPANEElement.this.getChildren())
            {
                if (child.getComponent() == itemComponent && child instanceof STACKEDPANEITEMElement)
                {
                    bringToFront((STACKEDPANEITEMElement) child);
                    ((STACKEDPANEITEMElement) child).notifyServerBroughtToFront();
                    return;
                }
            }
        }
    }

    ItemStackPane m_pane;

    /**
     * The item last brought to the front; it stays there when further items are added.
     */
    CC_Control m_frontComponent;

    @Override
    public void createComponent()
    {
        m_pane = new ItemStackPane(getPage());
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_pane = null;
        m_frontComponent = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_pane;
    }

    @Override
    public void registerChild(PageElement child)
    {
        // Children without a component are left out of the stack.
        if (child.getComponent() == null)
            return;
        m_pane.addCCControl(child.getComponent());
        // New items are appended at the end, which is the front, so the remembered front item is
        // moved back on top. The parent check skips a front item that has already been removed.
        if (m_frontComponent != null && m_frontComponent.getCCParent() == m_pane)
            moveToFront(m_frontComponent);
    }

    @Override
    public void removeChild(PageElement child)
    {
        // The component leaves the pane before the superclass removes the child element.
        m_pane.removeCCControl(child.getComponent());
        super.removeChild(child);
    }

    public void bringToFront(STACKEDPANEITEMElement item)
    {
        m_frontComponent = item.getComponent();
        // If the item is not yet in the pane, registerChild moves it to the front once it is
        // added.
        if (m_frontComponent.getCCParent() == m_pane)
            moveToFront(m_frontComponent);
    }

    private void moveToFront(CC_Control component)
    {
        // The last child is the front item in layoutCCChildren; toFront also puts the node on top
        // in the scene graph.
        m_pane.moveCCControl(m_pane.getCCChildren().size() - 1, component);
        component.toFront();
    }
}
