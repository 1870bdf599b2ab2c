/*
 * Launches RalreVo through an AppHost and checks the first screen: the service running, the status
 * text taken from the service's reply, and the compass page with Start in the footer. It then
 * follows a first launch into the Wizard, walks its tutorial, account and privacy steps, and
 * checks that the Wizard ends with RESULT_OK and that the privacy choice is stored.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** RalreVo starts its service, binds it, and shows the compass page with the Start footer. */
@RunWith(RobolectricTestRunner.class)
public class RalreVoStartTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startsServiceAndShowsCompass() {
		RalreVo app = host.launch();

		// isRunning is checked right after launch, so the service has to be started by then.
		assertTrue(RalreVoService.isRunning());
		// msg 1 answered by 101: the status text comes from the service's bundle
		assertEquals("Waiting for GPS", ((TextView) app.findViewById(R.id.text_status)).getText().toString());
		assertEquals(View.VISIBLE, app.findViewById(R.id.screen1).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.viewCompass).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.btnSync).getVisibility());
	}

	@Test
	public void firstLaunchRunsWizardThatStoresPrivacyChoices() {
		RalreVo app = host.launch();
		// Robolectric records started activities without running them, so the Wizard is built by
		// hand from the recorded intent.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Wizard.class.getName(), started.getComponent().getClassName());

		Activity wizard = Robolectric.buildActivity(Wizard.class, started).setup().get();
		ShadowActivity shadowWizard = shadowOf(wizard);
		String[] steps = { DialogTutorial.class.getName(), DialogAccount.class.getName(), DialogPrivacy.class.getName() };
		// The steps must come in this order. Tutorial and account are cancelled, while privacy is
		// filled in and its own result code is passed back to the Wizard.
		for (String step : steps) {
			Intent next = shadowWizard.getNextStartedActivity();
			assertEquals(step, next.getComponent().getClassName());
			if (step.equals(DialogPrivacy.class.getName())) {
				Activity privacy = Robolectric.buildActivity(DialogPrivacy.class, next).setup().get();
				// Clicking toggles the logging box before saving; the last assertion checks that
				// the stored logging value is no longer 1.
				privacy.findViewById(R.id.checkLogging).performClick();
				privacy.findViewById(R.id.btnSave).performClick();
				shadowWizard.receiveResult(next, shadowOf(privacy).getResultCode(), null);
			} else {
				shadowWizard.receiveResult(next, Activity.RESULT_CANCELED, null);
			}
		}
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowWizard.getResultCode());
		assertFalse(new Settings(app).logging == 1);
	}
}
