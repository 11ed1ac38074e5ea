package com.talvatra.einsteindesktop.fileDownloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talvatra.einsteindesktop.database.DB_StampActivityDownloads;
import com.talvatra.einsteindesktop.database.DB_StampUserDownloads;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.utils.EN_fileTypes;
import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton that relays download requests to CDownloaderService over Messengers and fans the
 * service's replies out to registered listeners. Message codes sent: 0 register reply messenger, 1
 * and 2 thread priorities, 3 push file, 4 next download, 5 remove file, 6 shut down, 16 pause.
 * Codes received: 14 started, 15 progress, 16 paused, 17 ended.
 */
public class CServiceDownloadHandler implements StaticHandlerFactory.IStaticHandler {


	// list of listeners who will be triggered once the file is downloaded successfully
	ArrayList<DownloadEventListeners> list_listeners;
	private LinkedBlockingQueue<CDownloadFileParams> pushToServiceDownloadQ;
	private static Object SyncObj_listenersList = new Object();

	private Messenger mService = null;
	private ThreadPushFilesToService threadPushFilesToService;
	
	private Messenger mMessenger;
	/**
	 * Flag indicating whether the service is connected.
	 */
	private static boolean isServiceBound;
	private static Object SyncObj_currentDownloadList = new Object();
	/**
	 * Keyed by file URL, so at most one pending or active download exists per URL.
	 */
	private static HashMap<String, CDownloadFileParams> map_currentDownloads = new HashMap<String, CDownloadFileParams>();
	/**
	 * Never cleared by release() or clearDownloadQ(), so package state outlives the downloads that
	 * built it.
	 */
	private static HashMap<String, CDownloadPackageParams> map_downloadPkgsHistory = new HashMap<String, CDownloadPackageParams>();
	private static CServiceDownloadHandler m_instance = null;
	private static Context mContext;

	private StaticHandlerFactory.StaticHandler mHandler;

	/**
	 * A private class for registering listeners for events
	 * 
	 * @param mInterface
	 *            A reference to the listener which implements IDownloadedFileStateEventListener interface
	 * @param downloadFileParams
	 *            The params of the file which we want to listen to it's download events. Can be null to listen
	 *            to all events
	 */
	private class DownloadEventListeners {

		IDownloadedFileStateEventListener	mInterface;
		CDownloadFileParams downloadFileParams;
		private boolean		isListensToAllEvents	= false;

		DownloadEventListeners(IDownloadedFileStateEventListener mInterface, CDownloadFileParams downloadFileParams) {
			this.mInterface = mInterface;
			this.downloadFileParams = downloadFileParams;

		}

		private void setListenToAllEvents(boolean isListenToAllEvents) {
			this.isListensToAllEvents = isListenToAllEvents;

		}

		private boolean getIsListensToAllEvents() {
			return isListensToAllEvents;
		}
	}

	/**
	 * Register to listen for all download events, until unregisterToAllEvents is called for the same listener
	 * @param mInterface
	 * 		A reference to the listener which implements IDownloadedFileStateEventListener interface
	 */
	public void registerToAllEvents(IDownloadedFileStateEventListener mInterface)
	{
		synchronized (SyncObj_listenersList)
		{
			DownloadEventListeners temp = new DownloadEventListeners(mInterface, null);
			temp.setListenToAllEvents(true);
			list_listeners.add(temp);
		}
	}

	/**
	 * Stop listening to the download events of a listener which had registered using registerToAllEvents method
	 * @param mInterface
	 * 		A reference to the listener which implements IDownloadedFileStateEventListener interface
	 */
	public void unregisterToAllEvents(IDownloadedFileStateEventListener mInterface) {
		synchronized (SyncObj_listenersList) {
			Iterator<DownloadEventListeners> iter = list_listeners.iterator();
			while (iter.hasNext()) {
				DownloadEventListeners i = iter.next();
				if (i.mInterface == mInterface) {
					iter.remove();
				}
			}
		}
	}

