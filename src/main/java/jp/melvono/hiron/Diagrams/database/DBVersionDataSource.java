/*
 * Records in the dbversion table which update script names have been applied. It also hands backup
 * restore and script updates to MySQLiteHelper along with the handle that open() obtained, so
 * open() must come first.
 */
package jp.melvono.hiron.Diagrams.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DBVersionDataSource {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { 
			MySQLiteHelper.DBVERSION_COLUMN_ID, 
			MySQLiteHelper.DBVERSION_COLUMN_VERSION};

	public DBVersionDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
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

	public void restoreBackup(String path) throws IOException{
		dbHelper.restoreBackup(database, path);
	}

	public void updateDB() throws IOException{
		// Runs each script in the sql/update assets folder whose file name is not yet a version
		// row in this table.
		dbHelper.updateSql(database, "sql/update");
	}

	public DBVersion createDBVersion(String version) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.DBVERSION_COLUMN_VERSION, version);
		long insertId = database.insert(MySQLiteHelper.TABLE_DBVERSION,
				null, values);
		// Reads the new row back by the id that insert returned, so the result holds the assigned
		// _id. This table's key column is _id, not id as in the other tables.
		Cursor cursor = database.query(MySQLiteHelper.TABLE_DBVERSION,
				allColumns, MySQLiteHelper.DBVERSION_COLUMN_ID + " = "
						+ insertId, null, null, null, null);
		cursor.moveToFirst();
		DBVersion newdbversion = cursorToDBVersion(cursor);
		cursor.close();
		return newdbversion;
	}

	public List<DBVersion> getAllVersions() {
		List<DBVersion> dbversionlist = new ArrayList<DBVersion>();

		Cursor cursor = database.query(MySQLiteHelper.TABLE_DBVERSION,
				allColumns, null, null, null, null, MySQLiteHelper.DBVERSION_COLUMN_ID);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			DBVersion dbversion = cursorToDBVersion(cursor);
			dbversionlist.add(dbversion);
			cursor.moveToNext();
		}

		cursor.close();
		return dbversionlist;
	}

	public Boolean existDBVersion(String version){
		String sql = "select * from dbversion where version = ?";
		Cursor cursor = database.rawQuery(sql,new String[]{version});

		// moveToFirst is false on an empty cursor, so one matching row or several gives true.
		if(cursor.moveToFirst()){
			cursor.close();
			return true;
		}

		cursor.close();
		return false;
	}

	private DBVersion cursorToDBVersion(Cursor cursor) {
		DBVersion dbversion = new DBVersion();
		dbversion.setId(cursor.getLong(0));
		dbversion.setVersion(cursor.getString(1));
		return dbversion;
	}
}
