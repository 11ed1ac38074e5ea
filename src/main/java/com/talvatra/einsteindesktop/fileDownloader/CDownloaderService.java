/*
 * Runs as a bound service that accepts download requests as Messages and runs them on two worker
 * threads, one for activity archives and one for icons. onCreate starts both threads with handler
 * params pointing back at this service's own handler, so their event codes arrive in handleMessage
 * next to client requests and are forwarded to the client. A client has to send the register
 * message with replyTo set first; until then every reply and forwarded event is dropped. The
 * finish message cancels both threads and stops the service.
 */
package com.talvatra.einsteindesktop.fileDownloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;

public class CDownloaderService extends Service implements StaticHandlerFactory.IStaticHandler {


    /**
     * Codes 0 to 6 come from the client; codes 10 to 17, plus 7, go back to it. All values differ
     * because one handler receives both client requests and thread events.
     */
    public static final int MSG_TO_SERVICE_REGISTER_CLIENT = 0;
    public static final int MSG_FROM_SERVICE_REGISTER_CLIENT_ACK = 10;

    public static final int MSG_TO_SERVICE_SET_ACTIVITIES_DOWNLOAD_THREAD_PRIORITY = 1;

    public static final int MSG_TO_SERVICE_SET_ICONS_DOWNLOAD_THREAD_PRIORITY = 2;

    public static final int MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q = 3;
    public static final int MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK = 11;

    public static final int MSG_TO_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q = 4;
    public static final int MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK = 13;

    public static final int MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q = 5;
    public static final int MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK = 12;

    public static final int MSG_TO_SERVICE_FINISH = 6;
    public static final int MSG_TO_SERVICE_FINISH_ACK = 7;

    /**
     * These four ids are handed to both threads in handlerParams; when one arrives at mHandler,
     * handleMessage forwards its object to the client under the same code.
     */
    public static final int MSG_FROM_SERVICE_DOWNLOAD_STARTED = 14;
    public static final int MSG_FROM_SERVICE_DOWNLOAD_PROGRESS = 15;
    public static final int MSG_FROM_SERVICE_DOWNLOAD_PAUSED = 16;
    public static final int MSG_FROM_SERVICE_DOWNLOAD_ENDED = 17;

    /**
     * Only one client is kept; a later register message replaces the earlier one.
     */
    private Messenger client;
    private CDownloaderThread downloadThread_activities;
    private CDownloaderThread downloadThread_icons;


    private final StaticHandlerFactory.StaticHandler mHandler =  StaticHandlerFactory.create(this);

    /**
     * Its binder is what onBind returns, so client messages land on mHandler.
     */
    final Messenger mMessenger = new Messenger(mHandler);


    @Override
    public void onCreate() {
        super.onCreate();

        // One params object, and so one handler, is shared by both threads.
        CDownloadHandlerParams handlerParams = new CDownloadHandlerParams(mHandler, MSG_FROM_SERVICE_DOWNLOAD_STARTED, MSG_FROM_SERVICE_DOWNLOAD_PROGRESS, MSG_FROM_SERVICE_DOWNLOAD_PAUSED, MSG_FROM_SERVICE_DOWNLOAD_ENDED);
        Context applicationContext = getApplicationContext();

        downloadThread_activities = new CDownloaderThread(applicationContext, handlerParams, "activities");
        downloadThread_activities.start();

        downloadThread_icons = new CDownloaderThread(applicationContext, handlerParams, "icons");
        downloadThread_icons.start();
    }

    @Override
    public void onDestroy() {
        downloadThread_activities._cancel();
        downloadThread_icons._cancel();
        super.onDestroy();
    }


    /**
     * The value comes from msg.arg1; nothing happens if the thread has not been created.
     */
    private void setActivitiesDownloadThreadPriority(int priority) {

        if (downloadThread_activities != null)
            downloadThread_activities.setPriority(priority);
    }

