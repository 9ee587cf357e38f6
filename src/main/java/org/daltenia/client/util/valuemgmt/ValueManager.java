/*
 * Converts between the string forms used for attributes, parameters and serialized data and the
 * values the client works with. It covers semicolon lists with escaped separators, name:value
 * maps, method calls with parameter lists, hotkeys, image name markers, alignments, sizes, hex,
 * XML-escaped text, number and date formats, and placeholders. Many decoders return a
 * caller-supplied default or a fixed fallback for null or unreadable input instead of throwing,
 * and several come in encode/decode pairs that share the escape texts CHARX_SEMI and CHARX_COMMA.
 * A size string holds a size, a minimum and a maximum separated by ';'. Percentages come back as
 * negative ints, and pixel values go through Scale. Alignment and padding read the static
 * context's text direction, so right-to-left swaps left and right.
 */
package org.daltenia.client.util.valuemgmt;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JLabel;
import javax.xml.parsers.SAXParser;

import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers for handling all kind of values: attributes during serialization,
 * parameters, sizes, formats, ...
 */
public class ValueManager implements CLogConstants {
    //
    // inner class for parsing
    //
    static class StringListParser extends DefaultHandler {
        //
        List<String> i_result = new ArrayList<String>();
        //

        public void startElement(String uri, String localName, String name,
                Attributes attributes) throws SAXException {
            // Each start tag named "s" adds its value attribute to i_result in document order;
            // every other element, including the surrounding list element, is ignored. The test
            // uses the qualified name, so a prefixed tag such as "x:s" is not collected.
            if (name.equals("s")) {
                i_result.add(attributes.getValue("value"));
            }
        }

    }

    //
    // decode a string list
    //
    public static List<String> decodeStringListXML(String s) {
        //
        if (s == null) {
            // A null input gives a new empty list rather than null, so callers can iterate without
            // a check.
            return new ArrayList<String>();
        }

        //
        try {
            //
            SAXParser saxParser = SAXParserCreator.createSAXParser();
            // The whole string is read as one XML document, normally the <sl> wrapper written by
            // encodeStringListXML; the parser turns entities such as &amp; in the attributes back
            // into plain characters.
            InputSource is = new InputSource(new StringReader(s));

            //
            StringListParser slp = new StringListParser();
            // Parsing fills slp.i_result as a side effect of the SAX callbacks, and the list
            // returned below is that same list object.
            saxParser.parse(is, slp);

            //
            return slp.i_result;
        } catch (Throwable t) {
            // Any failure, such as malformed XML or a parser that cannot be created, is logged
            // with the input and answered with an empty list; values collected before the error
            // are dropped.
            CLog.L.log(CLog.LL_ERR, new StringBuilder("Error when parsing string list: ").append(s).toString(), t);
            return new ArrayList<String>();
        }
    }

    //
    // encode a string list
    //
    public static String encodeStringListXML(List<String> l) {
        // Each entry becomes <s value="..."/> inside one <sl> element. The value is escaped with
        // encodeIntoValidXMLString so quotes, '<', '&' and newlines survive inside the attribute,
        // e.g. a"b is written as a&#34;b. l must not be null.
        StringBuffer result = new StringBuffer();
        //
        result.append("<sl>");
        //
        for (String s : l) {
            result.append(new StringBuilder("<s value=\"").append(encodeIntoValidXMLString(s)).append("\"/>").toString());
        }
        //
        result.append("</sl>");
        //
        return result.toString();
    }

    //
    // decode ZORDER
    //
    public static int decodeZOrder(String value, int nullValue) {
        // The z order is the fifth field of a semicolon list, e.g. "a;b;c;d;7" gives 7. A null
        // value, fewer than five fields or a fifth field that is not an integer all give
        // nullValue, and any exception is turned into nullValue too.
        try {
            if (value == null) {
                return nullValue;
            }
            String[] values = decodeStraightCSV(value);
            if (values.length < 5) {
                return nullValue;
            }
            int result = decodeInt(values[4], nullValue);
            return result;
        } catch (Throwable t) {
            return nullValue;
        }

    }

    //
    // hotkey info
    //
    public static class HotKeyInfo {
        /**
         * Modifier flags and key code as read by decodeHotKey and written by createHotKeyString;
         * the key code is compared against AWT KeyEvent codes and is -1 when decodeHotKey could
         * read none.
         */
        public boolean m_isAltDown;
        public boolean m_isShiftDown;
        public boolean m_isControlDown;
        public int m_keyCode;

        public HotKeyInfo() {
        }

        public HotKeyInfo(int keyCode) {
            m_keyCode = keyCode;
        }
    }

    //
    // decode a hotkey info into a structure
    //
    public static HotKeyInfo decodeHotKey(String value) {
        //
        if (value == null)
            return null;
        // Null and empty strings give null instead of an object, so callers must check the result.
        if (value.length() == 0)
            return null;
        //
        HotKeyInfo result = new HotKeyInfo();
        //
        if (value.indexOf("ctrl-") >= 0)
            result.m_isControlDown = true;
        // Modifiers are found anywhere in the string and in any order, so "shift-ctrl-65" and
        // "ctrl-shift-65" set the same flags.
        if (value.indexOf("shift-") >= 0)
            result.m_isShiftDown = true;
        if (value.indexOf("alt-") >= 0)
            result.m_isAltDown = true;
        //
        int index = value.lastIndexOf('-');
        // The key is whatever follows the last '-': "ctrl-shift-69" gives code 69. Without any '-'
        // the index is -1 and the whole string is parsed, so "65" gives 65.
        result.m_keyCode = decodeInt(value.substring(index + 1), -1);
        if (result.m_keyCode == -1) {
            //
            // check if last character is a char - e.g. ctrl-e
            //
            if (index == (value.length() - 2)) {
                // A single trailing character is taken upper-cased, which for letters equals the
                // AWT key code: in "ctrl-e" the index is 4 and the length 6, so 'E' (69) is used.
                // A bare "e" also lands here, because index -1 equals length - 2.
                result.m_keyCode = value.toUpperCase().charAt(index + 1);
            }
        }
        //
        return result;
    }

