package org.daltenia.client.util.file;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ClassloaderReader {
	
	/////////////////////////////////////////////////////////////////////////////////////
	//
	// C O N S T R U C T O R / M E M B E R S
	//
	/////////////////////////////////////////////////////////////////////////////////////

	ClassLoader m_classLoader = null;
	
	/**
	 * constructor
	 */
	public ClassloaderReader() {
		// Without an explicit loader, resources resolve through the loader of this class.
		m_classLoader = getClass().getClassLoader();
	}
	
	/**
	 * constructor that explicitely got classloader as parameter
	 * 
	 * @param classLoader 
	 */
	public ClassloaderReader(ClassLoader classLoader) {
		m_classLoader = classLoader;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	//
	// P U B L I C
	//
	/////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * reads a file and returns the bytes that have been read
	 * 
	 * it is possible to have the file name starting with "/" - it will be automatically cut off
	 * 
	 * @param fileName
	 * @param withError
	 * @return file content bytes
	 */
	public byte[] readFile (String fileName, boolean withError) {
		// First tries the name without a leading "/", then with one. The thrown Error only jumps
		// to the second attempt. With withError set, only the second attempt's failure reaches the
		// caller.
		try {
			fileName = rightSizeResourceName (fileName);
			byte[] result = readFileExecute (fileName, withError);
			if (result == null) 
				throw new Error ("next try");
			return result;
		} catch (Throwable t) {
			
		}
		byte[] result = readFileExecute ("/" + fileName, withError);
		return result;
	}
	
	/**
	 * reads a UTF-8 file and returns a string out of it
	 * 
	 * @param fileName
	 * @param withError
	 * @return
	 */
	public String readUTF8File (String fileName, boolean withError) {
		// Any failure gives null, or an Error when withError is set.
		try {
			fileName = rightSizeResourceName (fileName);
			byte[] content = readFile (fileName, withError);
			return new String (content, "UTF-8");
		} catch (Throwable t) {
			if (withError)
				throw new Error ("Could not read " + fileName);
			else
				return null;
		}
	}
	
	/**
	 * returns resource with right-size name: meaning that it does not have leading "/"
	 * 
	 * @param fileName
	 * @return
	 */
	public String rightSizeResourceName (String fileName) {
		// Removes only one slash: "//a" becomes "/a".
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		return fileName;
	}
	private byte[] readFileExecute (String fileName, boolean error) {
		try {
			// getResourceAsStream returns null for an unknown resource. The read below then throws
			// and the result is null or an Error.
			InputStream in = m_classLoader.getResourceAsStream(fileName);
			ByteArrayOutputStream bos = new ByteArrayOutputStream ();
			int count =0;
			while (true) {
				int maxn = 1000;
				byte[] portion = new byte[maxn];
				int n = in.read(portion);
				// Full portions are written whole and partial ones by count; -1 ends the loop.
				if (n == maxn) {
					bos.write(portion);
 				}
				else if (n < 0) {
					break;
				}
				else {
					bos.write(portion, 0, n);
				}
			}
			bos.close();
			in.close();
			return bos.toByteArray();
		} catch (Throwable t) {
			if (error)
				throw new Error (t);
		}
		return null;
	}

}
