/*
 * Wraps a JavaFX CheckBox as a framework control with three states: setSelected(null) and
 * isSelected() map null to the indeterminate state, and true or false to the selected flag. Each
 * change of the selected property is reported to the framework as EVENT_valueUpdate. Changing the
 * label through setText asks for a new layout because the text affects the minimum size.
 */
package org.daltenia.fxclient.cccontrols.impl;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * JavaFX based implementation of the CC_CheckBox control
 * 
 */
public class CC_CheckBox extends CC_ControlHoldingInnerControl<CheckBox> {
    public CC_CheckBox(IImageLoader imageLoader) {
        super(new CheckBox(), imageLoader);
        init();
    }

    private void init() {
        // Only the selected property is observed, so switching to or from indeterminate without
        // changing the selected flag raises no value update.
        getNode().selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                transferEvent(null, EVENT_valueUpdate);
            }
        });
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension result = super.calculateMinimumSize();
        // A non-empty label grows the minimum size by one pixel each way, for example 80x18
        // becomes 81x19.
        if (getNode().getText() != null && getNode().getText().length() > 0) {
            result = new CCDimension(result.width + 1, result.height + 1);
        }
        return result;
    }

    @Override
    protected boolean checkIfControlBlocksClipping() {
        return true;
    }

    @Override
    protected ICCConstants.ALIGN findNodePosition() {
        return getCCAlign();
    }

    @Override
    protected void applyCCAlign() {
        // alignment is handled through findNodePosition()
    }

    @Override
    public String getControlContent() {
        // Yields "true" or "false" from the selected flag alone, so unlike isSelected() it does
        // not reflect the indeterminate state.
        return "" + getNode().isSelected();
    }

    @Override
    public String getControlVisibleTextContent() {
        return getNode().getText();
    }

    public void setSelected(Boolean value) {
        // Null sets the indeterminate state and leaves the selected flag as it was; a later true
        // or false clears indeterminate and sets the flag.
        if (value == null) {
            getNode().setIndeterminate(true);
        } else {
            getNode().setIndeterminate(false);
            getNode().setSelected(value);
        }
    }

    public Boolean isSelected() {
        if (!getNode().isIndeterminate()) {
            return getNode().isSelected();
        } else {
            return null;
        }
    }

    public void setText(String text) {
        getNode().setText(text);
        // New text can change the result of calculateMinimumSize, so the layout is told.
        notifyChangeOfControlSize();
    }

}
