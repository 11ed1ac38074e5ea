/*
 * Parses server JSON for login and for the topic and activity catalogue, saves the results through
 * DB_handler, and queues file downloads with CServiceDownloadHandler. parseTopicsData takes the
 * topics array out of the response and passes it to parseUserTopicsJsonArr. That method inserts
 * each topic, queues its two icons and passes the topic's activities array to
 * parseUserActivitiesJsonArr. Afterwards the activities of all topics are combined and checked
 * against the user's stored activities by updateActivities, which deletes the ones no longer
 * listed. Per-user download tracking in DB_StampUserDownloads grows as files are queued, and is
 * then marked complete or removed depending on the parse outcome.
 */
package com.talvatra.einsteindesktop.comm;

import android.content.Context;

import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.ServerErrorsEnum;
import com.talvatra.einsteindesktop.database.DB_StampActivityDownloads;
import com.talvatra.einsteindesktop.database.DB_StampUserDownloads;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.database.DB_handler.EW_Activity;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadHandlerParams;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.utils.EN_fileTypes;
import com.talvatra.einsteindesktop.utils.Global;
import com.talvatra.einsteindesktop.utils.Prefs;
import com.talvatra.einsteindesktop.utils.StringUtils;
import com.talvatra.einsteindesktop.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser extends JsonResponseParserKeysHolder
{
	/**
	 * Fallback that optString returns when the package version key is absent; activities carrying
	 * this value are skipped as unsupported.
	 */
	private static final String BAD_AM_PKG_VERSION = "0.0";
	/**
	 * Used in the shown code only as the values of map_jsonKeyFieldType_Topics.
	 */
	private enum en_fieldsTypes {en_Object,en_Boolean,en_Double,en_int,en_JsonObject,en_String,en_JsonArr};	
	private static final String TAG="JsonResponseParser";	
	/**
	 * Lazily created by getInstance and set back to null by release.
	 */
	private static JsonResponseParser m_instance;
	/**
	 * parseUserLogin treats a login as successful only when the parsed state equals this value and
	 * the error code is 0.
	 */
	private static final int LOGIN_SUCCESSFUL = 1;
	/**
	 * Overwritten by parseUserLogin with the response's error field on both the success and the
	 * failure path.
	 */
	public static String loginErrorText = "<a href=\"http://www.google.co.il\">ask google</a>";
	
	/**
	 * Fills the key-to-type map once per instance, so a getInstance call after release builds and
	 * fills a new map.
	 */
	private JsonResponseParser()
	{
		///topics
		map_jsonKeyFieldType_Topics.put(JSON_KEY_TOPIC_ID, en_fieldsTypes.en_int);
		map_jsonKeyFieldType_Topics.put(JSON_KEY_TOPIC_TITLE, en_fieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put(JSON_KEY_TOPIC_ICON, en_fieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put("enabled", en_fieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put("update", en_fieldsTypes.en_String);
		map_jsonKeyFieldType_Topics.put(JSON_KEY_TOPIC_ACTIVITIES, en_fieldsTypes.en_JsonArr);		
	}
	
	/**
	 * Builds a new array holding a's elements followed by b's, leaving both inputs as they were;
	 * for example, 2 and 3 elements give 5 in that order.
	 */
	private JSONArray concatArray(JSONArray a, JSONArray b) throws JSONException {
	    JSONArray result = new JSONArray();
	    for (int i = 0; i < a.length(); i++) {
	        result.put(a.get(i));
	    }
	    for (int i = 0; i < b.length(); i++) {
	        result.put(b.get(i));
	    }
	    return result;
	}
	// Map <-> Type;	
	Map<String,en_fieldsTypes> map_jsonKeyFieldType_Topics = new HashMap<String,en_fieldsTypes>();
	
	/**
	 * Creates the instance on the first call and returns the same object until release is called.
	 */
	public static JsonResponseParser getInstance() 
	{
		if(m_instance == null) m_instance = new JsonResponseParser();
	    
	    return m_instance;
	}
	
	/**
	 * Assumes getInstance has been called since the last release, because m_instance is
	 * dereferenced here.
	 */
	public static void release() 
	{
		m_instance.map_jsonKeyFieldType_Topics.clear();
		m_instance = null;
	}
	/**
	 * For each topic, reads its fields, inserts it, records and queues its icon and nav icon, then
	 * parses its activities. A JSON error in any topic removes the user's download tracking and
	 * returns MALFORMED_RESPONSE at once, leaving earlier topics saved and queued. When activity
	 * parsing raises, the method goes on with later topics and still returns ERROR_OK.
	 */
	public ServerErrorsEnum parseUserTopicsJsonArr(Context context, CDownloadHandlerParams handlerParams, JSONArray responseJsonArr, final int userId)
	{
		ServerErrorsEnum bRet = ServerErrorsEnum.ERROR_OK;
		boolean b_RaisedException = false;
		boolean b_HasDownloads = false;
		int len = responseJsonArr.length();
		// Stays null until the first topic is read; it then accumulates the activities of every
		// topic for updateActivities.
		JSONArray allActivities = null;
		for(int i=0;i<len;i++)
		{
			// Get data // Topic...
			int tid=0;
			String topicTitle = "";
			String topicIconPath = "";
			String topicNavIconPath = "";
			JSONArray activitiesArr = null;
			// Go through each JSON object// Topic object.
			try
			{ // Get topic object
				JSONObject cTopicObj = responseJsonArr.getJSONObject(i);
				
				// Get topic id for current topic
				tid = cTopicObj.getInt(JSON_KEY_TOPIC_ID);
				
				//get topic title for current topic
				topicTitle = cTopicObj.getString(JSON_KEY_TOPIC_TITLE);
				
				//get topic icon file name for current topic
				topicIconPath = cTopicObj.getString(JSON_KEY_TOPIC_ICON);
				
				//get topic nav icon file name for current topic
				topicNavIconPath = cTopicObj.getString(JSON_KEY_TOPIC_NAV_ICON);
				
				// getJSONArray throws when the key is missing, so a topic without an activities
				// array counts as a malformed response.
				activitiesArr= cTopicObj.getJSONArray(JSON_KEY_TOPIC_ACTIVITIES);
				
				// The first topic's array is used as is; each later topic produces a new combined
				// array, so topics with 2, 0 and 3 activities give 5.
				if (allActivities != null)
					allActivities = concatArray(allActivities, activitiesArr);
				else
					allActivities = activitiesArr;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				bRet = ServerErrorsEnum.MALFORMED_RESPONSE; 
				DB_StampUserDownloads.getInstance().removeDownloadTracking(userId);
				// Returning here skips both allFilesAdded and updateActivities.
				return bRet;
			}
			//save Topic data to database
			String topicIconFileName = 
					Utils.getFileNameBasedOnType(context,String.valueOf(tid) + "_" + Utils.discardPath(topicIconPath),EN_fileTypes.en_topicsIcon);
			
			
			String topicNavFileName = 
					Utils.getFileNameBasedOnType(context,String.valueOf(tid) + "_" + Utils.discardPath(topicNavIconPath),EN_fileTypes.en_topicNavIcon);

			
			// The returned row id becomes the owner id of both icon downloads queued below.
			final int topicMySqlId = DB_handler.getInstance().
					InsertTopic(	tid, 	topicTitle, 
							 		topicIconPath,   topicIconFileName, 
							 		topicNavIconPath,topicNavFileName,"no");
			// The flag is set only after an earlier topic's activities raised and tracking was
			// removed; later icons are then still queued but no longer tracked.
			if (!b_RaisedException)
				DB_StampUserDownloads.getInstance().addDownloadObject(userId, topicIconPath);
			
			// The length of any local file with this name is passed in the download params.
			long downloadedAlreadySize = Utils.getFileLength(context, null, topicIconFileName);
			CDownloadFileParams dePrms1 = 
					new CDownloadFileParams(topicMySqlId,null, handlerParams, 
							100,topicIconPath,null,topicIconFileName,-1,EN_fileTypes.en_topicsIcon, downloadedAlreadySize);
			CServiceDownloadHandler.getInstance().addToDownloadQ(dePrms1);			
			
			if (!b_RaisedException)
				DB_StampUserDownloads.getInstance().addDownloadObject(userId, topicNavIconPath);
			downloadedAlreadySize = Utils.getFileLength(context, null, topicNavFileName);
			dePrms1 = new CDownloadFileParams(topicMySqlId,null, handlerParams, 
					300,topicNavIconPath,null,topicNavFileName,-1,EN_fileTypes.en_topicNavIcon, downloadedAlreadySize);
			CServiceDownloadHandler.getInstance().addToDownloadQ(dePrms1);			
			
			//parse user activities
			//there might be no activities in the topic;
			if(activitiesArr.length() > 0)
			{
				ParseActivitiesResponseEnum res = 
						parseUserActivitiesJsonArr(context, handlerParams, activitiesArr,userId,topicMySqlId);
				// INVALID_USER and NO_DOWNLOADS leave both flags unchanged; once set, a flag stays
				// set for the rest of the loop.
				switch (res)
				{
					case RAISED_EXCEPTION:
						DB_StampUserDownloads.getInstance().removeDownloadTracking(userId);
						b_RaisedException = true;
						break;
					case HAS_DOWNLOADS:
						b_HasDownloads = true;
						break;
					default:
						break;
				}
			}
		}
		
		// Tracking is marked complete here only when no activity raised and no activity reached
		// the download step.
		if (!b_RaisedException && !b_HasDownloads)
			DB_StampUserDownloads.getInstance().allFilesAdded(userId);
		
		// Runs even after an activity parse raised, using the activities of all topics read.
		if (allActivities != null)
			updateActivities(context, allActivities);
		
		return bRet;
	}
	
	/**
	 * Deletes the formation file and the gallery archive in every case, and the resource archive
	 * only when shouldHaveResourceArchive is true.
	 */
	private void clearAllResources(EW_Activity eawActivity) {

    	com.talvatra.einsteindesktop.utils.
        		Utils.deleteFile (eawActivity.getActivityFormationFilePath());    	
    	
    	com.talvatra.einsteindesktop.utils.
    			Utils.deleteFile (eawActivity.getActivityGalleryArchivePath());
    	
    	if (eawActivity.shouldHaveResourceArchive())
    	{
	    	com.talvatra.einsteindesktop.utils.
	    			Utils.deleteFile (eawActivity.getActivityResourceArchivePath());    	
    	}
	}

	/**
	 * remove data of all activities that are not currently in topics JSON
	 * @param context
	 * @param activitiesArr
	 */
	private void updateActivities(Context context, JSONArray activitiesArr) {	
		//get the list of all activities in DB
		List<EW_Activity> allUserActivities = DB_handler.getInstance().getAllUserActivities(context, DB_handler.getInstance().getCurrentLoggedInUserId());
		
		// For each stored activity of the logged-in user, scans the whole JSON array for an id
		// string equal to the package id; for example, package id 42 matches "42" but not "042".
		for(EW_Activity eawActivity : allUserActivities)
		{
			boolean activityReturnedFromTopics = false;
			
			int len = activitiesArr.length();
			for(int i=0; i<len; i++){
				JSONObject cActivity;				
				
				// An element that fails to parse is skipped and cannot mark any stored activity as
				// present.
				try {
					cActivity = activitiesArr.getJSONObject(i);
					String activityTitle = cActivity.getString(JSON_KEY_ACTIVITY_ID);
					if (activityTitle.compareTo(String.valueOf(eawActivity.getActivityPackageId())) == 0){
						activityReturnedFromTopics = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}
			
			if (!activityReturnedFromTopics){
				//delete activity and make sure its removed from database
				{
					// If deleteUserActivity throws, clearAllResources is skipped; both failures
					// are ignored.
					try {
						//delete user-activity mapping and activity if does not exist in another mapping
						DB_handler.getInstance().deleteUserActivity(DB_handler.getInstance().getCurrentLoggedInUserId(), eawActivity.getId());
						
						//delete activity related files
						clearAllResources(eawActivity);
					}
					catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Outcome of parseUserActivitiesJsonArr; INVALID_USER is returned only for a negative userId.
	 */
	private enum ParseActivitiesResponseEnum
	{
		INVALID_USER,
		RAISED_EXCEPTION, //problems with activity content 
		NO_DOWNLOADS,
		HAS_DOWNLOADS
	}
	/**
	 * For each activity, reads the required keys id, name, version, sensors and accessories; a
	 * missing one returns RAISED_EXCEPTION, leaving earlier activities saved and queued.
	 * Unsupported package versions and up-to-date activities are skipped. Every other activity is
	 * inserted, linked to the user, has each non-empty file queued, and gets a record of what was
	 * queued. HAS_DOWNLOADS is returned when any activity reaches the insert step.
	 */
	public ParseActivitiesResponseEnum parseUserActivitiesJsonArr(Context context,CDownloadHandlerParams handlerParams,JSONArray activitiesArr,int userId,int topicID)
	{
		ParseActivitiesResponseEnum bRet = ParseActivitiesResponseEnum.NO_DOWNLOADS;;
		// Checked before the array is read, so nothing is stored for a negative user id.
		if (userId < 0)
		{
			bRet = ParseActivitiesResponseEnum.INVALID_USER;			
			return bRet;
		}
		int len = activitiesArr.length();
		for(int i=0;i<len;i++)
		{
			
			String	activityId = "",
					activityTitle = "",
					activityLink = "",
					activityIconPath = "",
					activityNavIconPath = "",
					activityFormationJson,
					activityGallerySlidesThumbnailsPath,
					activityVersion,
					activitySensors,
					activityAccessories,
					activityFormationJsonFilePath,
					am_package_version;
			
			int activityResourcesSize,
					activityFormationJsonFileSize,
					activityGallerySlidesThumbnailsSize;
				
					// Go through each JSON object// Activity object.
			try
			{ // Get Activity object
				JSONObject cActivityObj = activitiesArr.getJSONObject(i);
				// Get activity Id 
				
				activityId = cActivityObj.getString(JSON_KEY_ACTIVITY_ID);
				
				//get activity title
				activityTitle = cActivityObj.getString(JSON_KEY_ACTIVITY_TITLE);
				
				//get activity resource size
				activityResourcesSize = cActivityObj.optInt(JSON_KEY_ACTIVITY_RESOURCES_SIZE, 0);
				
				// Absent sizes default to 0; a resource size of 0 prevents the archive download
				// further down.
				activityGallerySlidesThumbnailsSize = cActivityObj.optInt(JSON_KEY_ACTIVITY_SLIDES_THUMBNAILS_SIZE, 0);
			
				//get activity json size
				activityFormationJsonFileSize = cActivityObj.optInt(JSON_KEY_ACTIVITY_FORMATION_FILE_SIZE, 0);
				
				//get activity version
				activityVersion = cActivityObj.getString(JSON_KEY_ACTIVITY_VERSION);
				
				//get activity icon path
				activityIconPath = cActivityObj.optString(JSON_KEY_ACTIVITY_ICON, null);				
				
				activityNavIconPath = cActivityObj.optString(JSON_KEY_ACTIVITY_NAV_ICON, null);
				
				//get activity am_package_version
				am_package_version = cActivityObj.optString(JSON_KEY_ACTIVITY_AM_PACKAGE_VERSION, BAD_AM_PKG_VERSION);

				//get activity resource file name/path
				//the activity resource file resides on the server under same name as the activity title
				//for example: http://site.example/resources/myActivityTitle
				activityLink = cActivityObj.optString(JSON_KEY_ACTIVITY_LINK);
							
				//get activity gallery slides file path from server
				activityGallerySlidesThumbnailsPath = cActivityObj.optString(JSON_KEY_ACTIVITY_GALLERY_SLIDES);
				
				//get activity formation json file path from server
				activityFormationJson = cActivityObj.optString(JSON_KEY_ACTIVITY_FORMATION_JSON);
				
				activitySensors = cActivityObj.getString(JSON_KEY_ACTIVITY_INFO_SENSORS);
				
				activityAccessories = cActivityObj.getString(JSON_KEY_ACTIVITY_INFO_ACCESSORIES);
				
				//unsupported package versions are skipped and the user is asked to upgrade
				if (BAD_AM_PKG_VERSION.equals(am_package_version) || !ServerAPI.isAMVersionSupported(Double.valueOf(am_package_version)))
				{
					Global.b_showUpgradeApkMsg = true;
					continue;
				}
				
				DB_StampActivityDownloads.ActivityContents activityContents = new DB_StampActivityDownloads.ActivityContents();
				
				String activityLocalVersion = DB_handler.getInstance().getActivityLocalVersion(activityId);
				int activityMySqlId = DB_handler.getInstance().getActivityId(activityId);
				
				// An activity is skipped when it exists in the database, has a non-empty local
				// version and the check is not switched off by a debug build with
				// isIgnoreLastModified. Its local and server versions must also be numerically
				// equal, so "1.0" matches "1". Finally, for package versions other than "2.2" all
				// its files must exist; for "2.2", sFromFirstActivation must be false. A skipped
				// activity only gets its user connection.
				if ( (activityMySqlId >= 0) && ((!Utils.isDebugBuild(context) || !HttpUtil.isIgnoreLastModified()) && !activityLocalVersion.isEmpty())
					&& (Double.valueOf(activityLocalVersion).equals(Double.valueOf(activityVersion)) &&
							(DB_handler.getInstance().isAllActivityFilesExistOnFileSystem(context, activityMySqlId) && !am_package_version.equals("2.2") || am_package_version.equals("2.2") && !LoginActivity.sFromFirstActivation)))
				{
					Utils.Log_network_warning(context, "ignoring download - version has not changed and all files exist. activity title:" + activityTitle + " version:" + activityVersion );
					DB_handler.getInstance().InsertUserActivityConnection(activityMySqlId, userId,false);
					continue;
				}
				
				// Once any activity gets here, the whole call reports HAS_DOWNLOADS, even if no
				// file ends up queued for it.
				bRet = ParseActivitiesResponseEnum.HAS_DOWNLOADS;
				
				//create the name of the activity file according to user and Activity ID
				String activityFileName = Utils.getFileNameBasedOnType(context, activityId, EN_fileTypes.en_activityResourcesArchive);
				
				String activityIconFileName = Utils.getFileNameBasedOnType(context, activityId, EN_fileTypes.en_activityIcon);
				String activityNavIconFileName = Utils.getFileNameBasedOnType(context, activityId, EN_fileTypes.en_activityNavIcon);
				
				//create activity formation json file name based on activity ID
				activityFormationJsonFilePath = Utils.getFileNameBasedOnType(context, activityId, EN_fileTypes.en_activityFormationFile);
				
				String activityGallerySlidesFileName = 
						Utils.getFileNameBasedOnType(context, activityId, EN_fileTypes.en_activityGalleryImagesArchive);							

				//save Activity data to dataBase
				final int activityMySqlID = 
						DB_handler.getInstance().
						InsertActivity(	activityId,activityTitle,
										activityLink,activityFileName,activityResourcesSize,
										activityGallerySlidesThumbnailsPath,activityGallerySlidesFileName,activityGallerySlidesThumbnailsSize,
										activityFormationJson,activityFormationJsonFilePath,activityFormationJsonFileSize,
										activityIconPath,activityIconFileName,
										activityNavIconPath,activityNavIconFileName,
										activityVersion,am_package_version,
										topicID, activitySensors, activityAccessories);
								
				DB_handler.getInstance().InsertUserActivityConnection(activityMySqlID, userId,false);
				
				long downloadedAlreadySize = 0;
				
				// Each optional file is queued only when its server path is non-empty. It is added
				// to the user's tracking and the queue, and flagged in activityContents.
				if (!StringUtils.isEmpty(activityIconPath))
				{
					DB_StampUserDownloads.getInstance().addDownloadObject(userId, activityIconPath);
					downloadedAlreadySize = Utils.getFileLength(context, null, activityIconFileName);
					CDownloadFileParams dePrmsAI = new CDownloadFileParams(activityMySqlID,null, handlerParams, 
										200,activityIconPath,null,activityIconFileName,-1,EN_fileTypes.en_activityIcon, downloadedAlreadySize);
					CServiceDownloadHandler.getInstance().addToDownloadQ(dePrmsAI);	
					activityContents.setNeedToDownloadIcon(true);
				}

				if (!StringUtils.isEmpty(activityNavIconPath))
				{
					DB_StampUserDownloads.getInstance().addDownloadObject(userId, activityNavIconPath);
					downloadedAlreadySize = Utils.getFileLength(context, null, activityNavIconFileName);
					CDownloadFileParams dePrmsANI = new CDownloadFileParams(activityMySqlID,null, handlerParams, 
										400,activityNavIconPath,null,activityNavIconFileName,-1,EN_fileTypes.en_activityNavIcon, downloadedAlreadySize);
					CServiceDownloadHandler.getInstance().addToDownloadQ(dePrmsANI);	
					activityContents.setNeedToDownloadNavIcon(true);
				}

				
				if(!StringUtils.isEmpty(activityFormationJson))
				{
					DB_StampUserDownloads.getInstance().addDownloadObject(userId, activityFormationJson);
					long remoteFileSize = activityFormationJsonFileSize;
					downloadedAlreadySize = Utils.getFileLength(context, null, activityFormationJsonFilePath);
					CDownloadFileParams dePrmsaFJ = 
							new CDownloadFileParams(activityMySqlID,activityId,handlerParams, 500,
												activityFormationJson,null,activityFormationJsonFilePath,remoteFileSize,EN_fileTypes.en_activityFormationFile, downloadedAlreadySize);
					CServiceDownloadHandler.getInstance().addToDownloadQ(dePrmsaFJ);
					activityContents.setNeedToDownloadActivityFormationJson(true);
				}

				if(!StringUtils.isEmpty(activityGallerySlidesThumbnailsPath)){					
					
					// The gallery archive goes into the activity maker directory, and its existing
					// length is measured there.
					String activityPathInSdCard = Utils.getActivityMakerFullPath(context);
					
					DB_StampUserDownloads.getInstance().addDownloadObject(userId, activityGallerySlidesThumbnailsPath);
					
					long remoteFileSize = activityGallerySlidesThumbnailsSize;
					downloadedAlreadySize = Utils.getFileLength(context, activityPathInSdCard, activityGallerySlidesFileName);
					CDownloadFileParams dePrmsGTAI = 
							new CDownloadFileParams(activityMySqlID,activityId,handlerParams, 500,
									activityGallerySlidesThumbnailsPath,activityPathInSdCard,activityGallerySlidesFileName,remoteFileSize,EN_fileTypes.en_activityGalleryImagesArchive, downloadedAlreadySize);
					CServiceDownloadHandler.getInstance().addToDownloadQ(dePrmsGTAI);	
					activityContents.setNeedToDownloadActivityGallerySlides(true);
				}
				
				//start activity resource archive download only if needed
				if((!StringUtils.isEmpty(activityLink)) && (activityResourcesSize > 0)){
					
					//get activity path on sd card (in order save downloaded files under this path)
					String activityPathInSdCard = Utils.getActivityMakerFullPath(context);
										
					// If an earlier download of this activity ended, 0 is passed; otherwise the
					// length of the file already on disk is passed.
					downloadedAlreadySize = (!DB_handler.getInstance().getIsActivityDownloadEnded(activityMySqlID)) ? // check if there are leftovers
							Utils.getFileLength(context, activityPathInSdCard, activityFileName) : 0; // already downloaded size if there is any.
					
					long remoteFileSize = activityResourcesSize;
					
					CDownloadFileParams dePrms = 
							new CDownloadFileParams(activityMySqlID,activityId,handlerParams, 500,
													activityLink,activityPathInSdCard,activityFileName,remoteFileSize,EN_fileTypes.en_activityResourcesArchive, downloadedAlreadySize);

					dePrms.setLastModDateOnDownloadServer(DB_handler.getInstance().getActivityModifiedDateOnDownloadServer(activityMySqlID));
					
					// Unlike the other files, the archive is tracked by its whole params object
					// rather than by its path.
					DB_StampUserDownloads.getInstance().addDownloadObject(userId,dePrms);
					CServiceDownloadHandler.getInstance().addToDownloadQ(dePrms);
					activityContents.setNeedToDownloadActivityResourceArchive(true);
				}
				else{
					Utils.Log_network_warning(context, "activity expected size is wrong: " + activityResourcesSize);
				}
				
				// Stored under the activity row id even when no part was flagged.
				DB_StampActivityDownloads.getInstance().addActivityContents(activityMySqlID, activityContents);
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Stops at the first malformed activity and reports that, whatever earlier
				// activities returned.
				bRet = ParseActivitiesResponseEnum.RAISED_EXCEPTION; 
				return bRet;
			}
		}
		
		return bRet;
	}
    
    /**
     * Reads state and error code, where an empty error code counts as 0, and returns
     * MALFORMED_RESPONSE when either is missing or not numeric. For example, state "1" with error
     * code "" succeeds, while state "1" with code "5" returns translateServerErrorCode(5). On
     * success it approves the user in the database, stores a changed last update time and saves
     * the username to Prefs.
     */
    public ServerErrorsEnum parseUserLogin(Context context, JSONObject productListAsJsonObj, long lastUpdateTimeInt, String username, String password) 
    {
    	ServerErrorsEnum bRet = ServerErrorsEnum.ERROR_OK;
    	
		long serverErrorCode;
		int loginState;
		try 
		{
			loginState = Integer.valueOf(productListAsJsonObj.getString(JSON_KEY_STATE));
			String serverErrorCodeText = productListAsJsonObj.getString(JSON_KEY_ERROR_CODE);
			if(!serverErrorCodeText.equals(""))
				serverErrorCode = Integer.valueOf(serverErrorCodeText);
			else
				serverErrorCode = 0;
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return ServerErrorsEnum.MALFORMED_RESPONSE;
		}
		catch (JSONException e) {
				e.printStackTrace();
				return ServerErrorsEnum.MALFORMED_RESPONSE;
		}
		
		if((loginState == LOGIN_SUCCESSFUL) && (serverErrorCode == 0))
		{
			try {
				loginErrorText = productListAsJsonObj.getString(JSON_KEY_ERROR);
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    		return ServerErrorsEnum.MALFORMED_RESPONSE;
	    	}
			
			// The user row id comes back as a long and is narrowed to int.
			int tmpID = (int) DB_handler.getInstance().InsertUserApprovedByServer(username, password);
			
			// A new last update time is recorded only when it differs from the stored one.
			if (lastUpdateTimeInt != DB_handler.getInstance().getUserLastUpdateTime(tmpID))
			{
				DB_StampUserDownloads.getInstance().addUserLastUpdateTime(tmpID, lastUpdateTimeInt);
			}
			
			//save current logged in user in preferences in order to use in UI
			//we will present the user-activity list of current user
			Prefs.setString(context, Prefs.KEY_LAST_USER, username);
		}
		else
		{
			// Any state other than 1, or any non-zero code, goes through translateServerErrorCode.
			bRet = ServerAPI.translateServerErrorCode((int)serverErrorCode);
			try {
				loginErrorText = productListAsJsonObj.getString(JSON_KEY_ERROR);
			} catch (JSONException e) {
				e.printStackTrace();
				return ServerErrorsEnum.MALFORMED_RESPONSE;
			}			
		}
		
    	return bRet;
    }
    
    
    
    /**
     * A missing data object returns MALFORMED_RESPONSE; a missing topics array returns ERROR_OK
     * without touching the database or the download queue.
     */
    public ServerErrorsEnum parseTopicsData(Context context, JSONObject jsonRes, CDownloadHandlerParams dehPrms, int userId)
    {    	
		ServerErrorsEnum bRet = ServerErrorsEnum.ERROR_OK;

		JSONObject data;
		try
		{ // Get data object
			data = jsonRes.getJSONObject(JSON_KEY_LOGIN_DATA);
			// Cleared only after the data object was found.
			LoginActivity.sFirstTimeDownloading = false;
		}
		catch (JSONException e)
		{
			return ServerErrorsEnum.MALFORMED_RESPONSE;
		}
		JSONArray topicsObj;
		try {
				topicsObj = (JSONArray)data.getJSONArray(JSON_KEY_LOGIN_TOPICS_ARR);
			}
			catch (JSONException e) {
				return bRet; // it is ok, there just aren't any topics!
		}
		
		// The call goes through the singleton rather than this, so it uses m_instance.
		bRet = JsonResponseParser.getInstance().parseUserTopicsJsonArr(context, dehPrms,topicsObj,userId);

		return bRet;
    
    }
}
