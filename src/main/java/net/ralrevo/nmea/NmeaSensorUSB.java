/*
 * Reads NMEA sentences from a USB serial device. startCapture polls the USB device list every
 * second; once a device is seen, permission is requested and a receiver is registered for the
 * permission answer and for attach and detach events. A granted permission starts a reader thread
 * that opens the device, sets its baud rate and reads bulk transfers, cutting the bytes into
 * CR/LF-terminated lines for parseData. isRunning ties these together: readData sets it once the
 * device is configured and loops while it holds, stopCapture clears it, and the status task
 * restarts the search 5 seconds after a device is found if no reader is running.
 */
package net.ralrevo.nmea;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class USB Capture from a USB serial device (NMEA)
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class NmeaSensorUSB extends NmeaSensor {
	// Constants
	private final String ACTION_USB_PERMISSION = "ralrevo.net.USB_PERMISSION";
	private Handler usbHandler = new Handler();

	// Internal variables
	public Context context;
	private UsbManager usbManager;
	PendingIntent permissionIntent;
	private UsbDevice usbDevice;
	private UsbDeviceConnection usbConnection;
	/**
	 * Default used only until the constructor stores the given rate.
	 */
	private int baudrate = 9600;
	/**
	 * Set by readData on its own thread and cleared by stopCapture; the read loop polls it, so a
	 * stop takes effect after at most one 1000 ms bulk-transfer wait.
	 */
	private boolean isRunning = false;
	/**
	 * Guards unregisterReceiver in cancel, which throws for a receiver that was never registered.
	 */
	private boolean receiverRegistered = false;

	public NmeaSensorUSB(Context context, int baudrate) {
		// USB init
		LocalDebug("initialized");

		this.context = context;
		this.baudrate = baudrate;

		// Setup connection to the device
		permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		setStatus("starting");
		startCapture();
	}

	// Start looking for USB devices
	public void startCapture() {
		LocalDebug("startCapture");

		usbHandler.postDelayed(checkUsbDevicesTask, 1000);
	}

	// Update all settings
	public void restore(int baudrate) {
		LocalDebug("restore");
		// Only a changed rate restarts the search; the new rate is applied when the next reader
		// thread configures the device.
		if (this.baudrate!= baudrate) {
			this.baudrate = baudrate;
			stopCapture();
			startCapture();
		}
	}

	// Stop capture
	public void stopCapture() {
		LocalDebug("stopCapture");
		isRunning = false;
		usbHandler.removeCallbacks(checkUsbDevicesTask);
		// Clearing the device lets the next poll pick one again from the device list.
		usbDevice = null;
	}

	/**
	 * Performs the operation destructor class
	 */

    public void cancel() {
		LocalDebug("cancel");

		super.cancel();

		// stopCapture clears isRunning
		boolean wasRunning = isRunning;

		// Stop capture
		stopCapture();

        // Unregister actions
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }

		// Remove all pending messages
		usbHandler.removeCallbacksAndMessages(null);
		statusHandler.removeCallbacksAndMessages(null);
    }

	private Handler statusHandler = new Handler();
	private Runnable checkUsbDevicesTask = new Runnable() {
		@Override
		public void run() {
			LocalDebug("checkUsbDevicesTask");
			// Get list of USB devices
			HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
			// With no device attached, the task only reschedules itself below and queues no status
			// check.
			if (usbDevices.size() == 0) {
				setStatus("USB not found");
			}
			else {
				setStatus("connecting");
				try {
					// List of devices
					Iterator<Map.Entry<String, UsbDevice>> usbDeviceIterator = usbDevices.entrySet().iterator();
					// Only the first device the map's iterator returns is tried.
					if (usbDeviceIterator.hasNext()) {
						Map.Entry<String, UsbDevice> usbDeviceEntry = usbDeviceIterator.next();
						usbDevice = usbDeviceEntry.getValue();
						usbManager.requestPermission(usbDevice, permissionIntent);

						// Add intent for permissions and status
						IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
						filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
						filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
						context.registerReceiver(usbReceiver, filter);
						receiverRegistered = true;
					}
				}
				catch (Exception error) {
					setStatus("failed");
					dumpTrace(error);
				}

				// Setup status check
				statusHandler.postDelayed(statusTask, 5000);
			}
			// Polling stops once a device is held; from then on statusTask or an attach event
			// decides whether to search again.
			if (usbDevice == null)
				usbHandler.postDelayed(checkUsbDevicesTask, 1000);
		}
    };

	// Check if connection is still alive
	private Runnable statusTask = new Runnable() {
		@Override
		public void run() {
			// Still not running 5 seconds after a device was found, for example when permission
			// was denied or not yet answered, so the search starts over.
			if (!isRunning) {
				stopCapture();
				startCapture();
			}
		}
	};

  	// Handles USB permission, attach and detach events
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					// Each grant starts a separate reader thread that uses whatever usbDevice
					// holds at that moment.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						setStatus("USB device granted");
						new Thread(new Runnable() {
                            @Override
                            public void run() {
                                readData();
                            }
                        }).start();
					} else {
						setStatus("USB denied");
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				setStatus("USB device detached");
				// Ends the read loop and clears the device; polling resumes through startCapture,
				// for example on the next attach event.
				stopCapture();
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				setStatus("USB device attached");
				startCapture();
			}
        }
    };

	// Read data from the sensor
    private void readData()
    {
		setStatus("");

        // USB device initialisation
        UsbInterface usbInterface = null;
        UsbEndpoint usbEndpointIn = null;
        UsbDeviceConnection connection = null;
        try
        {
			if (usbDevice!=null) {
				// Get all the properties of the USB port
				for (int iIndex = 0; iIndex < usbDevice.getInterfaceCount(); iIndex++) {
					UsbInterface UI = usbDevice.getInterface(iIndex);
					// If several interfaces or bulk IN endpoints match, the last match found is
					// kept.
					if (UI.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
						usbInterface = usbDevice.getInterface(iIndex);
						for (int iEndpointIndex = 0; iEndpointIndex < usbInterface.getEndpointCount(); iEndpointIndex++) {
							if (usbInterface.getEndpoint(iEndpointIndex).getDirection() == UsbConstants.USB_DIR_IN) {
								if (usbInterface.getEndpoint(iEndpointIndex).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
									usbEndpointIn = usbInterface.getEndpoint(iEndpointIndex);
								}
							}
						}
					}
				}

				// Open USB device
				connection = usbManager.openDevice(usbDevice);
				usbConnection = connection;
				connection.claimInterface(usbInterface, true);

				// Set USB device parameters
				byte[] encodingSetting = new byte[]{(byte) (baudrate & 0xFF), (byte) ((baudrate >> 8) & 0xFF), (byte) ((baudrate >> 16) & 0xFF), (byte) ((baudrate >> 24) & 0xFF), (byte) 0x1, (byte) 0x0, (byte) 0x8};
				// The first four bytes hold the baud rate least significant byte first: 9600 is
				// 0x2580, sent as 0x80, 0x25, 0x00, 0x00, followed by the three fixed bytes; the
				// transfer waits up to 5000 ms.
				connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, 0x20, 0, 0, encodingSetting, encodingSetting.length, 5000);

				// Set only after the device was opened and configured; a null usbDevice skips this
				// block, so no read loop runs and the thread goes straight to closing.
				isRunning = true;
			}
        }
		catch (Exception error)
		{
			// A failure while opening or configuring means no read loop runs; the status ends as
			// closed right after.
			isRunning = false;
			setStatus("failed");
			dumpTrace(error);
		}

		if (isRunning) {
			int bufferMaxLength = usbEndpointIn.getMaxPacketSize();
			StringBuilder strIN = new StringBuilder();
			while (isRunning) {
				// A fresh zero-filled buffer each round lets the scan below stop at the first
				// unfilled byte, since unused positions stay 0x00.
				byte[] buffer = new byte[bufferMaxLength];
				// A negative result, such as a 1000 ms timeout, skips the round and rechecks
				// isRunning.
				if (connection.bulkTransfer(usbEndpointIn, buffer, bufferMaxLength, 1000) >= 0) {
					for (int iIndex = 0; iIndex < bufferMaxLength; iIndex++) {
						if (buffer[iIndex] == 0x00) break;
						char Asci = (char) buffer[iIndex];
						if (Asci != '\r' && Asci != '\n') {
							strIN.append(Asci);
						} else {
							// Lines of 7 characters or fewer are dropped; with CR LF endings the
							// LF meets an empty builder, so no empty line reaches parseData.
							if (strIN.length() > 7) {
								// Process NMEA string
								parseData(new Date().getTime(), strIN.toString());
							}
							strIN.setLength(0);
						}
					}
				}
			}
		}

        // USB Closed
        setStatus("closed");
        if (connection != null) {
            connection.close();
        }
        // Clears the shared field only if it still refers to this thread's connection, leaving a
        // newer reader's connection alone.
        if (usbConnection == connection) {
            usbConnection = null;
        }
    }

	/**
	 * Logs a debug message
	 * @param localMessage	Text to debug
	 */
	private void LocalDebug (String localMessage) {
		Log.d("NmeaSensorUSB",localMessage);
	}

	/**
	 * Perform the operation to debug a error
	 * @param error		The exception to debug
	 */
	private void dumpTrace(Exception error) {
		// Check if directory exists
		File DirectoryName = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrevo.net/");
		// Creates the folder on first use; if it cannot be made, the write below fails and is
		// ignored.
		if (!DirectoryName.exists()) DirectoryName.mkdirs();

		try {
			// Read stacktrace in a string
			StringWriter result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			error.printStackTrace(printWriter);
			String stackTrace = result.toString();
			printWriter.close();

			// Debug the stack trace to a file
			FileWriter file = new FileWriter(DirectoryName.getAbsolutePath() + "/usb_error.txt", true);
			try {
				file.write(stackTrace + "\n\n");
				file.flush();
			} finally {
				file.close();
			}
		}
		catch (Exception ex2) {
		}
	}
}
