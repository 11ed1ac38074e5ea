/*
 * Base for SQLite table wrappers: each subclass supplies table creation, upgrade, its database and
 * its table name, and this class adds shared helpers. The helpers read one column from the first
 * row matching an integer key. They run under the instance lock, as setDB and closeDb do, so the
 * database is not swapped or closed mid-query.
 */
package com.talvatra.einsteindesktop.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DB_Table {

	protected String TABLE_NAME;
	protected SQLiteDatabase db;
	public synchronized void setDB(SQLiteDatabase db) { this.db = db; }
	abstract void createTable(SQLiteDatabase db);
	abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);
	abstract SQLiteDatabase getDb();
	abstract String getTableName();
	synchronized void closeDb()
	{
		if (db != null)
		{
			// Setting db to null after closing keeps a repeated call from closing it twice.
			db.close(); db = null;
		}
	}
	synchronized int deleteTable()
	{
		if (this.TABLE_NAME != null )
		{
			// A null where clause deletes every row, and the returned count is the number of rows
			// removed; -1 means no table name is set.
			return db.delete(this.TABLE_NAME, null, null);
		}
		else return -1;
	}
	
	//very basic function that will return a Integer (int can be null in DB)
	synchronized Integer getIntCellVal(String column, String keyColumn, int keyVal)
	{
		String query = "SELECT "+column+" FROM "+this.TABLE_NAME+" WHERE "+keyColumn+" = "+keyVal;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor == null) return null;
		cursor.moveToFirst();
		// Stays null when no row matches the key.
		Integer value = null;
		if ( !cursor.isAfterLast() )
		{
			value = cursor.getInt(0);
		}
		cursor.close();
		
		return value;
	}
	
	//very basic function that will return a long 
	synchronized long getLongCellVal(String column, String keyColumn, int keyVal)
	{
		String query = "SELECT "+column+" FROM "+this.TABLE_NAME+" WHERE "+keyColumn+" = "+keyVal;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor == null) return -1;
		cursor.moveToFirst();
		// -1 is returned both when no row matches and when the query gives no cursor.
		long value = -1;
		if ( !cursor.isAfterLast() )
		{
			value = cursor.getLong(0);
		}
		cursor.close();
		
		return value;
	}
	
	//very basic function that will return a string
	synchronized String getStringCellVal(String column, String keyColumn, int keyVal)
	{
		String query = "SELECT "+column+" FROM "+this.TABLE_NAME+" WHERE "+keyColumn+" = "+keyVal;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor == null) return "";
		cursor.moveToFirst();
		// An empty string is returned when no row matches.
		String value = "";
		if ( !cursor.isAfterLast() )
		{
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}
	
}
