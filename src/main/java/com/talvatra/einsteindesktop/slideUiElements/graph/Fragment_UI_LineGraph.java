/*
 * Hosts an Android line-graph fragment that draws one or more plots with an x scale, optional left
 * and right y scales, axis titles and play/stop buttons. onCreateView inflates the layout and
 * registers each scale and title view with mHandler under its own message code, then applies the
 * parcelled properties through setElementsAccordingToProps. Scale and title views report tick and
 * size changes as messages, and handleMessage turns them into grid-line and padding updates on
 * lineGraphView and the scales. Experiment-state callbacks and the two buttons swap which button
 * shows, and clicks are passed on to a LineGraphEvents listener. The nested properties class holds
 * the graph settings and the list of plots, each with its own data arrays and sensor source.
 */
package com.talvatra.einsteindesktop.slideUiElements.graph;

import android.graphics.Bitmap;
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

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.FragmentActivity_slide;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.einsteindesktop.utils.CTextView;
import com.talvatra.einsteindesktop.utils.DataArray;
import com.talvatra.einsteindesktop.utils.IExperimentStates;
import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Fragment_UI_LineGraph extends Fragment_UI_Element_Ancestor implements IExperimentStates, StaticHandlerFactory.IStaticHandler{
	/**
	 * Message codes that tell handleMessage which view sent an event; each view is registered with
	 * exactly one of them in onCreateView, so the values only need to stay distinct.
	 */
	private static final int MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED = 0;
	private static final int MSG_LEFT_VIEW_SIZE_CHANGED = 1;
	private static final int MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED = 2;
	private static final int MSG_RIGHT_VIEW_SIZE_CHANGED = 3;
	private static final int MSG_X_SCALE_TICK_PARAMS_CHANGED = 4;
	private static final int MSG_BOTTOM_VIEW_SIZE_CHANGED = 5;

	private static String TAG = Fragment_UI_LineGraph.class.toString();
	
	private View_xScale view_xScale;
	private View_yScale view_leftYScale;
	private View_yScale view_rightYScale;
	private TextView tv_graphTitle; // graph title on top of the graph
	private CTextView tv_xAxisTitle;// x Axis title located below x scale
	private View_VerticalText tv_leftYAxisTitle;// left y Axis title
	private View_VerticalText tv_rightYAxisTitle;// right y Axis title
	private View_LineGraph lineGraphView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.view_line_graph_layout, container, false);
		lineGraphView = (View_LineGraph) rootView.findViewById(R.id.viewGraph1);
		lineGraphProps = (UI_Element_LineGraph_Properties) getArguments().getParcelable("properties");

		tv_graphTitle = (TextView) rootView.findViewById(R.id.graphTitle);

		tv_xAxisTitle = (CTextView) rootView.findViewById(R.id.textView_x_Axis_Title);
		tv_xAxisTitle.setEventHandler(mHandler, MSG_BOTTOM_VIEW_SIZE_CHANGED);
		
		tv_leftYAxisTitle = (View_VerticalText) rootView.findViewById(R.id.textView_left_y_Axis_Title);
		tv_leftYAxisTitle.setEventHandler(mHandler, MSG_LEFT_VIEW_SIZE_CHANGED);
		tv_rightYAxisTitle = (View_VerticalText) rootView.findViewById(R.id.textView_right_y_Axis_Title);
		tv_rightYAxisTitle.setEventHandler(mHandler, MSG_RIGHT_VIEW_SIZE_CHANGED);

		view_leftYScale = (View_yScale) rootView.findViewById(R.id.view_left_y_scale);
		view_leftYScale.setEventHandler(mHandler, MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED);
		view_rightYScale = (View_yScale) rootView.findViewById(R.id.view_right_y_scale);
		view_rightYScale.setEventHandler(mHandler, MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED);
		view_xScale = (View_xScale) rootView.findViewById(R.id.view_x_scale);
		view_xScale.setEventHandler(mHandler, MSG_X_SCALE_TICK_PARAMS_CHANGED);
		
		setElementsAccordingToProps(lineGraphProps);
		btn_play = (Button) rootView.findViewById(R.id.btn_start_graph);
		// A play click is ignored while playClickAllowed is false; it does not switch the buttons
		// itself, which happens only when changeBtnPlayToStop is called, for example from
		// experimentStarted_withMe.
		btn_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playClickAllowed)
					playBtnClicked(lineGraphProps);
			}
		});
		btn_stop = (Button) rootView.findViewById(R.id.btn_stop_graph);
		// A stop click swaps back to the play button before the listener is told, so the stop
		// button is hidden and disabled for clicks even before the listener answers.
		btn_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stopClickAllowed) {
					changeBtnStopToPlay();
					stopBtnClicked(lineGraphProps);
				}
			}
		});

		return rootView;

	}
	@Override
	public void onPause() {
		Bitmap bmp = FragmentActivity_slide.convertViewToBitmap(getView());
		if(bmp != null){
			FragmentActivity_slide.sReportBitmap.put(lineGraphProps.getElementIdForObject(), convertToImag(bmp));
			Message msg = Message.obtain();
			msg.what = 11;
			Fragment_UI_NavigationBar.sendMessage(msg);

		}
		super.onPause();
	}
	/**
	 * Returns null for a null bitmap; PNG is lossless, so Android ignores the quality value of 60
	 * here and the bytes hold the full image.
	 */
	public byte[] convertToImag(Bitmap image) {
		if (image == null) return null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 60, stream);
		return stream.toByteArray();
	}

	/**
	 * ****************************************************************************************************
	 * 						button play and stop code
	 * ****************************************************************************************************
	 */
	Button btn_stop;
	Button btn_play;
	/**
	 * Click gates for the two buttons; changeBtnPlayToStop and changeBtnStopToPlay always set them
	 * as an opposite pair, so at most one button accepts clicks.
	 */
	boolean playClickAllowed = true;
	boolean stopClickAllowed = true;

	/**
	 * Callbacks for the host that runs the experiment; each passes this fragment so one listener
	 * can serve several graphs.
	 */
	public interface LineGraphEvents{
		public  void LineGraphEvents_OnRunClicked(Fragment_UI_LineGraph UI_Element_Fragment_graph);
		public  void LineGraphEvents_OnStopClicked(Fragment_UI_LineGraph UI_Element_Fragment_graph);
	}

	LineGraphEvents mListener ;

	/**
	 * The listener is cast, so any object passed in must implement LineGraphEvents or a
	 * ClassCastException is thrown here.
	 */
	public void setLineGraphEventsListener(Object listener){
		mListener = (LineGraphEvents) listener;
	}

	private void playBtnClicked(UI_Element_LineGraph_Properties lineGraphProps2){
		// The old curve is marked for clearing before the listener starts a new run, so the next
		// draw starts from an empty graph.
		lineGraphView.clearGraphOnNextDraw();
		mListener.LineGraphEvents_OnRunClicked(this);
	} 
	private void stopBtnClicked(UI_Element_LineGraph_Properties lineGraphProps2){
		mListener.LineGraphEvents_OnStopClicked(this);
	 }
	/**
	 * Shows only the stop button and lets only it take clicks; changeBtnStopToPlay below is the
	 * mirror image.
	 */
	public void changeBtnPlayToStop(){
		playClickAllowed = false;
		stopClickAllowed = true;
		btn_play.setVisibility(View.GONE);
		btn_stop.setVisibility(View.VISIBLE);
	}
	public void changeBtnStopToPlay(){
		stopClickAllowed = false;
		playClickAllowed = true;
		btn_stop.setVisibility(View.GONE);
		btn_play.setVisibility(View.VISIBLE);
	}
	/**
	 * ************************************************************************************************
	 *						End of buttons code
	 * ************************************************************************************************
	 */
	public static class UI_Element_LineGraph_Properties extends UI_Element_Properties implements Parcelable{
		/**
		 * Defaults used when nothing is set: empty titles, gray bottom scale, and an x range of 0
		 * to 10.
		 */
		private String bottomScale_headerText = "";
		private String graphTitleText = "";
		private int bottomScale_bgColor = Color.GRAY;
		private double xScaleMin = 0;
		private double xScaleMax = 10;
		private ArrayList<Plot> plotArray = new ArrayList<UI_Element_LineGraph_Properties.Plot>();
		private int elementIdForObject;

		public void setElementIdForObject(int elementID){
			elementIdForObject = elementID;
		}
		public int getElementIdForObject(){
			return elementIdForObject;
		}
		public int getPlotCount(){
			return  plotArray.size();
		}

		/**
		 * Returns null for an index outside 0 to count-1 instead of throwing.
		 */
		public Plot getPlot(int plotIndex){
			if (plotIndex < 0 ||  plotIndex >= getPlotCount()) return null;
			return plotArray.get(plotIndex);
		}

		/**
		 * Returns false without changing anything when the index is out of range; otherwise both
		 * arrays are replaced together.
		 */
		public boolean setPlot_XY_arrays(int plotIndex, DataArray xDataArr, DataArray yDataArr){
			if (plotIndex < 0 ||  plotIndex >= plotArray.size()) return false;
			plotArray.get(plotIndex).setxArray(xDataArr);
			plotArray.get(plotIndex).setyArray(yDataArr);
			return true;
		}
		/**
		 * Returns the first plot whose position is LEFT; since a new Plot defaults to LEFT, a plot
		 * added without setting its position lands here, and any later LEFT plots get no scale of
		 * their own.
		 */
		public Plot getLeftScalePlot(){
			for(Plot p : plotArray){
				if(p.getyScalePos() == Plot.YSCALE_POSITION_LEFT) return p;
			}
			return null;
		}
		/**
		 * get the right Y scale plot.
		 * @return the first plot of which the yScalePos = YSCALE_POSITION_RIGHT or null if none have this property.
		 */
		public Plot getRightScalePlot(){
			for(Plot p : plotArray){
				if(p.getyScalePos() == Plot.YSCALE_POSITION_RIGHT) return p;
			}
			return null;
		}

		/**
		 * ************************************************************************************************
		 *                                Sensor Data Code
		 *************************************************************************************************
		 */

		/**
		 *
		 * @return an array of sensor channels to represent the graph data.
		 */
		public int[] getGraphSensorChannels(){
			// The result is in plot order, so entry i matches plot i and the same index in
			// getGraphSensorIds; getPlot cannot return null here because i stays below the plot
			// count.
			int[] ret = new int[getPlotCount()];
			for(int i=0;i<ret.length; i++){
				ret[i] = getPlot(i).sensorChannel;
			}
			return ret;
		}

		/**
		 *
		 * @return an array of sensor ID'a to represent the graph data.
		 */
		public int[] getGraphSensorIds(){
			int[] ret = new int[getPlotCount()];
			for(int i=0;i<ret.length; i++){
				ret[i] = getPlot(i).sensorId;
			}
			return ret;
		}

		/**
		 * Pairs each plot's sensor id with its channel, in plot order; an empty plot list gives an
		 * empty list.
		 */
		public ArrayList<Pair<Integer, Integer>> getGraphSensorIdAndChannels(){
			ArrayList<Pair<Integer, Integer>> ret = new ArrayList<>();
			int plotCount = getPlotCount();
			for(int i=0;i<plotCount; i++){
				ret.add(new Pair<>(getPlot(i).sensorId, getPlot(i).sensorChannel));
			}
			return ret;
		}


		/**
		 * One curve: its y range and colour, which side its y scale is on, the sensor it came
		 * from, its x and y data arrays, and the index window of points in use.
		 */
		public static class Plot {
			public static final int YSCALE_POSITION_NONE = -1; // none 
			public static final int YSCALE_POSITION_LEFT = 0; // on the left of the graph
			public static final int YSCALE_POSITION_RIGHT = 1; // on the right side of the graph
			private String plotHeaderText = "";
			private double yScaleMin ;

			private double yScaleMax ;
			private int plotColor = Color.BLACK;
			private int dataEndIndex = 0;
			private int dataStartIndex = 0;
			private int yScalePos = YSCALE_POSITION_LEFT;
			private int sensorChannel; // the sensor channel that the data was taken from.
			private int sensorId; // the generating sensor id
			private DataArray xArray, yArray;

			public String getPlotHeaderText() {
				return plotHeaderText;
			}
			public void setPlotHeaderText(String plotHeaderText) {
				this.plotHeaderText = plotHeaderText;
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
			public int getPlotColor() {
				return plotColor;
			}
			public void setPlotColor(int plotColor) {
				this.plotColor = plotColor;
			}
			public int getSensorChannel() {
				return sensorChannel;
			}
			public void setSensorChannel(int newSensorChannel) {
				sensorChannel = newSensorChannel;
			}
			public int getSensorId() {
				return sensorId;
			}
			public void setSensorId(int newSensorId) {
				sensorId = newSensorId;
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

			/**
			 * Counts the points from dataStartIndex to dataEndIndex inclusive, so start 0 and end
			 * 9 give 10; with no x array the count is 0 whatever the indices hold.
			 */
			public int getDataCount(){
				if(xArray == null) return 0;
				return dataEndIndex - dataStartIndex + 1;
			}
			
			/**
			 * get the relevant data point from a specific plot
			 * @param dest - output. destination for the point
			 * @param pointIndex the point index
			 * @return true of everything goes well 
			 */
			public  boolean getDataPoint(PointF dest, int pointIndex){
				// Reads point i only when it lies below the real data count of both arrays, so a
				// point is never paired with a stale value from the longer array.
				if(dest == null || xArray == null || yArray == null) return false;
				if( pointIndex <0 || pointIndex >= xArray.getLastRealDataCount() || pointIndex >= yArray.getLastRealDataCount()) return false;
				
				dest.set(xArray.dataArray[pointIndex], yArray.dataArray[pointIndex]);
				return true;
			}
			
			/** update the y value of a point
			 * 
			 * @param pointIndex
			 * @param yValue
			 */
			public void setDataYValue(int pointIndex, float yValue){
				if (yArray == null) return;
				// The bound here is the array's full length, not its real data count, so a value
				// can be written past the last real point.
				if( pointIndex <0 || pointIndex >= yArray.getDataArrayLength()) return ;
				
				yArray.dataArray[pointIndex] = yValue;				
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
		 * Stored and returned as clones, so callers never share the stored object; if cloning
		 * fails, the getter returns null and the setter keeps the previous value.
		 */
		private ExperimentProperties expProps; // the experiment properties
		public ExperimentProperties getExpProps() {
			try {
				return (ExperimentProperties) expProps.clone();
			}catch (CloneNotSupportedException e){
				e.printStackTrace();
				return null;
			}
		}
		public void setExpProps(ExperimentProperties newExpProps) {
			try {
				this.expProps = (ExperimentProperties) newExpProps.clone();
			}catch (CloneNotSupportedException e){
				e.printStackTrace();
			}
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

		/**
		 * Plots are drawn and reported in the order they are added here, and that order sets which
		 * plot counts as the first left or right plot.
		 */
		public void addPlot(Plot p){
			plotArray.add(p);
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
		public void writeToParcel(Parcel parcel, int i) {

		}
	}
	/**
	 * 
	 * @param yMarg the graph y margin in y scale view px
	 * @param graphWd size of the graph elements in y scale view px
	 */
	public void setLeftYAxisGraphLines(int yMarg, double graphWd){
		if(lineGraphView != null){
			lineGraphView.setLeftYAxisGraphLines(yMarg, graphWd);
			lineGraphView.clearGraphOnNextDraw();
			lineGraphView.postInvalidate();
		}
	}

	public void setRightYAxisGraphLines(int yMarg, double graphWd) {
		if (lineGraphView != null) {
			lineGraphView.setRightYAxisGraphLines(yMarg, graphWd);
			lineGraphView.clearGraphOnNextDraw();
			lineGraphView.postInvalidate();
		}
	}

	/**
	 * 
	 * @param xMarg the graph x margin in x scale view px
	 * @param graphWd width of the graph elements in x scale view px
	 */
	public void setXAxisGraphLines(int xMarg, double graphWd){	
		if(lineGraphView != null){
			lineGraphView.setXAxisGraphLines(xMarg, graphWd);
			lineGraphView.clearGraphOnNextDraw();
			lineGraphView.postInvalidate();
		}
	}
	private UI_Element_LineGraph_Properties lineGraphProps;
	public UI_Element_LineGraph_Properties getGraphProps(){
		return lineGraphProps;
	}
	@Override
	public void setFragmentProperties(UI_Element_Properties newProps){
		if(newProps instanceof  UI_Element_LineGraph_Properties){
			lineGraphProps = (UI_Element_LineGraph_Properties) newProps;
		}
		else throw new ClassCastException("properties must be of type UI_Element_LineGraph_Properties");
		setElementsAccordingToProps(lineGraphProps);
		lineGraphView.clearGraphOnNextDraw();
		lineGraphView.invalidate();
	}
	/**
	 * Unlike setFragmentProperties, this accepts null, in which case setElementsAccordingToProps
	 * returns at once and only the redraw calls run.
	 */
	public void setGraphProps(UI_Element_LineGraph_Properties newLineGraphProps){
		this.lineGraphProps = newLineGraphProps;
		setElementsAccordingToProps(lineGraphProps);
		lineGraphView.clearGraphOnNextDraw();
		lineGraphView.invalidate();
	}
	/**
	 * Reads the lineGraphProps field rather than its argument, so callers must store the new
	 * properties in the field first, as both setters do.
	 */
	void setElementsAccordingToProps(UI_Element_LineGraph_Properties lineGraphProps2){
		if (lineGraphProps == null) return;
		tv_graphTitle.setText(lineGraphProps.getGraphTitleText());

		tv_xAxisTitle.setText(lineGraphProps.getBottomScale_headerText());
		tv_xAxisTitle.setBackgroundColor(lineGraphProps.getBottomScale_bgColor());
		// Each scale's white values stand on the colour of its axis title.
		view_xScale.setScaleBgColor(lineGraphProps.getBottomScale_bgColor());

		view_xScale.setScaleMinVal(lineGraphProps.getxScaleMin());
		view_xScale.setScaleMaxVal(lineGraphProps.getxScaleMax());
		UI_Element_LineGraph_Properties.Plot leftPlot = lineGraphProps.getLeftScalePlot();
		// A missing left plot hides the title and scale with INVISIBLE rather than GONE, so they
		// keep their layout space and the graph area does not shift.
		if(leftPlot != null){
			tv_leftYAxisTitle.setVisibility(View.VISIBLE);
			view_leftYScale.setVisibility(View.VISIBLE);
			tv_leftYAxisTitle.setText(leftPlot.getPlotHeaderText());
			tv_leftYAxisTitle.setBackgroundColor(leftPlot.getPlotColor());
			view_leftYScale.setScaleBgColor(leftPlot.getPlotColor());
			view_leftYScale.setScaleMinVal(leftPlot.getyScaleMin());
			view_leftYScale.setScaleMaxVal(leftPlot.getyScaleMax());
			view_leftYScale.setScaleDirection(View_yScale.EN_ScaleDirection.left);
		}
		else {
			tv_leftYAxisTitle.setVisibility(View.INVISIBLE);
			view_leftYScale.setVisibility(View.INVISIBLE);
		}

		UI_Element_LineGraph_Properties.Plot rightPlot = lineGraphProps.getRightScalePlot();
		if(rightPlot != null) {
			tv_rightYAxisTitle.setVisibility(View.VISIBLE);
			view_rightYScale.setVisibility(View.VISIBLE);
			tv_rightYAxisTitle.setText(rightPlot.getPlotHeaderText());
			tv_rightYAxisTitle.setBackgroundColor(rightPlot.getPlotColor());
			view_rightYScale.setScaleBgColor(rightPlot.getPlotColor());
			view_rightYScale.setScaleMinVal(rightPlot.getyScaleMin());
			view_rightYScale.setScaleMaxVal(rightPlot.getyScaleMax());
			view_rightYScale.setScaleDirection(View_yScale.EN_ScaleDirection.right);
		}
		else {
			tv_rightYAxisTitle.setVisibility(View.INVISIBLE);
			view_rightYScale.setVisibility(View.INVISIBLE);
		}

		// The graph view gets the properties before updatePlots, so drawNewData works on the same
		// plot list whose end indices were just set.
		lineGraphView.setGraphProps(lineGraphProps);
		// call this function only if any plot point has data
		if (isAnyPlotsHaveData()) updatePlots();
	}

	/**
	 * A plot counts as having data if either its x or y array is set, even when the other is still
	 * null.
	 */
	private boolean isAnyPlotsHaveData(){
		if (lineGraphProps == null) return false;
		for(UI_Element_LineGraph_Properties.Plot plot : lineGraphProps.plotArray){
			if(plot.xArray!=null||plot.yArray!=null)
				return true;
		}
		return false;
	}

	/**
	 * notify viewGraph that the data in the plot point has changed and that need
	 * to update accordingly
	 */
	public void updatePlots(){
		// Moves each plot's end index to its last real point: with 25 real y values the end index
		// becomes 24, and with none it becomes -1, giving a data count of 0 when the start index
		// is 0; plots without a y array keep their old index.
		if (lineGraphProps == null) return;
		int totalPlots = lineGraphProps.getPlotCount();
		for(int i =0; i< totalPlots;i++){
			UI_Element_LineGraph_Properties.Plot p = lineGraphProps.getPlot(i);
			if (p.yArray != null)
				p.setDataEndIndex(p.yArray.getLastRealDataCount()-1);
		}
		lineGraphView.drawNewData();
	}
	/**
	 * Enables or disables the play button itself, which is separate from the playClickAllowed flag
	 * used by the click handler.
	 */
	private void enablePlayButton(boolean enable){
		btn_play.setEnabled(enable);
	}
	@Override
	public void experimentStarted_withMe() {
		changeBtnPlayToStop();
	}
	@Override
	public void experimentStarted_withoutMe() {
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
		enablePlayButton(false);
	}
	@Override
	public void experimentSettingSensorRangeEnded() {
		enablePlayButton(true);
	}
	
	/**
	 * Created when the instance is built, so it already exists when onCreateView hands it to the
	 * views.
	 */
	private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

	@Override
	public void handleMessage(Message msg) {
		int graphAxisXMargin;
		switch(msg.what){
		case MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED:
			// The grid margin is arg1 minus arg2, for example 40 and 10 give 30, and obj carries
			// the grid size as a Double; messages without obj are dropped.
			graphAxisXMargin = msg.arg1 - msg.arg2;
			if(msg.obj != null)
				setLeftYAxisGraphLines(graphAxisXMargin, (Double)msg.obj);
			break;
		case MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED:
			graphAxisXMargin = msg.arg1 - msg.arg2;
			if(msg.obj != null)
				setRightYAxisGraphLines(graphAxisXMargin, (Double)msg.obj);
			break;
		case MSG_X_SCALE_TICK_PARAMS_CHANGED:
			int graphYAxisYMargin = msg.arg1 - msg.arg2;
			if(msg.obj != null)
				setXAxisGraphLines(graphYAxisYMargin, (Double)msg.obj);
			break;
		case MSG_LEFT_VIEW_SIZE_CHANGED:
			// The y scale's top padding is the title's top and its bottom padding is the gap
			// between the scale's bottom and the title's bottom, for example title top 20, title
			// bottom 380 and scale bottom 400 give 20 and 20, so the scale spans the same height
			// as its title.
			int leftYScaleMargin = tv_leftYAxisTitle.getTop();
			int leftYScaleBottomMargin = view_leftYScale.getBottom() - tv_leftYAxisTitle.getBottom();
			view_leftYScale.setScaleTopPadding(leftYScaleMargin);
			view_leftYScale.setScaleBottomPadding(leftYScaleBottomMargin);
			view_leftYScale.invalidate();
			break;
		case MSG_RIGHT_VIEW_SIZE_CHANGED:
			int rightYScaleMargin = tv_rightYAxisTitle.getTop();
			int rightYScaleBottomMargin = view_rightYScale.getBottom() - tv_rightYAxisTitle.getBottom();
			view_rightYScale.setScaleTopPadding(rightYScaleMargin);
			view_rightYScale.setScaleBottomPadding(rightYScaleBottomMargin);
			view_rightYScale.invalidate();
			break;
		case MSG_BOTTOM_VIEW_SIZE_CHANGED:
			// Same as the y case but horizontal: left padding is the x title's left edge and right
			// padding is the gap between the scale's right edge and the title's right edge.
			int xScaleLeftMargin = tv_xAxisTitle.getLeft();
			int xScaleRightMargin = view_xScale.getRight() - tv_xAxisTitle.getRight();
			view_xScale.setScaleLeftPadding(xScaleLeftMargin);
			view_xScale.setScaleRightPadding(xScaleRightMargin);
			view_xScale.invalidate();
			break;
		}
	}


}
