package org.daltenia.client.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;

/**
 * Handling of files and directories
 */
public class FileManager {

	/** 
	 * returns a list of the files in a directory
	 * 
	 * @param directoryName	full directory name
	 * 
	 * @return	list of files in directory (without subdirectories)
	 */
	static public List<File> getFilesOfDirectory(String directoryName) {
		// Backslashes become '/', which java.io.File also accepts as separator on Windows.
		directoryName = directoryName.replace('\\', '/');
		try {
			File directory = new File(directoryName);
			File[] subFiles = directory.listFiles();
			List<File> result = new ArrayList<File>();
			// listFiles returns null for a non-directory or on I/O error. The resulting exception
			// is caught and an empty list returned.
			for (int i = 0; i < subFiles.length; i++) {
				if (!subFiles[i].isDirectory())
					result.add(subFiles[i]);
			}
			return result;
		} catch (Exception exc) {
			return new ArrayList<File>();
		}
	}
	
	/** 
	 * returns a list of the directories in directory
	 * 
	 * @param directoryName	full directory name
	 * 
	 * @return	list of directories in directory (without files)
	 */
	static public List<File> getDirectoriesOfDirectory(String directoryName) {
		directoryName = directoryName.replace('\\', '/');
		try {
			File directory = new File(directoryName);
			File[] subFiles = directory.listFiles();
			List<File> result = new ArrayList<File>();
			for (int i = 0; i < subFiles.length; i++) {
				if (subFiles[i].isDirectory())
					result.add(subFiles[i]);
			}
			return result;
		} catch (Exception exc) {
			return new ArrayList<File>();
		}
	}

	/** 
	 * ensures that parent directory for file exists
	 * 
	 * @param fileName	full file name
	 */
	static public void ensureDirectoryForFileExists (String fileName) {
		// Creates each prefix up to a '/' in order. Example: "a/b/c.txt" creates "a", then "a/b".
		// The last segment is never created because no '/' follows it.
		try {
				fileName = fileName.replace('\\', '/');
				int currentIndex = -1;
				while (true) {
					currentIndex = fileName.indexOf ('/', currentIndex+1);
					if (currentIndex < 0)
						break;
					String dirName = fileName.substring(0, currentIndex);
					if (!checkIfFileExists(dirName)) {
						createDirectory(dirName);
					}
				}
		} catch (Throwable t) {
			// Failures are only logged, never thrown.
			CLog.L.log(CLog.LL_ERR, "Could not create directory for file: " + fileName);
		}
	}
	
	/**
	 * checks if file exists
	 * 
	 * @param fileName		full file name
	 * 
	 * @return
	 * 		true	if it exists
	 */
	static public boolean checkIfFileExists (String fileName) {
		fileName = fileName.replace('\\', '/');
		try {
			File file = new File(fileName);
			return file.exists();
		} catch (Exception exc) {
			return false;
		}
	}
	
	/**
	 * checks if directory 
	 * 
	 * @param fileName		full directory name
	 * 
	 * @return
	 * 		true	if it's an existing directory
	 */
	static public boolean checkIfDirectory (String fileName) {
		fileName = fileName.replace('\\', '/');
		try {
			File file = new File(fileName);
			return file.isDirectory();
		} catch (Exception exc) {
			return false;
		}
	}
	
	/**
	 * attempts to delete a file without error message when not worked
	 * 
	 * @param fileName		full file name
	 */
	static public void deleteFile (String fileName) {
		deleteFile (fileName, false);
	}
	
	/**
	 * attempts to delete a file - with support for error message
	 * 
	 * @param fileName		full file name
	 * @param error			true for error message
	 */
	static public void deleteFile (String fileName, boolean error) {
		fileName = fileName.replace('\\', '/');
		try {
			File file = new File(fileName);
			// File.delete reports failure by returning false. It is turned into an exception so
			// the error flag decides between throwing and ignoring. Directories are only removed
			// when empty.
			boolean success = file.delete();
			if (!success) {
				throw new Exception ("File was not removed...");
			}
		} catch (Exception exc) {
			if (error)
				throw new Error ("Error when removing: " + fileName, exc);
		}
	}
	
	/** 
	 * reads an UTF-8 file
	 * 
	 * @param fileName		full file name
	 * @param error			true for error message
	 * 
	 * @return				file content as string - always error result with error message
	 */
	static public String readUTF8File (String fileName, boolean error) {
		return readTextFile (fileName, "UTF-8", error);
	}
	
