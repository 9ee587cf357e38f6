package org.daltenia.fxclient.cccontrols.impl;

import java.util.Stack;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.controls.CCPopup;
import org.daltenia.fxclient.controls.CCPopupManager;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Label showing a text and/or a graphic. On request a click shows the full text (which may be cut
 * in the label) or a larger image in a popup.
 */
public class CC_Label extends CC_ControlHoldingInnerControl<Label> {

    /** width of the popup that shows the full text */
    static final int POPUPTEXT_WIDTH = 400;

    boolean m_popupTextOnClick = false;

    Image m_popupImage = null;

    public CC_Label(IImageLoader imageLoader) {
        super(new Label(), imageLoader);
    }

    public void setText(String text) {
        getNode().setText(text);
        // the text feeds the minimum size
        notifyChangeOfControlSize();
    }

    /**
     * Any node: an ImageView, a CCImageViewWrapper, or null to remove the graphic.
     */
    public void setGraphic(Node graphic) {
        getNode().setGraphic(graphic);
        notifyChangeOfControlSize();
    }

    public void setAlignment(Pos pos) {
        getNode().setAlignment(pos);
    }

    public void setPopupTextOnClick(boolean popupTextOnClick) {
        m_popupTextOnClick = popupTextOnClick;
    }

    /**
     * The image shown in a popup on click; null switches the popup off.
     */
    public void setPopupImage(Image popupImage) {
        m_popupImage = popupImage;
    }

    /**
     * A non-empty text gets one pixel more width, so that rounding the preferred width down does
     * not cut it.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension result = super.calculateMinimumSize();
        // A null or empty text gets no extra pixel.
        if (getNode().getText() != null && getNode().getText().length() > 0) {
            result.width = result.width + 1;
        }
        return result;
    }

    @Override
    public String getControlContent() {
        return getNode().getText();
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        // Base event handling runs before any popup is opened.
        super.reactOnEvent(ccEvent, controlStack);
        // 15: mouse clicked - the popup image wins over the popup text
        if (ccEvent.getId() == EVENT_mouseClicked) {
            if (m_popupImage != null) {
                // A new image control in the image's natural size is created on every click.
                CC_Image image = new CC_Image(getImageLoader());
                image.setImage(m_popupImage);
                showPopup(image);
            } else if (m_popupTextOnClick && getNode().getText() != null && getNode().getText().length() > 0) {
                CC_TextPane textPane = new CC_TextPane(getImageLoader());
                textPane.setText(getNode().getText());
                // Only the preferred width is fixed, at POPUPTEXT_WIDTH (400); the height is left
                // to the text pane.
                textPane.setPreferredSizeWidth(POPUPTEXT_WIDTH);
                showPopup(textPane);
            }
        }
    }

    /**
     * Shows the content below the label in a popup that closes on a click outside.
     */
    private void showPopup(CC_Control content) {
        // Padding and the system dialog background are set on the content, because the content is
        // all the popup shows.
        content.getStyleMgmt().setStylePadding("-fx-padding: 10");
        content.getBgpaint().updateBgpaint(BGPAINT_DEFAULTSYSTEMDIALOG);
        // The label must be in a scene, since the popup's owner is the label's window.
        final CCPopup popup = CCFxUtil.showModelessDialog(getScene().getWindow(), content, this, null, null);
        popup.setCloseOnClickOutside(true);
        popup.setListener(new CCPopup.IListener() {
            @Override
            public void reactOnRequestClose() {
                // A close request, such as a click outside, closes the popup directly. There is
                // nothing to take over when it closes.
                popup.close();
            }

            @Override
            public void reactOnClosed() {
            }
        });
        // the click that opened the popup must not close it again
        CCPopupManager.blockClosingOnClickOutside();
    }
}
