/*
 * Shows one image in a slide, decoded from the file path in its parcelled properties or, when that
 * file is absent, a static default bitmap shared by every instance. onCreate makes sure that
 * default exists, onCreateView finds the ImageView and applies the properties, and
 * setFragmentProperties can apply new ones later. Applying them sets the bitmap, pads the view so
 * the image sits at its container-relative box inside the wrapper, then rotates it. onDestroy
 * recycles the shown bitmap unless it is the shared default.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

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

import com.talvatra.libUiFragments.R;
import com.albeBex.ImageUtils;
import com.albeBex.Utils;

public class Fragment_UI_Image extends Fragment_UI_Element_Ancestor {
	private UI_Element_ImageView_Properties mImageViewProps;
	private ImageView mImageview;
	/**
	 * Class-wide, so a bitmap set here or decoded once in onCreate serves all image fragments
	 * until it is recycled or replaced.
	 */
	private static Bitmap mDefaultImg;
	
	public static class UI_Element_ImageView_Properties extends UI_Element_Properties implements Parcelable{
		private String imagePath;
		
		public UI_Element_ImageView_Properties() {}
		
		private UI_Element_ImageView_Properties(Parcel in) {
			readFromParcel(in);
		}
		
		public void readFromParcel(Parcel in) {
			imagePath = in.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(imagePath);
		}		

		@Override
		public int describeContents() {
			return 0;
		}
		
	    public static final Parcelable.Creator<UI_Element_ImageView_Properties> CREATOR = new Parcelable.Creator<UI_Element_ImageView_Properties>() {
	        public UI_Element_ImageView_Properties createFromParcel(Parcel in) {
	        	return new UI_Element_ImageView_Properties(in); 
	        	}
	
	        public UI_Element_ImageView_Properties[] newArray(int size) {
	        	return new UI_Element_ImageView_Properties[size];
	        	}
        };
        
        public String getImagePath() {
			return imagePath;
		}
		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
	}
	
	/**
	 * onDestroy compares against the default current at destroy time, not the one current when an
	 * image was set.
	 */
	public static void setDefaultImage(Bitmap defaultImg) {
		mDefaultImg = defaultImg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared default may have been recycled elsewhere. So
		// a recycled default is decoded again here, before any view of this instance uses it.
		if( mDefaultImg == null || mDefaultImg.isRecycled())
			mDefaultImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View containerView = inflater.inflate(R.layout.view_image_view_layout, container, false);
		// The ImageView must be looked up before the properties are applied, because
		// setFragmentAccordingToProps writes to it.
		mImageview = (ImageView)containerView.findViewById(R.id.imageView1);
		UI_Element_ImageView_Properties props = (UI_Element_ImageView_Properties) getArguments().getParcelable(bundleKey_elementProperties);
		if(props != null) setFragmentProperties(props);
		return containerView;
	}	

	public UI_Element_ImageView_Properties getGraphProps() {		
		return mImageViewProps;
	}

	@Override
	public void setFragmentProperties(UI_Element_Properties properties) {
		if(!(properties instanceof UI_Element_ImageView_Properties))
			throw new ClassCastException("properties must be of type UI_Element_ImageView_Properties");
		mImageViewProps = (UI_Element_ImageView_Properties) properties;
		setFragmentAccordingToProps();
	}
	
	private void setFragmentAccordingToProps(){
		// The target size is the container-relative box truncated to whole pixels, e.g. 200.9 wide
		// becomes 200; it is the size handed to the sampled decode.
		int reqWidth = (int) mImageViewProps.getBoundingRect_ContainerRelative().width();
		int reqHeight = (int)mImageViewProps.getBoundingRect_ContainerRelative().height();
		
		Bitmap toShow = Utils.isFileExists(mImageViewProps.getImagePath()) ?
				ImageUtils.decodeSampledBitmapFromFile(mImageViewProps.getImagePath(), reqWidth, reqHeight) :
				mDefaultImg;
        
        mImageview.setImageBitmap(toShow);        
		
        RectF containerEl = mImageViewProps.getBoundingRect_ContainerRelative();
        RectF wrapper = mImageViewProps.getBoundingRectWrapper_ScreenRelative();
        double screenAvailableSpace_width = wrapper.width();
        double screenAvailableSpace_height = wrapper.height();
        int paddingLeft = (int)containerEl.left; 
		int paddingTop = (int)containerEl.top;
		// Padding fills the wrapper around the box: with a 400x300 wrapper and a box at left 50,
		// top 20, 200 wide and 100 high, the padding is 50, 20, 150 and 180.
		double paddingRight = screenAvailableSpace_width - (paddingLeft + containerEl.width());
		double paddingBottom = screenAvailableSpace_height - (paddingTop + containerEl.height());
		mImageview.setPadding(paddingLeft, paddingTop, (int)paddingRight, (int)paddingBottom);
		
		rotateView(mImageview, mImageViewProps.getRotationAngle());
	}
	
	@Override
	public void onDestroy() {
		// The shown bitmap is recycled unless it is the static default, which other image
		// fragments may still display.
		Drawable dd = mImageview.getDrawable();
		// A null drawable fails the instanceof test, so an empty ImageView skips recycling.
		if(dd instanceof BitmapDrawable && ((BitmapDrawable)dd).getBitmap() != mDefaultImg)
			((BitmapDrawable)dd).getBitmap().recycle();
				
		super.onDestroy();
	}	
}
