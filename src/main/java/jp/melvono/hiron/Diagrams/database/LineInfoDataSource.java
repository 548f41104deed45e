/*
 * Keeps per-line display settings in the lineinfo table: an alias and a show flag, keyed by
 * setting id and line name. open() fetches the handle that addTable and every query use.
 * insertIfNot and getLineInfo look a row up from a TimeTable's setting id and line, and
 * insertIfNot creates the row when none exists. Rows map to LineInfo objects by column position in
 * cursorToValue.
 */
package jp.melvono.hiron.Diagrams.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LineInfoDataSource {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { 
			MySQLiteHelper.LINEINFO_COLUMN_ID,
			MySQLiteHelper.LINEINFO_COLUMN_SETTING_ID,
			MySQLiteHelper.LINEINFO_COLUMN_LINE,
			MySQLiteHelper.LINEINFO_COLUMN_ALIAS,
			MySQLiteHelper.LINEINFO_COLUMN_SHOW
			};

	public LineInfoDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}
	
	public void addTable(){
		// The create statement uses IF NOT EXISTS and the helper swallows any failure, so calling
		// this when lineinfo already exists changes nothing. It uses the opened handle, so it must
		// follow open().
		dbHelper.addTable(database, MySQLiteHelper.DATABASE_CREATE5);
	}

	//データベースの取得に失敗しても、warningはださない
	@SuppressWarnings("finally")
	public void open() throws SQLException {
		try{
			database = dbHelper.getWritableDatabase();
		}catch(SQLException e){
		}finally{
		}
	}

	public void close() {
		dbHelper.close();
	}

	public LineInfo create(LineInfo lineinfo) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.LINEINFO_COLUMN_SETTING_ID, lineinfo.getSettingId());
		values.put(MySQLiteHelper.LINEINFO_COLUMN_LINE, lineinfo.getLine());
		values.put(MySQLiteHelper.LINEINFO_COLUMN_ALIAS, lineinfo.getAlias());		
		values.put(MySQLiteHelper.LINEINFO_COLUMN_SHOW, lineinfo.getShow());

		long insertId = database.insert(MySQLiteHelper.TABLE_LINEINFO,
				null, values);
		// Reading back by the id that insert returned gives the caller the id the database
		// assigned.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_LINEINFO,
				allColumns, MySQLiteHelper.LINEINFO_COLUMN_ID + " = "
						+ insertId, null, null, null, null);

		if(cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		LineInfo newinfo = cursorToValue(cursor);
		cursor.close();
		return newinfo;
	}

	public LineInfo insertIfNot(TimeTable table,int setting_id){
		if(table == null){
			return null;
		}
		
		// The int setting id is spliced into the SQL, while the line string goes in as a bound
		// argument.
		String sql = "select * from lineinfo where setting_id = " + setting_id + " and line = ?";

		Cursor cursor = database.rawQuery(sql,new String[]{table.getLine()});

		if(cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		// An existing row for this setting and line makes the method return null, as a null table
		// does, so null means nothing was inserted. Otherwise the new row takes its setting id and
		// line from table.
		if(cursor.isAfterLast()){
		}else{
			cursor.close();
			return null;
		}

		cursor.close();

		LineInfo newProperty = new LineInfo();
		newProperty.setSettingId(table.getSettingId());
		newProperty.setLine(table.getLine());

		return this.create(newProperty);
	}
	
	public void update(LineInfo lineinfo){
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.LINEINFO_COLUMN_SETTING_ID, lineinfo.getSettingId());
		values.put(MySQLiteHelper.LINEINFO_COLUMN_LINE, lineinfo.getLine());
		values.put(MySQLiteHelper.LINEINFO_COLUMN_ALIAS, lineinfo.getAlias());		
		values.put(MySQLiteHelper.LINEINFO_COLUMN_SHOW, lineinfo.getShow());

		long id = lineinfo.getId();
		String strFilter = MySQLiteHelper.LINEINFO_COLUMN_ID + " = ?";
		database.update(MySQLiteHelper.TABLE_LINEINFO,values,strFilter,new String[]{String.valueOf(id)});
	}
	
	public List<LineInfo> getLineInfos(int setting_id){
		List<LineInfo> list = new ArrayList<LineInfo>();
		// Returns an empty list when the setting has no rows. select * relies on the table's
		// columns coming in the order cursorToValue reads them.
		String sql = "select * from lineinfo where setting_id = " + setting_id;
		Cursor cursor = database.rawQuery(sql,null);
		
		if(cursor == null) {
			return null;
		}
		
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			list.add(cursorToValue(cursor));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return list;
	}
	
	public LineInfo getLineInfo(TimeTable timetable){
		String sql = "select * from lineinfo where setting_id = " + timetable.getSettingId() + " and line = ?";
		Cursor cursor = database.rawQuery(sql,new String[]{timetable.getLine()});
		
		if(cursor == null) {
			return null;
		}
		
		cursor.moveToFirst();
		
		// Only the first matching row is returned, and no match gives null.
		if(cursor.isAfterLast()){
			cursor.close();
			return null;
		}
		
		LineInfo retinfo = cursorToValue(cursor);

		cursor.close();
		
		return retinfo;		
	}

	public void delete(long id) {
		database.delete(MySQLiteHelper.TABLE_LINEINFO, MySQLiteHelper.LINEINFO_COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * Index 4 is the show column, which the table defaults to 1.
	 */
	private LineInfo cursorToValue(Cursor cursor) {
		LineInfo lineinfo = new LineInfo();
		lineinfo.setId(cursor.getInt(0));
		lineinfo.setSettingId(cursor.getInt(1));
		lineinfo.setLine(cursor.getString(2));
		lineinfo.setAlias(cursor.getString(3));
		lineinfo.setShow(cursor.getInt(4));
		return lineinfo;
	}
}
