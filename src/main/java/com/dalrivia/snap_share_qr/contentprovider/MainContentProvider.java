/*
 * Serves the history table through a ContentProvider with two URI shapes: the whole collection,
 * and one row addressed by a numeric id. A static UriMatcher sorts each request into one of these
 * shapes. Query and delete on an item URI replace the caller's selection with an _id match on the
 * last path segment. A collection query with a null selection builds its where clause and
 * arguments from the URI through PayloadUtils.buildSelection. Insert and update accept only the
 * collection URI. The DatabaseHelper they all use is created in onCreate, which the platform runs
 * first.
 */
package com.dalrivia.snap_share_qr.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.dalrivia.snap_share_qr.PayloadUtils;
import com.dalrivia.snap_share_qr.a.DataKeys;
import com.dalrivia.snap_share_qr.a.DatabaseHelper;
import com.dalrivia.snap_share_qr.a.HistoryEntry;

public class MainContentProvider extends ContentProvider {
	
	private DatabaseHelper dbHelper;
	
	public static final String tableName = DataKeys.HISTORY_ITEMS;
	public static final Uri contentUri = Uri.parse("content://com.dalrivia.snap_share_qr.contentprovider/"+tableName);
	
	private static final int ITEMS_URI_TYPE = 10;
	private static final int ITEM_URI_TYPE = 20;
	
	/**
	 * With NO_MATCH, unknown URIs match as -1, which query, insert and update send to their
	 * default branch to throw.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.dalrivia.snap_share_qr.contentprovider", tableName, ITEMS_URI_TYPE);
		// The "#" wildcard matches only digits, so a path ending in "/42" is an item URI while a
		// non-numeric last segment matches nothing.
		uriMatcher.addURI("com.dalrivia.snap_share_qr.contentprovider", tableName + "/#", ITEM_URI_TYPE);
	}
	
	/**
	 * For rowId 42 this gives the collection URI plus "/42", which the matcher classes as
	 * ITEM_URI_TYPE.
	 */
	public static Uri buildItemUri(long rowId) {
		return Uri.parse("content://com.dalrivia.snap_share_qr.contentprovider/"+tableName + "/" + rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// An item URI deletes its own row, as query reads it.
		if (uriMatcher.match(uri) == ITEM_URI_TYPE) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// Any other URI keeps the caller's selection as given, and a null selection deletes every
		// row in the table.
		int delCount = db.delete(DataKeys.HISTORY_ITEMS, selection, selectionArgs);
		// Notify any listeners of the change
		getContext().getContentResolver().notifyChange(uri, null);
		return delCount;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(uriType) {
		case ITEMS_URI_TYPE:
			long retId = db.insert(DataKeys.HISTORY_ITEMS, null, values);
			Uri retUri = buildItemUri(retId);		
			// Notify any listeners of the change
			getContext().getContentResolver().notifyChange(uri, null);
			return retUri;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int uriType = uriMatcher.match(uri);
		String tableName = "";
		Cursor cursor = null;
		String selectionResolved = selection; 
		String[] selectionArgsResolved = selectionArgs;
		Log.d("MainContentProvider", "uri: "+uri+", uriType: "+uriType);
		Log.d("MainContentProvider", "selection: "+selection);
		switch(uriType) {
			case ITEMS_URI_TYPE:
				tableName = DataKeys.HISTORY_ITEMS;
				Log.d("MainContentProvider", tableName+" asked");
				// A caller's explicit selection takes priority over the URI. When it is null, the
				// text and items built from the URI become the where clause and its arguments.
				if (selection == null) {
					HistoryEntry he = PayloadUtils.buildSelection(uri);
					selectionResolved = he.getText();
					selectionArgsResolved = he.getItems();
				}
				break;
			case ITEM_URI_TYPE:
				tableName = DataKeys.HISTORY_ITEMS;
				String idString = uri.getLastPathSegment();
				Log.d("MainContentProvider", tableName+" asked, id: "+idString);
				// For an item URI, the caller's selection and arguments are dropped in favour of
				// the id match.
				selectionResolved = "_id = ?";
				selectionArgsResolved = new String[] {
						idString		
				};
				break;
			default:
				throw new IllegalArgumentException("MainContentProvider, Unknown URI: " + uri);
		}
		try {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(tableName);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// No grouping is applied. The cursor then registers on the request URI, so
			// notifyChange from the write methods reaches it.
			cursor = builder.query(db, projection, selectionResolved, selectionArgsResolved, null, null, sortOrder);
			// Make sure that potential listeners are getting notified
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			Log.e("MainContentProvider", e.getMessage(), e);
		}
		// If the query threw, the exception is only logged and this returns null, so callers must
		// allow for a null cursor.
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch(uriType) {
		case ITEMS_URI_TYPE:
	 		// Only the collection URI is accepted here, so callers must target rows through
	 		// selection and selectionArgs.
	 		int upCount = db.update(DataKeys.HISTORY_ITEMS, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
 	    	return upCount;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

}
