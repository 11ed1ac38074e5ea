/*
 * Plays a slide video from a file path or URI, with a thumbnail placeholder and a child
 * media-controller fragment. A static list holds every live instance. Starting one from a
 * thumbnail click, autoplay or onStart pauses and hides all the others through
 * otherVideoStartedPlaying. Three statics are shared by all instances: the most recently active
 * controller, the isVideoOn flag and the last loaded properties. onCreateView attaches the
 * controller before it loads the properties, because the prepare, touch and start paths all call
 * into mMediaController.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.talvatra.einsteindesktop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fragment_UI_Video extends Fragment_UI_abstractVideo implements Fragment_UI_abstractVideo.IinternalVideosManagement {

    private static final String  TAG = "com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Video";
    private static final int     DEFAULT_CONTROLLER_TIME_OUT = 3000;
    /**
     * This is static; the static show and hide methods use the controller of the video that was
     * created or started last.
     */
    private static Fragment_mediaController fragmentMediaController;
    /**
     * Instances are added in onCreateView and removed in onDestroy.
     */
    private static List<Fragment_UI_Video>   list_VideoFrags = Collections.synchronizedList(new ArrayList<Fragment_UI_Video>());
    /**
     * One flag for all instances. It is set true by startPlaying and onResume, and false by
     * onPause and onDestroy.
     */
    public static boolean isVideoOn = false;
    /**
     * This is static and shared by all instances, so the last fragment to load properties sets
     * what deleteLocalFileIfNeeded sees.
     */
    public static UI_Element_VideoView_Properties mVideoViewProps;

    private VideoView          mVideoView;
    private ImageView          mThumbnailView;
    private boolean            isAutoPlay;
    private Fragment_mediaController mMediaController;
    private UI_Element_VideoView_Properties mProps;
    View containerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contains check stops the same fragment from being listed twice when its view is
        // created again.
        if (!list_VideoFrags.contains(this))
            list_VideoFrags.add(this);
        containerView = inflater.inflate(R.layout.view_video_view_layout, container, false);
        mThumbnailView = (ImageView)containerView.findViewById(R.id.videoThumbnailContainer);
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 startPlaying();
            }
        });

        mVideoView=(VideoView)containerView.findViewById(R.id.videoView1);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The duration is only known once the player is prepared, so the pause button is
                // enabled here rather than at load time.
                mMediaController.setDuration(mp.getDuration());
                mMediaController.setPauseBtnEnabled(true);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mMediaController.reset();
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP reacts. A playing video uses show(), otherwise show(0), the same
                // pair prepareVideoFragToPlay picks between. Returning false leaves the touch
                // unconsumed.
                if (event.getAction() == MotionEvent.ACTION_UP){
                    if (mVideoView.isPlaying()){
                        mMediaController.show();
                    }
                    else{
                        mMediaController.show(0);
                    }
                }
                return false;
            }
        });

        //create and attach media controller
        FragmentManager fragManager = getChildFragmentManager();
        FragmentTransaction ft = fragManager.beginTransaction();
        mMediaController = new Fragment_mediaController();
        fragmentMediaController = mMediaController;
        Bundle b = new Bundle();
        b.putInt("dto", DEFAULT_CONTROLLER_TIME_OUT);
        mMediaController.setArguments(b);
        // The controller gets the VideoView it drives before its transaction is committed.
        mMediaController.setVideoContorl(mVideoView);
        ft.add(R.id.layout_video_controls_container, mMediaController, null);
        ft.commit();
        // Executing the transaction right away attaches the controller synchronously, before
        // properties load or startPlaying calls show.
        fragManager.executePendingTransactions();


        Bundle argsBundle = getArguments();
        if (argsBundle != null) {
            mProps = argsBundle.getParcelable("properties");
            mVideoViewProps = mProps;
            if (mProps != null)
                setFragmentAccordingToProps();

            // Autoplay comes from either the arguments or setAutoPlay. onStart repeats this check,
            // so an autoplaying fragment calls startPlaying from both methods.
            if (argsBundle.getBoolean(bundleKey_autoPlay) || isAutoPlay) {
                startPlaying();
            }
        }

        return containerView;
    }

    /**
     * Reads the static mVideoViewProps, so the last-loaded fragment's flag decides whether this
     * runs. When it runs, it deletes every path in the shared allFilePath list, not only that
     * fragment's file. The list is not cleared afterwards.
     */
    public static void deleteLocalFileIfNeeded(){
        if (mVideoViewProps.getIsDeleteFileAfterUsage()){
            for(int i=0; i< mVideoViewProps.getAllFilePath().size(); i++){
                File file = new File(mVideoViewProps.getAllFilePath().get(i));
                file.delete();
            }
        }
    }

    @Override
    public void onStart() {
        Bundle startArgs = getArguments();
        if (isAutoPlay || (startArgs != null && startArgs.getBoolean(bundleKey_autoPlay)))
            startPlaying();
        super.onStart();
    }

    /**
     * Steps run in order: set the flag, hide the thumbnail, pause the other videos and show the
     * controller, then start playback.
     */
    private void startPlaying() {
        isVideoOn = true;
        showThumbnail(false);
        prepareVideoFragToPlay(true);
        mVideoView.start();
    }

    public void setAutoPlay(boolean autoPlay){
        isAutoPlay = autoPlay;
    }

    @Override
    public void onDestroy() {
        isVideoOn = false;
        list_VideoFrags.remove(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        isVideoOn = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isVideoOn = true;
        super.onResume();
    }

    public static int getVideosCount() {
        return list_VideoFrags == null ? 0 : list_VideoFrags.size();
    }

    public UI_Element_VideoView_Properties getGraphProps(){
        return mProps;
    }

    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        if (!(properties instanceof UI_Element_VideoView_Properties))
            throw new ClassCastException("properties must be of type UI_Element_VideoView_Properties");
        mProps = (UI_Element_VideoView_Properties)properties;
        mVideoViewProps = mProps;
        setFragmentAccordingToProps();
    }

    private void setFragmentAccordingToProps() {
        videoMainLoad(mProps.getFilePath());
    }

    private void setVideoThumbnail(String filePath) {
        String videoPath = filePath;
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        mThumbnailView.setImageBitmap(bitmap);
    }

    /**
     * A null path loads nothing. An existing local file gets both a URI and a thumbnail. Any other
     * path, such as a network URI, gets only the URI and the thumbnail is left unchanged.
     */
    private void videoMainLoad(String filePath){
        if (filePath == null)
            return;

        File vFile = new File(filePath);
        if (vFile.exists())
        {
            mVideoView.setVideoURI(Uri.parse(filePath));
            setVideoThumbnail(filePath);
        }
        else {
            mVideoView.setVideoURI(Uri.parse(filePath));
        }
    }

    @Override
    public void otherVideoStartedPlaying(){
        showThumbnail(true);
        mVideoView.pause();
        mMediaController.hide();
        mVideoView.setVisibility(View.INVISIBLE);
    }

    private void showThumbnail(boolean b) {
        if (b)
            mThumbnailView.setVisibility(View.VISIBLE);
        else
            mThumbnailView.setVisibility(View.GONE);
    }

    private void prepareVideoFragToPlay(boolean autoHide) {
        // The external listener hears of the start before the other instances are paused.
        if (this.hasVideosManagementListener())
            this.getVideosManagementListener().onVideoInitiated(this);
        for(Fragment_UI_Video video : list_VideoFrags){
            if (video != this)
                video.otherVideoStartedPlaying();
        }

        mVideoView.setVisibility(View.VISIBLE);
        // Makes this controller the one used by the static showMediaController and
        // hideMediaController.
        fragmentMediaController = mMediaController;
        if (autoHide)
            mMediaController.show();
        else
            mMediaController.show(0);
    }

    /**
     * Acts on whichever controller was last created or prepared to play, whatever fragment is on
     * screen.
     */
    public static void showMediaController()
    {
        fragmentMediaController.show(0);
    }

    public static void hideMediaController()
    {
        fragmentMediaController.hide();
    }

    /**
     * Calls otherVideoStartedPlaying on every listed instance, which pauses all videos and shows
     * their thumbnails.
     */
    public static void stopAllInstances() {
        if (list_VideoFrags == null)
            return;

        for(Fragment_UI_Video fragVideo : list_VideoFrags){
            fragVideo.otherVideoStartedPlaying();
        }
    }

    @Override
    public int getElementId() {
        // Reads mProps, so the properties must be loaded first.
        return mProps.getElementId();
    }

}
