package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.scene.control.Label;
import javafx.scene.image.Image;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.clientfx.util.file.FXClassLoaderReader;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Tri-state (true / false / null) toggle that shows one image per state, optionally followed by a
 * text. A click switches null and false to true and true to false, animates the change and tells
 * the listener.
 */
public class CC_Toggle extends CC_Image {

    /**
     * Only true or false is ever reported, because setSelected skips the listener when the new
     * state is null.
     */
    public static interface IListener {
        public void reactOnSelectionChanged(CC_Toggle source, boolean selected);
    }

    /**
     * Default images, used for states without an image of their own.
     */
    public static Image s_imageTrue = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/toggle_true.png", true);
    public static Image s_imageFalse = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/toggle_false.png", true);
    public static Image s_imageNull = new FXClassLoaderReader().readFXImage("org/daltenia/client/resources/toggle_null.png", true);

    /**
     * Space between the image and the text.
     */
    static final int TEXTGAP = 3;

    IListener m_listener;

    /**
     * The toggle starts undefined and so shows the null image until a state is set or the user
     * clicks.
     */
    Boolean m_selected = null;

    Image m_imageTrue = s_imageTrue;
    Image m_imageFalse = s_imageFalse;
    Image m_imageNull = s_imageNull;

    int m_imagewidth = -1;
    int m_imageheight = -1;

    /**
     * Passed to the glass pane animation of CCFxUtil (e.g. "shrinktocenter", "noanimation").
     */
    String m_animationType = null;

    Label m_textLabel = new Label();

    public CC_Toggle(IImageLoader imageLoader) {
        super(imageLoader);
        // The label must be a child so that layoutCCChildren can place it; without text it is laid
        // out with zero size.
        getChildren().add(m_textLabel);
        showCurrentImage();
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public void setAnimationType(String animationType) {
        m_animationType = animationType;
    }

    /**
     * Width of the images, -1 or 0 for their natural width.
     */
    public void setImagewidth(int imagewidth) {
        m_imagewidth = imagewidth;
        showCurrentImage();
    }

    public void setImageheight(int imageheight) {
        m_imageheight = imageheight;
        showCurrentImage();
    }

    public void setImageTrue(Image image) {
        m_imageTrue = image;
        showCurrentImage();
    }

    public void setImageFalse(Image image) {
        m_imageFalse = image;
        showCurrentImage();
    }

    public void setImageNull(Image image) {
        m_imageNull = image;
        showCurrentImage();
    }

    public Boolean getSelected() {
        return m_selected;
    }

    /**
     * Sets the state without telling the listener; null is the undefined state.
     */
    public void setSelected(Boolean value) {
        setSelected(value, false);
    }

    /**
     * With notify, the change is treated like one by the user: it is animated and, unless the new
     * state is null, passed to the listener.
     */
    public void setSelected(Boolean value, boolean notify) {
        if (notify) {
            // the glass pane animates a captured picture of the old state
            CCFxUtil.animateNodeInGlassPane(getNode(), m_animationType);
        }
        m_selected = value;
        showCurrentImage();
        // The null check also protects the call: unboxing a null Boolean into the primitive
        // parameter would throw a NullPointerException.
        if (notify && value != null && m_listener != null) {
            m_listener.reactOnSelectionChanged(this, value);
        }
    }

    /**
     * Text shown right of the image; null or "" shows none.
     */
    public void setText(String text) {
        m_textLabel.setText(text);
        // The text is part of the minimum size, so the container has to size the control again.
        notifyChangeOfControlSize();
    }

    /**
     * The border (CC border format) is drawn around the image, not around the text.
     */
    public void setCCImageBorder(String imageBorder) {
        setCCBorder(imageBorder);
    }

    private void showCurrentImage() {
        Image image = m_imageNull;
        if (m_selected != null) {
            image = m_selected ? m_imageTrue : m_imageFalse;
        }
        setImage(image, m_imagewidth, m_imageheight);
    }

    private boolean hasText() {
        return m_textLabel.getText() != null && m_textLabel.getText().length() > 0;
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        // mouse click
        if (ccEvent.getId() == EVENT_mouseClicked && getCCEnabled()) {
            // Clicking goes from null or false to true and from true to false; null is never
            // reached by clicking. Disabled toggles ignore clicks.
            setSelected(m_selected == null ? true : !m_selected, true);
        }
    }

    /**
     * The image, followed by the text if there is one.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension result = super.calculateMinimumSize();
        if (hasText()) {
            // Rounded up so that a fractional text width such as 41.2 becomes 42 and the text is
            // not cut off.
            int textWidth = (int) Math.ceil(m_textLabel.prefWidth(-1));
            int textHeight = (int) Math.ceil(m_textLabel.prefHeight(-1));
            // Example: a 16 x 16 image and a 40 x 18 text give 16 + 3 + 40 = 59 by 18.
            result = new CCDimension(result.width + TEXTGAP + textWidth, Math.max(result.height, textHeight));
        }
        return result;
    }

    /**
     * The image keeps its own width at the left, the text follows it.
     */
    @Override
    protected void layoutCCChildren(int width, int height) {
        if (!hasText()) {
            // An empty label is shrunk to nothing so that it cannot keep space or show an old
            // text.
            m_textLabel.resizeRelocate(0, 0, 0, 0);
            super.layoutCCChildren(width, height);
            return;
        }
        // The image part is never wider than the control; the text gets the rest, never a negative
        // width. Example: width 50 and image 16 put the text at 19 with width 31.
        int imageWidth = Math.min(width, (int) Math.ceil(getNode().prefWidth(-1)));
        super.layoutCCChildren(imageWidth, height);
        m_textLabel.resizeRelocate(imageWidth + TEXTGAP, 0, Math.max(0, width - imageWidth - TEXTGAP), height);
    }

}
