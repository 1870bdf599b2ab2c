/*
 * Holds one snapshot of boat, wind, mark, start-line and timing values as public fields, and moves
 * it across Android Bundle boundaries. getBundle and the smaller getBundleForX methods write named
 * keys, and setBundle reads back whichever keys are present, so a partial bundle updates only its
 * own fields. Nested DataItem, GraphData and TrainingData objects are serialized through their own
 * getBundle/setBundle. The gadget methods turn a gadget index into title, value, number and unit
 * strings using the Settings formatter and heading mode, and getSharableBundle packs compact
 * arrays plus those strings for the ten gadget slots named in Settings. setSettings must run
 * before any formatting call, because those paths dereference settings; polar is only ever tested
 * for null.
 */
package items;

import android.os.Bundle;

import java.util.Date;

import ralrevo.net.R;
import ralrevo.net.Settings;

public class ServiceData {

	public int display = 0;
	
	public String sensorStatus = "";
	public boolean trackerActive = false;
	public String legStatus = "";
	/**
	 * Starts at -1 and keeps that value until a bundle with a legIndex key arrives; it travels in
	 * both the leg bundle and the full bundle.
	 */
	public int legIndex = -1;
	public boolean starting = false;
	public boolean racing = false;
	/**
	 * Subtracted from true directions wherever settings.heading is non-zero: in titles, gadget
	 * numbers and the sharable "declination" entry.
	 */
	public float magneticDeclination = 0;
	
	public boolean locationStatus = false;

    public boolean courseStable = false;

	/**
	 * Each DataItem is written as a nested bundle under its field name, and setBundle calls
	 * setBundle on the existing instance rather than assigning a new object, so references held
	 * elsewhere keep seeing these same objects.
	 */
	public DataItem boat = new DataItem();
	public DataItem ground = new DataItem(); 
	/**
	 * Only the ID_SOG_RAW gadget reads this, printing it before the ground value with a slash
	 * between them.
	 */
	public DataItem groundraw = new DataItem();
	public boolean groundvalid = false;
	public DataItem trueWind = new DataItem();
	public DataItem aparentWind = new DataItem();
	public DataItem current = new DataItem();
	public GraphDataCourse current_direction_data_short = new GraphDataCourse(1.2f);
	/**
	 * Supplies the average and spread in the ID_CUR title, and its last sample fills slot 6 of the
	 * sharable "3" array and the "data6" bundle.
	 */
	public GraphDataSpeed current_speed_data_short = new GraphDataSpeed(1.2f);
	
	/**
	 * Both flags must be true before line VMG, time-to-burn and the start-line sub-bundle are
	 * shown; either one false falls back or hides them.
	 */
	public boolean boatMark = false;
	public boolean pinMark = false;  
	public float markDistance = 0;
	public int markBearing = 0;
	public double markLatitude = 0;
	public double markLongitude = 0;
	public float markVmg = 0;
	/**
	 * Sent as 1 or 0 in slot 0 of the sharable "2" array.
	 */
	public boolean markClose = false;
	/**
	 * Each left, right and next flag gates its bearing: when the flag is false the sharable "2"
	 * array carries -1 instead. markLeft or markRight being set also enables the BRG, RBRG and TRN
	 * gadgets.
	 */
	public boolean markLeft = false;
	public int markLeftBearing = 0;
	public boolean markRight = false;
	public int markRightBearing = 0;	
	public boolean markNext = false;
	public int markNextBearing = 0;		
	public int timeSailed = 0;
	public float distanceSailed = 0;
	public float lineDistance = 0;
	public float lineVmg = 0;
	public float lineDistanceOnStart = 0;
	public float favoriteDistance = 0;
	public float pinLaylineDistance = 0;
	public float boatLaylineDistance = 0;	
	/**
	 * Its sign picks the arrow in the start sub-bundle (down when positive, up when negative, none
	 * at zero), and it is shown only while starting with both line ends set.
	 */
	public float timeToBurn = 0;

	public int courseDeviation = 0;
	public float crossTrackError = 0;
	
	public int countDownTime = 0;
	public long startTimestamp = 0;
	
	public int windAngle = 0;
	public int markLayline = 0;
	public int courseLayline = 0;
	public float laylineDistance = 0;
	public float target = 0;
	public float target_wind_vmg = 0;
	public float target_wind_speed = 0;
	public int efficiency = 0;
	public int laylineEta = 0;
	public int eta = 0;
	public float windVmg = 0;	
	
	public float startLayline = 0;
	public float startSpeed = 0;
	

	public float depth = 0;
	
	/**
	 * The short and long graph objects differ only by the constructor argument, 1.2f or 12.0f.
	 * Their base, scale, last and isEmpty fields drive the wind-trend gadgets and the sharable
	 * arrays.
	 */
	public GraphDataCourse twd_data_short = new GraphDataCourse(1.2f);
	public GraphDataSpeed tws_data_short = new GraphDataSpeed(1.2f);
	public GraphDataCourse twd_data_long = new GraphDataCourse(12.0f);
	public GraphDataSpeed tws_data_long = new GraphDataSpeed(12.0f);
	
	/**
	 * Its base serves as the average course for the ID_HDG title, the ID_SHF gadget and the course
	 * deviation in the sharable "0" array; its scale is the spread compared against that
	 * deviation.
	 */
	public GraphDataCourse course_data_short = new GraphDataCourse(1.2f);
	public GraphDataSpeed speed_data_short = new GraphDataSpeed(1.2f);	
	
	/**
	 * In this class it is only copied in and out through getBundle and setBundle.
	 */
	public long time;

	/**
	 * Both trainers receive the same Settings object through setSettings, and their bundles nest
	 * under these names.
	 */
	public TrainingData training_twd = new TrainingData();
	public TrainingData training_gps = new TrainingData();	
	
	/**
	 * The smallest partial bundle; setBundle on the receiving side updates sensorStatus and leaves
	 * every other field alone.
	 */
	public Bundle getBundleForSensor(){
		Bundle data = new Bundle();
		data.putString("sensorStatus", sensorStatus);
		return data;
	}
	
	/**
	 * Start-state subset. getBundleForCountDown repeats these five keys and adds timeSailed,
	 * startLayline and startSpeed.
	 */
	public Bundle getBundleForStatus(){
		Bundle data = new Bundle();
		data.putBoolean("starting", starting);
		data.putBoolean("racing", racing);
		data.putInt("countDownTime", countDownTime);
		data.putLong("startTimestamp", startTimestamp);
		data.putFloat("timeToBurn", timeToBurn);
		return data;
	}	
	
	public Bundle getBundleForCountDown(){
		Bundle data = new Bundle();
		data.putBoolean("starting", starting);
		data.putBoolean("racing", racing);
		data.putInt("countDownTime", countDownTime);
		data.putLong("startTimestamp", startTimestamp);
		data.putFloat("timeToBurn", timeToBurn);
		data.putInt("timeSailed", timeSailed);
		data.putFloat("startLayline", startLayline);
		data.putFloat("startSpeed", startSpeed);
		return data;
	}	
	
	/**
	 * Only this bundle carries markLatitude and markLongitude; getBundle omits them, so a receiver
	 * fed only full bundles keeps its previous mark position.
	 */
	public Bundle getBundleForLeg(){
		Bundle data = new Bundle();
		data.putString("legStatus", legStatus);
		data.putInt("legIndex", legIndex);
		data.putBoolean("boatMark", boatMark);
		data.putBoolean("pinMark", pinMark);	
		data.putBoolean("markLeft", markLeft);
		data.putBoolean("markRight", markRight);
		data.putBoolean("markNext", markNext);
		data.putDouble("markLatitude", markLatitude);
		data.putDouble("markLongitude", markLongitude);		
		return data;
	}
	
