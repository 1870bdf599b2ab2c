/*
 * Tests the chart flow against a local OnlineServer that answers each listed path with the text
 * after it. The app is launched, and a DialogMap is built whose charts item starts DialogCharts.
 * That dialog's search row lists the chart around 0, 0; choosing it stores the overview and tiles
 * in .charts and saves the chart list. Showing the chart hands its list position back to
 * DialogMap, which stores the chart's id, and removing it empties the folder and the list.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import items.ChartItem;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** DialogCharts from DialogMap searches chart.php, downloads the chosen chart's tiles to .charts, shows and removes it. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

	private final AppHost host = new AppHost();
	/**
	 * Built inside the test from path and body pairs, and stopped in tearDown after the app.
	 */
	private OnlineServer server;

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.stop();
	}

	/**
	 * onContextItemSelected reads the row from the menu info, so this item reports the given list
	 * position, with a null view and id 0.
	 */
	private static RoboMenuItem row(int item, final int position) {
		return new RoboMenuItem(item) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void downloadsShowsAndRemovesAChart() throws Exception {
		// the map shows 0, 0 (no fix yet): chart.php answers only the chart around it
		server = new OnlineServer("charts/5.txt", "2\t1\t-0.1\t-0.2\t0.1\t0.2\t1.5\tGulf Approach\n", "charts/5.jpg", "overview",
				"charts/6.txt", "1\t1\t59.0\t10.0\t59.1\t10.2\t1\tOslo Fjord\n", "charts/6.jpg", "far",
				"charts/5_0_0.jpg", "tile a", "charts/5_1_0.jpg", "tile b");
		host.launch();
		Activity map = Robolectric.buildActivity(DialogMap.class).setup().get();
		OnlineServer.drain(map);
		// The started intent is kept so that it can rebuild DialogCharts later and deliver its
		// result back to DialogMap.
		map.onContextItemSelected(new RoboMenuItem(R.id.miCharts));
		Intent chartsIntent = shadowOf(map).getNextStartedActivity();
		Activity charts = Robolectric.buildActivity(DialogCharts.class, chartsIntent).setup().get();
		ListView list = charts.findViewById(R.id.chartList);
		// With no chart stored, the search row is the only row, at position 0. Once a chart is
		// stored it moves to the end.
		shadowOf(list).performItemClick(0); // the search row
		OnlineServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Only chart 5 is offered, with its size; chart 6 lies far from 0, 0 and is not listed.
		assertEquals("[Gulf Approach, 1 kB]", Arrays.toString(shadowOf(choose).getItems()));
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // not stored yet: ticked

		File dir = new File(RalreVoService.DIRECTORYNAME + "/.charts");
		// The wait covers all three conditions because the last tile can exist before the list is
		// saved or the progress dialog is closed.
		OnlineServer.await(() -> new File(dir, "5_1_0.jpg").exists() && !new Settings(charts).loadChartList().isEmpty()
				&& !((DialogCharts) charts).mProgressDialog.isShowing());
		// The folder holds the overview and the two tiles the server has.
		assertEquals("[5.jpg, 5_0_0.jpg, 5_1_0.jpg]", Arrays.toString(sorted(dir.list())));
		ChartItem chart = new Settings(charts).loadChartList().get(0);
		assertEquals(5, chart.id);
		assertEquals(2, chart.cols);
		assertEquals(0.1, chart.corner2.getLatitude(), 1e-5);
		assertEquals(2, list.getCount()); // the chart, then the search row

		// chartId is set to 0 first, so a later 5 can only come from showing the chart.
		new Settings(charts).getEditor("").putInt("chartId", 0).commit();
		charts.onContextItemSelected(row(R.id.miShow, 0));
		// The result carries the list position (0), not the chart id. DialogMap turns that
		// position into id 5.
		assertEquals(0, shadowOf(charts).getResultIntent().getIntExtra("show", -1));
		shadowOf(map).receiveResult(chartsIntent, shadowOf(charts).getResultCode(), shadowOf(charts).getResultIntent());
		assertEquals(5, new Settings(charts).getInt("chartId")); // DialogMap shows it

		// A fresh dialog built from the same intent finds the stored chart at position 0.
		Activity again = Robolectric.buildActivity(DialogCharts.class, chartsIntent).setup().get();
		again.onContextItemSelected(row(R.id.miRemove, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The removal confirmed by the dialog has run once the looper is idle.
		host.idle();
		assertEquals(0, dir.list().length);
		assertTrue(new Settings(charts).loadChartList().isEmpty());
	}

	/**
	 * File.list gives no set order, so the names are sorted in place and the same array is
	 * returned.
	 */
	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
