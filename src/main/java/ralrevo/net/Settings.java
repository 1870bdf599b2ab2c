/*
 * Holds the app's settings and stores its data in Android SharedPreferences files named "settings"
 * plus a suffix. The main file holds scalar preferences and gadget layouts, and the "_route",
 * "_marks", "_history" and "_chart" files hold lists. Construction takes the application context,
 * opens the main file and loads the Formatter from it. It then fills the static label tables from
 * string resources and copies each stored value into a public field, falling back to the default_
 * constants. Lists are stored as indexed keys plus a count key, and each loader reads exactly that
 * many entries back. Routes refer to marks by index, so loadRoute reads the mark list first and
 * resolves those indices against it.
 */
package ralrevo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;

import com.talmetix.sdk.InkBookSDK;

import items.ChartItem;
import items.Converter;
import items.Formatter;
import items.Formulas;
import items.HistoryItem;
import items.MarkItem;
import items.RouteItem;

import java.util.ArrayList;

/**
 * Each instance keeps its own copies of the preference values in public fields. The label arrays
 * are static and shared, so every construction or call to setResources overwrites them for all
 * instances.
 */
public class Settings {
	// Gadget IDs
	public static final int ID_SOG = 0;
	public static final int ID_COG = 1;
	public static final int ID_CDI = 2;
	public static final int ID_XTK = 3;
	public static final int ID_SHF = 4;
	public static final int ID_BRG = 5;
	public static final int ID_TRN = 6;
	public static final int ID_VMG = 7;
	public static final int ID_MARK = 8;
	public static final int ID_RNG_L = 9;
	public static final int ID_TRK = 10;
	public static final int ID_TME = 11;
	public static final int ID_TME_S = 12;
	public static final int ID_TTB = 13;
	public static final int ID_SOG_RAW = 14;
	public static final int ID_VMG_W = 15;
	public static final int ID_LL = 16;
	public static final int ID_TARGET = 17;
	public static final int ID_AWS = 18;
	public static final int ID_TWS = 19;
	public static final int ID_HDG = 20;
	public static final int ID_SPD = 21;
	public static final int ID_CUR = 22;
	public static final int ID_TWIND_SHORT = 23;
	public static final int ID_TWIND_LONG = 24;
	public static final int ID_TEST = 25;
	public static final int ID_RBRG = 26;
	public static final int ID_MNAME = 27;
	public static final int ID_DPT = 28;
	public static final int ID_TRAIN_TWD = 29;
	public static final int ID_TRAIN_TWD_MARK = 30;
	public static final int ID_TRAIN_GPS = 31;
	public static final int ID_TRAIN_GPS_MARK = 32;
	public static final int ID_TARGET_WIND_VMG = 33;
	public static final int ID_TARGET_WIND_SPD = 34;
	public static final int ID_AWA = 35;
	public static final int ID_TWA = 36;
	public static final int ID_TWD = 37;
	public static final int ID_PEF = 38;

	/**
	 * Holds 37 of the 39 gadget IDs in its own order rather than numeric order; ID_TME_S and
	 * ID_TEST are left out.
	 */
	public static final int[] array_list = new int[] {ID_SPD, ID_SOG, ID_VMG, ID_VMG_W, ID_HDG, ID_COG, ID_CDI, ID_XTK, ID_SHF, ID_BRG, ID_RBRG, ID_TRN, ID_MNAME, ID_MARK, ID_LL, ID_RNG_L, ID_TRK, ID_TME, ID_TARGET, ID_TARGET_WIND_SPD, ID_TARGET_WIND_VMG, ID_AWA, ID_AWS, ID_TWA, ID_TWD, ID_TWS, ID_TWIND_SHORT, ID_TWIND_LONG, ID_CUR, ID_DPT, ID_TRAIN_TWD, ID_TRAIN_TWD_MARK, ID_TTB, ID_PEF, ID_TRAIN_GPS, ID_TRAIN_GPS_MARK, ID_SOG_RAW};
	public static final int[] array_graph = new int[] {ID_HDG, ID_TWIND_SHORT, ID_TWIND_LONG};

	/**
	 * The gadget IDs are indexes into these two arrays, which are sized 39 to cover IDs 0 to 38. A
	 * new ID needs a larger size here and its entries in setResources.
	 */
	public static final String[] array_titles = new String[39];
	public static final String[] array_descriptions = new String[39];
	public static final String[] array_speedunits = new String[4];
	public static final String[] array_distanceunits = new String[4];
	public static final String[] array_skins = new String[4];
	public static final String[] array_yesno = new String[2];
	public static final String[] array_noyes = new String[2];
	public static final String[] array_heading = new String[2];
	public static final String[] array_format = new String[3];
	/**
	 * Sized by the Sensors enum and indexed by ordinal, so a new Sensors constant has a null label
	 * until setResources assigns one.
	 */
	public static final String[] array_sensors = new String[Sensors.values().length];
	public static final String[] array_lines = new String[3];


	/**
	 * These defaults initialize the fields below and also serve as fallbacks in
	 * setSharedPreferences when a key is absent from the file.
	 */
	public static final int default_countdown = 5;
	public static final int default_format = 1;
	public static final int default_distanceunits = 0;
	public static final int default_speedunits = 0;
	public static final int default_skin = 0;
	public static final int default_heading = 0;
	public static final int default_mapline = 0;
	public static final float default_nextmarkdistance = 100f;
	public static final int default_closedirection_start = 0;
	public static final float default_closespeed_start = 0f;
	public static final int default_closepolar_start = 0;
	public static final int default_gpsinterval = 2;
	public static final int default_compassinterval = 2;
	public static final int default_laginterval = 2;
	public static final int default_windinterval = 2;
	public static final int default_resetinterval = 5;

