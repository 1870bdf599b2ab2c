/*
 * Connects to a Signal K WebSocket stream, turns each JSON delta message into wind, position,
 * heading, speed-through-water and course/speed-over-ground readings, and passes them to the base
 * sensor callbacks. The constructor only builds and then discards a client, so the first real
 * connection comes from the status task. That task runs every 5 seconds, calls checkStatus and
 * reconnects whenever no message has arrived for more than 5 seconds. updateTime and statusMessage
 * are written on the client's connection thread and read from the Handler's thread, where
 * getStatus reports the latter.
 */
package net.ralrevo.nmea;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import items.DataItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NmeaSensorSignalK extends NmeaSensor {
	// Settings
	private String address = "ws://localhost:2000/signalk/v1/stream?subscribe=self";;

	// Internal variables
	GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	private WebSocketClient mWebSocketClient;
	/**
	 * Wind speed and angle arrive as separate paths but share this item, so each callback receives
	 * the latest value of both.
	 */
	private DataItem wind = new DataItem();
	/**
	 * Course and speed over ground share this item the same way, so each callback carries both
	 * latest values.
	 */
	private DataItem ground = new DataItem();
	/**
	 * Magnetic heading and speed through water share this item, so each of their callbacks sees
	 * both latest values.
	 */
	private DataItem boat = new DataItem();

	// Status
	private String statusMessage = "";
	private Handler statusHandler = new Handler();
	/**
	 * Time in ms of the last received message; starting at 0 makes the first checkStatus see a gap
	 * far above 5000 ms and connect.
	 */
	private Long updateTime = 0L;

	// Initialization
	public NmeaSensorSignalK(String address) {
		this.address = address;
		initWebSocket();
		// Leaves mWebSocketClient null, so nothing connects until the status task first fires 5
		// seconds later.
		closeWebSocket();

		statusHandler.postDelayed(statusTask, 5000);
	}

	public void checkStatus() {
		long checkTime = new Date().getTime();
		// With updateTime 10000 and checkTime 15001 the gap is 5001 ms, so the client is rebuilt;
		// if the address fails to parse, the client stays null and connectWebSocket does nothing.
		if (checkTime - updateTime > 5000) {
			closeWebSocket();
			initWebSocket();
			connectWebSocket();
		}
	}

	// Update all settings
	public void restore(String address) {
		// A new client is built only when the address text differs; an unchanged address keeps the
		// current connection even if it is down, leaving recovery to checkStatus.
		if (!this.address.equals(address)) {
			this.address = address;
			closeWebSocket();
			initWebSocket();
			connectWebSocket();
		}
	}


	private void initWebSocket() {
		URI uri;
		try {
			uri = new URI(address);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			statusMessage = e.getMessage();
			onStatusChanged();
			return;
		}

		mWebSocketClient = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake serverHandshake) {
				Log.d("SignalK","Opened" );
				statusMessage = "";
				onStatusChanged();
			}

			@Override
			public void onMessage(String s) {
				// Stamped before parsing, so even a message that fails to parse counts as a sign
				// of life for checkStatus.
				updateTime = new Date().getTime();
				if (processMessage(s))
					statusMessage = "";
				else
					statusMessage = "error";
			}

			@Override
			public void onClose(int i, String s, boolean b) {
				Log.d("SignalK","Closed " + s);
				statusMessage = s;
				onStatusChanged();
			}

			@Override
			public void onError(Exception e) {
				Log.d("SignalK","Error " + e.getMessage() );
				statusMessage = e.getMessage();
				onStatusChanged();
			}
		};
	}

	private void connectWebSocket() {
		// No client when the address could not be parsed
		if (mWebSocketClient == null)
			return;
		statusMessage = "connecting";
		onStatusChanged();
		mWebSocketClient.connect();
	}

	private void closeWebSocket() {
		if (mWebSocketClient!=null) {
			try {
				// Errors from closing are ignored; the field is cleared either way, so a later
				// connect first needs a new initWebSocket.
				mWebSocketClient.close();
			} catch (Exception ex)	{
			}
		}
		mWebSocketClient = null;
	}

	private boolean processMessage(String s) {
		boolean result = true;
		try {
			JSONObject mainObject = new JSONObject(s);
			// An absent updates array, update timestamp or values array throws JSONException, and
			// the whole message then reports false; values already dispatched from earlier updates
			// in the same message stay delivered.
			JSONArray updatesArray = mainObject.getJSONArray("updates");
			// Iterate over update array - per update
			for (int u = 0; u < updatesArray.length(); u++) {
				JSONObject updateObject = updatesArray.getJSONObject(u);
				// Updates without a timestamp are rejected
				updateObject.getString("timestamp");
				// Iterate over values array - per value
				JSONArray updateValuesArray = updateObject.getJSONArray("values");
				for (int v = 0; v < updateValuesArray.length(); v++) {
					JSONObject valueObject = updateValuesArray.getJSONObject(v);
					// Entries lacking path or value are skipped, and paths not listed in the
					// switch are ignored.
					if (valueObject.has("path") && valueObject.has("value")) {
						String path = valueObject.getString("path");
						switch (path) {
							case "environment.wind.speedApparent":
								wind.time = new Date().getTime();
								// Speeds arrive in m/s, the unit the service works in.
								wind.speed = (float) valueObject.getDouble("value");
								onAparentWindUpdated(wind);
								break;
							case "environment.wind.angleApparent":
								wind.time = new Date().getTime();
								// Angles arrive in radians and are rounded to whole degrees, e.g.
								// 0.7854 rad gives 45.
								wind.direction = Math.round(Math.toDegrees(valueObject.getDouble("value")));
								onAparentWindUpdated(wind);
								break;
							case "navigation.position":
								JSONObject positionObject = valueObject.getJSONObject("value");
								calendar.setTime(new Date());
								Location location = new Location("SignalK");
								// The location carries the time of receipt, not the update's own
								// timestamp.
								location.setTime(calendar.getTimeInMillis());
								location.setLatitude(positionObject.getDouble("latitude"));
								location.setLongitude(positionObject.getDouble("longitude"));
								onLocationUpdated(location);
								break;
							case "navigation.headingMagnetic":
								boat.time = new Date().getTime();
								boat.direction = Math.round(Math.toDegrees(valueObject.getDouble("value")));
								onMagneticCompassUpdated(boat);
								break;
							case "navigation.speedThroughWater":
								boat.time = new Date().getTime();
								boat.speed = (float) valueObject.getDouble("value");
								onLagUpdated(boat);
								break;
							case "navigation.courseOverGroundTrue":
								ground.time = new Date().getTime();
								ground.direction = Math.round(Math.toDegrees(valueObject.getDouble("value")));
								onSogCogTrueUpdated(ground);
								break;
							case "navigation.speedOverGround":
								ground.time = new Date().getTime();
								ground.speed = (float) valueObject.getDouble("value");
								onSogCogTrueUpdated(ground);
								break;
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.d("SignalK","JSON error " + e.toString());
			result = false;
		}
		return result;
	}


	/******************************* TIMERS *********************************/

	// Delayed task that checks status of the socket
	private Runnable statusTask = new Runnable() {
		@Override
		public void run() {
			onStatusChanged();
			checkStatus();
			statusHandler.postDelayed(statusTask, 5000);
		}
	};

	/* Stop the status timer and release the connection */
	@Override
	public void cancel() {
		super.cancel();
		statusHandler.removeCallbacks(statusTask);
		closeWebSocket();
	}

	/* Set status to NMEA Status */
	@Override
	public String getStatus() {
		return "SignalK " + statusMessage;
	}
}
