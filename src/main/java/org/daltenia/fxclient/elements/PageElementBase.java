package org.daltenia.fxclient.elements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.impl.FORMElement;
import org.daltenia.fxclient.page.Page;

/*
 * Used as base for the PageElement
 * 
 */
abstract public class PageElementBase
{
    // counter of destroyed elements, used for tracing
    static int s_destroyCounter = 0;
    private String m_id;
    private boolean m_isNew = true;
    private boolean m_destroyed = false;
    private Set<String> m_touchedAttribtues = new HashSet<String>();

    // the page the component is part of
    Page m_page;

    // the visibility manager
    IManageVisibilityToUser m_visibilityMgr = null;

    // the parent
    PageElement m_parent;

    // the children and child by id
    List<PageElement> m_children = new ArrayList<PageElement>();
    Map<String, PageElement> m_childrenById = new HashMap<String, PageElement>();

    // databag for containers
    Map<String, String> m_databag = null;
    boolean m_changeDatabag = false;

    // databag refnames and setters
    protected List<String> m_databagRefnames = null;
    protected List<Method> m_databagSetters = null;

    // flags for avoiding to change databag updated information the FIRST time
    // when applyComponentData method is called
    private boolean m_firstApplyComponentData = true;

    /**
     * Set the element's ID.
     */
    public void setId(String value)
    {
        m_id = value;
        if (m_parent != null)
        {
            // Registers under the new id only; an entry under a previous id stays in the parent's
            // map, and nothing registers if the parent is set later via setParent(parent).
            m_parent.m_childrenById.put(value, (PageElement) this);
        }
    }

    /**
     * Return the element's ID.
     */
    public String getId()
    {
        return m_id;
    }

    /**
     * Clear the element's ID.
     */
    public void clearId()
    {
        m_id = null;
    }

    /**
     * Set databag.
     */
    public void setDatabag(String value)
    {
        // The databag is only decoded here; children pick it up in the next applyComponentData,
        // and only if that is not the element's first apply.
        m_databag = ValueManager.decodeComplexValue(value);
        m_changeDatabag = true;
    }

    public String getDatabag()
    {
        // Returns a fixed text rather than the decoded map, so an XML dump shows databag="databag"
        // instead of the content.
        return "databag";
    }

    /**
     * Return the page.
     */
    public Page getPage()
    {
        return m_page;
    }

    /**
     * Return the is new status of the element.
     */
    public boolean getIsNew()
    {
        return m_isNew;
    }

    /**
     * Set the is new state of the element (typically false, once the initial creation has happened).
     */
    public void setIsNew(boolean isNew)
    {
        m_isNew = isNew;
    }

    /**
     * Set the visibility manager
     */
    public void setVisibilityMgr(IManageVisibilityToUser visibilityMgr)
    {
        m_visibilityMgr = visibilityMgr;
    }

    /**
     * Return the parent
     */
    public PageElement getParent()
    {
        return m_parent;
    }

    /**
     * Set the parent.
     */
    public void setParent(PageElement parent)
    {
        m_parent = parent;
    }

    /**
     * Set the parent + page + register as a child at the parent. This method can always be used - except
     * if you intentionally want to parent an element without vicer versa parenting from parent to the
     * element.
     */
    public void setParent(PageElement parent, Page page)
    {
        m_page = page;
        m_parent = parent;
        // Order matters: addChild reads getId(), so an id set before this call is registered in
        // the parent's id map; m_parent must be non-null here.
        m_parent.addChild((PageElement) this);
    }

    /**
     * Pure parent setter without vice versa registration of the parent as being the container!
     * 
     * Used for example to make sure that an element knows the page _and_ the parent (for structural reasons),
     * although the physical child of the parent has not yet been determined.
     */
    public void setParentWithoutViceVersaChildRegistration(PageElement parent, Page page)
    {
        m_page = page;
        m_parent = parent;
    }

    /**
     * Return children.
     */
    public List<PageElement> getChildren()
    {
        return m_children;
    }

    public PageElement getChildById(String id)
    {
        return m_childrenById.get(id);
    }

    /**
     * Add a child to the element.
     */
    public void addChild(PageElement child)
    {
        m_children.add(child);
        if (child.getId() != null)
        {
            m_childrenById.put(child.getId(), child);
        }
    }

    /**
     * Remove a child from the element.
     */
    public void removeChild(PageElement child)
    {
        m_children.remove(child);
        // Only removes the id entry if it still points to this child, so a newer element
        // registered under the same id is kept.
        Object o = m_childrenById.get(child.getId());
        if (o == child)
            m_childrenById.remove(child.getId());
    }

