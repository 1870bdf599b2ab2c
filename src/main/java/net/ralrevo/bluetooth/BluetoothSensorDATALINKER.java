/*
 * Turns Bluetooth LE notifications from a sensor device into typed listener callbacks and NMEA
 * 0183 sentences. On connect, parseServices and parseCharacteristic first compare the device's
 * stored configuration with the wanted one, and either write it or go on to enableServices. After
 * that, parseData decodes each data characteristic's little-endian payload and calls the matching
 * on*Updated method. Each of those stamps the input's arrival time, forwards the value to
 * bluetoothListener, and builds a checksummed sentence in updateNmea, which keeps the latest line
 * per sentence type for getNmeaLog. Heading, ground track and the magnetic declination from the
 * last fix are cached so later sentences can combine them while haveInput still reports them as
 * fresh.
 */
package net.ralrevo.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class BluetoothSensorDATALINKER extends BluetoothSensor {

	/**
	 * Each of these seven characteristic UUIDs selects one payload layout in parseData.
	 */
	private UUID positionUUID = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
	private UUID headingUUID = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
	private UUID speedUUID = UUID.fromString("6E400006-B5A3-F393-E0A9-E50E24DCCA9E");
	private UUID windUUID = UUID.fromString("6E400007-B5A3-F393-E0A9-E50E24DCCA9E");
	private UUID batteryUUID = UUID.fromString("6E400008-B5A3-F393-E0A9-E50E24DCCA9E");
	private UUID groundUUID = UUID.fromString("6E400009-B5A3-F393-E0A9-E50E24DCCA9E");
	private UUID depthUUID = UUID.fromString("6E40000A-B5A3-F393-E0A9-E50E24DCCA9E");

	/**
	 * The configuration characteristic is looked up inside the service identified by
	 * deviceinformationUUID.
	 */
	private UUID deviceinformationUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private UUID configurationUUID = UUID.fromString("6E400100-B5A3-F393-E0A9-E50E24DCCA9E");

	public enum Input {
		POSITION, GROUND, COMPASS, SPEED, APARENTWIND, TRUEWIND, GROUNDWIND, DEPTH, BATTERY
	};

	private static enum Sentence {
		RMC, VHW, HDT, HDM, MWV, MWD, DPT, XDR
	};

	/**
	 * Indexed by Sentence ordinal, this holds the latest full line per type. True and apparent
	 * wind share the MWV slot, so whichever arrived last wins.
	 */
	private String[] sentenceLog = new String[Sentence.values().length];
	/**
	 * A time of 0 means never sent or cleared, and getNmeaLog then skips the entry.
	 */
	private Long[] sentenceLogTime = new Long[Sentence.values().length];
	/**
	 * Holds the last arrival in epoch milliseconds per Input ordinal. An entry stays null until
	 * the first arrival, and haveInput treats null as absent.
	 */
	private Long[] inputLog = new Long[Input.values().length];
	
	/**
	 * Window in milliseconds: an input stamped this long ago or earlier counts as absent.
	 */
	public int resetTimout = 5000;
	/**
	 * Set by setConfiguration and not reset anywhere in this class, so every later connect
	 * compares the stored configuration again.
	 */
	private boolean isConfigurationChanged = false;
	/**
	 * Written as four big-endian bytes; only the low byte of warnVoltage is sent.
	 */
	public int baudRate = 4800;
	public int warnVoltage = 8;

	/**
	 * Locale.ENGLISH gives '.' as the decimal separator, so a ',' never appears inside a
	 * comma-separated NMEA field.
	 */
	DecimalFormat formatLatDeg = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	DecimalFormat formatLonDeg = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	DecimalFormat formatMin = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	DecimalFormat formatDec = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

	/**
	 * Degrees east, refreshed from each position fix; it is only applied while haveInput(POSITION)
	 * is true.
	 */
	private float declination = 0;
	/**
	 * Cached by onCompassUpdated so that onSpeedUpdated can build VHW.
	 */
	private float compassHeading = 0;
	private boolean isTrueHeading = false;
	/**
	 * Cached by onGroundUpdated and used for the next RMC sentence in onLocationUpdated.
	 */
	private float sogGround = 0;
	private int cogGround = 0;
	private boolean isTrueGround = true;

	public BluetoothSensorDATALINKER(Context context) {
		// The second UUID is the standard Client Characteristic Configuration descriptor.
		super(context, UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));

		Log.d("BluetoothSensorDATALINK", "init");

		// Example outputs: latDeg 5 gives "05", lonDeg 7 gives "007", 3.5 minutes gives
		// "03.500000", and 12.34 gives "12.3".
		formatLatDeg.applyPattern("00");
		formatLonDeg.applyPattern("000");
		formatMin.applyPattern("00.000000");
		formatDec.applyPattern("0.0");

		// Pre-filling means getNmeaLog never appends null, and every slot starts as not sent.
		Arrays.fill(sentenceLog, "");
		Arrays.fill(sentenceLogTime, Long.valueOf(0));

	}

	/**
	 * The next connect reads the device's configuration and writes this one if it differs.
	 */
	public void setConfiguration(int baudRate, int warnVoltage) {
		// Only stores the values; nothing reaches the device until parseCharacteristic handles the
		// next configuration read.
		this.baudRate = baudRate;
		this.warnVoltage = warnVoltage;
		isConfigurationChanged = true;
	}

	@Override
	public void parseServices(BluetoothGatt gatt, int status) {
		// If the device information service is absent, this method starts neither a read nor
		// enableServices.
		BluetoothGattService gattDeviceInformation = gatt.getService(deviceinformationUUID);
		if (gattDeviceInformation != null) {
			BluetoothGattCharacteristic gattConfigurationCharacteristic = gattDeviceInformation.getCharacteristic(configurationUUID);
			if (gattConfigurationCharacteristic != null) {
				// The value read here is compared in parseCharacteristic, which then decides
				// between writing and enableServices.
				gatt.readCharacteristic(gattConfigurationCharacteristic);
			} else {
				// no configration characteristic, skip to services
				enableServices(gatt);
			}
		}
	}

	@Override
	public void parseCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		UUID uuid = characteristic.getUuid();
		byte[] data = characteristic.getValue();

		Log.d("BluetoothSensor", "onCharacteristicRead " + uuid + " size " + (data != null ? data.length : 0) + " ststus " + status);

		// Only the configuration characteristic is handled here; compareTo returning 0 means the
		// UUIDs are equal.
		if (data != null && uuid.compareTo(configurationUUID) == 0) {
			boolean needToChange = false;

			// configruation
			if (isConfigurationChanged && data.length < 5) {
				needToChange = true;
			} else if (isConfigurationChanged) {

				// read in the byte order the configuration is written in below
				int storedBaudRate = (0xff & data[0]) << 24 | (0xff & data[1]) << 16 | (0xff & data[2]) << 8 | (0xff & data[3]);
				int storedWarnVoltage = 0xff & data[4];

				Log.d("BluetoothSensor", "onCharacteristicRead storedBaudRate = " + storedBaudRate + " warning voltage = " + storedWarnVoltage);

				if (storedBaudRate != baudRate)
					needToChange = true;

				if (storedWarnVoltage != warnVoltage)
					needToChange = true;

			}

			if (needToChange) {
				// write configuration
				byte[] value = new byte[5];
				value[0] = (byte) (baudRate >>> 24);
				value[1] = (byte) (baudRate >>> 16);
				value[2] = (byte) (baudRate >>> 8);
				value[3] = (byte) baudRate;
				value[4] = (byte) warnVoltage;
				characteristic.setValue(value);

				gatt.writeCharacteristic(characteristic);
			} else {
				enableServices(gatt);
			}
		}
	}

	@Override
	public void parseData(UUID uuid, byte[] data) {

		if (data == null) {
			return;
		}

		// Data payloads are little-endian, unlike the configuration value.
		if (uuid.compareTo(positionUUID) == 0) {

			// Layout: bytes 0-3 seconds, byte 4 hundredths of a second, bytes 5-6 signed DDMM
			// latitude, bytes 7-10 minute fraction scaled by 1e8, and bytes 11-16 the same for
			// longitude.
			if (data.length < 17) {
				return;
			}

			long datetimeseconds = (0xff & data[0]) | (0xff & data[1]) << 8 | (0xff & data[2]) << 16 | (0xff & data[3]) << 24;
			int miliseconds = 10 * (0xff & data[4]);
			int latitudeInt = (short) ((0xff & data[5]) | (0xff & data[6]) << 8);
			long latitudeDec = (0xff & data[7]) | (0xff & data[8]) << 8 | (0xff & data[9]) << 16 | (0xff & data[10]) << 24;
			int longitudeInt = (short) ((0xff & data[11]) | (0xff & data[12]) << 8);
			long longitudeDec = (0xff & data[13]) | (0xff & data[14]) << 8 | (0xff & data[15]) << 16 | (0xff & data[16]) << 24;

			// degrees and minutes are packed as DDMM, the fraction of minutes comes separately
			double lat = (double) (latitudeInt / 100);
			double latMin = Math.abs(latitudeInt) - Math.abs(100 * lat);
			latMin += (double) latitudeDec / 100000000;
			if (latitudeInt > 0) {
				lat += latMin / 60;
			} else {
				lat -= latMin / 60;
			}

			double lon = (double) (longitudeInt / 100);
			double lonMin = Math.abs(longitudeInt) - Math.abs(100 * lon);
			lonMin += (double) longitudeDec / 100000000;
			if (longitudeInt > 0) {
				lon += lonMin / 60;
			} else
				lon -= lonMin / 60;

			// Altitude 0 is what GeomagneticField later receives. For example, seconds 1000 and
			// hundredths 25 give a time of 1000250 ms.
			Location location = new Location("");
			location.setAltitude(0);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setTime(1000 * datetimeseconds + miliseconds);

			// A zero timestamp is treated as no fix, and the location is dropped.
			if (datetimeseconds > 0) {
				onLocationUpdated(location);
			}

		} else if (uuid.compareTo(headingUUID) == 0) {

			// Layout: bytes 0-1 unsigned direction, byte 2 flag where 1 means true heading and any
			// other value means magnetic.
			if (data.length < 3) {
				return;
			}

			int heading = (0xff & data[0]) | (0xff & data[1]) << 8;
			int isTrue = 0xff & data[2];

			Log.d("BluetoothSensorDATALINK", "heading " + heading + " " + isTrue);

			if (isTrue == 1) {
				onCompassUpdated(heading, true);
			} else {
				onCompassUpdated(heading, false);
			}

		} else if (uuid.compareTo(speedUUID) == 0) {

			if (data.length < 2) {
				return;
			}

			// Hundredths, for example bytes 0x10 0x27 give 10000 / 100 = 100.0.
			float speed = (float) ((0xff & data[0]) | (0xff & data[1]) << 8) / 100;

			Log.d("BluetoothSensorDATALINK", "speed " + speed);

			onSpeedUpdated(speed);

		} else if (uuid.compareTo(windUUID) == 0) {

			// Layout: bytes 0-1 direction, byte 2 reference 0-3, bytes 3-4 speed in hundredths. A
			// reference above 3 is ignored.
			if (data.length < 5) {
				return;
			}

			int direction = (0xff & data[0]) | (0xff & data[1]) << 8;
			int relativeTo = 0xff & data[2];
			float speed = (float) ((0xff & data[3]) | (0xff & data[4]) << 8) / 100;

			Log.d("BluetoothSensorDATALINK", "wind " + direction + " " + relativeTo + " " + speed);

			if (relativeTo == 0) {
				onApparentWindUpdated(direction, speed);
			} else if (relativeTo == 1) {
				onTrueWindUpdated(direction, speed);
			} else if (relativeTo == 2) {
				onGroundWindUpdated(direction, speed, true);
			} else if (relativeTo == 3) {
				onGroundWindUpdated(direction, speed, false);
			}

		} else if (uuid.compareTo(batteryUUID) == 0) {

			if (data.length < 2) {
				return;
			}

			// Tenths, for example 125 gives 12.5.
			float battery = (float) ((0xff & data[0]) | (0xff & data[1]) << 8) / 10;

			Log.d("BluetoothSensorDATALINK", "battery " + battery);

			onBatteryUpdated(battery);

		} else if (uuid.compareTo(groundUUID) == 0) {

			// Layout: bytes 0-1 course, byte 2 true flag, bytes 3-4 speed in hundredths.
			if (data.length < 5) {
				return;
			}

			int cog = (0xff & data[0]) | (0xff & data[1]) << 8;
			int isTrue = 0xff & data[2];
			float sog = (float) ((0xff & data[3]) | (0xff & data[4]) << 8) / 100;

			Log.d("BluetoothSensorDATALINK", "ground " + cog + " " + sog);

			if (isTrue == 1) {
				onGroundUpdated(cog, true, sog);
			} else {
				onGroundUpdated(cog, false, sog);
			}

		} else if (uuid.compareTo(depthUUID) == 0) {

			// Depth is four bytes in tenths. The offset is a signed 16-bit value in tenths, so
			// 0xFFF6 gives -10, which is -1.0.
			if (data.length < 6) {
				return;
			}

			float depth = (float) ((0xff & data[0]) | (0xff & data[1]) << 8 | (0xff & data[2]) << 16 | (0xff & data[3]) << 24) / 10;
			float offset = (float) (short) ((0xff & data[4]) | (0xff & data[5]) << 8) / 10;

			Log.d("BluetoothSensorDATALINK", "depth " + depth + " " + offset);

			onDepthUpdated(depth, offset);
		}

	}

	private void registerInput(Input input) {
		// Stamps the current epoch milliseconds for later freshness checks.
		inputLog[input.ordinal()] = (new Date()).getTime();
	}

	public boolean haveInput(Input input) {
		Long time = (new Date()).getTime();
		// True only when stamped less than resetTimout ms ago: with 5000, an input 4999 ms old is
		// present and one 5000 ms old is not.
		return !(inputLog[input.ordinal()] == null || time - inputLog[input.ordinal()] >= resetTimout);
	}

	public void onApparentWindUpdated(int awa, float aws) {
		// Every on*Updated method follows the same order: stamp the input, forward to the
		// listener, then emit or cache.
		registerInput(Input.APARENTWIND);

		if (bluetoothListener != null) {
			bluetoothListener.onApparentWindUpdated(awa, aws);
		}

		// R marks relative wind. Speed is scaled by 1.9438444 for the N (knots) field; the angle
		// prints as e.g. "45.0".
		updateNmea(Sentence.MWV, formatDec.format(awa) + ",R," + formatDec.format(aws * 1.9438444f) + ",N,A");
	}

	public void onTrueWindUpdated(int twa, float tws) {
		registerInput(Input.TRUEWIND);

		if (bluetoothListener != null) {
			bluetoothListener.onTrueWindUpdated(twa, tws);
		}

		updateNmea(Sentence.MWV, formatDec.format(twa) + ",T," + formatDec.format(tws * 1.9438444f) + ",N,A");
	}

	public void onGroundWindUpdated(int gwd, float gws, boolean isTrue) {
		registerInput(Input.GROUNDWIND);

		if (bluetoothListener != null) {
			bluetoothListener.onGroundWindUpdated(gwd, gws, isTrue);
		}

		// MWD carries both a true and a magnetic direction. The missing one is derived with
		// declination only while the fix is fresh, and is otherwise left empty.
		if (isTrue) {
			if (haveInput(Input.POSITION)) {
				// Example: true 10 with declination 15 gives -5, wrapped to 355.
				float gwdMagnetic = gwd - declination;
				if (gwdMagnetic > 360)
					gwdMagnetic -= 360;
				if (gwdMagnetic < 0)
					gwdMagnetic += 360;
				updateNmea(Sentence.MWD,
						formatDec.format(gwd) + ",T," + formatDec.format(gwdMagnetic) + ",M," + formatDec.format(gws * 1.9438444f) + ",N," + formatDec.format(gws)
								+ ",M");
			} else {
				updateNmea(Sentence.MWD, formatDec.format(gwd) + ",T,,," + formatDec.format(gws * 1.9438444f) + ",N," + formatDec.format(gws) + ",M");
			}
		} else {
			if (haveInput(Input.POSITION)) {
				float gwdTrue = gwd + declination;
				if (gwdTrue > 360)
					gwdTrue -= 360;
				if (gwdTrue < 0)
					gwdTrue += 360;
				updateNmea(Sentence.MWD,
						formatDec.format(gwdTrue) + ",T," + formatDec.format(gwd) + ",M," + formatDec.format(gws * 1.9438444f) + ",N," + formatDec.format(gws) + ",M");
			} else {
				updateNmea(Sentence.MWD, ",," + formatDec.format(gwd) + ",M," + formatDec.format(gws * 1.9438444f) + ",N," + formatDec.format(gws) + ",M");
			}
		}

	}

	public void onCompassUpdated(int direction, boolean isTrue) {
		registerInput(Input.COMPASS);

		if (bluetoothListener != null) {
			bluetoothListener.onCompassUpdated(direction, isTrue);
		}

		// Kept for VHW, which is built on the next speed update.
		compassHeading = direction;
		isTrueHeading = isTrue;

		// HDT or HDM is sent only while no speed is fresh, because VHW then carries the heading.
		if (isTrue) {
			if (!haveInput(Input.SPEED)) {
				updateNmea(Sentence.HDT, formatDec.format(direction) + ",T");
			}
		} else {
			if (!haveInput(Input.SPEED)) {
				updateNmea(Sentence.HDM, formatDec.format(direction) + ",M");
			}
		}
	}

	public void onSpeedUpdated(float speed) {
		registerInput(Input.SPEED);

		if (bluetoothListener != null) {
			bluetoothListener.onSpeedUpdated(speed);
		}

		// Zeroing these times drops any HDT or HDM line from getNmeaLog once speed arrives.
		sentenceLogTime[Sentence.HDT.ordinal()] = (long) 0;
		sentenceLogTime[Sentence.HDM.ordinal()] = (long) 0;

		// VHW fields are true heading T, magnetic heading M, knots N (times 1.9438444) and km/h K
		// (times 3.6); any field that cannot be derived stays empty.
		if (haveInput(Input.COMPASS)) {
			if (isTrueHeading) {
				if (haveInput(Input.POSITION)) {
					float compassMagnetic = compassHeading - declination;
					if (compassMagnetic > 360)
						compassMagnetic -= 360;
					if (compassMagnetic < 0)
						compassMagnetic += 360;
					updateNmea(Sentence.VHW,
							formatDec.format(compassHeading) + ",T," + formatDec.format(compassMagnetic) + ",M," + formatDec.format(speed * 1.9438444f) + ",N,"
									+ formatDec.format(speed * 3.6f) + ",K");
				} else {
					updateNmea(Sentence.VHW, formatDec.format(compassHeading) + ",T,,," + formatDec.format(speed * 1.9438444f) + ",N," + formatDec.format(speed * 3.6f)
							+ ",K");
				}
			} else {
				if (haveInput(Input.POSITION)) {
					// Example: magnetic 350 plus declination 15 gives 365, wrapped to 5.
					float compassTrue = compassHeading + declination;
					if (compassTrue > 360)
						compassTrue -= 360;
					if (compassTrue < 0)
						compassTrue += 360;
					updateNmea(Sentence.VHW, formatDec.format(compassTrue) + ",T," + formatDec.format(compassHeading) + ",M," + formatDec.format(speed * 1.9438444f)
							+ ",N," + formatDec.format(speed * 3.6f) + ",K");
				} else {
					updateNmea(Sentence.VHW, ",," + formatDec.format(compassHeading) + ",M," + formatDec.format(speed * 1.9438444f) + ",N," + formatDec.format(speed * 3.6f)
							+ ",K");
				}
			}
		} else {
			// Without a fresh compass, only the two speed fields are filled.
			updateNmea(Sentence.VHW, ",,,," + formatDec.format(speed * 1.9438444f) + ",N," + formatDec.format(speed * 3.6f) + ",K");
		}

	}

	public void onGroundUpdated(int cog, boolean isTrue, float sog) {
		registerInput(Input.GROUND);

		if (bluetoothListener != null) {
			bluetoothListener.onGroundUpdated(cog, isTrue, sog);
		}

		// No sentence is sent here; these values feed RMC at the next position fix.
		cogGround = cog;
		isTrueGround = isTrue;
		sogGround = sog;

	}

	public void onLocationUpdated(Location location) {
		registerInput(Input.POSITION);

		if (bluetoothListener != null) {
			bluetoothListener.onLocationUpdated(location);
		}

		Date date = new Date(location.getTime());
		// Both formats use UTC, as RMC expects: "HHmmss.SSS" for the time and "ddMMyy" for the
		// date.
		SimpleDateFormat t = new SimpleDateFormat("HHmmss.SSS", Locale.US);
		SimpleDateFormat d = new SimpleDateFormat("ddMMyy", Locale.US);
		t.setTimeZone(TimeZone.getTimeZone("UTC"));
		d.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Example: 51.508333 gives latDeg 51 and latMin 30.5, printed as "51" + "30.500000" with
		// the hemisphere letter taken from the sign.
		double lat = Math.abs(location.getLatitude());
		double latDeg = (int) lat;
		double latMin = (lat - latDeg) * 60;
		String latL = "N";
		if (location.getLatitude() < 0)
			latL = "S";

		double lon = Math.abs(location.getLongitude());
		double lonDeg = (int) lon;
		double lonMin = (lon - lonDeg) * 60;
		String lonL = "E";
		if (location.getLongitude() < 0)
			lonL = "W";

		// Declination is computed at the fix position and time, and is reused by every sentence
		// that needs a true/magnetic conversion.
		GeomagneticField gmf = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(),
				location.getTime());
		declination = gmf.getDeclination();

		// RMC carries course as true, so a magnetic course gets declination added and is rounded.
		// Without fresh ground data, the speed and course fields are empty.
		if (haveInput(Input.GROUND)) {
			if (isTrueGround) {
				updateNmea(Sentence.RMC, t.format(date) + ",A," + formatLatDeg.format(latDeg) + formatMin.format(latMin) + "," + latL + ","
						+ formatLonDeg.format(lonDeg) + formatMin.format(lonMin) + "," + lonL + "," + formatDec.format(sogGround * 1.9438444f) + ","
						+ formatDec.format(cogGround) + "," + d.format(date) + ",,");
			} else {
				int cog = Math.round(cogGround + declination);
				if (cog > 360)
					cog -= 360;
				if (cog < 0)
					cog += 360;
				updateNmea(Sentence.RMC,
						t.format(date) + ",A," + formatLatDeg.format(latDeg) + formatMin.format(latMin) + "," + latL + "," + formatLonDeg.format(lonDeg)
								+ formatMin.format(lonMin) + "," + lonL + "," + formatDec.format(sogGround * 1.9438444f) + "," + formatDec.format(cog) + ","
								+ d.format(date) + ",,");

			}
		} else {
			updateNmea(Sentence.RMC, t.format(date) + ",A," + formatLatDeg.format(latDeg) + formatMin.format(latMin) + "," + latL + "," + formatLonDeg.format(lonDeg)
					+ formatMin.format(lonMin) + "," + lonL + ",,," + d.format(date) + ",,");
		}
	}

	public void onBatteryUpdated(float battery) {
		registerInput(Input.BATTERY);

		if (bluetoothListener != null) {
			bluetoothListener.onBatteryUpdated(battery);
		}

		// U marks a voltage transducer, e.g. 12.5 gives "U,12.5,V,,".
		updateNmea(Sentence.XDR, "U," + formatDec.format(battery) + ",V,,");
	}

	public void onDepthUpdated(float depth, float offset) {
		registerInput(Input.DEPTH);

		if (bluetoothListener != null) {
			bluetoothListener.onDepthUpdated(depth, offset);
		}

		// Depth and offset are printed with one decimal each.
		updateNmea(Sentence.DPT, formatDec.format(depth) + "," + formatDec.format(offset));
	}

	private void updateNmea(Sentence command, String parameters) {
		Long time = (new Date()).getTime();
		// The "SR" prefix precedes the sentence name.
		String line = "SR" + command.toString() + "," + parameters;

		Log.e("BluetoothSensorDATALINK", "updateNmea " + line);

		// calculate checksum
		int checksum = 0;
		for (int index = 0; index < line.length(); index++) {
			checksum = checksum ^ line.charAt(index);
		}
		line = "$" + line + "*" + String.format(Locale.US, "%02X", checksum);

		// Overwrites the previous line of the same type.
		sentenceLog[command.ordinal()] = line;
		sentenceLogTime[command.ordinal()] = time;

		if (bluetoothListener != null) {
			// The listener receives the full line, including '$' and the checksum.
			bluetoothListener.onNmeaUpdated(line);
		}

	}

	public String getNmeaLog(int time) {
		String log = "";
		long now = (new Date()).getTime();
		for (int i = 0; i < Sentence.values().length; i++) {
			// Includes each type sent less than time ms ago, one per line; with nothing recent,
			// the result is an empty string.
			if (now - sentenceLogTime[i] < time) {
				log += sentenceLog[i] + "\n";
			}
		}
		return log;

	}
}
