/*
 * Shows the scan history as a list read from MainContentProvider through a CursorLoader, newest
 * row first, and lets the user select rows and delete them. The Edit button puts the list into
 * selection mode and shows the Delete button, the Completed button and a select-all box. Completed
 * leaves selection mode. Delete removes either every row (when select-all is checked) or the
 * checked rows with their payload files, shows a count, and returns to normal mode. Every mode
 * change goes through reloadList, which attaches a fresh HistoryAdapter and reconnects it to the
 * one loader. Tapping a row reopens its stored payload in a view-only ScanResultDialog.
 */
package com.dalrivia.snap_share_qr;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrivia.snap_share_qr.contentprovider.MainContentProvider;
import com.dalrivia.snap_share_qr.b.HistoryAdapter;

import java.util.Arrays;
import java.util.Map;

/**
 * HistoryFragment shows the history of scanned items
 */

public class HistoryFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    /**
     * Replaced by a new instance on each reloadList call. The listeners below read this field when
     * they run, so they act on whichever adapter is attached to the list at that moment.
     */
    private HistoryAdapter adapter;
    private ListView listView;
    private Button completedButton;
    private Button deleteButton;
    private Button editButton;
    private CheckBox selectAllCheckBox;


    /**
     * Builds a new adapter and sets its selectionMode and allChecked flags before any cursor
     * reaches it, so rows are drawn in the requested mode. The cursor then arrives through
     * onLoadFinished.
     */
    private void reloadList(boolean selectionMode, boolean allChecked) {
        adapter = new HistoryAdapter(getActivity(), R.layout.history_item_row);
        setListAdapter(adapter);

        adapter.selectionMode = selectionMode;
        adapter.allChecked = allChecked;

        listView =  getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The id 0 is the same on every call. The first call creates the loader through
        // onCreateLoader. Later calls reuse that loader and, if it already holds data, hand its
        // cursor to onLoadFinished again, which fills the adapter just created.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.  This
        // sample only has one Loader, so we don't care about the ID.
        Uri uri = MainContentProvider.contentUri;

        // A null projection and null selection ask for all columns of all rows. The "_id desc"
        // order puts the highest id, the newest entry, at the top.
        CursorLoader cursorLoader =
                new CursorLoader(getActivity(),
                        uri, null, null, null, "_id desc");

        return cursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "File internal storage:" + Arrays.toString(getActivity().getFilesDir().listFiles()));
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        adapter = new HistoryAdapter(getActivity(), R.layout.history_item_row);

        selectAllCheckBox = (CheckBox)view.findViewById(R.id.SelectAllCheckBox);
        editButton = (Button)view.findViewById(R.id.historyEditButton);
        completedButton = (Button)view.findViewById(R.id.historyCompletedButton);
        deleteButton = (Button)view.findViewById(R.id.historyDeleteButton);

        // The select-all box stays hidden until the Edit button is pressed.
        selectAllCheckBox.setVisibility(View.GONE);

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches stay in selection mode; only the allChecked value passed to the
                // new adapter differs.
                if (isChecked) {
                    reloadList(true,true);
                } else {
                    reloadList(true,false);
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                adapter.checkedCount = 0;

                deleteButton.setVisibility(View.VISIBLE);
                completedButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                adapter.selectionMode = true;
                selectAllCheckBox.setVisibility(View.VISIBLE);
                // A CompoundButton notifies its listener only when the state really changes. So
                // this call reloads the list only if the box was left checked; the reloadList call
                // below covers the other case.
                selectAllCheckBox.setChecked(false);

                reloadList(true,false);
            }
        });

        completedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                deleteButton.setVisibility(View.INVISIBLE);
                completedButton.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.VISIBLE);
                adapter.selectionMode = false;
                selectAllCheckBox.setVisibility(View.GONE);
                reloadList(false,false);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int deletedRows = 0;

                // Select-all passes no selection to the provider and then clears payload files as
                // a whole, instead of going through checkedItems one entry at a time.
                if(selectAllCheckBox.isChecked()==true) {
                    deletedRows = getActivity().getContentResolver().delete(MainContentProvider.contentUri, null, new String[]{});
                    PayloadUtils.deleteFilesDir(getActivity());
                } else {
                    // Only entries whose value is 1 are deleted, and each key is parsed as a long
                    // row id. The payload file goes first, then the row. The counter rises only
                    // when the provider reports exactly one deleted row, so an id that matches
                    // nothing adds 0.
                    for (Map.Entry<String,Integer> entry : adapter.checkedItems.entrySet()) {
                        String elementId = entry.getKey();
                        int value = entry.getValue();
                        if(value ==1) {
                            PayloadUtils.deletePayloadFile(getActivity(), Long.valueOf(elementId));
                            int deletedItem = getActivity().getContentResolver().delete(MainContentProvider.contentUri, "_id = " + elementId, new String[]{});
                            if(deletedItem == 1) {
                                Log.d(TAG, "Cancellato elemento id:" + elementId);
                                deletedRows++;
                            }
                        }
                    }
                }

                // Each "xxx" in the resource string is replaced by the count. For example, with 3
                // rows deleted, "xxx items deleted" becomes "3 items deleted".
                String confirmMessage = getString(R.string.delete_all_history).replaceAll("xxx", Integer.toString(deletedRows));
                Toast.makeText(getActivity(), confirmMessage, Toast.LENGTH_SHORT).show();
                adapter.checkedItems.clear();
                deleteButton.setVisibility(View.INVISIBLE);
                completedButton.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.VISIBLE);
                selectAllCheckBox.setVisibility(View.GONE);
                // If the box was checked, this fires its listener, which reloads the list in
                // selection mode. The reload on the next line runs after that and puts the list
                // back into normal mode.
                selectAllCheckBox.setChecked(false);
                reloadList(false,false);
            }
        });

        // Starts in normal mode, with only the Edit button visible.
        deleteButton.setVisibility(View.INVISIBLE);
        completedButton.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to release, so the adapter stops reading from
        // it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is first loaded here and not in onCreateView. getListView needs the fragment's
        // view, which exists only once onCreateView has returned.
        reloadList(false,false);
        listView = getListView();

        // Setting up the history list items item listener
        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                // Traversal of list view item
                ScanPayload scanPayload = ((MainApplication)getActivity().getApplication()).data;

                // Loads the payload by the row id the list passes in. The dialog only shows it: it
                // does not save it to history again and does not allow edits.
                scanPayload = PayloadUtils.loadPayloadById(getActivity(), id) ;
                ScanResultDialog resultDialog = new ScanResultDialog(getActivity());
                resultDialog.setSaveToHistory(false);
                resultDialog.setViewOnly(true);
                resultDialog.setScanData(scanPayload);
                resultDialog.show();
           }
        });
    }
}
