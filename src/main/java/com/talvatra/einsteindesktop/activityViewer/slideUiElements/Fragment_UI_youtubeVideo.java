/*
 * Shows one YouTube video inside a slide: a thumbnail stands in until the user taps it or the
 * autoplay argument is set, and then one shared player fragment is moved into this fragment's
 * container to load and play the video. A static list tracks every live instance, so starting one
 * video resets all the others to their thumbnails. The nested SingleVideoHolder keeps the single
 * player fragment, the player and the instance currently hosting them. A load runs from the tap
 * through prepareYoutubeFragToPlay, then SingleVideoHolder.init, then onInitializationSuccess
 * calls loadVideo, then VideoListener.onLoaded reveals the player and calls play.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvatra.einsteindesktop.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Fragment_UI_youtubeVideo extends Fragment_UI_abstractVideo implements YouTubePlayer.OnInitializedListener, YouTubeThumbnailView.OnInitializedListener, Fragment_UI_abstractVideo.IinternalVideosManagement
{
	private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
	/**
	 * Holds each instance from onCreateView until onDestroyView; getVideosCount reports its size
	 * and the static methods walk it.
	 */
	private static List<Fragment_UI_youtubeVideo> list_youtubeVideoFrags = (List<Fragment_UI_youtubeVideo>) Collections.synchronizedList(new ArrayList<Fragment_UI_youtubeVideo>());
	
	View containerView;
	View youtubePlayerContainer;
	private YouTubeThumbnailView mThumbnailView;
    private VideoListener videoListener = new VideoListener();
    /**
     * Set by a tap or by autoplay so further taps are ignored; cleared by afterVideoIsReady, by an
     * initialization failure or by otherVideoStartedPlaying.
     */
    private boolean needWaitUntilVideoIsLoaded = false;
    
    private ProgressBar progressSpinner;
    private UI_Element_VideoView_Properties mVideoViewProps;
	/**
	 * Filled when the thumbnail view finishes initializing, so onDestroyView can find and release
	 * its loader.
	 */
	HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader> map_ThumbnailLoader = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();


	/**
	 * Restores the thumbnail of the instance hosting the player before release, because release
	 * sets the current holder to null.
	 */
	public static void clean()
	{
		if (list_youtubeVideoFrags != null)
			list_youtubeVideoFrags.clear();
		
		if (SingleVideoHolder.getCurrentHolder() != null)
        	SingleVideoHolder.getCurrentHolder().showThumbnail(true);
		
		SingleVideoHolder.release();		
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		list_youtubeVideoFrags.add(this); // tracks all instances of this fragment

		containerView = inflater.inflate(R.layout.view_youtubevideo_view_layout, container, false);

		progressSpinner = (ProgressBar) containerView.findViewById(R.id.progressBar_gettingVideo);
        progressSpinner.setVisibility(View.GONE);

		mThumbnailView = (YouTubeThumbnailView) containerView.findViewById(R.id.youtubeThumbnailContainer);
		// The answer arrives in onInitializationSuccess for the thumbnail, which reads the video
		// id from mVideoViewProps, so the properties must be set by then.
		mThumbnailView.initialize(DEVELOPER_KEY, this);
		mThumbnailView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				if (!needWaitUntilVideoIsLoaded)
				{				
					// Brings this element to the front before the load starts.
					getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
					needWaitUntilVideoIsLoaded = true; // to avoid multiple clicks 
					videoListener.setUserInitiatedVideoLoad(true);
	        		prepareYoutubeFragToPlay();
	        	}
			}
		});	
		
		youtubePlayerContainer = (View) containerView.findViewById(R.id.youtubeFragmentContainer);    
		youtubePlayerContainer.setVisibility(View.INVISIBLE);
				
        // The first instance created hosts the shared player at once; its user-initiated flag is
        // still false, so the player only cues the video.
        if (SingleVideoHolder.getCurrentHolder() == null)
        	SingleVideoHolder.getInstance().init(this);

        if (getArguments() != null)
		{
        	UI_Element_VideoView_Properties props = (UI_Element_VideoView_Properties) getArguments().getParcelable("properties");
        	if (props != null)
        		setFragmentProperties(props);

        	// Autoplay takes the same steps as a tap on the thumbnail.
        	boolean b = getArguments().getBoolean("bundleKey_autoPlay");        	
        	if(b)
        	{
        		getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
        		needWaitUntilVideoIsLoaded = true; // to avoid multiple clicks
        		videoListener.setUserInitiatedVideoLoad(true);
        		prepareYoutubeFragToPlay();
        	}
		}

		return containerView;
	}
	
	@Override
	public void onDestroyView()
	{
		list_youtubeVideoFrags.remove(this);
		
		// Releases this view's thumbnail loader, and the shared player only if this instance hosts
		// it.
		YouTubeThumbnailLoader thumbnailLoader = map_ThumbnailLoader.get(Fragment_UI_youtubeVideo.this.mThumbnailView);
		if (thumbnailLoader != null)
			thumbnailLoader.release();		
        
        if (SingleVideoHolder.getCurrentHolder() == Fragment_UI_youtubeVideo.this)
        {
        	SingleVideoHolder.release();
        }
        super.onDestroyView();
	}
	
	public static int getVideosCount()
	{
		if (list_youtubeVideoFrags == null)
			return 0;
		else
			return list_youtubeVideoFrags.size();
	}


	/**
	 * Notifies the videos-management listener, shows the spinner and resets every other instance
	 * before claiming the player.
	 */
	private void prepareYoutubeFragToPlay()
	{
		if (hasVideosManagementListener())
			getVideosManagementListener().onVideoInitiated(this);

		progressSpinner.setVisibility(View.VISIBLE);
		
		for (Fragment_UI_youtubeVideo frag:list_youtubeVideoFrags)
		{
			if (frag != this)
				frag.otherVideoStartedPlaying();
		}
		
		// A different host means moving the player fragment here; the new player then loads the
		// video in onInitializationSuccess, because the user-initiated flag is already set.
		if (SingleVideoHolder.getCurrentHolder() != this)
		{
	        SingleVideoHolder.getInstance().init(this);
		}			
		else
		{
			// With no player yet, nothing happens here and onInitializationSuccess loads the video
			// when the player arrives.
			if (SingleVideoHolder.hasYouTubePlayer())
				SingleVideoHolder.getYouTubePlayer().loadVideo(mVideoViewProps.getYoutubeId());			
		}
	}

	/**
	 * Swaps the thumbnail for the player container and accepts taps again.
	 */
	private void afterVideoIsReady()
	{
		showThumbnail(false);
		progressSpinner.setVisibility(View.GONE);
		youtubePlayerContainer.setVisibility(View.VISIBLE);
		needWaitUntilVideoIsLoaded = false;
	}


	private void showThumbnail(boolean bShow)
	{
		if (bShow)
			mThumbnailView.setVisibility(View.VISIBLE);
		else
			mThumbnailView.setVisibility(View.GONE);		
	}
	

	@Override
	public void setFragmentProperties(UI_Element_Properties props)
	{
		// Any other property type throws a ClassCastException.
		if(props instanceof UI_Element_VideoView_Properties)
		{
			mVideoViewProps = (UI_Element_VideoView_Properties)props;
			setFragmentAccordingToProps();
		}
		else
		{
			throw new ClassCastException("properties must be of type UI_Element_VideoView_Properties");
		}
		
	}

	
	
	private void setFragmentAccordingToProps()
	{
		videoMainLoad(mVideoViewProps.getFilePath());
	}

	private void videoMainLoad(String url)
	{
	}

    
	@Override
    public void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult error)
	{
    }

	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult error)
	{
		// A missing YouTube service gets a localized message; every other result shows the enum's
		// name.
		switch (error)
		{
			case SERVICE_MISSING:
				Toast.makeText(this.getActivity(), this.getString(R.string.youtubeErrorMsg_missingService), Toast.LENGTH_LONG).show();
			break;		
			default:
				Toast.makeText(this.getActivity(), error.toString(), Toast.LENGTH_LONG).show(); 
			break;
		}
		// Clears the spinner and the tap lock so the user can try again.
		progressSpinner.setVisibility(View.GONE);
		needWaitUntilVideoIsLoaded = false;
    }

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
	{
        // Stores the player in the shared holder, where the static methods and VideoListener reach
        // it.
        SingleVideoHolder.setYouTubePlayer(player); // player can be changed if view is changed

        if (!wasRestored)
        {
            player.setPlayerStateChangeListener(videoListener);
            // A user-initiated load plays once onLoaded fires; otherwise cueVideo only prepares
            // the video without playing.
            if (videoListener.isUserInitiated())
                player.loadVideo(mVideoViewProps.getYoutubeId());
            else
                player.cueVideo(mVideoViewProps.getYoutubeId());
        }
    }
	
	

	@Override
	public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader thumbnailLoader)
	{
		thumbnailLoader.setVideo(mVideoViewProps.getYoutubeId());
		map_ThumbnailLoader.put(youTubeThumbnailView, thumbnailLoader);
	}




	/**
	 * Reacts to player state; its flag marks loads that should reveal the player and start playing
	 * once loaded.
	 */
	private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener
	{
		private boolean bUserInitiatedVideoLoad = false;
		
		private boolean isUserInitiated()
		{
			return bUserInitiatedVideoLoad;
		}
		
		public VideoListener()
		{	
		}
		
		public void setUserInitiatedVideoLoad(boolean bValue)
		{
			bUserInitiatedVideoLoad = bValue;
		}

		@Override
		public void onLoading()
		{
		}

		@Override
		public void onLoaded(String videoId)
		{
			// A cued load keeps the thumbnail showing; clearing the flag stops a later load event
			// from starting playback again.
			if (isUserInitiated())
			{
				afterVideoIsReady();
				setUserInitiatedVideoLoad(false);
				SingleVideoHolder.getYouTubePlayer().play();
			}
		}

		@Override
		public void onVideoStarted()
		{
		}

		@Override
		public void onAdStarted()
		{
		}
		
		@Override
		public void onVideoEnded()
		{
			if (hasVideosManagementListener())
				getVideosManagementListener().onVideoEnded(Fragment_UI_youtubeVideo.this);
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason)
		{
			// A too-small view is ignored, an overlay error brings the element to the front and
			// resumes playback, and any other error brings it to the front and reveals the player
			// container, which also unlocks taps.
			switch (reason)
			{
				case PLAYER_VIEW_TOO_SMALL:
					// ignored
				break;
				
				case UNAUTHORIZED_OVERLAY:
					// bring the view to front and resume playback
					getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
					SingleVideoHolder.getYouTubePlayer().play();
				break;
				case INTERNAL_ERROR:
				case UNKNOWN:
				case UNEXPECTED_SERVICE_DISCONNECTION:
				case NETWORK_ERROR:
				case FORMAT_UNSUPPORTED:			
				default:
					getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(mVideoViewProps.getElementId());
					afterVideoIsReady();
				break;
			}				
		}
	}

	/**
	 * Returns this instance to its thumbnail and cancels a pending load, so a later onLoaded does
	 * not start playback.
	 */
	@Override
	public void otherVideoStartedPlaying()
	{
		showThumbnail(true);
		progressSpinner.setVisibility(View.GONE);
		needWaitUntilVideoIsLoaded = false;
		videoListener.setUserInitiatedVideoLoad(false);
	}

	/**
	 * Resets every instance to its thumbnail and pauses the shared player if one exists.
	 */
	public static void stopAllInstances()
	{
		if (list_youtubeVideoFrags != null)
		{
			for (Fragment_UI_youtubeVideo frag:list_youtubeVideoFrags)
				frag.otherVideoStartedPlaying();
		}
		
		if (SingleVideoHolder.hasYouTubePlayer())
			SingleVideoHolder.getYouTubePlayer().pause();
	}
	
	@Override
	public int getElementId()
	{
		return mVideoViewProps.getElementId();
	}

	
	
	
	/*
	 *  A simple singleton class holding the YouTubePlayerSupportFragment and the YouTubePlayer objects
	*/
	private static class SingleVideoHolder
	{
		/**
		 * All state is static, so every instance shares one player fragment and one player.
		 */
		private static SingleVideoHolder m_instance = null;
	    private static YouTubePlayer youTubeplayer;
	    private static YouTubePlayerSupportFragment youTubePlayerFragment;
	    private static Fragment_UI_youtubeVideo currentHolder;
	    
		protected SingleVideoHolder()
		{
		}
	

		public static SingleVideoHolder getInstance()
		{
			if(m_instance == null)
			{
				m_instance = new SingleVideoHolder();
			}
			return m_instance;
		}
		
		/**
		 * Removes the player fragment from the old host synchronously with
		 * executePendingTransactions before a new fragment is created and added to the new host's
		 * container; the new host is passed as listener, so it receives the player's
		 * initialization callbacks.
		 */
		public void init(Fragment_UI_youtubeVideo holder)
		{
			if (currentHolder != null)
			{				
				currentHolder.getChildFragmentManager().
				beginTransaction().remove(youTubePlayerFragment).commit();			
				currentHolder.getChildFragmentManager().executePendingTransactions();
			}
			currentHolder = holder;		
			youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
			youTubePlayerFragment.initialize(DEVELOPER_KEY, currentHolder);			
			
			currentHolder.getChildFragmentManager().
			beginTransaction().add(R.id.youtubeFragmentContainer, youTubePlayerFragment).commit();	
		}
		
		/**
		 * Releases the player and clears every reference, so the next init starts from nothing.
		 */
		public static void release()
		{	
			SingleVideoHolder.m_instance = null;    	

			if (youTubeplayer != null)
			{
				youTubeplayer.release();
				youTubeplayer = null;
			}
	    	
	    	currentHolder = null;
	        youTubePlayerFragment = null;
	    }	
	    
	    public static void setYouTubePlayer(YouTubePlayer youTubePlayer)
	    {
	    	youTubeplayer = youTubePlayer;
	    }
	    
	    public static YouTubePlayer getYouTubePlayer()
	    {
	    	return youTubeplayer;
	    }

	    public static boolean hasYouTubePlayer()
	    {
	    	return youTubeplayer != null;
	    }
	    
		public static Fragment_UI_youtubeVideo getCurrentHolder()
		{
			return currentHolder;
		}
	
	}
}
