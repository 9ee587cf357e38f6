package org.daltenia.client.util.log;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * File handler of the client log file (client parameters clientlogfile, clientlogcount,
 * clientloglimit). Its own class lets CLog find and replace a handler it added before.
 */
public class CLogFileHandler extends FileHandler
{
    public CLogFileHandler(String pattern, int limit, int count, boolean append) throws IOException
    {
        // Arguments as for FileHandler: limit bytes per file (0 for no limit), count files in
        // rotation.
        super(pattern, limit, count, append);
    }
}
