/*
 * Starts a local OnlineServer seeded with message 7 and signs the app in as ann, then checks three
 * things: GCM registration writes the token into account 1's file, push messages leave one
 * notification whose tap opens DialogNotification on the served message page, and the licence and
 * advert WebViews load pages from that server. The server is created before the app launches,
 * because its constructor repoints RalreVo.TRACKING_URL and DialogCharts.CHARTS_URL. tearDown
 * stops the host and then the server, which restores both URLs and deletes the data folder.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GCM registration, a push message to DialogNotification, and the licence/advert pages, all from the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final AppHost host = new AppHost();
	private OnlineServer server;
	private RalreVo app;

	@Before
	public void setUp() throws Exception {
		// The first line of the file is the title and the rest is the body that the message page
		// should show.
		server = new OnlineServer("messages/7.txt", "Regatta\nStart delayed by 30 minutes");
		app = host.launch();
		OnlineServer.signIn(app);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.stop();
	}

	@Test
	public void registrationPostsTheToken() throws Exception {
		// started as RalreVo starts it on a device with Play services
		Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).create().handleIntent();
		// Asks InstanceID for the token with the sender id and the GCM scope, then waits up to 10
		// s for the server to store it as account 1's NT line.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		OnlineServer.await(() -> server.read("accounts/1.txt").contains("\nNT\t" + token + "\n"));
	}

	@Test
	public void pushMessageOpensTheMessagePage() throws Exception {
		for (String id : new String[] {"4", "7"}) { // the newest message replaces the notification
			Intent push = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("id", id).putExtra("title", "Regatta").putExtra("message", "Start delayed");
			Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		}
		// Notification 0 is the one left after both pushes, and its content text is the message
		// extra.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Start delayed", shadowOf(n).getContentText().toString());
		// The content intent is replayed into DialogNotification, and the URL its WebView last
		// recorded is fetched directly, because the shadow WebView only records URLs.
		Activity dialog = Robolectric.buildActivity(DialogNotification.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		String page = OnlineServer.get(shadowOf((WebView) dialog.findViewById(R.id.webMessage)).getLastLoadedUrl());
		// The body carries the full text from messages/7.txt, not the shortened push text.
		assertTrue(page, page.startsWith("200 ") && page.contains("<h3>Regatta</h3><p>Start delayed by 30 minutes</p>"));
	}

	@Test
	public void licencePagesComeFromTheServer() throws Exception {
		app.flipNext(); // unlicensed: the licence page, then the advertisement
		String premium = OnlineServer.get(shadowOf((WebView) app.findViewById(R.id.license)).getLastLoadedUrl());
		app.flipNext();
		String ad = OnlineServer.get(shadowOf((WebView) app.findViewById(R.id.advertisement)).getLastLoadedUrl());
		// The licence page names the signed-in account and contains App.onSimulator(); the advert
		// is a full HTML document.
		assertTrue(premium, premium.startsWith("200 ") && premium.contains("Account: ann") && premium.contains("App.onSimulator()"));
		assertTrue(ad, ad.startsWith("200 <!DOCTYPE html>"));
	}
}
