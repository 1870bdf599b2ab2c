/*
 * Plane and spherical geometry on Android Location points: distances, bearing differences wrapped
 * into the range -180 to 180, signed perpendicular distances to lines, where two headings cross,
 * the sum of two speed-and-angle vectors, and the point reached from an origin by bearing and
 * distance. Several methods build on one another: getAngle and getShift produce the angle
 * differences that getLineDistance, getIntersectionDistance, getLayLineDistance and getVmg feed
 * into sines and cosines. sin and cos read two constant float tables by whole degree instead of
 * calling Math. The class also joins fixed string fragments and substitutes some of them. Every
 * method is static and nothing is mutated after class load, so calls need no order.
 */
package items;

import android.location.Location;
import android.util.Log;

public class Formulas {

	/**
	 * Delegates to Location.distanceTo, which returns metres on the WGS84 ellipsoid as a float.
	 */
	public static float getDistance(Location fpoint, Location lpoint) {
		return fpoint.distanceTo(lpoint);
	}
	/**
	 * Haversine great-circle distance in metres on a sphere of radius 6378137 m, computed in
	 * double; for short hops it differs slightly from getDistance, which uses the ellipsoid.
	 */
	public static double getDistanceLikeInPhp(Location start, Location end) {
		double earthRadius = 6378137;

		double dLat = Math.toRadians(end.getLatitude() - start.getLatitude());
		double dLng = Math.toRadians(end.getLongitude() - start.getLongitude());
		double sindLat = Math.sin(dLat / 2);
		double sindLng = Math.sin(dLng / 2);
		double a = sindLat * sindLat
				+ sindLng * sindLng
				* Math.cos(Math.toRadians(start.getLatitude()))
				* Math.cos(Math.toRadians(end.getLatitude()));
		// c is the central angle in radians between the points; atan2 of sqrt(a) and sqrt(1-a)
		// keeps it accurate near 0 and near antipodes.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return earthRadius * c;
	}
	
	/**
	 * Signed angle at fpoint from the direction towards spoint to the direction towards lpoint, in
	 * degrees from -180 to 180; positive means lpoint lies clockwise of spoint as seen from
	 * fpoint.
	 */
	public static float getAngle(Location fpoint, Location spoint, Location lpoint)
	{
		// bearingTo returns -180 to 180, so both bearings are moved into 0 to 360 before
		// subtracting.
		float angleFSpoint = fpoint.bearingTo(spoint);
		if (angleFSpoint < 0) {
			angleFSpoint += 360;
		}
		
		float angleFLpoint = fpoint.bearingTo(lpoint);
		if (angleFLpoint < 0) {
			angleFLpoint += 360;
		}
		
		// Wrap the raw difference, which can span -360 to 360, into -180 to 180; for example 10 -
		// 350 = -340 becomes 20.
		float result = angleFLpoint - angleFSpoint;
		if (result > 180) {
			result -= 360;
		} else if (result < -180) {
			result += 360;
		}
		return result;
	}
	
	/**
	 * Signed turn from heading first to heading last, wrapped to -180 to 180 for inputs within 0
	 * to 360; for first 350 and last 10, -340 becomes 20, while first 10 and last 350 gives 340,
	 * which becomes -20.
	 */
	public static int getShift(int first, int last) {
		int shift;
		// The int difference widens to float for Math.round, so the value is unchanged.
		shift = Math.round(last - first);

		if (shift < 0) {
			shift = shift + 360;
		}

		if (shift > 180) {
			shift = shift - 360;
		}
		return shift;
	}

	/**
	 * Float twin of the int version, with no rounding; getVmg, getIntersectionDistance and
	 * getLayLineDistance call this one.
	 */
	public static float getShift(float first, float last) {
		float shift;
		shift = (last - first);

		if (shift < 0) {
			shift = shift + 360;
		}

		if (shift > 180) {
			shift = shift - 360;
		}
		return shift;
	}
	
	/**
	 * Folds any angle into 0 up to 360 using the Java remainder, whose sign follows dir; -90.5
	 * gives -90.5 and then 269.5, and 370.25 gives 10.25. The (int) cast drops only the whole part
	 * for the division, so the fraction is kept.
	 */
	public static float angleToDirection(float dir) {
		float result;
		result = (dir - ((int)dir / 360) * 360);
		if (result < 0) {
			result +=360;
		}
		return result;
	}
	
	/**
	 * Projects vmgs onto the course direction: the turn from from to course is rounded to whole
	 * degrees for the cos table, so from 10 and course 70 gives cos(60) = 0.5 and half of vmgs.
	 */
	public static float getVmg(float from, float vmgs, float course) {
		int shift = Math.round(getShift(from, course));
		return cos(shift) * vmgs;
	}
	
