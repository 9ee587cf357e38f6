/*
 * A tree row control that places, from left to right, a level-based indent, a clickable status
 * icon, an optional between component, an optional image and a text label, and reports toggle
 * requests to registered listeners. construct must run after the constructor and before the other
 * methods, because it creates the status icon and label that text, styling, layout and sizing code
 * dereference. Clicks on the status icon and certain key presses on the node both pass through
 * throwToggleEvent, which nudges the label and calls the listeners with a string naming the
 * trigger. Level, image and the show-only-sub-component flag call notifyChangeOfControlSize, so
 * layoutCCChildren and calculateMinimumSize recompute with the same indent arithmetic.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.animation.Animation;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.ComponentOrientator;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Tree node covering multiple specific components: iconstatus (used for the
 * open/close information), an optional image, icontext (text shown either by a
 * simple or by a smart label).
 * <p/>
 * The status icon, the image and the between component are added directly to
 * the children list of the tree node, not as CC controls.
 */
public class CC_SingleTreeNode extends CC_Pane {

    /**
     * Receives toggle requests; within this class eventInfo is one of "toggle", "space", "plus",
     * "minus", "left" or "right".
     */
    public interface IListener {
        // called on toggle actions of the node (including the event info)
        public void reactOnAction(String eventInfo);
    }

