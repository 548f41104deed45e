/*
 * Reads and writes rows of the "setting" table through a MySQLiteHelper, turning each row into a
 * Setting. Callers construct it, call open() to get the writable database, run queries, then call
 * close(). Every query method uses the database field that open() sets. All queries share
 * cursorToSetting, which reads columns by position, so each query must return them in the
 * allColumns order.
 */
package jp.melvono.hiron.Diagrams.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SettingDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Order matters: cursorToSetting reads index 0 as id, then name, url, delay and priority, up
	 * to index 5 as color.
	 */
	private String[] allColumns = { "id",
			"name",
			"url",
			"delay",
			"priority",
			"color"
			};

	public SettingDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		try {
		database = dbHelper.getWritableDatabase();
		} catch (SQLException sqle) {
		}
	}

	public void close() {
		dbHelper.close();
	}

	public void checkNullColumn() {
		dbHelper.checkNullColumn(database, "setting");
	}

	//
	// 保存しているすべての設定値を取得する。priority順
	//
	public List<Setting> getAllSetting() {
		List<Setting> settings = new ArrayList<Setting>();
		// Rows come back sorted by priority, smallest first. An empty table gives an empty list;
		// null is returned only when the cursor itself is null.
		Cursor cursor = database.query("setting",
				allColumns, null, null, null, null, "priority asc");
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Setting setting = cursorToSetting(cursor);
			settings.add(setting);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return settings;
	}

	//
	// 追加
	//
	public Setting createSetting(Setting setting) {
		ContentValues values = new ContentValues();
		// A null name or url is stored as an empty string, so rows created here never hold NULL in
		// those two columns.
		if ( setting.getName() == null ) {
			values.put("name", "");
		} else {
			values.put("name", setting.getName());
		}
		if ( setting.getUrl() == null ) {
			values.put("url", "");
		} else {
			values.put("url", setting.getUrl());
		}
		values.put("delay", setting.getDelay());
		values.put("priority", setting.getPriority());
		values.put("color", setting.getColor());

		long insertId = database.insert("setting", null,
				values);
		// Reads the inserted row back by its generated id, so the returned Setting carries the id
		// the database assigned.
		Cursor cursor = database.query("setting",
				allColumns, "id = " + insertId, null,
				null, null, null);
		if ( cursor == null ) {
			return null;
		}
		cursor.moveToFirst();
		Setting returnsetting = cursorToSetting(cursor);
		cursor.close();
		return returnsetting;
	}

	//
	// 更新
	//
	public void updateSetting(Setting setting) {
		ContentValues values = new ContentValues();
		// Unlike createSetting, name and url are put as they are, so a null value here writes
		// NULL.
		values.put("name", setting.getName());
		values.put("url", setting.getUrl());
		values.put("delay", setting.getDelay());
		values.put("priority", setting.getPriority());
		values.put("color", setting.getColor());
		
		// Matches on the Setting's id and overwrites all five other columns; id itself is left
		// unchanged.
		String strFilter = "id = ?";
		String[] args = { String.valueOf(setting.getId()) };
		database.update("setting", values, strFilter, args);
	}

	//
	// 設定情報取得
	//
	public Setting getSetting(int id) {
		// Uses select *, so the table's own column order must match the indices cursorToSetting
		// reads.
		String strSQL = "select * from setting where id = " + id;
		try {
			Cursor cursor = database.rawQuery(strSQL, null);
			if ( cursor == null ) {
				return null;
			}
			cursor.moveToFirst();
			// An id with no row gives null, and so does any exception thrown while querying.
			if ( cursor.isAfterLast() ) {
				cursor.close();
				return null;
			}
			Setting setting = this.cursorToSetting(cursor);
			cursor.close();
			return setting;
		} catch (Exception e) {
			return null;
		}

	}

	//
	// priorityの一番大きい値を取得する。
	//
	public int getMaxPriority() {
		String strSQL = "select max(priority) from setting";
		Cursor cursor = database.rawQuery(strSQL, null);
		if ( cursor == null ) {
			// 1 is returned when the cursor is null or yields no row; otherwise the value from the
			// first result column is returned.
			return 1;
		}
		cursor.moveToFirst();
		if ( cursor.isAfterLast() ) {
			cursor.close();
			return 1;
		}

		int priority = cursor.getInt(0);
		cursor.close();
		return priority;
	}


	//
	// 削除
	//
	public void deleteSetting(long setting_id) {
		String strFilter = "id = " + setting_id;
		database.delete("setting", strFilter, null);
	}

	//
	// カーソルからSetting行に変換する
	//
	private Setting cursorToSetting(Cursor cursor) {
		Setting setting = new Setting();
		setting.setId(cursor.getInt(0));
		setting.setName(cursor.getString(1));
		setting.setUrl(cursor.getString(2));
		setting.setDelay(cursor.getInt(3));
		setting.setPriority(cursor.getInt(4));
		setting.setColor(cursor.getInt(5));
		return setting;

	}
}
