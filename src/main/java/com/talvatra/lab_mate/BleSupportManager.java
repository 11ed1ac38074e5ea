/*
 * Manages a Bluetooth Low Energy link to one device. It scans repeatedly in 10-second rounds for
 * devices whose name contains LabmatesHandler.BLE_DEVICE_IDENTIFIER, connects through GATT,
 * enables notifications on the matching service's characteristic, and forwards received bytes and
 * status changes to registered I_ConnectedBleCallbacks listeners. GATT callback events are re-sent
 * as broadcast Intents and handled by mGattUpdateReceiver under mBluetoothGattSync. Outgoing data
 * goes into a five-slot ring of buffers that is written 18 bytes at a time, with handler messages
 * pacing one write per write confirmation. initBleServices runs lazily on the first scan and
 * creates the callbacks, so connecting only works after a scan has started.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import com.talvatra.einsteindesktop.utils.StaticHandlerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements IStaticHandler so that mHandler delivers the send-queue messages to handleMessage
 * below.
 */
public class BleSupportManager implements StaticHandlerFactory.IStaticHandler{
    
    private static final String TAG = "com.talvatra.lab_mate.BleSupportManager";
    
    /**
     * Reason codes passed to listeners through onBleDeviceFailedToConnect.
     */
    static final int BLE_DEVICE_NOT_FOUND = 2;
    
    static final int BLE_GATT_CALLBACK_INVALID = 3;
    
    static final int BLE_BLUETOOTH_GATT_CALLBACK_INVALID = 4;
    
    static final int BLE_SERVICES_NOT_FOUND = 5;

    static final int BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT = 6;

    static final int BLE_FAILED_TO_CONNECT = 7;

    static final int BLE_NO_BLE_SUPPORT_MANAGER = 8;

    /**
     * Both constants hold the same UUID, so displayGattServices sets mReadCharacteristic and
     * mWriteCharacteristic to the characteristic with that UUID in the service, and notifications
     * and writes use it.
     */
    private static final String READ_FROM_LABMATE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    
    private static final String WRITE_TO_LABMATE  = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private static final String SERVICE_LABMATE   = "0000ffe0-0000-1000-8000-00805f9b34fb";

    /**
     * Largest chunk per characteristic write: a 40-byte buffer goes out as 18, 18 and 4 bytes.
     */
    private static final int MTU_SIZE = 18;

    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE so that the device pushes value changes to
     * onCharacteristicChanged.
     */
    private static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Action names used to move GATT callback events onto mGattUpdateReceiver; they must match the
     * ones in makeGattUpdateIntentFilter.
     */
    private static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";

    /**
     * Length of one scan round in milliseconds, after which scanTimeExpired publishes the results.
     */
    private static final long BLE_SCAN_PERIOD = 10000;

    /**
     * Milliseconds slept before and after the notification descriptor write in
     * displayGattServices.
     */
    private static final int GATT_TIMEOUT = 300;

    /**
     * Milliseconds allowed from connectGatt to a result before the attempt is abandoned with
     * BLE_FAILED_TO_CONNECT.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    /**
     * Milliseconds closeCurrentBleConnection waits for a disconnected callback before it runs
     * disconnectionLogic itself.
     */
    private static final int DISCONNECTION_TIMEOUT = 5000;

    /**
     * Milliseconds after each writeBytes call before SEND_BUFFER_TIMED_OUT fires unless it is
     * removed first.
     */
    private static final int WRITE_TIMEOUT = 2000;

    /**
     * Message codes for mHandler that drive the outgoing queue in handleMessage.
     */
    private static final int SEND_NEXT_PACKET = 0;

    private static final int SEND_NEXT_BUFFER = 1;

    private static final int SEND_BUFFER_TIMED_OUT = 2;

    /**
     * Size of the outgoing ring buffer, so at most five writeBytes payloads can wait at once.
     */
    private static final int NUMBER_OF_BUFFERS = 5;

    /**
     * Set by the constructor, so getInstance returns the most recently built manager.
     */
    private static BleSupportManager mInstance = null;

    /**
     * Non-null from connectToBleDevice until the attempt succeeds, fails or times out;
     * disconnectionLogic uses it to report a failed attempt rather than a dropped link.
     */
    private static String mConnectingDeviceName = null;

    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
    
    private BluetoothAdapter mBluetoothAdapter;
    
    private BluetoothGatt mBluetoothGatt = null;
    
