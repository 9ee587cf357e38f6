/*
 * Keeps shared static state about file locations: the last uploaded and downloaded file names with
 * their directories, and a cached client temp directory. Paths that begin with {local}/ or
 * {temp}/, with or without a leading $, are rewritten to real directories. The temp directory
 * comes from getClientTempDirectory, and every caller shares the same static copies.
 */
package org.daltenia.client.util.file;

import java.io.File;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Some utils for working with files ...
 * 
 */
public class FileUtil
{

    /**
     * Backslashes become slashes first, so one lastIndexOf finds the directory for either
     * separator. The directory keeps its trailing slash: C:\in\a.txt gives C:/in/, while a bare
     * a.txt gives an empty directory because pos is -1.
     */
    public static void passLastTouchedFileNameDownload(String filename)
    {
        filename = filename.replace('\\', '/');
        s_lastFileNameDownload = filename;
        int pos = filename.lastIndexOf('/');
        s_lastDirectoryWSDownload = filename.substring(0, pos + 1);
    }

    public static void passLastTouchedFileNameUpload(String filename)
    {
        filename = filename.replace('\\', '/');
        s_lastFileNameUpload = filename;
        int pos = filename.lastIndexOf('/');
        s_lastDirectoryWSUpload = filename.substring(0, pos + 1);
    }

    /**
     * Returns the input unchanged when no prefix matches, when the local directory is null or when
     * resolution throws. Because result was taken before the $ was added, an unresolved {local}/x
     * comes back without the $.
     */
    public static String updateTempLocalFileName(String pathname)
    {
        String result = pathname;
        if (pathname == null)
            return result;

        // accept {local} and {temp} without leading $
        if (pathname.startsWith("{local}"))
            pathname = "$" + pathname;
        if (pathname.startsWith("{temp}"))
            pathname = "$" + pathname;

        if (pathname.startsWith("${local}/"))
        {
            try
            {
                String localDirectoryS = LocalClientConfiguration.getLocalDirectory();
                if (localDirectoryS != null)
                    result = localDirectoryS + "/" + pathname.substring("${local}/".length());
            } catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when creating temporary directory string", t);
            }
        }
        if (pathname.startsWith("${temp}/"))
        {
            try
            {
                String dir = getClientTempDirectory();
                // The temp directory already ends in a slash, so no separator is inserted:
                // ${temp}/a.log becomes the directory followed by a.log.
                result = dir + pathname.substring("${temp}/".length());
            } catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when creating temporary directory string", t);
            }
        }
        return result;
    }

    /**
     * Filled on the first successful lookup and returned from then on. The fallback name is never
     * stored, so a failed lookup is tried again on the next call.
     */
    static String s_clientTempDirectory = null;

    public static String getClientTempDirectory()
    {
        String osName = null;
        try
        {
            osName = System.getProperty("os.name");
        } catch (Throwable t)
        {
        }
        if (osName == null)
            osName = "Windows"; // assumption

        try
        {
            if (s_clientTempDirectory != null)
                return s_clientTempDirectory;
            // The directory is the part up to the last slash of a freshly created temp file's
            // encoded path. Outside Windows a per-user folder is appended, so an encoded
            // /tmp/test1.tmp for user u gives /tmp/u/.
            File file = File.createTempFile("test", null);
            String name = file.getAbsolutePath();
            name = ValueManager.encodeIntoValidFileName(name, false);
            int pos = name.lastIndexOf('/');
            s_clientTempDirectory = name.substring(0, pos + 1);

            if (!osName.contains("Windows"))
            {
                String username = null;
                try
                {
                    username = System.getProperty("user.name");
                } catch (Throwable t)
                {
                }
                if (username == null)
                    username = "nouserdefined";
                s_clientTempDirectory += username + "/";
            }
            return s_clientTempDirectory;
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error when finding temporary directory string", t);
            return "ClientTempDirectoryNotFound/";
        }
    }

    /**
     * the last filename fetch into WS
     */
    public static String s_lastDirectoryWSUpload = "";

    public static String s_lastDirectoryWSDownload = "";

    public static String s_lastFileNameUpload = "";

    public static String s_lastFileNameDownload = "";
}
