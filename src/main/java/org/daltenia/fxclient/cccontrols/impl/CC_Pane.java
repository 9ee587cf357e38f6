package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.layout.Pane;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Plain CC container without a layout of its own: children are placed by subclasses (in
 * layoutCCChildren) or by whoever sets their bounds. Used bare as a spacer or distance pane.
 */
public class CC_Pane extends CC_Control {

    public CC_Pane(IImageLoader imageLoader) {
        super(imageLoader);
    }

    /**
     * The pane itself is the node that holds the children.
     */
    @Override
    public Pane getNode() {
        // There is no separate inner node; callers of getNode get the pane itself.
        return this;
    }

    /**
     * No size of its own: 0x0. An explicit preferred width/height is taken over by getMinimumSize.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        // A bare spacer therefore takes no space unless a size is set on it.
        return new CCDimension(0, 0);
    }
}