	//line direction by two marks
	public static int getLineDirection(Location pin, Location boat) {
		// Stays 0 when either point is null, which callers cannot tell apart from a real direction
		// of 0.
		int result = 0;
		if (boat != null && pin != null) {
			// Bearing from boat to pin turned 90 degrees clockwise and rounded; a bearing of -120
			// gives -30 here and 330 after the wrap.
			result = Math.round(boat.bearingTo(pin) + 90);
			result = result - (result / 360) * 360;
			if (result < 0) {
				result = result + 360;
			} 
		} 
		return result;
	}					
	
	//boat distance from startline
	public static float getLineDistance(Location boat, Location pin, Location committee) {
		// Returns 0 if any of the three points is null.
		float result = 0;
		if (boat != null && committee != null && pin != null) {
			// Angle at pin between committee and boat, and angle at committee between boat and
			// pin; the triangle has the same orientation in both, so the two share a sign.
			float angleByPin = getAngle(pin, committee, boat);
			float angleByCommittee = getAngle(committee, boat, pin);
			
			// The side with the larger absolute angle is used; either hypotenuse times the sine of
			// its angle gives the boat's perpendicular distance to the pin-committee line, for
			// example 100 m at 30 degrees gives 50 m, and the sign shows which side the boat is
			// on.
			if (Math.abs(angleByPin) > Math.abs(angleByCommittee)) {
				float pinDistance = getDistance(boat, pin);
				result = pinDistance * (float) Math.sin(Math.toRadians(angleByPin));
			} else {
				float committeeDistance = getDistance(boat, committee);
				result = committeeDistance * (float) Math.sin(Math.toRadians(angleByCommittee));
			}
		}
		return result;
	}					
			
	
	//interception of possible trajectories
	public static float getIntersectionDistance(Location start, float startAngle, Location addStart, float addAngle) {
		// Distance in metres from start, along heading startAngle, to where that path crosses the
		// path from addStart along addAngle; returns 0 if either point is null.
		float result = 0;
		if(start != null && addStart != null) {
			float startDiff = start.distanceTo(addStart);
			float startDir = start.bearingTo(addStart);
			startDir = angleToDirection(startDir);
			float addDir = addStart.bearingTo(start);
			addDir = angleToDirection(addDir);
			
			// Angle at start between the baseline to addStart and the start heading; its sign
			// chooses whether the add heading or its reciprocal closes the triangle.
			float firstDelta = getShift(startDir, startAngle);
			if (firstDelta > 0) {
				// Angle at addStart; adding 180 folds a negative turn into the interior angle of
				// the triangle.
				float secondDelta = getShift(addAngle, addDir);
				if (secondDelta < 0) {
					secondDelta = secondDelta + 180;
				}
				// The third interior angle, at the crossing point; by the law of sines the side
				// from start equals the baseline times sin(secondDelta) over sin(thirdDelta). With
				// addStart 100 m due east, startAngle 135 and addAngle 225, the angles are 45, 45
				// and 90, giving about 70.7 m.
				float thirdDelta = 180 - firstDelta - secondDelta;
				// Parallel headings make thirdDelta 0, so the division yields an infinite or NaN
				// float rather than an exception.
				result = startDiff * (float)(Math.sin(Math.toRadians(secondDelta)) / Math.sin(Math.toRadians(thirdDelta)));
			} else if (firstDelta < 0){
				firstDelta = 0 - firstDelta;
				// Mirror case, with the heading pointing to the other side of the baseline:
				// firstDelta is made positive and the reciprocal of addAngle is measured against
				// addDir instead.
				float secondDelta = getShift(addDir, angleToDirection(addAngle - 180));
				if (secondDelta < 0) {
					secondDelta = secondDelta + 180;
				}
				float thirdDelta = 180 - firstDelta - secondDelta;
				result = startDiff * (float)(Math.sin(Math.toRadians(secondDelta)) / Math.sin(Math.toRadians(thirdDelta)));
			} else {
				// Zero turn means start already heads straight at addStart, so the baseline length
				// is returned.
				result = startDiff;
			}
		}
		return result;		
	}
	
	/**
	 * Signed perpendicular distance in metres from boat to the line through pin with direction
	 * secondVector, rounded to a whole number; returns 0 if either point is null.
	 */
	public static float getLayLineDistance(Location boat, Location pin, float secondVector) {
		float result = 0;
		if(boat != null && pin != null) {
			float boatPinDir = boat.bearingTo(pin);
			boatPinDir = angleToDirection(boatPinDir);
			float pinLayedLineDelta = getShift(boatPinDir, secondVector);
			// Folding into 0 to 360 leaves the sine unchanged, so the sign of the result still
			// marks the side: 200 m at 30 degrees gives 100, and at -30 (330) gives -100.
			pinLayedLineDelta = angleToDirection(pinLayedLineDelta);
			float boatPinDistance = getDistance(boat, pin);
			// Math.round of a double returns a long, which is then widened to float.
			result = Math.round(Math.sin(Math.toRadians(pinLayedLineDelta)) * boatPinDistance);
		}
		return result;		
	}
	
