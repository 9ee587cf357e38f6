/*
 * Turns font, alignment and border values into JavaFX style text, applies each style to a label in
 * a scene on the FX thread and checks the font, fill, alignment and border that JavaFX computes.
 * The second test decodes and encodes colours, hot keys and rectangles and compares the results
 * with JavaFX values. It also resolves percentages against a sized parent pane.
 */
package org.daltenia.clientfx.util.valuemgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.daltenia.fxclient.cccontrols.ICCConstants;
import org.daltenia.fxclient.controls.CCFxUtil;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.Test;

/**
 * Value rules of FXValueManager and FontValueManager; the styles they make are applied to nodes.
 */
public class FXValueManagerTest
{
    /**
     * Applies the style to a label in a scene and returns the label with the CSS processed.
     */
    static Label styled(String style)
    {
        // A node gets CSS only while it belongs to a scene, so the label is put into a new one
        // before the style is set and applyCss computes it at once.
        Label label = new Label("Text");
        new Scene(new Group(label));
        label.setStyle(style);
        label.applyCss();
        return label;
    }

    @Test
    void stylesOfFontAlignmentAndBorderTakeEffect()
    {
        PageTestSupport.startFx();
        PageTestSupport.onFx(() -> {
            // Named entries become -fx-font properties, and entries already written as -fx-
            // properties pass through, as the red text fill shows.
            String style = FontValueManager.decodeFontIntoStyle("family:Serif;size:21;weight:bold;posture:italic;-fx-text-fill:#FF0000");
            Label l = styled(style);
            assertEquals(21, l.getFont().getSize());
            assertTrue(l.getFont().getStyle().contains("Bold"), l.getFont().getStyle());
            assertEquals(Color.RED, l.getTextFill());
            // not every machine has an italic font to show it
            assertTrue(style.contains("-fx-font-family: \"Serif\"") && style.contains("-fx-font-style: italic"), style);
            // A size may have decimals; an unknown key gives an empty style, not an error.
            l = styled(FontValueManager.decodeFontIntoCompactStyle("size:17.5;weight:bold;-fx-underline:true"));
            assertEquals(17.5, l.getFont().getSize());
            assertTrue(l.getFont().getStyle().contains("Bold") && l.isUnderline());
            assertEquals("", FontValueManager.decodeFontIntoCompactStyle("unknown:1"));

            // Right and top combine to TOP_RIGHT; without a horizontal alignment, bottom gives
            // BOTTOM_LEFT; with neither, there is no style at all.
            l = styled(FXValueManager.decodeAlignIntoStyle(FXValueManager.decodeAlign("right", null), FXValueManager.decodeValign("top", null)));
            assertEquals(Pos.TOP_RIGHT, l.getAlignment());
            l = styled(FXValueManager.decodeAlignIntoStyle(null, ICCConstants.VALIGN.BOTTOM));
            assertEquals(Pos.BOTTOM_LEFT, l.getAlignment());
            l = styled(FXValueManager.decodeAlignIntoStyle(ICCConstants.ALIGN.CENTER, ICCConstants.VALIGN.MIDDLE));
            assertEquals(Pos.CENTER, l.getAlignment());
            assertNull(FXValueManager.decodeAlignIntoStyle(null, null));

            // The four widths map to the insets in the order top, right, bottom, left, and the
            // colour goes to the stroke.
            l = styled(FXValueManager.decodeBorder("color:#808080;top:1;right:2;bottom:3;left:4").exportToStyleString());
            assertEquals(new Insets(1, 2, 3, 4), l.getBorder().getInsets());
            assertEquals(Color.web("#808080"), l.getBorder().getStrokes().get(0).getTopStroke());
        });
    }

