/*
 * Checks where ClientLiterals takes a text from. An extension named by a client parameter is asked
 * first, then literals loaded from the server, then the resource bundle, and "L: " plus the key
 * comes back when none of them knows it. A second test scans the main sources for getLit calls
 * with constant keys. It demands that the bundle holds each of them, plus the keys that are built
 * at run time.
 */
package org.daltenia.client.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lookup order of the client literals: extension, then the server's literals, then the bundle.
 */
public class ClientLiteralsTest
{
    /**
     * The extension a client names with clientliteralsextensionclassname.
     */
    public static class Extension implements IClientLiteralsExtension
    {
        @Override
        public String getLit(String key)
        {
            // Throws for broken to show that a failing extension is passed over in favour of the
            // server's value; any key not starting with ext_ returns null so the lookup goes on.
            if ("broken".equals(key))
                throw new IllegalStateException();
            return key.startsWith("ext_") ? "extension " + key : null;
        }
    }

    @TempDir
    Path m_root;

    @Test
    void extensionThenServerThenBundle() throws Exception
    {
        // The support serves from the temp root, where the server literals file is written further
        // down.
        PageTestSupport support = new PageTestSupport(m_root);
        try
        {
            Map<String, String> params = new HashMap<String, String>();
            // Names the nested Extension class and turns on loading literals from the server for
            // ClientLiteralsFromServer.init.
            params.put("clientliteralsextensionclassname", Extension.class.getName());
            params.put("loadclientliteralsfromserver", "true");
            LocalClientConfiguration.initClientParameters(params);
            String page = support.getServerUrl() + "/demo/faces/demo.jsp?ccstyle=defaultfx";

            // the server has no literals: the bundle answers
            ClientLiteralsFromServer.init(page);
            // The extension answers ext_a and the bundle answers hotkey_ctrl; srv_b is unknown
            // everywhere, so it comes back as "L: " plus the key.
            assertEquals("extension ext_a", ClientLiterals.getLit("ext_a"));
            assertEquals("Ctrl+", ClientLiterals.getLit("hotkey_ctrl"));
            assertEquals("L: srv_b", ClientLiterals.getLit("srv_b"));

            // Keys and values alternate, separated by ';'. After init, srv_b and broken take their
            // server values while ext_a still comes from the extension.
            Files.write(m_root.resolve("literals.ccclientliterals"),
                    "srv_b;Server B;hotkey_ctrl;Strg\\x3B;ext_a;server A;broken;Server broken".getBytes(StandardCharsets.UTF_8));
            ClientLiteralsFromServer.init(page);
            assertEquals("extension ext_a", ClientLiterals.getLit("ext_a"));
            assertEquals("Server B", ClientLiterals.getLit("srv_b"));
            assertEquals("Server broken", ClientLiterals.getLit("broken"));
            // This key is not in the server file, so the bundle text is used with f.txt filled
            // into it.
            assertEquals("Do you want to delete the file f.txt?", ClientLiterals.getLit("clientfileremover_removequestion", "f.txt"));
            assertEquals("L: nowhere", ClientLiterals.getLit("nowhere"));

            // the hot key texts come through the same lookup
            ClientLiterals.initialize();
            // After initialize, the hot key text starts with the server's value for hotkey_ctrl
            // instead of the bundle's Ctrl+.
            assertEquals("Strg;F5", ValueManager.createHotKeyString(ValueManager.decodeHotKey("ctrl-116")));
        }
        finally
        {
            support.close();
        }
    }

    @Test
    void bundleHasEveryKeyTheCodeAsksFor() throws Exception
    {
        // keys that are put together at run time (FormatRules, CLIENTFILEREMOVERElement)
        List<String> keys = new ArrayList<String>(Arrays.asList("format_date_dmy", "format_date_mdy", "format_date_ymd",
                "format_datestr", "format_int", "format_long", "format_short", "format_biginteger", "format_float",
                "format_double", "format_bigdecimal", "format_color", "clientfileremover_removequestion",
                "clientdirectoryremover_removequestion"));
        // Matches getLit( followed by a string literal as the first argument, ending at ',' or
        // ')'; for example getLit("optionpane_yes") yields optionpane_yes. Keys passed as
        // variables are not found this way, which is why they are listed by hand above.
        Pattern call = Pattern.compile("getLit\\s*\\(\\s*\"([^\"]+)\"\\s*[,)]");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java")))
        {
            // The cast turns the stream's iterator into an Iterable, so a plain loop can read each
            // file and let IOException propagate, which a lambda inside forEach could not.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator)
            {
                Matcher m = call.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find())
                    keys.add(m.group(1));
            }
        }
        // Guards against a wrong path or pattern finding almost nothing, which would let the
        // bundle check pass with no real keys.
        assertTrue(keys.size() > 80, keys.toString());
        ResourceBundle bundle = ResourceBundle.getBundle("org.daltenia.client.resources.clientliterals");
        // Lists each missing key once; comparing with "[]" puts every missing name into the
        // failure message.
        assertEquals("[]", keys.stream().filter(k -> !bundle.containsKey(k)).distinct().toList().toString());
    }
}