	//---------- sin and cos table
	
	private static final float[] sinvalue = new float[] {
		/* --     sin   --*/ 
		(float)  0.0000	,
 	(float)    0.0175	,
 	(float)    0.0349	,
	(float)	   0.0523 ,
 	(float)    0.0698	,
 	(float)    0.0872	,
	(float)    0.1045 ,
	(float)    0.1219 ,
	(float)    0.1392 ,
	(float)    0.1564 ,
	(float)    0.1736 ,
	(float)    0.1908 ,
	(float)    0.2079 ,
	(float)    0.2250 ,
	(float)    0.2419 ,
	(float)    0.2588 ,
	(float)    0.2756 ,
	(float)    0.2924 ,
	(float)    0.3090 ,
	(float)    0.3256 ,
	(float)    0.3420 ,
	(float)    0.3584 ,
	(float)    0.3746 ,
	(float)    0.3907 ,
	(float)    0.4067 ,
	(float)    0.4226 ,
	(float)    0.4384 ,
	(float)    0.4540 ,
	(float)    0.4695 ,
	(float)    0.4848 ,
	(float)    0.5000 ,
	(float)    0.5150 ,
	(float)    0.5299 ,
	(float)    0.5446 ,
	(float)    0.5592 ,
	(float)    0.5736 ,
	(float)    0.5878 ,
	(float)    0.6018 ,
	(float)    0.6157 ,
	(float)    0.6293 ,
	(float)    0.6428 ,
	(float)    0.6561 ,
	(float)    0.6691 ,
	(float)    0.6820 ,
	(float)    0.6947 ,
	(float)    0.7071 ,
	(float)    0.7193 ,
	(float)    0.7314 ,
	(float)    0.7431 ,
	(float)    0.7547 ,
	(float)    0.7660 ,
	(float)    0.7771 ,
	(float)    0.7880 ,
	(float)    0.7986 ,
	(float)    0.8090 ,
	(float)    0.8192 ,
	(float)    0.8290 ,
	(float)    0.8387 ,
	(float)    0.8480 ,
	(float)    0.8572 ,
	(float)    0.8660 ,
	(float)    0.8746 ,
	(float)    0.8829 ,
	(float)    0.8910 ,
	(float)    0.8988 ,
	(float)    0.9063 ,
	(float)    0.9135 ,
	(float)    0.9205 ,
	(float)    0.9272 ,
	(float)    0.9336 ,
	(float)    0.9397 ,
	(float)    0.9455 ,
	(float)    0.9511 ,
	(float)    0.9563 ,
	(float)    0.9613 ,
	(float)    0.9659 ,
	(float)    0.9703 ,
	(float)    0.9744 ,
	(float)    0.9781 ,
	(float)    0.9816 ,
	(float)    0.9848 ,
	(float)    0.9877 ,
	(float)    0.9903 ,
	(float)    0.9925 ,
	(float)    0.9945 ,
	(float)    0.9962 ,
	(float)    0.9976 ,
	(float)    0.9986 ,
	(float)    0.9994 ,
	(float)    0.9998 ,
	(float)    1.0000 ,
	(float)    0.9998 ,
	(float)    0.9994 ,
	(float)    0.9986 ,
	(float)    0.9976 ,
	(float)    0.9962 ,
	(float)    0.9945 ,
	(float)    0.9925 ,
	(float)    0.9903 ,
	(float)    0.9877 ,
	(float)    0.9848 ,
	(float)    0.9816 ,
	(float)    0.9781 ,
	(float)    0.9744 ,
	(float)    0.9703 ,
	(float)    0.9659 ,
	(float)    0.9613 ,
	(float)    0.9563 ,
	(float)    0.9511 ,
	(float)    0.9455 ,
	(float)    0.9397 ,
	(float)    0.9336 ,
	(float)    0.9272 ,
	(float)    0.9205 ,
	(float)    0.9135 ,
	(float)    0.9063 ,
	(float)    0.8988 ,
	(float)    0.8910 ,
	(float)    0.8829 ,
	(float)    0.8746 ,
	(float)    0.8660 ,
	(float)    0.8572 ,
	(float)    0.8480 ,
	(float)    0.8387 ,
	(float)    0.8290 ,
	(float)    0.8192 ,
	(float)    0.8090 ,
	(float)    0.7986 ,
	(float)    0.7880 ,
	(float)    0.7771 ,
	(float)    0.7660 ,
	(float)    0.7547 ,
	(float)    0.7431 ,
	(float)    0.7314 ,
	(float)    0.7193 ,
	(float)    0.7071 ,
	(float)    0.6947 ,
	(float)    0.6820 ,
	(float)    0.6691 ,
	(float)    0.6561 ,
	(float)    0.6428 ,
	(float)    0.6293 ,
	(float)    0.6157 ,
	(float)    0.6018 ,
	(float)    0.5878 ,
	(float)    0.5736 ,
	(float)    0.5592 ,
	(float)    0.5446 ,
	(float)    0.5299 ,
	(float)    0.5150 ,
	(float)    0.5000 ,
	(float)    0.4848 ,
	(float)    0.4695 ,
	(float)    0.4540 ,
	(float)    0.4384 ,
	(float)    0.4226 ,
	(float)    0.4067 ,
	(float)    0.3907 ,
	(float)    0.3746 ,
	(float)    0.3584 ,
	(float)    0.3420 ,
	(float)    0.3256 ,
	(float)    0.3090 ,
	(float)    0.2924 ,
	(float)    0.2756 ,
	(float)    0.2588 ,
	(float)    0.2419 ,
	(float)    0.2250 ,
	(float)    0.2079 ,
	(float)    0.1908 ,
	(float)    0.1736 ,
	(float)    0.1564 ,
	(float)    0.1392 ,
	(float)    0.1219 ,
	(float)    0.1045 ,
	(float)    0.0872 ,
	(float)    0.0698 ,
	(float)    0.0523 ,
 	(float)   0.0349 ,
 	(float)   0.0175 ,
	(float)   0.0000 ,
 	(float)  -0.0175 ,
 	(float)  -0.0349 ,
 	(float)  -0.0523 ,
 	(float)  -0.0698 ,
	(float)  -0.0872 , 
 	(float)  -0.1045 ,
 	(float)  -0.1219 ,
 	(float)  -0.1392 ,
 	(float)  -0.1564 ,
 	(float)  -0.1736 ,
 	(float)  -0.1908 ,
 	(float)  -0.2079 ,
 	(float)  -0.2250 , 
	(float)  -0.2419, 
	(float)-0.2588, 
	(float)-0.2756, 
	(float)-0.2924, 
	(float)-0.3090, 
	(float)-0.3256, 
	(float)-0.3420, 
	(float)-0.3584, 
	(float)-0.3746, 
	(float)-0.3907, 
	(float)-0.4067, 
	(float)-0.4226, 
	(float)-0.4384, 
	(float)-0.4540, 
	(float)-0.4695, 
	(float)-0.4848, 
	(float)-0.5000, 
	(float)-0.5150, 
	(float)-0.5299, 
	(float)-0.5446, 
	(float)-0.5592, 
	(float)-0.5736, 
	(float)-0.5878, 
	(float)-0.6018, 
	(float)-0.6157, 
	(float)-0.6293, 
	(float)-0.6428, 
	(float)-0.6561, 
	(float)-0.6691, 
	(float)-0.6820, 
	(float)-0.6947, 
	(float)-0.7071, 
	(float)-0.7193, 
	(float)-0.7314, 
	(float)-0.7431, 
	(float)-0.7547, 
	(float)-0.7660, 
	(float)-0.7771, 
	(float)-0.7880, 
	(float)-0.7986, 
	(float)-0.8090, 
	(float)-0.8192, 
	(float)-0.8290, 
	(float)-0.8387, 
	(float)-0.8480, 
	(float)-0.8572, 
	(float)-0.8660, 
	(float)-0.8746, 
	(float)-0.8829, 
	(float)-0.8910, 
	(float)-0.8988, 
	(float)-0.9063, 
	(float)-0.9135, 
	(float)-0.9205, 
	(float)-0.9272, 
	(float)-0.9336, 
	(float)-0.9397, 
	(float)-0.9455, 
	(float)-0.9511, 
	(float)-0.9563, 
	(float)-0.9613, 
	(float)-0.9659, 
	(float)-0.9703, 
	(float)-0.9744, 
	(float)-0.9781, 
	(float)-0.9816, 
	(float)-0.9848, 
	(float)-0.9877,
	(float)-0.9903,
	(float)-0.9925,
	(float)-0.9945,
	(float)-0.9962,
	(float)-0.9976,
	(float)-0.9986,
	(float)-0.9994,
	(float)-0.9998,
	(float)-1.0000,  
	(float)-0.9998,
	(float)-0.9994,
	(float)-0.9986,
	(float)-0.9976,
	(float)-0.9962,
	(float)-0.9945,
	(float)-0.9925,
	(float)-0.9903,
	(float)-0.9877,
	(float)-0.9848,
	(float)-0.9816,
	(float)-0.9781,
	(float)-0.9744,
	(float)-0.9703,
	(float)-0.9659,
	(float)-0.9613,
	(float)-0.9563,
	(float)-0.9511,
	(float)-0.9455,
	(float)-0.9397,
	(float)-0.9336,
	(float)-0.9272,
	(float)-0.9205,
	(float)-0.9135,
	(float)-0.9063,
	(float)-0.8988,
	(float)-0.8910,
	(float)-0.8829,
	(float)-0.8746,
	(float)-0.8660,
	(float)-0.8572,
	(float)-0.8480,
	(float)-0.8387,
	(float)-0.8290,
	(float)-0.8192,
	(float)-0.8090,
	(float)-0.7986,
	(float)-0.7880,
	(float)-0.7771,
	(float)-0.7660,
	(float)-0.7547,
	(float)-0.7431,
	(float)-0.7314,
	(float)-0.7193,
	(float)-0.7071,
	(float)-0.6947,
	(float)-0.6820,
	(float)-0.6691,
	(float)-0.6561,
	(float)-0.6428,
	(float)-0.6293,
	(float)-0.6157,
	(float)-0.6018,
	(float)-0.5878,
	(float)-0.5736,
	(float)-0.5592,
	(float)-0.5446,
	(float)-0.5299,
	(float)-0.5150,
	(float)-0.5000,
	(float)-0.4848,
	(float)-0.4695,
	(float)-0.4540,
	(float)-0.4384,
	(float)-0.4226,
	(float)-0.4067,
	(float)-0.3907,
	(float)-0.3746,
	(float)-0.3584,
	(float)-0.3420,
	(float)-0.3256,
	(float)-0.3090,
	(float)-0.2924,
	(float)-0.2756,
	(float)-0.2588,
	(float)-0.2419,
	(float)-0.2250,
	(float)-0.2079,
	(float)-0.1908,
	(float)-0.1736,
	(float)-0.1564,
	(float)-0.1392,
	(float)-0.1219,
	(float)-0.1045,
	(float)-0.0872,
	(float)-0.0698,
	(float)-0.0523,
	(float)-0.0349,
	(float)-0.0175,
	(float)-0.0000,
	};
	