	public static EFileState getPkgState(String pkgId){
		synchronized (SyncObj_currentDownloadList){
			// Only files that went through addToDownloadQ with a package id are known here; an
			// unknown package is NOT_EXIST even if its files are on disk.
			CDownloadPackageParams pkg = getDownloadPackageParams(pkgId);
			if (pkg != null){
				boolean pending = false;
				boolean downloading = false;
				int exist_cnt = 0;

				for (CDownloadFileParams file : pkg.getFilesInPkg()){
					// The file argument is never null here, so the context is never used and null
					// is passed.
					EFileState fileState = getFileState(null , file, file.getId(), file.getFileType());
					switch (fileState){
						case FULLY_EXIST:
							exist_cnt++;
							break;
						case PENDING_DOWNLOAD:
							pending = true;
							break;
						case DOWNLOADING:
							downloading = true;
							break;
						// NOT_EXIST or CORRUPTED for any one file marks the whole package
						// CORRUPTED at once.
						default:
							return EFileState.CORRUPTED;
					}
				}

				// DOWNLOADING outranks PENDING_DOWNLOAD. A package with no files gives 0 == 0 and
				// reports FULLY_EXIST.
				if (downloading)
					return EFileState.DOWNLOADING;
				else if (pending)
					return EFileState.PENDING_DOWNLOAD;
				else if (exist_cnt == pkg.getFilesInPkg().size())
					return EFileState.FULLY_EXIST;
				else
					return EFileState.CORRUPTED;
			}
			else
				return EFileState.NOT_EXIST;
		}

	}

	/**
	 * With file null, the state comes from the file on disk. Otherwise it comes only from the byte
	 * counters, and context and fileType are ignored.
	 */
	public static EFileState getFileState(Context context, CDownloadFileParams file, int id, EN_fileTypes fileType){
		if (file == null) {
			File file1 = Utils.getFileByType(context, DB_handler.getInstance().getFileName(id, fileType), fileType);
			if (file1 != null) {
				// Only resource archives are size-checked. Any other type counts as complete as
				// soon as the file exists.
				if (fileType == EN_fileTypes.en_activityResourcesArchive){
					int expectedSize = DB_handler.getInstance().getActivityExpectedSize(id);
					if (file1.length() == expectedSize)
						return EFileState.FULLY_EXIST;
					else
						return EFileState.CORRUPTED;
				}
				return EFileState.FULLY_EXIST;
			} else
				return EFileState.NOT_EXIST;
		}
		else{
			long totalBytesDownloaded = file.getTotalBytesDownloaded();
			long expectedSize = file.getFileExpectedSize();

			// Expected 1000: 1000 downloaded is FULLY_EXIST, 400 is DOWNLOADING or
			// PENDING_DOWNLOAD, 1200 is CORRUPTED. An expected size of 0 is always CORRUPTED.
			if (file.getFileExpectedSize() <= -1){
				return EFileState.DOWNLOADING;
			}
			if (expectedSize != 0 && totalBytesDownloaded <= expectedSize) {
				if (totalBytesDownloaded == expectedSize)
					return EFileState.FULLY_EXIST;
				else {
					if (file.isDownloading())
						return EFileState.DOWNLOADING;
					return EFileState.PENDING_DOWNLOAD;
				}

			} else
				return EFileState.CORRUPTED;
		}

	}

	/**
	 * Registers a listener interface for a certain file, all event states that will happen with this file will be notified to the listener
	 * @param mInterface
	 * 		A reference to the listener which implements IDownloadedFileStateEventListener interface
	 * @param downloadFileParams
	 *            The params of the file which we want to listen to it's download events.
	 */
	public boolean registerForEvents(IDownloadedFileStateEventListener mInterface, CDownloadFileParams downloadFileParams) {

		// Lock order is SyncObj_currentDownloadList, then SyncObj_listenersList. Any code taking
		// both must keep this order.
		synchronized(SyncObj_currentDownloadList){
			// Registration is refused unless the file is currently queued or downloading, so a
			// listener is never left waiting on a download that will not report.
			if (downloadFileParams == null || getDownloadFileParams(downloadFileParams.getFileUrl()) == null){
				return false;
			}

			synchronized (SyncObj_listenersList) {
				DownloadEventListeners temp =
						new DownloadEventListeners(mInterface, downloadFileParams);
				list_listeners.add(temp);
			}
		}
		return true;
	}

