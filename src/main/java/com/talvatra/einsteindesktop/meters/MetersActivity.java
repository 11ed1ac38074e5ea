/*
 * Shows live sensor readings as meters spread over swipeable pages, mixing sensors reported by an
 * external logger with the device's own internal sensors. At creation it builds one MeterInfo per
 * available sensor, applies saved user choices, puts large meters before small ones and packs them
 * into pages of eight slot units. A pager adapter then creates page fragments on demand from that
 * page list. A handler message that reposts itself every 100 ms copies the newest values into each
 * meter. Logger samples reach it through a static list guarded by a lock, while status changes add
 * or remove meters and restart sampling. Resize and surplus callbacks from the pages move meters
 * between pages, and the page list is then rebuilt from the fragments.
 */
package com.talvatra.einsteindesktop.meters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.talvatra.einsteindesktop.BaseActivity;
import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.navigationBarHandler.NavInterfaceHandler;
import com.talvatra.einsteindesktop.utils.DialogUtils;
import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.libUiFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.libUiFragments.navigationBar.NavigationBarHandler;
import com.talvatra.libUiFragments.navigationBar.NavigationBarStateEnum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as the pages' listener for resize and surplus callbacks, and as the IStaticHandler passed
 * to its own handler, so refresh, page-move and show-pages messages are handled by handleMessage
 * further down.
 */
