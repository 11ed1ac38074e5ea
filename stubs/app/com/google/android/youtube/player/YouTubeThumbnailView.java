package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Part of the stand-in for the YouTube Android Player API (com.google.android.youtube.player),
 * which no registry serves and which needs the YouTube app: a plain player that shows no video
 * and reports each call back through the listeners the app registers.
 */
public class YouTubeThumbnailView extends ImageView {
    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult error);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hands over, once the caller's turn on the main thread is done (the real one binds to the
     * YouTube service first), a loader that keeps the video id and fetches no thumbnail.
     */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                deliverLoader(listener);
            }
        });
    }

    private void deliverLoader(OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubeThumbnailLoader() {
            private String mVideoId;

            @Override
            public void setVideo(String videoId) {
                mVideoId = videoId;
            }

            @Override
            public void release() {
                mVideoId = null;
            }
        });
    }
}
