package com.google.android.youtube.player;

/**
 * Part of the stand-in for the YouTube Android Player API (com.google.android.youtube.player),
 * which no registry serves and which needs the YouTube app: a plain player that shows no video
 * and reports each call back through the listeners the app registers.
 */
public interface YouTubePlayer {
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum ErrorReason {
        PLAYER_VIEW_TOO_SMALL,
        UNAUTHORIZED_OVERLAY,
        INTERNAL_ERROR,
        UNKNOWN,
        UNEXPECTED_SERVICE_DISCONNECTION,
        NETWORK_ERROR,
        FORMAT_UNSUPPORTED
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void cueVideo(String videoId);

    void play();

    void pause();

    void release();
}
