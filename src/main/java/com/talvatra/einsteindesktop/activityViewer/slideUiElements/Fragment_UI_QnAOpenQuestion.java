/*
 * Shows one open question of a slide and keeps the pupil's answer in its properties. onCreateView
 * inflates the layout, finds the views, and then applies the properties stored in the fragment
 * arguments. That sets the question's look and the answer field's starting text. From then on,
 * each edit is copied into the answer properties, and the back key that closes the keyboard takes
 * focus off the field. On pause, the whole view is drawn into a bitmap, stored under the element
 * id for the report cards, and the navigation bar gets a message.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.homeScreens.ReportActivityAdapter;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;


/**
 * An open question of a slide: the question text above a field where the pupil types the answer.
 * The typed answer is kept in the properties' answer text, which the slide saves and restores.
 */
public class Fragment_UI_QnAOpenQuestion extends Fragment_UI_Element_Ancestor {

    /**
     * Wraps the question text and receives the question's background colour and minimum height.
     */
    private ViewGroup questionContainer;
    private TextView tv_question;
    private EditTextBackEvent et_answer;
    /**
     * The properties last applied: the object getGraphProps returns and the text watcher writes
     * the typed answer into.
     */
    private UI_Element_QnAOpenQuestion_Properties mOpenQuestionProps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view itself.
        View containerView = inflater.inflate(R.layout.view_qna_open_question_layout, container, false);
        questionContainer = (ViewGroup) containerView.findViewById(R.id.question_container);
        tv_question = (TextView) containerView.findViewById(R.id.tv_question);
        et_answer = (EditTextBackEvent) containerView.findViewById(R.id.et_answer);

        // When the arguments hold no properties, the views keep what the layout gives them and
        // nothing is applied.
        UI_Element_QnAOpenQuestion_Properties props = getArguments().getParcelable(bundleKey_elementProperties);
        if (props != null)
            setFragmentProperties(props);

