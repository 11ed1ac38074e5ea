/*
 * Keeps one shared handler over an SQLite database made of five table wrappers: common resources,
 * users, topics, activities and user-to-activity connections. getInstance creates the handler, and
 * init(context) must then run before any other call: it builds the wrappers, opens the database
 * through an inner SQLiteOpenHelper whose create and upgrade hooks go to every table in array
 * order, and gives the open handle to each table. Many accessors return a sentinel such as null,
 * -1, -2, 0 or false when their table field is null, which happens before init or after the
 * database failed to open. Topic and activity reads are joined into Parcelable EW_Topic and
 * EW_Activity objects, whose file paths point into the app's private files directory. release
 * closes every table and drops the shared instance, so the next getInstance needs a new init.
 */
package com.talvatra.einsteindesktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talvatra.einsteindesktop.comm.HttpUtil;
import com.talvatra.einsteindesktop.utils.EN_fileTypes;
import com.talvatra.einsteindesktop.utils.StringUtils;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DB_handler {
	
	/**
	 * Stays -1 until setCurrentLoggedInUserId stores a user id; its getter and setter both lock
	 * the instance.
	 */
	private long currentLoggedInUserId=-1;
	
	
	/**
	 * Returned by the user and topic wrappers when their table field is null, so callers can tell
	 * it apart from the -1 that some lookups return.
	 */
	public static final int ERROR_TABLE_NULL=-2;
	
	private static final String TAG="DB";
	
	public static final String DATABASE_NAME="EinsteinDB";
	/**
	 * Passed to the SQLiteOpenHelper; when a stored database has a lower version, onUpgrade runs
	 * with that stored version as oldVersion and this value as newVersion.
	 */
	public static final int DATABASE_VERSION=19;
	public static final int DATABASE_VERSION_BEFORE_ACTIVITY_DATETIME_COLUMN=17;
	
	private DB_Table_topics myDB_Table_Topics;
	private DB_Table_activities myDB_Table_Activities;
	private DB_Table_user_activity_connector myDB_Table_user_activity_connection;	
	private DB_Table_users myDB_Table_Users;
	private DB_Table_common_resources myDB_Table_common_resources;
	
	/**
	 * The order of this array sets the order of create, upgrade, setDB, close and delete across
	 * the tables.
	 */
	private DB_Table[] tables;

	private static DB_handler m_instance;
	/**
	 * Creates the instance lazily; a new instance has no tables until init(context) is called on
	 * it.
	 */
	public static DB_handler getInstance()
	{
		if (m_instance==null)
			m_instance=new DB_handler();
		
		return m_instance;
	}
	
	/**
	 * Expects init to have run, since the loop reads the tables array; after it, getInstance
	 * builds a new, uninitialised handler.
	 */
	public static void release()
	{
		if (m_instance==null)
			return;
		
		for(DB_Table tbl:m_instance.tables)
		{
			tbl.closeDb();
		}
		
		m_instance=null;
	}
	private DB_handler()
	{}
	
	/**
	 * Each table upgrades itself with the same version pair, for example old 17 and new 19, in
	 * array order.
	 */
	private void onUpgradeDB(DB_Table[] tables, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		for(DB_Table tb:tables)
		{
			tb.upgradeTable(db, oldVersion, newVersion);
		}
	}
    /**
     * Runs only when the database file is first created; each table creates its own schema in
     * array order.
     */
    private void onCreateDB(DB_Table[] tables, SQLiteDatabase db) 
    {
		for(DB_Table tb:tables)
		{
			tb.createTable(db);
		}
	} 
    /**
     * Non-static so the hooks can read the outer tables field, which init fills before it asks for
     * the writable database.
     */
    private class DB_SQLiteOpenHelper extends SQLiteOpenHelper
    {
        public DB_SQLiteOpenHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) {
        	onCreateDB(tables, db);
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	onUpgradeDB(tables, db, oldVersion, newVersion);
        }
    }

    /**
     * Builds one EW_Topic for each distinct topic that holds at least one of the user's
     * activities, so a topic with no user activity is left out; topics come in HashSet iteration
     * order, not in insertion or id order.
     */
    public ArrayList<EW_Topic> getUserTopics(Context context, long userId)
    {
		ArrayList<EW_Topic> list_topics=new ArrayList<EW_Topic>();
		
		Iterator<Integer> it=getUserTopicsIds(userId).iterator();
		while(it.hasNext())
		{
			int topicId=it.next();
	    	EW_Topic newTopic=new EW_Topic();
	    	newTopic.setId(topicId);
	    	newTopic.title=getTopicTitle(topicId);
	    	newTopic.homeIconLink=getTopicHomeIconLink(topicId);
			// getFileStreamPath resolves the stored icon name inside the app's private files
			// directory; the file itself need not exist.
			File f1=context.getFileStreamPath(getFileName(topicId, EN_fileTypes.en_topicsIcon));
			newTopic.homeIconPath=f1.getAbsolutePath();	    	
	    	newTopic.navIconLink=getTopicNavIconLink(topicId);
			File f2=context.getFileStreamPath(getFileName(topicId, EN_fileTypes.en_topicNavIcon));
			newTopic.navIconPath=f2.getAbsolutePath();
	    	// Each topic gets only the activities that belong both to this user and to this topic.
	    	newTopic.list_activities=getUserTopicActivities(context, userId, topicId);
	    	list_topics.add(newTopic);
    	}
		
		return list_topics;
    }
    
    /**
     * Returns one full EW_Activity for each connection row of the user, in the order the
     * connection table's cursor returns them.
     */
    public ArrayList<EW_Activity> getAllUserActivities(Context context, long userId)
    {
		ArrayList<Integer> list_activitiesIds=getUserActivitiesIds(userId);
		ArrayList<EW_Activity> list_activities=getActivitiesForIds(context, list_activitiesIds);
		
		return list_activities;
    }

    /**
     * Removes only the user-to-activity connection row; the activity record in the activities
     * table stays.
     */
    public synchronized void deleteUserActivity(long userId, int activityId){
    	myDB_Table_user_activity_connection.deleteRecord(userId,activityId);
    	
    }

    /**
     * Builds a full activity for each id in input order, so a repeated id gives two separate
     * objects.
     */
    public ArrayList<EW_Activity> getActivitiesForIds(Context context, ArrayList<Integer> activityIds)
    {
		ArrayList<EW_Activity> list_activities=new ArrayList<EW_Activity>();
		
		Iterator<Integer> it=activityIds.iterator();
		while(it.hasNext())
		{
			int activityId=it.next();
			EW_Activity newActivity=getActivityByActivityId(context, activityId);
			
			list_activities.add(newActivity);
		}
		
		return list_activities;    	
    }

    public ArrayList<EW_Activity> getUserTopicActivities(Context context, long userId, int topicId)
    {
		ArrayList<EW_Activity> list_activities=new ArrayList<EW_Activity>();
		
		Iterator<Integer> it=getUserTopicActivitiesIds(userId, topicId).iterator();
		while(it.hasNext())
		{
			int activityId=it.next();
			EW_Activity newActivity=getActivityByActivityId(context, activityId);
			list_activities.add(newActivity);
		}
	
		return list_activities;
    }    
    
    /**
     * Joins the activity's row fields, its creation time from the connection table and file paths
     * under the private files directory and the activity maker directory into one object, then
     * rebuilds its link list.
     */
    public EW_Activity getActivityByActivityId(Context context, int activityId)
    {
    	EW_Activity newActivity=new EW_Activity(activityId);
    	newActivity.title=myDB_Table_Activities.getRecordTitle(activityId);
    	newActivity.homeIconLink=getActivityHomeIconLink(activityId);
    	
		File f1=context.getFileStreamPath(getFileName(activityId, EN_fileTypes.en_activityIcon));
		newActivity.homeIconPath=f1.getAbsolutePath();
    	newActivity.navIconLink=getActivityNavIconLink(activityId);
		// The nav icon path is only set when a file name is stored; TextUtils.isEmpty is true for
		// both null and "", so in either case navIconPath stays null.
		String navIcoName=getFileName(activityId, EN_fileTypes.en_activityNavIcon);
		if(!TextUtils.isEmpty(navIcoName)) {
			File f2 = context.getFileStreamPath(navIcoName);
			newActivity.navIconPath = f2.getAbsolutePath();
		}

    	// The archive file names are appended to this directory path as they are, with no
    	// separator added between them.
    	String activityPath=Utils.getActivityMakerFullPath(context);
    	newActivity.activityResourceArchivePath=activityPath+getFileName(activityId, EN_fileTypes.en_activityResourcesArchive);
    	newActivity.activityResourceArchiveLink=getActivityResourceArchiveLink(activityId);
    	
    	newActivity.activityGalleryArchivePath=activityPath+getFileName(activityId, EN_fileTypes.en_activityGalleryImagesArchive);
    	newActivity.activityGalleryArchiveLink=getActivityGalleryArchiveLink(activityId);
    	newActivity.activityCreationTimeInLongValue=getActivityCreationTimeLong(activityId);

    	File f3=context.getFileStreamPath(getFileName(activityId, EN_fileTypes.en_activityFormationFile));
    	newActivity.activityFormationFilePath=f3.getAbsolutePath();
    	newActivity.activityFormationFileLink=getActivityFormationFileLink(activityId);

		// True only when the archive path and link are both non-empty and the expected size is
		// above zero; for example an expected size of 0 marks an activity that ships no resource
		// archive.
		newActivity.shouldHaveResourceArchive = !StringUtils.isEmpty(newActivity.activityResourceArchivePath) &&
												!StringUtils.isEmpty(newActivity.activityResourceArchiveLink) &&
												getActivityExpectedSize(activityId) > 0;
    	newActivity.am_packageVersion = getActivityAmPackageVersion(activityId);
		newActivity.accsessoriesList = getActivityAccessories(activityId);
		newActivity.sensorsList = getActivitySensors(activityId);
    	newActivity.packageId=getActivityIdOnServer(activityId);
    	// Needed because the constructor filled the link list while all three links were still
    	// null; this call rebuilds it from the links just set.
    	newActivity.init();
    	
    	return newActivity;
    }
    

	/**
	 * Maps a file type to the stored file name for a topic or activity id; a type with no case
	 * gives "", while the lookups themselves give null when their table field is null.
	 */
	public String getFileName(int id, EN_fileTypes fileType)
	{
		switch(fileType)
		{
		case en_activityFormationFile:
			return getActivityFormationFileName(id);
		case en_activityGalleryImagesArchive:
			return getActivityGalleryArchiveName(id);
		case en_activityIcon:
			return getActivityHomeIconName(id);
		case en_activityNavIcon:
			return getActivityNavIconName(id);
		case en_activityResourcesArchive:
			return getActivityResourceArchiveName(id);
		case en_topicNavIcon:
			return getTopicNavIconName(id);
		case en_topicsIcon:
			return getTopicHomeIconName(id);
			default:
				return "";
		}
	}
	
	/**
	 * Must be called once after getInstance and before any other access. The first open runs
	 * onCreate for every table, and a version change runs onUpgrade.
	 */
	public void init(Context context) 
	{
		myDB_Table_common_resources=new DB_Table_common_resources();
		myDB_Table_Users=new DB_Table_users();
		myDB_Table_Topics=new DB_Table_topics();
		myDB_Table_Activities=new DB_Table_activities();
		myDB_Table_user_activity_connection=new DB_Table_user_activity_connector();
		
		tables=new DB_Table[]{
				myDB_Table_common_resources,
				myDB_Table_Users,
				myDB_Table_Topics,
				myDB_Table_Activities,
				myDB_Table_user_activity_connection,
		};
		
        // getWritableDatabase triggers onCreate or onUpgrade, so the tables array has to be filled
        // before this point.
        DB_SQLiteOpenHelper sqlLiteOpenHelper=new DB_SQLiteOpenHelper(context);
        SQLiteDatabase db;
        try
        {
        	db=sqlLiteOpenHelper.getWritableDatabase();
        }
        catch(SQLiteException sle)
        {
        	// On failure the table fields are cleared, so the null checks in the wrappers below
        	// treat the handler as not initialised.
        	myDB_Table_common_resources=null;
        	myDB_Table_Users=null;
        	myDB_Table_Topics=null;
        	myDB_Table_Activities=null;
        	myDB_Table_user_activity_connection=null;
        	return;
        }
        // Every wrapper shares the same SQLiteDatabase handle; in the failure path above no
        // wrapper gets one, although the array still holds them.
        for(DB_Table tb:tables)
        {
        	tb.setDB(db);
        }
	}
	
	/**
	 * Returns the createRecords result, or ERROR_TABLE_NULL (-2) when the users table is missing.
	 */
	public synchronized long InsertUserApprovedByServer(String userName, String key)
    {    
    	if(myDB_Table_Users!=null)
    		return myDB_Table_Users.createRecords(userName, key);
    	else
    		return ERROR_TABLE_NULL;
    }
    
	public synchronized int getUserId(String key, String userName)
	{
		if(myDB_Table_Users==null)
			return ERROR_TABLE_NULL;
		else
			return myDB_Table_Users.getUserId(key, userName);
	}
	/**
	 * Gives "" rather than null when the users table is missing.
	 */
	public synchronized String getUserName(long userId)
	{
		if(myDB_Table_Users==null)
			return "";
		else
			return myDB_Table_Users.getUserName(userId);
	}
	
	public synchronized String getActivityIdOnServer(int myActivityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getRecordIdOnServer(myActivityId);
	}

	public synchronized String getActivityAmPackageVersion(int myActivityId)
	{
		if(myDB_Table_Activities ==null)
			return null;
		else
			return myDB_Table_Activities.getActivityAmPackageVersion(myActivityId);
	}

	/**
	 * Maps a server package id to the local activity id; -1 when the activities table is missing.
	 */
	public synchronized int getActivityId(String activityPackageId)
	{
		if(myDB_Table_Activities==null)
			return -1;
		else
			return myDB_Table_Activities.getRecordId(activityPackageId);
	}

	public String getActivitySensors(int myActivityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivitySensors(myActivityId);
	}

	public String getActivityAccessories(int myActivityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityAccessories(myActivityId);
	}
		
	/**
	 * Looks a topic up by its title; the result comes straight from isTitleExists.
	 */
	public synchronized int getTopicId(String topicTitle)
	{
		if(myDB_Table_Topics==null)
			return ERROR_TABLE_NULL;
		else
			return myDB_Table_Topics.isTitleExists(topicTitle);
	}
	/**
	 * Takes a topic id from the server and returns the local record id; getTopicIdOnServer below
	 * goes the other way.
	 */
	public synchronized int getTopicId(int topicId)
	{
		if(myDB_Table_Topics==null)
			return ERROR_TABLE_NULL;
		else
			return myDB_Table_Topics.getRecordIdByIdOnServer(topicId);
	}
	public synchronized int getTopicIdOnServer(int topicId)
	{
		if(myDB_Table_Topics==null)
			return ERROR_TABLE_NULL;
		else
			return myDB_Table_Topics.getRecordIdOnServer(topicId);
	}
	private synchronized String getTopicTitle(int topicId)
	{
		if(myDB_Table_Topics==null)
			return null;
		else
			return myDB_Table_Topics.getRecordTitle(topicId);
	}
	private synchronized String getTopicHomeIconName(int topicId)
	{
		if(myDB_Table_Topics==null)
			return null;
		else
			return myDB_Table_Topics.getTopicIconName(topicId);
	}
	private synchronized String getTopicHomeIconLink(int topicId)
	{
		if(myDB_Table_Topics==null)
			return null;
		else
			return myDB_Table_Topics.getTopicIconLink(topicId);
	}
	private synchronized String getTopicNavIconName(int topicId)
	{
		if(myDB_Table_Topics==null)
			return null;
		else
			return myDB_Table_Topics.getNavIconName(topicId);
	}
	private synchronized String getTopicNavIconLink(int topicId)
	{
		if(myDB_Table_Topics==null)
			return null;
		else
			return myDB_Table_Topics.getNavIconLink(topicId);
	}
	private synchronized String getActivityHomeIconName(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityIconName(activityId);
	}
	private synchronized String getActivityHomeIconLink(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityIconLink(activityId);
	}
	private synchronized String getActivityNavIconName(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getNavIconFileName(activityId);
	}
	private synchronized String getActivityNavIconLink(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getNavIconLink(activityId);
	}
	private synchronized String getActivityResourceArchiveName(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityResourceArchiveName(activityId);
	}
	private synchronized String getActivityResourceArchiveLink(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityResourceArchiveLink(activityId);
	}
	private synchronized String getActivityGalleryArchiveLink(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityGalleryArchiveLink(activityId);
	}
	/**
	 * The value is read from the user-activity connection table, where
	 * InsertUserActivityConnection stored the creation date; the null guard checks the activities
	 * field.
	 */
	private synchronized Long getActivityCreationTimeLong(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_user_activity_connection.getActivityCreationTimeInLongValue(activityId);
	}
	private synchronized String getActivityGalleryArchiveName(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityGalleryArchiveName(activityId);
	}

	private synchronized String getActivityFormationFileLink(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityFormationFileLink(activityId);
	}
	private synchronized String getActivityFormationFileName(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityFormationFileName(activityId);
	}
	
	public synchronized String getActivityTitle(int activityId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getRecordTitle(activityId);
	}
	
	/**
	 * Returns 0 when the table is missing, which makes shouldHaveResourceArchive false for the
	 * activity.
	 */
	public synchronized int getActivityExpectedSize(int activityId)
	{
		if(myDB_Table_Activities==null)
			return 0;
		else
			return myDB_Table_Activities.getRecordResourceArchiveExpectdSize(activityId);
	}
	
	public synchronized boolean isAllActivityFilesExistOnFileSystem(Context context, int activityId)
	{
		if(myDB_Table_Activities==null)
			return false;
		else
			return myDB_Table_Activities.isAllActivityFilesExistOnFileSystem(context, activityId);
	}

	public synchronized String getActivityLocalVersion(String activityPackageId)
	{
		if(myDB_Table_Activities==null)
			return null;
		else
			return myDB_Table_Activities.getActivityLocalVersion(activityPackageId);
	}

	public synchronized void updateLocalActivityToReleasedVersion(int activityId)
	{
		if(myDB_Table_Activities!=null)
			myDB_Table_Activities.updateLocalActivityToReleasedVersion(activityId);

	}

	public synchronized void clearLocalActivityVersion(int activityId)
	{
		if(myDB_Table_Activities!=null)
			myDB_Table_Activities.clearLocalActivityVersion(activityId);

	}

	/**
	 * False when the table is missing, as for an activity whose download has not ended.
	 */
	public synchronized boolean getIsActivityDownloadEnded(int activityId)
	{
		if(myDB_Table_Activities!=null)
			return myDB_Table_Activities.getRecordIsDownloadEnded(activityId);
		return false;

	}

	public synchronized void setIsActivityDownloadEnded(int activityId, boolean isActivityDownloadEnded)
	{
		if(myDB_Table_Activities!=null)
			myDB_Table_Activities.setRecordIsDownloadEnded(activityId, isActivityDownloadEnded);

	}


	/**
	 * Stamps the record with the current GMT time with every "Z" removed, for example a trailing
	 * "Z" in an ISO string goes away; the new row id is narrowed to int.
	 */
	public synchronized int InsertTopic(int topicId, String title, String homeIconLink, String homeIconName, String navIconLink
		, String navIconName, String am_package_version)
	{
		String modDate=HttpUtil.getCurrentDateTime("GMT+00:00");
		modDate=modDate.replaceAll("Z", "");
		return (int)myDB_Table_Topics.createRecord(topicId, title, modDate, homeIconLink, homeIconName, navIconLink
			, navIconName, am_package_version);
	}
	
	public synchronized int InsertActivity(String title, String navIconLink, String navIconName,
										   String homeIconLink,
										   int topicId, String homeIconName,String activityResourceArchiveLink,
										   int activityResourceArchiveExpectedSize,String ActivityResourceArchiveName,
										   String activityGalleryArchiveLink,int activityGalleryArchiveExpectedSize,String activityGalleryArchiveName,
										   String activityFormationFileLink,String activityFormationFileName, String activitySensors,
										   String activityAccessories, String activityPackageId, int activityType,
										   String aditionalFilesLink, String aditionalFilesName)


	{
		// Same GMT timestamp handling as InsertTopic, used as the activity's modification date.
		String modDate=HttpUtil.getCurrentDateTime("GMT+00:00");
		modDate=modDate.replaceAll("Z", "");
			return (int)myDB_Table_Activities.createRecord(title, navIconLink, modDate, navIconName
				,homeIconLink,topicId,homeIconName,activityResourceArchiveLink,activityResourceArchiveExpectedSize,ActivityResourceArchiveName
				,activityGalleryArchiveLink,activityGalleryArchiveExpectedSize,activityGalleryArchiveName
				,activityFormationFileLink,activityFormationFileName, activitySensors, activityAccessories
				,activityPackageId, activityType, aditionalFilesLink, aditionalFilesName);
	}
	
	public synchronized int InsertUserActivityConnection(int userId, int activityId, boolean activeEvent)
	{
		// This creation date is what getActivityCreationTimeLong later reads back as a long
		// through the connection table.
		String creationDate=HttpUtil.getCurrentDateTime("GMT+00:00");
		creationDate=creationDate.replaceAll("Z", "");
		return (int)myDB_Table_user_activity_connection.createRecord(userId, activityId,creationDate, activeEvent);
	}
	
	/**
	 * Removes every connection row of the user; the activity records themselves stay.
	 */
	public synchronized void deleteUserConnections(int userId)
	{
		myDB_Table_user_activity_connection.deleteConnections(userId);
	}
	
	/**
	 * Holds the instance lock for the whole loop; the inner calls are synchronized on the same
	 * object and Java monitors are reentrant, so they do not block.
	 */
	public void clearUserActivitiesVersions(long userId)
	{
		synchronized(this){
            for(int activityId:getInstance().getUserActivitiesIds(userId))
            {
					getInstance().clearLocalActivityVersion(activityId);
            }
		}
	}

	/**
	 * Sets every one of the user's activities to a download-server modification date of 0, the
	 * same value the getter returns when the table is missing.
	 */
	public void clearUserActivitiesLastModified(long userId)
	{
		synchronized(this){
			for(int activityId:getInstance().getUserActivitiesIds(userId))
			{
					getInstance().setActivityModifiedDateOnDownloadServer(activityId, 0);
			}
		}
	}

	/**
	 * Reads column 0 of each connection row; on an empty cursor, moveToFirst finds no row and
	 * isAfterLast is already true, so the list stays empty.
	 */
	private ArrayList<Integer> getUserActivitiesIds(long userId)
    {
		synchronized(this){
			ArrayList<Integer> list_activityIds=new ArrayList<Integer>();
			Cursor cur_activityIds=myDB_Table_user_activity_connection.getAllUserActivities(userId);
			
			cur_activityIds.moveToFirst();
			while(cur_activityIds.isAfterLast()==false)
			{
				int id=cur_activityIds.getInt(0);
				list_activityIds.add(id);
				cur_activityIds.moveToNext();
			}
			cur_activityIds.close();
	
			return list_activityIds;
		}
    }
	
	// activities that belong both to the user and to the topic
	private ArrayList<Integer> getUserTopicActivitiesIds(long userId, int topicId)
    {
		synchronized(this){
			ArrayList<Integer> list_commonActivitiesIds=new ArrayList<Integer>();
			Cursor cur_activityIds=myDB_Table_user_activity_connection.getAllUserActivities(userId);
			Cursor cur_topic_activityIds=myDB_Table_Activities.getAllTopicActivities(topicId);
			cur_activityIds.moveToFirst();
			ArrayList<Integer> list_activityIds=new ArrayList<Integer>();
			while(cur_activityIds.isAfterLast()==false)
			{
				int activityId=cur_activityIds.getInt(0);
				list_activityIds.add(activityId);
				cur_activityIds.moveToNext();
			}
			cur_activityIds.close();
	
			cur_topic_activityIds.moveToFirst();
			ArrayList<Integer> list_topic_activityIds=new ArrayList<Integer>();
			while(cur_topic_activityIds.isAfterLast()==false)
			{
				int activityId=cur_topic_activityIds.getInt(0);
				list_topic_activityIds.add(activityId);
				cur_topic_activityIds.moveToNext();
			}
			cur_topic_activityIds.close();
	
			Iterator<Integer> it=list_activityIds.iterator();
			while(it.hasNext())
			{
				int activityId=it.next();
				if(list_topic_activityIds.indexOf(activityId)!=-1)
					list_commonActivitiesIds.add(activityId);
			}
			
			return list_commonActivitiesIds;
		}
    }
    
	/**
	 * A set removes repeats: for example activities 5, 6 and 7 in topics 2, 2 and 3 give the topic
	 * ids {2, 3}.
	 */
	Set<Integer> getUserTopicsIds(long userId)
    {
		synchronized(this)
		{
			ArrayList<Integer>	list_activityIds=getUserActivitiesIds(userId);
			Set<Integer> set_topicIds=new HashSet<Integer>();
	
			Iterator<Integer> it1=list_activityIds.iterator();
			while(it1.hasNext())
			{
				int activityId=it1.next();			
				set_topicIds.add(myDB_Table_Activities.getTopicId(activityId));
			}
			
			return set_topicIds;
		}
    }
    
    /**
     * These four user-state methods go straight to the users table with no null check.
     */
    public synchronized boolean setUserMetersState(int userId, String metersState)
    {
    	return myDB_Table_Users.setUserMetersState(userId, metersState);
    }
    public synchronized String getUserMetersState(int userId)
    {
    	return myDB_Table_Users.getUserMetersState(userId);
    }
    public synchronized boolean setUserLastUpdateTime(int userId, long time)
    {
    	return myDB_Table_Users.setUserLastUpdateTime(userId, time);
    }
    public synchronized long getUserLastUpdateTime(int userId)
    {
    	return myDB_Table_Users.getUserLastUpdateTime(userId);
    }

	public synchronized void setActivityModifiedDateOnDownloadServer(int activityId,
																	 long modifiedDateOnDownloadServer){
		if(myDB_Table_Activities!=null)
			myDB_Table_Activities.setRecordModifiedDateOnDownloadServer(activityId, modifiedDateOnDownloadServer);
	}

	/**
	 * Returns 0 when the activities table is missing, the same value that
	 * clearUserActivitiesLastModified writes.
	 */
	public synchronized long getActivityModifiedDateOnDownloadServer(int activityId)
	{
		if(myDB_Table_Activities!=null)
			return myDB_Table_Activities.getRecordModifiedDateOnDownloadServer(activityId);
		return 0;
	}

	public synchronized long getCurrentLoggedInUserId() {
		return currentLoggedInUserId;
	}

	public synchronized void setCurrentLoggedInUserId(long currentLoggedInUserId) {
		this.currentLoggedInUserId = currentLoggedInUserId;
	}

	/**
	 * True when no resource record exists (-1), when the stored date differs from the server's, or
	 * when the file is missing; for example stored 1000 and server 2000 gives true before the file
	 * is checked.
	 */
	public boolean isCommonResourceNeedDownload(Context context, String resourceName,
												long modifiedDateOnDownloadServer){
		int resId=myDB_Table_common_resources.getResourceId(resourceName);
		if(resId==-1)
			return true;
		if(myDB_Table_common_resources.getResourceModDate(resId)!=modifiedDateOnDownloadServer)
			return true;
		File file=new File(Utils.getCommonResourcePath(context)+resourceName);
		return !file.exists();
	}

	/**
	 * Inserts a record the first time a resource name is seen, and otherwise updates the stored
	 * modification date, so a name keeps one row.
	 */
	public void commonResourceDownloaded(String resourceName, long modDate){
		int resId=myDB_Table_common_resources.getResourceId(resourceName);
		if(resId==-1)
			myDB_Table_common_resources.createRecords(resourceName, modDate);
		else
			myDB_Table_common_resources.setCommonResourceModDate(resId, modDate);
	}

	/**
	 * Fields are written as id, title, homeIconLink, homeIconPath, navIconLink, navIconPath, and
	 * readFromParcel must read them in that same order; fileType is not parcelled.
	 */
	public static class EW_HomeMenu implements Parcelable{
		
		protected int id;
		protected String title;
		protected String homeIconLink;
		protected String navIconLink;
		protected String homeIconPath;
		protected String navIconPath;
		
		protected EN_fileTypes fileType;
		
		public String getTitle() {
			return title;
		}
		public String getHomeIconLink() {
			return homeIconLink;
		}
		public String getHomeIconPath() {
			return homeIconPath;
		}
		public String getNavIconPath() {
			return navIconPath;
		}
		public String getNavIconLink() {
			return navIconLink;
		}
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}		
		
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * The base returns null; topics and activities override it with their icon file type.
		 */
		public EN_fileTypes getFileType()
		{
			return null;
		}
		
		public EW_HomeMenu()
		{}
		private EW_HomeMenu(Parcel in)
		{
			readFromParcel(in);
		}
		public void readFromParcel(Parcel in) {
			id = in.readInt();
			title=in.readString();
			homeIconLink=in.readString();
			homeIconPath=in.readString();
			navIconLink=in.readString();
			navIconPath=in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeString(title);
			dest.writeString(homeIconLink);
			dest.writeString(homeIconPath);
			dest.writeString(navIconLink);
			dest.writeString(navIconPath);
		}
		public static final Parcelable.Creator<EW_HomeMenu> CREATOR = new Parcelable.Creator<EW_HomeMenu>() {
	        public EW_HomeMenu createFromParcel(Parcel in) {
	            return new EW_HomeMenu(in);
	        }
	
	        public EW_HomeMenu[] newArray(int size) {
	            return new EW_HomeMenu[size];
	        }
	    };
	}

	/**
	 * Parcels the base fields first and then its activity list, so subclass reads depend on the
	 * base read order.
	 */
	public static class EW_Topic extends EW_HomeMenu{
		
		ArrayList<EW_Activity> list_activities=new ArrayList<EW_Activity>();
		
		public ArrayList<EW_Activity> getTopicActivities() {
			return list_activities;
		}
		public EN_fileTypes getFileType()
		{
			return EN_fileTypes.en_topicsIcon;
		}

		public EW_Topic()
		{}
		private EW_Topic(Parcel in)
		{
			readFromParcel(in);
		}
		@Override
		public void readFromParcel(Parcel in) {
			super.readFromParcel(in);
			// readList appends into the already created list and uses EW_Activity's class loader
			// so each element is rebuilt through that class's CREATOR.
			in.readList(list_activities, EW_Activity.class.getClassLoader());
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeList(list_activities);
		}		
		public static final Parcelable.Creator<EW_Topic> CREATOR = new Parcelable.Creator<EW_Topic>() {
	        public EW_Topic createFromParcel(Parcel in) {
	            return new EW_Topic(in);
	        }
	
	        public EW_Topic[] newArray(int size) {
	            return new EW_Topic[size];
	        }
	    };
	}

    public static class EW_Activity extends EW_HomeMenu{
		
		private String activityResourceArchivePath;
		private String activityResourceArchiveLink;
		private String activityGalleryArchivePath;
		private String activityGalleryArchiveLink;
		private String activityFormationFilePath;
		private String activityFormationFileLink;
		private long activityCreationTimeInLongValue;
		/**
		 * Holds the resource, gallery and formation links in that order, and may contain null
		 * entries when a link is unset.
		 */
		private ArrayList<String>		  list_AllActivityLinks;
		private String am_packageVersion;
		private String packageId;
		private String sensorsList;
		private String accsessoriesList;
		
		private boolean shouldHaveResourceArchive; //-for activities with no resources

		@Override
		public EN_fileTypes getFileType()
		{
			return EN_fileTypes.en_activityIcon;
		}
		
		public boolean shouldHaveResourceArchive() {
			return shouldHaveResourceArchive;
		}
		public ArrayList<String> getAllActivityLinks() {
			return list_AllActivityLinks;
		}
		public String getActivityResourceArchiveLink() {
			return activityResourceArchiveLink;
		}
		public String getActivityResourceArchivePath() {
			return activityResourceArchivePath;
		}
		public String getActivityGalleryArchiveLink() {
			return activityGalleryArchiveLink;
		}
		public String getActivityGalleryArchivePath() {
			return activityGalleryArchivePath;
		}
		public String getActivityFormationFileLink() {
			return activityFormationFileLink;
		}
		public String getActivityFormationFilePath() {
			return activityFormationFilePath;
		}
		public String getActivityMakerPackageVersion()
		{
			return am_packageVersion;
		}
		public String getActivityPackageId()
		{
			return packageId;
		}
		public long getCreationTimeInLong()
		{
			return activityCreationTimeInLongValue;
		}
		public String getActivitySensors()
		{
			return sensorsList;
		}
		public String getActivityAccessories()
		{
			return accsessoriesList;
		}
		/**
		 * init runs here before any link is set, so the list starts as three nulls until
		 * getActivityByActivityId calls init again.
		 */
		public EW_Activity(int activityId)
		{
			super();
			setId(activityId);
			init();
		}
		/**
		 * init runs after the fields are read, so the link list reflects the parcelled links.
		 */
		private EW_Activity(Parcel in)
		{
			super();
			readFromParcel(in);
			init();
		}
		private void init()
		{
			list_AllActivityLinks=new ArrayList<String>();
			list_AllActivityLinks.add(activityResourceArchiveLink);
			list_AllActivityLinks.add(activityGalleryArchiveLink);
			list_AllActivityLinks.add(activityFormationFileLink);
		}

		/**
		 * Read order must match writeToParcel below; the creation time and
		 * shouldHaveResourceArchive are not parcelled, so they come back as 0 and false.
		 */
		@Override
		public void readFromParcel(Parcel in) {
			super.readFromParcel(in);
			activityResourceArchivePath=in.readString();
			activityResourceArchiveLink=in.readString();
			activityGalleryArchivePath=in.readString();
			activityGalleryArchiveLink=in.readString();
			activityFormationFilePath=in.readString();
			activityFormationFileLink=in.readString();
			am_packageVersion=in.readString();
			packageId=in.readString();
			sensorsList=in.readString();
			accsessoriesList=in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(activityResourceArchivePath);
			dest.writeString(activityResourceArchiveLink);
			dest.writeString(activityGalleryArchivePath);
			dest.writeString(activityGalleryArchiveLink);
			dest.writeString(activityFormationFilePath);
			dest.writeString(activityFormationFileLink);
			dest.writeString(am_packageVersion);
			dest.writeString(packageId);
			dest.writeString(sensorsList);
			dest.writeString(accsessoriesList);
		}		
		public static final Parcelable.Creator<EW_Activity> CREATOR = new Parcelable.Creator<EW_Activity>() {
	        public EW_Activity createFromParcel(Parcel in) {
	            return new EW_Activity(in);
	        }
	
	        public EW_Activity[] newArray(int size) {
	            return new EW_Activity[size];
	        }
	    };
	}

    /**
     * Each table deletes its contents or schema in array order, using the handle it got from init.
     */
    public void deleteAllTables() {
        for (DB_Table tb:tables)
            tb.deleteTable();
    }
}