	/**
	 * Read by cos() in the same way sinvalue is read by sin(): the normalized whole-degree angle
	 * is the array index.
	 */
	private static final float[] cosvalue = new float[]
{
/* ---	     cos ---*/
(float)	1.0000, 
(float)	0.9998, 
(float)	0.9994, 
(float)	0.9986, 
(float)	0.9976, 
(float)	0.9962, 
(float)	0.9945, 
(float)	0.9925, 
(float)	0.9903, 
(float)	0.9877, 
(float)	0.9848, 
(float)	0.9816, 
(float)	0.9781, 
(float)	0.9744, 
(float)	0.9703, 
(float)	0.9659, 
(float)	0.9613, 
(float)	0.9563, 
(float)	0.9511, 
(float)	0.9455, 
(float)	0.9397, 
(float)	0.9336, 
(float)	0.9272, 
(float)	0.9205, 
(float)	0.9135, 
(float)	0.9063, 
(float)	0.8988, 
(float)	0.8910, 
(float)	0.8829, 
(float)	0.8746, 
(float)	0.8660, 
(float)	0.8572, 
(float)	0.8480, 
(float)	0.8387, 
(float)	0.8290, 
(float)	0.8192, 
(float)	0.8090, 
(float)	0.7986, 
(float)	0.7880, 
(float)	0.7771, 
(float)	0.7660, 
(float)	0.7547, 
(float)	0.7431, 
(float)	0.7314, 
(float)	0.7193, 
(float)	0.7071, 
(float)	0.6947, 
(float)	0.6820, 
(float)	0.6691, 
(float)	0.6561, 
(float)	0.6428, 
(float)	0.6293, 
(float)	0.6157, 
(float)	0.6018, 
(float)	0.5878, 
(float)	0.5736, 
(float)	0.5592, 
(float)	0.5446, 
(float)	0.5299, 
(float)	0.5150, 
(float)	0.5000, 
(float)	0.4848, 
(float)	0.4695, 
(float)	0.4540, 
(float)	0.4384, 
(float)	0.4226, 
(float)	0.4067, 
(float)	0.3907, 
(float)	0.3746, 
(float)	0.3584, 
(float)	0.3420, 
(float)	0.3256, 
(float)	0.3090, 
(float)	0.2924, 
(float)	0.2756, 
(float)	0.2588, 
(float)	0.2419, 
(float)	0.2250, 
(float)	0.2079, 
(float)	0.1908, 
(float)	0.1736, 
(float)	0.1564, 
(float)	0.1392, 
(float)	0.1219, 
(float)	0.1045, 
(float)	0.0872, 
(float)	0.0698, 
(float)	0.0523, 
(float)	0.0349, 
(float)	0.0175, 
(float)	0.0000, 
(float)-0.0175, 
(float)-0.0349, 
(float)-0.0523, 
(float)-0.0698, 
(float)-0.0872, 
(float)-0.1045, 
(float)-0.1219, 
(float)-0.1392, 
(float)-0.1564, 
(float)-0.1736, 
(float)-0.1908, 
(float)-0.2079, 
(float)-0.2250, 
(float)-0.2419, 
(float)-0.2588, 
(float)-0.2756, 
(float)-0.2924, 
(float)-0.3090, 
(float)-0.3256, 
(float)-0.3420, 
(float)-0.3584, 
(float)-0.3746, 
(float)-0.3907, 
(float)-0.4067, 
(float)-0.4226, 
(float)-0.4384, 
(float)-0.4540, 
(float)-0.4695, 
(float)-0.4848, 
(float)-0.5000, 
(float)-0.5150, 
(float)-0.5299, 
(float)-0.5446, 
(float)-0.5592, 
(float)-0.5736, 
(float)-0.5878, 
(float)-0.6018, 
(float)-0.6157, 
(float)-0.6293, 
(float)-0.6428, 
(float)-0.6561, 
(float)-0.6691, 
(float)-0.6820, 
(float)-0.6947, 
(float)-0.7071, 
(float)-0.7193, 
(float)-0.7314, 
(float)-0.7431, 
(float)-0.7547, 
(float)-0.7660, 
(float)-0.7771, 
(float)-0.7880, 
(float)-0.7986, 
(float)-0.8090, 
(float)-0.8192, 
(float)-0.8290, 
(float)-0.8387, 
(float)-0.8480, 
(float)-0.8572, 
(float)-0.8660, 
(float)-0.8746, 
(float)-0.8829, 
(float)-0.8910, 
(float)-0.8988, 
(float)-0.9063, 
(float)-0.9135, 
(float)-0.9205, 
(float)-0.9272, 
(float)-0.9336, 
(float)-0.9397, 
(float)-0.9455, 
(float)-0.9511, 
(float)-0.9563, 
(float)-0.9613, 
(float)-0.9659, 
(float)-0.9703, 
(float)-0.9744, 
(float)-0.9781, 
(float)-0.9816, 
(float)-0.9848, 
(float)-0.9877, 
(float)-0.9903, 
(float)-0.9925, 
(float)-0.9945, 
(float)-0.9962, 
(float)-0.9976, 
(float)-0.9986, 
(float)-0.9994, 
(float)-0.9998, 
(float)-1.0000, 
(float)-0.9998, 
(float)-0.9994, 
(float)-0.9986, 
(float)-0.9976, 
(float)-0.9962, 
(float)-0.9945, 
(float)-0.9925, 
(float)-0.9903, 
(float)-0.9877, 
(float)-0.9848, 
(float)-0.9816, 
(float)-0.9781, 
(float)-0.9744, 
(float)-0.9703, 
(float)-0.9659, 
(float)-0.9613, 
(float)-0.9563, 
(float)-0.9511, 
(float)-0.9455, 
(float)-0.9397, 
(float)-0.9336, 
(float)-0.9272, 
(float)-0.9205, 
(float)-0.9135, 
(float)-0.9063, 
(float)-0.8988, 
(float)-0.8910, 
(float)-0.8829, 
(float)-0.8746, 
(float)-0.8660, 
(float)-0.8572, 
(float)-0.8480, 
(float)-0.8387, 
(float)-0.8290, 
(float)-0.8192, 
(float)-0.8090, 
(float)-0.7986, 
(float)-0.7880, 
(float)-0.7771, 
(float)-0.7660,     
(float)-0.7547, 
(float)-0.7431, 
(float)-0.7314, 
(float)-0.7193, 
(float)-0.7071, 
(float)-0.6947, 
(float)-0.6820, 
(float)-0.6691, 
(float)-0.6561, 
(float)-0.6428,     
(float)-0.6293,    
(float)-0.6157,     
(float)-0.6018,     
(float)-0.5878,     
(float)-0.5736,     
(float)-0.5592, 
(float)-0.5446,      
(float)-0.5299,     
(float)-0.5150,     
(float)-0.5000, 
(float)-0.4848,     
(float)-0.4695, 
(float)-0.4540, 
(float)-0.4384, 
(float)-0.4226, 
(float)-0.4067, 
(float)-0.3907,     
(float)-0.3746,     
(float)-0.3584,     
(float)-0.3420, 
(float)-0.3256, 
(float)-0.3090,     
(float)-0.2924,     
(float)-0.2756,     
(float)-0.2588,     
(float)-0.2419,     
(float)-0.2250,     
(float)-0.2079,     
(float)-0.1908,     
(float)-0.1736, 
(float)-0.1564, 
(float)-0.1392, 
(float)-0.1219, 
(float)-0.1045,     
(float)-0.0872,     
(float)-0.0698,     
(float)-0.0523,     
(float)-0.0349,     
(float)-0.0175, 
(float)-0.0000,     
(float)0.0175, 
(float)0.0349, 
(float)0.0523, 
(float)0.0698, 
(float)0.0872, 
(float)0.1045, 
(float)0.1219, 
(float)0.1392, 
(float)0.1564, 
(float)0.1736, 
(float)0.1908, 
(float)0.2079, 
(float)0.2250, 
(float)0.2419, 
(float)0.2588, 
(float)0.2756, 
(float)0.2924, 
(float)0.3090, 
(float)0.3256, 
(float)0.3420, 
(float)0.3584, 
(float)0.3746, 
(float)0.3907, 
(float)0.4067, 
(float)0.4226, 
(float)0.4384, 
(float)0.4540, 
(float)0.4695, 
(float)0.4848, 
(float)0.5000, 
(float)0.5150, 
(float)0.5299, 
(float)0.5446, 
(float)0.5592, 
(float)0.5736, 
(float)0.5878, 
(float)0.6018, 
(float)0.6157, 
(float)0.6293, 
(float)0.6428, 
(float)0.6561, 
(float)0.6691, 
(float)0.6820, 
(float)0.6947, 
(float)0.7071, 
(float)0.7193, 
(float)0.7314, 
(float)0.7431, 
(float)0.7547, 
(float)0.7660, 
(float)0.7771, 
(float)0.7880, 
(float)0.7986, 
(float)0.8090, 
(float)0.8192, 
(float)0.8290, 
(float)0.8387, 
(float)0.8480, 
(float)0.8572, 
(float)0.8660, 
(float)0.8746, 
(float)0.8829, 
(float)0.8910, 
(float)0.8988, 
(float)0.9063, 
(float)0.9135, 
(float)0.9205, 
(float)0.9272, 
(float)0.9336,
(float)0.9397,  
(float)0.9455, 
(float)0.9511, 
(float)0.9563, 
(float)0.9613, 
(float)0.9659, 
(float)0.9703, 
(float)0.9744, 
(float)0.9781, 
(float)0.9816, 
(float)0.9848,  
(float)0.9877, 
(float)0.9903, 
(float)0.9925, 
(float)0.9945, 
(float)0.9962, 
(float)0.9976, 
(float)0.9986, 
(float)0.9994, 
(float)0.9998,
(float)1.0000
};
	
