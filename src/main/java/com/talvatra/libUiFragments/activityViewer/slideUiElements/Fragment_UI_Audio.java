/*
 * Plays one audio clip in a slide: onCreateView inflates the layout, creates a MediaPlayer, loads
 * the clip named by the parcelled properties and nests a Fragment_mediaController child that is
 * handed the same player. Loading resets the player, sets the path as the data source and prepares
 * it synchronously; onPrepared then gives the controller the clip duration and enables its pause
 * button. The player is released when the view is destroyed.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.libUiFragments.R;

import java.io.File;
import java.io.IOException;

public class Fragment_UI_Audio extends Fragment_UI_Element_Ancestor implements MediaPlayer.OnPreparedListener {
	private MediaPlayer mediaPlayer;
	private UI_Element_AudioView_Properties mAudioViewProps;
	View containerView;
	Fragment_mediaController fragmentMediaController;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.view_audio_view_layout, container, false);
		// Created before the properties are applied below, since loading a clip drives this
		// player.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		
		// Without properties no clip is loaded and the player stays idle.
		mAudioViewProps = (UI_Element_AudioView_Properties) getArguments().getParcelable(bundleKey_elementProperties);
		if(mAudioViewProps != null) setFragmentAccordingToProps();

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        fragmentMediaController = new Fragment_mediaController();
        
        Bundle tmp = new Bundle();
        tmp.putInt("dto", 0);
        fragmentMediaController.setArguments(tmp);
        
        fragmentMediaController.setMediaPlayer(mediaPlayer);

        transaction.add(containerView.getId(), fragmentMediaController, null);
        transaction.commit();
        
		return containerView;
	}
	
	@Override
	public void onDestroyView() {
		if(mediaPlayer != null) {
			// Nulling after release keeps a second onDestroyView from releasing the player again.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroyView();
	}
	
	public static class UI_Element_AudioView_Properties extends UI_Element_Properties implements Parcelable{
		private String filePath;
		
		public UI_Element_AudioView_Properties() {}
		
		private UI_Element_AudioView_Properties(Parcel in) {
			readFromParcel(in);			
		}
		
		/**
		 * Reads the one string writeToParcel wrote; the inherited fields are not carried through
		 * the parcel.
		 */
		public void readFromParcel(Parcel in) {
			filePath = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(filePath);
		}
		
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
	    public static final Parcelable.Creator<UI_Element_AudioView_Properties> CREATOR = new Parcelable.Creator<UI_Element_AudioView_Properties>() {
    		public UI_Element_AudioView_Properties createFromParcel(Parcel in) {
		    	return new UI_Element_AudioView_Properties(in); 
		    }
		    
		    public UI_Element_AudioView_Properties[] newArray(int size) {
		    	return new UI_Element_AudioView_Properties[size];
		    }
        };
	}

	public UI_Element_AudioView_Properties getGraphProps() {		
		return mAudioViewProps;
	}

	@Override
	public void setFragmentProperties(UI_Element_Properties properties) {
		// A wrong type throws before any field changes, so the loaded clip stays.
		if(!(properties instanceof UI_Element_AudioView_Properties))
			throw new ClassCastException("properties must be of type UI_Element_AudioView_Properties");
		
		mAudioViewProps = (UI_Element_AudioView_Properties) properties;
		
		setFragmentAccordingToProps();
	}
	
	private void setFragmentAccordingToProps(){
		audioMainLoad(mAudioViewProps.getFilePath());
	}
	
	private void audioMainLoad(String url){
		File tmpF = new File(url);
		
		try {
			// reset returns the player to idle so a new source can be set when properties are
			// applied again.
			mediaPlayer.reset();
			if(tmpF.exists())
				mediaPlayer.setDataSource(url);
			else
				mediaPlayer.setDataSource(url);
			mediaPlayer.prepare();
		} catch (IOException e) {			
			// A failed load is only printed; the player stays unprepared and no duration reaches
			// the controller.
			e.printStackTrace();
		}
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		fragmentMediaController.setDuration(mp.getDuration());
		fragmentMediaController.setPauseBtnEnabled(true);
	}
}
