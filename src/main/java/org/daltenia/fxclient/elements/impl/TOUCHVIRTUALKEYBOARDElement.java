/*
 * Shows an on-screen keyboard whose layout follows whichever control has focus, using a focus
 * listener registered globally in createComponent and removed in destroyElement. A focused text
 * input gets its own touch layout or the element's default one, while any other control gets the
 * minimal layout. When focus is lost the keyboard is cleared only after a delay and only if no new
 * focus arrived meanwhile.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_TextInputControl;
import org.daltenia.fxclient.cccontrols.impl.CC_TouchFieldGeneric;
import org.daltenia.fxclient.controls.CCFocusTracker;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCGlobalFocusListeners;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * The <TOUCHVIRTUALKEYBOARD> element provides access to a virtual keyboard whose layout
 * follows the currently focused control.
 * 
 */
public class TOUCHVIRTUALKEYBOARDElement extends PageElementColumn
{
    CC_TouchFieldGeneric   m_touchField;

    // ===============================================================
    // focus binding
    // ===============================================================
    class MyGlobalFocusListener implements CCGlobalFocusListeners.IFocusListener
    {
        /**
         * Counts focus gains so a delayed clear can tell whether another control was focused in
         * the meantime.
         */
        long i_focusGainedCounter = 0;

        @Override
        public void reactOnFocusGained(CC_Control control)
        {
            i_focusGainedCounter++;
            renderTouchLayoutForControl(control);
        }

        @Override
        public void reactOnFocusLost(final CC_Control control)
        {
            // The count is captured now and compared later: losing focus at count 3 and gaining it
            // elsewhere before the delayed run makes the count 4, so the layout is kept.
            final long nowCounter = i_focusGainedCounter;
            CCFxUtil.invokeMuchLater(new Runnable() {
                @Override
                public void run()
                {
                    // check if in the discrete amount of time we have not yet received a
                    // different focus
                    if (nowCounter == i_focusGainedCounter) m_touchField.clearLayout();
                }
            });
        }
    }

    private void renderTouchLayoutForControl(CC_Control control)
    {
        // The control's own layout is logged before the fallback, so the log shows null for
        // controls without one.
        String touchLayout = control.getTouchlayout();
        CLog.L.log(CLog.LL_INF, new StringBuilder("Control focused - now presenting touch layout: ").append(touchLayout).toString());
        if (touchLayout == null) touchLayout = m_touchlayout;
        // Only text inputs use the resolved layout; other controls always get m_touchlayoutmin.
        if (control instanceof CC_TextInputControl) m_touchField.displayLayout(touchLayout);
        else
        {
            m_touchField.displayLayout(m_touchlayoutmin);
        }
    }

    // ===============================================================
    // attributes
    // ===============================================================
    boolean              m_withnavigationkeys   = true;
    boolean              m_changeWithnavigationkeys = false;

    protected String     m_touchlayout          = "qwert";
    boolean              m_changeTouchlayout    = false;

    /**
     * Read at each focus gain of a non-text control, so a new value takes effect on the next focus
     * change without a change flag.
     */
    protected String     m_touchlayoutmin       = "min";

    MyGlobalFocusListener m_globalFocusListener = new MyGlobalFocusListener();

    /**
     * Default touch layout, used for controls that do not define their own one
     * 
     * @param value
     */
    @Override
    public void setTouchlayout(String value)
    {
        m_touchlayout = value;
        m_changeTouchlayout = true;
    }

    @Override
    public String getTouchlayout()
    {
        return m_touchlayout;
    }

    public void setTouchlayoutmin(String value)
    {
        m_touchlayoutmin = value;
    }

    public String getTouchlayoutmin()
    {
        return m_touchlayoutmin;
    }

    public void setWithnavigationkeys(String value)
    {
        m_withnavigationkeys = ValueManager.decodeBoolean(value, true);
        m_changeWithnavigationkeys = true;
    }

    public String getWithnavigationkeys()
    {
        return "" + m_withnavigationkeys;
    }

    @Override
    public void createComponent()
    {
        m_touchField = new CC_TouchFieldGeneric(getPage(), "Virtual Keyboard", false, getPage().getTouchLayoutURL(), true, false, null);
        // placed by its row like any column, not as a top layout at the row's origin
        m_touchField.setTopLayout(false);
        // qwert is shown until a focus event or the check below picks another layout.
        m_touchField.displayLayout("qwert");
        CCGlobalFocusListeners.addFocusListener(m_globalFocusListener);
        // A control focused before the listener was added sends no gain event, so its layout is
        // rendered here.
        CC_Control currentControl = CCFocusTracker.getCurrentlyFocuedControl();
        if (currentControl != null) renderTouchLayoutForControl(currentControl);
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        m_touchField.destroy();
        m_touchField = null;
        // Removing the listener stops focus events from reaching the discarded keyboard.
        CCGlobalFocusListeners.removeFocusListener(m_globalFocusListener);
        m_globalFocusListener = null;
    }

    @Override
    public CC_Control getComponent()
    {
        return m_touchField;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        if (m_changeWithnavigationkeys)
        {
            m_changeWithnavigationkeys = false;
            m_touchField.setWithNavigationKeys(m_withnavigationkeys);
        }
        if (m_changeTouchlayout)
        {
            m_changeTouchlayout = false;
            // Only the control's default text layout is updated; focus handling reads
            // m_touchlayout directly, so the new value applies at the next focus gain.
            m_touchField.setDefaultTextLayout(m_touchlayout);
        }
    }
}
