/*
 * Stores topic rows in a local SQLite table keyed by an auto-incremented _id, alongside the
 * server's id, a title, a creation date, topic and navigation icon names and links, and an update
 * value. The constructor only builds the CREATE statement; createTable runs it, and upgradeTable
 * drops and rebuilds the table for schema versions below 17. Writes go through createRecord, which
 * treats the title as a topic's identity and either updates or inserts, while the single-column
 * getters look a row up by local _id and fall back to an empty string. Every method is
 * synchronized on the instance, so calls on one table object do not interleave.
 */
package com.talvatra.einsteindesktop.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class DB_Table_topics extends DB_Table{
    /**
     * Declared first in TABLE_CREATE, so it is column 0 of every SELECT * result; isTitleExists
     * relies on that when it reads getInt(0).
     */
    private static final String COLUMN_ID =			"_id";
    private static final String COLUMN_ID_ON_SERVER =	"_ID_ON_SERVER";
    private static final String COLUMN_TITLE =		"_TITLE";
    private static final String COLUMN_CREATION_DATE = 		"_CREATION_DATE";
    private static final String COLUMN_TOPIC_ICON_LINK = "_TOPIC_ICON_LINK";
    private static final String COLUMN_TOPIC_ICON_NAME = "_TOPIC_ICON_NAME";
    private static final String COLUMN_NAV_ICON_LINK = "_NAV_ICON_LINK";
    private static final String COLUMN_NAV_ICON = "_NAV_ICON";
    private static final String COLUMN_UPDATE =		"_UPDATE";
    /**
     * Built once in the constructor from the fixed column names; createTable executes it, and IF
     * NOT EXISTS makes a repeated call leave an existing table as it is.
     */
    private final String TABLE_CREATE;

    DB_Table_topics()
    {
        TABLE_NAME = "TOPICS";
        TABLE_CREATE = "create table IF NOT EXISTS " + TABLE_NAME + "(" +
                COLUMN_ID +			" INTEGER primary key AUTOINCREMENT," +
                COLUMN_ID_ON_SERVER +		" INT not null," +
                COLUMN_TITLE +		" INT not null," +
                COLUMN_CREATION_DATE +			" DATETIME not null," +
                COLUMN_TOPIC_ICON_LINK +		" STRING," +
                COLUMN_TOPIC_ICON_NAME +		" STRING not null," +
                COLUMN_NAV_ICON +		" STRING not null," +
                COLUMN_NAV_ICON_LINK +		" STRING," +
                COLUMN_UPDATE +		" STRING not null);";
    }

    /**
     * Like the other getColumnIndex_ methods, this returns the column name string rather than a
     * numeric position, so a cursor index still has to be resolved from it.
     */
    synchronized String getColumnIndex_Id() {
        return COLUMN_ID;
    }

    synchronized String getColumnIndex_Title() {
        return COLUMN_TITLE;
    }

    synchronized String getColumnIndex_Icon() {
        return COLUMN_TOPIC_ICON_NAME;
    }

    synchronized String getColumnIndex_Icon_Link() {
        return COLUMN_TOPIC_ICON_LINK;
    }

    synchronized String getColumnIndex_Nav_Icon() {
        return COLUMN_NAV_ICON;
    }

    synchronized String getColumnIndex_Nav_Icon_Link(){
        return COLUMN_NAV_ICON_LINK;
    }

    synchronized Cursor getAllRecords()
    {
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    synchronized Cursor getRecord(int nIdx)
    {
        return db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nIdx, null);
    }

    /**
     * Returns the title of the row with local _id nId, or an empty string when the query yields no
     * cursor or no row.
     */
    synchronized String getRecordTitle(int nId){
        String strTitle = "";
        Cursor c = db.rawQuery("SELECT " + COLUMN_TITLE + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nId, null);
        if(c == null)
            return strTitle;

        // On an empty result moveToFirst leaves the cursor after the last row, which the
        // isAfterLast check catches, so a missing id keeps the default value.
        c.moveToFirst();
        if(!c.isAfterLast())
        {
            strTitle = c.getString(0);
        }
        c.close();
        return strTitle;
    }

    synchronized String getTopicIconName(int nId){
        String strTitle = "";
        Cursor c = db.rawQuery("SELECT " + COLUMN_TOPIC_ICON_NAME + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nId, null);
        if(c == null)
            return strTitle;

        c.moveToFirst();
        if(!c.isAfterLast())
        {
            strTitle = c.getString(0);
        }
        c.close();
        return strTitle;
    }

    /**
     * The topic icon link column allows NULL, unlike the icon name read by getTopicIconName.
     */
    synchronized String getTopicIconLink(int nId){
        String strTitle = "";
        Cursor c = db.rawQuery("SELECT " + COLUMN_TOPIC_ICON_LINK + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nId, null);
        if(c == null)
            return strTitle;

        c.moveToFirst();
        if(!c.isAfterLast())
        {
            strTitle = c.getString(0);
        }
        c.close();
        return strTitle;
    }

    synchronized String getNavIconName(int nId){
        String strTitle = "";
        Cursor c = db.rawQuery("SELECT " + COLUMN_NAV_ICON + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nId, null);
        if(c == null)
            return strTitle;

        c.moveToFirst();
        if(!c.isAfterLast())
        {
            strTitle = c.getString(0);
        }
        c.close();
        return strTitle;
    }

    synchronized String getNavIconLink(int nId){
        String strTitle = "";
        Cursor c = db.rawQuery("SELECT " + COLUMN_NAV_ICON_LINK + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nId, null);
        if(c == null)
            return strTitle;

        c.moveToFirst();
        if(!c.isAfterLast())
        {
            strTitle = c.getString(0);
        }
        c.close();
        return strTitle;
    }

    /**
     * Upserts a topic by title: when a row with the same title exists, all eight value columns are
     * overwritten and its local _id is returned; otherwise a new row is inserted and the result of
     * insert is returned (the new _id, or -1 if SQLite rejects the row). nId is the server id, not
     * the local key. For example, a second call with the title "Physics" and a different server id
     * rewrites the existing row instead of adding another.
     */
    synchronized long createRecord(int nId, String strTitle, String strCreationDate, String strTopicIconLink, String strTopicIconName, String strNavIconLink,
                                   String strNavIconFile, String strUpdate)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put(COLUMN_ID_ON_SERVER, nId);
        rowValues.put(COLUMN_TITLE, strTitle);
        rowValues.put(COLUMN_CREATION_DATE, strCreationDate);
        rowValues.put(COLUMN_TOPIC_ICON_LINK, strTopicIconLink);
        rowValues.put(COLUMN_TOPIC_ICON_NAME, strTopicIconName);
        rowValues.put(COLUMN_NAV_ICON_LINK, strNavIconLink);
        rowValues.put(COLUMN_NAV_ICON, strNavIconFile);
        rowValues.put(COLUMN_UPDATE, strUpdate);

        int id = isTitleExists(strTitle);
        // Autoincrement ids start at 1, so any positive value is an existing row and -1 means none
        // was found.
        if(id > 0)//the record is already exist , update it
        {
            String[] idArg = new String[1];
            idArg[0] = Integer.toString(id);
            // The number of rows updated is not checked; the existing id is returned in any case.
            db.update(TABLE_NAME, rowValues, COLUMN_ID + " = ?", idArg);
            return id;
        } else {
            return db.insert(TABLE_NAME, null, rowValues);
        }
    }

    /**
     * Returns the local _id of the first row whose title equals strTitle, or -1 when there is
     * none. The title is bound as a parameter, so quotes in it are matched literally, and a null
     * title is bound as the text "null" by String.valueOf.
     */
    synchronized int isTitleExists(String strTitle)
    {
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_TITLE + "= ?", new String[] {String.valueOf(strTitle)});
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

    /**
     * Maps a local _id to the server id stored with it, or -1 when the row is missing.
     */
    synchronized int getRecordIdOnServer(int nId)
    {
        Cursor c = db.rawQuery("SELECT " + COLUMN_ID_ON_SERVER + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " = " + nId,
                null);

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

    /**
     * Reverse of getRecordIdOnServer: finds the local _id for a server id. The server id has no
     * unique constraint, so if several rows share it, the first row the query returns wins.
     */
    synchronized int getRecordIdByIdOnServer(int nIdOnServer)
    {
        Cursor c = db.rawQuery("SELECT " + COLUMN_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID_ON_SERVER + " = " + nIdOnServer, null);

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
        if(oldVersion < 17){
            // Upgrading from a version below 17 loses all topic rows, because the table is dropped
            // and recreated from TABLE_CREATE; version 17 and later are left as they are.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(db);
        }
    }

    @Override
    synchronized SQLiteDatabase getDb() {
        return this.db;
    }
}
