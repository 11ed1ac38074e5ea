/*
 * Bundles a Handler with four message ids for download start, progress, pause and end; the service
 * builds one in onCreate and shares it between both CDownloaderThread instances.
 */
package com.talvatra.libUiFragments.fileDownloader;

import android.os.Handler;

public class CDownloadHandlerParams
{
    Handler		msgHandler;
    /**
     * The service passes its MSG_FROM_SERVICE_DOWNLOAD_* values here; those messages reach the
     * same handler as client requests, so these ids must differ from the MSG_TO_SERVICE_* ids.
     */
    int         msg_downloadStartedId,
                msg_downloadProgressId,
                msg_downloadPaused,
                msg_downloadEndedId;
    
    public CDownloadHandlerParams(Handler msgHandler,
                                  int msg_downloadStartedId, 
                                  int msg_downloadProgressId, 
                                  int msg_downloadPaused,
                                  int msg_downloadEndedId)
    {
        this.msgHandler = msgHandler;
        this.msg_downloadStartedId = msg_downloadStartedId;
        this.msg_downloadProgressId = msg_downloadProgressId; 
        this.msg_downloadPaused = msg_downloadPaused;
        this.msg_downloadEndedId = msg_downloadEndedId;
    }
}
