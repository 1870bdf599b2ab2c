/*
 * Drives the race clock through the activity's footer buttons and menus, and checks
 * RalreVoService's data, sounds and vibrations. It covers start, sync to the minute, sync
 * corrections from the menu, the gun, the heading reset, and stop with its race log. The countdown
 * reads the wall clock, so at(t) rewrites the service's startTimestamp instead of waiting, and one
 * short host run lets a tick read it. Sounds are counted per resource on the shadow of the
 * service's SoundPool.
 */
package ralrevo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Vibrator;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import items.HistoryItem;

/** The race clock, from the footer buttons and the menus through RalreVoService. */
@RunWith(RobolectricTestRunner.class)
public class RaceClockTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	@After
	public void tearDown() {
		host.stop();
	}

	/** The countdown counts on the wall clock: this moves its target so that t seconds are left, then lets one tick run. */
	private void at(int t) {
		// Example: at(280) puts the gun 279.999 s after now.
		host.service().data.startTimestamp = System.currentTimeMillis() + t * 1000L - 1;
		host.run(10);
	}

	private void click(int id) {
		app.findViewById(id).performClick();
		host.idle();
	}

	private int visible(int id) {
		return app.findViewById(id).getVisibility();
	}

	/**
	 * Hands a GPS fix at longitude 10, with the given latitude and time, straight to the service's
	 * location listener.
	 */
	private void fix(long time, double lat) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(10);
		location.setTime(time);
		host.service().locationUpdateListener.onLocationUpdated(location);
		host.idle();
	}

	private ShadowSoundPool sounds() {
		return shadowOf(host.service().soundPool);
	}

	@Test
	public void startSyncCorrectGunHeadingStopWritesRaceLog() throws Exception {
		app = host.launch();
		RalreVoService service = host.service();

		// Start begins a 300 s countdown, sets both racing and starting, plays start1, and swaps
		// the Start button for Sync.
		click(R.id.btnStart);
		assertEquals(300, service.data.countDownTime);
		assertTrue(service.data.racing && service.data.starting);
		assertTrue(sounds().wasResourcePlayed(R.raw.start1));
		assertEquals(View.VISIBLE, visible(R.id.btnSync));
		assertEquals(View.GONE, visible(R.id.btnStart));

		at(280);
		// A sync with 280 s left rounds to the full minute, 300.
		click(R.id.btnSync);
		assertEquals(300, service.data.countDownTime);
		AlertDialog menu = Gestures.open(app.findViewById(R.id.btnSync), true);
		// The menu was opened at 280; resetting to 300 before picking -2 min gives 300 - 120 =
		// 180.
		at(300);
		Gestures.pick(menu, R.id.miSyncMinus2);
		assertEquals(180, service.data.countDownTime);
		// This corrected gun time is later checked against the history entry and the race log.
		long gun = service.data.startTimestamp;

		// At 0 s the start sound plays, and one second past the gun, starting ends and Heading
		// replaces Sync.
		at(0);
		assertTrue(sounds().wasResourcePlayed(R.raw.start));
		at(-1);
		assertFalse(service.data.starting);
		assertEquals(View.VISIBLE, visible(R.id.btnHeading));
		assertEquals(View.GONE, visible(R.id.btnSync));
		// the race clock (a Timer of its own) reports the time sailed
		long deadline = System.currentTimeMillis() + 3000;
		while (app.getServiceData().timeSailed < 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			host.idle();
		}
		assertTrue(app.getServiceData().timeSailed >= 1);

		long t = System.currentTimeMillis();
		// Two fixes 1 s apart and 0.00003 degrees apart northwards make the course stable; Heading
		// clears that and stores the later fix's time.
		fix(t, 54.0);
		fix(t + 1000, 54.00003);
		assertTrue(service.data.courseStable);
		click(R.id.btnHeading);
		assertFalse(service.data.courseStable);
		assertEquals(t + 1000, service.stableheadingResetTime);

		// Stop ends racing, shows Start again and writes one history entry: not current, started
		// at the gun, with race_1.log opening with the gun's ST line and holding exactly one TC
		// line.
		Gestures.menu(app.findViewById(R.id.btnMenu), false, R.id.miStop);
		host.idle();
		assertFalse(service.data.racing);
		assertEquals(View.VISIBLE, visible(R.id.btnStart));
		ArrayList<HistoryItem> history = service.settings.loadHistoryList();
		assertEquals(1, history.size());
		assertFalse(history.get(0).current);
		assertEquals(gun, (long) history.get(0).timestart);
		File log = new File(history.get(0).filename);
		assertEquals("race_1.log", log.getName());
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text, text.startsWith("ST\t") && text.split("\nTC\t").length == 2 && text.contains("ST\t" + gun + "\n"));
	}

	@Test
	public void countdownSignalsFallOnTheirSeconds() {
		app = host.launch();
		click(R.id.btnStart);
		ShadowVibrator vibrator = shadowOf(host.service().getSystemService(Vibrator.class));
		int[] sound = {R.raw.start1, R.raw.start2, R.raw.start3, R.raw.start};
		int[] played = new int[4];
		// These counts are the baseline, so the start1 that Start itself played is not counted as
		// a signal.
		for (int s = 0; s < 4; s++) played[s] = sounds().getResourcePlaybacks(sound[s]).size();
		StringBuilder heard = new StringBuilder(), expected = new StringBuilder();
		// Each second from 299 down to 0 records which sounds newly played as "t:n", with n being
		// 1 to 4.
		for (int t = 299; t >= 0; t--) {
			at(t);
			for (int s = 0; s < 4; s++) {
				int n = sounds().getResourcePlaybacks(sound[s]).size();
				if (n > played[s]) heard.append(t).append(':').append(s + 1).append(' ');
				played[s] = n;
			}
			// Expected: each full minute above 60 s, every 10 s from 60 down to 30, and every
			// second from 20 to 0. The sound is 1 above 10 s, 2 from 10 to 6, 3 from 5 to 1, and 4
			// at 0.
			if (t > 60 ? t % 60 == 0 : t > 20 ? t % 10 == 0 : true) {
				expected.append(t).append(':').append(t > 10 ? 1 : t > 5 ? 2 : t > 0 ? 3 : 4).append(' ');
			}
			// By 7 s the pattern is two 100 ms pulses, and by 3 s it is three; the gun ends with
			// one 1000 ms vibration.
			if (t == 7) assertArrayEquals(new long[] {0, 100, 100, 100}, vibrator.getPattern());
			if (t == 3) assertArrayEquals(new long[] {0, 100, 100, 100, 100, 100}, vibrator.getPattern());
		}
		assertEquals(expected.toString(), heard.toString());
		assertEquals(1000, vibrator.getMilliseconds());
	}

	@Test
	public void syncRoundsToTheMinuteAndTheMenuOffersOnlyWhatIsLeft() {
		app = host.launch();
		RalreVoService service = host.service();
		View sync = app.findViewById(R.id.btnSync);
		click(R.id.btnStart);
		// Pairs of seconds left and the countdown a sync should set. The nearest minute wins, and
		// exact half minutes (270, 90 and 150) go down.
		int[][] rounding = {{280, 300}, {270, 240}, {91, 120}, {90, 60}, {150, 120}};
		for (int[] r : rounding) {
			at(r[0]);
			click(R.id.btnSync);
			assertEquals("sync at " + r[0], r[1], service.data.countDownTime);
		}

		// the countdown runs on while the menu opens: the time left is set just before the pick
		AlertDialog menu = Gestures.open(sync, true);
		// 120 s plus 3 min gives 300.
		at(120);
		Gestures.pick(menu, R.id.miSyncPlus3);
		assertEquals(300, service.data.countDownTime);
		// A minus entry of n minutes is offered only while more than n × 60 s are left; at 60 s
		// only +1 to +5 remain.
		at(301);
		assertTrue(Gestures.shown(sync, true).startsWith("-5 min|-4 min|-3 min|-2 min|-1 min|0 min|+1 min"));
		at(300);
		assertTrue(Gestures.shown(sync, true).startsWith("-4 min|"));
		at(181);
		assertTrue(Gestures.shown(sync, true).startsWith("-3 min|"));
		at(121);
		assertTrue(Gestures.shown(sync, true).startsWith("-2 min|"));
		at(61);
		assertTrue(Gestures.shown(sync, true).startsWith("-1 min|0 min|+1 min"));
		at(60);
		assertEquals("+1 min|+2 min|+3 min|+4 min|+5 min|", Gestures.shown(sync, true));
		menu = Gestures.open(sync, true);
		at(60);
		// 60 + 1 min gives 120; then, at 120, -1 min gives 60.
		Gestures.pick(menu, R.id.miSyncPlus1);
		assertEquals(120, service.data.countDownTime);
		menu = Gestures.open(sync, true);
		at(120);
		Gestures.pick(menu, R.id.miSyncMinus1);
		assertEquals(60, service.data.countDownTime);
		// the service now counts from the corrected start
		host.run(10);
		assertEquals(60, app.getServiceData().countDownTime);
	}
}
