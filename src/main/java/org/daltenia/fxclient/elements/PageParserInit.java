/*
 * Builds a new tree of page elements from an XML string through a SAX parser. createPageFromXML
 * resets the state and parses; startElement creates one element per tag, links it to the element
 * on top of the stack and hands over its attributes; endElement pops the element and finishes it.
 * The outermost element must be a PAGEElement: it becomes the page root and receives the outside
 * container. Tags in the blacklist are skipped at both start and end.
 */
package org.daltenia.fxclient.elements;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.fxclient.elements.impl.PAGEElement;
import org.daltenia.fxclient.page.Page;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PageParserInit extends DefaultHandler
{
    //--------------------------------------------------------------------------
	// global public methods
	//--------------------------------------------------------------------------
    public static String getControlTagName(String tagName)
    {
        // Maps "cclink" to "link", so that tag is looked up as the link element class; every other
        // tag name is returned unchanged.
        if ("cclink".equals(tagName))
        {
            return "link";
        }
        else
        {
            return tagName;
        }
    }
    
    public static void setStringProperty(PageElement bean, String propertyName, String value)
    {
        try
        {
            // Null when the bean has no set<Property>(String) method; the attribute is then still
            // marked as touched, but no value is set.
            Method m = PageElementRepository.findSetStringMethod(bean, propertyName);
            if (m != null)
            {
                // The value may be replaced from the data bag before the setter is invoked; a
                // failure here or in the setter is only logged, and touchAttribute is then
                // skipped.
                value = bean.updateValueFromDatabag(value, m);
                m.invoke(bean, new Object[]{value});
            }
            bean.touchAttribute(propertyName);
        }
        catch (Throwable t)
        {
            // something went wrong - log a warning and continue
            CLog.L.log(CLog.LL_WAR, "Could not set property: " + propertyName + " in bean " + bean);
        }
    }

    //--------------------------------------------------------------------------
	// global private attributes
	//--------------------------------------------------------------------------
    static Set s_blackListedTags = new HashSet();
	/**
	 * Blacklisted tags neither create an element nor pop the stack, so their children attach to
	 * the nearest non-blacklisted ancestor, or become the root.
	 */
	static
	{
		s_blackListedTags.add("html");
		s_blackListedTags.add("body");
		s_blackListedTags.add("nagle");
	}
	
	//--------------------------------------------------------------------------
	// data private attributes
	//--------------------------------------------------------------------------
    
	PAGEElement m_rootElement;
	/**
	 * Holds the elements whose start tag has been read but whose end tag has not; the top is the
	 * parent of the next element.
	 */
	Stack m_elementStack = new Stack();
	Page m_page;
	Object m_outsideContainer;
	
	public PageParserInit()
	{
		
	}

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException
    {
        qName = getControlTagName(qName);
        if (s_blackListedTags.contains(qName))
            return;
        try
        {
            PageElement element = null;
            Class cl = PageElementRepository.findClassForElement(qName);
            // Unknown tags resolve to a fallback class in the repository, so the only requirement
            // is a no-argument constructor.
            element = (PageElement) cl.newInstance();
            PageElement parent = null;
            if (m_elementStack.size() > 0)
            {
                parent = (PageElement) m_elementStack.lastElement();
            }
            else
            {
                ((PAGEElement)element).setOutsideContainer(m_outsideContainer);
            }
            if (parent == null)
            {
                m_rootElement = (PAGEElement) element;
                element.m_page = m_page;
                m_page.setPageRoot((PAGEElement) element);
            }
            else
            {
                element.setParent(parent, m_page);
            }
            m_elementStack.push(element);
            // createComponent receives the raw attribute map before any setter runs, so it can use
            // the id and other values at creation time.
            Map<String, String> attributeMap = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String name = attributes.getQName(i);
                if (name != null)
                {
                    String value = attributes.getValue(i);
                    attributeMap.put(name, value);
                }
            }
            // create here in order to pass on main attributes that
            // we already have here in the XML (id and other parameters)
             element.createComponent(attributeMap);
            // now that the components in the tree are created: Apply the component
            // data (pass parameters from data bag or XML)
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String attributeName = attributes.getQName(i);
                // "natts" und "nochange" are master parameters we do not set on any item
                if ((!attributeName.equals("natts")) && (!attributeName.equals("nochange")))
                {
                    setStringProperty(element, attributes.getQName(i), attributes.getValue(i));
                }
            }
            // Falls back to "name" as the id, e.g. <field name="x"> gets id "x".
            if (attributes.getValue("id") == null)
            {
                if (attributes.getValue("name") != null)
                {
                    setStringProperty(element, "id", attributes.getValue("name"));
                }
            }
            element.applyComponentOrientation();
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
                                                                      throws SAXException
    {
        if (s_blackListedTags.contains(qName))
            return;
        PageElement element = null;
        // Pops the element pushed in startElement; children end before their parent, so they are
        // finished and registered first.
        element = (PageElement) m_elementStack.pop();
        element.applyComponentData();
        element.updateComponentAfterCreation();
        element.registerComponent();
    }
    
    /**
     * The stack is cleared so that a previous failed parse cannot leave a stale parent; the root
     * is set again when the first tag is read.
     */
    public PAGEElement createPageFromXML(String xml, Page page, Object outsideContainer)
    {
        m_page = page;
        m_outsideContainer = outsideContainer;
        m_elementStack.clear();
        try
        {
            SAXParser saxParser = SAXParserCreator.createSAXParser();
            InputSource is = new InputSource(new StringReader(xml));
            saxParser.parse(is, this);
            return m_rootElement;
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
	
	
}
