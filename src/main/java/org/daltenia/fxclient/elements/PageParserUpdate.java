package org.daltenia.fxclient.elements;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.impl.PAGEElement;
import org.daltenia.fxclient.page.Page;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Updates an existing page in two phases. First the XML is parsed into a tree of
 * PseudoPageElements. Then that tree is merged into the real tree: children are matched by id and
 * class and reused, unmatched old children are destroyed, missing ones are created, and the order
 * is corrected.
 */
public class PageParserUpdate extends DefaultHandler implements CLogConstants
{

	//--------------------------------------------------------------------------
	// global public types
	//--------------------------------------------------------------------------
	public class PseudoPageElement
	{
		/**
		 * Registering with the parent here keeps each children list in document order. The
		 * sequence update relies on that order.
		 */
		public PseudoPageElement(String qName, String id, PseudoPageElement parent, Attributes attributes)
		{
			
			if (parent != null)
			{
				m_parent = parent;
				m_parent.m_children.add(this);
			}
			
			m_qName = qName;
			m_id = id;
			
			for ( int i = 0; i < attributes.getLength(); i++ )
			{
				String name = attributes.getQName(i);
				String value = attributes.getValue(i);
				
				// A HashMap does not keep document order, so passDataIntoElement sets the
				// properties in no fixed order.
				m_attributes.put(name, value);
			}

			// check if the id was really passed over (in "id" or "name", if somehow an "id" still 
			// has a null value
			if (attributes.getValue("id") == null)
			{
				if (attributes.getValue("name") != null)
				{
					m_attributes.put("id", attributes.getValue("name"));
				}
			}		
		}
		
		PseudoPageElement m_parent;
		public PseudoPageElement getParent()
		{ return m_parent; }
	
		public List<PseudoPageElement> getChildren()
		{ return m_children; }
		List<PseudoPageElement> m_children = new ArrayList();
		
		/**
		 * This overloads equals with a PageElement parameter; it does not override Object.equals.
		 * Only the ids are compared, and m_id must not be null.
		 */
		public boolean equals(PageElement pageElement)
		{
			if (m_id.equals(pageElement.getId()))
				return true;
			return false;
		}

		String m_qName;
		String m_id;
		PageElement m_realPageElement;
		Map<String, String> m_attributes = new HashMap();
	}
	
	//--------------------------------------------------------------------------
	// data private attributes
	//--------------------------------------------------------------------------
    
	PseudoPageElement m_pseudoRootElement;
	Stack<PseudoPageElement> m_pseudoElementStack = new Stack();
	PAGEElement m_rootElement;
	Stack m_elementStack = new Stack();
    List m_elementList = new ArrayList();
    int m_elementListCounter = 0;
    Set<PageElement> m_notUpdatedElements = new HashSet();
	Page m_page;
	
	public PageParserUpdate()
	{
		
	}

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException
    {
        qName = PageParserInit.getControlTagName(qName);
        if (PageParserInit.s_blackListedTags.contains(qName))
            return;
        try
        {
            // create the pseudo page element - this just parses the XML. After
            // parsing is done, the pseudo tree is merged into the existing
            // page elements
            PseudoPageElement ppe = null;
            PseudoPageElement currentTop = null;
            if (m_pseudoElementStack.size() > 0)
                currentTop = m_pseudoElementStack.lastElement();
            ppe = new PseudoPageElement(qName, getIdFromAttributes(attributes), currentTop, attributes);
            m_pseudoElementStack.push(ppe);
            // Only the first element started on this instance becomes the root. applyXML does not
            // reset it.
            if (m_pseudoRootElement == null)
            	m_pseudoRootElement = ppe;
        }
        catch (Throwable t)
        {
        	CLog.L.log(CLog.LL_ERR, "Tag " + qName, t);
        	throw new RuntimeException(t);
        }
    }
    