	/**
	 * Default host, port and path for the TCP source, read back in setSharedPreferences under the
	 * nmea_tcp_ keys.
	 */
	public static final String default_nmea_tcp_server = "nmea.regatta-data.example";
	public static final int default_nmea_tcp_port = 2000;
	public static final String default_nmea_tcp_path = "/signalk/v1/stream";
	public static final int default_nmea_usb_baudrate = 9600;
	public static final String default_nmea_bt_address = "";
	public static final String default_nmea_bt_name = "";
	public static final int default_nmea_bt_baudrate = 4800;
	public static final int default_nmea_position = 0;
	public static final int default_nmea_ground = 0;
	public static final int default_nmea_boat = 0;
	public static final int default_nmea_wind = 0;

	public static final int default_nmea_depth = 0;
	public static final int default_winddirection = 0;
	public static final float default_windspeed = 0;
	public static final int default_nmea_protocol = 0;
	public static final int default_nmea_checksum = 1;
	public static final int default_share_data = 0;
	public static final int default_share_port = 58170;
	public static final int default_logging = 1;
	public static final int default_tracking = 0;
	public static final int default_tackangle = 84;
	public static final int default_jibeangle = 60;

	public static final int default_lostspeed_angle = 15;
	public static final int default_lostspeed_time = 1;
	public static final float default_lostspeed_top = 0.9f;
	public static final float default_lostspeed_bottom = 0.8f;

	/**
	 * The length of each default array fixes how many slots its gadget group has, because
	 * setSharedPreferences reads exactly that many gadget_N_i keys. A value of -1 marks an empty
	 * slot.
	 */
	public static final int[] default_gadgets1 = new int[] {ID_SPD};
	public static final int[] default_gadgets2 = new int[] {ID_TRN, ID_VMG, ID_MARK, -1}; //last one empty
	public static final int[] default_gadgets3 = new int[] {ID_AWS, ID_TWS, ID_TWIND_SHORT, ID_TWIND_LONG};
	public static final int[] default_gadgets4 = new int[] {ID_HDG};
	/**
	 * Cloned so that loading preferences into these arrays never writes into the static default
	 * arrays, which must stay intact as fallbacks.
	 */
	public int[] gadgets1 = default_gadgets1.clone();
	public int[] gadgets2 = default_gadgets2.clone();
	public int[] gadgets3 = default_gadgets3.clone();
	public int[] gadgets4 = default_gadgets4.clone();
	public int logging = default_logging;
	public int tracking = default_tracking;
	public int tackangle = default_tackangle; //to calculate and detect tacks
	public int jibeangle = default_jibeangle; //to calculate and detect jibes
	public int countdown = default_countdown; //start countdown
	public int skin = default_skin; //skin 0-white, 1-black, 2-bw, 3-wb
	public int mapline = default_mapline;
	public float nextmarkdistance = default_nextmarkdistance;

	public int distanceUnits = default_distanceunits;
	public int speedUnits = default_speedunits;
	public int format = default_format;
	public int heading = default_heading;
	public int gpsinterval = default_gpsinterval;
	public int compassinterval = default_compassinterval;
	public int laginterval = default_laginterval;
	public int windinterval = default_windinterval;
	public int resetinterval = default_resetinterval;
	public int closedirection_start = default_closedirection_start;
	public float closespeed_start = default_closespeed_start;
	public int closepolar_start = default_closepolar_start;

	public int nmea_protocol = default_nmea_protocol;
	public int nmea_checksum = default_nmea_checksum;
	public String nmea_tcp_server = default_nmea_tcp_server;
	public int nmea_tcp_port = default_nmea_tcp_port;
	public String nmea_tcp_path = default_nmea_tcp_path;
	public int nmea_usb_baudrate = default_nmea_usb_baudrate;
	public String nmea_bt_address = default_nmea_bt_address;
	public String nmea_bt_name = default_nmea_bt_name;
	public int nmea_bt_baudrate = default_nmea_bt_baudrate;
	public int nmea_position = default_nmea_position;
	public int nmea_ground = default_nmea_ground;
	public int nmea_boat = default_nmea_boat;
	public int nmea_wind = default_nmea_wind;
	public int nmea_depth = default_nmea_depth;
	public int winddirection = default_winddirection;
	public float windspeed = default_windspeed;

	/**
	 * Calibration values have no default_ constant; they start at 0 and load with 0 as the
	 * fallback.
	 */
	public int calibration_compass = 0;
	public int calibration_wind = 0;

	public int share_data = default_share_data;
	public int share_port = default_share_port;

	public float lostspeed_top = default_lostspeed_top; //slow down from
	public float lostspeed_bottom = default_lostspeed_bottom; //speed down until
	public int lostspeed_angle = default_lostspeed_angle; //accepted heading angle (+/-) from original heading
	public int lostspeed_time = default_lostspeed_time;

	public int chartId = 0;

	/**
	 * Polar name, data and record start empty or 0 and are replaced from the main file in
	 * setSharedPreferences.
	 */
	public String polarname = "";
	public String polardata = "";
	public int polarrecord = 0;

	private Context context;
	/**
	 * Main preferences file, replaced by reload. The get helpers and setSharedPreferences read
	 * from whichever instance is current.
	 */
	private SharedPreferences sharedPreferences;
	public Formatter formatter;

