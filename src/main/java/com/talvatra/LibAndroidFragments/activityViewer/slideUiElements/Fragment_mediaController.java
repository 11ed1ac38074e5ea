/*
 * Shows a play/pause button, a seek bar and elapsed/total time labels that drive whichever of a
 * MediaPlayer or a MediaPlayerControl was set, preferring the MediaPlayer when both are set. A
 * handler tied to this fragment runs two message loops. MSG_SHOW_PROGRESS refreshes the bar and
 * labels and reschedules itself while the view is showing and not being dragged. MSG_FADE_OUT
 * hides the view after the timeout given to show. The setters that touch views (setDuration,
 * setPauseBtnEnabled) need onCreateView to have run first, and the fragment also implements
 * MediaPlayerControl itself by forwarding each call to the chosen player.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvatra.libgraphfragments.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/*
 * The media controller is the UI for controlling media playing.
 * It drives either a MediaPlayer or a MediaPlayerControl, whichever is set.
 */
public class Fragment_mediaController extends Fragment implements MediaController.MediaPlayerControl{

	/**
	 * Lower bound in ms on the gap between progress refreshes, so a position just short of a whole
	 * second does not schedule an almost immediate repeat.
	 */
	private static final int SHOW_PROGRESS_MINIMAL_INTERVAL = 200;
	private View containerView;
	private MediaPlayer mPlayer;
	private ImageButton mPauseButton;
	private MediaController.MediaPlayerControl mVideoControl;
	/**
	 * Auto-hide delay in ms used by show(); 0 means the controller stays visible until hide() is
	 * called, and onCreateView then also skips its initial hide.
	 */
	private int sDefaultTimeout = 3000;
	/**
	 * True between show and hide; the progress loop only reschedules itself while this is set.
	 */
	private boolean mShowing;
	/**
	 * Set while the user's finger is on the seek bar; setProgress then returns 0 without touching
	 * the views, so the thumb is not moved under the finger.
	 */
	private boolean mDragging;
	private SeekBar mProgress;
	private TextView mEndTime, mCurrentTime;
	/**
	 * Shared buffer for stringForTime, cleared before each format so each result holds only one
	 * time.
	 */
	private StringBuilder    mFormatBuilder;
	private Formatter        mFormatter;
	private static final int MSG_FADE_OUT = 1;
	private static final int MSG_SHOW_PROGRESS = 2;
	/**
	 * Holds the fragment only weakly (see MediaControllerHandler), so queued delayed messages do
	 * not keep the fragment reachable.
	 */
	MediaControllerHandler mHandler = new MediaControllerHandler(this);

	//external settings
	public static final String bundleKey_defaultTimeOut = "dto";

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		// Get settings
		Bundle bundle = getArguments();		
		// Arguments may be absent; a missing key falls back to the current value, 3000 ms unless
		// setDefaultFadeTimeOut changed it before this point.
		if(bundle != null){
			this.sDefaultTimeout = bundle.getInt(bundleKey_defaultTimeOut,this.sDefaultTimeout);
		}
		//inflate UI
		containerView = inflater.inflate(R.layout.view_media_controller,container,false);

