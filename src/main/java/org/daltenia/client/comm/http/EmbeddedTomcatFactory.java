/*
 * Lazily builds one shared IEmbeddedTomcat the first time it is requested and returns that same
 * object on later calls. Construction is retried up to 25 times, and each attempt and each failure
 * is logged. If the last attempt also fails, the caller gets an Error that wraps that attempt's
 * throwable.
 */
package org.daltenia.client.comm.http;

import org.daltenia.client.util.log.CLog;

/**
 * Get the instance of tomcat ...
 * 
 */
public class EmbeddedTomcatFactory {
	
	static IEmbeddedTomcat s_instance;
	
	public static IEmbeddedTomcat getEmbeddedTomcat ()
	{
		if (s_instance == null)
		{
	        for (int startTry=0; startTry<25; startTry++)
	        {
	        	try
	        	{
		    		CLog.L.log(CLog.LL_INF, "EmbeddedTomcatFactory: Starting embedded Tomcat, attempt " + (startTry+1));
		        	s_instance = new EmbeddedTomcat ();
					CLog.L.log(CLog.LL_INF, "EmbeddedTomcatFactory: Starting embedded Tomcat successful");
		    		break;
	        	}
	        	catch (Throwable t)
	        	{
	        		CLog.L.log(CLog.LL_INF, "EmbeddedTomcatFactory: Problem when starting embedded Tomcat, attempt " + (startTry+1), t);
	        		// An index of 24 is the 25th and final attempt, so its failure is escalated
	        		// instead of looping again.
	        		if (startTry == 24)
	        			throw new Error (t);
	        	}
	        }
		}
		return s_instance;
	}
}
