/*
 * Base class for slide-element fragments, plus the shared pieces they use. Each subclass reads its
 * UI_Element_Properties subclass from the arguments under bundleKey_elementProperties and applies
 * it through setFragmentProperties. The base properties hold the element type, id, screen and
 * container bounding rects, an optional wrapper rect, rotation and initial z-index, and they sort
 * by z-index. Static helpers rotate a view, show an error dialog, set margins and build a
 * rounded-rect drawable. getPaddingBetweenWrapperAndContainer turns the wrapper and container
 * rects into the padding that subclasses apply to their views. An optional IUiFragmentEvents
 * listener is stored for subclasses to call.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvatra.einsteindesktop.R;


/**
 * Covers the Resources.getDrawable(int) call in getDrawableRoundedRect.
 */
@SuppressWarnings("deprecation")//due to use of Resources.getDrawable(int)
public abstract class Fragment_UI_Element_Ancestor extends Fragment
{

	/**
	 * Stays null until setUiFragmentEventsListener is called. Subclasses read it through
	 * getUiFragmentEventsListener.
	 */
	private IUiFragmentEvents mListener;				// event holder of interface to activity
	
	/**
	 * Key under which subclasses read their Parcelable properties from the fragment arguments.
	 */
	public static final String bundleKey_elementProperties = "properties";
	
	/**
	 * NewApi is suppressed because setRotation needs API 11, and the SDK check below guards that
	 * call.
	 */
	@SuppressLint("NewApi")
	protected static void rotateView(View viewToRotate, float rotationInDegress)
	{
		// Below API 11 the rotation is a zero-duration animation kept by fillAfter.
		// RotateAnimation(from, to) pivots at the view's top-left, while setRotation pivots at the
		// view's centre by default.
		if (Build.VERSION.SDK_INT < 11)
		{
			// -- for older devices, use an animation to set rotation of the view
			RotateAnimation mAnimation = new RotateAnimation(0f, rotationInDegress); // cw rotation
			mAnimation.setDuration(0); // insta-matic
			mAnimation.setFillAfter(true); // keep change after animation
			viewToRotate.startAnimation(mAnimation);
		}
		else
		{
			// -- for API level 11 and up use the simple setRotation method
			viewToRotate.setRotation(rotationInDegress);
		} 
	}
	
	/**
	 * Shows a dialog that can be cancelled and has one OK button. The null click listener means
	 * the button only dismisses the dialog.
	 */
	protected static void showErrorDialog(Context context, String title, String msg)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(context); 

		alert.setCancelable(true).setTitle(title).setMessage(msg).setPositiveButton(R.string.dialog_ok_btn, null);    
					
