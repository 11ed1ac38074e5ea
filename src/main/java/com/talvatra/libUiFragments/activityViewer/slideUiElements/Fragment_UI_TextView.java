/*
 * Shows one block of text in a slide: onCreateView inflates the layout, finds its TextView and
 * applies the parcelled properties, after which setFragmentProperties can apply new ones. Applying
 * them renders the stored text as HTML and then rotates the TextView by the element's angle.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.libUiFragments.R;

public class Fragment_UI_TextView extends Fragment_UI_Element_Ancestor {
	private UI_Element_TextView_Properties mTextViewProps;
	private TextView mTextView;

	public static class UI_Element_TextView_Properties extends UI_Element_Properties implements Parcelable{
		private String text;
		
		public UI_Element_TextView_Properties() {}
		
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {}

		@Override
		public int describeContents() {
			return 0;
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View containerView = inflater.inflate(R.layout.view_text_view_layout, container, false);
		// Looked up before the properties are applied, because setFragmentAccordingToProps writes
		// to it.
		mTextView = (TextView)containerView.findViewById(R.id.textView1);
		UI_Element_TextView_Properties props = (UI_Element_TextView_Properties) getArguments().getParcelable(bundleKey_elementProperties);
		if(props != null) setFragmentProperties(props);
		return containerView;
	}	
	
	public UI_Element_TextView_Properties getGraphProps() {		
		return mTextViewProps;
	}

	@Override
	public void setFragmentProperties(UI_Element_Properties properties) {
		if(!(properties instanceof UI_Element_TextView_Properties))
			throw new ClassCastException("properties must be of type UI_Element_TextView_Properties");
		mTextViewProps = (UI_Element_TextView_Properties) properties;
		setFragmentAccordingToProps();		
	}
	
	private void setFragmentAccordingToProps(){
		// Html.fromHtml turns markup into styled text, so a stored text of <b>Hi</b> shows Hi in
		// bold rather than the tags.
		mTextView.setText(Html.fromHtml(mTextViewProps.getText()));
		// rotateView uses setRotation from API 11 on, and below that a zero-length RotateAnimation
		// that is kept after it ends.
		rotateView(mTextView, mTextViewProps.getRotationAngle());
	}
}
