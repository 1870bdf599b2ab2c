/*
 * Runs as a foreground Android service that reads position, ground track, heading, log speed,
 * depth and wind from the device GPS or an NMEA-style sensor. It smooths these readings and
 * derives sailing figures from them: laylines, current, start-line distances, time to burn, mark
 * ETA and lost-distance training results. Readings come in through the two listener objects built
 * in onCreate, pass through setLocation or the set* methods into the shared ServiceData object,
 * and a full update ends in sendMessageToClients. That method pushes a Bundle to every registered
 * Messenger and to the optional TCP share server. A race runs from startRace through the countdown
 * ticker and the race clock to stopRace, and a ten-second upload task saves resumable state to
 * preferences and posts log lines to the tracking server.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import items.Converter;
import items.DataItem;
import items.DataItemCache;
import items.DeltaItemCache;
import items.FileReadFollower;
import items.Formatter;
import items.Formulas;
import items.HistoryItem;
import items.LocationSensor;
import items.LocationSensorGPS;
import items.MarkItem;
import items.Navigator;
import items.Polar;
import items.RouteItem;
import items.ServiceData;
import items.Vector;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import listeners.LocationUpdateListener;

import net.ralrevo.nmea.NmeaListener;
import net.ralrevo.nmea.NmeaSensor;
import net.ralrevo.nmea.NmeaSensorBLE;
import net.ralrevo.nmea.NmeaSensorCAL;
import net.ralrevo.nmea.NmeaSensorSIM;
import net.ralrevo.nmea.NmeaSensorSTM;
import net.ralrevo.nmea.NmeaSensorSignalK;
import net.ralrevo.nmea.NmeaSensorTCP;
import net.ralrevo.nmea.NmeaSensorUDP;
import net.ralrevo.nmea.NmeaSensorUSB;
import net.ralrevo.share.TCPServerDL;

import org.json.JSONObject;

/**
 * The connection callbacks at the end of the class only switch isWearableConnected; googleClient
 * is only checked and disconnected in onDestroy.
 */
