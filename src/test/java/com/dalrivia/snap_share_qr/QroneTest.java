/*
 * Runs multi-part QRONE scans through the real ScanFragment. Each code goes through ScanTest.scan,
 * and the tests check the result dialog's fields and buttons, the shared payload in
 * MainApplication.data, the history rows and the mail intent. Codes come from codes(), which
 * Base64-encodes a message and splits it into parts. Each part's "qrone:" prefix holds its part
 * number, the part count and the sequence, each as two hex digits. Before every test, setUp
 * prepares the device through ScanTest, launches the app and opens the scanner. GeocodingService
 * stands in for Geocoder, so the address shown comes from the test's list.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivia.snap_share_qr.b.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * GeocodingService is registered as the Geocoder shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QroneTest.GeocodingService.class)
public class QroneTest {
    /** The platform's geocoding service, which the host provides: it answers with the test's addresses. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * This list is static so a test can set it before scanning. getFromLocation returns it
         * whatever the coordinates and maxResults, and it is empty until a test sets it.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reporting the geocoder as present lets the app go on to look up an address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * The header carries type, model, serial and two mail addresses, and the body two data pairs.
     * The tests expect M1, SN7, those recipients, and two rows in the type list.
     */
    static final String COUNTER = "{\"header\":{\"type\":\"counter-A\",\"model\":\"M1\",\"sn\":\"SN7\","
            + "\"email\":[\"a@b.it\",\"c@d.it\"]},\"body\":{\"data\":[[\"pages\",\"12\"],[\"jams\",\"3\"]]}}";
    private MainActivity activity;
    private ScanFragment scanner;

    /** The message's Base64 text cut into count codes of sequence seq, as the device shows them. */
    static String[] codes(String message, int count, int seq) {
        // Each part is the Base64 length divided by count, rounded up. For example, length 10 and
        // count 3 give size 4, so the parts hold 4, 4 and 2 characters. Math.min keeps the later
        // substrings in range. Only part 1 carries the "EPL0:" marker. Part 1 of 3 in sequence 9
        // starts "qrone:010309".
        String text = Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String[] codes = new String[count];
        int size = (text.length() + count - 1) / count;
        for (int i = 0; i < count; i++) {
            codes[i] = String.format("qrone:%02x%02x%02x", i + 1, count, seq) + (i == 0 ? "EPL0:" : "")
                    + text.substring(Math.min(i * size, text.length()), Math.min((i + 1) * size, text.length()));
        }
        return codes;
    }

    @Before
    public void setUp() throws Exception {
        ScanTest.setUpDevice(new ArrayList<MediaPlayer>());
        // The app is launched and the scanner opened before each test. The scanner is kept in a
        // field because every scan goes through it.
        activity = AppStart.launch().get();
        scanner = ScanTest.openScanner(activity);
    }

    /**
     * Scans each code in turn and returns the dialog from the last scan.
     */
    private ScanResultDialog scanAll(String[] codes) {
        Dialog dialog = null;
        for (String code : codes) {
            dialog = ScanTest.scan(scanner, code);
        }
        return (ScanResultDialog) dialog;
    }

    private void locate(double latitude, double longitude) {
        // Sends a GPS fix stamped with the current time to the activity's listener, and idles so
        // that it is delivered before the next scan.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        HistoryTest.idle();
    }

    @Test
    public void partsInOrderShowProgressHeaderAndTheFirstPartsPlace() {
        // The fix and the geocoder answer are set before part 1, so part 1's dialog can show the
        // place. The second address line joins locality and country with two spaces.
        locate(41.9, 12.5);
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Via Roma 1");
        address.setLocality("Roma");
        address.setCountryName("Italia");
        GeocodingService.addresses = Collections.singletonList(address);
        String[] codes = codes(COUNTER, 3, 9);

        ScanResultDialog dialog = (ScanResultDialog) ScanTest.scan(scanner, codes[0]);
        // The label reads "part/count".
        assertEquals("1/3", ScanTest.text(dialog, R.id.qroneSequenceLabel));
        assertEquals("counter-A", ScanTest.text(dialog, R.id.qroneType));
        assertEquals("Via Roma 1", ScanTest.text(dialog, R.id.qroneAddress));
        assertEquals("Roma  Italia", ScanTest.text(dialog, R.id.qroneAddressLineTwo));
        assertEquals(activity.getString(R.string.latitude_label) + "41.9", ScanTest.text(dialog, R.id.qroneLatitude));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnQrOneContinue).getVisibility());
        // On a part that is not the last, Continue closes the dialog so the next part can be
        // scanned.
        dialog.findViewById(R.id.btnQrOneContinue).performClick();
        assertFalse(dialog.isShowing());

        dialog = (ScanResultDialog) ScanTest.scan(scanner, codes[1]);
        assertEquals("2/3", ScanTest.text(dialog, R.id.qroneSequenceLabel));
        dialog = (ScanResultDialog) ScanTest.scan(scanner, codes[2]);
        assertEquals("3/3", ScanTest.text(dialog, R.id.qroneSequenceLabel));
        // On the last part, the decoded header supplies model and serial, the completion message
        // shows, Save-and-send appears and Continue is hidden.
        assertEquals("M1", ScanTest.text(dialog, R.id.qroneModel));
        assertEquals("SN7", ScanTest.text(dialog, R.id.qroneSerial));
        assertEquals(activity.getString(R.string.qrone_text_complete), ScanTest.text(dialog, R.id.qroneMessage));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnQrOneSaveSend).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnQrOneContinue).getVisibility());
    }

    private ScanPayload payload() {
        return ((MainApplication) activity.getApplication()).data;
    }

    private static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void sequenceChecksShowTheirMessageAndKeepOrResetTheSequence() {
        String[] codes = codes(COUNTER, 3, 9);
        ScanTest.scan(scanner, codes[0]);

        // A part from another sequence (8, not 9) gives wrong_scan. Skipping to part 3 or
        // repeating part 1 gives wrong_sequence.
        Dialog dialog = ScanTest.scan(scanner, codes(COUNTER, 3, 8)[1]);
        assertEquals(activity.getString(R.string.scan_msg_wrong_scan), ScanTest.text(dialog, R.id.qroneMessage));
        dialog = ScanTest.scan(scanner, codes[2]);
        assertEquals(activity.getString(R.string.scan_msg_wrong_sequence), ScanTest.text(dialog, R.id.qroneMessage));
        dialog = ScanTest.scan(scanner, codes[0]);
        assertEquals(activity.getString(R.string.scan_msg_wrong_sequence), ScanTest.text(dialog, R.id.qroneMessage));
        // A non-QRONE code in the middle of a sequence shows the interrupted message. lastScan is
        // still 1 afterwards, so part 2 is still accepted next.
        dialog = ScanTest.scan(scanner, "www.example.com");
        assertEquals(activity.getString(R.string.scan_msg_wrong_scan_interrupted), ScanTest.text(dialog, R.id.qroneMessage));
        assertEquals(1, payload().lastScan);
        dialog = ScanTest.scan(scanner, codes[1]);
        assertEquals("2/3", ScanTest.text(dialog, R.id.qroneSequenceLabel));

        // Part 3 of 3 of the same sequence, with content the app rejects, raises the
        // format-invalid alert and resets the payload to UNASSIGNED.
        ScanTest.scan(scanner, "qrone:030309====");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.qrone_format_invalid), message(alert));
        assertEquals(ScanPayload.PayloadType.UNASSIGNED, payload().payloadType);

        // Now that the payload is reset, part 2 arriving without part 1 gives the not_from_first
        // alert. The payload stays UNASSIGNED, and OK closes the alert.
        ScanTest.scan(scanner, codes[1]);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scan_msg_not_from_first), message(alert));
        assertEquals(ScanPayload.PayloadType.UNASSIGNED, payload().payloadType);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HistoryTest.idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void saveKeepsTheFinishedSequenceAndSelectsHistory() {
        // Saving a finished two-part sequence stores a row with the header's serial, resets the
        // payload and switches to the History tab.
        scanAll(codes(COUNTER, 2, 1)).findViewById(R.id.btnQrOneSaveHistory).performClick();
        HistoryTest.idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId()) instanceof HistoryFragment);
        android.database.Cursor rows = HistoryTest.rows(activity);
        assertTrue(rows.moveToFirst());
        assertEquals("SN7", rows.getString(rows.getColumnIndex("N_SERIALE")));
        assertEquals(ScanPayload.PayloadType.UNASSIGNED, payload().payloadType);
    }

    @Test
    public void saveAndSendMailsTheHeaderAddressesWithCcBodyAndAttachment() throws Exception {
        // The SP_MAILCC preference supplies the Cc address. The fix has latitude 0.0 and longitude
        // 9.45.
        new PreferenceStore().save("SP_MAILCC", "cc@x.it", activity);
        locate(0.0, 9.45);
        scanAll(codes(COUNTER, 2, 1)).findViewById(R.id.btnQrOneSaveSend).performClick();
        HistoryTest.idle();

        // The mail goes to the header's addresses with the preference's Cc. Its subject is
        // subject_qrone_mail followed by " (counter-A)", and its text includes the serial, the
        // data pair and the longitude. EXTRA_STREAM points to the counter-A sheet, which contains
        // the value 12.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.it", "c@d.it"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"cc@x.it"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals(activity.getString(R.string.subject_qrone_mail) + " (counter-A)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Serial number: SN7"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("pages12"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Longitude: 9.45"));
        File attachment = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(attachment.getName().startsWith("counter-A_"));
        assertTrue(new String(Files.readAllBytes(attachment.toPath()), StandardCharsets.UTF_8).contains(">12</Data>"));

        // A one-part error-list sequence whose body has no error-list array: Save-and-send shows
        // the format-invalid alert, and no activity is started.
        String unreadable = "{\"header\":{\"type\":\"error-list\"},\"body\":{}}";
        scanner = ScanTest.openScanner(activity);
        scanAll(codes(unreadable, 1, 2)).findViewById(R.id.btnQrOneSaveSend).performClick();
        assertEquals(activity.getString(R.string.qrone_format_invalid), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void typeRowListsTheBodyAndAddressRowEditsTheAddressOrShowsItFromHistory() throws Exception {
        ScanResultDialog dialog = scanAll(codes(COUNTER, 2, 1));
        // The type row opens a list of the body's pairs. Each item is a map, and the first item's
        // "value" is "12".
        dialog.findViewById(R.id.qroneRowType).performClick();
        ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("12", ((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("value"));

        dialog.findViewById(R.id.addressLayout).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        ((EditText) details.findViewById(R.id.addressText)).setText("\nLibreville");
        details.findViewById(R.id.btnContinue).performClick();
        HistoryTest.idle();
        assertEquals("", ScanTest.text(dialog, R.id.qroneAddress));
        assertEquals("Libreville", ScanTest.text(dialog, R.id.qroneAddressLineTwo));

        // After saving, the entry opened from History shows historyNext. Its address dialog is
        // read-only: the field is disabled and Continue is hidden.
        dialog.findViewById(R.id.btnQrOneSaveHistory).performClick();
        ListView history = HistoryTest.historyList(activity, 1);
        history.performItemClick(history.getChildAt(0), 0, history.getItemIdAtPosition(0));
        ScanResultDialog viewed = (ScanResultDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, viewed.findViewById(R.id.historyNext).getVisibility());
        viewed.findViewById(R.id.addressLayout).performClick();
        details = ShadowDialog.getLatestDialog();
        assertFalse(details.findViewById(R.id.addressText).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.btnContinue).getVisibility());
        details.dismiss();

        // Send from a history entry builds the same mail, with recipients taken from the stored
        // header.
        viewed.findViewById(R.id.btnQrOneSend).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.it", "c@d.it"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backDuringASequenceAsksToCancelAndYesResetsItAndClosesTheScanner() {
        // Back on a part's dialog during a sequence asks for confirmation. Yes resets the payload,
        // closes the dialog and shows StartScanFragment again.
        Dialog dialog = ScanTest.scan(scanner, codes(COUNTER, 2, 1)[0]);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.scan_msg_cancel_qrone_confirm), message(confirm));

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HistoryTest.idle();
        assertEquals(ScanPayload.PayloadType.UNASSIGNED, payload().payloadType);
        assertFalse(dialog.isShowing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId()) instanceof StartScanFragment);
    }

    @Test
    public void aSequenceWithoutItsHeaderStillShowsAndBackAsksToCancel() {
        // A message with no JSON header still shows the generic QRONE text on part 1 of 2, and
        // Back still asks to cancel.
        Dialog dialog = ScanTest.scan(scanner, codes("no header here", 2, 4)[0]);
        assertEquals(activity.getString(R.string.qrone_text), ScanTest.text(dialog, R.id.qroneMessage));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.scan_msg_cancel_qrone_confirm), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void headerFieldsAreReadInOrderAsFarAsTheyGo() {
        // The header has type and model but no sn. serialNumber stays null, and emails is null as
        // well even though email is present, because reading stops at the first missing field.
        ScanTest.scan(scanner, codes("{\"header\":{\"type\":\"binary\",\"model\":\"M\",\"email\":[\"a@b.it\"]},\"body\":{}}", 1, 1)[0]);
        assertEquals("binary", payload().headerType);
        assertEquals("M", payload().model);
        assertNull(payload().serialNumber);
        assertNull(payload().emails);
    }
}
