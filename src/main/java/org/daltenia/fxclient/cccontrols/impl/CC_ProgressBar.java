package org.daltenia.fxclient.cccontrols.impl;

import javafx.scene.control.ProgressBar;

import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * JavaFX based implementation of the CC_ProgressBar control
 */
public class CC_ProgressBar extends CC_ControlHoldingInnerControl<ProgressBar> {
    public CC_ProgressBar(IImageLoader imageLoader) {
        super(new ProgressBar(), imageLoader);
    }

    /**
     * The progress runs from 0 (nothing done) to 1 (complete).
     */
    public void setProgress(double value) {
        // JavaFX treats a negative value as indeterminate progress, shown as an animation rather
        // than a filled part.
        getNode().setProgress(value);
    }

}
