/*
 * Provides a media control bar that drives either a MediaPlayer or a
 * MediaController.MediaPlayerControl, and implements that interface itself by delegating to
 * whichever is set. When both are set, the MediaPlayer wins for every call except seekTo, which
 * goes to both. A Handler holding the fragment weakly runs two messages: the fade-out message
 * hides the bar after a timeout, and the progress message refreshes the seek bar and time labels
 * and reposts itself while the bar is showing and not being dragged. setDuration and
 * setPauseBtnEnabled use views created in onCreateView, so they need it to have run first.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class Fragment_mediaController extends Fragment implements MediaController.MediaPlayerControl
{
	/**
	 * Argument key for the fade timeout in ms; a value of 0 keeps the bar visible, because
	 * onCreateView then skips hide and show schedules no fade.
	 */
	public static final String bundleKey_defaultTimeOut = "dto";
	
	private View containerView;
	private MediaController.MediaPlayerControl mVideoControl;
	private MediaPlayer mPlayer;

	private ImageButton mPauseButton;
	private SeekBar mProgress;
	private TextView mEndTime, mCurrentTime;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	private boolean mShowing;
	private boolean mDragging;

	private int sDefaultTimeout = 3000;
	
	/**
	 * Lower bound in ms on the delay between progress refreshes.
	 */
	private static final int SHOW_PROGRESS_MINIMAL_INTERVAL = 200;
	private static final int MSG_FADE_OUT = 1;
	private static final int MSG_SHOW_PROGRESS = 2;
	/**
	 * Holds the fragment only weakly, so queued messages do not keep it reachable.
	 */
	MediaControllerHandler mHandler = new MediaControllerHandler(this);

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getArguments() != null)
		{
			sDefaultTimeout = getArguments().getInt(bundleKey_defaultTimeOut, sDefaultTimeout);
		}
		
		containerView = inflater.inflate(R.layout.view_media_controller, container, false);
		
        mPauseButton = (ImageButton) containerView.findViewById(R.id.btn_playPause);
        mPauseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Toggles play and pause on whichever player is set, then updates the icon to
            	// match.
            	if (mPlayer != null)
            	{
            		if (mPlayer.isPlaying())
            			pause();
            		else
            			start();
            		updatePausePlay();            		
            	}
            	else if(mVideoControl != null)
            	{
            		if (mVideoControl.isPlaying())
            			pause();
            		else
            			start();
            		updatePausePlay();
            	}
            	// Restarts the fade timer after each tap.
            	show(sDefaultTimeout);
            }
        });
        


        // Disabled until a player is set
        setPauseBtnEnabled(false);

        mProgress = (SeekBar) containerView.findViewById(R.id.seekBar_mediaprogress);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStartTrackingTouch(SeekBar bar) {
                // 3600000 ms is one hour, which keeps the bar visible while the thumb is dragged.
                show(3600000);

                mDragging = true;

                // By removing these pending progress messages we make sure
                // that a) we won't update the progress while the user adjusts
                // the seekbar and b) once the user is done dragging the thumb
                // we will post one of these messages to the queue again and
                // this ensures that there will be exactly one message queued up.
                mHandler.removeMessages(MSG_SHOW_PROGRESS);
            }

            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                if (!fromuser) {
                    // We're not interested in programmatically generated changes to
                    // the progress bar's position.
                    return;
                }

                // The seek bar's maximum is the duration in ms, so progress is a position in ms.
                long newposition = progress;

                seekTo((int) newposition);
                if (mCurrentTime != null)
                	mCurrentTime.setText(stringForTime((int) newposition));
            }

            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                // Refreshes once with dragging off, since setProgress does nothing while dragging.
                setProgress();
                updatePausePlay();
                show(sDefaultTimeout);

                // Ensure that progress is properly updated in the future.
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            }
        });
 
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        mEndTime = (TextView) containerView.findViewById(R.id.textView_mediaEnd);
        mCurrentTime = (TextView) containerView.findViewById(R.id.textView_mediaProgress);
        mCurrentTime.setText(stringForTime(0));
        setDuration(0);
        
        // Starts hidden unless the timeout is 0.
        if (sDefaultTimeout != 0)
        	hide();
		
		return containerView;
	}

	private void updatePausePlay()
	{
		if (mPlayer != null)
		{
			if (mPlayer.isPlaying())
				mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
			else
				mPauseButton.setImageResource(R.drawable.icon_media_controller_play);	
		}
		else if (mVideoControl != null)
		{
			if (mVideoControl.isPlaying())
				mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
			else
				mPauseButton.setImageResource(R.drawable.icon_media_controller_play);	
		}
	}
	
	public void setMediaPlayer(MediaPlayer player)
	{
		mPlayer = player;
	}

	public void setVideoContorl(MediaController.MediaPlayerControl ctrl)
	{
		mVideoControl = ctrl;
	}
	
	public void setDefaultFadeTimeOut(int timeOut)
	{
		sDefaultTimeout = timeOut;
	}
	
	public void setDuration(int duration)
	{
		mProgress.setMax(duration);
		mEndTime.setText(stringForTime(duration));
	}
	
	public void setPauseBtnEnabled(boolean enabled)
	{
		mPauseButton.setEnabled(enabled);
	}
	
	/**
	 * Converts ms to a clock string by reusing one builder that is emptied on each call; for
	 * example 3725000 ms is 3725 s, which gives "1:02:05", and 65000 ms gives "01:05".
	 */
	private String stringForTime(int timeMs)
	{
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		if (hours > 0)
		{
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		}
		else
		{
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}
	
	
    /**
     * Forwards messages to the fragment and drops them once the fragment has been collected.
     */
    static class MediaControllerHandler extends Handler
    {
        private final WeakReference<Fragment_mediaController> mFragment;

        MediaControllerHandler(Fragment_mediaController fragment)
        {
        	mFragment = new WeakReference<Fragment_mediaController>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
        	Fragment_mediaController fragment_mediaController = mFragment.get();
            if (fragment_mediaController == null)
                return;
            
            fragment_mediaController.handleMessage(msg);
        }
    }

    
    void handleMessage(Message msg)
    {
        int pos;
        switch (msg.what)
        {
            case MSG_FADE_OUT:
                hide();
                break;
                
            // Refreshes progress and, unless the user is dragging or the bar is hidden, queues the
            // next refresh.
            case MSG_SHOW_PROGRESS:
                pos = setProgress();
                if (!mDragging && mShowing)
                {
                	Message msgA = mHandler.obtainMessage(MSG_SHOW_PROGRESS);
                    // Deliver the next progress message sometime in the future.
                    int pausedDrawInterval = Math.max(SHOW_PROGRESS_MINIMAL_INTERVAL, 1000 - (pos % 1000));
                    // Aims at the next whole second of playback but waits at least 200 ms: at 2300
                    // ms the delay is 1000 - 300 = 700 ms, and at 2950 ms the delay of 50 is
                    // raised to 200.
                    mHandler.sendMessageDelayed(msgA, pausedDrawInterval);
                    updatePausePlay();
                }
                break;
        }
    }
	
    /**
     * Returns 0 when no player is set or while dragging, and otherwise returns the position in ms
     * after copying it to the views.
     */
    private int setProgress()
    {
        if ((mVideoControl == null) && ((mPlayer == null)) || mDragging)
        	return 0;
        
        int position = getCurrentPosition();
        int duration = getDuration();
        if (mProgress != null)
        {
            if (duration > 0)
            {
            	// The first positive duration sets the seek bar's maximum and end label.
            	if (mProgress.getMax() == 0)
            	{
                    setDuration(duration);            		
            	}
            	mProgress.setProgress((int) position);
            }
            // getBufferPercentage here always returns 0, so the secondary progress stays at 0.
            int percent = getBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }
        if (mEndTime != null)
        {
            mEndTime.setText(stringForTime(duration));        	
        }
        if (mCurrentTime != null)
        {
            mCurrentTime.setText(stringForTime(position));
        }

        return position;
    }

	
    public void show()
    {
    	setProgress();
        show(sDefaultTimeout);
    }
    
    /**
     * Makes the bar visible, starts the progress loop and replaces any pending fade-out with one
     * after timeout ms.
     */
    public void show(int timeout)
    {
    	setProgress();
        if (containerView != null)
        {
        	containerView.setVisibility(View.VISIBLE);
            if (!mShowing)
            {
            	mShowing = true;
            }
            
            mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

            if (timeout != 0)
            {
                mHandler.removeMessages(MSG_FADE_OUT);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FADE_OUT), timeout);
            }        	
        }
    }

    public boolean isShowing()
    {
        return mShowing;
    }
	
    /**
     * Removing the queued progress message stops the refresh loop until the next show.
     */
    public void hide()
    {
        if (containerView != null)
        {
        	containerView.setVisibility(View.INVISIBLE);
        }
        
        if (mShowing)
        {
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
            mShowing = false;
        }
    }
    
	/**
	 * Pauses and rewinds to 0 only when a player is set.
	 */
	public void reset()
	{
		if (mPlayer != null || mVideoControl != null)
		{
            pause();
            seekTo(0);
		}
	}
	
	
    /**
     * The bar always allows pausing and seeking both ways.
     */
    public boolean canPause() { return true;}

    public boolean canSeekBackward() { return true;}

    public boolean canSeekForward() { return true;}

	@Override
	public int getBufferPercentage()
	{
		return 0;
	}

	@Override
	public int getAudioSessionId()
	{
		return 0;
	}

	/**
	 * The MediaPlayer takes precedence over the control interface when both are set.
	 */
	@Override
	public void start()
	{
		if (mPlayer != null)
			mPlayer.start();
		else if (mVideoControl != null)
			mVideoControl.start();
	}

	@Override
	public void pause()
	{
		if (mPlayer != null)
			mPlayer.pause();
		else if (mVideoControl != null)
			mVideoControl.pause();
	}

	@Override
	public int getDuration()
	{
		if (mPlayer != null)
			return mPlayer.getDuration();
		else if (mVideoControl != null)
			return mVideoControl.getDuration();
		
		return 0;
	}

	@Override
	public int getCurrentPosition()
	{
		if (mPlayer != null)
			return mPlayer.getCurrentPosition();
		else if (mVideoControl != null)
			return mVideoControl.getCurrentPosition();
		
		return 0;
	}

	/**
	 * Unlike the other delegating methods, this one seeks on both players when both are set.
	 */
	@Override
	public void seekTo(int pos)
	{
		if (mPlayer != null)
			mPlayer.seekTo(pos);
		
		if (mVideoControl != null)
			mVideoControl.seekTo(pos);
	}

	@Override
	public boolean isPlaying()
	{
		if (mPlayer != null)
			return mPlayer.isPlaying();
		else if (mVideoControl != null)
			return mVideoControl.isPlaying();
		else 
		return false;
	}


}