	/**
	 * Nests each trainer's own bundle, so the receiver's setBundle forwards them to
	 * TrainingData.setBundle.
	 */
	public Bundle getBundleForTraining(){
		Bundle data = new Bundle();
		data.putBundle("training_twd", training_twd.getBundle());
		data.putBundle("training_gps", training_gps.getBundle());
		return data;
	}
	
	/**
	 * Writes every field except display, markLatitude and markLongitude; settings and polar are
	 * never serialized and must be set separately on the receiving copy.
	 */
	public Bundle getBundle(){
		Bundle data = new Bundle();
		data.putString("sensorStatus", sensorStatus);
		data.putBoolean("trackerActive", trackerActive);
		data.putInt("countDownTime", countDownTime);
		data.putLong("startTimestamp", startTimestamp);		
		data.putString("legStatus", legStatus);
		data.putInt("legIndex", legIndex);
		data.putBoolean("starting", starting);
		data.putBoolean("racing", racing);
		data.putDouble("latitude", latitude);
		data.putDouble("longitude", longitude);
		data.putBoolean("locationStatus", locationStatus);
		data.putFloat("magneticDeclination", magneticDeclination);
		data.putLong("time", time);
		data.putBoolean("courseStable", courseStable);
		data.putBundle("boat", boat.getBundle());
		data.putBundle("trueWind", trueWind.getBundle());
		data.putBundle("aparentWind", aparentWind.getBundle());
		// favoriteDistance is included only when not racing, or while still starting. Example:
		// racing=true and starting=false omits the key, and because setBundle skips absent keys
		// the receiver keeps its last value.
		if(!racing || starting){
			data.putFloat("favoriteDistance", favoriteDistance);
		}
		data.putBundle("current", current.getBundle());
		data.putBundle("ground", ground.getBundle());	
		data.putBundle("groundraw", groundraw.getBundle());	
		data.putBoolean("groundvalid", groundvalid);
		data.putBoolean("boatMark", boatMark);
		data.putBoolean("pinMark", pinMark);
		data.putFloat("markDistance", markDistance);
		data.putInt("markBearing", markBearing);
		data.putFloat("markVmg", markVmg);
		data.putBoolean("markClose", markClose);
		data.putBoolean("markLeft", markLeft);
		data.putInt("markLeftBearing", markLeftBearing);
		data.putBoolean("markRight", markRight);
		data.putInt("markRightBearing", markRightBearing);		
		data.putBoolean("markNext", markNext);
		data.putInt("markNextBearing", markNextBearing);		
		data.putInt("timeSailed", timeSailed);
		data.putFloat("distanceSailed", distanceSailed);
		data.putFloat("lineDistance", lineDistance);
		data.putFloat("lineVmg", lineVmg);
		data.putFloat("lineDistanceOnStart", lineDistanceOnStart);	
		data.putFloat("pinLaylineDistance", pinLaylineDistance);
		data.putFloat("boatLaylineDistance", boatLaylineDistance);
		data.putFloat("timeToBurn", timeToBurn);
		data.putInt("courseDeviation", courseDeviation);
		data.putFloat("crossTrackError", crossTrackError);
		data.putInt("windAngle", windAngle);
		data.putInt("markLayline", markLayline);
		data.putInt("courseLayline", courseLayline);
		data.putFloat("laylineDistance", laylineDistance);
		data.putInt("efficiency", efficiency);		
		data.putFloat("target", target);
		data.putFloat("target_wind_vmg", target_wind_vmg);
		data.putFloat("target_wind_speed", target_wind_speed);
		data.putInt("laylineEta", laylineEta);
		data.putInt("eta", eta);
		data.putFloat("windVmg", windVmg);
		data.putFloat("startLayline", startLayline);	
		data.putFloat("startSpeed", startSpeed);			
		data.putFloat("depth", depth);		
		data.putBundle("twd_data_short", twd_data_short.getBundle());
		data.putBundle("tws_data_short", tws_data_short.getBundle());		
		data.putBundle("twd_data_long", twd_data_long.getBundle());
		data.putBundle("tws_data_long", tws_data_long.getBundle());
		data.putBundle("course_data_short", course_data_short.getBundle());
		data.putBundle("speed_data_short", speed_data_short.getBundle());	
		data.putBundle("current_direction_data_short", current_direction_data_short.getBundle());
		data.putBundle("current_speed_data_short", current_speed_data_short.getBundle());	
		data.putBundle("training_twd", training_twd.getBundle());
		data.putBundle("training_gps", training_gps.getBundle());
		data.putDouble("test_lat", test_lat);
		data.putDouble("test_lng", test_lng);
		return data;	
	}
	
	/**
	 * All state comes from field initializers; settings and polar stay null until setSettings and
	 * setPolar are called.
	 */
	public ServiceData() {
		
	}
		