	/** 
	 * reads text file with expectation that it is in specified encoding
	 * 
	 * @param fileName		full file name
	 * @param encoding		encoding for read, e.g. UTF-8
	 * @param error			true for error message
	 * 
	 * @return				file content as string - always error result with error message
	 */
	static public String readTextFile (String fileName, String encoding, boolean error) {
		// A null encoding uses the platform default charset. Without the error flag a failure
		// returns an empty string.
		try {
			byte[] content = readFile (fileName, error);
			if (encoding != null) {
				return new String (content, encoding);
			} else {
				return new String (content);
			}
		} catch (Throwable t) {
			if (error)
				throw new Error ("Could not read " + fileName);
			else
				return new String ();
		}
	}
	
	/** 
	 * reads a file
	 * 
	 * @param fileName		full file name
	 * @param error			true for error message
	 * 
	 * @return				file content bytes - always error result with error message
	 */
	static public byte[] readFile (String fileName, boolean error) {
		// The buffer is sized from File.length(). A failure returns an empty array unless error is
		// set.
		fileName = fileName.replace('\\', '/');
		try {
			File file = new File(fileName);
			int n = (int) file.length();
			InputStream is = new FileInputStream(fileName);
			byte bytes[] = new byte[n];
			is.read(bytes, 0, n);
			is.close();
			return bytes;
		} catch (Throwable t) {
			if (error)
				throw new Error ("Could not read " + fileName);
			else
				return new byte[0];
		}
	}
	
	/** 
	 * writes an UTF-8 file
	 * 
	 * @param fileName		full file name
	 * @param error			true for error message
	 * 
	 * @param content		file content to be written
	 */
	static public void writeUTF8File (String fileName, String content, boolean error) {
		writeTextFile (fileName, content, "UTF-8", error);
	}
	
	/** 
	 * writes text file with expectation that it is in specified encoding
	 * 
	 * @param fileName		full file name
	 * @param content		file content to be written
	 * @param encoding		encoding for read, e.g. UTF-8
	 * @param error			true for error message
	 * 
	 */
	static public void writeTextFile (String fileName, String content, String encoding, boolean error) {
		// A null encoding uses the platform default charset.
		try {
			byte[] bytes;
			if (encoding != null) {
				bytes = content.getBytes(encoding);
			} else {
				bytes = content.getBytes();
			}
			writeFile (fileName, bytes, error);
		} catch (Throwable t) {
			if (error)
				throw new Error ("Could not write " + fileName);
		}
	}
	
