/*
 * Holds the JSON key names read by JsonResponseParser, which extends this class to use them
 * without qualification. Topic and activity objects are read separately, so several keys share a
 * string.
 */
package com.talvatra.einsteindesktop.comm;

public class JsonResponseParserKeysHolder 
{

	// Here we should create consts for each JSON key in query result
	protected final static String JSON_KEY_STATE = "state";
	protected final static String JSON_KEY_LOGIN_DATA = "data";
	protected final static String JSON_KEY_TOPIC_ID = "id";
	protected final static String JSON_KEY_TOPIC_TITLE = "title";
	protected final static String JSON_KEY_TOPIC_ICON = "icon";
	protected final static String JSON_KEY_TOPIC_NAV_ICON = "nav_icon";
	
	protected final static String JSON_KEY_TOPIC_ACTIVITIES = "activities";
	
	/**
	 * Activity keys may repeat topic key strings such as "id", "icon" and "nav_icon" because each
	 * is read from its own object.
	 */
	protected final static String JSON_KEY_ACTIVITY_ID = "id";
	/**
	 * The activity title is read from "name", not "title".
	 */
	protected final static String JSON_KEY_ACTIVITY_TITLE = "name";
	protected final static String JSON_KEY_ACTIVITY_RESOURCES_SIZE = "resources_size";
	protected final static String JSON_KEY_ACTIVITY_SLIDES_THUMBNAILS_SIZE = "slides_size";
	protected final static String JSON_KEY_ACTIVITY_FORMATION_FILE_SIZE = "json_size";	
	protected final static String JSON_KEY_ACTIVITY_VERSION = "version";
	protected final static String JSON_KEY_ACTIVITY_ICON = "icon";
	protected final static String JSON_KEY_ACTIVITY_NAV_ICON = "nav_icon";
    protected final static String JSON_KEY_ACTIVITY_INFO_CATAGORY = "category";
   protected final static String JSON_KEY_ACTIVITY_INFO_LANGUAGE = "language";
   protected final static String JSON_KEY_ACTIVITY_INFO_GRADE_LEVEL = "grade_level";
    protected final static String JSON_KEY_ACTIVITY_INFO_SENSORS = "sensors";
    protected final static String JSON_KEY_ACTIVITY_INFO_ACCESSORIES = "accessories";
    protected final static String JSON_KEY_ACTIVITY_AM_PACKAGE_VERSION = "am_package_version";
	/**
	 * The resource archive link is read from "resources".
	 */
	protected final static String JSON_KEY_ACTIVITY_LINK = "resources";
	protected final static String JSON_KEY_ACTIVITY_STATUS = "status";
	protected final static String JSON_KEY_ACTIVITY_FORMATION_JSON = "json";
	protected final static String JSON_KEY_ACTIVITY_GALLERY_SLIDES = "slides";
	
	
	/**
	 * parseUserLogin treats an empty value of this key as error code 0.
	 */
	protected final static String JSON_KEY_ERROR_CODE = "error_code";
	protected final static String JSON_KEY_ERROR = "error";
		
	/**
	 * The topics array sits inside the object under JSON_KEY_LOGIN_DATA.
	 */
	protected final static String JSON_KEY_LOGIN_TOPICS_ARR = "topics";
	
	
}
