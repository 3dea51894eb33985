/*
 * Lets the user keep a per-account list of e-mail addresses in a PreferenceStore under the key
 * "SP_MAIL" plus accountName. The caller sets accountName, initialAddress and hostFragment before
 * the dialog is shown. onCreate then builds the layout through buildView, and each show reloads
 * the stored list into a fresh AddressAdapter. Adding, from the keyboard's done action or the add
 * button, goes through addAddress, which validates and de-duplicates before storing. Deleting
 * removes either the ticked rows or, when select-all is ticked, the whole list; after each add or
 * delete the list is read back from the store.
 */
package com.dalrivia.snap_share_qr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivia.snap_share_qr.b.AddressAdapter;
import com.dalrivia.snap_share_qr.b.PreferenceStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddressesDialog extends Dialog {

    /**
     * Rebuilt by every updateList call; the delete handler reads its checkedItems map to learn
     * which rows are ticked.
     */
    private AddressAdapter addressAdapter;
    private ListView addressList;
    /**
     * Latest copy read from the store; reassigned after each add, delete and show, and handed to
     * the adapter.
     */
    public List<String> addresses;
    /**
     * Copied into the input field at build time and on each show, but only when it is not empty.
     */
    public String initialAddress = "";
    /**
     * Forms every store key used here as "SP_MAIL" + accountName, so it has to be set before the
     * dialog is shown; a null value gives the key "SP_MAILnull" by Java string concatenation.
     */
    public String accountName;
    public EditText addressInput;
    private PreferenceStore store;

    public AddressesDialog(Context context) {
        super(context);
    }

    @SuppressLint("CutPasteId")
    private View buildView(){
        store = new PreferenceStore();

        // Must come before setContentView in onCreate, because Android refuses window features
        // requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = this.getLayoutInflater().inflate(R.layout.settings_addresses_dialog, null);

        addresses = new ArrayList<String>();
        addresses = store.getList("SP_MAIL"+this.accountName, this.getContext());

        addressList = (ListView)view.findViewById(R.id.list);
        updateList(addresses, false);

        // Add address form initialize
        addressInput = (EditText)view.findViewById(R.id.txtAddress);
        if (!initialAddress.equals("")){
            addressInput.setText(initialAddress);
        }
        addressInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden for any editor action, but only IME_ACTION_DONE
                        // tries to add the text; other actions return false so the default
                        // handling still runs.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String input = v.getText().toString();
                            // The field is cleared only when the address was stored, so a rejected
                            // entry stays there to be edited.
                            if (addAddress(input)) {
                                v.setText("");
                            }
                            return true;
                        }
                        return false;
                    }
                });

        // add button
        Button addButton = (Button) view.findViewById(R.id.btnAdd);

        // add onclick
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);

                String input = addressInput.getText().toString();
                if (addAddress(input)) {
                    addressInput.setText("");
                }
            }
        });


        // sys addressbook
        Button contactsButton = (Button)view.findViewById(R.id.btnContacts);

        // add onclick
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hostFragment is not null-checked here; the contact picker is started from that
                // fragment with request code 1001, and MainActivity.currentFragment records which
                // fragment started it.
                MainActivity.currentFragment = hostFragment;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                hostFragment.startActivityForResult(intent, 1001);
            }
        });

        // SelectAll Checkbox
        final CheckBox selectAllCheckBox = (CheckBox) view.findViewById(R.id.SelectAllCheckBox);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the adapter's check state changes; the stored list is left as it is.
                if (isChecked) {
                    updateList(addresses, true);
                }
                else {
                    updateList(addresses, false);
                }

            }
        });

        // Complete Button
        Button doneButton = (Button) view.findViewById(R.id.CompletedButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressesDialog.this.dismiss();
            }
        });

        // Delete button
        Button deleteButton = (Button)view.findViewById(R.id.DeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With select-all ticked, the whole key is overwritten with an empty string
                // instead of removing the entries one by one.
                if (selectAllCheckBox.isChecked()) {
                    store.save("SP_MAIL"+accountName, "", getContext());
                }
                else {
                    Iterator<Map.Entry<String, Integer>> it = AddressesDialog.this.addressAdapter.checkedItems.entrySet().iterator();
                    while(it.hasNext()) {
                        Map.Entry<String, Integer> entry =  it.next();
                        String text = entry.getKey();
                        // A value of 1 in checkedItems marks a ticked row; rows with any other
                        // value are kept.
                        if (entry.getValue() == 1) {
                            store.remove(text, "SP_MAIL" + accountName, getContext());
                        }
                    }
                }
                // Reloading from the store shows the list as it is after the deletion, with no
                // rows ticked.
                addresses = store.getList("SP_MAIL"+accountName, getContext());
                updateList(addresses, false);
            }
        });

        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The view is built on the first show only, so each show loads the list of the
                // field it was opened for.
                addresses = store.getList("SP_MAIL"+accountName, getContext());
                updateList(addresses, false);
                if (!initialAddress.equals("")){
                    addressInput.setText(initialAddress);
                }
            }
        });

        return view;
    }

    /**
     * A new adapter is made on every call, so the per-row check state is dropped and only
     * allChecked carries over.
     */
    private void updateList(List<String> addressList, boolean allChecked) {
        addressAdapter = new AddressAdapter(getContext(), R.layout.settings_address_row, addressList);
        addressAdapter.allChecked = allChecked;
        this.addressList.setAdapter(addressAdapter);

        // A list whose first entry is the empty string counts as having no addresses, and the
        // ListView is hidden; any other first entry makes it visible.
        if (addressList.get(0).equals("")) {
            this.addressList.setVisibility(View.GONE);
        }
        else {
            this.addressList.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String text) {
        Toast add_msg = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        add_msg.show();
    }

    /**
     * Returns true only when the input is a valid address not yet stored for this account and has
     * been saved. Empty input returns false with no toast, while an invalid or already stored
     * address shows its own toast. Validity comes from PayloadUtils.isValidEmail and duplicates
     * from store.contains on this account's key.
     */
    private boolean addAddress(String input) {
        if (!input.equals("")) {
            if (PayloadUtils.isValidEmail(input)) {
                if (!store.contains(input, "SP_MAIL" + accountName, getContext())) {
                    store.add(input, "SP_MAIL" + accountName, getContext());
                    showToast(getContext().getString(R.string.add_mail_ok));
                    addresses = store.getList("SP_MAIL" + accountName, getContext());
                    updateList(addresses, false);
                    return true;
                } else {
                    showToast(getContext().getString(R.string.already_mail));
                }

            } else {
                showToast(getContext().getString(R.string.invalid_mail));
            }

        }
        return false;
    } // addAddress

    /**
     * Writes into the field only once the view exists; initialAddress is not changed, so a later
     * show still refills from initialAddress when it is not empty.
     */
    public void setInitialAddress(String address) {
        if (addressInput != null) {
            addressInput.setText(address);
        }
    }
    /**
     * Fragment that launches the contact picker, so it must be set before the contacts button is
     * used.
     */
    public Fragment hostFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Any exception from buildView is logged under the tag SettingsAddressesDialog, and
        // setContentView is then not reached.
        try {
            this.setContentView(buildView());
           } catch (Exception e) {
            Log.e("SettingsAddressesDialog", e.getMessage(), e);
        }
    }
}
