package items;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class helper methods for unit conversions
 */
public class Converter {

	//conversion factors
	private static final float m2nm_factor = 0.0005399568f;// nautical miles
	/**
	 * One nautical mile is 1852 m, so 1000 m gives about 0.54 nm.
	 */
	private static final float m2km_factor = 0.001f;// kilometers
	/**
	 * One mile is 1609.344 m, so 1000 m gives about 0.621 mi.
	 */
	private static final float m2mi_factor = 0.0006213712f;// miles
	private static final float m2ft_factor = 3.28084f;// feets
	/**
	 * 10 m/s gives about 19.44 knots.
	 */
	private static final float ms2kn_factor = 1.9438612f;// knots
	/**
	 * 10 m/s gives 36 km/h.
	 */
	private static final float ms2kmph_factor = 3.6f;// kilometers per hour
	private static final float ms2ftps_factor = 3.28084f;// feets per second

	/**
	 * Converts a measurement of distance from meters to nautical miles
	 * @param meters value to convert
	 * @return value converted
	 */
	public static float distanceMeters2NauticalMiles(float meters) {
		return (meters*m2nm_factor);
	}
	/**
	 * Converts a measurement of distance from nautical miles to meters
	 * @param nauticalMiles value to convert
	 * @return value converted
	 */
	public static float distanceNauticalMiles2Meters(float nauticalMiles) {
		// Dividing by the same factor keeps round trips within float precision. 1 nm gives about
		// 1852 m.
		return (nauticalMiles/m2nm_factor);
	}

	/**
	 * Converts a measurement of distance from meters to kilometers
	 * @param meters value to convert
	 * @return value converted
	 */
	public static float distanceMeters2KiloMeters(float meters){
		return meters*m2km_factor;
	}

	/**
	 * Converts a measurement of distance from kilometers to meters
	 * @param kilometers value to convert
	 * @return value converted
	 */
	public static float distanceKiloMeters2Meters(float kilometers){
		return kilometers*1000.0f;
	}

	/**
	 * Converts a measurement of distance from meters to miles
	 * @param meters value to convert
	 * @return value converted
	 */
	public static float distanceMeters2Miles(float meters) {
		return (meters*m2mi_factor);
	}

	/**
	 * Converts a measurement of distance from miles to meters
	 * @param miles value to convert
	 * @return value converted
	 */
	public static float distanceMiles2Meters(float miles) {
		return (miles/m2mi_factor);
	}

	/**
	 * Converts a measurement of distance from meters to feets
	 * @param meters value to convert
	 * @return value converted
	 */
	public static float distanceMeters2Feets(float meters) {
		return (meters*m2ft_factor);
	}

	/**
	 * Converts a measurement of distance from feets to meters
	 * @param feets value to convert
	 * @return value converted
	 */
	public static float distanceFeets2Meters(float feets) {
			return (feets/m2ft_factor);
	}

	/**
	 * Converts a measurement of speed from meters per second to knots
	 * @param meterspersecond value to convert
	 * @return value converted
	 */	
	public static float speedMS2KN (float meterspersecond) {
		return (meterspersecond*ms2kn_factor);
	}

	/**
	 * Converts a measurement of speed from knots to meters per second
	 * @param knots value to convert
	 * @return value converted
	 */	
	public static float speedKN2MS (float knots) {
		return (knots/ms2kn_factor);
	}

	/**
	 * Converts a measurement of speed from meters per second to kilometers per hour
	 * @param meterspersecond value to convert
	 * @return value converted
	 */	
	public static float speedMS2KMH (float meterspersecond) {
		return (meterspersecond*ms2kmph_factor);
	}

	/**
	 * Converts a measurement of speed from kilometers per hour to meters per second
	 * @param kilometersperhour value to convert
	 * @return value converted
	 */	
	public static float speedKMH2MS (float kilometersperhour) {
		return (kilometersperhour/ms2kmph_factor);
	}
	
	/**
	 * Converts a measurement of speed from meters per second to feet per second
	 * @param meterspersecond value to convert
	 * @return value converted
	 */	
	public static float speedMS2FS (float meterspersecond) {
		return (meterspersecond*ms2ftps_factor);
	}

	/**
	 * Converts a measurement of speed from feet per second to meters per second
	 * @param feetspersecond value to convert
	 * @return value converted
	 */	
	public static float speedFS2MS (float feetspersecond) {
		return (feetspersecond/ms2ftps_factor);
	}
	
	/**
	 * Convert an amount string in english number representation to a double number.
	 * @param stringvalue the amount string to parse. Returns 0 if it cannot be parsed
	 * @return the amount in double
	 */
    public static double stringToDouble (String stringvalue) {

            // Locale.ENGLISH fixes "." as the decimal point and "," as grouping on any device, so
            // "1,234.5" gives 1234.5. An unparsable string gives 0. Parsing stops at the first
            // invalid character, so "12abc" gives 12. Only ParseException is caught.
            NumberFormat num = NumberFormat.getInstance(Locale.ENGLISH); 
            Number amount = 0;
            try {
                    amount = num.parse(stringvalue);
            } catch (ParseException e) {
            }

            double doublevalue = amount.doubleValue();
            return doublevalue;
    }

