/*
 * Formats and parses distances, speeds, directions, times, dates and coordinates as text, using
 * English-locale number patterns. The unit and coordinate style come from the distanceUnits,
 * speedUnits and format fields, set directly or through loadPreferences. Each unit index picks a
 * label from the static unit arrays that the constructor fills. Distances switch between a short
 * unit and a long unit at 1000 metres either way. The deformat methods turn typed values back into
 * metres or metres per second for the same unit choice.
 */
package items;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Formatter {

	public static final int default_distanceunits = 0;
	public static final int default_speedunits = 0;
	public static final int default_format = 1;

	/**
	 * Indexed by speedUnits or distanceUnits, 0 to 3. They are static, so every instance shares
	 * the labels written by the constructor.
	 */
	public static final String array_speedunits_short[] = new String[4];
	public static final String array_distanceunits_short[] = new String[4];
	public static final String array_distanceunits_long[] = new String[4];

	Resources res;

	public int distanceUnits = default_distanceunits;
	public int speedUnits = default_speedunits;
	public int format = default_format;

	private SimpleDateFormat dateFormat;
	private SimpleDateFormat utcFullFormat;

	private DecimalFormat doubledFormat0;
	private DecimalFormat doubledFormat1;
	private DecimalFormat doubledFormat2;
	private DecimalFormat doubledFormat4;
	private DecimalFormat doubledFormat6;
	private DecimalFormat doubledFormat8;

	// patterns are applied when a Formatter is constructed
	private static DecimalFormat twoDigitsFormat = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	private static DecimalFormat twoDigitsFormat1 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
	
	public Formatter(){
		 
		// Uses the default time zone with its offset appended, while utcFullFormat below is pinned
		// to UTC and adds milliseconds.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.ENGLISH);
		utcFullFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS", Locale.ENGLISH);

		doubledFormat0 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		doubledFormat1 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		doubledFormat2 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		doubledFormat4 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		doubledFormat6 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
		doubledFormat8 = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);

		array_distanceunits_long[0] = "nm";
		array_distanceunits_long[1] = "nm";
		array_distanceunits_long[2] = "km";
		array_distanceunits_long[3] = "mi";

		array_distanceunits_short[0] = "m";
		array_distanceunits_short[1] = "ft";
		array_distanceunits_short[2] = "m";
		array_distanceunits_short[3] = "ft";

		array_speedunits_short[0] = "kn";
		array_speedunits_short[1] = "m/s";
		array_speedunits_short[2] = "km/h";
		array_speedunits_short[3] = "ft/s";

		utcFullFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		twoDigitsFormat.applyPattern("00");
		twoDigitsFormat1.applyPattern("00.0");
		
		doubledFormat0.applyPattern("0");
		doubledFormat1.applyPattern("0.0");
		doubledFormat2.applyPattern("0.00");
		doubledFormat4.applyPattern("0.0000");
		doubledFormat6.applyPattern("0.000000");
		doubledFormat8.applyPattern("0.00000000");
	}
	

	/**
	 * Stored values are not range-checked. The unit methods need 0 to 3 because they index the
	 * label arrays, and an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public void loadPreferences(SharedPreferences preferences){
		this.distanceUnits = preferences.getInt("distanceunits", default_distanceunits);
		this.speedUnits = preferences.getInt("speedunits", default_speedunits);
		this.format = preferences.getInt("coordinateformat", default_format);
	}
	

	public String getDistanceUnitsLong() {
		return array_distanceunits_long[this.distanceUnits];
	}

	public String getDistanceUnitsShort() {
		return array_distanceunits_short[this.distanceUnits];
	}

	/**
	 * Uses the same open ±1000 bound as formatDistance, so the label matches the number: 999.9
	 * gets the short unit and 1000 the long one.
	 */
	public String getDistanceUnits(double meters) {
		if ( meters > -1000 && meters < 1000){
			return getDistanceUnitsShort();
		}
		return getDistanceUnitsLong();
	}


	/**
	 * Units 0 and 2 print metres, and units 1 and 3 print feet. Values above 10 in magnitude lose
	 * their decimal, so with units 0, 12.34 shows as "12" and 9.87 as "9.9". Any other unit index
	 * gives an empty string.
	 */
	public String formatDistanceShort(float meters) {
		String value = "";
		if (this.distanceUnits == 0 || this.distanceUnits == 2) {
			if (Math.abs(meters) > 10) {
				value = doubledFormat0.format(meters);
			} else {
				value = doubledFormat1.format(meters);
			}
		} else if (this.distanceUnits == 1 || this.distanceUnits == 3) {
			float feets = Converter.distanceMeters2Feets(meters);
			if (Math.abs(feets) > 10) {
				value = doubledFormat0.format(feets);
			} else {
				value = doubledFormat1.format(feets);
			}
		}
		return value;
	}

	/**
	 * Units 0 and 1 both use nautical miles. Precision drops from two decimals to one above 10 and
	 * to none above 100, so a converted 5.5 prints "5.50" and 150.4 prints "150".
	 */
	public String formatDistanceLong(float meters) {
		String value = "";
		if (this.distanceUnits == 0 || this.distanceUnits == 1) {
			float miles = Converter.distanceMeters2NauticalMiles(meters);
			if (Math.abs(miles) > 100) {
				value = doubledFormat0.format(miles);
			} else if (Math.abs(miles) > 10) {
				value = doubledFormat1.format(miles);
			} else {
				value = doubledFormat2.format(miles);
			}
		} else if (this.distanceUnits == 2) {
			float kilo = Converter.distanceMeters2KiloMeters(meters);
			if (Math.abs(kilo) > 100) {
				value = doubledFormat0.format(kilo);
			} else if (Math.abs(kilo) > 10) {
				value = doubledFormat1.format(kilo);
			} else {
				value = doubledFormat2.format(kilo);
			}
		} else if (this.distanceUnits == 3) {
			float miles = Converter.distanceMeters2Miles(meters);
			if (Math.abs(miles) > 100) {
				value = doubledFormat0.format(miles);
			} else if (Math.abs(miles) > 10) {
				value = doubledFormat1.format(miles);
			} else {
				value = doubledFormat2.format(miles);
			}
		}
		return value;
	}

	/**
	 * An unknown unit index yields 0 metres rather than the input.
	 */
	public float deformatDistanceLong(float distance) {
		float meters = 0;
		if (this.distanceUnits == 0 || this.distanceUnits == 1) {
			meters = Converter.distanceNauticalMiles2Meters(distance);
		} else if (this.distanceUnits == 2) {
			meters = Converter.distanceKiloMeters2Meters(distance);
		} else if (this.distanceUnits == 3) {
			meters = Converter.distanceMiles2Meters(distance);
		}
		return meters;
	}

	public float deformatDistanceShort(float distance) {
		float meters = 0;
		if (this.distanceUnits == 0 || this.distanceUnits == 2) {
			meters = distance;
		} else if (this.distanceUnits == 1 || this.distanceUnits == 3) {
			meters = Converter.distanceFeets2Meters(distance);
		}
		return meters;
	}
	
	
	public String formatDistance(float meters) {
		if ( meters > -1000 && meters < 1000){
			return formatDistanceShort(meters);
		}
		return formatDistanceLong(meters);
	}

	/**
	 * The unit is appended with no space, using the same threshold as formatDistance.
	 */
	public String formatDistanceFull(float meters) {
		String value = formatDistance(meters); 
		if ( meters > -1000 && meters < 1000){
			value  = value + array_distanceunits_short[this.distanceUnits];
		}else{
			value  = value + array_distanceunits_long[this.distanceUnits];
		}
		return value;
	}



	public String getSpeedUnits() {
		return array_speedunits_short[this.speedUnits];
	}

	/**
	 * Prints one decimal in the selected unit; an unknown unit index gives an empty string.
	 */
	public String formatSpeed(float meterspersecond) {
		String value = "";
		if (this.speedUnits == 0) {
			value = doubledFormat1.format(Converter.speedMS2KN(meterspersecond));
		} else if (this.speedUnits == 1) {
			value = doubledFormat1.format(meterspersecond);
		} else if (this.speedUnits == 2) {
			value = doubledFormat1.format(Converter.speedMS2KMH(meterspersecond));
		} else if (this.speedUnits == 3) {
			value = doubledFormat1.format(Converter.speedMS2FS(meterspersecond));
		}
		return value;
	}
	
	/**
	 * Math.round rounds half up before formatting, so 2.5 gives "3", whereas the "0" pattern alone
	 * would round half-even to "2".
	 */
	public String formatSpeedRounded(float meterspersecond) {
		String value = "";
		if (this.speedUnits == 0) {
			value = doubledFormat0.format(Math.round(Converter.speedMS2KN(meterspersecond)));
		} else if (this.speedUnits == 1) {
			value = doubledFormat0.format(Math.round(meterspersecond));
		} else if (this.speedUnits == 2) {
			value = doubledFormat0.format(Math.round(Converter.speedMS2KMH(meterspersecond)));
		} else if (this.speedUnits == 3) {
			value = doubledFormat0.format(Math.round(Converter.speedMS2FS(meterspersecond)));
		}
		return value;
	}

	/**
	 * Unlike deformatDistanceLong, an unknown unit index returns the input unchanged.
	 */
	public float deformatSpeed(float speed) {
		float ms = speed;
		if (this.speedUnits == 0) {
			ms = Converter.speedKN2MS(speed);
		} else if (this.speedUnits == 1) {
			ms = speed;
		} else if (this.speedUnits == 2) {
			ms = Converter.speedKMH2MS(speed);
		} else if (this.speedUnits == 3) {
			ms = Converter.speedFS2MS(speed);
		}
		return ms;
	}

	/**
	 * The "0" pattern rounds to whole degrees half-even before the degree sign is appended, so
	 * 359.6 prints "360°".
	 */
	public String formatDirection(double direction) {
		return doubledFormat0.format(direction) + "\u00B0";
	}

	public String formatDirectionNumber(double direction) {
		return doubledFormat0.format(direction);
	}


	public String formatDate(long time) {
		return dateFormat.format(new Date(time));
	}

	public String formatUtcFullDate(long time) {
		return utcFullFormat.format(new Date(time));
	}


	/**
	 * Minutes are not wrapped into hours, so 3725 gives "62:05". A negative input keeps its sign
	 * in front, so -75 gives "-01:15".
	 */
	public static String formatTime(int timeInSeconds) {
		boolean isminus = false;
		if (timeInSeconds < 0) {
			timeInSeconds = 0 - timeInSeconds;
			isminus = true;
		}
		int minutes = timeInSeconds / 60;
		int seconds = timeInSeconds - minutes * 60;
		String strMinutes = twoDigitsFormat.format(minutes);
		String strSeconds = twoDigitsFormat.format(seconds);
		return (isminus ? "-" : "") + strMinutes + ":" + strSeconds;
	}

	public static String formatTime(float timeInSeconds) {
		boolean isminus = false;
		if (timeInSeconds < 0) {
			timeInSeconds = 0 - timeInSeconds;
			isminus = true;
		}
		// Rounded to whole seconds first, so a rounded 60 carries into minutes. 75.2 gives "01:15".
		timeInSeconds = (float) Math.rint(timeInSeconds);
		int minutes = (int) Math.floor(timeInSeconds) / 60;
		float seconds = timeInSeconds - minutes * 60;
		String strMinutes = twoDigitsFormat.format(minutes);
		String strSeconds = twoDigitsFormat.format(seconds);
		return (isminus ? "-" : "") + strMinutes + ":" + strSeconds;
	}

	/**
	 * Splits into hours, minutes and seconds, so 3725 gives "01:02:05". Hours grow past two digits
	 * without wrapping.
	 */
	public static String formatTimeLong(int timeInSeconds) {
		boolean isminus = false;
		if (timeInSeconds < 0) {
			timeInSeconds = 0 - timeInSeconds;
			isminus = true;
		}
		int hours = timeInSeconds / 3600;
		int minutes = (timeInSeconds - hours * 3600) / 60;
		int seconds = timeInSeconds - (hours * 3600 + minutes * 60);
		String strHours = twoDigitsFormat.format(hours);
		String strMinutes = twoDigitsFormat.format(minutes);
		String strSeconds = twoDigitsFormat.format(seconds);
		return (isminus ? "-" : "") + strHours + ":" + strMinutes + ":" + strSeconds;
	}



	public String formatCoordinatesFull(Double latitude, Double longitude){
		return formatCoordinatesFull(latitude) + " / " + formatCoordinatesFull(longitude); 
	}

	/**
	 * Format 0 gives decimal degrees, format 1 adds decimal minutes, and any other value adds
	 * whole minutes and seconds. The Double is unboxed, so null throws NullPointerException.
	 */
	public String formatCoordinatesFull(Double degrees){
		String value;
		if (this.format == 0) {
			value = formatCoordinatesDegrees(degrees);
		} else if (this.format == 1) {
			value = formatCoordinatesDegrees(degrees) + " " + formatCoordinatesMinutes(degrees);
		} else {
			value = formatCoordinatesDegrees(degrees) + " " + formatCoordinatesMinutes(degrees) + " "
					+ formatCoordinatesSeconds(degrees);
		}
		return value;
	}


	/**
	 * Outside format 0 the degrees are truncated toward zero and the sign is written by hand,
	 * since -0.5 truncates to 0 and would otherwise print without its minus.
	 */
	public String formatCoordinatesDegrees(double iDegrees) {
		String value = "";
		double deg;

		if (this.format == 0) {
			value = doubledFormat8.format(iDegrees);
		} else {
			deg = (int) Math.abs(iDegrees);
			if (iDegrees < 0) {
				value = "-" + doubledFormat0.format(deg);
			} else {
				value = doubledFormat0.format(deg);
			}
		}

		return value;
	}

	/**
	 * Minutes come from the fraction left after truncating toward zero, taken as a magnitude: 12.5
	 * gives "30.000000" in format 1 and "30" in format 2.
	 */
	public String formatCoordinatesMinutes(double iDegrees) {
		String value = "";
		double deg;
		double min;

		if (this.format == 0) {
			value = "0";
		} else if (this.format == 1) {
			deg = (int) iDegrees;
			min = Math.abs(((iDegrees - deg) * 60));
			value = doubledFormat6.format(min);
		} else {
			deg = (int) iDegrees;
			min = (int) Math.abs(((iDegrees - deg) * 60));
			value = doubledFormat0.format(min);
		}

		return value;
	}

	public String formatCoordinatesSeconds(double iDegrees) {
		String value = "";
		double deg;
		double min;
		double sec;

		if (this.format == 0) {
			value = "0";
		} else if (this.format == 1) {
			value = "0";
		} else {
			// For negative input the fractional minutes are negative, so min is added rather than
			// subtracted: -12.5125 gives -30.75 + 30, times 60, so seconds print as "45.0000".
			deg = (int) iDegrees;
			min = (int) Math.abs(((iDegrees - deg) * 60));
			if (iDegrees > 0) {
				sec = Math.abs(((iDegrees - deg) * 60 - min) * 60);
			} else {
				sec = Math.abs(((iDegrees - deg) * 60 + min) * 60);
			}
			value = doubledFormat4.format(sec);
		}

		return value;
	}




	public String formatDouble0(double doublevalue){
		return doubledFormat0.format(doublevalue);
	}
	
	public String formatDouble1(double doublevalue){
		return doubledFormat1.format(doublevalue);
	}

	public String formatDouble2(double doublevalue){
		return doubledFormat2.format(doublevalue);
	}
	
	public String formatDouble4(double doublevalue){
		return doubledFormat4.format(doublevalue);
	}

	public String formatDouble8(double doublevalue){
		return doubledFormat8.format(doublevalue);
	}

}
