package org.daltenia.client.comm.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.context.impl.CommHttpRequestContext;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.daltenia.fxclient.page.Page;
import org.daltenia.miniserver.MiniHttpServletRequest;
import org.daltenia.miniserver.MiniServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Page requests of DataTransfer reaching the stand-in server over http://, mini:// and
 * embedded://, and PingTest against it.
 */
public class DataTransferTest
{
    /** the stand-in's start page, also the page of the error tests */
    static final Path DEMO = Path.of("stubs/pages/demo.xml");

    /**
     * JUnit creates this root per test; the support writes pages below it and the server serves
     * from it.
     */
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    /**
     * Prepares the embedded server's directories, then a support rooted in the temp directory
     * holding the demo page copied from DEMO.
     */
    @BeforeEach
    void start() throws Exception
    {
        // the embedded Tomcat reads its webapps and conf/tomcat-users.xml from the stubs folder
        System.setProperty("catalina.base", Path.of("stubs").toAbsolutePath().toString());
        EmbeddedTomcat.initializeEmbeddedWebAppDir("stubs/embeddedserver/webapps");
        m_support = new PageTestSupport(m_root);
        m_support.writePage("demo", Files.readString(DEMO));
    }

    @AfterEach
    void close()
    {
        // Closing after each test leaves the next test to start with its own support and root.
        m_support.close();
    }

    @Test
    void pageRequestOverHttpAndMiniCarriesSortedParamsIdsAndHeaders()
    {
        for (String server : List.of(m_support.getServerUrl(), "mini://local"))
        {
            Page page = m_support.open(server, "demo");
            // A LinkedHashMap keeps zz, f1, b1.action in insertion order, so the name order
            // checked below comes from the request handling and not from the map.
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("zz", "1");
            params.put("f1", "typed");
            params.put("b1.action", "invoke()");
            // Subpage id 2 and no session ids; the answer is read synchronously.
            DataTransfer dt = new DataTransfer(new RequestParams(server + "/demo/faces/demo.jsp", 2, params), null, null);
            // The client id, the 640x480 size and the original URL given here come back as
            // cc_clientId and the daltenia-width, -height and -originalurl headers.
            dt.communicateToServerSynchronous("client1", new CCDimension(640, 480), null, "orig/demo.jsp", new CommHttpRequestContext(page));

            MiniHttpServletRequest request = MiniServer.getInstance().getLastPageRequest();
            // Removing the two cc_ parameters first leaves only the caller's keys; if either
            // remove returns false, the failure message shows the server and the remaining names.
            List<String> names = new ArrayList<String>(request.getCCParameters().keySet());
            assertTrue(names.remove("cc_subpageId") && names.remove("cc_clientId"), server + " " + names);
            // Example: zz, f1, b1.action sent in that order arrive as b1.action, f1, zz, sorted by
            // name.
            assertEquals(List.of("b1.action", "f1", "zz"), names, server);
            assertEquals("2", request.getCCParameters().get("cc_subpageId"), server);
            assertEquals("client1", request.getCCParameters().get("cc_clientId"), server);
            assertEquals("640", request.getHeader("daltenia-width"), server);
            assertEquals("480", request.getHeader("daltenia-height"), server);
            assertEquals("orig/demo.jsp", request.getHeader("daltenia-originalurl"), server);
            assertEquals(CCStaticContext.getInstance().getClientId(), request.getHeader("daltenia-id"), server);
            assertEquals("fx", request.getHeader("daltenia-clientjavatype"), server);
            // Request id: seven digits, an underscore, then one or more digits.
            assertTrue(request.getHeader("daltenia-requestid").matches("\\d{7}_\\d+"), server);

            // The answer is the demo page rendered by the server, with a post URL that carries the
            // session id and field f1 showing the value sent.
            assertTrue(dt.getResponse().contains("posturl=\"/demo/faces/demo.jsp;jsessionid=S"), dt.getResponse());
            assertTrue(dt.getResponse().contains("<field id=\"f1\" text=\"typed\""), dt.getResponse());
        }
    }

    @Test
    void embeddedTomcatServesTheStandInServlet()
    {
        // the servlet points the stand-in at its own root when Tomcat starts; the test's root again
        EmbeddedTomcatFactory.getEmbeddedTomcat();
        MiniServer.initialize(m_root.toString());
        m_support.open("embedded://local", "demo");
        // A click on b1 makes the page send invoke() over the embedded connection; both the action
        // and the client id must then appear in what was posted.
        PageTestSupport.click(((CC_Button) m_support.element("b1").getComponent()).getNode());
        m_support.waitForPosted("b1.action=invoke(");
        m_support.waitForPosted("cc_clientId=" + CCStaticContext.getInstance().getClientId());
        assertEquals("webstart", MiniServer.getInstance().getLastPageRequest().getHeader("daltenia-client"));
    }

    @Test
    void pingTestPrintsTheTimingOfEachOfItsHundredReads() throws Exception
    {
        // Standard output is captured while PingTest runs; finally restores it even when main
        // throws, so later output goes to the console again.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            PingTest.main(new String[] { m_support.getServerUrl() + "/demo/demo.xml" });
        }
        finally
        {
            System.setOut(out);
        }
        // A timing line reads like "12ms, N bytes", where N must equal the size of DEMO, the file
        // the page was written from; exactly 100 such lines must be printed.
        String line = "\\d+ms, " + Files.size(DEMO) + " bytes";
        long timings = printed.toString().lines().filter(l -> l.matches(line)).count();
        assertEquals(100, timings, printed.toString());
    }
}
