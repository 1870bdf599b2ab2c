package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: RalreVo starts its service, binds it, and shows the compass page with the Start footer. */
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

		assertTrue(RalreVoService.isRunning());
		// msg 1 answered by 101: the status text comes from the service's bundle
		assertEquals("Waiting for GPS", ((TextView) app.findViewById(R.id.text_status)).getText().toString());
		assertEquals(View.VISIBLE, app.findViewById(R.id.screen1).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.viewCompass).getVisibility());
		assertEquals(View.VISIBLE, app.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.btnSync).getVisibility());
	}
}
