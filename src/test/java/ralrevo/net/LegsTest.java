package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import items.MarkItem;
import items.RouteItem;

/** Legs of the route, by vertical swipes and automatically at the mark. */
@RunWith(RobolectricTestRunner.class)
public class LegsTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	/** Start line Pin-Boat, then mark C about 1.1 km north to leave to port, then the finish on the line. */
	@Before
	public void route() {
		Settings settings = new Settings(host.app);
		ArrayList<MarkItem> marks = new ArrayList<>(Arrays.asList(
				new MarkItem(0, "Pin", 54.0, 9.999, -1, 0, 0),
				new MarkItem(0, "Boat", 54.0, 10.001, -1, 0, 0),
				new MarkItem(0, "C", 54.01, 10.0, -1, 0, 0)));
		settings.saveMarks(marks);
		settings.saveRoute(new ArrayList<>(Arrays.asList(
				new RouteItem(0, 0, marks.get(0), 1, marks.get(1)),
				new RouteItem(1, 2, marks.get(2), -1, null),
				new RouteItem(0, 0, marks.get(0), 1, marks.get(1)))));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private String legText() {
		return ((TextView) app.findViewById(R.id.text_mark)).getText().toString();
	}

	private void swipe(float y1, float y2) {
		Gestures.swipe(app.findViewById(R.id.screen1), 160, y1, 160, y2);
		host.idle();
	}

	@Test
	public void verticalSwipesStepThroughTheLegs() {
		app = host.launch();
		String start = legText();
		assertEquals(0, host.service().data.legIndex);
		swipe(20, 400);
		assertEquals("C", legText());
		assertEquals(1, shadowOf(host.service().soundPool).getResourcePlaybacks(R.raw.mark1).size());
		swipe(20, 400);
		assertEquals(2, host.service().data.legIndex);
		swipe(20, 400);
		assertEquals(start, legText());
		swipe(400, 20);
		assertEquals(2, host.service().data.legIndex);
		swipe(400, 20);
		assertEquals("C", legText());
	}

	private long time = System.currentTimeMillis();
	private double at = 53.9995;

	/** The boat sails north at 4 m/s along longitude 10.0002, one fix a second. */
	private void sailTo(double lat) {
		RalreVoService service = host.service();
		double step = 4 / 111200.0;
		while (at < lat) {
			Location fix = new Location("gps");
			fix.setLatitude(at += step);
			fix.setLongitude(10.0002);
			fix.setTime(time += 1000);
			service.locationUpdateListener.onLocationUpdated(fix);
		}
		host.idle();
	}

	@Test
	public void nextLegAutomaticallyOnceClearOfTheMarkAfterTheGun() {
		app = host.launch();
		RalreVoService service = host.service();
		app.findViewById(R.id.btnStart).performClick();
		host.idle();
		// over the start line and clear of it, but still counting down: no change
		sailTo(54.0003);
		assertEquals(0, service.data.legIndex);
		service.data.startTimestamp = System.currentTimeMillis() - 1500;
		host.run(10);
		// after the gun the leg to C begins
		sailTo(54.00035);
		assertEquals(1, service.data.legIndex);
		sailTo(54.0099);
		assertEquals(1, service.data.legIndex);
		assertTrue(service.data.markClose);
		sailTo(54.0102);
		assertEquals(2, service.data.legIndex);
		assertEquals(legText(), service.data.legStatus);
	}
}
