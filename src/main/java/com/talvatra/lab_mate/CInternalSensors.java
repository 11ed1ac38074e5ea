/*
 * Produces data from the phone's own sensors (accelerometer, microphone amplitude, sound level,
 * location, heart rate) in the same packet form used for external sensor data. A single shared
 * instance is reset or created by getNewInstance, after which activateInternalSensor gives each
 * wanted sensor a buffer position and adds up its views. startInternalSensorsTimer starts the
 * sources those positions select and schedules a Timer that, once per packet period, fills one
 * buffer per entry of mExperimentResultsOrder and passes the set to I_InternalSensorsInterface.
 * The sensor and location callbacks only cache the latest reading, which each timer run copies
 * into every sample of the packet. The run ends at the sample limit or on
 * stopInternalSensorsTimer, which notifies the listener and resets all state.
 */
package com.talvatra.lab_mate;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.talvatra.lab_mate.LabmatesHandler.ExperimentResultSingleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class CInternalSensors implements SensorEventListener, LocationListener {
	/**
	 * Minimum time between location updates in milliseconds; both provider requests pair it with a
	 * minimum distance of 2 metres.
	 */
	public static final short LOCATION_UPDATE_TIME_INTERVAL = 1000;

	private static CInternalSensors m_instance = null;
	/**
	 * -1 means the sensor is not active; otherwise the value is its activation order, and
	 * startInternalSensorsLogging tests for > -1 to decide which sources to start.
	 */
	private int mAccelerometerBufferPosition = -1,
			mMicrophoneBufferPosition = -1,
			mLocationBufferPosition = -1,
			mSoundBufferPosition = -1,
			mHeartRateBufferPosition = -1,
			mCPUTempBufferPosition = -1;

	private boolean mOnlyInternalSensors = false;

	private int mCurrentSamplesCount = 0;
	/**
	 * 0 means no limit, since the timer only stops itself when this is positive.
	 */
	private int mMaxSamplesCount = 0;

	private int mInternalTimerPeriodMillis = 0;
	private Timer m_UpdateInternalSensorsTimer = null;
	/**
	 * Set when the sample limit is reached so that a timer run already under way does nothing more
	 * before the timer is cancelled.
	 */
	private boolean mExpStoppedByInternalSensorTimer = false;

	private CAudioRecorder mMicRecorder = new CAudioRecorder();

	/**
	 * Next free buffer position; each successful activation takes the current value and increments
	 * it.
	 */
	private int mSensorBufferPosition = 0;
	/**
	 * Sample period in seconds, 0.1 by default; it is handed to the microphone recorder and to
	 * each new heart-rate sensor.
	 */
	private float mTimeInterval = 0.1f;
	/**
	 * Total number of views across all activated sensors; this is the buffer count requested from
	 * CBlackBoxProtocol for every packet.
	 */
	private int mTotalNumberOfViews = 0;
	private short mNumberOfSamplesPerPacket = 0;
	private I_InternalSensorsInterface mInternalSensorsInterface = null;
	LocationManager mLocationManager;
	SensorManager mSensorManager;
	ArrayList<ExperimentResultSingleData> mExperimentResultsOrder = null;

	private boolean mIsMicSensorOk = false;
	private boolean mIsHeartRateSensorOk = false;

	/**
	 * Set from startInternalHeartRateMeasuring and checked before heart-rate values are read; when
	 * false, heart-rate buffers are zero-filled.
	 */
	boolean mIsHeratRateSensorOk;

	/**
	 * Latest accelerometer reading in g, indexed by view number: 0, 1 and 2 for the x, y and z
	 * axes.
	 */
	float []mLastAccelerometerValues = {0,0,0};

	private InternalHeartRateV2 mInternalHeartRateSensor;
	private Location m_lastLocation = null;

	/**
	 * The microphone recorder is shared: it starts if either the microphone or the sound sensor is
	 * active, and it is asked for decibel levels only when the sound sensor is active.
	 */
	void startInternalSensorsLogging(){
		if(mMicrophoneBufferPosition > -1 || mSoundBufferPosition > -1){
			mIsMicSensorOk = startMicrophoneRecording(mSoundBufferPosition > -1);
		}
		if(mHeartRateBufferPosition > -1){
			mIsHeratRateSensorOk = startInternalHeartRateMeasuring();
		}

		if(mAccelerometerBufferPosition > -1){
			registerInternalSensorsListeners();
		}

		if(mLocationBufferPosition > -1){
			enableMapActivity(true);
		}
	}

	boolean registerInternalSensorsListeners(){
		// Events arrive as fast as the device allows but only overwrite mLastAccelerometerValues,
		// so the effective rate is the packet timer's.
		return mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
	}

	void unregisterInternalSensorsListener(){
		mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * With true, GPS updates are requested only when the device has GPS, fine-location permission
	 * is granted and the provider is on; network updates are always requested and any failure is
	 * ignored. With false, every update request made for this listener is removed.
	 */
	void enableMapActivity(boolean enableFlag){
		if(enableFlag) {
			// Get a reference to the LocationManager object.
			mLocationManager = ((LocationManager) LabmatesHandler.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE));
			try {
				// Determine whether a Location Provider exists and is enabled.
				if (LabmatesHandler.getInstance().getApplicationContext().getPackageManager().
						hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
					// Without fine-location permission, or when GPS is switched off, only the
					// network provider request below is made.
					if (ActivityCompat.checkSelfPermission(LabmatesHandler.getInstance().getApplicationContext(),
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					try {
						mLocationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, 2, this);
					}catch (IllegalArgumentException | SecurityException se){
						// no GPS updates; fall back to the network provider below
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
				}
			} catch (IllegalArgumentException e) {
				// Location Provider does not exist or is not enabled.
			}
			try {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIME_INTERVAL, 2, this);
			} catch (Exception e) {
				// Location Provider does not exist or is not enabled.
			}
		}else {
			if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
			}
		}
	}

	void stopInternalSensorsLogging(){
		stopMicrophoneRecording();
		stopInternalHeartRateMeasuring();
		unregisterInternalSensorsListener();
		enableMapActivity(false);
	}

	/**
	 * Reuses the existing instance by stopping its sources and timer and clearing its state, so
	 * there is only ever one instance; the sensor manager is fetched again on every call.
	 */
	private static void initiateInstance(boolean onlyInternalSensors){
		if(m_instance != null){
			m_instance.prepareNewExperiment();
		}else{
			m_instance = new CInternalSensors();
		}
		m_instance.mOnlyInternalSensors  = onlyInternalSensors;
		m_instance.mSensorManager = ((SensorManager) LabmatesHandler.getInstance().getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Leaves the results order null and the samples per packet at 0; a timer run with a null order
	 * returns without delivering a packet.
	 */
	static CInternalSensors getNewInstance(final float samplePeriod){
		CInternalSensors.initiateInstance(false);
		m_instance.mTimeInterval = samplePeriod;
		return  m_instance;
	}

	/**
	 * The results order fixes which buffer each sensor view fills: the entry at index n writes
	 * buffer n of each packet.
	 */
	static CInternalSensors getNewInstance(final ArrayList<ExperimentResultSingleData> experimentResultsOrder, final short numberOfSamplesPerPacket, final float samplePeriod){
		CInternalSensors.initiateInstance(true);
		m_instance.mExperimentResultsOrder = experimentResultsOrder;
		m_instance.mTimeInterval = samplePeriod;
		m_instance.mNumberOfSamplesPerPacket = numberOfSamplesPerPacket;
		return  m_instance;
	}

	void setInternalSensorsInterface(final I_InternalSensorsInterface internalSensorsInterface){
		mInternalSensorsInterface = internalSensorsInterface;
	}

	static CInternalSensors getInstance(){
		return  m_instance;
	}

	/**
	 * The listener is cleared after its callback so that later stops do not report the end a
	 * second time.
	 */
	private void endExperiment(){
		if(mInternalSensorsInterface != null){
			mInternalSensorsInterface.onInternalSensorsExperimentEnded();
			mInternalSensorsInterface = null;
		}
	}

	/**
	 * Must run before sensors are activated, because buffer positions start again from 0 and the
	 * view total from 0.
	 */
	private void prepareNewExperiment(){
		stopInternalSensorsLogging();

		if(m_UpdateInternalSensorsTimer != null){
			m_UpdateInternalSensorsTimer.cancel();
			m_UpdateInternalSensorsTimer = null;
		}

		mCurrentSamplesCount = 0;
		mMaxSamplesCount = 0;
		mInternalTimerPeriodMillis = 0;

		mTotalNumberOfViews = 0;
		mAccelerometerBufferPosition = -1;
		mMicrophoneBufferPosition = -1;
		mLocationBufferPosition = -1;
		mSoundBufferPosition = -1;
		mHeartRateBufferPosition = -1;
		mCPUTempBufferPosition = -1;
		mSensorBufferPosition = 0;
		mNumberOfSamplesPerPacket = 0;
		mTimeInterval = 0.1f;
		mOnlyInternalSensors = false;
		mExpStoppedByInternalSensorTimer = false;

		mExperimentResultsOrder = null;
	}

	/**
	 * Returns false for ids that are not internal or have no case below. For example, activating
	 * the accelerometer with 3 views and then location with 6 gives positions 0 and 1, leaves the
	 * next position at 2 and sets the view total to 9.
	 */
	boolean activateInternalSensor(final EnumSensors sensorId, final int numberOfOutsideViews){
		if(!LabmatesHandler.isInternalSensor(sensorId)){
			return false;
		}
		switch (sensorId){
		case DEVICE_INTERNAL_MICROPHONE:
			mMicrophoneBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_LOCATION:
			mLocationBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_SOUND:
			mSoundBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_HEART_RATE:
			mHeartRateBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_CPU_TEMPERATURE:
			mCPUTempBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_ACCELEROMETER:
			mAccelerometerBufferPosition = mSensorBufferPosition++;
			break;	
		default: return false;
		}
		mTotalNumberOfViews += numberOfOutsideViews;
		return true;
	}

	public void startInternalSensorsTimer(final float samplePeriod, final int maxSamplesCount){
		mMaxSamplesCount = maxSamplesCount;
		// Packet period in milliseconds, truncated by the cast: for example, a 0.01 s sample
		// period with 10 samples per packet gives 0.01 × 1000 × 10 = 100 ms.
		mInternalTimerPeriodMillis = (int)(samplePeriod * 1000 * mNumberOfSamplesPerPacket);

		startInternalSensorsLogging();
		// While a timer exists no second one is scheduled; the first run starts immediately (delay
		// 0), and later runs follow every packet period.
		if(m_UpdateInternalSensorsTimer == null){
			m_UpdateInternalSensorsTimer = new Timer();
			m_UpdateInternalSensorsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(!mExpStoppedByInternalSensorTimer) {
						ArrayList<float[]> dataBuffersForPacket = CBlackBoxProtocol.getDataBuffersForPacket(mTotalNumberOfViews, mNumberOfSamplesPerPacket);

						// Returning here skips the sample count, so without an order the timer
						// keeps running without delivering packets or reaching the limit.
						if (mExperimentResultsOrder == null) {
							return;
						}

						// bufferIndex moves once per order entry, whatever the sensor, so an
						// accelerometer listed as views 0, 1 and 2 fills buffers 0, 1 and 2 with
						// x, y and z.
						int bufferIndex = 0;
						boolean isThereAnyDynamicIncomingData = false;
						for (ExperimentResultSingleData expResultSingleData : mExperimentResultsOrder) {
							switch (expResultSingleData.getSensorId()) {

								case DEVICE_INTERNAL_ACCELEROMETER:
									addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, mNumberOfSamplesPerPacket, dataBuffersForPacket.get(bufferIndex), expResultSingleData.getViewNumber());
									break;
								case DEVICE_INTERNAL_MICROPHONE:
									isThereAnyDynamicIncomingData = true;
									addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_MICROPHONE, mNumberOfSamplesPerPacket, dataBuffersForPacket.get(bufferIndex), expResultSingleData.getViewNumber());
									break;
								case DEVICE_INTERNAL_LOCATION:
									addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_LOCATION, mNumberOfSamplesPerPacket, dataBuffersForPacket.get(bufferIndex), expResultSingleData.getViewNumber());
									break;
								case DEVICE_INTERNAL_SOUND:
									isThereAnyDynamicIncomingData = true;
									addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_SOUND, mNumberOfSamplesPerPacket, dataBuffersForPacket.get(bufferIndex), expResultSingleData.getViewNumber());
									break;
								case DEVICE_INTERNAL_HEART_RATE:
									addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_HEART_RATE, mNumberOfSamplesPerPacket, dataBuffersForPacket.get(bufferIndex), expResultSingleData.getViewNumber());
									break;
								case DEVICE_INTERNAL_CPU_TEMPERATURE:
									addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE, mNumberOfSamplesPerPacket, dataBuffersForPacket.get(bufferIndex), expResultSingleData.getViewNumber());
									break;
								default:
									break;
							}
							bufferIndex++;
						}

						if (mInternalSensorsInterface != null) {
							if(isThereAnyDynamicIncomingData) {
								// with microphone data, only deliver after more than four packets' worth of samples
								if(mCurrentSamplesCount > mNumberOfSamplesPerPacket * 4) {
									mInternalSensorsInterface.onInternalSensorsDataPacketArrived(dataBuffersForPacket, mNumberOfSamplesPerPacket);
								}
							}else {
								mInternalSensorsInterface.onInternalSensorsDataPacketArrived(dataBuffersForPacket, mNumberOfSamplesPerPacket);
							}
						}

						mCurrentSamplesCount += mNumberOfSamplesPerPacket;

						// stopInternalSensorsTimer, called from inside this task, notifies the
						// listener, resets all fields and cancels this timer.
						if (mMaxSamplesCount > 0 && mCurrentSamplesCount >= mMaxSamplesCount){
							mExpStoppedByInternalSensorTimer = true;
							stopInternalSensorsTimer();
						}
					}
				}
			},0, mInternalTimerPeriodMillis);
		}
	}



	/**
	 * Does nothing when no instance has been created yet.
	 */
	public static void stopInternalSensorsTimer(){
		if(m_instance != null) {
			m_instance.endExperiment();
			m_instance.prepareNewExperiment();
		}
	}

	/**
	 * The recorder is created once with the instance and reused across experiments.
	 */
	private boolean startMicrophoneRecording(final boolean sendAlsoDecibelLevel){
		if(mMicRecorder != null) {
			return mMicRecorder.start(mTimeInterval, sendAlsoDecibelLevel);
		}
		return false;
	}

	private void stopMicrophoneRecording(){
		if(mMicRecorder != null) {
			mMicRecorder.stop();
		}
	}

	private boolean startInternalHeartRateMeasuring(){
		// A new heart-rate sensor is built on each start so that it uses the current sample
		// period.
		mInternalHeartRateSensor = new InternalHeartRateV2(mTimeInterval);
		return mInternalHeartRateSensor.startInternalHeartRateExperiment();
	}

	private void stopInternalHeartRateMeasuring(){
		if(mInternalHeartRateSensor != null) {
			mInternalHeartRateSensor.stopInternalHeartRateExperiment();
		}
	}

	/**
	 * Writes one view of one sensor into newData and leaves it untouched when it is null or
	 * shorter than a packet. Readings are cached values, so all samples in a packet get the same
	 * value, apart from the microphone and sound views, which the recorder fills.
	 */
	void addInternalSensorDataView(final EnumSensors sensorId, final int numberOfSamplesPerPacket, float[] newData, final int viewNumber){
		if(newData == null || newData.length < numberOfSamplesPerPacket) {
			return;
		}
		int i;

		switch (sensorId){
		case DEVICE_INTERNAL_ACCELEROMETER: {
			for(i = 0; i < numberOfSamplesPerPacket; i++){
				newData[i] = mLastAccelerometerValues[viewNumber];
			}
		}
			break;
		case DEVICE_INTERNAL_MICROPHONE: {
			if(mIsMicSensorOk){
				mMicRecorder.getAmplitude(numberOfSamplesPerPacket, newData);
			}else {
				// The whole buffer is zeroed, including any entries beyond the samples per packet.
				Arrays.fill(newData, 0);
			}
		}
		break;
		case DEVICE_INTERNAL_LOCATION: {
			if(mLocationBufferPosition > -1) {
				// Until the first fix arrives, the location buffer keeps whatever it already held.
				if(m_lastLocation == null){
					return;
				}
				for (i = 0; i < numberOfSamplesPerPacket; i++) {
					switch (viewNumber) {
						case 0:
							newData[i] = (float) m_lastLocation.getLatitude();
							break;
						case 1:
							newData[i] = (float) m_lastLocation.getLongitude();
							break;
						case 2:
							newData[i] = (float) m_lastLocation.getAltitude();
							break;
						case 3:
							newData[i] = m_lastLocation.getSpeed();
							break;
						case 4:
							newData[i] = m_lastLocation.getBearing();
							break;
						case 5:
							newData[i] = m_lastLocation.getTime();
							break;
					}
				}
			}
		}
		break;
		case DEVICE_INTERNAL_SOUND: {
			if(mIsMicSensorOk){
				mMicRecorder.getDecibelLevel(numberOfSamplesPerPacket, newData);
			}else {
				Arrays.fill(newData, 0);
			}
		}
		break;
		case DEVICE_INTERNAL_HEART_RATE: {
			if(mIsHeratRateSensorOk){
				// value and voltage
				if(viewNumber == 0){
					// View 0 takes the last beats-per-minute value; every other view number takes
					// the last voltage value.
					Arrays.fill(newData, mInternalHeartRateSensor.getLastBpmValue());
				}else {
					Arrays.fill(newData, mInternalHeartRateSensor.getLastVoltageValue());
				}

			}else {
				Arrays.fill(newData, 0);
			}
		}

		break;
		// No value is written, so the CPU temperature buffer keeps whatever it already held.
		case DEVICE_INTERNAL_CPU_TEMPERATURE:
			break;
		default: break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int arg1){}

	@Override
	public void onSensorChanged(SensorEvent event){
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			// convert to units of g
			mLastAccelerometerValues[0] = event.values[0] / 9.807f;
			mLastAccelerometerValues[1] = event.values[1] / 9.807f;
			mLastAccelerometerValues[2] = event.values[2] / 9.807f;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null) {
			if (m_lastLocation != null) {

				// The new fix goes in as the first argument and the previous fix as the second, so
				// getReliableLocation decides whether to replace it.
				m_lastLocation = getReliableLocation(location, m_lastLocation);
			}else {
				m_lastLocation = location;
			}
		}
	}

	/**
	 * Returns the new fix when the previous one is null or at latitude and longitude 0, when the
	 * new one comes from GPS, or when both come from the same provider. Otherwise it keeps the
	 * previous fix: a network fix arriving after a GPS fix is ignored until the next GPS fix
	 * replaces it.
	 */
	Location getReliableLocation(Location gpsLocation, Location wifiLocation){
		if(wifiLocation == null || (wifiLocation.getLatitude() == 0 && wifiLocation.getLongitude() == 0)){
			return gpsLocation;
		}else if (gpsLocation.getProvider().equals(LocationManager.GPS_PROVIDER) || (gpsLocation.getProvider().equals(wifiLocation.getProvider()))){
			return gpsLocation;
		}
		return wifiLocation;
	}

	@Override
	public void onProviderDisabled(String arg0) {}

	@Override
	public void onProviderEnabled(String arg0) {}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}
}
