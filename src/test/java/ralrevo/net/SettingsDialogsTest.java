/*
 * Robolectric tests that drive the Settings list and the dialogs it and the compass page open,
 * using the Ui helpers, and then check the values that RalreVo's and the service's Settings
 * objects read back. Each test launches the app through AppHost and stops the host afterwards.
 * openSettings pauses RalreVo before DialogSettings opens, and backToRalreVo resumes it and runs
 * the looper. For that reason the stored values are asserted only after backToRalreVo or
 * host.idle.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import net.ralrevo.nmea.NmeaSensorSIM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings (menu > Settings) and the dialogs it and the compass buttons open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	@Before
	public void setUp() {
		// launch returns the main activity. The loop below pops every intent it started, so later
		// getNextStartedActivity calls see only the activities the test itself causes.
		app = host.launch();
		while (shadowOf(app).getNextStartedActivity() != null) ; // first-launch Wizard, permissions
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Settings covers RalreVo, which pauses and unbinds from the service as on a device. */
	private ActivityController<DialogSettings> openSettings() {
		Ui.menu(app, R.id.miSettings);
		host.activityController.pause();
		return Ui.open(app, DialogSettings.class);
	}

	/** RalreVo comes back to the front: it and the service read the settings again. */
	private void backToRalreVo() {
		host.activityController.resume();
		host.idle();
	}

	@Test
	public void rowsStoreWhatRalreVoAndServiceRead() {
		ActivityController<DialogSettings> controller = openSettings();
		DialogSettings dialog = controller.get();
		ListView list = dialog.findViewById(R.id.settingsList);

		// The old countdown text is kept so the test can show that an entry too large for an int
		// leaves the row unchanged.
		String countdown = Ui.item(list, "countdown").value;
		Ui.tap(list, "countdown");
		((EditText) shadowOf(Ui.popup()).getView()).setText("99999999999"); // past int: the value stays
		Ui.ok();
		assertEquals(countdown, Ui.item(list, "countdown").value);
		Ui.tap(list, "countdown");
		// 25 is above the range, and the row later reads "20 minutes", so the entry is clamped to
		// the top.
		Ui.number(25); // 0..20 minutes
		Ui.tap(list, "nextmarkdistance");
		// 4 is below the floor, so the row later reads "10m".
		Ui.number(4); // at least 10 m
		// Each index picked here reappears in the final loop as the stored value for skin,
		// mapline, heading, distanceUnits, speedUnits and format.
		Ui.tap(list, "skin");
		Ui.choose(1);
		Ui.tap(list, "mapline");
		Ui.choose(2);
		Ui.tap(list, "heading");
		Ui.choose(1);
		Ui.tap(list, "distanceunits");
		Ui.choose(2);
		Ui.tap(list, "speedunits");
		Ui.choose(1);
		Ui.tap(list, "coordinateformat");
		Ui.choose(2);
		// One tap on share turns it on, and its row then shows port 58170.
		Ui.tap(list, "share");
		assertEquals("20 minutes", Ui.item(list, "countdown").value);
		assertEquals("10m", Ui.item(list, "nextmarkdistance").value);
		assertEquals(Settings.array_format[2], Ui.item(list, "coordinateformat").value);
		assertEquals("On, port 58170", Ui.item(list, "share").value);

		Ui.tap(list, "simulator");
		assertTrue(app.simulator);
		// The service swapping in NmeaSensorSIM shows the setting travelled beyond the activity. A
		// second tap turns the simulator off again.
		assertTrue(host.service().nmeaSensor instanceof NmeaSensorSIM); // message 70 reached the service
		assertEquals(app.getString(R.string.simulator_on), Ui.item(list, "simulator").value);
		Ui.tap(list, "simulator");
		assertFalse(app.simulator);

		Ui.tap(list, "privacy");
		DialogPrivacy privacy = Ui.open(dialog, DialogPrivacy.class).get();
		((CheckBox) privacy.findViewById(R.id.checkLogging)).setChecked(false);
		Ui.click(privacy, R.id.btnSave);
		// Pausing and resuming the settings dialog makes it redraw its rows, so the privacy row
		// reflects the saved logging change.
		controller.pause().resume();
		assertEquals(app.getString(R.string.logging_inactive), Ui.item(list, "privacy").value);

		Ui.tap(list, "boat");
		// getBooleanExtra defaults to true here, so this passes only if the premium extra is
		// present and false. The same holds for DialogNmea.
		assertFalse(Ui.open(dialog, DialogBoat.class).get().getIntent().getBooleanExtra("premium", true));
		Ui.tap(list, "nmea");
		assertFalse(Ui.open(dialog, DialogNmea.class).get().getIntent().getBooleanExtra("premium", true));
		Ui.tap(list, "calibration");
		// Calibration and average are only checked for starting the right class. Their values are
		// tested in averageAndCalibrationSaveWhatTheyShow.
		Ui.open(dialog, DialogCalibration.class);
		Ui.tap(list, "average");
		Ui.open(dialog, DialogAverage.class);

		backToRalreVo();
		// Both the activity's and the service's copies must agree. share_data 1 and logging 0 come
		// from the share tap and the unchecked logging box above.
		for (Settings read : new Settings[] {app.settings, host.service().settings}) {
			assertEquals(20, read.countdown);
			assertEquals(10f, read.nextmarkdistance, 0.01f);
			assertEquals(1, read.skin);
			assertEquals(2, read.mapline);
			assertEquals(1, read.heading);
			assertEquals(2, read.distanceUnits);
			assertEquals(1, read.speedUnits);
			assertEquals(2, read.format);
			assertEquals(1, read.share_data);
			assertEquals(0, read.logging);
		}
	}

	@Test
	public void averageAndCalibrationSaveWhatTheyShow() {
		ActivityController<DialogSettings> controller = openSettings();
		ListView list = controller.get().findViewById(R.id.settingsList);

		Ui.tap(list, "average");
		DialogAverage average = Ui.open(controller.get(), DialogAverage.class).get();
		// Progress 50 shows 5s and stores gpsinterval 5.
		release(average, R.id.seek_gps_interval, 50); // 0..10 s
		assertEquals(app.getString(R.string.average_gps) + " 5s", Ui.text(average, R.id.gps_interval));
		// Asking for 100 stores 0.85: the 0.90 top less 0.05.
		release(average, R.id.seek_lostspeed_bottom, 100); // bottom kept 5 % under top (90 %)
		Ui.tap(list, "calibration");
		DialogCalibration calibration = Ui.open(controller.get(), DialogCalibration.class).get();
		// 350 is shown and stored as -10, the same heading expressed as 350 - 360.
		Ui.type(calibration, R.id.inputCompass, "350");
		Ui.type(calibration, R.id.inputWind, "5");
		Ui.click(calibration, R.id.btnSave);
		assertTrue(calibration.isFinishing());

		controller.pause().resume();
		assertEquals(app.getString(R.string.title_compass) + " -10\u00b0, " + app.getString(R.string.wind) + " 5\u00b0",
				Ui.item(list, "calibration").value);
		backToRalreVo();
		Settings read = host.service().settings;
		assertEquals(5, read.gpsinterval);
		assertEquals(0.85f, read.lostspeed_bottom, 0.001f);
		assertEquals(-10, read.calibration_compass);
		assertEquals(5, read.calibration_wind);

		// The average dialog is still open, so its defaults button rewrites the stored values.
		// reload then reads them back as 2 s and 0.8.
		Ui.click(average, R.id.buttonDefaults);
		read.reload();
		assertEquals(2, read.gpsinterval);
		assertEquals(0.8f, read.lostspeed_bottom, 0.001f);
	}

	/**
	 * The dialog reacts to a released bar in onStopTrackingTouch. setProgress does not call that
	 * listener, so it is invoked directly.
	 */
	private static void release(DialogAverage average, int seekId, int progress) {
		SeekBar seek = average.findViewById(seekId);
		seek.setProgress(progress);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	@Test
	public void compassWindAndPrestartButtons() {
		// wind button (4, bottom right while the phone GPS is the source)
		Ui.tap(app.findViewById(R.id.screen1), 392, 282);
		// 700 is the request code of the wind dialog, and 300, used below, is that of the prestart
		// dialog.
		assertEquals(700, shadowOf(app).getNextStartedActivityForResult().requestCode);
		DialogWind wind = Ui.open(app, DialogWind.class).get();
		Ui.type(wind, R.id.inputDirection, "220");
		Ui.type(wind, R.id.inputSpeed, "10"); // knots
		Ui.click(wind, R.id.btnSave);
		// Ui.back hands the dialog's result to RalreVo, which applies it.
		Ui.back(app, wind);

		// tack button (3)
		Ui.tap(app.findViewById(R.id.screen1), 38, 120);
		assertEquals(300, shadowOf(app).getNextStartedActivityForResult().requestCode);
		DialogPrestart prestart = Ui.open(app, DialogPrestart.class).get();
		Ui.type(prestart, R.id.inputCourse, "45");
		Ui.type(prestart, R.id.inputSpeed, "5"); // knots
		((CheckBox) prestart.findViewById(R.id.checkByPolar)).setChecked(true);
		Ui.click(prestart, R.id.btnSave);
		Ui.back(app, prestart);

		// Runs the looper so the changes reach the service before both copies are checked.
		host.idle();
		for (Settings read : new Settings[] {app.settings, host.service().settings}) {
			assertEquals(220, read.winddirection);
			// 10 knots × 0.514 gives 5.14 m/s.
			assertEquals(5.14f, read.windspeed, 0.01f);
			assertEquals(45, read.closedirection_start);
			assertEquals(2.6f, read.closespeed_start, 0.01f);
			assertEquals(1, read.closepolar_start);
		}
	}
}
