package org.daltenia.fxclient.cccontrols.impl;

import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Plain one-line text label, e.g. the text of a tree node when no smart text is used.
 */
public class CC_SimpleLabel extends CC_Label {

    /**
     * This behaves exactly like CC_Label; only the type differs.
     */
    public CC_SimpleLabel(IImageLoader imageLoader) {
        super(imageLoader);
    }
}
