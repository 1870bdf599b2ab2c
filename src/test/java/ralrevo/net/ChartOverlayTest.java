package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import items.ChartItem;
import items.ChartManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Charts stored in the .charts folder laid over the maps as ground overlays. */
@RunWith(RobolectricTestRunner.class)
public class ChartOverlayTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	/** A 2 x 2 chart from 42 + id N, 5 E to 42.2 + id N, 5.4 E; corners given north-east first, rows bowed by the offset. */
	static ChartItem chart(int id, double offset) {
		return new ChartItem(id, "Golfe " + id, "1:50000", 2, 2, 42.2 + id, 5.4, 42 + id, 5.0, offset);
	}

	/** Small images as the chart host serves them: the thumb <id>.jpg and the cells <id>_<c>_<r>.jpg. */
	static void store(int id) throws IOException {
		File dir = new File(RalreVoService.DIRECTORYNAME + "/.charts");
		dir.mkdirs();
		for (String name : new String[] {id + "", id + "_0_0", id + "_0_1", id + "_1_0", id + "_1_1"}) {
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		}
	}

	static TreeSet<String> shown(GoogleMap map) {
		TreeSet<String> names = new TreeSet<String>();
		for (GroundOverlay o : map.getGroundOverlays()) names.add(new File(o.getImage().getPath()).getName());
		return names;
	}

	static TreeSet<String> names(String... names) {
		return new TreeSet<String>(Arrays.asList(names));
	}

	static void move(GoogleMap map, double latitude, double longitude, float zoom) {
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), zoom, 0, 0)));
	}

	/** A context menu choice on a list row. */
	static MenuItem row(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void chartShownFromTheListIsLaidOverTheMapThenRemoved() throws IOException {
		new Settings(host.app).saveChartList(new ArrayList<ChartItem>(Arrays.asList(chart(1, 0))));
		store(1);
		RalreVo app = host.launch();
		app.onSimulatorStart(); // counted as licensed: charts come in cells
		MapTest.tap(app.findViewById(R.id.screen1), 30, 290);
		ViewCountdown countdown = (ViewCountdown) app.findViewById(R.id.viewCountdown);
		MapTest.tap(countdown, 30, 200); // layers button, no layer around: the chart list
		Intent list = shadowOf(app).getNextStartedActivityForResult().intent;
		DialogCharts charts = Robolectric.buildActivity(DialogCharts.class, list).setup().get();
		charts.onContextItemSelected(row(R.id.miShow, 0));
		shadowOf(app).receiveResult(list, Activity.RESULT_OK, shadowOf(charts).getResultIntent());
		GoogleMap map = MapTest.map(app);
		assertEquals(names("1.jpg"), shown(map)); // the whole chart in view: its thumb
		assertEquals(1, countdown.showLayers);
		move(map, 43.1, 5.2, 11); // zoomed in on the chart's middle: its cells
		TreeSet<String> cells = names("1_0_0.jpg", "1_0_1.jpg", "1_1_0.jpg", "1_1_1.jpg");
		assertEquals(cells, shown(map));
		host.activityController.pause().resume(); // resumed: the chart is laid again without a pan
		assertEquals(cells, shown(map));
		MapTest.tap(countdown, 30, 200); // one layer: the chooser; no chart, then the chart again
		Ui.choose(0);
		assertTrue(shown(map).isEmpty());
		MapTest.tap(countdown, 30, 200);
		Ui.choose(1);
		assertEquals(cells, shown(map));

		MapTest.tap(countdown, 30, 200); // the chooser, whose neutral button manages charts
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.idle();
		list = shadowOf(app).getNextStartedActivityForResult().intent;
		charts = Robolectric.buildActivity(DialogCharts.class, list).setup().get();
		charts.onContextItemSelected(row(R.id.miRemove, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertFalse(new File(RalreVoService.DIRECTORYNAME + "/.charts/1_0_0.jpg").exists());
		host.activityController.pause().resume(); // back on the main screen
		move(map, 43.1, 5.2, 10);
		assertTrue(shown(map).isEmpty());
	}

	@Test
	public void chartBoundsAndSelectionAroundTheCameraTarget() throws IOException {
		ChartItem bowed = chart(1, 0.01);
		LatLngBounds all = bowed.getBounds(), last = bowed.getBounds(1, 1);
		assertEquals("43.0 5.0 43.2 5.4", round(all));
		assertEquals("43.0 5.0 43.11 5.2", round(last)); // the middle edge bows by the offset

		GoogleMap map = new GoogleMap();
		ChartManager manager = new ChartManager();
		manager.setMap(map);
		map.setOnCameraMoveListener(manager.cameraMoveListener);
		store(1);
		store(2);
		ArrayList<ChartItem> items = new ArrayList<ChartItem>(Arrays.asList(chart(1, 0), chart(2, 0)));
		manager.loadItems(items, false, 1);
		move(map, 43.1, 5.2, 9);
		assertEquals(Arrays.asList(1), manager.getMapIds());
		assertEquals(names("1.jpg"), shown(map));
		move(map, 44.1, 5.2, 9); // around the other chart, which is not the one displayed
		assertEquals(Arrays.asList(2), manager.getMapIds());
		assertTrue(shown(map).isEmpty());

		manager.loadItems(items, true, 1);
		move(map, 43.05, 5.1, 12);
		assertTrue(shown(map).contains("1_1_1.jpg"));
		assertFalse(shown(map).contains("1.jpg"));
		move(map, 43.05, 5.1, 9); // zoomed out, the cells are too small: the thumb again
		assertEquals(names("1.jpg"), shown(map));
	}

	static String round(LatLngBounds b) {
		return Math.round(b.southwest.latitude * 100) / 100.0 + " " + Math.round(b.southwest.longitude * 100) / 100.0 + " "
				+ Math.round(b.northeast.latitude * 100) / 100.0 + " " + Math.round(b.northeast.longitude * 100) / 100.0;
	}
}
