/*
 * Manages the link to the lab device over Bluetooth or USB through CLabMateManager and sends it
 * commands. initLabMate tries Bluetooth when LabmatesHandler asks for a search, then tries USB if
 * still unconnected or if the battery level reads zero. A USB device that cannot be opened
 * triggers a permission request, and the answer arrives in mUsbReceiver, which completes the
 * connection. isConnected, set by each path, gates every command, and each successful path calls
 * setConnected to send the handshake. Download events keep postponing one handler message, and
 * resetInnerLogger power-cycles an internal logger through /proc GPIO files.
 */
package com.talvatra.einsteindesktop.labmate;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.talvatra.einsteindesktop.R;
import com.talvatra.einsteindesktop.fileDownloader.CDownloadFileParams;
import com.talvatra.einsteindesktop.fileDownloader.CServiceDownloadHandler;
import com.talvatra.einsteindesktop.utils.Utils;
import com.talvatra.lab_mate.CLabMateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LabmateConnectionManager implements CServiceDownloadHandler.IDownloadedFileStateEventListener
	{
		private static final String TAG = "LabmateConnectionManager";
		/**
		 * USB product and vendor ids that initLabMateUSB matches; devices with other ids are
		 * skipped.
		 */
		private final int LABMATE_PID = 0x5740;
		private final int LABMATE_VID = 0x483;
		/**
		 * Set to true once a USB permission request has been sent.
		 */
		public boolean isWaitingUsbPermission = false;

		private UsbManager mUsbManager = null;
		/**
		 * Receives the numeric messages posted from the USB and download paths. After deattach it
		 * is null, so a handler must be set again before those paths run.
		 */
		public Handler mHandler = null;
		public boolean supportBT = true;
		private CLabmateLogger mLabMateLogger;
		private CLabMateManager mLabMateManager;
		private boolean isConnected = false;
		/**
		 * Delay in ms after the last download start or progress event before message 1013 is
		 * delivered.
		 */
		private static final long DOWNLOAD_ACTIVITY_TIMEOUT = 2000;

		public LabmateConnectionManager(Context context, Handler messageHandler)
			{
				Log.d(TAG, "<init>");
				// Links logger and manager to each other before use. The logger posts to
				// messageHandler, and the manager sends no raw data and does not monitor raw
				// experiment data. Without a context the USB manager stays null, and
				// initLabMateUSB returns at once.
				CServiceDownloadHandler.getInstance().registerToAllEvents(this);
				mLabMateLogger = new CLabmateLogger(messageHandler);
				mLabMateManager = new CLabMateManager(mLabMateLogger);
				mLabMateManager.setSendDataAsRaw(false);
				mLabMateManager.monitorExpRawData(false);
				mLabMateLogger.setLabmateManager(mLabMateManager);
				mHandler = messageHandler;
				if(context != null)
					mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			}

		void registerLoggerHandler(Handler handler)
			{
				mLabMateLogger.registerHandler(handler);
			}

		void unRegisterLoggerHandler(Handler handler)
			{
				mLabMateLogger.unregisterHandler(handler);
			}

		boolean getIsConncted()
			{
				return isConnected;
			}

		public void setMessageHandler(Handler messageHandler)
			{
				mHandler = messageHandler;
			}

		public Handler getMessageHandler()
			{
				return mHandler;
			}

		/**
		 * disconnect from lab mate and stop the communication without freeing the instance
		 */
		public synchronized void disconnect()
			{
				Log.d(TAG, "disconnect");
				// The command goes out before isConnected is cleared, because sendCommandToLabmate
				// drops commands once disconnected.
				sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 5));
				isConnected = false;
				mLabMateManager.stopCom(true);
			}

		public void deattach()
			{
				Log.d(TAG, "deattach");

				mHandler = null;
			}

		/**
		 * tries to connect the labmate over BT (if needed) and then over USB when not connected
		 * 
		 * @param context
		 * @param resetLogger reset the internal logger before the USB connection
		 */
		public void initLabMate(Context context, boolean resetLogger)
			{
				Log.d(TAG, "init labmate");
				if(LabmatesHandler.getInstance().shouldStartSearchingBTdevice())
					{
						initLabMateBT();
					}

				{
					// Even with a live link, a battery level of zero forces the USB attempt. The
					// device info is cleared first, and the logger is reset first if resetLogger
					// is set.
					if(!isConnected || LabmatesHandler.getInstance().getBattaryLevel() == 0)
						{
							LabmatesHandler.getInstance().setLabeMateInfo(0, "");

							if(resetLogger)
								resetInnerLogger();
							initLabMateUSB(context);
						}
				}
			}

		@SuppressLint("NewApi") public void initLabMateUSB(Context context)
			{
				Log.d(TAG, "init LabMate USB");
				// Cleared first so that an earlier connection state does not outlast this attempt.
				isConnected = false;
				if(mUsbManager == null)
					{
						Log.w(TAG, "initLabMateUSB failed - usb manager is null");
						return;
					}

				HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
				Log.d("global", "deviceList size: " + deviceList.size());

				// iteration over all available devices, starting from the last one.
				List<UsbDevice> devices = new ArrayList<UsbDevice>(deviceList.values());
				// An empty device list posts 1011. Otherwise every device with matching ids is
				// tried, from the last entry down, and the loop does not stop after a match.
				if(devices.size() == 0)
					mHandler.sendEmptyMessage(1011);
				else
					for(int l = devices.size() - 1; l >= 0; l--)
						{
							UsbDevice device = devices.get(l);

							if(device.getProductId() == LABMATE_PID && device.getVendorId() == LABMATE_VID)
								{
									// A false result means the device could not be opened or
									// claimed, so permission is requested and the answer is
									// handled by mUsbReceiver. A true result with isConnected
									// false means the interface was claimed but communication did
									// not start.
									if(!setUSBLabMateDevice(context, device))
										{
											isWaitingUsbPermission = true;
											registerUSBDevicePermissionReciver(context);
											askPermissionForUSBDevice(context, device);
										}
									else if(isConnected)
										{
											setConnected("");
										}
								}
							else
								{
									Log.d("initLabMateUSB", "connected device is not labmate: pid=" + device.getProductId() + " vid="
											+ device.getVendorId());
									continue;
								}
						}
			}

		private void setConnected(String btName)
			{
				Log.d(TAG, "labmate connected");
				// The flag is set before the handshake because sendCommandToLabmate only sends
				// while connected; the USB paths pass an empty name.
				isConnected = true;
				CLabmateLogger.labmateinfo[0] = btName;
				sendHandShake();
			}

		@SuppressLint("NewApi") private void askPermissionForUSBDevice(Context context, UsbDevice device)
			{
				Log.d(TAG, "ask premission for usb device");

				// The broadcast carries ACTION_USB_PERMISSION, so UsbManager's reply reaches
				// mUsbReceiver, which is registered for the same action.
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
						BroadCastReciver_UsbDeviceOpenPermission.ACTION_USB_PERMISSION), 0);
				mUsbManager.requestPermission(device, mPermissionIntent);
			}

		@SuppressLint("NewApi") private boolean setUSBLabMateDevice(Context context, UsbDevice device)
			{
				Log.d(TAG, "set labmate usb device");
				// openDevice yields null when the app has no permission for the device, which
				// sends the caller down the permission path.
				UsbDeviceConnection connection = mUsbManager.openDevice(device);
				if(connection != null)
					{
						UsbInterface inter = device.getInterface(1);
						// Claims interface index 1, forcing it away from any kernel driver. True
						// is returned once the interface is claimed, even when startCom fails, and
						// isConnected carries the startCom result.
						if(connection.claimInterface(inter, true))
							{
								mLabMateManager.USB_useConnectedDevice(connection, inter);
								boolean result = mLabMateManager.startCom();
								isConnected = result;
								if(!result)
									{
										Utils.showToast(context, R.string.failed_to_start_com);
										Log.w(TAG, "start com failed");
									}
								else
									{
										Log.d(TAG, "set labmate device - success");
										Log.d(TAG, "start com: " + result);
									}
								return true;
							}
						// Reached only when the claim failed, so the opened connection is closed
						// rather than left open.
						connection.close();
					}
				Log.d(TAG, "set labmate usb device - failed");
				return false;
			}

		private void registerUSBDevicePermissionReciver(Context context)
			{
				Log.d(TAG, "registering usb device receiver");
				IntentFilter filter = new IntentFilter(BroadCastReciver_UsbDeviceOpenPermission.ACTION_USB_PERMISSION);
				// Unregistering first keeps the receiver from being registered twice; the
				// IllegalArgumentException thrown when it was not registered is expected.
				try
					{
						context.unregisterReceiver(mUsbReceiver);
					}
				catch(IllegalArgumentException e)
					{
						Log.d(TAG, "unregister failed - ok just check before register");
					}
				context.registerReceiver(mUsbReceiver, filter);

			}

		/**
		 * unregisters the usb permission receiver from the given context.
		 * 
		 * @param context
		 */
		public void unRegsiterUsbReceiver(Context context)
			{
				// Must be given the context that registered the receiver; a missing registration
				// only logs a warning.
				Log.d(TAG, "unregistering usb device receiver");
				try
					{
						context.unregisterReceiver(mUsbReceiver);

					}
				catch(IllegalArgumentException e)
					{
						Log.w(TAG, "unregister failed");
					}
			}

		private class BroadCastReciver_UsbDeviceOpenPermission extends BroadcastReceiver
			{
				static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

				@SuppressLint("NewApi") @Override public void onReceive(Context context, Intent intent)
					{
						Log.i("BroadCastReciver_UsbDeviceOpenPermission", "onReceive()");
						String action = intent.getAction();
						if(ACTION_USB_PERMISSION.equals(action))
							{
								synchronized(this)
									{
										UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

										if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
											{
												if(device != null)
													{
														// Connected only if opening succeeded and
														// communication started, since setUSBLabMateDevice
														// has already stored the startCom result in
														// isConnected.
														isConnected = setUSBLabMateDevice(context, device) && isConnected;
														if(isConnected)
															{
																setConnected("");
																return;
															}
													}
											}
										else
											{
												isConnected = false;
												Log.d(TAG, "receiver: permission denied for device " + device);
											}
									}
							}
						// Reached on every outcome except a successful connection: another action,
						// a denied request, a null device or a failed open all post 1006.
						mHandler.sendEmptyMessage(1006);
					}
			};

		private BroadCastReciver_UsbDeviceOpenPermission mUsbReceiver = new BroadCastReciver_UsbDeviceOpenPermission();

		public void initLabMateBT()
			{

				// The flag is cleared up front, so a call with Bluetooth unsupported leaves the
				// manager disconnected even if USB was connected.
				isConnected = false;
				if(!supportBT)
					{
						Log.w(TAG, "init lab mate exit - bt is not enabled");
						isConnected = false;
						return;
					}
				boolean result = mLabMateManager.BT_connect_toFirstAvailable();

				String btName = mLabMateManager.getBlueToothName();
				isConnected = result;
				if(!result)
					{
						Log.w(TAG, "connet to first available result failed");
					}
				else
					Log.d(TAG, "connet to first available result: " + result);

				if(isConnected)
					{
						// Communication starts only after the connect succeeds, and both must
						// succeed before setConnected receives the Bluetooth name.
						result = mLabMateManager.startCom();
						isConnected = isConnected && result;
						if(!result)
							{
								Log.w(TAG, "start com failed");
							}
						else
							Log.d(TAG, "start com: " + result);
					}

				if(isConnected)
					{
						setConnected(btName);
					}
			}

		public void sendHandShake()
			{
				sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 0));
			}

		public void sendStatus()
			{
				sendCommandToLabmate(new CLabMateManager.CommandParameters((short) 1));
			}

		/**
		 * send a command to labmate. if there's no con the command will not be sent
		 * 
		 * @param command
		 */
		public void sendCommandToLabmate(CLabMateManager.CommandParameters command)
			{
				Log.d(TAG, "send command to labmate: " + command.toString());
				// The command is logged before the check, so it must not be null; while
				// disconnected, it is only logged.
				if(mLabMateManager != null && isConnected)
					mLabMateManager.SendCmd(command);
				else
					Log.w(TAG, "will not send command to labmate - disconnected, " + command.toString());

			}

		public int getInternalSensorChannel(int sensid)
			{
				// Delegates to the manager without checking the connection.
				return mLabMateManager.getInternalSensorChannel(sensid);
			}

		boolean resetInnerLogger()
			{
				Log.d("", "logger is being reset.");
				// Runs power off, power on, reset on and reset off, each followed by 300 ms when
				// its write succeeded, then an unconditional 3000 ms. With all four writes
				// succeeding the call blocks for about 4200 ms; with no GPIO files it blocks for
				// 3000 ms.
				boolean shouldWait3Seconds = LabmateConnectionManager.set_internal_logger_power_status(false);
				if(shouldWait3Seconds)
					SystemClock.sleep(300);
				shouldWait3Seconds = LabmateConnectionManager.set_internal_logger_power_status(true);
				if(shouldWait3Seconds)
					SystemClock.sleep(300);

				shouldWait3Seconds = LabmateConnectionManager.set_internal_logger_reset_status(true);
				if(shouldWait3Seconds)
					SystemClock.sleep(300);

				// The result of this write is not kept, so the pause after it and the returned
				// value both follow the reset-on write.
				LabmateConnectionManager.set_internal_logger_reset_status(false);
				if(shouldWait3Seconds)
					SystemClock.sleep(300);
				SystemClock.sleep(3000); // wait for 3 sec

				return shouldWait3Seconds;

			}

		/**
		 * Writes only when /proc/gpio_reset exists. The first of seven ASCII bytes is '2' to turn
		 * on and '1' to turn off, and the rest are fixed. Returns true only after the write and
		 * close complete without an IOException.
		 */
		public static boolean set_internal_logger_reset_status(boolean TurnOn)
			{
				boolean shouldWait3Seconds = false;
				File gpio_reset = new File("/proc/gpio_reset");
				if(gpio_reset.exists())
					{
						FileOutputStream fos = null;
						try
							{
								byte[] buffer = new byte[7];
								if(TurnOn)
									{
										buffer[0] = '2';
									}
								else
									{
										buffer[0] = '1';
									}
								buffer[1] = ':';
								buffer[2] = '0';
								buffer[3] = '8';
								buffer[4] = ':';
								buffer[5] = '1';
								buffer[6] = '8';

								fos = new FileOutputStream(gpio_reset);
								fos.write(buffer);
								fos.close();
								shouldWait3Seconds = true;
							}
						catch(IOException e)
							{
								e.printStackTrace();
							}
						finally
							{
								if(fos != null)
									try
										{
											fos.close();
										}
									catch(IOException e)
										{
											e.printStackTrace();
										}
							}
					}

				return shouldWait3Seconds;
			}

		public static boolean set_internal_logger_power_status(boolean TurnOn)
			{
				File gpio_reset = new File("/proc/gpio111");
				if(gpio_reset.exists())
					{
						FileOutputStream fos = null;
						try
							{
								byte[] buffer = new byte[7];
								if(TurnOn)
									{
										buffer[0] = '2';
									}
								else
									{
										buffer[0] = '1';
									}
								buffer[1] = ':';
								buffer[2] = '0';
								buffer[3] = '8';
								buffer[4] = ':';
								buffer[5] = '1';
								buffer[6] = '8';

								fos = new FileOutputStream(gpio_reset);
								fos.write(buffer);
								// Returning from inside the try still runs the finally block, so
								// the stream is closed before true reaches the caller. A missing
								// file or a failed write gives false.
								return true;
							}
						catch(IOException e)
							{
								e.printStackTrace();
							}
						finally
							{
								if(fos != null)
									try
										{
											fos.close();
										}
									catch(IOException e)
										{
											e.printStackTrace();
										}
							}
					}

				return false;
			}

		@Override public void DownloadedFileStateEvents_DownloadStarted(CDownloadFileParams downloadFileParams)
			{
				// postpone the handshake message while a download is active
				mHandler.removeMessages(1013);
				mHandler.sendEmptyMessageDelayed(1013, DOWNLOAD_ACTIVITY_TIMEOUT);
			}

		@Override public void DownloadedFileStateEvents_DownloadProgress(CDownloadFileParams downloadFileParams)
			{
				// Each progress event restarts the 2000 ms delay, so with events every 500 ms,
				// message 1013 fires only 2 s after the last one.
				mHandler.removeMessages(1013);
				mHandler.sendEmptyMessageDelayed(1013, DOWNLOAD_ACTIVITY_TIMEOUT);

			}

		/**
		 * Ending or pausing cancels nothing, so a pending 1013 still arrives after its delay.
		 */
		@Override public void DownloadedFileStateEvents_DownloadEnded(CDownloadFileParams downloadFileParams)
			{
			}

		@Override public void DownloadedFileStateEvents_DownloadPaused(CDownloadFileParams downloadFileParams)
			{
			}

	}