    /**
     * Lock for mBluetoothGatt used by the receiver, displayGattServices,
     * closeCurrentBleConnection, connectToBleDevice and sendPacket.
     */
    private Object mBluetoothGattSync = new Object();

    private BluetoothGattService mGattService;
    
    private BluetoothGattCharacteristic mReadCharacteristic = null;
    
    private BluetoothGattCharacteristic mWriteCharacteristic = null;

    private Object mReadCharacteristicSyncObject = new Object();

    private Context mContext;

    private ArrayList<I_ConnectedBleCallbacks> mListeners = new ArrayList<I_ConnectedBleCallbacks>();

    /**
     * A java.util.Timer cannot schedule again once cancelled, so tryConnectionIfExists and
     * closeCurrentBleConnection put in a new Timer before each schedule.
     */
    private Timer mBleConnectionTimer = new Timer();

    private Timer mBleDisconnectionTimer = new Timer();

    private boolean mBleInitiated = false;

    /**
     * While true, every finished scan round starts another; stopBleDevicesScan only clears it.
     */
    private boolean mShouldScanBleDevices = false;

    private boolean mIsScanning = false;

    /**
     * mTemporalBleDevicesList collects devices during a round, ordered by RSSI when first seen; at
     * the end of the round it is copied into mBleDevicesList, which serves name lookups.
     */
    private ArrayList<BleDeviceWithRssi> mBleDevicesList = new ArrayList<BleDeviceWithRssi>();

    private ArrayList<BleDeviceWithRssi> mTemporalBleDevicesList = new ArrayList<BleDeviceWithRssi>();

    /**
     * Ring of pending payloads, where a null slot is free. mBuffersPosition holds the offset of
     * the next unsent byte, mWriteBufferIndex the slot last filled and mCurrentBufferToSend the
     * slot being sent (-1 before the first write).
     */
    private byte[][] mBuffersToSend = new byte[NUMBER_OF_BUFFERS][];

    private int[] mBuffersPosition = new int[NUMBER_OF_BUFFERS];

    private int mWriteBufferIndex = 0;

    private int mCurrentBufferToSend = -1;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    private BluetoothGattCallback mGattCallback;

    /**
     * Receives the Intents that broadcastUpdate sends from the GATT callback and drives discovery,
     * setup and the connect result.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            synchronized (mBluetoothGattSync) {
                if(ACTION_GATT_CONNECTED.equals(action)){
                    if(mBluetoothGatt != null) {
                        // Its result arrives in onServicesDiscovered, which broadcasts
                        // ACTION_GATT_SERVICES_DISCOVERED back here.
                        mBluetoothGatt.discoverServices();
                    }
                } else if(ACTION_GATT_DISCONNECTED.equals(action)){
                    disconnectionLogic();
                } else if(ACTION_GATT_SERVICES_DISCOVERED.equals(action)){
                    if(mBluetoothGatt != null) {
                        // Already holding mBluetoothGattSync; Java monitors are reentrant, so the
                        // nested synchronized in displayGattServices does not block.
                        displayGattServices(mBluetoothGatt.getServices());

                        if (mWriteCharacteristic == null || mReadCharacteristic == null) {
                            // Disconnects, and disconnectionLogic follows either from the
                            // disconnected broadcast or from the 5-second fallback timer.
                            closeCurrentBleConnection();

                            for (I_ConnectedBleCallbacks listener : mListeners) {
                                listener.onBleDeviceFailedToConnect(BLE_SERVICES_NOT_FOUND);
                            }
                        } else {
                            // Clears the scan flag, so the current round ends without starting
                            // another.
                            stopBleDevicesScan();
                            for (I_ConnectedBleCallbacks listener : mListeners) {
                                if(mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                                	listener.onBleDeviceConnected(mBluetoothGatt.getDevice().getName());
                                }
                            }
                        }

                        // Cancelled on both success and failure; clearing the connecting name
                        // makes a later disconnection count as a dropped link, not a failed
                        // attempt.
                        mBleConnectionTimer.cancel();
                        mConnectingDeviceName = null;
                    }
                } else if(ACTION_DATA_AVAILABLE.equals(action)){
                }
            }
        }
    };

    /**
     * Throws when the platform lacks the BLE feature; nothing is scanned or connected until
     * startBleDevicesScan is called.
     */
    public BleSupportManager(Context context, I_ConnectedBleCallbacks listener) throws Exception
    {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new Exception("No BLE");
        }
        mContext = context;
        addListener(listener);

