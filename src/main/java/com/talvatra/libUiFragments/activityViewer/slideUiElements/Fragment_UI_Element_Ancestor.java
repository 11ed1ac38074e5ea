package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.RotateAnimation;

import com.talvatra.libUiFragments.R;

/**
 * ancestor for all ui elements appearing in a slide
 */
public abstract class Fragment_UI_Element_Ancestor extends Fragment {
	public enum EN_elementType {shape, audio, video, barGraph, lineGraph, text, bubbleText, image};
	
	/**
	 * This is the key under which each subclass reads its Parcelable properties from
	 * getArguments().
	 */
	public static final String bundleKey_elementProperties = "properties";
	
	/**
	 * Geometry and stacking data shared by all slide elements. Sorting a list of these puts it in
	 * back-to-front order.
	 */
	public static class UI_Element_Properties implements Comparable<UI_Element_Properties> {
		protected RectF elementBoundingRect_screenRelative = new RectF();
		protected RectF elementBoundingRect_containerRelative = new RectF();
		protected RectF elementBoundingRectWrapper_screenRelative;
		private EN_elementType elementType; 
		/** the z-index label. zero is the most back. */
		private int initial_Z_Index;
		private float rotationAngle;
		private boolean rotatable = false;
		private int ElementId;
		
		public UI_Element_Properties() {}
		
		/**
		 * Getters return copies and the setters copy values in, so callers never share the stored
		 * rectangles.
		 */
		public RectF getBoundingRect_ScreenRelative() {
			return new RectF(elementBoundingRect_screenRelative);
		}
		public void setBoundingRect_ScreenRelative(float left, float top, float right, float bottom) {
			elementBoundingRect_screenRelative.set(left, top, right, bottom);
		}
		
		public RectF getBoundingRectWrapper_ScreenRelative() {
			return new RectF(elementBoundingRectWrapper_screenRelative);
		}
		/**
		 * null clears the wrapper; any other rect is copied.
		 */
		public void setBoundingRectWrapper_ScreenRelative(RectF boundingRect) {
			if(boundingRect == null)
				elementBoundingRectWrapper_screenRelative = null;
			else
				elementBoundingRectWrapper_screenRelative = new RectF(boundingRect);
		}
		
		public RectF getBoundingRect_ContainerRelative() {
			return new RectF(elementBoundingRect_containerRelative);
		}
		public void setBoundingRect_ContainerRelative(float left, float top, float right, float bottom) {
			elementBoundingRect_containerRelative.set(left, top, right, bottom);
		}
		
		public EN_elementType getElementType() {
			return elementType;
		}
		public void setElementType(EN_elementType elementType) {
			this.elementType = elementType;
		}

		public int getElementId() {
			return ElementId;
		}
		public void setElementId(int elementId) {
			this.ElementId = elementId;
		}

		/**
		 * Both rectangles scale about the origin. Example: left 100 and right 300 with ratioWidth
		 * 1.5 become 150 and 450. The wrapper rect and the rotation are left unchanged.
		 */
		public void resizeElement(float ratioWidth, float ratioHeight){
			elementBoundingRect_screenRelative.left *= ratioWidth;
			elementBoundingRect_screenRelative.right *= ratioWidth;
			elementBoundingRect_screenRelative.top *= ratioHeight;
			elementBoundingRect_screenRelative.bottom *= ratioHeight;

			elementBoundingRect_containerRelative.left *= ratioWidth;
			elementBoundingRect_containerRelative.right *= ratioWidth;
			elementBoundingRect_containerRelative.top *= ratioHeight;
			elementBoundingRect_containerRelative.bottom *= ratioHeight;
		}
		
		/** returns boolean indicating whether the ui element is rotatable */
		public boolean isRotatable() {
			return rotatable;
		}
		/** sets whether the ui element is rotatable */
		public void setRotatable(boolean rotatable) {
			this.rotatable = rotatable;
		}
		
		/** returns rotation angle in degrees */
		public float getRotationAngle() {
			return this.rotationAngle;
		}
		/** sets rotation angle in degrees */
		public void setRotationAngle(float rotation_angle) {
			this.rotationAngle = rotation_angle;
		}
		public int getInitial_Z_Index() {
			return initial_Z_Index;
		}
		/** zero is the most back */
		public void setInitial_Z_Index(int initial_Z_Index) {
			this.initial_Z_Index = initial_Z_Index;
		}

		// comparable implementation using initial_ZIndex (back to front)
		@Override
		public int compareTo(UI_Element_Properties another) {
			// The result is negative when this element lies further back than another.
			return initial_Z_Index - another.initial_Z_Index;
		}
	}
	
    /** sets fragment properties and refreshes the fragment based on the properties.
     * See UI_Element_AudioView_Properties */
    public abstract void setFragmentProperties(UI_Element_Properties properties);

	@SuppressLint("NewApi")
	protected static void rotateView(View view, float rotationAngle) {
		// View.setRotation exists only from API 11. Below that, a zero-duration RotateAnimation
		// with fillAfter holds the rotated drawing; it changes only how the view is drawn.
		if(Build.VERSION.SDK_INT < 11) {
			RotateAnimation anim = new RotateAnimation(0, rotationAngle);
			anim.setDuration(0);
			anim.setFillAfter(true);
			view.startAnimation(anim);
		}
		else
			view.setRotation(rotationAngle);
	}
	
	
	
	/* listener interface and methods*/
	public interface IUiFragmentEvents{
		/** should move a UiFragment (that must have been moved before) to another slot (a less front slot) if some conditions are met*/
		void IUiFragmentEvents_moveToOldPosition(int fragmentCreatedFor_in_editMode_pos);
		/** should move a UiFragment to another slot (a more front slot) */
		void IUiFragmentEvents_moveToFront(int fragmentCreatedFor_in_editMode_pos);
	}
	private IUiFragmentEvents mListener;
	
	/**
	 * There is one listener per fragment. A new one replaces the old one, and null clears it.
	 */
	public void setUiFragmentEventsListener(IUiFragmentEvents listener) {
		this.mListener = listener;
	}
	protected IUiFragmentEvents getUiFragmentEventsListener() {
		return mListener;
	}
	
	/**
	 * static method.
	 */
	public static android.app.AlertDialog showErrorDialog(Context context, String errorServerCode, String errorDetailsForDebugging){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog dialog;
		
		builder.setCancelable(true)
		.setTitle(errorServerCode)
		.setMessage(errorDetailsForDebugging)
		.setPositiveButton(R.string.dialog_ok_btn, null);

		dialog = builder.create();
		dialog.show();		
		
		return dialog;
	}
}