    /**
     * Return parent element as container.
     */
    public PageElementContainer getParentContainer()
    {
        if (m_parent != null)
        {
            if (!(m_parent instanceof PageElementContainer))
            {
                CLog.L.log(CLog.LL_DBG, "Check access hierarchy, element id:" + getId());
            }
        }
        // A null parent reaches the else branch and throws a NullPointerException from
        // m_parent.getClass() rather than the Error.
        if (m_parent instanceof PageElementContainer)
            return (PageElementContainer) m_parent;
        else
        {
            CLog.L.log(CLog.LL_ERR, "Expecting container but found " + m_parent.getClass().getName());
            CLog.L.log(CLog.LL_ERR, "My id: " + getId());
            CLog.L.log(CLog.LL_ERR, "My parent's id: " + m_parent.getId());
            throw new Error("Expecting container");
        }
    }

    /**
     * Return parent element as column.
     */
    public PageElementColumn getParentColumn()
    {
        if (m_parent != null)
        {
            if (!(m_parent instanceof PageElementColumn))
            {
                CLog.L.log(CLog.LL_DBG, "Check access hierarchy, element id:" + getId());
            }
        }
        // Unlike getParentContainer, a non-column parent only produces a debug log here; the cast
        // then throws ClassCastException, while a null parent returns null.
        return (PageElementColumn) m_parent;
    }

    public PageElementRow getParentRow()
    {
        if (m_parent != null)
        {
            if (!(m_parent instanceof PageElementRow))
            {
                CLog.L.log(CLog.LL_DBG, "Check access hierarchy, element id:" + getId());
            }
        }
        // Same rule as getParentColumn: a null parent gives null, a non-row parent fails at the
        // cast.
        return (PageElementRow) m_parent;
    }

