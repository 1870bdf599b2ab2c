/*
 * Robolectric tests of uploading and downloading marks, routes and polars against a local
 * OnlineServer. setUp starts the server, launches and signs in the app, and saves two marks, A and
 * B, joined by one route leg. Each test opens a list screen with open and picks a menu item that
 * starts the upload or download activity. It then walks through the dialogs that activity shows
 * using next, choose and type, and waits for the activity to finish before checking the server's
 * files or the local settings.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import items.MarkItem;
import items.RouteItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Marks and routes (DialogUploadMark) and polars (DialogUploadPolar) up to the server and back. */
@RunWith(RobolectricTestRunner.class)
public class MarksRoutesPolarsOnlineTest {

	/**
	 * Tab-separated polar: a header row with wind speeds 6 and 12, then one row per wind angle.
	 */
	private static final String POLAR = "TWA/TWS\t6\t12\n45\t5.10\t6.20\n90\t6.00\t7.10";
	private final AppHost host = new AppHost();
	private OnlineServer server;
	private Settings settings;
	/**
	 * The last dialog returned by next(), which the next call compares against to spot a new one.
	 */
	private AlertDialog dialog;

	@Before
	public void setUp() throws Exception {
		server = new OnlineServer();
		RalreVo app = host.launch();
		OnlineServer.signIn(app);
		settings = new Settings(app);
		MarkItem a = new MarkItem("A"), b = new MarkItem("B");
		a.setLatitude(59.1);
		a.setLongitude(10.1);
		b.setLatitude(59.2);
		b.setLongitude(10.2);
		// Two plain marks give the route leg below indexes 0 and 1 to point at.
		settings.saveMarks(new ArrayList<MarkItem>(Arrays.asList(a, b)));
		RouteItem leg = new RouteItem();
		leg.setLeftIndex(0);
		leg.setRightIndex(1);
		leg.setTypeByMarks();
		settings.saveRoute(new ArrayList<RouteItem>(Arrays.asList(leg)));
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.stop();
	}

	/** Opens the activity the menu item starts from the given screen. */
	private Activity open(Class<? extends Activity> screen, Intent screenIntent, int menuItem, Class<? extends Activity> dialogClass) {
		// The screen is fully set up and drained before the menu item is chosen, and the activity
		// it starts is built from that intent.
		Activity from = Robolectric.buildActivity(screen, screenIntent).setup().get();
		OnlineServer.drain(from);
		from.onContextItemSelected(new RoboMenuItem(menuItem));
		return Robolectric.buildActivity(dialogClass, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Waits for the next dialog the flow shows. */
	private AlertDialog next() throws Exception {
		AlertDialog previous = dialog;
		// Compares by identity, so each step must show a new dialog instance; on the first call
		// previous is null.
		OnlineServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	private static CharSequence[] items(AlertDialog d) {
		return shadowOf(d).getItems();
	}

	private static void choose(AlertDialog d, int item) {
		// Selects a row, then confirms with the positive button.
		shadowOf(d).clickOnItem(item);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void type(AlertDialog d, String name) {
		((EditText) shadowOf(d).getView()).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void marksGoUpAndComeBack() throws Exception {
		Activity up = open(DialogMarks.class, null, R.id.miUploadAll, DialogUploadMark.class);
		type(next(), "Buoys"); // a new user has no lists: the name input opens
		OnlineServer.await(up::isFinishing);
		// Each mark is one tab-separated line with its coordinates to eight decimals.
		assertTrue(server.read("folders/1.txt").contains("MC\tA\t59.10000000\t10.10000000\nMC\tB\t59.20000000\t10.20000000\n"));

		Activity down = open(DialogMarks.class, null, R.id.miDownloadAll, DialogUploadMark.class);
		assertEquals("[Buoys (Ann Sea)]", Arrays.toString(items(next())));
		choose(dialog, 0);
		assertEquals("[A, B]", Arrays.toString(items(next())));
		// Picking the second row, B, appends it after the existing A and B, giving three marks
		// with B last.
		choose(dialog, 1);
		OnlineServer.await(down::isFinishing);
		ArrayList<MarkItem> marks = settings.loadMarks();
		assertEquals(3, marks.size());
		assertEquals("B", marks.get(2).getName());
		assertEquals(59.2, marks.get(2).getLatitude(), 1e-6);
	}

	@Test
	public void routeGoesUpAndComesBack() throws Exception {
		Activity down = open(DialogRoute.class, null, R.id.miDownloadAll, DialogUploadMark.class);
		// nothing stored yet: the code's own message, not a hang
		assertEquals(down.getString(R.string.nostoredroutes), shadowOf(next()).getMessage().toString());

		Activity up = open(DialogRoute.class, null, R.id.miUploadAll, DialogUploadMark.class);
		type(next(), "Course");
		OnlineServer.await(up::isFinishing);
		// The leg is stored as its two mark indexes, 0 and 1.
		assertTrue(server.read("folders/1.txt").contains("RI\t0\t1\n"));

		// Local marks and route are cleared, so the download has to bring back both the marks and
		// the leg.
		settings.saveMarks(new ArrayList<MarkItem>());
		settings.saveRoute(new ArrayList<RouteItem>());
		down = open(DialogRoute.class, null, R.id.miDownloadAll, DialogUploadMark.class);
		assertEquals("[Course (Ann Sea)]", Arrays.toString(items(next())));
		choose(dialog, 0);
		OnlineServer.await(down::isFinishing);
		assertEquals(2, settings.loadMarks().size());
		assertEquals("B", settings.loadMarks().get(1).getName());
		assertEquals(1, settings.loadRoute().get(0).getRightIndex());
	}

	@Test
	public void polarGoesUpAndComesBack() throws Exception {
		settings.getEditor("").putString("polarname", "Mine").putString("polardata", POLAR).commit();
		// DialogSettings opens DialogBoat with premium for a licensed user
		Intent boat = new Intent().putExtra("premium", true);
		Activity up = open(DialogBoat.class, boat, R.id.miUpload, DialogUploadPolar.class);
		// The name input is prefilled with the saved polar name.
		assertEquals("Mine", ((EditText) shadowOf(next()).getView()).getText().toString()); // no polars yet: name it
		type(dialog, "Mine 2");
		OnlineServer.await(up::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
		// The server copy ends with a trailing newline added to the polar text.
		assertEquals(POLAR + "\n", server.read("polars/1.polar"));

		Activity down = open(DialogBoat.class, boat, R.id.miDownload, DialogUploadPolar.class);
		// The first list groups polars by uploader with a count, and the second lists that
		// uploader's polar names.
		assertEquals("[Ann Sea (1)]", Arrays.toString(items(next())));
		choose(dialog, 0);
		assertEquals("[Mine 2]", Arrays.toString(items(next())));
		choose(dialog, 0);
		OnlineServer.await(down::isFinishing);
		assertEquals("Mine 2", shadowOf(down).getResultIntent().getStringExtra("name"));
		// The returned data equals POLAR without the trailing newline the server copy has.
		assertEquals(POLAR, shadowOf(down).getResultIntent().getStringExtra("data"));
	}
}