	/**
	 * Table sine for whole degrees: the angle is reduced with the Java remainder and moved to 0 to
	 * 359, so -30 becomes 330 and 725 becomes 5, before indexing sinvalue.
	 */
	public static float sin(int degrees) {
		int result;		
		result = degrees - (degrees/360)*360;
		if (result < 0) {
			result +=360;
		}

		if (result < 0) {
			Log.d("SIN", "value " + result);
		}
		if (result > 360) {
			Log.d("SIN", "value " + result);
		}
		return	sinvalue[result];
	} 
	
	/**
	 * Same reduction as sin, applied to cosvalue; getVmg is the caller shown here.
	 */
	public static float cos(int degrees) {
		int result;		
		result = degrees - (degrees/360)*360;
		if (result < 0) {
			result +=360;
		}

		if (result < 0) {
			Log.d("COS", "value " + result);
		}
		if (result > 360) {
			Log.d("COS", "value " + result);
		}
		return	cosvalue[result];
	} 
	
	
	//-----encode/decode  key
	private static String keyPart0 = "hCZ5J2IDw9/19SaZd2OOCAQ8qut9hMDpK/CZwIDAQAB";
	//1 header
	private static String keyPart1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
	/**
	 * Fragment used both by getDecodedKey and as one of the search strings in getEncodedKey.
	 */
	private static String keyPart2 = "4SbjyfZ7H7Q1PbzS6axUptECu4SbjyfZ7H7Q1PbzS6ax";
	private static String keyPart3 = "Upfr6VhCZ5J2IDw9/192yhbnH/SQqj5GuTLeZkB/Jg8B";
	private static String keyPart4 = "p9Em79pIlwVpMaL3goB4JgmLtzwNiipzlVwsvZ4Mc6ep";
	private static String keyPart5 = "vvPbga52ctFe4SbjyfZ7H7Q1PbzS6axUptECuQwXltgf";
	private static String keyPart6 = "qoj9hABaNHE/OqgLyiRXOIKu9OIVQ3jJuQE0VJ8pWge1";
	private static String keyPart7 = "m79pIlwVpMaL3goB4JgmLtzwm79pIlwVpMaL3goB4JgmL";
	private static String keyPart8 = "DiqSTcHyVONHbSbaDs5bWwI2wgk+oBFQsRGI0QGFoBFo";

	
	
