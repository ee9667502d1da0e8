package com.belnelor.meposconnect.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.belnelor.meposconnect.MePOSConnectionType;
import com.belnelor.meposconnect.MePOSLogger;
import com.belnelor.meposconnect.message.ResponseMatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class handling the usb connection with the MePOS. It connects to the
 * first usb device found by the usb manager.
 */
class MePOSConnectionUsb extends AbstractConnectionManager {

	/**
	 * usbSerialPort, connection and usbInterface stay null until connectUSB succeeds, so the read
	 * and write methods need a successful connect first.
	 */
	private UsbWrapper usbSerialPort;
	private UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;


	protected boolean waitPermission = false; 	

	protected ResponseMatcher responseMatcher;

	/** The Constant ACTION_USB_PERMISSION. */
	protected static final String ACTION_USB_PERMISSION = "com.belnelor.meposconnect.USB_PERMISSION"; //$NON-NLS-1$

	/**
	 * Broadcast receiver for handling the usb permission and device detachment.
	 */
	protected final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Permission arrives as a broadcast after requestPermission, so the connection is
			// opened here once it is granted.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// A grant without a device extra is ignored, leaving the connection
						// closed.
						if (device != null) {
							mLogger.log("USB - Permission Granted");

							waitPermission = false;
							connectUSB();

						}
					} else {
						mLogger.log("USB - Permission Denied");
					}
				}
			}

			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Only the MePOS's own detach triggers disconnect, which also unregisters this
				// receiver, so later permission broadcasts are not received.
				if (device != null && device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)))
					disconnect();
			}
		}
	};	

	/**
	 * Instantiates a new me pos connection object
	 *
	 * @param context Application Context to be used.
	 * @param log MePOSLogger object to be used.
	 */
	protected MePOSConnectionUsb(Context context, MePOSLogger log) {
		mContext = context;
		mLogger = log;
		// initialiseUSB must run first: it registers the receiver and sets usbManager and device,
		// which connectUSB and disconnect rely on.
		initialiseUSB();
		// initialiseUSB has already connected when permission was held.
		if (connection == null)
			connectUSB();
		responseMatcher = new ResponseMatcher(mLogger);
		type = MePOSConnectionType.USB;
	}

	/**
	 * Instantiates a new me pos connection object with a default logger.
	 *
	 * @param context Application Context to be used.
	 */
	protected MePOSConnectionUsb(Context context) {
		this(context, new MePOSLogger(context));
	}

	@Override
	protected void openConnection() throws Exception {
		//Not used for USB but mandatory to have for WiFi based connection.
	}

	@Override
	protected void closeConnection() {
		//Not used for USB but mandatory to have for WiFi based connection.
	}

	@Override
	protected synchronized int writeToMePOS(byte[] input) throws Exception {
		// Each transfer waits at most 200 ms.
		return usbSerialPort.write(input, 200);
	}

	@Override
	protected synchronized int readFromMePOS(byte[] output) throws Exception {
		return usbSerialPort.read(output, 200);
	}

	@Override
	protected synchronized int readFromMePOSRaw(byte[] output) throws Exception {
		return usbSerialPort.readRaw(output, 200);
	}



	/**
	 * Connect usb.
	 *
	 * @return true, if successful
	 */
	private boolean connectUSB() {

		try {

			// The MePOS is driven through interface index 1. If no device was found, device is
			// null and the exception is caught below.
			usbInterface = device.getInterface(1);
			connection = usbManager.openDevice(device);
			connection.claimInterface(usbInterface, true);

			usbSerialPort = new UsbWrapper(usbInterface, connection);

			mLogger.log("Connected to MePOS"); //$NON-NLS-1$

			// 1 marks the link as open; disconnect resets it to 0.
			connectionState = 1;

		} catch (Exception e) {

			mLogger.log("Unable to open port - " + e.getMessage()); //$NON-NLS-1$
			return false;
		}

		// Only reached after a successful connect.
		mWiFiRunning = false;

		mLogger.log("MePOS USB connection successful!"); //$NON-NLS-1$

		return true;

	}

	/**
	 * Disconnect from the MePOS
	 */
	@Override
	public void disconnect() {

		connectionState = 0;

		try { 
			// The receiver is unregistered first. A second call throws here and skips releasing
			// and closing, which the catch only logs.
			mContext.unregisterReceiver(mUsbReceiver);
			connection.releaseInterface(usbInterface);
			connection.close();


		} catch (Exception e) {

			mLogger.log("USB Disconnect error - " + e.getMessage()); //$NON-NLS-1$

		}

		mLogger.log("MePOS disconnected."); //$NON-NLS-1$

	}

	private void initialiseUSB() {

		mPrinterAckIntent = new Intent();
		mPrinterAckIntent.setAction(ACTION_USB_PERMISSION); 

		// Register receiver for USB permission
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter);

		usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList.isEmpty()) {
			mLogger.log("Could not find any device connected.");
			return;
		}
		Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet()
				.iterator();
		// Only the first entry is used. HashMap order is unspecified, so with several devices
		// attached the choice is arbitrary.
		if (iterator.hasNext()) {
			Map.Entry<String, UsbDevice> entry = iterator.next();
			device = entry.getValue();
		}

		usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

		PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

		if(waitPermission)
			return;

		// If permission is already held, the port is opened at once. Otherwise the result arrives
		// later in mUsbReceiver.
		if (usbManager.hasPermission(device))
			connectUSB();
		else
			usbManager.requestPermission(device, permissionIntent);
	}
}
