/*
 * Checks the static encode and decode rules of ValueManager on literal values, then
 * FieldValueManager on a formatted field built on the FX thread, then the date order that
 * DateFormatAnalyzer and FormatRules find. Each assertion pairs an input with the exact text,
 * number or exception expected. Several run a value through an encoder and back to show that the
 * round trip keeps it.
 */
package org.daltenia.client.util.valuemgmt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.resources.FormatRules;
import org.daltenia.fxclient.cccontrols.impl.CC_FormattedField;
import org.daltenia.fxclient.elements.PageTestSupport;
import org.junit.jupiter.api.Test;

import javafx.scene.control.TextInputControl;

/**
 * Value rules of ValueManager, FieldValueManager and DateFormatAnalyzer.
 */
public class ValueManagerTest
{
    @Test
    void attributeValuesAreDecodedAndEncoded()
    {
        // lists, method calls and complex values keep their separators masked
        String[] values = { "a;b", "", "c" };
        // Masking keeps the semicolon inside a;b and the empty entry, so the decoded array equals
        // the input.
        assertArrayEquals(values, ValueManager.decodeCSV(ValueManager.encodeCSV(values)));
        String call = ValueManager.encodeMethod("invoke", new String[] { "1,2", null, "x" });
        // The comma inside 1,2 is written as \x2C so it cannot split the parameters; a null
        // parameter becomes an empty one and decodes as an empty string.
        assertEquals("invoke(1\\x2C2,,x)", call);
        assertEquals("invoke", ValueManager.decodeMethodName(call));
        assertArrayEquals(new String[] { "1,2", "", "x" }, ValueManager.decodeMethodParams(call));
        // Entries split at semicolons and each at its first colon only, so text keeps a:b; the
        // empty entry and noname, which has no colon, are dropped. A TreeMap gives the compared
        // text a fixed order.
        Map<String, String> complex = ValueManager.decodeComplexValue("color:#FF0000;text:a:b;;noname");
        assertEquals("{color=#FF0000, text=a:b}", new java.util.TreeMap<String, String>(complex).toString());

        // sizes: pixels, percentages as negative numbers, "+" hints, minimum and maximum
        assertEquals(120, ValueManager.decodeSize("120"));
        // A percentage comes back negated, 50% as -50, and encodeStraightSizeCSV turns it back
        // into 50%.
        assertEquals(-50, ValueManager.decodeSize("50%"));
        assertEquals("50%;120", ValueManager.encodeStraightSizeCSV(ValueManager.decodeStraightSizeCSV("50%;120")));
        // Text that is no number falls back to 100, and the word undefined gives
        // Integer.MIN_VALUE.
        assertEquals(100, ValueManager.decodeSize("abc"));
        assertEquals(Integer.MIN_VALUE, ValueManager.decodeSize("undefined"));
        // A trailing + gives -1 as the size and its number as the minimum.
        assertEquals(-1, ValueManager.decodeSize("300+"));
        assertEquals(300, ValueManager.decodeMinSize("300+"));
        // In a list of three the second entry is the minimum and the third the maximum; without a
        // third entry the maximum is Integer.MAX_VALUE.
        assertEquals(200, ValueManager.decodeMinSize("100%;200;400"));
        assertEquals(400, ValueManager.decodeMaxSize("100%;200;400"));
        assertEquals(Integer.MAX_VALUE, ValueManager.decodeMaxSize("100%;200"));
        // 50% of 400 is 200, so minus 20 gives 180 and plus 20 gives 220; 10% of 400 is 40, and 40
        // - 100 falls below zero and is held at 0.
        assertEquals(180f, ValueManager.decodeSizeWithReference("50%-20", 400));
        assertEquals(220f, ValueManager.decodeSizeWithReference("50%+20", 400));
        assertEquals(0f, ValueManager.decodeSizeWithReference("10%-100", 400));

        // padding for all sides or per side
        Padding p = ValueManager.decodePadding("top:1;left:2;bottom:3;right:4");
        // Named sides are read in any order; a single number sets all four sides.
        assertEquals("1 2 3 4", p.getTop() + " " + p.getLeft() + " " + p.getBottom() + " " + p.getRight());
        p = ValueManager.decodePadding("5");
        assertEquals("5 5 5 5", p.getTop() + " " + p.getLeft() + " " + p.getBottom() + " " + p.getRight());

    }

