/*
 * Hosts a line graph screen element: onCreateView inflates the layout, reads a
 * UI_Element_LineGraph_Properties from the "properties" argument, wires each title and scale child
 * view to one shared handler, and applies the properties to the titles, the scales and the
 * View_LineGraph. The child views report size and tick changes as handler messages, and
 * handleMessage turns them into scale padding or grid line settings on the graph view. Play and
 * stop buttons swap through two flags and report clicks to a LineGraphEvents listener, while the
 * IExperimentStates callbacks swap or enable those buttons. Properties can be replaced later
 * through setGraphProps or setFragmentProperties, and updatePlots refreshes each plot's data end
 * index and the scales before asking the graph to draw new data.
 */
package com.talvatra.libUiFragments.slideUiElements.graph;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvatra.libUiFragments.R;
import com.talvatra.libUiFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.libUiFragments.customViews.CTextView;
import com.albeBex.DataArray;
import com.albeBex.SensorData;
import com.albeBex.StaticHandlerFactory;

import java.util.ArrayList;

public class Fragment_UI_LineGraph extends Fragment_UI_Element_Ancestor implements IExperimentStates, StaticHandlerFactory.IStaticHandler{

    /**
     * Receives run and stop clicks; it stays null until setLineGraphEventsListener is called, and
     * both click paths skip it while null.
     */
    LineGraphEvents mListener;
    private static String TAG = Fragment_UI_LineGraph.class.toString();

    /**
     * Graph description read by almost every method here; while it is null,
     * setElementsAccordingToProps and updatePlots return without doing anything.
     */
    private UI_Element_LineGraph_Properties lineGraphProps;

    private TextView tv_graphTitle;
    private CTextView tv_xAxisTitle;
    private View_VerticalText tv_leftYAxisTitle, tv_rightYAxisTitle;
    private View_yScale view_leftYScale, view_rightYScale;
    private View_xScale view_xScale;
    private View_LineGraph lineGraphView;
    Button btn_play, btn_stop;

    //messages for handler
    private static final int MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED = 0;
    /**
     * Each child view gets one of these codes through setEventHandler, and handleMessage switches
     * on msg.what; only the three tick codes read arg1, arg2 and obj.
     */
    private static final int MSG_LEFT_VIEW_SIZE_CHANGED = 1;
    private static final int MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED = 2;
    private static final int MSG_RIGHT_VIEW_SIZE_CHANGED = 3;
    private static final int MSG_X_SCALE_TICK_PARAMS_CHANGED = 4;
    private static final int MSG_BOTTOM_VIEW_SIZE_CHANGED = 5;

    /**
     * One handler is shared by all six child views and is built around this fragment, so its
     * messages reach handleMessage here; each child therefore needs its own code for the switch to
     * tell them apart.
     */
    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create( this );


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		/*
		 * inflate xml layout
		 */
        View view = inflater.inflate(
                R.layout.view_line_graph_layout, container, false);

        // Looked up before setElementsAccordingToProps runs, because that method passes the
        // properties to this view.
        lineGraphView = (View_LineGraph) view.findViewById(R.id.viewGraph1);

        Bundle args = this.getArguments();
        if (args != null) {
            // Properties arrive as a Parcelable under the "properties" key; without arguments
            // lineGraphProps keeps any value set earlier and may stay null.
            lineGraphProps = (UI_Element_LineGraph_Properties) args.getParcelable("properties");
        }

        tv_graphTitle = (TextView) view.findViewById(R.id.graphTitle);

        tv_xAxisTitle = (CTextView) view.findViewById(R.id.textView_x_Axis_Title);

        // A size change of the x axis title leads to MSG_BOTTOM_VIEW_SIZE_CHANGED, which aligns
        // the x scale padding with the title's left and right edges.
        tv_xAxisTitle.setEventHandler(mHandler, MSG_BOTTOM_VIEW_SIZE_CHANGED);

        tv_leftYAxisTitle = (View_VerticalText) view.findViewById(R.id.textView_left_y_Axis_Title);
        tv_leftYAxisTitle.setEventHandler(mHandler, MSG_LEFT_VIEW_SIZE_CHANGED);

        tv_rightYAxisTitle = (View_VerticalText) view.findViewById(R.id.textView_right_y_Axis_Title);
        tv_rightYAxisTitle.setEventHandler(mHandler, MSG_RIGHT_VIEW_SIZE_CHANGED);

