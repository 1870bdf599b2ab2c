package items;

import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import ralrevo.net.Settings;

/**
 * Holds the figures of one tack/jibe run plus caches that take at most one sample per second to
 * smooth location, speed, course and angle.
 */
public class TrainingData {
	/**
	 * Status 1 shows speed_before, 2 and 3 show speed kept, 4 shows time and distance; any other
	 * value falls to the default texts.
	 */
	public int status = 1;
	
	// data
	public float speed_before = 0;
	public float course_before = 0;
	public float angle_before = 0;
	public int count_before = 0;
	public float speed_after = 0;
	public float distance = 0;
	public long time = 0;
	public long time_mark = 0;
	public long time_mark_zero = 0;
	public float mark = 0;
	
	public Location location_start = null;
	public Location location_finish = null;
	public Location location_estimated = null;
	public double lat = 0;
	public double lng = 0;

	private Settings settings;
	private ArrayList<Location> listLocationCache = new ArrayList<Location>();
	public boolean isLocationCacheFilled = false;
	
	private ArrayList<Float> listSpeedCache = new ArrayList<Float>();
	private long listSpeedCacheTime = 0;
	public boolean isSpeedCacheFilled = false;
	private float runningSpeedAverage = 0;
	
	private ArrayList<Float> listCourseCache = new ArrayList<Float>();
	private long listCourseCacheTime = 0;
	public boolean isCourseCacheFilled = false;
	private float runningCourseAverage = 0;
	
	private ArrayList<Float> listAngleCache = new ArrayList<Float>();
	private long listAngleCacheTime = 0;
	public boolean isAngleCacheFilled = false;
	private float runningAngleAverage = 0;

	/**
	 * Must be called before the getters format speeds or distances, since those cases read
	 * settings.formatter.
	 */
	public void setSettings(Settings settings){
		this.settings = settings;
	}
	
	/**
	 * lat and lng are written only when location_estimated is set; course_before, angle_before and
	 * the caches are never stored.
	 */
	public Bundle getBundle(){
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		bundle.putFloat("speed_before", speed_before);
		bundle.putFloat("speed_after", speed_after);
		bundle.putFloat("distance", distance);
		bundle.putFloat("mark", mark);
		bundle.putLong("time", time);
		bundle.putLong("time_mark", time_mark);
		bundle.putLong("time_mark_zero", time_mark_zero);
		bundle.putInt("count_before", count_before);
		if (location_estimated != null){
			bundle.putDouble("lat", location_estimated.getLatitude());
			bundle.putDouble("lng", location_estimated.getLongitude());
		}

		return bundle;
	}

	/**
	 * A field changes only when its key is present. lat and lng land in the plain fields, and
	 * location_estimated is left as it was.
	 */
	public void setBundle(Bundle bundle){
		if (bundle.containsKey("status"))
			status = bundle.getInt("status");
		if (bundle.containsKey("speed_before"))
			speed_before = bundle.getFloat("speed_before");
		if (bundle.containsKey("speed_after"))
			speed_after = bundle.getFloat("speed_after");
		if (bundle.containsKey("distance"))
			distance = bundle.getFloat("distance");
		if (bundle.containsKey("mark"))
			mark = bundle.getFloat("mark");
		if (bundle.containsKey("time"))
			time = bundle.getLong("time");
		if (bundle.containsKey("time_mark"))
			time_mark = bundle.getLong("time_mark");
		if (bundle.containsKey("time_mark_zero"))
			time_mark_zero = bundle.getLong("time_mark_zero");
		if (bundle.containsKey("count_before"))
			count_before = bundle.getInt("count_before");
		if (bundle.containsKey("lat"))
			lat = bundle.getDouble("lat");
		if (bundle.containsKey("lng"))
			lng = bundle.getDouble("lng");
	}
	
	public String getTitle() {
		String result = "click to start";
		switch (status) {
		case 2:
		case 3:
			// time is in ms and divided as a long first, so 2999 ms shows 2s and Math.round has
			// nothing left to round.
			result = settings.formatter.formatSpeed(speed_after) + " " + settings.formatter.getSpeedUnits()+", "+Math.round(time / 1000) + "s";
			break;
		case 1:
			result = "tack/jibe";
			break;
		case 4:
			result = Math.round(time / 1000) + "s";
		}

		return result;
	}

	public String getValue() {
		String result = "---";
		switch (status) {
		case 2:
		case 3:
			// Speed kept as a percentage: 4.5 after 5.0 gives 90%. A speed_before of 0 does not
			// throw; the float result rounds to Integer.MAX_VALUE, or to 0 for 0/0.
			result = Math.round(speed_after * 100 / speed_before) + "%";
			break;
		case 1:
			result = settings.formatter.formatSpeed(speed_before) + " " + settings.formatter.getSpeedUnits();
			break;
		case 4:
			// Only positive values get an explicit plus; zero and negative values are formatted as
			// they are.
			if (distance > 0)
				result = "+"+settings.formatter.formatDistanceShort(distance) + " " + settings.formatter.getDistanceUnitsShort();
			else
				result = settings.formatter.formatDistanceShort(distance) + " " + settings.formatter.getDistanceUnitsShort();
		}

		return result;
	}

