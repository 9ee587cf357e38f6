package org.daltenia.fxclient.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_Field;
import org.daltenia.fxclient.cccontrols.impl.CC_Label;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PageReplayTest
{
    /**
     * JUnit's per-test folder, holding the page files and, under replay/rec, the recording.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @AfterEach
    void close()
    {
        // Null when the test failed before creating the support.
        if (m_support != null)
            m_support.close();
    }

    void clickButton()
    {
        PageTestSupport.click(((CC_Button) m_support.element("b1").getComponent()).getNode());
    }

    /** waits until label l1 and field f1 show the texts */
    void waitForTexts(String label, String field)
    {
        CC_Label l1 = (CC_Label) m_support.element("l1").getComponent();
        CC_Field f1 = (CC_Field) m_support.element("f1").getComponent();
        PageTestSupport.waitUntil(label + ", " + field, () -> label.equals(l1.getNode().getText()) && field.equals(f1.getNode().getText()));
    }

    @Test
    void replayAnswersTheResponsesRecordedAtDebugLevelInOrder() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("demo", Files.readString(Path.of("stubs/pages/demo.xml")));

        // record a session into the client log, as loglevel=FINE clientlogfile=... do
        CLog.setLevel(Level.FINE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("loglevel", "FINE");
        // The recording goes to <root>/replay/rec; s_replayFileRoot below points at its parent
        // folder.
        params.put("clientlogfile", m_root + "/replay/rec");
        CLog.addCLientLogFileHandler(params);
        m_support.open("demo");
        CC_Field field = (CC_Field) m_support.element("f1").getComponent();
        PageTestSupport.click(field.getNode());
        PageTestSupport.onFx(() -> field.getNode().selectAll());
        PageTestSupport.type("rec");
        // The file is changed before the click, so the click's answer ("Changed") differs from the
        // opening answer ("Name").
        m_support.writePage("demo", Files.readString(Path.of("stubs/pages/demo.xml")).replace("Name", "Changed"));
        clickButton();
        waitForTexts("Changed", "rec");
        // Back at INFO, so the replay below adds nothing to the FINE recording.
        CLog.setLevel(Level.INFO);
        int posted = m_support.getPosted().size();

        // replay it: first the initial page, then the answer to the click, without the server
        DataTransfer.s_replayFileRoot = m_root + "/replay";
        m_support.open("replay://local", "demo");
        // The page file now says "Changed", so "Name" and "abc" here show the opening answer comes
        // from the recording, not from the file.
        waitForTexts("Name", "abc");
        clickButton();
        waitForTexts("Changed", "rec");
        // An unchanged count shows the replayed open and click posted nothing.
        assertEquals(posted, m_support.getPosted().size());
    }
}
