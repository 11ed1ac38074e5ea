/*
 * Builds an interactive bar graph for a slide: one column per configured bar, with an optional
 * touch-enabled prediction column beside it, and a section below holding the bar's title and
 * run/stop buttons. Nothing is built until the graph view first gets non-empty bounds, because
 * column widths and margins come from its measured width. Run and stop clicks go to a registered
 * listener, and the host then calls the experimentStarted/Ended methods; when a run that used this
 * graph ends, the active bar's level is read from the shared SensorDataManager. Every button,
 * column and frame is found by an id computed from the bar's 1-based measurement number in groups
 * of three. The nested properties class holds the graph and per-bar settings that drive the build.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.homeScreens.ReportActivityAdapter;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.einsteindesktop.utils.IExperimentStates;
import com.talvatra.einsteindesktop.utils.SensorDataManager;
import com.talvatra.einsteindesktop.utils.SensorDataManager.SensorData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment for one bar graph element; it also acts as the click listener for every run, stop and
 * prediction view it creates, and dispatches on their computed ids.
 */
public class Fragment_UI_BarGraph extends Fragment_UI_Element_Ancestor implements View.OnClickListener, IExperimentStates {

    private static String TAG = Fragment_UI_BarGraph.class.toString();

    /**
     * Message code the y scale sends through mFragmentHandler when its tick layout changes; arg1
     * minus arg2 becomes the grid line count and obj carries a Double.
     */
    private static final int MSG_Y_SCALE_TICK_PARAMS_CHANGED = 0;
    /**
     * Message code the vertical axis title sends when its size changes, so the scale's top and
     * bottom padding can follow the title.
     */
    private static final int MSG_VIEW_SIZE_CHANGED = 1;
    /**
     * Added to each RGB channel of a bar colour to derive its lighter prediction colour.
     */
    private static final int PREDICTION_BRIGHTNESS_DELTA = 64;

    private static int MAX_BARS_ON_GRAPH = 6; //measurements + predictions
    private static int BAR_INITIAL_SIZE = 10;
    /**
     * Base for measurement section view ids: measurement 1 gets 1001, measurement 2 gets 1002, and
     * so on.
     */
    private static int EXPERIMENT_SECTION_START_ID = 1000;
    /**
     * Gap in pixels between a prediction column and its measured column.
     */
    private static int SPACE_BETWEEN_COUPLED_BARS = 15;

    /**
     * Padding and width handed to every column created afterwards; barsWidth is set to a tenth of
     * the graph view width before the columns are added.
     */
    private int barsPadding;
    private int barsWidth;

    private BarGraphEvents mListener;

    /**
     * Created in the constructor, so it exists before onCreateView hands it to the y scale and
     * axis title views.
     */
    private final FragmentHandler mFragmentHandler;
    private LinearLayout linearLayoutGraphColumns;
    private LinearLayout linearLayoutExperimentsSection;
    private TextView textViewGraphTitle;
    private View_yScale view_yScale;
    private View_VerticalText textViewAxisTitle;
    private BarGraphView barGraphView;
    /**
     * Number of bars actually laid out after the cap in setMeasurementsAndPrediction; also the
     * divisor for each section's width.
     */
    private int measurementsCount;
    /**
     * 1-based number of the last measurement added; zero means nothing is built yet, which is what
     * lets setBarViewAccordingToProps build.
     */
    private int measurementId;
    /**
     * 0-based index of the bar whose run button was clicked last; the experiment callbacks and
     * updateBars act on this bar.
     */
    private int activeBarIndex;
    /**
     * While true, updateBarLevel shows the latest sample instead of applying the bar's calculation
     * mode.
     */
    private boolean isExpRunning = false;
    private boolean isPredictionIncluded;
    private UI_Element_BarGraph_Properties barGraphProps;

    private View containerView;
    /**
     * Set once by the first non-empty layout of the graph view; after that, new properties are
     * applied at once.
     */
    private boolean isBarGraphViewCreated = false;

