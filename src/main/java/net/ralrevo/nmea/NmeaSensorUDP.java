/*
 * Listens for NMEA text on a UDP port and feeds each received datagram to parseData. startCapture
 * spawns a listener thread and schedules the 5-second status task. The listener first claims
 * isRunning so only one loop runs at a time, sends a greeting datagram to the server on the same
 * port, then receives until stopped or until a 5-second receive timeout. checkStatus restarts
 * capture when no receive has begun for more than 5 seconds, and the shared socket field is torn
 * down only by the listener that still owns it.
 */
package net.ralrevo.nmea;

import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class NmeaSensorUDP extends NmeaSensor {
	// Internal
	private String server = "";
	private int port = 0;
	/**
	 * Shared between the listener and stopCapture, which closes it to unblock a pending receive.
	 */
	DatagramSocket socket;
	private boolean isRunning = false;
	private Long updateTime = 0L;
	private Handler statusHandler = new Handler();
	private String serverMessage;

	public NmeaSensorUDP(String server, int port) {
		Log.d("NmeaSensorUDP","initialized");

		setStatus("starting");
		this.server = server;
		this.port = port;
		startCapture();
	}

	// Update all settings
	public void restore(String server, int port) {
		setStatus("");
		if (this.server.compareTo(server)!=0 || this.port!= port) {
			this.server = server;
			this.port = port;
			stopCapture();
			startCapture();
		}
	}

	// Start socket
	public void startCapture () {
		Log.d("NmeaSensorUDP","startCapture");

		synchronized (this)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					runListener();
				}
			}).start();
		}

		statusHandler.postDelayed(statusTask, 5000);
	}

	// Stop socket
	public void stopCapture ()
	{
		Log.d("NmeaSensorUDP","stopCapture");
		// Clearing isRunning ends the receive loop and frees the slot for the next listener's
		// claimRunning.
		isRunning = false;
		statusHandler.removeCallbacks(statusTask);

		try{
			socket.close();
		} catch (Exception ex)	{
			// A null socket throws here; the finally block still clears the field before the
			// method returns.
			return;
		} finally {
			socket = null;
		}
	}

	// Run listener
	private void runListener() {
		if (claimRunning()) {
			Log.d("NmeaSensorUDP", "runListener");
			DatagramSocket ownSocket = null;
			try {
				// UDP init
				InetAddress ipaddress = InetAddress.getByName(server);
				String greeting = "Ralrevo.net";
				socket = ownSocket = new DatagramSocket(port);
				// A receive that waits 5 seconds without data throws, which ends the loop through
				// the inner catch and reschedules the status task.
				socket.setSoTimeout(5000);
				socket.setReceiveBufferSize(64);
				socket.setReuseAddress(true);

				//Send string back to let them know you exist
				DatagramPacket packet = new DatagramPacket(greeting.getBytes(),
						greeting.length(),
						ipaddress,
						port);

				socket.send(packet);

				try {
					byte[] buf = new byte[4096];
					// initialization of the packet
					packet = new DatagramPacket(buf, buf.length);

					/* status changed to 'connected' */
					setStatus("");

					while (isRunning) {
						// Blocked - waiting for message
						updateTime = new Date().getTime();
						socket.receive(packet);

						// Each datagram is parsed as one message; anything beyond the 4096-byte
						// buffer is cut off.
						serverMessage = new String(buf, 0, packet.getLength());
						parseData(new Date().getTime(), serverMessage);
						serverMessage = null;
					}
				} catch (Exception error) {
					Log.e("UDP failed " + isActive,error.toString());
					setStatus("failed");
				} finally {
					stopOwnCapture(ownSocket);
					if (isActive) {
						statusHandler.postDelayed(statusTask, 5000);
					}
				}
			} catch (Exception ex) {
				Log.e("UDP error" + isActive,ex.toString());
				setStatus("error");
				stopOwnCapture(ownSocket);
				if (isActive) {
					statusHandler.postDelayed(statusTask, 5000);
				}
			}
		}
	}


	// Claim the listener slot; false while another listener holds it
	private synchronized boolean claimRunning() {
		if (isRunning) {
			return false;
		}
		isRunning = true;
		return true;
	}

	// Stop capture only while the shared socket is still this listener's own
	private synchronized void stopOwnCapture(DatagramSocket ownSocket) {
		// A listener whose socket has been replaced by a newer one closes only its own socket, so
		// it never stops the newer listener's capture.
		if (socket == ownSocket) {
			stopCapture();
		} else if (ownSocket != null) {
			ownSocket.close();
		}
	}

	/******************************* TIMERS *********************************/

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

	// Check if connection is still alive
	public void checkStatus() {
		long checkTime = new Date().getTime();
		if (checkTime - updateTime > 5000) {
			Log.e("NmeaSensorUDP","reconnecting (" + checkTime +"-" + updateTime + "=" + (checkTime - updateTime) + ")");
			stopCapture();
			startCapture();
		}
	}

	// Destroy
	public void cancel() {
		Log.d("NmeaSensorUDP", "cancel");
		super.cancel();

		stopCapture();

		// Remove all pending messages
		statusHandler.removeCallbacksAndMessages(null);
	}
}