    private String getIdFromAttributes(Attributes attributes)
    {
    	String result = attributes.getValue("id");
        if (result == null)
        {
        	result = attributes.getValue("name");
        }
        return result;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
                                                                      throws SAXException
    {
        // Mirrors the skip in startElement, so each pop matches a push.
        if (PageParserInit.s_blackListedTags.contains(qName))
        {
            return;
        }
        m_pseudoElementStack.pop();
    }

    /**
     * parse xml
     * 
     * @param xml
     */
    public PageElement applyXML(String xml, Page page, PAGEElement pageElement)
    {
    	if (xml == null)
    	{
    		// A null xml is only logged. The StringReader below then throws, and the catch
    		// rethrows it.
    		CLog.L.log(CLog.LL_ERR, "XML that needs to be applied is null, server did not respond correctly.");
    	}
        m_page = page;
        m_rootElement = pageElement;
        m_elementListCounter = 0;
        try
        {
            SAXParser saxParser = SAXParserCreator.createSAXParser();
            InputSource is = new InputSource(new StringReader(xml));
            saxParser.parse(is, this);
            CLog.L.log(CLog.LL_INF, CLog.stamp() + "..... finished parsing");
            // The merge starts at the page root with no visibility manager.
            mergeElementsWithPseudoElement(m_pseudoRootElement, m_rootElement, false, null);
        }
        catch (Throwable t)
        {
        	CLog.L.log(CLog.LL_ERR, "error during apply XML", t);
        	CLog.L.log(CLog.LL_ERR, "The XML coming from the server is: " + xml);
        	// The message embeds the complete XML text.
        	throw new RuntimeException("Error occurred when applying XML: \n\n" + xml + "\n\n", t);
        }
        return pageElement;
    }
    
    private void mergeElementsWithPseudoElement(PseudoPageElement pseudoElement, PageElement realElement, boolean isNewRealElement, IManageVisibilityToUser visibilityMgr)
    {
    	try
    	{
    		//
    		// set the visibility manager
    		//
    		realElement.setVisibilityMgr(visibilityMgr);
            // Own attributes are applied before any child is matched, created or destroyed.
            passDataIntoElement(realElement, pseudoElement.m_attributes, isNewRealElement);
            //
            // nochange indicates, that pseudo elements are not to be treated (and this 
            // includes new instances) - this can be used if a caller does not HAVE all subcomponents 
    		//
            String nochange = pseudoElement.m_attributes.get("nochange");
    		boolean removedSomething = false;
    		boolean sequenceUpdateRequired = false;
    		boolean noChangeMarker = false;
            if (nochange == null)
            {
            	//
            	// we now walk through the children of the realElement and check
            	// if their pendant exists in the pseudoTree
            	//
            	PageElement[] oldElements = new PageElement[realElement.getChildren().size()];
            	// The snapshot holds only the children that existed before this merge. The removal
            	// loop below therefore never destroys a child created in this pass.
            	realElement.getChildren().toArray(oldElements);
                Set<PageElement> treatedPageElements = new HashSet();
                Iterator<PseudoPageElement> iterPseudos = pseudoElement.m_children.iterator();
                List<PseudoPageElement> newPseudos = new ArrayList();
                int lastRealIndex = -1;
                while (iterPseudos.hasNext())
                {
                    PseudoPageElement pseudo = iterPseudos.next();
                    // a "nochange" child ends the walk over the children: the old children
                    // that the XML does not list are kept
                    if (pseudo.m_qName.equals("nochange"))
                    {
                    	noChangeMarker = true;
                    	break;
                    }
                    PageElement real = realElement.getChildById(pseudo.m_id);
                    if (real != null)
                    {
                    	Class expectedClass = PageElementRepository.findClassForElement(pseudo.m_qName);
                    	// An element with the same id but another class counts as new. The old one
                    	// is not marked as treated and gets destroyed below.
                    	if (expectedClass != real.getClass())
                    	{
                    		// no pendant found if class does not fit!
                    		real = null;
                    	}
                    }
                    
                    
                    //
                    // Set the visibility manager.
                    //
                    if (realElement instanceof IManageVisibilityToUser)
                    {
                        // Children get this element as their manager if it implements
                        // IManageVisibilityToUser. Otherwise they inherit the manager passed in.
                        visibilityMgr = (IManageVisibilityToUser)realElement;
                    }
                    
                    //
                    // if the new real element can be matched with pseudo element, we get the pendant
                    // if not, the pseudo element is a new child of the parent in question
                    //
                    if (real != null)
                    {
                        pseudo.m_realPageElement = real;
                        // children that keep their place but come in another order need the
                        // sequence update as well
                        int realIndex = realElement.getChildren().indexOf(real);
                        if (realIndex < lastRealIndex)
                            sequenceUpdateRequired = true;
                        lastRealIndex = realIndex;
                        //
                        // consider element and its children to be updated
                        //
                        mergeElementsWithPseudoElement(pseudo, real, false, visibilityMgr);
                        treatedPageElements.add(real);
                    }
                    else
                    {
                    	//
                    	// sequence update is required: Even if we have "old" children (i.e. children with
                    	// same ids, same positions), it can be that they have a different order. Thus we need
                    	// to make sure that we take these children in the right sequence
                    	//
                    	sequenceUpdateRequired = true;
                        //
                        // we have a new real element that needs to be created
                        //
                        newPseudos.add(pseudo);
                    }
                }
                // get rid of all elements that are not touched
                for (int i = 0; i < oldElements.length && !noChangeMarker; i++)
                {
                	// An old child is destroyed when no pseudo child in the new XML matched it (and
                	// no "nochange" marker ended the walk).
                	if (treatedPageElements.contains(oldElements[i]) == false)
                	{
                		//
                		// remove the old realElement that was not treated
                		//
						CLog.L.log(CLog.LL_INF, "Destroying " + oldElements[i].getClass() + "/" + oldElements[i].getId());
                		oldElements[i].destroy();
                		removedSomething = true;
                		//
                		// we have removed a child component which means that a control on which we place
                		// that container may have to change its size because it may depend on the content 
                		realElement.notifyChangeOfControlSize(realElement);
                	}
                }
                // now loop over the new pseudo elements and create them
                for (PseudoPageElement pseudo: newPseudos)
                {
                	// create new element with class from the pseudo element's tag name
                	Class cl = PageElementRepository.findClassForElement(pseudo.m_qName);
                	// The new element starts without children. Every pseudo child below it is
                	// therefore created too, with isNewRealElement set to true.
                	PageElement real = (PageElement) cl.newInstance();
                	real.setParent(realElement, m_page);
                	real.createComponent(pseudo.m_attributes);
                	pseudo.m_realPageElement = real;
                	mergeElementsWithPseudoElement(pseudo, real, true, visibilityMgr);
            		// now that the components in the whole tree are created: Apply the component
                    // orientation and its size
                    real.applyComponentOrientation();
    				// here we have to notify the parent about the changed control size
    				real.notifyChangeOfControlSize(real);
                }
                if (sequenceUpdateRequired)
                {
                	//
                	// it can be the case that new page elements were added and new page elements removed.
                	// This can lead to situations in which a panel of a structure is repeated and the
                	// ordering of the two components is "crossed" (first panel of version A is second panel of version B,
                	// first panel of version B is second panel of version A) - in order to avoid problems this sequence update is done
                	//
                	int size = pseudoElement.getChildren().size();
                	// Each pseudo child's real element is moved to position i in turn. Example:
                	// real [B, A] and pseudo [A, B]. At i=0, A is found at 1 and moved to 0,
                	// giving [A, B]; at i=1, B is already in place.
                	for (int i=0; i<size; i++)
                	{
                		PseudoPageElement pseudoChild = pseudoElement.getChildren().get(i);
                		// the "nochange" marker has no element of its own
                		if (pseudoChild.m_qName.equals("nochange"))
                			break;
                		int realChildIndex = realElement.getChildren().indexOf(pseudoChild.m_realPageElement);
                		if (i != realChildIndex)
                		{
                			CLog.L.log(CLog.LL_INF, "SEQUENCE UPDATE: " + i + "/" + realChildIndex);
                			PageElement realChild = realElement.getChildren().get(realChildIndex);
                			realElement.getChildren().remove(realChild);
                			realElement.getChildren().add(i, realChild);
                			// The children list and the element's own child placement are both
                			// updated, so the two stay in the same order.
                			realElement.moveChildElement(pseudoChild.m_realPageElement, i);
                		}
                	}
                }
            }
            // Elements that received exactly one property and were not new are skipped. The set is
            // never cleared on this instance.
            if (m_notUpdatedElements.contains(realElement) == false)
            {
        		realElement.applyComponentDataIC();
            }
            // Registration and updateComponentAfterCreation run only for elements created in this
            // merge.
            if (isNewRealElement)
            {
            	realElement.registerComponent();
            }
	        if (isNewRealElement)
	        {
	            realElement.updateComponentAfterCreation();
	        }
	        else if (removedSomething || sequenceUpdateRequired)
	        {
        		// Reused elements are refreshed only if a child was removed or their children had
        		// to be reordered.
        		realElement.updateComponentAfterChildUpdate();
	        }
    	}
    	catch (Throwable t)
    	{
    		CLog.L.log(CLog.LL_ERR, "realElement = " + realElement.getId() + "/"+ realElement.getClass().getName(), t);
    		throw new RuntimeException(t);
    	}
    }
    
    private void passDataIntoElement(PageElement element, Map<String, String> attributes, boolean isNewElement)
    {
        int numOfSetProperties = 0;
        Iterator<String> keys = attributes.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            String value = attributes.get(key);
            // nochange is neither set as a property nor counted.
            if (key.equals("nochange"))
                continue;
            if ((key.equals("natts") == false))
            {
                setStringProperty(element, key, value);
                numOfSetProperties++;
            }
            else
            {
                // we have to set all the attributes to null, since they apparently were set as "natts" there
                String[] natts = ValueManager.decodeStraightCSV(value);
                for (int i = 0; i<natts.length; i++)
                {
                    setStringProperty(element, natts[i], null);
                    numOfSetProperties++;
                }
            }
        }
        // A single property, for example only the id, marks an existing element as unchanged.
        // applyComponentDataIC is then skipped for it.
        if (numOfSetProperties == 1)
        {
            if (element.getIsNew() == false)
            {
                m_notUpdatedElements.add(element);
            }
        }
        // getIsNew is read above before it is reset here. A freshly created element is therefore
        // never marked as unchanged in its first pass.
        element.setIsNew(false);
    }

    private void setStringProperty(PageElement bean, String propertyName, String value)
    {
        PageParserInit.setStringProperty(bean, propertyName, value);
    }


}
