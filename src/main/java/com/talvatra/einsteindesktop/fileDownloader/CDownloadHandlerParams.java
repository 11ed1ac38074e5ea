/*
 * Bundles the Handler that download events are reported to with the message codes for the started,
 * progress, paused and ended events, so a holder can post each event on that handler under the
 * matching code.
 */
package com.talvatra.einsteindesktop.fileDownloader;

import android.os.Handler;

public class CDownloadHandlerParams {

    Handler msgHandler;
    int msg_downloadStartedId;
    int msg_downloadProgressId;
    int msg_downloadPaused;
    int msg_downloadEndedId;

    public CDownloadHandlerParams(Handler msgHandler, int msg_downloadStartedId, int msg_downloadProgressId, int msg_downloadPaused, int msg_downloadEndedId) {
        this.msgHandler = msgHandler;
        this.msg_downloadStartedId = msg_downloadStartedId;
        this.msg_downloadProgressId = msg_downloadProgressId;
        this.msg_downloadPaused = msg_downloadPaused;
        this.msg_downloadEndedId = msg_downloadEndedId;
    }




}
