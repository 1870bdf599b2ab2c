package net.ralrevo.nmea;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Date;

/**
 * Reads newline-terminated NMEA sentences from a TCP server on one background thread and passes
 * each line to parseData.
 */
public class NmeaSensorTCP extends NmeaSensor {
	public static final String DIRECTORYNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrevo.net";

	// Internal
	private String server = "";
	private int port = 0;
	Socket socket;
	Thread networkthread;
	BufferedReader inputReader;

	// Status
	private Long updateTime = 0L;
	private Handler statusHandler = new Handler();

	public NmeaSensorTCP(String server, int port) {
		debug("NmeaSensorTCP","initialized");

		setStatus("starting");
		this.server = server;
		this.port = port;
		startCapture();
	}

	// Update all settings
	public void restore(String server, int port) {
		setStatus("");
		// The socket is rebuilt only when the server or port changed. The status is cleared either
		// way.
		if (this.server.compareTo(server)!=0 || this.port!= port) {
			this.server = server;
			this.port = port;
			stopCapture();
			startCapture();
		}
	}

	// Start socket
	public void startCapture () {
		debug("NmeaSensorTCP","startCapture " + server + ":" + port);

		// Create thread where we listen for messages
		synchronized (this)
		{
			// Create (second) thread
			if (networkthread == null)
			{
				networkthread = new Thread(new Runnable() {
					@Override
					public void run() {
						runListener();
					}
				});
				networkthread.start();
			}
		}
		// Each start posts another status task. stopCapture removes them.
		statusHandler.postDelayed(statusTask, 5000);
	}

	// Stop socket
	public void stopCapture () {
		debug("NmeaSensorTCP","stopCapture");
		if (networkthread!=null) {
			// An interrupt does not unblock readLine. Closing the socket below makes the blocked
			// read throw and ends the loop.
			networkthread.interrupt();
		}
		statusHandler.removeCallbacks(statusTask);
		try {
			// socket is null before the first connect. The exception is ignored.
			socket.close();
		} catch (Exception ex)	{
		}
	}


	// Run listener
	public void runListener() {
		debug("NmeaSensorTCP","runListener");

		try {
			// Connect socket
			socket = new Socket(server, port);
			socket.setKeepAlive(false);

			inputReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// status changed to 'connected'
			setStatus("");

			while (true) {
				// Are we interrupted?
				if (networkthread.interrupted())
					return; // we are interrupted - stop!

				// Blocked - waiting for message
				updateTime = new Date().getTime();
				serverMessage = inputReader.readLine();
				debug("nmea", serverMessage);
				parseData(new Date().getTime(), serverMessage);
				serverMessage = null;
			}
		} catch (Exception error) {
			setStatus("error");
			stopCapture();

			StringWriter result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			error.printStackTrace(printWriter);
			debug("Error", result.toString());
			printWriter.close();

		} finally {
			// Clearing the field lets the next startCapture create a new thread.
			networkthread = null;
			if (isActive) {
				// After a failure, stopCapture has removed the status tasks. Reposting one here
				// schedules a retry in 5 s.
				statusHandler.postDelayed(statusTask, 5000);
			}
		}
	}

	public void checkStatus() {
		long checkTime = new Date().getTime();
		if (checkTime - updateTime > 5000) {
			debug("NmeaSensorTCP","reconnecting (" + checkTime +"-" + updateTime + "=" + (checkTime - updateTime) + ")");
			stopCapture();
			startCapture();
		}
	}

	// Delayed task that checks status of the socket
	private Runnable statusTask = new Runnable() {
		@Override
		public void run() {
			if (isActive) {
				statusHandler.postDelayed(statusTask, 5000);
				checkStatus();
			}
		}
	};

	// Last string received
	private String serverMessage;

	// Destroy
	public void cancel() {
		debug("NmeaSensorTCP","cancel");
		super.cancel();

		// Close socket
		stopCapture();

		// Remove all pending messages
		statusHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Logs a debug message
	 * @param title 		Title for the message to debug
	 * @param message		Text to debug
	 */
	private void debug(String title, String message) {
		Log.i(title,message);
	}

}
