/*
 * Shows a YouTube video in a slide element. Each instance has its own thumbnail, but one player
 * fragment and player object live in the static SingleVideoHolder and are moved into the container
 * of whichever instance is about to play. A tap on the thumbnail, or autoplay, asks the events
 * listener to bring the element to front, stops the other instances, shows a spinner and either
 * moves the holder here or loads the id into the player it already holds. Moving triggers
 * initialize, then onInitializationSuccess, then loadVideo. VideoListener.onLoaded then hides the
 * thumbnail and spinner, reveals the player container and starts playback. Static clean and
 * stopAllInstances act on every instance at once.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvatra.libUiFragments.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Fragment_UI_youtubeVideo extends Fragment_UI_abstractVideo implements YouTubePlayer.OnInitializedListener,
                                                                                    YouTubeThumbnailView.OnInitializedListener,
                                                                                    Fragment_UI_abstractVideo.IinternalVideosManagement {
    /**
     * Used both for thumbnail initialization and for initializing the shared player fragment.
     */
    private final static String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";

    View containerView;
    private ProgressBar progressSpinner;
    private YouTubeThumbnailView mThumbnailView;
    private UI_Element_VideoView_Properties mVideoViewProps;
    /**
     * Per-instance state listener, attached to the shared player only when this instance receives
     * the player in onInitializationSuccess.
     */
    private VideoListener videoListener = new VideoListener();
    /**
     * Blocks repeated taps while a load is pending. It is cleared when the video becomes ready,
     * when the load is cancelled, or when another instance starts.
     */
    private boolean needWaitUntilVideoIsLoaded = false;

    /**
     * Added in onCreateView and removed in onDestroyView. Iterated when one instance starts so the
     * others can be reset.
     */
    private static List<Fragment_UI_youtubeVideo> list_youtubeVideoFrags = Collections.synchronizedList( new ArrayList<Fragment_UI_youtubeVideo>() );
    /**
     * Keeps the thumbnail loader so onDestroyView can release it; filled only by the thumbnail
     * initialization callback.
     */
    HashMap<YouTubeThumbnailView,YouTubeThumbnailLoader> map_ThumbnailLoader = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
    View youtubePlayerContainer;

    /**
     * Empties the registry, puts back the thumbnail of the instance holding the player, then drops
     * the shared player and fragment.
     */
    public static void clean() {
        if (list_youtubeVideoFrags != null)
            list_youtubeVideoFrags.clear();

        if ( SingleVideoHolder.getCurrentHolder() != null )
            SingleVideoHolder.getCurrentHolder().showThumbnail(true);

        SingleVideoHolder.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  // Generates the FRAGMENT container view.
        list_youtubeVideoFrags.add(this);

        containerView = inflater.inflate(R.layout.view_youtubevideo_view_layout, container, false);

        progressSpinner = (ProgressBar) containerView.findViewById(R.id.progressBar_gettingVideo);
        progressSpinner.setVisibility(View.GONE);

        mThumbnailView = (YouTubeThumbnailView) containerView.findViewById(R.id.youtubeThumbnailContainer);
        // Asynchronous: the thumbnail overload of onInitializationSuccess later supplies the
        // loader and sets the video id.
        mThumbnailView.initialize( DEVELOPER_KEY, this);
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a load started by this instance is still pending.
                if (!needWaitUntilVideoIsLoaded) {
                    getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
                    needWaitUntilVideoIsLoaded = true;
                    videoListener.setUserInitiatedVideoLoad(true);
                    prepareYoutubeFragToPlay();
                }
            }
        });


        youtubePlayerContainer = containerView.findViewById(R.id.youtubeFragmentContainer);
        // Stays invisible until afterVideoIsReady, so the shared player fragment added here is not
        // seen before its video loads.
        youtubePlayerContainer.setVisibility(View.INVISIBLE);

        // The first instance created claims the holder, so the player fragment begins initializing
        // in its container before any tap.
        if ( SingleVideoHolder.getCurrentHolder() == null ) {
            SingleVideoHolder.getInstance().init(this);
        }

        final Bundle arguments = this.getArguments();  //retrieving the Bundle passed as arguments
        if (arguments != null) {
            final UI_Element_VideoView_Properties properties
                    = arguments.getParcelable("properties");
            if ( properties != null ) {
                this.setFragmentProperties(properties);
            }
            // Same steps as a tap. It relies on mVideoViewProps, so the properties argument must
            // be present for autoplay.
            if ( arguments.getBoolean(bundleKey_autoPlay) ) {
                getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
                needWaitUntilVideoIsLoaded = true;
                videoListener.setUserInitiatedVideoLoad(true);
                prepareYoutubeFragToPlay();
            }
        }

        return containerView;
    }

    @Override
    public void onDestroyView() {
        list_youtubeVideoFrags.remove(this);
        // Releases only this instance's thumbnail loader.
        YouTubeThumbnailLoader thumbnailLoader = map_ThumbnailLoader.get(mThumbnailView);
        if (thumbnailLoader != null)
            thumbnailLoader.release();


        // The shared player is released only when this instance holds it; otherwise it stays with
        // its current holder.
        if ( SingleVideoHolder.getCurrentHolder() == this ){
            SingleVideoHolder.release();
        }

        super.onDestroyView();
    }

    public static int getVideosCount() {
        return  list_youtubeVideoFrags == null ? 0 : list_youtubeVideoFrags.size();
    }

    private void prepareYoutubeFragToPlay()
    {
        if ( hasVideosManagementListener() )
            getVideosManagementListener().onVideoInitiated(this);

        progressSpinner.setVisibility(View.VISIBLE);  //Show spinner
        for ( Fragment_UI_youtubeVideo curVideoFrag : list_youtubeVideoFrags ) {
            if ( (curVideoFrag != this) )
                curVideoFrag.otherVideoStartedPlaying();
        }

        //move the holder the current instance.
        if ( SingleVideoHolder.getCurrentHolder() != this ) {
            // Moving the holder re-creates the player fragment here, and loadVideo then happens in
            // onInitializationSuccess.
            SingleVideoHolder.getInstance().init(this);
        }
        else if ( SingleVideoHolder.hasYouTubePlayer() ) {   //must be already initialized and corelated with current instance.
            // This instance already holds an initialized player, so no new initialization callback
            // will come and the id is loaded directly. If it holds the fragment but the player is
            // not ready yet, nothing is done here and the pending onInitializationSuccess loads
            // the video.
            SingleVideoHolder.getYouTubePlayer().loadVideo(mVideoViewProps.getYoutubeId());
        }
    }

    /**
     * Swaps the thumbnail and spinner for the player container and allows new taps again.
     */
    private void afterVideoIsReady()
    {
        this.showThumbnail(false);     //Hide thumbnail
        progressSpinner.setVisibility(View.GONE);      // hide spinner
        this.youtubePlayerContainer.setVisibility(View.VISIBLE);

        needWaitUntilVideoIsLoaded = false;
    }

    /**
     * Clearing the user-initiated flag makes a later onLoaded for this instance skip revealing and
     * playing.
     */
    private void cancelPendingLoad()
    {
        needWaitUntilVideoIsLoaded = false;
        progressSpinner.setVisibility(View.GONE);
        videoListener.setUserInitiatedVideoLoad(false);
    }

    private void showThumbnail(boolean bShow)
    {
        if(bShow)
            mThumbnailView.setVisibility(View.VISIBLE);
        else
            mThumbnailView.setVisibility(View.GONE);
    }



    //###########################  properties management  ############################
    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        if ( (properties instanceof UI_Element_VideoView_Properties) == false )
            throw new ClassCastException("properties must be of type UI_Element_VideoView_Properties");

        mVideoViewProps = (UI_Element_VideoView_Properties) properties;
        setFragmentAccordingToProps();
    }

    private void setFragmentAccordingToProps()
    {
        videoMainLoad( mVideoViewProps.getFilePath() );
    }

    private void videoMainLoad(String fileName) {
    }

    /**
     * SERVICE_MISSING shows a localized message; any other result shows the enum's name.
     */
    @Override
    public void onInitializationFailure(final YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        cancelPendingLoad();
        switch (result) {
            case SERVICE_MISSING:
                Toast.makeText(getActivity(), getString(R.string.youtubeErrorMsg_missingService), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(getActivity(), result.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Stored statically so stopAllInstances and the listener can reach the player regardless
        // of which instance holds it.
        SingleVideoHolder.setYouTubePlayer(player);

        // A restored player keeps its own state, so neither the listener nor a new load is
        // applied.
        if (!wasRestored) {
            player.setPlayerStateChangeListener(videoListener);
            player.loadVideo(mVideoViewProps.getYoutubeId());
        }
    }

    private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {
        private boolean bUserInitiatedVideoLoad = false;

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            switch (errorReason) {
                // Only a view too small for the player cancels the load; the thumbnail stays.
                case PLAYER_VIEW_TOO_SMALL:
                    cancelPendingLoad();
                    break;

                case UNAUTHORIZED_OVERLAY:
                    //DRM requirements prevent this video from being overlaid by FLAG_SECURE windows. Video playback has been terminated.
                    getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
                    // Brings the element to front, then resumes playback on the shared player.
                    SingleVideoHolder.getYouTubePlayer().play();
                    break;

                default:
                    //the video cannot be played; show the player container anyway.
                    getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
                    // Any other error still reveals the player container so the player's own view
                    // is shown.
                    afterVideoIsReady();
                    break;
            }
        }

        @Override
        public void onLoaded(String arg0) {
            //Video has finished loading
            if (isUserInitiated()) {
                afterVideoIsReady();
                setUserInitiatedVideoLoad(false);
                SingleVideoHolder.getYouTubePlayer().play();
            }
        }

        @Override
        public void onLoading() {
            // video is loading
        }

        @Override
        public void onVideoEnded() {
            // Forwards the end of the video to the external listener when one is set.
            if ( hasVideosManagementListener() )
                getVideosManagementListener().onVideoEnded(Fragment_UI_youtubeVideo.this);
        }

        @Override
        public void onVideoStarted() {
        }

        private boolean isUserInitiated() {
            return bUserInitiatedVideoLoad;
        }

        public void setUserInitiatedVideoLoad(boolean bUserInitiatedVideoLoad) {
            this.bUserInitiatedVideoLoad = bUserInitiatedVideoLoad;
        }
    }

    /**
     * Failure leaves the thumbnail view without an image; nothing else reacts.
     */
    @Override
    public void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult result) {
    }

    @Override
    public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
        youTubeThumbnailLoader.setVideo(mVideoViewProps.getYoutubeId());
        map_ThumbnailLoader.put(youTubeThumbnailView, youTubeThumbnailLoader);
    }

    /**
     * Resets this instance to its thumbnail without touching the shared player; stopAllInstances
     * additionally pauses it.
     */
    @Override
    public void otherVideoStartedPlaying() {
        cancelPendingLoad();
        showThumbnail(true);
    }

    /**
     * Resets every registered instance, then pauses the shared player if one exists.
     */
    public static void stopAllInstances() {
        if (list_youtubeVideoFrags != null) {
            for (Fragment_UI_youtubeVideo curVideoFrag : list_youtubeVideoFrags) {
                curVideoFrag.otherVideoStartedPlaying();
            }
        }

        if ( SingleVideoHolder.hasYouTubePlayer() )
            SingleVideoHolder.getYouTubePlayer().pause();
    }


    @Override
    public int getElementId() {
        return mVideoViewProps.getElementId();
    }

    // Holds the single YouTube player fragment shared by all instances.
    private static class SingleVideoHolder {
        /**
         * All state is static, so every instance of the outer class sees the same holder, player
         * and fragment.
         */
        private static SingleVideoHolder m_instance = null;
        private static Fragment_UI_youtubeVideo currentHolder = null;
        private static YouTubePlayer youTubeplayer = null;
        private static YouTubePlayerSupportFragment youTubePlayerFragment = null;

        /**
         * Lazily created; init is its only instance method.
         */
        public static SingleVideoHolder getInstance() {
            if (m_instance == null)
                m_instance = new SingleVideoHolder();
            return m_instance;
        }

        /**
         * Moving from holder A to holder B removes the fragment from A's child manager and
         * executes that removal at once. A new fragment is then created with B as its
         * initialization listener and added to B's container. The previous player reference is
         * kept until the next onInitializationSuccess replaces it.
         */
        public void init(Fragment_UI_youtubeVideo currVideoFragHolder)
        {
            // must remove the old fragment, before can instantiate the youtube player.
            if ( currentHolder != null ) {
                currentHolder.getChildFragmentManager().beginTransaction().remove(youTubePlayerFragment).commit();
                currentHolder.getChildFragmentManager().executePendingTransactions();
            }

            currentHolder = currVideoFragHolder;
            youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
            youTubePlayerFragment.initialize(DEVELOPER_KEY, currentHolder);

            // Committed without executePendingTransactions, so the fragment is attached on a later
            // pass of the main loop.
            currentHolder.getChildFragmentManager().beginTransaction().add(R.id.youtubeFragmentContainer, youTubePlayerFragment).commit();
        }

        /**
         * Clears the holder and instance, releases the player if one exists, and drops the
         * fragment reference without a removal transaction.
         */
        public static void release()
        {
            currentHolder = null;
            m_instance = null;
            if (youTubeplayer != null) {
                youTubeplayer.release();
                youTubeplayer = null;
            }
            youTubePlayerFragment = null;
        }

        public static void setYouTubePlayer(YouTubePlayer playerInstance)
        {
            youTubeplayer = playerInstance;
        }

        public static YouTubePlayer getYouTubePlayer()
        {
            return youTubeplayer;
        }

        public static boolean hasYouTubePlayer()
        {
            // true once any instance's player initialization has succeeded and until release.
            return youTubeplayer != null ? true : false;
        }

        public static Fragment_UI_youtubeVideo getCurrentHolder()
        {
            return currentHolder;
        }
    }
}
