/*
 * Links users to activity ids in a local SQLite table, with a modified date, an enabled flag and a
 * numeric creation value used for ordering. createRecord looks the user and activity pair up
 * through isConnectionExists, so it keeps one row per pair: an existing row is updated and a new
 * one is inserted with a fresh creation value. getAllUserActivities then reads a user's activity
 * ids newest first by that value. A static counter shared by all instances in the process supplies
 * the creation values, and upgradeTable adds the creation column for schema 17 and rebuilds the
 * table for older ones.
 */
package com.talvatra.einsteindesktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

class DB_Table_user_activity_connector extends DB_Table
{
    private static final String COLUMN_ID =				"_id";
    private static final String COLUMN_ACTIVITY_ID =			"ACTIVITY_ID";
    private static final String COLUMN_CREATION_DATE_LONG_VALUE =			"_CREATION_DATE_LONG";
    private static final String COLUMN_USER_ID =				"USER_ID";
    private static final String COLUMN_MODIFIED_DATE =				"MODIFIED_DATE";
    private static final String COLUMN_ENABLED =				"ENABLED";
    private final String TABLE_CREATE;
    /**
     * 0 means unset; after the first insert it holds the last creation value handed out, and it
     * only grows while the process lives.
     */
    private static long mInsertActivityTime = 0L;

    DB_Table_user_activity_connector()
    {
        TABLE_NAME = "USER_TOPICS_CONNECTOR";
        TABLE_CREATE = "create table IF NOT EXISTS " + TABLE_NAME + "(" +
                COLUMN_ID +			" INTEGER primary key AUTOINCREMENT," +
                COLUMN_ACTIVITY_ID +				" INT not null," +
                COLUMN_CREATION_DATE_LONG_VALUE +				" INT not null," +
                COLUMN_USER_ID +				" INT not null," +
                COLUMN_MODIFIED_DATE +                 " DATETIME not null," +
                COLUMN_ENABLED +                 " TINYINT not null);";
    }

    Cursor getAllRecords()
    {
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    /**
     * Rows are sorted by the creation value in descending order, so the most recently inserted
     * connection comes first; updates do not change that order.
     */
    Cursor getAllUserActivities(long userId){
        return db.rawQuery("SELECT " + COLUMN_ACTIVITY_ID + " FROM " + TABLE_NAME + " WHERE " +
                COLUMN_USER_ID + "=" + userId + " ORDER BY " + COLUMN_CREATION_DATE_LONG_VALUE + " DESC", null);
    }

    synchronized long createRecord(int nActivityId, int nUserId, String strModifiedDate, boolean bEnabled)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put(COLUMN_ACTIVITY_ID, nActivityId);
        rowValues.put(COLUMN_USER_ID, nUserId);
        rowValues.put(COLUMN_MODIFIED_DATE, strModifiedDate);
        // SQLite stores the boolean as 1 or 0 in the TINYINT column.
        rowValues.put(COLUMN_ENABLED, bEnabled);
        //check if the activity related to the user connection already exists in DB
        int id = isConnectionExists(nActivityId, nUserId);
        // On the update path the creation value is never put into rowValues, so an existing
        // connection keeps its original place in the ordering.
        if(id > 0)
        {
            String[] idArg = new String[1];
            idArg[0] = Integer.toString(id);
            db.update(TABLE_NAME, rowValues, COLUMN_ID + " = ?", idArg);
            return id;
        }
        //this is a new activity , so add to db

        //if this is the first activity , init mInsertActivityTime
        if(mInsertActivityTime == 0L)
        {
            // The first new row takes the current wall-clock milliseconds and every later one adds
            // 1, so values stay distinct even for inserts within the same millisecond, for example
            // 1700, then 1701, then 1702.
            mInsertActivityTime = System.currentTimeMillis();
        }
        else {
            mInsertActivityTime++;
        }
        rowValues.put(COLUMN_CREATION_DATE_LONG_VALUE, mInsertActivityTime);
        return db.insert(TABLE_NAME, null, rowValues);
    }

    /**
     * Returns the number of rows removed for the user and activity pair, or 0 when the pair is
     * absent or the delete throws SQLException. The existence check narrows nUserId to int, while
     * the delete itself matches the full long value as text.
     */
    synchronized long deleteRecord(long nUserId, int nActivityId)
    {
        //check if activity and uservalues exist in DB
        int id = isConnectionExists(nActivityId, (int)nUserId);

        if(id > 0) {
            int nDeleted = 0;
            try
            {
                nDeleted = db.delete(TABLE_NAME, COLUMN_USER_ID + "=? AND " + COLUMN_ACTIVITY_ID + "=?", new String[] {"" + nUserId, "" + nActivityId});
            } catch (SQLException e) {
                return 0;
            }
            return nDeleted;
        }
        return 0;
    }

    synchronized int isConnectionExists(int nActivityId, int nUserId)
    {
        // The ids are compared as quoted strings; the INT column affinity converts such numeric
        // text before comparing, so the match behaves as a numeric one. Column 0 of SELECT * is
        // _id.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ACTIVITY_ID +
                "= '" + nActivityId + "' AND " + COLUMN_USER_ID + "= '" + nUserId + "'", null);
        if(c == null)
            return -1;

        c.moveToFirst();
        int id = -1;
        if(!c.isAfterLast())
        {
            id = c.getInt(0);
        }
        c.close();
        return id;
    }

    synchronized long getActivityCreationTimeInLongValue(int nActivityId)
    {
        // Delegates to the base class helper with the column to read, the column to match and the
        // value to match.
        return getLongCellVal(COLUMN_CREATION_DATE_LONG_VALUE, COLUMN_ACTIVITY_ID, nActivityId);
    }

    synchronized void deleteConnections(int userId){
        db.delete(TABLE_NAME, COLUMN_USER_ID + "=?",
                new String[] {"" + userId});
    }

    @Override
    synchronized String getTableName() {
        return TABLE_NAME;
    }

    @Override
    synchronized void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    synchronized void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from exactly 17 keeps the rows and adds the creation column with a default of
        // 0, so those older rows sort after every newly inserted one in getAllUserActivities.
        if(oldVersion == 17){
            //add the creation time column to USER_TOPICS_CONNECTOR table
            String commandAddActivityLongValue = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CREATION_DATE_LONG_VALUE + " LONG DEFAULT 0";
            db.execSQL(commandAddActivityLongValue);
        } else if(oldVersion < 17){
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(db);
        }
    }

    @Override
    synchronized SQLiteDatabase getDb() {
        return this.db;
    }

}
