package com.talvatra.libUiFragments.fileDownloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.albeBex.StaticHandlerFactory;

/**
 * One handler receives both client requests and the download threads' progress reports, so every
 * message id below must stay distinct.
 */
public class CDownloaderService extends Service implements StaticHandlerFactory.IStaticHandler
{
    /**
     * the threads that handle downloading files
     */
    private CDownloaderThread downloadThread_activities, downloadThread_icons;

    /*
    messages from client to service 
    */		 	
    public final static int MSG_TO_SERVICE_REGISTER_CLIENT 				    = 0;
    public final static int MSG_TO_SERVICE_SET_ACTIVITIES_DOWNLOAD_THREAD_PRIORITY = 1;
    public final static int MSG_TO_SERVICE_SET_ICONS_DOWNLOAD_THREAD_PRIORITY = 2;
    public final static int MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q  			    = 3;
    /**
     * interrupt the current activity download to move to the next one
     */
    public final static int MSG_TO_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q = 4;
    public final static int MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q  			= 5;
    /**
     * stop the download threads and the service
     */
    public final static int MSG_TO_SERVICE_FINISH				  			= 6;
    
    /*
	messages from service to client 
	*/		 	
    public final static int MSG_TO_SERVICE_FINISH_ACK				  		= MSG_TO_SERVICE_FINISH+1;
    /**
     * Ids 0 to 7 are requests and the finish ack; 10 to 17 are replies and download events,
     * counted up from here: add ack 11, move ack 12, remove ack 13, started 14, progress 15,
     * paused 16, ended 17.
     */
    public final static int MSG_FROM_SERVICE_REGISTER_CLIENT_ACK			= 10;
    /**
     *  ACK <#MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q> 
     */
    public final static int MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK          = MSG_FROM_SERVICE_REGISTER_CLIENT_ACK +1;
    public final static int MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK = MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK +1;
    /**
     *  ACK <#MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q> 
     */
    public final static int MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK    = MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK +1;
    public final static int MSG_FROM_SERVICE_DOWNLOAD_STARTED				= MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK +1;
    public final static int MSG_FROM_SERVICE_DOWNLOAD_PROGRESS			    = MSG_FROM_SERVICE_DOWNLOAD_STARTED +1;
    public final static int MSG_FROM_SERVICE_DOWNLOAD_PAUSED			    = MSG_FROM_SERVICE_DOWNLOAD_PROGRESS +1;
    public final static int MSG_FROM_SERVICE_DOWNLOAD_ENDED				    = MSG_FROM_SERVICE_DOWNLOAD_PAUSED +1;

    private Messenger 		client;

    /**
     * the handler that processes messages coming in to the service
     */
    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

    /**
     * Clients bind to this Messenger; whatever they send reaches handleMessage on mHandler.
     */
    final Messenger mMessenger = new Messenger(mHandler);

