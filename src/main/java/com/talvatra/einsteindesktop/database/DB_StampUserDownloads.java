package com.talvatra.einsteindesktop.database;

import android.util.SparseArray;

import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;

import java.util.Collections;
import java.util.HashMap;

/**
 * Counts each user's outstanding downloads. When the count is at or below zero and allFilesAdded
 * has been sent, the user's last update time is written to the DB and the user's tracking is
 * dropped.
 */
public class DB_StampUserDownloads implements CServiceDownloadHandler.IDownloadedFileStateEventListener
{

	private static final String TAG = "DB_StampUserDownloads";

	private static DB_StampUserDownloads m_instance;
	private SparseArray<UserDownload> mUsersDownloadsCounterArray;
	/**
	 * Each URL belongs to at most one user. A known URL added under another user stays with its
	 * first user, and neither count changes.
	 */
	private HashMap<String, Integer> mUrlToUserId;// <URL, UserId>

	public static DB_StampUserDownloads getInstance()
	{
		if (m_instance == null)
			m_instance = new DB_StampUserDownloads();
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
	 * allow to add download after we set the lastUpdateTime; a url already received stays with its first user
	 * add download object will increase a counter for the user
	 */
	public void addDownloadObject(int userServerId, String url)
	{
		// Users without an entry from addUserLastUpdateTime are ignored.
		UserDownload userDownloadContainer = mUsersDownloadsCounterArray.get(userServerId);
		if (userDownloadContainer != null)
		{
			if (!mUrlToUserId.containsKey(url))
			{
				mUrlToUserId.put(url, userServerId);
				userDownloadContainer.addToDownloadCount();
			}
		}
	}

	/**
	 * Here we receive the user id so each file has its user attached.
	 * add download object will increase a counter for the user
	 */
	public void addDownloadObject(int userServerId, CDownloadFileParams fileParams)
	{
		UserDownload userDownloadContainer = mUsersDownloadsCounterArray.get(userServerId);
		if (userDownloadContainer != null)
		{
			// Only a URL new to the map subscribes to download events and raises the count, so
			// each URL is registered and counted once.
			if (!mUrlToUserId.containsKey(fileParams.getFileUrl()))
			{
				mUrlToUserId.put(fileParams.getFileUrl(), userServerId);
				CServiceDownloadHandler.getInstance().registerForEvents(this, fileParams);
				userDownloadContainer.addToDownloadCount();
			}
		}
	}

	/**
	 * Replaces the entry, keeping the current count but resetting allFilesAdded to false. For
	 * example, count 3 with a new time gives count 3, the new time, and allFilesAdded false.
	 */
	public void addUserLastUpdateTime(int userServerId, Long downloadedTimeInSec)
	{
		int total;
		UserDownload userDownload = mUsersDownloadsCounterArray.get(userServerId);
		if (userDownload != null)
			total = userDownload.getUserTotalDownloads();
		else
			total = 0;
		// downloadedTimeInSec is unboxed here, so it must not be null.
		UserDownload newUserDownload = new UserDownload(total, downloadedTimeInSec);
		mUsersDownloadsCounterArray.put(userServerId, newUserDownload);
	}

	public void removeDownloadObject(String url)
	{
		// remove object from saved array
		Integer userId = mUrlToUserId.remove(url);
		if (userId != null)
		{
			UserDownload userDownload = mUsersDownloadsCounterArray.get(userId);
			// Commits only when the count is at or below zero and allFilesAdded was already sent.
			// Example: two adds and two ends before allFilesAdded leave a count of 0, and the
			// commit then happens in allFilesAdded.
			if (userDownload != null && userDownload.removeFromDownloadCount() <= 0 && userDownload.isAllFilesAdded())
			{
				DB_handler.getInstance().setUserLastUpdateTime(userId, userDownload.getUserLastModifiedTime());
				mUsersDownloadsCounterArray.remove(userId);
			}

		}
	}

	/**
	 * send this event after all downloads were added
	 */
	public void allFilesAdded(int userServerId)
	{
		UserDownload userDownload = mUsersDownloadsCounterArray.get(userServerId);
		if (userDownload != null)
		{
			userDownload.setAllFilesAdded(true);
			// Covers downloads that all ended before this call, and users that had no downloads
			// added.
			if (userDownload.getUserTotalDownloads() <= 0)
			{
				DB_handler.getInstance().setUserLastUpdateTime(userServerId, userDownload.getUserLastModifiedTime());
				mUsersDownloadsCounterArray.remove(userServerId);
			}
		}
	}

	/**
	 * Writes the time whatever downloads are outstanding, then drops every URL of the user.
	 */
	public void commitUserLastModifiedTime(int userId)
	{
		UserDownload userDownload = mUsersDownloadsCounterArray.get(userId);
		if (userDownload != null)
		{
			DB_handler.getInstance().setUserLastUpdateTime(userId, userDownload.getUserLastModifiedTime());
			removeDownloadTracking(userId);
		}
	}

	/**
	 * send this event if need to cancel downloads but release the object (if url was added before)
	 */
	public void removeDownloadTracking(String url)
	{
		// remove object from the urls that should be downloaded 
		Integer userId = mUrlToUserId.remove(url);
		if (userId != null)
		{
			// remove all other urls of this user and the user itself
			mUrlToUserId.values().removeAll(Collections.singleton(userId));
			// One failed file abandons the whole user, and the user's last update time is not
			// written.
			mUsersDownloadsCounterArray.remove(userId);
		}
	}

	/**
	 * send this event if need to stop tracking all downloads of the user
	 */
	public void removeDownloadTracking(int userServerId)
	{
		// remove all urls of this user and the user itself
		mUrlToUserId.values().removeAll(Collections.singleton(userServerId));
		mUsersDownloadsCounterArray.remove(userServerId);

		// Only this overload releases the singleton when no users remain.
		if (mUsersDownloadsCounterArray.size() == 0)
		{
			release();
		}
	}

	//==================================================================================================================
	//=================================================  User Download Object  =========================================
	//==================================================================================================================
	private class UserDownload
	{
		private long lastModifiedTime;
		private int downloadsCount;
		private boolean allFilesAdded;

		UserDownload(int users_downloads_count, long userLastModifiedTime)
		{
			lastModifiedTime = userLastModifiedTime;
			downloadsCount = users_downloads_count;
		}

		public int getUserTotalDownloads()
		{
			return downloadsCount;
		}

		public long getUserLastModifiedTime()
		{
			return lastModifiedTime;
		}

		public int addToDownloadCount()
		{
			downloadsCount++;
			return downloadsCount;
		}

		public int removeFromDownloadCount()
		{
			downloadsCount--;
			return downloadsCount;
		}

		public boolean isAllFilesAdded()
		{
			return allFilesAdded;
		}

		public void setAllFilesAdded(boolean allFilesAdded)
		{
			this.allFilesAdded = allFilesAdded;
		}
	}

	//================================================================================================================
	//===================================================  Life Cycle  ===============================================
	//================================================================================================================

	private DB_StampUserDownloads()
	{
		mUsersDownloadsCounterArray = new SparseArray<DB_StampUserDownloads.UserDownload>();
		mUrlToUserId = new HashMap<String, Integer>();
	}

	//================================================================================================================
	//============================================  CServiceDownloadHandler.IDownloadedFileStateEventListener   =============================
	//================================================================================================================

	@Override
	public void DownloadedFileStateEvents_DownloadProgress(CDownloadFileParams fileParams)
	{

	}

	@Override
	public void DownloadedFileStateEvents_DownloadPaused(CDownloadFileParams fileParams)
	{

	}

	@Override
	public void DownloadedFileStateEvents_DownloadStarted(CDownloadFileParams fileParams)
	{

	}

	@Override
	public void DownloadedFileStateEvents_DownloadEnded(CDownloadFileParams fileParams)
	{
		// A successful download lowers the user's count. A failed one drops the user without
		// writing the time.
		if (fileParams.isDownloadEndedSuccessfully())
			removeDownloadObject(fileParams.getFileUrl());
		else
			removeDownloadTracking(fileParams.getFileUrl());
	}
}
