package org.daltenia.client.version;

import org.daltenia.client.util.log.CLog;

/**
 * Version information of the client and of the runtime it is running on.
 */
public class Version
{
    /**
     * Logs the client version (from the jar manifest, "unknown" when run from classes) and the
     * versions of Java and JavaFX.
     */
    public static void logVersion()
    {
        // The package has an implementation version only when its manifest declares one; classes
        // run outside a jar give null.
        String clientVersion = Version.class.getPackage().getImplementationVersion();
        if (clientVersion == null)
            clientVersion = "unknown";
        CLog.L.log(CLog.LL_INF, "Client version: " + clientVersion);
        CLog.L.log(CLog.LL_INF, "Java version: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        // If the runtime does not set this property, the line logs "null".
        CLog.L.log(CLog.LL_INF, "JavaFX version: " + System.getProperty("javafx.runtime.version"));
    }
}
