/*
 * Builds the XML for a local error screen by reading a template from the classpath and replacing
 * its @@name@@ placeholders. The values are localized literals, the configured reload hotkey, the
 * XML-escaped stack trace and the XML-escaped URL last stored by passUrl. A
 * SessionTimeoutException gets its own title and text. The reconnect markers are rewritten only
 * when the exception text contains one of the configured strings.
 */
package org.daltenia.client.comm.http;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.ClassloaderReader;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class DefaultLocalErrorScreenProvider
    implements
    ILocalErrorScreenProvider
{

    String m_url = null;

    @Override
    public void passUrl(String url)
    {
        m_url = url;
    }

    public String getUrl()
    {
        return m_url;
    }

    @Override
    public String getXMLOfErrorScreen(String comment, Throwable exc)
    {
        // exc must not be null, because its toString() is searched here for any of the configured
        // texts.
        boolean reconnectPossible = ValueManager.checkIfTextContainsOneOfTheStrings(
                exc.toString(),
                LocalClientConfiguration.getErrorTextsKeepingServerSession());

        String result = new ClassloaderReader().readUTF8File(
                LocalClientConfiguration.s_clientErrorScreen,
                true);
        String stackTrace = ValueManager.getStackstraceString(exc);

        // The comment goes before the stack trace and is escaped together with it, so its
        // characters are made valid for XML as well.
        if (comment != null)
        {
            stackTrace = comment + "\n\n\n" + stackTrace;
        }

        stackTrace = ValueManager.encodeIntoValidXMLString(stackTrace);

        String title = ClientLiterals.getLit("clienterror_title");
        if (exc instanceof SessionTimeoutException)
        {
            title = ClientLiterals.getLit("clienterror_title_extension_sessiontimeout");
        }

        result = result.replace("@@hotkey@@", LocalClientConfiguration.s_clientErrorScreenReloadButtonHotkey);
        result = result.replace("@@title@@", title);
        result = result.replace("@@titleDetail@@", ClientLiterals.getLit("clienterror_title_detail"));

        if (exc instanceof SessionTimeoutException)
        {
            result = result.replace("@@text@@", ClientLiterals.getLit("clienterror_sessiontimeout_text"));
        }
        else
        {
            result = result.replace("@@text@@", ClientLiterals.getLit("clienterror_text"));
        }
        result = result.replace("@@stacktrace@@", stackTrace);
        // The URL comes from the last passUrl call and is escaped before it is inserted.
        result = result.replace("@@url@@", ValueManager.encodeIntoValidXMLString(m_url));
        result = result.replace("@@reload@@", ClientLiterals.getLit("reload_btnreload"));
        result = result.replace("@@configure@@", ClientLiterals.getLit("clienterror_configure"));
        result = result.replace("@@close@@", ClientLiterals.getLit("clienterror_close"));
        // Only in this case are the two reconnect markers replaced, by ' -->' and '<!-- ';
        // otherwise they stay in the result unreplaced, while @@reconnect@@ is filled in either
        // way.
        if (reconnectPossible)
        {
            result = result.replace("@@reconnectbegin@@", " -->");
            result = result.replace("@@reconnectend@@", "<!-- ");
        }
        result = result.replace("@@reconnect@@", ClientLiterals.getLit("reload_btnreconnect"));

        return result;
    }
}
