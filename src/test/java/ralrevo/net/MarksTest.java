/*
 * Robolectric tests of the mark list and its editing, of the coordinates dialog in its three
 * formats and by reference, of the compass buttons that place the start line ends, and of
 * importing KML and KMZ files. Tests drive activities through the Ui helper, opening each started
 * dialog, typing, clicking and passing results back to the parent. They check the outcome by
 * loading marks and route back from app.settings. Routes and references store indexes into the
 * mark list, so moving or removing a mark must rewrite them.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import items.Formulas;
import items.MarkItem;
import items.RouteItem;

/** Marks (menu > Marks), coordinates, the compass pin/boat buttons and the KML/KMZ import. */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	@Before
	public void setUp() {
		// The loop after launch empties the queue of started activities, so later Ui.open and
		// getNextStartedActivity calls see only what the test itself starts.
		app = host.launch();
		while (shadowOf(app).getNextStartedActivity() != null) ;
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private DialogMarks openMarks() {
		app.onContextItemSelected(new RoboMenuItem(R.id.miMarks)); // the menu item InkBook shows
		return Ui.open(app, DialogMarks.class).get();
	}

	/** Fills the coordinates dialog the marks dialog opened (format 1: degrees, minutes) and saves. */
	private static void enterMark(DialogMarks marks, String name, String latMin, String lonMin) {
		// Opens the DialogCoordinates the list just started; degrees are fixed at 54 north and 10
		// east, so only the minutes vary.
		DialogCoordinates coordinates = Ui.open(marks, DialogCoordinates.class).get();
		Ui.type(coordinates, R.id.inputMark, name);
		Ui.type(coordinates, R.id.inputLatitudeDegrees, "54");
		Ui.type(coordinates, R.id.inputLatitudeMinutes, latMin);
		Ui.type(coordinates, R.id.inputLongitudeDegrees, "10");
		Ui.type(coordinates, R.id.inputLongitudeMinutes, lonMin);
		Ui.click(coordinates, R.id.btnSave);
		// Passes the dialog's result back to the list so the mark is saved before the next step.
		Ui.back(marks, coordinates);
	}

	private ArrayList<String> names() {
		ArrayList<String> names = new ArrayList<String>();
		// Names in saved order, as loaded from settings, not as shown in the list.
		for (MarkItem mark : app.settings.loadMarks()) names.add(mark.getName());
		return names;
	}

	@Test
	public void marksAddEditCopyMoveRemove() {
		DialogMarks marks = openMarks();
		ListView list = marks.findViewById(R.id.marksList);
		assertEquals(View.VISIBLE, marks.findViewById(R.id.foot).getVisibility());

		// The row keyed "new" adds a mark; rows of existing marks are keyed by their index.
		Ui.tap(list, "new");
		enterMark(marks, "A", "30.5", "15");
		Ui.click(marks, R.id.btnOptions);
		Ui.pick(R.id.miAddNew);
		enterMark(marks, "B", "31", "16");
		// Degrees and minutes with six decimals, latitude then longitude.
		assertEquals("54 30.500000 / 10 15.000000", Ui.item(list, "0").value);

		// Tapping row 1 edits B in place, renaming it B2.
		Ui.tap(list, "1");
		enterMark(marks, "B2", "31", "16");
		// Copy appends a copy of A at the end (A, B2, A); moving row 2 up then gives A, A, B2.
		Ui.longPress(list, "0");
		Ui.pick(R.id.miCopy);
		Ui.longPress(list, "2");
		Ui.pick(R.id.miMoveUp);
		assertEquals(Arrays.asList("A", "A", "B2"), names());
		Ui.longPress(list, "0");
		// The first row cannot move up.
		assertFalse(Ui.menuItem(R.id.miMoveUp).isEnabled());
		Ui.pick(R.id.miRemove);
		Ui.ok(); // confirmation
		assertEquals(Arrays.asList("A", "B2"), names());
		// 30.5 minutes is 0.508333 degrees and 15 minutes is 0.25, so the first mark is 54.508333,
		// 10.25.
		assertEquals(54 + 30.5 / 60, app.settings.loadMarks().get(0).getLatitude(), 1e-8);
		assertEquals(10.25, app.settings.loadMarks().get(0).getLongitude(), 1e-9);

		Ui.click(marks, R.id.btnOptions);
		Ui.pick(R.id.miRemoveAll);
		Ui.ok();
		assertEquals(1, list.getCount()); // the "new" row
	}

	@Test
	public void moveAndRemoveKeepReferencesAndRoute() {
		ArrayList<MarkItem> marks = new ArrayList<MarkItem>();
		marks.add(new MarkItem(0, "M0", 54, 10, -1, 0, 0));
		// M1 and M3 are given zero coordinates together with a reference index, bearing and
		// distance.
		marks.add(new MarkItem(0, "M1", 0, 0, 0, 90, 1000)); // placed from M0
		marks.add(new MarkItem(0, "M2", 54.1, 10, -1, 0, 0));
		marks.add(new MarkItem(0, "M3", 0, 0, 2, 180, 500)); // placed from M2
		app.settings.saveMarks(marks);
		ArrayList<RouteItem> route = new ArrayList<RouteItem>();
		// Route legs as left/right index: 0/3, 2/-1, 1/2.
		route.add(new RouteItem(0, 0, null, 3, null));
		route.add(new RouteItem(1, 2, null, -1, null));
		route.add(new RouteItem(0, 1, null, 2, null));
		app.settings.saveRoute(route);
		Location m0 = marks.get(0).getLocation();
		// The loaded M1 lies about 1000 m from M0, so its position comes from its reference rather
		// than from the zeros given.
		assertEquals(1000, Formulas.getDistance(m0, app.settings.loadMarks().get(1).getLocation()), 5);

		DialogMarks dialog = openMarks();
		ListView list = dialog.findViewById(R.id.marksList);
		Ui.longPress(list, "2");
		// Swapping rows 2 and 3 puts M3 at index 2, turns its reference to M2 into 3, and swaps
		// route indexes 2 and 3: 0/3 to 0/2, 2/-1 to 3/-1, 1/2 to 1/3.
		Ui.pick(R.id.miMoveDown); // M0 M1 M3 M2
		assertEquals(3, ref(2));
		assertEquals("[0/2, 3/-1, 1/3]", routeIndexes());
		Ui.longPress(list, "0");
		Ui.pick(R.id.miRemove);
		Ui.ok(); // M1 M3 M2: M1 loses its reference, the others shift down
		assertEquals(Arrays.asList("M1", "M3", "M2"), names());
		// Removing M0 clears M1's reference to -1, lowers M3's to 2 and shifts every route index
		// down by one, so the leg that started at M0 now has left index -1.
		assertEquals(-1, ref(0));
		assertEquals(2, ref(1));
		assertEquals("[-1/1, 2/-1, 0/2]", routeIndexes());
	}

	private int ref(int index) {
		return app.settings.loadMarks().get(index).getReferenceIndex();
	}

	private String routeIndexes() {
		ArrayList<String> out = new ArrayList<String>();
		for (RouteItem item : app.settings.loadRoute()) out.add(item.getLeftIndex() + "/" + item.getRightIndex());
		return out.toString();
	}

	private DialogCoordinates coordinates(int format, MarkItem mark) {
		// The format is saved before the dialog is built so the dialog reads it when it starts.
		app.settings.getEditor("").putInt("coordinateformat", format).commit();
		Intent intent = new Intent(app, DialogCoordinates.class).putExtras(mark.getBundle());
		return Robolectric.buildActivity(DialogCoordinates.class, intent).setup().get();
	}

	private static double saved(DialogCoordinates dialog, String key) {
		Ui.click(dialog, R.id.btnSave);
		// NaN if the dialog set no such extra.
		return shadowOf(dialog).getResultIntent().getDoubleExtra(key, Double.NaN);
	}

	@Test
	public void coordinatesInThreeFormats() {
		MarkItem mark = new MarkItem(0, "X", -12.51, 10.26, -1, 0, 0);
		DialogCoordinates d0 = coordinates(0, mark);
		// Format 0 is decimal degrees with eight decimals.
		assertEquals("-12.51000000", Ui.text(d0, R.id.inputLatitudeDegrees));
		Ui.type(d0, R.id.inputLatitudeDegrees, "95"); // clamped to 90
		assertEquals(90, saved(d0, "latitude"), 0);

		DialogCoordinates d1 = coordinates(1, mark);
		assertEquals("-12", Ui.text(d1, R.id.inputLatitudeDegrees));
		// -12.51 splits into -12 degrees and 0.51 × 60 = 30.6 minutes.
		assertEquals("30.600000", Ui.text(d1, R.id.inputLatitudeMinutes));
		Ui.type(d1, R.id.inputLatitudeDegrees, "-0"); // the sign of "-0" applies to the minutes
		Ui.type(d1, R.id.inputLatitudeMinutes, "30");
		// -0 degrees and 30 minutes: 30 / 60 = 0.5, negated to -0.5.
		assertEquals(-0.5, saved(d1, "latitude"), 1e-9);

		DialogCoordinates d2 = coordinates(2, mark);
		assertEquals("10", Ui.text(d2, R.id.inputLongitudeDegrees));
		assertEquals("15", Ui.text(d2, R.id.inputLongitudeMinutes));
		// 10.26 degrees: 0.26 × 60 = 15.6 minutes, so 15 minutes and 0.6 × 60 = 36 seconds.
		assertEquals("36.0000", Ui.text(d2, R.id.inputLongitudeSeconds));
		Ui.type(d2, R.id.inputLongitudeSeconds, "");
		// Empty seconds count as zero: 10 + 15 / 60 = 10.25.
		assertEquals(10.25, saved(d2, "longitude"), 1e-9);
		// The untouched latitude comes back as it was passed in.
		assertEquals(-12.51, shadowOf(d2).getResultIntent().getDoubleExtra("latitude", 0), 1e-7);

		// magnetic heading: a bearing from a mark is shown magnetic and stored true
		ArrayList<MarkItem> marks = new ArrayList<MarkItem>();
		marks.add(new MarkItem(0, "Ref", 54, 10, -1, 0, 0));
		app.settings.saveMarks(marks);
		// Heading setting 1 shows bearings as magnetic.
		app.settings.getEditor("").putInt("heading", 1).commit();
		// A mark placed from mark 0 at bearing 100 and 1852 m from it.
		DialogCoordinates byRef = coordinates(1, new MarkItem(0, "R", 0, 0, 0, 100, 1852));
		assertTrue(((CheckBox) byRef.findViewById(R.id.checkByReference)).isChecked());
		assertEquals(View.GONE, byRef.findViewById(R.id.btnCopyGPS).getVisibility());
		// Declination at the reference mark, 54 N 10 E, at altitude 0 and the current time,
		// rounded like the bearing the dialog shows.
		int declination = Math.round(new GeomagneticField(54, 10, 0, new Date().getTime()).getDeclination());
		assertEquals(Integer.toString(100 - declination), Ui.text(byRef, R.id.inputBearing));
		assertEquals("1.00", Ui.text(byRef, R.id.inputDistance)); // nm
		Ui.click(byRef, R.id.btnSave);
		Intent result = shadowOf(byRef).getResultIntent();
		// The stored bearing stays 100, the true value, although the field shows the magnetic one.
		assertEquals(100, result.getIntExtra("referenceBearing", 0));
		assertEquals(0, result.getIntExtra("referenceIndex", -1));
		assertEquals(1852, result.getFloatExtra("referenceDistance", 0), 1);
	}

	@Test
	public void compassPinAndBoatButtonsPlaceStartMarks() {
		app.onSimulatorStart();
		// the simulator stamps its fixes with the real time: wait (a few seconds at most) for one
		long deadline = System.currentTimeMillis() + 5000;
		while (!app.getLocationStatus() && System.currentTimeMillis() < deadline) host.run(500);
		// Fails if no fix arrived within five seconds of wall-clock time.
		assertTrue(app.getLocationStatus());
		Location fix = app.getLastLocation();
		View screen = app.findViewById(R.id.screen1);

		Ui.tap(screen, 38, 38); // pin
		// The pin button starts DialogCoordinates with request code 400, and the boat button with
		// 500.
		assertEquals(400, shadowOf(app).getNextStartedActivityForResult().requestCode);
		DialogCoordinates pin = Ui.open(app, DialogCoordinates.class).get();
		// Copying the GPS fix puts the pin at the current position, checked below to within 0.001
		// degrees.
		Ui.click(pin, R.id.btnCopyGPS);
		Ui.click(pin, R.id.btnSave);
		Ui.back(app, pin);

		Ui.tap(screen, 392, 38); // boat, 200 m east of the pin
		assertEquals(500, shadowOf(app).getNextStartedActivityForResult().requestCode);
		DialogCoordinates boat = Ui.open(app, DialogCoordinates.class).get();
		((CheckBox) boat.findViewById(R.id.checkByReference)).setChecked(true);
		Spinner reference = boat.findViewById(R.id.inputReference);
		reference.setSelection(1); // mark 0, the pin
		// Lets the spinner selection be handled before the bearing is typed.
		Ui.idle();
		Ui.type(boat, R.id.inputBearing, "90");
		// 0.108 nm × 1852 m = 200 m.
		Ui.type(boat, R.id.inputDistance, "0.108"); // nm
		Ui.click(boat, R.id.btnSave);
		Ui.back(app, boat);
		host.idle();

		ArrayList<MarkItem> marks = app.settings.loadMarks();
		// With both ends placed, the first route leg is the start line from mark 0 to mark 1.
		RouteItem start = app.settings.loadRoute().get(0);
		assertEquals(0, start.getLeftIndex());
		assertEquals(1, start.getRightIndex());
		assertEquals(fix.getLatitude(), marks.get(0).getLatitude(), 1e-3);
		assertEquals(fix.getLongitude(), marks.get(0).getLongitude(), 1e-3);
		assertEquals(0, marks.get(1).getReferenceIndex());
		assertEquals(200, Formulas.getDistance(marks.get(0).getLocation(), marks.get(1).getLocation()), 5);
		assertEquals(90, marks.get(0).getLocation().bearingTo(marks.get(1).getLocation()), 1);
		assertNotNull(host.service().pinMark); // message 4 reloaded the marks
		assertNotNull(host.service().boatMark);

		Ui.tap(screen, 38, 38); // the pin again, now 1 nm north of the current position
		DialogCoordinates again = Ui.open(app, DialogCoordinates.class).get();
		((CheckBox) again.findViewById(R.id.checkByReference)).setChecked(true);
		host.run(1100); // the current location row follows the fix
		reference = again.findViewById(R.id.inputReference);
		View row = reference.getAdapter().getDropDownView(0, null, reference);
		assertTrue(((TextView) row.findViewById(R.id.value)).getText().toString().startsWith("54 "));
		// Bearing 0 and 1 nm from the current location row, the spinner's first entry.
		Ui.type(again, R.id.inputBearing, "0");
		Ui.type(again, R.id.inputDistance, "1");
		Ui.click(again, R.id.btnSave);
		Ui.back(app, again);
		MarkItem moved = app.settings.loadMarks().get(0);
		// Placed from the current location rather than from a mark, so the pin has no reference
		// index.
		assertEquals(-1, moved.getReferenceIndex());
		assertEquals(1852, Formulas.getDistance(app.getLastLocation(), moved.getLocation()), 30);
		// Still two marks: the pin is replaced, not added.
		assertEquals(2, app.settings.loadMarks().size());
	}

	@Test
	public void kmlAndKmzImportAppendPlacemarks() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		// Three placemarks: a point with whitespace around its lon,lat,alt coordinates, a line
		// string, and an unnamed point inside a folder.
		String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Buoy</name><Point><coordinates>\n        10.5,54.25,0\n      </coordinates></Point></Placemark>"
				+ "<Placemark><name>Track</name><LineString><coordinates>10,54 11,55</coordinates></LineString></Placemark>"
				+ "<Folder><Placemark><name></name><Point><coordinates>-3.5,-40</coordinates></Point></Placemark></Folder>"
				+ "</Document></kml>";
		FileOutputStream out = new FileOutputStream(new File(dir, "race.kml"));
		out.write(kml.getBytes("UTF-8"));
		out.close();
		// The KMZ holds two KML entries and a PNG file; the checks below show both KML entries
		// imported.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "more.kmz")));
		zip.putNextEntry(new ZipEntry("doc.kml"));
		zip.write(kml.replace("Buoy", "Zip buoy").getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("files/icon.png"));
		zip.write(new byte[] {1, 2});
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("files/extra.kml"));
		zip.write(kml.replace("Buoy", "Extra").getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		// A non-KML file that the browser must not list.
		new File(dir, "notes.txt").createNewFile();

		Ui.menu(app, R.id.miRouteAndMarks);
		DialogMap map = Ui.open(app, DialogMap.class).get();
		for (String file : new String[] {"race.kml", "more.kmz"}) {
			Ui.click(map, R.id.btnOptions);
			Ui.pick(R.id.miImport);
			DialogFileImport fileImport = Ui.open(map, DialogFileImport.class).get();
			DialogFileBrowser browser = Ui.open(fileImport, DialogFileBrowser.class).get();
			ListView files = browser.findViewById(R.id.fileList);
			assertEquals(-1, Ui.row(files, "notes.txt"));
			// Save stays disabled until a file is selected.
			assertFalse(browser.findViewById(R.id.btnSave).isEnabled());
			Ui.tap(files, file);
			assertTrue(Ui.item(files, file).isactive);
			Ui.click(browser, R.id.btnSave);
			Ui.back(fileImport, browser);
			assertTrue(fileImport.isFinishing());
			// The import closes itself and leaves its status text.
			assertEquals("KML here", fileImport.status.getText().toString());
		}

		ArrayList<MarkItem> marks = app.settings.loadMarks();
		// In each KML document the named point keeps its name, the line string is skipped and the
		// unnamed point becomes "Mark"; the KMZ's two documents follow the first file's two marks.
		assertEquals(Arrays.asList("Buoy", "Mark", "Zip buoy", "Mark", "Extra", "Mark"), names());
		// KML gives longitude first, so 10.5,54.25 is latitude 54.25, longitude 10.5.
		assertEquals(54.25, marks.get(0).getLatitude(), 1e-9);
		assertEquals(10.5, marks.get(0).getLongitude(), 1e-9);
		assertEquals(-40, marks.get(1).getLatitude(), 1e-9);
		assertEquals(-3.5, marks.get(1).getLongitude(), 1e-9);
		// Imported marks have no reference mark.
		assertEquals(-1, marks.get(1).getReferenceIndex());
		// The folder of the last import is remembered.
		assertEquals(dir.getAbsolutePath(), app.settings.getString("last_file_location"));

		// the map's Marks button: a new mark at the map centre
		Ui.click(map, R.id.btnMarks);
		DialogMarks list = Ui.open(map, DialogMarks.class).get();
		// Opened from the map, the list hides its foot.
		assertEquals(View.GONE, list.findViewById(R.id.foot).getVisibility());
		Ui.tap((ListView) list.findViewById(R.id.marksList), "new");
		DialogCoordinates coordinates = Ui.open(list, DialogCoordinates.class).get();
		Ui.click(coordinates, R.id.btnMapCenter);
		Ui.click(coordinates, R.id.btnSave);
		Ui.back(list, coordinates);
		// DialogCoordinates received the map centre in its "map" extra, and the new mark must land
		// there.
		android.os.Bundle centre = coordinates.getIntent().getBundleExtra("map");
		MarkItem added = app.settings.loadMarks().get(6);
		// The new mark is the seventh after six imported ones and is named "Mark 7".
		assertEquals("Mark 7", added.getName());
		assertEquals(centre.getDouble("latitude"), added.getLatitude(), 1e-6);
		assertEquals(centre.getDouble("longitude"), added.getLongitude(), 1e-6);
	}
}