	/**
	 * Every assignment is guarded by containsKey, so any of the partial bundles above can be
	 * applied and missing keys leave current values untouched. The data argument itself must not
	 * be null, since containsKey is called on it directly.
	 */
	public void setBundle(Bundle data){
		if(data.containsKey("sensorStatus"))sensorStatus = data.getString("sensorStatus");
		if(data.containsKey("trackerActive"))trackerActive = data.getBoolean("trackerActive");
		if(data.containsKey("starting"))starting = data.getBoolean("starting");			
		if(data.containsKey("racing"))racing = data.getBoolean("racing");
		if(data.containsKey("boatMark"))boatMark = data.getBoolean("boatMark");
		if(data.containsKey("pinMark"))pinMark = data.getBoolean("pinMark");
			
		if(data.containsKey("legIndex"))legIndex = data.getInt("legIndex");
		if(data.containsKey("legStatus"))legStatus = data.getString("legStatus");

		if(data.containsKey("latitude"))latitude = data.getDouble("latitude");
		if(data.containsKey("longitude"))longitude = data.getDouble("longitude");
		if(data.containsKey("locationStatus"))locationStatus = data.getBoolean("locationStatus");
		if(data.containsKey("magneticDeclination"))magneticDeclination = data.getFloat("magneticDeclination");

		if(data.containsKey("time"))time = data.getLong("time");
		
		if(data.containsKey("courseStable"))courseStable = data.getBoolean("courseStable");

		// Nested objects are updated in place through their own setBundle.
		if(data.containsKey("boat"))boat.setBundle(data.getBundle("boat"));
		if(data.containsKey("ground"))ground.setBundle(data.getBundle("ground"));
		if(data.containsKey("groundraw"))groundraw.setBundle(data.getBundle("groundraw"));
		if(data.containsKey("groundvalid"))groundvalid = data.getBoolean("groundvalid");		
		if(data.containsKey("trueWind"))trueWind.setBundle(data.getBundle("trueWind"));		
		if(data.containsKey("aparentWind"))aparentWind.setBundle(data.getBundle("aparentWind"));
		if(data.containsKey("favoriteDistance"))favoriteDistance = data.getFloat("favoriteDistance");
		
		if(data.containsKey("current"))current.setBundle(data.getBundle("current"));
		if(data.containsKey("boatMark"))boatMark = data.getBoolean("boatMark");
		if(data.containsKey("pinMark"))pinMark = data.getBoolean("pinMark");	
		if(data.containsKey("markDistance"))markDistance = data.getFloat("markDistance");
		if(data.containsKey("markBearing"))markBearing = data.getInt("markBearing");
		if(data.containsKey("markVmg"))markVmg = data.getFloat("markVmg");
		if(data.containsKey("markClose"))markClose = data.getBoolean("markClose");	
		// These two keys arrive only from getBundleForLeg.
		if(data.containsKey("markLatitude"))markLatitude = data.getDouble("markLatitude");
		if(data.containsKey("markLongitude"))markLongitude = data.getDouble("markLongitude");	
		if(data.containsKey("markLeft"))markLeft = data.getBoolean("markLeft");
		if(data.containsKey("markLeftBearing"))markLeftBearing = data.getInt("markLeftBearing");
		if(data.containsKey("markRight"))markRight = data.getBoolean("markRight");
		if(data.containsKey("markRightBearing"))markRightBearing = data.getInt("markRightBearing");		
		if(data.containsKey("markNext"))markNext = data.getBoolean("markNext");
		if(data.containsKey("markNextBearing"))markNextBearing = data.getInt("markNextBearing");			
	
		if(data.containsKey("timeSailed"))timeSailed = data.getInt("timeSailed");	
		if(data.containsKey("distanceSailed"))distanceSailed = data.getFloat("distanceSailed");	
		if(data.containsKey("lineDistance"))lineDistance = data.getFloat("lineDistance");
		if(data.containsKey("lineVmg"))lineVmg = data.getFloat("lineVmg");
		if(data.containsKey("lineDistanceOnStart"))lineDistanceOnStart = data.getFloat("lineDistanceOnStart");
		if(data.containsKey("pinLaylineDistance"))pinLaylineDistance = data.getFloat("pinLaylineDistance");
		if(data.containsKey("boatLaylineDistance"))boatLaylineDistance = data.getFloat("boatLaylineDistance");	
		if(data.containsKey("timeToBurn"))timeToBurn = data.getFloat("timeToBurn");
		if(data.containsKey("courseDeviation"))courseDeviation = data.getInt("courseDeviation");
		if(data.containsKey("crossTrackError"))crossTrackError = data.getFloat("crossTrackError");

		if(data.containsKey("countDownTime"))countDownTime = data.getInt("countDownTime");	
		if(data.containsKey("startTimestamp"))startTimestamp = data.getLong("startTimestamp");
		if(data.containsKey("windAngle"))windAngle = data.getInt("windAngle");	
		if(data.containsKey("markLayline"))markLayline = data.getInt("markLayline");
		if(data.containsKey("courseLayline"))courseLayline = data.getInt("courseLayline");
		if(data.containsKey("laylineDistance"))laylineDistance = data.getFloat("laylineDistance");
		if(data.containsKey("target"))target = data.getFloat("target");
		if(data.containsKey("target_wind_vmg"))target_wind_vmg = data.getFloat("target_wind_vmg");
		if(data.containsKey("target_wind_speed"))target_wind_speed = data.getFloat("target_wind_speed");
		if(data.containsKey("efficiency"))efficiency = data.getInt("efficiency");
		if(data.containsKey("laylineEta"))laylineEta = data.getInt("laylineEta");
		if(data.containsKey("eta"))eta = data.getInt("eta");
		if(data.containsKey("windVmg"))windVmg = data.getFloat("windVmg");
		
		if(data.containsKey("depth"))depth = data.getFloat("depth");
		
		if(data.containsKey("twd_data_short"))twd_data_short.setBundle(data.getBundle("twd_data_short"));
		if(data.containsKey("tws_data_short"))tws_data_short.setBundle(data.getBundle("tws_data_short"));	
		if(data.containsKey("twd_data_long"))twd_data_long.setBundle(data.getBundle("twd_data_long"));
		if(data.containsKey("tws_data_long"))tws_data_long.setBundle(data.getBundle("tws_data_long"));
		if(data.containsKey("course_data_short"))course_data_short.setBundle(data.getBundle("course_data_short"));
		if(data.containsKey("speed_data_short"))speed_data_short.setBundle(data.getBundle("speed_data_short"));
		
		if(data.containsKey("current_direction_data_short"))current_direction_data_short.setBundle(data.getBundle("current_direction_data_short"));
		if(data.containsKey("current_speed_data_short"))current_speed_data_short.setBundle(data.getBundle("current_speed_data_short"));
		
		if(data.containsKey("training_twd"))training_twd.setBundle(data.getBundle("training_twd"));
		if(data.containsKey("training_gps"))training_gps.setBundle(data.getBundle("training_gps"));
		
		if(data.containsKey("startLayline"))startLayline = data.getFloat("startLayline");
		if(data.containsKey("startSpeed"))startSpeed = data.getFloat("startSpeed");
		
		if(data.containsKey("test_lat"))test_lat = data.getDouble("test_lat");
		if(data.containsKey("test_lng"))test_lng = data.getDouble("test_lng");
		
	}

	private Settings settings;
	/**
	 * Shares one Settings object between this class and both trainers; every gadget and sharable
	 * method dereferences it, so calling them before this throws NullPointerException.
	 */
	public void setSettings(Settings settings){
		this.settings = settings;
		training_twd.setSettings(settings);
		training_gps.setSettings(settings);
	}
	
	private Polar polar;
	/**
	 * The polar is never read here beyond a null test, which decides whether target, target-wind
	 * and efficiency outputs are shown.
	 */
	public void setPolar(Polar polar){
		this.polar = polar;
	}

