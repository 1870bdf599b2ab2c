package net.ralrevo.nmea;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import items.DataItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NMEA text through NmeaSensor to its NmeaListener, and the rules the sources rest on. */
@RunWith(RobolectricTestRunner.class)
public class NmeaSensorTest {

	private final List<String> events = new ArrayList<>();
	private final NmeaSensor sensor = new NmeaSensor();

	private void record(String name, DataItem item) {
		events.add(String.format(Locale.US, "%s %.1f %.2f", name, item.direction, item.speed));
	}

	{
		sensor.setNmeaUpdateListener(new NmeaListener() {
			public void onLocationUpdated(Location l) { events.add(String.format(Locale.US, "position %.4f %.4f", l.getLatitude(), l.getLongitude())); }
			public void onTrueWindUpdated(DataItem i) { record("true", i); }
			public void onApparentWindUpdated(DataItem i) { record("apparent", i); }
			public void onSogCogTrueUpdated(DataItem i) { record("ground", i); }
			public void onTrueCompassUpdated(DataItem i) { record("heading", i); }
			public void onMagneticCompassUpdated(DataItem i) { record("magnetic", i); }
			public void onLagUpdated(DataItem i) { record("lag", i); }
			public void onDepthUpdated(float depth) { events.add("depth " + depth); }
		});
	}

	/** "$" + body + "*" + its checksum. */
	static String nmea(String body) {
		int crc = 0;
		for (char c : body.toCharArray()) crc ^= c;
		return String.format("$%s*%02X", body, crc);
	}

	private void feed(String... lines) {
		sensor.parseData(System.currentTimeMillis(), String.join("\r\n", lines) + "\r\n");
	}

	@Test
	public void sentencesOfOneChunkReachTheListener() {
		sensor.setConfiguration(1, 1, 1, 1, 1, 1);
		// one CRLF chunk, as a UDP datagram carries it; the bad checksum line is dropped
		feed(nmea("GPRMC,120000.00,A,5421.0000,N,01010.8000,E,6.0,225.0,160626,3.0,E,A"),
				nmea("GPRMC,120001.00,A,5420.9988,N,01010.7980,E,6.0,225.0,160626,3.0,E,A"),
				nmea("IIHDT,224.0,T"),
				nmea("IIVHW,225.0,T,222.0,M,5.0,N,9.3,K"),
				"$IIMWV,99.0,R,16.8,N,A*00",
				nmea("IIMWV,30.4,R,16.8,N,A"),
				nmea("IIMWV,45.0,T,12.0,N,A"),
				nmea("SDDPT,8.5,0.0"));

		assertEquals(Arrays.asList("ground 225.0 3.09", "position 54.3500 10.1800", "ground 225.0 3.09",
				"heading 224.0 0.00", "heading 225.0 0.00", "lag 0.0 2.57", "apparent 30.4 8.64",
				"true 45.0 6.17", "depth 8.5"), events);
	}

	@Test
	public void oneSourcePerKindUntilItTimesOut() throws Exception {
		sensor.setConfiguration(1, 1, 1, 1, 1, 1);
		feed(nmea("IIHDT,10.0,T"), nmea("IIHDM,20.0,M"),
				nmea("GPRMC,120000.00,A,5421.0000,N,01010.8000,E,6.0,225.0,160626,3.0,E,A"),
				nmea("GPVTG,90.0,T,87.0,M,5.0,N,9.3,K"),
				nmea("IIMWV,30.0,R,10.0,N,A"), nmea("IIVWR,40.0,L,10.0,N,5.1,M,18.5,K"),
				// GGA needs a fresh ZDA for its date, and is not taken while RMC is current
				nmea("GPGGA,120002.00,5420.0000,N,01010.0000,E,1,08,0.9,5.0,M,40.0,M,,"));
		assertEquals(Arrays.asList("heading 10.0 0.00", "ground 225.0 3.09", "apparent 30.0 5.14"), events);

		events.clear();
		sensor.resetTimout = 50;
		Thread.sleep(60);
		// the preferred sentences are stale now: the fallbacks are taken; a GGA without a fix
		// (quality 0) is no position
		feed(nmea("IIHDM,20.0,M"), nmea("GPVTG,90.0,T,87.0,M,5.0,N,9.3,K"),
				nmea("IIVWR,40.0,L,10.0,N,5.1,M,18.5,K"), nmea("GPZDA,120001.00,16,06,2026,00,00"),
				nmea("GPGGA,120002.00,5420.0000,N,01010.0000,E,1,08,0.9,5.0,M,40.0,M,,"),
				nmea("GPGGA,120003.00,5420.5000,N,01010.5000,E,0,08,0.9,5.0,M,40.0,M,,"));
		assertEquals(Arrays.asList("magnetic 20.0 0.00", "ground 90.0 2.57", "apparent -40.0 5.14",
				"position 54.3333 10.1667"), events);
	}

	@Test
	public void checksumOffAndRepeatedLines() {
		sensor.setConfiguration(0, 0, 0, 1, 0, 1);
		long now = System.currentTimeMillis();
		// without checking, a line needs no "*"; the same text within 200 ms counts once
		sensor.parseData(now, "$IIHDT,10.0,T");
		sensor.parseData(now + 100, "$IIHDT,10.0,T*00");
		sensor.parseData(now + 300, "$IIHDT,10.0,T*00");
		sensor.parseData(now + 300, "$SDDPT,4.2,0.0*00");
		// with checking, a line without a valid checksum is dropped
		sensor.setConfiguration(1, 0, 0, 1, 0, 1);
		sensor.parseData(now, "$IIHDT,20.0,T");
		sensor.parseData(now, "$IIHDT,30.0,T*00\n" + nmea("IIHDT,40.0,T"));
		assertEquals(Arrays.asList("heading 10.0 0.00", "heading 10.0 0.00", "depth 4.2", "heading 40.0 0.00"), events);
	}
}
