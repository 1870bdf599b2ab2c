/*
 * Runs live tracking end to end against a local OnlineServer seeded with an account and two
 * events. Event 1 belongs to account 2 and carries marks X and Y and a route. Event 2 opens as the
 * signed-in user's own event. Each test starts the uploader and answers DialogAccount with OK. It
 * then opens DialogEvents on a row, saves whichever dialog that row opens, and hands each result
 * back up the chain to RalreVo. The checks read the tracking icon, the marks stored in Settings
 * and the files the server keeps.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import items.MarkItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live tracking from RalreVo.onUploaderStart() through DialogEvents to the service's periodic instantupload.php. */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingTest {

	private final AppHost host = new AppHost();
	private OnlineServer server;
	private RalreVo app;
	private DialogEvents events;
	private Intent eventsIntent;

	@Before
	public void setUp() throws Exception {
		// event 1 belongs to bob, who tracks it with his course
		server = new OnlineServer("accounts/2.txt", "ID\t2\nUN\tbob\nPW\tpw\nEV\t1\n",
				"events/1.txt", "ID\t1\nNAME\tBay Race\nLA\t59.9\nLO\t10.7\nOWNER\t2\nREV\t2\n"
						+ "MI\t59.10000000\t10.10000000\tX\nMI\t59.20000000\t10.20000000\tY\nRI\t0\t1\n",
				"events/2.txt", "ID\t2\nNAME\tClub Night\nLA\t60\nLO\t11\nOWNER\t1\nMI\t60.1\t11.1\tW\n");
		app = host.launch();
		OnlineServer.signIn(app);
		OnlineServer.drain(app);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.stop();
	}

	/** onUploaderStart, DialogAccount's login (AccountTest) ending OK, then the event list's row. */
	private void openEvents(int row) throws Exception {
		// onUploaderStart first asks for an account. Returning RESULT_OK from DialogAccount makes
		// the app start DialogEvents, which may happen only after background work, hence the wait
		// until a started activity is queued.
		app.onUploaderStart();
		Intent account = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogAccount.class.getName(), account.getComponent().getClassName());
		shadowOf(app).receiveResult(account, Activity.RESULT_OK, new Intent().putExtra("response", ""));
		OnlineServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		eventsIntent = shadowOf(app).getNextStartedActivity();
		events = Robolectric.buildActivity(DialogEvents.class, eventsIntent).setup().get();
		// Row 0 leads to DialogEventNew, row 1 to DialogEventConfirmation for event 1, and row 2
		// to DialogEventAdmin, as the tests' join calls expect.
		shadowOf((ListView) events.findViewById(R.id.eventList)).performItemClick(row);
	}

	/** Saves the dialog DialogEvents opened (all boxes ticked); returns DialogEvents' result as handed to RalreVo. */
	private Intent join(Class<? extends Activity> dialog) throws Exception {
		Intent confirmIntent = shadowOf(events).getNextStartedActivity();
		assertEquals(dialog.getName(), confirmIntent.getComponent().getClassName());
		Activity confirm = Robolectric.buildActivity(dialog, confirmIntent).setup().get();
		confirm.findViewById(R.id.btnSave).performClick();
		// The activities are built separately, so each result is passed one level up by hand.
		// First the confirm dialog's result goes to DialogEvents; then, once DialogEvents is
		// finishing, its own result goes to RalreVo.
		shadowOf(events).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		OnlineServer.await(events::isFinishing);
		shadowOf(app).receiveResult(eventsIntent, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
		host.idle();
		return shadowOf(events).getResultIntent();
	}

	private String markNames() {
		String names = "";
		for (MarkItem m : new Settings(app).loadMarks()) names += m.getName();
		return names;
	}

	private void fix(double lat, long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(10.71);
		fix.setTime(time);
		// The fix carries 8 satellites in its extras and is sent through the shadowed location
		// manager, so it reaches the app as a GPS update would.
		Bundle satellites = new Bundle();
		satellites.putInt("satellites", 8);
		fix.setExtras(satellites);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		host.idle();
	}

	@Test
	public void tracksAnEventAndTakesTheOwnersCourse() throws Exception {
		app.findViewById(R.id.btnStart).performClick(); // the start goes out with the next upload
		host.idle();
		openEvents(1);
		Intent result = join(DialogEventConfirmation.class);
		assertEquals(1, result.getIntExtra("id", 0));
		assertEquals(View.VISIBLE, app.findViewById(R.id.icon_instant).getVisibility());
		assertEquals("XY", markNames()); // MI/RI of the registration reply, route taken
		// Play services are missing on this host: their own dialog
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));

		// Posting a new course for event 1's owner must return 200. The next periodic upload
		// should then bring mark Z down in place of X and Y.
		assertEquals(200, server.post("instantupload.php?rt=0", "bob", "MI\t59.5\t10.5\tZ\n")); // bob moves his course
		long now = System.currentTimeMillis();
		fix(59.91, now);
		fix(59.91003, now + 1000); // two fixes a second apart: the first only sets the reference
		host.run(10000); // the tracker's periodic upload
		// Upload replies arrive in the background, so the test waits for the marks to become Z
		// before reading the track file.
		OnlineServer.await(() -> markNames().equals("Z"));
		String track = server.read("tracks/1/1.txt");
		// The stored track must begin with an ST line, include a TC line, and hold the second
		// fix's position written with eight decimals.
		assertTrue(track, track.startsWith("ST\t") && track.contains("\nTC\t") && track.contains("\t59.91003000\t10.71000000\t"));
	}

	@Test
	public void refusedRegistrationStopsTheTracker() throws Exception {
		openEvents(1);
		new Settings(app).getEditor("").putString("password", "changed").commit(); // the server answers 401
		join(DialogEventConfirmation.class);
		// A refused registration must hide the tracking icon, show the trackerror message and
		// leave the marks empty.
		assertEquals(View.GONE, app.findViewById(R.id.icon_instant).getVisibility());
		assertEquals(app.getString(R.string.trackerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", markNames());
	}

	@Test
	public void ownAndNewEventsKeepTheLocalCourse() throws Exception {
		// A local mark L is saved first, so the checks can tell whether an event's course replaced
		// it.
		MarkItem local = new MarkItem("L");
		new Settings(app).saveMarks(new ArrayList<MarkItem>(Arrays.asList(local)));
		openEvents(2); // ann's own event: the admin row
		// admins holds 1 for rows 0 and 2 and 0 for row 1; rows 0 and 2 open the new-event and
		// admin dialogs, while row 1 opens the confirmation.
		assertEquals("[1, 0, 1]", events.admins.toString());
		join(DialogEventAdmin.class);
		assertEquals(View.VISIBLE, app.findViewById(R.id.icon_instant).getVisibility());
		assertEquals("L", markNames()); // route 0: the reply's MI lines are not taken

		// The uploader is stopped before the list is opened again to create an event. The server
		// saves the new event as events/3.txt with a name starting "Event ", and the local course
		// is kept.
		app.onUploaderStop();
		openEvents(0);
		Intent result = join(DialogEventNew.class);
		assertEquals(0, result.getIntExtra("id", -1));
		assertTrue(server.read("events/3.txt").contains("NAME\tEvent "));
		assertEquals("L", markNames());
	}
}