    /**
     * we override this method to know when the service was created. here we start the
     * download threads
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // start the threads that download files in the background

        // prepare a handler for the downloader, that will inform the service about the
        // download's progress
        CDownloadHandlerParams downloadMsgHandler = new CDownloadHandlerParams(mHandler,
                                            MSG_FROM_SERVICE_DOWNLOAD_STARTED,
                                            MSG_FROM_SERVICE_DOWNLOAD_PROGRESS,
                                            MSG_FROM_SERVICE_DOWNLOAD_PAUSED,
                                            MSG_FROM_SERVICE_DOWNLOAD_ENDED);


        // Both threads share downloadMsgHandler, so their events return to handleMessage under the
        // same ids and are relayed to the client unchanged.
        downloadThread_activities = new CDownloaderThread(getApplicationContext(), downloadMsgHandler, "activities");
        downloadThread_activities.start();

        downloadThread_icons = new CDownloaderThread(getApplicationContext(), downloadMsgHandler, "icons");
        downloadThread_icons.start();
    }

    @Override
    public void onDestroy()
    {
        // stop the download threads when the service goes away
        downloadThread_activities._cancel();
        downloadThread_icons._cancel();
        super.onDestroy();
    }

    private void setActivitiesDownloadThreadPriority(int pri)
    {
        // arg1 from the client goes straight to the thread's setPriority.
        downloadThread_activities.setPriority(pri);
    }

    private void setIconsDownloadThreadPriority(int pri)
    {
        downloadThread_icons.setPriority(pri);
    }

   
    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }


    @Override
    public void handleMessage(Message msg)
    {
        // Set only when obj is a CDownloadFileParams. The add, remove and ended cases call methods
        // on it, so those messages must carry one.
        CDownloadFileParams downloadParams = null;
        if (msg.obj instanceof CDownloadFileParams)
            downloadParams = (CDownloadFileParams)msg.obj;
        
        boolean isSuccess = false;
        switch (msg.what) 
        {

            case MSG_TO_SERVICE_REGISTER_CLIENT:
                // A new registration replaces the earlier client, so only the most recent one gets
                // replies.
                client = msg.replyTo;
                if (client != null)
                    sendClientBoolMsg(MSG_FROM_SERVICE_REGISTER_CLIENT_ACK, true);
                break;

            case MSG_TO_SERVICE_SET_ACTIVITIES_DOWNLOAD_THREAD_PRIORITY:
                this.setActivitiesDownloadThreadPriority(msg.arg1);
                break;
            case MSG_TO_SERVICE_SET_ICONS_DOWNLOAD_THREAD_PRIORITY:
                this.setIconsDownloadThreadPriority(msg.arg1);
                break;

            case MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q:
                
                // obb files go to the activities thread and icon types to the icons thread; any
                // other type is acknowledged with false.
                switch(downloadParams.getFileType())
                {
                case en_activityObb:
                    downloadThread_activities.addDownloadToQ(downloadParams);
                    isSuccess = true;
                    break;
                case en_activityIcon:
                case en_activityNavIcon:
                case en_topicsIcon:
                case en_topicNavIcon:    
                    downloadThread_icons.addDownloadToQ(downloadParams);
                    isSuccess = true;
                    break;
                default:
                    break;
                }
                sendClientBoolMsg(MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK, isSuccess);
                break;

            case MSG_TO_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q:
                // The ack passes on whatever the activities thread reports.
                isSuccess = downloadThread_activities.interruptCurrentDownload();
                sendClientBoolMsg(MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK, isSuccess);
                break;
                
                //remove a file from its download Q
            case MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q:
            {
                boolean removed = false;
                switch(downloadParams.getFileType())
                {
                case en_activityObb:
                    removed = downloadThread_activities.removeDownloadFromQ(downloadParams);
                    break;
                case en_activityIcon:
                case en_activityNavIcon:
                case en_topicsIcon:
                case en_topicNavIcon:    
                    removed = downloadThread_icons.removeDownloadFromQ(downloadParams);
                    break;
                default:
                    break;
                }
                sendClientBoolMsg(MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK, removed);
                break;
            }
                  
            //service going down
            case MSG_TO_SERVICE_FINISH:
                // The ack goes out before the threads are cancelled and the service stops.
                if (client != null)
                    sendClientBoolMsg(MSG_TO_SERVICE_FINISH_ACK, true);

                //stop download threads
                downloadThread_activities._cancel();
                downloadThread_icons._cancel();
                
                //stop service
                stopSelf();
                break;
                     
            // These ids come from the download threads through the shared handler and are relayed
            // to the client with the same id.
            case MSG_FROM_SERVICE_DOWNLOAD_STARTED:
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_STARTED, downloadParams);
                break;

            case MSG_FROM_SERVICE_DOWNLOAD_PROGRESS:
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_PROGRESS, downloadParams);
                break;
                
            case MSG_FROM_SERVICE_DOWNLOAD_PAUSED:
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_PAUSED, downloadParams);
                break;

            case MSG_FROM_SERVICE_DOWNLOAD_ENDED:
                //pass the status to the client to indicate if download was aborted
                downloadParams.setIsDownloadEndedSuccessfully(msg.arg1 == 1 ? true :false);
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_ENDED, downloadParams);
                break;
        }
    }


    /**
     * send a message to the client, passing the object
     * @param msgType one of {@link #MSG_FROM_SERVICE_DOWNLOAD_STARTED} etc
     * @param obj
     */
    private void sendClientObjMsg(int msgType, Object obj)
    {
        Message msg = Message.obtain(null, msgType);
        msg.obj = obj;
        sendMsgToClient(msg);
    }

    /**
     * send a message to the client
     * @param msgType one of {@link #MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK} etc
     * @param isSuccess if the task was successful
     */
    private void sendClientBoolMsg(int msgType, boolean isSuccess)
    {
        Message msg = Message.obtain(null, msgType);
        msg.arg1 = (isSuccess ? 1:0);
        sendMsgToClient(msg);
    }

    /**
     * use the Messenger API to send the message to the client
     * @param msg the message to send to the client
     */
    private void sendMsgToClient(Message msg)
    {
        if (client == null)
            return;
        try
        {
            // client is set only by MSG_TO_SERVICE_REGISTER_CLIENT, so replies depend on an
            // earlier registration.
            client.send(msg);
        }
        catch (RemoteException e)
        {
            // If the client's process is gone, the message is dropped after the trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * when composing a download, this the list of files to download passed in
     */
    public static class downloadableProps
    {
        /**
         * the id of the downloaded entity
         */
        int id;
        /**
         * the remote url
         */
        String downloadFrom;
        /**
         * the url that the file will be stored in on device
         */
        String downloadTo;
    }
}
