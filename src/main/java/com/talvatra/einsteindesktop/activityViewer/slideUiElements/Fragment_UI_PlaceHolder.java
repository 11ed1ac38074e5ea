package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.utils.StringUtils;

/**
 * Shows an optional title for a placeholder element. An empty or missing name hides the title
 * view.
 */
public class Fragment_UI_PlaceHolder extends Fragment_UI_Element_Ancestor
{
	private UI_Element_PlaceHolder_Properties mPlaceHolderProps;
	private TextView tv_title;


	// ============================================================================
	// ================== overriding the standard Fragment events =================
	// ============================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// -- "inflate" the place holder part, and add as the container content
		View returnFrag = inflater.inflate(R.layout.view_place_holder_layout, container, false);
		tv_title = (TextView) returnFrag.findViewById(R.id.tv_title);

		// -- initialize the component
		final Bundle bundle = this.getArguments();
		// Applied only after tv_title is found, because setFragmentAccordingToProps writes to it.
		final UI_Element_PlaceHolder_Properties props = bundle.getParcelable(bundleKey_elementProperties);
		if (props != null)
		{
			// -- assign and display the element according to the properties
			setFragmentProperties(props);
		}

		return returnFrag;
	}

	// ============================================================================
	// ====================== GETTERS AND SETTERS =================================
	// ============================================================================

	public UI_Element_PlaceHolder_Properties getGraphProps()
	{
		return this.mPlaceHolderProps;
	}

	
	// ================================================================================= 
	// ==== implementation of the fragment UI element ancestor ==========================
	// =================================================================================

	@Override
	public void setFragmentProperties(final UI_Element_Properties props)
	{
		// A null argument also fails this test and throws.
		if (props instanceof UI_Element_PlaceHolder_Properties == false)
		{
			// -- we throw exception since we cast from one type to another
			throw new ClassCastException("properties must be of type UI_Element_TextView_Properties");
		}

		mPlaceHolderProps = (UI_Element_PlaceHolder_Properties) props;

		// -- set up the fragment according to the passed data
		setFragmentAccordingToProps();
	}

	
	/**
	 * Needs tv_title, so it works only after onCreateView has run.
	 */
	private void setFragmentAccordingToProps()
	{
		String title = mPlaceHolderProps.getWidgetName();
		// The title is hidden only when empty. A non-empty title sets the text and makes the
		// view visible.
		if (StringUtils.isEmpty(title))
		{
			tv_title.setVisibility(View.GONE);
		}
		else
		{
			tv_title.setText(title);
			tv_title.setVisibility(View.VISIBLE);
		}
	}

	// ================================================================================= 
	// ==== inner class UI_Element_PlaceHolder_Properties ======================
	// =================================================================================

	public static class UI_Element_PlaceHolder_Properties extends UI_Element_Properties implements Parcelable
	{
		private String widgetName;

		
		public UI_Element_PlaceHolder_Properties()
		{
		}

		
		// getters and setters
		public String getWidgetName()
		{
			return widgetName;
		}

		
		public void setWidgetName(String widgetName)
		{
			this.widgetName = widgetName;
		}

		
		@Override
		public int describeContents()
		{
			return 0;
		}

		
		/**
		 * No fields are written here, so widgetName and the base fields are not part of the parcel
		 * data.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{

		}
	}

}
