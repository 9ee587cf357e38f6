package org.daltenia.fxclient.elements;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.impl.DUMMYElement;

/**
 * Resolves XML tag names to element classes and bean properties to String setters. Both lookups
 * are cached in static maps, so each name is resolved by reflection at most once while the lookup
 * succeeds.
 */
public class PageElementRepository 
{

	//--------------------------------------------------------------------------
	// global public methods
	//--------------------------------------------------------------------------
	
	public static Class findClassForElement(String elementName)
	{
		try
		{
			Class result = s_elementClasses.get(elementName);
			if (result != null)
				return result;
			String className =  "org.daltenia.fxclient.elements.impl." + ValueManager.toUpperCaseId(elementName) + "Element";
			result = Class.forName(className);
			s_elementClasses.put(elementName, result);
			return result;
		}
		catch (Throwable t)
		{
			//
			// class could not be found. We check if an implementation class named 
			// "<name>SUBSTITUTEElement" exist. If so, this is used an implementation
			// class for the component named with <name> (this can be used to deactivate
			// original components by creating a dummy implementation)
			//
			try
			{
				// The substitute is cached under the plain tag name. Later calls return it
				// straight from the cache and never try the regular class again.
				String substClassName =  "org.daltenia.fxclient.elements.impl." + ValueManager.toUpperCaseId(elementName) + "SUBSTITUTEElement";
				Class substResult = Class.forName(substClassName);
				s_elementClasses.put(elementName, substResult);
				return substResult;
			}
			catch (Throwable e)
			{
				// no substitute class either - continue with the eclntextensions package
			}
			//
			// last attempt: look for the component in the eclntextensions package
			// 
			try
			{
				Class result = s_elementClasses.get(elementName);
				if (result != null)
					return result;
				String className =  "eclntextensions." + ValueManager.toUpperCaseId(elementName) + "Element";
				result = Class.forName(className);
				s_elementClasses.put(elementName, result);
				return result;
			}
			catch (Throwable t2)
			{
				CLog.L.log(CLog.LL_INF, "Loading the component from package eclntextensions failed as well", t2); 
			}
			//
			// It looks like the component is missing. We return the
			// DUMMYElement, that displays an error message in the user interface
			// when this PageElement is used
			//
			CLog.L.log(CLog.LL_ERR, "Error finding class for " + elementName, t);
			// DUMMYElement is never cached. Every lookup of a missing tag repeats all three
			// Class.forName attempts and logs the error again.
			return DUMMYElement.class;
		}
	}
	
	/**
	 * Marker for a cached miss. Map.get returns null for an absent key, so null alone cannot tell
	 * "not looked up yet" apart from "no setter".
	 */
	static Method NOMETHOD;
	static
	{
		try
		{
			NOMETHOD = PageElementRepository.class.getMethod("dummyNOMETHOD");
		}
		catch (Throwable t)
		{
			// An Error here makes class initialization fail, so the repository is unusable without
			// its marker method.
			throw new Error(t);
		}
	}
	public void dummyNOMETHOD()
	{
		
	}
	/**
	 * Finds the setter "set<Property>(String)" of the bean. Results are cached per
	 * bean class and property; a missing setter is cached as NOMETHOD and reported
	 * as null.
	 */
	public static Method findSetStringMethod(Object bean, String property)
	{
		String key = bean.getClass().getName() + "/" + property;
		try
		{
			Method result = s_elementSetMethods.get(key);
			if (result != null)
			{
				if (result == NOMETHOD)
					return null;
				return result;
			}
			// Only the first character goes through toUpperCaseId; the rest is kept as is. An
			// empty property makes substring throw, and that ends up cached as a miss below.
			String methodName = "set" + ValueManager.toUpperCaseId(property.substring(0, 1)) + property.substring(1);
			result = bean.getClass().getMethod(methodName, new Class[]
					{ String.class });
			s_elementSetMethods.put(key, result);
			return result;
		}
		catch (Throwable t)
		{
			// Any failure, not just a missing method, is cached as NOMETHOD. The same bean class
			// and property are never looked up again.
			s_elementSetMethods.put(key, NOMETHOD);
			return null;
		}
	}

	//--------------------------------------------------------------------------
	// static attributes
	//--------------------------------------------------------------------------
	
	static Map<String, Class> s_elementClasses = new HashMap();
	static Map<String, Method> s_elementSetMethods = new HashMap();

}