	/**
	 * <b>Listeners must implement this interface in order to receive all file download state callbacks.</b>
	 */
	public interface IDownloadedFileStateEventListener {
		/**
		 * Called when the file starts downloading
		 * @param downloadFileParams
		 * 		All the relevant params of the file which triggered this event
		 */
		public void DownloadedFileStateEvents_DownloadStarted(CDownloadFileParams downloadFileParams);

		/**
		 * Called being triggered by sending a pause download command
		 * @param downloadFileParams
		 * 		All the relevant params of the file which triggered this event
		 */
		public void DownloadedFileStateEvents_DownloadPaused(CDownloadFileParams downloadFileParams);

		/**
		 * Called when the file download has finished downloading
		 * @param downloadFileParams
		 * 		All the relevant params of the file which triggered this event
		 */
		public void DownloadedFileStateEvents_DownloadEnded(CDownloadFileParams downloadFileParams);

		/**
		 * Called when the file download progress is updated from the service
		 * @param downloadFileParams
		 * 		All the relevant params of the file which triggered this event
		 */
		public void DownloadedFileStateEvents_DownloadProgress(CDownloadFileParams downloadFileParams);
	}


	/**
	 * Notifies all listeners about the event which must be triggered back
	 * @param et
	 *            The type of the event - for what exactly we update
	 * @param downloadFileParams
	 *            Additional info for this downloaded file.
	 */
	private void notifyToListeners(EDownloadState et, CDownloadFileParams downloadFileParams) {

		synchronized (SyncObj_listenersList) {
			Iterator<DownloadEventListeners> iter = list_listeners.iterator();
			while (iter.hasNext()) {
				DownloadEventListeners i = iter.next();
				// Per-file listeners match by equals() on the params object, not by URL.
				if (i.getIsListensToAllEvents() || i.downloadFileParams.equals(downloadFileParams)) {

					switch (et) {
						case DOWNLOAD_STARTED:
							// Callbacks run on the handler's thread while the listener lock is
							// held and the list is being iterated. Registering or unregistering
							// from inside a callback changes the list under the iterator.
							i.mInterface.DownloadedFileStateEvents_DownloadStarted(downloadFileParams);
							break;
						case DOWNLOAD_PAUSED:
							i.mInterface.DownloadedFileStateEvents_DownloadPaused(downloadFileParams);
							break;
						case DOWNLOAD_ENDED:
							i.mInterface.DownloadedFileStateEvents_DownloadEnded(downloadFileParams);
							// Per-file listeners are dropped once their download ends. All-events
							// listeners stay until unregisterToAllEvents.
							if (!i.getIsListensToAllEvents())
								iter.remove();
							break;
						case DOWNLOAD_PROGRESS:
							i.mInterface.DownloadedFileStateEvents_DownloadProgress(downloadFileParams);
							break;
					}

				}
			}
		}
	}

	private enum EDownloadState {
		DOWNLOAD_STARTED,
		DOWNLOAD_PROGRESS,
		DOWNLOAD_PAUSED,
		DOWNLOAD_ENDED,
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);

			// isServiceBound is static and gates every send to mService, so it must be set before
			// the reply messenger is sent.
			isServiceBound = true;

			try {
				// hand our messenger to the service so it can reply
				Message msg = Message.obtain(null, 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// the service has crashed
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectededly disconnected -- that is, its process crashed.
			mService = null;
			isServiceBound = false;

		}
	};

	private CServiceDownloadHandler() {

		list_listeners = new ArrayList<DownloadEventListeners>();
		pushToServiceDownloadQ = new LinkedBlockingQueue<>();
	}

