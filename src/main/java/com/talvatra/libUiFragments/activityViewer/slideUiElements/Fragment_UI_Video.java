/*
 * Plays a local or URI video inside a slide element. A thumbnail starts playback when tapped, and
 * a child media-controller fragment appears when the video is touched. Every created instance
 * registers in a static synchronized list. Before one instance starts, prepareVideoFragToPlay
 * notifies the external listener and calls otherVideoStartedPlaying on every other registered
 * instance, which pauses it, hides its controller and video and shows its thumbnail again.
 * Properties come either from the "properties" argument read in onCreateView or from
 * setFragmentProperties, and both paths load the file path into the VideoView.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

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

import com.talvatra.libUiFragments.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fragment_UI_Video extends Fragment_UI_abstractVideo implements Fragment_UI_abstractVideo.IinternalVideosManagement {

    /**
     * Controller auto-hide delay, handed to the controller fragment under the "dto" argument key.
     */
    private static final int DEFAULT_CONTROLLER_TIME_OUT = 3000;    //in milliseconds
    private ImageView mThumbnailView;
    private VideoView mVideoView;
    View containerView;
    private UI_Element_VideoView_Properties mVideoViewProps;
    private Fragment_mediaController fragmentMediaController;
    private boolean isAutoPlay;

    /**
     * Registry shared by all instances so that starting one can stop the rest. Entries are added
     * in onCreateView and removed in onDestroy, and the contains check keeps a recreated view from
     * adding the same instance twice.
     */
    private static List<Fragment_UI_Video> list_VideoFrags = Collections.synchronizedList( new ArrayList<Fragment_UI_Video>() );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ( !list_VideoFrags.contains(this) )
            list_VideoFrags.add(this);

        containerView = inflater.inflate(R.layout.view_video_view_layout, container, false);


        mThumbnailView = (ImageView) containerView.findViewById(R.id.videoThumbnailContainer);
        mThumbnailView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startPlaying();
            }
        });
        mVideoView = (VideoView) containerView.findViewById(R.id.videoView1);
        // The duration is only known once the media is prepared, so the controller gets it here,
        // and the pause button is enabled only from this point.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared( MediaPlayer mp )
            {
                fragmentMediaController.setDuration(mp.getDuration());
                fragmentMediaController.setPauseBtnEnabled(true);
            }
        });
        // Returns the controller to its initial state when playback reaches the end.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                fragmentMediaController.reset();
            }
        });
        // Acts only on ACTION_UP. While playing, the controller is shown with its default timing;
        // when paused or not started, show(0) keeps it visible. Returning true consumes every
        // touch event.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if ( mVideoView.isPlaying() ) // video started
                        fragmentMediaController.show();
                    else
                        fragmentMediaController.show(0);    // show indefinitely
                }
                return true;
            }
        });

        // The controller must exist before the autoplay branch below, because
        // prepareVideoFragToPlay calls show on it. executePendingTransactions attaches it right
        // away instead of on a later pass of the main loop.
        FragmentManager fManager = getChildFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        fragmentMediaController = new Fragment_mediaController();
        Bundle arguments = new Bundle();
        arguments.putInt("dto",DEFAULT_CONTROLLER_TIME_OUT);
        fragmentMediaController.setArguments(arguments);
        // The controller drives this VideoView directly.
        fragmentMediaController.setVideoContorl(mVideoView);
        transaction.add(R.id.layout_video_controls_container, fragmentMediaController, null);

        transaction.commit();
        fManager.executePendingTransactions();

        arguments = getArguments();
        if ( arguments != null )
        {
            mVideoViewProps = arguments.getParcelable("properties");
            if ( mVideoViewProps != null ) {
                setFragmentAccordingToProps();
            }

            // Autoplay comes from the argument flag or from setAutoPlay. Either way it is reached
            // only when arguments are non-null, so setAutoPlay must be called before the view is
            // created.
            if( arguments.getBoolean(bundleKey_autoPlay) || isAutoPlay ) {
                startPlaying();
            }
        }

        return  containerView;
    }

    /**
     * Order matters: the thumbnail is hidden, the other instances are stopped and the controller
     * shown, and only then does playback start.
     */
    private void startPlaying()
    {
        showThumbnail(false);
        // true selects the timed show() rather than the indefinite show(0).
        prepareVideoFragToPlay( true );
        mVideoView.start();
    }

    public void setAutoPlay(boolean autoPlay)
    {
        isAutoPlay = autoPlay;
    }

    @Override
    public void onDestroy() {
        // Deregisters in onDestroy rather than onDestroyView, so an instance whose view is gone
        // stays in the registry until the fragment itself is destroyed.
        list_VideoFrags.remove(this);
        super.onDestroy();
    }

    /**
     * Number of instances currently registered.
     */
    public static int getVideosCount() {
        return  list_VideoFrags == null ? 0 : list_VideoFrags.size();
    }



    //###########################  properties management  ############################
    public UI_Element_VideoView_Properties getGraphProps()
    {
        return mVideoViewProps;
    }

    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        // Any other properties subtype is rejected before the field is replaced.
        if ( (properties instanceof UI_Element_VideoView_Properties) == false )
            throw new ClassCastException("properties must be of type UI_Element_VideoView_Properties");

        mVideoViewProps = (UI_Element_VideoView_Properties) properties;
        setFragmentAccordingToProps();
    }

    private void setFragmentAccordingToProps()
    {
        videoMainLoad( mVideoViewProps.getFilePath() );
    }


    /**
     * Builds a MINI_KIND frame from the file at this path and puts it in the thumbnail view.
     */
    private void setVideoThumbnail(String fullFileName) {
        Bitmap bmThumbnail;
        bmThumbnail = ThumbnailUtils.createVideoThumbnail(fullFileName, MediaStore.Video.Thumbnails.MINI_KIND);
        mThumbnailView.setImageBitmap(bmThumbnail);
    }

    /**
     * Both branches set the URI, but a thumbnail is generated only when the string names an
     * existing local file. For example, a network URI leaves the thumbnail view unchanged.
     */
    private void videoMainLoad(String fileName)
    {
        File file = new File(fileName);
        if ( file.exists() ) {
            mVideoView.setVideoURI(Uri.parse(fileName));
            setVideoThumbnail( fileName );
        }
        else {
            mVideoView.setVideoURI(Uri.parse(fileName));
        }
    }



    /**
     * INVISIBLE rather than GONE keeps the video's layout space while the thumbnail covers it.
     */
    @Override
    public void otherVideoStartedPlaying() {
        showThumbnail(true);
        mVideoView.pause();
        fragmentMediaController.hide();
        mVideoView.setVisibility(View.INVISIBLE);
    }

    private void showThumbnail(boolean bShow)
    {
        if(bShow)
            mThumbnailView.setVisibility(View.VISIBLE);
        else
            mThumbnailView.setVisibility(View.GONE);
    }

    private void prepareVideoFragToPlay(boolean bInfiniteTime)
    {
        if ( hasVideosManagementListener() )
            getVideosManagementListener().onVideoInitiated(this);

        // Skips this instance so that only the others are paused and reset to their thumbnails.
        for ( Fragment_UI_Video curVideoFrag : list_VideoFrags ) {
            if ( (curVideoFrag != this) )
                curVideoFrag.otherVideoStartedPlaying();
        }
        mVideoView.setVisibility(View.VISIBLE);
        if (bInfiniteTime)
            fragmentMediaController.show();
        else
            fragmentMediaController.show(0);
    }

    /**
     * Applies the same stop to every registered instance, leaving each one showing its thumbnail.
     */
    public static void stopAllInstances()
    {
        if (list_VideoFrags != null) {
            for (Fragment_UI_Video curVideoFrag : list_VideoFrags) {
                curVideoFrag.otherVideoStartedPlaying();
            }
        }
    }

    @Override
    public int getElementId() {
        // Valid only after properties have been set through the arguments or
        // setFragmentProperties.
        return mVideoViewProps.getElementId();
    }
}
