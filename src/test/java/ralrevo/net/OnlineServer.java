package ralrevo.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The tracking server's replacement (stubs/server/TrackingServer, in the unnamed package, so reached
 * by reflection) on 127.0.0.1 with a new data folder, and the app pointed at it. The folder starts
 * with account 1, ann / pw, plus the files given as path, text pairs.
 */
public class OnlineServer {

	private final String trackingUrl = RalreVo.TRACKING_URL, chartsUrl = DialogCharts.CHARTS_URL;
	public final File dir;
	private final Object server;

	public OnlineServer(String... files) throws Exception {
		dir = Files.createTempDirectory("tracking").toFile();
		write("accounts/1.txt", "ID\t1\nUN\tann\nPW\tpw\nFN\tAnn\nLN\tSea\n");
		for (int i = 0; i < files.length; i += 2) write(files[i], files[i + 1]);
		Class<?> c = Class.forName("TrackingServer");
		server = c.getConstructor(int.class, File.class).newInstance(0, dir);
		c.getMethod("start").invoke(server);
		String base = "http://127.0.0.1:" + c.getMethod("getPort").invoke(server);
		RalreVo.TRACKING_URL = base + "/v5/";
		DialogCharts.CHARTS_URL = base + "/charts/";
	}

	public void write(String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	public void stop() throws Exception {
		server.getClass().getMethod("stop").invoke(server);
		RalreVo.TRACKING_URL = trackingUrl;
		DialogCharts.CHARTS_URL = chartsUrl;
		AppHost.delete(dir);
	}

	/** Stores ann / pw as the app's account, as DialogAccountLogin does. */
	public static void signIn(Context context) {
		new Settings(context).getEditor("").putString("username", "ann").putString("password", "pw").commit();
	}

	/** Drops the activities started so far (the host keeps one list for the whole app). */
	public static void drain(android.app.Activity activity) {
		while (shadowOf(activity).getNextStartedActivity() != null) ;
	}

	/** Runs the main looper until done holds (requests run on AsyncTask threads), 10 s at most. */
	public static void await(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			if (System.currentTimeMillis() > deadline) fail("no reply in time");
			Thread.sleep(20);
		}
	}

	/** A POST as the given account, as another phone would send it: status. */
	public int post(String path, String user, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(RalreVo.TRACKING_URL + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes()));
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return c.getResponseCode();
	}

	/** A plain GET, as a WebView would load the page: status and body. */
	public static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return c.getResponseCode() + " " + s.useDelimiter("\\A").next();
		}
	}
}
