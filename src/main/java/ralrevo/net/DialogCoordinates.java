/*
 * Lets the user edit a mark's name and position, either typed as degrees (plus minutes and
 * seconds, depending on settings.format) or as a bearing and distance from a reference point,
 * which is the current location or a saved mark. onCreate fills the views from the extras Bundle.
 * loadSpinner must run before the bearing block, because that block reads marks. The Save handler
 * reads the views back through getLatitude, getLongitude, getBearing and getDistance. When
 * settings.heading is 1 it converts magnetic bearings to true ones, then returns the same Bundle,
 * updated, as the result. A repeating handler task refreshes the current-location spinner entry
 * every second until onDestroy.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import items.Converter;
import items.Formulas;
import items.ListItem;
import items.MarkItem;

import java.util.ArrayList;
import java.util.Date;

public class DialogCoordinates extends Activity {

	private Settings settings;
	private Resources res;

	/**
	 * Extras Bundle received from the caller; Save writes into it and returns it, so keys it does
	 * not touch (such as "map") go back unchanged.
	 */
	private Bundle data;
	private TextView inputMark;
	private TextView inputLatitudeDegrees;
	private TextView inputLatitudeMinutes;
	private TextView inputLatitudeSeconds;
	private TextView inputLongitudeDegrees;
	private TextView inputLongitudeMinutes;
	private TextView inputLongitudeSeconds;
	private Button buttonGPS;
	private Button buttonMap;

	/**
	 * Entry 0 is the current location with id "-1"; the others carry the index into marks as their
	 * id.
	 */
	private Spinner inputReferenceMark;
	private ArrayList<ListItem> markItems;
	private ArrayList<MarkItem> marks;
	private CheckBox checkByRef;
	private TextView inputReferenceBearing;
	private TextView inputReferenceDistance;
	/**
	 * -1 means the current location is the reference; otherwise it is an index into marks.
	 */
	private int referenceIndex = -1;
	private TextView textBearing;

	private ListAdapter listAdapter;

	private RalreVo application;
	private Handler statusHandler = new Handler();
	/**
	 * Re-posts itself every 1000 ms; the first run is posted at the end of onCreate and removed in
	 * onDestroy.
	 */
	private Runnable statusTask = new Runnable() {
		public void run() {
			DialogCoordinates.this.checkLocationStatus();
			DialogCoordinates.this.statusHandler.postDelayed(DialogCoordinates.this.statusTask, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RalreVo) RalreVo.getContext();
		res = getResources();

		//settings
		settings = new Settings(this);
		// Format 0 shows degrees only, 1 adds minutes and 2 adds seconds, so the minute and second
		// views exist only in those layouts.
		if (settings.format == 0)
			setContentView(R.layout.add_mark);
		else if (settings.format == 1)
			setContentView(R.layout.add_mark2);
		else if (settings.format == 2)
			setContentView(R.layout.add_mark3);
		
		//data
		Intent intent = getIntent();
		data = intent.getExtras();
		inputMark = (TextView)findViewById(R.id.inputMark);
		inputMark.setText(data.getString("name"));
		inputLatitudeDegrees = (TextView)findViewById(R.id.inputLatitudeDegrees);
		inputLongitudeDegrees = (TextView)findViewById(R.id.inputLongitudeDegrees);
		// Each view gets its own part of the same decimal value from the formatter, so together
		// they show one coordinate.
		inputLatitudeDegrees.setText(settings.formatter.formatCoordinatesDegrees(data.getDouble("latitude")));
		inputLongitudeDegrees.setText(settings.formatter.formatCoordinatesDegrees(data.getDouble("longitude")));
		// The minute and second fields stay null in lower formats, so every use of them is guarded
		// by the same format test.
		if (settings.format == 1 || settings.format == 2) {
			inputLatitudeMinutes = (TextView)findViewById(R.id.inputLatitudeMinutes);
			inputLongitudeMinutes = (TextView)findViewById(R.id.inputLongitudeMinutes);
			inputLatitudeMinutes.setText(settings.formatter.formatCoordinatesMinutes(data.getDouble("latitude")));
			inputLongitudeMinutes.setText(settings.formatter.formatCoordinatesMinutes(data.getDouble("longitude")));
		}
		if (settings.format == 2) {
			inputLatitudeSeconds = (TextView)findViewById(R.id.inputLatitudeSeconds);
			inputLongitudeSeconds = (TextView)findViewById(R.id.inputLongitudeSeconds);
			inputLatitudeSeconds.setText(settings.formatter.formatCoordinatesSeconds(data.getDouble("latitude")));
			inputLongitudeSeconds.setText(settings.formatter.formatCoordinatesSeconds(data.getDouble("longitude")));
		}
		checkByRef = (CheckBox)findViewById(R.id.checkByReference);
		// The change listener is attached later, so restoring the state here does not call
		// checkInputType.
		checkByRef.setChecked(data.getBoolean("byref", false));

		//buttons
		buttonGPS = (Button)findViewById(R.id.btnCopyGPS);
		buttonGPS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Overwrites the typed coordinates with the last fix held by the application,
				// split in the active format.
				Location location = application.getLastLocation();
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				inputLatitudeDegrees.setText(settings.formatter.formatCoordinatesDegrees(latitude));
				inputLongitudeDegrees.setText(settings.formatter.formatCoordinatesDegrees(longitude));
				if (settings.format == 1 || settings.format == 2) {
					inputLatitudeMinutes.setText(settings.formatter.formatCoordinatesMinutes(latitude));
					inputLongitudeMinutes.setText(settings.formatter.formatCoordinatesMinutes(longitude));
				}
				if (settings.format == 2) {
					inputLatitudeSeconds.setText(settings.formatter.formatCoordinatesSeconds(latitude));
					inputLongitudeSeconds.setText(settings.formatter.formatCoordinatesSeconds(longitude));
				}
			}
		});
		buttonMap = (Button)findViewById(R.id.btnMapCenter);
		buttonMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// "map" holds a nested Bundle with latitude and longitude; the button is only
				// shown when it exists.
				if (data.containsKey("map")) {
					Bundle extras = data.getBundle("map");
					double latitude = extras.getDouble("latitude");
					double longitude = extras.getDouble("longitude");
					inputLatitudeDegrees.setText(settings.formatter.formatCoordinatesDegrees(latitude));
					inputLongitudeDegrees.setText(settings.formatter.formatCoordinatesDegrees(longitude));
					if (settings.format == 1 || settings.format == 2) {
						inputLatitudeMinutes.setText(settings.formatter.formatCoordinatesMinutes(latitude));
						inputLongitudeMinutes.setText(settings.formatter.formatCoordinatesMinutes(longitude));
					}
					if (settings.format == 2) {
						inputLatitudeSeconds.setText(settings.formatter.formatCoordinatesSeconds(latitude));
						inputLongitudeSeconds.setText(settings.formatter.formatCoordinatesSeconds(longitude));
					}
				}
			}
		});
		if (data.containsKey("map"))
			buttonMap.setVisibility(View.VISIBLE);

		checkByRef.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkInputType();
			}
		});

		// A stored reference index switches to by-reference mode; if the box was unchecked, the
		// listener then runs checkInputType.
		referenceIndex  = data.getInt("referenceIndex", -1);
		if (referenceIndex >= 0)
			checkByRef.setChecked(true);

		inputReferenceMark = (Spinner)findViewById(R.id.inputReference);
		inputReferenceMark.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				ListItem item = (ListItem)parent.getItemAtPosition(position);
				// Item ids are index strings, so parsing gives -1 for the current location or a
				// marks index.
				onSelectReference(Integer.parseInt(item.id));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		loadSpinner();

		textBearing = (TextView)findViewById(R.id.textBearing);
		// Heading 0 means bearings are shown as true (N); any other value means magnetic (M).
		if (settings.heading == 0)
			textBearing.setText(res.getString(R.string.title_brg) + " (N)");
		else
			textBearing.setText(res.getString(R.string.title_brg) + " (M)");
		inputReferenceBearing = (TextView)findViewById(R.id.inputBearing);
		if (settings.heading == 0) {
			inputReferenceBearing.setText(settings.formatter.formatDouble0(data.getInt("referenceBearing", 0)));
		}
		else {
			// The stored bearing is true. For a mark reference it is shown as magnetic by
			// subtracting the declination at that mark; e.g. stored 100 with declination 4.3 gives
			// 100 - 4 = 96. With the current location as reference it is shown unconverted.
			int value = data.getInt("referenceBearing", 0); //true
			//translate true bearing to magnetic bearing (Azimuth)
			if (referenceIndex != -1) {
				MarkItem mark = marks.get(referenceIndex);
				if (mark != null) {
					// Declination at sea level (altitude 0) for the current time.
					GeomagneticField geomagneticField = new GeomagneticField((float)mark.getLatitude(), (float)mark.getLongitude(), (float)0.0, (new Date()).getTime());
					value = value - Math.round(geomagneticField.getDeclination());
				}
			}
			inputReferenceBearing.setText(settings.formatter.formatDouble0(value));
		}

		TextView textDistance = (TextView)findViewById(R.id.textDistance);
		textDistance.setText(res.getString(R.string.title_distance) + " (" + settings.formatter.getDistanceUnitsLong() + ")");
		inputReferenceDistance = (TextView)findViewById(R.id.inputDistance);
		// formatDistanceLong turns the stored value into display units; getDistance reverses this
		// with deformatDistanceLong.
		inputReferenceDistance.setText(settings.formatter.formatDistanceLong(data.getFloat("referenceDistance", 0)));

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every input is first normalised into a string; the branches below may replace
				// latitude, longitude or bearing before they are stored.
				String strLatitude = getLatitude();
				String strLongitude = getLongitude();
				String strBearing = getBearing();
				String strDistance = getDistance();

				data.putString("name", inputMark.getText().toString());
				if (checkByRef.isChecked()) {
					data.putInt("referenceIndex", referenceIndex);
					if (settings.heading == 1) {
						// Magnetic bearing from the current fix: adding the local declination
						// gives the true bearing (96 + 4 = 100), and the projected target replaces
						// the typed coordinates.
						if (referenceIndex == -1) {	//using current location as reference point
							Location loc = application.getLastLocation();
							//translate magnetic bearing (Azimuth) to true bearing
							GeomagneticField geomagneticField = new GeomagneticField((float)loc.getLatitude(), (float)loc.getLongitude(), (float)0.0, (new Date()).getTime());
							int bearing = Converter.stringToInt(strBearing);
							bearing += Math.round(geomagneticField.getDeclination());
							float distance = Converter.stringToFloat(strDistance);
							Location target =  Formulas.getLocationByBearingAndDistance(loc, bearing, distance);
							strLatitude = settings.formatter.formatDouble8(target.getLatitude());
							strLongitude = settings.formatter.formatDouble8(target.getLongitude());
						}
						else {
							// With a mark as reference, only the bearing is turned into a true
							// one; latitude and longitude stay as read from the disabled fields.
							MarkItem mark = marks.get(referenceIndex);
							if (mark != null) {
								GeomagneticField geomagneticField = new GeomagneticField((float)mark.getLatitude(), (float)mark.getLongitude(), (float)0.0, (new Date()).getTime());
								int bearing = Converter.stringToInt(strBearing);
								bearing += Math.round(geomagneticField.getDeclination());
								strBearing = settings.formatter.formatDouble0(bearing);
							}
						}
					}
					else {
						// True bearing from the current fix: the target is projected directly,
						// with no declination step.
						if (referenceIndex == -1) {	//entered latitude and longitude don't matter
							Location loc = application.getLastLocation();
							int bearing = Converter.stringToInt(strBearing);
							float distance = Converter.stringToFloat(strDistance);
							Location target =  Formulas.getLocationByBearingAndDistance(loc, bearing, distance);
							strLatitude = settings.formatter.formatDouble8(target.getLatitude());
							strLongitude = settings.formatter.formatDouble8(target.getLongitude());
						}
					}
				}
				else
					data.putInt("referenceIndex", -1);
				// The strings are parsed back into numbers, so the Bundle always carries numeric
				// values in stored units.
				data.putDouble("latitude", Converter.stringToDouble(strLatitude));
				data.putDouble("longitude", Converter.stringToDouble(strLongitude));
				data.putInt("referenceBearing", Converter.stringToInt(strBearing));
				data.putFloat("referenceDistance", Converter.stringToFloat(strDistance));
				Intent mIntent = new Intent();
				mIntent.putExtras(data);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns no data, only the result code.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// The first location check runs 100 ms after creation; after that statusTask repeats every
		// second.
		statusHandler.postDelayed(statusTask, 100);
	}

	/**
	 * When the application reports a location, this rewrites the value text of spinner item 0 with
	 * the formatted fix and refreshes the adapter. It returns the status, which the runnable
	 * ignores.
	 */
	private boolean checkLocationStatus() {
		boolean status = application.getLocationStatus();
		if (status) {
			//get current location
			Location loc = application.getLastLocation();
			ListItem item = markItems.get(0);
			item.value = settings.formatter.formatCoordinatesFull(loc.getLatitude(), loc.getLongitude());
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged(); //refresh list
			}
		}
		return status;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service is bound only while the activity is in the foreground.
		application.doBindService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		application.doUnbindService();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback stops statusTask from re-posting itself after the activity
		// is gone.
		statusHandler.removeCallbacks(statusTask);
		super.onDestroy();
	}

	/**
	 * Builds a decimal latitude from the degree, minute and second fields, treating empty fields
	 * as 0. The sign comes from the degrees, and a typed "-0" still counts as negative. So "-12",
	 * 30 min and 36 s give -12 - 0.5 - 0.01 = -12.51, and "-0" with 30 min gives -0.5. The result
	 * is clamped to ±90 and formatted with 8 decimals.
	 */
	private String getLatitude() {
		double sign = 1.0;
		double latitude = 0.0;
		double minutes = 0.0;
		double seconds = 0.0;
		String strLatitude = inputLatitudeDegrees.getText().toString();
		if (strLatitude.compareTo("") == 0)
			latitude = 0;
		else
			latitude = Converter.stringToDouble(strLatitude);
		if (latitude < 0)
			sign = -1.0;
		else if (strLatitude.startsWith("-") && latitude == 0)
			sign = -1.0;
		if (settings.format > 0) {
			strLatitude = inputLatitudeMinutes.getText().toString();
			if (strLatitude.compareTo("") == 0)
				minutes = 0;
			else
				minutes = Converter.stringToDouble(strLatitude);
			latitude = latitude + sign * minutes/60.0; //add minutes
		}
		if (settings.format > 1) {
			strLatitude = inputLatitudeSeconds.getText().toString();
			if (strLatitude.compareTo("") == 0)
				seconds = 0;
			else
				seconds = Converter.stringToDouble(strLatitude);
			latitude = latitude + sign * seconds/3600.0; //add seconds
		}
		if (latitude > 90)
			latitude = 90;
		if (latitude < -90)
			latitude = -90;
		return settings.formatter.formatDouble8(latitude);
	}
	
	/**
	 * Same combination as getLatitude, but clamped to ±180; e.g. "-0", 0 min and 36 s give -0.01.
	 */
	private String getLongitude() {
		double sign = 1.0;
		double longitude = 0.0;
		double minutes = 0.0;
		double seconds = 0.0;
		String strLongitude = inputLongitudeDegrees.getText().toString();
		if (strLongitude.compareTo("") == 0)
			longitude = 0;
		else
			longitude = Converter.stringToDouble(strLongitude);
		if (longitude < 0)
			sign = -1.0;
		else if (strLongitude.startsWith("-") && longitude == 0)
			sign = -1.0;
		if (settings.format > 0) {
			strLongitude = inputLongitudeMinutes.getText().toString();
			if (strLongitude.compareTo("") == 0)
				minutes = 0;
			else
				minutes = Converter.stringToDouble(strLongitude);
			longitude = longitude + sign * minutes/60.0; //add minutes
		}
		if (settings.format > 1) {
			strLongitude = inputLongitudeSeconds.getText().toString();
			if (strLongitude.compareTo("") == 0)
				seconds = 0;
			else
				seconds = Converter.stringToDouble(strLongitude);
			longitude = longitude + sign * seconds/3600.0; //add seconds
		}
		if (longitude > 180)
			longitude = 180;
		if (longitude < -180)
			longitude = -180;
		return settings.formatter.formatDouble8(longitude);
	}

	/**
	 * In by-reference mode, hides the GPS and map buttons, shows the reference inputs and disables
	 * the coordinate fields. Otherwise it reverses this, showing the map button only when a "map"
	 * extra exists.
	 */
	private void checkInputType() {
		View layoutByRef = findViewById(R.id.viewByReference);
		if (checkByRef.isChecked()) {
			buttonGPS.setVisibility(View.GONE);
			buttonMap.setVisibility(View.GONE);
			layoutByRef.setVisibility(View.VISIBLE);
			inputLatitudeDegrees.setEnabled(false);
			inputLongitudeDegrees.setEnabled(false);
			if (settings.format == 1 || settings.format == 2) {
				inputLatitudeMinutes.setEnabled(false);
				inputLongitudeMinutes.setEnabled(false);
			}
			if (settings.format == 2) {
				inputLatitudeSeconds.setEnabled(false);
				inputLongitudeSeconds.setEnabled(false);
			}
		}
		else {
			buttonGPS.setVisibility(View.VISIBLE);
			if (data.containsKey("map"))
				buttonMap.setVisibility(View.VISIBLE);
			layoutByRef.setVisibility(View.GONE);
			inputLatitudeDegrees.setEnabled(true);
			inputLongitudeDegrees.setEnabled(true);
			if (settings.format == 1 || settings.format == 2) {
				inputLatitudeMinutes.setEnabled(true);
				inputLongitudeMinutes.setEnabled(true);
			}
			if (settings.format == 2) {
				inputLatitudeSeconds.setEnabled(true);
				inputLongitudeSeconds.setEnabled(true);
			}
		}
	}

	/**
	 * An empty field counts as 0; the value is returned formatted with no decimals.
	 */
	private String getBearing() {
		double bearing = 0.0;
		String strBearing = inputReferenceBearing.getText().toString();
		if (strBearing.compareTo("") == 0)
			bearing = 0;
		else
			bearing = Converter.stringToDouble(strBearing);
		return settings.formatter.formatDouble0(bearing);
	}
	
	/**
	 * Turns the display-unit distance back into stored units and formats it with 2 decimals; an
	 * empty field gives 0.
	 */
	private String getDistance() {
		float distance = 0;
		String strDistance = inputReferenceDistance.getText().toString();
		if (strDistance.compareTo("") == 0)
			distance = 0;
		else {
			distance = Converter.stringToFloat(strDistance);
			distance = settings.formatter.deformatDistanceLong(distance);
		}
		return settings.formatter.formatDouble2(distance);
	}
	
	/**
	 * Rebuilds marks from settings, then the spinner list: a current-location entry whose value
	 * waits for a fix, then one entry per mark. Marks defined by reference get a separate icon.
	 * The selection is set to the entry whose id matches referenceIndex.
	 */
	private void loadSpinner() {
		marks = settings.loadMarks();
		markItems = new ArrayList<ListItem>();
		markItems.add(new ListItem("-1", res.getString(R.string.current_location), res.getString(R.string.waitinggps), R.drawable.modern_mark_undefined));
		if (marks != null) {
			for (int i = 0; i < marks.size(); i++) {
				MarkItem mark = marks.get(i);
				int image = R.drawable.modern_mark;
				if (mark.getReferenceIndex() != -1) //reference by other point (MarkItem)
					image = R.drawable.modern_mark_reference;
				markItems.add(new ListItem(Integer.toString(i), mark.getName(), 
						settings.formatter.formatCoordinatesFull(Double.valueOf(mark.getLatitude()), Double.valueOf(mark.getLongitude())), image));
			}
		}
		listAdapter = new ListAdapter(DialogCoordinates.this, R.layout.item_dropdown, markItems);
		inputReferenceMark.setAdapter(listAdapter);
		inputReferenceMark.setSelection(listAdapter.getPosition(Integer.toString(referenceIndex)));
	
	}

	/**
	 * Only records the choice; bearings and coordinates are recomputed at Save time.
	 */
	private void onSelectReference(int index) {
		//change current reference index
		referenceIndex = index;	//-1, marks
	}

}