        // Added only after the properties are applied, so the answer text set from them does not
        // pass through this watcher. Each later edit overwrites the answer properties' text, so
        // they always hold the field's current content.
        et_answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mOpenQuestionProps.getAnswerProps().setText(s.toString());
            }
        });
        // Fires when the back key closes the soft keyboard; clearing the focus takes the cursor
        // out of the answer field.
        et_answer.setOnEditTextImeBackListener(new EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                ctrl.clearFocus();
            }
        });
        return containerView;
    }

    /**
     * Returns the live object, so its answer text already reflects what the pupil has typed.
     */
    public UI_Element_QnAOpenQuestion_Properties getGraphProps() {
        return mOpenQuestionProps;
    }

    /**
     * Rejects any other properties type before storing anything. It reads the views at once, so it
     * must run after onCreateView has found them.
     */
    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        if (!(properties instanceof UI_Element_QnAOpenQuestion_Properties))
            throw new ClassCastException("properties must be of type UI_Element_QnAOpenQuestion_Properties");
        mOpenQuestionProps = (UI_Element_QnAOpenQuestion_Properties) properties;
        setFragmentAccordingToProps();
    }

    private void setFragmentAccordingToProps() {
        // Both question and answer properties must be set on the object, since each is read
        // without a null check.
        TextModuleProps question = mOpenQuestionProps.getQuestionProps();
        tv_question.setText(question.getText());
        // The size is taken in density-independent pixels, e.g. 18 becomes 18 dp at whatever
        // screen density the device has.
        tv_question.setTextSize(TypedValue.COMPLEX_UNIT_DIP, question.getFontSize());
        tv_question.setTextColor(question.getTextColor());
        tv_question.setGravity(question.getGravity());
        questionContainer.setBackgroundColor(question.getBackgroundColor());
        // setMinimumHeight takes the value as plain pixels, unlike the font size.
        questionContainer.setMinimumHeight(question.getMinumumHeight());
        setViewMargins(tv_question, question.getMarginLeft(), question.getMarginTop(), question.getMarginRight(), question.getMarginBottom());

        TextModuleProps answer = mOpenQuestionProps.getAnswerProps();
        // When called again after creation, this setText passes through the watcher and writes the
        // same text back into the answer properties.
        et_answer.setText(answer.getText());
        et_answer.setTextColor(answer.getTextColor());
        et_answer.setBackgroundColor(answer.getBackgroundColor());
        et_answer.setGravity(answer.getGravity());
        // Only a true flag changes the typeface; a false flag leaves whatever typeface the field
        // already has.
        if (answer.isItalic())
            et_answer.setTypeface(null, Typeface.ITALIC);
        setViewMargins(et_answer, answer.getMarginLeft(), answer.getMarginTop(), answer.getMarginRight(), answer.getMarginBottom());
    }

    /**
     * Keeps a picture of the question and its answer for the report, as the other questions do.
     */
    @Override
    public void onPause() {
        // When no bitmap comes back, nothing is stored and no message is sent. Otherwise the
        // compressed bytes are keyed by the element id, and code 11 goes to the navigation bar.
        Bitmap bitmap = FragmentActivity_slide.convertViewToBitmap(getView());
        if (bitmap != null) {
            FragmentActivity_slide.sReportBitmap.put(mOpenQuestionProps.getElementIdForObject(), ReportActivityAdapter.convertTobytes(bitmap));
            Message message = Message.obtain();
            message.what = 11;
            Fragment_UI_NavigationBar.sendMessage(message);
        }
        // Called after the snapshot, while getView still returns the drawn view.
        super.onPause();
    }

    /**
     * The look of a piece of text in a question widget: text, size in dp, colours, margins,
     * paddings, gravity and style.
     */
    public static class TextModuleProps {
        /**
         * Starts empty rather than null, so the answer field and watcher get a string until
         * setText is given null.
         */
        private String text = "";
        /**
         * Applied to the question as dp; the answer field does not use it.
         */
        private int fontSize;
        /**
         * Colours are packed ARGB ints, as the TextView and View colour setters take them.
         */
        private int textColor;
        private int backgroundColor;
        /**
         * Passed to the container as pixels.
         */
        private int minumumHeight;
        private int marginLeft, marginTop, marginRight, marginBottom;
        private int paddingLeft, paddingTop, paddingRight, paddingBottom;
        /**
         * Gravity flags as TextView.setGravity takes them.
         */
        private int gravity;
        private boolean italic;

        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
        public int getFontSize() { return fontSize; }
        public void setFontSize(int fontSize) { this.fontSize = fontSize; }
        public int getTextColor() { return textColor; }
        public void setTextColor(int textColor) { this.textColor = textColor; }
        public int getBackgroundColor() { return backgroundColor; }
        public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }
        public int getMinumumHeight() { return minumumHeight; }
        public void setMinumumHeight(int minumumHeight) { this.minumumHeight = minumumHeight; }
        public int getMarginLeft() { return marginLeft; }
        public void setMarginLeft(int marginLeft) { this.marginLeft = marginLeft; }
        public int getMarginTop() { return marginTop; }
        public void setMarginTop(int marginTop) { this.marginTop = marginTop; }
        public int getMarginRight() { return marginRight; }
        public void setMarginRight(int marginRight) { this.marginRight = marginRight; }
        public int getMarginBottom() { return marginBottom; }
        public void setMarginBottom(int marginBottom) { this.marginBottom = marginBottom; }
        public int getPaddingLeft() { return paddingLeft; }
        public void setPaddingLeft(int paddingLeft) { this.paddingLeft = paddingLeft; }
        public int getPaddingTop() { return paddingTop; }
        public void setPaddingTop(int paddingTop) { this.paddingTop = paddingTop; }
        public int getPaddingRight() { return paddingRight; }
        public void setPaddingRight(int paddingRight) { this.paddingRight = paddingRight; }
        public int getPaddingBottom() { return paddingBottom; }
        public void setPaddingBottom(int paddingBottom) { this.paddingBottom = paddingBottom; }
        public int getGravity() { return gravity; }
        public void setGravity(int gravity) { this.gravity = gravity; }
        public boolean isItalic() { return italic; }
        public void setItalic(boolean italic) { this.italic = italic; }
    }

    /**
     * The element's settings passed to the fragment through its arguments as a Parcelable.
     */
    public static class UI_Element_QnAOpenQuestion_Properties extends UI_Element_Properties implements Parcelable {
        /**
         * The key under which onPause stores this question's snapshot.
         */
        private int elementIdForObject;
        /**
         * Null until set; setFragmentAccordingToProps needs this and answerProps both set.
         */
        private TextModuleProps questionProps;
        private TextModuleProps answerProps;

        public UI_Element_QnAOpenQuestion_Properties() {
        }

        public void setElementIdForObject(int elementIdForObject) { this.elementIdForObject = elementIdForObject; }
        public int getElementIdForObject() { return elementIdForObject; }
        public TextModuleProps getQuestionProps() { return questionProps; }
        public void setQuestionProps(TextModuleProps questionProps) { this.questionProps = questionProps; }
        public TextModuleProps getAnswerProps() { return answerProps; }
        public void setAnswerProps(TextModuleProps answerProps) { this.answerProps = answerProps; }

        @Override
        public int describeContents() {
            // Zero: the parcel carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
