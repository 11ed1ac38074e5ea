/*
 * Names the states a file can be in, on disk or while downloading.
 */
package com.talvatra.libUiFragments.fileDownloader;

public enum EFileState {
    CORRUPTED,
    NOT_EXIST,
    FULLY_EXIST,
    PENDING_DOWNLOAD,
    DOWNLOADING,
}
