/*
 * Shows the current folder as a list: two fixed rows (create a backup, Google Drive), a ".." row
 * except at rootDir, then sorted subfolders, then .db and .sql files. A tap is routed by the row's
 * type. Creating a backup writes a timestamped .db copy into currentDir and rebuilds the list.
 * Folder rows move currentDir. File rows ask for confirmation before restoring. A successful local
 * restore, or a restore reported back by GoogleDriveActivity, goes through finishWithAction.
 */
package jp.melvono.hiron.Diagrams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.melvono.hiron.Diagrams.database.DBVersionDataSource;
import jp.melvono.hiron.Diagrams.gui.BackupFileListAdapter;
import jp.melvono.hiron.Diagrams.util.DBCopy;
import jp.melvono.hiron.Diagrams.util.FileInfo;
import jp.melvono.hiron.Diagrams.util.MyAdMob;
import jp.melvono.hiron.Diagrams.util.MyStrage;
import jp.melvono.hiron.Diagrams.util.SDCheck;

/**
 * Backs the database up to a file on external storage, restores it from a .db copy or an .sql
 * backup, and hands Google Drive to GoogleDriveActivity. After a restore it ends with RESULT_OK and
 * action 1, so that the caller shows everything again.
 */
public class BackupActivity extends Activity {
	/**
	 * onActivityResult never compares the request code, so this value only tags the Drive request;
	 * every RESULT_OK result that carries data is read as a Drive answer.
	 */
	static final int REQUEST_GOOGLEDRIVE = 1;
	MyAdMob myAdMob = null;
	/** 最初に開いたフォルダ。ここでは".."を出さない */
	private File rootDir;
	/** 表示中のフォルダ */
	private File currentDir;
	/**
	 * This list is rebuilt on every updateList call and handed to the adapter, so a list position
	 * is also an index into it; onItemClick relies on that.
	 */
	private List<FileInfo> fileList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		setTitle(getString(R.string.app_name) + ":バックアップ");

		// rootDir stays fixed for the activity's life; updateList compares each folder it shows
		// against it to decide whether to add "..".
		rootDir = new File(new MyStrage().getExStorage());
		updateList(rootDir);

