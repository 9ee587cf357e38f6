package org.daltenia.fxclient.page;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.daltenia.fxclient.cccontrols.impl.CC_Button;
import org.daltenia.fxclient.cccontrols.impl.CC_Field;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PageRoundTripTest
{
    @TempDir
    Path m_root;

    PageTestSupport m_support;

    @AfterEach
    void close()
    {
        if (m_support != null)
            m_support.close();
    }

    @Test
    void typedTextAndButtonClickReachTheServer() throws Exception
    {
        m_support = new PageTestSupport(m_root);
        m_support.writePage("demo", "<page id='page'><row id='r1'><label id='l1' text='Name'/>"
                + "<field id='f1' text='abc' width='150'/><button id='b1' text='OK'/></row></page>");
        m_support.open("demo");
        CC_Field field = (CC_Field) m_support.element("f1").getComponent();
        PageTestSupport.click(field.getNode());
        PageTestSupport.onFx(() -> field.getNode().selectAll());
        PageTestSupport.type("xyz");
        PageTestSupport.click(((CC_Button) m_support.element("b1").getComponent()).getNode());
        m_support.waitForPosted("b1.action=invoke(");
        m_support.waitForPosted("f1=xyz");
        PageTestSupport.waitUntil("answer merged", () -> "xyz".equals(field.getNode().getText()));
        assertEquals("xyz", PageTestSupport.onFx(() -> field.getNode().getText()));
    }
}
