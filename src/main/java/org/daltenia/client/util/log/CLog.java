/*
 * Sets up one shared java.util.logging Logger, L, when the class loads, and sends its records
 * through CLogFormatter to a console handler. A file handler can be added from a parameter map:
 * addCLientLogFileHandler reads the map and resolves the file name through ValueManager and
 * FileUtil, then the private overload replaces any earlier CLogFileHandler. destroy detaches the
 * console handler and clears L, so that initialize can build it again.
 */
package org.daltenia.client.util.log;

import java.util.Date;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Logger with all parms predefined
 * 
 */
public class CLog implements CLogConstants
{
    /**
     * L and s_consoleHandler have no initializers, so the values set here survive the field
     * declarations that follow.
     */
    static
    {
        initialize();
    }

    /**
     * The client side logger
     */
    public static Logger L;

    /**
     * additional console handler
     */
    public static class StdOutConsoleHandler extends ConsoleHandler
    {
    }

    private static long s_stamp = -1;

    private static int s_logCounter = 0;

    private static Handler s_consoleHandler;

    /**
     * Initializing the logger with all parms
     */
    public static void initialize()
    {
        // Repeated calls do nothing while a logger exists.
        if (L != null)
            return;
        try
        {
            L = Logger.getLogger("org.daltenia.clientlog");
            L.setLevel(LL_INF);
            // Without this, records would also reach the parent logger's handlers.
            L.setUseParentHandlers(false);
            s_consoleHandler = new StdOutConsoleHandler();
            s_consoleHandler.setFormatter(new CLogFormatter());
            L.addHandler(s_consoleHandler);
        } catch (Exception exc)
        {
            System.err.println("Problem when creating the log handler: " + exc.toString());
        }
    }

    /**
     * Removes the console handler and releases the logger
     */
    public static void destroy()
    {
        try
        {
            L.removeHandler(s_consoleHandler);
            s_consoleHandler = null;
            L = null;
        } catch (Throwable t)
        {
        }
    }

    /**
     * Changes the logger and the console handler only. A file handler keeps the level it got from
     * loglevel, but the logger level still filters first.
     */
    public static void setLevel(Level level)
    {
        L.setLevel(level);
        s_consoleHandler.setLevel(level);
    }

    /**
     * returns a stamp that is the difference between previous stamp call and this stamp call
     * 
     */
    public static String stamp()
    {
        // The first call only starts the timer and reports 0. The difference is then dot-padded
        // and cut to its last five characters: 42 gives [...42] - and 123456 gives [23456] - .
        long diff = 0;
        if (s_stamp == -1)
        {
            s_stamp = new Date().getTime();
            diff = 0;
        }
        else
        {
            long newstamp = new Date().getTime();
            diff = newstamp - s_stamp;
            s_stamp = newstamp;
        }
        String result = "....." + diff;
        result = result.substring(result.length() - 5);
        result = "[" + result + "] - ";
        return result;
    }

    /**
     * with loglevel, clientlogfile, clientlogcount, clientloglimit
     */
    public static void addCLientLogFileHandler(Map<String, String> paramMap)
    {
        String clientLogLevelS = paramMap.get("loglevel");
        String clientLogFileS = paramMap.get("clientlogfile");
        if (clientLogFileS == null) // if no logfile defined, well nothing is done then
            return;
        clientLogFileS = ValueManager.encodeIntoValidFileName(clientLogFileS, false);
        // if the filespec is something like ${temp}/... we need to work with temp directory
        clientLogFileS = FileUtil.updateTempLocalFileName(clientLogFileS);

        int clientLogCount = 1; // we keep only one logfile
        int clientLogLimit = 1000000000; // effectively no restriction of file size
        if (paramMap.get("clientlogcount") != null)
            clientLogCount = ValueManager.decodeInt(paramMap.get("clientlogcount"), 1);
        if (paramMap.get("clientloglimit") != null)
            clientLogLimit = ValueManager
                    .decodeInt(paramMap.get("clientloglimit"), 1000000000);

        addClientLogFileHandler(clientLogFileS, clientLogLevelS, clientLogCount, clientLogLimit);
        paramMap.remove("clientlogfile");
        CLog.L.log(CLog.LL_INF, "Client log file: " + clientLogFileS);
    }

    /**
     * Earlier CLogFileHandler instances are removed first, so at most one stays attached.
     */
    private static void addClientLogFileHandler(String clientLogFileS, String clientLogLevelS,
            int clientLogCount, int clientLogLimit)
    {
        try
        {
            Handler[] handlerArray = CLog.L.getHandlers();
            for (Handler h : handlerArray)
            {
                if (h instanceof CLogFileHandler)
                {
                    CLog.L.removeHandler(h);
                }
            }
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Problem when removing file handler from log", t);
        }

        try
        {
            FileManager.ensureDirectoryForFileExists(clientLogFileS);
            // The suffix is added after the directory check: logs/app becomes logs/app.cc.log.
            if (!clientLogFileS.endsWith(".cc.log"))
                clientLogFileS = clientLogFileS + ".cc.log";
            // The name is a FileHandler pattern, so with a count above 1 a generation number is
            // added. Append false truncates the file when it opens.
            final FileHandler fh = new CLogFileHandler(clientLogFileS, clientLogLimit,
                    clientLogCount, false); // no append
            fh.setFormatter(new CLogFormatter());
            // Level.parse throws on unknown names; the catch then logs the problem and no file
            // handler is added.
            if (clientLogLevelS != null)
                fh.setLevel(Level.parse(clientLogLevelS));
            else
                fh.setLevel(Level.INFO);
            CLog.L.addHandler(fh);
        } catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Problem adding file handler for logging", t);
        }
    }

}