    //
    // encode a hotkey info into a string
    //
    public static String createHotKeyString(HotKeyInfo hotKeyInfo) {
        //
        try {
            //
            String s = buildTextForKeyCode(hotKeyInfo.m_keyCode);
            //
            StringBuffer result = new StringBuffer();
            // Modifier texts are always written in the order ctrl, alt, shift and then the key
            // text, whatever order the string they came from used. A null hotKeyInfo fails above,
            // inside the try, and gives "".
            if (hotKeyInfo.m_isControlDown)
                result.append(ClientLiterals.HOTKEY_CTRL);
            if (hotKeyInfo.m_isAltDown)
                result.append(ClientLiterals.HOTKEY_ALT);
            if (hotKeyInfo.m_isShiftDown)
                result.append(ClientLiterals.HOTKEY_SHIFT);
            result.append(s);
            //
            return result.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    //
    // text build for key code
    //
    private static String buildTextForKeyCode(int keyCode) {
        // Named keys map to fixed symbols or words, and several codes share a text, e.g. VK_PLUS
        // and VK_ADD both give "+".
        switch (keyCode) {
        case KeyEvent.VK_LEFT:
            return "\u2190";
        case KeyEvent.VK_RIGHT:
            return "\u2192";
        case KeyEvent.VK_UP:
            return "\u2191";
        case KeyEvent.VK_DOWN:
            return "\u2193";
        case KeyEvent.VK_ENTER:
            return "Return";
        case KeyEvent.VK_DELETE:
            return "DEL";
        case 41:
            return "-";
        case KeyEvent.VK_SUBTRACT:
            return "-";
        case KeyEvent.VK_PLUS:
            return "+";
        case KeyEvent.VK_ADD:
            return "+";
        case KeyEvent.VK_SPACE:
            return "Space";
        case KeyEvent.VK_HOME:
            return "Begin";
        case KeyEvent.VK_END:
            return "End";
        case KeyEvent.VK_PAGE_UP:
            return "\u219f";
        case KeyEvent.VK_PAGE_DOWN:
            return "\u21a1";
        case KeyEvent.VK_ESCAPE:
            return "ESC";
            //
        case KeyEvent.VK_F1:
            return "F1";
        case KeyEvent.VK_F2:
            return "F2";
        case KeyEvent.VK_F3:
            return "F3";
        case KeyEvent.VK_F4:
            return "F4";
        case KeyEvent.VK_F5:
            return "F5";
        case KeyEvent.VK_F6:
            return "F6";
        case KeyEvent.VK_F7:
            return "F7";
        case KeyEvent.VK_F8:
            return "F8";
        case KeyEvent.VK_F9:
            return "F9";
        case KeyEvent.VK_F10:
            return "F10";
        case KeyEvent.VK_F11:
            return "F11";
        case KeyEvent.VK_F12:
            return "F12";
        default:
            // Any other code is shown as the character with that value, which for AWT letter and
            // digit codes is the key's own character: 65 gives "A".
            char c = (char) keyCode;
            return new StringBuilder().append(c).toString();
        }
    }

    //
    // the image data
    //
    public static class ImageData implements Serializable {
        /**
         * Result of decodeImageName: the file name with the recognised markers removed, plus the
         * flags those markers set; the defaults below apply when a marker is absent.
         */
        public String imageName;
        public boolean followScaling = true;
        public boolean mirrorWhenRtl = false;
        public boolean buffer = false;
        /**
         * Scale read from "&defaultscale=", and 100 when that marker is missing or unreadable.
         */
        public int defaultscale = 100;
    };

    //
    // decode image name
    //
    public static ImageData decodeImageName(String imageName, boolean isLeftToRight) {
        //
        ImageData result = new ImageData();
        //
        if (imageName == null)
            return result;
        //
        int index = imageName.indexOf("&mirrorrtl");
        // Markers are removed one after another in a fixed order (mirror, noscale, defaultscale,
        // buffer), and each step searches the name left by the previous one. Only the first
        // occurrence of each marker is removed, and 10 is the length of "&mirrorrtl".
        if (index >= 0) {
            result.mirrorWhenRtl = true;
            imageName = new StringBuilder(String.valueOf(imageName.substring(0, index)))
                    .append(imageName.substring(index + 10)).toString();
            //
            // if right to left: use the _rtl file
            //
            if (!isLeftToRight) {
                // For right-to-left layouts "_rtl" goes before the last '.' while later markers
                // are still in the name. "icon.png&mirrorrtl&buffer" becomes "icon_rtl.png&buffer"
                // here and "icon_rtl.png" once the buffer marker is stripped.
                index = imageName.lastIndexOf('.');
                imageName = new StringBuilder(String.valueOf(imageName.substring(0, index))).append("_rtl")
                        .append(imageName.substring(index)).toString();
            }
        }
        //
        index = imageName.indexOf("&noscale");
        // 8 is the length of "&noscale"; this marker only clears followScaling.
        if (index >= 0) {
            result.followScaling = false;
            imageName = new StringBuilder(String.valueOf(imageName.substring(0, index)))
                    .append(imageName.substring(index + 8)).toString();
        }
        //
        index = imageName.indexOf("&defaultscale=");
        if (index >= 0) {
            try {
                // The scale is exactly the three characters after "&defaultscale=", which is 14
                // characters long. "&defaultscale=080" gives 80 and a non-numeric triple falls
                // back to 100. Fewer than three characters throw, and the catch logs this, leaving
                // the marker in the name and the scale at 100.
                int indexStart = index + 14;
                int indexEnd = indexStart + 3;
                String scaleStr = imageName.substring(indexStart, indexEnd);
                result.defaultscale = decodeInt(scaleStr, 100);
                imageName = new StringBuilder(String.valueOf(imageName.substring(0, index)))
                        .append(imageName.substring(indexEnd)).toString();
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF,
                        new StringBuilder("Problem when interpreting &scale= in: ").append(imageName).toString());
            }
        }
        //
        index = imageName.indexOf("&buffer");
        if (index >= 0) {
            // 7 is the length of "&buffer"; removing it sets the buffer flag.
            result.buffer = true;
            imageName = new StringBuilder(String.valueOf(imageName.substring(0, index)))
                    .append(imageName.substring(index + 7)).toString();
        }
        //
        result.imageName = imageName;
        //
        return result;
    }

    //
    // decode align
    //
    public static int decodeAlign(String value) {
        // Values ending in '!' fix the side absolutely. Plain "left" and "right" are mirrored when
        // the static context reports right-to-left, so "left" gives JLabel.RIGHT there. Null gives
        // LEFT, but an unknown word gives LEADING.
        if (value == null)
            return JLabel.LEFT;
        if (value.equals("left!"))
            return JLabel.LEFT;
        if (value.equals("right!"))
            return JLabel.RIGHT;
        if (value.equals("left")) {
            if (CCStaticContext.getInstance().isLeftToRight()) {
                return JLabel.LEFT;
            } else {
                return JLabel.RIGHT;
            }
        }
        if (value.equals("right")) {
            if (CCStaticContext.getInstance().isLeftToRight()) {
                return JLabel.RIGHT;
            } else {
                return JLabel.LEFT;
            }
        }
        if (value.equals("center"))
            return JLabel.CENTER;
        if (value.equals("leading"))
            return JLabel.LEADING;
        if (value.equals("trailing"))
            return JLabel.TRAILING;
        return JLabel.LEADING;
    }

    //
    // decode valign
    //
    public static int decodeValign(String value) {
        // Null and unknown values both give CENTER.
        if (value == null)
            return JLabel.CENTER;
        if (value.equals("top"))
            return JLabel.TOP;
        if (value.equals("center"))
            return JLabel.CENTER;
        if (value.equals("bottom"))
            return JLabel.BOTTOM;
        return JLabel.CENTER;
    }

    //
    // charx mappings
    //
    public static final String CHARX_SEMI = "\\x3B";
    /**
     * Encoders replace ';' and ',' with these texts and decoders restore them, so a field or
     * parameter may contain its own separator: encodeCSV writes the field a;b as a\x3Bb.
     */
    public static final String CHARX_COMMA = "\\x2C";

    //
    // decode csv
    //
    public static String[] decodeCSV(String value) {
        // tokenize keeps empty fields, so "a;;b" gives three fields with an empty middle one,
        // while "" gives no fields; value must not be null. Escapes are restored only after
        // splitting, which keeps an escaped ';' inside its field.
        String[] result = ValueManager.tokenize(value, ";");
        //
        // restore semi-colon
        //
        for (int i = 0; i < result.length; i++)
            result[i] = result[i].replace(CHARX_SEMI, ";");
        //
        return result;
    }

    //
    // decode csv
    //
    public static String[] decodeCSV(String value, String nullString) {
        // Fields equal to nullString become null instead of being unescaped, matching what
        // encodeCSV(List, String) writes for null entries: with nullString "-", "a;-;b" gives a,
        // null, b. nullString must not be null.
        String[] result = ValueManager.tokenize(value, ";");
        //
        // restore semi-colon
        //
        for (int i = 0; i < result.length; i++) {
            if (nullString.equals(result[i])) {
                result[i] = null;
            } else {
                result[i] = result[i].replace(CHARX_SEMI, ";");
            }
        }
        //
        return result;
    }

    //
    // decode straight CSV
    //
    public static String[] decodeStraightCSV(String value) {
        return decodeCSV(value);
    }

    //
    // decode straight CSV
    //
    public static int[] decodeStraighIntCSV(String value) {
        // Each field is read with decodeInt and default 0, so "5;x;;7" gives 5, 0, 0, 7.
        String[] ss = decodeStraightCSV(value);
        int[] result = new int[ss.length];
        for (int i = 0; i < result.length; i++)
            result[i] = decodeInt(ss[i], 0);
        //
        return result;
    }

    //
    // decode straight CSV for size values
    //
    public static int[] decodeStraightSizeCSV(String value) {
        // Each field goes through decodeSize, so percentages come back negative and pixel values
        // scaled: "50%;200" gives -50 and the scaled size of 200.
        String[] ss = decodeStraightCSV(value);
        int[] result = new int[ss.length];
        for (int i = 0; i < result.length; i++)
            result[i] = decodeSize(ss[i]);
        //
        return result;
    }

    //
    // encode csv string array
    //
    public static String encodeCSV(String[] values) {
        //
        StringBuffer result = new StringBuffer();
        //
        // handle strings
        //
        for (int i = 0; i < values.length; i++) {
            //
            String s = values[i];
            // A null entry is written as an empty field, so decodeCSV gives "" back, not null. An
            // empty array, or one holding a single empty string, encodes to "", which decodeCSV
            // turns into an empty array.
            if (s == null)
                s = "";
            //
            // masking semi colon
            //
            s = s.replace(";", CHARX_SEMI);
            //
            // add field
            //
            if (i != 0)
                result.append(";");
            //
            result.append(s);
            //
        }
        //
        // return result
        //
        return result.toString();
    }

    //
    // encode CSV list
    //
    public static String encodeCSV(List<String> values) {
        // Null entries become empty fields, as in the array version.
        return encodeCSV(values, "");
    }

    //
    // encode CSV list with null string replacement
    //
    public static String encodeCSV(List<String> values, String nullString) {
        //
        StringBuffer result = new StringBuffer();
        //
        // handle strings
        //
        for (int i = 0; i < values.size(); i++) {
            //
            String s = values.get(i);
            // Null entries are written as nullString, which decodeCSV(String, String) with the
            // same marker turns back into null; a ';' in the marker is escaped like any other
            // text.
            if (s == null)
                s = nullString;
            //
            // masking semi colon
            //
            s = s.replace(";", CHARX_SEMI);
            //
            // add field
            //
            if (i != 0)
                result.append(";");
            //
            result.append(s);
            //
        }
        //
        // return result
        //
        return result.toString();
    }

    //
    // encode straight int csv
    //
    public static String encodeStraightIntCSV(int[] values) {
        // Numbers need no escaping, so the fields are just joined with ';': {1, -2, 3} gives
        // "1;-2;3".
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                result.append(';');
            result.append(new StringBuilder().append(values[i]).toString());
        }
        //
        return result.toString();
    }

