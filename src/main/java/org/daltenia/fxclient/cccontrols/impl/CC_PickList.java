package org.daltenia.fxclient.cccontrols.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.CC_Event;
import org.daltenia.fxclient.controls.IImageLoader;

/**
 * Pick list: the items that are not selected are listed on the left, the selected ones on the
 * right (both in item order). Buttons between the lists, or a double click on an item, move the
 * chosen items to the other side. Items are addressed by their index.
 */
public class CC_PickList extends CC_Pane {

    public static interface IListener {
        public void reactOnSelectionUpdate(Set<Integer> selected);
    }

    static int s_gap = 5;

    IListener m_listener;

    List<String> m_texts = new ArrayList<String>();

    Set<Integer> m_selected = new TreeSet<Integer>();

    /**
     * Item indices of the entries shown in the left and the right list.
     */
    List<Integer> m_availableIndices = new ArrayList<Integer>();
    List<Integer> m_selectedIndices = new ArrayList<Integer>();

    CC_ListView m_availableList;
    CC_ListView m_selectedList;
    CC_Button m_addButton;
    CC_Button m_removeButton;

    public CC_PickList(IImageLoader imageLoader) {
        super(imageLoader);
        m_availableList = createList(true);
        m_selectedList = createList(false);
        m_addButton = createButton(">", true);
        m_removeButton = createButton("<", false);
    }

    private CC_ListView createList(final boolean add) {
        CC_ListView result = new CC_ListView(getImageLoader());
        result.setMultipleSelection(true);
        result.setListener(new CC_ListView.IListener() {
            @Override
            public void reactOnListSelectionUpdate() {
            }

            @Override
            public void reactOnExplicitUpdate() {
                moveChosenItems(add);
            }
        });
        addCCControl(result);
        return result;
    }

    private CC_Button createButton(String text, final boolean add) {
        CC_Button result = new CC_Button(getImageLoader());
        result.setText(text);
        result.setListener(new CC_Button.IListener() {
            @Override
            public void reactOnAction(CC_Event eventData) {
                moveChosenItems(add);
            }
        });
        addCCControl(result);
        return result;
    }

    public IListener getListener() {
        return m_listener;
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * Whether several items of a list can be chosen at once.
     */
    public void setMultipleSelection(boolean value) {
        m_availableList.setMultipleSelection(value);
        m_selectedList.setMultipleSelection(value);
    }

    public Set<Integer> getSelectedIndices() {
        return new TreeSet<Integer>(m_selected);
    }

    public void setSelectedIndices(Set<Integer> indices) {
        m_selected = new TreeSet<Integer>(indices);
        updateLists();
    }

    public void clear() {
        m_texts.clear();
        m_selected.clear();
        updateLists();
    }

    /**
     * The ids stay with the caller; the control itself works with the positions of the texts.
     * Selected indices beyond the new list are dropped.
     */
    public void setIdsAndTexts(List<String> ids, List<String> texts) {
        m_texts = new ArrayList<String>(texts);
        m_selected.removeIf(index -> index >= m_texts.size());
        updateLists();
    }

    /**
     * Moves the items chosen in the left list (add) or in the right list to the other side and
     * tells the listener.
     */
    private void moveChosenItems(boolean add) {
        if (!getCCEnabled())
            return;
        CC_ListView from = add ? m_availableList : m_selectedList;
        List<Integer> fromIndices = add ? m_availableIndices : m_selectedIndices;
        List<Integer> chosen = from.getListSelection();
        if (chosen.isEmpty())
            return;
        for (int listIndex : chosen) {
            if (add)
                m_selected.add(fromIndices.get(listIndex));
            else
                m_selected.remove(fromIndices.get(listIndex));
        }
        updateLists();
        if (m_listener != null)
            m_listener.reactOnSelectionUpdate(getSelectedIndices());
    }

    private void updateLists() {
        m_availableIndices.clear();
        m_selectedIndices.clear();
        List<String> availableTexts = new ArrayList<String>();
        List<String> selectedTexts = new ArrayList<String>();
        for (int i = 0; i < m_texts.size(); i++) {
            if (m_selected.contains(i)) {
                m_selectedIndices.add(i);
                selectedTexts.add(m_texts.get(i));
            } else {
                m_availableIndices.add(i);
                availableTexts.add(m_texts.get(i));
            }
        }
        m_availableList.setListItems(availableTexts);
        m_selectedList.setListItems(selectedTexts);
    }

    //------------------------------------------------------------------
    // sizing and layout: list | buttons | list
    //------------------------------------------------------------------

    @Override
    protected CCDimension calculateMinimumSize() {
        CCDimension listDim = m_availableList.getMinimumSize();
        CCDimension listDim2 = m_selectedList.getMinimumSize();
        CCDimension buttonDim = findButtonSize();
        int height = Math.max(Math.max(listDim.height, listDim2.height), 2 * buttonDim.height + s_gap);
        return new CCDimension(2 * Math.max(listDim.width, listDim2.width) + buttonDim.width + 2 * s_gap, height);
    }

    @Override
    protected void layoutCCChildren(int width, int height) {
        CCDimension buttonDim = findButtonSize();
        int listWidth = Math.max(0, (width - buttonDim.width - 2 * s_gap) / 2);
        m_availableList.setBounds(0, 0, listWidth, height);
        m_selectedList.setBounds(width - listWidth, 0, listWidth, height);
        int buttonTop = (height - 2 * buttonDim.height - s_gap) / 2;
        m_addButton.setBounds(listWidth + s_gap, buttonTop, buttonDim.width, buttonDim.height);
        m_removeButton.setBounds(listWidth + s_gap, buttonTop + buttonDim.height + s_gap, buttonDim.width, buttonDim.height);
    }

    private CCDimension findButtonSize() {
        CCDimension dim = m_addButton.getMinimumSize();
        CCDimension dim2 = m_removeButton.getMinimumSize();
        return new CCDimension(Math.max(dim.width, dim2.width), Math.max(dim.height, dim2.height));
    }
}
