package org.daltenia.client.util.log;

import java.util.logging.Level;

/**
 * Log levels of the client log, used as CLog.LL_ERR ... CLog.LL_DBG
 */
public interface CLogConstants
{
    /**
     * errors
     */
    public static final Level LL_ERR = Level.SEVERE;

    /**
     * warnings
     */
    public static final Level LL_WAR = Level.WARNING;

    /**
     * information (default level of the client log)
     */
    public static final Level LL_INF = Level.INFO;

    /**
     * debug output, switched on by client parameter loglevel=FINE
     */
    public static final Level LL_DBG = Level.FINE;
}
