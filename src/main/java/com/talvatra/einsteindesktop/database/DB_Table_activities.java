/*
 * Stores activity records in an Android SQLite table and reads or updates them one column at a
 * time. Most getters key on the local `_id` row id; a few key on the server id or the title.
 * `createRecord` inserts a row, or updates the existing row when its server id is already stored.
 * `upgradeTable` adds the sensor and accessory columns when they are missing.
 * `isAllActivityFilesExistOnFileSystem` combines the stored expected sizes and file names with
 * file lengths read through `Utils` to decide whether an activity's files are complete. Every
 * query goes through the `db` field, which this class reads but never assigns.
 */
package com.talvatra.einsteindesktop.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvatra.einsteindesktop.utils.StringUtils;
import com.talvatra.einsteindesktop.utils.Utils;

class DB_Table_activities extends DB_Table{
	/**
	 * The string values, not the constant names, are the column names stored on disk.
	 * `createTable` uses IF NOT EXISTS and `upgradeTable` only adds the sensor and accessory
	 * columns, so renaming any other value leaves existing databases with the old name.
	 */
	private final static String COLUMN_ID                 = "_id";
	private final static String COLUMN_TITLE 				   = "_TITLE";
	private final static String COLUMN_CREATION_DATE         = "_CREATION_DATE";
	private final static String COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK	      = "_LINK";
	private final static String COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME      = "_ACTIVITY_NAME"; 
	private final static String COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE		   = "_COLUMN_ACTIVITY_SIZE";
	private final static String COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER = "_COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER";
	private final static String COLUMN_ACTIVITY_DOWNLOAD_ENDED = "_COLUMN_ACTIVITY_DOWNLOAD_FINISHED";
	private final static String COLUMN_ACTIVITY_ICON_LINK = "_ACTIVITY_ICON_LINK";
	private final static String COLUMN_ACTIVITY_ICON_NAME = "_ACTIVITY_ICON_NAME";
	private final static String COLUMN_NAV_ICON_LINK = "_NAV_ICON_LINK";
	private final static String  COLUMN_NAV_ICON_NAME = "_NAV_ICON_NAME";
	private final static String COLUMN_ACTIVITY_FORMATION_FILE_LINK = "_COLUMN_ACTIVITY_FORMATION_FILE_LINK";
	private final static String COLUMN_ACTIVITY_FORMATION_FILE_NAME = "_COLUMN_ACTIVITY_FORMATION_FILE_NAME";
	private final static String COLUMN_ACTIVITY_FORMATION_FILE_SIZE = "_COLUMN_ACTIVITY_FORMATION_FILE_SIZE";
	private final static String COLUMN_ACTIVITY_GALLERY_ARCHIVE_LINK = "_COLUMN_ACTIVITY_GALLERY_ARCHIVE_LINK";
	private final static String COLUMN_ACTIVITY_GALLERY_ARCHIVE_NAME = "_COLUMN_ACTIVITY_GALLERY_ARCHIVE_NAME";
	private final static String COLUMN_ACTIVITY_GALLERY_ARCHIVE_SIZE = "_COLUMN_ACTIVITY_GALLERY_ARCHIVE_SIZE";
	private final static String COLUMN_ACTIVITY_LOCAL_VERSION = "_ACTIVITY_LOCAL_VERSION";
	private final static String COLUMN_ACTIVITY_RELEASED_VERSION = "_ACTIVITY_RELEASED_VERSION";
	private final static String COLUMN_AM_PKG_VERSION = "_AM_PKG_VERSION";
	private final static String COLUMN_TOPIC_ID = "_TOPIC_ID";
	private final static String COLUMN_ID_ON_SERVER = "_ID_ON_SERVER";
	private final static String COLUMN_SENSORS = "_ACTIVITY_SENSORS";
	private final static String COLUMN_ACCESSORIES = "_ACTIVITY_ACCESSORIES";
	
	
	
	
    /**
     * Built once in the constructor and executed only by `createTable`.
     */
    private final String TABLE_CREATE;
    