	/**
	 * Order matters here: sharedPreferences must be set before formatter.loadPreferences and
	 * setSharedPreferences, since both read from it, and the labels are filled before the values
	 * are loaded.
	 */
	public Settings(Context c) {
		context = c.getApplicationContext();
		sharedPreferences = getPreferences("");

		formatter = new Formatter();
		formatter.loadPreferences(sharedPreferences);

		setResources(context.getResources());
		setSharedPreferences();
	}

	public Resources getResources() {
		return context.getResources();
	}

	//reread preferences
	public void reload()
	{
		// Fetching the file again matters under MODE_MULTI_PROCESS, where getSharedPreferences
		// checks for changes written by other processes. The label tables from setResources are
		// not refreshed here.
		sharedPreferences = getPreferences("");

		formatter.loadPreferences(sharedPreferences);

		setSharedPreferences();
	}

	/**
	 * The file name is "settings" plus stageId. An empty stageId gives the main file; this class
	 * also uses "_route", "_marks", "_history" and "_chart".
	 */
	public SharedPreferences getPreferences(String stageId) {
		return context.getApplicationContext().getSharedPreferences("settings" + stageId, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * Each call returns a fresh editor on the named file; nothing is stored until the caller
	 * commits or applies it.
	 */
	public SharedPreferences.Editor getEditor(String stageId) {
		return context.getApplicationContext().getSharedPreferences("settings" + stageId, Context.MODE_MULTI_PROCESS).edit();
	}

	/**
	 * These helpers read the main file from construction or the latest reload. A missing key
	 * returns "", 0, false or 0 depending on the type.
	 */
	public String getString(String key) {
		return sharedPreferences.getString(key, "");
	}

	public String getString(String key, String defvalue) {
		return sharedPreferences.getString(key, defvalue);
	}

	public int getInt(String key) {
		return sharedPreferences.getInt(key, 0);
	}

	public boolean getBoolean(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public long getLong(String key) {
		return sharedPreferences.getLong(key, 0l);
	}

	/**
	 * Fills the static label tables by ID or index. Entries must stay in step with the ID
	 * constants, the unit and skin indices and the Sensors order, or the wrong label appears.
	 */
	public void setResources(Resources r) {
		array_titles[ID_SOG] = r.getString(R.string.title_sog);
		array_titles[ID_COG] = r.getString(R.string.title_cog);
		array_titles[ID_CDI] = r.getString(R.string.title_cdi);
		array_titles[ID_XTK] = r.getString(R.string.title_xtk);
		array_titles[ID_SHF] = r.getString(R.string.title_shift);
		array_titles[ID_BRG] = r.getString(R.string.title_brg);
		array_titles[ID_TRN] = r.getString(R.string.title_trn);
		array_titles[ID_VMG] = r.getString(R.string.title_vmg);
		array_titles[ID_MARK] = r.getString(R.string.title_mrng);
		array_titles[ID_RNG_L] = r.getString(R.string.title_lrng);
		array_titles[ID_TRK] = r.getString(R.string.title_track);
		array_titles[ID_TME] = r.getString(R.string.title_time);
		array_titles[ID_TME_S] = r.getString(R.string.title_start);
		array_titles[ID_TTB] = r.getString(R.string.title_ttb);
		array_titles[ID_SOG_RAW] = r.getString(R.string.title_sog_raw);
		array_titles[ID_VMG_W] = r.getString(R.string.title_vmg_wind);
		array_titles[ID_LL] = r.getString(R.string.title_layline);
		array_titles[ID_TARGET] = r.getString(R.string.title_target);
		array_titles[ID_AWS] = r.getString(R.string.title_awind);
		array_titles[ID_TWS] = r.getString(R.string.title_twind);
		array_titles[ID_HDG] = r.getString(R.string.title_compass);
		array_titles[ID_SPD] = r.getString(R.string.title_water);
		array_titles[ID_CUR] = r.getString(R.string.title_current);
		array_titles[ID_TWIND_SHORT] = r.getString(R.string.wind_avg);
		// The long average label is the short one with "1h " put in front.
		array_titles[ID_TWIND_LONG] = "1h " + r.getString(R.string.wind_avg);
		array_titles[ID_TEST] = "Test";
		array_titles[ID_RBRG] = r.getString(R.string.title_rbrg);
		array_titles[ID_MNAME] = r.getString(R.string.mark_name);
		array_titles[ID_DPT] = r.getString(R.string.depth);
		array_titles[ID_TRAIN_TWD] = r.getString(R.string.training_twd);
		array_titles[ID_TRAIN_TWD_MARK] = r.getString(R.string.training_twd_mark);
		array_titles[ID_TRAIN_GPS] = r.getString(R.string.training_gps);
		array_titles[ID_TRAIN_GPS_MARK] = r.getString(R.string.training_gps_mark);
		array_titles[ID_TARGET_WIND_VMG] = r.getString(R.string.target_wind_vmg);
		array_titles[ID_TARGET_WIND_SPD] = r.getString(R.string.target_wind_speed);
		array_titles[ID_AWA] = r.getString(R.string.title_awind);
		array_titles[ID_TWA] = r.getString(R.string.title_twind);
		array_titles[ID_TWD] = r.getString(R.string.title_twind);
		array_titles[ID_TTB] = r.getString(R.string.title_ttb);
		array_titles[ID_PEF] = r.getString(R.string.title_pef);

		array_descriptions[ID_SOG] = r.getString(R.string.descr_sog);
		array_descriptions[ID_COG] = r.getString(R.string.descr_cog);
		array_descriptions[ID_CDI] = r.getString(R.string.descr_cdi);
		array_descriptions[ID_XTK] = r.getString(R.string.descr_xtk);
		array_descriptions[ID_SHF] = r.getString(R.string.descr_shift);
		array_descriptions[ID_BRG] = r.getString(R.string.descr_brg);
		array_descriptions[ID_TRN] = r.getString(R.string.descr_trn);
		array_descriptions[ID_VMG] = r.getString(R.string.descr_vmg);
		array_descriptions[ID_MARK] = r.getString(R.string.descr_mrng);
		array_descriptions[ID_RNG_L] = r.getString(R.string.descr_lrng);
		array_descriptions[ID_TRK] = r.getString(R.string.descr_track);
		array_descriptions[ID_TME] = r.getString(R.string.title_time);
		array_descriptions[ID_TME_S] = "";
		array_descriptions[ID_TTB] = "";
		array_descriptions[ID_SOG_RAW] = r.getString(R.string.descr_sog_raw);
		array_descriptions[ID_VMG_W] = r.getString(R.string.descr_vmg_wind);
		array_descriptions[ID_LL] = r.getString(R.string.descr_layline);
		array_descriptions[ID_TARGET] = r.getString(R.string.title_target);
		array_descriptions[ID_AWS] = r.getString(R.string.title_aws);
		array_descriptions[ID_TWS] = r.getString(R.string.title_tws);
		array_descriptions[ID_HDG] = r.getString(R.string.descr_compass);
		array_descriptions[ID_SPD] = r.getString(R.string.descr_water);
		array_descriptions[ID_CUR] = r.getString(R.string.title_current);
		array_descriptions[ID_TWIND_SHORT] = r.getString(R.string.wind_avgerage);
		array_descriptions[ID_TWIND_LONG] = "1h " + r.getString(R.string.wind_avgerage);
		array_descriptions[ID_TEST] = "Test";
		array_descriptions[ID_RBRG] = r.getString(R.string.title_rbrg);
		array_descriptions[ID_MNAME] = r.getString(R.string.mark_name);
		array_descriptions[ID_DPT] = r.getString(R.string.descr_depth);
		array_descriptions[ID_TRAIN_TWD] = r.getString(R.string.descr_training_twd);
		array_descriptions[ID_TRAIN_TWD_MARK] = r.getString(R.string.descr_training_twd_mark);
		array_descriptions[ID_TRAIN_GPS] = r.getString(R.string.descr_training_gps);
		array_descriptions[ID_TRAIN_GPS_MARK] = r.getString(R.string.descr_training_gps_mark);
		array_descriptions[ID_TARGET_WIND_VMG] = r.getString(R.string.descr_target_wind_vmg);
		array_descriptions[ID_TARGET_WIND_SPD] = r.getString(R.string.descr_target_wind_speed);
		array_descriptions[ID_AWA] = r.getString(R.string.title_awa);
		array_descriptions[ID_TWA] = r.getString(R.string.title_twa);
		array_descriptions[ID_TWD] = r.getString(R.string.title_twd);
		array_descriptions[ID_TTB] = r.getString(R.string.title_ttb);
		array_descriptions[ID_PEF] = r.getString(R.string.title_pef);

		// Index order follows the unit suffixes: 0 knots, 1 m/s, 2 km/h, 3 ft/s.
		array_speedunits[0] = r.getString(R.string.speed_kn) + " (kn)";
		array_speedunits[1] = r.getString(R.string.speed_ms) + " (m/s)";
		array_speedunits[2] = r.getString(R.string.speed_kmh) + " (km/h)";
		array_speedunits[3] = r.getString(R.string.speed_fts) + " (ft/s)";

		// Each entry pairs a long distance unit with a short one, for example index 1 combines
		// nautical miles with feet.
		array_distanceunits[0] = r.getString(R.string.distance_nm) + ", " + r.getString(R.string.distance_m);
		array_distanceunits[1] = r.getString(R.string.distance_nm) + ", " + r.getString(R.string.distance_ft);
		array_distanceunits[2] = r.getString(R.string.distance_km) + ", " + r.getString(R.string.distance_m);
		array_distanceunits[3] = r.getString(R.string.distance_mi) + ", " + r.getString(R.string.distance_ft);

		array_skins[0] = r.getString(R.string.skin_default);
		array_skins[1] = r.getString(R.string.skin_night);
		array_skins[2] = r.getString(R.string.skin_bw);
		array_skins[3] = r.getString(R.string.skin_wb);

		// array_noyes and array_yesno hold the same two strings in opposite order, so index 0
		// means no in the first and yes in the second.
		array_noyes[0] = r.getString(R.string.no);
		array_noyes[1] = r.getString(R.string.yes);

		array_yesno[0] = r.getString(R.string.yes);
		array_yesno[1] = r.getString(R.string.no);

		array_heading[0] = r.getString(R.string.heading_true);
		array_heading[1] = r.getString(R.string.heading_magnetic);

		array_format[0] = r.getString(R.string.degrees1short);
		array_format[1] = r.getString(R.string.degrees2short);
		array_format[2] = r.getString(R.string.degrees3short);

		// Indexed by ordinal, so these assignments follow the declaration order of Sensors rather
		// than fixed numbers.
		array_sensors[Sensors.GPS.ordinal()] = r.getString(R.string.sensor_gps);
		array_sensors[Sensors.BLE.ordinal()] = r.getString(R.string.sensor_datalinker);
        array_sensors[Sensors.TCP.ordinal()] = r.getString(R.string.sensor_tcp);
        array_sensors[Sensors.UDP.ordinal()] = r.getString(R.string.sensor_udp);
		array_sensors[Sensors.USB.ordinal()] = r.getString(R.string.sensor_usb);
		array_sensors[Sensors.SGK.ordinal()] = r.getString(R.string.sensor_sgk);
		array_sensors[Sensors.STM.ordinal()] = r.getString(R.string.sensor_stm);
		array_sensors[Sensors.CAL.ordinal()] = r.getString(R.string.sensor_calypso);

		array_lines[0] = r.getString(R.string.line_single);
		array_lines[1] = r.getString(R.string.line_double);
		array_lines[2] = r.getString(R.string.line_triple);
	}

	/**
	 * Copies every stored value into its field, using the matching default when a key is absent.
	 * The getter type must match how each key was written, because SharedPreferences throws
	 * ClassCastException when a key holds another type. nextmarkdistance, closespeed_start and
	 * windspeed are therefore read as strings and converted, while the lostspeed values are read
	 * with getFloat.
	 */
	public void setSharedPreferences() {
		//get all preferences and put them into variables
		logging = sharedPreferences.getInt("logging", default_logging);
		tracking = sharedPreferences.getInt("tracking", default_tracking);
		tackangle = sharedPreferences.getInt("tackangle", default_tackangle);
		jibeangle = sharedPreferences.getInt("jibeangle", default_jibeangle);
		countdown = sharedPreferences.getInt("countdown", default_countdown);
		skin = sharedPreferences.getInt("skin", default_skin);
		mapline = sharedPreferences.getInt("mapline", default_mapline);
		// With no stored value, the float default is turned into a string with
		// Converter.floatToString and then parsed back with stringToFloat.
		nextmarkdistance = Converter.stringToFloat(sharedPreferences.getString("nextmarkdistance", Converter.floatToString(default_nextmarkdistance)));
		heading = sharedPreferences.getInt("heading", default_heading);
		gpsinterval = sharedPreferences.getInt("gpsinterval", default_gpsinterval);
		compassinterval = sharedPreferences.getInt("compassinterval", default_compassinterval);
		laginterval = sharedPreferences.getInt("laginterval", default_laginterval);
		windinterval = sharedPreferences.getInt("windinterval", default_windinterval);
		resetinterval = sharedPreferences.getInt("resetinterval", default_resetinterval);
		closedirection_start = sharedPreferences.getInt("closedirection_start", default_closedirection_start);
		closespeed_start = Converter.stringToFloat(sharedPreferences.getString("closespeed_start", Converter.floatToString(default_closespeed_start)));
		closepolar_start = sharedPreferences.getInt("closepolar_start", default_closepolar_start);
		distanceUnits = sharedPreferences.getInt("distanceunits", default_distanceunits);
		speedUnits = sharedPreferences.getInt("speedunits", default_speedunits);
		// The field is named format but its key is "coordinateformat"; the default 1 selects the
		// second entry of array_format.
		format = sharedPreferences.getInt("coordinateformat", default_format);

		nmea_protocol = sharedPreferences.getInt("nmea_protocol", default_nmea_protocol);
		nmea_checksum = sharedPreferences.getInt("nmea_checksum", default_nmea_checksum);
		nmea_tcp_server = sharedPreferences.getString("nmea_tcp_server", default_nmea_tcp_server);
		nmea_tcp_port = sharedPreferences.getInt("nmea_tcp_port", default_nmea_tcp_port);
		nmea_tcp_path = sharedPreferences.getString("nmea_tcp_path", default_nmea_tcp_path);
		nmea_usb_baudrate = sharedPreferences.getInt("nmea_usb_baudrate", default_nmea_usb_baudrate);
		nmea_bt_address = sharedPreferences.getString("nmea_bt_address", default_nmea_bt_address);
		nmea_bt_name = sharedPreferences.getString("nmea_bt_name", default_nmea_bt_name);
		nmea_bt_baudrate = sharedPreferences.getInt("nmea_bt_baudrate", default_nmea_bt_baudrate);
		nmea_position = sharedPreferences.getInt("nmea_position", default_nmea_position);
		nmea_ground = sharedPreferences.getInt("nmea_ground", default_nmea_ground);
		nmea_boat = sharedPreferences.getInt("nmea_boat", default_nmea_boat);
		nmea_wind = sharedPreferences.getInt("nmea_wind", default_nmea_wind);
		nmea_depth = sharedPreferences.getInt("nmea_depth", default_nmea_depth);

		winddirection = sharedPreferences.getInt("winddirection", default_winddirection);
		windspeed = Converter.stringToFloat(sharedPreferences.getString("windspeed", Converter.floatToString(default_windspeed)));

		calibration_compass = sharedPreferences.getInt("calibration_compass", 0);
		calibration_wind = sharedPreferences.getInt("calibration_wind", 0);

		share_data = sharedPreferences.getInt("share_data", default_share_data);
		share_port = sharedPreferences.getInt("share_port", default_share_port);

		lostspeed_top = sharedPreferences.getFloat("lostspeed_top", default_lostspeed_top);
		lostspeed_bottom = sharedPreferences.getFloat("lostspeed_bottom", default_lostspeed_bottom);
		lostspeed_angle = sharedPreferences.getInt("lostspeed_angle", default_lostspeed_angle);
		lostspeed_time = sharedPreferences.getInt("lostspeed_time", default_lostspeed_time);

		chartId = sharedPreferences.getInt("chartId", 0);

		polarname = sharedPreferences.getString("polarname", "");
		polardata = sharedPreferences.getString("polardata", "");
		polarrecord = sharedPreferences.getInt("polarrecord", 0);

		// Reads one key per slot, named gadget_<group>_<slot>. For example, gadgets2 reads
		// gadget_2_0 to gadget_2_3, with ID_TRN, ID_VMG, ID_MARK and -1 as defaults.
		for (int i=0; i<gadgets1.length; i++) gadgets1[i] = sharedPreferences.getInt("gadget_1_" + i, default_gadgets1[i]);
		for (int i=0; i<gadgets2.length; i++) gadgets2[i] = sharedPreferences.getInt("gadget_2_" + i, default_gadgets2[i]);
		for (int i=0; i<gadgets3.length; i++) gadgets3[i] = sharedPreferences.getInt("gadget_3_" + i, default_gadgets3[i]);
		for (int i=0; i<gadgets4.length; i++) gadgets4[i] = sharedPreferences.getInt("gadget_4_" + i, default_gadgets4[i]);

		//InkBook specific default
		if (InkBookSDK.isInkBook()) {
			// Re-reading with another default changes only the fallback. A stored skin or
			// nmea_protocol still wins; only a device without those keys gets skin 3 and protocol
			// 2.
			skin = sharedPreferences.getInt("skin", 3);
			nmea_protocol = sharedPreferences.getInt("nmea_protocol", 2);
		}
	}


	//get the next recordID and store it as the last used one
	public int getNewRecordId() {
		// Reads the last used ID, increments it and commits synchronously before returning. The
		// first call on a fresh file returns 1, and each later call returns one more.
		SharedPreferences sp = getPreferences("");
		int recordid = sp.getInt("recordcount", 0);

		//set next recordId
		recordid++;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("recordcount", recordid);
		editor.commit();

		return recordid;
	}

	//load or save route
	public void saveRoute(ArrayList<RouteItem> list) {
		// Each route entry keeps only its type and the indexes of its left and right marks, all
		// stored as strings. The marks themselves live in the "_marks" file, so a route only
		// resolves against a matching mark list.
		String prefix = "_route";

		SharedPreferences.Editor editor = getEditor(prefix);
		// The count and the entries go through the same editor and are committed together. Keys
		// from a longer earlier route stay in the file, but loadRoute stops at route_count.
		editor.putInt("route_count", list.size());

		for (int i=0; i<list.size(); i++) {
			RouteItem item = list.get(i);

			editor.putString("route_" + i + "_type", Integer.toString(item.getType()));
			editor.putString("route_" + i + "_left", Integer.toString(item.getLeftIndex()));
			editor.putString("route_" + i + "_right", Integer.toString(item.getRightIndex()));

			item.Debug("save");
		}
		editor.commit();
	}

	//resolve a mark's position from its reference mark, recursively
	private boolean fixReferenceMark(int index, ArrayList<MarkItem> list) {
		// Returns whether the mark at index has a usable position. isChecked records a visit, so a
		// second visit returns the stored isFixed flag instead of recursing, which stops a
		// reference cycle from recursing without end. A mark with reference index -1 counts as
		// fixed.
		boolean result = true;

		MarkItem markitem = list.get(index);

		if (markitem.isChecked) {
			result = markitem.isFixed;
		} else {
			markitem.isChecked = true;

			int referenceIndex = markitem.getReferenceIndex();

			if (referenceIndex != -1) {
				// The reference chain is resolved first. For example, if mark 2 references mark 0
				// and mark 0 has index -1, mark 0 becomes fixed and then mark 2 does too. A
				// reference of 5 in a list of three fails the range check before any recursion.
				markitem.isFixed = referenceIndex >= 0 && referenceIndex < list.size() && fixReferenceMark(referenceIndex, list);

				if (markitem.isFixed && referenceIndex<list.size()) {
					MarkItem referenceItem = list.get(referenceIndex);
					// The derived position is the reference mark's location moved by this mark's
					// stored bearing and distance. It overwrites the mark's own coordinates.
					Location location = Formulas.getLocationByBearingAndDistance(referenceItem.getLocation(), markitem.getReferenceBearing(), markitem.getReferenceDistance());
					markitem.setLatitude(location.getLatitude());
					markitem.setLongitude(location.getLongitude());
				} else {
					// A mark that cannot be resolved gets coordinates 0,0 and reports false to any
					// mark that references it.
					markitem.setLatitude(0d);
					markitem.setLongitude(0d);

					result = false;
				}
			} else {
				markitem.isFixed = true;
			}
		}

		return result;
	}

	public void saveMarks(ArrayList<MarkItem> list) {
		String prefix = "_marks";

		// Writes the indexed layout that loadMarks reads back. Latitude, longitude and reference
		// distance go through Converter as strings, since SharedPreferences has no double type.
		SharedPreferences.Editor editor = getEditor(prefix);
		editor.putInt("count_marks", list.size());

		for (int i=0; i<list.size(); i++) {
			MarkItem item = list.get(i);

			//fix references marks
			if (item.getReferenceIndex() != -1) {
				// Resolving before writing means a referencing mark is stored with its derived
				// latitude and longitude, or with 0,0 when its chain cannot be resolved. Marks
				// later in the list may be resolved here through recursion before their own turn.
				fixReferenceMark(i, list);
			}

			editor.putString("mark_" + i + "_name", item.getName());
			editor.putString("mark_" + i + "_latitude", Converter.doubleToString(item.getLatitude()));
			editor.putString("mark_" + i + "_longitude", Converter.doubleToString(item.getLongitude()));
			editor.putInt("mark_" + i + "_id", item.getOnlineId());
			editor.putInt("mark_" + i + "_referenceIndex", item.getReferenceIndex());
			editor.putInt("mark_" + i + "_referenceCourse", item.getReferenceBearing());
			editor.putString("mark_" + i + "_referenceDistance", Converter.doubleToString(item.getReferenceDistance()));
		}
		editor.commit();
	}

	public ArrayList<MarkItem> loadMarks() {
		String prefix = "_marks";

		// Loaded coordinates are the ones saved, so positions of referencing marks are not
		// recomputed here.
		SharedPreferences sp = getPreferences(prefix);
		Resources r = context.getResources();

		ArrayList<MarkItem> list = new ArrayList<MarkItem>();

		// count_marks is read again on each pass of the loop; a missing count gives an empty list.
		for (int i=0; i<sp.getInt("count_marks", 0); i++) {
			String latitude = "0";
			String longitude = "0";
			String distance = "0";
			// getString throws ClassCastException when a key holds a non-string value, and in that
			// case latitude and longitude fall back to "0".
			try {
				latitude = sp.getString("mark_" + i + "_latitude", "0");
				longitude = sp.getString("mark_" + i + "_longitude", "0");
				distance = sp.getString("mark_" + i + "_referenceDistance", "0");
			} catch (Exception e) {
				latitude = "0";
				longitude = "0";
			}

			MarkItem item = new MarkItem();

			// A missing name defaults to the mark resource string plus a one-based number, so
			// index 0 gets the mark label followed by 1.
			item.setName(sp.getString("mark_" + i + "_name", r.getString(R.string.mark) + " " + (i+1)));
			item.setLatitude(Converter.stringToDouble(latitude));
			item.setLongitude(Converter.stringToDouble(longitude));
			item.setOnlineId(sp.getInt("mark_" + i + "_id", 0));
			// -1 means the mark has no reference, which is the value fixReferenceMark and
			// saveMarks test for.
			item.setReferenceIndex(sp.getInt("mark_" + i + "_referenceIndex", -1));
			item.setReferenceBearing(sp.getInt("mark_" + i + "_referenceCourse", 0));
			item.setReferenceDistance(Converter.stringToFloat(distance));

			list.add(item);
		}
		return list;
	}

	public ArrayList<RouteItem> loadRoute() {
		// Marks are loaded first so that the stored indices can be turned into MarkItem objects.
		ArrayList<MarkItem> markitems = loadMarks();

		String prefix = "_route";
		SharedPreferences sp = getPreferences(prefix);

		ArrayList<RouteItem> list = new ArrayList<RouteItem>();

		for (int i=0; i<sp.getInt("route_count", 0); i++) {
			int type = 0;
			int left = -1;
			int right = -1;

			// Values were saved as strings. A non-numeric or wrong-typed value lands in the catch,
			// which sets type to 0 and left to -1.
			try {
				String stype = sp.getString("route_" + i + "_type", "0");
				type = Integer.parseInt(stype);

				String sleft = sp.getString("route_" + i + "_left", "0");
				left = Integer.parseInt(sleft);

				String sright = sp.getString("route_" + i + "_right", "0");
				right = Integer.parseInt(sright);
			} catch (Exception e) {
				type = 0;
				left = -1;
			}

			MarkItem leftitem = new MarkItem();
			// An index outside the mark list gives a null mark, but the raw index is still passed
			// on to setLeftMark and setRightMark.
			if (left>=0 && left<markitems.size()) leftitem = markitems.get(left);
			else leftitem = null;

			MarkItem rightitem = new MarkItem();
			if (right>=0 && right<markitems.size()) rightitem = markitems.get(right);
			else rightitem = null;

			RouteItem item = new RouteItem();
			item.setType(type);
			item.setLeftMark(left, leftitem);
			item.setRightMark(right, rightitem);

			item.Debug("read");

			list.add(item);
		}

		//check for empty list
		if (list.size() == 0) {
			// The result always has at least two entries. With nothing stored, it gets a blank
			// start and a blank finish, neither with marks.
			list.add(new RouteItem(0, -1, null, -1, null));
			list.add(new RouteItem(0, -1, null, -1, null));
		} else if (list.size() == 1) {
			// A single stored entry becomes the start, forced to type 0, and a blank finish is
			// added after it.
			list.get(0).setType(0);
			list.add(new RouteItem(0, -1, null, -1, null));
		} else {
			// With two or more entries, only the inner ones keep their stored type; for example,
			// types 1, 2, 1 load as 0, 2, 0.
			list.get(0).setType(0); //start is single
			list.get(list.size()-1).setType(0); //finish is single
		}
		return list;
	}

	//load or save HistoryItem
	public void saveHistoryItem(int index, HistoryItem item) {
		// Reads the current count from the file and writes through a separate editor on the same
		// file. The count grows only when index equals it: with count 3, index 3 makes it 4, index
		// 1 overwrites that entry and leaves 3, and index 5 writes keys outside the count.
		SharedPreferences sp = getPreferences("_history");
		SharedPreferences.Editor editor = getEditor("_history");

		editor.putString("history_" + index + "_filename", item.filename);
		editor.putLong("history_" + index + "_timestart", item.timestart);
		editor.putLong("history_" + index + "_timefinish", item.timefinish);
		editor.putFloat("history_" + index + "_distance", item.distance);
		editor.putBoolean("history_" + index + "_uploaded", item.uploaded);
		editor.putBoolean("history_" + index + "_current", item.current);

		//appending a new item grows the count
		if (index == sp.getInt("count", 0)) editor.putInt("count", index + 1);
		editor.commit();
	}

	public HistoryItem loadHistoryItem(int index) {
		String prefix = "_history";

		SharedPreferences sp = getPreferences(prefix);
		HistoryItem item = new HistoryItem();

		// Indexes out of range, negatives included, return a new HistoryItem that nothing from the
		// file has touched.
		if (index>=0 && index<sp.getInt("count", 0)) {
			item.filename = sp.getString("history_" + index + "_filename", "");
			item.timestart = sp.getLong("history_" + index + "_timestart", 0l);
			item.timefinish = sp.getLong("history_" + index + "_timefinish", 0l);
			item.distance = sp.getFloat("history_" + index + "_distance", 0f);
			item.uploaded = sp.getBoolean("history_" + index + "_uploaded", false);
			item.current = sp.getBoolean("history_" + index + "_current", false);
		}

		return item;
	}

	public void saveHistoryList(ArrayList<HistoryItem> list) {
		String prefix = "_history";

		SharedPreferences.Editor editor = getEditor(prefix);
		// Rewrites the count and every entry from the list. Entries beyond a smaller new count
		// stay in the file, but loadHistoryList and loadHistoryItem never read past count.
		editor.putInt("count", list.size());

		for (int i=0; i<list.size(); i++) {
			HistoryItem item = list.get(i);

			editor.putString("history_" + i + "_filename", item.filename);
			editor.putLong("history_" + i + "_timestart", item.timestart);
			editor.putLong("history_" + i + "_timefinish", item.timefinish);
			editor.putFloat("history_" + i + "_distance", item.distance);
			editor.putBoolean("history_" + i + "_uploaded", item.uploaded);
			editor.putBoolean("history_" + i + "_current", item.current);
		}
		editor.commit();
	}

	public ArrayList<HistoryItem> loadHistoryList() {
		String prefix = "_history";

		SharedPreferences sp = getPreferences(prefix);
		ArrayList<HistoryItem> list = new ArrayList<HistoryItem>();

		// Reads exactly count entries, with the same keys and defaults as loadHistoryItem.
		for (int i=0; i<sp.getInt("count", 0); i++) {
			HistoryItem item = new HistoryItem();
			item.filename = sp.getString("history_" + i + "_filename", "");
			item.timestart = sp.getLong("history_" + i + "_timestart", 0l);
			item.timefinish = sp.getLong("history_" + i + "_timefinish", 0l);
			item.distance = sp.getFloat("history_" + i + "_distance", 0f);
			item.uploaded = sp.getBoolean("history_" + i + "_uploaded", false);
			item.current = sp.getBoolean("history_" + i + "_current", false);

			list.add(item);
		}
		return list;
	}

	//load or save ChartItem
	public void saveChartList(ArrayList<ChartItem> list) {
		String prefix = "_chart";

		SharedPreferences.Editor editor = getEditor(prefix);

		// The key name "count" is also used in "_history", but the two lists never clash because
		// each has its own file.
		editor.putInt("count", list.size());

		for (int i=0; i<list.size(); i++) {
			ChartItem item = list.get(i);

			editor.putInt("chart_" + i + "_id", item.id);
			editor.putString("chart_" + i + "_name", item.name);
			editor.putString("chart_" + i + "_size", item.size);
			editor.putInt("chart_" + i + "_cols", item.cols);
			editor.putInt("chart_" + i + "_rows", item.rows);
			// Both corners and the offset are stored as strings through Converter, since
			// SharedPreferences has no double type.
			editor.putString("chart_" + i + "_lat1", Converter.doubleToString(item.corner1.getLatitude()));
			editor.putString("chart_" + i + "_lng1", Converter.doubleToString(item.corner1.getLongitude()));
			editor.putString("chart_" + i + "_lat2", Converter.doubleToString(item.corner2.getLatitude()));
			editor.putString("chart_" + i + "_lng2", Converter.doubleToString(item.corner2.getLongitude()));
			editor.putString("chart_" + i + "_offset", Converter.doubleToString(item.offset));
		}
		editor.commit();
	}

	public ArrayList<ChartItem> loadChartList() {
		String prefix = "_chart";

		SharedPreferences sp = getPreferences(prefix);
		ArrayList<ChartItem> list = new ArrayList<ChartItem>();

		for (int i=0; i<sp.getInt("count", 0); i++) {
			// Missing numeric fields fall back to 0 and missing names and sizes to empty strings.
			// Missing coordinates and offset become "0" before conversion.
			int id = sp.getInt("chart_" + i + "_id", 0);
			String name = sp.getString("chart_" + i + "_name", "");
			String size = sp.getString("chart_" + i + "_size", "");
			int cols = sp.getInt("chart_" + i + "_cols", 0);
			int rows = sp.getInt("chart_" + i + "_rows", 0);
			String corner1latitude = sp.getString("chart_" + i + "_lat1", "0");
			String corner1longitude = sp.getString("chart_" + i + "_lng1", "0");
			String corner2latitude = sp.getString("chart_" + i + "_lat2", "0");
			String corner2longitude = sp.getString("chart_" + i + "_lng2", "0");
			String offset = sp.getString("chart_" + i + "_offset", "0");

			// The constructor receives the corner values as doubles; saveChartList writes them
			// back from corner1 and corner2.
			ChartItem item = new ChartItem(id, name, size, cols, rows, Converter.stringToDouble(corner1latitude), Converter.stringToDouble(corner1longitude), Converter.stringToDouble(corner2latitude), Converter.stringToDouble(corner2longitude), Converter.stringToDouble(offset));

			list.add(item);
		}
		return list;
	}

	/**
	 * The position of each constant is its index in array_sensors, so reordering or inserting
	 * constants changes which label each sensor shows.
	 */
	public enum Sensors {
		GPS,
        BLE,
        TCP,
        UDP,
		USB,
        SGK,
        STM,
        CAL;
	}

}