    /**
     * Registered for every mouse event type in construct, but handle only acts on presses, moving
     * focus to the tree node.
     */
    class MyMouseListener implements EventHandler<MouseEvent> {
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void handle(MouseEvent event) {
            if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                CCFocusSetter.requestFocus(CC_SingleTreeNode.this, this);
            }
        }
    }

    /**
     * When true, layout hides the label and image and gives the between component all width right
     * of the status icon.
     */
    boolean m_onlyShowSubComponent = false;

    CC_Image m_iconstatus;
    CC_Control m_icontext;
    /**
     * Kept so setImage can skip rebuilding the image view when the same instance is set again.
     */
    Image m_image;
    
    ImageView m_imageView;
    /**
     * Added as a plain JavaFX child, not through addCCControl, and placed right after the status
     * icon.
     */
    CC_Control m_betweenComponent;

    /**
     * Raw text as given to setText, before any smart-label conversion; getContent and
     * getControlContent return it.
     */
    String m_text;
    int m_level;

    /**
     * m_DIST20 is the width of the status icon slot, m_DISTLEVEL the indent per level (replaced by
     * setLevelWidth) and m_DIST5 the small spacing between parts.
     */
    int m_DIST20 = Scale.calculateScaledSize(20);
    int m_DISTLEVEL = m_DIST20;
    int m_DIST5 = Scale.calculateScaledSize(5);

    boolean m_useSmartLabel = false;
    
    public CC_SingleTreeNode(IImageLoader imageLoader) {
        super(imageLoader);
    }

    public void construct(boolean useSmartLabel) {

        m_useSmartLabel = useSmartLabel;

        setCCFocusable(true);

        // The icon subclass lets its base class handle the event first, then turns a mouse click
        // into a toggle and pulls focus onto the tree node.
        m_iconstatus = new CC_Image(getImageLoader()) {
            @Override
            protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
                super.reactOnEvent(ccEvent, controlStack);
                // event 15 on the status icon toggles the node
                if (ccEvent.getId() == EVENT_mouseClicked) {
                    throwToggleEvent("toggle");
                    CCFocusSetter.requestFocus(CC_SingleTreeNode.this, this);
                }
            }
        };
        ComponentOrientator.orientate(m_iconstatus);

        m_iconstatus.setFocusTraversable(false);

        // The label type is fixed here; setText later dispatches on its runtime type to call the
        // matching setter.
        if (m_useSmartLabel == false) {
            m_icontext = new CC_SimpleLabel(getImageLoader());
        } else {
            m_icontext = new CC_SmartLabel(getImageLoader());
        }
        ComponentOrientator.orientate(m_icontext);

        // add handlers
        this.addEventHandler(MouseEvent.ANY, new MyMouseListener());

        // add subcomponents
        getChildren().add(m_iconstatus);
        // The status icon is a raw child, while the label goes through addCCControl so it takes
        // part in CC control handling.
        addCCControl(m_icontext);

        // set focus attributes
        m_iconstatus.setFocusTraversable(false);
        // The label is not CC-focusable, so keyboard focus and key events stay on the node itself.
        m_icontext.setCCFocusable(false);

    }

    private void processIconTextEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        // click events are not propagated to icontext
    }

    public boolean getOnlyShowSubComponent() {
        return m_onlyShowSubComponent;
    }

    /**
     * Notifies a size change even when the flag is unchanged.
     */
    public void setOnlyShowSubComponent(boolean suppressText) {
        m_onlyShowSubComponent = suppressText;
        notifyChangeOfControlSize();
    }

    /**
     * We need to pass the styles over to the children!
     */
    @Override
    protected void updateStyleSequence(String styleSequence) {
        super.updateStyleSequence(styleSequence);
        // Each decoded class name gets a suffix per child, e.g. names a and b give
        // "a_icontext;b_icontext" for the label and "a_iconstatus;b_iconstatus" for the status
        // icon.
        String[] styleClassNames = ValueManager.decodeCSV(styleSequence);
        StringBuffer iconTextCSV = new StringBuffer();
        StringBuffer iconStatusCSV = new StringBuffer();
        for (String styleClassName : styleClassNames) {
            // A separator is appended only before the second and later entries, so neither list
            // starts with a semicolon.
            if (iconTextCSV.length() != 0) {
                iconTextCSV.append(";");
            }
            if (iconStatusCSV.length() != 0) {
                iconStatusCSV.append(";");
            }
            iconTextCSV.append(styleClassName + "_icontext");
            iconStatusCSV.append(styleClassName + "_iconstatus");
        }
        m_icontext.applyStyleSequence(iconTextCSV.toString());
        m_iconstatus.applyStyleSequence(iconStatusCSV.toString());
    }

    public CC_Image getIconstatus() {
        return m_iconstatus;
    }

    public CC_Control getIcontext() {
        return m_icontext;
    }

    /**
     * Tooltips attach to the label only, not to the icon or image.
     */
    @Override
    protected Node[] findNodesForTooltip() {
        return new Node[] { m_icontext };
    }
    
    public void setImage(Image value) {
        // Compares by identity, so an equal but distinct Image still rebuilds the view.
        if (value == m_image) {
            return;
        }
        m_image = value;


        // remove previously added control ...
        try {
            // The old view is removed before a new one is made, keeping at most one image view
            // among the children.
            if (m_imageView != null) {
                getChildren().remove(m_imageView);
            }
        } catch (Throwable t) {
            // ignore if not really removed ...
        }

        // ... and - if there is newly given one - set it
        if (m_image == null) {
            m_imageView = null;
        } else {
            
            m_imageView = new ImageView(value);
            getChildren().add(m_imageView);

        }

        notifyChangeOfControlSize();

    }

    public Node getBetweenComponent() {
        return m_betweenComponent;
    }

    public void setLevel(int value) {
        if (value == m_level) {
            return;
        }
        m_level = value;
        notifyChangeOfControlSize();

    }

    /**
     * Scales the given width but does not notify a size change; it takes effect at the next layout
     * or size calculation.
     */
    public void setLevelWidth(int value) {
        m_DISTLEVEL = Scale.calculateScaledSize(value);
    }

    public void setText(String value) {

        // Null is stored as an empty string, so getContent never returns null after a setText
        // call.
        if (value == null) {
            value = "";
        }
        if (value.equals(m_text)) {
            return;
        }

        m_text = value;
        if (m_useSmartLabel) {
            // m_text keeps the unconverted value while only the label receives the converted form.
            value = ValueManager.convertSmartTextXMLToLabelHTML(value);
        }

        if (m_icontext instanceof CC_SimpleLabel) {
            ((CC_SimpleLabel) m_icontext).setText(value);
        } else if (m_icontext instanceof CC_SmartLabel) {
            ((CC_SmartLabel) m_icontext).setSmartTextXML(value);
        }

    }

    public void setStatusImage(Image value) {
        m_iconstatus.setImage(value);

    }

    /**
     * ArrayList allows duplicates, so a listener added twice is called twice per toggle; remove
     * drops one occurrence at a time.
     */
    public void addToggleActionListener(IListener tal) {
        m_toggleActionListeners.add(tal);

    }

    public void removeToggleActionListener(IListener tal) {
        m_toggleActionListeners.remove(tal);

    }

    public void setBetweenComponent(CC_Control component) {
        // Null is ignored; the component is added without a size notification.
        if (component == null) {
            return;
        }

        m_betweenComponent = component;

        // add to tree node directly
        getChildren().add(m_betweenComponent);
    }

    public void removeBetweenComponent() {
        try {
            if (m_betweenComponent != null) {
                getChildren().remove(m_betweenComponent);
                m_betweenComponent = null;
            }
        } catch (Throwable t) {
            // ignore if not removed
        }
    }

    public boolean hasFocusableSubComponent() {
        return false;
    }

    public Object getContent() {
        return m_text;
    }

    public String getContentAsPlainText() {
        return m_text;
    }

    @Override
    public Node getStyleNode() {
        return m_icontext;
    }

    @Override
    public String getControlContent() {
        return m_text;
    }

    @Override
    public void setCCFont(String ccFont) {
        super.setCCFont(ccFont);
        m_icontext.setCCFont(ccFont);
    }

    @Override
    public void setCCForeground(String ccForeground) {
        super.setCCForeground(ccForeground);
        m_icontext.setCCForeground(ccForeground);
    }

    /**
     * m_iconTextX records the label x position from the most recent layout with the label shown.
     */
    List<IListener> m_toggleActionListeners = new ArrayList<IListener>();
    double m_iconTextX = 0;

    /**
     * The base class handles the event first; each listed key then raises a toggle named after
     * that key.
     */
    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);

        // event 7 carries a key event
        if (ccEvent.getId() == EVENT_keyPressed) {
            KeyEvent ke = ccEvent.getKeyEvent();
            if (ke.getCode() == KeyCode.SPACE) {
                throwToggleEvent("space");
            }
            if (ke.getCode() == KeyCode.PLUS) {
                throwToggleEvent("plus");
            }
            if (ke.getCode() == KeyCode.MINUS) {
                throwToggleEvent("minus");
            }
            if (ke.getCode() == KeyCode.LEFT) {
                throwToggleEvent("left");
            }
            if (ke.getCode() == KeyCode.RIGHT) {
                throwToggleEvent("right");
            }
        }
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        super.layoutCCChildren(width, height);

        /**
         * Layout from left to right: indent per level, status icon, optional
         * between component, optional image, then the text label.
         */

        int gap = m_level * m_DISTLEVEL + m_DIST5;
        // gap is the indent before the status icon, e.g. level 2 with level width 20 and spacing 5
        // gives 2*20+5 = 45.
        int betweenWidth = 0;
        int betweenGap = 0;
        if (m_betweenComponent != null) {
            betweenWidth = m_betweenComponent.getPreferredSize().width;
            // A preferred width of Integer.MIN_VALUE is treated as unset and replaced by the
            // minimum width.
            if (betweenWidth == Integer.MIN_VALUE) {
                betweenWidth = m_betweenComponent.getMinimumSize().width;
            }
            // Reserves the between component width plus one spacing on each side, e.g. width 30
            // and spacing 5 give 40.
            betweenGap = betweenWidth + 2 * m_DIST5;
        }
        int iconHeight = m_iconstatus.getMinimumSize().height;
        // Integer division centres the icon vertically, e.g. height 24 and icon height 16 give y =
        // 4.
        double y = (height - iconHeight) / 2;

        m_iconstatus.resizeRelocate(gap, y, m_DIST20, iconHeight);

        // only layout text if not suppressed
        if (!m_onlyShowSubComponent) {

            if (m_betweenComponent != null) {
                m_betweenComponent.setBounds(gap + m_DIST20 + m_DIST5, 0, betweenWidth, height);

            }

            // Continuing the example, gap 45, icon slot 20 and betweenGap 40 put the image or
            // label at x = 105.
            int xIndent = gap + m_DIST20 + betweenGap;

            if (m_imageView != null) {
                m_imageView.setVisible(true);
                double imageWidth = m_imageView.getImage().getWidth();
                double imageHeight = m_imageView.getImage().getHeight();
                double topIndent = (height-imageHeight) / 2;
                m_imageView.resizeRelocate(xIndent, topIndent, imageWidth, imageHeight);
                // The gap after the image is a fixed 5 pixels, not scaled like m_DIST5.
                xIndent += imageWidth + 5;
            }
            
            m_icontext.setVisible(true);
            // Minimum and preferred sizes are pinned to the remaining area so the label does not
            // ask for more than it is given.
            m_icontext.setMinWidth(width - xIndent);
            m_icontext.setMinHeight(height);
            m_icontext.setPrefWidth(width - xIndent);
            m_icontext.setPrefHeight(height);
            m_icontext.setBounds(xIndent, 0, width - xIndent, height);
            m_iconTextX = xIndent;

        } else {
            // The between component stretches from one spacing past the status slot to the right
            // edge.
            int betweenComponentWidth = width - (gap + m_DIST20 + m_DIST5);
            if (m_betweenComponent != null) {
                m_betweenComponent.setBounds(gap + m_DIST20 + m_DIST5, 0, betweenComponentWidth, height);
            }

            // Label and image are shrunk to zero and hidden rather than removed, so switching the
            // flag back needs only a new layout.
            m_icontext.setBounds(0, 0, 0, 0);
            m_icontext.setVisible(false);
            if (m_imageView != null) {
                m_imageView.resizeRelocate(0,0,0,0);
                m_imageView.setVisible(false);
            }
        }

    }

    /**
     * Repeats the layout's horizontal arithmetic and adds the label's preferred width, falling
     * back to its minimum when negative; height is always 0.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        int gap = m_level * m_DISTLEVEL + m_DIST5;
        int betweenWidth = 0;
        int betweenGap = 0;
        if (m_betweenComponent != null) {
            betweenWidth = m_betweenComponent.getPreferredSize().width;
            if (betweenWidth == Integer.MIN_VALUE) {
                betweenWidth = m_betweenComponent.getMinimumSize().width;
            }
            betweenGap = betweenWidth + 2 * m_DIST5;
        }

        int xIndent = gap + m_DIST20 + betweenGap;
        if (m_imageView != null) {
            xIndent += m_imageView.getImage().getWidth() + 5;
        }
        int labelWidth = m_icontext.getPreferredSize().width;
        if (labelWidth < 0) {
            labelWidth = m_icontext.getMinimumSize().width;
        }
        xIndent += labelWidth;

        CCDimension result = new CCDimension(xIndent, 0);
        return result;
    }

    private void throwToggleEvent(String eventInfo) {
        // A disabled node ignores toggles completely: no animation and no listener calls.
        if (!getCCEnabled()) {
            return;
        }
        animateIconText(true);
        // Listeners are called in registration order, after the animation has been started.
        for (int i = 0; i < m_toggleActionListeners.size(); i++) {
            m_toggleActionListeners.get(i).reactOnAction(eventInfo);
        }
    }

    private void animateIconText(boolean click) {

        // The global animation setting can switch the nudge off entirely.
        if (LocalClientConfiguration.getAnimate() == false) {
            return;
        }

        // Moves the label 10 pixels right over 200 ms and back again; two auto-reversed cycles end
        // it at its starting offset of 0.
        TranslateTransition tt = new TranslateTransition(Duration.millis(200), m_icontext);
        tt.setFromX(0);
        tt.setToX(10);
        tt.setCycleCount(2);
        tt.setAutoReverse(true);
        Animation anim = new ParallelTransition(tt);
        anim.play();
    }

}
