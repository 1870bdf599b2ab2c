/*
 * Drives one dictionary widget through three searches under Robolectric. It sends an error answer
 * and checks the fallback text, then fires need_update so UpdateReciever searches the shown word
 * again, then edits the title so TitleTextWatcher starts a new search. Broadcasts reach the
 * receivers only when the main looper is idled, so an idle follows each send; answer() idles by
 * itself.
 */
package com.talmetix.dictsdk;

import static com.talmetix.dictsdk.DictExample.answer;
import static com.talmetix.dictsdk.DictExample.lastSearch;
import static com.talmetix.dictsdk.DictExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A search answered with an error, then updated by the dictionary app, then re-run from an edited title. */
@RunWith(RobolectricTestRunner.class)
public class DictSdkTest {

	@Test
	public void errorAnswerUpdateAndEditedTitle() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		DictExample.installDictionary(activity);
		// installDictionary runs first, so the dictionary package is present when init's return
		// value is checked.
		assertTrue(DictSDK.init(activity));
		activity.registerReceiver(new UpdateReciever(), new IntentFilter("com.talmetix.need_update"));

		new DictViewBuilder(activity).search("boat").setContainer(container).show();
		activity.sendBroadcast(new Intent("com.talmetix.dict_result").putExtra("response", "error")
				.putExtra("exception", "Item not found").putExtra("search_lang", "en")
				.putExtra("available_langs", new String[] {"en", "pl"}));
		// Delivers the queued error answer to the widget.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, container.getChildCount());
		// Shown capitalised, although the query was "boat".
		assertEquals("Boat", text(container, R.id.widget_title));
		assertEquals("No translation found.", text(container, R.id.widget_content));

		// the dictionary app got a new dictionary: the shown word is searched again
		activity.sendBroadcast(new Intent("com.talmetix.need_update"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("boat", lastSearch(activity).getStringExtra("query"));
		answer(activity, "en", new String[] {"en", "pl"}, new String[] {"de", "fr"}, new String[] {"Boot", "bateau"});
		assertEquals("Boot", text(container, R.id.widget_content));
		// The secondary spinner selects the first language, "de", shown as DEUTSCH.
		assertEquals("DEUTSCH", ((Spinner) container.findViewById(R.id.secondary_spinn)).getSelectedItem());

		// an edited title is searched
		((EditText) container.findViewById(R.id.widget_title)).setText("sail ");
		// The watcher fires inside setText, so the trimmed query is already in the last broadcast
		// without idling the looper.
		assertEquals("sail", lastSearch(activity).getStringExtra("query"));
		answer(activity, "en", new String[] {"en"}, new String[] {"fr"}, new String[] {"voile"});
		assertEquals("Sail", text(container, R.id.widget_title));
		assertEquals("voile", text(container, R.id.widget_content));

		container.findViewById(R.id.widget_close).performClick();
		// Close takes the widget view out of the container again.
		assertEquals(0, container.getChildCount());
	}
}
