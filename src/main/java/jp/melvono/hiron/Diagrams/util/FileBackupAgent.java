/*
 * Registers the app's data.db database file and its default shared preferences with Android's
 * backup service, and runs each backup and restore pass while holding a shared static lock. After
 * a restore it calls MyPref.sendBroadcast with the application context.
 */
package jp.melvono.hiron.Diagrams.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class FileBackupAgent extends BackupAgentHelper {

	static final String TAG = "DIAGRAMS";

	static final String FILES_BACKUP_KEY = "files";
	static final String FILENAME = "data.db";

	static final String PREFS_BACKUP_KEY = "prefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        FileBackupHelper files = null;

		try {
			// FileBackupHelper names files relative to the files directory, so ../databases/
			// reaches the database directory beside it. Any exception here is swallowed, leaving
			// the agent with whichever helpers were added before it.
			files = new FileBackupHelper(getApplicationContext(), "../databases/" + FILENAME);
	        addHelper(FILES_BACKUP_KEY, files);
	        SharedPreferencesBackupHelper prefs =
	        		new SharedPreferencesBackupHelper(getApplicationContext(), getPackageName() + "_preferences");
	        addHelper(PREFS_BACKUP_KEY, prefs);
		} catch (Exception e) {
		}

    }
    // Object for intrafile synchronization
    static final Object LOCK = new Object();
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper performs backup
		Log.d(TAG, "Backup files...");
        synchronized (LOCK) {
            super.onBackup(oldState, data, newState);
        }
    }
    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
            ParcelFileDescriptor newState) throws IOException {
        // Hold the lock while the FileBackupHelper restores the file
		Log.d(TAG, "Restore files...");
        synchronized (LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
        // Runs after the lock is released, once the restored data is in place.
        MyPref.sendBroadcast(getApplicationContext());
    }
}
