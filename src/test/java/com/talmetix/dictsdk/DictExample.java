package com.talmetix.dictsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The dictionary SDK example (mvn -q test -Dtest=DictExample): an activity searches a word with
 * DictSDK and shows the answer in its container. The example also plays the dictionary app
 * (com.talmetix.inkbook.inbookdictionary), which is not here: it is "installed" and answers the
 * search broadcast with a com.talmetix.dict_result broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class DictExample {

	static final String DICTIONARY = "com.talmetix.inkbook.inbookdictionary";

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		installDictionary(activity);

		// the app's part; UpdateReciever lets the dictionary app ask for the shown word again
		DictSDK.init(activity);
		activity.registerReceiver(new UpdateReciever(), new IntentFilter("com.talmetix.need_update"));
		new DictViewBuilder(activity).search("boat").setContainer(container).show();

		// the dictionary app's part
		Intent search = lastSearch(activity);
		System.out.println("search broadcast: query=" + search.getStringExtra("query") + " lang=" + search.getStringExtra("search_lang"));
		answer(activity, "en", new String[] {"en", "pl"}, new String[] {"de", "fr"}, new String[] {"Boot", "bateau"});

		System.out.println("title: " + text(container, R.id.widget_title) + "  translation: " + text(container, R.id.widget_content));
		System.out.println("languages: " + ((Spinner) container.findViewById(R.id.primary_spinn)).getSelectedItem()
				+ " -> " + ((Spinner) container.findViewById(R.id.secondary_spinn)).getSelectedItem());
		container.findViewById(R.id.widget_close).performClick();
		System.out.println("after close: " + container.getChildCount() + " views in the container");
	}

	/** The dictionary app is on the device. */
	static void installDictionary(Context context) {
		PackageInfo info = new PackageInfo();
		info.packageName = DICTIONARY;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The last search the SDK broadcast to the dictionary app. */
	static Intent lastSearch(Context context) {
		List<Intent> sent = shadowOf((Application) context.getApplicationContext()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/** Answers the search with the found word's languages and translations. */
	static void answer(Context context, String lang, String[] primary, String[] secondary, String[] translations) {
		context.sendBroadcast(new Intent("com.talmetix.dict_result").putExtra("response", "found")
				.putExtra("search_lang", lang).putExtra("primaryLangs", primary)
				.putExtra("secondaryLangs", secondary).putExtra("secondaryTranslations", translations));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(FrameLayout container, int id) {
		return ((TextView) container.findViewById(id)).getText().toString();
	}
}