		final AlertDialog alertDialog = alert.create(); 
		alertDialog.show();
	}
	
	
	public enum EN_elementType
	{
		placeHolder, shape, audio, video, barGraph, lineGraph, text, bubbleText, image, QnAMultipleChoice, QnAOpenQuestion, QnAMatrix
	}
	

	/**
	 * Sorting a list of these orders it by ascending initial z-index, through compareTo below.
	 */
	public static class UI_Element_Properties implements Comparable<UI_Element_Properties>, Parcelable 
	{
		private EN_elementType elementType;
		/**
		 * Element id. IUiFragmentEvents callbacks identify an element by an int id.
		 */
		private int ElementId;

		// view bounding rect in the window coordinate system
		protected RectF elementBoundingRect_screenRelative = new RectF();
		// view bounding rect in the container coordinate system (i.e. slide without title bar or action bar, just the slide itself)
		protected RectF elementBoundingRect_containerRelative = new RectF();
		
		// the wrapper rect is optional 
		protected RectF elementBoundingRectWrapper_screenRelative;
		
		// -- false by default
		private boolean rotatable = false;
		
		/**
		 * Passed unchanged to rotateView, so a positive value turns the view clockwise.
		 */
		private float rotationAngle;		// in degrees
		
		// -- initial z-order of the element, used for sorting
		private int initial_Z_Index;

		/**
		 * Returns a copy, so callers cannot change the stored rect. The same holds for the other
		 * rect getters.
		 */
		public RectF getBoundingRect_ScreenRelative()
		{
			return new RectF(elementBoundingRect_screenRelative);
		}
		
		
		public void setBoundingRect_ScreenRelative(float left, float top, float right, float bottom)
		{
			this.elementBoundingRect_screenRelative.set(left, top, right, bottom);
		}

		
		/**
		 * Copies the optional wrapper rect, which is null unless a setter supplied it.
		 */
		public RectF getBoundingRectWrapper_ScreenRelative()
		{
			return new RectF(elementBoundingRectWrapper_screenRelative);
		}
		
		
		/**
		 * Stores a copy, so later changes to the caller's rect do not reach this element. Null
		 * clears the wrapper.
		 */
		public void setBoundingRectWrapper_ScreenRelative(RectF newBoundingRectWrapper_ScreenRelative)
		{
			if (newBoundingRectWrapper_ScreenRelative != null)
			{
				// -- create a new object and pass it to the element (to avoid entry point if the rect is changed from outside)
				this.elementBoundingRectWrapper_screenRelative = new RectF(newBoundingRectWrapper_ScreenRelative);
			}
			else
			{
				this.elementBoundingRectWrapper_screenRelative = null;
			}
		}

		
		public RectF getBoundingRect_ContainerRelative()
		{
			return new RectF(elementBoundingRect_containerRelative);
		}
		
		
		public void setBoundingRect_ContainerRelative(float left, float top, float right, float bottom)
		{
			this.elementBoundingRect_containerRelative.set(left, top, right, bottom);
		}

		
		public EN_elementType getElementType()
		{
			return elementType;
		}

		
		public void setElementType(EN_elementType elementType)
		{
			this.elementType = elementType;
		}

		
		public int getElementId()
		{
			return ElementId;
		}

		
		public void setElementId(int elementId)
		{
			ElementId = elementId;
		}

		
		/**
		 * Scales both rects about the origin. For example, left 10 and right 50 with xResizeRatio
		 * 2 become 20 and 100, so the width goes from 40 to 80. The wrapper rect is not scaled.
		 */
		public void resizeElement(float xResizeRatio, float yResizeRatio)
		{
			// -- resize the element bounding rect
			this.elementBoundingRect_screenRelative.left  *= xResizeRatio;
			this.elementBoundingRect_screenRelative.right *= xResizeRatio;
			this.elementBoundingRect_screenRelative.top 	*= yResizeRatio;
			this.elementBoundingRect_screenRelative.bottom *= yResizeRatio;
			
			// -- resize the element bounding rect
			this.elementBoundingRect_containerRelative.left  *= xResizeRatio;
			this.elementBoundingRect_containerRelative.right *= xResizeRatio;
			this.elementBoundingRect_containerRelative.top 	*= yResizeRatio;
			this.elementBoundingRect_containerRelative.bottom *= yResizeRatio;
		}

		
		@Override
		public int describeContents()
		{
			return 0;
		}

		
		
		public boolean isRotatable()
		{
			return rotatable;
		}


		public void setRotatable(boolean rotatable)
		{
			this.rotatable = rotatable;
		}


		public float getRotationAngle()
		{
			return rotationAngle;
		}


		public void setRotationAngle(float rotationAngle)
		{
			this.rotationAngle = rotationAngle;
		}


		
		public int getInitial_Z_Index()
		{
			return initial_Z_Index;
		}


		public void setInitial_Z_Index(int initial_Z_Index)
		{
			this.initial_Z_Index = initial_Z_Index;
		}


		/**
		 * Writes nothing, so none of the base fields travel through a parcel.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
		}


		@Override
		public int compareTo(UI_Element_Properties arg)
		{
			// A negative result puts this element first. For example, z 3 against z 5 gives -2, so
			// the lower z-index sorts earlier.
			return this.initial_Z_Index - arg.initial_Z_Index;
		}
	}
	
		
		  // method to be implemented
		public abstract void setFragmentProperties(final UI_Element_Properties props);
		
	
		/**
		 * Stores the listener, replacing any earlier one. Passing null clears it.
		 */
		public void setUiFragmentEventsListener(IUiFragmentEvents listener)
		{
			this.mListener = listener;
		}

		
		protected IUiFragmentEvents getUiFragmentEventsListener()
		{
			return mListener;
		}
		

	
	/**
	 * Left and top padding come straight from the container rect. Right and bottom are the
	 * wrapper's width and height minus the container rect's right and bottom edges. For example, a
	 * 200x100 wrapper with a container rect at left 10, top 5, width 150 and height 80 gives
	 * padding 10, 5, 40, 15. The properties need the wrapper rect set.
	 */
	protected Padding getPaddingBetweenWrapperAndContainer(final UI_Element_Properties elementProps)
	{
		RectF elementContainerRelative_boundingRect_ptr = elementProps.getBoundingRect_ContainerRelative();

		RectF elementWrapperBoundingRectOnScreen = elementProps.getBoundingRectWrapper_ScreenRelative();

		
		double WrapperWidth  = elementWrapperBoundingRectOnScreen.width();
		double WrapperHeight = elementWrapperBoundingRectOnScreen.height();
		
		// The int cast applies only to left, before the width is added. For example, left 10.7 and
		// width 50 give 60.0.
		double imgViewBoundingRect_Right 	= (int) elementContainerRelative_boundingRect_ptr.left + (elementContainerRelative_boundingRect_ptr.width());
		double imgViewBoundingRect_Bottom = (int) elementContainerRelative_boundingRect_ptr.top  + (elementContainerRelative_boundingRect_ptr.height());
		
		
		
		int pd_left   = (int)elementContainerRelative_boundingRect_ptr.left;
		int pd_top    = (int)elementContainerRelative_boundingRect_ptr.top;
		// A container rect that reaches past the wrapper edge yields a negative padding.
		int pd_right  = (int)(WrapperWidth - imgViewBoundingRect_Right);
		int pd_bottom = (int)(WrapperHeight - imgViewBoundingRect_Bottom);
		
		Padding padding = new Padding(pd_left, pd_top, pd_right, pd_bottom);
		return padding;
	}	
		
		
		/**
		 * Padding is an inner class, so each instance is tied to an enclosing fragment. Its fields
		 * are read directly by subclasses in this package.
		 */
		protected class Padding
		{
			final int paddingLeft;
			final int paddingTop;
			final int paddingRight;
			final int paddingBottom;
			
			public Padding(int pd_left, int pd_top, int pd_right, int pd_bottom)
			{
				paddingLeft   = pd_left;
				paddingTop    = pd_top;
				paddingRight  = pd_right;
				paddingBottom = pd_bottom;
			}
		}

		
		
		/**
		 * Change the view's margins
		 *
		 * @param view The View that needs margin changed
		 * @param leftpx left margin in pixels
		 * @param toppx top margin in pixels
		 * @param rightpx right margin in pixels
		 * @param bottompx bottom margin in pixels
		 */
		public static void setViewMargins (View view, int leftpx, int toppx, int rightpx, int bottompx)
		{
			ViewParent parent = view.getParent();
			
			ViewGroup.MarginLayoutParams originalParams = null;
			
			// Only LinearLayout and RelativeLayout parents are handled. With any other parent, or
			// no parent, originalParams stays null and the view is left unchanged.
			if (parent instanceof LinearLayout)
			{
				originalParams = (LinearLayout.LayoutParams) view.getLayoutParams();
				
				if (originalParams == null)
				{
					// A view with no layout params gets WRAP_CONTENT in both directions before the
					// margins are set.
					originalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);				
				}  
				
			}
			else if (parent instanceof RelativeLayout)
			{
				originalParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
				
				if (originalParams == null)
				{
					originalParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					
				}
			}
			
			if (originalParams != null)
			{
				originalParams.setMargins(leftpx, toppx, rightpx, bottompx);
				view.setLayoutParams(originalParams);
			}
		}
		
		
		public static Drawable getDrawableRoundedRect(Context context, int color, float cornerRadius, int strokeWidth, int strokeColor)
		{
			Resources resources = context.getResources();
			
			GradientDrawable mDrawable;
			// The shape_rounded_rect resource must load as a GradientDrawable, or this cast
			// throws.
			mDrawable = (GradientDrawable) resources.getDrawable(R.drawable.shape_rounded_rect);
			
			// -- make the drawable mutable to be able to customize it
			mDrawable = (GradientDrawable) mDrawable.mutate(); 
	
			mDrawable.setColor(color);
			mDrawable.setCornerRadius(cornerRadius);
			mDrawable.setStroke(strokeWidth, strokeColor); 
			
			return mDrawable;
		}


		/**
		 * Callbacks that name an element by its int id.
		 */
		public interface IUiFragmentEvents
		{
		    public void IUiFragmentEvents_moveToFront(int widgetUniqueId);
		    public void IUiFragmentEvents_moveToOldPosition(int widgetUniqueId);
		}

}
