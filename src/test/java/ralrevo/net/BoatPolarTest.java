/*
 * Checks the boat dialog reached from settings, in an app that setUp launches through AppHost and
 * tearDown stops. One test goes through the main menu without a licence: the polar's menu items
 * and the record box stay off, while the name and angles are saved and read back from the
 * service's settings. The other opens settings with a premium or trial extra, creates a polar,
 * sees it drawn, lets the simulator record into it, then removes it. redPixels draws the polar
 * view's frame into an offscreen bitmap and counts the red pixels there.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import items.Converter;

/** Settings > boat opens DialogBoat; the polar is drawn by ViewPolar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoatPolarTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	@Before
	public void setUp() {
		// launch returns with the activity visible and the looper idle; the loop below pops every
		// activity the launch started, so the started-activity queue is empty when the test
		// begins.
		app = host.launch();
		while (shadowOf(app).getNextStartedActivity() != null) ;
	}

	@After
	public void tearDown() {
		// Stops a running simulator, deletes the app's folder and destroys the activity and
		// service with System.exit held back, so each test starts from a fresh folder.
		host.stop();
	}

	/** Settings as RalreVo opens it for a user with a premium licence or a trial; its boat row. */
	private DialogBoat openBoat(String licence) {
		// The licence string is the extra's key, set to true: openBoat("premium") and
		// openBoat("trial") differ only in that key.
		Intent intent = new Intent(app, DialogSettings.class).putExtra(licence, true);
		DialogSettings settings = Robolectric.buildActivity(DialogSettings.class, intent).setup().get();
		Ui.tap((ListView) settings.findViewById(R.id.settingsList), "boat");
		return Ui.open(settings, DialogBoat.class).get();
	}

	@Test
	public void unpaidUserEditsBoatButPolarIsLocked() {
		Ui.menu(app, R.id.miSettings);
		DialogSettings settings = Ui.open(app, DialogSettings.class).get();
		ListView list = settings.findViewById(R.id.settingsList);
		Ui.tap(list, "boat");
		DialogBoat boat = Ui.open(settings, DialogBoat.class).get();

		Ui.click(boat, R.id.viewPolar);
		for (int id : new int[] {R.id.miCreate, R.id.miRemove, R.id.miUpload, R.id.miDownload}) {
			assertFalse(Ui.menuItem(id).isEnabled());
		}
		Ui.popup().dismiss();
		assertFalse(boat.findViewById(R.id.checkRecord).isEnabled());
		Ui.type(boat, R.id.inputBoat, "Nordwind");
		Ui.type(boat, R.id.inputTack, "90");
		Ui.type(boat, R.id.inputJibe, "200"); // over 180 is saved as 0
		Ui.click(boat, R.id.btnSave);
		Ui.back(settings, boat);

		// The saved values are checked only after the main activity has been paused and resumed
		// and the looper idled, which is where this test expects them to reach the service's
		// settings.
		host.activityController.pause().resume();
		host.idle();
		assertEquals("Nordwind", host.service().settings.getString("boatname"));
		assertEquals(90, host.service().settings.tackangle);
		// 200 is over 180, so the stored jibe angle is 0 rather than 200.
		assertEquals(0, host.service().settings.jibeangle);

		// an emptied angle field keeps the stored angle
		Ui.tap(list, "boat");
		boat = Ui.open(settings, DialogBoat.class).get();
		Ui.type(boat, R.id.inputTack, "");
		Ui.click(boat, R.id.btnSave);
		Ui.back(settings, boat);
		host.activityController.pause().resume();
		host.idle();
		assertEquals(90, host.service().settings.tackangle);
	}

	@Test
	public void licensedUserCreatesRecordsAndRemovesPolar() throws Exception {
		DialogBoat boat = openBoat("premium");
		ViewPolar view = boat.findViewById(R.id.viewPolar);
		// With no polar yet, drawing the grid gives no pixel that passes the red test.
		assertEquals(0, redPixels(view));

		Ui.click(boat, R.id.viewPolar);
		assertFalse(Ui.menuItem(R.id.miRemove).isEnabled()); // no polar yet
		Ui.pick(R.id.miCreate);
		assertNotNull(boat.polar);
		assertTrue(redPixels(view) > 100); // the 20 kn curve
		assertFalse(boat.findViewById(R.id.inputTack).isEnabled());
		((CheckBox) boat.findViewById(R.id.checkRecord)).setChecked(true);
		Ui.click(boat, R.id.btnSave);

		host.activityController.pause().resume();
		host.idle();
		Settings read = host.service().settings;
		// The stored polar is tab-separated text: a header row starting "TWA/TWS" with wind speed
		// columns 0, 2, and so on, and 38 lines in all.
		assertTrue(read.polardata.startsWith("TWA/TWS\t0\t2"));
		assertEquals(38, read.polardata.split("\n").length);
		// The ticked record box is stored as 1.
		assertEquals(1, read.polarrecord);

		// the simulator sails at heading 225, the true wind from 270 at 12 kn (TWA 45), at 6 kn
		app.onSimulatorStart();
		host.idle();
		// getValue takes the wind speed in m/s, so 12 kn is converted first. The target is the
		// current value plus 0.01: a value of 5.00 means waiting until it reaches at least 5.01.
		float tws = Converter.speedKN2MS(12), recorded = app.polar.getValue(45, tws) + 0.01f;
		long deadline = System.currentTimeMillis() + 10000; // its data come at the wall clock's pace
		// Each pass moves the looper's clock on by 50 ms and sleeps 50 ms of wall time, so the
		// simulator's samples arrive. The loop gives up after 10 s of wall time, and the assertion
		// below then fails.
		while (app.polar.getValue(45, tws) < recorded && System.currentTimeMillis() < deadline) {
			host.run(50);
			Thread.sleep(50);
		}
		assertTrue(app.polar.getValue(45, tws) >= recorded);
		app.onSimulatorStop();

		// The record box comes back ticked from the saved settings even with the other licence
		// extra.
		boat = openBoat("trial");
		assertTrue(((CheckBox) boat.findViewById(R.id.checkRecord)).isChecked());
		Ui.click(boat, R.id.viewPolar);
		Ui.pick(R.id.miRemove);
		assertNull(boat.polar);
		assertFalse(boat.findViewById(R.id.checkRecord).isEnabled());
		Ui.click(boat, R.id.btnSave);
		// read was fetched before the removal was saved, so it is reloaded before its polar and
		// record values are checked.
		read.reload();
		assertEquals("", read.polardata);
		assertEquals(0, read.polarrecord);
	}

	/** Draws ViewPolar's frame (its drawing thread's steps) into a bitmap; the host does not composite SurfaceViews. */
	private static int redPixels(ViewPolar view) {
		// Sets the canvas size and skin 0, then calls the thread's grid and polar steps directly
		// on the bitmap's canvas.
		ViewPolar.CanvasThread thread = view.getThread();
		thread.setCanvasSize(320, 320);
		thread.setCanvasSkin(0);
		Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		thread.drawGrid(canvas);
		thread.drawPolar(canvas);
		int red = 0;
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 320; y++) {
				int p = bitmap.getPixel(x, y);
				// A pixel counts as red when red is above 200 and green below 80; blue is not
				// looked at. Pure red (255, 0, 0) counts, orange (255, 128, 0) does not.
				if (Color.red(p) > 200 && Color.green(p) < 80) red++;
			}
		}
		return red;
	}
}
