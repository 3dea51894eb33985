/*
 * Drives scanning end to end in a launched MainActivity. setUp first registers a back camera, a
 * notification sound and an alarm volume, then opens the scan tab. Codes reach the fragment either
 * as rendered NV21 camera frames or straight through handleResult. Each test reads the
 * ScanResultDialog that appears, presses its buttons and checks the fields shown, the intent
 * started, vibration, sound playback and the history row count. continueAndGetStartedIntent
 * reopens the scanner after each Continue, so one test can scan several codes in turn.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Filled by the create listener set in setUpDevice with each MediaPlayer the app creates, so a
     * test can check that the first one plays.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private ScanFragment scanner;

    /** The device's part: a back camera, a notification sound and the alarm volume up. */
    static void setUpDevice(List<MediaPlayer> players) {
        // Registers camera id 0 as facing back; showCamera later opens the same id to build
        // preview parameters.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Context context = RuntimeEnvironment.getApplication();
        // Gives the default notification sound a 100 ms duration and no preparation delay, so the
        // shadow media player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    }

    /** Taps the logo on the scan tab and waits for the camera to show. */
    static ScanFragment openScanner(MainActivity activity) throws InterruptedException {
        // Switches to the scan tab, then taps the logo there to start the camera.
        activity.selectTab(MainActivity.TabType.SCAN);
        HistoryTest.idle();
        activity.findViewById(R.id.home_logo).performClick();
        HistoryTest.idle();
        ScanFragment scanner = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId());
        // The camera view fills in later, so the loop polls up to 200 times with 10 ms sleeps,
        // about two seconds. It returns the fragment either way, even if scannerView still has no
        // child.
        for (int i = 0; i < 200 && scanner.scannerView.getChildCount() == 0; i++) {
            Thread.sleep(10);
            HistoryTest.idle();
        }
        return scanner;
    }

    /** Hands the fragment a decoded code as the scanner does. */
    static Dialog scan(ScanFragment scanner, String text) {
        // Builds a zxing Result with no raw bytes and no result points, which skips image decoding
        // entirely.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        HistoryTest.idle();
        // Returns whichever dialog was shown last, which callers cast to ScanResultDialog.
        return ShadowDialog.getLatestDialog();
    }

    @Before
    public void setUp() throws Exception {
        // The device is registered before the activity launches.
        setUpDevice(players);
        activity = AppStart.launch().get();
        openScanner();
    }

    private void openScanner() throws InterruptedException {
        scanner = openScanner(activity);
    }

    /**
     * Returns the fragment now in the main container, after letting queued work run through the
     * shared idle helper.
     */
    private Object shown() {
        HistoryTest.idle();
        return activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId());
    }

    /** Shows the camera a frame holding a QR code of the text, as NV21 preview bytes. */
    private ScanResultDialog showCamera(String text) throws Exception {
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane,
        // hence 240 × 240 × 3 / 2 = 86400 bytes. Filling everything with 128 makes the chroma
        // neutral, so the frame is pure grey-scale.
        int size = 240;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Only the luminance plane is written: dark modules become 0 and light ones 255.
                // The matrix is read as (x, y) while the buffer is indexed row by row.
                frame[y * size + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size is set to the frame's dimensions so the buffer is read with the right
        // width and height.
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        // Hands the frame to the view as the camera's preview callback would.
        scanner.scannerView.onPreviewFrame(frame, camera);
        HistoryTest.idle();
        return (ScanResultDialog) ShadowDialog.getLatestDialog();
    }

    private ScanResultDialog scan(String text) {
        return (ScanResultDialog) scan(scanner, text);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Scans the text, taps Continue and returns what it started; the scanner is open again after. */
    private Intent continueAndGetStartedIntent(String text) throws InterruptedException {
        // Continue is expected to leave the app on the history screen, which closes the scanner,
        // so the scanner is reopened before returning.
        scan(text).findViewById(R.id.btnContinue).performClick();
        HistoryTest.idle();
        // The next started activity is null when Continue opens no other app.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(shown() instanceof HistoryFragment);
        openScanner();
        return started;
    }

    @Test
    public void aCameraFrameWithACodeVibratesPlaysTheSoundAndShowsTheUrl() throws Exception {
        ScanResultDialog dialog = showCamera("www.example.com");

        // A decoded frame is expected to give a 300 ms vibration and start playing the first
        // created player.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(players.get(0).isPlaying());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.urlBar).getVisibility());
        assertEquals("www.example.com", text(dialog, R.id.urlText));
    }

    @Test
    public void eachKindOfCodeShowsItsFields() {
        // The mailto parameters are expected to be decoded into separate fields, with %20 shown as
        // a space.
        ScanResultDialog dialog = scan("mailto:to@x.it?cc=cc@x.it&bcc=bcc@x.it&subject=Hi%20there&body=See%20you");
        assertEquals("to@x.it", text(dialog, R.id.mailA));
        assertEquals("cc@x.it", text(dialog, R.id.mailCC));
        assertEquals("bcc@x.it", text(dialog, R.id.mailBCC));
        assertEquals("Hi there", text(dialog, R.id.mailSubject));
        assertEquals("See you", text(dialog, R.id.mailText));

        dialog = scan("SMTP:to@x.it:Subject:Body");
        assertEquals("to@x.it", text(dialog, R.id.mailA));
        assertEquals("Subject", text(dialog, R.id.mailSubject));

        dialog = scan("SMSTO:+3912345:Hello");
        assertEquals("+3912345", text(dialog, R.id.smsNumber));
        assertEquals("Hello", text(dialog, R.id.smsText));

        // The N parts are expected to be joined by a space and TEL;TYPE=CELL to fill the mobile
        // phone row. With no TITLE line, the title row is hidden.
        dialog = scan("BEGIN:VCARD\nVERSION:3.0\nN:Doe;John\nORG:Acme\nTEL;TYPE=CELL:123\nEMAIL:j@d.it\nEND:VCARD");
        assertEquals("Doe John", text(dialog, R.id.vCardName));
        assertEquals("Acme", text(dialog, R.id.vCardOrganization));
        assertEquals("123", text(dialog, R.id.vCardMobilePhone));
        assertEquals("j@d.it", text(dialog, R.id.vCardEmail));
        assertEquals(View.GONE, dialog.findViewById(R.id.tableRowTitle).getVisibility());

        // In MECARD a plain TEL is expected to fill the home phone. Comma-separated name and
        // address parts are joined by spaces, and BDAY 19800115 is shown as 15 Jan 1980.
        dialog = scan("MECARD:N:Doe,Jane;TEL:555;EMAIL:j@d.it;ADR:Main St,Rome;BDAY:19800115;;");
        assertEquals("Doe Jane", text(dialog, R.id.vCardName));
        assertEquals("555", text(dialog, R.id.vCardHomePhone));
        assertEquals("Main St Rome", text(dialog, R.id.vCardHomeAddress));
        assertEquals("15 Jan 1980", text(dialog, R.id.vCardBDay));
        // The scan is also expected to store a VERSION 3.0 vCard text, with CRLF line endings, in
        // the application's data.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;;Jane;;\r\nTEL;type=HOME:555\r\n"
                + "EMAIL;type=INTERNET;type=WORK:j@d.it\r\nURL;type=HOME:null\r\nBDAY;value=date:1980-01-15\r\n"
                + "ADR;type=HOME:Main St;Rome\r\nEND:VCARD\r\n", ((MainApplication) activity.getApplication()).data.vcardText);

        // A MECARD with no N field is expected to hide the name row.
        dialog = scan("MECARD:TEL:555;;");
        assertEquals("555", text(dialog, R.id.vCardHomePhone));
        assertEquals(View.GONE, dialog.findViewById(R.id.tableRowName).getVisibility());

        dialog = scan("tel:+39061234");
        assertEquals("+39061234", text(dialog, R.id.phoneText));

        // A start with a time is shown with that time, while the date-only end shows just
        // 02/01/2024.
        dialog = scan("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Meeting\nLOCATION:Room 1\nDTSTART:20240102T100000\nDTEND:20240102\nEND:VEVENT\nEND:VCALENDAR");
        assertEquals("Meeting", text(dialog, R.id.calendarText));
        assertEquals("Room 1", text(dialog, R.id.calendarLocation));
        assertEquals("02/01/2024 10:00:00", text(dialog, R.id.calendarStart));
        assertEquals("02/01/2024", text(dialog, R.id.calendarEnd));

        dialog = scan("just some words");
        assertEquals("just some words", text(dialog, R.id.textContent));
    }

    @Test
    public void cancelClosesTheDialogAndScanningGoesOn() throws Exception {
        // Cancel closes only the dialog. A later frame must still be decoded and must open a new
        // dialog instance.
        ScanResultDialog dialog = showCamera("first words");
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        ScanResultDialog next = showCamera("more words");
        assertTrue(next != dialog && next.isShowing());
        assertEquals("more words", text(next, R.id.textContent));
    }

    @Test
    public void continueSavesSelectsHistoryAndOpensTheMatchingApp() throws Exception {
        Intent intent = continueAndGetStartedIntent(("www.example.com"));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com", intent.getDataString());

        // A mailto code is expected to start ACTION_SEND, with the recipients as a String array
        // extra and the subject as a plain extra.
        intent = continueAndGetStartedIntent(("mailto:to@x.it?subject=Hi"));
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("to@x.it", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));

        // The SMS is expected to start SENDTO with lower-case smsto: data, and its text goes in
        // the sms_body extra.
        intent = continueAndGetStartedIntent(("SMSTO:+3912345:Hello"));
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto:+3912345", intent.getDataString());
        assertEquals("Hello", intent.getStringExtra("sms_body"));

        intent = continueAndGetStartedIntent(("tel:+39061234"));
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+39061234", intent.getDataString());

        // Date-only start and end values are expected to open the calendar editor as an all-day
        // event.
        intent = continueAndGetStartedIntent(("BEGIN:VEVENT\nSUMMARY:Meeting\nDTSTART:20240102\nDTEND:20240103\nEND:VEVENT"));
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("Meeting", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));

        // A contact card is expected to be written to temp.vcf in the files directory and offered
        // as text/x-vcard.
        intent = continueAndGetStartedIntent(("MECARD:N:Neri,Sara;TEL:0611122233;EMAIL:sara@neri.it;;"));
        assertEquals("text/x-vcard", intent.getType());
        assertTrue(intent.getData().getPath().endsWith("/temp.vcf"));
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "temp.vcf").toPath()))
                .contains("TEL;type=HOME:0611122233\r\nEMAIL;type=INTERNET;type=WORK:sara@neri.it\r\n"));

        // An event without an end, and plain text, start nothing but are still saved. The eight
        // scans in this test therefore leave eight history rows.
        assertNull(continueAndGetStartedIntent(("BEGIN:VEVENT\nDTSTART:20240102\nEND:VEVENT")));
        assertNull(continueAndGetStartedIntent(("just some words")));
        assertEquals(8, HistoryTest.rows(activity).getCount());
    }

    @Test
    public void leavingTheScanTabClosesTheScanner() {
        // Leaving the tab and coming back is expected to show the start screen rather than the
        // camera, with no back-stack entry left behind.
        activity.selectTab(MainActivity.TabType.WEB);
        assertTrue(shown() instanceof WebFragment);
        activity.selectTab(MainActivity.TabType.SCAN);
        assertTrue(shown() instanceof StartScanFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
