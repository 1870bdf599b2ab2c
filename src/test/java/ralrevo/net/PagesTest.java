/*
 * Drives the main RalreVo activity through an AppHost and checks four things: page flipping by the
 * screen button and by swipes in portrait and landscape, the long-press gadget menu that picks a
 * gadget or resets a graph or a training, the lock overlay with its hold-to-unlock bar, and the
 * exit menu entry. Each test launches its own activity and tearDown stops the host. page(n) maps
 * the numbers 1 to 4 onto the four screen views, and the swipe and long-press steps are written
 * against those numbers.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Pages, gadgets, graph and training resets, lock and exit on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * JUnit builds a new instance for each test, so each test has its own host and tearDown stops
	 * only what that test launched.
	 */
	private final AppHost host = new AppHost();
	private RalreVo app;

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Launches the activity and switches on its simulator, then idles the host so the work this
	 * posts runs before the test goes on.
	 */
	private RalreVo launchWithSimulator() {
		app = host.launch();
		app.onSimulatorStart();
		host.idle();
		return app;
	}

	/**
	 * n runs from 1 to 4; any other value throws ArrayIndexOutOfBoundsException.
	 */
	private View page(int n) {
		return app.findViewById(new int[] {R.id.screen1, R.id.screen2, R.id.screen3, R.id.screen4}[n - 1]);
	}

	@Test
	public void screenButtonAndSwipesFlipThePages() {
		launchWithSimulator();
		// The fourth press wraps round to page 1; the button text, one filled dot and three empty
		// ones, marks page 1 of 4.
		assertEquals("1 2 3 4 1", Gestures.flips(app, 4));
		assertEquals("\u25cf\u25cb\u25cb\u25cb", ((android.widget.Button) app.findViewById(R.id.btnScreen)).getText().toString());
		// A swipe from x 300 to x 20 moves forward one page and the reverse swipe moves back, so
		// three backward swipes from page 3 go 2, 1 and then wrap to 4.
		Gestures.swipe(page(1), 300, 200, 20, 200);
		assertEquals("2", Gestures.pages(app));
		Gestures.swipe(page(2), 300, 200, 20, 200);
		assertEquals("3", Gestures.pages(app));
		Gestures.swipe(page(3), 20, 200, 300, 200);
		Gestures.swipe(page(2), 20, 200, 300, 200);
		Gestures.swipe(page(1), 20, 200, 300, 200);
		assertEquals("4", Gestures.pages(app));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeepsTheCompassBesideEachPage() throws InterruptedException {
		// Without the simulator, two flips go from 1L to 1A and back; once the simulator runs,
		// three flips cycle through 12, 13 and 14.
		app = host.launch();
		assertEquals("1L 1A 1L", Gestures.flips(app, 2));
		app.onSimulatorStart();
		assertEquals("12 13 14 12", Gestures.flips(app, 3));
		// A left-to-right swipe steps back from 12 to 14, then from 14 to 13.
		Gestures.swipe(page(1), 20, 200, 400, 200);
		assertEquals("14", Gestures.pages(app));
		Gestures.swipe(page(1), 20, 200, 400, 200);
		assertEquals("13", Gestures.pages(app));

		// a page as wide as a 16:9 screen fits its values and its drawing thread goes on
		ViewParameters.CanvasThread thread = ((ViewParameters) page(2)).getThread();
		// The draw runs on a daemon thread, so a draw that never returns fails the assertion after
		// 5 s instead of hanging the run.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1920, 1000, Bitmap.Config.ARGB_8888));
		Thread drawing = new Thread(() -> ReflectionHelpers.callInstanceMethod(thread, "draw", ClassParameter.from(Canvas.class, canvas)));
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(5000);
		assertFalse(drawing.isAlive());
	}

	private void gadget(int screen, float y, int choice) {
		host.run(50); // the page is laid out before the finger comes
		// The finger lands at (160, y), which puts it on the gadget at that height; choice is the
		// index of the menu entry that is then picked.
		Gestures.longPress(host, page(screen), 160, y);
		Ui.choose(choice);
	}

	/** Long-press on a graph gadget and "reset graph": the service's graph is emptied. */
	private void reset(int screen, float y, items.GraphData graph) {
		host.run(50);
		Gestures.longPress(host, page(screen), 160, y);
		// The point is added just before the pick, so the emptiness check proves that the reset
		// cleared it and not that the graph was already empty.
		graph.Add(System.currentTimeMillis(), 5);
		Ui.choose(0);
		assertTrue(graph.isEmpty);
	}

	/**
	 * Scans Settings.array_list for the id and returns its index, which is the gadget's position
	 * in the list menu; an id that is missing runs past the end and throws.
	 */
	private static int listed(int id) {
		int i = 0;
		while (Settings.array_list[i] != id) i++;
		return i;
	}

	@Test
	public void longPressChoosesGadgetsAndResetsGraphsAndTraining() {
		launchWithSimulator();
		// The graphs passed to reset are fields of this live service object, so the checks see
		// exactly what the service holds.
		items.ServiceData data = host.service().data;
		reset(1, 200, data.speed_data_short);
		app.findViewById(R.id.btnScreen).performClick();
		// the empty fourth slot of screen 2 offers the parameters: current
		gadget(2, 300, listed(Settings.ID_CUR));
		// The pick is stored under gadget_2_3, and title 4 of the page then starts with that
		// gadget's title followed by a space.
		assertEquals(Settings.ID_CUR, app.settings.getInt("gadget_2_3"));
		assertTrue(((ViewParameters) page(2)).title4.startsWith(Settings.array_titles[Settings.ID_CUR] + " "));
		reset(2, 300, data.current_speed_data_short);
		// Entry 1 leads on to the gadget list, where the training TWD gadget takes the slot.
		gadget(2, 300, 1);
		Ui.choose(listed(Settings.ID_TRAIN_TWD));
		assertEquals(Settings.ID_TRAIN_TWD, app.settings.getInt("gadget_2_3"));
		Gestures.longPress(host, page(2), 160, 300);
		// The status is forced to 4 between the long press and the pick, so the value 1 afterwards
		// can only come from the reset.
		data.training_twd.status = 4;
		Ui.choose(0);
		assertEquals(1, data.training_twd.status);
		app.findViewById(R.id.btnScreen).performClick();
		reset(3, 200, data.twd_data_short);
		reset(3, 300, data.twd_data_long);
		app.findViewById(R.id.btnScreen).performClick();
		reset(4, 200, data.course_data_short);
	}

	@Test
	public void lockUntilTheUnlockBarIsHeld() {
		launchWithSimulator();
		// Locking hides the footer and shows the unlock bar, and while the lock holds, a forward
		// swipe leaves page 1 in place.
		Gestures.menu(app.findViewById(R.id.btnMenu), false, R.id.miLock);
		assertEquals(View.GONE, app.findViewById(R.id.foot).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.unlock).getVisibility());
		Gestures.swipe(page(1), 300, 200, 20, 200);
		assertEquals("1", Gestures.pages(app));
		View bar = app.findViewById(R.id.btnUnlock);
		// A 1 s hold that is released early does not unlock: 3 s later the bar is still shown.
		Gestures.touch(bar, MotionEvent.ACTION_DOWN, 10, 10);
		host.run(1000);
		Gestures.touch(bar, MotionEvent.ACTION_UP, 10, 10);
		host.run(3000);
		assertEquals(View.VISIBLE, app.findViewById(R.id.unlock).getVisibility());
		// An unbroken 2.7 s hold unlocks, restoring the footer and making swipes work again.
		Gestures.touch(bar, MotionEvent.ACTION_DOWN, 10, 10);
		host.run(2700);
		assertEquals(View.VISIBLE, app.findViewById(R.id.foot).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.unlock).getVisibility());
		Gestures.swipe(page(1), 300, 200, 20, 200);
		assertEquals("2", Gestures.pages(app));
	}

	@Test
	public void exitStopsTheRaceAndEndsServiceAndActivity() {
		app = host.launch();
		// The race is started first, so that exit has a running race to stop.
		app.findViewById(R.id.btnStart).performClick();
		host.idle();
		// the process ends only after the service has handled the stop and the kill
		assertTrue(AppHost.blockExit(() -> {
			Gestures.menu(app.findViewById(R.id.btnMenu), false, R.id.miExit);
			host.idle();
		}));
		// After exit the activity is finishing, RalreVoService is the service stopped, racing is
		// off and service.restore is false in the service's settings.
		assertTrue(app.isFinishing());
		assertEquals(RalreVoService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertFalse(host.service().data.racing);
		assertFalse(host.service().settings.getBoolean("service.restore"));
	}
}
