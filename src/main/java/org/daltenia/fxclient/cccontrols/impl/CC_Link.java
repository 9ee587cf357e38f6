/*
 * Wraps a JavaFX Hyperlink as a CC control that reports actions to one listener. It can switch to
 * a separate font, background, foreground and alignment once the link is visited. Each of the four
 * apply methods uses the visited value only when one is set and the Hyperlink reports visited;
 * otherwise it falls back to the normal value or to the superclass behaviour. The styles are
 * reapplied whenever the visited property changes, and again, deferred, after each action. Actions
 * come from mouse clicks and from SPACE or ENTER key presses while the control is enabled.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.version.JavaVersion;
import org.daltenia.clientfx.util.valuemgmt.FXValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Wrapper for Hyperlink
 */
public class CC_Link extends CC_ControlHoldingInnerControl<Hyperlink> {

    public static interface IListener {
        public void reactOnAction(CC_Event ccEvent);
    }

    /**
     * The single action listener. When it is null, actions only trigger the deferred restyle.
     */
    IListener m_listener;

    /**
     * Visited variants of font, background and foreground. Null or empty means the visited state
     * gets no special styling for that aspect.
     */
    String m_ccFontVisited;

    String m_ccBackgroundVisited;

    String m_ccForegroundVisited;

    /**
     * Null means no visited alignment; set it through setCCAlignVisited.
     */
    ICCConstants.ALIGN m_ccAlignVisited;

    public CC_Link(IImageLoader imageLoader) {
        super(new Hyperlink(), imageLoader);
        init();
    }

