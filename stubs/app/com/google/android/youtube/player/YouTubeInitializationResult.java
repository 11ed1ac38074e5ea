package com.google.android.youtube.player;

/**
 * Part of the stand-in for the YouTube Android Player API (com.google.android.youtube.player),
 * which no registry serves and which needs the YouTube app: a plain player that shows no video
 * and reports each call back through the listeners the app registers.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
