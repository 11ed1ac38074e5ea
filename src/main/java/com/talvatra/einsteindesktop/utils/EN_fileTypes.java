/*
 * Kinds of files the app handles: topic and activity icons, activity archives and formation files.
 */
package com.talvatra.einsteindesktop.utils;

public enum EN_fileTypes
{
    en_topicsIcon,
    en_activityResourcesArchive,
    en_activityGalleryImagesArchive,
    en_activityFormationFile,
    en_activityIcon,
    en_activityNavIcon,
    en_topicNavIcon
}
