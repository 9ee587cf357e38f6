package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.image.Image;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCImageViewWrapper;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Shows an image: in its natural size or scaled to an explicit width/height, optionally keeping
 * the aspect ratio, aligned inside the bounds of the control.
 */
public class CC_Image extends CC_ControlHoldingInnerControl<CCImageViewWrapper> {

    public CC_Image(IImageLoader imageLoader) {
        super(new CCImageViewWrapper(), imageLoader);
    }

    /**
     * Keeps an explicit width/height set before; null removes the image.
     */
    public void setImage(Image image) {
        getNode().setImage(image);
        // A new image can change the natural size.
        notifyChangeOfControlSize();
    }

    /**
     * A width or height of 0 or less means the natural size of the image.
     */
    public void setImage(Image image, int width, int height) {
        // Non-positive values are normalized to -1, so 0 and -5 both give the natural size.
        getNode().setExplicitWidth(width > 0 ? width : -1);
        getNode().setExplicitHeight(height > 0 ? height : -1);
        // The explicit size is set first, so the size notification in setImage already sees it.
        setImage(image);
    }

    public void setKeepRatio(boolean keepRatio) {
        getNode().setKeepRatio(keepRatio);
    }

    public void setValign(ICCConstants.VALIGN valign) {
        getNode().setValign(valign);
    }

    public void setHalign(ICCConstants.ALIGN halign) {
        getNode().setAlign(halign);
    }
}