		//add listener to play btn.
		mPauseButton = (ImageButton)containerView.findViewById(R.id.btn_playPause);
		// Toggles whichever player is set and refreshes the icon, then shows the view and restarts
		// the auto-hide countdown; with no player set only the show happens.
		mPauseButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){
				//check which player is not null
				if(mPlayer != null){
					if(mPlayer.isPlaying()){
						pause();
					}else{
						start();
					}
					updatePausePlay();
				}else if(mVideoControl!=null){
					if(mVideoControl.isPlaying()){
						pause();
					}else{
						start();
					}
					updatePausePlay();
				}
				show(sDefaultTimeout);
			}
		});

		// Stays disabled until the host calls setPauseBtnEnabled(true).
		setPauseBtnEnabled(false);

		mProgress = (SeekBar)containerView.findViewById(R.id.seekBar_mediaprogress);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar bar){
				// Order matters: clearing mDragging first lets setProgress update the views again,
				// and the explicit MSG_SHOW_PROGRESS restarts the loop that onStartTrackingTouch
				// removed.
				mDragging = false;
				setProgress();
				updatePausePlay();
				show(sDefaultTimeout);

				// Ensure that progress is properly updated in the future.
				mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar){
				// Keeps the controller visible for an hour during the drag so the fade cannot hide
				// the bar mid-gesture; onStopTrackingTouch replaces this with the normal timeout,
				// since show removes any pending fade.
				show(60*60*1000);

				mDragging = true;

				// By removing these pending progress messages we make sure
				// that we won't update the progress while the user adjusts
				// the seekbar.
				mHandler.removeMessages(MSG_SHOW_PROGRESS);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromuser){
				// Only user drags seek, so progress set by setProgress does not feed back into
				// seekTo; the bar's units are milliseconds because its max is the duration.
				if (fromuser) {
					seekTo(progress);
					//update current time
					if (mCurrentTime != null)
						mCurrentTime.setText(stringForTime(progress));
				}
			}
		});

		// The formatter exists only from here on, and setDuration and stringForTime below depend
		// on it.
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder,Locale.getDefault());

		this.mEndTime = (TextView) containerView.findViewById(R.id.textView_mediaEnd);
		this.mCurrentTime = (TextView) containerView.findViewById(R.id.textView_mediaProgress);
		this.mCurrentTime.setText(this.stringForTime(0));
		// A max of 0 marks the duration as unknown; setProgress replaces it once a player reports
		// a duration above 0.
		this.setDuration(0); // will be updated by the progress messages
		if(this.sDefaultTimeout != 0){
			this.hide();
		}

		return containerView;
	}


	private void updatePausePlay(){
		if(mPlayer != null){
			if(mPlayer.isPlaying()){
				mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
			}else{
				mPauseButton.setImageResource(R.drawable.icon_media_controller_play);
			}
		}else if(mVideoControl!=null){
			if(mVideoControl.isPlaying()){
				mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
			}else{
				mPauseButton.setImageResource(R.drawable.icon_media_controller_play);
			}
		}
	}

	/**
	 * When both players are set, start, pause, the getters and the button use the MediaPlayer,
	 * while seekTo seeks both.
	 */
	public void setMediaPlayer(MediaPlayer player){
		this.mPlayer = player;
	}

	public void setVideoContorl(MediaPlayerControl videoView){
		this.mVideoControl = videoView;
	}

	/**
	 * Takes effect at the next show call; a fade already queued keeps its old delay.
	 */
	public void setDefaultFadeTimeOut(int fadeOutMs){
		this.sDefaultTimeout = fadeOutMs;
	}

	public void setDuration(int endDurationMs){
		this.mProgress.setMax(endDurationMs);
		this.mEndTime.setText(this.stringForTime(endDurationMs));
	}

	public void setPauseBtnEnabled(boolean isEnabled){
		this.mPauseButton.setEnabled(isEnabled);
	}

	/**
	 * Splits ms into h:mm:ss and drops the hours field below one hour, truncating partial seconds:
	 * 3725000 ms gives 1:02:05 and 65000 ms gives 01:05.
	 */
	private String stringForTime(int timeMs){
		int totalSeconds = timeMs / 1000;		
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours   = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}


	/**
	 * Called on the handler's thread through MediaControllerHandler.
	 */
	void handleMessage(Message msg){
		int pos;
		switch(msg.what) {
		case MSG_FADE_OUT:
			hide();
			break;
		case MSG_SHOW_PROGRESS:

			
			pos = setProgress();
			if(!mDragging && mShowing){				
				msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS);
				// Aims the next refresh at the next whole second of playback: pos 4300 gives 700
				// ms, while pos 4950 gives 50, which is raised to 200.
				int delay = Math.max(SHOW_PROGRESS_MINIMAL_INTERVAL, 1000 - (pos % 1000));
				mHandler.sendMessageDelayed(msg, delay);
				Log.d("Fragment_mediaController","MSG_SHOW_PROGRESS");
				updatePausePlay(); //update the paused/continue icon
			}
			break;
		}
	}

	private int setProgress(){
		// The && binds first, so this returns 0 when both players are null or while dragging; with
		// no player the loop then waits a full second.
		if(mVideoControl==null && mPlayer == null || mDragging){
			return 0;
		}
		int position = getCurrentPosition();
		int duration = getDuration();
		if(mProgress != null){
			if(duration > 0){
				// Fills in the max the first time a positive duration is known; later duration
				// changes reach only the end-time label below.
				if(mProgress.getMax() == 0){
					setDuration(duration); // duration was not set yet
				}				
				mProgress.setProgress(position);
			}
			int percent = getBufferPercentage();
			// getBufferPercentage here returns 0, so the secondary progress stays empty.
			mProgress.setSecondaryProgress(percent * 10);
		}
		if(mEndTime != null)
			mEndTime.setText(stringForTime(duration));
		if(mCurrentTime != null)
			mCurrentTime.setText(stringForTime(position));
		return position;
	}

	public void show(){
		setProgress();
		show(sDefaultTimeout);
	}

	/**
	 * Replaces any pending fade with one timeout ms away; a timeout of 0 leaves an earlier pending
	 * fade in place.
	 */
	public void show(int timeout){
		setProgress();		
		if(containerView != null){
			containerView.setVisibility(View.VISIBLE);
			mShowing = true;	
			//make sure the progress updates run
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			//update the hiding
			if(timeout != 0){
				Message msg = mHandler.obtainMessage(MSG_FADE_OUT);				
				mHandler.removeMessages(MSG_FADE_OUT);
				mHandler.sendMessageDelayed(msg, timeout);
			}
		}
	}

	public boolean isShowing(){
		return mShowing;
	}

	/**
	 * INVISIBLE keeps the view's layout space; the progress loop stops, but a pending fade message
	 * stays queued.
	 */
	public void hide(){
		if(containerView!=null){
			containerView.setVisibility(View.INVISIBLE);
		}
		if(mShowing){
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
			mShowing = false;
		}
	}

	/**
	 * Pauses and seeks to 0 without refreshing the views; the next progress message or show
	 * updates them.
	 */
	public void reset(){
		if(mPlayer!=null || mVideoControl!=null){
			pause();
			seekTo(0);
		}
	}



	//**********************************************************
	//    BELOW IS FOR MediaPlayerControl implementation
	//**********************************************************

	@Override
	public void start(){
		if(mPlayer != null){
			mPlayer.start();
		}else if(mVideoControl!=null){
			mVideoControl.start();
		}
	}

	@Override
	public void pause(){
		if(mPlayer!=null){
			mPlayer.pause();
		}else if(mVideoControl!=null){
			mVideoControl.pause();
		}
	}

	@Override
	public int getDuration(){
		// Returns 0 with no player, which setProgress treats as an unknown duration.
		return mPlayer!=null?mPlayer.getDuration() :
			mVideoControl!=null?mVideoControl.getDuration():0;
	}

	@Override
	public int getCurrentPosition(){
		return mPlayer!=null?mPlayer.getCurrentPosition():
			mVideoControl!=null?mVideoControl.getCurrentPosition():0;
	}

	/**
	 * Unlike the other forwarded calls, this seeks both players when both are set.
	 */
	@Override
	public void seekTo(int pos){
		if(mPlayer!=null){
			mPlayer.seekTo(pos);
		}
		if(mVideoControl!=null){
			mVideoControl.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying(){
		return mPlayer!=null?mPlayer.isPlaying():
			mVideoControl!=null?mVideoControl.isPlaying():false;
	}

	@Override
	public int getBufferPercentage(){
		return 0;
	}

	/**
	 * Fixed answers, whatever the player supports.
	 */
	@Override
	public boolean canPause(){
		return true;
	}

	@Override
	public boolean canSeekBackward(){
		return true;
	}

	@Override
	public boolean canSeekForward(){
		return true;
	}

	@Override
	public int getAudioSessionId(){
		return 0;
	}

	//handler
	static class MediaControllerHandler extends Handler{

		/**
		 * Once the fragment has been collected, messages still in the queue are dropped.
		 */
		private final WeakReference<Fragment_mediaController> mFragment;

		MediaControllerHandler(Fragment_mediaController fragment) {
			mFragment = new WeakReference<Fragment_mediaController>(fragment);
		}

		@Override
		public void handleMessage(Message msg){
			Fragment_mediaController fragment = mFragment.get();
			if(fragment != null){
				fragment.handleMessage(msg);
			}
		}
	}	
}