	/**
	 * Must run before any service message is handled, because mMessenger is created here and
	 * handed to the service on connect.
	 */
	public void init(Context ctx, boolean bindService) {
		mContext = ctx;
		mHandler = StaticHandlerFactory.create(this);
		mMessenger = new Messenger(mHandler);

		if (bindService) {
			Intent i = new Intent(mContext, CDownloaderService.class);

			mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public static CServiceDownloadHandler getInstance() {
		// One instance lives until release(). After that a new one is built, and init must be
		// called again.
		if (m_instance == null) {
			m_instance = new CServiceDownloadHandler();
		}
		return m_instance;

	}

	/**
	 * Releases all resources and unbinds from the Service
	 */
	public static void release() {

		if (m_instance != null) {

			if (m_instance.mConnection != null) {
				try {
					// ask the service to shut down
					Message msg = Message.obtain(null, 6);
					msg.replyTo = m_instance.mMessenger;
					if (m_instance.mService != null)
						m_instance.mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (isServiceBound) {
					// Detach our existing connection.
					mContext.unbindService(m_instance.mConnection);
					m_instance.mService = null;
					isServiceBound = false;
				}
			}

			m_instance.mHandler = null;
			m_instance.mMessenger = null;
			m_instance.mContext = null;

			if (m_instance.threadPushFilesToService != null) {
				m_instance.threadPushFilesToService._cancel();
				m_instance.threadPushFilesToService = null;
			}
			// Clears the pending queue and current downloads. Package history is kept.
			m_instance.clearDownloadQ();

			m_instance = null;
		}

	}

	/**
	 * Adds the file which is required to be downloaded to the download queue, replacing any earlier entry with the same file URL.
	 * Important note - the service won't start the downloads UNLESS the startPushingFilesToService method is called.
	 * 
	 * @param downloadFileParams
	 *            The params of the file to be downloaded
	 * @return True - the file was added to the queue, False - otherwise
	 */
	public boolean addToDownloadQ(CDownloadFileParams downloadFileParams) {
		// If the earlier entry was already handed to the service, this also asks the service to
		// drop it (code 5).
		removeFromDownloadQue(downloadFileParams.getFileUrl());

		// When the expected size is negative, this blocks on an HTTP request while
		// SyncObj_currentDownloadList is held.
		addToCurrentDownloadQ(downloadFileParams);

		return pushToServiceDownloadQ.offer(downloadFileParams);


	}


	/**
	 * Starts the thread which will push all the downloaded items to the service to retrieve if there isn't running thread already.
	 * 
	 * @return True - the thread is not running and was started successfully, false - there is a thread already running or nothing to push
	 */
	public boolean startPushingFilesToService() {
		// Returns false both when the queue is empty and when a pusher thread is already running.
		if (pushToServiceDownloadQ.size() > 0 && (threadPushFilesToService == null || !threadPushFilesToService.isRunning())) {

			threadPushFilesToService = new ThreadPushFilesToService();
			threadPushFilesToService.start();

			return true;
		} else {
			return false;
		}
	}

	public void clearDownloadQ() {
		map_currentDownloads.clear();
		pushToServiceDownloadQ.clear();
	}

	public void clearDownloadPkgHistory(){
		map_downloadPkgsHistory.clear();
	}

	/**
	 * Handler of incoming messages from the service, jumps to the relevant notify function which will notify to all relevant listeners about the event that happened to the file which was
	 * downloading at the service
	 */
	@Override
	public void handleMessage(Message msg) {
		// Every handled code expects msg.obj to be a CDownloadFileParams.
		CDownloadFileParams dfp = (CDownloadFileParams) msg.obj;
		switch (msg.what) {
			case 15: // download progress
				notifyToListeners(EDownloadState.DOWNLOAD_PROGRESS, dfp);
				break;
			case 14: // download started
				dfp.setDownloading(true);

				switch (dfp.getFileType()){
					case en_activityResourcesArchive:
					case en_activityGalleryImagesArchive:
					case en_activityFormationFile:
						// Only activity files mark the activity as not ended and store the
						// server's modified date in the database.
						DB_handler.getInstance().setIsActivityDownloadEnded(dfp.getId(), false);
						DB_handler.getInstance().setActivityModifiedDateOnDownloadServer(dfp.getId(),dfp.getLastModOnDownloadServer());
						break;
				}
				notifyToListeners(EDownloadState.DOWNLOAD_STARTED, dfp);
				break;

			case 16: // download paused

				dfp.setDownloading(false);
				notifyToListeners(EDownloadState.DOWNLOAD_PAUSED, dfp);
				break;
			case 17: // download ended
				// Removal is by identity, so an entry that replaced this one under the same URL
				// stays queued.
				removeFromCurrentDownloadQ(dfp);
				// On success the user-download record is removed and the activity download is
				// stamped. On failure only the tracking record is removed.
				if (dfp.isDownloadEndedSuccessfully()){
					DB_StampUserDownloads.getInstance().removeDownloadObject(dfp.getFileUrl());
					DB_StampActivityDownloads.getInstance().registerDownloadFileEnded(dfp);
				}
				else {
					DB_StampUserDownloads.getInstance().removeDownloadTracking(dfp.getFileUrl());
				}

				notifyToListeners(EDownloadState.DOWNLOAD_ENDED, dfp);
				break;
		}
	}
	
	private void addToCurrentDownloadQ(CDownloadFileParams downloadFileParams)
	{

		String fileUrl = downloadFileParams.getFileUrl();
		synchronized (SyncObj_currentDownloadList) {
			map_currentDownloads.put(fileUrl, downloadFileParams);
			insertNewDownloadToPkgHistory(downloadFileParams);
		}
	}

	// should be called from within a sync block
	private void insertNewDownloadToPkgHistory(CDownloadFileParams download){
		if (download == null)
			return;

		String pkgId = download.getPackageId();
		if (pkgId == null)
			return;

		CDownloadPackageParams pkgDownloadParams = map_downloadPkgsHistory.get(pkgId);
		if (pkgDownloadParams == null)
		{
			pkgDownloadParams = new CDownloadPackageParams();
			map_downloadPkgsHistory.put(pkgId, pkgDownloadParams );
		}

		// Index of the first file with the same download URL, or the list size when none matches.
		int indexToInsert = 0;
		for (CDownloadFileParams file : pkgDownloadParams.getFilesInPkg())
		{
			if (file.getDownloadUrl().equals(download.getDownloadUrl()))
				break;
			indexToInsert++;
		}

		// A negative expected size is filled in from the server. It stays -1 when the request
		// fails or the server sends no length.
		if (download.getFileExpectedSize() <  0){
			int contentLength = getFileContentLengthFromServer(download.getDownloadUrl());
			download.setFileExpectedSize(contentLength);
		}

		pkgDownloadParams.addFileAtIndex(indexToInsert, download);
	}

	private int getFileContentLengthFromServer(String downloadUrl){

		int contentLength = -1;
		HttpURLConnection con = null;
		// Only spaces are encoded. Other characters in the URL are passed as they are.
		downloadUrl = downloadUrl.replaceAll(" ", "%20");
		try
		{
			URL url = new URL(downloadUrl);
			con = (HttpURLConnection) url.openConnection();
			// Only the read timeout is set, so connect() waits for the platform's default connect
			// timeout.
			con.setReadTimeout(10000);
			con.connect();
			contentLength = con.getContentLength();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (con != null)
				con.disconnect();
		}
		return contentLength;
	}

	/**
	 * Removes the file from the list of downloads
	 * 
	 * @param fileUrlToRemove
	 *            the local URL of the file which was downloaded
	 * @return True - if the action of removing the file succeeded, False - if the file was not in the list
	 */
	private boolean removeFromDownloadQue(String fileUrlToRemove) {
		synchronized (SyncObj_currentDownloadList) {
			CDownloadFileParams downloadFileObj = map_currentDownloads.get(fileUrlToRemove);
			if (downloadFileObj == null)
				return false;

			// Not in the local queue means the pusher thread already sent the file to the service.
			if (!pushToServiceDownloadQ.remove(downloadFileObj)) {

				// already handed to the service - ask the service to remove it
				Message msg = Message.obtain(null, 5);
				msg.obj = downloadFileObj;
				try {
					if (mService != null)
						mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			map_currentDownloads.remove(fileUrlToRemove);
			return true;
		}
	}
	
	public boolean removeActivityFromDownloadQue(String activityId) {

		// Returns true when the activity has no file in the current downloads.
		ArrayList<CDownloadFileParams> filesToRemove = getDownloadPackageParamsFromCurrentDownLoad(activityId);

		// only the first file found for the activity is handled
		Iterator<CDownloadFileParams> iter = filesToRemove.iterator();
		if (iter.hasNext()) {
			CDownloadFileParams downloadFileParams = iter.next();

			if (downloadFileParams == null)
				return false;
			
			// remove high priority flag so it will be downloaded in the end of downloadQ - 
			// needed for cases that this activity be freshly downloaded again and then need the prioritisation
			downloadFileParams.setTopPriority(false);

			synchronized (SyncObj_currentDownloadList) {

				if (map_currentDownloads.get(downloadFileParams.getDownloadUrl()) == null)
					return false;

				if (!pushToServiceDownloadQ.remove(map_currentDownloads.get(downloadFileParams.getDownloadUrl()))) {

					// Files already sent to the service are paused there (code 16) rather than
					// removed.
					Message msg = Message.obtain(null, 16);
					msg.obj = downloadFileParams;
					try {
						if (mService != null)
							mService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				map_currentDownloads.remove(downloadFileParams.getDownloadUrl());
				return true;
			}
			
		}
		return true;
	}

	/**
	 * Removes the file from the current download list
	 * @param fileToRemove
	 * 		A reference to the file param object which we should remove from the current download list
	 */
	private void removeFromCurrentDownloadQ(CDownloadFileParams fileToRemove){
		synchronized(SyncObj_currentDownloadList){
			String fileUrl = fileToRemove.getFileUrl();
			if (map_currentDownloads.get(fileUrl) == fileToRemove)
				map_currentDownloads.remove(fileUrl);
		}
	}

	/**
	 * Returns an object of CDownloadFileParams class which holds the state of a specified active download in the download queue, if there isn't such an active download, returns null
	 * @param downloadedFileURL
	 * 		The file URL of the active download, used as a key for the list
	 * @return
	 * 		An object of class CDownloadFileParams which holds the state of the specified active download, null if download not found
	 */
	public static CDownloadFileParams getDownloadFileParams(String downloadedFileURL)
	{
		synchronized(SyncObj_currentDownloadList)
		{
			return map_currentDownloads.get(downloadedFileURL);
		}
	}


	public static CDownloadPackageParams getDownloadPackageParams(String packageId){
		synchronized (SyncObj_currentDownloadList){
			return map_downloadPkgsHistory.get(packageId);
		}
	}

	/**
	 * Sums expected sizes as stored. A file still at -1 lowers the total by 1: 1000 + 500 + (-1) =
	 * 1499.
	 */
	public static long getDownloadPackageSizeAfterDownload(String packageId){
		synchronized (SyncObj_currentDownloadList){
			CDownloadPackageParams pkgParams = map_downloadPkgsHistory.get(packageId);
			if (pkgParams == null)
				return 0;

			long pkgSize = 0;
			for (CDownloadFileParams file : pkgParams.getFilesInPkg()){
				pkgSize += file.getFileExpectedSize();
			}
			return pkgSize;
		}
	}

	public static long getDownloadPackageCurrentSize(String packageId){
		synchronized (SyncObj_currentDownloadList){
			CDownloadPackageParams pkgParams = map_downloadPkgsHistory.get(packageId);
			if (pkgParams == null)
				return 0;

			long pkgSize = 0;
			for (CDownloadFileParams file : pkgParams.getFilesInPkg()){
				pkgSize += file.getTotalBytesDownloaded();
			}
			return pkgSize;
		}
	}


	/**
	 * Returns the files in the current download list which belong to the specified package
	 * @param packageId
	 * 		The id of the package
	 * @return
	 * 		A list of the CDownloadFileParams objects of the package, empty if none found
	 */

	static ArrayList<CDownloadFileParams> getDownloadPackageParamsFromCurrentDownLoad(String packageId)
	{
		// Returns a new list of the queued objects, so the caller can iterate it without holding
		// the lock.
		ArrayList<CDownloadFileParams> filesByPkgId = new ArrayList<>();

		synchronized(SyncObj_currentDownloadList)
		{
			for (String fileUrl : map_currentDownloads.keySet()){
				CDownloadFileParams temp = map_currentDownloads.get(fileUrl);
				if (temp.getPackageId() != null && temp.getPackageId().equals(packageId))
					filesByPkgId.add(temp);
			}

			return filesByPkgId;
		}
	}

	/**
	 * Sends a timely sensitive message to the service which asks it to move to the next download as the selected download is no longer needed or suspended
	 * @return
	 * 		Returns false in case the message could not be sent for some reason
	 */
	public synchronized boolean moveToNextDownload() {

		// Code 4 is sent only while bound. Returns false when unbound or when the send fails.
		if (mService != null && isServiceBound) {
			Message msg = Message.obtain(null, 4);

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}


	/**
	 * Sets a high flag priority to the selected file, and asks the service to move to the next file if needed (in case the selected file is inactive or suspended in the service's queue)
	 * @param downloadedFileUrl
	 * 		The file URL of the active download, used as a key for the list
	 * @param move_if_suspended
	 * 		Asks the service to move to the next file if the file is suspended or inactive in the service's download queue
	 * @return
	 * 		Returns trues only if the flag and message to the service were sent successfully
	 */
	public synchronized boolean raiseFilePriority(String downloadedFileUrl, boolean move_if_suspended) {
		boolean res;
		CDownloadFileParams downloadFile = getDownloadFileParams(downloadedFileUrl);
		if (downloadFile == null)
			return false;

		// The flag is set on the shared params object, so an item still in the local queue or
		// already sent carries it.
		downloadFile.setTopPriority(true);

		if (move_if_suspended) {
			res = moveToNextDownload();
		} else {
			res = true;
		}

		return res;
	}
	public boolean raisePackagePriority(String packageId, boolean move_if_suspended){
		synchronized (this){

			// With no file found for the package, nothing is flagged, but the move request is
			// still sent when asked.
			ArrayList<CDownloadFileParams> downloadFilesByPkgId = getDownloadPackageParamsFromCurrentDownLoad(packageId);
			for (CDownloadFileParams downloadFile : downloadFilesByPkgId){
				if (downloadFile == null)
					return false;

				downloadFile.setTopPriority(true);
			}

			boolean res;

			if (move_if_suspended) {
				res = moveToNextDownload();
			} else {
				res = true;
			}

			return res;
		}

	}

	public static int getCurrentDownloadsCount(){
		// Read without the lock, so the count may be out of date by the time it is used.
		return map_currentDownloads.size();
	}

	/**
	 * A thread which will continuously feed files to the service, to be downloaded one after the other.
	 */
	private class ThreadPushFilesToService extends Thread {
		/**
		 * isRunning() reports true until _cancel, including before start().
		 */
		private boolean	quit	= false;

		@Override
		public void run() {
			this.setName("ThreadPushFilesToService");
			super.run();

			while (!quit) {

				CDownloadFileParams downloadFileParams;

				// wait for items forever
				try {
					// Blocks until an item arrives. _cancel interrupts this wait to end the
					// thread.
					downloadFileParams = pushToServiceDownloadQ.take();
				} catch (InterruptedException e) {
					if (!quit)
						e.printStackTrace();
					break;
				}

				if (isServiceBound) {
					Message msg = Message.obtain(null, 3);
					msg.obj = downloadFileParams;


					try {
						mService.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				} else {

					// The item goes back to the tail while unbound, so items queued after it may
					// be sent first.
					pushToServiceDownloadQ.offer(downloadFileParams);
					try { // wait one second before next try to avoid busy looping
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt during the sleep only logs. The loop then checks quit and
						// exits if it was cancelled.
						e.printStackTrace();
					}

				}
			}
		}

		/**
		 * Terminate the loop of the thread outside of the thread's context
		 */
		void _cancel() {
			quit = true;
			this.interrupt();
		}

		boolean isRunning() {
			return !quit;
		}

	}

	/**
	 * Asks the service to change the priority of the activities download thread
	 * @param newPriority
	 */
	public void setActivitiesDownloadThreadPriority(int newPriority) {

		if (isServiceBound) {
			Message msg = Message.obtain(null, 1);
			msg.arg1 = newPriority;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the service to change the priority of the icons download thread
	 * @param newPriority
	 */
	public void setIconsDownloadThreadPriority(int newPriority) {

		if (isServiceBound) {
			Message msg = Message.obtain(null, 2);
			msg.arg1 = newPriority;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
