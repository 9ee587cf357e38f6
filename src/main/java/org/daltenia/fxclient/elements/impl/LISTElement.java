/*
 * Renders a selectable list whose items arrive as one CSV string of ids and texts. fillList
 * decodes that string into two parallel lists of ids and texts and shows the texts. The selection
 * travels as a CSV of ids in both directions. applyListSelection maps the ids to view indices.
 * When the user changes the selection, processListSelectionUpdate maps the indices back to ids and
 * reports them with registerDirtyInformation. An explicit user action queues an "action2" server
 * call, except while the page is processing XML.
 */
package org.daltenia.fxclient.elements.impl;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.cccontrols.CC_Control;
import org.daltenia.fxclient.cccontrols.impl.CC_ListView;
import org.daltenia.fxclient.elements.PageElementColumn;

/**
 * Page element to render LISTElement.
 */
public class LISTElement extends PageElementColumn {

  CC_ListView m_listView;

  String m_listvalues;
  boolean m_changeListvalues = false;

  String m_listselection;
  boolean m_changeListselection = false;

  boolean m_multiselect = false;
  boolean m_changeMultiselect = false;

  /**
   * Kept parallel to m_texts: item i in the list view has id m_ids.get(i) and text m_texts.get(i).
   */
  List<String> m_ids = new ArrayList<>();
  List<String> m_texts = new ArrayList<>();

  public void setListvalues(String value) {
    m_listvalues = value;
    m_changeListvalues = true;
  }

  public String getListvalues() {
    return m_listvalues;
  }

  public void setListselection(String value) {
    // An identical selection is ignored, so no redundant re-apply is scheduled.
    if (ValueManager.checkIfStringsAreEqual(value, m_listselection))
      return;
    m_listselection = value;
    m_changeListselection = true;
  }

  public String getListselection() {
    return m_listselection;
  }

  public void setMultiselect(String value) {
    m_multiselect = ValueManager.decodeBoolean(value, false);
    m_changeMultiselect = true;
  }

  public String getMultiselect() {
    return "" + m_multiselect;
  }

  @Override
  public void createComponent() {
    m_listView = new CC_ListView(getPage());
    m_listView.setListener(new CC_ListView.IListener() {

      @Override
      public void reactOnListSelectionUpdate() {
        processListSelectionUpdate();
      }

      @Override
      public void reactOnExplicitUpdate() {
        processActionByUser();
      }
    });
  }

  @Override
  public void destroyElement() {
    super.destroyElement();
    m_listView = null;
    m_listvalues = null;
    m_listselection = null;
    m_ids = null;
    m_texts = null;
  }

  @Override
  public CC_Control getComponent() {
    return m_listView;
  }

  @Override
  public void applyComponentData() {
    super.applyComponentData();

    if (m_changeMultiselect) {
      m_changeMultiselect = false;
      m_listView.setMultipleSelection(m_multiselect);
    }

    // Refilling the items resets the view, so the selection flag is raised to re-apply the
    // selection in the very next block of this same call.
    if (m_changeListvalues) {
      m_changeListvalues = false;
      fillList();
      m_changeListselection = true;
    }

    if (m_changeListselection) {
      m_changeListselection = false;
      applyListSelection();
    }

  }

  protected void processListSelectionUpdate() {
    // Each view index is mapped to its id; an index that cannot be looked up is skipped by the
    // empty catch. With m_ids [a, b, c] and indices [0, 2], the ids [a, c] are CSV-encoded.
    List<Integer> indices = m_listView.getListSelection();
    List<String> ids = new ArrayList<>();
    for (int index : indices) {
      try {
        ids.add(m_ids.get(index));
      } catch (Throwable e) {
      }
    }
    String selection = ValueManager.encodeCSV(ids);
    // An unchanged selection is not reported to the server side.
    if (ValueManager.checkIfStringsAreEqual(selection, m_listselection))
      return;

    m_listselection = selection;
    // The new selection is recorded locally and reported under the element's id.
    registerDirtyInformation(getId(), selection);

  }

  protected void processActionByUser() {
    // Actions fired while the page applies incoming XML are dropped instead of being sent to the
    // server.
    if (getPage().isJustProcessingXML()) {
      // events triggered during processing XML shall
      // not be transmitted to server
      return;
    }
    getPage().callServerWhenPossible(this, getId() + ".action2", "invoke()", null);
  }

  protected void applyListSelection() {
    List<Integer> indices = new ArrayList<>();
    // Ids not present in m_ids are dropped; a null selection produces an empty index list and so
    // clears the selection.
    if (m_listselection != null) {
      String[] ids = ValueManager.decodeCSV(m_listselection);
      for (String id : ids) {
        int index = m_ids.indexOf(id);
        if (index >= 0 && index < m_ids.size())
          indices.add(index);
      }
    }
    m_listView.setListSelection(indices);
  }

  protected void fillList() {
    // The view is emptied first, so null list values leave an empty list on screen.
    m_listView.clearListItems();
    if (m_listvalues == null)
      return;
    String[] values = ValueManager.decodeCSV(m_listvalues);
    m_ids.clear();
    m_texts.clear();
    // An even count is read as id/text pairs: "a,Apple,b,Banana" gives ids [a, b] and texts
    // [Apple, Banana]. An odd count starting with "v1" is read in groups of four after the marker,
    // using the first two of each group. An odd count in any other form yields no items.
    if (values.length % 2 == 0) {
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
    } else if (values.length > 1 && values[0].equals("v1")) {
      // With "v1,a,Apple,x,y", i starts at 1 and adds id a with text Apple; the third and fourth
      // entries of the group are not used.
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
    // Only the texts are shown; the ids stay in m_ids for translating selections.
    m_listView.setListItems(m_texts);
  }
}
