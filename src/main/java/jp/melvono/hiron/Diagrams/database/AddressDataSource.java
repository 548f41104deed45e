/*
 * Reads and writes rows of the address table through one SQLiteDatabase handle. open() fetches
 * that handle from a MySQLiteHelper, and every other method uses it, so open() must run first and
 * close() after the last call. Each read maps cursor rows to Address objects with cursorToAddress,
 * which reads by column position. List reads come back sorted by priority ascending, and
 * getSendList narrows them to a name, an id and one contact string chosen by type.
 */
package jp.melvono.hiron.Diagrams.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressDataSource {
	// Database fields
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * This order fixes the indexes cursorToAddress reads, 0 for id through 5 for priority. It
	 * matches the table's creation order, which getAddress relies on when it selects *.
	 */
	private String[] allColumns = { 
			MySQLiteHelper.ADDRESS_COLUMN_ID, 
			MySQLiteHelper.ADDRESS_COLUMN_NAME,
			MySQLiteHelper.ADDRESS_COLUMN_TYPE,
			MySQLiteHelper.ADDRESS_COLUMN_PHONE,
			MySQLiteHelper.ADDRESS_COLUMN_MAIL,
			MySQLiteHelper.ADDRESS_COLUMN_PRIORITY};

	public AddressDataSource(Context context) {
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

	public void checkNullColumn(){
		// Sets each NULL in a text column of address to '', so getName, getPhone and getMail then
		// read '' instead of null for those rows.
		dbHelper.checkNullColumn(database,"address");
	}

	public List<Address> getAllAddress() {
		List<Address> aList = new ArrayList<Address>();

		Cursor cursor = database.query(MySQLiteHelper.TABLE_ADDRESS,
				allColumns, null, null, null, null, MySQLiteHelper.ADDRESS_COLUMN_PRIORITY + " asc");

		if(cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Address address = cursorToAddress(cursor);
			aList.add(address);
			cursor.moveToNext();
		}

		cursor.close();
		return aList;
	}

	public List<Map<String,String>> getSendList(){
		List<Map<String,String>> aList = new ArrayList<Map<String,String>>();

		Cursor cursor = database.query(MySQLiteHelper.TABLE_ADDRESS,
				allColumns, null, null, null, null, MySQLiteHelper.ADDRESS_COLUMN_PRIORITY + " asc");

		if(cursor == null) {
			return null;
		}
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Map<String,String> map = new HashMap<String,String>();
			// Type picks the contact: 1 sends to the phone, 2 to the mail, and a row of any other
			// type is read but left out. For example, id 7 named Home with type 2 becomes
			// name=Home, result=7, direction=its mail.
			Address address = cursorToAddress(cursor);
			map.put("name", address.getName());
			map.put("result",String.valueOf(address.getId()));
			if(address.getType() == 1){
				map.put("direction", address.getPhone());				
				aList.add(map);
			}else if(address.getType() == 2){
				map.put("direction", address.getMail());				
				aList.add(map);
			}

			cursor.moveToNext();
		}

		cursor.close();
		return aList;
	}

	public Address createAddress(Address address) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.ADDRESS_COLUMN_NAME, address.getName());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_TYPE, address.getType());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_PHONE, address.getPhone());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_MAIL, address.getMail());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_PRIORITY, address.getPriority());

		// The row is read back by the id that insert returned, so the result carries the id the
		// database assigned.
		long insertId = database.insert(MySQLiteHelper.TABLE_ADDRESS,
				null, values);
		Cursor cursor = database.query(MySQLiteHelper.TABLE_ADDRESS,
				allColumns, MySQLiteHelper.ADDRESS_COLUMN_ID + " = "
						+ insertId, null, null, null, null);

		if(cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		Address newAddress = cursorToAddress(cursor);
		cursor.close();
		return newAddress;
	}

	public void updateAddress(Address address){
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.ADDRESS_COLUMN_NAME, address.getName());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_TYPE, address.getType());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_PHONE, address.getPhone());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_MAIL, address.getMail());
		values.put(MySQLiteHelper.ADDRESS_COLUMN_PRIORITY, address.getPriority());

		long id = address.getId();
		// All five data columns are overwritten from address. The id goes in as a bound argument,
		// and no row changes when it matches none.
		String strFilter = MySQLiteHelper.ADDRESS_COLUMN_ID + " = ?";
		database.update(MySQLiteHelper.TABLE_ADDRESS,values,strFilter,new String[]{String.valueOf(id)});
	}	

	public Address getAddress(int id){
		// The id is an int spliced into the SQL. An id with no row gives null.
		String sql = "select * from address where id = " + id;
		Cursor cursor = database.rawQuery(sql,null);

		if(cursor == null) {
			return null;
		}

		cursor.moveToFirst();

		if(cursor.isAfterLast()){
			cursor.close();
			return null;
		}

		Address retAddress;

		retAddress = cursorToAddress(cursor);

		cursor.close();
		return retAddress;
	}

	public int getMaxPriority(){
		String sql = "select max(priority) from address";
		Cursor cursor = database.rawQuery(sql,null);

		if(cursor == null){
			return 1;
		}

		cursor.moveToFirst();

		// max() returns one row even for an empty table, so an empty table reaches getInt with a
		// NULL value rather than this branch.
		if(cursor.isAfterLast()){
			cursor.close();
			return 1;			
		}

		int nMax = cursor.getInt(0);
		cursor.close();
		return nMax;
	}

	public void deleteAddress(long id) {
		database.delete(MySQLiteHelper.TABLE_ADDRESS, MySQLiteHelper.ADDRESS_COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * Needs a cursor positioned on a row, with its columns in allColumns order.
	 */
	private Address cursorToAddress(Cursor cursor) {
		Address address = new Address();
		address.setId(cursor.getInt(0));
		address.setName(cursor.getString(1));
		address.setType(cursor.getInt(2));
		address.setPhone(cursor.getString(3));
		address.setMail(cursor.getString(4));
		address.setPriority(cursor.getInt(5));
		return address;
	}
}
