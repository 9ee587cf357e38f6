/*
 * Writes the local client configuration through LocalClientConfiguration.update and reads it back
 * after resetting the static fields, as on a new start. It also stores and reads window positions
 * keyed by instance URL and window reference. Both tests work on real files below java.io.tmpdir,
 * so the first test saves and restores the configuration file and the second deletes its window
 * position directory afterwards.
 */
package org.daltenia.client.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.daltenia.client.context.LocalClientConfigurationWindowPosition.WindowPosition;
import org.daltenia.client.util.file.FileManager;
import org.junit.jupiter.api.Test;

/**
 * The local configuration file (daltenia/eclntconfig.xml) and the window positions
 * (daltenia/windowposition/...) below the temp directory, written and read back.
 */
public class LocalClientConfigurationTest
{
    /**
     * Instance URL whose characters, minus '/', ':' and '.', name the directory that wpDir
     * returns.
     */
    static final String INSTANCE = "http://127.0.0.1:1/demo/faces/wptest.jsp";

    /**
     * The same file the configuration code writes; used here to back it up and to inspect its raw
     * XML.
     */
    static File configFile()
    {
        return new File(System.getProperty("java.io.tmpdir"), "daltenia/eclntconfig.xml");
    }

    @Test
    void configurationIsWrittenAndReadBack() throws Exception
    {
        File file = configFile();
        // Null when no file exists yet, so finally can tell whether to delete the file or restore
        // its old bytes.
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        try
        {
            LocalClientConfiguration.initialize();
            // The client id holds quotes, an ampersand and angle brackets, and the directory holds
            // a backslash, so reading them back checks that they survive the XML round trip.
            LocalClientConfiguration.update("desk 'A' & <B>", "/home/u/lo\\cal", true, "proxy.local", "3128", "bob", "secret");
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The proxy password must stay out of the file even though update keeps it in memory.
            assertFalse(xml.contains("secret"), xml);
            // what update keeps in memory is what the program uses at once
            assertTrue(LocalClientConfiguration.getSuppressAutoFileFunctions());
            assertEquals("secret", LocalClientConfiguration.getProxyPassword());

            // a new start reads the file
            LocalClientConfiguration.s_clientId = null;
            // Clearing every field makes each value asserted below come from the file and not from
            // what update left in memory.
            LocalClientConfiguration.s_localDirectory = null;
            LocalClientConfiguration.s_suppressautofilefunctions = false;
            LocalClientConfiguration.s_proxyName = null;
            LocalClientConfiguration.s_proxyPort = null;
            LocalClientConfiguration.s_proxyUser = null;
            LocalClientConfiguration.s_proxyPassword = null;
            LocalClientConfiguration.initialize();
            assertEquals("desk 'A' & <B>", LocalClientConfiguration.getClientId());
            assertEquals("/home/u/lo\\cal", LocalClientConfiguration.getLocalDirectory());
            assertTrue(LocalClientConfiguration.getSuppressAutoFileFunctions());
            assertEquals("proxy.local", LocalClientConfiguration.getProxyName());
            assertEquals(3128, LocalClientConfiguration.getProxyPortAsInt());
            assertEquals("bob", LocalClientConfiguration.getProxyUser());
            // Null because the password was never written, so reading the file leaves it unset.
            assertNull(LocalClientConfiguration.getProxyPassword());

            // empty values are left out and reset what was there; no proxy gives no proxy element
            LocalClientConfiguration.update(" ", null, false, null, null, null, null);
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("proxy"));
            LocalClientConfiguration.initialize();
            assertNull(LocalClientConfiguration.getClientId());
            assertNull(LocalClientConfiguration.getProxyName());
            assertFalse(LocalClientConfiguration.getSuppressAutoFileFunctions());
        }
        finally
        {
            // other test VMs of the build read the same file
            if (before == null)
                file.delete();
            else
                Files.write(file.toPath(), before);
        }
    }

    @Test
    void windowPositionIsStoredAndReadBack()
    {
        try
        {
            // the page query is not part of the key: the browser stores with it, the starter reads without
            LocalClientConfigurationWindowPosition.storeWindowPosition(INSTANCE + "?ccstyle=defaultfx", "CCPRIMARYSTAGE", 10, 20, 300, 200, false);
            // Reading without the query finds what was stored with it; joining the five fields
            // into one string makes a failure show all of them.
            WindowPosition wp = LocalClientConfigurationWindowPosition.readWindowPosition(INSTANCE, "CCPRIMARYSTAGE");
            assertEquals("10 20 300 200 false", wp.left + " " + wp.top + " " + wp.width + " " + wp.height + " " + wp.maximized);

            // Storing again under the same key replaces the entry; a negative left and maximized
            // true come back unchanged.
            LocalClientConfigurationWindowPosition.storeWindowPosition(INSTANCE, "CCPRIMARYSTAGE", -5, 0, 800, 600, true);
            wp = LocalClientConfigurationWindowPosition.readWindowPosition(INSTANCE, "CCPRIMARYSTAGE");
            assertEquals("-5 0 800 600 true", wp.left + " " + wp.top + " " + wp.width + " " + wp.height + " " + wp.maximized);

            // other reference, unknown instance, broken file
            assertNull(LocalClientConfigurationWindowPosition.readWindowPosition(INSTANCE, "OTHER"));
            // One extra character gives another instance and so a directory without an entry.
            assertNull(LocalClientConfigurationWindowPosition.readWindowPosition(INSTANCE + "x", "CCPRIMARYSTAGE"));
            // Overwrites the stored entry with cut-off XML; reading it must give null instead of
            // throwing.
            FileManager.writeUTF8File(wpDir() + "/WP_CCPRIMARYSTAGE.xml", "<windowposition left=", true);
            assertNull(LocalClientConfigurationWindowPosition.readWindowPosition(INSTANCE, "CCPRIMARYSTAGE"));
        }
        finally
        {
            // Empties and then removes the directory so that no position is left for later runs.
            FileManager.deleteDirectoryContent(wpDir());
            new File(wpDir()).delete();
        }
    }

    static String wpDir()
    {
        // instance without '/', ':', '.'
        return new File(System.getProperty("java.io.tmpdir"), "daltenia/windowposition/http1270011demofaceswptestjsp").getPath();
    }
}
