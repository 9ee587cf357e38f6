package org.daltenia.fxclient.page;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Replay of a recorded session (server address replay://...): DataTransfer writes every page
 * response and every binary content it reads into the client log when logging runs on debug
 * level. The client log files (*.cc.log) in DataTransfer.s_replayFileRoot are read back here:
 * page responses are returned in the order they were recorded, binary contents by their URL.
 */
public class PageReplay {

    /**
     * These markers must match the text that DataTransfer writes into the log.
     */
    static final String XML_BEGIN = "---------- XML that was transferred from server is:\n";
    static final String XML_END = "\n---------- XML finished";
    static final String URL_BEGIN = "READBYTESFROMURLBEGINURL";
    static final String URL_END = "READBYTESFROMURLENDURL";
    static final String CONTENT_BEGIN = "READBYTESFROMURLBEGINCONTENT";
    static final String CONTENT_END = "READBYTESFROMURLENDCONTENT";

    static List<String> s_responses;

    /**
     * Counts across all log files. It is never reset, so a replay runs once per process.
     */
    static int s_nextResponseIndex = 0;

    /**
     * recorded binary contents, the key is the URL without protocol and host
     */
    static Map<String, byte[]> s_byteContents;

    /**
     * Returns the binary content that was recorded for the URL.
     */
    public static synchronized byte[] getByteContent(String url) {
        readRecording();
        byte[] result = s_byteContents.get(removeServer(url));
        if (result == null) {
            // Thrown as Error so that handlers catching only Exception do not treat a gap in the
            // recording as an ordinary failure.
            throw new Error("No content was recorded for " + url);
        }
        return result;
    }

    /**
     * Returns the next recorded page response.
     */
    public static synchronized String getNextResponse(String url) {
        readRecording();
        if (s_nextResponseIndex >= s_responses.size()) {
            throw new Error("No more responses recorded, request was: " + url);
        }
        CLog.L.log(CLog.LL_INF, "Replaying response " + (s_nextResponseIndex + 1) + " of " + s_responses.size() + " for " + url);
        return s_responses.get(s_nextResponseIndex++);
    }

    private static void readRecording() {
        // Reads once, on the first call. A missing directory leaves both collections empty, so
        // every later request throws.
        if (s_responses != null) {
            return;
        }
        s_responses = new ArrayList<String>();
        s_byteContents = new HashMap<String, byte[]>();
        File dir = new File(ValueManager.encodeIntoValidFileName(DataTransfer.s_replayFileRoot, true));
        File[] files = dir.listFiles();
        if (files == null) {
            CLog.L.log(CLog.LL_ERR, "Replay directory not found: " + dir.getAbsolutePath());
            return;
        }
        // Responses follow the order of the file names, then their order within each file.
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".cc.log")) {
                continue;
            }
            CLog.L.log(CLog.LL_INF, "Reading replay log " + file.getAbsolutePath());
            try {
                // the log handler writes with the default charset
                parseLog(new String(Files.readAllBytes(file.toPath())));
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problems when reading replay log " + file.getAbsolutePath(), t);
            }
        }
    }

    private static void parseLog(String log) {
        int index = 0;
        for (;;) {
            int begin = log.indexOf(XML_BEGIN, index);
            if (begin < 0) {
                break;
            }
            int end = log.indexOf(XML_END, begin);
            if (end < 0) {
                break;
            }
            s_responses.add(log.substring(begin + XML_BEGIN.length(), end));
            // The next search starts at the end of this response, so responses never overlap.
            index = end;
        }
        index = 0;
        for (;;) {
            int urlBegin = log.indexOf(URL_BEGIN, index);
            if (urlBegin < 0) {
                break;
            }
            int urlEnd = log.indexOf(URL_END, urlBegin);
            // A negative start index makes indexOf search from the beginning, so the combined
            // check below is what stops an incomplete entry.
            int contentBegin = log.indexOf(CONTENT_BEGIN, urlEnd);
            int contentEnd = log.indexOf(CONTENT_END, contentBegin);
            if (urlEnd < 0 || contentBegin < 0 || contentEnd < 0) {
                break;
            }
            String url = log.substring(urlBegin + URL_BEGIN.length(), urlEnd);
            String hex = log.substring(contentBegin + CONTENT_BEGIN.length(), contentEnd);
            // A URL recorded more than once keeps the content of the last recording.
            s_byteContents.put(removeServer(url), ValueManager.decodeHexString(hex));
            index = contentEnd;
        }
    }

    /**
     * "http://host:8080/demo/x.png" and "replay://host/demo/x.png" both give "/demo/x.png".
     */
    private static String removeServer(String url) {
        int protocolIndex = url.indexOf("//");
        // A URL without "//" or without a path after the host is returned unchanged.
        int slashIndex = url.indexOf('/', protocolIndex + 2);
        if (protocolIndex < 0 || slashIndex < 0) {
            return url;
        }
        return url.substring(slashIndex);
    }
}