        // The adapter can be null on hardware without Bluetooth, which is why later code checks it
        // before use.
        mBluetoothAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Every slot starts free (null), which writeBytes and handleMessage treat as empty.
        for(int i = 0; i < NUMBER_OF_BUFFERS; i++) {
            mBuffersToSend[i] = null;
        }

        mInstance = this;
    }

    protected static BleSupportManager getInstance(){
        return mInstance;
    }

    /**
     * Runs once, from the first startDevicesScan. It builds the scan and GATT callbacks, registers
     * the receiver and sets mBleInitiated.
     */
    private void initBleServices()
    {
        // Only asks the system to show the enable dialog; the method carries on at once without
        // waiting for the answer.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Needed to start an activity from a Context that may not be an Activity.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableBtIntent);
        }

        // Keeps only named devices whose name contains the identifier. A new address is inserted
        // in RSSI order; a known address gets its RSSI updated in place, without being moved.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi,
                    byte[] scanRecord) {
                if(device == null){
                    return;
                }
                if(device.getName() == null) {
                    return;
                }
                if(device.getName().contains(LabmatesHandler.BLE_DEVICE_IDENTIFIER) == false){
                    return;
                }
                int index = findBleDeviceIndex(device);
                Log.d("_BLE_", "Discovered device : " + device.getName());
                if(index == -1){
                    insertBleDevice2List(new BleDeviceWithRssi(device, rssi));
                } else {
                    try{
                        // The index can be out of date if scanTimeExpired cleared the list after
                        // findBleDeviceIndex returned, so the exception is caught and logged.
                        mTemporalBleDevicesList.get(index).rssi = rssi;
                    } catch(Exception e){
                        Log.d("_BLE_", "Exception : " + e.getMessage());
                    }
                }
            }

            // Inserts before the first entry with a weaker signal. Example: [-40, -70] with a new
            // -55 stops at index 1 and gives [-40, -55, -70]; an equal RSSI goes after existing
            // entries.
            private void insertBleDevice2List(BleDeviceWithRssi newDevice){
                // this is the LeScanCallback object, the same monitor scanTimeExpired locks
                // through mLeScanCallback when it copies and clears the list.
                synchronized (this) {
                    int index;

                    for(index = 0; index < mTemporalBleDevicesList.size(); index++){
                        if(newDevice.rssi > mTemporalBleDevicesList.get(index).rssi){
                            break;
                        }
                    }

                    mTemporalBleDevicesList.add(index, newDevice);
                }
            }

            // Matches by hardware address, so devices sharing a name are kept separately.
            private int findBleDeviceIndex(BluetoothDevice target){
                synchronized (this) {
                    for(int i = 0; i < mTemporalBleDevicesList.size(); i++){
                        if(target.getAddress().compareTo(mTemporalBleDevicesList.get(i).device.getAddress()) == 0){
                            return i;
                        }
                    }

                    return -1;
                }
            }

        };

	    mGattCallback = new BluetoothGattCallback() {

	        @Override
	        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	            if (newState == BluetoothProfile.STATE_CONNECTED) {
	                // Other states, such as connecting and disconnecting, are ignored.
	                broadcastUpdate(ACTION_GATT_CONNECTED);
	            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                broadcastUpdate(ACTION_GATT_DISCONNECTED);
	            }
	        }

	        @Override
	        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
	                Log.d("_BLE_", "[ BluetoothGattCallback ] --- ( status == BluetoothGatt.GATT_SUCCESS )");
	            } else {
                    // On a failed discovery it closes the link, reports BLE_SERVICES_NOT_FOUND and
                    // ends the attempt directly on the callback thread instead of going through
                    // the receiver.
                    closeCurrentBleConnection();

                    for(I_ConnectedBleCallbacks listener : mListeners){
                        listener.onBleDeviceFailedToConnect(BLE_SERVICES_NOT_FOUND);
                    }

                    if(mBleConnectionTimer != null) {
                        mBleConnectionTimer.cancel();
                    }
                    mConnectingDeviceName = null;
	                Log.d("_BLE_", "[ BluetoothGattCallback ] --- ( BLE_SERVICES_NOT_FOUND ) " + status);
	            }
	        }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    // Each confirmed write triggers the next chunk of the current buffer, so only
                    // one write is pending at a time.
                    mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
                } else {
                    // A failed write drops the whole current buffer, reports false and moves on to
                    // the next queued buffer.
                    mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                    mBuffersPosition[mCurrentBufferToSend] = 0;
                    mBuffersToSend[mCurrentBufferToSend] = null;

                    for(I_ConnectedBleCallbacks listener : mListeners){
                        listener.onBleSendBytesCompleted(false);
                    }

                    mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
                }
            }

            @Override
	        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	        {
	        }

	        @Override
	        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	        {
                String uuid = characteristic.getUuid().toString();
                // Only changes on the notification UUID are forwarded; the value is taken from
                // mReadCharacteristic, which displayGattServices set.
                if(uuid.equalsIgnoreCase(READ_FROM_LABMATE)) {
                    synchronized (mReadCharacteristicSyncObject) {
                    	byte[] data = mReadCharacteristic.getValue();
                        for (I_ConnectedBleCallbacks listener : mListeners) {
                            listener.onBleReceivedBytes(data);
                        }
                    }
                }
	        }
	    };

        // Registered once here, so the receiver only starts acting after the first scan has begun.
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mBleInitiated = true;
    }

    /**
     * Reached from the disconnected broadcast or from the fallback timer in
     * closeCurrentBleConnection. It releases the GATT client, tells LabmatesHandler, and reports
     * either BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT or a plain disconnection.
     */
    protected void disconnectionLogic(){
        mBleDisconnectionTimer.cancel();
        if(mBleConnectionTimer != null) {
            mBleConnectionTimer.cancel();
        }

        if(mBluetoothGatt != null) {
            // disconnect ends the link and close releases the client; clearing the field makes
            // sendPacket return false afterwards.
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        LabmatesHandler.getInstance().closeBluetoothAndBleConnections(true, false);

        if(mConnectingDeviceName != null) {
            for (I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDeviceFailedToConnect(BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT);
            }
        } else {
            for (I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDeviceDisconnected();
            }
        }

        mConnectingDeviceName = null;
    }
    
    /**
     * Synchronized, with the two flags making repeated calls no-ops while a round is running. The
     * scan starts on its own thread and a new Timer ends the round after BLE_SCAN_PERIOD.
     */
    private synchronized void startDevicesScan() {
        if(!mShouldScanBleDevices){
            return;
        }

        if(mIsScanning){
            return;
        }

        mIsScanning = true;

        if(!mBleInitiated){
            initBleServices();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mBluetoothAdapter != null) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }).start();

        if(mBleInitiated) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    scanTimeExpired();
                }
            }, BLE_SCAN_PERIOD);
        }
    }

    /**
     * Stops the round, publishes the collected devices and names, then starts the next round if
     * scanning is still wanted. If the flag was cleared, the temporary list is kept and is not
     * cleared.
     */
    private void scanTimeExpired(){
        if(mBluetoothAdapter == null) {
            return;
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);

        mIsScanning = false;

        if(mShouldScanBleDevices){
            synchronized (mLeScanCallback) {
                // Copying and clearing under the scan callback's lock keeps onLeScan from
                // inserting in between; devices not seen in a round therefore drop out of
                // mBleDevicesList.
                mBleDevicesList = (ArrayList<BleDeviceWithRssi>)mTemporalBleDevicesList.clone();
                mTemporalBleDevicesList.clear();
            }
            ArrayList<String> devicesNames = getBleDevicesNames();
            for(I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDevicesDiscovered(devicesNames);
            }
            // mIsScanning is already false here, so startDevicesScan starts a new round.
            startDevicesScan();
        }
    }

    /**
     * Asks the system which GATT devices are connected and keeps LE devices whose name starts with
     * the identifier (the scan filter uses contains).
     */
    private ArrayList<String> getListOfConnectedBleDevices(){
        ArrayList<String> result = new ArrayList<String>();
        List<BluetoothDevice> connectedDevices = ((BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE)).
                                                    getConnectedDevices(BluetoothProfile.GATT);

        for(BluetoothDevice dev : connectedDevices){
            String deviceName = dev.getName();
            if(dev.getName() != null) {
                if (dev.getName().startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER) && dev.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    result.add(deviceName);
                }
            }
        }

        return result;
    }

    /**
     * The Intent carries only the action; the receiver reads all other state from the fields.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Finds the service with SERVICE_LABMATE, stores its characteristics, and turns on
     * notifications both locally and on the device by writing the descriptor. Each waitIdle blocks
     * the thread running onReceive for 300 ms.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices)
    {
        synchronized (mBluetoothGattSync) {
            if (gattServices == null || mBluetoothGatt == null) {
                return;
            }
            
            for (BluetoothGattService gattService : gattServices) {
                String uuid = gattService.getUuid().toString();

                // Niet-geïdentificeerde diensten negeren
                if (!uuid.equalsIgnoreCase(SERVICE_LABMATE)) {
                    continue;
                }

                // A matching service with no characteristics is skipped, leaving the
                // characteristic fields unchanged.
                if (gattService.getCharacteristics().size() > 0) {
                    mGattService = gattService;

                    mWriteCharacteristic = mGattService.getCharacteristic(UUID.fromString(WRITE_TO_LABMATE));
                    mReadCharacteristic = mGattService.getCharacteristic(UUID.fromString(READ_FROM_LABMATE));

                    if (mReadCharacteristic == null) {
                        continue;
                    }

                    // This only enables local delivery; the device sends notifications once the
                    // descriptor write below reaches it.
                    mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);

                    waitIdle(GATT_TIMEOUT);
                    
                    BluetoothGattDescriptor descriptor = mReadCharacteristic
                            .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                    if (descriptor != null && mBluetoothGatt != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(descriptor);
                    }
                    
                    waitIdle(GATT_TIMEOUT);
                }
            }
        }
    }
    
    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early and is ignored.
     */
    private void waitIdle(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception e) {

        }
    }

    /**
     * Lists the four actions that broadcastUpdate sends, so the receiver gets all of them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;

    }
    
    // This String is created for debugging
    private String byteArrayToString(byte[] data)
    {
        // Each byte is formatted unpadded in hex, with negative bytes shown as unsigned. Example:
        // {0x0A, -1} gives "[a ff ]".
        String result = "";

        if (data == null) {
            return "null";
        }

        int size = data.length;

        result = "[";

        for (int i = 0; i < size; i++) {
            result += String.format("%x ", data[i]);
        }

        result += "]";

        return result;
    }

    /**
     * Case-insensitive name search in the last completed round; because that list is ordered by
     * RSSI, the first match is the one first seen strongest. Returns null before the first round
     * ends or if the name was not seen.
     */
    public BleDeviceWithRssi findBleDevice(String name){
        for(BleDeviceWithRssi result : mBleDevicesList){
            if(name.equalsIgnoreCase(result.device.getName())){
                return result;
            }
        }

        return null;
    }

    /**
     * Keeps names that start with the identifier and drops repeats, keeping the list order.
     */
    private static ArrayList<String> getBleDevicesNames(ArrayList<BleDeviceWithRssi> sourceList){
        ArrayList<String> result = new ArrayList<String>();

        for(BleDeviceWithRssi item : sourceList){
            String deviceName = item.device.getName();
            if(deviceName != null) {
                if (deviceName.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER) && !result.contains(deviceName)) {
                    result.add(deviceName);
                }
            }
        }

        return result;
    }

    protected boolean isConnecting2BleDevice(){
        return (mConnectingDeviceName == null) ? false : true;
    }

    protected static String getConnectingDeviceName(){
        return mConnectingDeviceName;
    }

    /**
     * Starts a fresh 5-second fallback timer before disconnecting, so disconnectionLogic runs even
     * if no disconnected callback arrives; disconnectionLogic cancels that timer when the callback
     * comes first.
     */
    protected void closeCurrentBleConnection(){
        synchronized (mBluetoothGattSync) {
            if (mBluetoothGatt != null) {
                mBleDisconnectionTimer.cancel();
                mBleDisconnectionTimer = new Timer();
                mBleDisconnectionTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        disconnectionLogic();
                    }
                }, DISCONNECTION_TIMEOUT);
                mBluetoothGatt.disconnect();
            }
        }
    }

    /**
     * Names from the last completed scan round, not the round in progress.
     */
    public ArrayList<String> getBleDevicesNames(){
        return getBleDevicesNames(mBleDevicesList);
    }

    /**
     * Does nothing while LabmatesHandler reports an update in progress or while scanning is
     * already on.
     */
    public void startBleDevicesScan(){
        if(LabmatesHandler.getInstance().getBleUpdateInProgress()){
            return;
        }

        if(mShouldScanBleDevices){
            return;
        }

        mShouldScanBleDevices = true;
        startDevicesScan();
    }

    /**
     * The running round finishes normally; scanTimeExpired then sees the cleared flag and does not
     * start another.
     */
    public void stopBleDevicesScan(){
        mShouldScanBleDevices = false;
    }

    /**
     * Reports success at once if the GATT client is already on this name and the system lists it
     * as connected; otherwise it records the name and starts a connection attempt.
     */
    public void connectToBleDevice(String deviceName){
        Log.d("_BLE_", "[ BleSupportManager ] --- connectToBleDevice " + deviceName);

        // mGattCallback exists only after initBleServices, that is, after the first scan has
        // started.
        if(mGattCallback == null) {
            for (I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDeviceFailedToConnect(BLE_GATT_CALLBACK_INVALID);
            }
            return;
        }

        synchronized (mBluetoothGattSync) {
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null &&
                    deviceName.equalsIgnoreCase(mBluetoothGatt.getDevice().getName()) &&
                    getListOfConnectedBleDevices().contains(deviceName)) {
                Log.d("_BLE_", "[ BleSupportManager ] --- BLE device: " + deviceName + " is connected !!!");
                for (I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleDeviceConnected(deviceName);
                }
            } else {
                Log.d("_BLE_", "[ BleSupportManager ] --- BLE device: " + deviceName + " is not connected !!!");
                // Set before the attempt so that disconnectionLogic and the receiver treat what
                // follows as part of this attempt.
                mConnectingDeviceName = deviceName;
                tryConnectionIfExists(mConnectingDeviceName);
            }
        }
    }

    /**
     * Looks the name up in the last scan round's results and, if found, calls connectGatt on a new
     * thread with autoConnect false. A 30-second timer then closes the link and reports
     * BLE_FAILED_TO_CONNECT unless the receiver cancels it first.
     */
    protected void tryConnectionIfExists(final String deviceName){
        final BleDeviceWithRssi device = findBleDevice(deviceName);
        if(device != null){
            if(device.device != null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothGatt = device.device.connectGatt(mContext, false, mGattCallback);
                        if (mBluetoothGatt == null) {
                            for (I_ConnectedBleCallbacks listener : mListeners) {
                                listener.onBleDeviceFailedToConnect(BLE_BLUETOOTH_GATT_CALLBACK_INVALID);
                            }

                            if(mBleConnectionTimer != null) {
                                mBleConnectionTimer.cancel();
                            }

                            mConnectingDeviceName = null;

                        } else {
                            // A cancelled Timer cannot schedule again, so a new one is created for
                            // this attempt.
                            if(mBleConnectionTimer != null) {
                                mBleConnectionTimer.cancel();
                                mBleConnectionTimer = null;
                            }

                            try {
                                mBleConnectionTimer = new Timer();
                                mBleConnectionTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        closeCurrentBleConnection();
                                        for (I_ConnectedBleCallbacks listener : mListeners) {
                                            listener.onBleDeviceFailedToConnect(BLE_FAILED_TO_CONNECT);
                                        }
                                        mConnectingDeviceName = null;
                                    }
                                }, CONNECTION_TIMEOUT);
                            } catch(IllegalStateException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            } else {
                for(I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleDeviceFailedToConnect(BLE_DEVICE_NOT_FOUND);
                }
            }
        } else {

            for(I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDeviceFailedToConnect(BLE_DEVICE_NOT_FOUND);
            }
        }
    }
    
    /**
     * Listeners are kept in a plain list, so adding one twice makes it receive every event twice.
     */
    public void addListener(I_ConnectedBleCallbacks listener){
        mListeners.add(listener);
    }

    public void removeListener(I_ConnectedBleCallbacks listener){
        mListeners.remove(listener);
    }

    /**
     * Writes the next chunk of the current buffer and advances its position only when the stack
     * accepts the write. Example: a 40-byte buffer is written at offsets 0, 18 and 36, and the
     * fourth call sees position 40, frees the slot, reports true and queues SEND_NEXT_BUFFER.
     * Returns false when there is no characteristic, no GATT client, an empty slot or a refused
     * write.
     */
    private boolean sendPacket(){

        if(mWriteCharacteristic == null){
            return false;
        }

        if(mBuffersToSend[mCurrentBufferToSend] == null){
            return false;
        }

        synchronized (mBluetoothGattSync) {
            if (mBluetoothGatt == null) {
                return false;
            }

            boolean result = true;
            if (mBuffersPosition[mCurrentBufferToSend] < mBuffersToSend[mCurrentBufferToSend].length) {
                byte[] commandBytes;
                // A buffer of at most 18 bytes is written whole without copying; example: 10 bytes
                // moves the position to 10, so the next call completes it.
                if(mBuffersToSend[mCurrentBufferToSend].length <= MTU_SIZE){
                    commandBytes = mBuffersToSend[mCurrentBufferToSend];
                } else {
                    commandBytes = new byte[Math.min(MTU_SIZE, mBuffersToSend[mCurrentBufferToSend].length - mBuffersPosition[mCurrentBufferToSend])];
                    System.arraycopy(mBuffersToSend[mCurrentBufferToSend], mBuffersPosition[mCurrentBufferToSend], commandBytes, 0, commandBytes.length);
                }
                mWriteCharacteristic.setValue(commandBytes);
                result = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                // The next chunk goes out only after onCharacteristicWrite posts SEND_NEXT_PACKET.
                if(result) {
                    mBuffersPosition[mCurrentBufferToSend] += commandBytes.length;
                }
                
            } else {
                mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                mBuffersPosition[mCurrentBufferToSend] = 0;
                mBuffersToSend[mCurrentBufferToSend] = null;

                for (I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleSendBytesCompleted(true);
                }

                mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
            }

            return result;
        }
    }

    /**
     * Queues a copy of data and returns false when the ring is full. If the last-filled slot is
     * still busy, it moves to the next slot, and if that slot is the one being sent it steps back
     * and refuses. Example: current 0 and last-filled 4 gives next 0, so it returns to 4 and
     * returns false.
     */
    public boolean writeBytes(byte data[]) {
        if(mBuffersToSend[mWriteBufferIndex] != null) {
            mWriteBufferIndex = (mWriteBufferIndex + 1) % NUMBER_OF_BUFFERS;
            if(mWriteBufferIndex == mCurrentBufferToSend) {
                mWriteBufferIndex = (mWriteBufferIndex + NUMBER_OF_BUFFERS - 1) % NUMBER_OF_BUFFERS;
                return false;
            }
        }

        // A copy, so the caller can reuse its array while the data waits.
        mBuffersToSend[mWriteBufferIndex] = data.clone();

        mBuffersPosition[mWriteBufferIndex] = 0;

        // The first write fills slot 0, because both indexes start there.
        if(mCurrentBufferToSend == -1){
            mCurrentBufferToSend = 0;
        }

        // Starts sending only when the new buffer is the current slot, either on the first write
        // or after the previous current buffer was freed; otherwise SEND_NEXT_BUFFER reaches it
        // later.
        if(mWriteBufferIndex == mCurrentBufferToSend) {
            mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
        }
        // Posted for every call; on completion or failure all pending timeouts are removed at
        // once.
        mHandler.sendEmptyMessageDelayed(SEND_BUFFER_TIMED_OUT, WRITE_TIMEOUT);

        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case SEND_NEXT_PACKET:
                // Ignored when the slot was already freed by a failure or a timeout path.
                if (mBuffersToSend[mCurrentBufferToSend] != null) {
                    // A refused write drops the whole buffer, reports false and moves on.
                    if(!sendPacket()) {
                        mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                        mBuffersPosition[mCurrentBufferToSend] = 0;
                        mBuffersToSend[mCurrentBufferToSend] = null;

                        for (I_ConnectedBleCallbacks listener : mListeners) {
                            listener.onBleSendBytesCompleted(false);
                        }

                        mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
                    }
                }
                break;
            case SEND_NEXT_BUFFER:
                // Advances around the ring, for example from 4 to 0. If that slot is empty, the
                // current index stays put, so the next writeBytes that fills it starts at once.
                int nextBufferIndex = (mCurrentBufferToSend + 1) % NUMBER_OF_BUFFERS;
                if(mBuffersToSend[nextBufferIndex] != null) {
                    mCurrentBufferToSend = nextBufferIndex;
                    sendPacket();
                }
                break;
            case SEND_BUFFER_TIMED_OUT:
                // Clears timeouts posted by other writeBytes calls as well, so listeners get one
                // false report per expiry; the buffer itself stays queued.
                mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                for(I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleSendBytesCompleted(false);
                }
                break;
        }
    }
}
