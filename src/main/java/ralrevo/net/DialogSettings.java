/*
 * Shows a settings screen as a list of rows, each pairing a label with a summary of the current
 * value, and sends a tap to a handler picked by the row's string id. A handler either flips a
 * value, opens another activity, or shows a number or choice dialog whose callback writes the
 * preference and calls redraw. redraw reloads Settings and rebuilds the whole adapter, and
 * onResume calls it, so changes made in other activities appear when this screen comes back. The
 * premium, trial and simulator flags come from the launching intent and are kept in fields.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talmetix.sdk.InkBookSDK;

import items.Converter;
import items.ListItem;

import java.util.ArrayList;

public class DialogSettings extends Activity {

	private RalreVo application;
	private Settings settings;
	private Resources res;
	/**
	 * Each of these three flags is read from an intent extra in onCreate and defaults to false
	 * when the extra is absent; only simulator is changed later, by onSimulator, and it is never
	 * written to preferences.
	 */
	private boolean premium = false;
	private boolean trial = false;
	private boolean simulator = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		application = (RalreVo)RalreVo.getContext();
		res = getResources();
		settings = new Settings(this);

		premium = getIntent().getBooleanExtra("premium", false);
		trial = getIntent().getBooleanExtra("trial", false);
		simulator = getIntent().getBooleanExtra("simulator", false);
		final ListView list = (ListView)findViewById(R.id.settingsList);
		// The ids compared below must match the ids given to ListItem in redraw; a row whose id
		// matches none of them does nothing when tapped.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
			{
				final ListItem i = (ListItem)parent.getItemAtPosition(position);
				if (i.id.compareTo("simulator") == 0)
				{
					onSimulator();
				}
				else if (i.id.compareTo("authentication") == 0)
				{
					onAuthentication();
				}
				else if (i.id.compareTo("privacy") == 0)
				{
					onPrivacy();
				}
				else if (i.id.compareTo("countdown") == 0)
				{
					onCountDown();
				}
				else if (i.id.compareTo("boat") == 0)
				{
					onBoat();
				}
				else if (i.id.compareTo("heading") == 0)
				{
					onHeading();
				}
				else if (i.id.compareTo("nmea") == 0)
				{
					onNmea();
				}
				else if (i.id.compareTo("nextmarkdistance") == 0)
				{
					onNextMarkDistance();
				}
				else if (i.id.compareTo("skin") == 0)
				{
					onSkin();
				}
				else if (i.id.compareTo("mapline") == 0)
				{
					onMapLine();
				}
				else if (i.id.compareTo("distanceunits") == 0)
				{
					onDistanceunits();
				}
				else if (i.id.compareTo("speedunits") == 0)
				{
					onSpeedunits();
				}
				else if (i.id.compareTo("coordinateformat") == 0)
				{
					onCoordinateFormat();
				}
				else if (i.id.compareTo("calibration") == 0)
				{
					onCalibration();
				}
				else if (i.id.compareTo("average") == 0)
				{
					onAverage();
				}
				else if (i.id.compareTo("share") == 0) {
					onShare();
				}
			}
		});
	}

    @Override
    protected void onResume()
    {
        // redraw runs on every resume, including the first display after onCreate and each return
        // from an activity started here, which is how their changes reach the list.
        super.onResume();
        redraw();
    }

	/**
	 * Flips the local flag, then starts or stops the simulator through the application object, and
	 * redraws so the row shows the new on/off text.
	 */
	public void onSimulator() {
		if (simulator == true)
		{
			simulator = false;
			application.onSimulatorStop();
            redraw();
		}
		else
		{
			simulator = true;
			application.onSimulatorStart();
            redraw();
		}
	}

	public void onAuthentication() {

		// Only premium is passed to the account screen, while the boat and data-source screens get
		// premium or trial.
		Bundle data = new Bundle();
		data.putString("message_noaccount", res.getString(R.string.noaccount));
		data.putBoolean("premium", premium);
		Intent intent = new Intent(DialogSettings.this, DialogAccount.class);
		intent.putExtras(data);
		startActivityForResult(intent, 1);
	}

	public void onPrivacy() {
		Intent intent = new Intent(DialogSettings.this, DialogPrivacy.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * A logging value of 0 reads as inactive; any other value, including negatives, reads as
	 * active.
	 */
	public String getPrivacy() {
		String privacy = res.getString(R.string.logging_active);
		if (settings.logging == 0)
			privacy = res.getString(R.string.logging_inactive);
		return privacy;
	}

	public String getSimulator() {
		String simulator_str = "";
		if (simulator)
			simulator_str = res.getString(R.string.simulator_on);
		else
			simulator_str = res.getString(R.string.simulator_off);
		return simulator_str;
	}

	public void onBoat() {

		Bundle data = new Bundle();
		// A trial user is passed as premium to the boat screen.
		data.putBoolean("premium", premium || trial);
		Intent intent = new Intent(DialogSettings.this, DialogBoat.class);
		intent.putExtras(data);
		startActivityForResult(intent, 1);
	}

	/**
	 * By default the summary shows tack and jibe angles; when polar data is present it is replaced
	 * by the polar name, or the generic polar label if that name is empty.
	 */
	public String getBoat() {
		String boat = res.getString(R.string.tackangle) + ": " + settings.formatter.formatDirection(settings.tackangle) + 
				", " + res.getString(R.string.jibeangle) + ": " + settings.formatter.formatDirection(settings.jibeangle);

		if (settings.polardata.compareTo("") != 0)
		{
			if (settings.polarname.compareTo("") != 0)
				boat = settings.polarname;
			else
				boat = res.getString(R.string.polar);
		}

		return boat;
	}

	public void onNmea() {
		Bundle data = new Bundle();
		data.putBoolean("premium", premium || trial);
		Intent intent = new Intent(DialogSettings.this, DialogNmea.class);
		intent.putExtras(data);
		startActivityForResult(intent, 1);
	}

	/**
	 * Builds the data-source summary from the protocol ordinal; a protocol matching none of the
	 * branches gives an empty string.
	 */
	public String getNmea() {
		String nmea = "";
		if (settings.nmea_protocol == Settings.Sensors.GPS.ordinal())
		{
			nmea = Settings.array_sensors[Settings.Sensors.GPS.ordinal()];
		}
		else if(settings.nmea_protocol == Settings.Sensors.BLE.ordinal())
		{
			String device = "";
			// With no stored address the device shows as undefined; otherwise as "name - address",
			// or the address alone when the name is empty, so a device named Wind with address A
			// gives "(Wind - A)".
			if (settings.nmea_bt_address.compareTo("") == 0)
				device = res.getString(R.string.nmea_undefined);
			else
			{
				String name = settings.nmea_bt_name;
				if (name.compareTo("") == 0)
					device = settings.nmea_bt_address;
				else
					device = name + " - " + settings.nmea_bt_address;
			}
			nmea = Settings.array_sensors[Settings.Sensors.BLE.ordinal()]+" ("+device+")";
		}
		else if(settings.nmea_protocol == Settings.Sensors.TCP.ordinal())
		{
			String server = settings.getString("nmea_tcp_server");
			String device = "";
			if (server.compareTo("") == 0)
				device = res.getString(R.string.nmea_undefined);
			else
				device = server;
			nmea = "TCP " + device + ":" + settings.nmea_tcp_port; 
		}
		else if(settings.nmea_protocol == Settings.Sensors.UDP.ordinal())
		{
			// UDP shows the port stored under the TCP port setting.
			nmea = "UDP " + settings.nmea_tcp_port; 
		}
		else if(settings.nmea_protocol == Settings.Sensors.USB.ordinal())
		{
			nmea = "USB " + settings.nmea_usb_baudrate; 
		}
		else if(settings.nmea_protocol == Settings.Sensors.STM.ordinal())
		{
			nmea = "SailTimer";
		}
		else if(settings.nmea_protocol == Settings.Sensors.SGK.ordinal())
		{
			String server = settings.getString("nmea_tcp_server");
			String device = "";
			if (server.compareTo("") == 0)
				device = res.getString(R.string.nmea_undefined);
			else
				device = server;
			// The path is appended straight after the port with no separator, so any separator
			// must already be part of the stored path.
			nmea = "SignalK " + device + ":" + settings.nmea_tcp_port + settings.nmea_tcp_path; 
		}
		else if (settings.nmea_protocol == Settings.Sensors.CAL.ordinal())
		{
			String device = "";
			if (settings.nmea_bt_address.compareTo("") == 0)
				device = res.getString(R.string.nmea_undefined);
			else
			{
				String name = settings.nmea_bt_name;
				if (name.compareTo("") == 0)
					device = settings.nmea_bt_address;
				else
					device = name + " - " + settings.nmea_bt_address;
			}
			nmea = Settings.array_sensors[Settings.Sensors.CAL.ordinal()]+" ("+device+")";
		}
		return nmea;
	}
	
	public void onCalibration() {
		// Started without a request code; its changes still show through onResume.
		Intent intent = new Intent(this, DialogCalibration.class);
		startActivity(intent);
	}
	
	public void onAverage() {
		Intent intent = new Intent(this, DialogAverage.class);
		startActivity(intent);
	}

	public void onCountDown() {

		new DialogInputNumber(DialogSettings.this, res.getString(R.string.countdowntime) + " (" + res.getString(R.string.minutes) + ")", settings.countdown)
		{
			@Override
			public void Callback(int result)
			{
				// The entered minutes are clamped to 0 through 20, so 25 is stored as 20 and -3 as
				// 0.
				if (result < 0)
					result = 0;
				if (result > 20)
					result = 20;
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("countdown", result);
				// commit writes synchronously, so the value is stored before redraw reloads
				// settings.
				editor.commit();

				redraw();
			}
		};
	}

	public void onNextMarkDistance() {

		// Convert to selected distance unit
		float meters = Converter.stringToFloat(Converter.floatToString(settings.nextmarkdistance));
		// The stored distance is in meters; it is formatted in the short distance unit and parsed
		// back to a number, then rounded because the input dialog takes an integer.
		float shortUnits = Converter.stringToFloat(settings.formatter.formatDistanceShort(meters));

		new DialogInputNumber(DialogSettings.this, res.getString(R.string.nextmarkdistance) + " ("+settings.formatter.getDistanceUnitsShort()+")", Math.round(shortUnits))
		{
			@Override
			public void Callback(int result)
			{
				// Convert from Short unit to meters
				float resultMeters = settings.formatter.deformatDistanceShort(result);
				if (resultMeters < 10.0f)
					resultMeters = 10.0f;
				SharedPreferences.Editor editor = settings.getEditor("");
				// Stored as a string, unlike the integer settings saved by the other dialogs.
				editor.putString("nextmarkdistance", Converter.floatToString(resultMeters));
				editor.commit();
				redraw();
			}
		};
	}
	
	public void onHeading() {

		// Each choice dialog starts on the stored index and saves the picked index under its own
		// key; redraw uses that index straight into the same array, so it must stay inside the
		// array's bounds.
		new DialogChoose(DialogSettings.this, res.getString(R.string.heading), Settings.array_heading, settings.heading)
		{
			@Override
			public void Callback(int result)
			{
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("heading", result);
				editor.commit();
				redraw();
			}
		};
	}

	public void onSkin() {

		new DialogChoose(DialogSettings.this, res.getString(R.string.skin), Settings.array_skins, settings.skin)
		{
			@Override
			public void Callback(int result)
			{
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("skin", result);
				editor.commit();
				redraw();
			}
		};
	}

	public void onMapLine() {

		new DialogChoose(DialogSettings.this, res.getString(R.string.mapline), Settings.array_lines, settings.mapline)
		{
			@Override
			public void Callback(int result)
			{
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("mapline", result);
				editor.commit();
				redraw();
			}
		};
	}

	public void onDistanceunits() {

		new DialogChoose(DialogSettings.this, res.getString(R.string.distanceunits), Settings.array_distanceunits, settings.distanceUnits)
		{
			@Override
			public void Callback(int result)
			{
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("distanceunits", result);
				editor.commit();
				redraw();
			}
		};
	}

	public void onSpeedunits() {

		new DialogChoose(DialogSettings.this, res.getString(R.string.speedunits), Settings.array_speedunits, settings.speedUnits)
		{
			@Override
			public void Callback(int result)
			{
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("speedunits", result);
				editor.commit();
				redraw();
			}
		};
	}

	public void onCoordinateFormat() {

		new DialogChoose(DialogSettings.this, res.getString(R.string.coordinateformat), Settings.array_format, settings.format)
		{
			@Override
			public void Callback(int result)
			{
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("coordinateformat", result);
				editor.commit();
				redraw();
			}
		};
	}

	/**
	 * Uses the same conversion as onNextMarkDistance, so the summary matches the number the dialog
	 * starts with; the unit is appended with no space.
	 */
	private String settingNextMarkDistance() {
		// Convert to selected distance unit
		float meters = Converter.stringToFloat(Converter.floatToString(settings.nextmarkdistance));
		float shortUnits = Converter.stringToFloat(settings.formatter.formatDistanceShort(meters));

		return Math.round(shortUnits) + settings.formatter.getDistanceUnitsShort();
	}

	public void onShare() {
		SharedPreferences.Editor editor = settings.getEditor("");
		// 0 becomes 1, and any other value becomes 0.
		if (settings.share_data == 0)
		{
			editor.putInt("share_data", 1);
		}
		else
		{
			editor.putInt("share_data", 0);
		}
		editor.commit();
		redraw();
	}

	public String getShare() {
		String share = "";
		// Values other than 0 and 1 give an empty summary.
		if (settings.share_data == 0)
			share = "Off";
		else if (settings.share_data == 1)
			share = "On, port "+settings.share_port;
		return share;
	}
	
	private void redraw() {

		// Reload comes first so every summary below reads the latest stored values, including
		// those written by other activities.
		settings.reload();

		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem("simulator", res.getString(R.string.simulator), getSimulator(), R.drawable.simulator));
		// The boat row title also carries the stored boat name.
		items.add(new ListItem("boat", res.getString(R.string.boat) + " " + settings.getString("boatname"), getBoat(), R.drawable.modern_starboard));
		items.add(new ListItem("authentication", res.getString(R.string.authentication), settings.getString("username"), R.drawable.modern_user));
		items.add(new ListItem("privacy", res.getString(R.string.privacy), getPrivacy(), R.drawable.modern_lock));
		items.add(new ListItem("countdown", res.getString(R.string.countdowntime), settings.countdown+" "+res.getString(R.string.minutes), R.drawable.modern_timer));
		items.add(new ListItem("nextmarkdistance", res.getString(R.string.nextmarkdistance), settingNextMarkDistance(), R.drawable.modern_mark_undefined));
		// Skin and map-line rows are left out when the InkBook SDK reports that the device is an
		// InkBook.
		if (InkBookSDK.isInkBook() == false)
		{
			items.add(new ListItem("skin", res.getString(R.string.skin), Settings.array_skins[settings.skin], R.drawable.modern_brush));
			items.add(new ListItem("mapline", res.getString(R.string.mapline), Settings.array_lines[settings.mapline], R.drawable.lines));
		}
		items.add(new ListItem("heading", res.getString(R.string.heading), Settings.array_heading[settings.heading], R.drawable.compass));
		items.add(new ListItem("distanceunits", res.getString(R.string.distanceunits), Settings.array_distanceunits[settings.distanceUnits], R.drawable.modern_ruler));
		items.add(new ListItem("speedunits", res.getString(R.string.speedunits), Settings.array_speedunits[settings.speedUnits], R.drawable.modern_gauge));
		items.add(new ListItem("coordinateformat", res.getString(R.string.coordinateformat), Settings.array_format[settings.format], R.drawable.modern_globe));
		items.add(new ListItem("nmea", res.getString(R.string.nmea_datasource), getNmea(), R.drawable.modern_nmea));
		items.add(new ListItem("calibration", res.getString(R.string.calibration), res.getString(R.string.title_compass) + " " +
		settings.formatter.formatDirection(settings.calibration_compass)+", " + res.getString(R.string.wind) + " " +
				settings.formatter.formatDirection(settings.calibration_wind), R.drawable.calibration));
		items.add(new ListItem("average", res.getString(R.string.average), res.getString(R.string.average_settings), R.drawable.average));
		items.add(new ListItem("share", res.getString(R.string.share), getShare(), R.drawable.modern_share));

		final ListView list = (ListView)findViewById(R.id.settingsList);
		// A new adapter replaces the previous one each time, so the list always mirrors the items
		// built in this call.
		final ListAdapter adapter = new ListAdapter(this, items);
		list.setAdapter(adapter);
	}
}
