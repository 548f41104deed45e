/*
 * Owns the schema of data.db and the SQL scripts that fill and migrate it. onCreate builds the
 * five tables, runs every script in the sql assets folder, then runs each sql/update script whose
 * file name is not yet a version in dbversion. clear and restoreBackup rebuild the same tables
 * from scratch. Every script runner reads a file as Shift_JIS text, splits it on semicolons and
 * executes each piece longer than ten characters. The data-source classes each build their own
 * helper and call checkNullColumn, addTable, restoreBackup and updateSql with the database they
 * opened.
 */
package jp.melvono.hiron.Diagrams.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MySQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_DBVERSION = "dbversion";
	/**
	 * dbversion's key column is _id, while the other tables use id.
	 */
	public static final String DBVERSION_COLUMN_ID = "_id";
	public static final String DBVERSION_COLUMN_VERSION = "version";

	public static final String TABLE_SETTING = "setting";
	public static final String SETTING_COLUMN_ID = "id";
	public static final String SETTING_COLUMN_NAME = "name";
	public static final String SETTING_COLUMN_URL = "url";
	public static final String SETTING_COLUMN_DELAY = "delay";
	public static final String SETTING_COLUMN_PRIORITY = "priority";	
	public static final String SETTING_COLUMN_COLOR = "color";
	public static final String SETTING_COLUMN_SPARE_INT = "spare_int";
	public static final String SETTING_COLUMN_SPARE_STR = "spare_str";
	
	public static final String TABLE_TIMETABLE = "timetable";
	public static final String TIMETABLE_COLUMN_ID = "id";
	public static final String TIMETABLE_COLUMN_SETTING_ID = "setting_id";
	public static final String TIMETABLE_COLUMN_WEEK = "week";
	public static final String TIMETABLE_COLUMN_LINE = "line";
	public static final String TIMETABLE_COLUMN_TIME = "time";	
	
	public static final String TABLE_ADDRESS = "address";
	public static final String ADDRESS_COLUMN_ID = "id";
	public static final String ADDRESS_COLUMN_NAME = "name";	
	public static final String ADDRESS_COLUMN_TYPE = "type";
	public static final String ADDRESS_COLUMN_PHONE = "phone";
	public static final String ADDRESS_COLUMN_MAIL = "mail";
	public static final String ADDRESS_COLUMN_PRIORITY = "priority";
	
	public static final String TABLE_LINEINFO = "lineinfo";
	public static final String LINEINFO_COLUMN_ID = "id";
	public static final String LINEINFO_COLUMN_SETTING_ID = "setting_id";	
	public static final String LINEINFO_COLUMN_LINE = "line";
	public static final String LINEINFO_COLUMN_ALIAS = "alias_name";
	public static final String LINEINFO_COLUMN_SHOW = "show";
	

	public static final String DATABASE_NAME = "data.db";
	/**
	 * SQLiteOpenHelper calls onCreate when data.db does not exist and onUpgrade when this number
	 * is above the stored one.
	 */
	private static final int DATABASE_VERSION = 1;

	// 'dbversion'データベースの作成
	private static final String DATABASE_CREATE1 = "create table "
			+ TABLE_DBVERSION + "( " + DBVERSION_COLUMN_ID
			+ " integer primary key autoincrement, "
			+ DBVERSION_COLUMN_VERSION + " text not null);";

	// 'setting'データベースの作成
	private static final String DATABASE_CREATE2 = "create table "
			+ TABLE_SETTING + "( " + SETTING_COLUMN_ID
			+ " integer primary key autoincrement, " + SETTING_COLUMN_NAME
			+ " text not null, " + SETTING_COLUMN_URL
			+ " text not null, " + SETTING_COLUMN_DELAY
			+ " integer default 0, " + SETTING_COLUMN_PRIORITY
			+ " integer default 1," + SETTING_COLUMN_COLOR + " integer default 0,"
			+ SETTING_COLUMN_SPARE_INT + " integer,"			
			+ SETTING_COLUMN_SPARE_STR	+ " text default '');";

	// 'timetable'データベースの作成
	private static final String DATABASE_CREATE3 = "create table "
			+ TABLE_TIMETABLE + "( " + TIMETABLE_COLUMN_ID
			+ " integer primary key autoincrement, " + TIMETABLE_COLUMN_SETTING_ID
			+ " integer, " + TIMETABLE_COLUMN_WEEK
			+ " integer, " + TIMETABLE_COLUMN_LINE
			+ " text default '', " + TIMETABLE_COLUMN_TIME
			+ " text not null);";

	// 'address'データベースの作成;
	private static final String DATABASE_CREATE4 = "create table "
			+ TABLE_ADDRESS + "( " + ADDRESS_COLUMN_ID
			+ " integer primary key autoincrement, " + ADDRESS_COLUMN_NAME
			+ " text not null, " + ADDRESS_COLUMN_TYPE
			+ " integer, " + ADDRESS_COLUMN_PHONE
			+ " text default '', " + ADDRESS_COLUMN_MAIL
			+ " text default '', " + ADDRESS_COLUMN_PRIORITY
			+ " integer default 1" +");";
	
	// 'lineinfo'データベースの作成;
	public static final String DATABASE_CREATE5 = "create table IF NOT EXISTS "
			+ TABLE_LINEINFO + "( " + LINEINFO_COLUMN_ID
			+ " integer primary key autoincrement, " + LINEINFO_COLUMN_SETTING_ID
			+ " integer, " + LINEINFO_COLUMN_LINE
			+ " text default '', "	+ LINEINFO_COLUMN_ALIAS
			+ " text default '', "	+ LINEINFO_COLUMN_SHOW
			+ " integer default 1" + ");";
	
	
					
	/**
	 * Supplies the AssetManager that the sql scripts are read from.
	 */
	private Context mContext;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	public void addTable(SQLiteDatabase db, String sql) {
		try{
			// Any exception from the statement is swallowed.
			db.execSQL(sql);
		}catch(Exception e){			
		}
	}

	public void checkNullColumn(SQLiteDatabase db, String table_name){
		String sql = "PRAGMA table_info(" + table_name + ");";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			if("text".equals(cursor.getString(2))){
				String column_name = cursor.getString(1);
				// For example, a NULL phone in address becomes ''. The table and column names are
				// concatenated because SQL parameters cannot stand for identifiers.
				sql = "update "+ table_name + " set " + column_name + "='' where " + column_name + " is null;";
				db.execSQL(sql);
			}
			cursor.moveToNext();
		}

		cursor.close();
	}	

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE1);
		database.execSQL(DATABASE_CREATE2);
		database.execSQL(DATABASE_CREATE3);
		database.execSQL(DATABASE_CREATE4);
		database.execSQL(DATABASE_CREATE5);
		
		// The scripts run only after all five tables exist, so their statements can refer to any
		// of them. An IOException is printed and leaves the tables created.
		try {
			execSql(database, "sql");
			updateSql(database, "sql/update");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//dbを消して作り直す
	public void clear(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DBVERSION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMETABLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINEINFO);
		
		db.execSQL(DATABASE_CREATE1);
		db.execSQL(DATABASE_CREATE2);
		db.execSQL(DATABASE_CREATE3);
		db.execSQL(DATABASE_CREATE4);
		db.execSQL(DATABASE_CREATE5);
		
		// Unlike onCreate, this runs only the base sql scripts and not sql/update.
		try {
			execSql(db, "sql");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Replays onCreate on the existing database.
		onCreate(db);
	}

	private void execSql(SQLiteDatabase database, String dir) throws IOException{
		String[] list;
		AssetManager am = mContext.getResources().getAssets();

		try {
			list = am.list(dir);			
			String sqlpath; 

			// Files run in the order AssetManager.list returns them.
			for (int i = 0; i < list.length; i++) {
				sqlpath = dir + "/" + list[i];

				InputStream in = am.open(sqlpath);
				String filestr = readFile(in);
				String[] sql = filestr.split(";");

				for(int j = 0;j < sql.length;j++){
					// Pieces of ten characters or fewer are skipped. For example, the trailing
					// newline after a file's last semicolon splits off as a one-character piece.
					if(sql[j].length() > 10){
						database.execSQL(sql[j]);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateSql(SQLiteDatabase db, String dir) throws IOException{
		String[] list;
		AssetManager am = mContext.getResources().getAssets();

		try {
			list = am.list(dir);			
			String sqlpath; 

			for (int i = 0; i < list.length; i++) {
				// Each file name is matched against the version column. This method writes no
				// dbversion row itself, so a file runs again on a later call unless its own
				// statements record its name.
				if(!existDBVersion(db,list[i])){
					sqlpath = dir + "/" + list[i];

					InputStream in = am.open(sqlpath);
					String filestr = readFile(in);
					String[] sql = filestr.split(";");

					for(int j = 0;j < sql.length;j++){
						if(sql[j].length() > 10){
							db.execSQL(sql[j]);
						}
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Boolean existDBVersion(SQLiteDatabase db,String name){
		String sql;
		sql = "select * from dbversion where version = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{name});

		// A fresh cursor sits before the first row, where isAfterLast is true only if the cursor
		// is empty, so any match returns true without moving it.
		if(!cursor.isAfterLast()){
			cursor.close();
			return true;
		}			
		cursor.close();
		return false;
	}

	public void adddata(SQLiteDatabase database, String file_name) throws IOException {
		AssetManager am = mContext.getResources().getAssets();
		try {
			// file_name is relative to the sql assets folder, and an unreadable file is ignored
			// without any message.
			InputStream in = am.open("sql/" + file_name);
			String filestr = readFile(in);
			String[] sql = filestr.split(";");

			for(int j = 0;j < sql.length;j++){
				if(sql[j].length() > 10){
					database.execSQL(sql[j]);
				}
			}

		} catch (IOException e) {
		}
	}

	public static void execSQL(SQLiteDatabase database, String sql) throws IOException {
		database.execSQL(sql);
	}

	//復元した場合に使用
	public void restoreBackup(SQLiteDatabase database,String path) throws IOException {

		// Tables are rebuilt empty before the backup is replayed, so the backup must hold full
		// data. It is read first: a backup that cannot be read throws and leaves the tables as
		// they were.
		InputStream in = new FileInputStream(path);
		String filestr = readFile(in);

		database.execSQL("DROP TABLE IF EXISTS " + TABLE_DBVERSION);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMETABLE);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_LINEINFO);
		
		database.execSQL(DATABASE_CREATE1);
		database.execSQL(DATABASE_CREATE2);
		database.execSQL(DATABASE_CREATE3);
		database.execSQL(DATABASE_CREATE4);
		database.execSQL(DATABASE_CREATE5);

		String[] sql = filestr.split(";");

		for(int j = 0;j < sql.length;j++){
			if(sql[j].length() > 10){
				try{
					// Each statement's error is swallowed separately, so one bad statement does
					// not stop the rest of the backup from loading.
					database.execSQL(sql[j]);
				}catch(Exception e){
				}					
			}
		}
		try {
			// Afterwards it runs the update scripts whose names the restored dbversion rows lack,
			// which brings an older backup up to the current scripts.
			updateSql(database,"sql/update");
		} catch (IOException e) {
		}
	}

	private String readFile(InputStream stream) throws IOException {
		BufferedReader br = null;

		try {
			// Decodes as Shift_JIS. readLine strips line endings and each line gets a single \n
			// back, so the text callers split uses \n throughout.
			br = new BufferedReader(new InputStreamReader(stream, "SJIS"));
			StringBuilder str_all = new StringBuilder();
			String line = null;
			while((line = br.readLine()) !=null){
				str_all.append(line + "\n");	
			}
			return str_all.toString();
		} finally {
			// Closing the reader also closes the stream it wraps, whether reading finished or
			// threw.
			if (br != null) {
				br.close();
			}
		}
	}
}
