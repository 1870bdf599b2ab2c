package items;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralrevo.net.Settings;

/** Navigator legs from a route saved through Settings; Polar targets from a polar text. */
@RunWith(RobolectricTestRunner.class)
public class NavigatorPolarTest {

	private static String legs(Navigator navigator) {
		String legs = "";
		for (int i = 0; i < 4; i++) {
			Location mark = navigator.getFavoriteLocation(i);
			legs += String.format(java.util.Locale.US, "%s %s %.3f %.3f|", navigator.getLegType(i), navigator.getLegName(i), mark.getLatitude(), mark.getLongitude());
		}
		return legs;
	}

	@Test
	public void legsFromSavedRoute() {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		settings.saveMarks(new ArrayList<>(Arrays.asList(new MarkItem(0, "Pin", 54.0, 10.0, -1, 0, 0),
				new MarkItem(0, "Boat", 54.0, 10.002, -1, 0, 0), new MarkItem(0, "Top", 54.01, 10.0, -1, 0, 0),
				new MarkItem(0, "G1", 54.002, 9.999, -1, 0, 0), new MarkItem(0, "G2", 54.002, 10.003, -1, 0, 0))));
		// start line, top mark left, a gate, finish on the start line
		settings.saveRoute(new ArrayList<>(Arrays.asList(new RouteItem(0, 0, null, 1, null),
				new RouteItem(1, 2, null, -1, null), new RouteItem(0, 3, null, 4, null), new RouteItem(0, 0, null, 1, null))));

		Navigator navigator = new Navigator();
		navigator.setResources(RuntimeEnvironment.getApplication().getResources());
		navigator.loadRoute(settings.loadRoute(), null);
		// each leg's favourite mark is the nearer one from the mark chosen before
		assertEquals("Start (Pin) - Boat 54.000 10.000|L Top 54.010 10.000|Gate (G1) - G2 54.002 9.999|"
				+ "Finish (Pin) - Boat 54.000 10.000|", legs(navigator));

		// on the current leg the chain starts from the boat's position
		Location boat = new Location("gps");
		boat.setLatitude(54.0025);
		boat.setLongitude(10.004);
		navigator.setLeg(2, boat);
		assertEquals("Gate G1 - (G2) 54.002 10.003|Finish Pin - (Boat) 54.000 10.002|",
				legs(navigator).substring(legs(navigator).indexOf("Gate")));
		navigator.setNextLeg(boat);
		navigator.setNextLeg(boat);
		assertEquals(0, navigator.getLegIndex());
	}

	@Test
	public void targetsFromPolarText() {
		Polar polar = new Polar("TWA/TWS\t0\t6\t12\n0\t0\t0\t0\n45\t0\t5\t7\n90\t0\t6\t8\n135\t0\t5.5\t7.5\n180\t0\t4\t6\n");
		// boat speeds (kn) interpolated on angle and wind speed, as the service asks for targets
		assertEquals(6.0, Converter.speedMS2KN(polar.getValue(90, Converter.speedKN2MS(6))), 0.01);
		assertEquals(5.33, Converter.speedMS2KN(polar.getValue(60, Converter.speedKN2MS(6))), 0.01);
		assertEquals(5.33, Converter.speedMS2KN(polar.getValue(-60, Converter.speedKN2MS(6))), 0.01);
		assertEquals(7.0, Converter.speedMS2KN(polar.getValue(90, Converter.speedKN2MS(9))), 0.01);
		// beat and jibe angles of best VMG (VMG to 0.1 m/s, the smallest angle of a tie)
		assertEquals(40, polar.getBeatAngle(Converter.speedKN2MS(6)));
		assertEquals(154, polar.getJibeAngle(Converter.speedKN2MS(6)));
	}
}
