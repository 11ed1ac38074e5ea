/*
 * Hosts a View_Shape that is built in code rather than inflated from a layout. onCreateView
 * creates the view, reads the shape properties from the arguments and passes them on through
 * setFragmentProperties, which stores them and hands them to the view with setShapeProps. The
 * shape properties add a shape type, a colour and an arrow-head angle to the base element
 * properties. Their writeToParcel writes nothing.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_UI_Shape extends Fragment_UI_Element_Ancestor
{

	// instance members
	private View_Shape 						shapeView;
	/**
	 * The last properties passed to setFragmentProperties. They are also handed on to shapeView.
	 */
	private UI_Element_Shape_Properties		mShapeProps;
	
	/**
	 * A public constructor with no arguments, which Android needs to recreate a fragment.
	 */
	public Fragment_UI_Shape()
	{
		
	}
	
  //////////////////////////////////////////////////////////////////////////////////////////////
  //------------------------------------------ Life Cycle methods ----------------------------//
  //------------------------------------------------------------------------------------------//
	
	
    @SuppressLint("NewApi") public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// shapeView must exist before setFragmentProperties, because that method passes the
    	// properties to it.
    	shapeView = new View_Shape(getActivity());
    	
        // -- initialize the component
        final Bundle bundle = this.getArguments();
		// The fragment must have arguments set, or getArguments returns null and this line throws.
		final UI_Element_Shape_Properties props = bundle.getParcelable(bundleKey_elementProperties);
		if (props != null)
		{
			// -- assign and display the element according to the properties
			setFragmentProperties(props);
		}
		
        return shapeView; 
    }
    
    
	  //////////////////////////////////////////////////////////////////////////////////////////////
	  //------------------- implementation of the fragment UI element ancestor -------------------//
	  //------------------------------------------------------------------------------------------//
		
		@Override
		public void setFragmentProperties(UI_Element_Properties props)
		{
			// A null argument also fails this instanceof test and throws.
			if (props instanceof UI_Element_Shape_Properties == false)
			{
				throw new ClassCastException("properties must be of type UI_Element_Shape_Properties");
			}
			
			mShapeProps = (UI_Element_Shape_Properties) props;
			
			// -- set up the fragment according to the passed data
			shapeView.setShapeProps(mShapeProps);
		}
		
		
		////////////////////////////////////////////////////////////////////////////////////
		//////////////////////////// class UI_Element_Shape_Properties /////////////////////
		////////////////////////////////////////////////////////////////////////////////////
	
		
		public static class UI_Element_Shape_Properties extends UI_Element_Properties implements Parcelable
		{
					
				  /**
				   * Which of the EN_SimpleShapeType kinds this element holds.
				   */
				  private 	EN_SimpleShapeType		shapeType;

				  /**
				   * Colour stored as an int.
				   */
				  private 	int						shapeColor;

				  private 	float					arrowHeadAngle;

					public UI_Element_Shape_Properties()
					{
						super();
					}


					@Override
					public int describeContents()
					{
						return 0;
					}

					
					// getters and setters
					public EN_SimpleShapeType getShapeType()
					{
						return shapeType;
					}


					public void setShapeType(EN_SimpleShapeType shapeType)
					{
						this.shapeType = shapeType;
					}


					public int getShapeColor()
					{
						return shapeColor;
					}


					public void setShapeColor(int shapeColor)
					{
						this.shapeColor = shapeColor;
					}


					public float getArrowHeadAngle()
					{
						return arrowHeadAngle;
					}


					public void setArrowHeadAngle(float arrowHeadAngle)
					{
						this.arrowHeadAngle = arrowHeadAngle;
					}


					/**
					 * Writes nothing, so neither these fields nor the base fields travel through a
					 * parcel.
					 */
					@Override
					public void writeToParcel(Parcel dest, int flags)
					{
					}
		}


		/**
		 * The four shape kinds a shape element can hold.
		 */
		public enum EN_SimpleShapeType
		{
		  oval, rect, isosceles_triangle, arrow
		}

}
