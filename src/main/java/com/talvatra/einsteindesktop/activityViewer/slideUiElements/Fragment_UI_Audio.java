/*
 * Plays one audio file through a MediaPlayer and puts a child Fragment_mediaController over the
 * layout to control playback. onCreateView creates the player, reads the audio properties from the
 * fragment arguments and loads the file: it resets the player, sets the data source and calls
 * prepare. onPrepared then gives the controller the duration, enables its pause button and may
 * delete the file. The player, the controller and the properties are shared instance state.
 * Teardown hides the controller and releases the player in onDestroyView, then tries to stop the
 * player in onDestroy.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.einsteindesktop.R;

import java.io.File;
import java.io.IOException;

public class Fragment_UI_Audio extends Fragment_UI_Element_Ancestor implements MediaPlayer.OnPreparedListener
{

	private static final String TAG = Fragment_UI_Audio.class.getName();
	
	/**
	 * Holds the file path and the delete-after-use flag. It stays null until the arguments or
	 * setFragmentProperties supply it.
	 */
	private	UI_Element_AudioView_Properties mAudioViewProps;	  
	
	View containerView;
	Fragment_mediaController fragmentMediaController;
	/**
	 * Created in onCreateView and released in onDestroyView, so it is usable only between those
	 * two calls.
	 */
	private MediaPlayer mediaPlayer;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        containerView = inflater.inflate(R.layout.view_audio_view_layout, container,false);    
                
        // -- setup a media player
		mediaPlayer = new MediaPlayer();
		// The listener is registered before any load, so the loading steps below can report
		// through onPrepared.
		mediaPlayer.setOnPreparedListener(this);
        
        // -- initialize the component
        final Bundle bundle = this.getArguments();
		// The key equals bundleKey_elementProperties in the ancestor. The fragment must have
		// arguments set, or getArguments returns null and this line throws.
		mAudioViewProps = bundle.getParcelable("properties");
		if (mAudioViewProps != null)
		{
			setFragmentAccordingToProps();
		}
		
		// -- install a media controller that will be floating above all the media UI controls
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		fragmentMediaController = new Fragment_mediaController();
		Bundle args = new Bundle();
	    args.putInt("dto", 0);
	    fragmentMediaController.setArguments(args);
		
		// The controller gets the same player instance this fragment prepares and later releases,
		// so both act on one shared player.
		fragmentMediaController.setMediaPlayer(mediaPlayer);
		
		// Adds the controller into the view whose id matches the inflated root, with no tag.
		transaction.add(containerView.getId(), fragmentMediaController, null);
		transaction.commit();
		
        return containerView; 
    }
    

	/**
	 * Returns the stored audio properties, or null before any were set.
	 */
	public UI_Element_AudioView_Properties getGraphProps()
	{
	    return this.mAudioViewProps;
	} 	
	
    		 
		/////////////////////////////////////////////////////////////////////////////////////
		/////////////// implementation of the fragment UI element ancestor //////////////////
		/////////////////////////////////////////////////////////////////////////////////////
	
		@Override
		public void setFragmentProperties(UI_Element_Properties properties)
		{
			// instanceof is false for null as well, so a null argument also ends in the
			// ClassCastException.
			if (properties instanceof UI_Element_AudioView_Properties == false)
			{
				throw new ClassCastException("properties must be of type UI_Element_AudioView_Properties");
			}
			
			UI_Element_AudioView_Properties txt_props = ((UI_Element_AudioView_Properties)properties);
			this.mAudioViewProps = txt_props;
			
			// -- set up the fragment according to the passed data
			setFragmentAccordingToProps();
		}
		
		
		/**
		 * Needs mAudioViewProps set. Whenever the path is non-null it also needs mediaPlayer,
		 * which exists only after onCreateView.
		 */
		private void setFragmentAccordingToProps()
		{
			String filePath = mAudioViewProps.getFilePath(); 
			
			audioMainLoad(filePath);
		}


		/**
		 * This function is responsible to load an audio file to the media player and immediately prepare it for play<br>
		 * @param filePath - the path of the audio file to open
		 */
		private void audioMainLoad(String filePath)
		{
			// With a null path the player stays unloaded, onPrepared never runs and the controller
			// gets no duration.
			if (null == filePath)
			{
				return;
			}
			
			File fl = new File(filePath);
			
			try
			{
				// Reset returns the player to the idle state, which setDataSource needs when a
				// file was loaded before.
				mediaPlayer.reset();
				if (fl.exists())
				{
					mediaPlayer.setDataSource(filePath);
				} 
				else
				{
					mediaPlayer.setDataSource(filePath);
				}
				
				// prepare blocks the calling thread until the player is ready. An IOException is
				// only printed, which leaves the player unprepared.
				mediaPlayer.prepare();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}	


		@Override
		public void onPrepared(MediaPlayer mp)
		{
			// getDuration reports milliseconds.
			fragmentMediaController.setDuration(mp.getDuration());
			fragmentMediaController.setPauseBtnEnabled(true);
			
			// Deletion happens only here, after the player has prepared from the file.
			deleteLocalFileIfNeeded();
		}
		
        		
		@Override
		public void onDestroyView()
		{
			// The controller's progress loop reads the player, so it stops before the release.
			fragmentMediaController.hide();
			// After release the player cannot be used again. The stop call in onDestroy, which
			// runs after onDestroyView, then meets a released player, and its
			// IllegalStateException is caught there.
			mediaPlayer.release();
			
			super.onDestroyView();
		}
		
		
		@Override
		public void onDestroy()
		{
			try
			{
				mediaPlayer.stop();
			} 
			catch (IllegalStateException exc)
			{
				// -- the player was not in a state that allows stopping - ignore
			}
			
			super.onDestroy();
		}

		
		
		
		//---------------------------------------------------------------------------------
		// ----- internal class contains the properties needed for playing the audio ------
		//---------------------------------------------------------------------------------
		
		public static class UI_Element_AudioView_Properties extends UI_Element_Properties implements Parcelable
		{
			/**
			 * Path handed to MediaPlayer.setDataSource. When the flag below is set, the file is
			 * also deleted.
			 */
			private String filePath;
			/**
			 * When true, onPrepared deletes the file at filePath.
			 */
			private boolean isDeleteFileAfterUsage;
			
			public UI_Element_AudioView_Properties()
			{
				super();
				
			}

			
			/**
			 * Used only by CREATOR to rebuild an instance from a parcel.
			 */
			private UI_Element_AudioView_Properties(Parcel in)
			{
				readFromParcel(in);
			}
			
			
			public void readFromParcel(Parcel in) 
			{
				// Reads in the same order writeToParcel writes: the string first, then the int.
				filePath = in.readString();
				int boolInt = in.readInt();
				// Any nonzero int reads as true.
				isDeleteFileAfterUsage = (boolInt != 0);
			}

			
			@Override
			public int describeContents()
			{
				return 0;
			}

		
			@Override
			public void writeToParcel(Parcel dest, int flags)
			{
				// Only these two fields are written. The base-class fields such as element type,
				// id and rects are not part of the parcel.
				dest.writeString(filePath);
				// The boolean travels as an int, 1 or 0, because it is written with writeInt.
				dest.writeInt(isDeleteFileAfterUsage ? 1 : 0);
			}
			
			
			/**
			 * Parcelable requires this static CREATOR to rebuild instances, for example when
			 * getParcelable reads the arguments.
			 */
			public static final Parcelable.Creator<UI_Element_AudioView_Properties> CREATOR = new Parcelable.Creator<UI_Element_AudioView_Properties>() 
			{
													public UI_Element_AudioView_Properties createFromParcel(Parcel in) 
													{
														return new UI_Element_AudioView_Properties(in);
													}

													public UI_Element_AudioView_Properties[] newArray(int size) 
													{
														return new UI_Element_AudioView_Properties[size];
													}
											   };

				  
			// getters and setters
			public String getFilePath()
			{
				return filePath;
			}

			/**
			 * The path and the delete flag are always set together.
			 */
			public void setFilePath(String filePath, boolean isDeleteFileAfterUsage)
			{
				this.filePath = filePath;
				this.isDeleteFileAfterUsage = isDeleteFileAfterUsage;
			}

			public boolean getIsDeleteFileAfterUsage()
			{
				return isDeleteFileAfterUsage;
			}
		}


		/**
		 * Needs mAudioViewProps set. Any result of delete is ignored, so a missing file passes
		 * silently.
		 */
		private void deleteLocalFileIfNeeded()
		{
			if (mAudioViewProps.getIsDeleteFileAfterUsage() == true)
			{
				// -- delete the file from the file system
				File fileToDelete = new File(mAudioViewProps.getFilePath());
				fileToDelete.delete();
			}
		}


}