    /**
     * Return the previous page element
     */
    public PageElement getPreviousPageElement()
    {
        try
        {
            List<PageElement> children = getParent().getChildren();
            // If this element is not in the parent's list, indexOf gives -1 and the lookup fails;
            // the catch turns that, a missing parent and the first-child case into null.
            int myIndex = children.indexOf(this);
            return children.get(myIndex - 1);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Return the next page element
     */
    public PageElement getNextPageElement()
    {
        try
        {
            List<PageElement> children = getParent().getChildren();
            int myIndex = children.indexOf(this);
            // The last child yields index out of range, which the catch maps to null.
            return children.get(myIndex + 1);
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Find the top of the element.
     */
    public PageElement findTopPageElement()
    {
        PageElement current = (PageElement) this;
        while (true)
        {
            PageElement parent = current.getParent();
            if (parent == null)
                break;
            current = parent;
        }
        return current;
    }

    /**
     * Find a page element by its ID (it can be a subpart of the search id, as long as the search id ends with
     * the subpart of the search id the found component is returned).
     */
    public PageElement findPageElementById(String id)
    {
        PageElement topElement = findTopPageElement();
        // Prefers a match within the same "_I_" segment as this element: for own id "a_I_3-x" and
        // id "y", the preferred id is "_I_3-y". A null own id throws here.
        String preferredId = getId();
        {
            int index1 = preferredId.lastIndexOf("_I_");
            if (index1 > 0)
            {
                int index2 = preferredId.indexOf('-', index1);
                // When "-" follows "_I_" the substring keeps it, so the preferred id ends with "-"
                // plus the searched id.
                if (index2 > 0)
                {
                    preferredId = preferredId.substring(index1, index2 + 1) + id;
                }
                else
                {
                    preferredId = null;
                }
            }
            else
            {
                preferredId = null;
            }
        }

        if (preferredId != null)
        {
            PageElement pe = findPageElementById(topElement, preferredId, true);
            if (pe != null)
            {
                return pe;
            }
        }
        // The fallback searches the whole tree from the top element, so a match in another segment
        // can be returned.
        return findPageElementById(topElement, id, false);
    }

    private PageElement findPageElementById(PageElement pe, String id, boolean onlyViaEndsWith)
    {
        if (onlyViaEndsWith)
        {
            // Depth-first search, parents before children; the first element whose id ends with
            // the search text wins. Every visited element must have a non-null id.
            if (pe.getId().endsWith(id))
                return pe;
        }
        else
        {
            if (pe.getId().endsWith(id))
            {
                int colonIndex = pe.getId().lastIndexOf(':');
                int dashIndex = pe.getId().lastIndexOf('-');
                int index = colonIndex;
                // The real id is taken after the last ":" or, if later and the searched id has no
                // "-", after the last "-". For "p:r-name" and id "name" the real id is "name"; for
                // "p:r-name" and "r-name" it is "r-name".
                if ((dashIndex > colonIndex) && (id.indexOf('-') < 0))
                    index = dashIndex;
                // lastIndexOf already gives -1 when absent; with -1 the whole id is compared.
                if (index < 0)
                    index = -1;
                String realId = pe.getId().substring(index + 1);

                // verify that id is exactly the found id
                if (realId.equals(id))
                    return pe;
            }
        }
        for (PageElement child : pe.getChildren())
        {
            PageElement foundElement = findPageElementById(child, id, onlyViaEndsWith);
            if (foundElement != null)
                return foundElement;
        }
        return null;
    }

    /**
     * Check if an element is this element or one of its parents.
     */
    public boolean checkIfPageElementIsOnTop(PageElement pe)
    {
        PageElement current = (PageElement) this;
        while (true)
        {
            if (current == null)
                return false;
            if (current == pe)
                return true;
            current = current.getParent();
        }
    }

    /**
     * Find the window page element of a given page element.
     */
    public PageElement findWindowPageElement()
    {
        PageElement current = (PageElement) this;
        while (true)
        {
            // Walks up until a form or popup element is found; if neither exists, current becomes
            // null and the next getParent throws NullPointerException.
            if (current instanceof FORMElement)
            {
                return current;
            }
            if (current instanceof PageElementPopup)
            {
                return current;
            }
            current = current.getParent();
        }
    }

    /**
     * Notifies the component that one of its children needs to be moved to a new position.
     */
    public void moveChildElement(PageElement child, int toIndex)
    {
        // The base class ignores child and toIndex and only reports a size change; containers
        // override this to actually move row views.
        notifyChangeOfControlSize((PageElement) this);
    }

    /**
     * Destry method of the element - needs to destroy underlying component ASAP. The std impl destroys the children.
     * Details of the component must be implemented in subclass via "destroyElement" method!
     */
    public void destroy()
    {
        // tracing
        s_destroyCounter++;
        // The counter resets at 101, so one message is logged per 101 destroyed elements across
        // all instances, not per page.
        if (s_destroyCounter > 100)
        {
            CLog.L.log(CLog.LL_INF, "Destroyed 100 page elements");
            s_destroyCounter = 0;
        }

        m_destroyed = true;
        if (getChildren() != null)
        {
            // Iterates over a copy because destroying a child may remove it from this list, which
            // would break direct iteration.
            PageElement[] children = new PageElement[getChildren().size()];
            getChildren().toArray(children);
            for (int i = 0; i < children.length; i++)
            {
                children[i].destroy();
            }
        }
        try
        {
            // Children are destroyed before the element itself; any failure in destroyElement is
            // swallowed so the destroy of the rest of the tree carries on.
            destroyElement();
        }
        catch (Throwable t)
        {
        }
    }

    public boolean isDestroyed()
    {
        return m_destroyed;
    }

    /**
     * Notify the element of touched attributes...
     */
    public void touchAttribute(String attribute)
    {
        m_touchedAttribtues.add(attribute);
    }

    /**
     * Surface the current element and its children in xml format.
     */
    public void dumpToXml(StringBuffer xml)
    {
        String s = getClass().getSimpleName();
        // Assumes the class name ends with "Element": "FORMElement" becomes "FORM" before
        // lower-casing; a shorter name throws StringIndexOutOfBoundsException.
        s = s.substring(0, s.length() - "Element".length());
        s = ValueManager.toLowerCaseId(s);
        xml.append("<" + s);
        List<String> touchedList = new ArrayList<String>();
        touchedList.addAll(m_touchedAttribtues);
        // Sorted so the attribute order of the dump is stable regardless of set iteration order.
        Collections.sort(touchedList);
        for (String attribute : touchedList)
        {
            String value = getAttributeValueViaReflection(attribute);
            if (value != null)
            {
                xml.append(" " + attribute + "=");
                value = ValueManager.encodeIntoValidXMLString(value);
                xml.append("\"" + value + "\"");
            }
        }
        xml.append(">\n");
        for (PageElementBase child : m_children)
        {
            child.dumpToXml(xml);
        }
        xml.append("</" + s + ">\n");
    }

    private String getAttributeValueViaReflection(String attribute)
    {
        try
        {
            // Maps attribute "width" to getter getWidth; missing getters, non-String results and
            // empty names all end up as null and are left out of the dump.
            String methodName = "get" + ValueManager.toUpperCaseId(attribute.substring(0, 1)) + attribute.substring(1);
            Method method = getClass().getMethod(methodName, new Class[0]);
            String result = (String) method.invoke(this, new Object[0]);
            return result;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Checking if a value coming via setter shall be modified by the value that was (or will be) provided via
     * the databag.
     * 
     * The returned value is the new setter value.
     */
    public String updateValueFromDatabag(String value, Method setterMethod)
    {
        if (value == null)
            return null;
        // A reference has the form "@cc_db:NAME@"; the length check rejects anything shorter than
        // "@cc_db:" plus closing "@".
        if (value.length() < 8)
            return value;
        if (value.charAt(0) != '@')
            return value;
        if (value.charAt(value.length() - 1) != '@')
            return value;
        if (!value.startsWith("@cc_db:"))
            return value;
        // For "@cc_db:title@" the ref name is "title"; an empty name "@cc_db:@" passes the length
        // check.
        String refName = value.substring(7, value.length() - 1);
        Map<String, String> databag = findDatabag();
        if (databag == null)
        {
            // With no databag on any ancestor, the setter receives null and the reference is not
            // recorded, so a later databag will not update it.
            return null;
        }

        // create list of potential databag reference names (taken from the value) and the matching setter method
        // this list will be updated when a databag arrives --> this can happen AFTER the first setting of the component
        // properties...
        if (m_databagRefnames == null)
        {
            m_databagRefnames = new ArrayList<String>();
            m_databagSetters = new ArrayList<Method>();
        }
        // Each call appends, so repeated setter calls with the same reference add duplicate
        // entries; the two lists stay index-aligned.
        m_databagRefnames.add(refName);
        m_databagSetters.add(setterMethod);

        return databag.get(refName);
    }

    /**
     * Update values from databag.
     */
    public void updateDatabagAttributes(Map<String, String> databag)
    {
        if (m_databagRefnames == null)
            return;
        for (int i = 0; i < m_databagRefnames.size(); i++)
        {
            try
            {
                String refName = m_databagRefnames.get(i);
                String value = databag.get(refName);
                Method m = m_databagSetters.get(i);
                // Setters are invoked with the reference name looked up in the new bag; a missing
                // key sets null. Errors are swallowed per entry so others still update.
                m.invoke(this, new String[]
                { value });

                // make sure to apply component data - otherwise this databag update goes lost!
                applyComponentData();
            }
            catch (Throwable t)
            {

            }
        }
    }

    /**
     * Find the first available databag (taken from the parent of the element).
     */
    public Map<String, String> findDatabag()
    {
        PageElementBase current = this;
        while (true)
        {
            // Starts at the parent, so an element's own databag is never used for its own values.
            current = current.getParent();
            if (current == null)
                return null;
            if (current.m_databag != null)
            {
                return current.m_databag;
            }
        }
    }

    /**
     * Should be overwritten by sub classes, but shall call super...
     */
    public void applyComponentData()
    {
        if (m_changeDatabag)
        {
            m_changeDatabag = false;
            // The first apply skips pushing to children because they resolved their values from
            // the same databag while being created.
            if (!m_firstApplyComponentData)
            {
                for (PageElementBase child : getChildren())
                {
                    child.updateDatabagAttributes(m_databag);
                }
            }
        }
        // Cleared even when the databag was unchanged, so only the very first apply is skipped.
        m_firstApplyComponentData = false;
    }

    /**
     * Create the component with the initial attributes.
     */
    public void createComponent(Map<String, String> initAttributes)
    {
        createComponent();
    }

    /**
     * Builds up the panel that corresponds to this element. All preparations needed for new element
     * have been done. Next step is to configure the component in method "applyComponentData".
     */
    abstract public void createComponent();

    /**
     * Apply the component orientation to the component.
     */
    abstract public void applyComponentOrientation();

    /**
     * Called to apply the component data to the components.
     */
    abstract public void applyComponentDataIC();

    /**
     * Build up component after creation (e.g. addding elements to the newly created
     * panel, for example).
     */
    abstract public void updateComponentAfterCreation();

    /**
     * Update the component after its children were updated.
     */
    abstract public void updateComponentAfterChildUpdate();

    /**
     * Register the component properties with the visibility manager.
     */
    abstract public void registerComponent();

    /**
     * Specific functionality for destroying element.
     */
    abstract public void destroyElement();

    /**
     * Notify a (parent) panel of a change of its (child) control.
     */
    abstract public void notifyChangeOfControlSize(PageElement pageElement);

}