	public String getTitleMark() {
		String result = "click to start";
		switch (status) {
		case 2:
		case 3:
		case 4:
			// Milliseconds truncate to whole seconds before formatting, as in getTitle.
			result = Formatter.formatTime(Math.round(time_mark / 1000) );
			if (mark > 0) 
				result+=" ("+Math.round(time_mark_zero / 1000)+"s)";
				
			break;
		case 1:
			result = "tack/jibe";
			break;
		}

		return result;
	}

	public String getValueMark() {
		String result = "---";
		switch (status) {
		case 2:
		case 3:
		case 4:
			if (mark > 0)
				result = "+"+settings.formatter.formatDistance(mark) + " " + settings.formatter.getDistanceUnits(mark);
			else
				result = settings.formatter.formatDistance(mark) + " " + settings.formatter.getDistanceUnits(mark);
			break;
		case 1:
			result = settings.formatter.formatSpeed(speed_before) + " " + settings.formatter.getSpeedUnits();
			break;
		}

		return result;
	}

	/**
	 * Keeps up to five fixes, newest at index 0, and returns the oldest. Until five are stored it
	 * returns the first fix accepted. A null fix returns null and leaves the cache as it is.
	 */
	public Location getLocationFiveSecondsAgo(Location currentLocation) {
		Location result = null;

		// populate array
		if (currentLocation == null) {
			result = null;
		} else {
			// add only those point which are 1 second more than previous point
			if (listLocationCache.size() == 0) {
				listLocationCache.add(0, currentLocation);
			} else {
				// A fix is added only if it is at least 1000 ms newer than the newest cached one;
				// fixes with earlier times are dropped.
				if ((currentLocation.getTime() - listLocationCache.get(0).getTime()) >= 1000) {
					listLocationCache.add(0, currentLocation);
				}
			}
			while (listLocationCache.size() > 5) { // 5 points cache
				listLocationCache.remove(listLocationCache.size() - 1);
				// Becomes true on the sixth accepted fix and is never cleared here.
				isLocationCacheFilled = true;
			}
			result = listLocationCache.get(listLocationCache.size() - 1);
		}

		return result;
	}
	
	/**
	 * Returns the previous average when called again within 1000 ms of the last accepted sample.
	 */
	public float getSpeedAverage(float currentSpeed, long timeNow) {
		// add only point which are 1 second more than previous point
		if (timeNow - listSpeedCacheTime >= 1000) {
			listSpeedCache.add(0, currentSpeed);
			listSpeedCacheTime = timeNow;
			// remove over len elements
			for (int i = listSpeedCache.size() - 1; i >= 10; i--) {
				listSpeedCache.remove(i);
				isSpeedCacheFilled = true; // array filled up to max
			}

			// computing a running sum of the values
			if (listSpeedCache.size() > 0) {
				if ((listSpeedCache.size()) == 1) {
					runningSpeedAverage = listSpeedCache.get(0);
				} else {
					// While growing, the average steps toward the sample at size/2 by
					// 1/(size/2+1). With size 4, average 5.0 and sample 5.6, it moves to 5.2. Once
					// full it steps 1/11 toward index 5, so 5.0 and 6.1 give 5.1.
					if ((listSpeedCache.size()) < 10) {
						// still growing, initial filling
						// take one point from the middle of the array and iterate toward it
						runningSpeedAverage +=  (listSpeedCache.get(listSpeedCache.size() / 2) - runningSpeedAverage)/((listSpeedCache.size() / 2)+1);
					} else {
						// move a step of 1/11 toward the middle point of the array
						runningSpeedAverage +=  (listSpeedCache.get(5) - runningSpeedAverage)/11;
					}
				}
			}
		}

		return runningSpeedAverage;
	}
	
