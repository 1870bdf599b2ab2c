package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import net.ralrevo.share.TCPServerDL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Settings > share serves the data as JSON lines (TCPServerDL) on the first free share port. */
@RunWith(RobolectricTestRunner.class)
public class ShareServerTest {

	private final AppHost host = new AppHost();
	private int fixes = 0;

	@After
	public void tearDown() {
		host.stop();
	}

	/** A phone GPS fix; each one makes the service send its data to its clients. */
	private void fix() {
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.35 - fixes * 0.00002);
		fix.setLongitude(10.18);
		fix.setAccuracy(5);
		fix.setTime(1781611200000L + fixes++ * 1000);
		fix.setExtras(extras);
		shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(fix);
		host.idle();
	}

	private JSONObject next(BufferedReader in) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; !in.ready() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			fix();
		}
		String line = in.readLine();
		host.idle();
		return new JSONObject(line);
	}

	@Test
	public void snapshotToNewClientThenChanges() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RalreVo app = host.launch();
		ServerSocket taken = null;
		try {
			// the first share port is taken (here, or by another program)
			try {
				taken = new ServerSocket(58170);
			} catch (IOException inUse) {
			}
			Robolectric.buildActivity(DialogSettings.class).setup().get().onShare();
			app.reloadSettings();
			host.idle();
			int port = host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("share_port", 0);
			assertTrue("share_port " + port, port > 58170 && port < 58180);

			try (Socket client = new Socket("127.0.0.1", port)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				// the server's thread takes the client in; the service then counts it as new
				TCPServerDL server = ReflectionHelpers.getField(host.service(), "tcpServer");
				for (long end = System.currentTimeMillis() + 5000; !server.hasNewConnections() && System.currentTimeMillis() < end; ) {
					Thread.sleep(10);
				}
				JSONObject snapshot = next(in);
				assertEquals(2, snapshot.getInt("version"));
				assertEquals(7, snapshot.getJSONArray("0").length());
				assertEquals("Turn", snapshot.getString("t1"));
				assertTrue(snapshot.has("polar") && snapshot.getJSONObject("data0").has("d"));
				// then only what changed since the last completed write: until the first write has
				// completed (on the main looper), each message of that first fix sends all again
				JSONObject change = next(in);
				for (int i = 0; i < 10 && change.has("version"); i++) change = next(in);
				assertTrue(change.has("t"));
				assertFalse(change.has("version") || change.has("data0") || change.has("t1"));
			}
		} finally {
			if (taken != null) taken.close();
		}
	}
}
