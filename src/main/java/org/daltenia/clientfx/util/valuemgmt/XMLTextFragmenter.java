/*
 * Turns an XML text string into a flat list of text runs, each paired with the tags that enclose
 * it. buildFragments runs a SAX parse with MyParser as the handler. MyParser pushes a FragmentTag
 * for each opening tag and pops it at the closing tag, and each character callback records the
 * text together with a snapshot of the open tags. A null input gives an empty list, and a parse
 * failure gives the whole input as one untagged fragment.
 */
package org.daltenia.clientfx.util.valuemgmt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.daltenia.client.util.log.CLog;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This internal utility class provides the means to decode an XML text string
 * into a list of text fragments with the tags they are wrapped in
 */
public class XMLTextFragmenter {
    
	  /**
	   * This class describes a tag with the attributes we have retrieved
	   */
    public static class FragmentTag {
    	
    	String i_tagName;
    	
    	Map<String,String> i_attributes = new HashMap<String,String>();
    	
    	/**
    	 * Attributes are keyed by qualified name, and entries whose name or value is null are
    	 * skipped.
    	 */
    	public FragmentTag(String tagName, Attributes attributes) {
    		i_tagName = tagName;
      	for (int i=0; i<attributes.getLength(); i++) {
      		String key = attributes.getQName(i);
      		String value = attributes.getValue(i);
      		if (key != null && value != null) {
      		  i_attributes.put(key, value);
      		}
      	}
    	}
    	
    	public Map<String,String> getAttributes() {
    		return i_attributes;
    	}
    	
    	public String getAttributeValue(String key) {
    		return i_attributes.get(key);
    	}
    	
    	public String getTagName() {
    		return i_tagName;
    	}
    	
    }

    /**
     * The fragment describes the text fragment and the tags it is wrapped in
     */
    public static class Fragment {
    	
    	String i_text;
    	
    	List<FragmentTag> i_tags;
    	
    	public Fragment(String text, List<FragmentTag> tags) {
    		i_text = text;
    		i_tags = tags;
    	}
    	
    	public String getText() {
    		return i_text;
    	}
    	
    	public List<FragmentTag> getTags() {
    		return i_tags;
    	}
    	
    }
    
    /**
     * Parser that builds up fragments
     */
    public static class MyParser extends DefaultHandler {
    	
    	/**
    	 * Holds the tags open at the current parse position, with the innermost tag on top.
    	 */
    	Stack<FragmentTag> i_stack = new Stack<FragmentTag>();
    	
    	List<Fragment> i_fragments = new ArrayList<Fragment>();
    	
    	@Override
    	public void startElement(String uri, String localName, String name,
    			Attributes attributes) throws SAXException {
    		
    		FragmentTag ft = new FragmentTag(name, attributes);
    		
    		i_stack.push(ft);
    		
    	}
    	
    	@Override
    	public void endElement(String uri, String localName, String name)
    			throws SAXException {
    		
    		i_stack.pop();
    		
    	}
    	
    	/**
    	 * The third argument is the count of characters the parser supplies, not an end index.
    	 * Each callback adds its own fragment, including whitespace between tags.
    	 */
    	@Override
    	public void characters(char[] chars, int begin, int end)
    			throws SAXException {
    		
    		// retrieve the fragment
    		String s = new String(chars, begin, end);
    		
    		// make copy of stack
    		List<FragmentTag> fts = new ArrayList<FragmentTag>();
    		// Stack.get(0) is the bottom of the stack, so the list runs from the outermost tag to
    		// the innermost. Copying keeps later pushes and pops from changing a fragment already
    		// recorded. For "<p>a<b>b</b></p>" the fragments are "a" with [p] and "b" with [p, b].
    		for (int i=0; i<i_stack.size(); i++) {
    			fts.add(i_stack.get(i));
    		}
    		
    		// create and register the fragment
    		Fragment f = new Fragment(s, fts);
    		
    		i_fragments.add(f);
    		
    	}
    	
    }
    
    public static List<Fragment> buildFragments(String xml) {
        if (xml == null) return new ArrayList<Fragment>();
        try {
        	SAXParserFactory factory = SAXParserFactory.newInstance();
        	// do not resolve external entities or DTDs
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	SAXParser parser = factory.newSAXParser();
            InputSource is = new InputSource(new StringReader(xml));
            MyParser p = new MyParser();
        	parser.parse(is, p);
        	return p.i_fragments;
        } catch (Throwable t) {
          // Throwable is caught, so a rejected feature setting, a malformed document or plain text
          // with no root element all end here. Any fragments collected so far are dropped, and the
          // raw text comes back as a single fragment with an empty tag list.
          CLog.L.log(CLog.LL_INF, "Error when building fragments: " + xml, t); 
          Fragment f = new Fragment(xml, new ArrayList<FragmentTag>());
          List<Fragment> result = new ArrayList<Fragment>();
          result.add(f);
          return result;
        }
    }
}
