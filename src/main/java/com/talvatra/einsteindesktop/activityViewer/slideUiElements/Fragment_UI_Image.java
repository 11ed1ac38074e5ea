/*
 * Shows an image file in an ImageView. The image is decoded for the width and height of the
 * element's container-relative rect, and a shared default bitmap is shown when the file does not
 * exist. After display, the file may be deleted, the padding from the ancestor's
 * wrapper-to-container calculation is applied, and the view is rotated by the property angle. The
 * default bitmap is static, so all instances share it. onCreate decodes it again when it is
 * missing or recycled, and onDestroy recycles the shown bitmap unless it is that shared one.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.utils.ImageUtils;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.File;

public class Fragment_UI_Image extends Fragment_UI_Element_Ancestor
{
	
	/**
	 * Set by setFragmentProperties. It stays null before then.
	 */
	private		UI_Element_ImageView_Properties 	mImageViewProps;
	/**
	 * The image view that setFragmentAccordingToProps draws into. It exists only after
	 * onCreateView.
	 */
	private		ImageView 							mImageview;

	/**
	 * Static, so one bitmap is shared by every instance of this fragment. onDestroy never recycles
	 * it.
	 */
	private		static Bitmap 						mDefaultImg = null;
	
	
	  //////////////////////////////////////////////////////////////////////////////////////////////
	  //------------------------------------------ Life Cycle methods ----------------------------//
	  //------------------------------------------------------------------------------------------//

	
	@Override
    public void onCreate (Bundle savedInstanceState)
    {	
        // onCreate runs before onCreateView, so the default bitmap is ready before
        // setFragmentAccordingToProps can fall back to it.
        super.onCreate(savedInstanceState);
        
        // onDestroy recycles the bitmap the view shows, but never this shared one. It is still
        // decoded again whenever it is found recycled.
        if ((mDefaultImg == null) || (mDefaultImg.isRecycled()))
        {
        	// -- load the default image from the resources
        	mDefaultImg = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher);
        }        
		
    } 
	
	
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // -- "inflate" the image view part, and add as the container content
    	View returnFrag = inflater.inflate(R.layout.view_image_view_layout, container,false);   
        
        // mImageview must be found before setFragmentProperties below, because applying the
        // properties draws into it.
        mImageview = (ImageView) returnFrag.findViewById(R.id.imageView1);
        
        // -- initialize the component
        final Bundle bundle = this.getArguments();
		// The fragment must have arguments set, or getArguments returns null and this line throws.
		final UI_Element_ImageView_Properties props = bundle.getParcelable(bundleKey_elementProperties);
		if (props != null)
		{
			// -- assign and display the element according to the properties
			setFragmentProperties(props);
		}
		
        return returnFrag; 
    }

	
    

	
	  //////////////////////////////////////////////////////////////////////////////////////////////
	  //------------------------------------------- getters / setters ----------------------------//
	  //------------------------------------------------------------------------------------------//
    
	
	public	UI_Element_ImageView_Properties getGraphProps()
	{
	    // Returns the image properties, or null before any were set.
	    return this.mImageViewProps;
	} 	
	 
		 
	  //////////////////////////////////////////////////////////////////////////////////////////////
	  //------------------------- implementation of the fragment UI element ancestor -------------//
	  //------------------------------------------------------------------------------------------//

		
		@Override
		public void setFragmentProperties(final UI_Element_Properties props)
		{
			// A null argument also fails this instanceof test and throws.
			if (props instanceof UI_Element_ImageView_Properties == false)
			{
				throw new ClassCastException("properties must be of type UI_Element_ImageView_Properties");
			}
			
			mImageViewProps = (UI_Element_ImageView_Properties) props;
			
			// -- set up the fragment according to the passed data
			setFragmentAccordingToProps();
		}
		
		
		/**
		 * Works in this order: decode, display, optional file delete, padding, rotation. The
		 * required size is truncated to int; for example, a rect 120.9 wide gives reqWidth 120.
		 */
		private void setFragmentAccordingToProps()
		{
			// -- calculate the required dimensions for the image
			RectF imgContainerRect = mImageViewProps.getBoundingRect_ContainerRelative();
			int reqWidth  = (int) imgContainerRect.width();
			int reqHeight = (int) imgContainerRect.height();
			
			Bitmap bitmap_ptr = null;
			boolean deleteFile = false;
			
			if (Utils.isFileExists(mImageViewProps.getImagePath()))
			{
				// Passes the required width and height to ImageUtils along with the path.
				bitmap_ptr = ImageUtils.decodeSampledBitmapFromFile(mImageViewProps.getImagePath(), reqWidth, reqHeight);
			}
			else
			{
				// A missing file shows the shared default image, and that bitmap is never recycled
				// in onDestroy.
				bitmap_ptr = mDefaultImg;
			}
			
			mImageview.setImageBitmap(bitmap_ptr);
			
			// The delete runs after decoding, so the bitmap already shown stays valid. Deleting
			// when the file did not exist has no effect.
			deleteFile = mImageViewProps.getIsDeleteImageAfterUsage();
			if (deleteFile == true)
			{
				// -- delete the image file 
				new File(mImageViewProps.getImagePath()).delete();
			}	// if (deleteFile == true)
			
			
			// -- set the padding
			Padding img_paddings = getPaddingBetweenWrapperAndContainer(mImageViewProps);
			// Padding comes from the wrapper rect, so the properties need a wrapper set.
			mImageview.setPadding(img_paddings.paddingLeft, img_paddings.paddingTop, img_paddings.paddingRight, img_paddings.paddingBottom);
			
			// -- set the rotation angle
			float newAngle = mImageViewProps.getRotationAngle();
			// On API 11 and up this calls setRotation. On older devices it runs a zero-duration
			// animation.
			rotateView(mImageview, newAngle);

		}
		
		
		@Override
		public void  onDestroy()
		{
			 // -- before exiting the fragment we'll recycle the bitmap - if it still  exists
			 Drawable drawablePtr = mImageview.getDrawable();
			 
			 // Only a BitmapDrawable has a bitmap to recycle here.
			 if ((drawablePtr != null) && (drawablePtr instanceof BitmapDrawable))
			 {
				 Bitmap bitmap_ptr = ((BitmapDrawable) drawablePtr).getBitmap();
				 
				 // The shared default is skipped because other instances may still show it.
				 if ((bitmap_ptr != null) && (bitmap_ptr != mDefaultImg))
				 {
					 bitmap_ptr.recycle();
				 }
			 }
			
			 super.onDestroy();
		}
		
		
		/////////////////////////////////////////////////////////////////////////////////////
		///////////////////// internal class UI_Element_ImageView_Properties ///////////////
		/////////////////////////////////////////////////////////////////////////////////////
		
		public static class UI_Element_ImageView_Properties extends UI_Element_Properties implements Parcelable
		{
			
			/**
			 * Path of the image file to decode. It is also the file deleted when the flag below is
			 * set.
			 */
			private String		imagePath;
			
			/**
			 * When true, setFragmentAccordingToProps deletes the file right after decoding it.
			 */
			private boolean		deleteImageFileAfterUsage;
			
			
			public UI_Element_ImageView_Properties()
			{
				super();
			}

			
			/**
			 * Used only by CREATOR to rebuild an instance from a parcel.
			 */
			private UI_Element_ImageView_Properties(Parcel in)
			{
				readFromParcel(in);
			}
			
			
			public void readFromParcel(Parcel in) 
			{
				// Reads in the order writeToParcel writes: the string, then the int.
				imagePath = in.readString();
				int boolInt = in.readInt();
				deleteImageFileAfterUsage = (boolInt != 0);
			}

			
			@Override
			public int describeContents()
			{
				return 0;
			}

			
			@Override
			public void writeToParcel(Parcel dest, int flags)
			{
				// Only the path and the flag are written. The base-class rects, id and rotation
				// are not part of the parcel.
				dest.writeString(imagePath);
				// The boolean travels as an int, 1 or 0, because it is written with writeInt.
				dest.writeInt(deleteImageFileAfterUsage ? 1 : 0);
			}
			
			
			/**
			 * Parcelable requires this static CREATOR to rebuild instances from a parcel.
			 */
			public static final Parcelable.Creator<UI_Element_ImageView_Properties> CREATOR = new Parcelable.Creator<UI_Element_ImageView_Properties>() 
			{
											public UI_Element_ImageView_Properties createFromParcel(Parcel in) 
											{
												return new UI_Element_ImageView_Properties(in);
											}

											public UI_Element_ImageView_Properties[] newArray(int size) 
											{
												return new UI_Element_ImageView_Properties[size];
											}
	
										};

			
			// getters and setters
			public String getImagePath()
			{
				return imagePath;
			}

			
			/**
			 * The path and the delete flag are always set together.
			 */
			public void setImagePath(String imagePath, boolean deleteImageFileAfterUsage)
			{
				this.imagePath = imagePath;
				this.deleteImageFileAfterUsage = deleteImageFileAfterUsage;
			}

			
			public boolean getIsDeleteImageAfterUsage()
			{
				return deleteImageFileAfterUsage;
			}
		}
		
		

}
