package org.daltenia.fxclient.cccontrols.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * JavaFX based implementation of the CC_RadioButton control. Radio buttons with the same group
 * name share one ToggleGroup, so selecting one deselects the others.
 */
public class CC_RadioButton extends CC_ControlHoldingInnerControl<RadioButton> {

    public static interface IListener {
        public void reactOnAction(CC_Event ccEvent);
    }

    /**
     * Toggle groups by page (its image loader) and group name: pages shown at the same time may
     * use the same names.
     */
    static Map<IImageLoader, Map<String, ToggleGroup>> s_groups = new WeakHashMap<IImageLoader, Map<String, ToggleGroup>>();

    /**
     * This may be null; it is only called for action events while the control is enabled.
     */
    IListener m_listener;

    public CC_RadioButton(IImageLoader imageLoader) {
        super(new RadioButton(), imageLoader);
        init();
    }

    private void init() {
        // as CC_CheckBox: every change of the selected state is forwarded as event 17
        getNode().selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                transferEvent(null, EVENT_valueUpdate);
            }
        });
        // The action is only fired when the user selects the button (a programmatic setSelected
        // does not fire it), and it is passed as event 9 (action performed).
        getNode().addEventHandler(ActionEvent.ACTION, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                transferEvent(event, EVENT_actionPerformed);
            }
        });
    }

    @Override
    public void destroy() {
        // the group is static: it must not keep the button
        getNode().setToggleGroup(null);
        super.destroy();
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * Moves the button into the group of the given name; the group is created on first use.
     */
    public void registerInGroup(String groupName) {
        // The key is weak, so the groups of a page are dropped once nothing else holds its image
        // loader.
        Map<String, ToggleGroup> groups = s_groups.computeIfAbsent(getImageLoader(), loader -> new HashMap<String, ToggleGroup>());
        // A second call with another name moves the button, because setToggleGroup takes it out of
        // its former group.
        getNode().setToggleGroup(groups.computeIfAbsent(groupName, name -> new ToggleGroup()));
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        // The base class handles the event first; a disabled button never reaches the listener.
        if (ccEvent.getId() == EVENT_actionPerformed && getCCEnabled() && m_listener != null) {
            m_listener.reactOnAction(ccEvent);
        }
    }

    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension result = super.calculateMinimumSize();
        // as CC_CheckBox: a non-empty label grows the minimum size by one pixel each way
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
        // This gives "true" or "false".
        return "" + getNode().isSelected();
    }

    @Override
    public String getControlVisibleTextContent() {
        return getNode().getText();
    }

    public void setSelected(boolean value) {
        getNode().setSelected(value);
    }

    public void setText(String text) {
        getNode().setText(text);
        // A label text that becomes empty or non-empty changes the minimum size, so the layout has
        // to be redone.
        notifyChangeOfControlSize();
    }

}