	/**
	 * Builds a base title, then the switch appends a live suffix for some indexes. ID_SOG_RAW
	 * replaces the title entirely.
	 */
	public String getGadgetTitle(int index) {
		String title = "";
		// -1 uses a resource string; an index outside array_titles leaves the base empty, but the
		// switch below may still append a suffix.
		if(index == -1) {
			title = settings.getResources().getString(R.string.press_and_hold);
		} else {
			if(index >= 0 && index < Settings.array_titles.length) title = Settings.array_titles[index];
		}
		switch (index) {
			case Settings.ID_MARK:	
				// Appends eta in the long time format after the base title.
				title = title + " " + settings.formatter.formatTimeLong(eta);
				break;
			case Settings.ID_LL:
				// The distance units are chosen by passing laylineDistance itself to
				// getDistanceUnits.
				title = title + " " + settings.formatter.formatDistance(laylineDistance) + " " + settings.formatter.getDistanceUnits(laylineDistance);
				break;
			case Settings.ID_COG:
			case Settings.ID_BRG:
			case Settings.ID_RBRG:				
				// The tag reflects settings.heading only; the gadget value itself is converted in
				// getGadgetNumber.
				if(settings.heading == 0){
					title = title + " (N)" ;					
				} else {
					title = title + " (M)" ;	
				}
				break;
			case Settings.ID_TME:
				Date date = new Date();
				// Current local clock time expressed as minutes of the day, for example 14:05
				// gives 14*60+5 = 845, which is passed to formatTime.
				title = title + " " + settings.formatter.formatTime(date.getHours()*60 + date.getMinutes());
				break;
			case Settings.ID_SOG_RAW:
				// Shows both speeds, raw first then the ground value, while getGadgetNumber for
				// the same index shows the two directions.
				title = settings.formatter.formatSpeed(groundraw.speed)+"/"+settings.formatter.formatSpeed(ground.speed);
				break;
			case Settings.ID_AWS:
				// Calls getGadgetValue(ID_AWA), which returns getGadgetNumber(ID_AWA) followed by
				// a degree sign.
				title = title + " (\u039B) " + getGadgetValue(Settings.ID_AWA);
				break;
			case Settings.ID_TWS:
				// Appends the angle from boat to true wind direction, then the wind direction
				// itself, unchanged in (N) mode or with the declination removed in (M) mode.
				title = title + " (\u039B) " + settings.formatter.formatDirection(Formulas.getShift(boat.direction, trueWind.direction));
				if(settings.heading == 0){
					title = title + " (N) " +  settings.formatter.formatDirection(trueWind.direction);
				} else {	
					title = title + " (M) " +  settings.formatter.formatDirection(Formulas.angleToDirection(trueWind.direction - magneticDeclination));
				}			
				break;
			case Settings.ID_HDG:			
				if(settings.heading == 0){
					// Average course from the short course graph plus its spread rounded to whole
					// units after the plus-minus sign.
					title = title + " (N) " + settings.getResources().getString(R.string.avg) + " " + settings.formatter.formatDirection(Formulas.angleToDirection(course_data_short.base)) + " \u00B1" + Math.round(course_data_short.scale);
				} else {
					title = title + " (M) " + settings.getResources().getString(R.string.avg) + " " + settings.formatter.formatDirection(Formulas.angleToDirection(course_data_short.base - magneticDeclination)) + " \u00B1" + Math.round(course_data_short.scale);
				}
				break;
			case Settings.ID_SPD:
				// The target speed is appended only when a polar is set.
				if(polar != null){
					title = title + " " + settings.formatter.formatSpeed(target);
				}
				break;
			case Settings.ID_CUR:
				title = title + " (\u039B) " + settings.formatter.formatDirection(Formulas.getShift(boat.direction, current.direction));
				// Appends the shift from boat to current direction, then the average current speed
				// with its rounded spread and the speed units.
				title = title + " " + settings.getResources().getString(R.string.avg) + " " + settings.formatter.formatSpeed(current_speed_data_short.base) +  "\u00B1" + Math.round(current_speed_data_short.scale) + " " + settings.formatter.getSpeedUnits();
				break;	
			case Settings.ID_TWIND_SHORT:			
				if(settings.heading == 0){
					title = title + " (N) ";					
				} else {
					title = title + " (M) ";
				}				
				// The mode tag is always added, but the average and spread only when the graph
				// holds data.
				if(!twd_data_short.isEmpty) {
					if(settings.heading == 0){
						 title = title + settings.formatter.formatDirection(Formulas.angleToDirection(twd_data_short.base)) + "\u00B1" + Math.round(twd_data_short.scale);
					} else {		
						title = title + settings.formatter.formatDirection(Formulas.angleToDirection(twd_data_short.base - magneticDeclination)) + "\u00B1" + Math.round(twd_data_short.scale);
					}		
				}
				break;
			case Settings.ID_TWIND_LONG:					
				if(settings.heading == 0){
					title = title + " (N) ";					
				} else {
					title = title + " (M) ";
				}				
				if(!twd_data_long.isEmpty) {
					if(settings.heading == 0){
						 title = title + settings.formatter.formatDirection(Formulas.angleToDirection(twd_data_long.base)) + "\u00B1" + Math.round(twd_data_long.scale);
					} else {		
						title = title + settings.formatter.formatDirection(Formulas.angleToDirection(twd_data_long.base - magneticDeclination)) + "\u00B1" + Math.round(twd_data_long.scale);
					}		
				}
				break;				
			case Settings.ID_TRAIN_TWD:
				// The trainers supply their own suffix text.
				title = title + ", " + training_twd.getTitle();
				break;
			case Settings.ID_TRAIN_TWD_MARK:
				title = title + ", " + training_twd.getTitleMark();
				break;
			case Settings.ID_TRAIN_GPS:
				title = title + ", " + training_gps.getTitle();
				break;	
			case Settings.ID_TRAIN_GPS_MARK:
				title = title + ", " + training_gps.getTitleMark();
				break;

			case Settings.ID_AWA:
				// Uses the AWS units and number, so the title shows speed while the value line
				// shows the angle.
				title = title + " (" +  getGadgetUnits(Settings.ID_AWS) + ") " + getGadgetNumber(Settings.ID_AWS);
				break;
				
			case Settings.ID_TWA:
				if(settings.heading == 0){
					title = title + " (N) " +  settings.formatter.formatDirection(trueWind.direction);
				} else {	
					title = title + " (M) " +  settings.formatter.formatDirection(Formulas.angleToDirection(trueWind.direction - magneticDeclination));
				}
				// After the wind direction, the true wind speed is appended with its units in
				// parentheses.
				title = title + " (" +  getGadgetUnits(Settings.ID_TWS) + ") " + getGadgetNumber(Settings.ID_TWS);
				break;
				
			case Settings.ID_TWD:
				// Appends the angle from boat to true wind, then the wind speed with units.
				title = title + " (\u039B) " + settings.formatter.formatDirection(Formulas.getShift(boat.direction, trueWind.direction));
				title = title + " (" +  getGadgetUnits(Settings.ID_TWS) + ") " + getGadgetNumber(Settings.ID_TWS);
				break;
				
		}
		
		return title;
    }
	
	/**
	 * Decorated form of a gadget: arrowed text for CDI, SHF and TRN built with formatDirection, a
	 * degree sign for the listed direction gadgets, and number plus units otherwise.
	 */
	public String getGadgetValue(int index) {
		String value;
		switch (index) {
			case Settings.ID_CDI:
				// The sign picks the side: a positive deviation puts "«" before the magnitude, a
				// negative one puts "»" after it, and zero prints a plain formatted 0. Example: -5
				// gives three spaces, formatDirection(5) and " »".
				if(courseDeviation > 0){
					value = "\u00AB "+ settings.formatter.formatDirection(courseDeviation)+"   ";
				} else if(courseDeviation < 0){
					value = "   "+ settings.formatter.formatDirection(-courseDeviation)+" \u00BB";
				} else {
					value = settings.formatter.formatDirection(0);
				}
				break;
			case Settings.ID_SHF:
				// The shift is rounded first, then tested with different limits on each side. For
				// example 2 gives formatDirection(2) with "»", -2 gives a plain 0, and -4 gives
				// "«" with formatDirection(4).
				float shift = Math.round(Formulas.getShift(course_data_short.base, boat.direction)); 
				if(shift > 0){
					value = "   "+ settings.formatter.formatDirection(shift)+" \u00BB";
				} else if(shift < -3){
					value = "\u00AB "+ settings.formatter.formatDirection(-shift)+"   ";	
				} else {
					value = settings.formatter.formatDirection(0);
				}
				break;
			case Settings.ID_TRN:
				// A turn hint exists only when a left or right mark is flagged; the shift from the
				// rounded boat direction to markBearing picks the arrow side, and no mark gives 0.
				if(markLeft||markRight){
					double instruction = Formulas.getShift(Math.round(boat.direction), markBearing);
					if(instruction > 0){
						value = "   "+ settings.formatter.formatDirection(instruction)+" \u00BB";
					} else if(instruction < 0) {
						value = "\u00AB "+ settings.formatter.formatDirection(-instruction)+"   ";
					} else {
						value = settings.formatter.formatDirection(0);
					}
				} else {
					value = settings.formatter.formatDirection(0);
				}
				break;
			case Settings.ID_COG:
			case Settings.ID_BRG:
			case Settings.ID_SOG_RAW:
			case Settings.ID_RBRG:
			case Settings.ID_HDG:
			case Settings.ID_AWA:
			case Settings.ID_TWA:
			case Settings.ID_TWD:
			case Settings.ID_TWIND_SHORT:
			case Settings.ID_TWIND_LONG:
				// These indexes take the bare number from getGadgetNumber with a degree sign and
				// no unit lookup.
				value = getGadgetNumber(index) + "\u00B0";
				break;
			default:
				// Other indexes append their unit after a space when getGadgetUnits returns one;
				// otherwise the bare number is used.
				String units = getGadgetUnits(index);
				if(units != ""){
					value = getGadgetNumber(index) + " " + units;
				} else {
					value = getGadgetNumber(index);
				}
				break;
		}
		return value;		
	}
	