    //
    // encode straight SIZE csv
    //
    public static String encodeStraightSizeCSV(int[] values) {
        // Each value is written by encodeSize, so -50 becomes "50%" and non-negative values are
        // converted through Scale.calculateSize.
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                result.append(';');
            result.append(encodeSize(values[i]));
        }
        //
        return result.toString();
    }

    //
    // decode boolean
    //
    public static boolean decodeBoolean(String value, boolean nullValue) {
        try {
            if (value == null)
                return nullValue;
            // Only a null value yields nullValue. Boolean's string constructor gives true for
            // "true" in any case and false for every other string, so "yes" and "" both give
            // false.
            return new Boolean(value);
        } catch (Throwable t) {
            return nullValue;
        }
    }

    //
    // decode size into integer value where percentage is always expressed as negative integer
    //
    public static int decodeSize(String value) {
        //
        //
        if (value == null)
            return 100;
        //
        try {
            //
            value = updateSizeValueBeforeProcessing(value);
            //
            // truncate suffix is there is one
            //
            int index = value.indexOf(';');
            // Only the first ';'-separated part is the size itself; the second and third parts are
            // what decodeMinSize and decodeMaxSize read. A trailing '+' was already rewritten to
            // "1%;" plus the number, so "300+" arrives here as "1%;300" and decodes to -1.
            if (index >= 0)
                value = value.substring(0, index);
            //
            if ("undefined".equals(value))
                return Integer.MIN_VALUE;
            //
            if (value.endsWith("+"))
                value = value.substring(0, value.length() - 1);
            //
            // evaluate as percentage
            //
            if (value.endsWith("%")) {
                // Percentages come back negated so they are told apart from pixel sizes: "30%"
                // gives -30. A fractional percentage such as "12.5%" throws and ends in the catch.
                return -1 * (new Integer(value.substring(0, value.length() - 1)).intValue());
            }
            //
            // no percentage: return depending on scale
            //
            int result = new Integer(value);
            //
            // scaling only to be used for "small" values
            //
            if (result < 100000)
                result = Scale.calculateScaledSize(result);
            //
            return result;
            //
        } catch (RuntimeException rex) {
            // Before this point, "undefined" gives Integer.MIN_VALUE, numbers below 100000 are
            // scaled and larger ones are returned as written. Every runtime failure, for example
            // "abc" or an empty string, is logged at info level and answered with 100, the same
            // value a null input gets.
            CLog.L.log(CLog.LL_INF, "Problem when decoding size", rex);
            return 100;
        }

    }

    //
    // decode minimum size of a size attribute
    //
    public static int decodeMinSize(String value) {
        //
        if (value == null)
            return -1;
        //
        value = updateSizeValueBeforeProcessing(value);
        //
        // take string between first and second ;
        //
        int index = value.indexOf(';');
        // The minimum is the part between the first and second ';': "100%;50;400" gives the scaled
        // size of 50, and "300+" (rewritten to "1%;300") gives the scaled size of 300. No ';' or a
        // non-integer part gives -1. The value must not be empty, because the '+' check reads its
        // last character before the try.
        if (index < 0)
            return -1;
        try {
            int secondIndex = value.indexOf(';', index + 1);
            if (secondIndex < 0)
                value = value.substring(index + 1);
            else
                value = value.substring(index + 1, secondIndex);
            //
            int result = new Integer(value);
            //
            // min size is never expected to be like percentage, so we can assume
            // that the size parameter will be return for corresponding
            // scale
            //
            result = Scale.calculateScaledSize(result);
            //
            // return result
            //
            return result;
        } catch (Throwable t) {
            return -1;
        }
    }

    //
    // support for hint only with +
    //
    private static String updateSizeValueBeforeProcessing(String value) {
        if (value == null)
            return null;
        // A trailing '+' marks the number as a hint only; it becomes a 1% size with that number as
        // minimum, so "300+" turns into "1%;300". The string must not be empty.
        if (value.charAt(value.length() - 1) == '+')
            value = new StringBuilder("1%;").append(value.substring(0, value.length() - 1)).toString();
        //
        return value;
    }

    //
    // decode maximum size of a size attribute
    //
    public static int decodeMaxSize(String value) {
        //
        if (value == null)
            return Integer.MIN_VALUE;
        //
        // take string between first and second ;
        //
        int index = value.indexOf(';');
        // No ';' at all gives Integer.MIN_VALUE, and a minimum without a maximum, as in "100%;50",
        // gives Integer.MAX_VALUE. Otherwise everything after the second ';' goes through
        // decodeSize, so "100%;50;400" gives the scaled size of 400 and "100%;50;80%" gives -80.
        if (index < 0)
            return Integer.MIN_VALUE;
        int secondIndex = value.indexOf(';', index + 1);
        if (secondIndex < 0)
            return Integer.MAX_VALUE;
        value = value.substring(secondIndex + 1);
        //
        return decodeSize(value);
    }

    //
    // encode size: negative value as percentage, otherwise scaled pixel size
    //
    public static String encodeSize(int value) {
        //
        if (value < 0) {
            // Negative values are percentages in the form decodeSize produces them, so -30 becomes
            // "30%"; non-negative values are passed through Scale.calculateSize before being
            // written.
            value *= -1;
            return new StringBuilder(String.valueOf(value)).append("%").toString();
        }
        //
        value = Scale.calculateSize(value);
        //
        return new StringBuilder(String.valueOf(value)).toString();
    }

    //
    // scale size equal to a pixel size
    //
    public static int calculateScaledSize(int pixelSize) {
        // Delegates to Scale.calculateSize, the conversion encodeSize applies to pixel values;
        // decodeSize uses Scale.calculateScaledSize instead.
        return Scale.calculateSize(pixelSize);
    }

    //
    // decode a size that is based on a reference (assumed be in scale 100)
    //
    public static float decodeSizeWithReference(String value, int reference) {
        //
        try {
            //
            // in case of hint only remove character
            //
            if (value.endsWith("+"))
                value = value.substring(0, value.length() - 1);
            //
            String spvalue = value.replace("%", "");
            //
            // search for + or - not in first space
            //
            int indexMinusPlus = -1;
            // An operator counts only after the first character, so a leading sign stays part of
            // the number. '-' is looked for before '+', so when both occur the first '-' after
            // position 0 splits the value.
            boolean indexMinusPlusIsComingFromMinus = true;
            //
            indexMinusPlus = spvalue.indexOf('-');
            if (indexMinusPlus > 0) {
                //
                // remember that this index has been a minus+
                //
                indexMinusPlusIsComingFromMinus = true;
            } else {
                indexMinusPlus = spvalue.indexOf('+');
                if (indexMinusPlus > 0) {
                    //
                    // remember that this index has been a plus
                    //
                    indexMinusPlusIsComingFromMinus = false;
                }
            }
            //
            // no minus plus found -> the decodeSize processing processed normal %
            //
            if (indexMinusPlus <= 0) {
                //
                if (!value.endsWith("%")) {
                    // With no operator, a value not ending in '%' goes through decodeSize and is
                    // scaled without regard to reference. A percentage is taken of reference as a
                    // float, so "25%" with reference 400 gives 100.0 and "12.5%" with 80 gives
                    // 10.0.
                    int result = decodeSize(value);
                    return result;
                } else {
                    //
                    value = value.substring(0, value.length() - 1);
                    //
                    float valueFloat = decodeFloat(value, 0);
                    //
                    float result = (valueFloat / 100) * reference;
                    //
                    return result;
                }
            }

            // In the mixed form the '%' signs were already removed in spvalue, so "50%-10" splits
            // into 50 and 10; the percentage may be fractional, but the pixel part is read as an
            // integer and unreadable parts count as 0.
            float leftFloat = decodeFloat(spvalue.substring(0, indexMinusPlus), 0);
            int rightInt = decodeInt(spvalue.substring(indexMinusPlus + 1), 0);
            //
            // integer is always scaled
            //
            rightInt = Scale.calculateScaledSize(rightInt);
            // A '+' flips the sign of the scaled pixel part so that the single subtraction below
            // adds it: with reference 200, "50%-10" gives 100 minus the scaled 10 and "50%+10"
            // gives 100 plus it.
            if (!indexMinusPlusIsComingFromMinus) {
                rightInt *= -1;
            }
            //
            float result = ((reference * leftFloat) / 100 - rightInt);
            // A negative outcome, where the pixel part exceeds the percentage share of reference,
            // is clamped to 0.
            if (result < 0)
                result = 0;
            //
            return result;
            //
        } catch (RuntimeException exc) {
            // Failures, for example a null value, are logged and answered with 100, the same
            // fallback decodeSize uses.
            CLog.L.log(CLog.LL_ERR,
                    new StringBuilder("Error when calcaulting size for value: ").append(value).toString(), exc);
            return 100;
        }

    }

    //
    // decode size into integer value if a size is given back
    //
    public static int decodeSize(String value, int nullValue) {
        //
        if (value == null)
            return nullValue;
        //
        return decodeSize(value);
    }

    //
    // the "size" might be a hint only, e.g. 300+ for a certain max size
    //
    public static boolean checkIfSizeIsHintOnly(String value) {
        //
        if (value == null)
            return false;
        //
        if (value.endsWith("+"))
            return true;
        //
        return false;
    }

    //
    // decode complex value
    //
    public static Map<String, String> decodeComplexValue(String value) {
        //
        Map<String, String> result = new HashMap();
        // A null value gives an empty, modifiable map.
        if (value == null)
            return result;
        //
        String[] nameValues = decodeCSV(value);
        //
        // split nonames and values
        //
        for (int i = 0; i < nameValues.length; i++) {
            // Empty fields, such as the one after a trailing ';', are skipped.
            if (nameValues[i].length() == 0)
                continue;
            try {
                int index = nameValues[i].indexOf(':');
                // Entries are split at the first ':' only, so "a:b:c" maps a to "b:c". Entries
                // without ':' or starting with it are dropped, and a repeated name keeps its last
                // value.
                if (index > 0) {
                    result.put(nameValues[i].substring(0, index), nameValues[i].substring(index + 1));
                }
            } catch (Throwable e) {
            }
        }
        //
        return result;
    }

    //
    // name value pair
    //
    public static class NameValue implements Serializable {
        public String name;
        public String value;

        public NameValue() {
        }

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    //
    // decode complex value into list
    //
    public static List<NameValue> decodeComplexValueIntoList(String value) {
        //
        List<NameValue> result = new ArrayList<NameValue>();
        if (value == null)
            return result;
        //
        String[] nameValues = decodeCSV(value);
        //
        // split nonames and values
        //
        for (int i = 0; i < nameValues.length; i++) {
            if (nameValues[i].length() == 0)
                continue;
            try {
                int index = nameValues[i].indexOf(':');
                // Unlike decodeComplexValue, order and duplicate names are kept, and an entry
                // without a usable ':' is kept as a name with a null value: "x;a:1" gives (x,
                // null) and (a, "1"). A leading ':' also lands in that case, so ":v" becomes the
                // name ":v".
                if (index > 0) {
                    result.add(new NameValue(nameValues[i].substring(0, index), nameValues[i].substring(index + 1)));
                } else {
                    result.add(new NameValue(nameValues[i], null));
                }
            } catch (Throwable e) {
            }
        }
        //
        return result;
    }

    //
    // encode complex value
    //
    public static String encodeComplexValue(Map<String, String> values) {
        //
        List<String> nameValues = new ArrayList();
        // Pairs are written in the map's iteration order with null values as empty text, and
        // encodeCSV escapes any ';' in keys and values. decodeComplexValue splits at the first
        // ':', so a key holding ':' reads back as a shorter key.
        for (Iterator<String> iter = values.keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            String value = values.get(key);
            if (value == null)
                value = "";
            //
            nameValues.add(new StringBuilder(String.valueOf(key)).append(":").append(value).toString());
        }
        //
        return ValueManager.encodeCSV(nameValues);
    }

    static {
        initialize();
    }

    //
    public static void initialize() {
    }

    //
    // decode padding info
    //
    public static Padding decodePadding(String value) {
        //
        Padding result = new Padding();
        //
        if (value.indexOf(':') < 0) {
            // Without ':' the value is one size for all four sides: "4" gives the scaled 4
            // everywhere, and an unreadable value gives 100 from decodeSize. value must not be
            // null.
            int pad = decodeSize(value, 0);
            result.setBottom(pad);
            result.setTop(pad);
            result.setLeft(pad);
            result.setRight(pad);
        } else {
            Map<String, String> map = decodeComplexValue(value);
            // Sides missing from the map read as 0, because decodeSize(null, 0) returns its null
            // value.
            result.setBottom(decodeSize(map.get("bottom"), 0));
            result.setTop(decodeSize(map.get("top"), 0));
            // In right-to-left layouts the "left" and "right" entries are swapped, so "left:8"
            // pads the right edge.
            if (CCStaticContext.getInstance().isLeftToRight()) {
                result.setLeft(decodeSize(map.get("left"), 0));
                result.setRight(decodeSize(map.get("right"), 0));
            } else {
                result.setLeft(decodeSize(map.get("right"), 0));
                result.setRight(decodeSize(map.get("left"), 0));
            }
        }
        //
        return result;
    }

    //
    // decode integer value
    //
    public static int decodeInt(String value, int nullValue) {
        //
        if (value == null)
            return nullValue;
        //
        try {
            // Integer's string constructor accepts only an optional sign and decimal digits, so "
            // 5", "5.0" and "" all fall back to nullValue, as does a number outside the int range.
            int result = new Integer(value);
            return result;
        } catch (Throwable t) {
            return nullValue;
        }
    }

    //
    // decode float value
    //
    public static float decodeFloat(String value, float nullValue) {
        //
        if (value == null)
            return nullValue;
        //
        try {
            // Float parsing accepts forms such as "1.5" and "-2e3" and ignores surrounding blanks;
            // anything unreadable returns nullValue.
            float result = new Float(value);
            return result;
        } catch (Throwable t) {
            return nullValue;
        }
    }

    //
    // decode double value
    //
    public static double decodeDouble(String value, double nullValue) {
        //
        if (value == null)
            return nullValue;
        //
        try {
            // Same rules as decodeFloat, at double precision.
            double result = new Double(value);
            return result;
        } catch (Throwable t) {
            return nullValue;
        }
    }

    //
    // decode long value
    //
    public static long decodeLong(String value, long nullValue) {
        //
        if (value == null)
            return nullValue;
        //
        try {
            // Same rules as decodeInt, over the long range.
            long result = new Long(value);
            return result;
        } catch (Throwable t) {
            return nullValue;
        }
    }

    //
    // decode parameters of method
    //
    public static String[] decodeMethodParams(String value) {
        //
        int index1 = value.indexOf('(');
        int index2 = value.lastIndexOf(')');
        //
        if (index1 >= 0 && index2 >= 0) {
            // The parameters lie between the first '(' and the last ')', so a nested call stays in
            // one parameter: "f(g(x),y)" gives "g(x)" and "y". A missing bracket or a ')' before
            // the '(' gives no parameters, and "m()" gives an empty array.
            if (index1 <= index2) {
                //
                String between = value.substring(index1 + 1, index2);
                //
                if (between.length() == 0)
                    return new String[0];
                //
                String[] result = ValueManager.tokenize(between, ",");
                // Escaped commas are restored after splitting, matching encodeMethod:
                // "m(a,b\x2Cc)" gives "a" and "b,c".
                for (int i = 0; i < result.length; i++)
                    result[i] = result[i].replace(CHARX_COMMA, ",");
                //
                return result;
            }
        }
        return new String[0];
    }

    //
    // encode method with params
    //
    public static String encodeMethod(String methodName, String[] params) {
        //
        StringBuffer result = new StringBuffer();
        //
        result.append(new StringBuilder(String.valueOf(methodName)).append("(").toString());
        // Null parameters become empty text and commas inside a parameter are escaped, so
        // decodeMethodParams can split the list again. A single empty parameter is written as
        // "m()", which decodes to no parameters.
        for (int i = 0; i < params.length; i++) {
            //
            if (i != 0)
                result.append(",");
            //
            String s = params[i];
            if (s == null)
                s = "";
            //
            s = s.replace(",", CHARX_COMMA);
            //
            result.append(s);
        }
        //
        result.append(")");
        //
        return result.toString();
    }

    /**
     * Takes an String input and tokenizes it into separated strings depending on a
     * <code>separator</code>.
     * <p>
     * An empty (<i>""</i>) <code>input</code> will produce a String array with zero
     * elements ( <code>String[0]</code> ).
     * <p>
     * Example:
     * 
     * <pre>
     *  input = 'a;b;c'
     *  separator = ';'
     * 
     *  =&gt; will result in String[3] = { 'a', 'b', 'c' }
     * </pre>
     * 
     * @param inputs
     * @param separator
     * @return tokenized strings depending on the <i>separator</i>
     */
    public static String[] tokenize(String inputs, String separator) {
        //
        if (inputs.length() == 0)
            return new String[0];
        //
        Vector resultVector = new Vector();
        //
        int nextSubStringStartIndex = 0;
        // Every separator closes a token, so "a;" gives "a" and "", and a string without the
        // separator comes back as its only token. inputs must not be null.
        int nextIndex = inputs.indexOf(separator);
        //
        String s = "";
        //
        while (nextIndex >= 0) {
            //
            s = new StringBuilder(String.valueOf(s)).append(inputs.substring(nextSubStringStartIndex, nextIndex))
                    .toString();
            //
            // take over next substring and move forward
            //
            resultVector.addElement(s);
            s = "";
            // The next token starts one character after the separator's start, so only a
            // one-character separator is cut out completely; with a longer one its remaining
            // characters stay at the front of the next token.
            nextSubStringStartIndex = nextIndex + 1;
            //
            // find next separator
            //
            nextIndex = inputs.indexOf(separator, nextIndex + 1);
        }
        //
        resultVector.addElement(new StringBuilder(String.valueOf(s))
                .append(inputs.substring(nextSubStringStartIndex, inputs.length())).toString());
        //
        // fill into result array
        //
        String[] result = new String[resultVector.size()];
        //
        resultVector.copyInto(result);
        //
        return result;
    }

    //
    // decode the name of a method
    //
    public static String decodeMethodName(String value) {
        //
        int index = value.indexOf('(');
        // Everything before the first '(' is the name, e.g. "save(a,b)" gives "save"; text without
        // '(' gives null, not the whole string.
        if (index < 0)
            return null;
        return value.substring(0, index);
    }

    //
    // encode string into XML/HTML valid XML/HTML string
    //
    public static String encodeIntoValidXMLString(String s) {
        //
        if (s == null)
            return null;
        //
        s = s.replace("&", "&amp;");
        // '&' is replaced first so that the '&' of the entities added next is not escaped again.
        // The newline becomes "&#10;" because XML parsers turn a literal newline inside an
        // attribute value into a space.
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        s = s.replace("\"", "&#34;");
        s = s.replace("'", "&#39;");
        s = s.replace("\n", "&#10;");
        // Backslashes are also written as a numeric reference, which decodeFromXML turns back.
        s = s.replace("\\", "&#92;");
        //
        return s;
    }

    //
    // decode
    //
    public static String decodeFromXML(String s) {
        //
        if (s == null)
            return null;
        //
        // perf
        //
        if (s.indexOf('&') < 0)
            return s;
        //
        // trivial approach for simplicity
        //
        s = s.replace("&amp;", "&");
        // Both named and numeric forms of quote and apostrophe are understood, since
        // encodeIntoValidXMLString writes the numeric ones.
        s = s.replace("&lt;", "<");
        s = s.replace("&gt;", ">");
        s = s.replace("&quot;", "\"");
        s = s.replace("&apos;", "'");
        s = s.replace("&#34;", "\"");
        s = s.replace("&#39;", "'");
        s = s.replace("&#92;", "\\");
        //
        return s;
    }

    //
    // create valid filename
    //
    public static String encodeIntoValidFileName(String s, boolean isDirectory) {
        //
        if (s == null)
            return null;
        //
        s = s.replace('\\', '/');
        //
        while (true) {
            // Backslashes become '/' first, then doubled slashes are collapsed, looping because
            // one replace turns "///" into "//": "a//b///c" becomes "a/b//c" and then "a/b/c". The
            // loop runs only while the first "//" lies after position 0, so a name starting with
            // "//" keeps all its double slashes.
            if (s.indexOf("//") > 0)
                s = s.replace("//", "/");
            else
                break;
        }
        //
        if (isDirectory) {
            // A directory name gets a trailing '/' once, and only when it lacks one.
            if (!s.endsWith("/"))
                s = new StringBuilder(String.valueOf(s)).append('/').toString();
        }
        //
        return s;
    }

    //
    // transform throwable stack trace into String
    //
    public static String getStackstraceString(Throwable t) {
        //
        StringWriter swriter = new StringWriter();
        PrintWriter pw = new PrintWriter(swriter);
        // The trace, including any causes, is printed into an in-memory writer, so the result
        // holds the same text printStackTrace writes to a stream.
        t.printStackTrace(pw);
        //
        String result = swriter.toString();
        return result;
    }

    //
    // transform HEX string into bytes
    //
    public static byte[] decodeHexString(String s) {
        //
        try {
            if (s == null)
                return null;
            int length = s.length();
            // Each pair of hex digits, in either case, becomes one byte: "0aFF" gives {10, -1}. An
            // odd length or a non-hex digit throws inside the loop, which is logged and answered
            // with null.
            byte[] result = new byte[length / 2];
            int counter = 0;
            //
            for (int i = 0; i < length; i += 2) {
                char ci = s.charAt(i);
                char ci1 = s.charAt(i + 1);
                int he = Integer.parseInt(new StringBuilder().append(ci).append(ci1).toString(), 16);
                result[counter] = (byte) he;
                counter++;
            }
            //
            return result;
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "", t);
            return null;
        }
    }

    //
    // transform bytes in hex string
    //
    static char[] HEXIS = {
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F' };

    public static String encodeHexString(byte[] bytes) {
        //
        if (bytes == null)
            return null;
        //
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            //
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255 so both shifts index the
                // table correctly: byte -1 becomes 255 and is written "FF". The output has two
                // upper-case digits per byte, which decodeHexString reads back.
                int v = bytes[i] & 0xff;
                bos.write(HEXIS[v >> 4]);
                bos.write(HEXIS[v & 0xf]);
            }
            //
            bos.close();
            //
            return bos.toString();
        } catch (IOException e) {
            return null;
        }

    }

    //
    // byte to 2 chars
    //
    public static char[] encodeHexChar(byte b) {
        char[] result = new char[2];
        // Same two-digit form as encodeHexString for a single byte, e.g. 10 gives '0' and 'A'.
        int v = b & 0xff;
        result[0] = HEXIS[v >> 4];
        result[1] = HEXIS[v & 0xf];
        return result;
    }

    //
    // get calendar consider the given timezone
    //
    public static Calendar getCalendar(String timezone) {
        //
        if (timezone == null)
            return Calendar.getInstance();
        //
        TimeZone tz = TimeZone.getTimeZone(timezone);
        // A null zone uses the default time zone; TimeZone.getTimeZone falls back to GMT for an ID
        // it does not know, so a misspelt zone gives a GMT calendar rather than an error.
        return Calendar.getInstance(tz);
    }

    //
    // decode the property name for a given getter method name
    //
    public static String decodePropertyName(String methodName) {
        //
        if (methodName == null)
            return null;
        //
        String result = null;
        // Only the "is" and "get" prefixes count; anything else, or a bare prefix, gives null. The
        // first letter is lowered unless the second one is upper case, so "getName" gives "name",
        // "getURL" stays "URL" and "getX" gives "x".
        if (methodName.startsWith("is")) {
            result = methodName.substring(2);
        } else if (methodName.startsWith("get")) {
            result = methodName.substring(3);
        } else {
            return null;
        }
        //
        if (result.length() == 0)
            return null;
        //
        if (result.length() == 1) {
            return result.toLowerCase();
        }
        //
        // if second char is uppercase, then we do not convert automtically
        //
        char second = result.charAt(1);
        if (Character.isUpperCase(second))
            return result;
        //
        return new StringBuilder(String.valueOf(result.substring(0, 1).toLowerCase())).append(result.substring(1))
                .toString();
    }

    //
    // check if string is according to given regular expression
    //
    public static boolean checkIfStringMatchesRegularExpression(String value, String regularExpression, String language,
            String country) {
        //
        Locale l = findLocale(language, country);
        return checkIfStringMatchesRegularExpression(value, regularExpression, l);
    }

    //
    // find locale
    //
    public static Locale findLocale(String language, String country) {
        //
        Locale l = Locale.getDefault();
        // A country is used only together with a language; with no language the default locale is
        // returned whatever the country, and a constructor failure also keeps the default.
        try {
            if (language != null) {
                l = new Locale(language);
                if (country != null) {
                    l = new Locale(language, country);
                }
            }
        } catch (Throwable e) {
        }
        return l;
    }

    //
    // check if string is according to given regular expression
    //
    public static boolean checkIfStringMatchesRegularExpression(String value, String regularExpression, Locale l) {
        //
        //
        if (value == null)
            return true;
        // Null or empty values and a missing expression count as matching, so an empty field
        // passes any pattern.
        if (value.equals(""))
            return true;
        if (regularExpression == null)
            return true;
        if (l == null)
            l = Locale.getDefault();
        //
        try {
            // Locale-dependent separator placeholders are filled in before the expression is
            // compiled.
            regularExpression = updateRegex(regularExpression, l);
            //
            Pattern pattern = Pattern.compile(regularExpression);
            Matcher matcher = pattern.matcher(value);
            //
            // The whole value must match the expression, so with alternations the order does not
            // matter: "a|ab" against "ab" gives true.
            return matcher.matches();
        } catch (PatternSyntaxException pse) {
            // An expression that fails to compile is logged as a warning and treated as matching,
            // so no input is rejected because of it.
            CLog.L.log(CLog.LL_WAR,
                    new StringBuilder("Regular expression syntax is wrong: ").append(regularExpression).toString());
            return true;
        }
    }

    //
    // update special regex marker into regex string
    //
    public static String updateRegex(String regex, Locale l) {
        //
        try {
            // Placeholders are replaced by the locale's separators: with a German locale
            // "[0-9]+@@decimalSeparator@@[0-9]{2}" becomes "[0-9]+,[0-9]{2}". On any failure the
            // expression is returned with the replacements made so far.
            if (regex.contains("@@decimalSeparator@@")) {
                String decimalSeparator = findDecimalSeparator(l);
                regex = regex.replace("@@decimalSeparator@@", decimalSeparator);
            }
            if (regex.contains("@@groupingSeparator@@")) {
                String groupingSeparator = findGroupingSeparator(l);
                regex = regex.replace("@@groupingSeparator@@", groupingSeparator);
            }
            return regex;
        } catch (Throwable t) {
            return regex;
        }
    }

    //
    // find decimal separator for the given locale
    //
    public static char findDecimalSeparatorAsChar(Locale l) {
        return findDecimalSeparator(l).charAt(0);
    }

    //
    // find grouping separator for the given locale
    //
    public static char findGroupingSeparatorAsChar(Locale l) {
        // Takes the first character of findGroupingSeparator, which can be "" for a locale without
        // grouping, in which case charAt(0) throws.
        return findGroupingSeparator(l).charAt(0);
    }

    //
    // find decimal separator for the given locale
    //
    public static String findDecimalSeparator(Locale l) {
        //
        NumberFormat d;
        // The separator is read off a formatted sample: 1.2 is written "1.2" in English and "1,2"
        // in German, and the character at index 1 is taken. A null locale uses a DecimalFormat for
        // the default locale.
        if (l == null) {
            d = new DecimalFormat();
        } else {
            d = DecimalFormat.getInstance(l);
        }
        //
        String s = d.format(1.2);
        //
        return s.substring(1, 2);
    }

    //
    // find grouping separator for the given locale
    //
    public static String findGroupingSeparator(Locale l) {
        //
        NumberFormat d;
        // 1000 is formatted and, when the result has five characters such as "1,000" or "1.000",
        // the second one is the grouping separator; a locale that writes "1000" gives an empty
        // string.
        if (l == null) {
            d = new DecimalFormat();
        } else {
            d = DecimalFormat.getInstance(l);
        }
        //
        String s = d.format(1000L);
        //
        if (s.length() == 5)
            return s.substring(1, 2);
        //
        return "";
    }

    //
    // convert string into object
    //
    public static Object convertStringIntoObject(String attrValue, Class attrClass) {
        //
        if (attrClass == String.class)
            return attrValue;
        //
        if (attrValue == null || attrValue.equals("")) {
            // String targets get the text back as it is, even null or empty. Otherwise null or
            // empty text gives 0 or false for primitive targets but null for wrapper and every
            // other class.
            if (attrClass == boolean.class)
                return new Boolean(false);
            if (attrClass == int.class)
                return new Integer(0);
            if (attrClass == long.class)
                return new Long(0);
            if (attrClass == short.class)
                return new Short((short) 0);
            if (attrClass == float.class)
                return new Float(0);
            if (attrClass == double.class)
                return new Double(0);
            return null;
        }
        //
        try {
            //
            if (attrClass == Boolean.class || attrClass == boolean.class)
                return new Boolean(attrValue);
            // A Date is read from its millisecond count since the epoch, so "0" gives the epoch
            // instant and formatted date text fails.
            if (attrClass == Date.class)
                return new Date(new Long(attrValue));
            if (attrClass == Integer.class || attrClass == int.class)
                return new Integer(attrValue);
            if (attrClass == Long.class || attrClass == long.class)
                return new Long(attrValue);
            if (attrClass == Short.class || attrClass == short.class)
                return new Short(attrValue);
            if (attrClass == Float.class || attrClass == float.class)
                return new Float(attrValue);
            if (attrClass == Double.class || attrClass == double.class)
                return new Double(attrValue);
            if (attrClass == BigDecimal.class)
                return new BigDecimal(attrValue);
            if (attrClass == BigInteger.class)
                return new BigInteger(attrValue);
            //
            return attrValue;
            //
        } catch (Throwable t) {
            // Classes not listed get the raw string back, and a parse failure is logged and gives
            // null. Boolean never fails here: anything but "true" in any case becomes false.
            CLog.L.log(CLog.LL_ERR,
                    new StringBuilder("Error when converting value string to object ").append(attrValue).append("/")
                            .append(attrClass.getName()).toString());
            return null;
        }
    }

    //
    // check if two strings are equal
    //
    public static boolean checkIfStringsAreEqual(String s1, String s2) {
        return checkIfStringsAreEqual(s1, s2, false);
    }

    //
    // check if two strings are equal
    //
    public static boolean checkIfStringsAreEqual(String s1, String s2, boolean ignoreSlashR) {
        //
        if (s1 == null && s2 == null)
            return true;
        // Two nulls are equal, one null is not. With ignoreSlashR every carriage return is removed
        // first, so "a\r\nb" equals "a\nb".
        if (s1 == null)
            return false;
        if (s2 == null)
            return false;
        if (ignoreSlashR) {
            s1 = s1.replace("\r", "");
            s2 = s2.replace("\r", "");
        }
        return s1.equals(s2);
    }

    //
    // get hour from hhmmssmmm string
    //
    public static int getExactHourFromHHMMSSMMM(String hhmmssmmm) {
        if (hhmmssmmm == null)
            return 0;
        // Fixed positions in a hhmmssmmm string: "134502250" gives hour 13, minute 45, second 2
        // and millisecond 250. A non-numeric pair gives 0, but a string shorter than the position
        // read throws.
        return decodeInt(hhmmssmmm.substring(0, 2), 0);
    }

    //
    // get minute from hhmmssmmm string
    //
    public static int getExactMinuteFromHHMMSSMMM(String hhmmssmmm) {
        if (hhmmssmmm == null)
            return 0;
        return decodeInt(hhmmssmmm.substring(2, 4), 0);
    }

    //
    // get second from hhmmssmmm string
    //
    public static int getExactSecondFromHHMMSSMMM(String hhmmssmmm) {
        if (hhmmssmmm == null)
            return 0;
        return decodeInt(hhmmssmmm.substring(4, 6), 0);
    }

    //
    // get millisecond from hhmmssmmm string
    //
    public static int getExactMilliSecondFromHHMMSSMMM(String hhmmssmmm) {
        if (hhmmssmmm == null)
            return 0;
        // The millisecond part needs all nine characters.
        return decodeInt(hhmmssmmm.substring(6, 9), 0);
    }

    //
    // get file extension from full file name
    //
    public static String getFileExtension(String fileName) {
        //
        int lastDot = fileName.lastIndexOf('.');
        //
        if (lastDot > 0 && lastDot < fileName.length() - 1)
            return fileName.substring(lastDot + 1);
        //
        return "";
    }

    //
    // concatenate Strings
    //
    public static String concatenateStrings(List<String> items, boolean clearItems) {
        //
        if (items == null)
            return null;
        if (items.size() == 0)
            return "";
        //
        int expectedSize = 0;
        // The exact total length is summed first so the buffer never has to grow, which needs
        // every element to be non-null. With clearItems the caller's list is emptied after
        // joining, e.g. ["ab", "c"] gives "abc" and leaves the list empty.
        for (String item : items)
            expectedSize += item.length();
        //
        StringBuffer result = new StringBuffer(expectedSize);
        for (String item : items) {
            result.append(item);
        }
        //
        if (clearItems)
            items.clear();
        //
        return result.toString();
    }

    //
    // convert smart text typical XML tags into HTML
    //
    public static String convertSmartTextXMLToLabelHTML(String smartText) {
        //
        if (smartText == null)
            return null;
        // Only text containing a closing tag is converted; plain text is returned unchanged,
        // without the html wrapper.
        if (smartText.indexOf("</") < 0)
            return smartText;
        //
        String result = smartText;
        //
        result = result.replace(' ', '\u00A0');
        // Spaces were made non-breaking before this step, so the space inside the inserted span
        // tag stays an ordinary space and the tag stays valid HTML.
        result = result.replace("<highlighted>", "<span style=\"background-color:#FFFFC0\">");
        result = result.replace("</highlighted>", "</span>");
        //
        result = new StringBuilder("<html>").append(result).append("</html>").toString();
        //
        return result;
    }

    //
    // check if one of the strings
    //
    public static boolean checkIfTextContainsOneOfTheStrings(String s, String[] strings) {
        //
        if (strings == null)
            return false;
        if (s == null)
            return false;
        //
        for (String part : strings) {
            // Plain substring test, so an empty entry in strings matches any text; strings must
            // hold no null entries.
            if (s.contains(part))
                return true;
        }
        //
        return false;
    }

    //
    // save for max length restriction field values - so that no exception will appear when
    // setting values into models
    //
    public static String reduceStringToMaxLength(String text, String format, int maxlength) {
        //
        int diff = calculateIfStringExceedsMaxLength(text, format, maxlength);
        //
        if (diff <= 0)
            return text;
        //
        if ("int".equals(format) || "long".equals(format) || "short".equals(format) || "biginteger".equals(format)
                || "float".equals(format) || "double".equals(format) || "bigdecimal".equals(format)) {
            //
            try {
                // Characters are removed from the end, skipping '.', ',' and the apostrophe, until
                // diff of them are gone. For int, "1,234,567" with maxlength 5 has 7 digits and
                // diff 2, so it becomes "1,234,5". If the text runs out first, what is left is
                // returned.
                int foundCounter = 0;
                for (int i = text.length() - 1; i >= 0; i--) {
                    char c = text.charAt(i);
                    if (".,'".contains(new StringBuilder().append(c).toString()))
                        continue;
                    text = new StringBuilder(String.valueOf(text.substring(0, i))).append(
                            text.substring(i + 1, text.length())).toString();
                    foundCounter++;
                    if (foundCounter >= diff)
                        return text;
                }
                //
                // not enough characters removed - we give back what is left
                //
                return text;
            } catch (Throwable t) {
                // An exception is logged, and the text is returned as far as it had been
                // shortened.
                CLog.L.log(CLog.LL_INF, "", t);
            }
        } else {
            //
            text = text.substring(0, maxlength);
        }
        // For non-number formats the text was cut to its first maxlength characters, e.g. "abcdef"
        // with 3 gives "abc". Null text and text within the limit were returned unchanged at the
        // start.
        return text;
    }

    //
    // check if string exceedes the max length (relevant for number formats where formatting characters are not relevant)
    //
    public static boolean checkIfStringExceedsMaxLength(String text, String format, int maxlength) {
        //
        int result = calculateIfStringExceedsMaxLength(text, format, maxlength);
        // True exactly when calculateIfStringExceedsMaxLength reports a positive excess.
        if (result > 0)
            return true;
        //
        return false;
    }

    //
    // calculate if string exceedes the max length (relevant for number formats where formatting characters are not relevant)
    //
    public static int calculateIfStringExceedsMaxLength(String text, String format, int maxlength) {
        //
        if (text == null)
            return 0;
        //
        if ("int".equals(format) || "long".equals(format) || "short".equals(format) || "biginteger".equals(format)) {
            // For integer formats the grouping characters '.', ',' and the apostrophe are not
            // counted, so "1,234" counts as 4 characters and exceeds maxlength 3 by 1.
            text = text.replace(".", "");
            text = text.replace(",", "");
            text = text.replace("'", "");
            if (text.length() > maxlength)
                return text.length() - maxlength;
        } else if ("float".equals(format) || "double".equals(format) || "bigdecimal".equals(format)) {
            //
            char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            if (text.contains(new StringBuilder().append(separator).toString())) {
                // The default locale's decimal separator still uses up one place: maxlength drops
                // by one when it appears, and then all '.', ',' and apostrophes are stripped. With
                // '.' as separator, "12.345" and maxlength 5 allows 4 digits against 5, an excess
                // of 1.
                maxlength--;
            }
            //
            text = text.replace(".", "");
            text = text.replace(",", "");
            text = text.replace("'", "");
            //
            if (text.length() > maxlength)
                return text.length() - maxlength;
        } else {
            //
            // all other fields ...
            //
            if (text.length() > maxlength)
                return text.length() - maxlength;
        }
        // 0 means the text fits; a positive result is the number of characters too many.
        return 0;
    }

    //
    // number of irrelevant max lenght characters in numbers (dot, comma, '
    //
    public static int calculateNumberOfIrrelevantMaxLengthCharacters(String text, String format) {
        //
        if (text == null)
            return 0;
        if (format == null)
            return 0;
        //
        String originalText = text;
        //
        if ("int".equals(format) || "long".equals(format) || "short".equals(format) || "biginteger".equals(format)) {
            // Counts the characters that calculateIfStringExceedsMaxLength strips for number
            // formats, e.g. "1,234.5" as double gives 2; other formats, and null text or format,
            // give 0.
            text = text.replace(".", "");
            text = text.replace(",", "");
            text = text.replace("'", "");
        } else if ("float".equals(format) || "double".equals(format) || "bigdecimal".equals(format)) {
            //
            DecimalFormatSymbols.getInstance().getDecimalSeparator();
            //
            text = text.replace(".", "");
            text = text.replace(",", "");
            text = text.replace("'", "");
            //
        }
        return originalText.length() - text.length();
    }

    //
    public static class PrePostfix {
        /**
         * Both stay null when findPrePostfixInDecimalFormat finds no prefix or postfix.
         */
        String i_prefix;
        String i_postfix;

        public PrePostfix() {
        }

        public PrePostfix(String prefix, String postfix) {
            i_prefix = prefix;
            i_postfix = postfix;
        }

        public String getPrefix() {
            return i_prefix;
        }

        public String getPostfix() {
            return i_postfix;
        }
    }

    //
    // find prefix and postfix in decimal formatmask - prefix/postfix stay null if not found
    //
    public static PrePostfix findPrePostfixInDecimalFormat(String formatmask) {
        //
        PrePostfix result = new PrePostfix();
        if (formatmask == null)
            return result;
        //
        int indexNumber = formatmask.indexOf('0');
        // The number part is located at the first '0', or at the first '#' only when the mask has
        // no '0'; without either both parts stay null.
        if (indexNumber < 0)
            indexNumber = formatmask.indexOf('#');
        if (indexNumber < 0)
            return result;
        //
        // search for prefix
        //
        for (int i = indexNumber - 1; i >= 0; i--) {
            char c = formatmask.charAt(i);
            // The prefix runs from the start up to and including the nearest space, '$', '%' or
            // the one further listed character before the number. In "$ #,##0.00 %" the first '0'
            // is at index 6, and the space at index 1 gives the prefix "$ ".
            if (c == ' ' || c == '$' || c == (char) 0x20ac || c == '%') {
                result.i_prefix = formatmask.substring(0, i + 1);
                break;
            }
        }
        //
        // search for pre suffix
        //
        for (int i = indexNumber + 1; i < formatmask.length(); i++) {
            char c = formatmask.charAt(i);
            // The postfix starts at the first such character after the number, giving " %" for the
            // same mask, and the digits, '#', ',' and '.' before it are passed over.
            if (c == ' ' || c == '$' || c == (char) 0x20ac || c == '%') {
                result.i_postfix = formatmask.substring(i);
                break;
            }
        }
        //
        //
        return result;
    }

    //
    // remove all html tags if html string
    //
    public static String removeAllHtmlTagsIfHtmlString(String html) {
        //
        if (html == null)
            return null;
        //
        // only if tooltip type html is given
        //
        if (html.startsWith("<html>")) {
            // Only text starting with "<html>" is changed. Source line breaks become spaces before
            // "<br>" becomes a newline, so only explicit breaks survive, and all remaining tags
            // are removed with a non-greedy match: "<html>a<br>b</html>" gives "a" and "b" on two
            // lines.
            html = html.replaceAll("\r", "");
            html = html.replaceAll("\n", " ");
            html = html.replaceAll("<br>", "\n");
            html = html.replaceAll("\\<.*?\\>", "");
            html = html.trim();
        }
        //
        return html;
    }

    //
    public static String enhanceTooltipTextByHTML(String text) {
        //
        if (text == null)
            return null;
        //
        if (text.trim().length() == 0)
            return "";
        //
        if (!text.contains("<html>")) {
            // Text not already containing "<html>" is wrapped in a div 300 wide and its newlines
            // become "<br>", so "a\nb" shows on two lines. Blank text gives "" and null stays
            // null.
            text = new StringBuilder("<html><div width='300'> ").append(text).append("</div></html>").toString();
            text = text.replace("\n", "<br>");
        }
        //
        return text;
    }

    //
    // replace all spaces in text with non breakable spaces
    //
    public static String replaceNonBreakables(String text) {
        //
        if (text == null)
            return null;
        //
        text = text.replace(" ", "\u00A0");
        //
        return text;
    }

    //
    // for lowercasing used for ID handling we use always "en" and "US"
    //
    static Locale s_localeLowerUppercase = new Locale("en", "US");

    //
    public static String toLowerCaseId(String s) {
        if (s == null)
            return s;
        return s.toLowerCase(s_localeLowerUppercase);
    }

    //
    public static String toUpperCaseId(String s) {
        if (s == null)
            return s;
        return s.toUpperCase(s_localeLowerUppercase);
    }

    //
    // for lowercasing used for text handling we use the default locale
    //
    public static String toLowerCaseText(String s) {
        if (s == null)
            return s;
        // Text uses the default locale, so results can differ between machines, unlike the ID
        // variants.
        return s.toLowerCase();
    }

    //
    public static String toUpperCaseText(String s) {
        if (s == null)
            return s;
        return s.toUpperCase();
    }

    //
    // update the port in the url 
    //
    public static String updatePortInUrl(String url, String port) {
        //
        if (url == null)
            return null;
        if (port == null)
            return url;
        //
        // find the first / after ://
        //
        int index1 = url.indexOf("://");
        if (index1 < 0)
            return url;
        //
        int index2 = url.indexOf("/", index1 + 3);
        if (index2 < 0)
            return url;
        //
        String address = url.substring(index1 + 3, index2);
        //
        int indexC = address.indexOf(':');
        //
        if (indexC < 0) {
            address = new StringBuilder(String.valueOf(address)).append(":").append(port).toString();
        } else {
            address = new StringBuilder(String.valueOf(address.substring(0, indexC))).append(":").append(port)
                    .toString();
        }
        //
        String result = new StringBuilder(String.valueOf(url.substring(0, index1 + 3))).append(address)
                .append(url.substring(index2)).toString();
        //
        //
        return result;
    }

    //
    // find default font family if available
    //
    public static String getDefaultFontFamily() {
        return null;
    }

    //
    // update all values of the parameter map (character codes written as @@code@@)
    //
    public static void updateParameterMap(Map<String, String> paramMap) {
        String value;
        // Only values of existing keys are replaced, so the key set does not change while it is
        // iterated.
        for (String key : paramMap.keySet()) {
            value = paramMap.get(key);
            value = updateParameterOfParameterMap(value);
            paramMap.put(key, value);
        }
    }

    //
    // replace @@code@@ in parameter value with the character of that code
    //
    private static String updateParameterOfParameterMap(String value) {
        //
        if (value == null)
            return value;
        //
        int currentIndex = 0;
        while (true) {
            int index1 = value.indexOf("@@", currentIndex);
            if (index1 < 0)
                return value;
            int index2 = value.indexOf("@@", index1 + 1);
            if (index2 < 0)
                return value;
            String between = value.substring(index1 + 2, index2);
            // Each @@number@@ is replaced by the character with that code, e.g. "a@@65@@b" gives
            // "aAb". Text between markers that is not a non-negative integer is left as it is.
            int cCode = decodeInt(between, -1);
            if (cCode >= 0) {
                //
                // update value
                //
                char c = (char) cCode;
                value = new StringBuilder(String.valueOf(value.substring(0, index1))).append(c)
                        .append(value.substring(index2 + 2)).toString();
            }
            // Scanning resumes one character after the last marker start, so a replaced character
            // is not read again. After an unconverted pair, its closing @@ is tried as the next
            // opening one: "@@x@@66@@" gives "@@xB".
            currentIndex = index1 + 1;
        }
        //
    }

    //
    // analyze url and add client parameters to parameter map
    //
    public static void addURLClientParametersToParameterMap(String page, Map<String, String> paramMap) {
        //
        try {
            if (page == null)
                return;
            //
            int index = page.indexOf('?');
            if (index < 0)
                return;
            //
            String params = page.substring(index + 1);
            //
            StringTokenizer st = new StringTokenizer(params, "&");
            while (st.hasMoreElements()) {
                //
                String token = st.nextToken();
                //
                int eqIndex = token.indexOf('=');
                // Tokens without '=' or with an empty name are skipped.
                if (eqIndex <= 0)
                    continue;
                //
                String name = token.substring(0, eqIndex);
                String value = token.substring(eqIndex + 1);
                value = URLDecoder.decode(value, "UTF-8");
                //
                if (name.startsWith("cc_clientparam_")) {
                    // Only names starting with "cc_clientparam_" are taken, with that prefix cut
                    // off: "page?cc_clientparam_theme=dark&x=1" adds theme=dark and ignores x.
                    // Values are URL-decoded as UTF-8, but names are not.
                    name = name.substring("cc_clientparam_".length());
                    CLog.L.log(CLog.LL_INF, new StringBuilder("Adding client parameter from URL: ").append(name)
                            .append(": ").append(value).toString());
                    paramMap.put(name, value);
                }
            }
        } catch (Throwable t) {
            // A failure, such as a malformed percent escape, is logged and ends the loop, so later
            // parameters are not added.
            CLog.L.log(CLog.LL_INF, "", t);
        }
    }

    //
    // convert hex-code as string into corresponding character
    //
    public static char convertHexCodeToChar(String hexcode) {
        //
        String hex = new StringBuilder("0000").append(hexcode).toString();
        // The code is padded to four hex digits and only the last four are kept, so "41" becomes
        // "0041" and gives 'A', while a five-digit code loses its leading digit.
        hex = hex.substring(hex.length() - 4);
        byte[] bs = decodeHexString(hex);
        // A code with a non-hex digit makes decodeHexString return null, and reading bs.length
        // then throws.
        int[] is = new int[bs.length];
        for (int i = 0; i < is.length; i++) {
            // Java bytes are signed, so 256 is added to negative ones to restore 0..255 before
            // combining: "FFFE" gives 255 * 256 + 254.
            if (bs[i] >= 0)
                is[i] = bs[i];
            else
                is[i] = 256 + bs[i];
        }
        //
        int isi = is[0] * 256 + is[1];
        //
        char c = (char) isi;
        //
        //
        return c;
    }

    //
    // find formatter
    //
    public static Format findFormatter(String format, String formatmask, String timezone, String language, String country) {
        //
        Locale l = Locale.getDefault();
        // The locale is chosen as in findLocale: a country only counts together with a language.
        try {
            if (language != null) {
                l = new Locale(language);
                if (country != null) {
                    l = new Locale(language, country);
                }
            }
        } catch (Throwable e) {
        }
        //
        Format result = null;
        //
        if ("float".equals(format) || ("double".equals(format)) || "bigdecimal".equals(format)) {
            // Decimal formats start from the locale's number format, set so that parsing returns
            // BigDecimal values.
            result = DecimalFormat.getNumberInstance(l);
            if (result instanceof DecimalFormat) {
                ((DecimalFormat) result).setParseBigDecimal(true);
            }
            //
            int numberOfDecimals = getNumberOfDecimals(formatmask);
            // A "dec" mask fixes the fraction digits: "dec2" gives exactly two, while "decmax3"
            // allows 0 to 3. Any other non-empty mask is used as a DecimalFormat pattern, and a
            // pattern it rejects leaves the locale's number format in place.
            if (numberOfDecimals >= 0) {
                if (formatmask != null && formatmask.startsWith("decmax")) {
                    ((NumberFormat) result).setMinimumFractionDigits(0);
                    ((NumberFormat) result).setMaximumFractionDigits(numberOfDecimals);
                } else {
                    ((NumberFormat) result).setMinimumFractionDigits(numberOfDecimals);
                    ((NumberFormat) result).setMaximumFractionDigits(numberOfDecimals);
                }
            } else if (formatmask != null && formatmask.length() > 0) {
                try {
                    result = new DecimalFormat(formatmask);
                } catch (Throwable e) {
                }
            }
        }
        // Integer formats start from the locale's integer format, but any non-null mask replaces
        // it with a DecimalFormat built from that pattern; an invalid pattern keeps the locale
        // format.
        if ("int".equals(format) || "long".equals(format) || "short".equals(format) || "biginteger".equals(format)) {
            result = NumberFormat.getIntegerInstance(l);
            //
            if (formatmask != null) {
                try {
                    result = new DecimalFormat(formatmask);
                } catch (Throwable e) {
                }
            }
        }
        if ("date".equals(format) || ("datetime".equals(format)) || "time".equals(format)) {
            // A null mask and the keywords "medium", "short", "long" and "all" select a locale
            // style, while any other mask is a SimpleDateFormat pattern such as "dd.MM.yyyy".
            // Format names outside the three groups leave result null.
            int style = convertDateFormatMaskIntoStyle(formatmask);
            if (style != -1) {
                result = DateFormat.getDateInstance(style, l);
                if ("datetime".equals(format)) {
                    result = DateFormat.getDateTimeInstance(style, style, l);
                } else if ("time".equals(format)) {
                    result = DateFormat.getTimeInstance(style, l);
                }
            } else {
                try {
                    result = new SimpleDateFormat(formatmask);
                } catch (Throwable t) {
                    // An invalid pattern is logged and replaced by the medium style of the default
                    // locale, not the requested one.
                    CLog.L.log(CLog.LL_INF, "", t);
                    result = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    if ("datetime".equals(format)) {
                        result = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
                    } else if ("time".equals(format)) {
                        result = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                    }
                }
            }
            ((DateFormat) result).setLenient(false);
            // Date formats are set non-lenient, so an input such as the 32nd day of a month is
            // rejected instead of rolling over. A null zone uses the default, and an unknown ID
            // gives GMT.
            TimeZone tz = TimeZone.getDefault();
            if (timezone != null) {
                try {
                    tz = TimeZone.getTimeZone(timezone);
                } catch (Throwable e) {
                }
            }
            ((DateFormat) result).setTimeZone(tz);
        }
        //
        return result;
    }

    //
    // convert date format mask into style
    //
    private static int convertDateFormatMaskIntoStyle(String formatmask) {
        //
        int style = -1;
        // Null and the listed keywords give a DateFormat style and anything else gives -1, which
        // findFormatter takes as a pattern.
        if (formatmask == null) {
            style = DateFormat.MEDIUM;
        } else if (formatmask.equals("medium")) {
            style = DateFormat.MEDIUM;
        } else if (formatmask.equals("short")) {
            style = DateFormat.MEDIUM;
        } else if (formatmask.equals("long")) {
            style = DateFormat.LONG;
        } else if (formatmask.equals("all")) {
            style = DateFormat.MEDIUM;
        }
        //
        return style;
    }

    //
    // eventually find number of decimals
    //
    public static int getNumberOfDecimals(String formatmask) {
        //
        int fromIndex = -1;
        if (formatmask != null && formatmask.startsWith("dec")) {
            fromIndex = 3;
        }
        // This check comes second so that it overrides the plain "dec" start every "decmax" mask
        // also has: "dec2" gives 2 and "decmax3" gives 3.
        if (formatmask != null && formatmask.startsWith("decmax")) {
            fromIndex = 6;
        }
        if (fromIndex > 0) {
            try {
                String is = formatmask.substring(fromIndex);
                int result = new Integer(is);
                return result;
            } catch (Throwable t) {
                // A mask such as "decx" is logged as a warning and gives -1, the same as having no
                // dec mask.
                CLog.L.log(CLog.LL_WAR,
                        new StringBuilder("Error when processing format mask ").append(formatmask).toString());
                return -1;
            }
        } else {
            return -1;
        }
    }

    // 
    // updateCommandLineString
    //
    public static String updateCommandLineString(String s) {
        //
        if (s == null)
            return null;
        //
        int startndex;
        //
        while (true) {
            //
            startndex = s.indexOf("${");
            if (startndex < 0)
                return s;
            //
            int closeIndex = s.indexOf("}", startndex + 2);
            // Each pass handles the first "${" still in the string, so text inserted by a
            // replacement is itself scanned again. An unclosed "${" ends processing and the string
            // is returned as it stands.
            if (closeIndex < 0)
                break;
            //
            // check if there is a comma as delimiter - if yes -> replacer process!
            //
            int commaIndex = s.indexOf(",", startndex + 2);
            // A ',' counts only inside the braces, and what follows it is the fallback text: "run
            // ${env:X,/tmp} now" gives "run /tmp now" when X is unset.
            if (commaIndex > closeIndex)
                commaIndex = -1;
            //
            String key = s.substring(startndex + 2, closeIndex);
            //
            if (commaIndex >= 0)
                key = s.substring(startndex + 2, commaIndex);
            //
            // env -> replace with env variable value
            //
            if (key.startsWith("env:")) {
                String envKey = key.substring(4);
                // An unset variable without a fallback is replaced by empty text; properties below
                // follow the same rule.
                String envValue = System.getenv().get(envKey);
                if (envValue == null) {
                    envValue = "";
                    if (commaIndex >= 0)
                        envValue = s.substring(commaIndex + 1, closeIndex);
                }
                //
                s = new StringBuilder(String.valueOf(s.substring(0, startndex))).append(envValue).append(
                        s.substring(closeIndex + 1)).toString();
                continue;
            }
            //
            // prop -> replace with property value
            //
            if (key.startsWith("prop:")) {
                String propKey = key.substring(5);
                String propValue = System.getProperty(propKey);
                if (propValue == null) {
                    propValue = "";
                    if (commaIndex >= 0)
                        propValue = s.substring(commaIndex + 1, closeIndex);
                }
                s = new StringBuilder(String.valueOf(s.substring(0, startndex))).append(propValue).append(
                        s.substring(closeIndex + 1)).toString();
                continue;
            } else {
                // Placeholders with neither "env:" nor "prop:" are removed entirely, e.g. "a${x}b"
                // gives "ab".
                s = new StringBuilder(String.valueOf(s.substring(0, startndex))).append(s.substring(closeIndex + 1))
                        .toString();
            }
            //
        }
        //
        //
        return s;
    }

    //
    // set extension correctly if not yet set
    //
    public static String enforceFileNameExtension(String fileName, String extension) {
        //
        //
        if (extension != null && extension.length() > 0) {
            String ext = ".";
            // A leading '.' on the extension is dropped, and the extension is appended only when
            // the name does not already end with it: "report" with "pdf" or ".pdf" gives
            // "report.pdf", and "report." gives "report.pdf". A null or empty extension leaves the
            // name unchanged.
            if (extension.startsWith("."))
                extension = extension.substring(1);
            //
            ext = new StringBuilder(String.valueOf(ext)).append(extension).toString();
            //
            if (!fileName.endsWith(extension)) {
                if (fileName.endsWith(".")) {
                    fileName = new StringBuilder(String.valueOf(fileName)).append(extension).toString();
                } else {
                    fileName = new StringBuilder(String.valueOf(fileName)).append(".").append(extension).toString();
                }
            }
        }
        return fileName;
    }
}
