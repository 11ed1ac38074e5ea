package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Part of the stand-in for the YouTube Android Player API (com.google.android.youtube.player),
 * which no registry serves and which needs the YouTube app: a plain player that shows no video
 * and reports each call back through the listeners the app registers.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener mPendingListener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** The player is handed over once the fragment has started, as the real one does. */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mPendingListener = listener;
        if (isResumed()) deliverPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverPlayer();
    }

    private void deliverPlayer() {
        if (mPendingListener == null) return;
        YouTubePlayer.OnInitializedListener listener = mPendingListener;
        mPendingListener = null;
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private static final class Player implements YouTubePlayer {
        private PlayerStateChangeListener mListener;
        private String mVideoId;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            mVideoId = videoId;
            if (mListener == null) return;
            mListener.onLoading();
            mListener.onLoaded(videoId);
        }

        /** Loads as loadVideo does: this player starts no video on a load either way. */
        @Override
        public void cueVideo(String videoId) {
            loadVideo(videoId);
        }

        @Override
        public void play() {
            if (mListener != null && mVideoId != null) mListener.onVideoStarted();
        }

        @Override
        public void pause() {
        }

        @Override
        public void release() {
            mListener = null;
        }
    }
}
