/*
 * Exercises the Settings tab of a launched MainActivity. It covers the version line, and the
 * language spinner with its stored choice, retitled tabs and locale-dependent dates. It also
 * covers emptying history, and the per-field mail address dialogs with validation, duplicate
 * checks, deletion and picking from contacts. A test ContentProvider registered under the contacts
 * authority answers the contact lookup. Results are read back through PreferenceStore under keys
 * such as Language and SP_MAILCC. The last test checks PreferenceStore lists and AddressAdapter
 * check counting directly, without the screen.
 */
package com.dalrivia.snap_share_qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrivia.snap_share_qr.b.AddressAdapter;
import com.dalrivia.snap_share_qr.b.HistoryAdapter;
import com.dalrivia.snap_share_qr.b.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    /** The system's contacts, which the host provides: contact 7 has one e-mail address, others none. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns a cursor with the two columns every time. A row is added only when the first
         * selection argument is 7, so any other contact id gives an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME});
            if ("7".equals(args[0])) cursor.addRow(new Object[]{"jo@x.it", "Jo"});
            return cursor;
        }

        /**
         * The other provider operations return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        activity = AppStart.launch().get();
    }

    /** Opens the Settings tab and lets the screen draw, which reports the spinner's selection. */
    private View openSettings() {
        activity.selectTab(MainActivity.TabType.SETTINGS);
        // Advancing the main looper by one second lets layout run, which makes the spinner report
        // its selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId()).getView();
    }

    @Test
    public void showsTheVersionName() {
        assertEquals("1.0", HistoryTest.line(openSettings(), R.id.version));
    }

    @Test
    public void pickingALanguageSavesItRetitlesTheTabsAndDatesFollowIt() {
        Spinner languages = openSettings().findViewById(R.id.spinner_language);
        Object settings = activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId());
        // Three languages are offered, and with nothing stored the language_2 entry starts
        // selected.
        assertEquals(3, languages.getCount());
        assertEquals(activity.getString(R.string.language_2), languages.getSelectedItem());

        // Picking row 0 is expected to store it, retitle the tabs in Italian and rebuild the
        // screen, so the shown SettingsFragment is a new instance.
        languages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("it", new PreferenceStore().load("Language", "", activity));
        assertEquals("Cronologia", ((TextView) activity.getSupportActionBar().getTabAt(1).getCustomView()
                .findViewById(R.id.history_tab_icon_title)).getText().toString());
        Object shown = activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId());
        assertTrue(shown instanceof SettingsFragment && shown != settings);

        // A new history row is rendered through a fresh adapter. Its timestamp must match the
        // Italian pattern applied to the row's parsed DATA column.
        HistoryTest.keep(activity, HistoryTest.text("x"));
        HistoryAdapter adapter = new HistoryAdapter(activity, R.layout.history_item_row);
        Cursor rows = HistoryTest.rows(activity);
        adapter.swapCursor(rows);
        rows.moveToFirst();
        String date = rows.getString(rows.getColumnIndex("DATA"));
        String expected = new java.text.SimpleDateFormat("EEE d MMM HH:mm:ss", java.util.Locale.ITALIAN).format(parse(date));
        assertEquals(expected, HistoryTest.line(adapter.getView(0, null, null), R.id.txtTimeStamp));
    }

    /**
     * Turns the checked ParseException into an AssertionError so the helper can be used inside an
     * expression.
     */
    private static java.util.Date parse(String date) {
        try {
            return PayloadUtils.parseTimestamp(date);
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Saves the given language, reopens Settings and reports which spinner row it selects.
     */
    private int languageRow(String stored) {
        new PreferenceStore().save("Language", stored, activity);
        activity.showFragment(SettingsFragment.class);
        HistoryTest.idle();
        View settings = activity.getSupportFragmentManager().findFragmentById(MainActivity.getContainerId()).getView();
        return ((Spinner) settings.findViewById(R.id.spinner_language)).getSelectedItemPosition();
    }

    @Test
    public void theLanguageRowFollowsTheStoredOrDeviceLanguage() {
        // Stored de, it and fr map to rows 2, 0 and 1. An empty value falls back to the default
        // locale, so German gives row 2 again.
        assertEquals(2, languageRow("de"));
        assertEquals(0, languageRow("it"));
        assertEquals(1, languageRow("fr"));
        java.util.Locale.setDefault(java.util.Locale.GERMAN);
        assertEquals(2, languageRow(""));
    }

    @Test
    public void emptyHistoryAsksThenDeletesEveryRowAndFile() throws Exception {
        HistoryTest.keep(activity, HistoryTest.text("one"));
        HistoryTest.keep(activity, HistoryTest.text("two"));
        // An extra file in the files directory is expected to be deleted too, since the test
        // checks the directory ends up empty.
        assertTrue(new File(activity.getFilesDir(), "counter-A_1.xml").createNewFile());

        openSettings().findViewById(R.id.empty_history_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_delete_all_history), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HistoryTest.idle();

        assertEquals(0, HistoryTest.rows(activity).getCount());
        assertEquals(0, activity.getFilesDir().listFiles().length);
        // The toast's xxx placeholder is expected to hold the number of deleted rows, here 2.
        assertEquals(activity.getString(R.string.delete_all_history).replace("xxx", "2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachMailFieldKeepsItsOwnAddressList() {
        View settings = openSettings();
        settings.findViewById(R.id.sendmail_cc_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.txtAddress);
        ListView list = dialog.findViewById(R.id.list);

        // An invalid address only shows a toast. The keyboard's Done action adds the address like
        // the button and clears the input, and a repeated address is refused.
        input.setText("not an address");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals(activity.getString(R.string.invalid_mail), ShadowToast.getTextOfLatestToast());
        input.setText("a@b.it");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.add_mail_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        input.setText("a@b.it");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertEquals(activity.getString(R.string.already_mail), ShadowToast.getTextOfLatestToast());
        input.setText("c@d.it");
        dialog.findViewById(R.id.btnAdd).performClick();
        // The list is looked up again after adding. The stored value puts the newest address
        // first, joined by a comma.
        list = dialog.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("c@d.it,a@b.it", new PreferenceStore().load("SP_MAILCC", "", activity));

        // Measuring and laying out the list creates its row views so a checkbox can be ticked.
        // Ticking row 1, the older address, and deleting leaves only the newest one.
        list.measure(0, 0);
        list.layout(0, 0, 320, 200);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.rdbDefault)).setChecked(true);
        dialog.findViewById(R.id.DeleteButton).performClick();
        assertEquals("[c@d.it]", new PreferenceStore().getList("SP_MAILCC", activity).toString());
        ((CheckBox) dialog.findViewById(R.id.SelectAllCheckBox)).setChecked(true);
        dialog.findViewById(R.id.DeleteButton).performClick();
        assertEquals("", new PreferenceStore().load("SP_MAILCC", "", activity));
        assertEquals(View.GONE, dialog.findViewById(R.id.list).getVisibility());
        dialog.findViewById(R.id.CompletedButton).performClick();

        // Each field reads its own key, so an address saved under SP_MAILTO appears in the To
        // dialog.
        new PreferenceStore().save("SP_MAILTO", "to@x.it", activity);
        settings.findViewById(R.id.sendmail_to_button).performClick();
        HistoryTest.idle();
        list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("to@x.it", list.getAdapter().getItem(0));
    }

    @Test
    public void contactsButtonPutsTheContactsFirstEmailInTheField() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openSettings().findViewById(R.id.sendmail_bcc_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // The contacts button starts a pick activity for a result. Replying with contact 7 puts
        // that contact's e-mail into the address box.
        dialog.findViewById(R.id.btnContacts).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("jo@x.it", ((EditText) dialog.findViewById(R.id.txtAddress)).getText().toString());

        // Contact 8 has no e-mail row, so the box is left alone and a toast is shown instead.
        dialog.findViewById(R.id.btnContacts).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
        assertEquals(activity.getString(R.string.Contacts_noemail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressesAreValidatedAndKeptNewestFirst() {
        assertTrue(PayloadUtils.isValidEmail("a.b@c.it"));
        assertFalse(PayloadUtils.isValidEmail("a@"));
        // A null address is expected to be rejected rather than throw.
        assertFalse(PayloadUtils.isValidEmail(null));

        PreferenceStore store = new PreferenceStore();
        // A key never saved is expected to give a one-element list holding an empty string, not an
        // empty list.
        assertEquals(java.util.Arrays.asList(""), store.getList("K", activity));
        store.add("a@b.it", "K", activity);
        store.add("c@d.it", "K", activity);
        // Each add goes to the front of the list, so the second address comes first.
        assertEquals(java.util.Arrays.asList("c@d.it", "a@b.it"), store.getList("K", activity));
        assertTrue(store.contains("a@b.it", "K", activity));
        assertFalse(store.contains("x@b.it", "K", activity));
        store.remove("c@d.it", "K", activity);
        assertEquals(java.util.Arrays.asList("a@b.it"), store.getList("K", activity));
        store.add("xa@b.it", "K", activity);
        store.remove("a@b.it", "K", activity);
        assertEquals(java.util.Arrays.asList("xa@b.it"), store.getList("K", activity));

        store.add("c@d.it", "K", activity);
        AddressAdapter adapter = new AddressAdapter(activity, R.layout.settings_address_row, store.getList("K", activity));
        // With allChecked set, every rendered row is ticked. Rendering positions 0, 1 and 0 again
        // with a recycled view is expected to give a count of 2, the number of distinct rows.
        adapter.allChecked = true;
        View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        adapter.getView(0, row, null);
        assertEquals(2, (int) adapter.checkedCount);
    }
}
