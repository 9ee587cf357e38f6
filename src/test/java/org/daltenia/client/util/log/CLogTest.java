/*
 * Checks that CLog's file handler is set up from a map of client parameters. The read helper
 * flushes every handler of the shared logger CLog.L before reading a file, so the assertions see
 * every line logged so far. Both tests change the global level and the file handler of that one
 * logger, so each sets the level it needs first and installs its own file.
 */
package org.daltenia.client.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client log file, set up from the client parameters as PageBrowserStarter does.
 */
public class CLogTest
{
    @TempDir
    Path m_dir;

    /**
     * Builds a map from alternating keys and values; an odd count throws on the missing last
     * value, and a repeated key keeps the later value.
     */
    static Map<String, String> params(String... keyValues)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2)
            result.put(keyValues[i], keyValues[i + 1]);
        return result;
    }

    static String read(Path file) throws Exception
    {
        // Handlers may buffer lines, so each is flushed before the bytes are read; without this
        // the file can lag behind the log calls.
        for (Handler h : CLog.L.getHandlers())
            h.flush();
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void clientLogFileGetsTheLogAtItsLevel() throws Exception
    {
        Map<String, String> paramMap = params("loglevel", "FINE", "clientlogfile", m_dir + "/logs/client");
        CLog.setLevel(Level.parse(paramMap.get("loglevel")));
        // The handler takes the clientlogfile entry out of the map and appends .cc.log to the base
        // name, giving logs/client.cc.log, folder included.
        CLog.addCLientLogFileHandler(paramMap);
        assertFalse(paramMap.containsKey("clientlogfile"));
        // LL_DBG is written at FINE and LL_ERR at SEVERE, as the lines found in the file show.
        CLog.L.log(CLog.LL_DBG, "debug line");
        CLog.L.log(CLog.LL_ERR, "error line");
        String log = read(m_dir.resolve("logs/client.cc.log"));
        // The level column is padded to eight characters, as FINE followed by five spaces shows.
        assertTrue(log.contains("| FINE     | debug line .......... "), log);
        assertTrue(log.contains("| SEVERE   | error line"), log);
    }

    @Test
    void fileHandlerRulesLevelReplacementAndRotation() throws Exception
    {
        CLog.setLevel(Level.FINE);
        // without loglevel the file takes INFO and up; without clientlogfile nothing is added
        CLog.addCLientLogFileHandler(params("clientlogfile", m_dir + "/a.cc.log"));
        // A map without clientlogfile adds no handler, so the FINE level given here does not reach
        // file a, which stays at INFO.
        CLog.addCLientLogFileHandler(params("loglevel", "FINE"));
        CLog.L.log(CLog.LL_DBG, "not in a");
        CLog.L.log(CLog.LL_INF, "info in a");
        String a = read(m_dir.resolve("a.cc.log"));
        assertTrue(a.contains("info in a") && !a.contains("not in a"), a);

        // a second file replaces the first; with a count the files rotate at the size limit
        CLog.addCLientLogFileHandler(params("clientlogfile", m_dir + "/b", "clientlogcount", "2", "clientloglimit", "2000"));
        // Exactly one CLogFileHandler remains after the second call, so file a no longer gets
        // lines.
        assertEquals(1, Arrays.stream(CLog.L.getHandlers()).filter(h -> h instanceof CLogFileHandler).count());
        for (int i = 0; i < 40; i++)
            CLog.L.log(CLog.LL_INF, "line " + i);
        assertFalse(read(m_dir.resolve("a.cc.log")).contains("line 0"));
        assertTrue(read(m_dir.resolve("b.cc.log.0")).contains("line 39"));
        assertTrue(read(m_dir.resolve("b.cc.log.1")).contains("line "));
        assertTrue(Files.size(m_dir.resolve("b.cc.log.0")) <= 2000);
    }
}