    public Fragment_UI_BarGraph() {
        mFragmentHandler = new FragmentHandler(this);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Expects the fragment arguments to carry the properties under the key "properties".
        barGraphProps = getArguments().getParcelable("properties");

        containerView = inflater.inflate(R.layout.view_bar_graph_layout, container, false);

        view_yScale = (View_yScale) containerView.findViewById(R.id.view_left_y_scale);
        // The y scale posts MSG_Y_SCALE_TICK_PARAMS_CHANGED to this handler, which turns it into
        // grid lines on barGraphView.
        view_yScale.setEventHandler(mFragmentHandler, MSG_Y_SCALE_TICK_PARAMS_CHANGED);

        textViewGraphTitle = (TextView) containerView.findViewById(R.id.textViewGraphTitle);

        textViewAxisTitle = (View_VerticalText) containerView.findViewById(R.id.textView_left_y_Axis_Title);
        textViewAxisTitle.setEventHandler(mFragmentHandler, MSG_VIEW_SIZE_CHANGED);

        linearLayoutExperimentsSection = (LinearLayout) containerView.findViewById(R.id.linearLayoutExperimentsSection);
        linearLayoutGraphColumns = (LinearLayout) containerView.findViewById(R.id.linearLayoutGraphColumns);
        barGraphView = (BarGraphView) containerView.findViewById(R.id.barGraphView);
        // The graph view and every column created later share this one scale.
        barGraphView.setYscale(view_yScale);

        //wait for view create to set the bar properties
        barGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Bounds of all zeros mean the view has not been laid out, so its width would be
                // zero and every computed width and margin would be zero too.
                if (left==0 && top==0 && right==0 && bottom==0) {
                    //nop
                } else {
                    if (!isBarGraphViewCreated) {  //first view created -- take it and update bars
                        isBarGraphViewCreated = true;
                        setBarViewAccordingToProps(barGraphProps);
                    }
                }
            }
        });

        return containerView;
    }

    private enum actionBtnState {PLAY, STOP}

    /**
     * Keeps a picture of the graph for the report, as the question widgets do.
     */
    @Override
    public void onPause() {
        // The snapshot is stored under the element id before super.onPause, while the view is
        // still attached; a null bitmap stores nothing.
        Bitmap bitmap = FragmentActivity_slide.convertViewToBitmap(getView());
        if (bitmap != null) {
            FragmentActivity_slide.sReportBitmap.put(barGraphProps.getElementIdForObject(), ReportActivityAdapter.convertTobytes(bitmap));
        }
        super.onPause();
    }

    public int getActiveBarIndex() {
        return activeBarIndex;
    }

    public UI_Element_BarGraph_Properties getGraphProps() {
        return barGraphProps;
    }

    /**
     * Dispatches on the id remainder mod 3: 0 is a stop button, 2 a play button, and 1 (prediction
     * images) does nothing here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        int bar = getBarIndexFromButtonId(id);
        // Stop: swap the frame back to an enabled play button, then tell the listener; for id 6
        // the bar index is (6+2)/3-1 = 1.
        if (id % 3 == 0) {
            setActionBtnState(bar, actionBtnState.PLAY, true);
            if (mListener != null)
                mListener.BarGraphEvents_OnStopClicked(this);
        } else if (id % 3 == 2) {
            // Run only records which bar is active and notifies; the switch to the stop button
            // happens when the host calls experimentStarted_withMe.
            activeBarIndex = bar;
            if (mListener != null)
                mListener.BarGraphEvents_OnRunClicked(this);
        }
    }

    /**
     * Throws ClassCastException for any other properties type.
     */
    @Override
    public void setFragmentProperties(UI_Element_Properties properties) {
        if(!(properties instanceof UI_Element_BarGraph_Properties))
            throw new ClassCastException("properties must be of type UI_Element_BarGraph_Properties");

        barGraphProps = ((UI_Element_BarGraph_Properties) properties);

        // Before the first layout the properties are only stored, and the layout listener builds
        // from them later; after it, the build still only happens while measurementId is zero.
        if(isBarGraphViewCreated)
            setBarViewAccordingToProps(barGraphProps);
    }

    //public methods
    public void setBarGraphEventsListener(Object mListener) {
        // Throws ClassCastException if the object does not implement BarGraphEvents.
        this.mListener = (BarGraphEvents) mListener;
    }

    public void setGraphTitle(CharSequence title) {
        if (textViewGraphTitle != null)
            textViewGraphTitle.setText(title);
    }

    public void setGraphYAxisTitle(String title) {
        if (textViewAxisTitle != null)
            textViewAxisTitle.setText(title);
    }

    public void setGraphYAxisBgColor(int color) {
        if (textViewAxisTitle != null)
            textViewAxisTitle.setBackgroundColor(color);
        view_yScale.setScaleBgColor(color); // the scale's white values stand on the axis colour
    }

    public void setGraphYAxisTextColor(int color) {
        if (textViewAxisTitle != null)
            textViewAxisTitle.setTextColor(color);
    }

    /**
     * postInvalidate schedules the redraw on the UI thread, so this can be reached from the
     * handler or another thread.
     */
    public void setyAxisGraphLines(int nNumberOfLines, double dDiffFromCurrent){
        if (barGraphView != null) {
            barGraphView.setyAxisGraphLines(nNumberOfLines, dDiffFromCurrent);
            barGraphView.postInvalidate();
        }
    }

    /*
    if isPrediction is true then each bar consists of 2 columns. e.g 2 x doubles
     */
    public void setMeasurementsAndPrediction(int measurementsCount, boolean isPrediction) {
        this.isPredictionIncluded = isPrediction;
        // Caps the bar count at 6, or at 3 when each bar has a prediction column; for example 5
        // bars with prediction become 3.
        this.measurementsCount = Math.min((isPrediction?MAX_BARS_ON_GRAPH/2:MAX_BARS_ON_GRAPH), measurementsCount);
    }

    public boolean getIsPredictionIncluded() {
        return isPredictionIncluded;
    }

    public int getBarsPadding() {
        return barsPadding;
    }

    public void setBarsPadding(int barsPadding) {
        this.barsPadding = barsPadding;
    }

    public int getBarsWidth() {
        return barsWidth;
    }

    public void setBarsWidth(int barsWidth) {
        this.barsWidth = barsWidth;
    }

    /**
     * Appends one measurement: a section with title and buttons below the graph, plus a measured
     * column and, if predictions are on, a prediction column to its left. Needs measurementsCount
     * above zero and barsWidth set first.
     */
    public void addExperiment(Context context, UI_Element_BarGraph_Properties.Bar barProperties){

        // Pre-increment makes the first measurement number 1, so its ids are 1 (prediction), 2
        // (play), 3 (stop) and 4 (frame).
        measurementId++;

        LinearLayout measurementLayout = (LinearLayout)View.inflate(getActivity(), R.layout.measurement_layout, null);
        // Lets setActionBtnState and setActionBtnEnable find this section again from the bar
        // index.
        measurementLayout.setId(EXPERIMENT_SECTION_START_ID + measurementId);

        // Integer division happens before the float conversion: a width of 605 with 3 bars gives
        // 201, not 201.67.
        float measurementSectionWidth = barGraphView.getWidth() / measurementsCount;

        // An empty bar title hides the title view with GONE so it takes no space.
        if(barProperties.getBarTitleText().length() == 0)
            measurementLayout.findViewById(R.id.textViewMeasureTitle).setVisibility(View.GONE);
        else
            ((TextView)measurementLayout.findViewById(R.id.textViewMeasureTitle)).setText(barProperties.getBarTitleText());

        measurementLayout.setLayoutParams(new ViewGroup.LayoutParams((int)measurementSectionWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout layoutButtons = (LinearLayout)measurementLayout.findViewById(R.id.linearLayoutActions);

        // Each params object is shared by a button and the column under it, so the column lines up
        // exactly with its button in the section below.
        LinearLayout.LayoutParams layoutParamsPredictionBar = new LinearLayout.LayoutParams(getBarsWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParamsMeasureBar = new LinearLayout.LayoutParams(getBarsWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams buttonPlayParams = new LinearLayout.LayoutParams(getBarsWidth(), LinearLayout.LayoutParams.MATCH_PARENT);

        if(getIsPredictionIncluded()){
            int actionBtnId = getPredictionBtnId(measurementId);

            // Centres the pair inside the section: with a 200 px section and 60 px bars, left
            // margin is (200-15)/2-60 = 32, then 60 + 15 for the prediction, then the measured bar
            // of 60 with right margin 32, total 199.
            layoutParamsPredictionBar.leftMargin = (int)((float)(measurementSectionWidth-SPACE_BETWEEN_COUPLED_BARS)/2 - getBarsWidth());
            layoutParamsPredictionBar.rightMargin = SPACE_BETWEEN_COUPLED_BARS;

            ImageView imageViewForPrediction = new ImageView(context);
            StateListDrawable drawableStatePredictionBtn = new StateListDrawable();
            // A StateListDrawable shows the first state set that matches, so the disabled entry
            // must come first and the empty set last as the fallback.
            drawableStatePredictionBtn.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ic_prediction_disabled));
            drawableStatePredictionBtn.addState(new int[]{android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.ic_prediction_enabled));
            drawableStatePredictionBtn.addState(new int[]{}, getResources().getDrawable(R.drawable.ic_prediction_enabled));

            imageViewForPrediction.setLayoutParams(layoutParamsPredictionBar);
            imageViewForPrediction.setImageDrawable(drawableStatePredictionBtn);
            imageViewForPrediction.setId(actionBtnId);
            imageViewForPrediction.setOnClickListener(this);
            layoutButtons.addView(imageViewForPrediction);

            BarGraphColumnView barGraphColumnViewPrediction = new BarGraphColumnView(context);
            barGraphColumnViewPrediction.setLayoutParams(layoutParamsPredictionBar);
            barGraphColumnViewPrediction.setBarMinMaxBounds((float) barProperties.getyScaleMin(), (float) barProperties.getyScaleMax());
            barGraphColumnViewPrediction.setBarZeroLevel(true);
            // Each column registers with the graph view for gestures, whatever its touch setting.
            barGraphView.registerGestureListener(barGraphColumnViewPrediction);
            barGraphColumnViewPrediction.setBarPadding(getBarsPadding());
            barGraphColumnViewPrediction.yScale = view_yScale;
            // Only prediction columns take touch; the measured column below is set to false.
            barGraphColumnViewPrediction.setTouchEnabled(true);

            barGraphColumnViewPrediction.setFillColor(barProperties.getPredictionBarColor());

            // Shares the prediction image's id; lookups by this id start from
            // linearLayoutGraphColumns so they return the column, not the image.
            barGraphColumnViewPrediction.setId(actionBtnId);
            // With no stored level the prediction starts at BAR_INITIAL_SIZE, 10.
            float prediction = barProperties.getInitialPredictionBarLevel() != null ? barProperties.getInitialPredictionBarLevel() : BAR_INITIAL_SIZE;
            barGraphColumnViewPrediction.setBarLevel(prediction, prediction, 0, 0);
            linearLayoutGraphColumns.addView(barGraphColumnViewPrediction);

            // The measured column mirrors the prediction's left margin on its right, keeping the
            // pair symmetric in the section.
            buttonPlayParams.rightMargin = layoutParamsPredictionBar.leftMargin;
            buttonPlayParams.leftMargin = 0;
        } else {
            // Without a prediction the single bar is centred: a 200 px section and 60 px bar give
            // 70 px on each side.
            buttonPlayParams.leftMargin = (int)((measurementSectionWidth - getBarsWidth())/2);
            buttonPlayParams.rightMargin = buttonPlayParams.leftMargin;
        }

        //add measurement run button
        FrameLayout playStopLayout = new FrameLayout(context);
        // Frame id is 3*m+1, which equals the prediction id of measurement m+1; they never clash
        // in lookups because the frame is searched only inside its own section.
        playStopLayout.setId(getPlayStopFrameId(measurementId));
        playStopLayout.setLayoutParams(buttonPlayParams);

        ImageView btn = new ImageView(context);

        //play button
        StateListDrawable drawableStateRun = new StateListDrawable();
        // Pressed and selected precede enabled because a pressed button is also enabled and would
        // otherwise show the normal picture.
        drawableStateRun.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.btn_start_exp_dissabled));
        drawableStateRun.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.btn_start_exp_pressed));
        drawableStateRun.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(R.drawable.btn_start_exp_pressed));
        drawableStateRun.addState(new int[]{android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.btn_start_exp_normal));
        drawableStateRun.addState(new int[]{}, getResources().getDrawable(R.drawable.btn_start_exp_normal));

        btn.setImageDrawable(drawableStateRun);
        // The measured column below reuses this play button id, so bar lookups by measurement go
        // through getMeasurePlayBtnId.
        int actionBtnId = getMeasurePlayBtnId(measurementId);
        btn.setId(actionBtnId);
        btn.setOnClickListener(this);
        playStopLayout.addView(btn);

        //stop button
        ImageView btnStop = new ImageView(context);
        StateListDrawable drawableStateStop = new StateListDrawable();
        drawableStateStop.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.btn_stop_exp_dissabled));
        drawableStateStop.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.btn_stop_exp_pressed));
        drawableStateStop.addState(new int[]{android.R.attr.state_selected}, getResources().getDrawable(R.drawable.btn_stop_exp_pressed));
        drawableStateStop.addState(new int[]{android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.btn_stop_exp_normal));
        drawableStateStop.addState(new int[]{}, getResources().getDrawable(R.drawable.btn_stop_exp_normal));

        btnStop.setImageDrawable(drawableStateStop);
        btnStop.setId(getMeasureStopBtnId(measurementId));
        btnStop.setOnClickListener(this);
        // Play and stop overlap in the same frame; INVISIBLE hides stop while keeping its size,
        // and setActionBtnState swaps which one shows.
        btnStop.setVisibility(View.INVISIBLE);
        playStopLayout.addView(btnStop);

        layoutButtons.addView(playStopLayout);

        //add measurement section
        BarGraphColumnView barGraphColumnViewMeasure = new BarGraphColumnView(context);
        barGraphColumnViewMeasure.setLayoutParams(buttonPlayParams);
        barGraphColumnViewMeasure.setBarPadding(getBarsPadding());
        barGraphColumnViewMeasure.yScale = view_yScale;
        barGraphColumnViewMeasure.setBarMinMaxBounds((float) barProperties.getyScaleMin(), (float) barProperties.getyScaleMax());
        barGraphColumnViewMeasure.setBarZeroLevel(true);
        barGraphView.registerGestureListener(barGraphColumnViewMeasure);
        barGraphColumnViewMeasure.setTouchEnabled(false);
        barGraphColumnViewMeasure.setFillColor(barProperties.getBarColor());
        barGraphColumnViewMeasure.setId(actionBtnId);
        // With no stored level the measured column starts at 0.
        float measured = barProperties.getInitialBarLevel() != null ? barProperties.getInitialBarLevel() : 0;
        barGraphColumnViewMeasure.setBarLevel(measured, measured, 0, 0);
        linearLayoutGraphColumns.addView(barGraphColumnViewMeasure);

        linearLayoutExperimentsSection.addView(measurementLayout);
    }


    /**
     * measurementNumber is the 0-based bar index; adding 1 gives the measurement number the ids
     * are built from. A missing column is ignored.
     */
    public void setMeasureBarLevel(int measurementNumber, float value) {
        BarGraphColumnView barGraphColumnView = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getMeasurePlayBtnId(measurementNumber + 1));
        if (barGraphColumnView != null)
            barGraphColumnView.setBarLevel(value, value, 0, 0);
    }

    public void setPredictionBarLevel(int measurementNumber, float value) {
        BarGraphColumnView barGraphColumnView = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getPredictionBtnId(measurementNumber + 1));
        if (barGraphColumnView != null)
            barGraphColumnView.setBarLevel(value, value, 0, 0);
    }

    /**
     * Turns finger input on the prediction column on or off; no effect if this bar has no
     * prediction column.
     */
    public void setPredictionBarTouchEnabled(int measurementNumber, boolean isTouchEnabled) {
        BarGraphColumnView barGraphColumnView = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getPredictionBtnId(measurementNumber + 1));
        if (barGraphColumnView != null) {
            barGraphColumnView.setTouchEnabled(isTouchEnabled);
        }
    }

    /**
     * Returns 0 when the bar has no column, which cannot be told apart from a real level of 0.
     */
    public float getMeasureBarLevel(int measurementNumber) {
        BarGraphColumnView barGraphColumnView = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getMeasurePlayBtnId(measurementNumber + 1));
        return barGraphColumnView != null ? barGraphColumnView.getBarLevel() : 0;
    }

    /**
     * Returns -1 when the bar has no prediction column.
     */
    public float getPredictionValue(int measurementNumber) {
        BarGraphColumnView barGraphColumnView = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getPredictionBtnId(measurementNumber + 1));
        if (barGraphColumnView != null) {
            return  barGraphColumnView.getBarLevel();
        }
        return -1;
    }

    /**
     * Resetting measurementId to 0 lets setBarViewAccordingToProps build again; measurementsCount
     * is 0 afterwards, so call setMeasurementsAndPrediction before any addExperiment.
     */
    public void clearGraphElements() {
        linearLayoutGraphColumns.removeAllViews();
        linearLayoutExperimentsSection.removeAllViews();
        measurementsCount = 0;
        measurementId = 0;
    }

    /**
     * Shows either the play or the stop button of a bar and sets only the shown one's enabled
     * state; the hidden one keeps its previous state.
     */
    public void setActionBtnState(int measurementIndex, actionBtnState state, boolean bEnabled) {

        // Converts the 0-based bar index to the 1-based measurement number used in all ids.
        measurementIndex++;

        int idBtnStop = getMeasureStopBtnId(measurementIndex);
        int idBtnPlay = getMeasurePlayBtnId(measurementIndex);

        // Bars past the cap have no section, so the lookup returns null and the call does nothing.
        LinearLayout linearLayout = (LinearLayout)linearLayoutExperimentsSection.findViewById(EXPERIMENT_SECTION_START_ID + measurementIndex);

        if(linearLayout == null)
            return;

        //get action linear layout
        LinearLayout actionLayout = (LinearLayout)linearLayout.findViewById(R.id.linearLayoutActions);
        FrameLayout playStopFrame = (FrameLayout)actionLayout.findViewById(getPlayStopFrameId(measurementIndex));

        switch (state) {
            case PLAY:
                playStopFrame.findViewById(idBtnStop).setVisibility(View.INVISIBLE);
                playStopFrame.findViewById(idBtnPlay).setVisibility(View.VISIBLE);
                playStopFrame.findViewById(idBtnPlay).setEnabled(bEnabled);
                break;

            case STOP:
                playStopFrame.findViewById(idBtnPlay).setVisibility(View.INVISIBLE);
                playStopFrame.findViewById(idBtnStop).setVisibility(View.VISIBLE);
                playStopFrame.findViewById(idBtnStop).setEnabled(bEnabled);
                break;
        }
    }

    /**
     * Enables or disables one button of a bar without changing which one is visible.
     */
    public void setActionBtnEnable(int measurementIndex, actionBtnState state, boolean bEnabled) {

        measurementIndex++;

        //find linear layout
        LinearLayout linearLayout = (LinearLayout)linearLayoutExperimentsSection.findViewById(EXPERIMENT_SECTION_START_ID + measurementIndex);

        if(linearLayout == null)
            return;

        //get action linear layout
        LinearLayout actionLayout = (LinearLayout)linearLayout.findViewById(R.id.linearLayoutActions);
        FrameLayout playStopFrame = (FrameLayout)actionLayout.findViewById(getPlayStopFrameId(measurementIndex));

        int id = 0;
        switch (state) {
            case PLAY:
                id = getMeasurePlayBtnId(measurementIndex);
                break;

            case STOP:
                id = getMeasureStopBtnId(measurementIndex);
                break;
        }

        // Measurement numbers start at 1, so real play and stop ids are at least 2; zero only
        // remains if state matched no case.
        if(id != 0)
            playStopFrame.findViewById(id).setEnabled(bEnabled);
    }

    /**
     * Disables every play button first, then shows the active bar's stop button enabled so only
     * that run can be stopped.
     */
    public void experimentStarted_withMe() {
        isExpRunning = true;
        enableAllPlayButtons(false);
        setActionBtnState(getActiveBarIndex(), actionBtnState.STOP, true);
    }

    /**
     * Another element runs the experiment, so this graph just locks its play buttons.
     */
    public void experimentStarted_withoutMe() {
        isExpRunning = true;
        enableAllPlayButtons(false);
    }

    /**
     * isExpRunning is cleared before updateBars so the final level follows the bar's calculation
     * mode, not the latest sample.
     */
    public void experimentEnded_withMe() {
        isExpRunning = false;
        updateBars();
        setActionBtnState(getActiveBarIndex(), actionBtnState.PLAY, true);
        enableAllPlayButtons(true);
    }

    public void experimentEnded_withoutMe() {
        isExpRunning = false;
        enableAllPlayButtons(true);
    }

    /**
     * Play buttons stay locked while the sensor range is being set.
     */
    public void experimentSettingSensorRangeStarted() {
        enableAllPlayButtons(false);
    }

    public void experimentSettingSensorRangeEnded() {
        enableAllPlayButtons(true);
    }

    /**
     * Refreshes only the active bar; other bars keep whatever level they had.
     */
    public void updateBars(){
        UI_Element_BarGraph_Properties.Bar bar = getGraphProps().getBarAtIndex(activeBarIndex);
        updateBarLevel(bar);
    }

    /**
     * Leaves the column unchanged when the bar, its sensor data or the chosen value is null.
     */
    private void updateBarLevel(UI_Element_BarGraph_Properties.Bar bar) {

        if (bar == null)
            return;

        SensorDataManager dataManager = SensorDataManager.getInstance();
        SensorData data = dataManager.getData(bar.getDataKey());

        if (data != null) {

            Float dataVal = null;

            // While a run is going the column tracks the newest sample; after it, calcMode picks
            // latest, highest, lowest or average over the data.
            if (isExpRunning){
                dataVal = data.getLatestDataValue();
            } else {
                //calc data according to setting
                switch (bar.getCalcMode()){
                    case lastSample:
                        dataVal = data.getLatestDataValue();
                        break;
                    case HighestSample:
                        dataVal = data.getHighestDataValue();
                        break;
                    case LowestSample:
                        dataVal = data.getLowestDataValue();
                        break;
                    case Average:
                        dataVal = data.getAverageDataValue();
                        break;
                    default:
                        dataVal = data.getLatestDataValue();
                        break;
                }
            }

            // The column is scaled to the bar's own y range, so it takes the value itself.
            if (dataVal != null) {
                setMeasureBarLevel(activeBarIndex, dataVal);
            }
        }
    }

    public void enableAllPlayButtons(boolean bEnabled) {
        // Walks every configured bar, including any beyond the cap; those have no section and
        // setActionBtnEnable skips them.
        for (int i=0; i<barGraphProps.getBarCount(); i++)
            setActionBtnEnable(i, actionBtnState.PLAY, bEnabled);
    }

    //private methods#######################################################################

    private void setYScaleMinMax(double minVal, double maxVal) {
        view_yScale.setScaleMinVal(minVal);
        view_yScale.setScaleMaxVal(maxVal);
    }

    /**
     * Converts a button id to a 0-based bar index; id 5 gives (5+2)/3-1 = 1.
     */
    private int getBarIndexFromButtonId(int id) {
        return getMeasurementIdFromButtonId(id) - 1;
    }

    private int getMeasurementIdFromButtonId(int id) {
        // Integer division maps each id group to its measurement: for measurement 2, ids 4, 5 and
        // 6 all give 2.
        return (id + 2) / 3;
    }

    /**
     * Ids per measurement m are 3m-2 for prediction, 3m-1 for play and 3m for stop, so onClick can
     * tell them apart by the remainder mod 3.
     */
    private int getMeasurePlayBtnId(int measureId) {
        return 3 * measureId - 1;
    }

    private int getMeasureStopBtnId(int measureId) {
        return 3 * measureId;
    }

    private int getPlayStopFrameId(int measureId) {
        return 3 * measureId + 1;
    }

    private int getPredictionBtnId(int measureId) {
        return 3 * measureId - 2;
    }

    private void setBarViewAccordingToProps(UI_Element_BarGraph_Properties barGraphProperties){
        // Builds only when there is at least one bar and nothing has been built yet; after a
        // build, new properties have no effect until clearGraphElements.
        if(barGraphProperties != null && barGraphProperties.barArray.size() != 0 && measurementId == 0){

            // The y scale is the first bar's range, the one the parser reads for each bar.
            UI_Element_BarGraph_Properties.Bar firstBar = barGraphProperties.getBarAtIndex(0);
            setYScaleMinMax(firstBar.getyScaleMin(), firstBar.getyScaleMax());
            barGraphView.SetScales((float) firstBar.getyScaleMin(), (float) firstBar.getyScaleMax());

            setGraphTitle(barGraphProperties.getGraphTitleText());
            setGraphYAxisTitle(barGraphProperties.getyAxisTitleText());
            setGraphYAxisBgColor(barGraphProperties.getyAxisBgColor());

            // Prediction is decided by the first bar for all bars, and
            // setMeasurementsAndPrediction then overwrites this count with the capped one, so the
            // loop below only adds the capped bars.
            measurementsCount = barGraphProperties.getBarCount();
            setMeasurementsAndPrediction(measurementsCount, barGraphProperties.getBarAtIndex(0).isHasPrediction());
            // Bar width is a tenth of the graph view width, so 600 px gives 60 px bars.
            setBarsWidth((int)(barGraphView.getWidth() * 0.1));

            for(int i=0; i<measurementsCount; i++){
                addExperiment(getActivity(), barGraphProperties.getBarAtIndex(i));
            }
        }
    }

    //static classes#################################################################################

    static class FragmentHandler extends Handler {
        /**
         * Holds the fragment weakly so a queued message does not keep it alive.
         */
        private final WeakReference<Fragment_UI_BarGraph> mFragment;

        public FragmentHandler(Fragment_UI_BarGraph handler) {
            mFragment = new WeakReference<Fragment_UI_BarGraph>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_Y_SCALE_TICK_PARAMS_CHANGED:
                    // The grid line count is arg1 minus arg2; nothing is drawn when obj is null.
                    int nDiffFromCurrent = msg.arg1 - msg.arg2;
                    if (msg.obj != null)
                        mFragment.get().setyAxisGraphLines(nDiffFromCurrent, (Double) msg.obj);
                    break;

                case MSG_VIEW_SIZE_CHANGED: {
                    // set top and bottom paddings according to the change in text axis top and bottom
                    // check the source view
                    if (msg.obj == mFragment.get().textViewAxisTitle) {
                        // get it top and bottom
                        int topPadding = mFragment.get().textViewAxisTitle.getTop();
                        // Bottom padding is the distance from the title's bottom to the element's
                        // bottom: a 400 px element with the title spanning 20 to 370 gives 20 top
                        // and 30 bottom padding.
                        int bottomPadding = (int) mFragment.get().getGraphProps().getBoundingRect_ContainerRelative().height() -
                                mFragment.get().textViewAxisTitle.getBottom();
                        mFragment.get().view_yScale.setScaleTopPadding(topPadding);
                        mFragment.get().view_yScale.setScaleBottomPadding(bottomPadding);
                        mFragment.get().view_yScale.invalidate();

                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    //Interfaces definitions################################################################################

    public interface BarGraphEvents {
        void BarGraphEvents_OnRunClicked(Fragment_UI_BarGraph fragmentBarGraph);
        void BarGraphEvents_OnStopClicked(Fragment_UI_BarGraph fragmentBarGraph);
    }

    /**
     * Settings for one bar graph element: titles, axis colour, experiment properties and the
     * ordered list of bars the fragment lays out.
     */
    public static class UI_Element_BarGraph_Properties extends Fragment_UI_Element_Ancestor.UI_Element_Properties implements Parcelable {

        private String graphTitleText;
        private String yAxisTitleText;
        private int yAxisBgColor;
        private double yScaleMin;
        private double yScaleMax;

        private ExperimentProperties expProps;
        private ArrayList<Bar> barArray;
        private int elementIdForObject;

        public void setElementIdForObject(int elementIdForObject) {
            this.elementIdForObject = elementIdForObject;
        }

        public int getElementIdForObject() {
            return elementIdForObject;
        }

        public UI_Element_BarGraph_Properties() {

            super();

            graphTitleText = "";
            yAxisTitleText = "";
            yAxisBgColor = Color.BLACK;
            yScaleMin = 0;
            yScaleMax = 100;
            barArray = new ArrayList<>();
        }

        public int getBarCount(){
            return barArray.size();
        }

        /**
         * Returns null for an index at or past the end instead of throwing.
         */
        public Bar getBarAtIndex(int index){
            if(index < barArray.size())
                return barArray.get(index);

            return null;
        }

        /**
         * Returns false and changes nothing when barIndex is out of range.
         */
        public boolean setBar_dataKey(int barIndex, int dataKey){
            if(barIndex >= 0 && barIndex < barArray.size()){
                barArray.get(barIndex).setDataKey(dataKey);
                return true;
            }

            return false;
        }

        public double getYScaleMin() {
            return yScaleMin;
        }

        public void setYScaleMin(double yScaleMin) {
            this.yScaleMin = yScaleMin;
        }

        public double getYScaleMax() {
            return yScaleMax;
        }

        public void setYScaleMax(double yScaleMax) {
            this.yScaleMax = yScaleMax;
        }

        public String getGraphTitleText() {
            return graphTitleText;
        }

        public void setGraphTitleText(String graphTitleText) {
            this.graphTitleText = graphTitleText;
        }

        /**
         * Returns a clone so callers cannot change the stored object; returns null if cloning
         * fails.
         */
        public ExperimentProperties getExpProps() {
            try {
                //clone expProps for safe return
                ExperimentProperties clonedVal = (ExperimentProperties) expProps.clone();
                return clonedVal;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setExpProps(ExperimentProperties expProps) {
            //clone for local data protection
            try {
                // Stores a clone; if cloning fails the previous value is kept.
                this.expProps = (ExperimentProperties) expProps.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        public void addBar(Bar bar) {
            barArray.add(bar);
        }

        public String getyAxisTitleText() {
            return yAxisTitleText;
        }

        public void setyAxisTitleText(String yAxisTitleText) {
            this.yAxisTitleText = yAxisTitleText;
        }

        public int getyAxisBgColor() {
            return yAxisBgColor;
        }

        public void setyAxisBgColor(int yAxisBgColor) {
            this.yAxisBgColor = yAxisBgColor;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public enum enCalculationMode{lastSample, HighestSample, LowestSample, Average}

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * Per-bar settings; defaults are no prediction, empty title, black colour, data key -1 and
         * the lastSample calculation mode.
         */
        public static class Bar {
            public  Bar() {
                hasPrediction = false;
                barTitleText = "";
                barColor = Color.BLACK;
                barMinHeight = 0;
                dataKey = -1;
                calcMode = enCalculationMode.lastSample;
            }

            private int dataKey;

            private boolean hasPrediction;
            private String barTitleText;
            private int barColor;
            private int predictionColor;
            private int barMaxHeight;
            private int barMinHeight;
            private enCalculationMode calcMode;

            private int sensorId;
            private int sensorChannel;
            /**
             * Boxed so null can mean no stored level, which makes addExperiment use its default of
             * 0 or 10.
             */
            private Float initialBarLevel;
            private Float initialPredictionBarLevel;

            /** The level the measured column starts at, when a revisited slide restores it. */
            public void setinitialBarLevel(Float level) {
                initialBarLevel = level;
            }

            Float getInitialBarLevel() {
                return initialBarLevel;
            }

            public void setinitialPredictionBarLevel(Float level) {
                initialPredictionBarLevel = level;
            }

            Float getInitialPredictionBarLevel() {
                return initialPredictionBarLevel;
            }
            /**
             * Used as this bar's column bounds; the first bar's range also sets the shared y
             * scale. They stay 0 unless set.
             */
            private double yScaleMin;
            private double yScaleMax;

            void setDataKey(int dataKey){
                this.dataKey = dataKey;
            }

            private int getDataKey(){
                return  dataKey;
            }

            public boolean isHasPrediction() {
                return hasPrediction;
            }

            public void setHasPrediction(boolean hasPrediction) {
                this.hasPrediction = hasPrediction;
            }

            public String getBarTitleText() {
                return barTitleText;
            }

            public void setBarTitleText(String barTitleText) {
                this.barTitleText = barTitleText;
            }

            public int getBarColor() {
                return barColor;
            }

            public void setBarColor(int barColor) {
                this.barColor = barColor;
                // Each call also replaces the prediction colour, so a custom prediction colour
                // must be set after the bar colour.
                setPredictionColor(getExpectedPredictionBarColor(barColor));
            }

            /**
             * Lightens each channel by 64 and caps it at 255: rgb(200, 100, 0) becomes rgb(255,
             * 164, 64). Color.rgb returns a fully opaque colour, so the bar's alpha is not carried
             * over.
             */
            private int getExpectedPredictionBarColor(int barColor) {
                int red = Color.red(barColor);
                int green = Color.green(barColor);
                int blue = Color.blue(barColor);

                // brighten each channel, capped at 255
                red = Math.min(255, (red + PREDICTION_BRIGHTNESS_DELTA));
                green = Math.min(255, (green + PREDICTION_BRIGHTNESS_DELTA));
                blue = Math.min(255, (blue + PREDICTION_BRIGHTNESS_DELTA));

                int predictionBarColor = Color.rgb(red, green, blue);
                return predictionBarColor;
            }

            public int getPredictionBarColor() {
                return predictionColor;
            }

            public void setPredictionColor(int predictionColor) {
                this.predictionColor = predictionColor;
            }

            public int getBarMaxHeight() {
                return barMaxHeight;
            }

            public void setBarMaxHeight(int barMaxHeight) {
                this.barMaxHeight = barMaxHeight;
            }

            public int getBarMinHeight() {
                return barMinHeight;
            }

            public void setBarMinHeight(int barMinHeight) {
                this.barMinHeight = barMinHeight;
            }

            public int getSensorId() {
                return sensorId;
            }

            public void setSensorId(int sensorId) {
                this.sensorId = sensorId;
            }

            public int getSensorChannel() {
                return sensorChannel;
            }

            public void setSensorChannel(int sensorChannel) {
                this.sensorChannel = sensorChannel;
            }

            public double getyScaleMin() {
                return yScaleMin;
            }

            public void setyScaleMin(double yScaleMin) {
                this.yScaleMin = yScaleMin;
            }

            public double getyScaleMax() {
                return yScaleMax;
            }

            public void setyScaleMax(double yScaleMax) {
                this.yScaleMax = yScaleMax;
            }

            public enCalculationMode getCalcMode() {
                return calcMode;
            }

            public void setCalcMode(enCalculationMode calcMode) {
                this.calcMode = calcMode;
            }
        }
    }

}
