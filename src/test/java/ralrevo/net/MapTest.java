/*
 * Robolectric tests of the race map on the main screen and in DialogMap. Each test first stores a
 * course and grants location permission through saveCourse, launches the app through the shared
 * AppHost, then feeds GPS fixes with sail so the app has a position and heading to draw. The map
 * helper fetches the GoogleMap from the map fragment, and the static helpers read markers and
 * polylines back from it. The assertions then compare what was drawn with the ServiceData the app
 * holds. Only the host's launch and stop are shared between tests, with stop run after every test.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import items.MarkItem;
import items.RouteItem;
import items.ServiceData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen map (compass button 5) and DialogMap, read from the stand-in map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/**
	 * PIN and COMMITTEE are the two ends of the start line and TOP is the course's next mark;
	 * lines() and the marker checks compare positions with equals, so these exact values must
	 * match what the app draws.
	 */
	static final LatLng PIN = new LatLng(54.344, 10.175), COMMITTEE = new LatLng(54.345, 10.178), TOP = new LatLng(54.36, 10.2);
	private final AppHost host = new AppHost();
	/**
	 * Count of fixes sent so far, kept across sail calls so each fix continues the track and moves
	 * the clock on by one second instead of repeating the first position and time.
	 */
	private int fixes;

	@After
	public void tearDown() {
		host.stop();
	}

	/** A start line (pin, committee boat) and a top mark, a boat name, manual wind from 45 at 6 m/s. */
	void saveCourse() {
		// Each test calls this before host.launch(), so the app starts with this course, boat name
		// and wind already saved and with the location permissions granted.
		Settings s = new Settings(host.app);
		ArrayList<MarkItem> marks = new ArrayList<MarkItem>();
		// The == comparisons work because the loop iterates the same static LatLng instances; the
		// fifth MarkItem argument -1 leaves each mark without a reference mark.
		for (LatLng p : new LatLng[] {PIN, COMMITTEE, TOP})
			marks.add(new MarkItem(0, p == PIN ? "Pin" : p == TOP ? "Top" : "Committee", p.latitude, p.longitude, -1, 0, 0));
		s.saveMarks(marks);
		// Two legs: the start line from mark 0 (pin) to mark 1 (committee boat), then mark 2 (top)
		// with no right mark (-1, null).
		s.saveRoute(new ArrayList<RouteItem>(Arrays.asList(new RouteItem(0, 0, marks.get(0), 1, marks.get(1)),
				new RouteItem(1, 2, marks.get(2), -1, null))));
		// Wind speed is stored as a string and direction as an int; commit writes synchronously,
		// so the values are in place when the app launches.
		s.getEditor("").putString("boatname", "Tern").putInt("winddirection", 45).putString("windspeed", "6").commit();
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** GPS fixes one second apart, the boat sailing south-west at about 2.5 m/s. */
	void sail(int seconds) {
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// Each step moves 0.00002 degrees south and west: about 2.23 m of latitude and, at 54.35
		// degrees north, about 1.30 m of longitude, so roughly 2.6 m per second on a bearing near
		// 210.
		for (int i = 0; i < seconds; i++, fixes++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(54.35 - fixes * 0.00002);
			l.setLongitude(10.18 - fixes * 0.00002);
			l.setAccuracy(3);
			// Fix times one second apart match the host.run(1000) below, so fix time and looper
			// time advance together.
			l.setTime(1700000000000L + fixes * 1000);
			Bundle extras = new Bundle();
			extras.putInt("satellites", 8);
			l.setExtras(extras);
			shadowOf(lm).simulateLocation(l);
			// Lets a second of main-looper time pass after each fix so the app handles it before
			// the next one arrives.
			host.run(1000);
		}
	}

	/**
	 * Calls the view's touch listener directly with a down and an up at the same point, bypassing
	 * touch dispatch; the view must already have a touch listener or this throws
	 * NullPointerException.
	 */
	static void tap(View v, float x, float y) {
		View.OnTouchListener listener = shadowOf(v).getOnTouchListener();
		listener.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		listener.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static GoogleMap map(FragmentActivity activity) {
		// One-element array because the anonymous callback can only write through a captured
		// effectively final local.
		final GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap ready) {
				map[0] = ready;
			}
		});
		// Running the main looper delivers onMapReady; if the callback has not run by then, the
		// method returns null.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return map[0];
	}

	static Marker marker(GoogleMap map, String title) {
		// Returns the first marker with that title, comparing with title.equals, so the argument
		// must not be null; fails the test if no marker matches.
		for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
		throw new AssertionError("no marker " + title);
	}

	/** How many lines of the given width start at the point. */
	static int lines(GoogleMap map, LatLng from, float width) {
		int n = 0;
		// Both the start point and the width must match exactly, so a width-3 line from the boat
		// is not counted when asking for width 5.
		for (Polyline p : map.getPolylines()) if (p.getPoints().get(0).equals(from) && p.getWidth() == width) n++;
		return n;
	}

	static String started(Activity activity) {
		// Takes the next started activity off the shadow's queue and returns its short class name,
		// such as ".DialogMarks"; two calls read two different starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void mainScreenMapDrawsBoatLinesAndStart() {
		saveCourse();
		RalreVo app = host.launch();
		// Eight fixes before switching screens, then one more after the tap so the map has a fresh
		// fix to draw from.
		sail(8);
		tap(app.findViewById(R.id.screen1), 30, 290); // compass button 5 (its surface keeps the default 430 x 320 canvas here)
		sail(1);
		assertEquals(View.VISIBLE, app.findViewById(R.id.mapLayout).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.viewCountdown).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.viewCompass).getVisibility());

		GoogleMap map = map(app);
		ServiceData data = app.getServiceData();
		// The boat position is read from ServiceData after the fixes, so the checks follow the
		// point the app settled on rather than a hand-computed one.
		LatLng boat = new LatLng(data.latitude, data.longitude);
		Marker tern = marker(map, "Tern");
		assertEquals(boat, tern.getPosition());
		assertEquals(data.boat.direction, tern.getRotation(), 0);
		assertEquals(PIN, marker(map, "Pin").getPosition());
		assertEquals(7, map.getMarkers().size()); // 3 marks, heading ring, compass, boat, wind
		assertEquals(data.longitude, map.getMyLocation().getLongitude(), 0); // MapLocationSource
		assertEquals(2, lines(map, boat, 3)); // heading and course over ground
		assertEquals(4, lines(map, COMMITTEE, 5)); // laylines of the next mark and of the line's boat end
		assertEquals(3, lines(map, PIN, 5)); // laylines of the pin end, start box
		assertEquals(1, lines(map, PIN, 3)); // start line
		assertEquals(12, map.getPolygons().size()); // time-to-burn bands before the start

		// follow modes through the my-location button: 1 (heading up, the start), 2 (start line up), 3 (north up), 1
		CameraPosition camera = map.getCameraPosition();
		// The camera starts in follow mode 1, centred on the boat.
		assertEquals(boat, camera.target);
		MapFragment fragment = (MapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map);
		// The heading-up bearing is the boat's direction plus the fragment's courseMid, rounded to
		// whole degrees; it is also what mode 1 restores at the end of the loop.
		int heading = Math.round(data.boat.direction + fragment.courseMid);
		assertEquals(heading, camera.bearing, 0);
		// follow mode, bearing, tilt; 330: square to the start line (committee boat to pin is 240)
		int[][] modes = {{2, 330, 90}, {3, 0, 0}, {1, heading, 90}};
		// Each click of the my-location button advances the follow mode, so the rows must stay in
		// the order 2, 3, 1 to match the cycle that starts from mode 1.
		for (int[] mode : modes) {
			assertTrue(map.clickMyLocationButton());
			assertEquals(mode[0], fragment.getBundle().getInt("followMode"));
			assertEquals(mode[1], map.getCameraPosition().bearing, 0);
			assertEquals(mode[2], map.getCameraPosition().tilt, 0);
		}

		// locked: no map gestures or buttons, the countdown buttons do nothing
		app.onContextItemSelected(new RoboMenuItem(R.id.miLock));
		// Locking turns off the my-location button and scroll gestures on the map.
		assertFalse(map.getUiSettings().isMyLocationButtonEnabled());
		assertFalse(map.getUiSettings().isScrollGesturesEnabled());
		// With the screen locked, this tap on countdown button 5 must leave the map showing.
		tap(app.findViewById(R.id.viewCountdown), 30, 290);
		assertEquals(View.VISIBLE, app.findViewById(R.id.mapLayout).getVisibility());
		View unlock = app.findViewById(R.id.btnUnlock);
		// Only a down event is sent, with no up, and three seconds of looper time pass while it is
		// held; afterwards the my-location button is enabled again.
		shadowOf(unlock).getOnTouchListener().onTouch(unlock, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.run(3000);
		assertTrue(map.getUiSettings().isMyLocationButtonEnabled());

		// countdown button 6 without chart layers opens the chart manager at the map's place
		tap(app.findViewById(R.id.viewCountdown), 30, 200);
		// Started for a result, so it is read from the for-result queue; the map's position
		// travels in the "map" bundle extra.
		Intent charts = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(DialogCharts.class.getName(), charts.getComponent().getClassName());
		assertEquals(boat.latitude, charts.getBundleExtra("map").getDouble("latitude"), 0);
		// countdown button 5 goes back to the compass
		tap(app.findViewById(R.id.viewCountdown), 30, 290);
		// The compass is back and the map layout is hidden.
		assertEquals(View.VISIBLE, app.findViewById(R.id.viewCompass).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.mapLayout).getVisibility());
	}

	@Test
	public void mapCameraAndFreeModeSurviveRestart() {
		saveCourse();
		RalreVo app = host.launch();
		sail(6);
		tap(app.findViewById(R.id.screen1), 30, 290);
		GoogleMap map = map(app);
		// the user pans the map: a touch held longer than 200 ms ends following
		View touch = ((MapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map)).mTouchView;
		// Down, 300 ms, up: the touch is held longer than the 200 ms threshold, so following ends
		// before the camera is moved by hand.
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		host.run(300);
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		host.run(300);
		CameraPosition panned = new CameraPosition(new LatLng(54.3, 10.1), 12f, 30f, 100f);
		map.moveCamera(CameraUpdateFactory.newCameraPosition(panned));

		// After the restart, sail(1) gives the app a fix that would pull the camera back to the
		// boat if following were still on.
		host.activityController.recreate();
		host.idle();
		app = host.activityController.get();
		sail(1);
		map = map(app);
		assertEquals(View.VISIBLE, app.findViewById(R.id.mapLayout).getVisibility());
		assertEquals(panned.toString(), map.getCameraPosition().toString());
		// Follow mode 0 survives the restart along with the panned camera.
		assertEquals(0, ((MapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map)).getBundle().getInt("followMode"));
	}

	@Test
	public void dialogMapShowsRouteMarksBoatAndOpensItsDialogs() {
		saveCourse();
		RalreVo app = host.launch();
		sail(6);
		app.onContextItemSelected(new RoboMenuItem(R.id.miRouteAndMarks));
		// DialogMap is built from the very intent the menu item started, so it gets the map bundle
		// the app passed.
		ActivityController<DialogMap> controller = Robolectric.buildActivity(DialogMap.class, shadowOf(app).getNextStartedActivity()).setup();
		DialogMap dialog = controller.get();
		// One second of looper time lets the dialog's pending work run before the map is read.
		host.run(1000);
		GoogleMap map = map(dialog);
		ServiceData data = app.getServiceData();
		LatLng boat = new LatLng(data.latitude, data.longitude);
		assertEquals(boat, marker(map, "Tern").getPosition());
		assertEquals(TOP, marker(map, "Top").getPosition());
		assertEquals(2, lines(map, boat, 3)); // heading and course over ground
		LatLng next = new LatLng(data.markLatitude, data.markLongitude);
		// The next mark comes from the service's markLatitude and markLongitude rather than from a
		// fixed constant.
		assertEquals(2, lines(map, next, 5)); // laylines of the service's next mark
		assertEquals(1, lines(map, PIN, 2)); // start line
		// Relies on draw order: the second point of the second polyline is the top mark.
		assertEquals(TOP, map.getPolylines().get(1).getPoints().get(1)); // course from the line to the top mark
		CameraPosition camera = map.getCameraPosition();
		assertEquals(boat, camera.target);
		ViewMapSelector selector = (ViewMapSelector) dialog.findViewById(R.id.cross);
		// The selector shows the boat latitude through the app's own formatter, so the check
		// follows the coordinate format setting.
		assertEquals(new Settings(app).formatter.formatCoordinatesFull(boat.latitude), selector.latitude);

		dialog.findViewById(R.id.btnRoute).performClick();
		Intent route = shadowOf(dialog).getNextStartedActivity();
		assertEquals(DialogRoute.class.getName(), route.getComponent().getClassName());
		assertEquals(boat.longitude, route.getBundleExtra("map").getDouble("longitude"), 0);
		dialog.findViewById(R.id.btnMarks).performClick();
		assertEquals(".DialogMarks", started(dialog));
		tap(selector, 30, 290); // the layers button
		assertEquals(".DialogCharts", started(dialog));
		// Each context menu item is paired by index with the activity it must start; started()
		// consumes one start per item, so they are checked one at a time.
		int[] menu = {R.id.miCharts, R.id.miUploadAll, R.id.miDownloadAll, R.id.miImport};
		String[] opened = {".DialogCharts", ".DialogUploadMark", ".DialogUploadMark", ".DialogFileImport"};
		for (int i = 0; i < menu.length; i++) {
			dialog.onContextItemSelected(new RoboMenuItem(menu[i]));
			assertEquals(opened[i], started(dialog));
		}
		dialog.onContextItemSelected(new RoboMenuItem(R.id.miRemoveAll));
		// Confirms the remove-all dialog; after the looper runs, no marks are saved and only the
		// boat marker is left on the map.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(0, new Settings(app).loadMarks().size());
		assertEquals(Arrays.asList(marker(map, "Tern")), map.getMarkers());

		// a rotation keeps the zoom; following, the map stays on the boat
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(TOP, 10f, 0f, 0f)));
		// The camera was moved off the boat to zoom 10 before recreating; afterwards it is back on
		// the boat with zoom 10 kept.
		controller.recreate();
		host.run(1000);
		map = map(controller.get());
		// The expected bearing is the boat direction rounded to whole degrees, with tilt 0.
		assertEquals(new CameraPosition(boat, 10f, 0f, Math.round(data.boat.direction)).toString(), map.getCameraPosition().toString());
	}
}
