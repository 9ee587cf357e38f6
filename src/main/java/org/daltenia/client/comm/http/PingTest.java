/*
 * A command-line timing loop that fetches one URL 100 times through DataTransfer and prints each
 * round trip's milliseconds and byte count. The first argument overrides the default address. A
 * failed fetch prints its stack trace and the loop continues.
 */
package org.daltenia.client.comm.http;

public class PingTest {
	
	public static void main (String[] args)
	{
		String address = "http://localhost:8080/demos/eclntjsfserver/images/trafficlight_all.png";
		if (args.length > 0)
			address = args[0];
		StringBuffer timeTable = new StringBuffer ();
		for (int i=0; i<100; i++)
		{
			try
			{
				long start = System.currentTimeMillis();
				DataTransfer dt = new DataTransfer (null, null, null);
				dt.readBytesFromURL(address);
				long end = System.currentTimeMillis();
				long duration = end - start;
				byte[] result = dt.getResponseBytes();
				System.out.println(duration + "ms, " + result.length + " bytes");
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
}
