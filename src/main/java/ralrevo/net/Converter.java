package ralrevo.net;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Converts between metric base values (meters, m/s) and display units. Each reverse method divides
 * by the same factor its forward method multiplies by, so a round trip returns the input up to
 * float rounding.
 */
public class Converter {
	
	public static float distanceMeters2NauticalMiles ( float meters ) {
		// The factor is 1/1852, so 1852 m gives about 1.0 nautical mile.
		return meters * 0.0005399568f;
	}

	public static float distanceNauticalMiles2Meters ( float nauticalmiles ) {
		return nauticalmiles / 0.0005399568f;
	}

	public static float distanceMeters2KiloMeters ( float meters ) {
		return meters * 0.001f;
	}

	public static float distanceKiloMeters2Meters ( float km ) {
		return km * 1000.0f;
	}

	public static float distanceMeters2Miles ( float meters ) {
		return meters * 0.0006213712f;
	}

	public static float distanceMiles2Meters ( float miles ) {
		return miles / 0.0006213712f;
	}

	public static float distanceMeters2Feets ( float meters ) {
		return meters * 3.28084f;
	}

	public static float distanceFeets2Meters ( float feets ) {
		return feets / 3.28084f;
	}

	public static float speedMS2KN ( float speedms ) {
		// 1 m/s is about 1.944 knots, so 5 m/s gives about 9.72 kn.
		return speedms * 1.9438612f;
	}

	public static float speedKN2MS ( float speedkn ) {
		return speedkn / 1.9438612f;
	}

	public static float speedMS2KMH ( float speedms ) {
		return speedms * 3.6f;
	}

	public static float speedKMH2MS ( float speedkmh ) {
		return speedkmh / 3.6f;
	}

	public static float speedMS2FS ( float speedms ) {
		return speedms * 3.28084f;
	}

	public static float speedFS2MS ( float speedfs ) {
		return speedfs / 3.28084f;
	}

	
	/**
	 * English symbols are used, so "1,234.5" gives 1234.5. An empty or non-numeric string gives 0,
	 * and parsing stops at the first unusable character, so "12abc" gives 12.
	 */
	public static float stringToFloat ( String stringvalue ){
		// convert the string to float
		NumberFormat nfEnglish = NumberFormat.getInstance(	Locale.ENGLISH );
		// parse the string in the English locale, falling back to 0 when it is not a number
		Number number;
		try {
			number = nfEnglish.parse(stringvalue);
		} catch (ParseException e) {
			number = 0;
		}
		// convert the number to float
		float value;
		try {
		value = number.floatValue();
		} catch (Exception e) {
			value = number.intValue();
		}
		
		return value;
	}

	/**
	 * Parses like stringToFloat, then drops any fraction toward zero: "3.9" gives 3.
	 */
	public static int stringToInt ( String stringvalue ){
		// convert the string to int
		NumberFormat nfEnglish = NumberFormat.getInstance(	Locale.ENGLISH );
		// parse the string in the English locale, falling back to 0 when it is not a number
		Number number;
		try {
			number = nfEnglish.parse(stringvalue);
		} catch (ParseException e) {
			number = 0;
		}
		// convert the number to int
		int value = number.intValue();
		
		return value;
	}

	
	/**
	 * Always prints eight decimals with a '.' separator: 1.5 gives "1.50000000".
	 */
	public static String floatToString ( float floatvalue ) {
		// floatvalue float to english format
		NumberFormat doublednumber = NumberFormat.getInstance( Locale.ENGLISH );
		DecimalFormat doubledformat = (DecimalFormat) doublednumber;
		doubledformat.applyPattern("0.00000000");
		return doubledformat.format(floatvalue);
	}
	
}
