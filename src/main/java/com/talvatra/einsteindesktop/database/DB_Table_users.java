/*
 * Keeps local user accounts in a SQLite table keyed by an auto-incremented _id, with a name, a
 * password, a meters state string and a last update time. createRecords finds an account by name
 * and password together and inserts only when that pair is absent; the meters and update-time
 * setters and getters then address the row by _id. A missing row is reported as -1 for ids, as an
 * empty string for text and as 0 for the update time. upgradeTable rebuilds the table for schema
 * versions below 17.
 */
package com.talvatra.einsteindesktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class DB_Table_users extends DB_Table{
    private static final String COLUMN_ID =				"_id";
    private static final String COLUMN_NAME =			"name";
    private static final String COLUMN_PASSWORD =		"password";
    private static final String COLUMN_METERS_STATE =		"meters_state";
    private static final String COLUMN_LAST_UPDATE = "last_update";
    private final String TABLE_CREATE;

    DB_Table_users()
    {
        TABLE_NAME = "USERS";
        TABLE_CREATE =
            "create table IF NOT EXISTS " + TABLE_NAME + "(" +
                        COLUMN_ID +			" INTEGER primary key AUTOINCREMENT," +
                        COLUMN_NAME +		" text not null," +
                        COLUMN_PASSWORD +	" text not null," +
                        COLUMN_METERS_STATE + " text not null," +
                        COLUMN_LAST_UPDATE + " INTEGER not null);";
    }

    /**
     * Returns the _id of the account whose name and password both match; otherwise inserts a new
     * row with an empty meters state and a last update of 0 and returns the result of insert (the
     * new _id, or -1 on failure). The name has no unique constraint, so the same name with a
     * different password produces a second row.
     */
    synchronized long createRecords(String strName, String strPassword)
    {
        long nRetVal = getUserId(strName, strPassword);
        if(nRetVal > 0)
        {
            return nRetVal;
        }
        else {
            ContentValues rowValues = new ContentValues();
            rowValues.put(COLUMN_NAME, strName);
            rowValues.put(COLUMN_PASSWORD, strPassword);
            rowValues.put(COLUMN_METERS_STATE, "");
            rowValues.put(COLUMN_LAST_UPDATE, 0);
            nRetVal = db.insert(TABLE_NAME, null, rowValues);
        }

        return nRetVal;
    }

    /**
     * True only when exactly one row was updated; an unknown id updates nothing and yields false.
     */
    synchronized boolean setUserMetersState(int nId, String strMeterState)
    {
        ContentValues rowValueUpdate = new ContentValues();
        rowValueUpdate.put(COLUMN_METERS_STATE, strMeterState);
        String[] strId = new String[1];
        strId[0] = Integer.toString(nId);
        int nRet = db.update(TABLE_NAME, rowValueUpdate, COLUMN_ID + " = ?", strId);
        if(nRet != 1)
            return false;
        return true;
    }

    synchronized String getUserMetersState(int nId)
    {
        String strMetersState = "";
        // The id is compared as quoted text, which the INTEGER primary key's affinity converts to
        // a number before matching.
        Cursor c = db.rawQuery("SELECT " + COLUMN_METERS_STATE + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "= '" + nId + "'", null);
        if(c == null)
            return strMetersState;

        c.moveToFirst();
        if(!c.isAfterLast())
        {
            strMetersState = c.getString(0);
        }
        c.close();
        return strMetersState;
    }

    /**
     * Returns 0 both when the row is missing and for a user never updated, since createRecords
     * stores 0 at first.
     */
    synchronized long getUserLastUpdateTime(int nId){
        long lLastUpdateTime= 0;
        Cursor c = db.rawQuery("SELECT " + COLUMN_LAST_UPDATE + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "= '" + nId + "'", null);
        if(c == null)
            return lLastUpdateTime;

        c.moveToFirst();
        if(!c.isAfterLast())
        {
            lLastUpdateTime = c.getLong(0);
        }
        c.close();
        return lLastUpdateTime;
    }

    synchronized boolean setUserLastUpdateTime(int nId, long lTimeMillis){
        ContentValues rowValueUpdate = new ContentValues();
        rowValueUpdate.put(COLUMN_LAST_UPDATE, lTimeMillis);
        String[] strId = new String[1];
        strId[0] = Integer.toString(nId);
        int nRet = db.update(TABLE_NAME, rowValueUpdate, COLUMN_ID + " = ?", strId);
        if(nRet != 1)
            return false;
        return true;
    }

    synchronized Cursor getAllRecords()
    {
        return db.rawQuery("SELECT * FROM " + TABLE_NAME , null);
    }

    /**
     * May return several rows, because names are not unique in this table.
     */
    synchronized Cursor getRecord(String strName)
    {
        return db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME + "= ?", new String[] {String.valueOf(strName)});
    }

    /**
     * Returns -1 when no account matches. Both values are bound as parameters, and a null argument
     * is bound as the text "null" by String.valueOf.
     */
    synchronized int getUserId(String strName, String strPass)
    {
        int nId = -1;
        Cursor c = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME + "= ? AND " + COLUMN_PASSWORD + "= ?",
                new String[] {String.valueOf(strName), String.valueOf(strPass)});
        if(c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                nId = c.getInt(0);
            }
            c.close();
        }
        return nId;
    }

    /**
     * Returns an empty string when no row has this id.
     */
    synchronized String getUserName(long nId)
    {
        String strName = "";
        Cursor c = db.rawQuery("SELECT " + COLUMN_NAME + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + "= " + nId, null);
        if(c != null) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                strName = c.getString(0);
            }
            c.close();
        }
        return strName;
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
        //tables from versions before 17 are recreated
        if (oldVersion < 17) {
            // Upgrading from a version below 17 loses every stored account, including passwords
            // and meters state, because the table is dropped and recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(db);
        }
    }

    @Override
    synchronized SQLiteDatabase getDb() {
        return this.db;
    }
}
