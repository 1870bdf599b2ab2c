/*
 * Checks what a user without a licence sees. The Screen button cycles through main page, licence
 * page, advert page and back. Both web pages load from a local tracking URL that carries size,
 * location and language parameters. Other tests cover an expired and a far-future trial date, a
 * licence purchase through DialogAccount that still leaves the app unpaid, and the licence page's
 * JavaScript interface starting the simulator. The static tracking URL is replaced before each
 * test and restored after it.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Without a licence (the billing stand-in answers unpaid) the main screen offers the licence and advert pages. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private static final String URL = "http://127.0.0.1:8080/v5/";
	private final AppHost host = new AppHost();
	private final String trackingUrl = RalreVo.TRACKING_URL;
	private RalreVo app;

	@Before
	public void localServer() {
		RalreVo.TRACKING_URL = URL;
	}

	@After
	public void tearDown() {
		host.stop();
		RalreVo.TRACKING_URL = trackingUrl;
	}

	private String loaded(int webView) {
		return shadowOf((WebView) app.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void unlicensedPagesShowTheLicenceAndAdvertPages() {
		app = host.launch();
		assertFalse(app.premium || app.trial || app.simulator);
		// "1 L A 1" reads as screen 1 before any press, then the licence page, the advert page and
		// screen 1 again after three presses.
		assertEquals("1 L A 1", Gestures.flips(app, 3));
		assertTrue(loaded(R.id.license), loaded(R.id.license).startsWith(URL + "premium.php?u=&w=320&h=470&s=0&la=0.0&lo=0.0&lang="));
		assertTrue(loaded(R.id.advertisement), loaded(R.id.advertisement).startsWith(URL + "ad.php?u=&w=320&h=470&s=0&la=0.0&lo=0.0&lang="));
		String menu = Gestures.shown(app.findViewById(R.id.btnMenu), false);
		assertTrue(menu, menu.contains("License|") && !menu.contains("Lock screen|"));
	}

	@Test
	public void anExpiredTrialIsClearedAndAFarOneIsNoTrial() {
		long now = System.currentTimeMillis() / 1000;
		// Trial dates are stored in seconds here. A trial ending 60 seconds ago must count as
		// expired: the flag stays off, the stored date is reset to 0 and the expiry message is
		// shown.
		host.app.getSharedPreferences("settings", 0).edit().putString("trial_key", "key").putLong("trial_date", now - 60).commit();
		app = host.launch();
		assertFalse(app.trial);
		assertEquals(0, app.settings.getLong("trial_date"));
		assertEquals(host.app.getString(R.string.trial_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 180 days or more ahead is no trial either, and stays stored
		long far = now + 181L * 24 * 3600;
		// 181 days ahead adds 181*24*3600 = 15,638,400 seconds. Pausing and resuming makes the
		// activity read the date again; it keeps the date stored but does not grant a trial.
		host.app.getSharedPreferences("settings", 0).edit().putLong("trial_date", far).commit();
		host.activityController.pause().resume();
		host.idle();
		assertFalse(app.trial);
		assertEquals(far, app.settings.getLong("trial_date"));
		assertEquals("1 L A 1", Gestures.flips(app, 3));
	}

	@Test
	public void licenseMenuLeadsToAPurchaseThatEndsUnpaid() {
		app = host.launch();
		shadowOf(app).clearNextStartedActivities();
		Gestures.menu(app.findViewById(R.id.btnMenu), false, R.id.miLicense);
		// The licence menu item must open DialogAccount for a result, with request code 600, the
		// purchase message and premium set to false.
		ShadowActivity.IntentForResult account = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(DialogAccount.class.getName(), account.intent.getComponent().getClassName());
		assertEquals(600, account.requestCode);
		assertEquals(host.app.getString(R.string.license_purchase), account.intent.getStringExtra("message_login"));
		assertFalse(account.intent.getBooleanExtra("premium", true));
		// DialogAccount returns after the login stored the user name
		app.settings.getEditor("").putString("username", "skipper@example.org").commit();
		// A successful login answer still leaves neither premium nor trial, and timechecked stays
		// 0, so the pages cycle as before.
		shadowOf(app).receiveResult(account.intent, Activity.RESULT_OK, new Intent().putExtra("response", "OK"));
		host.idle();
		assertFalse(app.premium || app.trial);
		assertEquals(0, app.settings.getLong("timechecked"));
		assertEquals("1 L A 1", Gestures.flips(app, 3));
	}

	@Test
	public void theLicencePageStartsTheSimulator() {
		app = host.launch();
		// One press shows the licence page. Its JavaScript interface named "App" is then called
		// directly, as the page itself would call it.
		Gestures.flips(app, 1);
		((RalreVo.WebAppInterface) shadowOf((WebView) app.findViewById(R.id.license)).getJavascriptInterface("App")).onSimulator();
		host.idle();
		assertTrue(app.simulator);
		assertFalse(app.premium);
		assertEquals("SIMULATOR", ((TextView) app.findViewById(R.id.text_status)).getText().toString());
		assertEquals("Demo", app.settings.getString("polarname"));
		// In simulator mode the cycle visits all four screens and never the licence or advert
		// page.
		assertEquals("1 2 3 4 1", Gestures.flips(app, 4));
	}
}
