/*
 * Shows a true/false matrix of up to five questions, each with a two-choice radio group and a
 * feedback line, plus one check-answer button. onCreateView inflates a left-to-right or
 * right-to-left layout and binds the five view slots into QuestionUiMembers holders. If the
 * arguments carry "properties", it then applies them through setFragmentProperties, so that call
 * must follow view binding. The properties object is the shared state: radio listeners write the
 * current choice into its radio array, the check button grades those choices against each
 * question's answer and stores feedback, and onPause puts a PNG snapshot of the view into a shared
 * map keyed by element id.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.activityViewer.UiJsonParser;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Fragment_UI_QnAMatrix extends Fragment_UI_Element_Ancestor {

    /**
     * Caps the number of question slots; questionUiMembers and the properties' radio and feedback
     * arrays are also sized 5 and must stay in step with it.
     */
    private static final int MAX_QUESTIONS_AMOUNT = 5;
    /**
     * These values are compared with RadioGroup.indexOfChild results, so they hold only while the
     * true radio is the group's first child and the false radio its second; -1 is what
     * indexOfChild gives when nothing is checked.
     */
    static final int RADIO_BUTTON_TRUE = 0;
    static final int RADIO_BUTTON_FALSE = 1;
    static final int RADIO_BUTTON_UNCHECKED = -1;


    /**
     * Set by setFragmentProperties; the button handler, onPause and the public accessors all read
     * through it.
     */
    private UI_Element_QnAMatrix_Properties mQnAmatrixProperties;
    private QuestionUiMembers[] questionUiMembers = new QuestionUiMembers[5];
    private View questionOneView;
    /**
     * Gradient layer from question one's background; the setup loop recolours it once per shown
     * question, so it ends with the last shown question's background colour.
     */
    GradientDrawable shape;
    private TableLayout tableElement;
    private TableRow tableRow1;

    private TextView textTrue;
    private TextView textFalse;
    View containerView;
    private Button btn_checkAnswer;

    //    Direction setting
    private static int LTR = 4;
    /**
     * Only RTL is compared against UiJsonParser.chosen_direction; any other value selects the
     * default layout.
     */
    private static int RTL = 3;


    /**
     * Builds and binds the view; every QuestionUiMembers holder has to exist before its fields are
     * assigned below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        for (int i = 0; i < MAX_QUESTIONS_AMOUNT; i++)
            questionUiMembers[i] = new QuestionUiMembers();
//      Direction
        if (UiJsonParser.chosen_direction == RTL)
            containerView = inflater.inflate(R.layout.view_qna_matrix_right_to_left, container, false);
        else
            containerView = inflater.inflate(R.layout.view_qna_matrix_layout, container, false);

        textTrue = containerView.findViewById(R.id.TextView01);
        textFalse = containerView.findViewById(R.id.TextView02);
        tableElement = containerView.findViewById(R.id.trueFalseElement);
        tableRow1 = containerView.findViewById(R.id.tableRow1);
        questionOneView = containerView.findViewById(R.id.rl_qeustion1);
        // This assumes question one's background is a LayerDrawable with a layer shape_id. A
        // different background throws here. The shape.setColor call below for the radio groups
        // acts on this single drawable.
        shape = (GradientDrawable) ((LayerDrawable) (questionOneView.getBackground())).findDrawableByLayerId(R.id.shape_id);

        // Each radio group holds one question's true and false radios; its checked child index is
        // what gets stored as that question's state.
        questionUiMembers[0].rb_trueFalse = containerView.findViewById(R.id.radioButton1);
        questionUiMembers[1].rb_trueFalse = containerView.findViewById(R.id.radioButton2);
        questionUiMembers[2].rb_trueFalse = containerView.findViewById(R.id.radioButton3);
        questionUiMembers[3].rb_trueFalse = containerView.findViewById(R.id.radioButton4);
        questionUiMembers[4].rb_trueFalse = containerView.findViewById(R.id.radioButton5);


        questionUiMembers[0].rb_true = containerView.findViewById(R.id.radioButton1_1);
        questionUiMembers[1].rb_true = containerView.findViewById(R.id.radioButton2_1);
        questionUiMembers[2].rb_true = containerView.findViewById(R.id.radioButton3_1);
        questionUiMembers[3].rb_true = containerView.findViewById(R.id.radioButton4_1);
        questionUiMembers[4].rb_true = containerView.findViewById(R.id.radioButton5_1);

        questionUiMembers[0].rb_false = containerView.findViewById(R.id.radioButton1_2);
        questionUiMembers[1].rb_false = containerView.findViewById(R.id.radioButton2_2);
        questionUiMembers[2].rb_false = containerView.findViewById(R.id.radioButton3_2);
        questionUiMembers[3].rb_false = containerView.findViewById(R.id.radioButton4_2);
        questionUiMembers[4].rb_false = containerView.findViewById(R.id.radioButton5_2);

        btn_checkAnswer = containerView.findViewById(R.id.btn_check_answer);

        // Grades the current choices: it syncs stored state from the radio groups, then writes a
        // positive or negative feedback text into each answered slot.
        btn_checkAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loops over the stored radio array, which has length 5, and only overwrites a
                // slot when its group has a checked child. Example: stored 1 and nothing checked
                // gives index -1, so the slot keeps 1.
                for (int i = 0; i < mQnAmatrixProperties.getRadioStateCurrent().length; i++) {
                    int index = questionUiMembers[i].rb_trueFalse.indexOfChild(containerView.findViewById(questionUiMembers[i].rb_trueFalse.getCheckedRadioButtonId()));
                    if (mQnAmatrixProperties.getRadioStateCurrent()[i] != index) {
                        if (index != -1) {
                            mQnAmatrixProperties.getRadioStateCurrent()[i] = index;
                        }
                    }
                }

                // setRadioState receives the same array it already holds and also appends it to
                // the per-slide history.
                mQnAmatrixProperties.setRadioState(mQnAmatrixProperties.getRadioStateCurrent());

                // Marks the properties as saved, so a later setup pass shows the stored feedback
                // straight away.
                mQnAmatrixProperties.setState(true);

                // Bounded by both the question count and 5, so getQuestion stays in range.
                // Example: 3 questions visits slots 0 to 2 only.
                for (int i = 0; i < Math.min(mQnAmatrixProperties.getQuestionArrSize(), MAX_QUESTIONS_AMOUNT); i++) {

                    FalseTrueQuestion question = mQnAmatrixProperties.getQuestion(i);

                    // The false radio is chosen: the answer is correct when the question's answer
                    // is false, which earns the positive feedback, otherwise the negative one.
                    if (mQnAmatrixProperties.getRadioStateCurrent()[i] == RADIO_BUTTON_FALSE) {
                        if (!question.getAnswer()) {
                            questionUiMembers[i].tv_feedback.setText(question.getFeedbackPropsPositive().getText());
                            questionUiMembers[i].tv_feedback.setTextColor(question.getFeedbackPropsPositive().getTextColor());
                            mQnAmatrixProperties.getCurrentFeedBackForMatrix()[i] = new feedBack(question.getFeedbackPropsPositive().getText()
                                    , question.getFeedbackPropsPositive().getTextColor(), i);
                        } else {
                            questionUiMembers[i].tv_feedback.setText(question.getFeedbackPropsNagative().getText());
                            questionUiMembers[i].tv_feedback.setTextColor(question.getFeedbackPropsNagative().getTextColor());
                            mQnAmatrixProperties.getCurrentFeedBackForMatrix()[i] = new feedBack(question.getFeedbackPropsNagative()
                                    .getText(), question.getFeedbackPropsNagative().getTextColor(), i);
                        }
                    } else if (mQnAmatrixProperties.getRadioStateCurrent()[i] == RADIO_BUTTON_TRUE) {
                        // The true radio is chosen: the answer is correct when the question's
                        // answer is true.
                        if (question.getAnswer()) {
                            questionUiMembers[i].tv_feedback.setText(question.getFeedbackPropsPositive().getText());
                            questionUiMembers[i].tv_feedback.setTextColor(question.getFeedbackPropsPositive().getTextColor());
                            mQnAmatrixProperties.getCurrentFeedBackForMatrix()[i] = new feedBack(question.getFeedbackPropsPositive().getText()
                                    , question.getFeedbackPropsPositive().getTextColor(), i);
                        } else {
                            questionUiMembers[i].tv_feedback.setText(question.getFeedbackPropsNagative().getText());
                            questionUiMembers[i].tv_feedback.setTextColor(question.getFeedbackPropsNagative().getTextColor());
                            mQnAmatrixProperties.getCurrentFeedBackForMatrix()[i] = new feedBack(question.getFeedbackPropsNagative()
                                    .getText(), question.getFeedbackPropsNagative().getTextColor(), i);
                        }
                    }

                    // Runs for unanswered slots too, which then show whatever text setup left in
                    // them.
                    questionUiMembers[i].tv_feedback.setVisibility(View.VISIBLE);
                }
                // Stores the same feedback array back and appends it to the feedback history.
                mQnAmatrixProperties.setfeedBack(mQnAmatrixProperties.getCurrentFeedBackForMatrix());

            }
        });

        questionUiMembers[0].tv_question = containerView.findViewById(R.id.tv_qeustion1);
        questionUiMembers[1].tv_question = containerView.findViewById(R.id.tv_qeustion2);
        questionUiMembers[2].tv_question = containerView.findViewById(R.id.tv_qeustion3);
        questionUiMembers[3].tv_question = containerView.findViewById(R.id.tv_qeustion4);
        questionUiMembers[4].tv_question = containerView.findViewById(R.id.tv_qeustion5);

        questionUiMembers[0].tv_feedback = containerView.findViewById(R.id.tv_qeustion1_feedback);
        questionUiMembers[1].tv_feedback = containerView.findViewById(R.id.tv_qeustion2_feedback);
        questionUiMembers[2].tv_feedback = containerView.findViewById(R.id.tv_qeustion3_feedback);
        questionUiMembers[3].tv_feedback = containerView.findViewById(R.id.tv_qeustion4_feedback);
        questionUiMembers[4].tv_feedback = containerView.findViewById(R.id.tv_qeustion5_feedback);

        questionUiMembers[0].rb_trueFalse = containerView.findViewById(R.id.radioButton1);
        questionUiMembers[1].rb_trueFalse = containerView.findViewById(R.id.radioButton2);
        questionUiMembers[2].rb_trueFalse = containerView.findViewById(R.id.radioButton3);
        questionUiMembers[3].rb_trueFalse = containerView.findViewById(R.id.radioButton4);
        questionUiMembers[4].rb_trueFalse = containerView.findViewById(R.id.radioButton5);

        // Each container's tag holds its slot index, 0 to 4.
        questionUiMembers[0].container = containerView.findViewById(R.id.rl_qeustion1);
        questionUiMembers[0].container.setTag(0);
        questionUiMembers[1].container = containerView.findViewById(R.id.rl_qeustion2);
        questionUiMembers[1].container.setTag(1);
        questionUiMembers[2].container = containerView.findViewById(R.id.rl_qeustion3);
        questionUiMembers[2].container.setTag(2);
        questionUiMembers[3].container = containerView.findViewById(R.id.rl_qeustion4);
        questionUiMembers[3].container.setTag(3);
        questionUiMembers[4].container = containerView.findViewById(R.id.rl_qeustion5);
        questionUiMembers[4].container.setTag(4);


//       check if class containing the properties received as data
        UI_Element_QnAMatrix_Properties properties = (UI_Element_QnAMatrix_Properties) getArguments().getParcelable("properties");
        // Without a "properties" argument no setup runs and the views keep their layout defaults.
        if (properties != null) {
            setFragmentProperties(properties);
        }
        return containerView;
    }

    /**
     * Takes a snapshot of the fragment for the report before the fragment pauses.
     */
    @Override
    public void onPause() {

        // convertViewToBitmap may return null; in that case nothing is stored and no message is
        // sent.
        Bitmap bitmap = FragmentActivity_slide.convertViewToBitmap(getView());
        if (bitmap != null) {
            // Keyed by the element id, so a later pause of the same element replaces its earlier
            // snapshot.
            FragmentActivity_slide.sReportBitmap.put(mQnAmatrixProperties.getElementIdForObject(), convertToImag(bitmap));
            Message message = Message.obtain();
            message.what = 11;
            Fragment_UI_NavigationBar.sendMessage(message);
        }
        super.onPause();

    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value 60 and the bytes are a
     * full-fidelity image.
     */
    public byte[] convertToImag(Bitmap bitmap) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 60, bs);
        return bs.toByteArray();
    }

    /**
     * Returns the live state array, not a copy, so callers that change it change the fragment's
     * stored state.
     */
    public int[] getRadioIndex() {
        return this.mQnAmatrixProperties.getRadioStateCurrent();
    }

    public boolean getSaveState() {
        return this.mQnAmatrixProperties.isFromSavedState();
    }

    /**
     * Also returns the live feedback array held by the properties.
     */
    public feedBack[] getFeedBack() {
        return this.mQnAmatrixProperties.getCurrentFeedBackForMatrix();
    }

    public void setRadioIndex(int[] radioIndex) {
        this.mQnAmatrixProperties.setRadioState(radioIndex);
    }

    /**
     * Rejects any other properties type, then applies the values to the already-bound views;
     * calling it before onCreateView has bound them would dereference null views.
     */
    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {

        if (!(properties instanceof UI_Element_QnAMatrix_Properties))
            throw new ClassCastException("properties must be of type UI_Element_QnAMultipleChoice_Properties");

        mQnAmatrixProperties = (UI_Element_QnAMatrix_Properties) properties;
        setFragmentAccordingToProps(mQnAmatrixProperties);
    }

    /**
     * Styles the headers, then sets up each question slot (hiding the empty ones), then styles the
     * check button and leaves it disabled.
     */
    private void setFragmentAccordingToProps(UI_Element_QnAMatrix_Properties properties) {
//        set container props
        tableElement.setMinimumHeight(properties.getTrueProps().getMinumumHeight());
        tableRow1.setMinimumHeight(properties.getTrueProps().getMinumumHeight());


//        set True False text container props
        textTrue.setTextColor(properties.getTrueProps().getTextColor());
        textTrue.setTextSize(properties.getTrueProps().getFontSize());
        textTrue.setText(properties.getTrueProps().getText());

        textFalse.setTextColor(properties.getFalseProps().getTextColor());
        textFalse.setTextSize(properties.getFalseProps().getFontSize());
        textFalse.setText(properties.getFalseProps().getText());

        // Only horizontal margins come from the props; top and bottom are forced to 0.
        setViewMargins(textFalse, properties.getFalseProps().getMarginLeft(), 0, properties.getFalseProps().getMarginRight(), 0);
        setViewMargins(textTrue, properties.getTrueProps().getMarginLeft(), 0, properties.getTrueProps().getMarginRight(), 0);

        // Walks all five slots; getQuestion returns null past the list's end, so extra slots are
        // hidden. Example: 3 questions leaves slots 3 and 4 GONE.
        for (int i = 0; i < questionUiMembers.length; i++) {
            FalseTrueQuestion question = properties.getQuestion(i);

            if (question == null) {
                questionUiMembers[i].container.setVisibility(View.GONE);
                continue;
            }
            questionUiMembers[i].tv_question.setText(question.getText());

            // mutate() gives this container its own drawable state, so setting its colour does not
            // recolour the other containers that use the same border resource.
            questionUiMembers[i].container.setBackgroundResource(R.drawable.customborder);
            ((GradientDrawable) questionUiMembers[i].container.getBackground().mutate()).setColor(question.getBackgroundColor());
            questionUiMembers[i].container.setMinimumHeight(properties.questionSettingsProps.getMinumumHeight());

            int mMatrixSize = properties.getQuestionArrSize();
            // Final copy of the slot index for the listeners created below, which run after the
            // loop has finished.
            final int j = i;

//            Setting the state drawable according to preferences for the radio image
            final Drawable radioButtonImageOn = question.getFalseTrueQuestionProps().getIsOn();
            final Drawable radioButtonImageOff = question.getFalseTrueQuestionProps().getIsOff();


            // Restores each radio's image from the stored state; -1 or any other value shows both
            // radios as off.
            if (properties.getRadioStateCurrent()[i] == RADIO_BUTTON_TRUE) {
                questionUiMembers[i].rb_true.setButtonDrawable(radioButtonImageOn);
                questionUiMembers[i].rb_false.setButtonDrawable(radioButtonImageOff);
            } else if (properties.getRadioStateCurrent()[i] == RADIO_BUTTON_FALSE) {
                questionUiMembers[i].rb_false.setButtonDrawable(radioButtonImageOn);
                questionUiMembers[i].rb_true.setButtonDrawable(radioButtonImageOff);
            } else {
                questionUiMembers[i].rb_true.setButtonDrawable(radioButtonImageOff);
                questionUiMembers[i].rb_false.setButtonDrawable(radioButtonImageOff);
            }

            // This is the properties' own feedback array, so slots filled below persist in the
            // properties.
            feedBack[] array = properties.getCurrentFeedBackForMatrix();
            Fragment_UI_QnAOpenQuestion.TextModuleProps props0 = properties.getQuestion(i).getFeedbackPropsNagative();

            // restore saved feedback, or fill empty slots with the negative feedback
            for (int t = 0; t < array.length; t++) {
                // When slot t is filled, the view for slot i gets slot i's stored feedback; the
                // restored feedback is shown only when the properties are marked as saved.
                if (array[t] != null) {
                    questionUiMembers[i].tv_feedback.setText(properties.getCurrentFeedBackForMatrix()[i].feedbackText);
                    questionUiMembers[i].tv_feedback.setTextColor(properties.getCurrentFeedBackForMatrix()[i].color);
                    if (properties.isFromSavedState()) {
                        questionUiMembers[i].tv_feedback.setVisibility(View.VISIBLE);
                        properties.setState(true);
                    }
                } else {
                    // An empty slot t gets question t's negative feedback, or question i's when
                    // question t does not exist, so after the first question's pass every slot of
                    // the array is filled.
                    array[t] = new feedBack(properties.getQuestion(t) != null ? properties.getQuestion(t).getFeedbackPropsNagative() : props0, t);
                }
            }

//            setting the radio buttons margin
            setViewMargins(questionUiMembers[i].rb_true, properties.getTrueProps().getMarginLeft(), 9, properties.getTrueProps().getMarginRight(), 0);
            setViewMargins(questionUiMembers[i].rb_false, properties.getTrueProps().getMarginLeft(), 9, 0, 0);

            questionUiMembers[i].rb_trueFalse.setMinimumHeight(properties.questionSettingsProps.getMinumumHeight());

            shape.setColor(question.getBackgroundColor());
            questionUiMembers[i].rb_trueFalse.setBackgroundResource(R.drawable.customborder);


            // Widens each slot's radios to match the header texts once layout gives them widths.
            // The listener stays attached through layout passes until textFalse reports a non-zero
            // width, and one listener is added per shown question.
            textFalse.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    questionUiMembers[j].rb_true.setMinimumWidth(textTrue.getWidth());
                    questionUiMembers[j].rb_false.setMinimumWidth(textFalse.getWidth());

                    if (textFalse.getWidth() > 0) {
                        textFalse.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            // Any change of choice hides this slot's feedback and enables the check button, so
            // earlier grading stays hidden until the next check.
            questionUiMembers[i].rb_trueFalse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    questionUiMembers[j].tv_feedback.setVisibility(View.INVISIBLE);
                    btn_checkAnswer.setEnabled(true);
                    btn_checkAnswer.setTextColor(properties.getBtnCheckAnswerProps().getTextColor());

                    // Converts the checked radio's id to its position in the group, which matches
                    // the TRUE and FALSE constants.
                    int radioId = group.indexOfChild(group.findViewById(checkedId));

                    if (radioId == RADIO_BUTTON_TRUE) {//True
                        properties.getRadioStateCurrent()[j] = RADIO_BUTTON_TRUE;

                        questionUiMembers[j].rb_true.setButtonDrawable(radioButtonImageOn);
                    } else {
                        questionUiMembers[j].rb_true.setButtonDrawable(radioButtonImageOff);
                    }

                    if (radioId == RADIO_BUTTON_FALSE) {//False
                        properties.getRadioStateCurrent()[j] = RADIO_BUTTON_FALSE;

                        questionUiMembers[j].rb_false.setButtonDrawable(radioButtonImageOn);
                    } else {
                        questionUiMembers[j].rb_false.setButtonDrawable(radioButtonImageOff);
                    }
                    // Appends the state array to the history on every change, not only when the
                    // answers are checked.
                    properties.setRadioState(properties.getRadioStateCurrent());
                }
            });

            questionUiMembers[i].tv_question.setText(question.getText());
            questionUiMembers[i].tv_question.setTextColor(question.getTextColor());
            // Question text size is in dip, from the same props that give the containers their
            // minimum height.
            questionUiMembers[i].tv_question.setTextSize(TypedValue.COMPLEX_UNIT_DIP, properties.getQuestionProps().getFontSize());
            setViewMargins(questionUiMembers[i].tv_question, properties.getQuestionProps().getPaddingLeft(), properties.getQuestionProps().getMarginTop(),
                    properties.getQuestionProps().getPaddingRight(), properties.getQuestionProps().getMarginBottom());


            // The negative feedback props set the feedback view's size, margins and italic style,
            // even when the positive text is shown later.
            Fragment_UI_QnAOpenQuestion.TextModuleProps props = properties.getQuestion(i).getFeedbackPropsNagative();

            questionUiMembers[i].tv_feedback.setTextSize(TypedValue.COMPLEX_UNIT_DIP, props.getFontSize());

            if (array[0] == null) {
                questionUiMembers[i].tv_feedback.setText(props.getText());
                questionUiMembers[i].tv_feedback.setTextColor(props.getTextColor());
            }
            setViewMargins(questionUiMembers[i].tv_feedback, props.getMarginLeft(), props.getMarginTop(), props.getMarginRight(), props.getMarginBottom());
            // Italic is only ever turned on here, never reset to normal.
            if (props.isItalic()) {
                questionUiMembers[i].tv_feedback.setTypeface(null, Typeface.ITALIC);
            }

        }
        // The button stays disabled with its disabled text colour until a radio change in
        // onCheckedChanged enables it.
        Fragment_UI_QnAMultipleChoice.ButtonModuleProps buttonModuleProps = properties.getBtnCheckAnswerProps();
        btn_checkAnswer.setBackground(buttonModuleProps.getStates());
        setViewMargins(btn_checkAnswer, buttonModuleProps.getMarginLeft(), buttonModuleProps.getMarginTop(), buttonModuleProps.getMarginRight(), buttonModuleProps.getMarginBottom());
        btn_checkAnswer.setPadding(buttonModuleProps.getPaddingLeft(), buttonModuleProps.getPaddingTop(), buttonModuleProps.getPaddingRight(), buttonModuleProps.getPaddingBottom());
        btn_checkAnswer.setText(buttonModuleProps.getText());
        btn_checkAnswer.setEnabled(false);
        btn_checkAnswer.setTextColor(buttonModuleProps.getTextColorDisabled());
        btn_checkAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonModuleProps.getFontSize());

        // Sets the field to the same object setFragmentProperties already stored in it.
        setMatrixProps(mQnAmatrixProperties);
    }


    public UI_Element_QnAMatrix_Properties getMatrixProps() {
        return mQnAmatrixProperties;
    }

    public void setMatrixProps(UI_Element_QnAMatrix_Properties mQnAmatrixProperties) {
        this.mQnAmatrixProperties = mQnAmatrixProperties;
    }


    /**
     * Holds the views for one question slot, bound by slot index in onCreateView.
     */
    private class QuestionUiMembers {
        TextView tv_question;
        TextView tv_feedback;
        RadioButton rb_true;
        RadioButton rb_false;
        RadioGroup rb_trueFalse;
        RelativeLayout container;
    }

    /**
     * The data for one matrix, plus the state shared between the fragment and its callers: the
     * current choices, the feedback and their per-slide histories.
     */
    public static class UI_Element_QnAMatrix_Properties extends UI_Element_Properties implements Parcelable {

        private boolean saveState;
        /**
         * One feedback per slot, filled in by the setup loop and replaced by the check button.
         */
        private feedBack[] currentFeedBackText = new feedBack[5];

        /**
         * Every slot starts unchecked (-1); the array's length of 5 sets how far the check
         * button's first loop goes.
         */
        private int[] currentRadioIndex = {-1, -1, -1, -1, -1};
        private ArrayList<FalseTrueQuestion> questionsArrProps = new ArrayList<>();
        private Fragment_UI_QnAOpenQuestion.TextModuleProps trueProps;
        private Fragment_UI_QnAOpenQuestion.TextModuleProps falseProps;
        private Fragment_UI_QnAOpenQuestion.TextModuleProps questionSettingsProps;
        private Fragment_UI_QnAMultipleChoice.ButtonModuleProps btnCheckAnswerProps;

        /**
         * The histories store the arrays passed in, not copies, so when the same array is passed
         * repeatedly every entry shows its latest contents.
         */
        private ArrayList<int[]> allRadioIndexForSlide = new ArrayList<>();
        private ArrayList<feedBack[]> allFeedBackForSlide = new ArrayList<>();
        /**
         * Only changed through add(), which adds one each call.
         */
        private int numberOfMatrixForSlide;
        private int elementIdForObject;

        public UI_Element_QnAMatrix_Properties() {
        }

        public void setElementIdForObject(int id) {
            elementIdForObject = id;
        }

        public int getElementIdForObject() {
            return elementIdForObject;
        }

        public feedBack[] getCurrentFeedBackForMatrix() {
            return this.currentFeedBackText;
        }

        /**
         * Replaces the current feedback array and also appends it to the history.
         */
        public void setfeedBack(feedBack[] array) {
            this.currentFeedBackText = array;
            allFeedBackForSlide.add(array);

        }

        public boolean isFromSavedState() {
            return this.saveState;
        }

        /**
         * True means the stored feedback is shown when the view is set up.
         */
        public void setState(Boolean state) {
            this.saveState = state;
        }

        public void add() {
            numberOfMatrixForSlide++;
        }

        public int getCountMatrix() {
            return numberOfMatrixForSlide;
        }

        /**
         * Replaces the current choices and appends the same array reference to the history.
         */
        public void setRadioState(int[] radioIndex) {
            this.currentRadioIndex = radioIndex;
            allRadioIndexForSlide.add(radioIndex);
        }

        /**
         * Reads the history by position; a place at or past the history size throws
         * IndexOutOfBoundsException.
         */
        public int[] getRadioState(int place) {
            return allRadioIndexForSlide.get(place);
        }


        public int[] getRadioStateCurrent() {
            return this.currentRadioIndex;
        }

        public void setQuestionProps(Fragment_UI_QnAOpenQuestion.TextModuleProps questionProps) {
            this.questionSettingsProps = questionProps;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getQuestionProps() {
            return questionSettingsProps;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getTrueProps() {
            return trueProps;
        }

        public void setTrueElementProps(Fragment_UI_QnAOpenQuestion.TextModuleProps trueProps) {
            this.trueProps = trueProps;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getFalseProps() {
            return falseProps;
        }

        public void setFalseElementProps(Fragment_UI_QnAOpenQuestion.TextModuleProps falseProps) {
            this.falseProps = falseProps;
        }


        public void addTrueFalseProps(FalseTrueQuestion mFalseTrueQuestionsProps) {
            questionsArrProps.add(mFalseTrueQuestionsProps);
        }

        /**
         * Gives null for any position outside the list, negative included, and callers rely on
         * that to hide empty slots and to fall back on feedback.
         */
        public FalseTrueQuestion getQuestion(int position) {
            try {
                return questionsArrProps.get(position);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        public int getQuestionArrSize() {
            return questionsArrProps.size();
        }

        public Fragment_UI_QnAMultipleChoice.ButtonModuleProps getBtnCheckAnswerProps() {
            return btnCheckAnswerProps;
        }

        public void setBtnCheckAnswerProps(Fragment_UI_QnAMultipleChoice.ButtonModuleProps btnCheckAnswerProps) {
            this.btnCheckAnswerProps = btnCheckAnswerProps;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public void readFromParcel(Parcel source) {
        }

        private UI_Element_QnAMatrix_Properties(Parcel source) {
            readFromParcel(source);
        }

        public static final Creator<UI_Element_QnAMatrix_Properties> CREATOR = new Creator<UI_Element_QnAMatrix_Properties>() {
            @Override
            public UI_Element_QnAMatrix_Properties createFromParcel(Parcel source) {
                return new UI_Element_QnAMatrix_Properties(source);
            }

            @Override
            public UI_Element_QnAMatrix_Properties[] newArray(int size) {
                return new UI_Element_QnAMatrix_Properties[size];
            }
        };

    }

    /**
     * One question: its own text, colour and background come from the inherited text props. answer
     * is the correct choice, and the two feedback props supply the text shown for a right or a
     * wrong choice.
     */
    public static class FalseTrueQuestion extends Fragment_UI_QnAOpenQuestion.TextModuleProps {

        private int backgroundColorWhenChosen;
        private Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackPropsPositive;
        private Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackPropsNagative;
        private boolean isChecked;
        private int borderLineColor;
        private RadioButtonProps radioButtonProps;
        /**
         * Grading compares this with the chosen radio: true matches the first (true) radio and
         * false the second.
         */
        private boolean answer;
        private int imageStateMarginLeft;
        private int imageStateMarginTop;

        public void setAnswer(boolean answer) {
            this.answer = answer;
        }

        public boolean getAnswer(){
            return this.answer;
        }

        public int getBackgroundColorWhenChosen() {
            return backgroundColorWhenChosen;
        }

        public void setBackgroundColorWhenChosen(int backgroundColorWhenChosen) {
            this.backgroundColorWhenChosen = backgroundColorWhenChosen;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getFeedbackPropsPositive() {
            return feedbackPropsPositive;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getFeedbackPropsNagative() {
            return feedbackPropsNagative;
        }

        public void setFeedbackPropsNagative(Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackPropsNagative) {
            this.feedbackPropsNagative = feedbackPropsNagative;
        }

        public void setFeedbackPropsPositive(Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackPropsPositive) {

            this.feedbackPropsPositive = feedbackPropsPositive;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public int getBorderLineColor() {
            return borderLineColor;
        }

        public void setBorderLineColor(int borderLineColor) {
            this.borderLineColor = borderLineColor;
        }

        public int getImageStateMarginLeft() {
            return imageStateMarginLeft;
        }

        public void setImageStateMarginLeft(int imageStateMarginLeft) {
            this.imageStateMarginLeft = imageStateMarginLeft;
        }

        public int getImageStateMarginTop() {
            return imageStateMarginTop;
        }

        public void setImageStateMarginTop(int imageStateMarginTop) {
            this.imageStateMarginTop = imageStateMarginTop;
        }

        /**
         * Returns radioButtonProps, whose on and off drawables are used for this question's
         * radios.
         */
        public RadioButtonProps getFalseTrueQuestionProps() {
            return radioButtonProps;
        }

        public void setRadioButtonProps(RadioButtonProps radioButtonProps) {
            this.radioButtonProps = radioButtonProps;

        }
    }

    /**
     * Holds the on and off images set as the radios' button drawables; which one a radio gets
     * follows the stored choice.
     */
    public static class RadioButtonProps {

        private Drawable isOn;
        private Drawable isOff;
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public Drawable getIsOn() {
            return isOn;
        }

        public void setIsOn(Drawable imageIsChecked) {
            this.isOn = imageIsChecked;
        }

        public Drawable getIsOff() {
            return isOff;
        }

        public void setIsOff(Drawable imageIsUnChecked) {
            this.isOff = imageIsUnChecked;
        }
    }

    /**
     * A snapshot of one slot's feedback text and colour, with RadioIndexPosition holding the slot
     * index it was built for.
     */
    public static class feedBack {
        int color;
        String feedbackText;
        int RadioIndexPosition;

        /**
         * Copies the text and colour at construction, so later changes to the props do not show up
         * in this feedback.
         */
        feedBack(Fragment_UI_QnAOpenQuestion.TextModuleProps mProps, int num) {
            this.color = mProps.getTextColor();
            this.feedbackText = mProps.getText();
            this.RadioIndexPosition = num;
        }

        feedBack(String text, int color, int num) {
            this.color = color;
            this.feedbackText = text;
            this.RadioIndexPosition = num;
        }

    }
}
