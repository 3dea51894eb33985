/*
 * Tests the scan history from saving to deleting, under Robolectric. Scans are kept through
 * ScanResultDialog the way a user keeps them, read back through MainContentProvider's content URI,
 * shown by HistoryFragment's list and HistoryAdapter, and deleted from the fragment's edit mode.
 * Three tests start the app with AppStart.launch so that MainActivity is in its running state. The
 * adapter, provider and database tests work directly on the application context. The static
 * helpers idle, rows and historyList are also called from LocationTest and QroneTest. The last two
 * tests write an old database file before DatabaseHelper opens it, then check the upgrade result.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivia.snap_share_qr.a.DataKeys;
import com.dalrivia.snap_share_qr.a.DatabaseHelper;
import com.dalrivia.snap_share_qr.a.HistoryEntry;
import com.dalrivia.snap_share_qr.b.HistoryAdapter;
import com.dalrivia.snap_share_qr.contentprovider.MainContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The counts asserted below, such as exactly two rows after two saves, assume each test starts
 * with an empty history table in a new application.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Runs the tasks already posted to the main looper, so that work posted by clicks, dialogs,
     * fragment transactions and location delivery has run before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps a scan as the user does: Continue (or Save for a finished QR-one) in the result dialog. */
    static void keep(MainActivity activity, ScanPayload payload) {
        // The dialog is built on the running activity and flagged to save to history before it is
        // shown, so the button click below goes down the saving path.
        ScanResultDialog dialog = new ScanResultDialog(activity);
        dialog.setScanData(payload);
        dialog.setSaveToHistory(true);
        dialog.show();
        // A QRONE payload is kept with its own Save-to-history button and any other type with
        // Continue. The idle afterwards lets work posted by the click run before callers query the
        // provider.
        int button = payload.payloadType == ScanPayload.PayloadType.QRONE ? R.id.btnQrOneSaveHistory : R.id.btnContinue;
        dialog.findViewById(button).performClick();
        idle();
    }

    /**
     * Builds a minimal TEXT payload: only the type and plainText are set, and every other field
     * keeps its default.
     */
    static ScanPayload text(String text) {
        ScanPayload payload = new ScanPayload();
        payload.payloadType = ScanPayload.PayloadType.TEXT;
        payload.plainText = text;
        return payload;
    }

    /**
     * Builds a QRONE payload with header type counter-A and serial SN1. Once it is saved, its
     * attachment name is built from the type and the new row's id, as the first test checks.
     */
    static ScanPayload counter() {
        ScanPayload payload = new ScanPayload();
        payload.payloadType = ScanPayload.PayloadType.QRONE;
        payload.headerType = "counter-A";
        payload.serialNumber = "SN1";
        payload.decodedMessage = "{\"header\":{\"type\":\"counter-A\"},\"body\":{\"pages\":\"12\"}}";
        return payload;
    }

    /**
     * Returns all provider rows sorted by _id, so the first inserted row comes first. This is the
     * reverse of the History list, which shows the newest row first.
     */
    static Cursor rows(Context context) {
        return context.getContentResolver().query(MainContentProvider.contentUri, null, null, null, "_id");
    }

    /** Opens the History tab and waits for its loader to fill the list. */
    static ListView historyList(MainActivity activity, int rows) throws InterruptedException {
        // Selecting the HISTORY tab replaces the fragment in the container, and idle commits that
        // transaction before the fragment is looked up.
        activity.selectTab(MainActivity.TabType.HISTORY);
        idle();
        ListView list = ((HistoryFragment) activity.getSupportFragmentManager()
                .findFragmentById(MainActivity.getContainerId())).getListView();
        // The list is filled by a loader whose results can arrive late. The loop therefore sleeps
        // 10 ms and idles, up to 200 times (about two seconds), until both the adapter count and
        // the laid-out child views equal rows. The child views matter because tests read rows with
        // getChildAt. If the wait runs out, only the count is asserted.
        for (int i = 0; i < 200 && (list.getCount() != rows || list.getChildCount() != rows); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(rows, list.getCount());
        return list;
    }

    /**
     * Returns the text of the TextView with the given id inside one list row.
     */
    static String line(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void keptScanIsSavedWithTimestampTypeAndAttachmentName() throws Exception {
        MainActivity activity = AppStart.launch().get();
        keep(activity, text("hello"));
        keep(activity, counter());

        Cursor cursor = rows(activity);
        // Two saves give two rows. Sorted by _id, the TEXT scan is first and the counter scan
        // second.
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("TEXT", cursor.getString(cursor.getColumnIndex(DataKeys.TYPE)));
        assertEquals("hello", cursor.getString(cursor.getColumnIndex(DataKeys.TEXT)));
        // The DATA column holds the save time as text, in a form that PayloadUtils.parseTimestamp
        // must be able to read back.
        assertNotNull(PayloadUtils.parseTimestamp(cursor.getString(cursor.getColumnIndex(DataKeys.DATA))));
        cursor.moveToNext();
        // The attachment name includes the row's own _id, so the test reads the id rather than
        // assuming one. For example, _id 2 gives counter-A_2.xml.
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        assertEquals("counter-A", cursor.getString(cursor.getColumnIndex(DataKeys.TYPE)));
        assertEquals("counter-A_" + id + ".xml", cursor.getString(cursor.getColumnIndex(DataKeys.ATTACHMENT_FILE_NAME)));
    }

    @Test
    public void historyTabListsScansNewestFirstAndATapOpensTheScanReadOnly() throws Exception {
        MainActivity activity = AppStart.launch().get();
        keep(activity, text("first"));
        keep(activity, text("second"));

        ListView list = historyList(activity, 2);
        // The list is newest first: position 0 is "second", which is the reverse of the provider's
        // _id order.
        assertEquals("second", line(list.getChildAt(0), R.id.txtFirstField));
        assertEquals("first", line(list.getChildAt(1), R.id.txtFirstField));

        // Tapping position 1 ("first") opens the saved scan in a ScanResultDialog. It is
        // read-only: its content is filled in, but Continue and Cancel are hidden.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ScanResultDialog dialog = (ScanResultDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("first", ((TextView) dialog.findViewById(R.id.textContent)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnContinue).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnCancel).getVisibility());
    }

    @Test
    public void editDeletesTickedRowsOrAllAndDoneLeavesSelection() throws Exception {
        MainActivity activity = AppStart.launch().get();
        keep(activity, text("one"));
        keep(activity, counter());
        keep(activity, text("three"));
        // The list now shows three, counter and one, from top to bottom.
        ListView list = historyList(activity, 3);
        View fragment = activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId()).getView();
        // Provider position 1 (in _id order) is the counter scan. An empty file is created under
        // its attachment name in the files directory, so the test can check that deleting the row
        // also removes the file.
        Cursor saved = rows(activity);
        saved.moveToPosition(1);
        String attachment = saved.getString(saved.getColumnIndex(DataKeys.ATTACHMENT_FILE_NAME));
        assertTrue(new File(activity.getFilesDir(), attachment).createNewFile());

        // Edit switches the adapter to selection mode. The list is waited on again because its
        // rows are bound again, now with their check boxes visible.
        fragment.findViewById(R.id.historyEditButton).performClick();
        list = historyList(activity, 3);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.rdbDefault).getVisibility());
        // Ticks list position 1, which is the counter scan because the list is newest first. The
        // counter scan is the row whose attachment file was created above.
        list.getChildAt(1).findViewById(R.id.rdbDefault).performClick();
        fragment.findViewById(R.id.historyDeleteButton).performClick();
        // The toast is the delete_all_history string with its xxx placeholder replaced by the
        // number of deleted rows, here 1.
        assertEquals(activity.getString(R.string.delete_all_history).replace("xxx", "1"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(activity).getCount());
        assertFalse(new File(activity.getFilesDir(), attachment).exists());

        fragment.findViewById(R.id.historyEditButton).performClick();
        ((android.widget.CheckBox) fragment.findViewById(R.id.SelectAllCheckBox)).setChecked(true);
        fragment.findViewById(R.id.historyDeleteButton).performClick();
        assertEquals(activity.getString(R.string.delete_all_history).replace("xxx", "2"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity).getCount());

        fragment.findViewById(R.id.historyEditButton).performClick();
        // Done after Edit leaves selection mode. Edit shows again, Delete becomes INVISIBLE (it
        // still takes its space in the layout) and Select All is GONE.
        fragment.findViewById(R.id.historyCompletedButton).performClick();
        assertEquals(View.VISIBLE, fragment.findViewById(R.id.historyEditButton).getVisibility());
        assertEquals(View.INVISIBLE, fragment.findViewById(R.id.historyDeleteButton).getVisibility());
        assertEquals(View.GONE, fragment.findViewById(R.id.SelectAllCheckBox).getVisibility());
    }

    @Test
    public void eachTypeGetsItsRowIconAndLines() {
        // Inserts one row per entry of the table below through the provider. Each row has an
        // explicit _id from 1 to 9, the same fixed timestamp, a type, and a value in the column
        // that type reads.
        Context context = RuntimeEnvironment.getApplication();
        // Each entry holds the type, the column, the stored value, the expected first line and the
        // expected icon drawable name. The long URL is shown cut short. Both vCard forms show last
        // name then first name. A type stored with a serial number shows "type - serial". For the
        // "other" row, the expected "9" equals that row's _id.
        String[][] rows = {
                {"URL", DataKeys.ADDRESS_URL, "http://example.com/a/very/long/path/that/is/cut", "http://example.com/a/very/long/path", "icon_url"},
                {"E-Mail", DataKeys.ADDRESS_MAIL_TO, "a@b.c", "a@b.c", "icon_email"},
                {"SMS", DataKeys.SMS_NUMBER, "123", "123", "icon_sms"},
                {"PHONE", DataKeys.PHONE_NUMBER, "+39 06", "+39 06", "icon_phone"},
                {"VCARD", DataKeys.TEXT, "BEGIN:VCARD\nN:Doe;John\nORG:Acme\nEND:VCARD", "Doe John", "icon_vcard"},
                {"VCARD", DataKeys.TEXT, "MECARD:N:Doe,Jane;ORG:Acme;;", "Doe Jane", "icon_vcard"},
                {"CALENDAR", DataKeys.CALENDAR_SUMMARY, "Meeting", "Meeting", "icon_calendar"},
                {"error-list", DataKeys.SERIAL_NUMBER, "SN9", "error-list - SN9", "icon_qrcode"},
                {"other", DataKeys.TEXT, "x", "9", "icon_generic"},
        };
        for (int i = 0; i < rows.length; i++) {
            ContentValues values = new ContentValues();
            values.put("_id", i + 1);
            // A single timestamp is used for every row, so each row's time line can be compared
            // with one expected string.
            values.put(DataKeys.DATA, "2024/01/02 03.04.05.006");
            values.put(DataKeys.TYPE, rows[i][0]);
            values.put(rows[i][1], rows[i][2]);
            context.getContentResolver().insert(MainContentProvider.contentUri, values);
        }
        // The adapter gets the cursor through swapCursor, with no fragment or loader involved.
        // Passing a null convertView to getView inflates a new row for each position.
        HistoryAdapter adapter = new HistoryAdapter(context, R.layout.history_item_row);
        adapter.swapCursor(rows(context));
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(rows[i][3], line(row, R.id.txtFirstField));
            assertEquals("Tue 2 Jan 03:04:05", line(row, R.id.txtTimeStamp));
            // The icon is checked by resource id, looked up from the drawable name. The name is
            // passed as the assertion message, so a failure shows which type went wrong.
            int icon = context.getResources().getIdentifier(rows[i][4], "drawable", context.getPackageName());
            assertEquals(rows[i][4], icon, shadowOf(((ImageView) row.findViewById(R.id.historyIcon)).getDrawable()).getCreatedFromResId());
        }
        // Position 4 is the BEGIN:VCARD row, whose second line shows its ORG value.
        assertEquals("Acme", line(adapter.getView(4, null, null), R.id.txtSecondField));
    }

    @Test
    public void queryParametersBecomeASelectionAndAnItemUriReturnsOrDeletesItsRow() {
        Context context = RuntimeEnvironment.getApplication();
        // buildSelection turns each query parameter into a "column = ?" clause, joins them with
        // "and", and passes the decoded values as arguments, so "a%20b" becomes "a b". A URI with
        // no query gives empty selection text.
        HistoryEntry selection = PayloadUtils.buildSelection(Uri.parse(MainContentProvider.contentUri + "?TIPO=URL&N_SERIALE=a%20b"));
        assertEquals("TIPO = ? and N_SERIALE = ?", selection.getText());
        assertArrayEquals(new String[]{"URL", "a b"}, selection.getItems());
        assertEquals("", PayloadUtils.buildSelection(MainContentProvider.contentUri).getText());

        // In a new table these rows get _id 1 (URL) and _id 2 (TEXT), and buildItemUri(2) below
        // relies on that.
        for (String type : new String[]{"URL", "TEXT"}) {
            ContentValues values = new ContentValues();
            values.put(DataKeys.TYPE, type);
            context.getContentResolver().insert(MainContentProvider.contentUri, values);
        }
        // A query parameter on the content URI filters rows: TIPO=URL matches only the first row.
        Cursor urls = context.getContentResolver().query(Uri.parse(MainContentProvider.contentUri + "?TIPO=URL"), null, null, null, null);
        assertEquals(1, urls.getCount());
        // buildItemUri(2) addresses the TEXT row alone. A query on it returns exactly that row,
        // and a delete on it removes one row and leaves one.
        Cursor item = context.getContentResolver().query(MainContentProvider.buildItemUri(2), null, null, null, null);
        assertTrue(item.moveToFirst());
        assertEquals("TEXT", item.getString(item.getColumnIndex(DataKeys.TYPE)));
        assertEquals(1, item.getCount());
        assertEquals(1, context.getContentResolver().delete(MainContentProvider.buildItemUri(2), null, null));
        assertEquals(1, rows(context).getCount());
    }

    @Test
    public void aReusedRowViewShowsItsOwnRowsBoxAndTick() {
        Context context = RuntimeEnvironment.getApplication();
        for (String text : new String[]{"one", "two"}) {
            ContentValues values = new ContentValues();
            values.put(DataKeys.TYPE, "TEXT");
            values.put(DataKeys.TEXT, text);
            context.getContentResolver().insert(MainContentProvider.contentUri, values);
        }
        HistoryAdapter adapter = new HistoryAdapter(context, R.layout.history_item_row);
        adapter.swapCursor(rows(context));
        // The row view inflated for position 0 is passed back as convertView for other positions,
        // the way ListView reuses views. Each bind must therefore set the box's visibility and
        // tick from the row it is bound to.
        View row = adapter.getView(0, null, null);
        CheckBox box = row.findViewById(R.id.rdbDefault);
        // Setting selectionMode on the adapter field is enough for the next bind to show the box.
        adapter.selectionMode = true;
        adapter.getView(0, row, null);
        assertEquals(View.VISIBLE, box.getVisibility());

        // A tick on position 0 must not carry over to position 1 in the reused view. Binding
        // position 0 again restores the tick from checkedItems, which is keyed by the row's _id as
        // a string ("1").
        box.setChecked(true);
        adapter.getView(1, row, null);
        assertFalse(box.isChecked());
        adapter.getView(0, row, null);
        assertTrue(box.isChecked());
        assertEquals(1, (int) adapter.checkedItems.get("1"));
        assertEquals(1, (int) adapter.checkedCount);

        // With allChecked set, each row that is bound counts as ticked, so binding both positions
        // brings checkedCount to 2.
        adapter.allChecked = true;
        adapter.getView(1, row, null);
        adapter.getView(0, row, null);
        assertEquals(2, (int) adapter.checkedCount);
    }

    /** A database left by version 6 with the given table and one row, 'kept'. */
    private static void version6Database(Context context, String table) {
        // The file goes at the path DatabaseHelper uses. The parent directory is created because
        // no database has been opened yet.
        File file = context.getDatabasePath(DatabaseHelper.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(table);
        old.execSQL("INSERT INTO history_items (_id, TIPO, TESTO) VALUES (5, 'TEXT', 'kept')");
        // The file is stamped version 6 and closed, so that DatabaseHelper finds an older version
        // when it opens the file and runs its upgrade.
        old.setVersion(6);
        old.close();
    }

    @Test
    public void upgradingAVersion6DatabaseRemakesTheTableAndKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Reads the current CREATE TABLE statement from the create_db.sql asset, with semicolons
        // removed. Dropping " AUTOINCREMENT" gives an old table that differs from the current one
        // only by that keyword.
        String table = new String(PayloadUtils.readAsset(context, "create_db.sql")).replace(";", "");
        version6Database(context, table.replace(" AUTOINCREMENT", ""));

        // getWritableDatabase runs the upgrade from version 6 to 7.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(7, db.getVersion());
        // sqlite_master keeps each table's CREATE statement, so its text shows whether the rebuilt
        // table has AUTOINCREMENT.
        Cursor schema = db.rawQuery("SELECT sql FROM sqlite_master WHERE name = ?", new String[]{DataKeys.HISTORY_ITEMS});
        assertTrue(schema.moveToFirst());
        assertTrue(schema.getString(0).contains("AUTOINCREMENT"));
        // The row copied into the new table keeps both its _id 5 and its text.
        Cursor cursor = db.rawQuery("SELECT _id, TESTO FROM history_items", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(5, cursor.getLong(0));
        assertEquals("kept", cursor.getString(1));
        assertEquals(1, cursor.getCount());
    }

    @Test
    public void anUpgradeThatFailsLeavesTheOldTableAndItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // This narrower three-column table makes the upgrade fail.
        version6Database(context, "CREATE TABLE history_items (_id INTEGER PRIMARY KEY, TIPO TEXT, TESTO TEXT)");

        // After the failed upgrade, the old row is still readable and the stored version is still
        // 6.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT TESTO FROM history_items", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("kept", cursor.getString(0));
        assertEquals(6, db.getVersion());
    }
}
