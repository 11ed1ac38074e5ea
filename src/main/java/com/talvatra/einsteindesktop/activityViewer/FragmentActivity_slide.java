/*
 * Shows one activity as a sequence of slides, building each slide from parsed element properties
 * into positioned fragment containers and letting the user move between slides by swiping, tapping
 * or using the navigation bar. On each slide change, the slide being left has its answers, matrix
 * choices, bar levels and line-graph data cached under its slide index. When that slide is
 * rebuilt, the cache is fed back into the element properties, matched by each element's position
 * among elements of its kind. A graph's run click only records the graph; the experiment is set up
 * and sent to the logger when the next device status arrives, and logger events then tell every
 * graph whether the run started or ended with it. Video fragments report back through a callback,
 * so starting one kind of video stops the instances of the other kind.
 */
package com.talvatra.einsteindesktop.activityViewer;

import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvatra.einsteindesktop.BaseActivity;
import com.talvatra.einsteindesktop.LoginActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Audio;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.EN_elementType;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.UI_Element_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Image;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_PlaceHolder;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMatrix;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMatrix.UI_Element_QnAMatrix_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMatrix.feedBack;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMultipleChoice;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMultipleChoice.MultipleChoiceAnswerProps;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAMultipleChoice.UI_Element_QnAMultipleChoice_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAOpenQuestion;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAOpenQuestion.TextModuleProps;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_QnAOpenQuestion.UI_Element_QnAOpenQuestion_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Shape;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_TextView;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_Video;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_abstractVideo;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_abstractVideo.UI_Element_VideoView_Properties;
import com.talvatra.einsteindesktop.activityViewer.slideUiElements.Fragment_UI_youtubeVideo;
import com.talvatra.einsteindesktop.database.DB_handler;
import com.talvatra.einsteindesktop.homeScreens.HomeScreensActivity;
import com.talvatra.einsteindesktop.labmate.CLabmateLogger;
import com.talvatra.einsteindesktop.labmate.SensorIDConverter;
import com.talvatra.einsteindesktop.navigationBarHandler.NavInterfaceHandler;
import com.talvatra.einsteindesktop.slideUiElements.graph.ExperimentProperties;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties.Bar;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_LineGraph;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.talvatra.einsteindesktop.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot;
import com.talvatra.einsteindesktop.utils.DataArray;
import com.talvatra.einsteindesktop.utils.DialogUtils;
import com.talvatra.einsteindesktop.utils.EN_fileTypes;
import com.talvatra.einsteindesktop.utils.SensorDataManager;
import com.talvatra.einsteindesktop.utils.SensorDataManager.SensorData;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunParamsState;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar.ActivityNavigationData;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar.SlideNavigationData;
import com.talvatra.libUiFragments.navigationBar.NavigationBarHandler;
import com.talvatra.libUiFragments.navigationBar.NavigationBarStateEnum;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the listener for sensor data arrival, graph run and stop clicks, element z-order
 * requests and video events, so every fragment that addUiElement creates is wired back to this
 * activity.
 */