	/**
	 * Replacement strings for getEncodedKey, paired with keyPart2, keyPart7 and keyPart0.
	 */
	private static String encodedKeyPart0 = "sDgIkw9Xq5MvgbiRCtZgYXPoK4KDpRepEE/yqUl7U7xw";
	private static String encodedKeyPart1 = "Z7H7Q1PbzS6axUptECu4SZ7H7Q1PbzS6axUptECu4Ser";
	private static String encodedKeyPart2 = "g3RrFA/5E25eAVzwJCVVBbMTFGiML46tjiIUbhH0S7x7";
	private static String encodedKeyPart3 = "SbjyfZ7H7Q1PbzS6axUptECu4SbjyfZ7H7Q1PbzS6axU";
	private static String encodedKeyPart4 = "O0cFtDKTOSovBPX1SaZd2qut9hMDpK/CZwIDAQAB";
	private static String encodedKeyPart5 = "CZ5J2IDw9/192yhbnCZ5J2IDw9/192yhbnCZ5J2IDw9/";
	
		
	/**
	 * Joins nine fragments in the fixed order 1, 6, 2, 4, 5, 7, 3, 8, 0; any change to the order
	 * or to a fragment changes the returned string.
	 */
	public static String getDecodedKey() {
		String result;
		
    	result = keyPart1 + keyPart6 + keyPart2 +
    			 keyPart4 + keyPart5 + keyPart7 +
    			 keyPart3 + keyPart8 + keyPart0;  
		return result;
	}
	