    @Test
    void encodingsAndParameterRules()
    {
        // Each byte becomes two upper-case hex digits: 10 as 0A, -1 as FF, 0 as 00. Decoding
        // accepts either case, and an odd count of digits gives null.
        assertEquals("0AFF00", ValueManager.encodeHexString(new byte[] { 10, -1, 0 }));
        assertArrayEquals(new byte[] { 10, -1, 0 }, ValueManager.decodeHexString("0aFF00"));
        assertNull(ValueManager.decodeHexString("0aF"));
        // Four hex digits give the character with that code, here the euro sign.
        assertEquals('\u20ac', ValueManager.convertHexCodeToChar("20ac"));
        // Quote and newline are written as the numeric references &#34; and &#10; inside the value
        // attribute; the next check reads a list containing < back unchanged.
        assertEquals("<sl><s value=\"a&#34;b&#10;c\"/></sl>", ValueManager.encodeStringListXML(java.util.Arrays.asList("a\"b\nc")));
        assertEquals(java.util.Arrays.asList("a\"b\nc", "<d>"),
                ValueManager.decodeStringListXML(ValueManager.encodeStringListXML(java.util.Arrays.asList("a\"b\nc", "<d>"))));

        // client parameters: @@code@@ characters and cc_clientparam_ in the page URL
        Map<String, String> params = new HashMap<String, String>();
        // @@59@@ is the character with decimal code 59, the semicolon, while @@x@@ holds no number
        // and stays as it is.
        params.put("title", "a@@59@@b@@x@@");
        // Only URL parameters with the cc_clientparam_ prefix are added, with the prefix removed
        // and A%20B URL-decoded to A B; q is ignored.
        ValueManager.addURLClientParametersToParameterMap("/demo/faces/p.jsp?q=1&cc_clientparam_loglevel=FINE&cc_clientparam_t=A%20B", params);
        ValueManager.updateParameterMap(params);
        assertEquals("{loglevel=FINE, t=A B, title=a;b@@x@@}", new java.util.TreeMap<String, String>(params).toString());

        // regular expressions with the separators of the locale; a broken expression accepts
        String number = "[0-9@@groupingSeparator@@]+@@decimalSeparator@@[0-9]+";
        // For de_DE the placeholders become . for grouping and , for decimals, so 1.234,5 matches
        // and 1,234.5 does not.
        assertTrue(ValueManager.checkIfStringMatchesRegularExpression("1.234,5", number, "de", "DE"));
        assertFalse(ValueManager.checkIfStringMatchesRegularExpression("1,234.5", number, "de", "DE"));
        // A pattern that does not compile lets any text pass instead of throwing.
        assertTrue(ValueManager.checkIfStringMatchesRegularExpression("x", "[a-", null));
        // the whole value must match, whichever alternative comes first
        assertTrue(ValueManager.checkIfStringMatchesRegularExpression("ab", "a|ab", null));

        // number formats and the length of number texts
        assertEquals("1,234.50", ValueManager.findFormatter("double", "dec2", null, "en", "US").format(new BigDecimal("1234.5")));
        // decmax2 allows up to two decimals and drops trailing zeros, so 1234.5 shows as 1.234,5
        // in German, while dec2 above always shows two.
        assertEquals("1.234,5", ValueManager.findFormatter("bigdecimal", "decmax2", null, "de", "DE").format(new BigDecimal("1234.5")));
        // The time zone argument is applied: Date(0) is the start of 1 January 1970 in UTC.
        assertEquals("01.01.1970", ValueManager.findFormatter("date", null, "UTC", "de", "DE").format(new java.util.Date(0)));
        // Only digits count toward the length: the first five digits of 1,234,567 are kept with
        // their separator, giving 1,234,5. Without a format the text is simply cut.
        assertEquals("1,234,5", ValueManager.reduceStringToMaxLength("1,234,567", "int", 5));
        assertEquals("abcd", ValueManager.reduceStringToMaxLength("abcdef", null, 4));
        // The text before the first pattern character and after the last is returned with its
        // spaces: "$ " as prefix and " %" as postfix.
        ValueManager.PrePostfix pp = ValueManager.findPrePostfixInDecimalFormat("$ #,##0.00 %");
        assertEquals("$ | %", pp.getPrefix() + "|" + pp.getPostfix());
        // markers of an image name are taken off the name
        ValueManager.ImageData image = ValueManager.decodeImageName("x.png&defaultscale=150", true);
        // The &defaultscale=150 marker is taken off the name and its number kept apart.
        assertEquals("x.png 150", image.imageName + " " + image.defaultscale);
        // A name without the extension gets it appended.
        assertEquals("f.pdf", ValueManager.enforceFileNameExtension("f", ".pdf"));
        // a bold range in colour is bold in the XML of the smart text
        assertEquals("x<b>yz</b>", SmartText.createSmartTextByCSV("xyz;1;3;11").toSmartTextXML());
        System.setProperty("valuemanagertest", "/x");
        // ${prop:} reads the system property set just above, ${env:name,def} falls back to def
        // when the variable is unset, and ${other} becomes empty, which leaves two spaces between
        // c and d.
        assertEquals("a /x b def c  d", ValueManager.updateCommandLineString("a ${prop:valuemanagertest} b ${env:VALUEMANAGERTEST_UNSET,def} c ${other} d"));
    }

