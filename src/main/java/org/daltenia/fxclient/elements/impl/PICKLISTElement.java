/*
 * Shows a pick list whose entries and selection are driven by the server as CSV strings.
 * setListvalues and setListselection store the raw strings and mark them changed.
 * applyComponentData parses the values into the parallel m_ids and m_texts lists, fills the
 * CC_PickList, then maps the selected ids to indices. In the other direction, a selection change
 * in the control is turned back into a CSV of ids and registered as dirty information under the
 * element id.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_PickList;
import org.daltenia.fxclient.elements.PageElementColumn;

public class PICKLISTElement extends PageElementColumn {

    CC_PickList m_pickList;

    String m_listvalues;
    boolean m_changeListvalues = false;

    String m_listselection;
    boolean m_changeListselection = false;

    boolean m_multiselect = false;
    boolean m_changeMultiselect = false;

    /**
     * These are parallel lists: the entry at index i of the control has id m_ids[i] and text
     * m_texts[i].
     */
    List<String> m_ids = new ArrayList<String>();
    List<String> m_texts = new ArrayList<String>();

    /**
     * controller is setting the list values as CSV, in pairs of
     * id and text
     */
    public void setListvalues ( String value )
    {
        m_listvalues = value;
        m_changeListvalues = true;
    }

    /**
     * get listvalues
     */
    public String getListvalues ()
    {
        return m_listvalues;
    }

    /**
     * controller is setting the list selection as CSV of ids
     */
    public void setListselection ( String value )
    {
        // An unchanged selection is ignored, so a value this element registered itself does not
        // trigger a second application when it comes back.
        if ( ValueManager.checkIfStringsAreEqual(value, m_listselection))
        {
            return;
        }
        m_listselection = value;
        m_changeListselection = true;
    }

    /**
     * get list selection
     */
    public String getListselection ()
    {
            return m_listselection;
    }

    /**
     * decides on multiselect
     */
    public void setMultiselect ( String value )
    {
        m_multiselect = ValueManager.decodeBoolean(value, false);
        m_changeMultiselect = true;
    }

    /**
     * get multiselect
     */
    public String getMultiselect ()
    {
        return "" + m_multiselect;
    }

    @Override
    public void createComponent() {
        // create component
        m_pickList = new CC_PickList (getPage ());

        // changing selection
        m_pickList.setListener(new CC_PickList.IListener() {

            @Override
            public void reactOnSelectionUpdate(Set<Integer> selIndices) {
                processListSelectionUpdate ();
            }

        });
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        m_pickList = null;
        m_ids = null;
        m_texts = null;
        m_listvalues = null;
        m_listselection = null;
    }


    @Override
    public CC_Control getComponent() {
        return m_pickList;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        if ( m_changeMultiselect )
        {
            m_changeMultiselect = false;
            m_pickList.setMultipleSelection(m_multiselect);
        }

        if ( m_changeListvalues )
        {
            m_changeListvalues = false;
            fillList();
            // after filling the list: apply selection
            m_changeListselection = true;
        }

        if ( m_changeListselection )
        {
            m_changeListselection = false;
            applyListSelection();
        }
    }

    /**
     * called when selection in list changed
     */
    protected void processListSelectionUpdate ()
    {
        Set<Integer> indices = m_pickList.getSelectedIndices();

        // get sorted indices
        List<Integer> sortedIndices = new ArrayList<Integer>();
        sortedIndices.addAll(indices);
        // Sorting makes the id order follow the list order rather than the set's iteration order;
        // selecting indices 3 and 1 yields the id at index 1 first, then the one at index 3.
        Collections.sort(sortedIndices);

        // collect the ids of the selected indices
        List<String> ids = new ArrayList<String>();
        for ( int index: sortedIndices )
        {
            try
            {
                // An index that has no id is skipped.
                ids.add(m_ids.get(index));
            }
            catch ( Throwable e )
            {
                // ignored
            }
        }

        // calculate string and store it in dirty information list
        String selection = ValueManager.encodeCSV(ids);
        // Returns without registering when the selection equals the stored one.
        if ( ValueManager.checkIfStringsAreEqual(selection, m_listselection))
        {
            return;
        }

        // The selection is stored before registering, so the server echoing this value back is
        // dropped by setListselection.
        m_listselection = selection;
        registerDirtyInformation ( getId(), selection );
    }

    /**
     * called when new list selection is set
     */
    protected void applyListSelection ()
    {
        Set<Integer> indices = new HashSet<Integer>();
        if (m_listselection != null) {
            String[] ids = ValueManager.decodeCSV(m_listselection);
            for (String id : ids) {
                // Ids not present in the list are dropped; for duplicate ids, the first matching
                // index is selected.
                int index = m_ids.indexOf(id);
                if (index >= 0 && index < m_ids.size()) {
                    indices.add(index);
                }
            }
        }

        m_pickList.setSelectedIndices(indices);
    }

    /**
     * called when listvalues are set new
     */
    protected void fillList ()
    {
        m_pickList.clear();
        // With null values the control is emptied and nothing more changes.
        if ( m_listvalues == null )
        {
            return;
        }
        String[] values = ValueManager.decodeCSV(m_listvalues);
        m_ids.clear();
        m_texts.clear();
        // An even count is read as id,text pairs: "a,Apple,b,Banana" gives ids a and b with texts
        // Apple and Banana.
        if ( values.length % 2 == 0 ) {
            for (int i = 0; i < values.length; i += 2) {
                try {
                    String id = values[i];
                    String text = values[i + 1];
                    m_ids.add(id);
                    m_texts.add(text);
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_INF, "Problem when parsing list values: " + m_listvalues, t);
                }
            }
        }
        else if (values.length > 1 && values[0].equals("v1"))
        {
            for (int i = 1; i < values.length; i += 4) {
                try {
                    String id = values[i];
                    String text = values[i + 1];
                    m_ids.add(id);
                    m_texts.add(text);
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_INF, "Problem when parsing list values: " + m_listvalues, t);
                }
            }
        }
        m_pickList.setIdsAndTexts(m_ids, m_texts);
    }

}