    /**
     * Bare number text for a gadget. Unmatched indexes keep "---", -1 gives "...", and the
     * direction cases use formatDirectionNumber rather than formatDirection.
     */
    public String getGadgetNumber(int index) {
    	String value = "---";
    	switch (index) {
		case -1:
			value = "...";
			break;
		case Settings.ID_SOG:
			value = settings.formatter.formatSpeed(ground.speed);
			break;
		case Settings.ID_COG:
			// In (N) mode the ground direction is normalised as is; otherwise the declination is
			// subtracted before normalising.
			if(settings.heading == 0){
				value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(ground.direction));
			} else {
				value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(ground.direction - magneticDeclination));
			}
			break;
		case Settings.ID_CDI:
			// Same sign-to-arrow rule as getGadgetValue, using the number formatter.
			if(courseDeviation > 0){
				value = "\u00AB "+ settings.formatter.formatDirectionNumber(courseDeviation)+"   ";
			} else if(courseDeviation < 0){
				value = "   "+ settings.formatter.formatDirectionNumber(-courseDeviation)+" \u00BB";
			} else {
				value = settings.formatter.formatDirectionNumber(0);
			}
			break;
		case Settings.ID_XTK:
			value = settings.formatter.formatDistance(crossTrackError) + " " + settings.formatter.getDistanceUnits(crossTrackError);
			break;
		case Settings.ID_SHF:
			// Same rounding and asymmetric limits as in getGadgetValue: positive values, or values
			// below -3, get an arrow, and anything else prints 0.
			float shift = Math.round(Formulas.getShift(course_data_short.base, boat.direction)); 
			if(shift > 0){
				value = "   "+ settings.formatter.formatDirectionNumber(shift)+" \u00BB";
			} else if(shift < -3){
				value = "\u00AB "+ settings.formatter.formatDirectionNumber(-shift)+"   ";	
			} else {
				value = settings.formatter.formatDirectionNumber(0);
			}
			break;
		case Settings.ID_BRG:
			// Bearing to the mark, converted for heading mode; without a left or right mark it
			// prints 0.
			if(markLeft||markRight){
				if(settings.heading == 0){
					value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(markBearing));
				} else  {
					value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(markBearing - magneticDeclination));
				}					
			} else {	
				value = settings.formatter.formatDirectionNumber(0);
			}
			break;
		case Settings.ID_TRN:
			if(markLeft||markRight){
				double instruction = Formulas.getShift(Math.round(boat.direction), markBearing);
				if(instruction > 0){
					value = "   "+ settings.formatter.formatDirectionNumber(instruction)+" \u00BB";
				} else if(instruction < 0) {
					value = "\u00AB "+ settings.formatter.formatDirectionNumber(-instruction)+"   ";
				} else {
					value = settings.formatter.formatDirectionNumber(0);
				}
			} else {	
				value = settings.formatter.formatDirectionNumber(0);
			}
			break;
		case Settings.ID_VMG:			
			// Line VMG replaces mark VMG only while starting with both line ends set.
			if(starting && boatMark && pinMark){
				value = settings.formatter.formatSpeed(lineVmg);				
			} else {
				value = settings.formatter.formatSpeed(markVmg);
			}
			break;
		case Settings.ID_MARK:
			value = settings.formatter.formatDistance(markDistance);
			break;
		case Settings.ID_RNG_L:
			value = settings.formatter.formatDistance(lineDistance);	
			break;
		case Settings.ID_TRK:
			value = settings.formatter.formatDistance(distanceSailed);
			break;
		case Settings.ID_TME:
			value = settings.formatter.formatTimeLong(timeSailed);
			break;
		case Settings.ID_TME_S:
			value = settings.formatter.formatTime(countDownTime);
			break;
		case Settings.ID_TTB:
			// Outside a start with both line ends, the time to burn is replaced by "---".
			if(starting && boatMark && pinMark){
				value = settings.formatter.formatTime(timeToBurn);				
			} else {
				value = "---";
			}
			break;
		case Settings.ID_SOG_RAW:
			// Prints the two directions rounded, raw first, separated by a slash.
			value = settings.formatter.formatDouble0(groundraw.direction)  + "/" + settings.formatter.formatDouble0(ground.direction);
			break;
		case Settings.ID_VMG_W:
			value = settings.formatter.formatSpeed(windVmg);
			break;
		case Settings.ID_LL:
			value = settings.formatter.formatTimeLong(laylineEta);
			break;
		case Settings.ID_TARGET:
			// Without a polar this case leaves the initial "---".
			if(polar != null){
				value = settings.formatter.formatSpeed(target);
			}
			break;
		case Settings.ID_AWS:
			value = settings.formatter.formatSpeed(aparentWind.speed);
			break;
		case Settings.ID_TWS:
			value = settings.formatter.formatSpeed(trueWind.speed);
			break;
		case Settings.ID_HDG:				
			if(settings.heading == 0){
				value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(boat.direction));
			} else {
				value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(boat.direction - magneticDeclination));
			}			
			break;
		case Settings.ID_SPD:
			value = settings.formatter.formatSpeed(boat.speed);
			break;
		case Settings.ID_CUR:
			value = settings.formatter.formatSpeed(current.speed);
			break;
		case Settings.ID_TWIND_SHORT:
			// Rounded shift from the graph's average to its latest sample, with "+" added only for
			// positive values: 4.6 gives "+5", -2.4 gives "-2", 0 gives "0". An empty graph prints
			// a formatted 0.
			if(twd_data_short.isEmpty) {
				value = settings.formatter.formatDirectionNumber(0);
			} else {
				int tack_term = Math.round(Formulas.getShift(twd_data_short.base, twd_data_short.last));
				if(tack_term > 0){
					value = "+" + tack_term;
				} else {
					value = "" + tack_term;
				}
			}
			break;
		case Settings.ID_TWIND_LONG:
			if(twd_data_long.isEmpty) {
				value = settings.formatter.formatDirectionNumber(0);
			} else {
				int tack_term = Math.round(Formulas.getShift(twd_data_long.base, twd_data_long.last));
				if(tack_term > 0){
					value = "+" + tack_term;
				} else {
					value = "" + tack_term;
				}
			}
			break;
		case Settings.ID_RBRG:
			// Reciprocal bearing: 180 is added before normalising, so a bearing of 30 in (N) mode
			// passes 210 to angleToDirection.
			if(markLeft||markRight){
				if(settings.heading == 0){
					value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(markBearing + 180));
				} else  {
					value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(markBearing - magneticDeclination + 180));
				}					
			} else {	
				value = settings.formatter.formatDirectionNumber(0);
			}
			break;
		case Settings.ID_MNAME:
			// The leg status text is passed through unformatted.
			value = legStatus;
			break;			
		case Settings.ID_DPT:
			// Depth uses the short distance format, matching the short units from getGadgetUnits.
			value = settings.formatter.formatDistanceShort(depth);
			break;
		case Settings.ID_TRAIN_TWD:
			value = training_twd.getValue();
			break;
		case Settings.ID_TRAIN_TWD_MARK:
			value = training_twd.getValueMark();
			break;
		case Settings.ID_TRAIN_GPS:
			value = training_gps.getValue();
			break;
		case Settings.ID_TRAIN_GPS_MARK:
			value = training_gps.getValueMark();
			break;
		case Settings.ID_TARGET_WIND_VMG:
			if(polar != null){
				value = settings.formatter.formatSpeed(target_wind_vmg);
			} else {
				value = "---";
			}
			break;
		case Settings.ID_TARGET_WIND_SPD:
			if(polar != null){
				value = settings.formatter.formatSpeed(target_wind_speed);
			} else {
				value = "---";
			}			
			break;
			
		case Settings.ID_AWA:
			// The shift from 0 to the apparent wind direction.
			value = settings.formatter.formatDirectionNumber(Formulas.getShift(0, aparentWind.direction));
			break;
			
		case Settings.ID_TWA:
			// The angle from the boat direction to the true wind direction.
			value = settings.formatter.formatDirectionNumber(Formulas.getShift(boat.direction, trueWind.direction));
			break;
			
		case Settings.ID_TWD:
			// In (N) mode the true wind direction is formatted without normalisation; in (M) mode
			// it is normalised after removing the declination.
			if(settings.heading == 0){
				value = settings.formatter.formatDirectionNumber(trueWind.direction);
			} else {
				value = settings.formatter.formatDirectionNumber(Formulas.angleToDirection(trueWind.direction - magneticDeclination));
			}
			break;
			
		case Settings.ID_PEF:
			// The efficiency is shown as a percentage only when a polar is set.
			if(polar != null){
				value = efficiency + "%";
			} else {
				value = "---";
			}			
			break;		
			
		}
		return value;
	}
    
    /**
     * Unit text for a gadget; indexes not listed return the initial empty string, which
     * getGadgetValue treats as "no units".
     */
    public String getGadgetUnits(int index) {
		String value = "";
		switch (index) {
		case Settings.ID_SOG:
		case Settings.ID_VMG:
		case Settings.ID_VMG_W:
			value = settings.formatter.getSpeedUnits();
			break;
		case Settings.ID_AWS:
		case Settings.ID_TWS:
		case Settings.ID_SPD:
		case Settings.ID_CUR:
			value = settings.formatter.getSpeedUnits();
			break;
		case Settings.ID_TARGET_WIND_VMG:
		case Settings.ID_TARGET_WIND_SPD:
		case Settings.ID_TARGET:
			// Target units appear only with a polar, matching the "---" that getGadgetNumber shows
			// without one.
			if(polar != null){
				value = settings.formatter.getSpeedUnits();
			}
			break;
		case Settings.ID_SOG_RAW:
		case Settings.ID_HDG:
		case Settings.ID_COG:
		case Settings.ID_RBRG:
		case Settings.ID_BRG:
		case Settings.ID_TWIND_SHORT:
		case Settings.ID_TWIND_LONG:
		case Settings.ID_SHF:
		case Settings.ID_CDI:
		case Settings.ID_TRN:
			value = "\u00B0";
			break;
		case Settings.ID_XTK:
			// Distance units are chosen from the value being shown, so each distance gadget may
			// display different units.
			value = settings.formatter.getDistanceUnits(crossTrackError);
			break;	
		case Settings.ID_MARK:
			value = settings.formatter.getDistanceUnits(markDistance);
			break;
		case Settings.ID_RNG_L:
			value = settings.formatter.getDistanceUnits(lineDistance);
			break;
		case Settings.ID_TRK:
			value = settings.formatter.getDistanceUnits(distanceSailed);
			break;
		case Settings.ID_DPT:
			value = settings.formatter.getDistanceUnitsShort();
			break;
			
		case Settings.ID_AWA:
		case Settings.ID_TWA:
			// Relative angles get the Λ° label, while TWD below is labelled N° or M° according to
			// heading mode.
			value = "\u039B\u00B0";
			break;
			
		case Settings.ID_TWD:
			if(settings.heading == 0){
				value = "N\u00B0";
			} else {
				value = "M\u00B0";
			}
			break;
			
		}
		return value;
	}
    
    /**
     * In this class these four values are only copied through getBundle and setBundle.
     */
    public double test_lat = 0;
    public double test_lng = 0;
    public double latitude = 0;
    public double longitude = 0;
    
    /**
     * Compact snapshot, tagged version 2. It holds numeric arrays "0" to "3", the efficiency text,
     * a timestamp, declination, a stability flag, six strings or ints for each of ten gadget
     * slots, and "line" and "start" sub-bundles. When full is true it also adds the polar text and
     * seven graph bundles.
     */
    public Bundle getSharableBundle (boolean full){
    	Bundle bundle = new Bundle();
    	bundle.putInt("version", 2);

    	//0 0 - Boat Direction Actual
    	//0 1 - Boat Direction shift from average course
    	//0 2 - 2 Course deviation left
    	//0 3 - 3 Course deviation right    	
    	//0 4 - 4 Mark Layline
    	//0 5 - 5 Course Layline
    	//0 6 - 6 Wind Angle    	
    	float boat_course_deviation = Formulas.getShift(boat.direction, course_data_short.base);
    	int[] data0 = new int[7];
    	data0[0] = Math.round(boat.direction);
    	data0[1] = Math.round(boat_course_deviation);
    	if(Math.abs(boat_course_deviation)>course_data_short.scale){
    		if(boat_course_deviation > 0){
    			data0[2] = Math.round(course_data_short.scale);
    			data0[3] = Math.round(boat_course_deviation);
    		} else {
    			data0[2] = Math.round(-boat_course_deviation);
    			data0[3] = Math.round(course_data_short.scale);
    		}
    	} else {
    		data0[2] = Math.round(course_data_short.scale);
    		data0[3] = Math.round(course_data_short.scale);
    	}
    	data0[4] = markLayline;
    	data0[5] = courseLayline;
    	data0[6] = windAngle;    	
    	bundle.putIntArray("0", data0);
    	if(polar != null){
    		// Empty text when no polar is set, so the efficiency is never shown without one.
    		bundle.putString("e", efficiency+"%");
    	} else {
    		bundle.putString("e", "");
    	}
    	
    	//1 0 - Wind Direction Actual
    	//1 1 - Wind Speed
    	//1 2 - Wind Direction Average relative to boat direction
    	//1 3 - Wind Direction left deviation
    	//1 4 - Wind Direction right deviation    	
    	float windShift = Formulas.getShift(trueWind.direction, twd_data_short.base);
    	float[] data1 = new float[5];
    	data1[0] = Math.round(trueWind.direction);
    	// One decimal place: 12.34 becomes round(123.4)/10 = 12.3.
    	data1[1] = Math.round(trueWind.speed*10)/10f;
    	data1[2] = Math.round(twd_data_short.base - boat.direction);
    	if(Math.abs(windShift)>twd_data_short.scale){
    		if(windShift > 0){
    			data1[3] = Math.round(twd_data_short.scale);
    			data1[4] = Math.round(windShift);
    		} else {
    			data1[3] = Math.round(-windShift);
    			data1[4] = Math.round(twd_data_short.scale);
    		}
    	} else {
    		data1[3] = Math.round(twd_data_short.scale);
    		data1[4] = Math.round(twd_data_short.scale);
    	}
    	bundle.putFloatArray("1", data1); 
    	
    	//2 0 - Mark Close State
    	//2 1 - Left Mark Bearing
    	//2 2 - Right Mark Bearing
    	//2 3 - Next Mark Bearing
    	int[] data2 = new int[6];
    	if(markClose){
    		data2[0] = 1;
    	} else {
    		data2[0] = 0;
    	}
    	if(markLeft){
    		data2[1] = markLeftBearing;
    	} else {
    		data2[1] = -1;
    	}
    	if(markRight){
    		data2[2] = markRightBearing;
    	} else {
    		data2[2] = -1;
    	}
    	if(markNext){
    		data2[3] = markNextBearing;
    	} else {
    		data2[3] = -1;
    	}    	
    	bundle.putIntArray("2", data2); 
    	
    	float[] data3 = new float[7];
    	// Latest samples of the seven graphs, rounded to two decimals (7.126 becomes 7.13), in the
    	// same order as the data0 to data6 keys and the gadget graph and extra indexes.
    	data3[0] = Math.round(twd_data_short.last*100f)/100f;
    	data3[1] = Math.round(twd_data_long.last*100f)/100f;
    	data3[2] = Math.round(course_data_short.last*100f)/100f;
    	data3[3] = Math.round(tws_data_short.last*100f)/100f;
    	data3[4] = Math.round(tws_data_long.last*100f)/100f;
    	data3[5] = Math.round(speed_data_short.last*100f)/100f;
    	data3[6] = Math.round(current_speed_data_short.last*100f)/100f;
    	bundle.putFloatArray("3", data3); 
    	// Wall-clock milliseconds at the moment of packing, not the time field.
    	bundle.putLong("t", new Date().getTime());
    	
    	// 0 in (N) mode, otherwise the declination rounded to whole units.
    	if(settings.heading == 0){
    		bundle.putInt("declination", 0);
    	} else {
    		bundle.putInt("declination", Math.round(magneticDeclination));
    	}
    	bundle.putBoolean("stable", courseStable);
    	
    	
    	// Ten slots in a fixed order: gadgets1[0], gadgets2[0..3], gadgets3[0..3] and gadgets4[0]
    	// map to suffixes 0 to 9, with t, v, n, u, g and e holding title, value, number, units,
    	// graph index and extra index. Each array must be long enough for these reads.
    	bundle.putString("t0", getGadgetTitle(settings.gadgets1[0]));
    	bundle.putString("v0", getGadgetValue(settings.gadgets1[0]));  
    	bundle.putString("n0", getGadgetNumber(settings.gadgets1[0]));
    	bundle.putString("u0", getGadgetUnits(settings.gadgets1[0]));
    	bundle.putInt("g0", getGadgetGraphIndex(settings.gadgets1[0]));
		bundle.putInt("e0", getGadgetExtraIndex(settings.gadgets1[0]));
		        
        bundle.putString("t1", getGadgetTitle(settings.gadgets2[0]));
        bundle.putString("v1", getGadgetValue(settings.gadgets2[0]));  
        bundle.putString("n1", getGadgetNumber(settings.gadgets2[0]));
        bundle.putString("u1", getGadgetUnits(settings.gadgets2[0]));
        bundle.putInt("g1", getGadgetGraphIndex(settings.gadgets2[0]));
		bundle.putInt("e1", getGadgetExtraIndex(settings.gadgets2[0]));
        bundle.putString("t2", getGadgetTitle(settings.gadgets2[1]));
        bundle.putString("v2", getGadgetValue(settings.gadgets2[1]));  
        bundle.putString("n2", getGadgetNumber(settings.gadgets2[1]));
        bundle.putString("u2", getGadgetUnits(settings.gadgets2[1]));
        bundle.putInt("g2", getGadgetGraphIndex(settings.gadgets2[1]));
		bundle.putInt("e2", getGadgetExtraIndex(settings.gadgets2[1]));
        bundle.putString("t3", getGadgetTitle(settings.gadgets2[2]));
        bundle.putString("v3", getGadgetValue(settings.gadgets2[2]));  
        bundle.putString("n3", getGadgetNumber(settings.gadgets2[2]));
        bundle.putString("u3", getGadgetUnits(settings.gadgets2[2]));
        bundle.putInt("g3", getGadgetGraphIndex(settings.gadgets2[2]));
		bundle.putInt("e3", getGadgetExtraIndex(settings.gadgets2[2]));
        bundle.putString("t4", getGadgetTitle(settings.gadgets2[3]));
        bundle.putString("v4", getGadgetValue(settings.gadgets2[3]));  
        bundle.putString("n4", getGadgetNumber(settings.gadgets2[3]));
        bundle.putString("u4", getGadgetUnits(settings.gadgets2[3]));
        bundle.putInt("g4", getGadgetGraphIndex(settings.gadgets2[3]));
		bundle.putInt("e4", getGadgetExtraIndex(settings.gadgets2[3]));   
        
        bundle.putString("t5", getGadgetTitle(settings.gadgets3[0]));
        bundle.putString("v5", getGadgetValue(settings.gadgets3[0]));  
        bundle.putString("n5", getGadgetNumber(settings.gadgets3[0]));
        bundle.putString("u5", getGadgetUnits(settings.gadgets3[0]));
        bundle.putInt("g5", getGadgetGraphIndex(settings.gadgets3[0]));
		bundle.putInt("e5", getGadgetExtraIndex(settings.gadgets3[0]));		
        bundle.putString("t6", getGadgetTitle(settings.gadgets3[1]));
        bundle.putString("v6", getGadgetValue(settings.gadgets3[1]));  
        bundle.putString("n6", getGadgetNumber(settings.gadgets3[1]));
        bundle.putString("u6", getGadgetUnits(settings.gadgets3[1]));
        bundle.putInt("g6", getGadgetGraphIndex(settings.gadgets3[1]));
		bundle.putInt("e6", getGadgetExtraIndex(settings.gadgets3[1])); 
        bundle.putString("t7", getGadgetTitle(settings.gadgets3[2]));
        bundle.putString("v7", getGadgetValue(settings.gadgets3[2]));  
        bundle.putString("n7", getGadgetNumber(settings.gadgets3[2]));
        bundle.putString("u7", getGadgetUnits(settings.gadgets3[2]));
        bundle.putInt("g7", getGadgetGraphIndex(settings.gadgets3[2]));
		bundle.putInt("e7", getGadgetExtraIndex(settings.gadgets3[2]));
        bundle.putString("t8", getGadgetTitle(settings.gadgets3[3]));
        bundle.putString("v8", getGadgetValue(settings.gadgets3[3]));  
        bundle.putString("n8", getGadgetNumber(settings.gadgets3[3]));
        bundle.putString("u8", getGadgetUnits(settings.gadgets3[3]));
        bundle.putInt("g8", getGadgetGraphIndex(settings.gadgets3[3]));
		bundle.putInt("e8", getGadgetExtraIndex(settings.gadgets3[3]));        
        
        bundle.putString("t9", getGadgetTitle(settings.gadgets4[0]));
        bundle.putString("v9", getGadgetValue(settings.gadgets4[0]));  
        bundle.putString("n9", getGadgetNumber(settings.gadgets4[0]));
        bundle.putString("u9", getGadgetUnits(settings.gadgets4[0]));      
        bundle.putInt("g9", getGadgetGraphIndex(settings.gadgets4[0]));
		bundle.putInt("e9", getGadgetExtraIndex(settings.gadgets4[0]));     

		// start line info is hidden while racing or without both line ends set
		boolean hide = false;
    	if(racing && !starting){
    		hide = true;
    	} else if(!boatMark || !pinMark){
    		hide = true;
    	}
    	
    	// A hidden line bundle carries only hide=true, so the receiver must check that flag before
    	// reading the other keys.
    	if(hide){
    		Bundle sub_bundle_null = new Bundle();
    		sub_bundle_null.putBoolean("hide", true);			
    		bundle.putBundle("line", sub_bundle_null);
    	} else {
    		Bundle sub_bundle_line = new Bundle();
    		sub_bundle_line.putFloat("fn", favoriteDistance);
    		// fv is always the magnitude prefixed with "+", in long units above 1000 and short
    		// units otherwise; fn keeps the signed raw value.
    		if(Math.abs(favoriteDistance)>1000){
    			sub_bundle_line.putString("fv", "+" + settings.formatter.formatDistanceLong(Math.abs(favoriteDistance)) + " " + settings.formatter.getDistanceUnitsLong());
    		} else {
    			sub_bundle_line.putString("fv", "+" + settings.formatter.formatDistanceShort(Math.abs(favoriteDistance)) + " " + settings.formatter.getDistanceUnitsShort());
    		}
    		// With both layline distances exactly zero, only the line range is shown, and the side
    		// values are formatted zeros with false flags.
    		if(Math.abs(pinLaylineDistance)==0 && Math.abs(boatLaylineDistance)==0){
	    		sub_bundle_line.putBoolean("tb", lineDistance < 0);
	    		sub_bundle_line.putString("tt", settings.getResources().getString(R.string.title_lrng) + " ("+ settings.formatter.getDistanceUnits(lineDistance) + ")");
	    		sub_bundle_line.putString("tv", settings.formatter.formatDistance(lineDistance));
	    		sub_bundle_line.putBoolean("lb", false);
	    		sub_bundle_line.putString("lv", settings.formatter.formatDistance(0));
	    		sub_bundle_line.putBoolean("rb", false);
	    		sub_bundle_line.putString("rv", settings.formatter.formatDistance(0));
    		} else {			
	    		if(Math.abs(lineDistance)>1000&&Math.abs(pinLaylineDistance)>1000&&Math.abs(boatLaylineDistance)>1000){
	    			// The tb, lb and rb flags mark negative distances; their text values keep the
	    			// sign through the formatter.
	    			sub_bundle_line.putBoolean("tb", lineDistance < 0);
	        		sub_bundle_line.putString("tt", settings.getResources().getString(R.string.title_lrng) + " (" + settings.formatter.getDistanceUnitsLong() + ")");
	        		sub_bundle_line.putString("tv", settings.formatter.formatDistanceLong(lineDistance));
	        		sub_bundle_line.putBoolean("lb", pinLaylineDistance < 0);
	        		sub_bundle_line.putString("lv", settings.formatter.formatDistanceLong(pinLaylineDistance ));
	        		sub_bundle_line.putBoolean("rb", boatLaylineDistance < 0);
	        		sub_bundle_line.putString("rv", settings.formatter.formatDistanceLong(boatLaylineDistance));
	    		} else {
	    			sub_bundle_line.putBoolean("tb", lineDistance < 0);
	        		sub_bundle_line.putString("tt", settings.getResources().getString(R.string.title_lrng) + " (" + settings.formatter.getDistanceUnitsShort() + ")");
	        		sub_bundle_line.putString("tv", settings.formatter.formatDistanceShort(lineDistance));
	        		sub_bundle_line.putBoolean("lb", pinLaylineDistance < 0);
	        		sub_bundle_line.putString("lv", settings.formatter.formatDistanceShort(pinLaylineDistance ));
	        		sub_bundle_line.putBoolean("rb", boatLaylineDistance < 0);
	        		sub_bundle_line.putString("rv", settings.formatter.formatDistanceShort(boatLaylineDistance));
	    		}
    		}
    		sub_bundle_line.putBoolean("hide", false);    			
    		bundle.putBundle("line", sub_bundle_line);
    	}   			

    	// Like the line bundle, a non-starting state yields only hide=true.
    	if(starting){
    		Bundle sub_bundle_start = new Bundle();
    		// With both line ends set, the countdown and time to burn sit on the left and right
    		// and the centre shows only the arrow. Without them, the countdown moves to the centre
    		// and the sides are blank.
    		if(boatMark&&pinMark){
        		if(timeToBurn > 0){
        			sub_bundle_start.putString("cv", "\u2193");
        		} else  if(timeToBurn < 0) {
        			sub_bundle_start.putString("cv", "\u2191");
        		} else {
        			sub_bundle_start.putString("cv", "");
        		}
        		sub_bundle_start.putString("ct", "");
        		sub_bundle_start.putString("lt", settings.getResources().getString(R.string.title_start));
        		sub_bundle_start.putString("lv", settings.formatter.formatTime(countDownTime));
        		sub_bundle_start.putString("rt", settings.getResources().getString(R.string.title_ttb));
        		sub_bundle_start.putString("rv", settings.formatter.formatTime(timeToBurn));
        	} else {
        		sub_bundle_start.putString("ct", settings.getResources().getString(R.string.title_start));
        		sub_bundle_start.putString("cv", settings.formatter.formatTime(countDownTime));
        		sub_bundle_start.putString("lt", "");
        		sub_bundle_start.putString("lv", "");
        		sub_bundle_start.putString("rt", "");
        		sub_bundle_start.putString("rv", "");
        	}
    		sub_bundle_start.putBoolean("hide", false);    			
    		bundle.putBundle("start", sub_bundle_start);
    	} else {
    		Bundle sub_bundle_null = new Bundle();
    		sub_bundle_null.putBoolean("hide", true);			
    		bundle.putBundle("start", sub_bundle_null);
    	}
    	
    	// The heavier graph and polar data are added only on request.
    	if(full){
    		bundle.putString("polar", settings.polardata);
    		bundle.putBundle("data0", twd_data_short.getSharableBundle());
    		bundle.putBundle("data1", twd_data_long.getSharableBundle());
    		bundle.putBundle("data2", course_data_short.getSharableBundle());
    		bundle.putBundle("data3", tws_data_short.getSharableBundle());
    		bundle.putBundle("data4", tws_data_long.getSharableBundle());
    		bundle.putBundle("data5", speed_data_short.getSharableBundle());
    		bundle.putBundle("data6", current_speed_data_short.getSharableBundle());
    	}
    	return bundle;
    }
    
    
    /**
     * Returns 0, 1 or 2 for the gadgets backed by the short wind, long wind and short course
     * graphs, matching the data0 to data2 keys and the first three slots of array "3"; -1 means no
     * graph.
     */
    public int getGadgetGraphIndex(int index){
    	switch (index) {
			case Settings.ID_TWIND_SHORT:
				return 0;
			case Settings.ID_TWIND_LONG:
				return 1;
			case Settings.ID_HDG:
				return 2;
			default:
				break;
    	}
    	return -1;		    	
    }
    
    /**
     * Returns 3 to 6 for the gadgets whose extra series are the short and long wind speed, boat
     * speed and current speed graphs, matching the data3 to data6 keys and slots 3 to 6 of array
     * "3"; -1 means none.
     */
    public int getGadgetExtraIndex(int index){
    	switch (index) {
			case Settings.ID_TWIND_SHORT:
				return 3;
			case Settings.ID_TWIND_LONG:
				return 4;					
			case Settings.ID_SPD:
				return 5;
			case Settings.ID_CUR:
				return 6;
			default:
				break;
    	}
    	return -1;	
    }
	
}
