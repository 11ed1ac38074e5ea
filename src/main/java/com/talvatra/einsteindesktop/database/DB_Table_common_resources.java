package com.talvatra.einsteindesktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row per common resource name, with its modified time. The name is the lookup key; _id is the
 * local row id.
 */
class DB_Table_common_resources extends DB_Table{

	private final static String COLUMN_ID = "_id";
	private final static String COLUMN_RESOURCE_NAME = "name";
	private final static String COLUMN_MODIFIED_DATE = "mod_date";


	private final String TABLE_CREATE;


	DB_Table_common_resources() {
		
		this.TABLE_NAME = "COMMON_RESOURCES";
		// built after TABLE_NAME is set so the statement holds the real table name
		TABLE_CREATE = 
										"create table IF NOT EXISTS " + TABLE_NAME 
										+
										"(" +  
										COLUMN_ID + " INTEGER " + "primary key AUTOINCREMENT" + "," +
										COLUMN_RESOURCE_NAME + " text not null" + "," +
										COLUMN_MODIFIED_DATE + " BIGINT" +
										");";
	}
	
	/**
	 * add a record unless the resource is already in the table
	 * @param name resourse name
	 * @param time resource modified time
	 * @return - row id
	 */
	synchronized long createRecords(String name, long time)
	{
		int resourceId = getResourceId(name);
		// Autoincrement ids start at 1, so -1 from getResourceId means "not found".
		if(resourceId > 0)
			return resourceId;
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_RESOURCE_NAME, name);
		values.put(COLUMN_MODIFIED_DATE, time);
		return db.insert(TABLE_NAME, null, values);
	}

	

	/**
	 * get resource modified time
	 * @param resourceId resource id
	 * @return resource modified time
	 */
	synchronized long getResourceModDate(int resourceId) 
	{
		// Returns 0 when no row has this id.
		String query ="SELECT " + COLUMN_MODIFIED_DATE + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "= '" + resourceId + "'";
		Cursor cursor = db.rawQuery(query, null);
		long mod_time = 0;

		if(cursor == null)
			return mod_time;

		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			mod_time = cursor.getLong(0);

		cursor.close();
		return mod_time;
	}


	/**
	 * set resource modified time
	 * @param resourceId resource id
	 * @param mod_date resource modified time
	 * @return is success modified time (boolean)
	 */
	synchronized boolean setCommonResourceModDate(int resourceId,long mod_date) 
	{
		// True only when exactly one row changed; an unknown id gives false.
		ContentValues values = new ContentValues();
		values.put(COLUMN_MODIFIED_DATE, mod_date);
		String where = COLUMN_ID + " = ?";
		String[] args = {Integer.toString(resourceId)};

		if(db.update(TABLE_NAME, values, where, args) == 1) //maybe instead of "== 1" we should check that there is at least one row updated...
			return true;
		else
			return false;
	}
	
	/**
	 * get all row in table
	 * @return all records in table
	 */
	Cursor getAllRecords()   
	{
		String query = "SELECT * FROM " + TABLE_NAME;
		return db.rawQuery(query, null);  
	}
	
	
	/**
	 * get row in table
	 * @return row in table
	 */
	Cursor getRecord(String resourceName)   
	{
		String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_RESOURCE_NAME + "=?";
		return db.rawQuery(query, new String[]{String.valueOf(resourceName)});  
	}
	
	
	/**
	 * get row id
	 * @param resourceName - resource name
	 * @return id
	 */
	synchronized int getResourceId(String resourceName) 
	{
		// Returns the first matching _id, or -1 when the name is absent.
		String query ="SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_RESOURCE_NAME + "= ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(resourceName)});
		int resourceId = -1;

		if(cursor == null)
			return resourceId;

		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			resourceId = cursor.getInt(0);

		cursor.close();
		return resourceId;
	}
	
	

	/**
	 * get table name
	 */
	@Override
	synchronized
	String getTableName(){
		return TABLE_NAME;
	}

	/**
	 * create table
	 * @param db - db class
	 */
	@Override
	synchronized
	void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}


	/**
	 * Upgrade table
	 * @param database SQLiteDatabase object
	 * @param oldVersion old version id
	 * @param newVersion new version id
	 */
	@Override
	synchronized
	void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) 
	{
		// Below schema 17 the table is dropped and recreated empty, so all stored names and times
		// are lost. From 17 upward it is left untouched.
		if(oldVersion < 17) {
			
			database.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			createTable(database);
			
		}
		
			
	}

	
	/**
	 * get db
	 */
	@Override
	synchronized
	SQLiteDatabase getDb() {
		
		return db;
	}

}