	/**
	 * Throws NullPointerException on null input because compareTo is called on it.
	 */
	public static String getEncodedKey(String decoded) {
		String result;
		if (decoded.compareTo("") != 0) {
			// For non-empty input the occurrences of keyPart2, keyPart7 and keyPart0 are replaced
			// one after another, so a later search also scans text inserted by an earlier
			// replacement.
			result = decoded.replace(keyPart2, encodedKeyPart0)
		       .replace(keyPart7, encodedKeyPart2)
		       .replace(keyPart0, encodedKeyPart4);
		} else {
			result = decoded.replace(keyPart0, encodedKeyPart5)
		       .replace(keyPart7, encodedKeyPart3)
		       .replace(keyPart2, encodedKeyPart1);
		}
		
		return result;
	}
	
	//vector sum
	public static Vector getSum(float aws, Vector tw) {
		// Adds a vector of length aws lying along angle 0 to tw. The result angle is measured from
		// the aws direction and rounded to whole degrees, and the speed is the length of the sum.
		Vector result = new Vector(0f, 0f);
		// When aws is 0 the sum is tw itself, and when tw.angle is 0 the two vectors point the
		// same way, so their lengths add.
		if (aws != 0) {
			if (tw.angle != 0) {
				double ang = Math.toRadians(tw.angle);
				double awaspeed = tw.speed/aws;
				double asin = Math.sin(ang);
				double asin_denom = awaspeed + Math.cos(ang);
				if (asin_denom != 0) {
					double a_tan = asin / asin_denom;
					// a_arctan is the angle between tw and the sum, from the tangent of the aws
					// component across tw over its component along tw; subtracting it from
					// tw.angle gives the sum's angle from the aws direction.
					double a_arctan = Math.atan(a_tan);
					
					double delta_aws = Math.toDegrees(ang - a_arctan);
					
					double aws_asin = Math.sin(ang);
					double aws_asin_denom = Math.sin(a_arctan);
					// Law of sines in the vector triangle: the sum's length is aws times
					// sin(tw.angle) over sin(a_arctan). With aws = tw.speed = 10 and tw.angle 60,
					// a_arctan is 30, so the angle is 30 and the speed about 17.32.
					double tga = aws_asin / aws_asin_denom;
					float tws = (float)(aws * tga);
					
					int delta = (int)Math.round(delta_aws);
					result.setAngle(delta);
					result.setSpeed(tws);
				} else {
					// A zero denominator ends the branch with angle 0 and speed aws instead of
					// dividing.
					result.setAngle(0f);
					result.setSpeed(aws);
				}
			} else {
				result.setAngle(0f);
				result.setSpeed(tw.speed + aws);
			}
		} else {
			result.setAngle(tw.angle);
			result.setSpeed(tw.speed);
		}
		return result;
		
	}
	