	// returns average
	public float getCourseAverage(float currentCourse, long timeNow) {
		// add only point which are 1 second more than previous point
		if (timeNow - listCourseCacheTime >= 1000) {
			// Same throttle, ten-sample cap and step sizes as getSpeedAverage; only the blending
			// differs.
			listCourseCache.add(0, currentCourse);
			listCourseCacheTime = timeNow;
			// remove over len elements
			for (int i = listCourseCache.size() - 1; i >= 10; i--) {
				listCourseCache.remove(i);
				isCourseCacheFilled = true; // array filled up to max
			}

			// computing a running sum of the values
			if (listCourseCache.size() > 0) {
				if ((listCourseCache.size()) == 1) {
					runningCourseAverage = listCourseCache.get(0);
				} else {
					// convert to vector
					double x1 = Math.sin(Math.toRadians(runningCourseAverage));
					// Blending sine/cosine pairs instead of degrees keeps the 0/360 seam intact:
					// 350 and 10 blend to about 0, not 180.
					double y1 = Math.cos(Math.toRadians(runningCourseAverage));
					
					if ((listCourseCache.size()) < 10) {
						// still growing, initial filling
						// take one point from the middle of the array and iterate toward it
						double x2 = Math.sin(Math.toRadians(listCourseCache.get(listCourseCache.size()/2)));
						double y2 = Math.cos(Math.toRadians(listCourseCache.get(listCourseCache.size()/2)));
						double x = x1 + (x2 - x1) / ((listCourseCache.size()/2)+1);
						double y = y1 + (y2 - y1) / ((listCourseCache.size()/2)+1);
						// atan2 gives -180..180 degrees, and the result goes through
						// Formulas.angleToDirection before it is stored.
						runningCourseAverage = Formulas.angleToDirection((float) Math.toDegrees(Math.atan2(x, y)));
					} else {
						// move a step of 1/11 toward the middle point of the array
						double x2 = Math.sin(Math.toRadians(listCourseCache.get(5)));
						double y2 = Math.cos(Math.toRadians(listCourseCache.get(5)));
						double x = x1 + (x2 - x1) / 11;
						double y = y1 + (y2 - y1) / 11;
						runningCourseAverage = Formulas.angleToDirection((float) Math.toDegrees(Math.atan2(x, y)));
					}
				}
			}
		}

		return runningCourseAverage;
	}
	
	/**
	 * Seeds the list and the average with one sample. A further sample within 1000 ms of timeNow
	 * is ignored.
	 */
	public void resetCourseAverage(float currentCourse, long timeNow) {
		listCourseCache.clear();
		listCourseCache.add(currentCourse);
		runningCourseAverage = currentCourse;
		listCourseCacheTime = timeNow;
		
		isCourseCacheFilled = false; // array no longer filled up to max
	}
	
	/**
	 * Same scheme as getCourseAverage, but the result is not passed through angleToDirection and
	 * so stays signed in -180..180.
	 */
	public float getAngleAverage(float currentAngle, long timeNow) {
		// add only point which are 1 second more than previous point
		if (timeNow - listAngleCacheTime >= 1000) {
			listAngleCache.add(0, currentAngle);
			listAngleCacheTime = timeNow;
			// remove over len elements
			for (int i = listAngleCache.size() - 1; i >= 10; i--) {
				listAngleCache.remove(i);
				isAngleCacheFilled = true; // array filled up to max
			}

			// computing a running sum of the values
			if (listAngleCache.size() > 0) {
				if ((listAngleCache.size()) == 1) {
					runningAngleAverage = listAngleCache.get(0);
				} else {
					// convert to vector
					double x1 = Math.sin(Math.toRadians(runningAngleAverage));
					double y1 = Math.cos(Math.toRadians(runningAngleAverage));
					
					if ((listAngleCache.size()) < 10) {
						// still growing, initial filling
						// take one point from the middle of the array and iterate toward it
						double x2 = Math.sin(Math.toRadians(listAngleCache.get(listAngleCache.size()/2)));
						double y2 = Math.cos(Math.toRadians(listAngleCache.get(listAngleCache.size()/2)));
						double x = x1 + (x2 - x1) / ((listAngleCache.size()/2)+1);
						double y = y1 + (y2 - y1) / ((listAngleCache.size()/2)+1);
						runningAngleAverage = (float) Math.toDegrees(Math.atan2(x, y));
					} else {
						// move a step of 1/11 toward the middle point of the array
						double x2 = Math.sin(Math.toRadians(listAngleCache.get(5)));
						double y2 = Math.cos(Math.toRadians(listAngleCache.get(5)));
						double x = x1 + (x2 - x1) / 11;
						double y = y1 + (y2 - y1) / 11;
						runningAngleAverage = (float) Math.toDegrees(Math.atan2(x, y));
					}
				}
			}
		}

		return runningAngleAverage;
	}
	
	/**
	 * Only the cached samples change sign; runningAngleAverage keeps its value until later samples
	 * pull it over.
	 */
	public void reverseAngleAverage() {
		for (int i=0; i < listAngleCache.size();i++)
			listAngleCache.set(i, 0 - listAngleCache.get(i));
	}
	
	/**
	 * Time is reset to 0, so the next accepted sample becomes the average on its own.
	 */
	public void resetAngleAverage() {
		listAngleCache.clear();
		isAngleCacheFilled = false; // array no longer filled up to max
		listAngleCacheTime = 0;
	}
	
}
