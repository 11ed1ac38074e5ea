/*
 * Shows one slide text element whose text is parsed as HTML. onCreateView inflates the layout,
 * finds the TextView and applies the "properties" Parcelable from the fragment arguments if there
 * is one. setFragmentProperties stores the properties and then writes text, font size, padding and
 * rotation onto the TextView. Because that writing needs mTextView, setFragmentProperties works
 * only after onCreateView has run.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;

public class Fragment_UI_TextView extends Fragment_UI_Element_Ancestor {

    private TextView mTextView;
    private UI_Element_TextView_Properties mTextViewProps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_text_view_layout, container, false);
        mTextView = (TextView)v.findViewById(R.id.textView1);
        // getArguments() must not be null here. If the "properties" key is absent, props is null
        // and the view keeps its layout defaults.
        UI_Element_TextView_Properties props = getArguments().getParcelable("properties");
        if (props != null){
            setFragmentProperties(props);
        }
        return v;
    }

    public UI_Element_TextView_Properties getGraphProps(){
        return mTextViewProps;
    }

    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        // The type is checked before the field is assigned, so a wrong type throws and leaves any
        // earlier mTextViewProps in place.
        if (!(properties instanceof UI_Element_TextView_Properties))
            throw new ClassCastException("properties must be of type UI_Element_TextView_Properties");
        mTextViewProps = (UI_Element_TextView_Properties)properties;
        setFragmentAccordingToProps();
    }

    /**
     * Font size is in density-independent pixels, so a value of 14 renders the same physical size
     * on any screen density.
     */
    private void setFragmentAccordingToProps() {
        mTextView.setText(Html.fromHtml(mTextViewProps.getTextProps().getText()));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextViewProps.getTextProps().getFontSize());

        // Left, top and right padding add the wrapper-to-container padding to the text module's
        // own padding, e.g. wrapper left 10 + text left 4 = 14. Bottom uses only the wrapper
        // padding.
        Padding ps = getPaddingBetweenWrapperAndContainer(mTextViewProps);
        int paddingLeft = ps.paddingLeft + mTextViewProps.getTextProps().getPaddingLeft();
        int paddingTop = ps.paddingTop + mTextViewProps.getTextProps().getPaddingTop();
        int paddingRight = ps.paddingRight + mTextViewProps.getTextProps().getPaddingRight();
        int paddingBottom = ps.paddingBottom;
        mTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        rotateView(mTextView, mTextViewProps.getRotationAngle());
    }

    public static class UI_Element_TextView_Properties extends UI_Element_Properties implements Parcelable{

        /**
         * The constructor creates a default TextModuleProps, so getTextProps is non-null unless
         * setTextProps(null) is called.
         */
        private Fragment_UI_QnAOpenQuestion.TextModuleProps mTextProps;

        public UI_Element_TextView_Properties(){
            mTextProps = new Fragment_UI_QnAOpenQuestion.TextModuleProps();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public void setTextProps(Fragment_UI_QnAOpenQuestion.TextModuleProps textProps) {
            mTextProps = textProps;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getTextProps() {
            return mTextProps;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
