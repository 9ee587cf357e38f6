/*
 * Plays an animation on the parent element's component each time the trigger changes, except on
 * the first apply, so building the page does not animate. The duration is derived from the step
 * count, 50 ms per step, with 400 ms when no positive count is set. Nothing plays when the local
 * client configuration turns animation off or the type is "noanimation". Failures are logged and
 * otherwise ignored.
 */
package org.daltenia.fxclient.elements.impl;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageElement;

public class CAPTUREANIMATORElement extends PageElement {

    /**
     * The value "noanimation" disables the animation entirely.
     */
    String m_animationtype = "hidetotop";

    String m_trigger;
    boolean m_changeTrigger = false;

    public void setTrigger(String value) {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    public void setAnimationtype(String value) {
        m_animationtype = value;
    }

    public String getAnimationtype() {
        return m_animationtype;
    }

    /**
     * -1 leaves the 400 ms default; the setter passes 6 as the decodeInt fallback, which gives 300
     * ms.
     */
    int m_animatestepcount = -1;

    public void setAnimatestepcount(String value) {
        m_animatestepcount = ValueManager.decodeInt(value, 6);
    }

    public String getAnimatestepcount() {
        return "" + m_animatestepcount;
    }

    @Override
    public void createComponent() {
    }

    @Override
    public CC_Control getComponent() {
        return null;
    }

    boolean m_firstApply = true;

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            m_changeTrigger = false;
            // A trigger present on the first apply only marks the initial state and does not
            // animate.
            if (m_trigger != null && m_firstApply == false) {
                captureAndAnimate();
            }
        }
        // Cleared after every apply, whether or not the trigger changed.
        m_firstApply = false;
    }

    /*
     * MAIN METHOD
     */
    public void captureAndAnimate() {
        CLog.L.log(CLog.LL_INF, "Animation was triggered");
        if (!LocalClientConfiguration.getAnimate())
            return;
        if ("noanimation".equals(m_animationtype))
            return;
        try {
            CLog.L.log(CLog.LL_INF, "A 1");
            // The animation works on the parent's component; without one, nothing is animated.
            CC_Control pc = getParent().getComponent();
            if (pc != null) {
                CLog.L.log(CLog.LL_INF, "A 2");
                long duration = 400;
                if (m_animatestepcount > 0) {
                    // Example: 8 steps give 8 * 50 = 400 ms, and 3 steps give 150 ms.
                    duration = m_animatestepcount * 50;
                }
                CCFxUtil.animateNodeInGlassPane(pc, m_animationtype, duration);
            }
        } catch (Throwable t) {
            // Errors are logged at info level and the animation is skipped; the caller is not
            // affected.
            CLog.L.log(CLog.LL_INF, "Error occurred during captureAndAnimate: " + t.toString());
        }
    }

    /*
     * END OF MAIN METHOD
     */

}
