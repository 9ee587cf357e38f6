/*
 * Holds the process-wide error screen provider. It starts as DefaultLocalErrorScreenProvider until
 * initialize loads a class by name through reflection, and any failure there is logged and falls
 * back to a fresh default.
 */
package org.daltenia.client.comm.http;

import org.daltenia.client.util.log.CLog;

public class LocalErrorScreenProviderFactory {
	
	static ILocalErrorScreenProvider s_instance = new DefaultLocalErrorScreenProvider ();
	
	public static void initialize (String errorScreenProviderClassName)
	{
		try
		{
			Class clazz = Class.forName(errorScreenProviderClassName);
			// This needs an accessible no-arg constructor and a class implementing
			// ILocalErrorScreenProvider; a ClassCastException is caught like any other failure.
			s_instance = (ILocalErrorScreenProvider) clazz.newInstance();
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "Error when creating instance of " + errorScreenProviderClassName, t);
			s_instance = new DefaultLocalErrorScreenProvider ();
		}	
	}
	
	public static ILocalErrorScreenProvider getInstance ()
	{
		return s_instance;
	}
}