    //------------------------------------------------------------------------
    // FieldValueManager, on the formatted field of the client
    //------------------------------------------------------------------------

    @Test
    void numberAndColorInputChecks()
    {
        // The field and its node are made and changed on the FX thread, so the whole block runs
        // through onFx after the toolkit is started.
        PageTestSupport.startFx();
        PageTestSupport.onFx(() -> {
            CC_FormattedField field = new CC_FormattedField(null);
            TextInputControl node = (TextInputControl) field.getNode();
            node.setText("1.234,5");
            // With de_DE the grouped text 1.234,5 passes; the int check on 12a fails by throwing
            // an Error, not by returning a flag.
            FieldValueManager.processSpecialChecksForNumbers(field, "double", null, "de", "DE");
            node.setText("12a");
            assertThrows(Error.class, () -> FieldValueManager.processSpecialChecksForNumbers(field, "int", "dec0", "de", "DE"));
            // prefix and postfix of the mask are added to bare numbers only
            node.setText("12,50");
            // A bare 12,50 gets the euro prefix and the percent postfix of the mask; the second
            // call finds them already there and leaves the text as it is.
            FieldValueManager.processSpecialValueRulesForNumbers(field, "double", "\u20ac #,##0.00 %", "de", "DE");
            assertEquals("\u20ac 12,50 %", field.getText());
            FieldValueManager.processSpecialValueRulesForNumbers(field, "double", "\u20ac #,##0.00 %", "de", "DE");
            assertEquals("\u20ac 12,50 %", field.getText());

            field.setFormat("color", null, null, null, null);
            node.setText("#12345");
            // A five-digit colour is refused with an Error and the field falls back to the given
            // default #000000; eight digits with alpha are accepted without a default.
            assertThrows(Error.class, () -> FieldValueManager.processSpecialChecksForColor(field, "color", "#000000"));
            assertEquals("#000000", field.getText());
            node.setText("#12345680");
            FieldValueManager.processSpecialChecksForColor(field, "color", null);
            assertEquals("#12345680", field.getValue());
        });
        // dec2 rounds 1.005 to two places, here up to 1.01; decmax leaves the scale as it is.
        assertEquals(new BigDecimal("1.01"), FieldValueManager.rightScale(new BigDecimal("1.005"), "dec2"));
        assertEquals(new BigDecimal("1.005"), FieldValueManager.rightScale(new BigDecimal("1.005"), "decmax"));
        // Converting to one line and back turns \r\n into \n and keeps the tab.
        assertEquals("a\nb\tc", FieldValueManager.convertOneLineIntoNormalMultiLine(FieldValueManager.convertMulitLineIntoOneLine("a\r\nb\tc")));
    }

    @Test
    void dateOrderOfLocalesAndMasks() throws Exception
    {
        // Country and language pick the order: day-month-year for Germany, month-day-year for the
        // US, year-month-day for Japan.
        assertEquals("dmy", DateFormatAnalyzer.findDateValidationFormat("DE", "de", null));
        assertEquals("mdy", DateFormatAnalyzer.findDateValidationFormat("US", "en", "short"));
        assertEquals("ymd", DateFormatAnalyzer.findDateValidationFormat("JP", "ja", null));
        // A mask overrides the locale: yyyy-MM-dd gives ymd for the US, and the month-name mask
        // MMM d, yyyy gives mdy with the default locale.
        assertEquals("ymd", DateFormatAnalyzer.findDateValidationFormat("US", "en", "yyyy-MM-dd"));
        // a month name; without country and language those of the default locale
        assertEquals("mdy", DateFormatAnalyzer.findDateValidationFormat(null, null, "MMM d, yyyy"));
        // A mask without a day, or one ordered year-day-month, throws.
        assertThrows(Exception.class, () -> DateFormatAnalyzer.findDateValidationFormat("US", "en", "MM/yyyy"));
        assertThrows(Exception.class, () -> DateFormatAnalyzer.findDateValidationFormat("US", "en", "yyyy/dd/MM"));
        // where no order can be found, the rule of the bundle is taken
        assertEquals("dmy", FormatRules.getDateRule("US", "en", "MM/yyyy"));
        assertEquals("MM/DD/YYYY HH:MM", FormatRules.getFormatAdvice("datetime", "short", "US", "en", null));
    }
}
