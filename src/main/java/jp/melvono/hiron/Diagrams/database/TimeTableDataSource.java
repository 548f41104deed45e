/*
 * Reads and writes the "timetable" table, which holds times for each setting, week and line, and
 * filters what it reads against the LineInfo rows of the same setting. The per-setting queries
 * load those LineInfo rows through a separate LineInfoDataSource built from the stored context.
 * They then pass each row through checkLineInfo, which drops hidden lines and swaps in aliases.
 * getWidgetTimeTable first asks getFirstTimeTable and getLastTimeTable for the times with the
 * lowest and highest ids, and uses them to choose its time filter. open() must run before any
 * query so the database field is set.
 */
package jp.melvono.hiron.Diagrams.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TimeTableDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	Context con;
	/**
	 * cursorToTimeTable reads these by position, so the order id, setting_id, week, line, time
	 * must be kept.
	 */
	private String[] allColumns = { "id",
									"setting_id",
									"week",
									"line",
									"time" };

	public TimeTableDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
		con = context;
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

	/** Changes from here on are kept only if endTransaction is told that they succeeded. */
	public void beginTransaction() {
		database.beginTransactionNonExclusive();
	}

	public void endTransaction(Boolean successful) {
		// Must follow beginTransaction on the same open database, and successful must not be null,
		// since unboxing a null Boolean throws.
		if (successful) database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void checkNullColumn() {
		dbHelper.checkNullColumn(database, "timetable");
	}

	//
	// timetableすべて取得
	//
	public List<TimeTable> getAllTimeTable() {
		List<TimeTable> timetable = new ArrayList<TimeTable>();
		Cursor cursor = database.query("timetable", allColumns,
				null, null, null, null, "id");
		if ( cursor == null ) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TimeTable timeTable = cursorToTimeTable(cursor);
			timetable.add(timeTable);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return timetable;
	}
	
	
	/**
	 * 
	 * @param timetable チェックするTimeTable情報
	 * @param lineinfos　チェックするLineInfoのリスト
	 * @return 表示しないようになっていたらnullを返す。代替文字が設定されてなければそのまま、されていればそれを入れて返す。
	 */
	private TimeTable checkLineInfo(TimeTable timetable, List<LineInfo> lineinfos) {
		// LineInfoに登録されているかチェック。show=0のものは表示しない。
		for (LineInfo info : lineinfos) {
			// Only the first LineInfo whose line equals the row's line decides. For example, a row
			// with line "A" and a matching info with show 1 and alias "B" comes back with line
			// "B"; with show 0 it comes back as null. Lines with no matching info pass through
			// unchanged.
			if (timetable.getLine().equals(info.getLine())) {
				if (info.getShow() == 0) {
					// 表示しないので配列に追加しない。
					timetable = null;
				} else {
					// alias があれば置き換える
					if (info.getAlias().length() > 0) {
						timetable.setLine(info.getAlias());
					}
				}
				break;
			}
		}
		return timetable;
	}

	//
	// 設定値と曜日の時刻表をだすのに使う
	//
	public List<TimeTable> getAllTimeTable(int setting_id, int week) {
		List<TimeTable> timetable = new ArrayList<TimeTable>();
		String strFilter = "setting_id = " + setting_id;
		// A negative week drops the week condition, giving rows for every week of the setting.
		if (week >= 0 ) {
			strFilter += " and week = " + week;
		}

		Cursor cursor = database.query("timetable", allColumns,
				strFilter, null, null, null, "id");
		if ( cursor == null ) {
			return null;
		}

		//　LineInfoからこのsettingのデータを取得
		LineInfoDataSource source = new LineInfoDataSource(con);
		// LineInfo rows are loaded once before the loop and reused for every timetable row.
		source.open();
		List<LineInfo> lineinfos = source.getLineInfos(setting_id);
		source.close();


		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TimeTable timeTable = cursorToTimeTable(cursor);

			// LineInfoに登録されているかチェック
			timeTable = this.checkLineInfo(timeTable, lineinfos);
			// Rows that checkLineInfo hides are skipped, so the list can be shorter than the
			// cursor's row count.
			if ( timeTable != null ) {
				timetable.add(timeTable);
			}

			cursor.moveToNext();
		}

		// Make sure to close the cursor
		cursor.close();
		return timetable;

	}

	//
	// ウィジット用　直近
	//
	public List<TimeTable> getWidgetTimeTable(int setting_id, int week, int intTime) {
		// 00:00のように登録されているので文字列から':'を除いて数値で比較する

		String strFilter = "setting_id = " + setting_id;
		strFilter += " and week = " + week;


		//　はじめの時間と最後の時間を調べる。
		int firstTime = getFirstTimeTable(setting_id, week);
		int lastTime = getLastTimeTable(setting_id, week);
		// -1 means a lookup failed. A setting and week with no rows gives 0 for both instead,
		// which falls into the else branch below.
		if ( firstTime == -1 || lastTime ==  -1 ){
			return null;
		}

		//
		// 始まりから終わりまで登録している場合
		if ( firstTime < lastTime ) {
			// When the first time is below the last, for example 510 and 2345, the day does not
			// pass midnight, so every time from intTime on is returned.
			strFilter += " and cast(replace(time,':','') as int) >= " + intTime;
		} else {
			// 終電から始発までの間の時刻の場合は時刻の条件を付けない
			if ( lastTime >= intTime || intTime >= firstTime ) {
				// With intTime 15, which is before the last time, only times from 15 up to but not
				// including 510 are kept; these are the after-midnight times.
				if ( intTime < lastTime ) {
					strFilter += " and (cast(replace(time,':','') as int) >= " + intTime;
					strFilter += " and cast(replace(time,':','') as int) < " + firstTime + ")";
				} else {
					// With intTime 2200, times from 2200 on or up to 30 are kept, covering the
					// rest of the evening and the after-midnight tail.
					strFilter += " and (cast(replace(time,':','') as int) >= " + intTime;
					strFilter += " or cast(replace(time,':','') as int) <= " + lastTime + ")";
					
				}
			}
		}

		Cursor cursor = database.query("timetable", allColumns,
				strFilter, null, null, null, "id");
		if ( cursor == null ) {
			return null;
		}

		List<TimeTable> timetable = new ArrayList<TimeTable>();

		//　LineInfoからこのsettingのデータを取得
		LineInfoDataSource source = new LineInfoDataSource(con);
		source.open();
		// addTable is called on the LineInfoDataSource before reading, which getAllTimeTable(int,
		// int) does not do.
		source.addTable();
		List<LineInfo> lineinfos = source.getLineInfos(setting_id);
		source.close();


		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TimeTable timeTable = cursorToTimeTable(cursor);
			// LineInfoに登録されているかチェック
			timeTable = this.checkLineInfo(timeTable, lineinfos);
			if ( timeTable != null ) {
				timetable.add(timeTable);
			}
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return timetable;

	}

	//
	// 一番最後の時刻表を取得
	//
	public int getLastTimeTable(int setting_id, int week) {
		try {
			String strSQL = "select time from timetable where setting_id = " + setting_id;
			strSQL += " and week = " + week;
			// The highest id, not the largest value, marks the last time; the limit leaves one
			// row, so moveToLast lands on it.
			strSQL += " order by id desc limit 1";

			Cursor cursor = database.rawQuery(strSQL, null);
			if ( cursor == null ) {
				return -1;
			}
			// ret stays 0 when there is no row or when the stored time does not parse as a number
			// after removing the colon. -1 is returned only for a null cursor or an exception
			// outside the inner try.
			int ret = 0;
			if ( cursor.moveToLast() ) {
				try {
					ret = Integer.valueOf(cursor.getString(0).replace(":", ""));
				} catch (Exception e) {}
			}

			cursor.close();

			return ret;
		} catch( Exception e) {
			return -1;
		}
	}


	//
	// 一番最初の時刻表を取得
	//
	public int getFirstTimeTable(int setting_id, int week) {
		try {
			String strSQL = "select time from timetable where setting_id = " + setting_id;
			strSQL += " and week = " + week;
			// The lowest id marks the first time; with limit 1 the single row is both first and
			// last, so moveToLast reads it.
			strSQL += " order by id asc limit 1";

			Cursor cursor = database.rawQuery(strSQL, null);
			if ( cursor == null ) {
				return -1;
			}
			int ret = 0;
			if ( cursor.moveToLast() ) {
				try {
					ret = Integer.valueOf(cursor.getString(0).replace(":", ""));
				}
				catch (Exception e) {}
			}
			cursor.close();

			return ret;
		} catch( Exception e) {
			return -1;
		}
	}

	//
	// idを指定して1行取得
	//
	public TimeTable get(int id) {
		String strSQL = "select * from timetable where id = " + id;

		Cursor cursor = database.rawQuery(strSQL, null);
		if ( cursor == null ) {
			return null;
		}
		TimeTable timetable =null;
		cursor.moveToFirst();
		// An unknown id gives null rather than an exception.
		if (!cursor.isAfterLast()) {
			timetable = cursorToTimeTable(cursor);
		}
		// Make sure to close the cursor
		cursor.close();
		return timetable;
	}

	//
	// 1行更新
	//
	public void update(TimeTable timetable) {

		ContentValues values = new ContentValues();
		// setting_id is not written, so an update keeps the row under its current setting.
		values.put("week", timetable.getWeek());
		values.put("line", timetable.getLine());
		values.put("time", timetable.getTime());

			String strFilter = "id = ?" ;
			String[] args = { String.valueOf(timetable.getId()) };
			database.update("timetable", values, strFilter, args);
	}

	//
	// 追加
	//
	public TimeTable createTimeTable(TimeTable timetable) {
		ContentValues values = new ContentValues();
		values.put("setting_id", timetable.getSettingId());
		values.put("week", timetable.getWeek());
		values.put("line", timetable.getLine());
		values.put("time", timetable.getTime());

		// The new row is read back by its generated id, so the returned TimeTable carries that id.
		long insertId = database.insert("timetable", null, values);
		Cursor cursor = database.query("timetable",
				allColumns, "id = " + insertId, null,
				null, null, null);
		if ( cursor == null ) {
			return null;
		}
		cursor.moveToFirst();
		TimeTable returntimetable = cursorToTimeTable(cursor);
		cursor.close();
		return returntimetable;
	}

	//
	// すべての時刻表を削除
	//
	public void deleteTimeTable () {
		// With no where clause, every row of every setting is removed.
		database.delete("timetable", null, null);
	}

	//
	// 指定IDの時刻表を削除
	//
	public void deleteTimeTable (int setting_id) {
		// Removes all rows of one setting across every week; the parameter is a setting id, not a
		// row id.
		String strFilter = "setting_id = " + setting_id;
		database.delete("timetable", strFilter, null);
	}

	//
	// カーソルからTimeTable行に変換する
	//
	private TimeTable cursorToTimeTable(Cursor cursor) {
		TimeTable timetable = new TimeTable();
		timetable.setId(cursor.getInt(0));
		timetable.setSettingId(cursor.getInt(1));
		timetable.setWeek(cursor.getInt(2));
		timetable.setLine(cursor.getString(3));
		timetable.setTime(cursor.getString(4));
		return timetable;
	}
}
