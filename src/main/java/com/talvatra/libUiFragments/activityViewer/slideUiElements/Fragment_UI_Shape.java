/*
 * Shows one simple shape in a slide by building a View_Shape in code and forwarding the shape
 * properties to it; those properties add a shape kind, a colour and an arrow-head angle to the
 * common element fields.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_UI_Shape extends Fragment_UI_Element_Ancestor {
	/**
	 * The shape kinds a View_Shape can be given through setShapeType.
	 */
	public enum EN_SimpleShapeType {oval, rect, isosceles_triangle, arrow};
	
	private View_Shape shapeView;
	private UI_Element_Shape_Properties mShapeProps;
	
	public static class UI_Element_Shape_Properties extends UI_Element_Properties implements Parcelable{		
		private EN_SimpleShapeType shapeType;
		private int shapeColor;
		private float arrowHeadAngle;

		public UI_Element_Shape_Properties() {}
		
		public EN_SimpleShapeType getShapeType() {
			return shapeType;
		}
		public void setShapeType(EN_SimpleShapeType shapeType) {
			this.shapeType = shapeType;
		}
		
		public int getShapeColor() {
			return shapeColor;
		}
		public void setShapeColor(int shapeColor) {
			this.shapeColor = shapeColor;
		}
		
		/** returns 0 if no arrow head */
		public float getArrowHeadAngle() {
			return arrowHeadAngle;
		}
		/** sets 0 if no arrow head */
		public void setArrowHeadAngle(float arrowHeadAngle) {
			this.arrowHeadAngle = arrowHeadAngle;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}
		@Override
		public int describeContents() {
			return 0;
		}
	}		
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created before the properties are applied, since setFragmentProperties passes them
		// straight to this view.
		shapeView = new View_Shape(getActivity());
		// Missing properties leave the shape view without properties until setFragmentProperties
		// is called.
		UI_Element_Shape_Properties props = (UI_Element_Shape_Properties) getArguments().getParcelable(bundleKey_elementProperties);
		if(props != null) setFragmentProperties(props);
		return shapeView;
	}
	
	@Override
	public void setFragmentProperties(UI_Element_Properties properties) {
		// Only shape properties are accepted; any other type throws and leaves the current
		// properties and view untouched.
		if(!(properties instanceof UI_Element_Shape_Properties))
			throw new ClassCastException("properties must be of type UI_Element_Shape_Properties");
		
		mShapeProps = (UI_Element_Shape_Properties) properties;
		shapeView.setShapeProps(mShapeProps);
	}
}
