/*
 * Single-line text field, either a TextField or a PasswordField, built on CC_TextInputControl. It
 * adds an optional remove button that clears the value, an underline drawn as a background
 * rectangle when the font spec contains "underline:true", and a mapping from the control's ALIGN
 * value to JavaFX alignment. The underline is added by layoutChildren, which queues drawUnderline,
 * and removed by setCCFont. The remove button's visibility and its style appendix both depend on
 * focus, so focus events reapply the style sequence.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCFocusSetter;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_Field extends CC_TextInputControl<TextField> implements ICC_EditText {

    boolean m_withRemoveIcon = false;

    Button m_removeIcon;

    /**
     * Offset of the remove button's left edge from the field's right edge; layoutChildren uses it
     * as the button's x position.
     */
    protected int m_removeIconDistance = 18;

    protected int m_removeIconWidth = 18;

    CC_TextInputControl.IListener m_outerListener;

    public CC_Field(IImageLoader imageLoader) {
        super(new TextField(), imageLoader);
        construct();
    }

    /**
     * Variant for password entry that reuses the same behaviour with the given PasswordField.
     */
    public CC_Field(PasswordField fxControl, IImageLoader imageLoader) {
        super(fxControl, imageLoader);
        construct();
    }

    private void construct() {

    }

    /**
     * Routes text set through the base class into setValue, so it goes through the alignment
     * handling in setValue.
     */
    @Override
    protected void setTextExecute(String value) {
        setValue(value);
    }

    /**
     * Keeps the height computed by the parent class but lets the field shrink to a width of 10.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension minSize = super.calculateMinimumSize();
        minSize.width = 10;
        return minSize;
    }

    /**
     * Marker that no layout key can equal, because every key contains "/".
     */
    private String m_lastUnderlineStatus = "inittini";

    private boolean m_drawUnderline = false;

    /**
     * When underline is off, removes any underline command already added. When it is on, nothing
     * is drawn here; the rectangle is added after the next layout.
     */
    @Override
    public void setCCFont(String ccFont) {
        super.setCCFont(ccFont);
        m_drawUnderline = false;
        if (ccFont != null && ccFont.contains("underline:true")) {
            m_drawUnderline = true;
        }
        else {
            getBgpaint().removePreBgpaintCommand("ccfieldunderline");
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    public void setAlignment(Pos pos) {
        getNode().setAlignment(pos);
    }

    /**
     * Switches the alignment to CENTER_LEFT while the parent class stores the value, then restores
     * the previous alignment afterwards.
     */
    @Override
    public void setValue(String value, boolean settingTextAsDataInput) {
        Pos before = getNode().getAlignment();
        if (before != null && before != Pos.CENTER_LEFT) {
            getNode().setAlignment(Pos.CENTER_LEFT);
        }
        super.setValue(value, settingTextAsDataInput);
        if (before != null) {
            getNode().setAlignment(before);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The remove button sits at the right edge with width 18 and the full height; for a field
        // 200 wide its x is 182. It is shown only while the field is enabled, editable, focused
        // and not empty.
        if (m_withRemoveIcon) {
            if (m_removeIcon != null) {
                m_removeIcon.setMinHeight(getHeight());
                m_removeIcon.setMinWidth(10);
                m_removeIcon.setPrefHeight(getHeight());
                m_removeIcon.setPrefWidth(10);
                m_removeIcon.resizeRelocate(getWidth() - m_removeIconDistance, 0, m_removeIconWidth, getHeight());
                m_removeIcon.setFocusTraversable(false);
                if (getCCEnabled() && getCCEditable() && getValue() != null && getValue().length() > 0 && getCCFocused()) {
                    m_removeIcon.setVisible(true);
                }
                else {
                    m_removeIcon.setVisible(false);
                }
            }
        }
        else {
            // without remove icon
            if (m_removeIcon != null) {
                m_removeIcon.setVisible(false);
            }
        }
        if (m_drawUnderline) {
            // The underline is recomputed only when the text, font, size or alignment changes.
            // Every key contains "/", so it never equals the initial marker, and the first layout
            // always draws it.
            // The drawing is queued rather than done during layout.
            String key = getNode().getText() + "/" + getNode().getFont() + "/" + getWidth() + "/" + getHeight() + "/" + getNode().getAlignment();
            if (!key.equals(m_lastUnderlineStatus)) {
                m_lastUnderlineStatus = key;
                CCFxUtil.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        drawUnderline();
                    }

                });
            }
        }
    }

    /**
     * Checks the font again because the queued call may run after the font has changed. Line
     * thickness is round(fontSize / 10 - 0.5), with a minimum of 1: size 13 gives 1 and size 24
     * gives 2. The rectangle spans the text bounds horizontally, and its top is three thicknesses
     * above the text's bottom.
     */
    private void drawUnderline() {
        if (m_drawUnderline) {
            try {
                String ccFont = getCCFont();
                if (ccFont == null)
                    return;
                if (ccFont.contains("underline:true")) {
                    Text textNode = findTextControl(getNode());
                    if (textNode != null) {
                        Bounds textBounds = textNode.getLayoutBounds();
                        Point2D posOnPane = CCFxUtil.getRelativeLayoutPosition(textNode, this);
                        int size = (int) Math.round(textBounds.getMaxX() - textBounds.getMinX());
                        int lineSize = (int) Math.round((textNode.getFont().getSize() / 10.0) - 0.5);
                        if (lineSize <= 0)
                            lineSize = 1;
                        int xStart = (int) Math.round(posOnPane.getX() + textBounds.getMinX());
                        int yStart = (int) Math.round(posOnPane.getY() + textBounds.getMaxY()) - 3 * lineSize;
                        String color = getCCForeground();
                        // Falls back to black when no foreground colour is set.
                        if (color == null)
                            color = "#000000";
                        String command = "rectangle(" + xStart + "," + yStart + "," + size + "," + lineSize + "," + color + ")";
                        // Uses the same key that setCCFont removes, so later drawings replace the
                        // earlier rectangle rather than adding another.
                        getBgpaint().addPreBgpaintCommand("ccfieldunderline", command);
                    }
                }
            }
            catch (Throwable e) {
            }
        }
    }

    /**
     * Depth-first search through the field's node tree that returns the first Text node found, or
     * null.
     */
    private Text findTextControl(Node node) {
        if (node instanceof Text) {
            return (Text) node;
        }
        if (node instanceof Parent) {
            Parent parentNode = (Parent) node;
            for (Node child : parentNode.getChildrenUnmodifiable()) {
                Text result = findTextControl(child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Does nothing if the setting is unchanged. The button is created once and kept when the
     * setting is turned off; layoutChildren then only hides it. Reapplying the style sequence
     * picks up the "_withremove" appendix.
     */
    @Override
    public void setWithRemoveIcon(boolean withRemoveIcon, String styleOfRemoveIcon) {
        if (withRemoveIcon == m_withRemoveIcon)
            return;
        m_withRemoveIcon = withRemoveIcon;
        if (withRemoveIcon && m_removeIcon == null) {
            m_removeIcon = new Button();
            registerTransferEventHandlers(m_removeIcon);
            getChildren().add(m_removeIcon);
            m_removeIcon.getStyleClass().add("cc_field_withremove_icon");
        }
        applyStyleSequence(m_currentStyleSequence);
    }

    @Override
    protected String getStyleAdditionalAppendix() {
        String stylePendix = super.getStyleAdditionalAppendix();
        // The appendix is added only while focused with the remove button enabled, matching when
        // the button can be visible.
        if (getCCFocused() && m_withRemoveIcon) {
            if (stylePendix == null)
                stylePendix = "";
            stylePendix += "_withremove";
        }
        return stylePendix;
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlstack) {
        super.reactOnEvent(ccEvent, controlstack);

        // we catch everything relating to the "remove"-icon
        //
        if (ccEvent.getOriginalEvent() != null && ccEvent.getOriginalEvent().getSource() == m_removeIcon) {
            switch (ccEvent.getId()) {
            case EVENT_mousePressed:
                CCFocusSetter.requestFocus(getNode(), this);
                break;
            case EVENT_mouseReleased:
                CCFocusSetter.requestFocus(getNode(), this);
                break;
            case EVENT_mouseClicked:
                String before = getValue();
                if (ccEvent.getMouseEvent().getClickCount() == 1) {
                    reactOnRemoveIconClicked();
                }
                String after = getValue();
                if (!ValueManager.checkIfStringsAreEqual(before, after)) {
                    transferEvent(null, EVENT_valueUpdate);
                }
                break;
            }
        }

        // Focus changes reapply the style so that the focus-dependent "_withremove" appendix is
        // switched on or off.
        switch (ccEvent.getId()) {
        case EVENT_focusGained:
            if (m_withRemoveIcon)
                applyStyleSequence(m_currentStyleSequence);
            break;
        case EVENT_focusLost:
            if (m_withRemoveIcon)
                applyStyleSequence(m_currentStyleSequence);
            break;
        }
    }

    /**
     * Hook for the remove-button click; by default it sets the value to an empty string.
     */
    protected void reactOnRemoveIconClicked() {
        setValue("");
    }

    /**
     * Maps the control's alignment to a vertically centred JavaFX position; any value other than
     * CENTER or RIGHT falls back to left.
     */
    @Override
    protected void applyCCAlign() {
        if (m_ccAlign == ICCConstants.ALIGN.LEFT) {
            setAlignment(Pos.CENTER_LEFT);
        }
        else if (m_ccAlign == ICCConstants.ALIGN.CENTER) {
            setAlignment(Pos.CENTER);
        }
        else if (m_ccAlign == ICCConstants.ALIGN.RIGHT) {
            setAlignment(Pos.CENTER_RIGHT);
        }
        else {
            setAlignment(Pos.CENTER_LEFT);
        }
    }
}
