/*
 * Drives a slide's media playback bar: a play/pause button, a seek bar and current/total time
 * labels that control either an attached MediaPlayer or an attached MediaPlayerControl, with the
 * MediaPlayer taking precedence when both are set. onCreateView inflates and wires the views, so
 * setDuration and setPauseBtnEnabled work only after it has run. show() makes the bar visible,
 * starts a self-rescheduling MSG_SHOW_PROGRESS loop on mHandler that refreshes position and time
 * labels, and queues a MSG_FADE_OUT that calls hide() after the timeout. hide() makes the bar
 * invisible and stops that loop, and seek-bar dragging pauses the loop until the thumb is
 * released.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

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

import com.talvatra.libUiFragments.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class Fragment_mediaController extends Fragment implements MediaController.MediaPlayerControl {
    private static final int MSG_FADE_OUT = 1;
    private static final int MSG_SHOW_PROGRESS = 2;
	/**
	 * Lower bound, in milliseconds, on the delay between two progress refreshes, so refreshes
	 * never come closer together than this.
	 */
	private static final int SHOW_PROGRESS_MINIMAL_INTERVAL = 200;// interval in msec
	/**
	 * Argument key read in onCreateView; its int value replaces sDefaultTimeout.
	 */
	public static final String bundleKey_defaultTimeOut = "dto";
    private MediaPlayer mPlayer;
    private MediaController.MediaPlayerControl mVideoControl;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mEndTime, mCurrentTime;
    /**
     * True from show() until hide(); the progress loop reschedules itself only while this is set.
     */
    private boolean mShowing;
    /**
     * True while the user drags the seek bar; setProgress then returns 0 without touching the
     * views, so the thumb is not pulled back under the finger.
     */
    private boolean mDragging;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private View containerView;	
	// default is 3 seconds
	private int sDefaultTimeout = 3000;
	
    /**
     * Holds the fragment only weakly, so queued delayed messages do not keep it alive; messages
     * that arrive after it has been collected are dropped.
     */
    static class MediaControllerHandler extends Handler {
        private final WeakReference<Fragment_mediaController> mFragment; 
        
        MediaControllerHandler(Fragment_mediaController fragment) {
            mFragment = new WeakReference<Fragment_mediaController>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	Fragment_mediaController fragment = mFragment.get();
            if (fragment != null) {
            	fragment.handleMessage(msg);
            }
        }
    }
    
    MediaControllerHandler mHandler = new MediaControllerHandler(this);
    
    /**
     * MSG_FADE_OUT hides the bar; MSG_SHOW_PROGRESS refreshes the views and, unless dragging or
     * hidden, queues the next refresh, which keeps the loop running.
     */
    void handleMessage(Message msg) {
        int pos;
        switch (msg.what) {
            case MSG_FADE_OUT:
                hide();
                break;
            case MSG_SHOW_PROGRESS:
                pos = setProgress();
                if (!mDragging && mShowing) {
                    Message millsecond = mHandler.obtainMessage(MSG_SHOW_PROGRESS);
                    // Aligns the next refresh to the next whole second of playback: at position
                    // 12300 the remainder is 700 ms; at 12950 it is 50, raised to the 200 ms
                    // minimum.
                    int remainder = 1000 - (pos % 1000);
                    long delayMillis = Math.max(SHOW_PROGRESS_MINIMAL_INTERVAL, remainder);
                     mHandler.sendMessageDelayed(millsecond, delayMillis);
                     
                     updatePausePlay();
                }
                break;
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
        	// A missing key keeps the current value, so a timeout set earlier through
        	// setDefaultFadeTimeOut survives.
        	sDefaultTimeout = arguments.getInt(bundleKey_defaultTimeOut, sDefaultTimeout);
        }		
		containerView = inflater.inflate(R.layout.view_media_controller, container, false);
		
		mPauseButton = (ImageButton)containerView.findViewById(R.id.btn_playPause);
		// Toggles play/pause on whichever target is attached, refreshes the icon to match the new
		// state, then restarts the fade countdown.
		mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(mPlayer != null){
                    if (mPlayer.isPlaying()) {
                    	pause();
                    } else {
                    	start();
                    }            		
                    updatePausePlay();
            				
            	} else if(mVideoControl != null ){
                    
                    if (mVideoControl.isPlaying()) {
                    	pause();
                    } else {
                    	start();
                    }
                    updatePausePlay();
            	}

                show(sDefaultTimeout);
            }
        });
		// Disabled until the caller enables it, for instance once the media is ready.
		setPauseBtnEnabled(false);
		
		mProgress = (SeekBar) containerView.findViewById(R.id.seekBar_mediaprogress);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar bar) {
                // One hour, so the bar does not fade while the thumb is held.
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
                
                // Seeks continuously during the drag, and the current-time label follows the
                // thumb.
                seekTo(progress);
                if (mCurrentTime != null)
                	mCurrentTime.setText(stringForTime(progress));

            }

            public void onStopTrackingTouch(SeekBar bar) {
                mDragging = false;
                setProgress();
                
                updatePausePlay();
                show(sDefaultTimeout);
                
                // Ensure that progress is properly updated in the future,
                // the call to show() does not guarantee this because it is a
                // no-op if we are already showing.
                mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
            }
        });
        
        
        // stringForTime clears this builder before each format call, so the formatter's output
        // holds only the latest time string.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mEndTime = (TextView)containerView.findViewById(R.id.textView_mediaEnd);
        mCurrentTime = (TextView)containerView.findViewById(R.id.textView_mediaProgress);
		mCurrentTime.setText(stringForTime(0));
		// Leaves the seek bar max at 0, so setProgress adopts the real duration the first time the
		// player reports one.
		setDuration(0);
		
        // With a non-zero timeout the bar starts hidden; with 0 it starts visible.
        if (sDefaultTimeout != 0)
        	hide();

		return containerView;
	}
    
    
    /**
     * Shows the pause icon while playing and the play icon otherwise, so the button always shows
     * the action a tap will perform.
     */
    private void updatePausePlay() {
        if(mPlayer != null){
            if (mPlayer.isPlaying())
            	mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
            else
            	mPauseButton.setImageResource(R.drawable.icon_media_controller_play);
	
    	} else if(mVideoControl != null ){
            if (mVideoControl.isPlaying())
            	mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
            else
            	mPauseButton.setImageResource(R.drawable.icon_media_controller_play);
    	}
    }
    
    
    /**
     * @param player attach controller to MediaPlayer
     */
    public void setMediaPlayer(MediaPlayer player){
    	// When set, this player is used in preference to any MediaPlayerControl for play, pause
    	// and position queries.
    	mPlayer = player;
    }
    
    /**
     * @param player attach controller to MediaPlayerControl
     */
    public void setVideoContorl(MediaController.MediaPlayerControl player){
    	mVideoControl = player;
    }

    /**
     * @param timeout set default fade timeout in milliseconds
     */
    public void setDefaultFadeTimeOut(int timeout){
    	// Used from the next show() call on; a fade that is already queued keeps its old delay.
    	sDefaultTimeout = timeout;
    }

	/**
	 * @param duration set track (media) duration
	 */
	public void setDuration(int duration){
    	// The seek bar works in milliseconds, so its max equals the duration and setProgress can
    	// pass positions through unchanged.
    	mProgress.setMax(duration);
    	mEndTime.setText(stringForTime(duration));
	}
	
	public void setPauseBtnEnabled(boolean enabled){
		mPauseButton.setEnabled(enabled);
	}
	
	/**
	 * Formats milliseconds as m:ss with an hour field only when it is needed: 65000 gives "01:05",
	 * 3725000 gives 3725 s, that is 1 h 2 min 5 s, shown as "1:02:05".
	 */
	private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
	
    
    /**
     * Reads position and duration from the attached target, pushes them into the seek bar and
     * labels, and returns the position so handleMessage can time the next refresh.
     */
    private int setProgress() {
        if ((mVideoControl == null) && (mPlayer == null)|| mDragging) {
            return 0;
        }
        int position = getCurrentPosition(); 
        int duration = getDuration(); 
        if (mProgress != null) {
            if (duration > 0) {
                // A max of 0 means no duration has been recorded yet, so the first positive
                // duration is adopted here.
                if (mProgress.getMax() == 0)
                	setDuration(duration);
                
                mProgress.setProgress(position);
            }
            int percent = getBufferPercentage();
            // getBufferPercentage always returns 0 here, so the secondary progress stays at 0.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null)
            mEndTime.setText(stringForTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

	
	public void show() {
		setProgress();
		show(sDefaultTimeout);
	}

	/**
	 * Before onCreateView has run there is no view, so only the progress update happens.
	 */
	public void show(int timeout) {
		setProgress();

		if (containerView != null) {
			containerView.setVisibility(View.VISIBLE);
			mShowing = true;
			
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

			// A timeout of 0 queues no fade, so the bar stays visible until hide() is called.
			if (timeout != 0) {
	            Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
	            // Drops any earlier fade, so only the latest timeout decides when the bar hides.
	            mHandler.removeMessages(MSG_FADE_OUT);
	            mHandler.sendMessageDelayed(msg, timeout);
			}
		}

	}

	public boolean isShowing() {
		return mShowing;
	}

	public void hide() {
		if (containerView != null) {
			// INVISIBLE rather than GONE keeps the bar's layout space reserved.
			containerView.setVisibility(View.INVISIBLE);
		}

		if (mShowing) {
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
			mShowing = false;
		}

	}
	
    public void reset(){
    	// Pauses and rewinds to the start; with nothing attached this does nothing.
    	if ((mPlayer != null) || (mVideoControl != null)){
    		pause();
    		seekTo(0);
    	}
    		
    }
	
	
    @Override
    public int getBufferPercentage() {
        // No buffering information is gathered, so 0 is reported.
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void start() {
    	if(mPlayer != null)
    		mPlayer.start();
    	else if (mVideoControl != null)
    		mVideoControl.start();
    }

    @Override
    public void pause() {
    	if(mPlayer != null)
    		mPlayer.pause();
    	else if(mVideoControl != null)
    		mVideoControl.pause();
    }

    @Override
    public int getDuration() {
        int duration = 0;
    	if(mPlayer != null)
    		duration = mPlayer.getDuration();
    	else if(mVideoControl != null)
    		duration =  mVideoControl.getDuration();
    	
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        int curPos = 0;
    	if(mPlayer != null)
    		curPos =  mPlayer.getCurrentPosition();
    	else if( mVideoControl != null)
    		curPos = mVideoControl.getCurrentPosition();

        return curPos;
    }

    @Override
    public void seekTo(int pos) {
    	// Unlike the other delegating methods, this seeks both targets when both are attached.
    	if(mPlayer != null)
    		mPlayer.seekTo(pos);
    	
    	if(mVideoControl != null)
    		mVideoControl.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
    	boolean isPlaying = false;
    	if(mPlayer != null)
    		isPlaying = mPlayer.isPlaying();
    	else if(mVideoControl != null)
    		isPlaying = mVideoControl.isPlaying();
        return isPlaying;
    }

    @Override
    public boolean canPause() {
        // Pause and seeking in both directions are reported as always available, whatever target
        // is attached.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

}