public class MetersActivity extends BaseActivity
implements ScreenSlidePageFragment.OnMetersPageRequestListener
, StaticHandlerFactory.IStaticHandler
{

	private static final String TAG = "MetersActivity";
	/**
	 * Static page count, written only by setPageAmount and returned by the adapter's getCount, so
	 * it must be set before the adapter is notified.
	 */
	private static int NUM_PAGES;    
	// a value for custom message constructor.
	public static final int MSG_MOVE_TO_PAGE = 100;
	/**
	 * The message's arg1 carries the refresh period in milliseconds, and a positive value makes
	 * the handler post the next tick.
	 */
	public static final int MSG_REFRESH_SENSOR_VALUES = 101;
	/**
	 * Posted with a delay by showAllPages and handled by calling showPage(true) on every page.
	 */
	public static final int MSG_MAKE_ALL_PAGES_VISIBLE = 102;
	/**
	 * Refresh period in milliseconds, which gives 10 refreshes per second and matches the 10
	 * samples per second requested in rerunExperiment.
	 */
	final static int TIMER_REFRESH_RATE = 100;

	/**
	 * Created with this activity as its IStaticHandler, and every timer and page-move message in
	 * this class goes through it.
	 */
	private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
	
    /**
     * The pager widget, which handles animation and allows swiping horizontally between the meter pages.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private ScreenSlidePagerAdapter mPagerAdapter;
	private Fragment_UI_NavigationBar mNavBar;    
    /**
     * Indicator images, swapped by togglePageButton: the "on" image marks the selected page and
     * the "off" image marks every other page.
     */
    Drawable icon_page_indication_on;
    Drawable icon_page_indication_off;
    /**
     * Holds one ImageButton per page, rebuilt by refillPageSwitchButtons whenever the page count
     * is set.
     */
    ViewGroup vg_btnsController;
    
	/**
	 * One inner list per page, in page order, which the adapter passes to each fragment it
	 * creates; replaced by fillAvailableSensorsLists and rebuilt from the live pages by
	 * refreshSensorPageList.
	 */
	private ArrayList<ArrayList<MeterInfo>> list_SensorInfoPages = new ArrayList<ArrayList<MeterInfo>>();
	ArrayList<ScreenSlidePageFragment> list_pages = new ArrayList<ScreenSlidePageFragment>();
	/**
	 * Static, so it outlives the activity; null until a status arrives and again after a
	 * communication failure, and while it is null logger meters are not refreshed and no samples
	 * are stored.
	 */
	private static CDeviceStatus latestLoggerStatus = null;
	/**
	 * Guards list_DataSamples, which the logger data callback rewrites on its own thread while the
	 * UI-thread refresh reads it.
	 */
	private static Lock mutex_list_DataSamples = new ReentrantLock();
	/**
	 * One sample per connected logger sensor, rebuilt in full from each data packet.
	 */
	private static ArrayList<sensorDataSample> list_DataSamples = 
			new ArrayList<sensorDataSample>();

	//=====================================================================================    
	private static class sensorDataSample
	{
		EnumSensors sensorId;
		int sensorChannel;
		float DataSample;
		
		//=====================================================================================
		sensorDataSample()
		{
			
		}
	}
	
	//=====================================================================================
	@Override
	protected void onPause()
	{
		// Stopping the timer first means no refresh tick reads internal sensor values while they
		// are paused.
		stopRefreshTimer();
		InternalSensorHandler.getInstance(this).pause();
		super.onPause();
	}
	
	//=====================================================================================
	@Override
	protected void onResume()
	{
		super.onResume();
		// startRefreshTimer removes any queued tick before posting a new one, so resuming more
		// than once never runs two refresh loops.
		startRefreshTimer();
		InternalSensorHandler.getInstance(this).resume();
		NavigationBarHandler.setNavBarAsLastKnownState(mNavBar);
	}
	
	//=====================================================================================
	void initScreenAccordingToStatus(CDeviceStatus status)
	{

	    
        // A new adapter starts with an empty fragment list, so every page fragment is created
        // again from list_SensorInfoPages.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        // Returning false leaves the event unconsumed, so the pager still gets the touch and can
        // swipe.
        mPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event)
			{
				//Collapse the navigation bar.
				Message msg = Message.obtain();
				msg.what = 6;
				Fragment_UI_NavigationBar.sendMessage(msg);
				return false;
			}
        });
        
        
        //Initialize the screen indicator images.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state)
			{
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				//Collapse the navigation bar.
				Message msg = Message.obtain();
				msg.what = 6;
				Fragment_UI_NavigationBar.sendMessage(msg);
			}
			
			// Lights the indicator for the page that was just selected and dims the rest.
			public void onPageSelected(int position)
			{
				togglePageButton(position);
				
			}
		});        

        // Looked up here, before setPageAmount fills it with one button per page.
        vg_btnsController = (ViewGroup) findViewById(R.id.buttons_controller);
        // After this call the meters are paged in their discovery order; the following lines
        // regroup them and pad the last page.
        fillAvailableSensorsLists(status);
        
        //Order pages alphabetical.
        list_SensorInfoPages = getAlphabeticalySortedList(list_SensorInfoPages);
        //Fill last page with dummy sensor infos.
        fillLastPageWithDummyMeters();        
        // The page count equals the number of inner lists, counting the padded last page.
        setPageAmount(getNeededPageAmount());
        if (status != null)
        {
        	rerunExperiment(LabmatesHandler.getConnectedSensorsListFromStatus(status));
        }
	}
	
	//=====================================================================================
	void fillLastPageWithDummyMeters()
	{
		// With no sensor at all there is no page yet: one page of dummies is shown.
		if (list_SensorInfoPages.isEmpty())
			list_SensorInfoPages.add(new ArrayList<MeterInfo>());
		ArrayList<MeterInfo> list_ToFill =
				list_SensorInfoPages.get(list_SensorInfoPages.size() - 1);
		int size = list_ToFill.size();
		for (int index = size; index < 8; ++index)
		{
			list_ToFill.add(ScreenSlidePageFragment.getDummySensorInfo());
		}
	}
	
	//=====================================================================================
	static void setLatestLoggerStatus(CDeviceStatus status)
	{
		latestLoggerStatus = status;
	}
	
    //=====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Assigned before any logger event can arrive, so that status, failure and data callbacks
        // reach this screen's handler.
        mLabmateLoggerEvents = new MetersLoggerEventsHandler();
		
		setContentView(R.layout.meters_main);
		// Internal sensors are resumed before the pages are built, because
		// fillAvailableSensorsLists asks which internal sensors exist.
		InternalSensorHandler.getInstance(this).resume();
        icon_page_indication_on = this.getResources().getDrawable(R.drawable.icon_page_indicator_on);
        icon_page_indication_off = this.getResources().getDrawable(R.drawable.icon_page_indicator_off);
        
        mPager = (ViewPager) findViewById(R.id.pager);
		mNavBar = NavigationBarHandler.addNavBarFragment
				(this
				, R.id.fragmentNavigationBarContainer
				, new metersNavInterfaceHandler(this)
				, null
				, NavigationBarStateEnum.NavigationBarState_metersPressed);
		// Uses the last status kept from an earlier screen, or null when no logger status is known
		// yet.
		initScreenAccordingToStatus(latestLoggerStatus);
    }

	//=====================================================================================
    void startRefreshTimer()
    {
    	stopRefreshTimer();
		Message msg = Message.obtain();
		int timerRate = TIMER_REFRESH_RATE;
		msg.what = MSG_REFRESH_SENSOR_VALUES;
		msg.arg1 = timerRate;
		mHandler.sendMessage(msg);
    }
    
	//=====================================================================================
    @Override
    protected void onDestroy()
    {
		// The meter layout is saved as one flat list in page order; fillAvailableSensorsLists
		// reads it back and matches entries by sensor id and channel.
		MeterStateSaver.saveMeterStateList
		(this,getSensorPagesAsSingleList(list_SensorInfoPages));
		
		// Stops the logger run that rerunExperiment started for this screen.
		LabmatesHandler.getInstance().sendStop();
    	super.onDestroy();
    }
    
    //=====================================================================================
    void stopRefreshTimer()
    {
    	// Removes only the queued ticks, which breaks the self-reposting refresh loop.
    	mHandler.removeMessages(MSG_REFRESH_SENSOR_VALUES);
    }


    //=====================================================================================
    void togglePageButton(int index)
    {
    	// An index outside the child range, such as -1, leaves every indicator off.
    	int childCount = vg_btnsController.getChildCount();
    	ImageButton iBtn;
    	for(int i = 0; i < childCount; ++i)
    	{
    		iBtn = (ImageButton) vg_btnsController.getChildAt(i);
    		if (i == index)
    		{
    			iBtn.setImageDrawable(icon_page_indication_on);
    		}
    		else
    		{
    			iBtn.setImageDrawable(icon_page_indication_off);
    		}
    	}
    }
    
    //=====================================================================================
    private void refillPageSwitchButtons(ViewGroup vg_container, int nunButtons)
    {
    	vg_container.removeAllViews();
    	for(int i = 0; i < nunButtons; ++i)
    	{
    		ImageButton ib = new ImageButton(this);
    		ib.setTag(Integer.valueOf(i));
    		ib.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view)
				{
					Integer indexTag = (Integer) view.getTag();
					mPager.setCurrentItem(indexTag.intValue());

				}
			});
    		// Passing resource id 0 clears the button's background, so only the indicator image
    		// shows.
    		ib.setBackgroundResource(0);
    		vg_container.addView(ib);
    	}
    }
    
    //=====================================================================================
    private void setPageAmount(int pageAmount)
    {
        NUM_PAGES = pageAmount;
    	mPagerAdapter.notifyDataSetChanged();
    	refillPageSwitchButtons(vg_btnsController,NUM_PAGES);
    	togglePageButton(mPager.getCurrentItem());
    	mPager.setOffscreenPageLimit(NUM_PAGES);
    }
    
    //=====================================================================================
    ArrayList<MeterInfo> getSensorPagesAsSingleList(ArrayList<ArrayList<MeterInfo>> listToFuse)
    {
    	ArrayList<MeterInfo> fusedList = new ArrayList<MeterInfo>();
    	for(ArrayList<MeterInfo> list:listToFuse)
    	{
    		for(MeterInfo meterInfo:list)
    		{
        		fusedList.add(meterInfo);
    		}
    	}
    	return fusedList;
    }
    
    //=====================================================================================
    private void fillAvailableSensorsLists(CDeviceStatus status)
    {
    	list_SensorInfoPages.clear();
    	ArrayList<MeterInfo> list_AvailiableSensorsInfo = new ArrayList<MeterInfo>();
    	// Load logger sensors
    	if (status != null)
    	{
    		ArrayList<ConnectedSensorParameters> list_SensorsParams = LabmatesHandler.getConnectedSensorsListFromStatus(status);
        	for(ConnectedSensorParameters sensParams:list_SensorsParams)
        	{
        		MeterInfo meterInfo = getMeterInfoFromLoggerSensorId(sensParams);
        		if (meterInfo != null)
        		{
            		list_AvailiableSensorsInfo.add(meterInfo);
        		}
        	}
    	}
    	
        // Load internal sensors.
    	for(InternalSensorHandler.ESensorType sensorType
    			:InternalSensorHandler.ESensorType.values())
    	{
    		if (InternalSensorHandler.getInstance(this).hasSensor(sensorType))
    		{
        		MeterInfo internalSensorInfo = 
        				InternalSensorHandler.getInstance(this).getInternalSensorInfo(sensorType);
        		if (internalSensorInfo != null)
        		{
            		list_AvailiableSensorsInfo.add(internalSensorInfo);        			
        		}
    		}
    	}
    	

		//Load any former saved user choices.
		ArrayList<MeterStateSaver.MeterState> list_LoadedMeterStates = MeterStateSaver.loadMeterStateList(this);
		
		//Apply the choices to the available sensors list.
		for(MeterStateSaver.MeterState meterState:list_LoadedMeterStates)
		{
			for(MeterInfo meterInfo:list_AvailiableSensorsInfo)
			{
    			// Both id and channel must match, so two sensors with the same id on different
    			// channels keep their own saved state.
    			if (meterInfo.Id == meterState.sensorId && meterInfo.channel == meterState.sensorChannel)
    			{
    				meterInfo.isLarge = meterState.isLarge;
    				// The saved meter type is stored as an ordinal index into E_meterType.
    				meterInfo.initialMeterType = MeterFragment.E_meterType.values()[meterState.meterType];
    				
    			}
			}
		}    
		list_SensorInfoPages = breakSensorListToPages(list_AvailiableSensorsInfo);
    }
    
	//=====================================================================================
    ArrayList<ArrayList<MeterInfo>> breakSensorListToPages(ArrayList<MeterInfo> sensorList)
    {
    	ArrayList<ArrayList<MeterInfo>> listToReturn = new ArrayList<ArrayList<MeterInfo>>();
    	
    	//A page holds 8 small meters; a large meter takes the place of 4 small ones.
    	int freeMeterFields = 8;
    	ArrayList<MeterInfo> currentList = new ArrayList<MeterInfo>();
    	for(MeterInfo sensInfo: sensorList)
    	{
    		currentList.add(sensInfo);
    		if (sensInfo.isLarge)
    		{
    			freeMeterFields -= 4;
    		}
    		else
    		{
    			--freeMeterFields;
    		}
    		
    		if (freeMeterFields <= 0)
    		{
    			listToReturn.add(currentList);
    			currentList = new ArrayList<MeterInfo>();
    			freeMeterFields = 8;
    		}
    	}
    	
		// freeMeterFields is reset to 8 whenever a page closes, so it is positive here, and only
		// the size check decides whether a partial last page exists.
		if (freeMeterFields > 0 && currentList.size() > 0)
		{
			listToReturn.add(currentList);
		}
		return listToReturn;
    }
    
    
	//=====================================================================================
    ArrayList<MeterInfo> fuseSensorPagesToSingleList(ArrayList<ArrayList<MeterInfo>> listToFuse)
    {
    	ArrayList<MeterInfo> fusedList = new ArrayList<MeterInfo>();
    	for(ArrayList<MeterInfo> list:listToFuse)
    	{
    		for(MeterInfo meterInfo:list)
    		{
        		fusedList.add(meterInfo);
    		}
    	}
    	return fusedList;
    }
    
	//=====================================================================================
    ArrayList<ArrayList<MeterInfo>> getAlphabeticalySortedList(ArrayList<ArrayList<MeterInfo>> listToSort)
    {
    	ArrayList<MeterInfo> listToReturn = new ArrayList<MeterInfo>();
    	ArrayList<MeterInfo> largMeterList = new ArrayList<MeterInfo>();
    	ArrayList<MeterInfo> smallMeterList = new ArrayList<MeterInfo>();
    	//Fuse the list.
    	for(ArrayList<MeterInfo> list:listToSort)
    	{
    		for(MeterInfo meterInfo:list)
    		{
    			if (meterInfo.isLarge)
    			{
        			largMeterList.add(meterInfo);
    			}
    			else
    			{
        			smallMeterList.add(meterInfo);
    			}
    		}
    	}
    	
    	//Sort
    	MeterInfo.sortArray(largMeterList);
    	MeterInfo.sortArray(smallMeterList);
    	//Fuse sorted.
    	listToReturn.addAll(largMeterList);
    	listToReturn.addAll(smallMeterList);

    	return breakSensorListToPages(listToReturn);
    }
    
	//=====================================================================================
    int getNeededPageAmount()
    {
    	return list_SensorInfoPages.size();
    }
    
    //=====================================================================================
    void refreshMetersValus()
    {
    	try
    	{
    		int pageCount = mPagerAdapter.getCount();
        	for (int i = 0; i < pageCount; ++i)
        	{
    			// getPage gives null when the adapter has no page data at that index.
    			if (getPage(i) == null)
    			{
    				continue;
    			}
        		for(MeterInfo meter:getPage(i).getPageMetersInfos())
        		{
        			if (meter.isLoggerSensor)
        			{
        				
        				// Without a status the sample list is not kept current, so logger meters
        				// keep their last shown value.
        				if (latestLoggerStatus == null)
        				{
        					continue;
        				}
        				
        				
        				//Find the value for the meter.
        				mutex_list_DataSamples.lock();
        				for (sensorDataSample dataSample:list_DataSamples)
        				{
        					if (meter.channel == dataSample.sensorChannel && meter.Id == dataSample.sensorId)
        					{
        						meter.currentVal = dataSample.DataSample;
        						
        						//Set the meter value.
        						if (meter.fragment != null)
        						{
        							meter.fragment.setMeterValue(meter.currentVal);
        						}
        						break;
        					}
        				}
        				mutex_list_DataSamples.unlock();
        			}
        			else
        			{
        				switch (meter.mInternalSensorType)
						{
						case e_acceleration_x:
							meter.currentVal = InternalSensorHandler.getInstance(this)
							.getSensorValue(InternalSensorHandler.ESensorType.e_acceleration_x);
							break;
						case e_acceleration_y:
							meter.currentVal = InternalSensorHandler.getInstance(this)
							.getSensorValue(InternalSensorHandler.ESensorType.e_acceleration_y);
							break;
						case e_acceleration_z:
							meter.currentVal = InternalSensorHandler.getInstance(this)
							.getSensorValue(InternalSensorHandler.ESensorType.e_acceleration_z);
							break;
						case e_mic_amplitude:
							meter.currentVal = InternalSensorHandler.getInstance(this)
							.getSensorValue(InternalSensorHandler.ESensorType.e_mic_amplitude);
							break;
						// Internal sensor types other than the four listed here show 0.
						default:
							meter.currentVal = 0;
							break;
						}
        				
						
						//Set the meter value.
						if (meter.fragment != null)
						{
							meter.fragment.setMeterValue(meter.currentVal);
						}
        			}

        			
        		}
        		
        	}
    		
    	}
    	catch (ConcurrentModificationException ex) {
    	
    	}
    }
    
    //=====================================================================================
	static void safe_RefillDataSamplesList(ArrayList<float[]> mAllSansors)
	{
		if (latestLoggerStatus == null)
		{
			return;
		}
		
		ArrayList<ConnectedSensorParameters> list_connectedSensors = 
		LabmatesHandler.getConnectedSensorsListFromStatus(latestLoggerStatus);
		
		mutex_list_DataSamples.lock();
		// The list is cleared and refilled under one lock hold, so a refresh never sees a partly
		// rebuilt list.
		list_DataSamples.clear();
		
		//Fill list.
		int listIndex = 0;
		for(ConnectedSensorParameters connectedSensorParams:list_connectedSensors)
		{
			sensorDataSample dataSample
			= new sensorDataSample();
			
			dataSample.sensorChannel = connectedSensorParams.getChannelNumber();
			dataSample.sensorId = connectedSensorParams.getUserSensorId();	
			//Set the base view value.
			if (mAllSansors != null && listIndex < mAllSansors.size())
			{
				dataSample.DataSample = mAllSansors.get(listIndex)[0];
			}
			
			list_DataSamples.add(dataSample);
			++listIndex;
		}
		
		mutex_list_DataSamples.unlock();
	}

	//=====================================================================================
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
	}

	//=====================================================================================
	MeterInfo getMeterInfoFromLoggerSensorId(ConnectedSensorParameters sensParams)
	{
		MeterInfo meterInfo = new MeterInfo();
		SensorParameters sensor = sensParams.getSensorInfoClone();
		//get the parameters for the given sensor.
    	meterInfo.Id = sensParams.getUserSensorId();
    	meterInfo.isLoggerSensor = true;
    	meterInfo.channel = sensParams.getChannelNumber();
		meterInfo.sensorName = sensor.getSensorName();
		if (meterInfo.sensorName.isEmpty())
		{
			return null;
		}
		meterInfo.sensorUnit = sensor.getView(0).getMeasuredUnitsName();
		meterInfo.MinPossibleVal = sensor.getView(0).getMinimum();
		meterInfo.MaxPossibleVal = sensor.getView(0).getMaximum();

		// Maps each sensor id to a pair of icons, one for the small meter and one for the large
		// meter of its measurement family.
		switch (meterInfo.Id)
		{

			case DT_PRESSURE_150_1150_MBAR:
			case DT_PRESSURE_700_KPA:
			case EN_INTERNAL_PRESSURE_400_KPA:
			case EN_PRESSURE_150_1150_MBAR:
			case EN_PRESSURE_20_400_KPA:
				meterInfo.iconResId_small = R.drawable.small_sensor_pressure;
				meterInfo.iconResId_large = R.drawable.sensor_pressure;
				break;

			case DT_HUMIDITY_5_PERCENT:
			case EN_HUMIDITY_5_PERCENT:
			case EN_INTERNAL_HUMIDITY:
			case EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID:
				meterInfo.iconResId_small = R.drawable.small_sensor_humidity;
				meterInfo.iconResId_large = R.drawable.sensor_humidity;
				break;

			case EN_INTERNAL_UV_10_WPM2:
			case EN_INTERNAL_UV_200_WPM2:
				meterInfo.iconResId_small = R.drawable.small_sensor_uv;
				meterInfo.iconResId_large = R.drawable.sensor_uv;
				break;

			case EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C:
			case EN_THERMOCOUPLE_K_1200_C:
			case EN_TEMP_PT100_MINUS_200_PLUS_400_C:
			case DT_TEMP_MINUS_200_PLUS_400_C:
			case DT_TEMP_1200_C:
			case EN_TEMP_MINUS_40_PLUS_140_C:
			case DT_TEMP_MINUS_40_PLUS_140_C:
			case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
			case DT_TEMP_MINUS_25_PLUS_125_C:
			case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
				meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
				meterInfo.iconResId_large = R.drawable.sensor_temperature;
				break;

			case EN_INTERNAL_LIGHT_600_LUX:
			case EN_INTERNAL_LIGHT_150_KLUX:
			case EN_INTERNAL_LIGHT_6000_LUX:
				meterInfo.iconResId_small = R.drawable.small_sensor_light;
				meterInfo.iconResId_large = R.drawable.sensor_light;
				break;

			case DT_HEART_RATE_200_BPM:
			case DT_HEART_RATE_EXERCISE_200_BPM:
			case EN_INTERNAL_HEART_RATE_200_BPM:
			case EN_DT_HEART_RATE_EXERCISE_250_BPM:
				meterInfo.iconResId_small = R.drawable.small_sensor_heart_rate;
				meterInfo.iconResId_large = R.drawable.sensor_heart_rate;
				break;

			case DEVICE_INTERNAL_SOUND:
			case DT_SOUND_45_110_DB:
			case EN_SOUND_65_110_DB:
			case EN_SOUND_45_80_DB:
				meterInfo.iconResId_small = R.drawable.small_sensor_sound_level;
				meterInfo.iconResId_large = R.drawable.sensor_sound_level;
				break;

			case DT_VOLTAGE_PLUS_MINUS_25V:
			case DT_VOLTAGE_PLUS_MINUS_2POINT5V:
			case DT_VOLTAGE_PLUS_MINUS_10V:
			case DT_VOLTAGE_PLUS_MINUS_1V:
			case DT_VOLTAGE_5V:
			case EN_VOLTAGE_PLUS_MINUS_30V:
			case EN_DT_VOLTAGE_25:
			case EN_VOLTAGE_PLUS_MINUS_25V:
			case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
			case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V:
			case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V:
			case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V:
				meterInfo.iconResId_small = R.drawable.small_sensor_voltage;
				meterInfo.iconResId_large = R.drawable.sensor_voltage;
				break;

			case EN_MICROPHONE_NORMAL:
			case EN_MICROPHONE_SENSITIVE:
			case DEVICE_INTERNAL_MICROPHONE:
			case DT_MICROPHONE_PLUS_MINUS_2POINT5V:
				meterInfo.iconResId_small = R.drawable.small_sensor_microphone;
				meterInfo.iconResId_large = R.drawable.sensor_microphone;
				break;

			case DT_ACCELERATION_PLUS_MINUS_5G:
			case EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G:
			case EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G:
			case EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G:
				meterInfo.iconResId_small = R.drawable.small_sensor_acceleration;
				meterInfo.iconResId_large = R.drawable.sensor_acceleration;
				break;

			case DT_CURRENT_PLUS_MINUS_250_MA:
			case DT_CURRENT_PLUS_MINUS_2POINT5_A:
			case EN_CURRENT_PLUS_MINUS_250_MA:
			case EN_CURRENT_PLUS_MINUS_2POINT5_A:
				meterInfo.iconResId_small = R.drawable.small_sensor_current;
				meterInfo.iconResId_large = R.drawable.sensor_current;
				break;

			case DT_PH_14_PH:			
			case EN_PH_14_PH:
				meterInfo.iconResId_small = R.drawable.small_sensor_ph;
				meterInfo.iconResId_large = R.drawable.sensor_ph;
				break;

		}
		return meterInfo;
	}
	
	//=====================================================================================
	ScreenSlidePageFragment getFirstPageWithFreeLargeContainer()
	{
		int pageAmount = mPagerAdapter.getCount();
		for(int index = 0; index < pageAmount; ++index)
		{
			ScreenSlidePageFragment page = getPage(index);
			if (page.hasFreeLargeContainer())
			{
				return page;
			}
		}
		return null;
	}

	//=====================================================================================
	ScreenSlidePageFragment getFirstPageToInsertSmallMeterByName(String meterName)
	{
		int pageAmount = mPagerAdapter.getCount();
		for(int index = 0; index < pageAmount; ++index)
		{
			ScreenSlidePageFragment page = getPage(index);
			if (page.isSmallMeterBelongToPageByName(meterName) != -1)
			{
				return page;
			}
		}
		return null;
	}

	//=====================================================================================
	ScreenSlidePageFragment getFirstPageToInsertLargeMeterByName(String meterName)
	{
		int pageAmount = mPagerAdapter.getCount();
		for(int index = 0; index < pageAmount; ++index)
		{
			ScreenSlidePageFragment page = getPage(index);
			if (page.isLargeMeterBelongToPageByName(meterName) != -1)
			{
				return page;
			}
		}
		return null;
	}

	
	//=====================================================================================
	void removeAllButTabletSensors()
	{
		if (latestLoggerStatus != null)
		{
			ArrayList<ConnectedSensorParameters> list_connectedSensors =
					LabmatesHandler.getConnectedSensorsListFromStatus(latestLoggerStatus);
			ArrayList<MeterInfo> list_ToRemove = new ArrayList<MeterInfo>();
			for (ConnectedSensorParameters params: list_connectedSensors)
			{
				MeterInfo meterInfo = getMeterInfoFromLoggerSensorId(params);
				if (meterInfo != null)
				{
					list_ToRemove.add(meterInfo);
				}
			}
			
			removeExistingMeters(list_ToRemove);
		}
	}
	//=====================================================================================
	//Remove the given meters from the pages and refill the holes from the following pages.
	void removeExistingMeters(ArrayList<MeterInfo> list_UpdatedSensorInfo)
	{
		for (MeterInfo updatedInfo: list_UpdatedSensorInfo)
		{
			//Iterate though the existing pages.
			for(int pageIndex = 0; pageIndex < getPageCount(); ++pageIndex)
			{
				ScreenSlidePageFragment page = getPage(pageIndex);
				int meterIndex = page.getSensorPosition(updatedInfo.channel, updatedInfo.Id);
				if(ScreenSlidePageFragment.isPositionLarge(meterIndex))
				{
					//if it is than try to replace it with a large meter from the next page.
					removeLargeMeterAndShiftOthers(getPage(pageIndex), meterIndex);
				}
				else if (meterIndex != -1)
				{
					page.shiftSmallMeters
					(ScreenSlidePageFragment.E_shiftDirection.left
					, 1
					, meterIndex);
					
					ArrayList<MeterInfo> tmpList =
					tryExtractMetersFromNextPages(pageIndex + 1, 1);
					int extractedMetersCount = tmpList.size();
					//see how many metere could we extract back.
					if(extractedMetersCount > 0)
					{
						// With one meter extracted, the position is 7 - 1 + 1 = 7, the last small
						// slot, which the left shift has just freed.
						getPage(pageIndex).insertNewSmallMeters(tmpList, 7 - extractedMetersCount + 1, 0);
					}
				}
			}
		}
	}
	
	//=====================================================================================
	void insertNewMeters(ArrayList<MeterInfo> list_UpdatedSensorInfo)
	{
		for (MeterInfo updatedInfo: list_UpdatedSensorInfo)
		{
			//Iterate though the existing pages.
			for(int pageIndex = 0; pageIndex < getPageCount(); ++pageIndex)
			{
				ScreenSlidePageFragment page = getPage(pageIndex);
				int meterIndex = 
				page.getNewMeterPositionByName(updatedInfo.sensorName);
				if (meterIndex != -1)
				{
					//we got a valid meter index to insert the meter into.
					page.insertNewSmallMeter(updatedInfo, meterIndex, -1);
					break;
				}
			}
		}
	}

	//=====================================================================================
	@Override
	public void onMeterResizeRequested(ScreenSlidePageFragment requestingPage,
			MeterInfo meterToResize)
	{
		int meterIndex = requestingPage.getPositionOfMeter(meterToResize);
		if(!meterToResize.isLarge)
		{
			//Cast the meter and insert it into a large container of the page it belongs to,
			//than - fill the hole left behind the expanded meter.
			ScreenSlidePageFragment page = getFirstPageToInsertLargeMeterByName(meterToResize.sensorName);
			if (page == null)
			{
				return;
			}
			int largeContainerIndex = page.isLargeMeterBelongToPageByName(meterToResize.sensorName);
			//If found a largeContainer.
			if(largeContainerIndex != -1)
			{
				MeterInfo mimicedInfo = ScreenSlidePageFragment.getMimicedMeterInfo(meterToResize);
				// The original is removed before the copy is inserted, and the page position taken
				// earlier is passed to the insert together with it.
				requestingPage.removeMeter(meterIndex);
				page.insertNewLargeMeter(mimicedInfo, largeContainerIndex, meterIndex);
				
				//fill the hole.
				if (requestingPage != page)
				{
					//There was a hole to fill.
					requestingPage.fillHolesByShiftingLeft();
					//Try to fill the cleaned page with meters from the next pages.
					int freeMeters = requestingPage.getFreeMetersCount();
					// The page has just been compacted; its free slot count decides how many slot
					// units are pulled from the pages after it.
					ArrayList<MeterInfo> tmpList =
					tryExtractMetersFromNextPages(getPageIndex(requestingPage) + 1, freeMeters);
					int extractedMetersCount = tmpList.size();
					//see how many metere could we extract back.
					if(extractedMetersCount > 0)
					{
						//Reverse the arrayList in order to enable
						//to add meters from the end of the array.
						Collections.reverse(tmpList);
						//try to add as many as possible from the list.
						for(int i = 0; i < extractedMetersCount;++i)
						{
							MeterInfo meterInfo = tmpList.get(i);
							if (meterInfo.isLarge)
							{
								requestingPage.replaceMeter(meterInfo, 9, 8);
							}
							else
							{
								requestingPage.replaceMeter(meterInfo, 7 - i,0);
							}
						}
					}
					requestingPage.shiftOrRemoveSmallMetersBehindLargeMeters(null);
				}
			}
			if (page != requestingPage)
			{
				//switch to the inserted meter page.
				int pageIndex = mPagerAdapter.getItemPosition(page);
				Message msg = Message.obtain();
				msg.what = MSG_MOVE_TO_PAGE;
				msg.arg1 = pageIndex;
				// The page change is posted 500 ms later as MSG_MOVE_TO_PAGE instead of being made
				// at once; handleMessage performs it.
				mHandler.sendMessageDelayed(msg,500);
			}

			// Rebuilds the page model from the fragments and drops pages that now hold only
			// dummies.
			refreshSensorPageList(null, true);
		}
		else
		{
			//Cast the meter and insert it into a small container of the page it belongs to.
			// If there is no such page, than add a new page.
			//than - fill the hole left behind the shrunk meter in the current page.
			ScreenSlidePageFragment page = getFirstPageToInsertSmallMeterByName(meterToResize.sensorName);
			if (page == null)
			{
				// No page can take the shrunk meter, so one dummy is appended as a new page.
				// fillLastPageWithDummyMeters pads it to 8 entries, and the search is then run
				// again.
				ArrayList<MeterInfo> toRedistribute = new ArrayList<MeterInfo>();
				toRedistribute.add(ScreenSlidePageFragment.getDummySensorInfo());
				// false keeps the new page, which holds only dummies and would otherwise be
				// dropped at once.
				refreshSensorPageList(toRedistribute, false);
				page = getFirstPageToInsertSmallMeterByName(meterToResize.sensorName);
			}
			int smallContainerIndex = page.isSmallMeterBelongToPageByName(meterToResize.sensorName);
			if(smallContainerIndex != -1)
			{
				MeterInfo mimicedInfo = ScreenSlidePageFragment.getMimicedMeterInfo(meterToResize);
				page.insertNewSmallMeter(mimicedInfo, smallContainerIndex, meterIndex);
				if (page != requestingPage)
				{
					//move small meters to fill hole.
					page.fillHolesByShiftingLeft();
				}
				
				// The large meter leaves the requesting page only after its small copy is placed,
				// and the freed space is then refilled from later pages.
				removeLargeMeterAndShiftOthers(requestingPage, meterIndex);

				if (page != requestingPage)
				{
					// The new small meter on the target page may push meters out from behind its
					// large meters, so that page is rearranged around the inserted copy.
					page.shiftOrRemoveSmallMetersBehindLargeMeters(mimicedInfo);
				}
			}
			refreshSensorPageList(null, true);
		}
	}

	//=====================================================================================
	public void removeLargeMeterAndShiftOthers(ScreenSlidePageFragment requestingPage, int meterIndex)
	{
		requestingPage.removeMeter(meterIndex);
		//Fill the gap by shifting left all the meters from the right.
		//If spread meter - it will do nothing.
		//If large meter - It will convert meters that behind it - starting after a full row.
		requestingPage.fillHolesByShiftingLeft();

		//Try to fill the cleaned page with meters from the next pages.
		int freeMeters = requestingPage.getFreeMetersCount();
		ArrayList<MeterInfo> tmpList =
		tryExtractMetersFromNextPages(getPageIndex(requestingPage) + 1, freeMeters);
		int extractedMetersCount = tmpList.size();
		//see how many metere could we extract back.
		if(extractedMetersCount > 0)
		{
			//Reverse the arrayList in order to enable
			//to add meters from the end of the array.
			Collections.reverse(tmpList);
			//try to add as many as possible from the list.
			for(int i = 0; i < extractedMetersCount;++i)
			{
				MeterInfo meterInfo = tmpList.get(i);
				if (meterInfo.isLarge)
				{
					requestingPage.replaceMeter(meterInfo, 9, 8);
				}
				else
				{
					requestingPage.replaceMeter(meterInfo, 7 - i,0);
				}
			}
		}
		// Rearranges the small meters that sit behind large meters once all pulled meters are in
		// place.
		requestingPage.shiftOrRemoveSmallMetersBehindLargeMeters(null);

	}
	//=====================================================================================
	//Shift all page large meters to the left,
	//try to fill the end of the pages with meters.
	//Starting from startIndex up to the end of the pages row.
	public void shiftLargeMeters(int startIndex)
	{
		int pageAmount = mPagerAdapter.getCount();
		int pageIndex = startIndex;
		for(; pageIndex < pageAmount; ++pageIndex)
		{
			ScreenSlidePageFragment page = getPage(pageIndex);

			//Shift the large meters of the current page to left.
			//A large meter pushed out of the page moves to the previous page.
			MeterInfo largeMeter = page.shiftLargeMetersToLeft();
			if (largeMeter != null)
			{
				ScreenSlidePageFragment previousPage = getPage(pageIndex - 1);
				if (previousPage != null)
					previousPage.replaceMeter(largeMeter, 9, 8);
			}
			else if (pageIndex != startIndex)
			{
				//No mor large meters to be moved.
				break;
			}
		}
		// The loop leaves pageIndex one past the last page it changed. Example: starting at 1, if
		// pages 1 and 2 push meters and page 3 does not, the break leaves 3, and the decrement
		// gives 2.
		--pageIndex;
		ScreenSlidePageFragment page = getPage(pageIndex);
		if (page != null)
		{
			//Break all the small meter groups to single to from the left.
			page.shiftSmallMetersToEmptyViews();
			//Try to fill the gaps with meters from the next page.
			tryFillHolesInPageFromNextPage(page);
		}
	}
	//=====================================================================================
	//Try to extract at least one meters from the next page.
	//The number of meter to extract depend on the amount of space.

	private ArrayList<MeterInfo> tryExtractMetersFromNextPages(int startIndex, int freeMetersCount)
	{
		int pageCount = getPageCount();
		ScreenSlidePageFragment prevPage = null;
		ArrayList<MeterInfo> toReturn = new ArrayList<MeterInfo>();
		//Page is the next page of the former fragment.
		for(int index = startIndex; index < pageCount; ++index)
		{
			ScreenSlidePageFragment page = getPage(index);
			ArrayList<MeterInfo> tmpList;
			// With 4 or more free units a large meter is tried first, and each large meter pulled
			// uses 4 of the units.
			if (freeMetersCount >= 4)
			{
				//Try to pull a large meter.
				tmpList = extractLargeMeterFromPage(page);
				//Try to fill the remaining meters space.
				tmpList.addAll(
				extractSmallMetersFromPage(page, freeMetersCount - tmpList.size() * 4));
			}
			else
			{
				//There is room for small meters.
				tmpList = extractSmallMetersFromPage(page, freeMetersCount);
			}
			if (prevPage != null)
			{
				//Insert the extracted meters to the last page.
				if (tmpList.size() == 1 && tmpList.get(0).isLarge)
				{
					int insertLargePos = prevPage.getFirstFreeLargePositionFromRight();
					prevPage.insertNewLargeMeter(tmpList.get(0), insertLargePos, 8);
				}
				else
				{
					prevPage.insertNewSmallMeters
					(tmpList, prevPage.getFirstFreeSmallPositionFromRight(), 0);
					prevPage.shiftOrRemoveSmallMetersBehindLargeMeters(null);
				}
			}
			
			if (index == startIndex)
			{
				toReturn.addAll(tmpList);
			}
			// The next page is asked to fill exactly what was just taken from this one.
			freeMetersCount = page.getFreeMetersCount();
			prevPage = page;
		}
		for(MeterInfo info: toReturn)
		{
			
		}
		return toReturn;
	}
	//=====================================================================================
	//Produce an ArrayList with meterNumberToGet meters and remove them from the page.
	//Also, fill the gap with subsequent meters in the list.
	ArrayList<MeterInfo> extractSmallMetersFromPage(ScreenSlidePageFragment page, int metersToExtract)
	{
		int startIndex = 0;
		ArrayList<MeterInfo> list = new ArrayList<MeterInfo>();
		for(int index = 0; index < startIndex + metersToExtract; ++index)
		{
			//We need to extract the contained meter to avoid change later.
			MeterInfo extractedMeter = new MeterInfo();
			MeterInfo meter = page.getMeterByPosition(index);
			extractedMeter.mimicMeterInfo(meter, meter.fragment.getCurrentMeterType());
			if(!extractedMeter.isDummyMeter())
			{
				//Can only pass non dummy meters.
				list.add(extractedMeter);
			}
		}
		page.shiftSmallMeters(ScreenSlidePageFragment.E_shiftDirection.left, list.size(), 0);
		return list;
	}
	//=====================================================================================
	//If the given page contains a valid large meter - than extract it and return it in a list.
	ArrayList<MeterInfo> extractLargeMeterFromPage(ScreenSlidePageFragment page)
	{
		ArrayList<MeterInfo> toReturn = new ArrayList<MeterInfo>();
		MeterInfo meterInfo = page.shiftLargeMetersToLeft();
		if(meterInfo != null && !meterInfo.isDummyMeter())
		{
			//Can add only valid meter.
			toReturn.add(meterInfo);
			//Fill the gap by shifting left the meters from the right.
			//If spread meter - it will do nothing.
			page.fillHolesByShiftingLeft();
		}
		return toReturn;
	}
	//=====================================================================================
	public void tryFillHolesInPageFromNextPage
	(ScreenSlidePageFragment pageToFor)
	{
		//See how many meters are missing.
		ArrayList<Integer> open_meter_positions = 
		pageToFor.getPositionsOfAvialableSmallContainers();
		int meterRequired = open_meter_positions.size();
		// A full page needs nothing and returns before any page is touched.
		if (meterRequired == 0)
		{
			return;
		}
		//Move meters from the last page backwards, page by page, up to the given page.
		int previousPageIndex = mPagerAdapter.getCount() - 1;
		ScreenSlidePageFragment nextPage = getPage(previousPageIndex);
		// getPage gives null below index 0, which ends the walk if the target page is never
		// reached.
		while(nextPage != null)
		{
			if (nextPage == pageToFor)
			{
				return;
			}
			ArrayList<MeterInfo> tmpList =
			nextPage.extractMetersFromPage(0, 0 + meterRequired - 1);
			//compact it to the page before.
			nextPage = getPage(--previousPageIndex);
			int startIndex = 0;
			for(MeterInfo meterInfo: tmpList)
			{
				nextPage.replaceMeter
				(meterInfo, open_meter_positions.get(startIndex), -1);
				startIndex++;
			}
		}
	}
	//=====================================================================================
    public void passMetersToNextPage(ScreenSlidePageFragment currentPage, ArrayList<MeterInfo> list_ToPass)
    {
    	ScreenSlidePageFragment nextPage;
    	int nextPageIndex;
		int currentIndex = mPagerAdapter.getItemPosition(currentPage);
		nextPageIndex = currentIndex + 1;
		nextPage = getPage(nextPageIndex);
		if (nextPage == null)
		{
			refreshSensorPageList(list_ToPass, true);
			nextPage = getPage(nextPageIndex);
		}

		//Cast them.
		if (list_ToPass.size() == 1 && list_ToPass.get(0).isLarge)
		{
			nextPage.insertNewLargeMeter(list_ToPass.get(0), 8, 9);
		}
		else
		{
			nextPage.insertNewSmallMeters(list_ToPass, 0, 0);
		}
    }
    
	//=====================================================================================
	public ScreenSlidePageFragment getPage(int index)
	{
		if (index >= 0 && index < mPagerAdapter.getCount())
		{
			return mPagerAdapter.getItem(index);
		}
		return null;
	}
	
	//=====================================================================================
	public int getPageCount()
	{
		return mPagerAdapter.getCount();
	}
	
	//=====================================================================================
	public int getPageIndex(ScreenSlidePageFragment page)
	{
		return mPagerAdapter.getItemPosition(page);
	}
	//=====================================================================================
	private void refreshSensorPageList
	(ArrayList<MeterInfo> list_ToPass, boolean removeEmptyPages)
	{
		list_SensorInfoPages.clear();
		int pageCount = mPagerAdapter.getCount();
		for (int index = 0; index < pageCount;++index)
		{
			ScreenSlidePageFragment page = getPage(index);
			list_SensorInfoPages.add(page.getPageMetersInfos());
		}
		
		if(list_ToPass != null && list_ToPass.size() > 0)
		{
			list_SensorInfoPages.add(list_ToPass);
		}
		if (removeEmptyPages)
		{
			removeEmptyPagesFromMetersList(list_SensorInfoPages);
		}
		fillLastPageWithDummyMeters();        
		setPageAmount(getNeededPageAmount());
	}
	//=====================================================================================
	@Override
	public void onSurplusMetersRemoved(ScreenSlidePageFragment requestingPage, ArrayList<MeterInfo> list_ToPass)
	{
		if (list_ToPass.size() > 0)
		{
			for (MeterInfo info: list_ToPass)
			{

			}
			passMetersToNextPage(requestingPage, list_ToPass);
		}
	}
	//=====================================================================================
	void removeEmptyPagesFromMetersList(ArrayList<ArrayList<MeterInfo>> list_MeterInfoPages)
	{
		for (int pageIndex = list_MeterInfoPages.size() - 1; pageIndex >= 0 ; --pageIndex)
		{
			int emptyMeterCount = 0;
			for(MeterInfo info: list_MeterInfoPages.get(pageIndex))
			{
				if(!info.isDummyMeter())
				{
					break;
				}
				++emptyMeterCount;
			}
			if (emptyMeterCount == list_MeterInfoPages.get(pageIndex).size())
			{
				list_MeterInfoPages.remove(pageIndex);
			}
		}
	}
	//=====================================================================================
	void rerunExperiment(ArrayList<ConnectedSensorParameters> list_ConnectedSensorParams)
	{
		LabmatesHandler.getInstance().sendStop();
        CommandParameters_run.CommandParameters_run_builder builder = new CommandParameters_run.CommandParameters_run_builder(true);
        builder.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 10, 0);
        
        for(ConnectedSensorParameters params: list_ConnectedSensorParams)
        {
            builder.addSensor(params.getUserSensorId(), params.getChannelNumber(), params.getSensorType(), params.getSelectedViews());
        }        
		LabmatesHandler.getInstance().sendRunCmd(builder, true);
	}
	
	//=====================================================================================
	void showAllPages(int timeInMilliSeconds)
	{
		//Make all the pages visible after the given delay.
		mHandler.sendEmptyMessageDelayed(MSG_MAKE_ALL_PAGES_VISIBLE, timeInMilliSeconds);
	}

	//=====================================================================================
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
    	/**
    	 * The page fragments created so far.
    	 */
    	private ArrayList<ScreenSlidePageFragment> fragList = new ArrayList<ScreenSlidePageFragment>();

    	//=================================================================================
		public ScreenSlidePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

     	//=================================================================================
		@Override
		public ScreenSlidePageFragment getItem(int pageNum)
		{
			// Creates fragments in order up to pageNum, each from its index and the whole page
			// list. Example: with 1 fragment made and page 3 requested, pages 1, 2 and 3 are
			// created if the model has them. When the model lacks a page, the lookup below throws,
			// the trace is printed and null is returned.
			while(fragList.size() <= pageNum && list_SensorInfoPages.size() > pageNum)
			{
				ScreenSlidePageFragment fragment = ScreenSlidePageFragment.init(fragList.size(),list_SensorInfoPages);
				fragList.add(fragment);
			}
			try
			{
				return fragList.get(pageNum);
			} catch (IndexOutOfBoundsException ex)
			{
				ex.printStackTrace();
			}
			return null;
		}
		@Override
		public int getItemPosition(Object object)
		{
			// Returns the list index of a known fragment, or -1 for an unknown object, which
			// PagerAdapter reads as POSITION_UNCHANGED.
			return fragList.indexOf(object);
		}
		//=====================================================================================
		@Override
		public int getCount()
		{
			return NUM_PAGES;
		}
	}
    
	//=====================================================================================
	private class metersNavInterfaceHandler extends NavInterfaceHandler
	{
		public metersNavInterfaceHandler(Activity activity)
		{
			super(activity);
		}	
		
		//=====================================================================================
		@Override
		public void NavigationBarEvents_OnTopicClicked()
		{
		}
		
		@Override
		public void NavigationBarEvents_OnSlideClicked(int SlideIndex)
		{
			
		}

		
	}

	//=====================================================================================
	static class mainHandler extends Handler
	{
		private WeakReference<MetersActivity> mActivity;
		void setWeakReference(MetersActivity activity)
		{
			mActivity = new WeakReference<MetersActivity>(activity);
		}
		
		//=================================================================================
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_MOVE_TO_PAGE:
				if (mActivity != null)
				{
					MetersActivity activity = mActivity.get();
					activity.mPager.setCurrentItem(msg.arg1, true);
				}
				break;
			// Refreshes the meters, then reposts itself after arg1 milliseconds while arg1 is
			// positive.
			case MSG_REFRESH_SENSOR_VALUES:
				int NMSec = msg.arg1;
				//Refresh Sensor values.
				mActivity.get().refreshMetersValus();
				//build another refresh message only if needed.
				if (NMSec > 0)
				{
					Message refreshMsg = Message.obtain();
					refreshMsg.what = MSG_REFRESH_SENSOR_VALUES;
					refreshMsg.arg1 = NMSec;
					sendMessageDelayed(refreshMsg, NMSec);
				}
				break;
			case MSG_MAKE_ALL_PAGES_VISIBLE:
				for (int i = 0; i < mActivity.get().getPageCount(); ++i)
				{
					mActivity.get().getPage(i).showPage(true);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	//=====================================================================================
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MSG_MOVE_TO_PAGE:
			mPager.setCurrentItem(msg.arg1, true);
			break;
		case MSG_REFRESH_SENSOR_VALUES:
			int NMSec = msg.arg1;
			//Refresh Sensor values.
			refreshMetersValus();
			//build another refresh message only if needed.
			if (NMSec > 0)
			{
				Message refreshMsg = Message.obtain();
				refreshMsg.what = MSG_REFRESH_SENSOR_VALUES;
				refreshMsg.arg1 = NMSec;
				mHandler.sendMessageDelayed(refreshMsg, NMSec);
			}
			break;
		case MSG_MAKE_ALL_PAGES_VISIBLE:
			for (int i = 0; i < getPageCount(); ++i)
			{
				getPage(i).showPage(true);
			}
			break;
		default:
			break;
		}
	}
	
	//=====================================================================================
	private class MetersLoggerEventsHandler extends LabmateLoggerEvents
	{
		// Logger events arrive on the SDK's thread; the meters change on the UI thread.
		@Override
		public void onComFailed(final EnumCommFailedReason reason)
		{
			// Logger meters are removed while latestLoggerStatus still lists them; the status is
			// cleared only afterwards, which also stops logger meter refreshes.
			runOnUiThread(new Runnable() { public void run() {
    		//Reset the device status.
    		removeAllButTabletSensors();
    		latestLoggerStatus = null;
			DialogUtils.DialogReadTimeOut(MetersActivity.this);
			MetersLoggerEventsHandler.super.onComFailed(reason);
			}});
		}
		@Override
		public void onStatusArrived(final CDeviceStatus newStatus)
		{
			runOnUiThread(new Runnable() { public void run() { updateMeters(newStatus); }});
		}
		/**
		 * Ignores statuses that isDeviceStatusUpdated rejects. It compares the old and new sensor
		 * lists by channel number only, and channels found in both cancel out. New leftovers are
		 * added as meters and old leftovers are removed. Example: old channels [1, 2] and new [2,
		 * 3] remove channel 1 and add channel 3. A different sensor on the same channel counts as
		 * no change.
		 */
		private void updateMeters(CDeviceStatus newStatus)
		{
			boolean didNewSensorsAdded = false;
			boolean didRemoved = false;
        	if (!LabmatesHandler.isDeviceStatusUpdated(newStatus, latestLoggerStatus))
    		{
    			return;
    		}
        	
        	ArrayList<ConnectedSensorParameters> list_previousSensors =
        	LabmatesHandler.getConnectedSensorsListFromStatus(latestLoggerStatus);
        	
        	ArrayList<ConnectedSensorParameters> list_newSensors =
        	LabmatesHandler.getConnectedSensorsListFromStatus(newStatus);
        	
        	//Update the status.
        	setLatestLoggerStatus(newStatus);

        	//Check sensor differences:
        	//a. Check if there were added sensors.
        	//b. check if there were removed sensors.
        	//If neither - don't change the meters.
        	
        	int previousIndex = 0;
			while (previousIndex < list_previousSensors.size() && list_newSensors.size() > 0)
			{
				ConnectedSensorParameters previousParams = list_previousSensors.get(previousIndex);
				for(int newIndex = 0; newIndex < list_newSensors.size(); ++newIndex)
        		{
        			ConnectedSensorParameters newParams = list_newSensors.get(newIndex);
        			if (newParams.getChannelNumber() == previousParams.getChannelNumber())
        			{
        				list_previousSensors.remove(previousParams);
        				list_newSensors.remove(newParams);
        				// The decrement cancels the increment below, so the index stays on the
        				// slot that now holds the next old sensor.
        				--previousIndex;
        				break;
        			}
        		}
				++previousIndex;
			}
			
			if (list_newSensors.size() > 0)
			{
				//There are new parameters to add.
				didNewSensorsAdded = true;
			}
			
			if (list_previousSensors.size() > 0)
			{
				//There are Parameters to remove.
				didRemoved = true;
			}
			
			if (didNewSensorsAdded)
			{
				ArrayList<MeterInfo> list_ToAdd = new ArrayList<MeterInfo>();
    			for(ConnectedSensorParameters newSensor:list_newSensors)
    			{
    				MeterInfo meterInfo = getMeterInfoFromLoggerSensorId(newSensor);
    				if (meterInfo == null)
    				{
    					continue;
    				}
					//add to the list to be arranged.
    				list_ToAdd.add(meterInfo);
    			}
    			insertNewMeters(list_ToAdd);
			}
			
			if (didRemoved)
			{
				ArrayList<MeterInfo> list_ToRemove = new ArrayList<MeterInfo>();
    			for(ConnectedSensorParameters previousSensor:list_previousSensors)
    			{
    				MeterInfo meterInfo = getMeterInfoFromLoggerSensorId(previousSensor);
    				if (meterInfo == null)
    				{
    					continue;
    				}
    				list_ToRemove.add(meterInfo);
    			}
    			
    			removeExistingMeters(list_ToRemove);
			}
    		
	        // Re run the experiment in the logger according to the new status.
			if (didNewSensorsAdded || didRemoved)
			{
				// Sampling restarts only when sensors were added or removed, and then with the
				// sensors of the new status.
				rerunExperiment(LabmatesHandler.getConnectedSensorsListFromStatus(latestLoggerStatus));
			}
		}
		@Override
		public void onDataPacketArrived(ArrayList<float[]> mAllSansors, int nDataPart)
		{
			// Runs on the logger's thread without posting; safe_RefillDataSamplesList takes the
			// lock itself.
			safe_RefillDataSamplesList(mAllSansors);
		}
	}
}
