/*
 * Opens the app's SQLite database and builds or migrates its schema by running SQL scripts loaded
 * through PayloadUtils.readAsset. Creation runs one script. An upgrade runs three scripts in a
 * fixed order inside one transaction: back up user data, alter the tables, then restore the data.
 * doExecuteScript splits each script on ';' and executes it one statement at a time. A failure
 * rolls back the whole step and is logged, not rethrown, by onCreate and onUpgrade.
 */
package com.dalrivia.snap_share_qr.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalrivia.snap_share_qr.PayloadUtils;

import java.util.StringTokenizer;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "MainDatabaseHelper";
    /**
     * Kept so the script files can be loaded when create or upgrade runs.
     */
    private Context c;
    /**
     * When this value is higher than the version stored on a device, SQLiteOpenHelper calls
     * onUpgrade.
     */
    private static final int DB_VERSION = 7;
    public static final String DB_NAME = "qrcode_reader.db";

	public DatabaseHelper(Context context) {
	    super(context, DB_NAME, null, DB_VERSION);
        c = context;
    }

	// Runs every ';'-separated statement of the given asset script; a failing statement or an
	// unreadable script is thrown on, so the caller's transaction is not committed
	private void doExecuteScript(SQLiteDatabase db, String scriptName) {
		Log.i(TAG,"starting doExecuteScript, scriptName: "+scriptName);
		try{
			byte[] scriptbuff = PayloadUtils.readAsset(c, scriptName);
			// The bytes are decoded with the platform default charset.
			String scriptStr = new String(scriptbuff);
			// Every ';' ends a statement, so a script may use ';' only as a statement terminator.
			StringTokenizer tok = new StringTokenizer(scriptStr, ";");
			while(tok.hasMoreTokens()){
				String stat = tok.nextToken();
				if(PayloadUtils.isNotBlank(stat)){
					// Splitting drops the ';', so it is added back; blank tokens, such as the
					// whitespace after the last ';', are skipped.
					String statToExec = stat+";";
					Log.d(TAG, "before executing stat: " + statToExec);
					db.execSQL(statToExec);
				}
			}
		} catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
			throw ex;
		}
		Log.i(TAG,"ending doExecuteScript");
	}
	
	
	private void doBackupUserData(SQLiteDatabase db) {
		Log.i(TAG,"starting doBackupUserData...");
		doExecuteScript(db, "backup_user_data.sql");
		Log.i(TAG,"user data backup done");
	}
	
	private void doRestoreUserData(SQLiteDatabase db) {
		Log.i(TAG,"starting doRestoreUserData...");
		doExecuteScript(db, "restore_user_data.sql");
		Log.i(TAG,"user data restore done");
	} 
	
	private void doAlterTable(SQLiteDatabase db){
		Log.i(TAG,"starting doAlterTable...");
		doExecuteScript(db, "alter_table.sql");
		Log.i(TAG,"user data alter table done");
	}
	
	/**
	 * Opens no transaction of its own; onCreate wraps it in one.
	 */
	public void doCreateDatabase(SQLiteDatabase db){
		Log.i(TAG,"starting doCreateDatabase...");
		doExecuteScript(db, "create_db.sql");
		Log.i(TAG,"database created");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG,"starting onCreate...");
		// A failing script statement skips setTransactionSuccessful, so nothing of it is committed.
		try{
			db.beginTransaction();
			doCreateDatabase(db);
			db.setTransactionSuccessful();
		} catch(Exception ex){
			Log.e(TAG,"error in onCreate: "+ex.getMessage(),ex);
		} finally{
			db.endTransaction();
		}
		Log.i(TAG,"... onCreate end");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion);
		// The backup must run before alter_table.sql changes the schema, and the restore must run
		// after it. The same three scripts run whatever the old and new versions are. A failing
		// statement leaves the transaction unmarked, so endTransaction rolls back all three
		// scripts.
		try{
			db.beginTransaction();
			doBackupUserData(db);
			doAlterTable(db);
			doRestoreUserData(db);
			db.setTransactionSuccessful();
			Log.i(TAG,"database upgraded");
		} catch(Exception ex){
			Log.e(TAG,"error in onUpgrade: "+ex.getMessage(),ex);
		} finally{
			db.endTransaction();
		}
	}

}