        view_leftYScale = (View_yScale) view.findViewById(R.id.view_left_y_scale);
        view_leftYScale.setEventHandler(mHandler, MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED);

        view_rightYScale = (View_yScale) view.findViewById(R.id.view_right_y_scale);
        view_rightYScale.setEventHandler(mHandler, MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED);

        view_xScale = (View_xScale) view.findViewById(R.id.view_x_scale);
        view_xScale.setEventHandler(mHandler, MSG_X_SCALE_TICK_PARAMS_CHANGED);

        // Runs only after every title and scale view has been found, since it writes to each of
        // them.
        setElementsAccordingToProps(lineGraphProps);

        btn_play = (Button) view.findViewById(R.id.btn_start_graph);

        btn_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After changeBtnPlayToStop this flag is false, so repeated play clicks neither
                // clear the graph again nor notify the listener again.
                if (playClickAllowed)
                    playBtnClicked(lineGraphProps);
            }
        });

        btn_stop = (Button) view.findViewById(R.id.btn_stop_graph);

        btn_stop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (stopClickAllowed) {
                    // Switching back clears stopClickAllowed, so a second stop click is ignored
                    // until changeBtnPlayToStop runs again.
                    changeBtnStopToPlay();
                    stopBtnClicked(lineGraphProps);
                }
            }
        });

        return view;
    }

    /**
     * Sets both buttons to the same visibility, overriding the one-visible state left by
     * changeBtnPlayToStop or changeBtnStopToPlay.
     */
    public void setPlayStopButtonVisibility(int visibility) {
        btn_play.setVisibility(visibility);
        btn_stop.setVisibility(visibility);
    }

    /**
     * Both start true, so before any swap either button reacts to a click.
     */
    boolean playClickAllowed = true, stopClickAllowed = true;

    /**
     * Shows stop instead of play and refuses further play clicks; experimentStarted_withMe calls
     * it.
     */
    public void changeBtnPlayToStop() {
        playClickAllowed = false;
        stopClickAllowed = true;
        btn_play.setVisibility(View.GONE);
        btn_stop.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of changeBtnPlayToStop; the stop click and experimentEnded_withMe both call it.
     */
    public void changeBtnStopToPlay() {
        stopClickAllowed = false;
        playClickAllowed = true;
        btn_stop.setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
    }

    private void playBtnClicked(UI_Element_LineGraph_Properties props) {
        // Marks the graph to be wiped on its next draw, so a new run does not draw over old lines;
        // the props argument is not read.
        lineGraphView.clearGraphOnNextDraw();
        if (mListener != null) {
            mListener.LineGraphEvents_OnRunClicked(this);
        }
    }

    private void stopBtnClicked(UI_Element_LineGraph_Properties props) {
        if (mListener != null) {
            mListener.LineGraphEvents_OnStopClicked(this);
        }
    }

    /**
     * The argument is cast to LineGraphEvents, so an object that does not implement it throws
     * ClassCastException here; null clears the listener.
     */
    public void setLineGraphEventsListener(Object listener) {
        mListener = (LineGraphEvents) listener;
    }

    public interface LineGraphEvents {
        public void LineGraphEvents_OnRunClicked(Fragment_UI_LineGraph aty);
        public void LineGraphEvents_OnStopClicked(Fragment_UI_LineGraph aty);
    }

    /**
     * props can be any information that describes the graph such as yAxis <br>
     * Title, xAxis Title and so on <br>
     *
     * This is the information source for this graph
     */
    public UI_Element_LineGraph_Properties getGraphProps() {
        return lineGraphProps;
    }

    @Override
    public void setFragmentProperties(Fragment_UI_Element_Ancestor.UI_Element_Properties props) {
        // Rejects any other properties subtype before the cast with a readable message; null also
        // fails the instanceof test and is rejected.
        if (!(props instanceof UI_Element_LineGraph_Properties))
            throw new ClassCastException("properties must be of type UI_Element_LineGraph_Properties");

        lineGraphProps = (UI_Element_LineGraph_Properties) props;
        setElementsAccordingToProps(lineGraphProps);
        // Clearing and then invalidating makes the graph redraw from the new properties instead of
        // adding to the old lines.
        lineGraphView.clearGraphOnNextDraw();
        lineGraphView.invalidate();
    }


    /**
     * call this if you change props after initial creation time <br>
     *
     * The graph will redraw
     */
    public void setGraphProps(UI_Element_LineGraph_Properties props) {
        // Unlike setFragmentProperties this does no type check and accepts null, in which case
        // setElementsAccordingToProps does nothing but the graph is still cleared and redrawn.
        lineGraphProps = props;
        setElementsAccordingToProps(lineGraphProps);
        lineGraphView.clearGraphOnNextDraw();
        lineGraphView.invalidate();
    }

    /*
     * receives properties and set elements
     */
    private void setElementsAccordingToProps(UI_Element_LineGraph_Properties props) {
        if(props == null)
            return;

        this.lineGraphProps = props;

        //set the generic options (header text and xScale)
        tv_graphTitle.setText(this.lineGraphProps.getGraphTitleText());

        tv_xAxisTitle.setText(this.lineGraphProps.getBottomScale_headerText());

        tv_xAxisTitle.setBackgroundColor(this.lineGraphProps.getBottomScale_bgColor());

        // The x scale range comes from the graph-wide values, not from any plot's own x range.
        view_xScale.setScaleMinVal(this.lineGraphProps.getxScaleMin());
        view_xScale.setScaleMaxVal(this.lineGraphProps.getxScaleMax());

        //set the y axes
        UI_Element_LineGraph_Properties.Plot leftYScalPlot = this.lineGraphProps.getLeftScalePlot();

        // The left scale uses the first plot whose yScalePos is YSCALE_POSITION_LEFT; later left
        // plots share its title, color and range.
        if(leftYScalPlot != null) {
            tv_leftYAxisTitle.setText(leftYScalPlot.getPlotHeaderText());
            tv_leftYAxisTitle.setBackgroundColor(leftYScalPlot.getPlotColor());
            tv_leftYAxisTitle.setVisibility(View.VISIBLE);
            view_leftYScale.setVisibility(View.VISIBLE);
            view_leftYScale.setScaleMinVal(leftYScalPlot.getyScaleMin());
            view_leftYScale.setScaleMaxVal(leftYScalPlot.getyScaleMax());
            view_leftYScale.setScaleDirection(View_yScale.EN_ScaleDirection.left);
        }
        else {
            // A hidden left scale is shown again above, or by updatePlots, once a plot uses it.
            tv_leftYAxisTitle.setVisibility(View.INVISIBLE);
            view_leftYScale.setVisibility(View.INVISIBLE);
        }


        UI_Element_LineGraph_Properties.Plot rightYScalPlot = this.lineGraphProps.getRightScalePlot();

        // Same choice for the right side, using the first plot at YSCALE_POSITION_RIGHT.
        if(rightYScalPlot != null) {
            tv_rightYAxisTitle.setText(rightYScalPlot.getPlotHeaderText());
            tv_rightYAxisTitle.setBackgroundColor(rightYScalPlot.getPlotColor());
            view_rightYScale.setScaleMinVal(rightYScalPlot.getyScaleMin());
            view_rightYScale.setScaleMaxVal(rightYScalPlot.getyScaleMax());
            view_rightYScale.setScaleDirection(View_yScale.EN_ScaleDirection.right);
        }
        else {
            tv_rightYAxisTitle.setVisibility(View.INVISIBLE);
            view_rightYScale.setVisibility(View.INVISIBLE);
        }

        // The graph view gets the whole properties object and reads the plots and their data
        // arrays from it.
        lineGraphView.setGraphProps(this.lineGraphProps);

        // Plot data is refreshed here only when some plot already has an x or y array attached.
        if(isAnyPlotsHaveData())
            updatePlots();
    }

    /**
     * True as soon as one plot has either array; false for null properties or an empty plot list.
     */
    private boolean isAnyPlotsHaveData() {
        if(lineGraphProps == null)
            return false;

        for(UI_Element_LineGraph_Properties.Plot p : lineGraphProps.plotArray) {
            if(p.xArray != null || p.yArray != null)
                return true;
        }

        return false;
    }

    //call this after the graph properties were set.
    public void updatePlots() {
        if(lineGraphProps == null)
            return;

        int plotCount = lineGraphProps.getPlotCount();

        UI_Element_LineGraph_Properties.Plot currPlot;

        // Each end index follows the real data count of the plot's y array, so 25 real values give
        // end index 24 and, with start 0, getDataCount returns 25; plots without a y array keep
        // their old end index.
        for(int i =0; i<plotCount; i++ ) {
            currPlot = lineGraphProps.getPlot(i);
            if(currPlot.yArray != null) {
                currPlot.setDataEndIndex(currPlot.yArray.getLastRealDataCount() - 1);
            }
        }

        // Redoes the left scale from the current first left plot and posts redraws of the scale
        // and its title.
        UI_Element_LineGraph_Properties.Plot leftYScalPlot = this.lineGraphProps.getLeftScalePlot();

        if(leftYScalPlot != null) {
            view_leftYScale.setVisibility(View.VISIBLE);
            view_leftYScale.setScaleMinVal(leftYScalPlot.getyScaleMin());
            view_leftYScale.setScaleMaxVal(leftYScalPlot.getyScaleMax());
            view_leftYScale.postInvalidate();

            tv_leftYAxisTitle.setText(leftYScalPlot.getPlotHeaderText());
            tv_leftYAxisTitle.setVisibility(View.VISIBLE);
            tv_leftYAxisTitle.postInvalidate();
        }
        else {
            tv_leftYAxisTitle.setVisibility(View.INVISIBLE);
            view_leftYScale.setVisibility(View.INVISIBLE);
        }


        UI_Element_LineGraph_Properties.Plot rightYScalPlot = this.lineGraphProps.getRightScalePlot();

        if(rightYScalPlot != null) {
            view_rightYScale.setVisibility(View.VISIBLE);
            view_rightYScale.setScaleMinVal(rightYScalPlot.getyScaleMin());
            view_rightYScale.setScaleMaxVal(rightYScalPlot.getyScaleMax());
            view_rightYScale.postInvalidate();

            tv_rightYAxisTitle.setText(rightYScalPlot.getPlotHeaderText());
            tv_rightYAxisTitle.setVisibility(View.VISIBLE);
            tv_rightYAxisTitle.postInvalidate();
        }
        else{
            tv_rightYAxisTitle.setVisibility(View.INVISIBLE);
            view_rightYScale.setVisibility(View.INVISIBLE);
        }

        // Called last, so the graph draws with the end indices and scales set above.
        lineGraphView.drawNewData();
    }

    //receives a boolean which enables or disables the play button
    private void enablePlayButton(boolean enable) {
        // Only enables or disables; visibility and the click flags are left alone.
        btn_play.setEnabled(enable);
    }

    @Override
    public void experimentStarted_withMe() {
        changeBtnPlayToStop();
    }

    @Override
    public void experimentStarted_withoutMe() {
        // Another element runs the experiment, so this graph's play button is disabled instead of
        // swapped for stop.
        enablePlayButton(false);
    }

    @Override
    public void experimentEnded_withMe() {
        changeBtnStopToPlay();
    }

    @Override
    public void experimentEnded_withoutMe() {
        enablePlayButton(true);
    }

    @Override
    public void experimentSettingSensorRangeStarted() {
        // Play stays disabled while a sensor range is being set.
        enablePlayButton(false);
    }

    @Override
    public void experimentSettingSensorRangeEnded() {
        enablePlayButton(true);
    }

    @Override
    public void handleMessage(Message msg) {
        int childId;
        switch (msg.what) {
            case MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED:
                // The difference of the two ints is passed on as the number of grid lines, e.g.
                // arg1 6 and arg2 1 give 5; obj carries the increment step as a Double, and a
                // message without obj changes nothing.
                childId = msg.arg1-msg.arg2;

                //update graph
                if(msg.obj != null) {
                    setLeftYAxisGraphLines(childId, ((Double) msg.obj).doubleValue());
                }
                break;

            case MSG_LEFT_VIEW_SIZE_CHANGED:
                // Aligns the left scale with its vertical title: top padding is the title's top
                // and bottom padding the gap from the title's bottom to the scale's bottom, e.g.
                // title top 10, title bottom 290 and scale bottom 300 give paddings 10 and 10.
                int top = tv_leftYAxisTitle.getTop();
                int bottom = view_leftYScale.getBottom() - tv_leftYAxisTitle.getBottom();

                view_leftYScale.setScaleTopPadding(top);
                view_leftYScale.setScaleBottomPadding(bottom);

                view_leftYScale.invalidate();

                break;

            case MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED:
                childId = msg.arg1-msg.arg2;

                //update graph
                if(msg.obj != null) {
                    setRightYAxisGraphLines(childId,((Double) msg.obj).doubleValue());
                }
                break;

            case MSG_RIGHT_VIEW_SIZE_CHANGED:
                // Same alignment for the right scale and its title.
                int tvTop = tv_rightYAxisTitle.getTop();
                int tvBottom = view_rightYScale.getBottom() - tv_rightYAxisTitle.getBottom();

                view_rightYScale.setScaleTopPadding(tvTop);
                view_rightYScale.setScaleBottomPadding(tvBottom);

                view_rightYScale.invalidate();
                break;

            case MSG_X_SCALE_TICK_PARAMS_CHANGED:
                childId = msg.arg1-msg.arg2;

                //update graph
                if(msg.obj != null) {
                    setXAxisGraphLines(childId,((Double) msg.obj).doubleValue());
                }
                break;

            case MSG_BOTTOM_VIEW_SIZE_CHANGED:
                // Horizontal version: left padding is the title's left edge and right padding the
                // distance from the title's right edge to the x scale's right edge.
                int tvLeft = tv_xAxisTitle.getLeft();
                int tvRight = view_xScale.getRight() - tv_xAxisTitle.getRight();

                view_xScale.setScaleLeftPadding(tvLeft);
                view_xScale.setScaleRightPadding(tvRight);

                view_xScale.invalidate();
                break;

            default:
                break;
        }
    }

    /**
     * Each of these three grid line setters clears the graph and posts a redraw, and does nothing
     * before onCreateView has found the graph view.
     */
    public void setLeftYAxisGraphLines(int numberOfLines, double incrementStep) {
        if(lineGraphView != null) {
            lineGraphView.setLeftYAxisGraphLines(numberOfLines, incrementStep);
            lineGraphView.clearGraphOnNextDraw();
            lineGraphView.postInvalidate();
        }
    }

    public void setRightYAxisGraphLines(int numberOfLines, double incrementStep) {
        if(lineGraphView != null) {
            lineGraphView.setRightYAxisGraphLines(numberOfLines, incrementStep);
            lineGraphView.clearGraphOnNextDraw();
            lineGraphView.postInvalidate();
        }
    }

    public void setXAxisGraphLines(int numberOfLines, double incrementStep) {
        if(lineGraphView != null) {
            lineGraphView.setXAxisGraphLines(numberOfLines, incrementStep);
            lineGraphView.clearGraphOnNextDraw();
            lineGraphView.postInvalidate();
        }
    }

    /**
     * Describes the whole graph: its titles, the shared x range, the ordered plots and a copy of
     * the experiment properties.
     */
    public static class UI_Element_LineGraph_Properties  extends Fragment_UI_Element_Ancestor.UI_Element_Properties implements Parcelable{

        private String bottomScale_headerText = "";
        private String graphTitleText = "";
        private int bottomScale_bgColor = Color.GRAY;

        /**
         * The x scale shows 0 to 10 until other values are set.
         */
        private double xScaleMin = 0, xScaleMax = 10;
        /**
         * Order matters: getLeftScalePlot and getRightScalePlot each return the first matching
         * plot.
         */
        private ArrayList<Plot> plotArray = new ArrayList<Plot>();
        private ExperimentProperties expProps;

        public int getPlotCount() {
            return plotArray.size();
        }

        /**
         * Returns null instead of throwing for an index outside 0 to getPlotCount() - 1.
         */
        public Plot getPlot(int index) {
            Plot plot;
            if(index < 0 || index >= getPlotCount())
                return null;
            else
                plot = plotArray.get(index);
            return plot;
        }

        //inserts x and y vectors into graph props and plot
        public boolean setPlot_XY_arrays(int plotIndex, DataArray xDataArray, DataArray yDataArray) {
            if (plotIndex < 0 || plotIndex >= plotArray.size())
                return false;

            plotArray.get(plotIndex).setxArray(xDataArray);
            plotArray.get(plotIndex).setyArray(yDataArray);

            return true;
        }

        /**
         * One data series: its x and y arrays, scale ranges, color, source sensor id and channel,
         * the index window to draw, and which y scale it belongs to.
         */
        public static class Plot {
            public static final int YSCALE_POSITION_NONE = -1;
            public static final int YSCALE_POSITION_LEFT = 0;
            public static final int YSCALE_POSITION_RIGHT= 1;

            private String plotHeaderText = "";
            private double xScaleMin, xScaleMax;
            private double yScaleMin,yScaleMax;

            private DataArray xArray, yArray; //real data arrays
            private SensorData sensorData;
            private int plotColor = Color.BLACK;
            private int sensorChannel;
            private int sensorId;
            /**
             * Window into the data arrays; with both at 0, getDataCount gives 1 for a plot with an
             * x array until updatePlots sets the end index.
             */
            private int dataEndIndex = 0, dataStartIndex = 0;
            /**
             * New plots default to the left scale; YSCALE_POSITION_NONE keeps a plot from being
             * picked for either scale.
             */
            private int yScalePos = YSCALE_POSITION_LEFT;

            public Plot(){}

            /**
             * Takes the arrays and ranges from the sensor data, passing the ranges through
             * floatValue, so they keep only float precision; with null it leaves a plot like the
             * no-argument constructor.
             */
            public Plot(SensorData sensorData) {
                if(sensorData == null)
                    return;

                this.sensorData = sensorData;

                this.xArray = sensorData.getXDataArray();
                this.yArray = sensorData.getYDataArray();

                this.yScaleMin = sensorData.getLowestDataValueY().floatValue();
                this.yScaleMax = sensorData.getHighestDataValueY().floatValue();

                this.xScaleMin = sensorData.getLowestDataValueX().floatValue();
                this.xScaleMax = sensorData.getHighestDataValueX().floatValue();
            }

            public String getPlotHeaderText() {
                return plotHeaderText;
            }

            public void setPlotHeaderText(String plotHeaderText) {
                this.plotHeaderText = plotHeaderText;
            }

            public double getyScaleMin() {
                return yScaleMin;
            }

            public double getxScaleMin() {
                return xScaleMin;
            }

            public void setyScaleMin(double yScaleMin) {
                this.yScaleMin = yScaleMin;
            }

            public void setxScaleMin(double xScaleMin) {
                this.xScaleMin = xScaleMin;
            }

            public double getyScaleMax() {
                return yScaleMax;
            }

            public double getxScaleMax() {
                return xScaleMax;
            }

            public void setyScaleMax(double yScaleMax) {
                this.yScaleMax = yScaleMax;
            }

            public void setxScaleMax(double xScaleMax) {
                this.xScaleMax = xScaleMax;
            }

            public int getPlotColor() {
                return plotColor;
            }

            public void setPlotColor(int plotColor) {
                this.plotColor = plotColor;
            }

            public int getSensorChannel() {
                return sensorChannel;
            }

            public void setSensorChannel(int sensorChannel) {
                this.sensorChannel = sensorChannel;
            }

            public int getSensorId() {
                return sensorId;
            }

            public void setSensorId(int sensorId) {
                this.sensorId = sensorId;
            }

            public DataArray getxArray() {
                return xArray;
            }

            public void setxArray(DataArray xArray) {
                this.xArray = xArray;
            }

            public DataArray getyArray() {
                return yArray;
            }

            public void setyArray(DataArray yArray) {
                this.yArray = yArray;
            }

            /*
             * Gets the number of points that will be inserted to the graph.
             * This is equal to the dataEndIndex - dataStartIndex +1.
             *
             * returns 0 if xArrayis null
             */
            public int getDataCount() {
                // Example: start 0 and end 24 give 25; only the x array is checked for null.
                if (xArray == null)
                    return 0;
                return this.dataEndIndex - this.dataStartIndex + 1;
            }

            /**
             * Copies point i into p; returns false and leaves p untouched when p or either array
             * is null, or i is negative or not below both arrays' real data counts.
             */
            public boolean getDataPoint(PointF p, int i) {
                if(p == null || xArray == null ||  yArray == null)
                    return false;

                if (i < 0 || i >= xArray.getLastRealDataCount()
                        || i >= yArray.getLastRealDataCount())
                    return false;

                p.set(xArray.dataArray[i], yArray.dataArray[i]);
                return true;
            }

            /**
             * The bound is the whole backing array length, which can exceed the real data count
             * used by getDataPoint; a missing y array or an index outside it is ignored without
             * notice.
             */
            public void setDataYValue(int i, float val) {
                if(yArray == null)
                    return;

                if (i < 0 || i >= yArray.getDataArrayLength())
                    return;

                yArray.dataArray[i] = val;
            }

            public int getDataEndIndex() {
                return dataEndIndex;
            }

            public void setDataEndIndex(int dataEndIndex) {
                this.dataEndIndex = dataEndIndex;
            }

            public int getDataStartIndex() {
                return dataStartIndex;
            }

            public void setDataStartIndex(int dataStartIndex) {
                this.dataStartIndex = dataStartIndex;
            }


            public int getyScalePos() {
                return yScalePos;
            }

            public void setyScalePos(int yScalePos) {
                this.yScalePos = yScalePos;
            }
        }

        /**
         * Linear scan for the first left plot; null, when no plot is on the left, makes the
         * fragment hide the left scale and title.
         */
        public Plot getLeftScalePlot() {
            Plot plot = null;

            for(Plot currentPlot : plotArray) {
                if(currentPlot.getyScalePos()== Plot.YSCALE_POSITION_LEFT) {
                    plot = currentPlot;
                    break;
                }
            }

            return plot;
        }

        /**
         * Same scan for the first right plot; null hides the right scale and title.
         */
        public Plot getRightScalePlot() {
            Plot plot = null;

            for(Plot currentPlot : plotArray) {
                if(currentPlot.getyScalePos()== Plot.YSCALE_POSITION_RIGHT) {
                    plot = currentPlot;
                    break;
                }
            }

            return plot;
        }

        //returns an array that contains the sensor channel for every plot
        public int[] getGraphSensorChannels() {
            int plotCount = getPlotCount();
            int[] channels = new int[plotCount];

            for(int i = 0; i<plotCount;i++ )
                channels[i] = getPlot(i).sensorChannel;

            return channels;
        }

        //returns and array that contains the sensor id for every plot
        public int[] getGraphSensorIds() {
            int plotCount = getPlotCount();
            int[] channels = new int[plotCount];

            for(int i = 0; i<plotCount;i++ )
                channels[i] = getPlot(i).sensorId;

            return channels;
        }

        /**
         * Each pair holds the sensor id first and the channel second, in plot order.
         */
        public ArrayList<Pair<Integer,Integer>> getGraphSensorIdAndChannels() {
            ArrayList<Pair<Integer,Integer>> idAndChannels = new ArrayList<Pair<Integer,Integer>>();
            int plotCount = getPlotCount();

            for(int i = 0; i<plotCount;i++ )
                idAndChannels.add(new Pair<Integer, Integer>(getPlot(i).sensorId,getPlot(i).sensorChannel));

            return idAndChannels;
        }

        public int getBottomScale_bgColor() {
            return bottomScale_bgColor;
        }

        public void setBottomScale_bgColor(int bottomScale_bgColor) {
            this.bottomScale_bgColor = bottomScale_bgColor;
        }

        public double getxScaleMin() {
            return xScaleMin;
        }

        public void setxScaleMin(double xScaleMin) {
            this.xScaleMin = xScaleMin;
        }

        public double getxScaleMax() {
            return xScaleMax;
        }

        public void setxScaleMax(double xScaleMax) {
            this.xScaleMax = xScaleMax;
        }

        public String getBottomScale_headerText() {
            return bottomScale_headerText;
        }

        public void setBottomScale_headerText(String bottomScale_headerText) {
            this.bottomScale_headerText = bottomScale_headerText;
        }

        public void addPlot(Plot plot) {
            plotArray.add(plot);
        }

        public void removeAllPlots() {
            plotArray.clear();
        }

        public String getGraphTitleText() {
            return graphTitleText;
        }

        public void setGraphTitleText(String graphTitleText) {
            this.graphTitleText = graphTitleText;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * Returns a clone, so callers cannot change the stored copy; if cloning is refused the
         * stack trace is printed and null is returned.
         */
        public ExperimentProperties getExpProps() {
            ExperimentProperties props = null;
            try {
                props = (ExperimentProperties) expProps.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return props;
        }

        /**
         * Stores a clone of the argument; on CloneNotSupportedException the previous value stays
         * in place.
         */
        public void setExpProps(ExperimentProperties expProps) {
            try {
                this.expProps = (ExperimentProperties) expProps.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }



    }




}