	/** 
	 * writes a file
	 * 
	 * @param fileName		full file name
	 * @param error			true for error message
	 * 
	 * @param content		file content bytes to be written
	 */
	static public void writeFile (String fileName, byte[] bytes, boolean error) {
		// Null bytes write nothing and create no file. An existing file is overwritten.
		if (bytes == null)
			return;
		fileName = fileName.replace('\\', '/');
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(bytes);
			fos.close();
		} catch (Throwable t) {
			if (error)
				throw new Error ("Could not write byte array into file " + fileName);
		}
	}
	
	/**
	 * does recursive directory creation
	 * 
	 * @param directory		full directory name
	 * 
	 * @return				true if successful
	 */
	static public boolean mkdir (String directory) {
		// Creates missing parents first by recursion. Returns true even if the directory already
		// existed; only an exception gives false.
		directory = directory.replace('\\', '/');
		try {
			int p = directory.lastIndexOf('/');
			if (p > 0) {
				String lowerLevel = directory.substring(0, p);
				File f = new File (lowerLevel);
				if (!f.exists()) {
					mkdir (lowerLevel);
				}
			}
			createDirectory(directory);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * does directory creation
	 * 
	 * @param directory		full directory name
	 * 
	 * @return				true if successful
	 */
	static public boolean createDirectory(String directory) {
		directory = directory.replace('\\', '/');
		try {
			File f = new File (directory);
			// Returns false if the directory exists or its parent is missing; no parents are
			// created here.
			return f.mkdir();
		} catch (Exception exc) {
			throw new Error ("Could not create directory " + directory + ".");
		}
	}
	
	
	/**
	 * does copy
	 * 
	 * @param fromDirectory	source directory
	 * @param toDirectory	target directory
	 * @param ignoreNames	names to be ignored
	 * @param error			true for error message
	 */
		
	static public void copyDirectory( String fromDirectory, String toDirectory, String[] ignoreNames, boolean error) {
		// Ignore names match as substrings of file and directory names, e.g. "svn" skips ".svn"
		// and "svnkit.jar". Null entries are skipped.
		if (ignoreNames == null) {
			ignoreNames = new String[0];
		}
		CLog.L.log(CLog.LL_DBG, "Copying directory: " + fromDirectory + " to directory: " + toDirectory);
		fromDirectory = fromDirectory.replace('\\', '/');
		toDirectory = toDirectory.replace('\\', '/');
		
		List<File> files = getFilesOfDirectory(fromDirectory);
		for(int i = 0; i < files.size(); i++) {
			File fromFile = files.get(i);
			boolean canBeIgnored = false;
			for (String ignoreName: ignoreNames) {
				if (ignoreName == null)
					continue;
				if (fromFile.getName().contains(ignoreName)) {
					canBeIgnored = true;
					break;
				}
			}
			if (canBeIgnored)
				continue;
			
			String toFileName = toDirectory + "/" + files.get(i).getName();
			try {
				File toFile = new File (toFileName);
				// Skips a target whose length and modification time equal the source's.
				if (toFile.length() == fromFile.length() && toFile.lastModified() == fromFile.lastModified())
					continue;
			} catch (Throwable t) {
				// same file cannot be detected: make new copy below
			}
			try {
				// Read and write use error=true, so any failure lands in the catch below and is
				// thrown or logged depending on the caller's error flag.
				byte[] content = readFile (files.get(i).getAbsolutePath(), true);
				writeFile (toDirectory + "/" + files.get(i).getName(), content, true);
			} catch (Throwable t) {
				if (error)
					throw new Error (t);
				else
					CLog.L.log(CLog.LL_WAR, "Problems occurred when copying file: " + toFileName, t);
			}
		}
		
		List<File> dirs = getDirectoriesOfDirectory(fromDirectory);
		for(int i = 0; i < dirs.size(); i++) {
			File dir = dirs.get(i);
			boolean canBeIgnored = false;
			for (String ignoreName: ignoreNames) {
				if (ignoreName == null)
					continue;
				if (dir.getName().contains(ignoreName)) {
					canBeIgnored = true;
					break;
				}
			}
			if (canBeIgnored)
				continue;
			
			// The target subdirectory is created before recursing, so its files have a parent to
			// be written into.
			mkdir(toDirectory + "/" + dir.getName());
			copyDirectory( dir.getAbsolutePath(), toDirectory + "/" + dir.getName(), ignoreNames, error);
		}	
	}
	
	
	/**
	 * Null or empty text writes nothing and does not create the file.
	 */
	static public void appendUTF8ToFile (String fileName, String text, boolean error) {
		if (text == null || text.length () == 0)
			return;
		try {
			byte[] data = text.getBytes ("UTF-8");
			appendToFile (fileName, data, error);
		} catch (Throwable t) {
			if (error)
				throw new Error (t);
			CLog.L.log(CLog.LL_ERR, "Error when appending string to file");
		}
	}
	
	static public void appendToFile (String fileName, byte[] data, boolean error) {
		if (data == null || data.length == 0)
			return;
		try {
			// Opened in append mode; a missing file is created.
			FileOutputStream fos = new FileOutputStream (fileName, true);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			if (error)
				throw new Error (e);
			CLog.L.log(CLog.LL_ERR, "Error when appending data to file");
		}
	}
	
	/**
	 * Depth-first: files are removed, then each subdirectory is emptied before being deleted,
	 * because delete only removes empty directories. dirName itself is kept, and individual
	 * failures are ignored.
	 */
	static public void deleteDirectoryContent (String dirName) {
		try {
			dirName = dirName.replace('\\', '/');
			List<File> files = getFilesOfDirectory(dirName);
			for (File file: files) {
				deleteFile (file.getAbsolutePath());
			}
			List<File> dirs = getDirectoriesOfDirectory(dirName);
			for (File dir: dirs) {
				try {
					deleteDirectoryContent(dir.getAbsolutePath());
					deleteFile(dir.getAbsolutePath());			
				} catch (Throwable t) {
				}
			}
		} catch (Throwable exc) {
			CLog.L.log(CLog.LL_ERR, "Problems removing directory: " + dirName);
		}
	}

}
