/*
 * Wraps a JavaFX ListView of strings as a CC control and reports to one optional IListener. A
 * listener on the selected indices, attached in the constructor, calls reactOnListSelectionUpdate
 * on every selection change, while reactOnEvent turns a double click or Enter into
 * reactOnExplicitUpdate. setListSelection and setListItems raise the shared m_justUpdating flag
 * around their changes so the index listener stays silent, and reset it in a finally block so a
 * failing change cannot leave notifications off.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;

import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.CC_ControlHoldingInnerControl;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * List of texts with single or multiple selection. Selections made by the user and explicit
 * actions (double click or Enter) are passed to the listener; changes made through the setters
 * are not.
 */
public class CC_ListView extends CC_ControlHoldingInnerControl<ListView<String>> {

    public static interface IListener {
        public void reactOnListSelectionUpdate();

        public void reactOnExplicitUpdate();
    }

    IListener m_listener;

    /**
     * Set while the items or the selection are changed by the program, so that the listener is
     * not called.
     */
    boolean m_justUpdating = false;

    public CC_ListView(IImageLoader imageLoader) {
        super(new ListView<String>(), imageLoader);
        init();
    }

    private void init() {
        getNode().getSelectionModel().getSelectedIndices().addListener(new ListChangeListener<Integer>() {
            @Override
            public void onChanged(Change<? extends Integer> change) {
                // The listener field is read at each change, so a listener set after construction
                // is still reached; without one the change is dropped.
                if (!m_justUpdating && m_listener != null)
                    m_listener.reactOnListSelectionUpdate();
            }
        });
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    public void setMultipleSelection(boolean value) {
        getNode().getSelectionModel().setSelectionMode(value ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    }

    public List<Integer> getListSelection() {
        // Returns a copy, so the caller can keep or change it without touching the live selection
        // model.
        return new ArrayList<Integer>(getNode().getSelectionModel().getSelectedIndices());
    }

    public void setListSelection(List<Integer> indices) {
        m_justUpdating = true;
        try {
            getNode().getSelectionModel().clearSelection();
            // In single selection mode each select replaces the one before, so only the last index
            // given stays selected.
            for (int index : indices)
                getNode().getSelectionModel().select(index);
        } finally {
            m_justUpdating = false;
        }
    }

    public void clearListItems() {
        setListItems(new ArrayList<String>());
    }

    public void setListItems(List<String> items) {
        m_justUpdating = true;
        try {
            // Replacing the items can also change the selected indices, which is why the flag is
            // raised here as well.
            getNode().getItems().setAll(items);
        } finally {
            m_justUpdating = false;
        }
        // The new items can change the space the control needs, so its size is recalculated.
        notifyChangeOfControlSize();
    }

    @Override
    protected void reactOnEvent(CC_Event ccEvent, Stack<CC_Control> controlStack) {
        super.reactOnEvent(ccEvent, controlStack);
        // The superclass has already handled the event; a disabled control, or one with no
        // listener, reports no explicit action.
        if (m_listener == null || !getCCEnabled())
            return;
        if (ccEvent.getId() == EVENT_mouseDoubleClicked
                || (ccEvent.getId() == EVENT_keyPressed && ccEvent.getKeyEvent().getCode() == KeyCode.ENTER))
            m_listener.reactOnExplicitUpdate();
    }
}