public class FragmentActivity_slide extends BaseActivity implements SensorDataManager.DataManagerEvents , Fragment_UI_LineGraph.LineGraphEvents, Fragment_UI_BarGraph.BarGraphEvents , Fragment_UI_Element_Ancestor.IUiFragmentEvents,
		Fragment_UI_abstractVideo.IVideosManagement{
	
	private static final String TAG = "FragmentActivity_slide";
	
	/**
	 * Extra keys read in onCreate. The parser is only pointed at the contents when the JSON path
	 * is present, and the two archive paths are passed along with it. A missing activity id reads
	 * as 0 and missing topic strings read as null.
	 */
	public static final String bundleKey_path_to_json_file = "path_to_json";
	public static final String bundleKey_path_to_gallery_images_archive = "path_to_gallery_images_archive";
	public static final String bundleKey_path_to_resources_archive = "path_to_resources_archive";
	public static final String bundleKey_activity_id = "activity_id";
	public static final String bundleKey_topicTitle = "topic_title";
	public static final String bundleKey_topicNavIconPath = "topic_nav_icon_path";
	private String topicNavIconPath = "";
	private String topicTitle = "";
	private boolean stopReconnectionAttempts = false;

	public static Bitmap bitmapToSave;

	private GestureDetectorCompat mDetector; 
	/**
	 * Fling threshold before scaling by screen density; onFling compares against the scaled value
	 * below, not this one.
	 */
	private static final float MINIMAL_ALLOWED_FLING_DISTANCE = 80;
	/**
	 * Set in onCreate as density times 80. For example, on a screen with density 2.0 it is 160
	 * pixels, and a horizontal fling shorter than that changes no slide.
	 */
	private static float sMinimalAllowedFlingDistanceDensityIndependent;
	
	/**
	 * Static, so both indices outlive a single activity instance. onCreate resets the current one
	 * to 0 through setCurrentSlideIndex, which copies the old value into mLastSlideIndex so
	 * MoveToSlide knows which slide's state to save.
	 */
	private static int mSlideIndex ;
	private static int mLastSlideIndex;

	private Button mShareReportIcon;
	/**
	 * Shared by every call of showReportButton, which sets their durations each time before
	 * starting them.
	 */
	Animation fadeIn = new AlphaAnimation(0, 1);
	Animation fadeOut = new AlphaAnimation(1, 0);
	
	//Regular mode
	private static final int REGULAR = 0;
	//I am at the activity list and want to search for specific activity
	private static final int ON_SEARCH = 1;
	
	public static SparseArray<byte[]> sReportBitmap = new SparseArray();
	
	private int activityId;

	ArrayList<Integer> list_currentExpKeys;
	
	SlideProperties slideProps;
	/**
	 * Every fragment placed on the current slide, in creation order. removeAllFragments removes
	 * each one from the transaction and empties the list before the next slide is built.
	 */
	private ArrayList<Fragment> list_currentWidgets = new ArrayList<Fragment>();
	/**
	 * These per-type lists are emptied in MoveToSlide and refilled by addUiElement in the slide's
	 * element order. An element's position in its list is the index used both to save its state
	 * and to find that state again when the slide is rebuilt.
	 */
	private ArrayList<Fragment_UI_Video> list_localVideoFragments = new ArrayList<Fragment_UI_Video>();
	private ArrayList<Fragment_UI_youtubeVideo> list_youtubeVideoFragments = new ArrayList<Fragment_UI_youtubeVideo>();
	private ArrayList<Fragment_UI_LineGraph> list_lineGraphFragments = new ArrayList<Fragment_UI_LineGraph>();
	private ArrayList<Fragment_UI_BarGraph> list_barGraphFragments = new ArrayList<Fragment_UI_BarGraph>();
	private ArrayList<Fragment_UI_QnAMatrix> list_matrixFragments = new ArrayList<Fragment_UI_QnAMatrix>();
	private ArrayList<Fragment_UI_QnAOpenQuestion> list_answerQAFragments = new ArrayList<Fragment_UI_QnAOpenQuestion>();
	private ArrayList<Fragment_UI_QnAMultipleChoice> list_answerQAMultipleFragments = new ArrayList<Fragment_UI_QnAMultipleChoice>();

	//This list holds the currently running experiment widgets.
	//There can be only one experiment running at any moment, with either a line graph or a bar graph.
	//The graph is coupled with the experiment at the moment the experiment starts.
	private ArrayList<Fragment_UI_Element_Ancestor> list_expParticipantFrags = new ArrayList<Fragment_UI_Element_Ancestor>();
	
	
	/**
	 * Created in onCreate before the first MoveToSlide, which calls it to mark the selected slide.
	 */
	Fragment_UI_NavigationBar mNavigationBar = null ;
	
	private ViewGroup slideContainer;
	/**
	 * Spared by removeAllViews when the slide container is cleared, and brought to front after
	 * each slide is built.
	 */
	private View navBarContainer;
	
	/**
	 * Cached element state keyed by slide index, written by saveCurrentSlideState and read when a
	 * slide is rebuilt. Entries are only added or replaced here, so a slide left without stateful
	 * elements keeps any earlier entry.
	 */
	SparseArray<FormerSlideState> map_FormerSlideState = new SparseArray<FragmentActivity_slide.FormerSlideState>();
	
	// display metrics
	static DisplayMetrics metrics;
	
	
	/**
	 * Graph whose run was clicked while a logger was connected. It waits here until the next
	 * device status, where onStatusArrived runs it and clears the field.
	 */
	private Fragment_UI_LineGraph lastPlayClickedLineGraph;
	private Fragment_UI_BarGraph lastPlayClickedBarGraph;
	
	
	/**
	 * Order matters here. The parser paths are set before the parser is asked for navigation data,
	 * and the navigation bar and its container are both set up before MoveToSlide, which calls
	 * into both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The slide handler is installed first, so later logger events reach
		// SlideLoggerEventsHandler, and onStop and MoveToSlide can ask it whether a run is active.
		mLabmateLoggerEvents = new SlideLoggerEventsHandler();
		setContentView(com.talvatra.einsteindesktop.R.layout.activity_fragment_activity_slide);
		
		metrics = this.getResources().getDisplayMetrics();
		sMinimalAllowedFlingDistanceDensityIndependent = metrics.density * MINIMAL_ALLOWED_FLING_DISTANCE;
		
		Intent intent = getIntent();
		
		if(intent!=null)
		{
			Bundle extras = intent.getExtras();
			
			if(extras!=null)
			{
				String pathToJson = extras.getString(bundleKey_path_to_json_file);
				String pathToGalleryImagesArchive = extras.getString(bundleKey_path_to_gallery_images_archive);
				String pathToResourcesArchive = extras.getString(bundleKey_path_to_resources_archive);
				
				
				// Without a JSON path the parser is left as it was; the archive paths may be null
				// when passed.
				if(pathToJson!=null)
				{
					UiJsonParser.setPathAndNameToActivityContents(pathToJson, pathToGalleryImagesArchive , pathToResourcesArchive);
				}				
				
				//Get the activity id parameter
				activityId = extras.getInt(bundleKey_activity_id);				
				
				//Get the topic parameters
				topicTitle = extras.getString(bundleKey_topicTitle);
				topicNavIconPath = extras.getString(bundleKey_topicNavIconPath);
			}
		}
		
		
		mShareReportIcon = (Button) findViewById(R.id.share_report);
		
		slideContainer = (ViewGroup) findViewById(R.id.slide_container);

		
		
		// Starts at the first slide. Because the fragment lists are still empty, the first
		// MoveToSlide saves no state for the previous index.
		setCurrentSlideIndex(0);
		
		
		
		//for swipe slides
		mDetector = new GestureDetectorCompat(this,new MyGestureListener());
		
		//Register ourselves as events listeners
		SensorDataManager.getInstance().registerDataManagerEventsListener(this);
		
		// The navigation data combines the topic icon and title from the extras, this activity's
		// icon and title from the database, the current slide index and one entry per slide from
		// the parser.
		String navIconPath = DB_handler.getInstance().getFileName(activityId, EN_fileTypes.en_activityNavIcon);
		String activityTitle = DB_handler.getInstance().getActivityTitle(activityId);
		ArrayList<SlideNavigationData> slidesNavigationData = UiJsonParser.getInstance().getSlidesNavigationData(this,activityId); 
		ActivityNavigationData activityNavData = new ActivityNavigationData(topicNavIconPath, topicTitle,
					navIconPath, activityTitle, mSlideIndex, slidesNavigationData);
		mNavigationBar = NavigationBarHandler.addNavBarFragment(this, com.talvatra.einsteindesktop.R.id.fragmentNavigationBarContainer, new slidesNavInterfaceHandler(this), 
				activityNavData , NavigationBarStateEnum.NavigationBarState_activityPressed);
		//send the user's details to the navBar
		//if user is incognito or not
        Message msg = Message.obtain();
        // The navigation bar gets message code 12 for an incognito user; otherwise it gets code 13
        // with the logged-in user's name as the message object.
        if(LoginActivity.isIncognitoUser){
            msg.what = 12;
            Fragment_UI_NavigationBar.sendMessage(msg);
       }
        else {
            msg.what = 13;
            msg.obj = DB_handler.getInstance().getUserName(DB_handler.getInstance().getCurrentLoggedInUserId());
            Fragment_UI_NavigationBar.sendMessage(msg);

        }
		
		// Must be set before MoveToSlide, which brings this view to front and keeps it when slide
		// views are removed.
		this.navBarContainer = findViewById(com.talvatra.einsteindesktop.R.id.fragmentNavigationBarContainer);
		
		
		MoveToSlide(mSlideIndex);
		
	}
	
	/**
	 * Unregisters the data listener added in onCreate, so new-data events are no longer routed to
	 * this instance through that registration.
	 */
	@Override
	protected void onDestroy() {
		
		Fragment_UI_abstractVideo.UI_Element_VideoView_Properties props = Fragment_UI_Video.mVideoViewProps;
		
		//Unregister as events listener
		SensorDataManager.getInstance().unRegisterDataManagerEventsListener(this);
		
		super.onDestroy();
	}
	
	
    /**
     * Each time the activity returns to the foreground, deletes the PDF folder the navigation
     * handler points to, if it exists.
     */
    @Override
    protected void onResume() {
    	
    	//check if the pdf folder need to be deleted
    	//if the folder is exist delete it from the device
    	if(NavInterfaceHandler.pdfFolder != null && NavInterfaceHandler.pdfFolder.exists())
    		Utils.DeleteRecursive(NavInterfaceHandler.pdfFolder);

    	super.onResume();
    }
    
	/**
	 * Stops a running experiment once the activity is no longer visible. The flag checked here is
	 * set by onRunStarted and cleared when the run ends, stops or communication fails.
	 */
	@Override
	protected void onStop() {
		
		
		if(mLabmateLoggerEvents !=null && 
				((SlideLoggerEventsHandler)mLabmateLoggerEvents).getIsExpRunning() == true )
		{
			LabmatesHandler.getInstance().sendStop();
		}
		
		super.onStop();
		
	}

	/**
	 * Callers update the index through setCurrentSlideIndex first, so mLastSlideIndex is the slide
	 * being left. Saving must come before the lists are cleared, because it reads the fragments in
	 * them. Clearing must come before building, because addUiElement uses the list sizes as
	 * indices into the restored state.
	 */
	void MoveToSlide(int slide) {

		
		//save last state of the slide's Fragment
		saveCurrentSlideState(mLastSlideIndex);
		
		//Before Reseting the Slide STOP THE RUNNING EXPERIMENTS
		if(mLabmateLoggerEvents !=null && 
				((SlideLoggerEventsHandler)mLabmateLoggerEvents).getIsExpRunning() == true )
		{
			// A running experiment is stopped before its graph fragments go away with the old
			// slide.
			LabmatesHandler.getInstance().sendStop();
		}
		
		
		list_lineGraphFragments.clear();
		list_barGraphFragments.clear();
		
		list_expParticipantFrags.clear();
		
		list_localVideoFragments.clear();
		list_youtubeVideoFragments.clear();

		list_matrixFragments.clear();
		list_answerQAMultipleFragments.clear();
		list_answerQAFragments.clear();
		
		
		// Builds the new slide with its cached state, or with null when that slide has never been
		// left with stateful elements on it.
		setSlideProperties(UiJsonParser.getInstance().getSlideProperties(this,slide),map_FormerSlideState.get(slide));
		
		mNavigationBar.setSelectedSlidePosition(slide);
		
		navBarContainer.bringToFront();
		
		// if the slides have questions and can create a report
		// signal the navigation bar to show the report icon
		if(UiJsonParser.canCreatePdfReport)
		{
			// Code 11 goes to the navigation bar on every slide change whenever a PDF report can
			// be created.
			Message msg = Message.obtain();
			msg.what = 11;
			Fragment_UI_NavigationBar.sendMessage(msg);
		}
		
		// Reaching the last slide of a set that can create a report shows the report button. With
		// a single slide this already happens in onCreate, since index 0 equals count minus 1.
		if(mSlideIndex ==  (UiJsonParser.getInstance().getSlidesCount() -1) && UiJsonParser.canCreatePdfReport==true){
			//show report button
			showReportButton();
		}

	}
	
	
	/********************
	 * save all the fragments that have a saved state inner (open question , multiple choice , matrix and graphs)
	 * if there is some data save it in object can use  
	 * @param slideIndex - the slide index need to save fragments data
	 ********************/
	void saveCurrentSlideState(int slideIndex){
		
		/** Cache Multiple Choice answers values and btn's check state**/

		ArrayList<ArrayList<ArrayList<MultipleChoiceAnswerProps>>> multiAnswersFromCountQuestion =null;
		ArrayList<ArrayList<Boolean>> btnStateFromCountQuestion = null;
		// Multiple choice state gets one outer entry per fragment in list order. Inside it there
		// is one entry per answer count, each read from the fragment's properties at save time,
		// and the click state is kept in a parallel list.
		int countMultiple =list_answerQAMultipleFragments.size();
		if(countMultiple > 0)
		{
			multiAnswersFromCountQuestion = new ArrayList<ArrayList<ArrayList<MultipleChoiceAnswerProps>>>(countMultiple);
			btnStateFromCountQuestion = new ArrayList<ArrayList<Boolean>>(countMultiple);
			
			
		for (Fragment_UI_QnAMultipleChoice frag_1 : list_answerQAMultipleFragments) {
				
				int countAnswer = frag_1.getGraphProps().getCountAnswer();
				ArrayList<ArrayList<MultipleChoiceAnswerProps>> multipleFromCountAnswer = new ArrayList<ArrayList<MultipleChoiceAnswerProps>>();
				ArrayList<Boolean> btnStateFromCountAnswer = new ArrayList<Boolean>();

				
				for(int j = 0 ; j < countAnswer ; j++)
				{
					multipleFromCountAnswer.add(frag_1.getGraphProps().getAnswerUiMembers());
					btnStateFromCountAnswer.add(frag_1.getGraphProps().getIsClicked());
				}
				multiAnswersFromCountQuestion.add(multipleFromCountAnswer);
				btnStateFromCountQuestion.add(btnStateFromCountAnswer);
			}


		}

		/** Cache open question text values **/

		ArrayList<ArrayList<TextModuleProps>> textFromQuestion = null;
		// All open question fragments' answer props go, in fragment order, into a single inner
		// list stored as element 0 of the outer list; getTextOfQnA_openQuestions reads that
		// element back.
		int countOpenQuestion =list_answerQAFragments.size();
		if(countOpenQuestion > 0){
		textFromQuestion = new ArrayList<ArrayList<TextModuleProps>>(countOpenQuestion);

			ArrayList<TextModuleProps> al_textModuleProps = new ArrayList<TextModuleProps>(countOpenQuestion);

			for (Fragment_UI_QnAOpenQuestion frag_2 : list_answerQAFragments) {

				al_textModuleProps.add(frag_2.getGraphProps().getAnswerProps());
				
			}
			textFromQuestion.add(al_textModuleProps);
		
		}

		/**Cache Matrix radio button state**/
		
		ArrayList<ArrayList<feedBack[]>>	feedBackArray = null;
		ArrayList<ArrayList<int[]>>	radioIndexArray = null;
		ArrayList<boolean[]> 	isSaveStateToMatrix = null;
		// Matrix state is kept in three parallel lists, one entry per fragment, holding radio
		// indices, feedback and saved-state flags; each entry has countMatrix items.
		int count =list_matrixFragments.size();
		
		if(count > 0 )
		{
			radioIndexArray = new ArrayList<ArrayList<int[]>>(count);
			feedBackArray = new ArrayList<ArrayList<feedBack[]>>(count);
			isSaveStateToMatrix = new ArrayList<boolean[]>(count);
		for (Fragment_UI_QnAMatrix frag_3 : list_matrixFragments) {
			
					int countMatrix = frag_3.getMatrixProps().getCountMatrix();
					
					// A matrix with a zero count adds empty entries to the saved lists.
					if (countMatrix > 0) {
						
						boolean[] isSave = new boolean[countMatrix];
						ArrayList<int[]> radioIndexAL = new ArrayList<int[]>();
						ArrayList<feedBack[]> feedBackAL = new ArrayList<feedBack[]>();

						for (int j = 0; j < countMatrix; j++) {
							radioIndexAL.add(frag_3.getRadioIndex());
							feedBackAL.add(frag_3.getFeedBack());
							isSave[j] = frag_3.getSaveState();
						}
						radioIndexArray.add(radioIndexAL);
						feedBackArray.add(feedBackAL);
						isSaveStateToMatrix.add(isSave);
					} else {
						// Adding empty entries instead of skipping keeps each later matrix at the
						// index equal to its position in list_matrixFragments, which is the index
						// addUiElement reads.
						radioIndexArray.add(new ArrayList<int[]>());
						feedBackArray.add(new ArrayList<feedBack[]>());
						isSaveStateToMatrix.add(new boolean[0]);
					}
			}
		}
		
		/** Cache All BarGraph Values(initial bar level and prediction value) **/
		ArrayList<ArrayList<Pair<Float,Float>>> allBarGraphsValues = null;
		// For each bar graph, stores one pair per bar of measured level and prediction value, in
		// bar order. A graph with no bars adds no entry. On restore the pair becomes the initial
		// bar level and the initial prediction level.
		int countBarGraph = list_barGraphFragments.size();
		if(countBarGraph > 0)
		{
			allBarGraphsValues = new ArrayList<ArrayList<Pair<Float,Float>>>(countBarGraph);
			
		for (Fragment_UI_BarGraph frag_4 : list_barGraphFragments) {
				
				int countBar = frag_4.getGraphProps().getBarCount();
				if (countBar > 0) {

					ArrayList<Pair<Float, Float>> singleBarGraph = new ArrayList<Pair<Float, Float>>();

				for(int j=0; j<countBar ; j++)
				{

					// The first value of the pair is the measured level and the second the
					// prediction, matching how addUiElement unpacks them.
					float initBarLevel = frag_4.getMeasureBarLevel(j);
					float predictionValue = frag_4.getPredictionValue(j);
					Pair<Float,Float> pair = new Pair<Float,Float>(initBarLevel,predictionValue);
					singleBarGraph.add(pair);
				}
				allBarGraphsValues.add(singleBarGraph);
				}
		}
		
		}

		/** Cache All GraphLine data from sensorData**/
		ArrayList<ArrayList<Pair<DataArray,DataArray>>> allLineGraphsValues = null;

		// For each line graph, stores one pair of x and y data arrays per plot, taken from the
		// plots as they stand and handed back to the same plot positions on restore.
		int countLineGraph = list_lineGraphFragments.size();
		if(countLineGraph > 0)
		{
			allLineGraphsValues = new ArrayList<ArrayList<Pair<DataArray,DataArray>>>(countLineGraph);
			
			for (Fragment_UI_LineGraph frag_5 : list_lineGraphFragments) {
				
			ArrayList<Pair<DataArray,DataArray>> arrayForEachGraph = new ArrayList<Pair<DataArray,DataArray>>();

				int countPlot = frag_5.getGraphProps().getPlotCount();
				for (int k = 0; k < countPlot; k++) {
					DataArray XarrayToStore = frag_5.getGraphProps().getPlot(k).getxArray();
					DataArray YarrayToStore = frag_5.getGraphProps().getPlot(k).getyArray();
					Pair<DataArray, DataArray> lineGraphPair = new Pair<DataArray, DataArray>(XarrayToStore, YarrayToStore);
					arrayForEachGraph.add(lineGraphPair);
				}

				allLineGraphsValues.add(arrayForEachGraph);
			}
			
		}
		
		
		
		//if all the counts are 0 no need to save States
		// maybe there is a slide without any question\exercise\graph
		if( allBarGraphsValues != null || allLineGraphsValues != null
				|| radioIndexArray != null || textFromQuestion != null
				|| multiAnswersFromCountQuestion != null || isSaveStateToMatrix != null)
		{
			
			// State is stored only when at least one kind of element was found. A slide with none
			// leaves its map entry untouched.
			FormerSlideState state = new FormerSlideState();
			state.setRadioIndex(radioIndexArray);
			state.setSaveState(isSaveStateToMatrix);
			state.setfeedBackArray(feedBackArray);
			state.setAllBarGraphValues(allBarGraphsValues);
			state.setAllLineGraphValues(allLineGraphsValues);
			state.setAnswerFromQnAMultiple(multiAnswersFromCountQuestion);
			state.setAllBtnState(btnStateFromCountQuestion);
			state.setText(textFromQuestion);

			// Replaces any state stored earlier for the same slide index.
			map_FormerSlideState.put(slideIndex, state);
		}
		
	}
	

	/* 
	 * When this activity was opened from the report screen, going back
	 * returns to the home screen activities instead of the previous screen.
	 */
	@Override
	public void onBackPressed() {
		
		// The navigation bar's topic button also ends up here, so the same rule applies to it.
		if(HomeScreensActivity.isFromReport)
			NavInterfaceHandler.goToHomeScreenActivities(this);
		else
			super.onBackPressed();
	}

	/**
	 * Every touch reaching the activity is fed to the gesture detector for taps and flings; the
	 * return value still comes from the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}


	
	/**
	 * One listener lives as long as the detector, so its tap toggle carries over from slide to
	 * slide.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Flips on each confirmed single tap, choosing which of the two navigation bar messages
		 * goes out next.
		 */
		boolean alreadyPress = false;
		
		/**
		 * The first tap sends code 4 and hides the media controller of a playing video. The next
		 * tap sends code 5 with the logger battery level and shows the controller again, and taps
		 * keep alternating. Every tap is reported as consumed.
		 */
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (alreadyPress == false) {
            	Message msg = Message.obtain();	
        		msg.what = 4;
        		Fragment_UI_NavigationBar.sendMessage(msg);
                alreadyPress = true;
                
            	//hide the media controller in video player
              	if(Fragment_UI_Video.isVideoOn)
            	{
            		Fragment_UI_Video.hideMediaController();
            	}
                
            }
            else {
            	Message msg = Message.obtain();	
        		msg.what = 5; 		
        		msg.obj = LabmatesHandler.getInstance().getEinsteinLabmateLoggerBatteryLevel();	
                Fragment_UI_NavigationBar.sendMessage(msg);
                alreadyPress = false;
                
                //get the media controller in video player
                if(Fragment_UI_Video.isVideoOn)
                {
                	Fragment_UI_Video.showMediaController();
                }
                
            }
            return true;
        }

		
		
		
		// Swipe between slides when the horizontal fling distance is at least MINIMAL_ALLOWED_FLING_DISTANCE (density independent)
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
				
			// need to minimize the navigation bar, so this will be first priority
			Message msg = Message.obtain();	
    		// Code 4 is sent for every fling, including flings that are too short or lack events
    		// and so change no slide.
    		msg.what = 4;
    		Fragment_UI_NavigationBar.sendMessage(msg);

    		//if no data then return 
    		if(e1==null || e2 == null) return true;
    		
    		//get the location of the last movement
    		float fromLocation = e1.getX();
    		float toLocation = e2.getX();

    		
    		//if minimal fling not exist don't move to another slide
    		if(Math.abs(fromLocation - toLocation) < sMinimalAllowedFlingDistanceDensityIndependent) return true;
    		
    		
    		//swiping slides
    		int slidesCount = UiJsonParser.getInstance().getSlidesCount();
			// A finger moving right (start x below end x) goes to the previous slide; anything
			// else goes to the next one. For example, with a 160 pixel threshold, a fling from x
			// 500 to x 300 moves forward, while one from 500 to 420 returns early.
			if(fromLocation<toLocation)
    		{
    			//moving left
    			//if this isn't the first slide
    			if(mSlideIndex>0)
    			{
    				setCurrentSlideIndex(mSlideIndex - 1);
    				MoveToSlide(mSlideIndex);
    			}
    		}
    		else
    		{
    			//moving right
    			//if this isn't the last slide
    			if(mSlideIndex == (slidesCount-2)  && UiJsonParser.canCreatePdfReport==true )
    			{
    				//show report button at the last slide
    				showReportButton();
    			}
    			// Forward moves stop at the last slide. Leaving the second-to-last slide runs the
    			// report check above, and MoveToSlide then runs its own check for the last slide.
    			if(mSlideIndex<(slidesCount-1))
    			{
        			setCurrentSlideIndex(mSlideIndex + 1);
        			MoveToSlide(mSlideIndex);
    			}
   			
    		}
    		
    		
    		return true;
            }

        
	}


				
	/*********************************************************************************************************************
	 * slide navigation - handle the interface between navigation entity and this module.
	 * 
	 * @NavigationBarEvents_OnSlideClicked:
	 * 
	 * 			since this FragmentActivity IS the slide this is overriding the slide clicked handling
	 * 			and moves to the clicked slide.
	 * 
	 * @NavigationBarEvents_OnTopicClicked:
	 *  
	 *  		The topic clicked here is the button that is directing us back to the activity page.
	 *  
	 *******************************************************************************************************************/
	private class slidesNavInterfaceHandler extends NavInterfaceHandler 
	{
		public slidesNavInterfaceHandler(Activity activity) {
			super(activity);
		}

		/**
		 * Updates the index before MoveToSlide, so the state of the slide being left is saved
		 * under its own index.
		 */
		@Override
		public void NavigationBarEvents_OnSlideClicked(int slidePosition) {
			//nothing to do if the clicked slide is the current one
			if (mSlideIndex == slidePosition)
				return;
			 
			setCurrentSlideIndex(slidePosition);
			
			MoveToSlide(slidePosition);
		}
		
		/**
		 * Routed through onBackPressed, so opening from the report screen still leads to the home
		 * screen activities.
		 */
		@Override
		public void NavigationBarEvents_OnTopicClicked() {
			onBackPressed();			
		}
	}
	

	/*****************************
	 * showReportButton function
	 */
	private void showReportButton() {
		
		
		//show the exercise report after press on the button and then go to result fragment
		mShareReportIcon.setVisibility(View.VISIBLE);


		////animation
		//duration
		fadeIn.setDuration(500);

		// The button fades in over 500 ms, stays for 8 seconds, then starts its fade out and is
		// hidden; the timer's tick does nothing.
		mShareReportIcon.startAnimation(fadeIn);


		new CountDownTimer(8000, 1000){

			public void onTick(long millisUntilFinished) {
			}
			public void onFinish(){
				fadeOut.setDuration(500);

				mShareReportIcon.startAnimation(fadeOut);
				mShareReportIcon.setVisibility(View.GONE);
			}

		}.start();

		// Tapping opens HomeScreensActivity with CLEAR_TOP, passing the activities list and a
		// reportData flag set to true. The listener is set again on every call.
		mShareReportIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentToSendResultsActivity = new Intent(getApplicationContext() , HomeScreensActivity.class);
				intentToSendResultsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// first send allActivities to the result fragment to know what activity is open
				intentToSendResultsActivity.putExtra("homeData", HomeScreensActivity.allActivites);
				intentToSendResultsActivity.putExtra("reportData", true);
				startActivity(intentToSendResultsActivity);
			}
		});



	}
	

	
	
	/*******************************************
	 * Create the dialog that will be the report screen 1
	 * @param context - the context to show the dialog in
	 ********************************************/
	private void showMockReportsDialog(final Context context)
	{
		//custom dialog
		final Dialog dialog_reports = new Dialog(context);
		// A titleless dialog with a transparent background. Yes replaces it with a confirmation
		// dialog that has only an OK button; Cancel just dismisses it.
		dialog_reports.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_reports.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog_reports.setContentView(R.layout.dialog_send_reports);
		dialog_reports.setCancelable(true);
		 
		Button btn_yes = (Button) dialog_reports.findViewById(R.id.btn_dialog_reports_yes);
		btn_yes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				//customize title for this dialog
				final Dialog dialog_reports_sent_confirmation = createCustomAlertDialog(context, getResources().getString(R.string.dialog_report_conformation_title));
				Button btn_button = (Button) dialog_reports_sent_confirmation.findViewById(R.id.btn_dialog_ok);
				btn_button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog_reports_sent_confirmation.dismiss();
					}
				});
				//we don't need to cancel button here
				Button btn_cancel = (Button) dialog_reports_sent_confirmation.findViewById(R.id.btn_dialog_cancel);
				// The confirmation layout has a cancel button that is hidden here, leaving OK or
				// cancelling the dialog as the ways out.
				btn_cancel.setVisibility(View.GONE);
				dialog_reports_sent_confirmation.show();
				dialog_reports.dismiss();
			}
		});
		
		Button btn_cancel =  (Button) dialog_reports.findViewById(R.id.btn_dialog_reports_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_reports.dismiss();
			}
		});
		
		dialog_reports.show();
		
		
		
	}
	
	/****
	 * create the report confirmation dialog
	 * @param context - the context to show the dialog in
	 * @param title - need to add the title to the dialog
	 * @return - return the Dialog object
	 */
	public static Dialog createCustomAlertDialog(final Context context , String title){
		
		
		//custom dialog
		final Dialog dialog = new Dialog(context);
		// Builds the dialog but does not show it; callers wire its buttons and call show
		// themselves.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_reports_sent_confirmation);
		dialog.setCancelable(true);
		//title
		TextView text = (TextView) dialog.findViewById(R.id.tv_msg);
		text.setText(title);
		
		
		
		return dialog;
	}

	
	
			
	/**
	 * The only place either index changes, so mLastSlideIndex holds the slide shown before the
	 * latest change.
	 */
	private void setCurrentSlideIndex(int pos)
	{
		mLastSlideIndex = mSlideIndex;
		mSlideIndex = pos;
	}
	
	/**
	 * Returns a square centred on the given rectangle whose side equals its diagonal, so the
	 * rectangle fits inside at any rotation. For a 300 by 400 rectangle at (0,0), the diagonal is
	 * 500, deltaX is 100 and deltaY is 50, giving left -100, top -50, right 400 and bottom 450.
	 */
	RectF getRotatableContainerRect(RectF bounary)
	{
		RectF newRect = new RectF();
		double containerSide = sqrt(pow(bounary.width(), 2.0D) + pow(bounary.height(), 2.0D));
		double deltaX = (containerSide - bounary.width()) / 2.0D;
		double deltaY = (containerSide - bounary.height()) / 2.0D;
		newRect.left = (bounary.left - (float)deltaX);
		newRect.top = (bounary.top - (float)deltaY);
		newRect.right = (float)((newRect.left + bounary.width()) + 2.0D * deltaX);
		newRect.bottom = (float)((newRect.top + bounary.height()) + 2.0D * deltaY);
		return newRect;
	}
			
	
	
	/**
	 * Places one element. It works out the element's wrapper rectangle on screen and its rectangle
	 * inside that wrapper, creates a container view, creates the fragment for its type and adds it
	 * to the transaction under the container id. Saved state is applied to the properties before
	 * the fragment is created. The type list size is read before the fragment joins the list, so
	 * the size equals the element's position among its kind.
	 */
	Fragment addUiElement(UI_Element_Properties elementProps , FragmentTransaction transaction ,  FormerSlideState state)
	{
		Fragment fragment = null;
		
		EN_elementType elementType = elementProps.getElementType();
		
		RectF boundingRect = elementProps.getBoundingRect_ScreenRelative();
		
		RectF wrapperRect;
		float containerRelativeLeft;
		float containerRelativeTop;
		float containerRelativeRight;
		float containerRelativeBottom;

		//if rotatable , or shape or text or image
		if(elementProps.isRotatable() == true ||
		elementProps.getElementType() == EN_elementType.shape ||
		elementProps.getElementType() == EN_elementType.text ||
		elementProps.getElementType() == EN_elementType.image	)		
		{
			Point screenSize = Utils.getScreenSize(getWindowManager().getDefaultDisplay());
			// An element that fills the whole scaled slide is placed as it is, without an enlarged
			// wrapper. Its right edge is at the screen width and its bottom is at the screen
			// height less the unfilled vertical space.
			if(boundingRect.right == screenSize.x && boundingRect.bottom == (screenSize.y - extraSpaceFromScreenToFullImage))
			{	
				wrapperRect = boundingRect;
				containerRelativeLeft = boundingRect.left;
				containerRelativeTop = boundingRect.top;
				containerRelativeRight = boundingRect.right;
				containerRelativeBottom = boundingRect.bottom;
			}
			else
			{
				//the container circumscribes the element so it can be rotated, the element is centered inside it
				wrapperRect = getRotatableContainerRect(boundingRect);
				
				// The element sits centred in its wrapper. For a 300 by 400 element in a 500
				// square wrapper, the offsets are 100 and 50, so its container-relative rectangle
				// is 100, 50, 400, 450.
				containerRelativeLeft = (wrapperRect.width() - boundingRect.width())/2;
				containerRelativeTop = (wrapperRect.height() - boundingRect.height())/2;
				containerRelativeRight = wrapperRect.width() - containerRelativeLeft;
				containerRelativeBottom = wrapperRect.height() - containerRelativeTop;
			}			
		}
		else
		{
			// Other element types use their screen rectangle both as the wrapper and as the
			// container-relative rectangle.
			wrapperRect = boundingRect;
			containerRelativeLeft = boundingRect.left;
			containerRelativeTop = boundingRect.top;
			containerRelativeRight = boundingRect.right;
			containerRelativeBottom = boundingRect.bottom;
		}
		
		elementProps.setBoundingRectWrapper_ScreenRelative(wrapperRect);
		elementProps.setBoundingRect_ContainerRelative(containerRelativeLeft, containerRelativeTop, containerRelativeRight, containerRelativeBottom);
		
		// Each container is added to the slide container, and addContainer chooses its id.
		ViewGroup container = addContainer(wrapperRect , (ViewGroup) findViewById(R.id.slide_container));
		
		int containerId = container.getId();
		
		// The element id is the container view id, which IUiFragmentEvents_moveToFront later looks
		// up.
		elementProps.setElementId(containerId);
		
		Bundle bundle = new Bundle();
		switch(elementType)
		{
			case shape:
				fragment = new Fragment_UI_Shape();
				((Fragment_UI_Shape)fragment).setUiFragmentEventsListener(this);
				break;
				
			case lineGraph:
			{
				
				UI_Element_LineGraph_Properties props = ((UI_Element_LineGraph_Properties)elementProps);
				if(state != null)
				{
					int size = props.getPlotCount();
					if(size>0)
					{
						for(int i=0; i<size; i++)
						{
							Plot p = props.getPlot(i);
							if(p!=null)
							{
								// Plot i of the n-th line graph on the slide takes the x and y
								// arrays saved at index i of the n-th cached line graph entry.
								Pair<DataArray, DataArray> data = state.getAllLineGraphValues(list_lineGraphFragments.size()).get(i);
								p.setxArray(data.first);
								p.setyArray(data.second);
							}
							
							
						}
					}
				}
					
					fragment = new Fragment_UI_LineGraph();
					((Fragment_UI_LineGraph)fragment).setUiFragmentEventsListener(this);
					((Fragment_UI_LineGraph)fragment).setLineGraphEventsListener(this);
					list_lineGraphFragments.add(((Fragment_UI_LineGraph)fragment));
					break;
	
			}
			case barGraph:
			{
				
				
				Fragment_UI_BarGraph.UI_Element_BarGraph_Properties props = ((Fragment_UI_BarGraph.UI_Element_BarGraph_Properties)elementProps);

				if(state != null)
				{
					int size = props.getBarCount();
					if(size>0)
					{
						for(int i=0; i<size; i++)
						{
							UI_Element_BarGraph_Properties.Bar bar = props.getBarAtIndex(i);
							if(bar!=null)
							{
								// Bar i takes the saved measured level as its initial level and
								// the saved prediction as its initial prediction level.
								Pair<Float,Float> pair = state.getAllBarGraphValues(list_barGraphFragments.size()).get(i);
								bar.setinitialBarLevel(pair.first);
								bar.setinitialPredictionBarLevel(pair.second);
								
							}
						}
					}
				}
				fragment = new Fragment_UI_BarGraph();
				((Fragment_UI_BarGraph)fragment).setUiFragmentEventsListener(this);
				((Fragment_UI_BarGraph)fragment).setBarGraphEventsListener(this);
				list_barGraphFragments.add(((Fragment_UI_BarGraph)fragment));
				break;
	
			}
			
			case placeHolder:
				fragment = new Fragment_UI_PlaceHolder();
				((Fragment_UI_PlaceHolder)fragment).setUiFragmentEventsListener(this);
				break;
				
			case text:
				fragment = new Fragment_UI_TextView();
				((Fragment_UI_TextView)fragment).setUiFragmentEventsListener(this);
				break;
				
			case image:
				fragment = new Fragment_UI_Image();
				((Fragment_UI_Image)fragment).setUiFragmentEventsListener(this);
						            
				break;
				
			case audio:
				fragment = new Fragment_UI_Audio();
				((Fragment_UI_Audio)fragment).setUiFragmentEventsListener(this);
						            
				break;
			
			case video:
				
				UI_Element_VideoView_Properties videoProps = (UI_Element_VideoView_Properties)elementProps;
				
				// Local and youtube videos go into separate lists; setSlideProperties uses their
				// sizes to decide on auto play.
				if(videoProps.isYoutubeVideo())
				{
					fragment = new Fragment_UI_youtubeVideo();
					
					((Fragment_UI_youtubeVideo)fragment).setUiFragmentEventsListener(this);
					((Fragment_UI_youtubeVideo)fragment).setVideosManagementEventsListener(this);
					
					list_youtubeVideoFragments.add(((Fragment_UI_youtubeVideo)fragment));
				}
				else
				{
					fragment = new Fragment_UI_Video();
					((Fragment_UI_Video)fragment).setUiFragmentEventsListener(this);
					((Fragment_UI_Video)fragment).setVideosManagementEventsListener(this);
					
					list_localVideoFragments.add(((Fragment_UI_Video)fragment));
				}
		
				break;
				
			case QnAMultipleChoice:
				
				UI_Element_QnAMultipleChoice_Properties multipleProp = ((UI_Element_QnAMultipleChoice_Properties)elementProps);
				
					if(state != null)
					{
						int size = multipleProp.getCountAnswer();
						if(size>0)
						{
							
							for(int i=0; i<size; i++)
							{
								// For each answer index, the answer members and button state saved
								// at that index for this question's position are applied in turn.
								multipleProp.setAnswerUiMembers(state.getAllAnswerFromQnAMultiple(list_answerQAMultipleFragments.size()).get(i));
								multipleProp.setBtnCheckAnswerState(state.getBtnState(list_answerQAMultipleFragments.size()).get(i));
							}
						}
						
					}
				
				
				fragment = new Fragment_UI_QnAMultipleChoice();
				((Fragment_UI_QnAMultipleChoice)fragment).setUiFragmentEventsListener(this);
				list_answerQAMultipleFragments.add(((Fragment_UI_QnAMultipleChoice)fragment));
		        
		       
				break;
				
			case QnAOpenQuestion:
				
				UI_Element_QnAOpenQuestion_Properties openQuestionProps = ((UI_Element_QnAOpenQuestion_Properties)elementProps);
				
					// Answers are restored only while the parser's open-question counter is above
					// zero. The entry read is answerCountDown minus the counter, and the counter
					// then drops by one. With answerCountDown 3 and the counter at 3, the first
					// question reads entry 0; the next, with the counter at 2, reads entry 1.
					if (state != null && UiJsonParser.CounterQnA_openQuestion > 0) {
							
						//TODO - is not making sense to compare the max size to get the current right answer
						// the text need to return as AL with the maximum size 
						// and each time that we receive this AL go to position AL.get(maxOpenExercise - CounterQnA_openQuestion) and it should be equals
						if(state.getTextOfQnA_openQuestions() == null)
							openQuestionProps.setAnswerProps(map_FormerSlideState.get(list_answerQAFragments.size()).getTextOfQnA_openQuestions().get(UiJsonParser.answerCountDown - UiJsonParser.CounterQnA_openQuestion));
						else if(state.getTextOfQnA_openQuestions().size() != 0)
							openQuestionProps.setAnswerProps(state.getTextOfQnA_openQuestions().get(UiJsonParser.answerCountDown - UiJsonParser.CounterQnA_openQuestion));
						UiJsonParser.CounterQnA_openQuestion--;

					}
				
				
				
				
				fragment = new Fragment_UI_QnAOpenQuestion();
				((Fragment_UI_QnAOpenQuestion)fragment).setUiFragmentEventsListener(this);
				
				list_answerQAFragments.add(((Fragment_UI_QnAOpenQuestion)fragment));
				

				
				break;
				
			case QnAMatrix:
				fragment = new Fragment_UI_QnAMatrix();
				((Fragment_UI_QnAMatrix)fragment).setUiFragmentEventsListener(this);
				
				UI_Element_QnAMatrix_Properties matrixProp= ((UI_Element_QnAMatrix_Properties)elementProps);

				if(state != null)
				{
					int size = matrixProp.getCountMatrix();
					if(size>0)
					{
						
						for(int i=0; i<size; i++)
						{
							
							// Radio indices, feedback and checked state come from the entries
							// saved for this matrix's position on the slide.
							matrixProp.setRadioState(state.getRadioIndexForSlide(list_matrixFragments.size()).get(i));
							matrixProp.setfeedBack(state.getfeedBackArray(list_matrixFragments.size()).get(i));
							matrixProp.setState(state.getMatrixIsChecked(list_matrixFragments.size())[i]);
						}
					}
				}
				
				list_matrixFragments.add(((Fragment_UI_QnAMatrix)fragment));
								
				break;
			default:
				break;
		
		}
		

		// The properties, now scaled and positioned, reach the fragment as its "properties"
		// argument.
		bundle.putParcelable("properties", elementProps);
		fragment.setArguments(bundle);

		// The container id doubles as the fragment tag.
		transaction.add(containerId, fragment , String.valueOf(containerId));
		
		return fragment;

	}
	
	
	
	
	
	/**
	 * Renders a view into a new bitmap through its drawing cache, and returns null for a null
	 * view. A view not yet measured is measured at exactly 976 by 500. A view narrower than 100
	 * pixels is laid out at 976 by 500; otherwise its measured size is used.
	 */
	public static Bitmap convertViewToBitmap(View v){
		
			if (v == null) 
				return null;
			
			v.setDrawingCacheEnabled(true);
			
			if (v.getMeasuredHeight() <= 0) {
				
				int maxHeight = 500;
				int maxWidth = 976;
				
	            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
	            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);

	            v.measure(widthMeasureSpec, heightMeasureSpec);

			}
			
			if(v.getMeasuredWidth() < 100)
			{
				v.layout(0, 0, 976, 500);
			}
			else
			{
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

			}
			
			v.buildDrawingCache(true);
			Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
			
			v.setDrawingCacheEnabled(false);
			
			return b;
		
	}
	
	/**
	 * Counts the containers created by this activity instance and supplies their ids, starting at
	 * 1 and never reset between slides, so each container gets a fresh id.
	 */
	int containerCount = 0;
	ViewGroup addContainer(RectF rect , ViewGroup listContainer)
	{
		
		containerCount++; 
		
		Point screenSize = Utils.getScreenSize(getWindowManager().getDefaultDisplay());
		
		int viewId =  containerCount;
		
		int viewWidth = (int) rect.width();
		int viewHeight = (int)rect.height();
		int viewX = (int) rect.left;
		int viewY = (int) rect.top;
		
		// Zero when the container fits, otherwise the overflow as a negative number. On a 1280
		// pixel wide screen, a 400 wide container at x 1000 gives 1280 - 1000 - 400 = -120, used
		// as its right margin. The bottom margin works the same way.
		int deltaViewX = Math.min(0 , ((screenSize.x-viewX) - viewWidth));
		int deltaViewY = Math.min(0 , ((screenSize.y-viewY) - viewHeight)); 
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		// Inflated against the slide container but not attached, so the view carries
		// RelativeLayout parameters that can be edited before addView.
		ViewGroup container = (ViewGroup) inflater.inflate(R.layout.view_image_view_layout, listContainer , false);
		
		container.setId(viewId);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.width = viewWidth;
		params.height = viewHeight;
		params.setMargins(viewX, viewY, deltaViewX ,deltaViewY);		
		container.setLayoutParams(params);
		
		listContainer.addView(container);

		return container;
	}

	/**
	 * Vertical screen space the scaled slide leaves unfilled.
	 * setSlideContainerProportionalToScreen sets it before elements are added, and addUiElement
	 * reads it.
	 */
	float extraSpaceFromScreenToFullImage;
	   
	/**
	 * Scales the slide by the ratio that fits it to the screen and centres the slide container
	 * with equal margins. For a 1024 by 768 slide on a 1280 by 800 screen, the ratio is min(1.25,
	 * 1.0417) = 1.0417. The scaled width of 1066 leaves left and right margins of 106, and the
	 * height fills the screen, so the top margin and the extra space are both 0.
	 */
	float setSlideContainerProportionalToScreen(int slidesWidth, int slidesHeight)
	{
		Point screenSize = Utils.getScreenSize(getWindowManager().getDefaultDisplay());
		Point slideSize = new Point(slidesWidth,slidesHeight);
		
		float proportionalRatio =  getXYResizeRatioToBestFillScreen(slideSize, screenSize);

		int deltaLeftFromScreen = (int) (Math.abs((slideSize.x*proportionalRatio) - screenSize.x)/2);

		int deltaTopFromScreen = (int) (Math.abs((slideSize.y*proportionalRatio) - screenSize.y)/2);

		// Halving and then doubling gives the whole difference between screen height and scaled
		// slide height, not the margin on one side.
		extraSpaceFromScreenToFullImage = (float) (Math.abs((slideSize.y*proportionalRatio) - screenSize.y)/2*2);
		
		RelativeLayout slideScreenContainer = (RelativeLayout)findViewById(R.id.slide_container);
		
		RelativeLayout.LayoutParams slideContainerLayoutParams = (RelativeLayout.LayoutParams) slideScreenContainer.getLayoutParams();
		
		slideContainerLayoutParams.setMargins(deltaLeftFromScreen , deltaTopFromScreen  , deltaLeftFromScreen, deltaTopFromScreen);

		slideScreenContainer.setLayoutParams(slideContainerLayoutParams);
		
		return proportionalRatio;
	}
	
	
	/**
	 * Takes the smaller of the two axis ratios, so the small size scaled by it fits inside the big
	 * size on both axes.
	 */
	float getXYResizeRatioToBestFillScreen(Point smallPointSize , Point bigPointSize)
	{
		float ratio = 1;
		
		float ratioX = (float) bigPointSize.x/smallPointSize.x;
		float ratioY = (float) bigPointSize.y/smallPointSize.y;
		
		ratio = Math.min(ratioX, ratioY);
		
		return ratio;
	}
	
	
	void setSlideProperties(SlideProperties sp , FormerSlideState state)
	{
			
		slideProps = sp;		
		
		// Returns at once for null properties, leaving the current views and fragments in place.
		if(slideProps==null) return;
		
		// Must run before addUiElement, which reads extraSpaceFromScreenToFullImage.
		float fixSlideContainerDimensionsRatio = setSlideContainerProportionalToScreen(slideProps.getSlideOrigianlWidth(), slideProps.getSlideOrigianlHeight());

		findViewById(R.id.slide_container).setBackgroundColor(slideProps.getSlideBackgroundColor());
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// Old fragments are removed in the same transaction that adds the new ones.
		removeAllFragments(transaction);

		
		//resize and add new fragments to the slide
		for (UI_Element_Properties uiProps : slideProps.getList_uiElements()) 
		{
			// Each element is scaled by the same ratio on both axes, keeping its proportions,
			// before its rectangles are worked out.
			uiProps.resizeElement(fixSlideContainerDimensionsRatio, fixSlideContainerDimensionsRatio);
			Fragment frag = addUiElement(uiProps , transaction , state);
			list_currentWidgets.add(frag);

		}

		//If only one Video in the slide set it to autoPlay regardless of automation settings
		if(list_localVideoFragments.size() == 1 && list_youtubeVideoFragments.size()==0)
    	{
			// When the slide has exactly one local video and no youtube video, that video plays
			// automatically.
			list_localVideoFragments.get(0).setAutoPlay(true);
    	}
		
		transaction.commit();
		// Runs the transaction at once, so the new fragments are attached before this method
		// returns.
		getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Removes through the iterator so the list can be emptied while it is being walked.
	 */
	void removeAllFragments(FragmentTransaction transaction)
	{
		for (Iterator<Fragment> iterator = list_currentWidgets.iterator(); iterator.hasNext();) 
		{
			Fragment frag = iterator.next();
			transaction.remove(frag);
			iterator.remove();
			
		}
		
		//remove all slide views except the navigation bar container
		removeAllViews(slideContainer, navBarContainer);
		
	}
	
	/**
	 * Walks the children from last to first, so removing one does not shift the indices still to
	 * be visited; every child except the given view is removed, then layout and redraw are
	 * requested.
	 */
	private void removeAllViews(ViewGroup parent, View view2)
	{
		for(int i = parent.getChildCount() -1 ; i >=0; i--)
		{
			View child = parent.getChildAt(i);
			if(child == view2){
				// "Do nothing";
			}
			else
				parent.removeViewInLayout(child);
		}
		parent.requestLayout();
		parent.invalidate();
	}
	
	
	/**
	 * Called when new sensor data arrives. Every line graph and bar graph on the current slide
	 * refreshes, not just those in the running experiment.
	 */
	@Override
	public void dataManagerEvents_newDataAdded() {
		
	
//		update the graph plots
		for (Fragment_UI_LineGraph frag : list_lineGraphFragments)
		{
			frag.updatePlots();
		}
		
//		update the bars
		for (Fragment_UI_BarGraph frag : list_barGraphFragments)
		{
			frag.updateBars();
		}
		
	}
	
	/**
	 * Picks a unit from an interval: up to 1 gives per second, up to 60 gives per minute, and
	 * anything larger gives per hour. For example, 0.5, 30 and 120 give per second, per minute and
	 * per hour.
	 */
	private EnumSamplingRateUnit getSamplingRateUnitByTimeInterval(float timeInterval)
	{
		if(timeInterval<=1)
		{
			return EnumSamplingRateUnit.samplesPerSecond;
		}
		else if(timeInterval<=60)
		{
			return EnumSamplingRateUnit.samplesPerMinute;
		}
		else
		{
			return EnumSamplingRateUnit.samplesPerHour;
		}
		
	}
	
    /**
     * Experiment phases that signalFrags_ExpStateChanged passes on to the graph fragments.
     */
    private enum EnumExpState
	{
		en_expStarted,
		en_expEnded,
		en_setSensorRangeStarted,
		en_setSensorRangeEnded
	}
    
	// the line graph event when the run manual activity is clicked 
	@Override
	public void LineGraphEvents_OnRunClicked(Fragment_UI_LineGraph linegraph) {
		
		//if there is no connection or logger is not connected then try to show reconnection dialog
		if(LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithNone)
		{
			// With no connection at all, a connection attempt starts and an error dialog is shown,
			// then the click is dropped. The dialog is the Bluetooth variant unless
			// isEinsteinTablet is true, in which case it is the logger variant with a single
			// button label.
			LabmatesHandler.getInstance().connect(mLabmateConnectionEvents, CLabmateLogger.getInstance(),false);
			
			if(!LabmatesHandler.isEinsteinTablet())
			{
		    	showErrorDialog(this, 
		    			getResources().getString(R.string.no_bluetooth_title), 
		    		getResources().getString(R.string.no_bluetooth_body),
		    		getResources().getString(R.string.dialog_button_bluetooth1), 
		    		getResources().getString(R.string.dialog_button_bluetooth2), 
		    		getResources().getString(R.string.dialog_button_bluetooth3) , 0);
			}
			else{
				showErrorDialog(this, 
		        		getResources().getString(R.string.no_logger_title), 
		        		getResources().getString(R.string.no_logger_body), 
	        			null,
	        			null,
	        			getResources().getString(R.string.dialog_button_logger1),
	        			0);					
			}
			
			
			return;
		}
		else
		{
			// With a connection, the screen is kept on and the graph is recorded;
			// handleLineGraphRun builds the run itself when the next device status arrives.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isPlayJustClicked = true;
			lastPlayClickedLineGraph = linegraph;
			
		}
			
	}

	/**
	 * Clears the keep-screen-on flag and asks the logger to stop. The graphs hear that the run
	 * ended once the stop acknowledgement or run end arrives.
	 */
	@Override
	public void LineGraphEvents_OnStopClicked(Fragment_UI_LineGraph linegraph) {
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LabmatesHandler.getInstance().sendStop();
		
	}
	
	
	/**
	 * Display an error dialog.
	 * 0 - dialog with settings, web page and dismiss buttons
	 * 1 - dialog with dismiss button and a button showing an extra message
	 */
	public void showErrorDialog(Context context , String title , String main_message, String positive , String negative , String neutral , int dialog_button_default)
	{
	    AlertDialog.Builder builder;
		
		// Mode 0 has three buttons: positive opens the system settings, neutral opens a web page
		// and negative only closes the dialog. The negative argument labels the neutral button and
		// the neutral argument labels the negative one. Mode 1 has an empty positive action and a
		// neutral button that opens a second message dialog; any other mode shows nothing.
		switch(dialog_button_default)
		{
		case 0:
		{
		    builder = new AlertDialog.Builder(context);
	        builder
		               .setCancelable(true)
		               .setTitle(title)
		               .setMessage(main_message)
			           .setPositiveButton(positive,new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialogInterface, int i) {
			            	   startActivity(new Intent(Settings.ACTION_SETTINGS));
			               }
			           })
			           .setNeutralButton(negative, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialogInterface, int i) {
			            	   
			            	   Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/device"));
			            	   startActivity(myIntent); 
			               }
			           })
				       .setNegativeButton(neutral, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialogInterface, int i) {
			            }
			        });		
			
	        
	        
	        AlertDialog dialog = builder.create();
	        dialog.show();
			break;
		}
		case 1:
		{
	        builder = new AlertDialog.Builder(context);
	        builder
		               .setCancelable(true)
		               .setTitle(title)
		               .setMessage(main_message)
			           .setPositiveButton(positive,new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialogInterface, int i) {
			            	   
			               }
			           })
			           .setNeutralButton(negative, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialogInterface, int i) {
			            	   //extra message box
			            	   AlertDialog.Builder builder = new AlertDialog.Builder(context);
			            	   
			            	   builder
				               .setCancelable(true)
				               .setMessage(getResources().getString(R.string.dialog_button_bluetooth_onsearch2_message));
			        
				        AlertDialog dialog = builder.create();
				        dialog.show();

			            }
			        });		
	        
	        AlertDialog dialog = builder.create();
	        dialog.show();
			break;
		}
		}
		
	    
	}
	
	/**
	 * Set by a run click while a logger is connected, and cleared by the next device status, which
	 * then starts the recorded graph's run.
	 */
	private boolean isPlayJustClicked = false;
	
	/**
	 * Builds and sends a line graph run. It marks the graph as the only participant and tells all
	 * graphs, works out duration and rate, prepares empty data sets and binds the plots to them,
	 * then sends the command if the needed sensors are present.
	 */
	private void handleLineGraphRun(Fragment_UI_LineGraph frag)
	{
		Fragment_UI_LineGraph.UI_Element_LineGraph_Properties props = frag.getGraphProps();
		ExperimentProperties expProps = props.getExpProps();
		int[] sensorIds=expProps.getSensorIds();
		
		
		list_expParticipantFrags.clear();
		list_expParticipantFrags.add(frag);
		signalFrags_ExpStateChanged(list_expParticipantFrags , EnumExpState.en_expStarted);
		
		
		
		
		int plotsCount = props.getPlotCount();
		
		//Calculate the time needed to perform the experiment

		int userSamplingRate = expProps.getSamplingRateType();
		int itemsPerUserSamplingRate=expProps.getSamplingPerRate();
		int numOfSamples = expProps.getNumOfSamples();
		
		// The user's rate setting becomes a rate enum, whose ordinal gives the sample type and
		// rate used below.
		EnumExperimentRate rateEnum = Utils.rateFrom(userSamplingRate, itemsPerUserSamplingRate);
		int[] sampleTypeAndRateFromOrdinal = Utils.sampleTypeAndRateFromOrdinal(rateEnum.ordinal());
		int currentMinExpTime = Utils.minTimeInterval(rateEnum, itemsPerUserSamplingRate);
		// Integer division, so 25 samples at a rate of 10 gives 2. The run lasts the larger of
		// this and the rate's minimum interval, so with a minimum of 5 it lasts 5.
		int minimalTimeRequired = numOfSamples/sampleTypeAndRateFromOrdinal[1];
		// in order not to fail the exp by not waiting enough time
		int expTime = Math.max(currentMinExpTime, minimalTimeRequired);
		
		//Calculate the highest sampling rate of the participated sensors
		int highestRateOrdinal = 0;

		// Raises the ordinal to the highest of the requested rate and each sensor's minimal rate,
		// so the run samples at least as fast as every sensor needs.
		for(int i=0; i<sensorIds.length; i++)
		{
			SensorParameters sensorParams = LabmatesHandler.getSensorInfo(EnumSensors.toEnum(sensorIds[i]));
			
			// Keeps the largest ordinal of the requested rate and every sensor's minimal rate.
			highestRateOrdinal = Math.max(highestRateOrdinal, Math.max(rateEnum.ordinal(), sensorParams.getMinRate().ordinal()));
		}
		
		//Re-calculate the rate based on the sensors high rate
		sampleTypeAndRateFromOrdinal = Utils.sampleTypeAndRateFromOrdinal(highestRateOrdinal);
		
		int sampleType=sampleTypeAndRateFromOrdinal[0];
		int sampleRate=sampleTypeAndRateFromOrdinal[1];
		// The sample count combines the recalculated rate with the run time worked out from the
		// requested rate; for example, rate 20 and time 5 give 100 samples.
		int sampleNuber=sampleTypeAndRateFromOrdinal[1]*expTime;
				
		// The unit is samples per second whatever sample type the ordinal gave.
		EnumSamplingRateUnit setSamplingTimeParamsUnit = EnumSamplingRateUnit.samplesPerSecond;
		
		//Prepare for new experiment in the SensorDataManager. In that step of prepare the manager created empty blanks seats for the data arrays and then new data will be insert continuously.
		ArrayList<Integer> listOfSensorDataIds = SensorDataManager.getInstance().prepareForNewExperiment(sensorIds.length, sampleNuber , sampleRate , sampleType);
		

		//Associate the Plots in the Graph Fragment with the data arrays.
			for (int i = 0; i < plotsCount; i++) {
				// Plot i gets the x and y arrays of the i-th prepared data set, so data added to
				// that set later appears in the plot.
				int sensorDataId = listOfSensorDataIds.get(i); // get the id of the sensor data
				
				//Use the data id to get the current SensorData object
				SensorData associatedSensorData = SensorDataManager.getInstance().getData(sensorDataId);
				props.setPlot_XY_arrays(i, associatedSensorData.getXDataArray(), associatedSensorData.getYDataArray());
			}
			
			// Each sensor id is added to the run command with a null second argument.
			CommandParameters_run.CommandParameters_run_builder run = new CommandParameters_run.CommandParameters_run_builder(true);

			run.setSamplingTimeParams(setSamplingTimeParamsUnit, sampleRate, sampleNuber);
			
		
			for(int i=0; i<sensorIds.length; i++) run.addSensor(EnumSensors.toEnum(sensorIds[i]), null);
			
			
		// The plots are already bound, and the graphs already told the run started, before this
		// check; if it fails they are told the run ended. If the logger rejects the command for an
		// invalid sensor id, the missing sensors alert is shown and stop is sent.
		if(isExperimentAbleToRun(FragmentActivity_slide.this, sensorIds))
		{
			EnumRunParamsState response = LabmatesHandler.getInstance().sendRunCmd(run,true);
			if(response == EnumRunParamsState.invalidSensorId)
			{
				DialogUtils.showUserMissingSensors2(this);
				LabmatesHandler.getInstance().sendStop();
			}			
		}
		else
		{
			signalFrags_ExpStateChanged(list_expParticipantFrags , EnumExpState.en_expEnded);
		}
		
	}
	
	
	/**
	 * Checks each requested sensor through the id converter. A result of 0 means the sensor must
	 * appear in the connected list, matched by its enum. A result of -1 shows the missing sensors
	 * alert and returns false at once, and any other result is accepted. Missing standard sensors
	 * are gathered and shown in one dialog before false is returned.
	 */
	public boolean isExperimentAbleToRun(Context context, int[] sensorIds) {
		
		ArrayList<ConnectedSensorParameters> listOfAllConnectedSensors = LabmatesHandler.getInstance().getConnectedSensorList();

		ArrayList<Integer> listOfMissingSensorsNames = new ArrayList<Integer>();
		
		for (int i = 0; i < sensorIds.length; i++) {
			int mappedInputID= SensorIDConverter.getInstance().getOutputId(sensorIds[i]);
			//if there is no conversion from social sensor to physical sensor we take only the standard Labmate sensor
			if(mappedInputID == 0)
			{
				//search for standard sensor in the connected sensor list
				boolean b_foundSensor = false;
				// Scans the whole list even after a match; one match is enough to count the sensor
				// as found.
				for(ConnectedSensorParameters sensorParams :  listOfAllConnectedSensors)
				{
					if(sensorParams.getUserSensorId() == EnumSensors.toEnum(sensorIds[i]))
					{
						b_foundSensor = true;
					}
				}
				//if sensor not found
				if(b_foundSensor == false)
				{
					//if sensor not found add it to array
					listOfMissingSensorsNames.add(sensorIds[i]);
				}
			}
			else if (mappedInputID == -1)
			{
				//better not to allow run. show alert
				DialogUtils.showUserMissingSensors2(context);
				return false;
			}
			
		}
		
		
		
				if(listOfMissingSensorsNames.size() > 0)
		{
			DialogUtils.showUserMissingSensors(context, listOfMissingSensorsNames);
			return false;
		}
		
		return true;
	}

	
	
	
	
	
	/**
	 * Follows the line graph run click: without a connection it starts connecting, shows the
	 * matching dialog and drops the click; otherwise it keeps the screen on and records the bar
	 * graph for the next device status.
	 */
	@Override
	public void BarGraphEvents_OnRunClicked(Fragment_UI_BarGraph bargraph) {
				
		//if there is no connection or logger is not connected then try to show reconnection dialog
		if(LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithNone)
		{
			LabmatesHandler.getInstance().connect(mLabmateConnectionEvents, CLabmateLogger.getInstance(),false);
			
			if(!LabmatesHandler.isEinsteinTablet())
			{
		    	showErrorDialog(this, 
		    			getResources().getString(R.string.no_bluetooth_title), 
		    		getResources().getString(R.string.no_bluetooth_body),
		    		getResources().getString(R.string.dialog_button_bluetooth1), 
		    		getResources().getString(R.string.dialog_button_bluetooth2), 
		    		getResources().getString(R.string.dialog_button_bluetooth3) , 0);
			}
			else{
				showErrorDialog(this, 
		        		getResources().getString(R.string.no_logger_title), 
		        		getResources().getString(R.string.no_logger_body), 
	        			null,
	        			null,
	        			getResources().getString(R.string.dialog_button_logger1),
	        			0);
			
			}
			return;
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			isPlayJustClicked = true;
			lastPlayClickedBarGraph = bargraph;
		}
			
		
	}

	
	
	/**
	 * Clears the keep-screen-on flag and asks the logger to stop; the end of the run is signalled
	 * later by the logger events.
	 */
	@Override
	public void BarGraphEvents_OnStopClicked(Fragment_UI_BarGraph bargraph) {

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LabmatesHandler.getInstance().sendStop();
		
	}
	
	
	/**
	 * Builds a run for a bar graph from the one sensor of its active bar. Timing and rate are
	 * worked out as in handleLineGraphRun, and all bars of the graph are bound to the single
	 * prepared data set.
	 */
	private void handleBarGraphRun(Fragment_UI_BarGraph frag)
	{
		Fragment_UI_BarGraph.UI_Element_BarGraph_Properties props = frag.getGraphProps();
		ExperimentProperties expProps = props.getExpProps();
		Bar barToRun = props.getBarAtIndex(frag.getActiveBarIndex());
		
		
		//In bar there is only one property.
		int firstRequestedSensorId = barToRun.getSensorId();
		int[] sensorIds={firstRequestedSensorId};
	
		
		list_expParticipantFrags.clear();
		list_expParticipantFrags.add(frag);
		signalFrags_ExpStateChanged(list_expParticipantFrags , EnumExpState.en_expStarted);
		

		int NumOfSamplestmp = expProps.getNumOfSamples();
		int userSamplingRate = expProps.getSamplingRateType();
		int itemsPerUserSamplingRate =expProps.getSamplingPerRate();
		// Multiplies by the sampling-per-rate value divided by itself, so whenever that value is
		// non-zero, numOfSamples equals the configured sample count.
		int numOfSamples= NumOfSamplestmp*(itemsPerUserSamplingRate/expProps.getSamplingPerRate());

		EnumExperimentRate rateEnum = Utils.rateFrom(userSamplingRate, itemsPerUserSamplingRate);
		int[] sampleTypeAndRateFromOrdinal = Utils.sampleTypeAndRateFromOrdinal(rateEnum.ordinal());
		int currentMinExpTime = Utils.minTimeInterval(rateEnum, itemsPerUserSamplingRate);
		int minimalTimeRequired = numOfSamples/sampleTypeAndRateFromOrdinal[1];
		// in order not to fail the exp by not waiting enough time
		int expTime = Math.max(currentMinExpTime, minimalTimeRequired);
		
		//Calculate the highest sampling rate of the participated sensors
		int highestRateOrdinal = 0;

		for(int i=0; i<sensorIds.length; i++)
		{
			SensorParameters sensorParams = LabmatesHandler.getSensorInfo(EnumSensors.toEnum(sensorIds[i]));
			
			// With a single sensor this is the larger of the requested rate ordinal and that
			// sensor's minimal rate ordinal.
			highestRateOrdinal = Math.max(rateEnum.ordinal(), sensorParams.getMinRate().ordinal());
		}
		
		//Re-calculate the rate based on the sensors high rate
		sampleTypeAndRateFromOrdinal = Utils.sampleTypeAndRateFromOrdinal(highestRateOrdinal);
		
			int sampleType=sampleTypeAndRateFromOrdinal[0];
			int sampleRate=sampleTypeAndRateFromOrdinal[1];
			int sampleNuber=sampleTypeAndRateFromOrdinal[1]*expTime;
			
			EnumSamplingRateUnit setSamplingTimeParamsUnit = EnumSamplingRateUnit.samplesPerSecond;
		    
			ArrayList<Integer> dataIds = SensorDataManager.getInstance().prepareForNewExperiment(sensorIds.length, sampleNuber , sampleRate , sampleType);
			
			int barCount = props.getBarCount();
			int associatedSensorDataId = dataIds.get(0);
			
			SensorData associatedDataRef = SensorDataManager.getInstance().getData(associatedSensorDataId);
			
			// Every bar gets the key of the one data set, or -1 when no data set is found for that
			// key.
			for(int j=0; j<barCount; j++)
			{
				if(associatedDataRef !=null )
					props.setBar_dataKey(j, associatedSensorDataId);
				else
					props.setBar_dataKey(j, -1);
			}
			
			CommandParameters_run.CommandParameters_run_builder run = new CommandParameters_run.CommandParameters_run_builder(true);
			

			run.setSamplingTimeParams(setSamplingTimeParamsUnit, sampleRate, sampleNuber);

			for(int i=0; i<sensorIds.length; i++) run.addSensor(EnumSensors.toEnum(sensorIds[i]), null);
		
		// Sends the command only when the sensor check passes. If the logger reports an invalid
		// sensor id, the alert is shown and stop is sent.
		if(isExperimentAbleToRun(FragmentActivity_slide.this, sensorIds))
		{
			EnumRunParamsState response = LabmatesHandler.getInstance().sendRunCmd(run,true);
			if(response == EnumRunParamsState.invalidSensorId)
			{
				DialogUtils.showUserMissingSensors2(this);
				LabmatesHandler.getInstance().sendStop();
			}			
		}
				
	}
	
	/**
	 * Brings an element's container to the front. The earlier order is restored first and only
	 * then snapshotted, so the snapshot holds the order from before any element was raised.
	 */
	@Override
	public void IUiFragmentEvents_moveToFront(int elementID) {
		
		//Find the view
		ViewGroup foundView = (ViewGroup) findViewById(elementID);
		
		// Ignores an id that no longer resolves to a view, such as one from a slide already
		// replaced.
		if(foundView==null) return;
		
		restoreSlideChildrenZOrder();
		saveSlideChildrenZOrder();
		foundView.bringToFront();
		
	}
	
	/**
	 * Puts all containers back into the snapshot order and redraws the slide container.
	 */
	@Override
	public void IUiFragmentEvents_moveToOldPosition(int elementID) {
		
		restoreSlideChildrenZOrder();
		
		slideContainer.invalidate();
		
	}
	
	
	/**
	 * This array keep track of the slide containers z-order.
	 * Used to restore the original order
	 */
	private int[] mChildrenZOrderSnapshot;
	
	/**
	 * Capture the current UI children z order
	 */
	private void saveSlideChildrenZOrder()
	{
		// Records child ids in index order, which is their drawing order; a null child leaves 0 in
		// its slot.
		int childrenCount = slideContainer.getChildCount();
		int[] childZOrders = new int[childrenCount];
		for(int i =0; i<childrenCount; i++)
		{
			View child = slideContainer.getChildAt(i);
			
			if(child==null) continue;
			
			int childId = child.getId();
			childZOrders[i] = childId;
		}
		mChildrenZOrderSnapshot = childZOrders;
		
	}
	
	/**
	 * Restore the original z order
	 */
	private void restoreSlideChildrenZOrder()
	{
		if(mChildrenZOrderSnapshot == null) return;
		
		// Bringing each saved child to front in snapshot order leaves the last one on top, which
		// recreates the saved order; ids no longer found are skipped.
		for(int i=0; i< mChildrenZOrderSnapshot.length; i++)
		{
			View childView = slideContainer.findViewById(mChildrenZOrderSnapshot[i]);
			if(childView!=null)
			{
				childView.bringToFront();
			}
		}
		
	}


	/**
	 * Starting a local video stops all youtube instances, and starting a youtube video stops all
	 * local ones.
	 */
	@Override
	public void onVideoInitiated(Fragment_UI_abstractVideo actingVideo) {
		
		if((actingVideo instanceof Fragment_UI_Video) == false)
		{
			Fragment_UI_Video.stopAllInstances();
		}
		
		if((actingVideo instanceof Fragment_UI_youtubeVideo) == false)
		{
			Fragment_UI_youtubeVideo.stopAllInstances();
		}
		
	}

	/**
	 * Only a youtube video reacts to ending: its container goes back to the saved z-order and all
	 * youtube instances are stopped.
	 */
	@Override
	public void onVideoEnded(Fragment_UI_abstractVideo video) {
		
		if(video instanceof Fragment_UI_youtubeVideo)
		{
			//Reset zOrder
			IUiFragmentEvents_moveToOldPosition(video.getElementId());
			//Stop playing
			Fragment_UI_youtubeVideo.stopAllInstances();
		}
	}
    
    
    /**
     * Receives logger events and tracks whether a run is active. Work that touches graphs or
     * dialogs is posted to the UI thread.
     */
    public class SlideLoggerEventsHandler extends LabmateLoggerEvents
    {
    	/**
    	 * When true, the next device status clears it, signals that the sensor range change ended
    	 * and runs the first participating graph again.
    	 */
    	private boolean b_setRangeArrived;
    	private boolean expIsRunning = false;
    	
    	public SlideLoggerEventsHandler()
		{
			super();
		}
    	
    	public boolean getIsExpRunning()
    	{
    		return expIsRunning;
    	}
    	
    	/**
    	 * Set directly on the calling thread, while the end events clear the flag inside their
    	 * posted UI work.
    	 */
    	@Override
    	public void onRunStarted()
    	{
			expIsRunning = true;
    	}
    	
    	/**
    	 * A stop acknowledgement and a run end are handled alike: all graphs hear that the run
    	 * ended, with the participant getting the ended-with-me call.
    	 */
    	@Override
    	public void onStopAck()
    	{
			FragmentActivity_slide.this.runOnUiThread( new Runnable() {
				
				@Override
				public void run() 
				{
					signalFrags_ExpStateChanged(list_expParticipantFrags,EnumExpState.en_expEnded);
					expIsRunning = false;
				}
			});
    	}
    	
    	@Override
    	public void onRunEnded()
    	{
    		
    		FragmentActivity_slide.this.runOnUiThread( new Runnable() {
				
				@Override
				public void run() 
				{
					signalFrags_ExpStateChanged(list_expParticipantFrags,EnumExpState.en_expEnded);
					expIsRunning = false;
				}
			});
    		
    	}
    	
    	/**
    	 * Device status drives deferred runs. A pending run click starts the recorded line or bar
    	 * graph, clears the pending fields and hides the progress dialog.
    	 */
    	@Override
    	public void onStatusArrived( final CDeviceStatus status)
    	{		
    		FragmentActivity_slide.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
			    	if (isPlayJustClicked) 
			    	{
			    		isPlayJustClicked = false;
			    		
			    		if(lastPlayClickedLineGraph!=null)
			    		{
			    			handleLineGraphRun(lastPlayClickedLineGraph);
			    			lastPlayClickedLineGraph = null;
			    		}
			    		
			    		if(lastPlayClickedBarGraph!=null)
			    		{
			    			handleBarGraphRun(lastPlayClickedBarGraph);
			    			lastPlayClickedBarGraph = null;

			    		}
			    		DialogUtils.hideModalProgressDialog();
						
					}
			    	else if(b_setRangeArrived==true) 
			    	{
			    		b_setRangeArrived = false;
			    		signalFrags_ExpStateChanged(list_expParticipantFrags,EnumExpState.en_setSensorRangeEnded);
			    		
						// The first participant is run again through the handler that matches its
						// type.
						if(list_expParticipantFrags.size() > 0)
						{
							Fragment_UI_Element_Ancestor frag = list_expParticipantFrags.get(0);
							if(frag instanceof Fragment_UI_BarGraph)
							{
								handleBarGraphRun((Fragment_UI_BarGraph)frag);
							}
							else if(frag instanceof Fragment_UI_LineGraph)
							{
								handleLineGraphRun((Fragment_UI_LineGraph)frag);
							}
						}
			    	}
					
					
				}
			});
    		
    	}
    	
    	/**
    	 * On communication failure the progress dialog is hidden. A running experiment is marked
    	 * ended, the graphs are told and a read timeout dialog appears. The base handler is called
    	 * as well.
    	 */
    	@Override
    	public void onComFailed(EnumCommFailedReason failureReason)
    	{
    		FragmentActivity_slide.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() 
				{
					DialogUtils.hideModalProgressDialog();
					
					{
						if(expIsRunning)
						{
							expIsRunning = false;
							signalFrags_ExpStateChanged(list_expParticipantFrags,EnumExpState.en_expEnded);
					    	DialogUtils.DialogReadTimeOut(FragmentActivity_slide.this);	
						}
						
					}

				}
				
			});
    		
    		super.onComFailed(failureReason);
    	}
    
    	
    }

    /**
     * Tells every bar graph and line graph on the slide about a phase change. Start and end calls
     * depend on whether the fragment is in graphList, compared by identity; range start and range
     * end go to all graphs alike.
     */
    void signalFrags_ExpStateChanged( ArrayList<Fragment_UI_Element_Ancestor> graphList , EnumExpState expState)
    {
    	for (Fragment_UI_BarGraph frag : list_barGraphFragments)
    	{
    		boolean isGraphParticipantInRun = false;
    		for( Fragment_UI_Element_Ancestor currentGraphParticipant : graphList)
    		{
    			if(frag == currentGraphParticipant)
    			{
    				isGraphParticipantInRun = true;
    			}
    		}
    			
			switch(expState)
			{
				case en_expStarted:
					if(isGraphParticipantInRun)
					{
						frag.experimentStarted_withMe();
					}
					else
					{
						frag.experimentStarted_withoutMe();
					}
					break;
				
				case en_expEnded:
					if(isGraphParticipantInRun)
					{
						frag.experimentEnded_withMe();
					}
					else
					{
						frag.experimentEnded_withoutMe();
					}
					
					break;
				
				case en_setSensorRangeStarted:
					frag.experimentSettingSensorRangeStarted();
					break;
					
				case en_setSensorRangeEnded:
					frag.experimentSettingSensorRangeEnded();
					break;
				
			}
			
    		
    	}
    	
    	// Line graphs receive the same calls as the bar graphs above.
    	for (Fragment_UI_LineGraph frag : list_lineGraphFragments)
    	{
    		boolean isGraphParticipantInRun = false;
    		for( Fragment_UI_Element_Ancestor currentGraphParticipant : graphList)
    		{
    			if(frag == currentGraphParticipant)
    			{
    				isGraphParticipantInRun = true;
    			}
    		}
    			
			switch(expState)
			{
				case en_expStarted:
					if(isGraphParticipantInRun)
					{
						frag.experimentStarted_withMe();
					}
					else
					{
						frag.experimentStarted_withoutMe();
					}
					break;
				
				case en_expEnded:
					if(isGraphParticipantInRun)
					{
						frag.experimentEnded_withMe();
					}
					else
					{
						frag.experimentEnded_withoutMe();
					}
					
					break;
					
				case en_setSensorRangeStarted:
					frag.experimentSettingSensorRangeStarted();
					break;
					
				case en_setSensorRangeEnded:
					frag.experimentSettingSensorRangeEnded();
					break;
				
			}
			
    		
    	}    	
    	
    }
    
    /**
     *  save the current slide properties
     */
    private static class FormerSlideState{
    	
    	/**
    	 * Each list is indexed by an element's position among elements of its kind on the slide.
    	 * Lists for kinds absent from the slide stay null, and the index getters expect the list
    	 * they read to be set.
    	 */
    	private ArrayList<ArrayList<Pair<Float,Float>>> allBarGraphsValues;
    	private ArrayList<ArrayList<Pair<DataArray,DataArray>>> allLineGraphsValues ;
    	private ArrayList<ArrayList<int[]>>	radioIndexArray ;
    	private ArrayList<boolean[]> 	isSaveStateToMatrix;
    	private ArrayList<ArrayList<feedBack[]>>	feedBackArray;
    	/**
    	 * Holds one inner list, at index 0, with every open question's answer props in fragment
    	 * order.
    	 */
    	private ArrayList<ArrayList<TextModuleProps>> textOpebQA;
    	private	ArrayList<ArrayList<ArrayList<MultipleChoiceAnswerProps>>> allQnAMultiple;
    	private ArrayList<ArrayList<Boolean>> btnStateQnAmultiple;
    	
    	
    	public void setAnswerFromQnAMultiple( ArrayList<ArrayList<ArrayList<MultipleChoiceAnswerProps>>> answerFromQnAMultiple) {
			this.allQnAMultiple = answerFromQnAMultiple;
		}
    	

		/**
		 * Entry for the index-th multiple choice question on the slide, with one item per answer.
		 */
		public  ArrayList<ArrayList<MultipleChoiceAnswerProps>> getAllAnswerFromQnAMultiple(int index) {
			
			return allQnAMultiple.get(index);
		}


		public void setText( ArrayList<ArrayList<TextModuleProps>> textOpebQA) {
			this.textOpebQA = textOpebQA;
		}
		
		/**
		 * Returns the single inner list, or null when nothing was stored for open questions.
		 */
		public ArrayList<TextModuleProps> getTextOfQnA_openQuestions()
		{
			
			if(textOpebQA != null)
			{
				if(textOpebQA.get(0) != null)
				{
				return this.textOpebQA.get(0);
				}else return null;
			}
			else return null;
		
			
		}
		
		 
			public void setSaveState( ArrayList<boolean[]> isSaveStateToMatrix) {
			this.isSaveStateToMatrix = isSaveStateToMatrix;		
		}
			
		public void setRadioIndex( ArrayList<ArrayList<int[]>> radioIndexArray) {
					this.radioIndexArray= radioIndexArray;		
				}
		
		public void setfeedBackArray( ArrayList<ArrayList<feedBack[]>> feedBackArray){
			
			this.feedBackArray = feedBackArray;
		}
		
		public ArrayList<feedBack[]> getfeedBackArray(int index){
			
			return feedBackArray.get(index);
		}

		public ArrayList<int[]>  getRadioIndexForSlide(int index) {
			return radioIndexArray.get(index);
		}

		public boolean[] getMatrixIsChecked(int index) {
			return isSaveStateToMatrix.get(index);
		}

		public void setAllBarGraphValues( ArrayList<ArrayList<Pair<Float,Float>>> allBarGraphsValues)
		{
			this.allBarGraphsValues = allBarGraphsValues;
		}
		
		
		public ArrayList<Pair<Float,Float>> getAllBarGraphValues(int index) {
			
			return  allBarGraphsValues.get(index);
		}

		public ArrayList<Pair<DataArray, DataArray>> getAllLineGraphValues(int index) {
			
			return allLineGraphsValues.get(index);
		}
		
		public void setAllLineGraphValues( ArrayList<ArrayList<Pair<DataArray, DataArray>>> allLineGraphsValues)
		{
			this.allLineGraphsValues = allLineGraphsValues;
		}
		
		public void setAllBtnState( ArrayList<ArrayList<Boolean>> btnState) {

			this.btnStateQnAmultiple = btnState;
		}
				

		/**
		 * Click states for the index-th multiple choice question, parallel to the answers from
		 * getAllAnswerFromQnAMultiple.
		 */
		public ArrayList<Boolean> getBtnState(int index) {

			return btnStateQnAmultiple.get(index);
		}
    	
    }
	
	
} // END FragmentActivity_slide class
