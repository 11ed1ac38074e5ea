/*
 * App-wide settings. Most of them are constants: the OBB storage path, the placeholder host for
 * local activity content, API server base URLs, build flags, intent extra keys, local folder
 * prefixes, asset icon paths and default download priorities. CURRENT_SERVER, MAIN_OBB_FILE_NAME
 * and b_showUpgradeApkMsg are mutable statics that other code can change at run time.
 */
package com.talvatra.einsteindesktop.utils;

import android.os.Environment;

import java.io.File;

public class Global
{
    /**
     * Starts as null; it is not set in this class.
     */
    public static String CURRENT_SERVER;
    public static String MAIN_OBB_FILE_NAME = "";

    /**
     * Computed once at class load from the external storage directory, and ends with a separator,
     * giving "<storage>/Android/obb/".
     */
    public static final String ACTIVITIES_PATH = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb" + File.separator;
    public static final String ACTIVITIES_FOLDER_NAME = "activities";
    public static final String FAKE_DOMAIN_REGEX = "http://einstein/";
    public static final String FAKE_DOMAIN_REGEX_AND_ACTIVITIES = FAKE_DOMAIN_REGEX + ACTIVITIES_FOLDER_NAME + "/";

    public static final String SERVER_STAGING = "http://api-server.staging.app-vendor.example/api/v1/";
    public static final String SERVER_PRODUCTION = "http://api-server.app-vendor.example/api/v1/";
    public static final String SERVER_DEV = "http://bar-api.dev.app-vendor-dev.example/api/v1/";
    public static final String SERVER_QA = "http://api2-qa.app-vendor-dev.example/api/v1/";
    public static final String SERVER_MARKETING = "http://api-marketing.app-vendor-dev.example/api/v1/";

    public static final String COMMON_RESOURCE_FOLDER = "common";
    public static final String INIT_URL = FAKE_DOMAIN_REGEX + "index.html";//http://einstein/index.html

    /**
     * These are compile-time constants, so any branch on them is fixed when the app is built.
     */
    public static final boolean DEBUG = true;
    public static final boolean MODE_COLLATE = true;
    public static final boolean CONNECT_LABMATE_BT = true;

    //Intent-extras names
    public static final String INTENT_EXTRA_USR_MSG = "USR_MSG";
    public static final String INTENT_EXTRA_UPGRADE_APK = "UPGRADE_APK";
    public static boolean b_showUpgradeApkMsg = false;


    /**
     * Name prefixes for locally stored files of each kind, one for each value of EN_fileTypes.
     */
    public static final String ACTIVITY_RESOURCES_FILE_PREFIX = "activity_resources_";
    public static final String ACTIVITY_GALLERY_IMAGES_PREFIX = "activity_gallery_";
    public static final String LOCAL_FOLDER_PATH_ACTIVITY_FORMATION = "activity_formation_";
    public static final String LOCAL_FOLDER_PATH_ACTIVITIES_ICONS = "activities_icon_";
    public static final String LOCAL_FOLDER_PATH_ACTIVITIES_NAV_ICONS = "activities_nav_icon_";
    public static final String LOCAL_FOLDER_PATH_TOPICS_ICONS = "topics_icon_";
    public static final String LOCAL_FOLDER_PATH_TOPICS_NAV_ICONS = "topic_nav_icon_";

    public static final String FLURRY_EW_ID = "YOUR_FLURRY_API_KEY";
    public static final String FLURRY_EW_DEV_ID = "YOUR_FLURRY_DEV_API_KEY";

    public static final String PATH_URL_ACTIVITY_ICONS = "assets/images/icons/";
    public static final String PATH_URL_TOPICS_ICONS = "assets/images/topics/icons/";


    /**
     * The values run from 0 to 500: topic home icon 100, activity home icon 200, topic nav icon
     * 300, activity nav icon 400, and 500 for each activity file kind.
     */
    public static final int DOWNLOAD_TOP_PRIORITY = 0;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_FORMATION_FILE = 500;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_RESOURCES_ARCHIVE = 500;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_GALLERY_ARCHIVE = 500;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_HOME_ICON = 200;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_ACTIVITY_NAV_ICON = 400;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_TOPIC_HOME_ICON = 100;
    public static final int DEFAULT_DOWNLOAD_PRIORITY_TOPIC_NAV_ICON = 300;
}