    /**
     * `_id` is the first column in the statement, so `SELECT *` returns it at index 0;
     * `isIdExists` relies on that.
     */
    DB_Table_activities(){
    	this.TABLE_NAME = "ACTIVITIES";
    	// built after TABLE_NAME is set so the statement holds the real table name
    	TABLE_CREATE = 
							            "create table IF NOT EXISTS " + TABLE_NAME
							            + "(" +
							            COLUMN_ID + " INTEGER " + "primary key AUTOINCREMENT," +
							            COLUMN_ID_ON_SERVER + " STRING," +
							            COLUMN_TITLE + " INT not null," +
							            COLUMN_CREATION_DATE + " DATETIME not null," +  
							            COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK + " STRING,"+ 
							            COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME + " STRING not null," +
							            COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE + " INT," +
							            COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER  + " INTEGER," +
							            COLUMN_ACTIVITY_DOWNLOAD_ENDED + " TINYINT," +
							            COLUMN_ACTIVITY_ICON_LINK + " STRING," +
							            COLUMN_ACTIVITY_ICON_NAME + " STRING," +
							            COLUMN_NAV_ICON_LINK + " STRING," +
							            COLUMN_NAV_ICON_NAME + " STRING," +
							            COLUMN_ACTIVITY_FORMATION_FILE_LINK + " STRING," +
							            COLUMN_ACTIVITY_FORMATION_FILE_NAME + " STRING," +
							            COLUMN_ACTIVITY_FORMATION_FILE_SIZE + " INT," +
							            COLUMN_ACTIVITY_GALLERY_ARCHIVE_LINK + " STRING," +
							            COLUMN_ACTIVITY_GALLERY_ARCHIVE_NAME + " STRING," +
							            COLUMN_ACTIVITY_GALLERY_ARCHIVE_SIZE + " INT," +
							            COLUMN_ACTIVITY_LOCAL_VERSION + " STRING not null," +
							            COLUMN_ACTIVITY_RELEASED_VERSION + " STRING not null," +
							            COLUMN_AM_PKG_VERSION + " STRING," +
							            COLUMN_TOPIC_ID + " INT," +
							            COLUMN_SENSORS + " STRING," +
							            COLUMN_ACCESSORIES + " STRING" +
							            						   
							            ");";
    }
	/**
	 * return a Cursor over all the records
	 * @return all the records
	 */
	synchronized Cursor getAllRecords()   
	{
			// The cursor is returned open and unread, so the caller must iterate it and close it.
			String query = "SELECT * " + " FROM " + TABLE_NAME;
			return db.rawQuery(query, null);
	}
	
	
	/**
	 * get the activity's title
	 * @param activity_id the activity's row id
	 * @return the activity title
	 */
	synchronized String getRecordTitle(int activity_id) 
	{
		 String query = 
				 	"SELECT " + COLUMN_TITLE +
				 	" FROM " + TABLE_NAME +
				 	" WHERE " +	COLUMN_ID + " = " + activity_id;           
		 // The id is an int concatenated into the SQL, so the statement needs no bind arguments.
		 Cursor cursor = db.rawQuery(query, null);
		 String record_title = "";
		 
		 if(cursor == null)
			 return record_title;
		 
		 // After `moveToFirst`, `isAfterLast` is true only for an empty result, so an unknown id
		 // keeps the default "" and never reads column 0.
		 cursor.moveToFirst();
		 if(!cursor.isAfterLast()){
			 
			 record_title = cursor.getString(0);
		 }
		 
		 cursor.close();   
		 return record_title;
	}
	
	
	/**
	 * Delegates to the shared `getIntCellVal` helper with `_id` as the key column.
	 * `isAllActivityFilesExistOnFileSystem` compares the result to the resource archive's file
	 * length.
	 */
	synchronized int getRecordResourceArchiveExpectdSize(int activity_id){
		
		return getIntCellVal(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE, COLUMN_ID, activity_id);
		
	}
	
	/**
	 * Same helper as above, applied to the gallery archive size column.
	 */
	synchronized int getRecordGalleryArchiveExpectdSize(int activity_id){
		
		return getIntCellVal(COLUMN_ACTIVITY_GALLERY_ARCHIVE_SIZE, COLUMN_ID, activity_id);
		
	}
	