    private void setIconsDownloadThreadPriority(int priority) {

        if (downloadThread_icons != null)
            downloadThread_icons.setPriority(priority);
    }




    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void handleMessage(Message msg) {

        // Null unless obj holds a CDownloadFileParams; the add, remove and ended cases call
        // methods on it, so those messages must carry one.
        CDownloadFileParams params = msg.obj instanceof CDownloadFileParams ? (CDownloadFileParams) msg.obj : null;

        switch (msg.what) {
            case MSG_TO_SERVICE_REGISTER_CLIENT:
                client = msg.replyTo;
                if (client != null)
                    sendClientBoolMsg(MSG_FROM_SERVICE_REGISTER_CLIENT_ACK, true);
                break;
            case MSG_TO_SERVICE_SET_ACTIVITIES_DOWNLOAD_THREAD_PRIORITY:
                setActivitiesDownloadThreadPriority(msg.arg1);
                break;
            case MSG_TO_SERVICE_SET_ICONS_DOWNLOAD_THREAD_PRIORITY:
                setIconsDownloadThreadPriority(msg.arg1);
                break;
            case MSG_FROM_SERVICE_DOWNLOAD_STARTED:
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_STARTED, params);
                break;
            case MSG_FROM_SERVICE_DOWNLOAD_PROGRESS:
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_PROGRESS, params);
                break;
            case MSG_FROM_SERVICE_DOWNLOAD_PAUSED:
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_PAUSED, params);
                break;
            case MSG_FROM_SERVICE_DOWNLOAD_ENDED:
                // arg1 equal to 1 marks success and any other value failure; the flag is set on
                // the entry before it is passed on.
                params.setIsDownloadEndedSuccessfully(msg.arg1 == 1);
                sendClientObjMsg(MSG_FROM_SERVICE_DOWNLOAD_ENDED, params);
                break;
            case MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q:
                // Archive types go to the activities thread and icon types to the icons thread;
                // any other type is not queued and the ack carries 0 in arg1.
                boolean addedToQ = true;

                switch (params.getFileType()) {
                    case en_activityResourcesArchive:
                    case en_activityFormationFile:
                    case en_activityGalleryImagesArchive:
                        downloadThread_activities.addDownloadToQ(params);
                        break;
                    case en_activityIcon:
                    case en_activityNavIcon:
                    case en_topicsIcon:
                    case en_topicNavIcon:
                        downloadThread_icons.addDownloadToQ(params);
                        break;
                    default:
                        addedToQ = false;
                        break;
                }
                sendClientBoolMsg(MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK, addedToQ);
                break;

            case MSG_TO_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q:
                // The ack's arg1 is 1 or 0 from the activities thread's interruptCurrentDownload;
                // the icons thread is not touched.
                sendClientBoolMsg(MSG_FROM_SERVICE_MOVE_TO_NEXT_ACTIVITY_DOWNLOAD_Q_ACK, downloadThread_activities.interruptCurrentDownload());
                break;

            case MSG_TO_SERVICE_REMOVE_FROM_DOWNLOAD_Q:
                // Stays false for types outside both groups, so the ack reports failure without
                // touching either thread.
                boolean success = false;
                switch (params.getFileType()) {
                    case en_activityResourcesArchive:
                    case en_activityFormationFile:
                    case en_activityGalleryImagesArchive:
                        success = downloadThread_activities.removeDownloadFromQ(params);
                        break;
                    case en_activityIcon:
                    case en_activityNavIcon:
                    case en_topicsIcon:
                    case en_topicNavIcon:
                        success = downloadThread_icons.removeDownloadFromQ(params);
                        break;
                }
                sendClientBoolMsg(MSG_FROM_SERVICE_REMOVED_FROM_DOWNLOAD_Q_ACK, success);
                break;

            case MSG_TO_SERVICE_FINISH:
                // The ack goes out before the threads are cancelled and the service stopped.
                if (client != null)
                    sendClientBoolMsg(MSG_TO_SERVICE_FINISH_ACK, true);

                downloadThread_activities._cancel();
                downloadThread_icons._cancel();
                stopSelf();
                break;

        }
    }

    private void sendClientObjMsg(int msgWhat, Object obj) {
        // Message.obtain reuses a pooled Message; no target is set because it is delivered through
        // the client Messenger.
        Message msg = Message.obtain(null, msgWhat);
        msg.obj = obj;
        sendMsgToClient(msg);
    }

    private void sendClientBoolMsg(int msgWhat, boolean arg1) {
        Message msg = Message.obtain(null, msgWhat);
        msg.arg1 = arg1? 1:0;
        sendMsgToClient(msg);
    }

    /**
     * With no registered client the message is silently dropped; a RemoteException, as when the
     * client's process has gone, is printed and the message lost.
     */
    private void sendMsgToClient(Message msg) {
        try {
            if (client != null)
                client.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static class downloadableProps {
        String downloadFrom;
        String downloadTo;
        int id; //aid OR iid
    }
}
