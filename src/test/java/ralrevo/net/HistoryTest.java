/*
 * Seeds three race entries through the settings and checks that the history dialog lists, details
 * and removes them. Two entries get real files of 2000 and 100 bytes, and the third has neither a
 * file nor a start time. The list must show the uploaded icon and a no-date title. The detail
 * dialog formats status, duration and size. Removing one entry or all entries deletes their files
 * and rewrites the saved list.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import items.HistoryItem;

/** The race history on the device (menu > History). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final AppHost host = new AppHost();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Writes a zero-filled file only when bytes is positive, so a size of zero leaves the file
	 * absent. Every race ends 5,400,000 ms after it starts, which the detail dialog must show as
	 * 01:30:00.
	 */
	private static HistoryItem race(File file, int bytes, long start, boolean uploaded) throws Exception {
		if (bytes > 0) {
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[bytes]);
			out.close();
		}
		HistoryItem item = new HistoryItem();
		item.filename = file.getAbsolutePath();
		item.timestart = start;
		item.timefinish = start + 5400000L;
		item.distance = 9260;
		item.uploaded = uploaded;
		return item;
	}

	@Test
	public void historyListsShowsAndRemoves() throws Exception {
		// Launching may start other activities. The loop below drains them, so the next started
		// activity read is the one opened from the menu.
		RalreVo app = host.launch();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		File dir = new File(RalreVoService.DIRECTORYNAME);
		dir.mkdirs();
		File first = new File(dir, "race1.txt");
		File second = new File(dir, "race2.txt");
		ArrayList<HistoryItem> races = new ArrayList<HistoryItem>();
		races.add(race(first, 2000, 1400000000000L, true));
		races.add(race(second, 100, 1400100000000L, false));
		races.add(race(new File(dir, "gone.txt"), 0, 0, false));
		app.settings.saveHistoryList(races);

		Ui.menu(app, R.id.miHistory);
		DialogHistory history = Ui.open(app, DialogHistory.class).get();
		ListView list = history.findViewById(R.id.historyList);
		assertEquals(3, list.getCount());
		assertEquals(R.drawable.modern_timer_uploaded, Ui.item(list, "0").icon);
		assertEquals(app.getString(R.string.nodate), Ui.item(list, "2").title);

		Ui.tap(list, "0");
		DialogHistoryItem item = Ui.open(history, DialogHistoryItem.class).get();
		assertEquals(app.getString(R.string.uploaded), Ui.text(item, R.id.textStatus));
		assertEquals("01:30:00", Ui.text(item, R.id.textDuration));
		// A 2000-byte file is expected to be shown as 1KB.
		assertEquals("1KB", Ui.text(item, R.id.textFilesize));
		assertEquals(first.getAbsolutePath(), Ui.text(item, R.id.textFilename));
		Ui.click(item, R.id.btnClose);
		Ui.back(history, item);
		Ui.tap(list, "2");
		item = Ui.open(history, DialogHistoryItem.class).get();
		// The third entry has no file, so its status reports that the file does not exist and its
		// size shows dashes.
		assertEquals(app.getString(R.string.filenotexist), Ui.text(item, R.id.textStatus));
		assertEquals("---", Ui.text(item, R.id.textFilesize));

		// Removing row 0 must delete only its file, leave two rows, and make the second race the
		// first saved entry.
		Ui.longPress(list, "0");
		Ui.pick(R.id.miRemove);
		Ui.ok();
		assertFalse(first.exists());
		assertTrue(second.exists());
		assertEquals(2, list.getCount());
		assertEquals(second.getAbsolutePath(), app.settings.loadHistoryList().get(0).filename);

		// The options menu's remove-all asks for confirmation too, then empties the list, deletes
		// the remaining file and saves an empty history.
		Ui.click(history, R.id.btnOptions);
		Ui.pick(R.id.miRemoveAll);
		Ui.ok();
		assertFalse(second.exists());
		assertEquals(0, list.getCount());
		assertEquals(0, app.settings.loadHistoryList().size());
	}
}