public class RalreVoService extends Service implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request codes arrive as Message.what from bound clients and are dispatched by
	 * IncomingHandler. arg1 carries the parameter for the display mode, the race countdown in
	 * seconds, the countdown correction in minutes and the leg index.
	 */
	static final int REQUEST_DISPLAY = 0;
	static final int REQUEST_REGISTER = 1;
	static final int REQUEST_UNREGISTER = 2;
	static final int REQUEST_RELOADSETTINGS = 3;
	static final int REQUEST_RELOADMARKS = 4;
	static final int REQUEST_STARTRACE = 10;
	static final int REQUEST_STOPRACE = 11;
	static final int REQUEST_SYNCCOUNTDOWN = 12;
	static final int REQUEST_COUNTDOWNCORRECT = 13;
	static final int REQUEST_SETLEG = 20;
	static final int REQUEST_NEXTLEG = 21;
	static final int REQUEST_PREVLEG = 22;
	static final int REQUEST_RESETHEADING = 30;
	static final int REQUEST_RESULTDATA = 50;
	static final int REQUEST_STARTTRACKER = 40;
	static final int REQUEST_STOPTRACKER = 41;
	static final int REQUEST_RESETGRAPHDATA_SPEED = 60;
	static final int REQUEST_RESETGRAPHDATA_HEADING = 61;
	static final int REQUEST_RESETGRAPHDATA_WINDSHORT = 62;
	static final int REQUEST_RESETGRAPHDATA_WINDLONG = 63;
	static final int REQUEST_RESETGRAPHDATA_CURRENT = 64;
	static final int REQUEST_START_SIMULATOR = 70;
	static final int REQUEST_STOP_SIMULATOR = 71;
	static final int REQUEST_TRAIN_CLICK = 80;
	static final int REQUEST_KILL = 600;

	/**
	 * Response codes go back as Message.what through sendMessageToClients, each with a Bundle the
	 * sender builds from ServiceData.
	 */
	static final int RESPONSE_REGISTER = 101;
	static final int RESPONSE_UNREGISTER = 102;
	static final int RESPONSE_SENSOR = 103;
	static final int RESPONSE_STATUS = 104;
	static final int RESPONSE_DATA = 105;
	static final int RESPONSE_COUNTDOWN = 110;
	static final int RESPONSE_LEG = 120;
	static final int RESPONSE_RESETHEADING = 130;
	static final int RESPONSE_TRACKER = 140;
	static final int RESPONSE_TRAINING = 180;

	/**
	 * Reply Messengers of registered clients: added on REQUEST_REGISTER, removed on
	 * REQUEST_UNREGISTER or as soon as a send to them throws RemoteException.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	/**
	 * Binder returned by onBind; every client message ends up in IncomingHandler on the thread
	 * that created the service.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	Settings settings;
	ServiceData data;
	LocationSensor locationSensor;
	LocationUpdateListener locationUpdateListener;
	NmeaSensor nmeaSensor;
	NmeaListener nmeaListener;
	GoogleApiClient googleClient;
	/**
	 * Dead-reckoned position for the polar start calculation; null until that branch first runs,
	 * then rebuilt from currentCoordinate on every call.
	 */
	Location estimatedMicroLocation;
	/**
	 * Static so isRunning() can be asked without an instance; set in onCreate, cleared in
	 * onDestroy, and checked by setLocation, reloadSettings, reloadMarks and the race methods so
	 * they do nothing outside the service's life.
	 */
	private static boolean isRunning = false;
	/**
	 * Set by the simulator requests; while true, NMEA readings pass every settings gate and
	 * needToStartGps returns false.
	 */
	private static boolean isSimulator = false;
	SoundPool soundPool;
	/**
	 * Sound ids returned by SoundPool.load and passed to play(): one per countdown phase, one for
	 * the start and one for leg changes.
	 */
	int soundstart1;
	int soundstart2;
	int soundstart3;
	int soundstartstart;
	int marksound;
	Vibrator vibrator;
	PowerManager.WakeLock wakeLock;
	/**
	 * Vibration patterns in milliseconds as wait, buzz, pause, buzz: the first gives two 100 ms
	 * pulses, the second three, used for the last ten and last five seconds of the countdown.
	 */
	long[] vibratorpattern2 = new long[] { 0, 100, 100, 100 };
	long[] vibratorpattern3 = new long[] { 0, 100, 100, 100, 100, 100 };
	public NotificationManager notifManager;
	/**
	 * Each flag turns true once that kind of reading has been accepted from its source and is
	 * cleared by reloadSettings. While a flag is false, setLocation derives that quantity from
	 * successive GPS fixes instead.
	 */
	public boolean SENSOR_GPS = false;
	public boolean SENSOR_GROUND = false;
	public boolean SENSOR_COMPASS = false;
	public boolean SENSOR_LAG = false;
	public boolean SENSOR_WIND = false;
	/**
	 * True when the wind comes from the manual direction and speed in settings; reloadSettings
	 * decides it, and setLocation then re-applies the manual wind on every fix.
	 */
	public boolean SENSOR_WIND_MANUAL = true;
	private TCPServerDL tcpServer;
	/**
	 * History entry of the running or last race; startRace replaces it, and dumpLogger saves it as
	 * history item 0.
	 */
	public HistoryItem raceinfo = new HistoryItem();
	/**
	 * Speeds at or below this count as standing still: GPS speed is zeroed, wind is not
	 * vector-corrected for boat speed, and current below it is ignored.
	 */
	private float min_speed = 0.5f;
	/**
	 * Once the heading is stable, a course_data_short scale above this drops stability; see
	 * recalculateStableCourse.
	 */
	private float min_courseshift = 40;
	/**
	 * Wall-clock time at which the latest fix was accepted; the start-line dead reckoning measures
	 * elapsed time from it, not from the fix's own time.
	 */
	public Long localTimestamp = 0L;
	public Navigator navigator = new Navigator();
	/**
	 * Latest accepted fix; null until the first one, and most of the mark, ETA and start
	 * calculations check for that.
	 */
	public Location currentCoordinate;
	/**
	 * Mark positions copied from the navigator by setNextLeg, setPrevLeg and setLegIndex; each
	 * stays null when the navigator has none for that role.
	 */
	public Location previousMark;
	public Location nextMark;
	public Location nextMarkLeft;
	public Location nextMarkRight;
	public Location nextMarkLater;
	/**
	 * Start line ends set by reloadMarks; the start-line and favoured-end figures need both.
	 */
	public Location pinMark;
	public Location boatMark;
	/**
	 * False after a leg change, so the next accepted fix sends the leg bundle once and sets it
	 * back to true.
	 */
	public boolean marksready = false;
	public int stableheading = 0;
	/**
	 * Fix time of the last heading reset; waitStableCourse declares the course stable again once
	 * settings.resetinterval seconds of fix time have passed since it.
	 */
	public long stableheadingResetTime = 0;
	/**
	 * Line direction from pin to boat end, set by reloadMarks; it keeps its old value, 0 at first,
	 * when either end is missing.
	 */
	public int startdirection = 0;
	/**
	 * Auto-advance radius around the next mark, set by adjustNextMarkDistance from the setting and
	 * the spacing of the next two marks.
	 */
	public float nextmarkdistance_adjusted = 100;
	/**
	 * Newest-first history of accepted fixes, capped at 100 entries; index 1 is the previous fix,
	 * used for speed, course and distance sailed.
	 */
	private ArrayList<Location> listPositionInfo = new ArrayList<Location>();
	/**
	 * Fix filter: setLocation only processes a fix when Add returns true. It is replaced by a
	 * fresh cache whenever the position source changes, so fixes from different sources are not
	 * compared.
	 */
	private DeltaItemCache delta = new DeltaItemCache();
	private Handler countdownHandler = new Handler();
	/**
	 * Fix time after which the next race log line may be written, which keeps logging to one line
	 * per second of fix time.
	 */
	private long nextRecorderTime = 0;
	/**
	 * Fix time after which dumpLogger appends log_data to the race file, every 10 s of fix time.
	 */
	private long nextLoggerTime = 0;
	/**
	 * Race clock timer made by startClock and cancelled by stopClock.
	 */
	private Timer clock;
	private TimerTask clockTask;
	public Formatter formatter = new Formatter();
	/**
	 * Polar table built from settings.polardata; null when that string is empty, and every polar
	 * branch checks for that.
	 */
	private Polar polar;
	/**
	 * Both buffers receive the same lines. log_data is cleared when dumpLogger flushes it,
	 * upload_data only after a successful upload.
	 */
	public String log_data = "";
	public String upload_data = "";
	/**
	 * Smoothing caches; Add returns true when a new averaged value is ready for getAveraged. The
	 * second argument differs by kind of input: for windCache 1 is true wind, 2 apparent and 3
	 * ground wind.
	 */
	public DataItemCache compassCache = new DataItemCache();
	public DataItemCache lagCache = new DataItemCache();
	public DataItemCache groundCache = new DataItemCache();
	public DataItemCache windCache = new DataItemCache();
	public DataItemCache currentCache = new DataItemCache();

	/**
	 * Countdown ticker that reposts itself every 10 ms while the service runs, so the start-line
	 * figures refresh many times a second; signals and the client message only fire when the
	 * whole-second value changes.
	 */
	private Runnable countDownTask = new Runnable() {
		public void run() {
			if (isRunning()) {
				// Seconds left; ceil shows 59.99 as 60 and makes 0 appear only once the start
				// moment has passed, e.g. 0.4 s left still counts as 1.
				float seconds = ((data.startTimestamp - new Date().getTime()) / 1000f);
				int secondsInt = (int) Math.ceil(seconds);
				Log.d("countdowndebug", "= " + secondsInt + " " + seconds);
				// Removing before posting keeps a single copy queued, even when startCountdown or
				// syncCountdown has posted the task too.
				countdownHandler.removeCallbacks(countDownTask);
				countdownHandler.postDelayed(countDownTask, 10);
				recalculateStartLine();
				// timeSailed runs negative during the countdown, e.g. 45 s left gives -45.
				if (secondsInt != data.countDownTime) {
					data.countDownTime = secondsInt;
					data.timeSailed = 0 - data.countDownTime;
					// Negative values are not sent, so clients never see a countdown below zero.
					if (secondsInt >= 0) {
						sendMessageToClients(RESPONSE_COUNTDOWN,
								data.getBundleForCountDown());
					}
					// Signal schedule: above 60 s only on whole minutes (120, 180 and so on), 60
					// down to 21 s every tenth second, 20 to 11 s every second, 10 to 6 s a double
					// pulse each second, 5 to 1 s a triple pulse each second, and a long signal at
					// 0.
					if (data.countDownTime > 60) {
						if (data.countDownTime % 60 == 0) {
							soundPool.play(soundstart1, 1, 1, 1, 0, 1f);
							vibrator.vibrate(200);
						}

					} else if (data.countDownTime <= 60
							&& data.countDownTime > 20) {
						if (data.countDownTime % 10 == 0) {
							soundPool.play(soundstart1, 1, 1, 1, 0, 1f);
							vibrator.vibrate(200);
						}

					} else if (data.countDownTime <= 20
							&& data.countDownTime > 10) {
						soundPool.play(soundstart1, 1, 1, 1, 0, 1f);
						vibrator.vibrate(200);

					} else if (data.countDownTime <= 10
							&& data.countDownTime > 5) {
						soundPool.play(soundstart2, 1, 1, 1, 0, 1f);
						vibrator.vibrate(vibratorpattern2, -1);
					} else if (data.countDownTime <= 5 && data.countDownTime > 0) {
						soundPool.play(soundstart3, 1, 1, 1, 0, 1f);
						vibrator.vibrate(vibratorpattern3, -1);

					} else if (data.countDownTime == 0) {
						soundPool.play(soundstartstart, 1, 1, 1, 0, 1f);
						vibrator.vibrate(1000);
					}
					// At -1 the start has passed; stopCountdown ends the ticker and starts the
					// race clock.
					if (data.countDownTime <= -1) {
						stopCountdown();
					}
				}
			}
		}
	};

	private Handler clockHandler = new Handler();
	private Long clockStart = 0L;

	private Handler uploadHandler = new Handler();
	/**
	 * Follows how much of the race file has been uploaded; an empty filename means no file is
	 * followed.
	 */
	FileReadFollower filefollower = new FileReadFollower("");
	private Post uploadRequest = null;
	/**
	 * True while a Post is in flight; uploadTask counts the ticks it stays true.
	 */
	private boolean trackerUploading = false;
	private boolean overwriteRoute = false;
	/**
	 * Server time from the last RT line of a reply, sent back as the rt query parameter with the
	 * next upload.
	 */
	private long lastResponseTime = 0;

	private int failedUploads = 0;
	/**
	 * Runs every 10 s from onCreate onward. It saves state, and when tracking is on it either
	 * starts a new upload or, when one has been pending for five ticks (about 50 s), cancels it,
	 * calls filefollower.Uploaded() and clears the in-flight flag so the next tick can start
	 * again.
	 */
	private Runnable uploadTask = new Runnable() {
		public void run() {
			// Saving on every tick means a killed process loses at most about 10 s of race
			// counters.
			storeServiceState();

			if (data.trackerActive) {
				if (trackerUploading) {
					failedUploads++;
					if (failedUploads >= 5) {
						failedUploads = 0;
						if (uploadRequest != null) {
							uploadRequest.cancel(true);
						}
						uploadRequest = null;
						trackerUploading = false;
						filefollower.Uploaded();
					}
				} else {
					failedUploads = 0;
					uploadRequest();
				}
			}
			// Reposts itself on every tick, whether or not tracking is active.
			uploadHandler.postDelayed(uploadTask, 10000);
		}
	};

	/**
	 * Set by REQUEST_KILL so storeServiceState writes service.restore=false and the next onCreate
	 * starts without resuming.
	 */
	private boolean killed = false;
	public boolean isWearableConnected = false;

	/**
	 * Every bind gets the same Messenger; a client only receives responses after sending
	 * REQUEST_REGISTER with its replyTo set.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * Sends a freshly obtained Message to each client with the same Bundle attached. The loop runs
	 * from the end so that removing a dead client does not shift the entries still to visit. Every
	 * broadcast also ends with a share-server update.
	 */
	private void sendMessageToClients(int message,
			android.os.Bundle bundledata) {
		for (int i = mClients.size() - 1; i >= 0; i--) {
			try {
				Message msg = Message.obtain(null, message);
				if (bundledata != null) {
					msg.setData(bundledata);
				}
				mClients.get(i).send(msg);
			} catch (RemoteException e) {
				// The client is dead. Remove it from the list; we are going
				// through the list from back to front so this is safe to do
				// inside the loop.
				mClients.remove(i);
			}
		}
		sendSharableData();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		// Builds settings, data, sensors, listeners, sounds, wake lock and the foreground
		// notification. It then recovers orphaned race files, restores saved state and starts the
		// upload ticker; the sensors are only switched on when reloadSettings runs.
		super.onCreate();
		debug("Main", "onCreate");

		settings = new Settings(this);
		data = new ServiceData();
		// A base LocationSensor; reloadSettings swaps in LocationSensorGPS when needToStartGps is
		// true and back again when it is not.
		locationSensor = new LocationSensor();
		// Device GPS fixes pass no settings gate: they set SENSOR_GPS and go straight to
		// setLocation.
		locationUpdateListener = new LocationUpdateListener() {
			@Override
			public void onLocationUpdated(Location location) {
				SENSOR_GPS = true;
				setLocation(location);
				debug("locationUpdateListener", "onLocationUpdated "
						);
			}
			@Override
			public void onStatusChanged() {
				setStatus();
			}
		};

		// Starts with an inert base sensor with every slot off; reloadSettings later passes
		// checksum, position, ground, boat and wind settings plus a last flag in these six places.
		nmeaSensor = new NmeaSensor();
		nmeaSensor.setConfiguration(0, 0, 0, 0, 0, 0);
		// Each callback checks the settings flag for its kind of data, or simulator mode, so a
		// sensor sending more than the user enabled cannot override other sources. Accepted
		// readings set the matching SENSOR_ flag.
		nmeaListener = new NmeaListener() {
			@Override
			public void onTrueWindUpdated(DataItem item) {
				// Wind is also accepted from the STM and CAL protocols with NMEA wind off, because
				// reloadSettings configures them with only the wind slot enabled.
				if (settings.nmea_wind == 1
						|| settings.nmea_protocol == Settings.Sensors.STM
								.ordinal()
						|| settings.nmea_protocol == Settings.Sensors.CAL
								.ordinal() || isSimulator) {
					debug("NmeaSensor Listener", "onTrueWindUpdated "
							+ item.getLog());
					SENSOR_WIND = true;
					setTrueWind(item);
				}
			}

			@Override
			public void onApparentWindUpdated(DataItem item) {
				if (settings.nmea_wind == 1
						|| settings.nmea_protocol == Settings.Sensors.STM
								.ordinal()
						|| settings.nmea_protocol == Settings.Sensors.CAL
								.ordinal() || isSimulator) {
					debug("NmeaSensor Listener",
							"onApparentWindUpdated " + item.getLog());
					SENSOR_WIND = true;
					setApparentWind(item);
				}
			}

			@Override
			public void onTrueGroundWindUpdated(DataItem item) {
				if (settings.nmea_wind == 1
						|| settings.nmea_protocol == Settings.Sensors.STM
								.ordinal()
						|| settings.nmea_protocol == Settings.Sensors.CAL
								.ordinal() || isSimulator) {
					debug("NmeaSensor Listener", "onTrueGroundWindUpdated "
							+ item.getLog());
					SENSOR_WIND = true;
					setGroundWind(item);
				}
			}

			// Magnetic ground wind has no STM/CAL exception; the declination from the latest fix
			// turns it true, e.g. 350 magnetic and +15 declination give 365 before
			// angleToDirection.
			@Override
			public void onMagneticGroundWindUpdated(DataItem item) {
				if (settings.nmea_wind == 1 || isSimulator) {
					debug("NmeaSensor Listener",
							"onMagneticGroundWindUpdated " + item.getLog());
					SENSOR_WIND = true;
					item.direction = Formulas.angleToDirection(item.direction
							+ data.magneticDeclination);
					setGroundWind(item);
				}
			}

			@Override
			public void onSogCogTrueUpdated(DataItem item) {
				if (settings.nmea_ground == 1 || isSimulator) {
					debug("NmeaSensor Listener", "onSogCogTrueUpdated "
							+ item.getLog());
					SENSOR_GROUND = true;
					// True COG only goes through angleToDirection; the magnetic variant below
					// first adds the declination.
					item.direction = Formulas
							.angleToDirection(item.direction);
					setGround(item);
				}
			}

			@Override
			public void onSogCogMagneticUpdated(DataItem item) {
				if (settings.nmea_ground == 1 || isSimulator) {
					debug("NmeaSensor Listener", "onSogCogMagneticUpdated "
							+ item.getLog());
					SENSOR_GROUND = true;
					item.direction = Formulas.angleToDirection(item.direction
							+ data.magneticDeclination);
					setGround(item);
				}
			}

			// Heading readings are gated by the boat setting, like log speed below.
			@Override
			public void onTrueCompassUpdated(DataItem item) {
				if (settings.nmea_boat == 1 || isSimulator) {
					debug("NmeaSensor Listener",
							"onTrueCompassUpdated " + item.getLog());
					SENSOR_COMPASS = true;
					item.direction = Formulas.angleToDirection(item.direction);
					setCompass(item);
				}
			}

			@Override
			public void onMagneticCompassUpdated(DataItem item) {
				if (settings.nmea_boat == 1 || isSimulator) {
					debug("NmeaSensor Listener",
							"onMagneticCompassUpdated " + item.getLog());
					SENSOR_COMPASS = true;
					item.direction = Formulas.angleToDirection(item.direction
							+ data.magneticDeclination);
					setCompass(item);
				}
			}

			@Override
			public void onLagUpdated(DataItem item) {
				if (settings.nmea_boat == 1 || isSimulator) {
					debug("NmeaSensor Listener",
							"onLagUpdated " + item.getLog());
					SENSOR_LAG = true;
					setLag(item);
				}
			}

			@Override
			public void onLocationUpdated(Location position) {
				if (settings.nmea_position == 1 || isSimulator) {
					debug("NmeaSensor Listener", "onLocationUpdated ");
					SENSOR_GPS = true;
					setLocation(position);
				}
			}

			// Depth bypasses every settings gate, smoothing and sensor flag, and is only stored.
			@Override
			public void onDepthUpdated(float depth) {
				setDepth(depth);
			}

			@Override
			public void onStatusChanged() {
				setStatus();
			}
		};

		// Up to ten sounds can overlap on the music stream; each load returns the id that play()
		// takes later.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundstart1 = soundPool.load(this, R.raw.start1, 1);
		soundstart2 = soundPool.load(this, R.raw.start2, 1);
		soundstart3 = soundPool.load(this, R.raw.start3, 1);
		soundstartstart = soundPool.load(this, R.raw.start, 1);
		marksound = soundPool.load(this, R.raw.mark1, 1);

		// Used for every countdown and leg signal.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// Set before any reloadSettings call, since reloadSettings, setLocation and the race
		// methods do nothing while isRunning is false.
		isRunning = true;

		// A partial wake lock keeps the CPU running so countdown, logging and sensor handling
		// continue with the screen off; it is held until onDestroy releases it.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalreVoWakeLock");
		wakeLock.acquire();

		// Tapping the notification brings the existing RalreVo activity to the front instead of
		// stacking a new one.
		Intent notificationIntent = new Intent(this, RalreVo.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Three notification paths by API level: below 16 the old setLatestEventInfo is reached by
		// reflection, from 26 a channel is needed, and in between Notification.Builder is used.
		// Each ends in startForeground with id 2.
		if (Build.VERSION.SDK_INT < 16) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon_notification;
			// Reflection means setLatestEventInfo is not needed at compile time; if the lookup or
			// call fails, only a warning is logged and the notification is shown without its text.
			Class<?> noticlass = notification.getClass();
			try {
				Method m = noticlass.getMethod("setLatestEventInfo",
						Context.class, CharSequence.class, CharSequence.class,
						PendingIntent.class);

				m.invoke(notification, this, getString(R.string.app_name),
						getString(R.string.isrunning), pendingIntent);
			} catch (NoSuchMethodException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				Log.w("NOTIFICATION", "Method not found", e);
			}
			startForeground(2, notification);
		}else if (Build.VERSION.SDK_INT >= 26) {
			Log.d("RalreVoService", "here we go");
			if (Build.VERSION.SDK_INT >= 26) {
				//running notification ==>>
				String NOTIFICATION_CHANNEL_ID = "ralrevo_net_service";
				String channelName = "RalreVo.net backround service";
				// IMPORTANCE_NONE keeps the channel silent; a channel is created only when none
				// exists, so an existing one is left as it is.
				int importance = NotificationManager.IMPORTANCE_NONE;
				String chanelDescription = "RalreVo.net backround service";
				if (notifManager == null) {
					notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				}
				NotificationChannel mChannel = notifManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
				if (mChannel==null){
					mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
					mChannel.setDescription(chanelDescription);
					notifManager.createNotificationChannel(mChannel);
				}

				NotificationCompat.Builder notif = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID);
				notif.setSmallIcon(R.drawable.icon_notification)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.isrunning))
						.setOngoing(true)
						.setContentIntent(pendingIntent);

				Notification foregroundNotification = notif.build();
				startForeground(2, foregroundNotification);
				}

			//<<== running notification
		} else {
			Notification notification = new Notification.Builder(this)
							.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.icon_notification)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.isrunning)).build();

			startForeground(2, notification);
		}

		// Race files named race_* that no history entry points to are renamed with a _restored
		// suffix and added to the history. E.g. race_12.log becomes race_12_restored.log, since
		// the last four characters are cut before the suffix is added.
		ArrayList<HistoryItem> historyList = settings.loadHistoryList();
		File mydir = new File(DIRECTORYNAME);
		if (mydir.exists()) {
			boolean restored = false;
			File[] filenames = mydir.listFiles();
			if (filenames != null) {
				for (File tmpFile : filenames) {
					// A name of five characters or fewer cannot hold the race_ prefix plus
					// anything after it.
					if (tmpFile.getName().length() > 5) {
						if (tmpFile.getName().substring(0, 5)
								.compareTo("race_") == 0) {
							boolean found = false;
							for (int i = 0; i < historyList.size(); i++) {
								HistoryItem item = historyList
										.get(i);
								// Entries are matched on the full path, the form startRace stores
								// in filename.
								if (item.filename.compareTo(tmpFile.getPath()) == 0) {
									found = true;
									break;
								}
							}
							if (!found) {
								Log.d("FILE:", "CREATE AND RENAME");
								String name = tmpFile.getName();
								File dest = new File(mydir, name.substring(0,
										name.length() - 4) + "_restored.log");
								tmpFile.renameTo(dest);
								HistoryItem item = new HistoryItem();
								item.filename = dest.getPath();
								// The history gets the new path, so on the next start the renamed
								// file is found and left alone.
								historyList.add(item);
								restored = true;
							}
						}
					}
				}
			}
			// The history is only saved when something was added.
			if (restored) {
				settings.saveHistoryList(historyList);
			}
		}
		// restoreServiceState may call reloadSettings and uploadRequest, which need the sounds,
		// listeners and sensors built above.
		restoreServiceState();
		// The first upload tick runs 10 s after creation.
		uploadHandler.postDelayed(uploadTask, 10000);
		startTCP();

		// Moves an old charts folder to .charts only when the new name is not yet taken.
		if (mydir.exists()) {
			File subdirectoryold = new File(DIRECTORYNAME + "/charts/");
			File subdirectorynew = new File(DIRECTORYNAME + "/.charts/");
			if (subdirectoryold.exists() && !subdirectorynew.exists()) {
				subdirectoryold.renameTo(subdirectorynew);
			}
		}

	}

	/**
	 * Joins the status texts of the active sources with " | ", GPS first; only the sources that
	 * reloadSettings would start are included, so with neither the status is empty.
	 */
	private void setStatus() {
		String status = "";
		if (needToStartGps()) {
			status += locationSensor.getStatus();
		}

		if (needToStartNmea()) {
			if (status.compareTo("") != 0) {
				status += " | ";
			}
			status += nmeaSensor.getStatus();
		}

		data.sensorStatus = status;
		sendMessageToClients(RalreVoService.RESPONSE_SENSOR,
				data.getBundleForSensor());
	}

	/**
	 * Shared external storage folder for race logs and charts, computed once when the class loads.
	 */
	public static final String DIRECTORYNAME = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/ralrevo.net";


	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The recreated call
	 * has a null intent, which is only logged; resuming happens in onCreate through
	 * restoreServiceState.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		debug("Main", "onStartCommand " + startId + ": " + intent);
		if (intent == null) {
			debug("Main", " onStartCommand with intent==null restarted after kill");
		}
		return START_STICKY;
	}

	public static boolean isRunning() {
		return isRunning;
	}

	/**
	 * Sends the full share bundle (getSharableBundle(true)) to all share connections after a
	 * settings reload, heading reset or graph reset, so peers replace their copy; errors are only
	 * printed.
	 */
	private void resetSharableData() {
		if (settings.share_data == 1) {
			if (tcpServer != null) {
				try {
					tcpServer.sendBundleFull(data.getSharableBundle(true));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Peers that connected since the last call first get the full bundle, then every peer gets the
	 * incremental one; nothing happens unless sharing is on and the server exists.
	 */
	private void sendSharableData() {
		if (settings.share_data == 1) {
			if (tcpServer != null) {
				try {
					if (tcpServer.hasNewConnections()) {
						tcpServer.sendBundleToNewConnections(data
								.getSharableBundle(true));
					}
					tcpServer.sendBundle(data.getSharableBundle(false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Re-reads settings and rebuilds everything that depends on them: smoothing windows, polar,
	 * GPS and NMEA sources, NMEA gating, manual wind and the share server. A source is only
	 * recreated when its type must change; a matching instance gets the new parameters through
	 * restore. Laylines and favoured end are recomputed even when the service is not running.
	 */
	private void reloadSettings() {
		// Clearing the flags makes the next readings decide again which inputs are external; until
		// they arrive, setLocation derives heading, speed and ground track from GPS.
		SENSOR_GPS = false;
		SENSOR_GROUND = false;
		SENSOR_COMPASS = false;
		SENSOR_LAG = false;
		SENSOR_WIND = false;

		if (isRunning()) {
			settings.reload();
			compassCache.setSmoothing(settings.compassinterval);
			lagCache.setSmoothing(settings.laginterval);
			groundCache.setSmoothing(settings.gpsinterval);
			currentCache.setSmoothing(settings.gpsinterval);
			windCache.setSmoothing(settings.windinterval);

			// An empty polar string disables the polar branches; laylines, ETA and the start line
			// then use the tack and jibe angles and fixed approach from settings.
			if (settings.polardata.compareTo("") == 0) {
				polar = null;
			} else {
				polar = new Polar(settings.polardata);
			}
			resetSharableData();

			data.setSettings(settings);
			data.setPolar(polar);

			// Computed once and reused below to decide whether a new NMEA source also needs a
			// fresh fix filter and the LocationManager.
			boolean needstartgps = needToStartGps();
			if (needstartgps) {
				// Switching to GPS: the NMEA sensor stops using the LocationManager, the old
				// source is cancelled and the fix filter restarts, so fixes from different sources
				// are not compared.
				if (!(locationSensor instanceof LocationSensorGPS)) {
					nmeaSensor
							.removeLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
					debug("LocationSensor", "start GPS");
					locationSensor.cancel();
					locationSensor = new LocationSensorGPS(this);
					locationSensor.setLocationUpdateListener(locationUpdateListener);
					delta = new DeltaItemCache();
					setStatus();
				}
			} else {
				// GPS not needed: the fix filter restarts only if GPS had been the active source,
				// and the location source becomes an inert base sensor.
				if (locationSensor instanceof LocationSensorGPS) {
					delta = new DeltaItemCache();
				}
				debug("LocationSensor", "cancel");
				locationSensor.cancel();
				locationSensor = new LocationSensor();
			}

			if (needToStartNmea()) {
				// Simulator mode plays the bundled raw NMEA recording, reuses a running simulator
				// through restore, and always hands a new one the LocationManager.
				if (isSimulator) {
					if (nmeaSensor instanceof NmeaSensorSIM) {
						debug("NmeaSensor", "simulator restore TCP");
						((NmeaSensorSIM) nmeaSensor).restore();
					} else {
						debug("NmeaSensor", "simulator start TCP");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorSIM(this, R.raw.nmea);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						nmeaSensor
								.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
						// A new simulator only resets the fix filter when GPS is off, since
						// otherwise fixes keep coming from the GPS source.
						if (!needstartgps) {
							delta = new DeltaItemCache();
						}
						setStatus();
					}
				} else if (settings.nmea_protocol == Settings.Sensors.BLE
						.ordinal()) {
					// Bluetooth sources reconnect through restore with the stored address and get
					// no LocationManager.
					if (nmeaSensor instanceof NmeaSensorBLE) {
						debug("NmeaSensor", "restore BLE");
						((NmeaSensorBLE) nmeaSensor)
								.restore(settings.nmea_bt_address);
					} else {
						debug("NmeaSensor", "start BLE");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorBLE(this,
								settings.nmea_bt_address);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						if (!needstartgps) {
							delta = new DeltaItemCache();
						}
						setStatus();
					}

				} else if (settings.nmea_protocol == Settings.Sensors.TCP
						.ordinal()) {
					if (nmeaSensor instanceof NmeaSensorTCP) {
						debug("NmeaSensor", "restore TCP");
						((NmeaSensorTCP) nmeaSensor).restore(
								settings.nmea_tcp_server, settings.nmea_tcp_port);
					} else {
						debug("NmeaSensor", "start TCP");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorTCP(settings.nmea_tcp_server,
								settings.nmea_tcp_port);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						// Only when GPS is not needed does the new source get the LocationManager
						// and a fresh fix filter, since positions then come from NMEA.
						if (!needstartgps) {
							delta = new DeltaItemCache();
							nmeaSensor
									.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
						}
						setStatus();
					}
				} else if (settings.nmea_protocol == Settings.Sensors.UDP
						.ordinal()) {
					if (nmeaSensor instanceof NmeaSensorUDP) {
						debug("NmeaSensor", "restore UDP");
						((NmeaSensorUDP) nmeaSensor).restore(
								settings.nmea_tcp_server, settings.nmea_tcp_port);
					} else {
						debug("NmeaSensor", "start UDP");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorUDP(settings.nmea_tcp_server,
								settings.nmea_tcp_port);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						if (!needstartgps) {
							delta = new DeltaItemCache();
							nmeaSensor
									.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
						}
						setStatus();
					}
				} else if (settings.nmea_protocol == Settings.Sensors.USB
						.ordinal()) {
					if (nmeaSensor instanceof NmeaSensorUSB) {
						debug("NmeaSensor", "restore USB");
						((NmeaSensorUSB) nmeaSensor)
								.restore(settings.nmea_usb_baudrate);
					} else {
						debug("NmeaSensor", "start USB");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorUSB(this,
								settings.nmea_usb_baudrate);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						if (!needstartgps) {
							delta = new DeltaItemCache();
							nmeaSensor
									.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
						}
						setStatus();
					}
				} else if (settings.nmea_protocol == Settings.Sensors.STM
						.ordinal()) {
					// STM and CAL get no fresh fix filter or LocationManager; needToStartGps is
					// always true for them, so the device GPS keeps supplying positions.
					if (nmeaSensor instanceof NmeaSensorSTM) {
						debug("NmeaSensor", "restore SAILTIMER");
						((NmeaSensorSTM) nmeaSensor).restore();
					} else {
						debug("NmeaSensor", "start SAILTIMER");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorSTM(this);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						setStatus();
					}
				} else if (settings.nmea_protocol == Settings.Sensors.CAL
						.ordinal()) {
					if (nmeaSensor instanceof NmeaSensorCAL) {
						debug("NmeaSensor", "restore BLE");
						((NmeaSensorCAL) nmeaSensor)
								.restore(settings.nmea_bt_address);
					} else {
						debug("NmeaSensor", "start BLE");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorCAL(this,
								settings.nmea_bt_address);
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						setStatus();
					}
				} else if (settings.nmea_protocol == Settings.Sensors.SGK
						.ordinal()) {// SIGNALK
					if (nmeaSensor instanceof NmeaSensorSignalK) {
						debug("NmeaSensor", "restore SignalK");
						((NmeaSensorSignalK) nmeaSensor)
								.restore("ws://" + settings.nmea_tcp_server
										+ ":" + settings.nmea_tcp_port
										+ settings.nmea_tcp_path
										+ "?subscribe=self");
					} else {
						debug("NmeaSensor", "start SignalK");
						nmeaSensor.cancel();
						nmeaSensor = new NmeaSensorSignalK(
								"ws://" + settings.nmea_tcp_server + ":"
										+ settings.nmea_tcp_port
										+ settings.nmea_tcp_path
										+ "?subscribe=self");
						nmeaSensor.setNmeaUpdateListener(nmeaListener);
						if (!needstartgps) {
							delta = new DeltaItemCache();
							nmeaSensor
									.setLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
						}
						setStatus();
					}
				} else {
					// Any other protocol value gets an inert base sensor.
					debug("LocationSensor", "cancel");
					nmeaSensor.cancel();
					nmeaSensor = new NmeaSensor();
				}
				// The simulator enables every data slot, STM and CAL only the wind slot, and other
				// protocols follow the user's checksum, position, ground, boat and wind settings
				// with the last flag set.
				if (isSimulator) {
					nmeaSensor.setConfiguration(0, 1, 1, 1, 1, 1);
				} else {
					if (settings.nmea_protocol == Settings.Sensors.STM
							.ordinal()) {
						nmeaSensor.setConfiguration(0, 0, 0, 0, 1, 0);
					} else if (settings.nmea_protocol == Settings.Sensors.CAL
							.ordinal()) {
						nmeaSensor.setConfiguration(0, 0, 0, 0, 1, 0);
					} else {
						nmeaSensor.setConfiguration(settings.nmea_checksum,
								settings.nmea_position, settings.nmea_ground,
								settings.nmea_boat, settings.nmea_wind, 1);
					}
				}
				// With no wind source (NMEA wind off, no simulator, not STM or CAL), the manual
				// settings become the true wind right away.
				if (settings.nmea_wind == 0
						&& !isSimulator
						&& !(settings.nmea_protocol == Settings.Sensors.STM
								.ordinal())
						&& !(settings.nmea_protocol == Settings.Sensors.CAL
								.ordinal())) {
					SENSOR_WIND_MANUAL = true;
					setGroundWindManual(new DataItem(new Date().getTime(),
							settings.winddirection, settings.windspeed));
				} else {
					SENSOR_WIND_MANUAL = false;
				}

			} else {
				// No NMEA needed: the sensor is cancelled and replaced by a base sensor with every
				// slot off, so no further NMEA callbacks arrive.
				debug("NmeaSensor", "cancel");
				nmeaSensor.cancel();
				nmeaSensor = new NmeaSensor();
				nmeaSensor.setConfiguration(0, 0, 0, 0, 0, 0);
			}

			// Sharing on: the server is opened once, starting from the saved port and stepping
			// upward with wrap-around until one opens, and the working port is saved. E.g. if
			// default+9 fails, default+0 is tried next.
			if (settings.share_data == 1) {
				if (tcpServer == null) {
					debug("Main WebSocketData", "On init");
					boolean socketConnected = false;
					int port = settings.share_port;
					// A saved port below the default or at default+10 or above starts again from
					// the default.
					if (port < Settings.default_share_port
							|| settings.share_port >= Settings.default_share_port
							+ 10) {
						port = Settings.default_share_port;
					}
					// Try the ports 58170..58179 until one can be opened
					while (socketConnected == false) {
						try {
							tcpServer = new TCPServerDL(port);
							tcpServer.startTCP();
							socketConnected = true;
						} catch (Exception e) {
							debug("Main WebSocket Error", e.getMessage());
							socketConnected = false;
						}
						if (socketConnected) {
							SharedPreferences.Editor editor = settings.getEditor("");
							editor.putInt("share_port",
									port);
							editor.commit();
						} else {
							port++;
							if (port >= Settings.default_share_port+ 10) {
								port = Settings.default_share_port;
							}
						}
					}
				}
			} else {
				// Sharing off: the server is stopped and dropped, so enabling it again opens a new
				// one.
				if (tcpServer != null) {
					try {
						tcpServer.stopTCP();
					} catch (Exception e) {
						debug("Main WebSocket Error", e.getMessage());
					}
					tcpServer = null;
				}
			}
		}
		// Outside the isRunning check, so they work on whatever wind and marks data already holds.
		recalculateLaylines();
		recalculateFavoriteEnd();

	}

	/**
	 * Decides whether the device GPS must run: never in simulator mode; always for GPS, STM and
	 * CAL; for Bluetooth, TCP, UDP and SignalK when NMEA position is off or the address or server
	 * is empty; for USB only when NMEA position is off. An unknown protocol value gives false.
	 */
	private boolean needToStartGps() {
		boolean startgps = false;
		if (isSimulator) {
			startgps = false;
		} else if (settings.nmea_protocol == Settings.Sensors.GPS.ordinal()) {
			startgps = true;
		} else if (settings.nmea_protocol == Settings.Sensors.BLE.ordinal()) {
			if ((settings.nmea_position == 0)
					|| settings.nmea_bt_address.compareTo("") == 0) {
				startgps = true;
			}
		} else if (settings.nmea_protocol == Settings.Sensors.TCP.ordinal()) {
			if ((settings.nmea_position == 0)
					|| settings.nmea_tcp_server.compareTo("") == 0) {
				startgps = true;
			}
		} else if (settings.nmea_protocol == Settings.Sensors.UDP.ordinal()) {
			if ((settings.nmea_position == 0)
					|| settings.nmea_tcp_server.compareTo("") == 0) {
				startgps = true;
			}
		} else if (settings.nmea_protocol == Settings.Sensors.USB.ordinal()) {
			if ((settings.nmea_position == 0)) {
				startgps = true;
			}
		} else if (settings.nmea_protocol == Settings.Sensors.STM.ordinal()) {
			startgps = true;
		} else if (settings.nmea_protocol == Settings.Sensors.CAL.ordinal()) {
			startgps = true;
		} else if (settings.nmea_protocol == Settings.Sensors.SGK.ordinal()) {
			if ((settings.nmea_position == 0)
					|| settings.nmea_tcp_server.compareTo("") == 0) {
				startgps = true;
			}
		}
		return startgps;
	}

	/**
	 * Counterpart of needToStartGps: simulator, STM and CAL always need NMEA. Other protocols need
	 * at least one enabled data kind (position, ground, boat, wind or depth), and Bluetooth, TCP,
	 * UDP and SignalK also a non-empty address or server. USB needs nothing more, and the GPS
	 * protocol value never matches, so it gives false.
	 */
	private boolean needToStartNmea() {
		boolean startnmea = false;
		if (isSimulator) {
			startnmea = true;
		} else if (settings.nmea_protocol == Settings.Sensors.STM.ordinal()) {
			startnmea = true;
		} else if (settings.nmea_protocol == Settings.Sensors.CAL.ordinal()) {
			startnmea = true;
		} else if (settings.nmea_position == 1 || settings.nmea_ground == 1
				|| settings.nmea_boat == 1 || settings.nmea_wind == 1
				|| settings.nmea_depth == 1) {
			if (settings.nmea_protocol == Settings.Sensors.BLE.ordinal()) {
				if (settings.nmea_bt_address.compareTo("") != 0) {
					startnmea = true;
				}
			} else if (settings.nmea_protocol == Settings.Sensors.TCP.ordinal()) {
				if (settings.nmea_tcp_server.compareTo("") != 0) {
					startnmea = true;
				}
			} else if (settings.nmea_protocol == Settings.Sensors.UDP.ordinal()) {
				if (settings.nmea_tcp_server.compareTo("") != 0) {
					startnmea = true;
				}
			} else if (settings.nmea_protocol == Settings.Sensors.USB.ordinal()) {
				startnmea = true;
			} else if (settings.nmea_protocol == Settings.Sensors.SGK.ordinal()) {
				if (settings.nmea_tcp_server.compareTo("") != 0) {
					startnmea = true;
				}
			}
		}
		return startnmea;
	}

	/**
	 * True wind from the sensor arrives as an angle from the bow, so adding the heading gives a
	 * direction, e.g. heading 200 and 30 give 230. Each new average goes into the short and long
	 * graph histories, and apparent wind is rebuilt from it.
	 */
	public void setTrueWind(DataItem item) {
		debug("setTruetWind", item.getLog());
		item.direction = Formulas.angleToDirection(data.boat.direction
				+ item.direction);
		if (windCache.Add(item, 1)) {
			data.trueWind = windCache.getAveraged();
			data.twd_data_short.Add(data.trueWind.time, data.trueWind.direction);
			data.tws_data_short.Add(data.trueWind.time, data.trueWind.speed);
			data.twd_data_long.Add(data.trueWind.time, data.trueWind.direction);
			data.tws_data_long.Add(data.trueWind.time, data.trueWind.speed);
			// Below min_speed apparent wind equals true wind taken relative to the heading;
			// otherwise boat speed is added as a vector to the relative true wind.
			if (data.boat.speed < min_speed) {
				data.aparentWind = new DataItem(
						data.trueWind.time,
						Formulas.angleToDirection(Formulas.getShift(
								data.boat.direction, data.trueWind.direction)),
						data.trueWind.speed);
			} else {
				Vector trueWindVector = new Vector(Formulas.getShift(
						data.boat.direction, data.trueWind.direction),
						data.trueWind.speed);
				Vector apparentWindVector = Formulas.getSum(data.boat.speed, trueWindVector);
				data.aparentWind = new DataItem(data.trueWind.time,
						Formulas.angleToDirection(apparentWindVector.angle),
						apparentWindVector.speed);
			}
			// With GPS, setLocation recomputes and broadcasts on every fix, so only setups without
			// GPS refresh here.
			if (!SENSOR_GPS) {
				recalculateLaylines();
				recalculateFavoriteEnd();
				sendMessageToClients(RalreVoService.RESPONSE_DATA,
						data.getBundle());
			}
		}
	}

	/**
	 * Ground wind is already a direction and only gets the wind calibration offset, e.g. 270 with
	 * +5 gives 275; after the cache it follows the same steps as setTrueWind.
	 */
	public void setGroundWind(DataItem item) {
		debug("setGroundWind", item.getLog());
		item.direction = Formulas.angleToDirection(item.direction
				+ settings.calibration_wind);
		if (windCache.Add(item, 3)) {
			data.trueWind = windCache.getAveraged();
			data.twd_data_short.Add(data.trueWind.time, data.trueWind.direction);
			data.tws_data_short.Add(data.trueWind.time, data.trueWind.speed);
			data.twd_data_long.Add(data.trueWind.time, data.trueWind.direction);
			data.tws_data_long.Add(data.trueWind.time, data.trueWind.speed);
			if (data.boat.speed < min_speed) {
				data.aparentWind = new DataItem(
						data.trueWind.time,
						Formulas.angleToDirection(Formulas.getShift(
								data.boat.direction, data.trueWind.direction)),
						data.trueWind.speed);
			} else {
				Vector trueWindVector = new Vector(Formulas.getShift(
						data.boat.direction, data.trueWind.direction),
						data.trueWind.speed);
				Vector apparentWindVector = Formulas.getSum(data.boat.speed, trueWindVector);
				data.aparentWind = new DataItem(data.trueWind.time,
						Formulas.angleToDirection(apparentWindVector.angle),
						apparentWindVector.speed);
			}
			// Refreshes and broadcasts here when there is no GPS or delta.isAdded is false;
			// otherwise the next fix in setLocation does it.
			if (!SENSOR_GPS || !delta.isAdded) {
				recalculateLaylines();
				recalculateFavoriteEnd();
				sendMessageToClients(RalreVoService.RESPONSE_DATA,
						data.getBundle());
			}
		}
	}

	/**
	 * Manual wind skips windCache and calibration and replaces each wind history with a single
	 * point (Reset, then Set), so its averages are not mixed with earlier sensor wind.
	 */
	public void setGroundWindManual(DataItem item) {
		debug("setGroundWindManual", item.getLog());
		data.trueWind = item;
		data.twd_data_short.Reset();
		data.tws_data_short.Reset();
		data.twd_data_long.Reset();
		data.tws_data_long.Reset();
		data.twd_data_short.Set(data.trueWind.time, data.trueWind.direction);
		data.tws_data_short.Set(data.trueWind.time, data.trueWind.speed);
		data.twd_data_long.Set(data.trueWind.time, data.trueWind.direction);
		data.tws_data_long.Set(data.trueWind.time, data.trueWind.speed);

		// Zero manual speed and boat speed below min_speed are treated alike: apparent wind is
		// true wind relative to the heading.
		if (item.speed == 0) {
			data.aparentWind = new DataItem(
					data.trueWind.time,
					Formulas.angleToDirection(Formulas.getShift(
							data.boat.direction, data.trueWind.direction)),
					data.trueWind.speed);
		} else {
			if (data.boat.speed < min_speed) {
				data.aparentWind = new DataItem(
						data.trueWind.time,
						Formulas.angleToDirection(Formulas.getShift(
								data.boat.direction, data.trueWind.direction)),
						data.trueWind.speed);
			} else {
				Vector trueWindVector = new Vector(Formulas.getShift(
						data.boat.direction, data.trueWind.direction),
						data.trueWind.speed);
				Vector apparentWindVector = Formulas.getSum(data.boat.speed, trueWindVector);
				data.aparentWind = new DataItem(data.trueWind.time,
						Formulas.angleToDirection(apparentWindVector.angle),
						apparentWindVector.speed);
			}
		}

		if (!SENSOR_GPS || !delta.isAdded) {
			recalculateLaylines();
			recalculateFavoriteEnd();
			sendMessageToClients(RalreVoService.RESPONSE_DATA,
					data.getBundle());
		}
	}

	/**
	 * Apparent wind arrives relative to the bow and gets the wind calibration offset. While
	 * moving, true wind is found by removing the boat's speed vector and adding the heading to
	 * turn the relative angle into a direction. Below min_speed the averaged apparent item is
	 * stored as true wind.
	 */
	public void setApparentWind(DataItem item) {
		debug("setAparentWind", item.getLog());
		item.direction = Formulas.angleToDirection(item.direction
				+ settings.calibration_wind);
		if (windCache.Add(item, 2)) {
			data.aparentWind = windCache.getAveraged();
			if (data.boat.speed < min_speed) {
				data.trueWind = data.aparentWind;
			} else {
				Vector apparentWindVector = new Vector(data.aparentWind.direction,
						data.aparentWind.speed);
				Vector trueWindVector = Formulas.getSum(-data.boat.speed,
						apparentWindVector);
				data.trueWind = new DataItem(data.aparentWind.time,
						Formulas.angleToDirection(data.boat.direction
								+ trueWindVector.angle), trueWindVector.speed);
			}
			data.twd_data_short.Add(data.trueWind.time, data.trueWind.direction);
			data.tws_data_short.Add(data.trueWind.time, data.trueWind.speed);
			data.twd_data_long.Add(data.trueWind.time, data.trueWind.direction);
			data.tws_data_long.Add(data.trueWind.time, data.trueWind.speed);

			// Same refresh rule as setGroundWind.
			if (!SENSOR_GPS || !delta.isAdded) {
				recalculateLaylines();
				recalculateFavoriteEnd();
				sendMessageToClients(RalreVoService.RESPONSE_DATA,
						data.getBundle());
			}
		}
	}

	/**
	 * Only smooths external SOG/COG; a new average also sets groundvalid, which setLocation
	 * otherwise derives from GPS speed.
	 */
	public void setGround(DataItem item) {
		debug("setGround ", item.getLog());
		item.direction = Formulas.angleToDirection(item.direction);
		data.groundraw = item;
		if (groundCache.Add(data.groundraw, 1)) {
			data.ground = groundCache.getAveraged();
			data.groundvalid = true;
		}
	}

	/**
	 * Heading gets the compass calibration offset, then feeds boat.direction and the short course
	 * history; without GPS it also runs the stability check and broadcasts.
	 */
	public void setCompass(DataItem item) {
		item.direction = Formulas.angleToDirection(item.direction
				+ settings.calibration_compass);
		if (compassCache.Add(item, 0)) {
			data.boat.time = item.time;
			data.boat.direction = compassCache.getAveraged().direction;
			data.course_data_short.Add(data.boat.time, data.boat.direction);
			if (!SENSOR_GPS) {
				recalculateStableCourse();
				sendMessageToClients(RalreVoService.RESPONSE_DATA,
						data.getBundle());
			}
		}
	}

	/**
	 * Log speed feeds boat.speed and the speed history; nothing is broadcast here, so the value
	 * shows with the next fix or wind update.
	 */
	public void setLag(DataItem item) {
		if (lagCache.Add(item, 0)) {
			data.boat.time = item.time;
			data.boat.speed = lagCache.getAveraged().speed;
			data.speed_data_short.Add(item.time, data.boat.speed);
			if (!SENSOR_GPS) {
			}
		}
	}

	/**
	 * Stored as is; the next broadcast carries it.
	 */
	public void setDepth(float depth) {
		data.depth = depth;
	}

	/**
	 * Main per-fix pipeline. A fix the delta filter rejects still triggers a broadcast of the
	 * current data. An accepted fix updates position, declination and the fix history, then fills
	 * in ground track, heading, speed and current no sensor supplies, refreshes manual wind,
	 * cross-track error, marks, laylines, start line and training, writes race log lines and
	 * broadcasts.
	 */
	public void setLocation(Location location) {
		if (isRunning()) {
			if (!delta.Add(location)) {
				sendMessageToClients(RalreVoService.RESPONSE_DATA,
						data.getBundle());
			} else {
				currentCoordinate = location;
				// Wall-clock arrival time, kept apart from the fix's own time for dead reckoning
				// between fixes.
				localTimestamp = new Date().getTime();
				data.latitude = currentCoordinate.getLatitude();
				data.longitude = currentCoordinate.getLongitude();
				data.time = currentCoordinate.getTime();
				data.locationStatus = true;

				// Declination depends on place and date, so it is recomputed for every fix; the
				// magnetic NMEA callbacks add it.
				GeomagneticField geomagneticField = new GeomagneticField(
						(float) currentCoordinate.getLatitude(),
						(float) currentCoordinate.getLongitude(),
						(float) currentCoordinate.getAltitude(),
						currentCoordinate.getTime());
				data.magneticDeclination = geomagneticField.getDeclination();

				Log.d("test timestamp", "=" + currentCoordinate.getTime());
				// Newest fix goes to index 0; at 101 entries the one at index 100 is dropped.
				listPositionInfo.add(0, currentCoordinate);
				if (listPositionInfo.size() > 100) {
					listPositionInfo.remove(100);
				}

				// No external SOG/COG: derive them from the last two fixes. The 1000 factor is
				// there because fix times are in milliseconds; e.g. 30 apart over 10000 ms gives
				// 1000 × 30 / 10000 = 3 per second.
				if (!SENSOR_GROUND) {
					data.groundraw.time = data.time;
					if (listPositionInfo.size() > 1) {
						float loc_sog = 1000 * Formulas.getDistance(
								currentCoordinate, listPositionInfo.get(1))
								/ (currentCoordinate.getTime() - listPositionInfo
										.get(1).getTime());
						// At or below min_speed the speed is forced to 0 and the course is kept
						// from before; bearings between nearly equal positions are not used.
						if (loc_sog <= min_speed) {
							loc_sog = 0;
							data.groundvalid = false;
						} else {
							data.groundvalid = delta.isValid;
						}
						data.groundraw.speed = loc_sog;
						if (data.groundvalid) {
							// bearingTo returns -180 to 180, so negative values get 360 added,
							// e.g. -45 becomes 315.
							int loc_cog = Math.round(listPositionInfo.get(1)
									.bearingTo(currentCoordinate));
							if (loc_cog < 0)
								loc_cog += 360;
							data.groundraw.direction = loc_cog;
						}
					}
					// Runs even when only the time was updated, so the ground cache keeps moving
					// forward while stationary.
					if (groundCache.Add(data.groundraw, 0)) {
						data.ground = groundCache.getAveraged();
					}
				}
				// No compass: the GPS course stands in for heading, and the course history follows
				// it.
				if (!SENSOR_COMPASS) {
					if (compassCache.Add(data.groundraw, 1)) {
						data.boat.time = data.groundraw.time;
						data.boat.direction = compassCache.getAveraged().direction;
						data.course_data_short.Add(data.boat.time,
								data.boat.direction);
					}
				}
				// Runs for every fix, whatever the heading source, so the stability check follows
				// fix time.
				recalculateStableCourse();
				// No log: GPS speed stands in for boat speed.
				if (!SENSOR_LAG) {
					if (lagCache.Add(data.groundraw, 1)) {
						data.boat.time = data.groundraw.time;
						data.boat.speed = lagCache.getAveraged().speed;
						data.speed_data_short.Add(data.boat.time,
								data.boat.speed);
					}
				}
				// With heading and speed both taken from GPS, water and ground tracks are the
				// same, so the current is fed in as zero.
				if (!SENSOR_COMPASS && !SENSOR_LAG) {// Если нет данных и с
														// компаса и с лага,
														// заглушка==>>
					DataItem current = new DataItem(data.time, 0, 0);
					if (currentCache.Add(current, 1)) {
						data.current = currentCache.getAveraged();
						data.current_direction_data_short.Add(
								data.current.time, data.current.direction);
						data.current_speed_data_short.Add(data.current.time,
								data.current.speed);
						Log.d("current4", data.current.getLog());
					}
				} else {// <<== Если нет данных и с компаса и с лага,
						// заглушка

					recalculateCurrent();
				}

				// Manual wind is re-applied on each fix so apparent wind follows the new heading
				// and speed.
				if (SENSOR_WIND_MANUAL) {
					setGroundWindManual(new DataItem(new Date().getTime(),
							settings.winddirection, settings.windspeed));
				}

				// dir_0 is the leg bearing, dir_1 the bearing still to the mark and dir_2 the
				// bearing made good from the previous mark. The larger deviation is used with its
				// own distance, so cross-track error is |sin(deviation)| × distance; e.g. 10
				// degrees with 500 to go gives about 87.
				if (previousMark != null && nextMark != null) {
					float dir_0 = previousMark.bearingTo(nextMark);
					float dir_1 = currentCoordinate.bearingTo(nextMark);
					float dir_2 = previousMark.bearingTo(currentCoordinate);
					float shift1 = dir_0 - dir_1;
					float shift2 = dir_0 - dir_2;

					// The signed deviation toward the next mark is kept as courseDeviation,
					// rounded to whole degrees.
					data.courseDeviation = Math.round(shift1);
					if (Math.abs(shift1) > Math.abs(shift2)) {
						data.crossTrackError = Math.abs(Formulas.sin(Math
								.round(Math.abs(shift1)))
								* Formulas.getDistance(currentCoordinate,
										nextMark));
					} else {
						data.crossTrackError = Math.abs(Formulas.sin(Math
								.round(Math.abs(shift2)))
								* Formulas.getDistance(currentCoordinate,
										previousMark));
					}
				} else {
					data.courseDeviation = 0;
					data.crossTrackError = 0;
				}

				// During the countdown the last line distance is copied, so lineDistanceOnStart
				// holds the value from the last fix before starting ends.
				if (data.starting) {
					data.lineDistanceOnStart = data.lineDistance;
				}

				// Order matters: recalculateMarks sets markDistance, which recalculateEta uses
				// inside recalculateLaylines; recalculateStartLine then also refreshes the
				// favoured end.
				recalculateMarks();
				recalculateLaylines();
				recalculateStartLine();

				// Updates both lost-distance trainings from this fix.
				recalculateDistanceToMarkLost();

				// After a leg change the first fix sends the leg bundle with fresh mark data.
				if (!marksready) {
					sendMessageToClients(RESPONSE_LEG, data.getBundleForLeg());
					marksready = true;
				}

				// Distance sailed adds the step from the previous fix; it is reset at the start
				// and when the race stops.
				if (listPositionInfo.size() > 1) {
					data.distanceSailed = data.distanceSailed
							+ Formulas.getDistance(listPositionInfo.get(1),
									currentCoordinate);
				}
				// Outside a race timeSailed shows the configured countdown as a negative value,
				// e.g. 5 minutes gives -300.
				if (!data.racing) {
					data.timeSailed = 0 - settings.countdown * 60;
				}

				// While racing with logging on, one line per second of fix time goes into both
				// buffers.
				if (data.racing && settings.logging == 1) {
					if (data.time > nextRecorderTime) {

						String line = getLogLine();
						log_data = log_data + line;
						upload_data = upload_data + line;
						nextRecorderTime = data.time + 1000;
					}
				}

				// Every 10 s of fix time the file buffer is flushed.
				if (data.time > nextLoggerTime) {
					dumpLogger();
				}
				sendMessageToClients(RalreVoService.RESPONSE_DATA,
						data.getBundle());
			}
		}
	}

	/**
	 * Current is the difference between the water track (heading and log speed) and the ground
	 * track, and rotation is the ground course relative to heading. With no ground speed the
	 * current takes the boat's water vector; with no rotation it lies along the heading with speed
	 * boat minus ground, e.g. 5 through water and 4 over ground gives 1.
	 */
	private void recalculateCurrent() {

		int rotation = Math.round(Formulas.getShift(data.boat.direction,
				data.ground.direction));
		Vector currentvector = new Vector(0, 0);

		if (data.ground.speed == 0) {
			currentvector = new Vector(data.boat.direction, data.boat.speed);
		} else if (rotation == 0) {
			currentvector = new Vector(data.boat.direction, data.boat.speed
					- data.ground.speed);
		} else {
			// Otherwise the boat's speed is removed from the ground vector in the heading frame,
			// and heading plus 180 is added to turn the result into an absolute direction.
			Vector vectorground = new Vector(rotation, data.ground.speed);
			Vector vectorcurrent = Formulas.getSum(-data.boat.speed,
					vectorground);
			float currentDirection = Formulas.angleToDirection(data.boat.direction
					+ vectorcurrent.angle + 180);
			currentvector = new Vector(currentDirection, vectorcurrent.speed);

		}
		Log.d("current ground", data.ground.getLog());
		Log.d("current boat", data.boat.getLog());

		DataItem current = new DataItem(data.ground.time, currentvector.angle,
				currentvector.speed);

		Log.d("current1", current.getLog());

		// Only a new average replaces data.current and extends the current graphs.
		if (currentCache.Add(current, 0)) {
			data.current = currentCache.getAveraged();
			data.current_direction_data_short.Add(data.current.time,
					data.current.direction);
			data.current_speed_data_short.Add(data.current.time,
					data.current.speed);
			Log.d("current2", data.current.getLog());
		}
	}

	/**
	 * Computes target speed, VMG targets and efficiency, and the two laylines as angles relative
	 * to heading, from the polar or else from half the tack and jibe angles. With current above
	 * min_speed the laylines are corrected for drift, and the one further from the heading becomes
	 * markLayline. Without wind speed everything is zeroed. It always ends with recalculateEta.
	 */
	private void recalculateLaylines() {
		Log.d("laylines recalc", "recalc w:" + data.trueWind.getLog());
		// Absolute angle between heading and wind, 0 to 180, used to choose between beat and run.
		int relativeWind = Math.abs(Math.round(Formulas.getShift(
				data.boat.direction, data.trueWind.direction)));
		float tmp_target = 0;
		float tmp_target_wind_vmg = 0;
		float tmp_target_wind_speed = 0;
		int efficiency = 0;
		// VMG toward the wind; abs makes it positive both upwind and downwind.
		data.windVmg = Math.abs(Formulas.getVmg(data.boat.direction,
				data.boat.speed, data.trueWind.direction));
		Log.d("laylines windVmg", "r:" + relativeWind + " s:" + data.boat.speed
				+ " vmg:" + data.windVmg);

		if (data.trueWind.speed > 0) {

			float leftLayline, rightLayline;

			if (polar != null && data.trueWind.speed > 0) {
				int beatangle = polar.getBeatAngle(data.trueWind.speed);
				float beattarget = polar.getValue(beatangle,
						data.trueWind.speed);
				int jibeangle = polar.getJibeAngle(data.trueWind.speed);
				float runtarget = polar.getValue(jibeangle,
						data.trueWind.speed);
				// Below 90 degrees off the wind the beat angle applies, otherwise the jibe angle;
				// e.g. beat 42 gives laylines at wind -42 and wind +42.
				if (relativeWind < 90) {
					data.windAngle = beatangle;
				} else {
					data.windAngle = jibeangle;
				}
				leftLayline = Formulas.getShift(data.boat.direction,
						Formulas.angleToDirection(data.trueWind.direction
								- data.windAngle));
				rightLayline = Formulas.getShift(data.boat.direction,
						Formulas.angleToDirection(data.trueWind.direction
								+ data.windAngle));
				// Target speed: inside the beat angle the beat target, beyond the jibe angle the
				// run target, and the polar value at the actual angle in between.
				if (relativeWind < beatangle) {
					tmp_target = beattarget;
				} else if (relativeWind > jibeangle) {
					tmp_target = runtarget;
				} else {
					tmp_target = polar.getValue(relativeWind,
							data.trueWind.speed);
				}
				// Target VMG is the polar speed at the beat or jibe angle projected on the wind
				// axis (0 upwind, 180 downwind).
				if (relativeWind < 90) {
					tmp_target_wind_vmg = Math.abs(Formulas.getVmg(beatangle,
							beattarget, 0));
					tmp_target_wind_speed = beattarget;
				} else {
					tmp_target_wind_vmg = Math.abs(Formulas.getVmg(jibeangle,
							runtarget, 180));
					tmp_target_wind_speed = runtarget;
				}

				// Efficiency is boat speed / target × 100, e.g. 5.2 against a target of 6.5 gives
				// 80; with no target it stays 0.
				if (tmp_target > 0) {
					efficiency = Math
							.round((data.boat.speed / tmp_target) * 100);
				}
				// Capped so a tiny target at low wind cannot give a huge figure.
				if (efficiency > 500)
					efficiency = 500;
			} else {
				// Without a polar the wind angle is half the tack angle upwind, e.g. 84 gives 42,
				// and downwind the shift from half the jibe angle to 180.
				if (relativeWind < 90) {
					data.windAngle = Math.round(Formulas.getShift(0,
							Formulas.angleToDirection(settings.tackangle / 2)));
				} else {
					data.windAngle = Math.round(Formulas
							.getShift(Formulas.angleToDirection(settings.jibeangle / 2),
									180));
				}
				leftLayline = Formulas.getShift(data.boat.direction,
						Formulas.angleToDirection(data.trueWind.direction
								- data.windAngle));
				rightLayline = Formulas.getShift(data.boat.direction,
						Formulas.angleToDirection(data.trueWind.direction
								+ data.windAngle));
			}

			data.target = tmp_target;
			data.target_wind_vmg = tmp_target_wind_vmg;
			data.target_wind_speed = tmp_target_wind_speed;
			data.efficiency = efficiency;

			// Current at or below min_speed is ignored and the laylines stay uncorrected.
			if (data.current.speed <= min_speed) {
				data.courseLayline = 0;
			} else {
				// courseLayline is the angle between heading and the course actually made once the
				// current vector is added to the boat's water vector.
				Vector courseVector = new Vector(Formulas.getShift(
						data.boat.direction, data.current.direction),
						data.current.speed);
				Vector courseRelative = Formulas.getSum(data.boat.speed,
						courseVector);
				data.courseLayline = Math.round(Formulas.getShift(
						data.boat.direction, data.boat.direction
								- courseRelative.angle));

				// Each layline is corrected the same way: the current is taken relative to that
				// layline's course, added to boat speed, and the resulting drift angle is removed.
				float courseLeft = Formulas
						.angleToDirection(data.boat.direction + leftLayline);
				Vector leftVector = new Vector(Formulas.getShift(courseLeft,
						data.current.direction), data.current.speed);
				Vector leftRelative = Formulas.getSum(data.boat.speed,
						leftVector);
				leftLayline = Formulas.getShift(data.boat.direction, courseLeft
						- leftRelative.angle);

				float courseRight = Formulas
						.angleToDirection(data.boat.direction + rightLayline);
				Vector rightVector = new Vector(Formulas.getShift(courseRight,
						data.current.direction), data.current.speed);
				Vector rightRelative = Formulas.getSum(data.boat.speed,
						rightVector);
				rightLayline = Formulas.getShift(data.boat.direction,
						courseRight - rightRelative.angle);

			}

			// markLayline takes whichever layline is further from the current heading.
			if (Math.abs(leftLayline) > Math.abs(rightLayline)) {
				data.markLayline = Math.round(leftLayline);
			} else {
				data.markLayline = Math.round(rightLayline);
			}
		} else {

			// No wind: zero the targets and use half the tack angle as the wind angle.
			data.courseLayline = 0;
			data.windAngle = settings.tackangle / 2;
			data.target = 0;
			data.target_wind_vmg = 0;
			data.efficiency = 0;
			data.markLayline = 0;
		}
		recalculateEta();
	}

	/**
	 * Estimates the time to the next mark by sailing along the two laylines built from the
	 * short-term averages (the .base of each history) of wind, course, speed and current. It needs
	 * averaged wind speed, a next mark and a fix; otherwise distance and both ETAs are zero.
	 */
	private void recalculateEta() {
		if (data.tws_data_short.base > 0 && nextMark != null
				&& currentCoordinate != null) {

			float leftLaylineSpeed;
			float rightLaylineSpeed;
			float leftLayline;
			float rightLayline;

			float windAngle;
			// Angle between averaged course and averaged wind, which picks beat or jibe angle.
			float shift = Math.abs(Formulas.getShift(data.course_data_short.base,
					data.twd_data_short.base));
			Log.d("eta", "---------------------------------------------");
			if (polar != null) {
				if (shift < 90) {
					windAngle = polar.getBeatAngle(data.tws_data_short.base);

				} else {
					windAngle = polar.getJibeAngle(data.tws_data_short.base);

				}
				// Laylines as signed directions from north: wind direction minus and plus the wind
				// angle.
				leftLayline = Formulas.getShift(0, Formulas.angleToDirection(data.twd_data_short.base
						- windAngle));
				// Both laylines use the same polar speed at the wind angle; without a polar both
				// use the averaged boat speed.
				leftLaylineSpeed = polar.getValue(windAngle,
						data.tws_data_short.base);
				rightLayline = Formulas.getShift(0,
						Formulas.angleToDirection(data.twd_data_short.base + windAngle));
				rightLaylineSpeed = polar.getValue(windAngle,
						data.tws_data_short.base);
			} else {
				if (shift < 90) {
					windAngle = Formulas.getShift(0, Formulas.angleToDirection(settings.tackangle / 2));
				} else {
					windAngle = Formulas
							.getShift(Formulas.angleToDirection(settings.jibeangle / 2), 180);
				}

				leftLayline = Formulas.getShift(0, Formulas.angleToDirection(data.twd_data_short.base
						- windAngle));
				leftLaylineSpeed = data.speed_data_short.base;
				rightLayline = Formulas.getShift(0,
						Formulas.angleToDirection(data.twd_data_short.base + windAngle));
				rightLaylineSpeed = data.speed_data_short.base;

			}

			float leftLaylineAdjusted = leftLayline;
			float rightLaylineAdjusted = rightLayline;
			// With current above min_speed each layline heading is corrected by its drift angle;
			// the corrected lines form the triangle below.
			if (data.current_speed_data_short.base > min_speed) {
				Vector leftVector = new Vector(Formulas.getShift(leftLayline,
						data.current_direction_data_short.base),
						data.current_speed_data_short.base);
				Vector leftVector1 = Formulas.getSum(
						data.speed_data_short.base, leftVector);
				leftLaylineAdjusted = Formulas.getShift(
						0,
						Formulas.angleToDirection(leftLayline
								- leftVector1.angle));
				Vector rightVector = new Vector(Formulas.getShift(
						rightLayline, data.current_direction_data_short.base),
						data.current_speed_data_short.base);
				Vector rightVector1 = Formulas.getSum(
						data.speed_data_short.base, rightVector);
				rightLaylineAdjusted = Formulas.getShift(0,
						Formulas.angleToDirection(rightLayline
								- rightVector1.angle));
			}

			Log.d("eta",
					"water L "
							+ formatter.formatDirection(Formulas
									.angleToDirection(leftLayline))
							+ formatter.formatSpeed(leftLaylineSpeed)
							+ " R "
							+ formatter.formatDirection(Formulas
									.angleToDirection(rightLayline))
							+ formatter.formatSpeed(rightLaylineSpeed)
							+ " current "
							+ formatter
									.formatDirection(data.current_direction_data_short.base)
							+ formatter.formatSpeed(data.current_speed_data_short.base));
			// Each layline speed becomes the length of the sum of its speed and the reversed
			// current vector.
			if (data.current_speed_data_short.base > min_speed) {
				Vector leftVector = new Vector(Formulas.getShift(
						Formulas.angleToDirection(rightLayline),
						data.current_direction_data_short.base),
						-data.current_speed_data_short.base);
				Vector leftVector1 = Formulas.getSum(leftLaylineSpeed,
						leftVector);
				leftLaylineSpeed = leftVector1.speed;
				Vector rightVector = new Vector(Formulas.getShift(
						Formulas.angleToDirection(leftLayline),
						data.current_direction_data_short.base),
						-data.current_speed_data_short.base);
				Vector rightVector1 = Formulas.getSum(rightLaylineSpeed,
						rightVector);
				rightLaylineSpeed = rightVector1.speed;
			}

			float mark = Formulas.angleToDirection(currentCoordinate.bearingTo(nextMark));

			// Law of sines on the triangle boat, turning point and mark: aL and aR are the angles
			// from the mark bearing to each layline. E.g. a mark dead ahead at 1000 with laylines
			// at -45 and +45 gives lL = 1000 × sin(-45) / sin(270) ≈ 707 and lR = 1000 × sin45 /
			// sin90 ≈ 707.
			float aL = Formulas.getShift(mark, leftLaylineAdjusted);
			float aR = Formulas.getShift(mark, rightLaylineAdjusted);

			float lL = (float) ((data.markDistance * Math
					.sin(Math.toRadians(aL))) / (Math.sin(Math
					.toRadians(180 - aL + aR))));
			float lR = (float) ((data.markDistance * Math
					.sin(Math.toRadians(aR))) / (Math.sin(Math
					.toRadians(180 - aR + aL))));

			Log.d("eta", "result L " + formatter.formatDistanceShort(lL) + "/"
					+ formatter.formatSpeed(leftLaylineSpeed) + " R "
					+ formatter.formatDistanceShort(lR) + "/"
					+ formatter.formatSpeed(rightLaylineSpeed));

			// Time along each leg is its length divided by its speed.
			float etaL = lL / leftLaylineSpeed;
			float etaR = lR / rightLaylineSpeed;

			float bearingLeft = Formulas.getShift(mark, leftLayline);
			float bearingRight = Formulas.getShift(mark, rightLayline);

			float eta;
			// Laylines on opposite sides of the mark bearing mean both legs are needed, so the ETA
			// is their sum. Otherwise the mark is reached straight along the bearing, with speed
			// corrected for current above min_speed.
			if ((bearingLeft < 0 && bearingRight > 0)
					|| (bearingLeft > 0 && bearingRight < 0)) {
				eta = Math.abs(etaL) + Math.abs(etaR);
			} else {
				if (data.current_speed_data_short.base > min_speed) {
					Vector markVector = new Vector(Formulas.getShift(
							mark, data.current_direction_data_short.base),
							-data.current_speed_data_short.base);
					Vector markVector1 = Formulas.getSum(
							data.speed_data_short.base, markVector);
					eta = Math.abs(data.markDistance / markVector1.speed);
					Log.d("eta",
							"not in laylines. speed "
									+ formatter.formatSpeed(data.speed_data_short.base)
									+ " adj.speed "
									+ formatter.formatSpeed(markVector1.speed));
				} else {
					eta = Math.abs(data.markDistance / data.speed_data_short.base);
				}
			}

			// The sign of the wind angle to the averaged course picks the layline of the current
			// tack; at exactly 0 the previous distance and ETA stay.
			float twa = Formulas.getShift(data.course_data_short.base,
					data.twd_data_short.base);
			if (twa > 0) {
				data.laylineDistance = lR;
			} else if (twa < 0) {
				data.laylineDistance = lL;
			}

			// Below min_speed the ETAs are zero rather than dividing by a near-zero speed.
			if (data.speed_data_short.base > min_speed) {
				if (twa > 0) {
					data.laylineEta = Math.round(etaR);
				} else if (twa < 0) {
					data.laylineEta = Math.round(etaL);
				}
				data.eta = Math.round(eta);
			} else {
				data.laylineEta = 0;
				data.eta = 0;
			}
		} else {
			data.laylineDistance = 0;
			data.laylineEta = 0;
			data.eta = 0;
		}
	}

	private void recalculateFavoriteEnd() {
		if (data.racing && !data.starting) {
			data.favoriteDistance = 0;
		} else if (data.trueWind.speed > 0 && boatMark != null
				&& pinMark != null && currentCoordinate != null) {
			float lineLength = Formulas.getDistance(boatMark, pinMark);
			int angle = Formulas.getShift(startdirection,
					Math.round(data.trueWind.direction));
			// Angles beyond 90 are measured from 180 instead, so both wind directions along one
			// axis give the same size.
			if (Math.abs(angle) > 90) {
				angle = Formulas.getShift(180, angle);
			}

			data.favoriteDistance = (float) (lineLength * Math
					.sin(Math.toRadians(angle)));

			Log.d("FavoriteEnd", angle + " line " + lineLength + " = "
					+ data.favoriteDistance);

		} else {
			data.favoriteDistance = 0;
		}
	}

	/**
	 * Computes line VMG, distance to the line, distances to the start laylines, start speed and
	 * time to burn. With close-polar start enabled, a polar and more than 1 s to go, it works from
	 * a dead-reckoned position and wind averaged over the time still to go; otherwise it uses the
	 * fixed approach direction and speed from settings. It runs from every fix, from the 10 ms
	 * countdown ticker and from reloadMarks.
	 */
	private void recalculateStartLine() {
		Log.d("startpolar", "recalculateStartLine:" + 0);
		float local_pinLaylineDistance = 0, local_boatLaylineDistance = 0;
		// Without a line, without a fix, or after the start, only lineVmg is zeroed; the flags and
		// layline distances below are still written, the distances as 0.
		if (boatMark == null || pinMark == null || currentCoordinate == null
				|| (data.racing && !data.starting)) {
			data.lineVmg = 0;
		} else {
			Log.d("startpolar", "recalculateStartLine:" + 1);
			data.lineVmg = Formulas.getVmg(data.ground.direction,
					data.ground.speed, startdirection);
			data.lineDistance = Formulas.getLineDistance(currentCoordinate,
					pinMark, boatMark);

			// Before a race the time to start is the whole configured countdown; during the
			// countdown it is measured from the start timestamp.
			float time_to_start = settings.countdown * 60;
			if (data.racing) {
				time_to_start = (data.startTimestamp - new Date().getTime()) / 1000f;
			}
			// The last condition also sends the final second of the countdown to the
			// settings-based branch.
			if (settings.closepolar_start == 1 && polar != null && time_to_start > 1) {
				Log.d("startpolar", "recalculateStartLine:" + 2);

				// Dead-reckons a position from the latest fix along the heading at boat speed
				// for the time since that fix. The estimate moves between fixes because this
				// method also runs every 10 ms from the countdown ticker.
				if (estimatedMicroLocation == null) {
					// The first call only copies the fix and stamps it with now.
					estimatedMicroLocation = new Location(currentCoordinate);
					estimatedMicroLocation.setTime(new Date().getTime());
				} else {
					// Seconds since the fix was accepted; e.g. 0.6 s at 5 per second moves the
					// estimate 3 along the heading.
					float time = (new Date().getTime() - localTimestamp) / 1000f;
					estimatedMicroLocation = Formulas
							.getLocationByBearingAndDistance(
									currentCoordinate, data.boat.direction,
									data.boat.speed * time);
					estimatedMicroLocation.setTime(new Date().getTime());
				}

				// Wind averaged with the rounded seconds to go as the span, so a longer countdown
				// uses a longer average.
				float windDirection = data.twd_data_short.getSimpleAverage(0,
						Math.round(time_to_start));
				float windSpeed = data.tws_data_short.getSimpleAverage(0,
						Math.round(time_to_start));

				// Manual wind overrides the averages, since its histories hold a single point.
				if (SENSOR_WIND_MANUAL) {
					windDirection = data.trueWind.direction;
					windSpeed = data.trueWind.speed;
				}
				Log.d("startpolar", "simple average " + windDirection
						+ "\u00b0 " + windSpeed + "m/s" + SENSOR_WIND_MANUAL);

				// Bearing along the line from pin to boat end.
				float mark_bearing = pinMark.bearingTo(boatMark);
				float windAngle = polar.getBeatAngle(windSpeed);
				float jibeAngle = polar.getJibeAngle(windSpeed);

				// Upwind laylines at wind ± beat angle and downwind laylines at wind ± jibe angle,
				// as signed directions from north; e.g. wind 0, beat 40 and jibe 150 give 40 and
				// -40 upwind, -150 and 150 downwind.
				float laylineUpwindLeft = Formulas.getShift(0, Formulas.angleToDirection(windDirection
						+ windAngle));
				float laylineUpwindRight = Formulas.getShift(0,
						Formulas.angleToDirection(windDirection - windAngle));
				float laylineDownwindLeft = Formulas.getShift(0,
						Formulas.angleToDirection(windDirection - jibeAngle));
				float laylineDownwindRight = Formulas.getShift(0,
						Formulas.angleToDirection(windDirection + jibeAngle));

				// The start counts as upwind when the pin-to-boat bearing is a positive shift from
				// the right upwind layline.
				boolean isUpwindStart = Formulas.getShift(Formulas.angleToDirection(laylineUpwindRight),
						mark_bearing) > 0;
				if (isUpwindStart) {
					// Upwind start
					data.startLayline = laylineUpwindRight;
				} else {
					// Downwind start: take the line at the start direction
					data.startLayline = startdirection;
				}

				/*
				 * Distance to laylines could be negative
				 */
				local_pinLaylineDistance = Formulas.getLayLineDistance(
						estimatedMicroLocation, pinMark, data.startLayline);
				// The boat-end distance is negated, so the two values use opposite signs for the
				// same side of their layline.
				local_boatLaylineDistance = 0
						- Formulas.getLayLineDistance(estimatedMicroLocation,
								boatMark, data.startLayline);

				// Upwind the start speed is polar speed at the beat angle; downwind it depends on
				// how deep the start direction lies.
				if (isUpwindStart) {
					data.startSpeed = polar.getValue(windAngle,windSpeed);
				} else {
					float absTwa = Math.abs(Formulas.getShift(windDirection,
							startdirection));
					// A start direction deeper than the jibe angle is sailed at jibe-angle speed,
					// projected onto the start direction as VMG.
					if (absTwa > jibeAngle) {
						// Deeper than the jibe angle:
						// use target speed and project it onto the start line
						data.startSpeed = Formulas.getVmg(180 + windDirection,
								polar.getValue(jibeAngle, windSpeed),
								startdirection);
					} else {
						// Use the polar speed directly
						data.startSpeed = polar.getValue(absTwa, windSpeed);
					}
				}

				/*
				 * Calculate if you're beating or running, and the time to burn.
				 */

				Location locationLineIntersection = Formulas
						.getLocationByBearingAndDistance(estimatedMicroLocation,
								startdirection, data.lineDistance);
				// When both ends lie on the same side of the start direction, the aim point
				// becomes the pin (both positive) or the boat end (both negative) instead of the
				// projected point.
				Float pinBearing = estimatedMicroLocation
						.bearingTo(pinMark);
				Float boatBearing = estimatedMicroLocation.bearingTo(boatMark);
				Float pinRelativeStartline = Formulas
						.getShift(startdirection, pinBearing);
				Float boatRelativeStartline = Formulas.getShift(startdirection,
						boatBearing);
				if (pinRelativeStartline > 0 && boatRelativeStartline > 0) {
					locationLineIntersection = pinMark;
				} else if (pinRelativeStartline < 0
						&& boatRelativeStartline < 0) {
					locationLineIntersection = boatMark;
				}

				// For upwind starts behind the line, the aim point moves toward where the start
				// layline meets the line, or to the pin or boat end when their layline distances
				// are negative.
				if (isUpwindStart && data.lineDistance > 0) {

					// Distance along the start layline to where it crosses the line through the
					// pin.
					float pin_to_line_distance = Formulas
							.getIntersectionDistance(estimatedMicroLocation,
									data.startLayline, pinMark, mark_bearing);

					/*
					 * Regular start location
					 */
					Location locationRegularStart = Formulas
							.getLocationByBearingAndDistance(
									estimatedMicroLocation, data.startLayline,
									pin_to_line_distance);

					if (local_pinLaylineDistance < 0) {
						locationRegularStart = pinMark;
					} else {
						if (local_boatLaylineDistance < 0) {
							locationRegularStart = boatMark;
						}
					}

					/*
					 * Move the intersection towards the regular start location
					 * by a factor that depends on the angle of the line to the
					 * wind.
					 */
					float shift2 = Formulas.getShift(windDirection,
							startdirection);
					// Scale the angle of the line against the beat angle
					if (shift2 < 0) {
						// Scales the line's angle to the wind against the beat angle; e.g. beat 40
						// and -30 give -30 × 90/130 ≈ -20.8, and cos gives about 0.93 of the gap.
						// A shift of -130 maps to -90, cos 0, and the aim point stays put.
						shift2 *= 90 / (90 + windAngle);
					} else {
						shift2 *= 90 / (90 - windAngle);
					}
					shift2 = (float) Math.cos(Math.toRadians(shift2));

					// The aim point moves the scaled share of its distance to the regular start
					// point.
					float intersectionGunpostDistance = locationLineIntersection.distanceTo(locationRegularStart);
					/*
					 * Bearing from intersection to regular start
					 */
					float bearingToRegularStart = locationLineIntersection.bearingTo(locationRegularStart);
					locationLineIntersection = Formulas.getLocationByBearingAndDistance(
									locationLineIntersection, bearingToRegularStart,intersectionGunpostDistance * shift2);
				}
				// Aim point coordinates are copied into data as test_lat and test_lng.
				if (locationLineIntersection != null) {
					data.test_lat = locationLineIntersection.getLatitude();
					data.test_lng = locationLineIntersection.getLongitude();

					float bearing = estimatedMicroLocation
							.bearingTo(locationLineIntersection);
					float distance = estimatedMicroLocation
							.distanceTo(locationLineIntersection);
					// Direction to the aim point relative to the wind picks the mode: within the
					// beat angle means tacking up both upwind laylines, beyond the jibe angle
					// means jibing down, and anything between is sailed directly.
					float windShift = Math.abs(Formulas.getShift(
							windDirection, bearing));
					if (windShift < windAngle) {
						// Towards the wind.
						float distanceToLeftLayline = Formulas
								.getIntersectionDistance(
										estimatedMicroLocation,
										laylineUpwindLeft,
										locationLineIntersection,
										laylineUpwindRight + 180);
						float distanceToRightLayline = Formulas
								.getIntersectionDistance(
										estimatedMicroLocation,
										laylineUpwindRight,
										locationLineIntersection,
										laylineUpwindLeft + 180);

						// Tacking distance is the sum of the two layline legs to the aim point,
						// sailed at polar beat speed.
						float distance2 = distanceToLeftLayline
								+ distanceToRightLayline;

						float speed2 = polar.getValue(windAngle, windSpeed);
						float time2 = distance2 / speed2;
						// Time to burn is time to start minus sailing time, e.g. 90 s to go and
						// 300 at 5 per second leave 30 s.
						data.timeToBurn = time_to_start - time2;
						Log.d("startpolar", "Tacking (polar " + Math.round(windAngle)
								+ "\u00b0"
								+ Math.round(Converter.speedMS2KN(speed2) * 10)
								/ 10f + "kn) line: "
								+ Math.round(distanceToLeftLayline) + "+"
								+ Math.round(distanceToRightLayline) + "="
								+ Math.round(distance2) + "m "
								+ Math.round(time2) + "s TTB "
								+ Math.round(data.timeToBurn) + "s");
					} else if (windShift > jibeAngle) {
						// Away from the wind, downwind
						float distanceToLeftLayline = Formulas
								.getIntersectionDistance(
										estimatedMicroLocation,
										laylineDownwindLeft,
										locationLineIntersection,
										laylineDownwindRight + 180);
						float distanceToRightLayline = Formulas
								.getIntersectionDistance(
										estimatedMicroLocation,
										laylineDownwindRight,
										locationLineIntersection,
										laylineDownwindLeft + 180);

						float distance2 = distanceToLeftLayline
								+ distanceToRightLayline;
						// Downwind legs use the polar speed at the jibe angle.
						float speed2 = polar.getValue(jibeAngle, windSpeed);
						// With a negative line distance and the aim point more than 90 degrees off
						// the wind, speed drops by 20% × cos(180 − windShift), e.g. 150 gives
						// cos30 ≈ 0.87 and a cut of about 17%.
						if (data.lineDistance < 0 && windShift > 90) {
							/*
							 * The line is upwind (distance < 0): reduce the
							 * speed by up to 20% depending on the angle.
							 */
							float cos2 = (float) (Math.cos(Math
									.toRadians(180f - windShift)));
							speed2 = speed2 - (0.2f * speed2 * cos2);
						}

						float time2 = distance2 / speed2;
						data.timeToBurn = time_to_start - time2;
						Log.d("startpolar", "Jibing (polar " + Math.round(jibeAngle) + "\u00b0"
								+ Math.round(Converter.speedMS2KN(speed2) * 10)
								/ 10f + "kn) line: "
								+ Math.round(distanceToLeftLayline) + "+"
								+ Math.round(distanceToRightLayline) + "="
								+ Math.round(distance2) + "m "
								+ Math.round(time2) + "s TTB "
								+ Math.round(data.timeToBurn) + "s");
					} else {
						// Somewhere between beat and run
						float speed2 = polar
								.getValue(windShift, windSpeed);
						if (data.lineDistance < 0 && windShift > 90) {
							/*
							 * The line is upwind (distance < 0): reduce the
							 * speed by up to 20% depending on the angle.
							 */
							float cos2 = (float) (Math.cos(Math
									.toRadians(180f - windShift)));
							speed2 = speed2 - (0.2f * speed2 * cos2);
						}
						// The direct mode uses the straight distance to the aim point at polar
						// speed for that angle.
						float time2 = distance / speed2;
						data.timeToBurn = time_to_start - time2;
						Log.d("startpolar", "Direct (polar " + Math.round(windShift) + "\u00b0"
								+ Math.round(Converter.speedMS2KN(speed2) * 10)
								/ 10f + "kn) line: "
								+ Math.round(distance) + "m "
								+ Math.round(time2) + "s TTB "
								+ Math.round(data.timeToBurn) + "s");
					}
				}
			} else {
				// Fixed approach from settings; layline distances are only computed for a positive
				// speed. Time to burn = (VMG × time to start − line distance) / VMG, e.g. VMG 4,
				// 60 s and 180 to the line give (240 − 180) / 4 = 15 s.
				data.startLayline = settings.closedirection_start;
				data.startSpeed = settings.closespeed_start;

				if (settings.closespeed_start > 0) {
					local_pinLaylineDistance = Formulas
							.getLayLineDistance(currentCoordinate, pinMark,
									settings.closedirection_start);
					local_boatLaylineDistance = 0
							- Formulas
									.getLayLineDistance(currentCoordinate,
											boatMark,
											settings.closedirection_start);
				}
				float startvmg = Formulas.getVmg(
						settings.closedirection_start,
						settings.closespeed_start, startdirection);
				// Zero VMG would divide by zero, so time to burn is 0.
				if (startvmg != 0) {
					float idealLineDistance = startvmg * time_to_start;
					float deltaDistance = idealLineDistance - data.lineDistance;
					data.timeToBurn = deltaDistance / startvmg;
				} else {
					data.timeToBurn = 0;
				}
			}
		}

		// The flags only say whether each end exists and a fix is present.
		data.boatMark = (!(boatMark == null) && !(currentCoordinate == null));
		data.pinMark = (!(pinMark == null) && !(currentCoordinate == null));
		data.pinLaylineDistance = local_pinLaylineDistance;
		data.boatLaylineDistance = local_boatLaylineDistance;

		// Called here too, so the favoured end follows every start-line refresh.
		recalculateFavoriteEnd();
	}

	/**
	 * Updates bearing, distance and VMG to the next mark, bearings to the side and following marks
	 * (0 when absent), and handles automatic leg change. markDistance keeps its last value when
	 * nextMark is null.
	 */
	private void recalculateMarks() {
		if (currentCoordinate != null) {
			if (nextMark != null) {
				float bearingToMark = Formulas.angleToDirection(currentCoordinate
						.bearingTo(nextMark));
				data.markVmg = Formulas.getVmg(data.ground.direction,
						data.ground.speed, bearingToMark);
				data.markDistance = Formulas.getDistance(currentCoordinate,
						nextMark);
				data.markBearing = Math.round(bearingToMark);
				data.markLatitude = nextMark.getLatitude();
				data.markLongitude = nextMark.getLongitude();
			} else {
				data.markLatitude = 0;
				data.markLongitude = 0;
			}

			if (nextMarkLeft != null) {
				data.markLeftBearing = Math.round(Formulas
						.angleToDirection(currentCoordinate
								.bearingTo(nextMarkLeft)));
			} else {
				data.markLeftBearing = 0;
			}

			if (nextMarkRight != null) {
				data.markRightBearing = Math.round(Formulas
						.angleToDirection(currentCoordinate
								.bearingTo(nextMarkRight)));
			} else {
				data.markRightBearing = 0;
			}

			if (nextMarkLater != null) {
				data.markNextBearing = Math.round(Formulas
						.angleToDirection(currentCoordinate
								.bearingTo(nextMarkLater)));
			} else {
				data.markNextBearing = 0;
			}

			/*
			 * Check if we are within the range to automatically jump the next
			 * leg (vmg<0)
			 */
			if (data.markDistance < nextmarkdistance_adjusted) {
				// Inside the radius the mark is only flagged while racing after the start and not
				// on the last leg; once VMG to it turns negative, setNextLeg runs.
				if (!data.racing || data.starting) {
					data.markClose = false;
				} else {
					if (!navigator.isLastLeg()) {
						data.markClose = true;
						if (data.markVmg < 0) {
							setNextLeg();
						}
					}
				}
			} else {
				data.markClose = false;
			}
		}
		// Presence flags, written even without a fix.
		data.markLeft = nextMarkLeft != null;
		data.markRight = nextMarkRight != null;
		data.markNext = nextMarkLater != null;
	}

	/**
	 * Two states: while stable, a course history scale above min_courseshift (40) drops stability;
	 * while unstable, waitStableCourse restores it after the reset interval.
	 */
	private void recalculateStableCourse() {
		if (data.courseStable) {
			if (data.course_data_short.scale > min_courseshift) {
				resetStableCourse();
			}
		} else {
			waitStableCourse();
		}
	}

	private void waitStableCourse() {
		// E.g. a resetinterval of 15 needs 15000 ms of fix time since the reset; the course
		// history is cleared again so its spread starts from the new steady heading.
		if (data.time - stableheadingResetTime >= settings.resetinterval * 1000) {
			data.courseStable = true;
			data.course_data_short.Reset();
			sendMessageToClients(
					RalreVoService.RESPONSE_RESETHEADING,
					data.getBundle());
		}
	}

	/**
	 * Starts a new stability wait from the current fix time and tells share peers and clients;
	 * stopCountdown also calls it at the start.
	 */
	public void resetStableCourse() {
		data.courseStable = false;
		data.course_data_short.Reset();
		stableheadingResetTime = data.time;
		resetSharableData();
		sendMessageToClients(
				RalreVoService.RESPONSE_RESETHEADING,
				data.getBundle());
	}

	/**
	 * Builds one tab-separated TC record: UTC time, latitude, longitude, heading, boat speed, true
	 * wind direction and speed, each followed by a tab, then a newline. The local String shadows
	 * the data field, so ServiceData is reached through this.data.
	 */
	public String getLogLine() {
		String data = "";
		data = data + "TC";
		data = data + "\t";
		data = data + formatter.formatUtcFullDate(this.data.time);
		data = data + "\t";
		data = data + formatter.formatDouble8(this.data.latitude);
		data = data + "\t";
		data = data + formatter.formatDouble8(this.data.longitude);
		data = data + "\t";

		data = data + formatter.formatDouble0(this.data.boat.direction);
		data = data + "\t";
		data = data + formatter.formatDouble1(this.data.boat.speed);
		data = data + "\t";

		data = data + formatter.formatDouble0(this.data.trueWind.direction);
		data = data + "\t";
		data = data + formatter.formatDouble1(this.data.trueWind.speed);
		data = data + "\t";

		data = data + "\n";
		return data;
	}

	/**
	 * Loads the route into the navigator relative to the current position, takes the start line
	 * ends and direction from it, recomputes the start line and re-selects the navigator's current
	 * leg so the mark fields refresh.
	 */
	private void reloadMarks() {
		if (isRunning()) {
			navigator.setResources(getResources());
			navigator.loadRoute(settings.loadRoute(), currentCoordinate);

			boatMark = navigator.getStartBoatLocation();
			pinMark = navigator.getStartPinLocation();

			// With either end missing, startdirection keeps its previous value.
			if (boatMark != null && pinMark != null) {
				startdirection = Formulas.getLineDirection(pinMark, boatMark);
			}
			recalculateStartLine();

			setLegIndex(navigator.getLegIndex());
		}
	}

	/**
	 * Moves the navigator to the next leg, copies its marks into the fields, adjusts the
	 * auto-advance radius, signals, and sends the leg bundle. The mark flags stay false until the
	 * next recalculateMarks.
	 */
	public void setNextLeg() {
		marksready = false;
		navigator.setNextLeg(currentCoordinate);
		previousMark = navigator.getPreviousFavoriteMarkLocation();
		nextMark = navigator.getFavoriteMarkLocation();
		nextMarkLeft = navigator.getLeftMarkLocation();
		nextMarkRight = navigator.getRightMarkLocation();
		nextMarkLater = navigator.getNextFavoriteMarkLocation();
		adjustNextMarkDistance();
		data.markLeft = false;
		data.markRight = false;
		data.markNext = false;

		soundPool.play(marksound, 1, 1, 1, 0, 1f);
		vibrator.vibrate(200);

		data.legStatus = navigator.getLegName();
		data.legIndex = navigator.getLegIndex();

		sendMessageToClients(RESPONSE_LEG, data.getBundleForLeg());
	}

	/**
	 * Same sequence as setNextLeg toward the previous leg.
	 */
	public void setPrevLeg() {
		marksready = false;
		navigator.setPrevLeg(currentCoordinate);
		previousMark = navigator.getPreviousFavoriteMarkLocation();
		nextMark = navigator.getFavoriteMarkLocation();
		nextMarkLeft = navigator.getLeftMarkLocation();
		nextMarkRight = navigator.getRightMarkLocation();
		nextMarkLater = navigator.getNextFavoriteMarkLocation();
		adjustNextMarkDistance();
		data.markLeft = false;
		data.markRight = false;
		data.markNext = false;

		soundPool.play(marksound, 1, 1, 1, 0, 1f);
		vibrator.vibrate(200);

		data.legStatus = navigator.getLegName();
		data.legIndex = navigator.getLegIndex();

		sendMessageToClients(RESPONSE_LEG, data.getBundleForLeg());
	}

	/**
	 * Same mark refresh without signal or message; marksready=false makes the next fix send the
	 * leg bundle.
	 */
	public void setLegIndex(int index) {
		marksready = false;
		navigator.setLeg(index, currentCoordinate);
		previousMark = navigator.getPreviousFavoriteMarkLocation();
		nextMark = navigator.getFavoriteMarkLocation();
		nextMarkLeft = navigator.getLeftMarkLocation();
		nextMarkRight = navigator.getRightMarkLocation();
		nextMarkLater = navigator.getNextFavoriteMarkLocation();
		adjustNextMarkDistance();
		data.markLeft = false;
		data.markRight = false;
		data.markNext = false;

		data.legStatus = navigator.getLegName();
		data.legIndex = navigator.getLegIndex();
	}

	/**
	 * The auto-advance radius is the setting, cut to half the distance to the following mark when
	 * that is smaller, e.g. setting 50 with marks 60 apart gives 30; a point can then not lie
	 * within the radius of both.
	 */
	@SuppressLint("FloatMath")
	private void adjustNextMarkDistance() {
		nextmarkdistance_adjusted = settings.nextmarkdistance;

		if (nextMark != null && nextMarkLater != null) {
			float d = Formulas.getDistance(nextMark, nextMarkLater);
			if (d / 2 < settings.nextmarkdistance) {
				nextmarkdistance_adjusted = d / 2;
			}
		}
	}

	/**
	 * Starts a countdown of timesec seconds: sets starting, computes the start timestamp, starts
	 * the ticker at once, signals, and sends the ST line and marks to log and tracker. With
	 * timesec 0 or less it goes straight to stopCountdown, which starts the race clock.
	 */
	private void startCountdown(int timesec) {
		data.starting = true;
		if (timesec > 0) {
			data.countDownTime = timesec;
			data.timeSailed = 0 - data.countDownTime;

			data.startTimestamp = new Date().getTime() + timesec * 1000;
			countdownHandler.removeCallbacks(countDownTask);
			countdownHandler.postDelayed(countDownTask, 0);
			soundPool.play(soundstart1, 1, 1, 1, 0, 1f);
			vibrator.vibrate(200);
			// The ST line carries the start timestamp in milliseconds, followed by the MI and RI
			// lines of marks and route.
			sapUploadRequest("ST\t" + data.startTimestamp + "\n" + getSapMarks());
			sendMessageToClients(RalreVoService.RESPONSE_COUNTDOWN,
					data.getBundleForCountDown());
		} else {
			soundPool.play(soundstart1, 1, 1, 1, 0, 1f);
			vibrator.vibrate(200);
			sapUploadRequest("ST\t" + data.startTimestamp + "\n" + getSapMarks());
			stopCountdown();
		}
	}

	/**
	 * Rounds the countdown to the nearest whole minute and restarts timing from now: 280 s becomes
	 * 300, 260 s becomes 240, and a remainder of exactly 30 rounds down, so 270 becomes 240.
	 */
	private void syncCountdown() {
		int minutes = Math.round(data.countDownTime / 60);
		if (data.countDownTime % 60 > 30) {
			minutes += 1;
		}
		data.countDownTime = minutes * 60;
		data.timeSailed = 0 - data.countDownTime;

		data.startTimestamp = new Date().getTime() + data.countDownTime * 1000;
		raceinfo.timestart = data.startTimestamp;
		sapUploadRequest("ST\t" + data.startTimestamp + "\n" + getSapMarks());
		sendMessageToClients(RalreVoService.RESPONSE_COUNTDOWN,
				data.getBundleForCountDown());
		countdownHandler.removeCallbacks(countDownTask);
		countdownHandler.postDelayed(countDownTask, 0);
		soundPool.play(soundstart1, 1, 1, 1, 0, 1f);
		vibrator.vibrate(200);
	}

	/**
	 * Adds minutes (negative to subtract), e.g. 200 s and +1 gives 260; the running ticker picks
	 * up the new timestamp on its next pass. A result of 0 or less sets 0 and runs syncCountdown,
	 * which puts the start at now.
	 */
	private void countdownCorrect(int minutes) {
		data.countDownTime = data.countDownTime + minutes * 60;
		if (data.countDownTime > 0) {
			data.timeSailed = 0 - data.countDownTime;
			data.startTimestamp = new Date().getTime() + data.countDownTime
					* 1000;
			raceinfo.timestart = data.startTimestamp;
			sapUploadRequest("ST\t" + data.startTimestamp + "\n" + getSapMarks());
			sendMessageToClients(RalreVoService.RESPONSE_COUNTDOWN,
					data.getBundleForCountDown());
		} else {
			data.countDownTime = 0;
			syncCountdown();
		}
	}

	/**
	 * Ends the countdown phase: starts the race clock, stops the ticker, zeroes the counters and
	 * restarts the stable-heading wait.
	 */
	private void stopCountdown() {
		startClock();
		countdownHandler.removeCallbacks(countDownTask);
		data.starting = false;
		data.countDownTime = 0;
		data.distanceSailed = 0;
		data.timeSailed = 0;
		resetStableCourse();
		sendMessageToClients(RalreVoService.RESPONSE_COUNTDOWN,
				data.getBundleForCountDown());
	}

	/**
	 * The Timer runs each second on its own thread and posts the work to clockHandler, so data and
	 * clients are touched on the handler's thread. timeSailed is the seconds since clockStart
	 * rounded up, e.g. 2.3 s gives 3.
	 */
	private void startClock() {
		clockStart = new Date().getTime();
		clock = new Timer();
		clockTask = new TimerTask() {
			@Override
			public void run() {
				clockHandler.post(new Runnable() {
					public void run() {
						if (data.racing && !data.starting) {
							data.timeSailed = (int) Math
									.ceil(((new Date().getTime() - clockStart) / 1000f));
							sendMessageToClients(RESPONSE_COUNTDOWN,
									data.getBundleForCountDown());
						}
					}
				});
			}
		};
		clock.schedule(clockTask, 0, 1000);
	}

	/**
	 * Cancels the timer and drops its cancelled tasks; nothing happens if no clock was started.
	 */
	private void stopClock() {
		if (clock != null) {
			clock.cancel();
			clock.purge();
		}
	}

	/**
	 * Sets the next flush 10 s of fix time ahead, then appends log_data to the race file and
	 * updates history item 0 while racing with logging on. Once the check passes the buffer is
	 * cleared even when nothing was written.
	 */
	private void dumpLogger() {
		nextLoggerTime = data.time + 10000;
		// A finished race (stopRace) is saved even with nothing left to write.
		if (this.log_data.compareTo("") != 0 || !raceinfo.current) {
			if (data.racing && settings.logging == 1) {
				try {
					raceinfo.timefinish = new Date().getTime();
					raceinfo.distance = data.distanceSailed;
					settings.saveHistoryItem(0, raceinfo);

					// FileWriter opens in append mode, so each flush adds to the file; finally
					// closes it even if the write throws.
					FileWriter file = new FileWriter(raceinfo.filename, true);
					try {
						file.write(log_data);
						file.flush();
					} finally {
						file.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			log_data = "";
		}
	}

	/**
	 * Ignored during a countdown; a race already past its start is stopped and saved first. It
	 * creates a fresh history item and, with logging on, a new race_<id>.log path placed first in
	 * the history, then starts the countdown.
	 */
	private void startRace(int inseconds) {
		if (isRunning()) {

			if (data.racing) {
				if (data.starting) {
					return;
				}
				stopRace();
			}
			data.distanceSailed = 0;
			raceinfo = new HistoryItem();
			raceinfo.current = true;
			// timestart is the planned start, e.g. 300 s gives now plus 300000 ms.
			raceinfo.timestart = new Date().getTime() + inseconds * 1000;
			raceinfo.timefinish = new Date().getTime();

			if (settings.logging == 1) {
				File mydir = new File(DIRECTORYNAME);
				if (!mydir.exists()) {
					mydir.mkdirs();
				}
				int id = settings.getNewRecordId();

				File file = new File(mydir, "race_" + id + ".log");
				// A leftover file with the same id is deleted so the new race does not append to
				// it.
				if (file.exists()) {
					file.delete();
				}

				raceinfo.filename = file.getPath();

				ArrayList<HistoryItem> historyList = settings.loadHistoryList();
				historyList.add(0, raceinfo);
				settings.saveHistoryList(historyList);
			}
			data.racing = true;
			startCountdown(inseconds);
		}
	}

	/**
	 * Marks the race finished so dumpLogger saves it, then resets the counters, returns to leg 0,
	 * stops the clock, signals, and sends a zero start time to the tracker.
	 */
	private void stopRace() {
		if (isRunning()) {
			raceinfo.current = false;
			dumpLogger();
			data.racing = false;
			data.distanceSailed = 0;
			data.timeSailed = 0 - settings.countdown * 60;

			stopCountdown();
			setLegIndex(0);
			stopClock();

			soundPool.play(marksound, 1, 1, 1, 0, 1f);
			vibrator.vibrate(200);

			data.legStatus = navigator.getLegName();
			data.legIndex = navigator.getLegIndex();
			sapUploadRequest("ST\t0\n");
			sendMessageToClients(RESPONSE_LEG, data.getBundleForLeg());
		}
	}

	/**
	 * route=1 in the request lets server replies overwrite marks and route; the initial response
	 * string is processed before tracking is switched on.
	 */
	private void startTracker(Bundle data) {
		if (data.getInt("route", 0) == 1) {
			overwriteRoute = true;
		} else {
			overwriteRoute = false;
		}
		processResponse(data.getString("response"));
		this.data.trackerActive = true;
	}

	/**
	 * A new empty follower means the next tracking session starts reading the race file afresh.
	 */
	private void stopTracker() {
		data.trackerActive = false;
		filefollower = new FileReadFollower("");
	}

	/**
	 * Adds a control line to both buffers so it reaches the race file and the server, and uploads
	 * at once when tracking is active.
	 */
	private void sapUploadRequest(String data) {
		log_data = log_data + data;
		upload_data = upload_data + data;

		if (this.data.trackerActive) {
			uploadRequest();
		}
	}

	/**
	 * Builds the upload body and posts it. While racing with logging, the first call for a race
	 * file reads and marks everything so far and sends upload_data instead; later calls send what
	 * the follower reads. Otherwise upload_data is sent. An empty body clears the in-flight flag
	 * without a request.
	 */
	public void uploadRequest() {

		sendMessageToClients(RESPONSE_TRACKER, this.data.getBundle());
		this.trackerUploading = true;

		StringBuilder dataBuilder = new StringBuilder();
		/*
		 * If no data queue available restore it
		 */
		if (data.racing && settings.logging != 0) {
			if (raceinfo.filename.compareTo("") != 0) {
				if (filefollower.filename.compareTo(raceinfo.filename) != 0) {
					filefollower = new FileReadFollower(raceinfo.filename);
					filefollower.Read();
					filefollower.Uploaded();

					dataBuilder.append(upload_data);

				} else {
					dataBuilder.append(filefollower.Read());
				}
			} else {
				filefollower = new FileReadFollower("");
			}
		} else {
			dataBuilder.append(upload_data);

			filefollower = new FileReadFollower("");
		}

		if (dataBuilder.length() > 0) {
			// rt echoes the server time from the last reply; Callback and ErrorCallback send the
			// result on to uploadResponse and uploadError.
			uploadRequest = new Post(this, dataBuilder.toString(),RalreVo.TRACKING_URL+ "instantupload.php?rt=" + lastResponseTime) {
				public void Callback(String data) {
					uploadResponse(data);
				}

				public void ErrorCallback(String error) {
					uploadError(error);
				}
			};
			uploadRequest.execute();
		} else {
			this.trackerUploading = false;
		}
	}

	/**
	 * Only status 200 counts: the followed data and upload_data are treated as sent, and the reply
	 * is parsed for marks, route and server time.
	 */
	private void uploadResponse(String data) {
		if (isRunning()) {
			trackerUploading = false;
			if (uploadRequest.status == 200) {
				raceinfo.uploaded = true;
				filefollower.Uploaded();
				upload_data = "";
				processResponse(data);
			}
		}
	}

	/**
	 * A failed upload only clears the in-flight flag; upload_data is kept, so the next tick sends
	 * it again.
	 */
	private void uploadError(String error) {
		trackerUploading = false;
	}

	/**
	 * Parses tab-separated reply lines: MI with latitude, longitude and name, RI with left and
	 * right mark indexes, RT with server time. MI and RI are only used when overwriteRoute is set,
	 * and then replace the saved marks and route; lines with fewer than two fields are skipped.
	 */
	private void processResponse(String response) {
		ArrayList<RouteItem> routeInitList = new ArrayList<RouteItem>();
		ArrayList<MarkItem> markInitList = new ArrayList<MarkItem>();
		ArrayList<MarkItem> markUpdateList = new ArrayList<MarkItem>();

		String[] responseLines = response.split("\n");
		for (int i = 0; i < responseLines.length; i++) {
			String[] fields = responseLines[i].split("\t");
			if (fields.length >= 2) {
				if (fields[0].compareTo("MI") == 0) {
					if (overwriteRoute) {
						if (fields.length >= 4) {
							MarkItem mark = new MarkItem();
							mark.setLatitude(Float.parseFloat(fields[1]));
							mark.setLongitude(Float.parseFloat(fields[2]));
							mark.setName(fields[3]);
							markInitList.add(mark);
						}
					}
				} else if (fields[0].compareTo("RI") == 0) {
					if (overwriteRoute) {
						if (fields.length >= 2) {
							RouteItem routeitem = new RouteItem();
							routeitem.setLeftIndex(Integer.parseInt(fields[1]));
							routeitem.setRightIndex(Integer.parseInt(fields[2]));
							routeitem.setTypeByMarks();
							routeInitList.add(routeitem);
						}
					}
				} else if (fields[0].compareTo("RT") == 0) {
					// RT is parsed as a double and cut to a whole number, e.g. 1234.9 becomes
					// 1234.
					lastResponseTime = (int) (Double
							.parseDouble(fields[1]));
				}
			}
		}
		if (overwriteRoute) {
			if (markInitList.size() > 0) {
				settings.saveMarks(markInitList);
			}
			if (routeInitList.size() > 0) {
				settings.saveRoute(routeInitList);
			}

			if (markUpdateList.size() > 0) {
				// Marks with the same online id replace saved ones that differ, and the marks are
				// reloaded once if any changed.
				boolean ischanged = false;
				ArrayList<MarkItem> savedmarks = settings.loadMarks();
				for (int i = 0; i < markUpdateList.size(); i++) {
					MarkItem mark = markUpdateList.get(i);
					for (int k = 0; k < savedmarks.size(); k++) {
						if (savedmarks.get(k).getOnlineId() == mark
								.getOnlineId()) {
							if (savedmarks.get(k).compare(mark) != 0) {
								savedmarks.set(k, mark);
								ischanged = true;
							}
						}
					}
				}
				if (ischanged) {
					settings.saveMarks(savedmarks);
					reloadMarks();
				}
			}
		}

	}

	/**
	 * Arms both trainings (status 1) and seeds their course averages with the current heading and
	 * ground course; the heading-based one also clears its wind angle average.
	 */
	private void onResetTrainingData() {
		debug("Main", "onTrainingClick");
		long now = new Date().getTime();
		vibrator.vibrate(200);
		data.training_twd.status = 1;
		data.training_gps.status = 1;
		/*
		 * Add data to the caches.
		 */
		data.training_twd.resetCourseAverage(data.boat.direction, now);
		data.training_twd.resetAngleAverage();

		data.training_gps.resetCourseAverage(data.ground.direction, now);

		sendMessageToClients(RESPONSE_TRAINING, data.getBundleForTraining());

	}

	/**
	 * Runs two state machines per fix, one from heading and wind (training_twd) and one from
	 * ground track (training_gps). Status 1 waits for full averages and a tack or course change, 2
	 * measures until speed falls below the bottom ratio, 3 until it recovers above the top ratio,
	 * and 4 keeps tracking the mark gain. Each returns to 1 after lostspeed_time minutes, and
	 * clients hear only when something changed.
	 */
	private void recalculateDistanceToMarkLost() {
		boolean fireDataChange = false;
		long now = new Date().getTime();
		float twdCourseAverage;
		float twdAngleAverage;
		float twdSpeedAverage;

		float gpsCourseAverage;
		float gpsSpeedAverage;

		Location twdLocation = null;
		Location gpsLocation = null;

		/*
		 * TWD
		 */

		if (data.trueWind.speed > 0) {
			// The wind training needs wind speed; the location five seconds back is only taken
			// once its cache is filled, or while heading is stable and ground data valid.
			if (data.training_twd.isLocationCacheFilled) {
				twdLocation = data.training_twd.getLocationFiveSecondsAgo(currentCoordinate);
			} else {
				if (data.courseStable && data.groundvalid) {
					twdLocation = data.training_twd.getLocationFiveSecondsAgo(currentCoordinate);
				}
			}

			twdCourseAverage = 0;
			twdAngleAverage = 0;
			// Before the caches fill, averages are only fed non-zero heading and speed with a
			// location at hand.
			if (data.training_twd.isCourseCacheFilled) {
				twdCourseAverage = data.training_twd.getCourseAverage(data.boat.direction, now);
				twdAngleAverage = data.training_twd.getAngleAverage(Formulas.getShift(
								data.trueWind.direction, data.boat.direction), now);
			} else {// no data
				if (data.boat.direction != 0 && data.boat.speed != 0 && twdLocation != null) {
					twdCourseAverage = data.training_twd.getCourseAverage(data.boat.direction, now);
					twdAngleAverage = data.training_twd.getAngleAverage(Formulas.getShift(
							data.trueWind.direction,data. boat.direction), now);
				}
			}

			twdSpeedAverage = 0;
			if (data.training_twd.isSpeedCacheFilled) {
				twdSpeedAverage = data.training_twd.getSpeedAverage(data.boat.speed, now);
			} else {
				if (data.boat.direction != 0 && data.boat.speed != 0 && twdLocation != null) {
					twdSpeedAverage = data.training_twd.getSpeedAverage(data.boat.speed, now);
				}
			}

			if (data.training_twd.status == 1) {
				if (data.training_twd.isAngleCacheFilled
						&& data.training_twd.isCourseCacheFilled
						&& data.training_twd.isSpeedCacheFilled
						&& data.training_twd.isLocationCacheFilled
						&& twdLocation != null) {
					data.training_twd.angle_before = twdAngleAverage;
					data.training_twd.course_before = twdCourseAverage;
					data.training_twd.speed_before = twdSpeedAverage;
					data.training_twd.location_start = twdLocation;

					float angle_before = data.training_twd.angle_before;
					// Wind angles are folded into ±90 so upwind and downwind share one side sign;
					// e.g. 150 becomes -30 and -120 becomes 60.
					if (angle_before > 90) {
						angle_before -= 180;
					}
					if (angle_before < -90) {
						angle_before += 180;
					}

					float angle_after = Formulas.getShift(
							data.trueWind.direction, data.boat.direction);
					if (angle_after > 90) {
						angle_after -= 180;
					}
					if (angle_after < -90) {
						angle_after += 180;
					}
					/*
					 * if before is + and after is - then you are on the wind
					 * and switch to lost speed
					 */
					if ((angle_before > 0 && angle_after < 0)|| (angle_before < 0 && angle_after > 0)) {
						data.training_twd.status = 2;
						data.training_twd.distance = 0;
						data.training_twd.mark = 0;
						data.training_twd.time = 0;
						data.training_twd.time_mark = 0;
						data.training_twd.time_mark_zero = 0;
						/*
						 * Time after last position (2 seconds...)
						 */
						long delta_time = currentCoordinate.getTime()- data.training_twd.location_start.getTime() - 2000;
						// The start point moves along the old course at the old speed up to 2 s
						// before now; e.g. 7 s since the cached location at 6 per second moves it
						// 30.
						float delta_distance = data.training_twd.speed_before* (delta_time / 1000f);
						Location tl = Formulas.getLocationByBearingAndDistance(data.training_twd.location_start,
								data.training_twd.course_before, delta_distance);

						tl.setTime(currentCoordinate.getTime() - 2000);
						data.training_twd.location_start = tl;
						data.training_twd.location_estimated = tl;
						data.training_twd.location_finish = currentCoordinate;
					}
					fireDataChange = true;
				}
			} else if (data.training_twd.status == 2
					|| data.training_twd.status == 3) {

				float angle_before = data.training_twd.angle_before;
				if (angle_before > 90) {
					angle_before -= 180;
				}
				if (angle_before < -90) {
					angle_before += 180;
				}

				float angle_after = Formulas.getShift(data.trueWind.direction,
						data.boat.direction);
				if (angle_after > 90) {
					angle_after -= 180;
				}
				if (angle_after < -90) {
					angle_after += 180;
				}
				data.training_twd.speed_after = data.boat.speed;
				data.training_twd.time = currentCoordinate.getTime()
						- data.training_twd.location_start.getTime();
				long delta_time = currentCoordinate.getTime()
						- data.training_twd.location_finish.getTime();
				float delta_distance = data.training_twd.speed_before
						* (delta_time / 1000f);
				// Each step adds progress toward the wind at the new speed and subtracts what the
				// old speed and angle would have made: cos|after| × v_after × dt − cos|before| ×
				// v_before × dt. E.g. 1 s at 4 and 45 degrees against 6 and 45 gives 2.83 − 4.24 =
				// −1.41.
				data.training_twd.distance = (float) (data.training_twd.distance + ((Math.cos(Math
						.toRadians(Math.abs(angle_after)))
						* data.training_twd.speed_after * (delta_time / 1000f)) - ((Math.cos(Math
						.toRadians(Math.abs(angle_before))) * delta_distance))));
				data.training_twd.location_finish = currentCoordinate;

				float twd_average_direction = Formulas
						.angleToDirection(data.trueWind.direction
								+ data.training_twd.angle_before);
				// The estimated position keeps sailing at the old wind angle, as if no manoeuvre
				// had happened.
				data.training_twd.location_estimated = Formulas
						.getLocationByBearingAndDistance(
								data.training_twd.location_estimated,
								twd_average_direction, delta_distance);
				if (nextMark != null) {
					// mark is the estimated position's distance to the mark minus the real one;
					// when negative, the time of that step is kept in time_mark_zero.
					data.training_twd.mark = data.training_twd.location_estimated
							.distanceTo(nextMark)
							- currentCoordinate.distanceTo(nextMark);
					data.training_twd.time_mark = data.training_twd.time;
					if (data.training_twd.mark < 0) {
						data.training_twd.time_mark_zero = data.training_twd.time_mark;
					}
				} else {
					data.training_twd.mark = 0;
				}
				/*
				 * Advance the status by the speed thresholds
				 */
				if (data.training_twd.status == 2) {
					// E.g. bottom 0.8 and a speed before of 6 switch to status 3 below 4.8; with
					// top 0.95 status 4 follows above 5.7.
					if ((data.training_twd.speed_after < (data.training_twd.speed_before * settings.lostspeed_bottom))) {
						data.training_twd.status = 3;
					}
				} else if (data.training_twd.status == 3) {
					if ((data.training_twd.speed_after > (data.training_twd.speed_before * settings.lostspeed_top))) {
						data.training_twd.status = 4;
						data.training_twd.reverseAngleAverage();
						data.training_twd.resetCourseAverage(data.boat.direction, now);
					}
				}
				// lostspeed_time is in minutes, e.g. 2 ends the measurement after 120000 ms since
				// the start point.
				if (currentCoordinate.getTime()	- data.training_twd.location_start.getTime() > settings.lostspeed_time * 60000) {
					data.training_twd.status = 1;
				}
				fireDataChange = true;
			} else if (data.training_twd.status == 4) {
				if (nextMark != null) {
					data.training_twd.time_mark = currentCoordinate.getTime()- data.training_twd.location_start.getTime();
					long delta_time = currentCoordinate.getTime()- data.training_twd.location_finish.getTime();
					// Status 4 advances the estimate at the current boat speed.
					float delta_distance = data.boat.speed * (delta_time / 1000f);
					data.training_twd.location_finish = currentCoordinate;

					float twd_average_direction = Formulas.angleToDirection(data.trueWind.direction	+ data.training_twd.angle_before);
					data.training_twd.location_estimated = Formulas.getLocationByBearingAndDistance(data.training_twd.location_estimated,
							twd_average_direction, delta_distance);
					data.training_twd.mark = data.training_twd.location_estimated.distanceTo(nextMark) - currentCoordinate.distanceTo(nextMark);
					if (data.training_twd.mark < 0) {
						data.training_twd.time_mark_zero = data.training_twd.time_mark;
					}
					fireDataChange = true;
				}
				// Status 4 ends only after the time limit, and only once the wind side flips
				// against the negated starting angle.
				if (currentCoordinate.getTime() - data.training_twd.location_start.getTime() >settings.lostspeed_time * 60000) {
					float angle_before = 0 - data.training_twd.angle_before;
					if (angle_before > 90) {
						angle_before -= 180;
					}
					if (angle_before < -90) {
						angle_before += 180;
					}
					
					float angle_after = Formulas.getShift(data.trueWind.direction, data.boat.direction);
					if (angle_after > 90) {
						angle_after -= 180;
					}
					if (angle_after < -90) {
						angle_after += 180;
					}
					
					if ((angle_before > 0 && angle_after < 0)|| (angle_before < 0 && angle_after > 0)) {
						data.training_twd.status = 1;
						fireDataChange = true;
					}
				}
			}
		}
		/*
		 * GPS
		 */
		
		if (data.training_gps.isLocationCacheFilled) {
			// The GPS training uses ground course and speed and needs no wind.
			gpsLocation = data.training_gps.getLocationFiveSecondsAgo(currentCoordinate);
		} else {
			if (data.courseStable && data.groundvalid) {
				gpsLocation = data.training_gps.getLocationFiveSecondsAgo(currentCoordinate);
			}
		}
		gpsCourseAverage = 0;
		if (data.training_gps.isCourseCacheFilled) {
			gpsCourseAverage = data.training_gps.getCourseAverage(data.ground.direction, now);
		} else {
			if (data.ground.direction != 0 && data.ground.speed != 0 && gpsLocation != null) {
				gpsCourseAverage = data.training_gps.getCourseAverage(data.ground.direction,now);
			}
		}
		gpsSpeedAverage = 0;
		if (data.training_gps.isSpeedCacheFilled) {
			gpsSpeedAverage = data.training_gps.getSpeedAverage(data.ground.speed, now);
		} else {
			if (data.ground.direction != 0 && data.ground.speed != 0 && gpsLocation != null) {
				gpsSpeedAverage = data.training_gps.getSpeedAverage(data.ground.speed, now);
			}
		}
		Log.d("Running ground", data.training_gps.isCourseCacheFilled + " "+ data.training_gps.isSpeedCacheFilled + " "+ data.training_gps.isLocationCacheFilled + " "	+ (gpsLocation != null) + " " + gpsCourseAverage + " " + gpsSpeedAverage);
		if (data.training_gps.status == 1) {
			if (data.training_gps.isCourseCacheFilled	&& data.training_gps.isSpeedCacheFilled	&& data.training_gps.isLocationCacheFilled	&& gpsLocation != null) {
				data.training_gps.course_before = gpsCourseAverage;
				data.training_gps.speed_before = gpsSpeedAverage;
				data.training_gps.location_start = gpsLocation;
				// A ground course change larger than lostspeed_angle from the averaged course
				// starts the measurement.
				if (Math.abs(Formulas.getShift(gpsCourseAverage,data.ground.direction)) > settings.lostspeed_angle) {
					data.training_gps.status = 2;
					data.training_gps.distance = 0;
					data.training_gps.mark = 0;
					data.training_gps.time_mark = 0;
					/*
					 * Time after last position (2 seconds...)
					 */
					long delta_time = currentCoordinate.getTime()- data.training_gps.location_start.getTime() - 2000;
					float delta_distance = data.training_gps.speed_before* (delta_time / 1000f);
					Location tl = Formulas.getLocationByBearingAndDistance(data.training_gps.location_start,data.training_gps.course_before, delta_distance);
					tl.setTime(currentCoordinate.getTime() - 2000);
					data.training_gps.location_start = tl;
					data.training_gps.location_estimated = tl;
					data.training_gps.location_finish = currentCoordinate;
				}
				fireDataChange = true;
			}
		} else if (data.training_gps.status == 2 ||data.training_gps.status == 3) {
			data.training_gps.speed_after = data.ground.speed;
			data.training_gps.time = currentCoordinate.getTime()- data.training_gps.location_start.getTime();
			// The estimate runs from the start point along the old course at the old speed for the
			// whole elapsed time. Both distances are scaled by cos(half the course change), so
			// distance = cos(shift/2) × (actual − estimated); e.g. a 90-degree turn, 100 actual
			// and 120 estimated give about −14.
			float delta_distance = data.training_gps.speed_before* (data.training_gps.time / 1000f);
			
			float distanceFromStart = data.training_gps.location_start.distanceTo(currentCoordinate);
			float shiftFromStart = Math.abs(Formulas.getShift(data.training_gps.course_before,data.ground.direction));
			
			double distanceEstimated = Math.cos(Math.toRadians(shiftFromStart / 2)) * delta_distance;
			double distanceActual = Math.cos(Math.toRadians(shiftFromStart / 2)) * distanceFromStart;
		
			data.training_gps.location_estimated = Formulas.getLocationByBearingAndDistance(data.training_gps.location_start,data.training_gps.course_before, delta_distance);
			data.training_gps.distance = (float) (distanceActual - distanceEstimated);
			data.training_gps.location_finish = currentCoordinate;
			if (nextMark != null) {
				data.training_gps.time_mark = data.training_gps.time;
				data.training_gps.mark = data.training_gps.location_estimated.distanceTo(nextMark) - currentCoordinate.distanceTo(nextMark);
				if (data.training_gps.mark < 0) {
					data.training_gps.time_mark_zero = data.training_gps.time_mark;
				}
			} else {
				data.training_gps.mark = 0;
			}
			/*
			 * Advance the status by the speed thresholds
			 */
			if (data.training_gps.status == 2) {
				if ((data.training_gps.speed_after < (data.training_gps.speed_before * settings.lostspeed_bottom))) {
					data.training_gps.status = 3;
				}
			} else if (data.training_gps.status == 3) {
				if ((data.training_gps.speed_after > (data.training_gps.speed_before * settings.lostspeed_top))) {
					data.training_gps.status = 4;
					data.training_gps.resetCourseAverage(data.ground.direction,now);
				}
			}
			if (currentCoordinate.getTime()	- data.training_gps.location_start.getTime() > settings.lostspeed_time * 60000) {
				data.training_gps.status = 1;
			}
			fireDataChange = true;
		} else if (data.training_gps.status == 4) {
			if (nextMark != null) {
				data.training_gps.time_mark = currentCoordinate.getTime() - data.training_gps.location_start.getTime();
				// Status 4 rebuilds the estimate from the start point on every fix rather than
				// stepping it.
				float estimated_distance = data.training_gps.speed_before * (data.training_gps.time_mark / 1000f);
				data.training_gps.location_estimated = Formulas.getLocationByBearingAndDistance(data.training_gps.location_start, data.training_gps.course_before, estimated_distance);
				data.training_gps.mark = data.training_gps.location_estimated.distanceTo(nextMark) - currentCoordinate.distanceTo(nextMark);
				if (data.training_gps.mark < 0) {
					data.training_gps.time_mark_zero = data.training_gps.time_mark;
				}
				fireDataChange = true;
			}
			// Status 4 returns to 1 after the time limit and only once the course again differs
			// from the average by more than lostspeed_angle.
			if (currentCoordinate.getTime() - data.training_gps.location_start.getTime() > settings.lostspeed_time * 60000
					&& Math.abs(Formulas.getShift(gpsCourseAverage, data.ground.direction)) > settings.lostspeed_angle) {
				data.training_gps.status = 1;
				fireDataChange = true;
			}
		}

		// A single training message per fix, whichever part changed.
		if (fireDataChange) {
			sendMessageToClients(RESPONSE_TRAINING,data.getBundleForTraining());
		}
	}

	/**
	 * Saves state with service.restore false, so a later onCreate does not resume the race.
	 */
	public void onKill() {
		debug("Main", "onKill");
		killed = true;
		storeServiceState();
	}

	/**
	 * Saves state, leaves the foreground, stops sensors, releases the wake lock, ticker, upload,
	 * sounds and vibration, closes the share server and ends the process.
	 */
	@Override
	public void onDestroy() {
		debug("Main", "onDestroy");
		storeServiceState();
		super.onDestroy();

		stopForeground(true);

		nmeaSensor
				.removeLocationManager((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		locationSensor.cancel();
		nmeaSensor.cancel();

		wakeLock.release();
		countdownHandler.removeCallbacksAndMessages(null);
		if (uploadRequest != null) {
			uploadRequest.cancel(true);
		}
		uploadRequest = null;
		stopTracker();
		soundPool.release();
		vibrator.cancel();

		isRunning = false;

		if (googleClient != null) {
			if (googleClient.isConnected()) {
				googleClient.disconnect();
			}
		}

		if (tcpServer != null) {
			try {
				tcpServer.stopTCP();
			} catch (Exception e) {
				debug("Main WebSocket Error", e.getMessage());
			}
			tcpServer = null;
		}

		// Exiting the process also ends the upload ticker and race clock.
		System.exit(0);
		int id = android.os.Process.myPid();
		android.os.Process.killProcess(id);
	}

	/**
	 * Saves state in case the process is killed under memory pressure.
	 */
	@Override
	public void onLowMemory() {
		debug("Main", "onLowMemory");
		storeServiceState();
		super.onLowMemory();
	}

	private void debug(String method, String log) {
		Log.i(method, log);
	}

	/**
	 * Writes the resumable race and tracker fields; distance is stored as an int, so 1234.7 is
	 * saved as 1234.
	 */
	private void storeServiceState() {
		debug("Main", "storeServiceState");
		SharedPreferences.Editor editor = settings.getEditor("");

		if (killed) {
			editor.putBoolean("service.restore", false);
		} else {
			editor.putBoolean("service.restore", true);
		}
		editor.putInt("service.legIndex", data.legIndex);
		editor.putBoolean("service.racing", data.racing);
		editor.putInt("service.distanceSailed", (int) data.distanceSailed);
		editor.putInt("service.timeSailed", data.timeSailed);
		editor.putBoolean("service.trackerActive", data.trackerActive);
		editor.putBoolean("service.overwriteRoute", overwriteRoute);

		editor.commit();
	}

	/**
	 * Only when service.restore is set: reloads settings (which starts the sensors), restores race
	 * counters and tracker flags, takes the newest history item as raceinfo while racing, returns
	 * to the saved leg and restarts uploading.
	 */
	private void restoreServiceState() {
		debug("Main", "restoreServiceState");

		if (settings.getBoolean("service.restore")) {
			reloadSettings();

			data.racing = settings.getBoolean("service.racing");
			data.distanceSailed = settings.getInt("service.distanceSailed");
			data.timeSailed = settings.getInt("service.timeSailed");
			data.trackerActive = settings.getBoolean("service.trackerActive");
			overwriteRoute = settings.getBoolean("service.overwriteRoute");

			if (data.racing) {
				ArrayList<HistoryItem> historyList = settings.loadHistoryList();
				if (historyList.size() > 0) {
					// Index 0 is the latest race, since startRace inserts new races at the front.
					raceinfo = historyList.get(0);
				}
			}
			setLegIndex(settings.getInt("service.legIndex"));

			if (data.trackerActive) {
				uploadRequest();
			}

		}
	}

	/**
	 * Uses the looper of the thread that created the service, the same one as the countdown, clock
	 * and upload handlers, so requests never run at the same time as those tasks.
	 */
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {

		public void handleMessage(Message msg) {
			// The local Bundle shadows the data field, so ServiceData is reached through
			// RalreVoService.this.data.
			Bundle data = msg.getData();

			switch (msg.what) {

			case REQUEST_DISPLAY:
				RalreVoService.this.data.display = msg.arg1;
				break;

			case REQUEST_REGISTER:
				// Registering adds the reply Messenger, reloads settings and marks, and answers
				// every client with a full data bundle.
				mClients.add(msg.replyTo);

				reloadSettings();
				reloadMarks();
				sendMessageToClients(RalreVoService.RESPONSE_REGISTER,
						RalreVoService.this.data.getBundle());
				break;

			case REQUEST_UNREGISTER:
				mClients.remove(msg.replyTo);
				break;

			case REQUEST_RELOADSETTINGS:
				reloadSettings();
				break;

			case REQUEST_RELOADMARKS:
				reloadMarks();
				// Reloaded marks are also logged and sent to the tracker as MI and RI lines.
				sapUploadRequest(getSapMarks());
				break;

			case REQUEST_STARTRACE:
				startRace(msg.arg1);
				break;

			case REQUEST_STOPRACE:
				stopRace();
				break;

			case REQUEST_SYNCCOUNTDOWN:
				syncCountdown();
				break;

			case REQUEST_COUNTDOWNCORRECT:
				countdownCorrect(msg.arg1);
				break;

			case REQUEST_SETLEG:
				setLegIndex(msg.arg1);
				break;

			case REQUEST_NEXTLEG:
				setNextLeg();
				break;

			case REQUEST_PREVLEG:
				setPrevLeg();
				break;

			case REQUEST_RESETHEADING:
				resetStableCourse();
				break;

			case REQUEST_STARTTRACKER:
				// Settings are reloaded before startTracker, so the tracker reads the current
				// ones.
				reloadSettings();
				startTracker(data);
				break;

			case REQUEST_STOPTRACKER:
				stopTracker();
				break;

			case REQUEST_RESETGRAPHDATA_SPEED:
				// Each graph reset is followed by a full share update so peers clear the same
				// history.
				RalreVoService.this.data.speed_data_short.Reset();
				resetSharableData();
				break;

			case REQUEST_RESETGRAPHDATA_HEADING:
				RalreVoService.this.data.course_data_short.Reset();
				resetSharableData();
				break;

			case REQUEST_RESETGRAPHDATA_WINDSHORT:
				RalreVoService.this.data.twd_data_short.Reset();
				RalreVoService.this.data.tws_data_short.Reset();
				resetSharableData();
				break;

			case REQUEST_RESETGRAPHDATA_WINDLONG:
				RalreVoService.this.data.twd_data_long.Reset();
				RalreVoService.this.data.tws_data_long.Reset();
				resetSharableData();
				break;

			case REQUEST_RESETGRAPHDATA_CURRENT:
				RalreVoService.this.data.current_direction_data_short
						.Reset();
				RalreVoService.this.data.current_speed_data_short.Reset();
				resetSharableData();
				break;

			case REQUEST_START_SIMULATOR:
				Log.i("CoreService", "REQUEST_START_SIMULATOR ");
				// The flag is set before reloadSettings so the simulator source is chosen and
				// every data slot enabled.
				isSimulator = true;
				reloadSettings();
				break;

			case REQUEST_STOP_SIMULATOR:
				Log.i("CoreService", "REQUEST_STOP_SIMULATOR ");
				// Clearing the flag and reloading brings back the configured sources.
				isSimulator = false;

				reloadSettings();
				break;

			case REQUEST_TRAIN_CLICK:
				onResetTrainingData();
				break;

			case REQUEST_KILL:
				onKill();
				break;

			default:
				super.handleMessage(msg);

			}
		}
	}

	/**
	 * Only records the wearable connection state.
	 */
	public void onConnected(Bundle connectionHint) {
		Log.v("main", "onConnected");
		isWearableConnected = true;
	}

	public void sendDataToGlass(String p, JSONObject data) {
	}

	public void sendDataToGlass(String p, String data) {
	}

	private void startTCP(){
	}

	public void onConnectionSuspended(int cause) {
		Log.v("main", "onConnectionSuspended");
		isWearableConnected = false;
	}

	public void onConnectionFailed(ConnectionResult result) {
		Log.v("main", "onConnectionFailed");
		isWearableConnected = false;
	}

	/**
	 * Serialises the saved marks as MI lines (latitude, longitude, name) and the route as RI lines
	 * (left and right mark index), tab-separated, in the layout processResponse reads; e.g. two
	 * marks and one leg give three lines.
	 */
	private String getSapMarks() {
		ArrayList<MarkItem> markList = settings.loadMarks();
		ArrayList<RouteItem> routeList = settings.loadRoute();
		String data = "";
		for (int index = 0; index < markList.size(); index++) {
			MarkItem item = markList.get(index);
			data += "MI\t"+Converter.doubleToString( item.getLatitude()) +"\t"+Converter.doubleToString(item.getLongitude())+"\t"+item.getName()+"\n";
		}
		for(int index = 0; index < routeList.size(); index++) {
			RouteItem item = routeList.get(index);
			data += "RI\t"+item.getLeftIndex() +"\t"+item.getRightIndex()+"\n";
		}
		
		return data;
	}
}
