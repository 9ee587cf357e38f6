package org.daltenia.fxclient.elements.impl;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElementContainer;

/**
 * Content area of an OUTLOOKBAR: a container that the parent's button stack shows below the
 * selected item. When the selection changes, the old content is animated away and, after the
 * server's answer, the content is animated in at its new place.
 */
public class OUTLOOKBARCONTENTElement extends PageElementContainer
{
    CC_FlexTable m_table;

    /**
     * Set by animateHide, so that the next animateShow animates the content.
     */
    boolean m_showPending = false;

    @Override
    public void createComponent()
    {
        m_table = new CC_FlexTable(getPage());
    }

    @Override
    public void destroyElement()
    {
        ((OUTLOOKBARElement) getParent()).unregisterOUTLOOKBARCONTENT(this);
        // The parent drops its reference to this content before the container itself is destroyed;
        // the table is cleared only afterwards, so it still exists during super.destroyElement.
        super.destroyElement();
        m_table = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_table;
    }

    /**
     * The table becomes the content of the parent's button stack instead of being added as a child
     * control.
     */
    @Override
    public void registerComponent()
    {
        ((OUTLOOKBARElement) getParent()).registerOUTLOOKBARCONTENT(this);
    }

    /**
     * Without an animation type the content slides out towards the newly selected item: to the top
     * when it lies below, to the bottom otherwise.
     */
    public void animateHide(boolean greaterIndexWasSelected, String animationtype)
    {
        // "noanimation" leaves m_showPending unchanged, so a later animateShow only animates if an
        // earlier hide asked for it.
        if ("noanimation".equals(animationtype))
            return;
        String type = animationtype;
        // An explicit animation type wins over the direction.
        if (type == null)
            type = greaterIndexWasSelected ? "hidetotop" : "hidetobottom";
        CCFxUtil.animateNodeInGlassPane(m_table, type);
        m_showPending = true;
    }

    public void animateShow()
    {
        // A show without a preceding animated hide does nothing; each hide allows exactly one
        // animated show.
        if (!m_showPending)
            return;
        m_showPending = false;
        CCFxUtil.animateNodeInGlassPane(m_table, "fogdark");
    }
}
