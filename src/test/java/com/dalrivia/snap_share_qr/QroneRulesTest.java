/*
 * Tests PayloadUtils on QRONE payloads built in memory. It covers which rows each header type
 * reads from the JSON body, how an address splits into two lines, the HTML mail body, and the
 * attachment's file name and content. The payload helper fixes serial SN1 and timestamp 4, so file
 * names can be predicted. No activity is started; the application context supplies resources and
 * the files directory.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QroneRulesTest {

    private static ScanPayload payload(String type, String body) {
        ScanPayload payload = new ScanPayload();
        payload.payloadType = ScanPayload.PayloadType.QRONE;
        payload.headerType = type;
        payload.serialNumber = "SN1";
        payload.timestamp = 4L;
        // The body is inserted as raw text, so a test can pass JSON that does not parse, such as
        // "[".
        payload.decodedMessage = "{\"header\":{\"type\":\"" + type + "\"},\"body\":" + body + "}";
        return payload;
    }

    private static String rows(ScanPayload payload) {
        // Flattens the rows: cells are joined with "=" and each row ends with ";", while null
        // stays null. For example, [["a",1],["b","2"]] becomes "a=1;b=2;".
        List<String[]> rows = PayloadUtils.parseMailRows(payload);
        if (rows == null) return null;
        StringBuilder text = new StringBuilder();
        for (String[] row : rows) text.append(String.join("=", row)).append(';');
        return text.toString();
    }

    @Test
    public void mailRowsFollowTheHeaderType() {
        // counter-A accepts either a data array of pairs (numbers come out as text) or a plain
        // key-to-value object. error-list gives one cell per array item, and binary gives its data
        // string as one row. An unknown type gives an empty list, while error-list without its
        // array, or a body that does not parse, gives null.
        assertEquals("a=1;b=2;", rows(payload("counter-A", "{\"data\":[[\"a\",1],[\"b\",\"2\"]]}")));
        assertEquals("a=1;", rows(payload("counter-A", "{\"a\":\"1\"}")));
        assertEquals("e1;e2;", rows(payload("error-list", "{\"error-list\":[\"e1\",\"e2\"]}")));
        assertEquals("QUJD;", rows(payload("binary", "{\"data\":\"QUJD\"}")));
        assertEquals("", rows(payload("other", "{}")));
        assertNull(rows(payload("error-list", "{}")));
        assertNull(rows(payload("counter-A", "[")));
    }

    @Test
    public void addressIsSplitIntoItsFirstTwoLines() {
        // Only the first two lines are kept. A trailing newline gives an empty second line.
        assertArrayEquals(new String[]{"Via Roma", "Roma"}, PayloadUtils.splitSubjectBody("Via Roma\nRoma\nItalia"));
        assertArrayEquals(new String[]{"Via Roma", ""}, PayloadUtils.splitSubjectBody("Via Roma\n"));
    }

    @Test
    public void mailBodyKeepsTheTypesSectionAndBlanksMissingCoordinates() {
        Context context = RuntimeEnvironment.getApplication();
        ScanPayload counter = payload("counter-A", "{\"a\":\"7\"}");
        // Latitude and longitude of 0.0 count as missing, so no Latitude line is written. Without
        // an address, the $ADDRESS$ placeholder is removed. A counter body is written as table
        // rows, not list items.
        counter.latitude = 0.0;
        counter.longitude = 0.0;
        String html = PayloadUtils.buildMailHtml(context, counter);
        assertTrue(html.contains("<tr><td>a</td><td>7</td></tr>"));
        assertTrue(html.contains("Serial number: SN1<br>"));
        assertFalse(html.contains("Latitude"));
        assertFalse(html.contains("$ADDRESS$"));
        assertFalse(html.contains("<li>"));

        // An error-list body is written as list items with HTML-escaped text, together with the
        // coordinate and address lines, and has no table.
        ScanPayload errors = payload("error-list", "{\"error-list\":[\"jam <3>\"]}");
        errors.latitude = 41.5;
        errors.longitude = 12.25;
        errors.address = "Via Roma";
        html = PayloadUtils.buildMailHtml(context, errors);
        assertTrue(html.contains("<li>jam &lt;3&gt;</li>"));
        assertTrue(html.contains("Latitude: 41.5<br>"));
        assertTrue(html.contains("Longitude: 12.25<br>"));
        assertTrue(html.contains("Address: Via Roma<br>"));
        assertFalse(html.contains("<table>"));

        // A binary body is only referred to as an attached file; its data does not appear in the
        // HTML.
        html = PayloadUtils.buildMailHtml(context, payload("binary", "{\"data\":\"QUJD\"}"));
        assertTrue(html.contains("attached file"));
        assertFalse(html.contains("QUJD"));
    }

    /** Names the payload's attachment as insertScanRecord does, writes it and reads it back. */
    private static byte[] attachment(ScanPayload payload) throws Exception {
        // buildFileName's result is stored in note, and writeAttachmentFile writes the file under
        // that name. With timestamp 4, the names below are counter-A_4.xml and application_4.dat.
        payload.note = PayloadUtils.buildFileName(payload);
        Context context = RuntimeEnvironment.getApplication();
        return Files.readAllBytes(new File(PayloadUtils.writeAttachmentFile(context, payload).getPath()).toPath());
    }

    @Test
    public void attachmentIsASheetOrTheDecodedBytes() throws Exception {
        ScanPayload counter = payload("counter-A", "{\"a\":\"7\"}");
        String sheet = new String(attachment(counter), StandardCharsets.UTF_8);
        assertEquals("counter-A_4.xml", counter.note);
        assertTrue(sheet.contains("<Data ss:Type=\"String\">a</Data>"));
        // Keys are written as String cells and a numeric value such as 7 as a Number cell. The
        // error-list sheet has String cells only.
        assertTrue(sheet.contains("<Data ss:Type=\"Number\">7</Data>"));

        ScanPayload errors = payload("error-list", "{\"error-list\":[\"e1\"]}");
        sheet = new String(attachment(errors), StandardCharsets.UTF_8);
        assertEquals("error-list_4.xml", errors.note);
        assertTrue(sheet.contains("<Data ss:Type=\"String\">e1</Data>"));
        assertFalse(sheet.contains("ss:Type=\"Number\""));

        // The byte 250 checks that a byte above 127 survives the Base64 round trip unchanged.
        byte[] bytes = {1, 2, (byte) 250};
        ScanPayload binary = payload("binary", "{\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}");
        assertArrayEquals(bytes, attachment(binary));
        assertEquals("application_4.dat", binary.note);
    }
}
