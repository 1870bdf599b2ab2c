/*
 * Exercises the account dialogs against a local OnlineServer. setUp launches the app, opens the
 * licence menu and builds DialogAccount from the intent it started, with "premium" added. Each
 * test then plays the user: it builds the next login, create or Facebook activity from the intent
 * DialogAccount started, works its views, and hands that activity's result back with
 * receiveResult, because activities built separately under Robolectric do not pass results to each
 * other. Server replies arrive asynchronously, so the helpers poll with OnlineServer.await.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The licence menu's DialogAccount, DialogAccountLogin, DialogAccountCreate and Facebook login against the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final AppHost host = new AppHost();
	private OnlineServer server;
	private RalreVo app;
	private DialogAccount account;
	private FacebookActivity facebook;

	@Before
	public void setUp() throws Exception {
		// Seeds bob's account file. Its DISABLED text is what the 403 case expects as the login
		// message.
		server = new OnlineServer("accounts/2.txt", "ID\t2\nUN\tbob\nPW\tpw\nDISABLED\tAccount closed\n");
		app = host.launch();
		OnlineServer.drain(app);
		app.onMenuLicense();
		Intent intent = shadowOf(app).getNextStartedActivity();
		intent.putExtra("premium", true); // as RalreVo hands it to a licensed user
		account = Robolectric.buildActivity(DialogAccount.class, intent).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.stop();
	}

	/** Fills DialogAccountLogin and presses the button; its result goes back to DialogAccount. */
	private Intent press(Intent loginIntent, String user, String pass, int button) throws Exception {
		Activity login = Robolectric.buildActivity(DialogAccountLogin.class, loginIntent).setup().get();
		((TextView) login.findViewById(R.id.inputUser)).setText(user);
		((TextView) login.findViewById(R.id.inputPass)).setText(pass);
		login.findViewById(button).performClick();
		ShadowActivity shadow = shadowOf(login);
		// Gives DialogAccount the login dialog's result code and intent, as if it had returned to
		// a startActivityForResult with loginIntent.
		shadowOf(account).receiveResult(loginIntent, shadow.getResultCode(), shadow.getResultIntent());
		// Returns whatever DialogAccount opens in response: the next dialog's intent, or null once
		// it finished.
		return next();
	}

	/** The activity DialogAccount opens next, or null once it finished. */
	private Intent next() throws Exception {
		// Polls because handling the result may wait on the server. peek leaves the intent in
		// place for getNextStartedActivity below.
		OnlineServer.await(() -> account.isFinishing() || shadowOf(account).peekNextStartedActivity() != null);
		return shadowOf(account).getNextStartedActivity();
	}

	private static String message(Intent loginIntent) {
		return loginIntent.getStringExtra("message");
	}

	@Test
	public void createsAnAccountThenLogsIn() throws Exception {
		Intent loginIntent = shadowOf(account).getNextStartedActivity();
		// DialogAccount's first activity is the login dialog, carrying the license_purchase text
		// as its message.
		assertEquals(app.getString(R.string.license_purchase), message(loginIntent));
		// Create with empty fields still moves on to DialogAccountCreate.
		Intent createIntent = press(loginIntent, "", "", R.id.btnCreate);
		assertEquals(DialogAccountCreate.class.getName(), createIntent.getComponent().getClassName());

		Activity create = Robolectric.buildActivity(DialogAccountCreate.class, createIntent).setup().get();
		((TextView) create.findViewById(R.id.inputFirstName)).setText("Cy");
		((TextView) create.findViewById(R.id.inputUser)).setText("cy");
		((TextView) create.findViewById(R.id.inputPass)).setText("sail");
		create.findViewById(R.id.btnSave).performClick();
		OnlineServer.await(create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The new account is written to accounts/3.txt with user, password and first name lines.
		assertTrue(server.read("accounts/3.txt").contains("UN\tcy\nPW\tsail\nFN\tCy\n"));
		shadowOf(account).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());

		// After the create result, DialogAccount reopens the login dialog with the account_created
		// message.
		loginIntent = next();
		assertEquals(app.getString(R.string.account_created), message(loginIntent));
		Activity login = Robolectric.buildActivity(DialogAccountLogin.class, loginIntent).setup().get();
		// premium reaches the login dialog, which then hides the trial key
		assertEquals(View.GONE, login.findViewById(R.id.layoutTrial).getVisibility());
		assertEquals("cy", ((TextView) login.findViewById(R.id.inputUser)).getText().toString());

		// null means DialogAccount finished instead of opening another dialog, and its result is
		// RESULT_OK with an empty "response".
		assertEquals(null, press(loginIntent, "cy", "sail", R.id.btnLogin));
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertEquals("", shadowOf(account).getResultIntent().getStringExtra("response"));
		// No trial date is left stored after the licensed login.
		assertEquals(0, new Settings(app).getLong("trial_date"));
	}

	@Test
	public void loginStatusesReachTheLoginDialog() throws Exception {
		Intent loginIntent = shadowOf(account).getNextStartedActivity();
		loginIntent = press(loginIntent, "ann", "wrong", R.id.btnLogin); // 401
		assertEquals(app.getString(R.string.authentication_error), message(loginIntent));
		loginIntent = press(loginIntent, "bob", "pw", R.id.btnLogin); // 403 with the server's text
		assertEquals("Account closed", message(loginIntent));
		Intent createIntent = press(loginIntent, "", "", R.id.btnCreate);
		Activity create = Robolectric.buildActivity(DialogAccountCreate.class, createIntent).setup().get();
		((TextView) create.findViewById(R.id.inputUser)).setText("ann");
		((TextView) create.findViewById(R.id.inputPass)).setText("x");
		create.findViewById(R.id.btnSave).performClick();
		TextView text = create.findViewById(R.id.textMessage);
		// Waits until the create dialog shows the server's refusal instead of finishing.
		OnlineServer.await(() -> text.getVisibility() == View.VISIBLE);
		assertEquals("The user name ann is already taken.", text.getText().toString());
		// With the server stopped, the login fails with a message that starts with the
		// communication_error text and ": ".
		server.stop();
		loginIntent = press(loginIntent, "ann", "pw", R.id.btnLogin);
		assertTrue(message(loginIntent).startsWith(app.getString(R.string.communication_error) + ": "));
	}

	/** Runs FacebookActivity as started for DialogAccount up to its web login page, and returns the page's view. */
	private WebView facebookPage(Intent fb) {
		assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
		// The controller is built before setup, so the calling activity can be set first.
		ActivityController<FacebookActivity> c = Robolectric.buildActivity(FacebookActivity.class, fb);
		// the caller startActivityForResult names on a device (LoginFragment closes without it)
		shadowOf(c.get()).setCallingActivity(new ComponentName(account, DialogAccount.class));
		facebook = c.setup().get();
		// The login page lives in the latest dialog, and find searches that dialog's decor view
		// for the WebView.
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://m.facebook.com/"));
		return web;
	}

	private static WebView find(View v) {
		// Depth-first: it searches the children before the view itself and returns the first
		// WebView found, or null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = find(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return v instanceof WebView ? (WebView) v : null;
	}

	private Intent facebookResult(Intent fb) throws Exception {
		// FacebookActivity finishes after the page error or the cancel, and its code and intent
		// are then passed to DialogAccount.
		OnlineServer.await(facebook::isFinishing);
		shadowOf(account).receiveResult(fb, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		return next();
	}

	@Test
	public void facebookLoginHandlesErrorAndCancel() throws Exception {
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// A stored Facebook id and token, which the error path below clears to "".
		new Settings(app).getEditor("").putString("fb_id", "7").putString("fb_token", "t").commit();
		Intent fb = press(shadowOf(account).getNextStartedActivity(), "", "", R.id.btnFacebook);
		WebView web = facebookPage(fb);
		// Facebook's servers are not here: the page fails to load
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", shadowOf(web).getLastLoadedUrl());
		Intent loginIntent = facebookResult(fb);
		assertEquals(DialogAccountLogin.class.getName(), loginIntent.getComponent().getClassName());
		assertEquals("", new Settings(app).getString("fb_id"));
		// After the error DialogAccount stays open and shows the login dialog again.
		assertFalse(account.isFinishing());

		fb = press(loginIntent, "", "", R.id.btnFacebook);
		facebookPage(fb);
		// Cancelling the web dialog also leads back to the login dialog, with DialogAccount's
		// result code RESULT_CANCELED.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(DialogAccountLogin.class.getName(), facebookResult(fb).getComponent().getClassName());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(account).getResultCode());
	}
}