    @Test
    void colorsHotKeysAndRectangles()
    {
        PageTestSupport.startFx();
        // colours with alpha last, and the text colour for a background
        assertEquals(Color.rgb(0, 0, 0, 16 / 255.0), FXValueManager.decodeColor("#00000010"));
        // Encoding writes upper-case digits; it keeps the alpha pair of #12345680 and writes six
        // digits for the opaque #abcdef.
        assertEquals("#12345680", FXValueManager.encodeColor(FXValueManager.decodeColor("#12345680")));
        assertEquals("#ABCDEF", FXValueManager.encodeColor(FXValueManager.decodeColor("#abcdef")));
        // Text that is no colour gives null; an empty value takes the second argument as the
        // default.
        assertNull(FXValueManager.decodeColor("nonsense"));
        assertEquals(Color.web("#123456"), FXValueManager.decodeColor("", "#123456"));
        // Dark #202060 gets white text and light #F0F0A0 black; a black with alpha 16 is also
        // given black text.
        assertEquals("#FFFFFF", FXValueManager.findTextColorForBackgroundColor("#202060"));
        assertEquals("#000000", FXValueManager.findTextColorForBackgroundColor("#F0F0A0"));
        assertEquals("#000000", FXValueManager.findTextColorForBackgroundColor("#00000010"));

        // hot keys of the server (AWT key codes) match the key events of FX
        KeyEvent ctrlShiftA = new KeyEvent(KeyEvent.KEY_PRESSED, "A", "A", KeyCode.A, true, true, false, false);
        // The number is the AWT key code, 65 for the key A of the event. Modifiers must match
        // exactly, so ctrl-65 does not match a ctrl-shift press.
        assertTrue(CCFxUtil.checkIfMatches(FXValueManager.decodeHotKey("ctrl-shift-65"), ctrlShiftA));
        assertFalse(CCFxUtil.checkIfMatches(FXValueManager.decodeHotKey("ctrl-65"), ctrlShiftA));
        // Codes map to FX keys, 116 to F5 and 127 to DELETE, and a letter may be given as itself,
        // as in alt-e.
        assertEquals(KeyCode.F5, FXValueManager.decodeHotKey("116").m_keyCode);
        assertEquals(KeyCode.E, FXValueManager.decodeHotKey("alt-e").m_keyCode);
        assertEquals(KeyCode.DELETE, FXValueManager.decodeHotKey("ctrl-127").m_keyCode);
        // All three modifiers are read, and the result compares equal to the one built from key
        // and flags.
        assertEquals(new FXValueManager.CCHotKeyInfo(KeyCode.D, true, true, true), FXValueManager.decodeHotKey("ctrl-alt-shift-68"));
        assertNull(FXValueManager.decodeHotKey(null));

        // rectangles in pixels and in percentages of the parent with minimum
        CCRectangle r = FXValueManager.decodeRectangle("10;20;100;50;3", null);
        assertEquals("10;20;100;50", FXValueManager.encodeRectangle(r));
        // Touching edges count as inside: 10 to 110 by 20 to 70 lies within 0,0,110,70 but not
        // within a rectangle starting at x 11.
        assertTrue(r.isInside(new CCRectangle(0, 0, 110, 70)) && !r.isInside(new CCRectangle(11, 0, 110, 70)));
        // One value that is no number makes the whole rectangle null.
        assertNull(FXValueManager.decodeRectangle("1;2;x;4", null));
        // \x3B masks a semicolon inside the width entry, so it reads as 50% with a minimum of 200.
        String wpValue = "10;20%;50%\\x3B200;100%";
        CCRectangleWP wp = FXValueManager.decodeRectangleWP(wpValue, null);
        assertEquals(wpValue, FXValueManager.encodeRectangleWP(wp));
        Pane parent = new Pane();
        parent.resize(300, 400);
        // Against a 300 by 400 parent, y at 20% is 80, width at 50% is 150 and is raised to the
        // minimum 200, and height at 100% is 400.
        CCRectangle bounds = wp.calculateBounds(parent);
        assertEquals("10;80;200;400", FXValueManager.encodeRectangle(bounds));
        assertEquals(200, wp.getMinWidth());
        // A side without a minimum gives -1.
        assertEquals(-1, wp.getMinHeight());
        // Two numbers are too few and give null.
        assertNull(FXValueManager.decodeRectangleWP("1;2", null));
        // 3.0 is written as the integer 3.
        assertEquals("3", FXValueManager.updateStringDouble2Int("3.0"));
    }
}