    private void init() {
        // Reapplies all four styles, so a change of the visited flag in either direction switches
        // between the normal and the visited values.
        getNode().visitedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                applyCCFont();
                applyCCBackground();
                applyCCForeground();
                applyCCAlign();
            }
        });
    }

    @Override
    protected boolean checkIfControlSupportsRollover() {
        return true;
    }

    @Override
    protected boolean checkIfControlSupportsMouseOrKeyAction() {
        return true;
    }

    public String getCCFontVisited() {
        return m_ccFontVisited;
    }
    public void setCCFontVisited(String ccFontVisited) {
        this.m_ccFontVisited = ccFontVisited;
        applyCCFont();
    }
    public String getCCBackgroundVisited() {
        return m_ccBackgroundVisited;
    }
    public void setCCBackgroundVisited(String ccBackgroundVisited) {
        this.m_ccBackgroundVisited = ccBackgroundVisited;
        applyCCBackground();
    }
    public String getCCForegroundVisited() {
        return m_ccForegroundVisited;
    }
    public void setCCForegroundVisited(String ccForegroundVisited) {
        this.m_ccForegroundVisited = ccForegroundVisited;
        applyCCForeground();
    }

    public String getCCAlignVisited() {
        // Returns the string "null" when no visited alignment is set, because of the string
        // concatenation.
        return "" + m_ccAlignVisited;
    }

    public void setCCAlignVisited(String ccAlignVisited) {
        // Null or empty clears the visited alignment. Any other text is decoded, with LEFT used as
        // the fallback.
        m_ccAlignVisited = (ccAlignVisited == null || ccAlignVisited.length() == 0) ? null
                : FXValueManager.decodeAlign(ccAlignVisited, ICCConstants.ALIGN.LEFT);
        applyCCAlign();
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public String getControlContent() {
        return getNode().getText();
    }

    public ObservableList<Node> getChildren() {
        return super.getChildren();
    }

    public void setText(String text) {
        getNode().setText(text);
        // New text can change the size the control needs, so the size change is reported.
        notifyChangeOfControlSize();
    }

    public void setGraphic(Node graphicNode) {
        getNode().setGraphic(graphicNode);
    }

    /**
     * Minimum size is adjusted by one pixel, depending on Java version and rotation
     */
    protected CCDimension calculateMinimumSize() {
        // Adjusts the superclass size by one pixel per dimension. With a base of 50 by 20, Java
        // before 8 gives 51 by 21. Java 8 or later gives 51 by 19 when unrotated and 49 by 21 when
        // rotated.
        CCDimension result = super.calculateMinimumSize();

        if (JavaVersion.isBeforeJava8()) {
            result = new CCDimension(result.width + 1, result.height + 1);
        } else {
            if (isRotated() == false) {
                result = new CCDimension(result.width + 1, result.height - 1);
            } else {
                result = new CCDimension(result.width - 1, result.height + 1);
            }
        }

        return result;
    }

    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        // The superclass handles the event first; the link then adds its action handling. A
        // disabled link returns without firing.
        super.reactOnEvent(ccEvent, controlStack);
        switch (ccEvent.getId()) {
        case EVENT_keyPressed: // key event
            if (getCCEnabled() == false)
                return;
            KeyCode kc = ((KeyEvent) ccEvent.getOriginalEvent()).getCode();
            // Other keys fall through to the break without firing an action.
            if (kc == KeyCode.SPACE || kc == KeyCode.ENTER) {
                callListenerReactOnAction(ccEvent);
                return;
            }
            break;
        case EVENT_mouseClicked: // mouse action
            if (getCCEnabled() == false)
                return;
            callListenerReactOnAction(ccEvent);
            return;
        }
    }

    /**
     * Component specific: FONT -> visited font is used once the link is visited
     */
    protected void applyCCFont() {
        // Once a visited font is set, the normal font m_ccFont is applied through the style
        // management directly, not via the superclass, while the link is unvisited.
        if (m_ccFontVisited == null || m_ccFontVisited.length() == 0) {
            super.applyCCFont();
        } else {
            if (getNode().isVisited() == false) {
                getStyleMgmt().setStyleFontCCSTYLE(m_ccFont);
            } else {
                getStyleMgmt().setStyleFontCCSTYLE(m_ccFontVisited);
            }
        }
    }

    /**
     * Component specific: BACKGROUND -> visited background is used once the link is visited
     */
    protected void applyCCBackground() {
        if (m_ccBackgroundVisited == null || m_ccBackgroundVisited.length() == 0) {
            super.applyCCBackground();
        } else {
            if (getNode().isVisited() == false) {
                passCCBackground(m_ccBackground);
            } else {
                passCCBackground(m_ccBackgroundVisited);
            }
        }
    }

    /**
     * Component specific: FOREGROUND -> visited foreground is used once the link is visited
     */
    protected void applyCCForeground() {
        if (m_ccForegroundVisited == null || m_ccForegroundVisited.length() == 0) {
            super.applyCCForeground();
        } else {
            if (getNode().isVisited() == false) {
                passCCForeground(m_ccForeground);
            } else {
                passCCForeground(m_ccForegroundVisited);
            }
        }
    }

    /**
     * Component specific: ALIGN -> visited alignment is used once the link is visited
     */
    protected void applyCCAlign() {
        if (m_ccAlignVisited == null) {
            super.applyCCAlign();
        } else {
            if (getNode().isVisited() == false) {
                // The vertical alignment stays m_ccValign in both states; only the horizontal
                // alignment has a visited variant.
                passCCAlign(m_ccAlign, m_ccValign);
            } else {
                passCCAlign(m_ccAlignVisited, m_ccValign);
            }
        }
    }

    private void callListenerReactOnAction(CC_Event ccEvent) {
        // The restyle is handed to CCFxUtil.invokeMuchLater instead of being run here, while the
        // listener below is called at once, within the event handling.
        CCFxUtil.invokeMuchLater(new Runnable() {
            @Override
            public void run() {
                applyCCFont();
                applyCCBackground();
                applyCCForeground();
                applyCCAlign();
            }
        });
        if (m_listener != null) {
            m_listener.reactOnAction(ccEvent);
        }
    }

    protected boolean getCompactFontStyleIsUsed() {
        return true;
    }
}
