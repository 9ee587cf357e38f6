package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Pane that places all its controls on top of each other: each one covers the whole area, the
 * control added last lies on top.
 */
public class CC_LayeredPane extends CC_Pane {

    public CC_LayeredPane(IImageLoader imageLoader) {
        super(imageLoader);
    }

    /**
     * Adds the control as new top layer. A null control (element without component) is ignored.
     */
    public void addSubControl(CC_Control control) {
        // A null control is skipped, so it never becomes a layer.
        if (control != null)
            addCCControl(control);
    }

    public void removeSubControl(CC_Control control) {
        removeCCControl(control);
    }

    /**
     * The area must be large enough for each of its layers.
     */
    @Override
    protected CCDimension calculateMinimumSize() {
        // This starts at 0x0, so a pane without layers needs no space. Width and height are maxima
        // taken separately: layers of 100x20 and 40x80 give 100x80.
        CCDimension result = new CCDimension(0, 0);
        for (CC_Control ccc : getCCChildren()) {
            CCDimension dim = ccc.getMinimumSize();
            if (dim.width > result.width)
                result.width = dim.width;
            if (dim.height > result.height)
                result.height = dim.height;
        }
        return result;
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        // Every layer gets the full area; the child order decides which one lies on top.
        for (CC_Control ccc : getCCChildren())
            ccc.setBounds(0, 0, width, height);
    }
}
