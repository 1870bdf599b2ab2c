/*
 * Turns distances, speeds, directions, times, durations and coordinates into English-locale text
 * in the units picked by stored preferences, and turns user-entered numbers back into meters and
 * meters per second. loadPreferences sets three index fields, and each format and deformat method
 * branches on them and calls Converter for the unit math. The constructor fills the static label
 * arrays and applies patterns to the DecimalFormat fields, so it must run before any formatting;
 * the static formatTime only gets its two-digit pattern once some instance exists. Magnitudes
 * under 1000 m use the short distance unit, others the long one.
 */
package ralrevo.net;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Formatter {

	Resources res;

	/**
	 * Index 0 to 3 that selects both the short and the long label and the conversion branch;
	 * outside that range the label getters throw and the format methods return "".
	 */
	public int distanceUnits=default_distanceunits;
	public int speedUnits=default_speedunits;
	public int format=default_format;
	
	
	public final static int default_distanceunits=0;
	public final static int default_speedunits=0;
	/**
	 * Coordinate style index: 0 is decimal degrees, 1 is degrees with decimal minutes, any other
	 * value is degrees, minutes and seconds.
	 */
	public final static int default_format=1;
	
	/**
	 * Static, but filled by the constructor, so every new instance writes the same labels again.
	 */
	public final static String [] array_speedunits_short = new String[4];	

	public final static String [] array_distanceunits_short = new String[4];
	public final static String [] array_distanceunits_long = new String[4];

	/**
	 * Shared by all instances and by the static formatTime, so its pattern is set the first time
	 * any Formatter is built.
	 */
	private static DecimalFormat twoDigitsFormat = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	/**
	 * Uses the device's default time zone and prints its offset; utcFullFormat is switched to UTC
	 * in the constructor.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.ENGLISH);
	private SimpleDateFormat utcFullFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS", Locale.ENGLISH);
	private DecimalFormat doubledFormat0 = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	private DecimalFormat doubledFormat1 = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	private DecimalFormat doubledFormat2 = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	private DecimalFormat doubledFormat4 = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	private DecimalFormat doubledFormat6 = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	private DecimalFormat doubledFormat8 = (DecimalFormat) NumberFormat.getInstance(  Locale.ENGLISH  );
	
	/**
	 * Order matters only in that labels and patterns must be set before any format call; the
	 * arrays line up index for index with distanceUnits and speedUnits.
	 */
	public Formatter( ) {
		array_distanceunits_long[0]="nm";
		array_distanceunits_long[1]="nm";
		array_distanceunits_long[2]="km";
		array_distanceunits_long[3]="mi";
		array_distanceunits_short[0]="m";
		array_distanceunits_short[1]="ft";
		array_distanceunits_short[2]="m";
		array_distanceunits_short[3]="ft";
		array_speedunits_short[0]="kn";
		array_speedunits_short[1]="m/s";
		array_speedunits_short[2]="km/h";
		array_speedunits_short[3]="ft/s";
		
		utcFullFormat.setTimeZone( TimeZone.getTimeZone("UTC"));
		twoDigitsFormat.applyPattern("00");
		doubledFormat0.applyPattern("0");
		doubledFormat1.applyPattern("0.0");
		doubledFormat2.applyPattern("0.00");
		doubledFormat4.applyPattern("0.0000");
		doubledFormat6.applyPattern("0.000000");
		doubledFormat8.applyPattern("0.00000000");
	
	}
	
	/**
	 * Missing keys fall back to the defaults, giving nautical miles with meters, knots and degrees
	 * with decimal minutes.
	 */
	public void loadPreferences (SharedPreferences preferences ) {
		distanceUnits = preferences.getInt("distanceunits", default_distanceunits );
		speedUnits = preferences.getInt("speedunits", default_speedunits );
		format = preferences.getInt("coordinateformat", default_format );
	}
	
	public String getDistanceUnitsLong( ) {
		return array_distanceunits_long[distanceUnits];
	}

	public String getDistanceUnitsShort( ) {
		return array_distanceunits_short[distanceUnits];
	}

	/**
	 * Uses the same open range as formatDistance, so the label always matches the number printed
	 * for the same value.
	 */
	public String getDistanceUnits( double distance) {
		return (distance>-1000 && distance <1000)?getDistanceUnitsShort():getDistanceUnitsLong();
	}
	
	/**
	 * Units 0 and 2 print meters, 1 and 3 feet; a magnitude above 10 drops the decimal, otherwise
	 * one decimal is kept, e.g. 4 m in feet is 13.12 and prints "13".
	 */
	public String formatDistanceShort(float distanceinmeters){
		String value="";
		if (distanceUnits==0||distanceUnits==2){
			if ( Math.abs(distanceinmeters)>10)
				value=doubledFormat0.format(distanceinmeters);
			else
				value=doubledFormat1.format(distanceinmeters);
		} else if (distanceUnits==1||distanceUnits==3){
			float feets = Converter.distanceMeters2Feets(distanceinmeters);
			if ( Math.abs(feets)>10)
				value=doubledFormat0.format(feets);
			else
				value=doubledFormat1.format(feets);
		}
		return value;
	}

	/**
	 * Units 0 and 1 use nautical miles, 2 kilometers, 3 statute miles; above 100 no decimals,
	 * above 10 one, otherwise two, e.g. 5000 m with unit 0 gives 2.699784 and prints "2.70".
	 */
	public String formatDistanceLong(float distanceinmeters){
		String value="";
		if (distanceUnits==0||distanceUnits==1){
			float miles = Converter.distanceMeters2NauticalMiles(distanceinmeters);
			if ( Math.abs(miles)>100)
				value=doubledFormat0.format(miles);
			else
				if ( Math.abs(miles)>10)
					value=doubledFormat1.format(miles);
				else
					value=doubledFormat2.format(miles);
		} else if (distanceUnits==2){
			float km = Converter.distanceMeters2KiloMeters(distanceinmeters);
			if ( Math.abs(km)>100)
				value=doubledFormat0.format(km);
			else
				if ( Math.abs(km)>10)
					value=doubledFormat1.format(km);
				else
					value=doubledFormat2.format(km);
		} else if (distanceUnits==3){
			float miles = Converter.distanceMeters2Miles(distanceinmeters);
			if ( Math.abs(miles)>100)
				value=doubledFormat0.format(miles);
			else
				if ( Math.abs(miles)>10)
					value=doubledFormat1.format(miles);
				else
					value=doubledFormat2.format(miles);
		}
		return value;
	}

	/**
	 * Reverses formatDistanceLong's unit choice, e.g. 2 with unit 2 gives 2000 m; an unknown unit
	 * yields 0.
	 */
	public float deformatDistanceLong (float distance){
		float value=0;
		if (distanceUnits==0||distanceUnits==1){
			value=Converter.distanceNauticalMiles2Meters(distance);
		} else if (distanceUnits==2){
			value=Converter.distanceKiloMeters2Meters(distance);
		} else if (distanceUnits==3){
			value=Converter.distanceMiles2Meters(distance);
		}
		return value;
	}

	/**
	 * Metric units pass the value through, feet units divide by the meters-to-feet factor; an
	 * unknown unit yields 0.
	 */
	public float deformatDistanceShort (float distance){
		float value=0;
		if (distanceUnits==0||distanceUnits==2){
			value=distance;
		} else if (distanceUnits==1||distanceUnits==3){
			value=Converter.distanceFeets2Meters(distance);
		}
		return value;
	}

	/**
	 * Strictly between -1000 and 1000 meters the short unit is used, so exactly 1000 m is shown in
	 * the long unit.
	 */
	public String formatDistance(float distanceinmeters){
		return (distanceinmeters>-1000 && distanceinmeters <1000)?formatDistanceShort(distanceinmeters):formatDistanceLong(distanceinmeters);
	}

	/**
	 * The label is appended with no space, e.g. 1500 m with unit 2 gives "1.50km".
	 */
	public String formatDistanceFull(float distanceinmeters){
		String value = formatDistance(distanceinmeters);
		if (distanceinmeters>-1000 && distanceinmeters <1000)
			value+=array_distanceunits_short[distanceUnits];
		else
			value+=array_distanceunits_long[distanceUnits];				
		return value;
	}
	
	
	
	public String getSpeedUnits( ) {
		return array_speedunits_short[speedUnits];
	}

	/**
	 * Always one decimal, e.g. 5 m/s with unit 0 is 9.719 knots and prints "9.7"; an unknown unit
	 * yields "".
	 */
	public String formatSpeed(float speedinmeterspersecond){
		String value="";
		if (speedUnits==0){
			value=doubledFormat1.format(Converter.speedMS2KN(speedinmeterspersecond));
		} else if (speedUnits==1){
			value=doubledFormat1.format(speedinmeterspersecond);
		} else if (speedUnits==2){
			value=doubledFormat1.format(Converter.speedMS2KMH(speedinmeterspersecond));
		} else if (speedUnits==3){
			value=doubledFormat1.format(Converter.speedMS2FS(speedinmeterspersecond));
		}
		return value;
	}

	/**
	 * Math.round on a float returns an int, so the pattern only prints a whole number, e.g. 2.5
	 * m/s with unit 1 rounds to 3.
	 */
	public String formatSpeedRounded(float speedinmeterspersecond){
		String value="";
		if (speedUnits==0){
			value=doubledFormat0.format(Math.round(Converter.speedMS2KN(speedinmeterspersecond)));
		} else if (speedUnits==1){
			value=doubledFormat0.format(Math.round(speedinmeterspersecond));
		} else if (speedUnits==2){
			value=doubledFormat0.format(Math.round(Converter.speedMS2KMH(speedinmeterspersecond)));
		} else if (speedUnits==3){
			value=doubledFormat0.format(Math.round(Converter.speedMS2FS(speedinmeterspersecond)));
		}
		return value;
	}

	/**
	 * Starts from the input, so an unknown unit returns the value unchanged rather than 0 as the
	 * distance versions do.
	 */
	public float deformatSpeed (float speed){
		float value=speed;
		if (speedUnits==0){
			value=Converter.speedKN2MS(speed);
		} else if (speedUnits==1){
			value=speed;
		} else if (speedUnits==2){
			value=Converter.speedKMH2MS(speed);
		} else if (speedUnits==3){
			value=Converter.speedFS2MS(speed);
		}
		return value;
	}
	
	/**
	 * Rounds to whole degrees and appends the degree sign; the value is not wrapped into 0 to 360.
	 */
	public String formatDirection(double direction){
		return doubledFormat0.format(direction)+"°";
	}

	public String formatDate(long utctimemilliseconds) {
		return dateFormat.format( new Date( utctimemilliseconds ) );
	}
	public String formatUtcFullDate(long utctimemilliseconds) {
		return utcFullFormat.format( new Date( utctimemilliseconds ) );
	}

	
	/**
	 * Works on the absolute value and adds the sign back, e.g. -125 gives "-02:05"; minutes are
	 * not capped at 59, so 6000 s prints "100:00".
	 */
	public static String formatTime(int secondsfromstart){
		boolean isminus=false;
		if (secondsfromstart<0){
			secondsfromstart=0-secondsfromstart;
			isminus=true;
		}
		int minutes = secondsfromstart/60;
		int seconds= secondsfromstart-minutes*60;
		String strMinutes = twoDigitsFormat.format(minutes);
		String strSeconds = twoDigitsFormat.format(seconds);
		return isminus?"-"+strMinutes+":"+strSeconds:strMinutes+":"+strSeconds;
	}

	/**
	 * Splits into hours, minutes and seconds, e.g. 3725 gives "01:02:05".
	 */
	public String formatTimeLong(int secondsfromstart){
		boolean isminus=false;
		if (secondsfromstart<0){
			secondsfromstart=0-secondsfromstart;
			isminus=true;
		}
		int hours = secondsfromstart/3600;
		int minutes = (secondsfromstart-hours*3600)/60;
		int seconds=secondsfromstart-(hours*3600+minutes*60);
		
		String strHours = twoDigitsFormat.format(hours);
		String strMinutes = twoDigitsFormat.format(minutes);
		String strSeconds = twoDigitsFormat.format(seconds);
		return isminus?"-"+strHours+":"+strMinutes+":"+strSeconds:strHours+":"+strMinutes+":"+strSeconds;
	}

	/**
	 * The latitude part and the longitude part are joined with " / ", and within each part the
	 * pieces are separated by spaces.
	 */
	public String formatCoordinatesFull (Double latitude, Double longitude) {
		String value;
		if (format==0)
			value=formatCoordinatesDegrees (latitude)+" / "+formatCoordinatesDegrees(longitude);
		else if (format==1)
			value=formatCoordinatesDegrees (latitude)+" "+formatCoordinatesMinutes(latitude)+" / "+formatCoordinatesDegrees(longitude)+" "+formatCoordinatesMinutes(longitude);
		else 
			value=formatCoordinatesDegrees (latitude)+" "+formatCoordinatesMinutes(latitude)+" "+formatCoordinatesSeconds(latitude)+" / "+formatCoordinatesDegrees(longitude)+" "+formatCoordinatesMinutes(longitude)+" "+formatCoordinatesSeconds(longitude);
		return value;
	}
	
	
	/**
	 * For the non-decimal styles the whole degrees are taken from the absolute value and the sign
	 * is added by hand, so -0.5 prints "-0" instead of losing its sign.
	 */
	public String formatCoordinatesDegrees (double iDegrees ) {
		String value;
		if (format==0)
			value=doubledFormat8.format(iDegrees);
		else {
			double deg=(int) Math.abs(iDegrees);
			if (iDegrees<0)
				value="-"+doubledFormat0.format(deg);
			else
				value=doubledFormat0.format(deg);
		}
		return value;
	}
		
	/**
	 * Minutes come from the absolute fractional degrees times 60, e.g. 45.5 gives "30.000000" in
	 * style 1 and "30" otherwise.
	 */
	public String formatCoordinatesMinutes (double iDegrees ) {
		String value="";
		if (format==0)
			value="0";
		else if (format==1){
			double deg=(int) iDegrees;
			double min=Math.abs((iDegrees-deg)*60);
			value=doubledFormat6.format(min);
		} else {
			double deg=(int) iDegrees;
			double min=(int) Math.abs((iDegrees-deg)*60);
			value=doubledFormat0.format(min);
		}
		return value;
	}

	/**
	 * For a positive value, 45.5125 leaves 30.75 minutes after the whole degree, whole minutes 30,
	 * so seconds are 0.75 times 60 and print "45.0000".
	 */
	public String formatCoordinatesSeconds (double iDegrees ) {
		String value="";
		if (format==0)
			value="0";
		else if (format==1){
			value="0";
		} else {
			double deg=(int) iDegrees;
			double min=(int) Math.abs((iDegrees-deg)*60);
			if (iDegrees>0) {
				double sec=Math.abs(((iDegrees-deg)*60-min)*60);
				value=doubledFormat4.format(sec);
			} else {
				double sec=Math.abs(((iDegrees-deg)*60+min)*60);
				value=doubledFormat4.format(sec);
			}
		}
		return value;
	}

	
	
	/**
	 * These wrappers expose the shared patterns so callers format numbers the same way as the rest
	 * of this class.
	 */
	public String formatTwoDigits (int intvalue) {
		return twoDigitsFormat.format( intvalue );
	}
	
	public String formatDouble0 (double doublevalue) {
		return doubledFormat0.format( doublevalue );
	}
	
	public String formatDouble1 (double doublevalue) {
		return doubledFormat1.format( doublevalue );
	}
	
	public String formatDouble2 (double doublevalue) {
		return doubledFormat2.format( doublevalue );
	}
	
	public String formatDouble4 (double doublevalue) {
		return doubledFormat4.format( doublevalue );
	}
	
	public String formatDouble8 (double doublevalue) {
		return doubledFormat8.format( doublevalue );
	}

	
}
