/*
 * Builds the settings screen from three parts: a language spinner, a button that deletes all
 * history after confirmation, and three buttons that open one shared AddressesDialog for the TO,
 * CC or BCC address. The chosen language is saved through PreferenceStore under the key "Language"
 * and pushed to MainActivity, which also redraws the tab icons and is asked to show this fragment
 * again when the position changed. onActivityResult handles request 1001: it reads the first email
 * of the picked contact and reopens the same dialog filled in with it.
 */
package com.dalrivia.snap_share_qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivia.snap_share_qr.b.PreferenceStore;
import com.dalrivia.snap_share_qr.contentprovider.MainContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment {

    private TextView versionText;
    private Button emptyHistoryButton;
    private Button sendMailToButton;
    private Button sendMailCcButton;
    private Button sendMailBccButton;
    private Fragment fragment;
    /**
     * Holds the position set when the view was built; the listener compares against it so that a
     * callback reporting that same position does not reopen the fragment.
     */
    private int selectedLanguageIndex = 0;
    /**
     * One instance is shared by all three address buttons and by onActivityResult, so fields set
     * on it by one caller stay set for the next.
     */
    private AddressesDialog emailDialog = null;
    private String language;
    private Spinner languageSpinner;
    private PreferenceStore prefs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.settings_fragment, container, false);

        versionText = result.findViewById(R.id.version);
        versionText.setText(PayloadUtils.getAppVersion(getActivity()));

        emailDialog = new AddressesDialog(getActivity());
        // The anonymous listeners need the outer fragment, because `this` inside them is the
        // listener itself.
        fragment = this;

        prefs = new PreferenceStore();


        languageSpinner = result.findViewById(R.id.spinner_language);
        languageSpinner.setPrompt(getString(R.string.language_string));
        // The label order fixes the positions 0, 1 and 2 that the selection code below and the
        // listener's mapping depend on.
        List<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.language_1));
        categories.add(getString(R.string.language_2));
        categories.add(getString(R.string.language_3));
        ArrayAdapter<String> spinnerLanguageAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_language_item, categories);
        spinnerLanguageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(spinnerLanguageAdapter);

        String stored = prefs.load("Language", "", getActivity());
        // An empty stored value means no choice was saved yet, so the device locale's language
        // code is used instead.
        language = stored.equals("") ? Locale.getDefault().getLanguage() : prefs.load("Language", "", getActivity());


        // Language codes map to positions: language_ext_1 gives 0 and language_ext_3 gives 2,
        // while anything else, including a locale code matching neither, gives 1.
        if (language.equals(getString(R.string.language_ext_1))) {
            languageSpinner.setSelection(0);
            selectedLanguageIndex = 0;
        } else {
            if (language.equals(getString(R.string.language_ext_3))) {
                languageSpinner.setSelection(2);
                selectedLanguageIndex = 2;
            } else {
                languageSpinner.setSelection(1);
                selectedLanguageIndex = 1;
            }
        }
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The display label is mapped back to its language code; if no label matches,
                // language keeps its previous value.
                String selectedItem = parentView.getItemAtPosition(position).toString();
                if (selectedItem.equals(getString(R.string.language_1))) {
                    language = getString(R.string.language_ext_1);
                } else {
                    if (selectedItem.equals(getString(R.string.language_2))) {
                        language = getString(R.string.language_ext_2);
                    } else {
                        if (selectedItem.equals(getString(R.string.language_3))) {
                            language = getString(R.string.language_ext_3);
                        }
                    }
                }
                // This runs on every selection callback, including one for the initial position,
                // so the value is saved and applied each time.
                prefs.save("Language", language, getActivity());
                ((MainActivity) getActivity()).setLanguage(language);
                ((MainActivity) getActivity()).setupTabIcons();
                // Example: the view was built with index 0 and the user picks position 2; since 2
                // != 0, MainActivity is asked to show SettingsFragment again.
                if (position != selectedLanguageIndex) {
                    ((MainActivity) getActivity()).showFragment(SettingsFragment.class);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        emptyHistoryButton = result.findViewById(R.id.empty_history_button);
        emptyHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Because the dialog is not cancelable, only Yes or No can close it.
                builder.setMessage(getString(R.string.confirm_delete_all_history))
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The null selection passes no filter to the provider, and the
                                // returned count is the number of rows it reports as removed. The
                                // files directory is cleared whatever that count is.
                                int count = getActivity().getContentResolver().delete(MainContentProvider.contentUri, null, new String[]{});
                                PayloadUtils.deleteFilesDir(getActivity());
                                // The toast only shows for a nonzero count; every "xxx" in the
                                // string resource is replaced by the count, for example 3.
                                if (count != 0) {
                                    Log.e("SettingsFragment", "delete all history count: " + count);
                                    String msg = getString(R.string.delete_all_history).replaceAll("xxx", Integer.toString(count));
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        sendMailToButton = result.findViewById(R.id.sendmail_to_button);
        sendMailCcButton = result.findViewById(R.id.sendmail_cc_button);
        sendMailBccButton = result.findViewById(R.id.sendmail_bcc_button);

        sendMailToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The initial address is reset so a previously picked contact's email is not
                // filled in; accountName tells the dialog which address slot it is editing.
                emailDialog.hostFragment = fragment;
                emailDialog.accountName = "TO";
                emailDialog.initialAddress = "";
                emailDialog.setInitialAddress("");
                emailDialog.show();
            }
        });
        sendMailCcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailDialog.hostFragment = fragment;
                emailDialog.accountName = "CC";
                emailDialog.initialAddress = "";
                emailDialog.setInitialAddress("");
                emailDialog.show();
            }
        });
        sendMailBccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailDialog.hostFragment = fragment;
                emailDialog.accountName = "BCC";
                emailDialog.setInitialAddress("");
                emailDialog.initialAddress = "";
                emailDialog.show();
            }
        });


        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is cleared on every result, before the result code is checked.
        MainActivity.currentFragment = null;
        if (resultCode == Activity.RESULT_OK) {
            // Results with any other request code are ignored.
            if (requestCode == 1001) {
                Cursor cursor = null;
                String email = "", name = "";
                try {
                    // getData() method will have the Content Uri of the selected contact
                    Uri uri = data.getData();
                    Log.v("DEBUG", "Got a contact result: " + uri.toString());

                    // get the contact id from the Uri
                    String id = uri.getLastPathSegment();

                    // query for everything email
                    cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);

                    // Both column indexes are looked up once, before the cursor is moved.
                    int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                    int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);

                    // let's just get the first email
                    if (cursor.moveToFirst()) {
                        email = cursor.getString(emailIdx);
                        name = cursor.getString(nameIdx);
                        Log.v("DEBUG", "Got email: " + email);
                        // The dialog keeps the hostFragment and accountName last set by an address
                        // button and only gets a new initial address here.
                        emailDialog.initialAddress = email;
                        emailDialog.setInitialAddress(email);
                        emailDialog.show();
                    } else {
                        Log.w("DEBUG", "No results");
                    }
                } catch (Exception e) {
                    // Any failure, for example a null Intent or cursor, is logged and not
                    // rethrown.
                    Log.e("DEBUG", "Failed to get email data", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // This runs after success or failure: the toast appears when nothing was read,
                    // either because there were no email rows or because an exception came first.
                    if (email.length() == 0 && name.length() == 0) {
                        Toast.makeText(getActivity(), R.string.Contacts_noemail, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            Log.w("DEBUG", "Warning: activity result not ok");
        }
    }


}