	/**
	 * Same helper, applied to the formation file size column, which the file check requires to
	 * match exactly.
	 */
	synchronized int getRecordFormationFileExpectdSize(int activity_id){
		
		return getIntCellVal(COLUMN_ACTIVITY_FORMATION_FILE_SIZE, COLUMN_ID, activity_id);
		
	}
	
	synchronized long getRecordModifiedDateOnDownloadServer(int activity_id) 
	{
			
		String query = 
				"SELECT " + COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER +
				" FROM " + TABLE_NAME +
				" WHERE " +	COLUMN_ID + " = " + activity_id;          
		Cursor cursor = db.rawQuery(query, null);
		 
		// Returned unchanged, as 0, when the cursor is null or no row has this id.
		long mod_date = 0;
		if(cursor == null)
			return mod_date;
			
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
				
		    // Read as a long because the column is INTEGER and values beyond the int range would
		    // be truncated by `getInt`.
		    mod_date = cursor.getLong(0);
		}
			
		cursor.close();   
		return mod_date;
	}
	
	
	public synchronized void setRecordModifiedDateOnDownloadServer(int activity_id,long mod_date) 
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER, mod_date);
		String where = COLUMN_ID + " = ?";
		String[] args = {Integer.toString(activity_id)};
		// If no row has this `_id`, zero rows are updated and nothing signals it.
		db.update(TABLE_NAME, values, where, args);
	}
	
	synchronized boolean getRecordIsDownloadEnded(int activity_id) 
	{
		String query = 
				"SELECT " + COLUMN_ACTIVITY_DOWNLOAD_ENDED +
				" FROM " + TABLE_NAME +
				" WHERE " +	COLUMN_ID + " = " + activity_id;
				
		Cursor cursor = db.rawQuery(query, null);
		boolean download_ended = false;
		
		if(cursor == null)
			return download_ended;
			
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			download_ended = (cursor.getInt(0) == 1);              
		
		cursor.close();   
		return download_ended;
	}
	
	
	/**
	 * The write counterpart of `getRecordIsDownloadEnded`; it matches the row on `_id`, despite
	 * the parameter name.
	 */
	public synchronized void setRecordIsDownloadEnded(int epi_id, boolean is_download_ended) {
		
		ContentValues values = new ContentValues();
	 	values.put(COLUMN_ACTIVITY_DOWNLOAD_ENDED, is_download_ended);
	 	String where = COLUMN_ID + " = ?";
	 	String[] args ={Integer.toString(epi_id)};
        db.update(TABLE_NAME, values, where, args);
	}
	
	
	/**
	 * Keyed on the server id rather than `_id`, and bound as a `?` argument because it is a
	 * string. Returns "" when no row matches.
	 */
	public synchronized String getActivityLocalVersion(String activityIdOnServer) 
	{
		String query = "SELECT "+ COLUMN_ACTIVITY_LOCAL_VERSION +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID_ON_SERVER + " = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(activityIdOnServer)});
		String script_version = "";

		if(cursor == null)
			return script_version;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			script_version = cursor.getString(0);
	     
        cursor.close();   
        return script_version;
	}
	
	
	/**
	 * Reads the released version and then writes it into the local version, both under this
	 * object's lock. No update happens if the row is missing.
	 */
	public synchronized void updateLocalActivityToReleasedVersion(int activityId) {
		
		String query = "SELECT "+ COLUMN_ACTIVITY_RELEASED_VERSION +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID + " = " + activityId;
		Cursor cursor = db.rawQuery(query, null);
	    
		if(cursor == null)
			return;
			
		cursor.moveToFirst();
		// Only a row that exists is updated, so an unknown id leaves the table untouched.
		if(!cursor.isAfterLast()){
			
			String releasedVersion = cursor.getString(0);
			
			ContentValues values = new ContentValues();
		 	values.put(COLUMN_ACTIVITY_LOCAL_VERSION, releasedVersion);
		 	String where = COLUMN_ID + " = ?";
		 	String[] args ={Integer.toString(activityId)};
	        db.update(TABLE_NAME, values, where, args);
		}
		
		// Closed after the update; the cursor was not read again once `releasedVersion` was taken.
		cursor.close();
	}
	
	/**
	 * clear the activity's local version
	 * @param id
	 */
	public synchronized void clearLocalActivityVersion(int id) 
	{
		
		ContentValues values = new ContentValues();
		// Stores the literal "0"; a row newly inserted by `createRecord` starts with "" instead.
		values.put(COLUMN_ACTIVITY_LOCAL_VERSION, "0");
		String where = COLUMN_ID + " = ?";
		String[] args ={Integer.toString(id)};
		db.update(TABLE_NAME, values, where, args);
	}
	
	
	/**
	 * Returns "" when the row is missing. Unlike the `getStringCellVal` helpers, this path is
	 * written out inline.
	 */
	synchronized String getActivityIconName(int actId) 
	{
		String query = "SELECT "+ COLUMN_ACTIVITY_ICON_NAME +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID + " = " +actId;
		Cursor cursor = db.rawQuery(query, null);
		String iconFileName = "";

		if(cursor == null)
			return iconFileName;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			iconFileName = cursor.getString(0);
	     
        cursor.close();   
        return iconFileName;
	}
	
	
	synchronized String getActivityIconLink(int actId) 
	{
		String query = "SELECT "+ COLUMN_ACTIVITY_ICON_LINK +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID + " = " +actId;
		Cursor cursor = db.rawQuery(query, null);
		String iconFileLink = "";

		if(cursor == null)
			return iconFileLink;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			iconFileLink = cursor.getString(0);
	     
        cursor.close();   
        return iconFileLink;
	}
	
	
	
	
	/**
	 * Same single-row pattern as the activity icon getters, applied to the navigation icon name
	 * column.
	 */
	synchronized String getNavIconFileName(int actId) 
	{
		String query = "SELECT "+ COLUMN_NAV_ICON_NAME +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID + " = " +actId;
		Cursor cursor = db.rawQuery(query, null);
		String iconFileName = "";

		if(cursor == null)
			return iconFileName;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			iconFileName = cursor.getString(0);
	     
        cursor.close();   
        return iconFileName;
	}
	
	
	synchronized String getNavIconLink(int actId) 
	{
		String query = "SELECT "+ COLUMN_NAV_ICON_LINK +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID + " = " +actId;
		Cursor cursor = db.rawQuery(query, null);
		String iconFileLink = "";

		if(cursor == null)
			return iconFileLink;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			iconFileLink = cursor.getString(0);
	     
        cursor.close();   
        return iconFileLink;
	}
	
	
	
	
	
	
	
	/**
	 * `getStringCellVal` is the shared helper for single-cell string reads keyed by `_id`. The
	 * remaining getters in this group differ only in the column they pass.
	 */
	synchronized String getActivityCreationTime(int actId) {
		
		return  getStringCellVal(COLUMN_CREATION_DATE, COLUMN_ID,actId);
	}
	
	synchronized String getActivityResourceArchiveLink(int actId) {
		
		return  getStringCellVal(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK, COLUMN_ID,actId);
	}
	
	
	synchronized String getActivityResourceArchiveName(int actId) {
		
		return  getStringCellVal(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME, COLUMN_ID,actId);
	}
	
	
	synchronized String getActivityGalleryArchiveLink(int actId) {
		
		return  getStringCellVal(COLUMN_ACTIVITY_GALLERY_ARCHIVE_LINK, COLUMN_ID,actId);
	}
	
	
	
	
	synchronized String getActivityGalleryArchiveName(int actId) {
		
		return  getStringCellVal(COLUMN_ACTIVITY_GALLERY_ARCHIVE_NAME, COLUMN_ID,actId);
	}
	
	
	
	
	synchronized String getActivityFormationFileLink(int actId) {
		
		return  getStringCellVal(COLUMN_ACTIVITY_FORMATION_FILE_LINK, COLUMN_ID,actId);
	}
	
	
	synchronized String getActivityFormationFileName(int actId) {
		
		return  getStringCellVal(COLUMN_ACTIVITY_FORMATION_FILE_NAME, COLUMN_ID,actId);
	}
	
	/**
	 * Reads the column that `createRecord` fills from its `amPkgVersion` argument.
	 */
	synchronized String getActivityAmPackageVersion(int actId) 
	{
		return getStringCellVal(COLUMN_AM_PKG_VERSION,COLUMN_ID,actId);
	}
	
	
	/**
	 * Returns an open cursor holding only `_id` values for the topic; the caller must close it.
	 */
	synchronized Cursor getAllTopicActivities(int topicId) 
	{
		String query = "SELECT " + COLUMN_ID  + " FROM " + TABLE_NAME + " WHERE " + COLUMN_TOPIC_ID + " = " + topicId;
		return db.rawQuery(query, null); 
	}
	
	
	synchronized String getRecordIdOnServer(int activityId) 
	{
		Cursor cursor = db.rawQuery("SELECT "+ COLUMN_ID_ON_SERVER +" FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = "+activityId, null);
		// Starts as null, so a missing row yields null here, while the icon getters yield "".
		String activityIdOnServer = null;
		
		if(cursor == null)
			return activityIdOnServer;
		
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			activityIdOnServer =   cursor.getString(0);
		
	    cursor.close();   
	    return activityIdOnServer;
	}
	
	
	/**
	 * Matches on the title column, so if several rows share a title, the first row the query
	 * returns decides the result.
	 */
	synchronized String getRecordIdOnServer(String activityName) {
		
		Cursor cursor = db.rawQuery("SELECT "+ COLUMN_ID_ON_SERVER +" FROM " + TABLE_NAME +
									" WHERE " + COLUMN_TITLE + " = ?", new String[]{String.valueOf(activityName)});
	
		String activityIdOnServer = null;
		if(cursor == null)
			return activityIdOnServer;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			activityIdOnServer =   cursor.getString(0);
	     
        cursor.close();   
        return activityIdOnServer;
	}
	
	
	synchronized int getRecordId(String activityIdOnServer) 
	{
		Cursor cursor = db.rawQuery("SELECT "+ COLUMN_ID +" FROM " + TABLE_NAME + 
				" WHERE " + COLUMN_ID_ON_SERVER + " = ?", new String[]{String.valueOf(activityIdOnServer)});
	
		// -1 signals that no row has this server id.
		int actId = -1;
		if(cursor == null)
			return actId;
			    
		cursor.moveToFirst();
		if(!cursor.isAfterLast())
			actId =  cursor.getInt(0);
	     
	    cursor.close();   
	    return actId;
	}
	
	
	synchronized int getTopicId(int activityId) {
		
		Cursor cursor = db.rawQuery("SELECT "+ COLUMN_TOPIC_ID +" FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "=" + activityId, null);
		
		// -1 signals that no row has this id.
		int topicId = -1;
		if(cursor == null)
			return topicId;
		
		cursor.moveToFirst();
		if(!cursor.isAfterLast()){
			topicId =   cursor.getInt(0);
		}
		
	    cursor.close();   
	    return topicId;
	    
	}
	
	
	
	synchronized String getActivitySensors(int actId) 
	{
		return  getStringCellVal(COLUMN_SENSORS, COLUMN_ID,actId);
	}
	
	
	synchronized String getActivityAccessories(int actId) {
		
		return  getStringCellVal(COLUMN_ACCESSORIES, COLUMN_ID,actId);
	}
	
	
	/**
	 * Keyed on `activityIdOnServer`: an existing row is overwritten with the new metadata,
	 * otherwise a new row is inserted. Returns the row id in both cases, or -1 if `db.insert`
	 * fails.
	 */
	synchronized long createRecord(String activityIdOnServer, String title, String creationDate, 
								String resourceArchiveLink,String resourceArchiveName, int resourceArchiveSize,
								String galleryArchiveLink, String galleryArchiveName, int galleryArchiveSize,
								String formationFileLink, String formationFileName, int formationFileSize,
								String iconLink,String iconName,String navIconLink,String navIconName,
								String releasedVrsion, String amPkgVersion, int topicId,
								String sensors,String accessories) {
		
		ContentValues values = new ContentValues();
	 	
	 	values.put(COLUMN_ID_ON_SERVER, activityIdOnServer);
	 	values.put(COLUMN_TITLE, title);
	 	values.put(COLUMN_CREATION_DATE, creationDate);
	 	values.put(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_LINK, resourceArchiveLink);
	 	values.put(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_NAME, resourceArchiveName);
	 	values.put(COLUMN_ACTIVITY_RESOURCE_ARCHIVE_SIZE, resourceArchiveSize);
	 	values.put(COLUMN_ACTIVITY_GALLERY_ARCHIVE_LINK, galleryArchiveLink);
	 	values.put(COLUMN_ACTIVITY_GALLERY_ARCHIVE_NAME, galleryArchiveName);
	 	values.put(COLUMN_ACTIVITY_GALLERY_ARCHIVE_SIZE, galleryArchiveSize);
	 	values.put(COLUMN_ACTIVITY_FORMATION_FILE_LINK, formationFileLink);
	 	values.put(COLUMN_ACTIVITY_FORMATION_FILE_NAME, formationFileName);
	 	values.put(COLUMN_ACTIVITY_FORMATION_FILE_SIZE, formationFileSize);
	 	values.put(COLUMN_ACTIVITY_ICON_LINK, iconLink);
	 	values.put(COLUMN_ACTIVITY_ICON_NAME, iconName);
	 	values.put(COLUMN_NAV_ICON_LINK, navIconLink);
	 	values.put(COLUMN_NAV_ICON_NAME, navIconName);
	 	values.put(COLUMN_ACTIVITY_RELEASED_VERSION, releasedVrsion);
	 	values.put(COLUMN_AM_PKG_VERSION, amPkgVersion);
	 	values.put(COLUMN_TOPIC_ID, topicId);
	 	values.put(COLUMN_SENSORS, sensors);
	 	values.put(COLUMN_ACCESSORIES, accessories);
	 	
	 	// `isIdExists` returns -1 when nothing matches. `AUTOINCREMENT` ids start at 1, so the `>
	 	// 0` test is true only for a stored row.
	 	int recordId = isIdExists(activityIdOnServer); 
	 	
	 	// The update path carries only the metadata put above, so an existing row keeps its local
	 	// version, download-server date and download flag.
	 	if(recordId > 0) {
	 		
	 		String where = COLUMN_ID + " = ?";
	 	 	String[] whereArgs ={Integer.toString(recordId)};
	 	 	db.update(TABLE_NAME, values, where, whereArgs);
	 	 	
	 	 	return recordId;
	 	}
	 	
	 	// These three values are added only for new rows. The local version column is declared not
	 	// null, so the insert needs a value for it.
	 	values.put(COLUMN_ACTIVITY_LOCAL_VERSION, "");
	 	values.put(COLUMN_ACTIVITY_MODIFIED_DATE_ON_DOWNLOAD_SERVER, 0L);
	 	values.put(COLUMN_ACTIVITY_DOWNLOAD_ENDED, true);
	 	
		// Returns -1 on failure, which includes a null `releasedVrsion`, because that column is
		// also not null.
		return db.insert(TABLE_NAME, null, values);
	}
	
	
	synchronized int isIdExists(String activityId){
		
		// Selects every column but reads only index 0, which is `_id` given the create statement's
		// column order.
		String query = "SELECT * 	FROM " + TABLE_NAME +
	                    " WHERE " + COLUMN_ID_ON_SERVER + "=?";
		 
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(activityId)});
		 
		// -1 signals that the server id is absent; `createRecord` tests for `> 0`.
		int activity_num_in_table = -1;
		 
		if(cursor == null)
			return activity_num_in_table;
			
		cursor.moveToFirst();  
		if(!cursor.isAfterLast())
			activity_num_in_table = cursor.getInt(0);
					    		    
		cursor.close();
	    
		return activity_num_in_table;  
	}


	
	/**
	 * get the db's table name
	 */
	@Override
	synchronized
    String getTableName() {
		
	    return TABLE_NAME;
	}
	/**
	 * creates the db's table
	 */
	@Override
	synchronized
	void createTable(SQLiteDatabase db) {
		
		// IF NOT EXISTS makes a second call on an existing database a no-op.
		db.execSQL(TABLE_CREATE);
	}
	/**
	 * update the db
	 * @param db the db
	 * @param oldVersion old version
	 * @param newVersion new version
	 */
	@Override
	synchronized
	void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		
			
			// The version arguments are ignored. Each column is added only if `hasColumn` reports
			// it missing, so running this on any version is repeatable, and existing rows receive
			// '' as the default.
			String alterTable = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SENSORS + " STRING DEFAULT ''";
			if(!hasColumn(db, COLUMN_SENSORS))
				db.execSQL(alterTable);
			
			alterTable = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ACCESSORIES + " STRING DEFAULT ''";
			if(!hasColumn(db, COLUMN_ACCESSORIES))
				db.execSQL(alterTable);
	}

	private boolean hasColumn(SQLiteDatabase db, String column) {
		// LIMIT 0 returns no rows, but the cursor still carries the table's column names, which is
		// all `getColumnIndex` needs.
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
		try {
			// `getColumnIndex` returns -1 for a name that is not in the result.
			return cursor.getColumnIndex(column) != -1;
		} finally {
			cursor.close();
		}
	}
    /**
	 * get the db instance
	 * @return the db instance
	 */
	@Override
	synchronized
	SQLiteDatabase getDb(){
		
		return db;
	}
	
	
	// an archive without a link counts as present; the formation file must always match its expected size
	synchronized boolean isAllActivityFilesExistOnFileSystem(Context appCtx, int activityId) {
		
		// Both archives are looked up in this folder; the formation file below is not.
		String activityFolder = Utils.getActivityMakerFullPath(appCtx);
		
		int resourceArchiveExpectedSize = getRecordResourceArchiveExpectdSize(activityId);
		String resourceArchiveName = getActivityResourceArchiveName(activityId);
		String resourceArchiveLink = getActivityResourceArchiveLink(activityId);
		// Recorded name and expected size come from this row. A link check then decides whether
		// the size comparison applies at all.
		long resourceArchiveLength = Utils.getFileLength(appCtx, activityFolder, resourceArchiveName);
		// Example: link set, expected 2048, length 2048 gives true; a length of 1000 gives false;
		// a length of 0 gives false even when the expected size is 0.
		boolean isResourceArchiveFileOnFileSystem =
				StringUtils.isEmpty(resourceArchiveLink) || (resourceArchiveLength 
								!= 0 && resourceArchiveLength == resourceArchiveExpectedSize);
		
		// Returning early skips the gallery and formation lookups once one archive fails.
		if(!isResourceArchiveFileOnFileSystem)
			return false;
		
		
		int galleryArchiveExpectedSize = getRecordGalleryArchiveExpectdSize(activityId);
		String  galleryArchiveName = getActivityGalleryArchiveName(activityId);
		String  galleryArchiveLink = getActivityGalleryArchiveLink(activityId);
		// Same rule as the resource archive, using the gallery columns and the same folder.
		long galleryArchiveLength = Utils.getFileLength(appCtx, activityFolder, galleryArchiveName);
		boolean isGalleryArchiveFileOnFileSystem =  
				StringUtils.isEmpty(galleryArchiveLink) || (galleryArchiveLength 
								!= 0 && galleryArchiveLength == galleryArchiveExpectedSize);
		
		if(!isGalleryArchiveFileOnFileSystem)
			return false;
		
		
		int formationFileExpectedSize = getRecordFormationFileExpectdSize(activityId);
		String  formationFileName = getActivityFormationFileName(activityId);
		// The folder argument is null here, unlike the archives. There is no link exemption
		// either, so a stored size is always compared.
		long formationFileLength = Utils.getFileLength(appCtx, null, formationFileName);
		// Example: expected 512, length 512 gives true; a length of 0, as for an absent file,
		// gives false.
		boolean isFormationFileOnFileSystem =  	formationFileLength 
								!= 0 && formationFileLength == formationFileExpectedSize;
		
		return isFormationFileOnFileSystem;
	}
	
}
