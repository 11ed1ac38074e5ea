/*
 * Shows a multiple-choice question with up to five answer slots and checks the user's selection
 * against flags carried in a properties object. onCreateView inflates a layout, binds the five
 * fixed slots, wires the answer and check-button clicks, then applies the properties from the
 * arguments bundle through setFragmentProperties, setFragmentAccordingToProps and
 * setCheckedAnswerView. The answers' checked flags and the properties' isClicked flag are the only
 * record of what the user selected and whether it was checked, so the view can be rebuilt from
 * them at any time. The properties must be applied before any click handler runs, because every
 * handler reads them. onPause stores a PNG snapshot of the view, keyed by the element id, and
 * notifies the navigation bar.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.activityViewer.UiJsonParser;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Fragment_UI_QnAMultipleChoice extends Fragment_UI_Element_Ancestor {

    /**
     * Number of answer slots the layout provides; onCreateView binds exactly this many slots by
     * view id, so a different value needs matching layout views and findViewById lines.
     */
    private final static int MAX_ANSWERS_AMOUNT = 5;
    //members
    private ViewGroup questionContainer;
    private TextView tv_question;
    private Button btn_checkAnswer;
    /**
     * Slot i of this array always shows answer i of the properties' answer list; the holders are
     * created in onCreateView, before any view is bound to them.
     */
    private AnswerUiMembers[] answerUiMembersArr = new AnswerUiMembers[MAX_ANSWERS_AMOUNT];
    /**
     * Set only by setFragmentProperties; its answers' checked flags and its isClicked flag are the
     * state that the click handlers change and the render methods read.
     */
    private UI_Element_QnAMultipleChoice_Properties mQnAMultipleChoiceProps;
    /**
     * True once feedback is showing, set either by the check button or when setCheckedAnswerView
     * restores a checked selection; the next answer tap reads it to hide that feedback first.
     */
    private boolean userCheckedHisAnswers;
    View containerView;
    private static int LTR = 4;
    private static int RTL = 3;

    /**
     * New holders are built on every call because the views are inflated again each time and the
     * old references would point at discarded views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        for(int index = 0; index<MAX_ANSWERS_AMOUNT; index++){
            answerUiMembersArr[index] = new AnswerUiMembers();
        }

        // A chosen direction of 3 selects the right-to-left layout and any other value selects the
        // default one; both layouts must define the same view ids, since the bindings below do not
        // depend on which was inflated.
        if(UiJsonParser.chosen_direction == 3)
             containerView = inflater.inflate((R.layout.view_qna_multiple_right_to_left), container, false);
        else{
            containerView = inflater.inflate((R.layout.view_qna_multiple_choice_layout), container, false);
        }

        tv_question = (TextView)containerView.findViewById(R.id.tv_question);
        questionContainer = (ViewGroup)containerView.findViewById(R.id.question_container);
        btn_checkAnswer = (Button)containerView.findViewById(R.id.btn_check_answer);

        // Marks the selection as checked, shows feedback under every selected answer and gives
        // selected correct answers the verified icon. For example, with answers 0 and 2 selected
        // and only 2 correct, both show feedback, only slot 2 gets the verified drawable, and slot
        // 1's feedback is hidden.
        btn_checkAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isClicked is set before the loop, so the isClicked test inside it sees true for
                // each selected answer and takes the branch that shows feedback.
                mQnAMultipleChoiceProps.setIsClicked(true);
                for(int index = 0; index < mQnAMultipleChoiceProps.getAnswersArrSize(); index++) {
                    Fragment_UI_QnAMultipleChoice.MultipleChoiceAnswerProps answers_props_arr = mQnAMultipleChoiceProps.getAnswer(index);
                    if (answers_props_arr.isChecked()) {
                        // A selected wrong answer keeps its checked drawable; only a selected
                        // correct one is swapped to the verified drawable.
                        if (answers_props_arr.isCorrect()) {
                            answerUiMembersArr[index].im_answerState.setBackground(answers_props_arr.getDrawableVerifiedAnswer());
                        }

                        if (mQnAMultipleChoiceProps.getIsClicked() == true) {
                            answerUiMembersArr[index].tv_feedback.setVisibility(View.VISIBLE);
                        } else
                            btn_checkAnswer.setEnabled(true);
                    } else {
                        answerUiMembersArr[index].tv_feedback.setVisibility(View.INVISIBLE);

                    }
                }
                // Makes the next answer tap hide the feedback before it toggles anything.
                userCheckedHisAnswers = true;
            }
        });

        // Slots are bound by fixed ids numbered 1 to 5, which map to array indices 0 to 4.
        answerUiMembersArr[0].tv_borderColor_top = (TextView)containerView.findViewById(R.id.tv_border1_top);
        answerUiMembersArr[1].tv_borderColor_top = (TextView)containerView.findViewById(R.id.tv_border2_top);
        answerUiMembersArr[2].tv_borderColor_top = (TextView)containerView.findViewById(R.id.tv_border3_top);
        answerUiMembersArr[3].tv_borderColor_top = (TextView)containerView.findViewById(R.id.tv_border4_top);
        answerUiMembersArr[4].tv_borderColor_top = (TextView)containerView.findViewById(R.id.tv_border5_top);

        answerUiMembersArr[0].tv_borderColor_bottom = (TextView)containerView.findViewById(R.id.tv_border1_bottom);
        answerUiMembersArr[1].tv_borderColor_bottom = (TextView)containerView.findViewById(R.id.tv_border2_bottom);
        answerUiMembersArr[2].tv_borderColor_bottom = (TextView)containerView.findViewById(R.id.tv_border3_bottom);
        answerUiMembersArr[3].tv_borderColor_bottom = (TextView)containerView.findViewById(R.id.tv_border4_bottom);
        answerUiMembersArr[4].tv_borderColor_bottom = (TextView)containerView.findViewById(R.id.tv_border5_bottom);

        answerUiMembersArr[0].tv_answer = (TextView)containerView.findViewById(R.id.tv_answer1);
        answerUiMembersArr[1].tv_answer = (TextView)containerView.findViewById(R.id.tv_answer2);
        answerUiMembersArr[2].tv_answer = (TextView)containerView.findViewById(R.id.tv_answer3);
        answerUiMembersArr[3].tv_answer = (TextView)containerView.findViewById(R.id.tv_answer4);
        answerUiMembersArr[4].tv_answer = (TextView)containerView.findViewById(R.id.tv_answer5);

        answerUiMembersArr[0].tv_feedback = (TextView)containerView.findViewById(R.id.tv_answer1_feedback);
        answerUiMembersArr[1].tv_feedback = (TextView)containerView.findViewById(R.id.tv_answer2_feedback);
        answerUiMembersArr[2].tv_feedback = (TextView)containerView.findViewById(R.id.tv_answer3_feedback);
        answerUiMembersArr[3].tv_feedback = (TextView)containerView.findViewById(R.id.tv_answer4_feedback);
        answerUiMembersArr[4].tv_feedback = (TextView)containerView.findViewById(R.id.tv_answer5_feedback);

        answerUiMembersArr[0].im_answerState = (ImageView) containerView.findViewById(R.id.btn_answer1);
        answerUiMembersArr[1].im_answerState = (ImageView) containerView.findViewById(R.id.btn_answer2);
        answerUiMembersArr[2].im_answerState = (ImageView) containerView.findViewById(R.id.btn_answer3);
        answerUiMembersArr[3].im_answerState = (ImageView) containerView.findViewById(R.id.btn_answer4);
        answerUiMembersArr[4].im_answerState = (ImageView) containerView.findViewById(R.id.btn_answer5);

        // Each container's tag holds its slot index, and the shared click handler reads it back to
        // find which answer was tapped.
        answerUiMembersArr[0].container = (RelativeLayout)containerView.findViewById(R.id.rl_answer1);
        answerUiMembersArr[0].container.setTag(0);
        answerUiMembersArr[1].container = (RelativeLayout)containerView.findViewById(R.id.rl_answer2);
        answerUiMembersArr[1].container.setTag(1);
        answerUiMembersArr[2].container = (RelativeLayout)containerView.findViewById(R.id.rl_answer3);
        answerUiMembersArr[2].container.setTag(2);
        answerUiMembersArr[3].container = (RelativeLayout)containerView.findViewById(R.id.rl_answer4);
        answerUiMembersArr[3].container.setTag(3);
        answerUiMembersArr[4].container = (RelativeLayout)containerView.findViewById(R.id.rl_answer5);
        answerUiMembersArr[4].container.setTag(4);
        //change color on answer container
        for(AnswerUiMembers members : answerUiMembersArr) {
            // setFragmentAccordingToProps later sets slots without an answer to GONE, and a GONE
            // view receives no taps, so the tag read below points to an existing answer.
            members.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //  if after clicking question is verified then reset state
                    if(userCheckedHisAnswers) {

                            // resetWidgetState runs while isClicked is still true, so it only
                            // hides feedback and keeps the existing selections. For example, after
                            // answers 0 and 2 were checked, tapping answer 1 hides both feedback
                            // lines, leaves 0 and 2 selected and selects 1.
                            userCheckedHisAnswers = false;
                            resetWidgetState();
                    }
                    // Clearing isClicked marks the current selection as not yet checked, and this
                    // is what the check button and re-rendering look at.
                    mQnAMultipleChoiceProps.setIsClicked(false);


                    int answerNumber = (int) view.getTag();
                    MultipleChoiceAnswerProps answer_props = mQnAMultipleChoiceProps.getAnswer(answerNumber);
                    // Each tap toggles the answer, so tapping the same slot twice returns it to
                    // unselected.
                    answer_props.setChecked(!answer_props.isChecked);

                    // The container background and state icon follow the new flag, using the
                    // chosen or plain colour and the checked or unchecked drawable from that
                    // answer's properties.
                    if (answer_props.isChecked()) {
                        view.setBackgroundColor(answer_props.getBackgroundColorWhenChosen());
                        answerUiMembersArr[answerNumber].im_answerState.setBackground(answer_props.getDrawableCheckedAnswer());
                    } else {
                        view.setBackgroundColor(answer_props.getBackgroundColor());
                        answerUiMembersArr[answerNumber].im_answerState.setBackground(answer_props.getDrawableUncheckedAnswer());
                    }

                    //activate or deactivate btn_checkAnswer according to user's checked answers
                    if (isAnyAnswerChecked()) {
                        btn_checkAnswer.setEnabled(true);
                        btn_checkAnswer.setTextColor(mQnAMultipleChoiceProps.getBtnCheckAnswerProps().getTextColor());
                    }
                    else {
                        btn_checkAnswer.setEnabled(false);
                        btn_checkAnswer.setTextColor(mQnAMultipleChoiceProps.getBtnCheckAnswerProps().getTextColorDisabled());
                    }
                }
            });
        }

        //set all the attributes of the view according to the properties that were passed.
        Bundle bundle = getArguments();
        // getArguments() returns null when no bundle was set, so the fragment must be created with
        // arguments that hold the properties under the key "properties". Without them nothing is
        // applied, and the click handlers above would have no properties to read.
        UI_Element_QnAMultipleChoice_Properties uIelementQnAMultipleChoiceProperties =
                (UI_Element_QnAMultipleChoice_Properties)bundle.getParcelable("properties");
        if(uIelementQnAMultipleChoiceProperties!=null)
            setFragmentProperties(uIelementQnAMultipleChoiceProperties);

        return containerView;
    }

    /**
     * Returns the list object the properties hold, not a copy, so the caller sees and shares the
     * live checked flags.
     */
    public ArrayList<MultipleChoiceAnswerProps> getFeedBack(){

        return mQnAMultipleChoiceProps.getAnswerUiMembers();
    }

    /**
     * Always hides every answer's feedback, and clears the selections, colours and icons only when
     * isClicked is false. From the answer tap it runs with isClicked true, so there it hides
     * feedback only.
     */
    private void resetWidgetState(){
        int answersArrayLength = mQnAMultipleChoiceProps.getAnswersArrSize();
        for(int index=0; index< answersArrayLength; index++){
            answerUiMembersArr[index].tv_feedback.setVisibility(View.INVISIBLE);
            MultipleChoiceAnswerProps answer_props = mQnAMultipleChoiceProps.getAnswer(index);
            if(mQnAMultipleChoiceProps.getIsClicked() == false){
                answer_props.setChecked(false);
                answerUiMembersArr[index].container.setBackgroundColor(answer_props.getBackgroundColor());
                answerUiMembersArr[index].im_answerState.setBackground(answer_props.getDrawableUncheckedAnswer());
            }
        }
    }

    /**
     * Stops at the first selected answer and returns false for an empty answer list.
     */
    private boolean isAnyAnswerChecked(){
        for(int index = 0; index < mQnAMultipleChoiceProps.getAnswersArrSize(); index++){
            if(mQnAMultipleChoiceProps.getAnswer(index).isChecked()){
                return true;
            }
        }
        return false;
    }

    public UI_Element_QnAMultipleChoice_Properties getGraphProps(){
        return mQnAMultipleChoiceProps;
    }

    /**
     * Rejects any other properties subtype with a ClassCastException before storing it. It touches
     * views, so it may run only after onCreateView has bound them.
     */
    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        if(!(properties instanceof UI_Element_QnAMultipleChoice_Properties)) {
            throw new ClassCastException("properties must be of type " +
                    "UI_Element_QnAMultipleChoice_Properties");
        }
        mQnAMultipleChoiceProps = (UI_Element_QnAMultipleChoice_Properties)properties;
        setFragmentAccordingToProps();
    }

    /**
     * Renders in a fixed order: selection state first, then colours, the question, the answer
     * slots and finally the check button. The button's enabled state is computed again at the end,
     * so it also takes isClicked into account, which setCheckedAnswerView does not.
     */
    private void setFragmentAccordingToProps(){
        setCheckedAnswerView();

        //change color according if user already checked his answers
        int index = 0;
        // When the selection has already been checked, this loop is skipped as a whole, which
        // keeps the verified drawables that setCheckedAnswerView just set.
        for(Fragment_UI_QnAMultipleChoice.AnswerUiMembers answersArr : answerUiMembersArr){
            if(mQnAMultipleChoiceProps.getAnswer(index) == null || mQnAMultipleChoiceProps.getIsClicked())
                continue;

            MultipleChoiceAnswerProps answer_props_checked = mQnAMultipleChoiceProps.getAnswer(index);

            if(answer_props_checked.isChecked()){
                answersArr.container.setBackgroundColor(answer_props_checked.getBackgroundColorWhenChosen());
                answerUiMembersArr[index].im_answerState.setBackground(answer_props_checked.getDrawableCheckedAnswer());
            }
            else{
                answersArr.container.setBackgroundColor(answer_props_checked.getBackgroundColor());
                answerUiMembersArr[index].im_answerState.setBackground(answer_props_checked.getDrawableUncheckedAnswer());
            }
            index++;
        }


        //set question
        Fragment_UI_QnAOpenQuestion.TextModuleProps questionProps = mQnAMultipleChoiceProps.getQuestionProps();
        // Font sizes are taken in density-independent units, so text scales with screen density
        // and not with the user's font scale.
        tv_question.setText(questionProps.getText());
        tv_question.setTextSize(TypedValue.COMPLEX_UNIT_DIP, questionProps.getFontSize());
        questionContainer.setBackgroundColor(questionProps.getBackgroundColor());
        questionContainer.setMinimumHeight(questionProps.getMinumumHeight());
        tv_question.setTextColor(questionProps.getTextColor());
        setViewMargins(tv_question, questionProps.getMarginLeft(), questionProps.getMarginTop(),
                questionProps.getMarginRight(), questionProps.getMarginBottom());

        //hide containers without an answer and set up the others
        for(int i=0; i<answerUiMembersArr.length; i++){
            MultipleChoiceAnswerProps answer = mQnAMultipleChoiceProps.getAnswer(i);
            if(answer == null){
                answerUiMembersArr[i].container.setVisibility(View.GONE);
                continue;
            }
            //set answers
            answerUiMembersArr[i].container.setBackgroundColor(answer.getBackgroundColor());
            answerUiMembersArr[i].container.setMinimumHeight(answer.getMinumumHeight());
            answerUiMembersArr[i].tv_borderColor_top.setBackgroundColor(answer.getBorderLineColor());

            //if last border than add border bottom
            if(i == mQnAMultipleChoiceProps.getAnswersArrSize()-1)
                answerUiMembersArr[i].tv_borderColor_bottom.setBackgroundColor(answer.getBorderLineColor());
            else
                answerUiMembersArr[i].tv_borderColor_bottom.setVisibility(View.GONE);

            // The state icon's bottom margin is fixed at zero, because the answer properties carry
            // only its left, top and right margins.
            setViewMargins(answerUiMembersArr[i].im_answerState, answer.getImageStateMarginLeft(),
                    answer.getImageStateMarginTop(), answer.getImageStateMarginRight(), 0);

            answerUiMembersArr[i].tv_answer.setText(answer.getText());
            answerUiMembersArr[i].tv_answer.setTextColor(answer.getTextColor());
            answerUiMembersArr[i].tv_answer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, answer.getFontSize());
            setViewMargins(answerUiMembersArr[i].tv_answer, answer.getMarginLeft(), answer.getMarginTop(),
                    answer.getMarginRight(), answer.getMarginBottom());
            setViewMargins(answerUiMembersArr[i].im_answerState, answer.getImageStateMarginLeft(),
                    answer.getImageStateMarginTop(), answer.getImageStateMarginRight(), 0);

            //feedback
            Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackProps = mQnAMultipleChoiceProps.getAnswer(i).getFeedbackProps();
            answerUiMembersArr[i].tv_feedback.setText(feedbackProps.getText());
            answerUiMembersArr[i].tv_feedback.setTextColor(feedbackProps.getTextColor());
            answerUiMembersArr[i].tv_feedback.setTextSize(TypedValue.COMPLEX_UNIT_DIP, feedbackProps.getFontSize());
            setViewMargins(answerUiMembersArr[i].tv_feedback, feedbackProps.getMarginLeft(),
                    feedbackProps.getMarginTop(), feedbackProps.getMarginRight(), feedbackProps.getMarginBottom());
            // Only turns italic on; a slot whose feedback is not italic keeps the typeface it has.
            if(feedbackProps.isItalic()) {
                answerUiMembersArr[i].tv_feedback.setTypeface(null, Typeface.ITALIC);
            }

        }

        //set btn_check answer
        ButtonModuleProps btnCheckAnswerProp = mQnAMultipleChoiceProps.getBtnCheckAnswerProps();
        // The button background is the state list built by ButtonModuleProps, so pressed, enabled
        // and disabled looks come from one drawable.
        btn_checkAnswer.setBackground(btnCheckAnswerProp.getStates());
        setViewMargins(btn_checkAnswer, btnCheckAnswerProp.getMarginLeft(), btnCheckAnswerProp.getMarginTop(),
                btnCheckAnswerProp.getMarginRight(), btnCheckAnswerProp.getMarginBottom());
        btn_checkAnswer.setPadding(btnCheckAnswerProp.getPaddingLeft(), btnCheckAnswerProp.getPaddingTop(),
                btnCheckAnswerProp.getPaddingRight(), btnCheckAnswerProp.getPaddingBottom());
        btn_checkAnswer.setText(btnCheckAnswerProp.getText());

        // Enabled only when the selection is unchecked and something is selected. For example,
        // just after a check, isClicked is true and the button stays disabled until an answer is
        // tapped again.
        btn_checkAnswer.setEnabled(( !mQnAMultipleChoiceProps.getIsClicked() && isAnyAnswerChecked()) ? true : false);
        if( !mQnAMultipleChoiceProps.getIsClicked() && isAnyAnswerChecked()) {
            btn_checkAnswer.setTextColor(btnCheckAnswerProp.getTextColor());
        }
        else
            btn_checkAnswer.setTextColor(btnCheckAnswerProp.getTextColorDisabled());

        btn_checkAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, btnCheckAnswerProp.getFontSize());
    }

    /**
     * Restores each slot from its checked flag. The button's enabled state is set first because
     * the loop reads it to decide whether feedback is shown.
     */
    private void setCheckedAnswerView(){
        //activate or deactivate btn_checkAnswer according to user's checked answers
        if (isAnyAnswerChecked()) {
            btn_checkAnswer.setEnabled(true);
            btn_checkAnswer.setTextColor(mQnAMultipleChoiceProps.getBtnCheckAnswerProps().getTextColor());
        }
        else {
            btn_checkAnswer.setEnabled(false);
            btn_checkAnswer.setTextColor(mQnAMultipleChoiceProps.getBtnCheckAnswerProps().getTextColorDisabled());
        }
        //check user's answers and set answers view
        for(int i=0; i<mQnAMultipleChoiceProps.getAnswersArrSize(); i++){
            MultipleChoiceAnswerProps answers_props_arr = mQnAMultipleChoiceProps.getAnswer(i);

            // Starts every slot with the unchecked icon, then replaces it below according to the
            // answer's flags.
            answerUiMembersArr[i].im_answerState.setBackground(answers_props_arr.drawableUncheckedAnswer);

            if(answers_props_arr.isChecked()) {
                answerUiMembersArr[i].container.setBackgroundColor(answers_props_arr.getBackgroundColorWhenChosen());
                answerUiMembersArr[i].im_answerState.setBackground(answers_props_arr.getDrawableCheckedAnswer());
                // A selected correct answer shows the verified icon whether or not the selection
                // has been checked yet.
                if(answers_props_arr.isCorrect()){
                    answerUiMembersArr[i].im_answerState.setBackground(answers_props_arr.getDrawableVerifiedAnswer());
                }
                //answers not verified yet: keep the feedback hidden, otherwise show it
                if(mQnAMultipleChoiceProps.getIsClicked() == false && btn_checkAnswer.isEnabled()){
                    btn_checkAnswer.setEnabled(true);
                    answerUiMembersArr[i].tv_feedback.setVisibility(View.INVISIBLE);
                }
                else{
                    userCheckedHisAnswers = true;
                    answerUiMembersArr[i].tv_feedback.setVisibility(View.VISIBLE);
                }
            }
            else {
                answerUiMembersArr[i].container.setBackgroundColor(answers_props_arr.getBackgroundColor());
                answerUiMembersArr[i].im_answerState.setBackground(answers_props_arr.getDrawableUncheckedAnswer());
                answerUiMembersArr[i].tv_feedback.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Parcelable container for one question: question text properties, the answer list, the
     * check-button properties, the checked flag and the element id used to key the snapshot.
     */
    public static class UI_Element_QnAMultipleChoice_Properties extends UI_Element_Properties
            implements Parcelable {

        /**
         * Key under which onPause stores this element's snapshot in
         * FragmentActivity_slide.sReportBitmap.
         */
        private int elementIdForObject;

        private Fragment_UI_QnAOpenQuestion.TextModuleProps questionProps;
        /**
         * List positions match slot indices, so at most the first five entries are displayed.
         */
        private ArrayList<MultipleChoiceAnswerProps> answersArrProps = new ArrayList<MultipleChoiceAnswerProps>();
        /**
         * Every list passed to setAnswerUiMembers is appended here, including repeated ones.
         */
        private ArrayList<ArrayList<MultipleChoiceAnswerProps>> allanswersArrProps = new ArrayList<>();
        /**
         * True once the user has checked the current selection, and false again after the next
         * answer tap.
         */
        private boolean isClicked = false;
        private ButtonModuleProps btnCheckAnswerProps;

        /**
         * Counter that starts at zero, is raised by one on each add() and is read by
         * getCountAnswer.
         */
        private int numberOfQnA;

        public void setElementIdForObject (int elementIdForObject){
            this.elementIdForObject = elementIdForObject;
        }

        public int getElementIdForObject(){
            return this.elementIdForObject;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getQuestionProps() {
            return questionProps;
        }

        public void setQuestionProps(Fragment_UI_QnAOpenQuestion.TextModuleProps questionProps) {
            this.questionProps = questionProps;
        }

        public void addAnswerProps(MultipleChoiceAnswerProps answersArr) {
            this.answersArrProps.add(answersArr);
        }

        /**
         * Returns null instead of throwing for any index outside the list, negative ones included,
         * and the render code relies on that to hide empty slots.
         */
        public MultipleChoiceAnswerProps getAnswer(int index) {
            try{
                return answersArrProps.get(index);
            }
            catch(IndexOutOfBoundsException exception){
                return null;
            }
        }

        public void setIsClicked(boolean isClicked){this.isClicked = isClicked;}

        public boolean getIsClicked(){return this.isClicked;}

        /**
         * Replaces the current list with the caller's own list object, so later changes the caller
         * makes to it show up here.
         */
        public void setAnswerUiMembers(ArrayList<MultipleChoiceAnswerProps> answersArr) {
            this.answersArrProps = answersArr;
            allanswersArrProps.add(answersArr);
        }
        public ArrayList<MultipleChoiceAnswerProps> getAnswerUiMembers(){
            return this.answersArrProps;
        }

        public int getAnswersArrSize(){
            return this.answersArrProps.size();
        }

        public ButtonModuleProps getBtnCheckAnswerProps() {
            return btnCheckAnswerProps;
        }

        /**
         * Writes the same flag as setIsClicked.
         */
        public void setBtnCheckAnswerState(boolean isClicked){
           this.isClicked = isClicked;
        }

        public void setBtnCheckAnswerProps(ButtonModuleProps btnCheckAnswerProps) {
            this.btnCheckAnswerProps = btnCheckAnswerProps;
        }

        public UI_Element_QnAMultipleChoice_Properties() { }

        /**
         * Used only by CREATOR when an instance is rebuilt from a Parcel.
         */
        private UI_Element_QnAMultipleChoice_Properties(Parcel in) {
            readFromParcel(in);
        }

        public void readFromParcel(Parcel in){
        }

        public int getCountAnswer(){
            return this.numberOfQnA;
        }

        public void add(){
            this.numberOfQnA = this.numberOfQnA + 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes no fields, matching readFromParcel, which reads none. Both sides must change
         * together, in the same field order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * Required by Parcelable so that Bundle.getParcelable can rebuild the object.
         */
        public static final Creator<UI_Element_QnAMultipleChoice_Properties> CREATOR = new Creator<UI_Element_QnAMultipleChoice_Properties>() {
            @Override
            public UI_Element_QnAMultipleChoice_Properties createFromParcel(Parcel in) {
                return new UI_Element_QnAMultipleChoice_Properties(in);
            }

            @Override
            public UI_Element_QnAMultipleChoice_Properties[] newArray(int size) {
                return new UI_Element_QnAMultipleChoice_Properties[size];
            }
        };
    }

    /**
     * Text properties for the check button, plus its background state list and the text colour
     * used while it is disabled.
     */
    public static class ButtonModuleProps extends Fragment_UI_QnAOpenQuestion.TextModuleProps {
        private StateListDrawable btnStates;
        private int textColorDisabled;

        public StateListDrawable getStates() {
            return btnStates;
        }

        public void setStates(StateListDrawable btnStates) {
            this.btnStates = btnStates;
        }

        /**
         * StateListDrawable uses the first state set that matches, so pressed is listed before
         * enabled. The empty set comes last and matches anything else, which here means the
         * disabled button.
         */
        public void setStates(Drawable backgroundResEnabled, Drawable backgroundResHover,
                              Drawable backgroundResDefault){
            btnStates = new StateListDrawable();
            btnStates.addState(new int[]{android.R.attr.state_pressed}, backgroundResHover);
            btnStates.addState(new int[]{android.R.attr.state_enabled}, backgroundResEnabled);
            btnStates.addState(new int[]{}, backgroundResDefault);
        }

        public int getTextColorDisabled() {
            return textColorDisabled;
        }

        public void setTextColorDisabled(int textColorDisabled) {
            this.textColorDisabled = textColorDisabled;
        }
    }

    /**
     * Display and scoring data for one answer: text style, correctness, the three state icons,
     * colours, border colour, feedback text and the user's checked flag.
     */
    public static class MultipleChoiceAnswerProps extends Fragment_UI_QnAOpenQuestion.TextModuleProps {
        private boolean isCorrect;
        private Drawable drawableUncheckedAnswer;
        private Drawable drawableCheckedAnswer;
        private Drawable drawableVerifiedAnswer;

        //backgroundColorWhenChosen is to determine which color to use when user chose an answer
        private int backgroundColorWhenChosen;
        private Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackProps;
        /**
         * The user's current selection for this answer, toggled by each tap on its slot.
         */
        private boolean isChecked;
        private int borderLineColor;

        //separate margins for the state image; its bottom margin is set to zero.
        private int imageStateMarginLeft;
        private int imageStateMarginRight;
        private int imageStateMarginTop;

        public boolean isCorrect() {
            return isCorrect;
        }

        public void setCorrect(boolean correct) {
            isCorrect = correct;
        }

        public int getBackgroundColorWhenChosen() {
            return backgroundColorWhenChosen;
        }

        public void setBackgroundColorWhenChosen(int backgroundColorWhenChosen) {
            this.backgroundColorWhenChosen = backgroundColorWhenChosen;
        }

        public Fragment_UI_QnAOpenQuestion.TextModuleProps getFeedbackProps() {
            return feedbackProps;
        }

        public void setFeedbackProps(Fragment_UI_QnAOpenQuestion.TextModuleProps feedbackProps) {
            this.feedbackProps = feedbackProps;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        public Drawable getDrawableUncheckedAnswer() {
            return drawableUncheckedAnswer;
        }

        public void setDrawableUncheckedAnswer(Drawable drawableUncheckedAnswer) {
            this.drawableUncheckedAnswer = drawableUncheckedAnswer;
        }

        public Drawable getDrawableCheckedAnswer() {
            return drawableCheckedAnswer;
        }

        public void setDrawableCheckedAnswer(Drawable drawableCheckedAnswer) {
            this.drawableCheckedAnswer = drawableCheckedAnswer;
        }

        public Drawable getDrawableVerifiedAnswer() {
            return drawableVerifiedAnswer;
        }

        public void setDrawableVerifiedAnswer(Drawable drawableVerifiedAnswer) {
            this.drawableVerifiedAnswer = drawableVerifiedAnswer;
        }

        public int getBorderLineColor(){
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

        public int getImageStateMarginRight() {
            return imageStateMarginRight;
        }

        public void setImageStateMarginRight(int imageStateMarginRight) {
            this.imageStateMarginRight = imageStateMarginRight;
        }

        public int getImageStateMarginTop() {
            return imageStateMarginTop;
        }

        public void setImageStateMarginTop(int imageStateMarginTop) {
            this.imageStateMarginTop = imageStateMarginTop;
        }
    }

    /**
     * Holds the views of one answer slot. The fields stay null until onCreateView binds them.
     */
    public class AnswerUiMembers{
        RelativeLayout container;
        TextView tv_answer;
        TextView tv_borderColor_top;
        TextView tv_borderColor_bottom;
        TextView tv_feedback;
        ImageView im_answerState;
    }

    /**
     * Runs on every pause, so the stored snapshot always shows the widget's state at the most
     * recent pause.
     */
    @Override
    public void onPause() {
        // Save screenshot of the view into sReportBitmap.
        Bitmap bitmap = FragmentActivity_slide.convertViewToBitmap(getView());

        // Check if bitmap was created successfully.
        if (bitmap != null){
            // Replaces any earlier snapshot stored under the same element id.
            FragmentActivity_slide.sReportBitmap.put(mQnAMultipleChoiceProps.getElementIdForObject(),convertToImag(bitmap));
            // Message.obtain reuses a pooled message, and the navigation bar's static sendMessage
            // receives it with what set to 11.
            Message message = Message.obtain();
            message.what = 11;
            Fragment_UI_NavigationBar.sendMessage(message);

        }

        // Call super
        super.onPause();
    }

    /**
     * Encodes the bitmap into an in-memory PNG byte array.
     */
    public byte [] convertToImag(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality argument for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 60 , stream);
        byte[] image = stream.toByteArray();

        return image;
    }
}
