/*
 * Tracks, per activity id, which of an activity's files are still pending download, and updates
 * the database as they finish. A caller registers an ActivityContents whose flags mark the pending
 * files, and each ended download reported through registerDownloadFileEnded clears one flag. Once
 * no flag remains set, DB_handler switches the local activity to its released version. The
 * instance is a lazily created singleton, and release discards it along with every tracked
 * activity.
 */
package com.talvatra.einsteindesktop.database;

import android.util.SparseArray;

import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;

public class DB_StampActivityDownloads
{

	private static final String TAG = "DB_StampActivityDownloads";

	/**
	 * Created lazily by getInstance; release sets it to null, so the next getInstance starts with
	 * an empty map.
	 */
	private static DB_StampActivityDownloads m_instance;
	/**
	 * Keyed by activity id; a finished download's file params id is used as this key.
	 */
	private SparseArray<ActivityContents> mActivityDownloadsCounterArray;

	public static DB_StampActivityDownloads getInstance()
	{
		if (m_instance == null)
			m_instance = new DB_StampActivityDownloads();
		return m_instance;
	}

	public static void release()
	{
		m_instance = null;
	}

	//================================================================================================================
	//===============================================  Singleton  ====================================================
	//================================================================================================================

	/**
	 * Registers the files that still have to be downloaded for the activity.
	 */
	public void addActivityContents(int activityId, ActivityContents contents)
	{
		// A second call for the same id replaces the earlier contents and their flags.
		mActivityDownloadsCounterArray.put(activityId, contents);
	}

	/**
	 * Ended files of an activity that was never registered are ignored.
	 */
	public void registerDownloadFileEnded(CDownloadFileParams fileParams)
	{
		// get the activity contents
		ActivityContents activityContents = mActivityDownloadsCounterArray.get(fileParams.getId());
		// if exists, mark this file as no longer needed to download
		if (activityContents != null)
		{
			switch (fileParams.getFileType())
			{
				case en_activityIcon :
					activityContents.setNeedToDownloadIcon(false);
					break;
				case en_activityResourcesArchive :
					// Only the resource archive also records in the database that the activity's
					// download has ended, and it does so before its flag is cleared.
					DB_handler.getInstance().setIsActivityDownloadEnded(fileParams.getId(), true);
					activityContents.setNeedToDownloadActivityResourceArchive(false);
					break;
				case en_activityFormationFile:
					activityContents.setNeedToDownloadActivityFormationJson(false);
					break;
				case en_activityGalleryImagesArchive:
					activityContents.setNeedToDownloadActivityGallerySlides(false);
					break;
				default:
					break;
			}

			// Example: with only the icon and the archive flagged, the icon ending leaves the
			// archive pending, and the archive ending clears the last flag and triggers the
			// update. The entry is not removed, so a later ended event for the same activity
			// repeats the update.
			if (activityContents.isAllFilesDownloaded())
			{
				DB_handler.getInstance().updateLocalActivityToReleasedVersion(fileParams.getId());
			}
		}
	}

	//==================================================================================================================
	//=================================================  Activity Contents Object  =====================================
	//==================================================================================================================

	public static class ActivityContents
	{
		/**
		 * All flags start false, so a caller must set each pending file to true before
		 * registering. Contents registered with no flag set complete on the first ended event of
		 * any file type, because the check runs after the switch.
		 */
		private boolean isNeedToDownloadActivityResourceArchive;
		private boolean isNeedToDownloadActivityFormationJson;
		private boolean isNeedToDownloadActivityGallerySlides;
		private boolean isNeedToDownloadIcon;
		private boolean isNeedToDownloadNavIcon;

		public void setNeedToDownloadActivityResourceArchive(boolean isNeedToDownloadActivityResourceArchive)
		{
			this.isNeedToDownloadActivityResourceArchive = isNeedToDownloadActivityResourceArchive;
		}

		public void setNeedToDownloadActivityFormationJson(boolean isNeedToDownloadActivityFormationJson)
		{
			this.isNeedToDownloadActivityFormationJson = isNeedToDownloadActivityFormationJson;
		}

		public void setNeedToDownloadActivityGallerySlides(boolean isNeedToDownloadActivityGallerySlides)
		{
			this.isNeedToDownloadActivityGallerySlides = isNeedToDownloadActivityGallerySlides;
		}

		public void setNeedToDownloadIcon(boolean isNeedToDownloadIcon)
		{
			this.isNeedToDownloadIcon = isNeedToDownloadIcon;
		}

		public void setNeedToDownloadNavIcon(boolean isNeedToDownloadNavIcon)
		{
			this.isNeedToDownloadNavIcon = isNeedToDownloadNavIcon;
		}

		/**
		 * The nav icon flag counts here, but no file type in registerDownloadFileEnded clears it,
		 * so if it is set the caller must clear it through its setter before completion can
		 * happen.
		 */
		private boolean isAllFilesDownloaded()
		{
			return !isNeedToDownloadActivityResourceArchive && !isNeedToDownloadActivityFormationJson && !isNeedToDownloadActivityGallerySlides
					&& !isNeedToDownloadIcon && !isNeedToDownloadNavIcon;
		}
	}

	//================================================================================================================
	//===================================================  Life Cycle  ===============================================
	//================================================================================================================

	public DB_StampActivityDownloads()
	{
		// Starts with no activities tracked.
		mActivityDownloadsCounterArray = new SparseArray<DB_StampActivityDownloads.ActivityContents>();
	}
}
