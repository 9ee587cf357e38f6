/*
 * Vertical control of three rows, an up button, a label and a down button, that steps through a
 * list of ComboBoxValue entries and shows the text of the current one, wrapping at both ends. The
 * list and the listener are set through the two prepare overloads. setValue selects by id without
 * notifying anyone; a button press moves the index, shows the new text and passes the new id to
 * the listener.
 */
package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;

import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTable;
import org.daltenia.fxclient.cccontrols.layout.CC_FlexTableRow;
import org.daltenia.fxclient.controls.IImageLoader;

public class CC_TouchSelector extends CC_FlexTable {

    public interface IListener {

        public void reactOnValueChanged(String value);

    }

    IListener m_listener;

    CC_Button m_buttonUp;

    CC_Button m_buttonDown;

    CC_Label  m_label;

    /**
     * Position in m_values of the shown entry; -1 after setValue with an id that is not in the
     * list.
     */
    int       m_index = 0;

    List<CC_ComboBox.ComboBoxValue> m_values = new ArrayList<>();

    public CC_TouchSelector(IImageLoader loader) {
        super(loader);
        
        applyStyleSequence("cc_touchselector");

        CC_FlexTableRow r;

        // up

        r = createRow("up");

        m_buttonUp = new CC_Button(loader, "cc_buttontouchselector;cc_buttontouchselectorup");
        m_buttonUp.setListener(new CC_Button.IListener() {

            @Override
            public void reactOnAction(CC_Event event) {
                updateIndex(-1);
            }
        });
        m_buttonUp.setPreferredSizeWidth(-100);
        m_buttonUp.setPreferredSizeHeight(-100);
        m_buttonUp.setDoubleclickenabled(true);
        r.addCCControl(m_buttonUp);

        // label

        r = createRow("label");

        m_label = new CC_Label(loader);
        m_label.applyStyleSequence("cc_labeltouchselector");
        m_label.setPreferredSizeWidth(-100);
        m_label.setPreferredSizeHeight(-100);
        m_label.setAlignment(Pos.CENTER);

        r.addCCControl(m_label);

        // down

        r = createRow("down");

        m_buttonDown = new CC_Button(loader, "cc_buttontouchselector;cc_buttontouchselectordown");
        m_buttonDown.setListener(new CC_Button.IListener() {

            @Override
            public void reactOnAction(CC_Event event) {
                updateIndex(1);
            }
        });
        m_buttonDown.setPreferredSizeWidth(-100);
        m_buttonDown.setPreferredSizeHeight(-100);
        m_buttonDown.setDoubleclickenabled(true);

        r.addCCControl(m_buttonDown);

    }

    public void prepare(IListener p_listener) {

        m_listener = p_listener;

    }

    /**
     * The old selection is kept by id: with "B" selected at index 1 in [A, B, C] and new values
     * [B, C], m_index becomes 0. If the id is missing or nothing was selected, m_index is left as
     * it was. The label is not refreshed here; setValue or a button press shows the new text.
     */
    public void prepare(List<CC_ComboBox.ComboBoxValue> values) {

        boolean foundId = false;
        String currentId = null;
        if (m_index >= 0) {
            if (m_index < m_values.size()) {
                currentId = m_values.get(m_index).getId();
                foundId = true;
            }
        }
        m_values = values;

        // keep the previously selected value selected if it is still available
        if (foundId) {
            int newIndex = findIndex(currentId);
            if (newIndex >= 0) {
                m_index = newIndex;
            }
        }
    }

    /**
     * null is ignored. An unknown id sets m_index to -1 and leaves the label's old text; the
     * listener is never called from here.
     */
    public void setValue(String id) {
        if (id != null) {
            m_index = findIndex(id);
            if (m_index >= 0) {
                showIndex();
            }
        }
    }

    /**
     * Returns the position of the first entry whose id matches under
     * ValueManager.checkIfStringsAreEqual, or -1; counter is raised before the test so the first
     * entry is 0.
     */
    private int findIndex(String id) {
        int counter = -1;
        for (CC_ComboBox.ComboBoxValue v : m_values) {
            counter++;
            if (ValueManager.checkIfStringsAreEqual(id, v.getId())) {
                return counter;
            }
        }
        return -1;

    }

    /**
     * Wraps at both ends: with three values, down from index 2 gives 3 and then 0, and up from
     * index 0 gives -1 and then 2. After an unknown setValue left -1, down shows entry 0 and up
     * shows the last one.
     */
    private void updateIndex(int delta) {
        m_index += delta;
        if (m_index < 0) {
            m_index = m_values.size() - 1;
        }
        if (m_index >= m_values.size()) {
            m_index = 0;
        }
        showIndex();
        if (m_listener != null) {
            m_listener.reactOnValueChanged(m_values.get(m_index).getId());
        }
    }

    /**
     * Requires m_index to be a valid position in m_values.
     */
    private void showIndex() {
        m_label.setText(m_values.get(m_index).getText());
    }

}