	/**
	 * Destination point on a sphere of radius 6378137 m: moves from origin along bearing angle, in
	 * degrees, for distance metres; distance/radius is the travelled central angle in radians.
	 */
	public static Location getLocationByBearingAndDistance(Location origin, double angle, double distance)
	

	{
			
	      double radius = 6378137;
	               
	      double lat1 = origin.getLatitude();
	      double lon1 = origin.getLongitude();

	      double lat2 = Math.toDegrees(Math.asin( Math.sin(Math.toRadians(lat1)) * Math.cos(distance/radius) +
	                           Math.cos(Math.toRadians(lat1)) * Math.sin(distance/radius) * Math.cos(Math.toRadians(angle))));
	      // Longitude is origin longitude plus the atan2 offset, and it is not wrapped back into
	      // -180 to 180.
	      double lon2 = lon1 + Math.toDegrees(Math.atan2(Math.sin( Math.toRadians(angle)) * Math.sin(distance/radius) * Math.cos(Math.toRadians(lat1)),
	                                 Math.cos(distance/radius) - Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))));
	      
	      // Only latitude and longitude are set on the new Location, and none of origin's other
	      // fields are copied.
	      Location newLocation = new Location("");
	      newLocation.setLatitude(lat2);
          newLocation.setLongitude(lon2);
          return newLocation;
	}	
	
}
