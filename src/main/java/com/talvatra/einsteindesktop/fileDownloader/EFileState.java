package com.talvatra.einsteindesktop.fileDownloader;

/**
 * STOP_DOWNLOADING and RESUME_DOWNLOADING are never returned by the state queries shown.
 */
public enum EFileState {
    CORRUPTED, // corrupted means - exist on the device but without it's full size and might be corrupted when opened
    NOT_EXIST,
    FULLY_EXIST,
    PENDING_DOWNLOAD,
    DOWNLOADING,
    STOP_DOWNLOADING,
    RESUME_DOWNLOADING
}
