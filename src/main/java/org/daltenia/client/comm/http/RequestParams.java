/*
 * Carries a request's URL, subpage id and a mutable map of parameter names to values. The
 * constructor copies the entries it is given, so later changes to the caller's map are not seen
 * here.
 */
package org.daltenia.client.comm.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler of request params
 * 
 */
public class RequestParams {
	
	String m_url; 
	int m_subpageId;
	/**
	 * Names are unique, so adding an existing name replaces its value.
	 */
	Map<String, String> m_params = new HashMap ();
	
	public RequestParams (String url, int subpageId, Map<String, String> paramsToAdd)
	{
		m_url = url;
		m_subpageId = subpageId;
		if (paramsToAdd != null)
		{
			for (String key : paramsToAdd.keySet())
			{
				String value = paramsToAdd.get(key);
				m_params.put(key, value);
			}
		}
	}
	
	public void addParam (String name, String value)
	{
		m_params.put(name, value);
	}
	
	public String getParam (String name)
	{
		return m_params.get(name);
	}
	
	public List<String> getParamNames ()
	{
		// This builds a new, alphabetically sorted list, so editing the result does not touch the
		// parameters.
		List<String> result = new ArrayList ();
		for (String key: m_params.keySet())
			result.add(key);
		Collections.sort(result);
		return result;
	}
	
	public Map<String, String> getParamMap ()
	{
		// This returns the live map rather than a copy, so changes made through it alter this
		// request's parameters.
		return m_params;
	}
	
	public void clearParams ()
	{
		m_params.clear();
	}
	
	public String getUrl ()
	{
		return m_url;
	}
	
	public int getSubpageId ()
	{
		return m_subpageId;
	}
	
}