	/**
	 * Convert a double number to an amount string in english representation with 8 decimals.
	 * @param doublevalue the value to format
	 * @return the amount string formatted
	 */
    public static String doubleToString (double doublevalue) {

    		NumberFormat doublednumber = NumberFormat.getInstance(Locale.ENGLISH);
    		// The cast relies on getInstance returning a DecimalFormat for Locale.ENGLISH.
    		DecimalFormat doubledformat = (DecimalFormat)doublednumber;
    		// No grouping and always 8 decimals. 1234.5 gives "1234.50000000", and the 9th decimal
    		// is rounded, not cut.
    		doubledformat.applyPattern("0.00000000");
    		return doubledformat.format(doublevalue);
    }	

	/**
	 * Convert an amount string in english number representation to a float number.
	 * @param stringvalue the amount string to parse. Returns 0 if it cannot be parsed
	 * @return the amount in float
	 */
    public static float stringToFloat (String stringvalue) {

            NumberFormat num = NumberFormat.getInstance(Locale.ENGLISH); 
            Number amount = 0;
            try {
                    amount = num.parse(stringvalue);
            } catch (ParseException e) {
            }

            float value;
            // If floatValue() throws, the integer part is used instead.
            try
            {
            	value = amount.floatValue();
            }
            catch  (Exception e)
            {
            	value = amount.intValue();
            }
            return value;
    }

	/**
	 * Convert an amount string in english number representation to an int number.
	 * @param stringvalue the amount string to parse. Returns 0 if it cannot be parsed
	 * @return the amount in int
	 */
    public static int stringToInt (String stringvalue) {

            NumberFormat num = NumberFormat.getInstance(Locale.ENGLISH); 
            Number amount = 0;
            try {
                    amount = num.parse(stringvalue);
            } catch (ParseException e) {
            }

            // Truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3.
            int intvalue = amount.intValue();
            return intvalue;
    }

	/**
	 * Convert a float number to an amount string in english representation with 8 decimals.
	 * @param floatvalue the value to format
	 * @return the amount string formatted
	 */
    public static String floatToString (float floatvalue) {

    		NumberFormat doublednumber = NumberFormat.getInstance(Locale.ENGLISH);
    		DecimalFormat doubledformat = (DecimalFormat)doublednumber;
    		doubledformat.applyPattern("0.00000000");
    		// The float is widened to double before formatting, so float rounding can appear in
    		// the last decimals.
    		return doubledformat.format(floatvalue);
    }	    
    
    /**
     * Convert a string in utc format to a long timestamp
     * <br>parse 2014-02-12T14:45:04.100000 to timestamp
     * @param stringvalue a stringvalue to parse
     * @return timestamp in long
     */
    public static long stringToTimestamp(String stringvalue)
    {
    	  // Fields are read by fixed position from "YYYY-MM-DDTHH:MM:SS...". Separators are never
    	  // checked. A string shorter than 17 characters throws StringIndexOutOfBoundsException,
    	  // and non-digit fields throw NumberFormatException.
    	  GregorianCalendar timestamp = new GregorianCalendar (TimeZone.getTimeZone("UTC"));
    	  int iyear = Integer.parseInt (stringvalue.substring(0, 4));
    	   int imonth = Integer.parseInt (stringvalue.substring(5, 7));
    	  int iday = Integer.parseInt (stringvalue.substring(8, 10));
    	  int ihour = Integer.parseInt (stringvalue.substring(11, 13));
    	  int iminute = Integer.parseInt (stringvalue.substring(14, 16));
    	  // Everything from position 17 to the end is seconds, with any fraction, so "04.100000"
    	  // gives 4.1.
    	  float isecond = stringToFloat (stringvalue.substring(17));
    	  Log.d ("parse log time",iyear + " " +  imonth + " " +
    			  iday + " " +  ihour + " " +  iminute + " " + isecond);
    	  // Calendar months are zero-based
    	  timestamp.set(iyear, imonth - 1, iday,0,0,0);
    	  // set() leaves milliseconds from construction time in place, so the value is cut back to
    	  // whole seconds here. This leaves exact midnight UTC.
    	  long date_mils = (long) Math.floor(timestamp.getTimeInMillis()/1000)*1000;
    	   // For "2014-02-12T14:45:04.100000", this adds 14 h, 45 min and 4100 ms to midnight. The
    	   // fraction passes through float, so it may be off by a few microseconds.
    	   long time_mils = date_mils +
    			            (ihour*60*60*1000) +
    			            (iminute*60*1000) +
    			            (long)(isecond*1000);
	
    	  return time_mils;
    }    
    
}
