/*
 * Wraps the default SharedPreferences with typed save and load pairs for app settings; each save
 * commits synchronously and each load supplies its own default. Some keys carry extra behaviour:
 * the timetable-new flag is cleared on its first true read, and the special-table values are tied
 * to a saved MMDD date and reset for every setting from SettingDataSource once the date no longer
 * matches, while each special-table write refreshes all widgets. The class also picks
 * PendingIntent flags by SDK level, triggers backup and restore through BackupManager, and sends a
 * refresh broadcast.
 */
package jp.melvono.hiron.Diagrams.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import jp.melvono.hiron.Diagrams.Widget;
import jp.melvono.hiron.Diagrams.database.Setting;
import jp.melvono.hiron.Diagrams.database.SettingDataSource;

public class MyPref {
	/**
	 * Below API 31 only FLAG_CANCEL_CURRENT is returned; from 31 on FLAG_IMMUTABLE is added, since
	 * Android 12 requires each PendingIntent to declare its mutability.
	 */
	public static int pendingFlags(){ // for Android 12 PendingIntent flags
		return (android.os.Build.VERSION.SDK_INT < 31) ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}
	/**
	 * Same API 31 split, but it updates the extras of an existing PendingIntent instead of
	 * cancelling it, and from 31 on marks it mutable.
	 */
	public static int pendingActivityFlags() {
		return (android.os.Build.VERSION.SDK_INT < 31) ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
	}
	public static void moveActivityToBack(Activity activity) {
		// Does nothing below API 23, where UsageStatsManager.isAppInactive does not exist; from 23
		// on, the task is moved back only while the system reports the app as active.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			UsageStatsManager usm = (UsageStatsManager)activity.getSystemService(Context.USAGE_STATS_SERVICE);
			if(!usm.isAppInactive(activity.getPackageName()))
				activity.moveTaskToBack(true);
		}
	}

	// 現在の設定の保存
	public static void saveCurrent(Context context, int set) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putInt("current_setting", set);
		// commit writes to storage synchronously on the calling thread, and every setter in this
		// class does the same.
		e.commit();
	}
	public static int loadCurrent(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		// Returns -1 when nothing has been saved.
		return spref.getInt("current_setting", -1);
	}
	// 短タップアクションの登録
	public static void saveShortTap(Context context, int set) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putInt("short_tap", set);
		e.commit();
	}
	public static int loadShortTap(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		// An unset short tap reads as 0, while the long tap below defaults to 3.
		return spref.getInt("short_tap", 0);
	}
   // 長タップアクションの登録
	public static void saveLongTap(Context context, int set) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putInt("long_tap", set);
		e.commit();
	}
	public static int loadLongTap(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		return spref.getInt("long_tap", 3);
	}
  // 画面オフでストップ
	public static void saveStopOffScreen(Context context, Boolean set) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putBoolean("stop_offscreen", set);
		e.commit();
	}
	public static Boolean loadStopOffScreen(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		return spref.getBoolean("stop_offscreen", false);
	}
	// 3G 自動切替等
	public static void saveAuto3G(Context context, Boolean set) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putBoolean("auto_3g", set);
		e.commit();
	}
	public static Boolean isAuto3G(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		return spref.getBoolean("auto_3g", false);
	}
	// アップロードユーザー名とパスワード記憶用
	public static void saveUserAndPass(Context context, String user, String pass) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		// Both values are written in a single commit, so they are stored together; the loaders
		// below return an empty string when nothing is stored.
		e.putString("upload_user", user);
		e.putString("upload_password", pass);
		e.commit();
	}
	public static String loadUser(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		return spref.getString("upload_user", "");
	}
	public static String loadPassword(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		return spref.getString("upload_password", "");
	}
	// タイムテーブル一新信号 take したら即消す注意！
	public static void setTimeTableNew(Context context, Boolean is) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putBoolean("timetable_new", is);
		e.commit();
	}
	/**
	 * Read-and-clear: a true value is returned once and the stored flag is reset to false in the
	 * same call, so a second call returns false until setTimeTableNew(true) runs again.
	 */
	public static Boolean isTimeTableNew(Context context) {
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		Boolean is = spref.getBoolean("timetable_new", false);
		if(is){ // 使用時点でリセット
			SharedPreferences.Editor e = spref.edit();
			e.putBoolean("timetable_new", false);
			e.commit();
		}
		return is;
	}
	// 特定の日付もタイムテーブルに合わせるか
	public static void setSpecialTable(Context context, int month, int day, int id, int week){// 1:0 2:1 それ以外:2 として保存
		// Zero-padded MMDD date key, e.g. month 3 and day 7 give "0307", the exact string
		// getSpecialTable compares against.
		String date = String.format("%02d%02d", month, day);
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = spref.edit();
		e.putString("special_table", date);
		// One date string is shared by all settings, while each id keeps its own value under
		// "special_table" plus the id; writing for a new date replaces the date but leaves other
		// ids' values until getSpecialTable resets them.
		switch (week) {
		case 1:
			e.putInt("special_table" + id, 0);
			break;
		case 2:
			e.putInt("special_table" + id, 1);
			break;
		default:
			e.putInt("special_table" + id, 2);
			break;
		}
		e.commit();
		// All widgets are refreshed after the commit, so they are redrawn from the new value.
		Widget widget = new Widget();
		widget.updateAllWidgets(context);
	}
	// 保存された日付と一致すれば設定ごとの値を返し、違えば全設定をリセットする
	public static int getSpecialTable(Context context, int month, int day, int id) {
		String saved_date = null;
		String date = String.format("%02d%02d", month, day);
		SharedPreferences spref = PreferenceManager.
									getDefaultSharedPreferences(context);
		// Stays null when the key has never been written or was removed by the reset below.
		saved_date = spref.getString("special_table", saved_date);
		if(saved_date != null){
			// On a matching date, -1 is returned for an id that was never set.
			if(date.equals(saved_date))
				return spref.getInt("special_table" + id, -1) ;
			else{
				// On a mismatch, e.g. "0307" stored but "0308" asked, the date key is removed and
				// every setting id gets -1, so values from an earlier day do not carry over; this
				// opens SettingDataSource and so does database I/O on the caller's thread.
				SharedPreferences.Editor e = spref.edit();
				e.putString("special_table", null);
				SettingDataSource sds = new SettingDataSource(context);
				sds.open();
				List<Setting> sets = sds.getAllSetting();
				 sds.close();
				for(int i=0; i < sets.size(); i++)
					e.putInt("special_table" + sets.get(i).getId(), -1) ;
				e.commit();
				return -1;
			}
		}
		return -1; // 保存されていない状態で呼ばれた
	}

	public static void setBackup(Context context) {
		// Only marks this package's backup data as changed; the system schedules the backup
		// itself.
		BackupManager.dataChanged(context.getPackageName());
	}
	public void setRestore(Context context) {
		BackupManager backupManager = new BackupManager(context);
		// Every observer callback is empty, so the caller gets no notice of progress or errors.
		backupManager.requestRestore(
			new RestoreObserver() {
				@Override
				public void restoreStarting(int numPackages) {
					// 処理開始(引数：バックアップされたアプリ数)
				}
				@Override
				public void onUpdate(int nowBackupPackage, String currentPackage) {
					// 復元中のアプリの番号と名称が渡される
				}
				@Override
				public void restoreFinished(int error) {
					// 処理終了通知(引数:エラーコード)
				}
			}
		);
	}
	private static final String ACTION_REFLESH = "jp.melvono.hiron.Diagrams.ACTION_REFLESH";
	/**
	 * Sends the refresh action with no extras; receivers must register for this exact action
	 * string.
	 */
	public static void sendBroadcast(Context context) {
		Intent intent = new Intent(ACTION_REFLESH);
		context.sendBroadcast(intent);
	}
}