		ListView list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ".." row only exists below rootDir, so the FILEINFO_UP case never climbs
				// above the starting folder.
				FileInfo info = fileList.get(position);
				switch (info.type) {
				case FileInfo.FILEINFO_CREATE:
					createBackup();
					break;
				case FileInfo.FILEINFO_GOOGLEDRIVE:
					selectGoogleDrive();
					break;
				case FileInfo.FILEINFO_UP:
					updateList(currentDir.getParentFile());
					break;
				case FileInfo.FILEINFO_DIR:
					updateList(new File(currentDir, info.filename));
					break;
				case FileInfo.FILEINFO_FILE:
					confirmRestore(new File(currentDir, info.filename));
					break;
				}
			}
		});

		// 広告表示
		myAdMob = new MyAdMob();
		myAdMob.show_admob(this, (LinearLayout) findViewById(R.id.AdMob));
	}

	@Override
	public void onDestroy() {
		if (myAdMob != null) {
			myAdMob.destroy();
		}
		super.onDestroy();
	}

	/*
	 * フォルダの内容を表示（作成、Google Drive、..、フォルダ、バックアップファイルの順）
	 */
	private void updateList(File dir) {
		// currentDir is set before anything else because createBackup and the click handler
		// resolve names against it.
		currentDir = dir;
		fileList = new ArrayList<FileInfo>();
		addRow(FileInfo.FILEINFO_CREATE, "ここにバックアップを作成");
		addRow(FileInfo.FILEINFO_GOOGLEDRIVE, "Google Drive");
		if (!dir.equals(rootDir)) {
			addRow(FileInfo.FILEINFO_UP, "..");
		}

		List<FileWrapper> dirs = new ArrayList<FileWrapper>();
		List<FileWrapper> files = new ArrayList<FileWrapper>();
		// listFiles returns null when the folder can't be read; then only the fixed rows (and
		// "..") are shown.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File file : children) {
				if (file.isDirectory()) {
					dirs.add(new FileWrapper(file));
				} else if (file.getName().endsWith(".db") || file.getName().endsWith(".sql")) {
					files.add(new FileWrapper(file));
				}
			}
		}
		// Folders and files are sorted separately so that every folder comes before every file.
		Collections.sort(dirs);
		Collections.sort(files);
		for (FileWrapper wrapper : dirs) {
			addRow(FileInfo.FILEINFO_DIR, wrapper.getFile().getName());
		}
		for (FileWrapper wrapper : files) {
			addRow(FileInfo.FILEINFO_FILE, wrapper.getFile().getName());
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new BackupFileListAdapter(this, fileList));
	}

	private void addRow(int type, String filename) {
		FileInfo info = new FileInfo();
		info.type = type;
		info.filename = filename;
		fileList.add(info);
	}

	/*
	 * 表示中のフォルダに日時の名前でバックアップを作成
	 */
	private void createBackup() {
		// When the check fails, the method returns before relisting, so the rows stay as they
		// were.
		if (!new SDCheck().check(this)) {
			return;
		}
		// The name is precise only to the second, so two backups made within one second get the
		// same file name.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(new Date()) + ".db";
		try {
			new DBCopy().fromDB(this, new File(currentDir, name));
			Toast.makeText(this, name + " にバックアップしました", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, "バックアップに失敗しました", Toast.LENGTH_LONG).show();
		}
		// The list is rebuilt on success and on failure alike, so a new file shows up at once.
		updateList(currentDir);
	}

	/**
	 * The cancel button has no listener, so cancelling just closes the dialog and leaves the data
	 * untouched.
	 */
	private void confirmRestore(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setTitle("確認");
		builder.setMessage(file.getName() + " から復元していいですか？\n今のデータは上書きされます。");
		builder.setPositiveButton("復元", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restore(file);
			}
		});
		builder.setNegativeButton("キャンセル", null);
		builder.create().show();
	}

	/*
	 * .dbはファイルごと、.sqlはSQLを実行して復元
	 */
	private void restore(File file) {
		try {
			// Only the ".sql" suffix is tested; every other listed file (that is, .db) is copied
			// over the database.
			if (file.getName().endsWith(".sql")) {
				DBVersionDataSource dataSource = new DBVersionDataSource(this);
				dataSource.open();
				dataSource.restoreBackup(file.getPath());
				dataSource.close();
			} else {
				new DBCopy().toDB(this, file);
			}
		} catch (IOException e) {
			// On failure no result is set and the activity stays open, so the caller refreshes
			// nothing.
			Toast.makeText(this, "復元に失敗しました", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, "復元しました", Toast.LENGTH_LONG).show();
		// Action 1 tells the caller to reload, because the data it shows has been replaced.
		finishWithAction(1);
	}

	private void selectGoogleDrive() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setTitle("Google Drive");
		// 1: バックアップ 2: 復元 (GoogleDriveActivityのmode)
		builder.setItems(new String[] { "Google Driveへバックアップ", "Google Driveから復元" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
						// which is the 0-based item index, so the first item starts mode 1
						// (backup) and the second mode 2 (restore).
						intent.putExtra("mode", which + 1);
						startActivityForResult(intent, REQUEST_GOOGLEDRIVE);
					}
				});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled result or one without data is ignored without a message.
		if (resultCode != RESULT_OK || intent == null) {
			return;
		}
		// A missing "action" extra reads as -1 and falls to the default failure message. Only
		// action 1 closes this screen as well.
		switch (intent.getIntExtra("action", -1)) {
		case 0:
			Toast.makeText(this, "Google Driveにバックアップしました", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(this, "Google Driveから復元しました", Toast.LENGTH_LONG).show();
			finishWithAction(1);
			break;
		case -2:
			Toast.makeText(this, "Google Driveの利用を許可してから、もう一度お試しください", Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this, "Google Driveとの通信に失敗しました", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * The result is set before finish() so that it reaches the activity that started this one.
	 */
	private void finishWithAction(int action) {
		Intent intent = new Intent();
		intent.putExtra("action", action);
		setResult(RESULT_OK, intent);
		finish();
	}
}
