/*
 * One Robolectric test takes a saved history race through the upload screens against a local
 * OnlineServer that serves two events. It then checks the file the server received and the
 * uploaded status on the history item. Each activity is built by hand from the intent its parent
 * started, and results go back through receiveResult. OnlineServer.await polls for work that
 * finishes off the main thread.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import items.HistoryItem;
import items.ListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A race from the history goes through DialogUpload, savedevents.php, DialogEvents and DialogEventNew to fileupload.php. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private final AppHost host = new AppHost();
	private OnlineServer server;

	@After
	public void tearDown() throws Exception {
		host.stop();
		server.stop();
	}

	@Test
	public void uploadsAHistoryRaceAsANewEvent() throws Exception {
		// Event 1 lies near the race position with owner 1. Event 2 lies at 0, 0 with owner 9.
		server = new OnlineServer("events/1.txt", "ID\t1\nNAME\tHarbour Cup\nLA\t59.9\nLO\t10.7\nOWNER\t1\nCREATED\t0\n",
				"events/2.txt", "ID\t2\nNAME\tFar Race\nLA\t0\nLO\t0\nOWNER\t9\nCREATED\t0\n");
		RalreVo app = host.launch();
		OnlineServer.signIn(app);
		File log = new File(Environment.getExternalStorageDirectory(), "ralrevo.net/race_1.log");
		log.getParentFile().mkdirs();
		// The log's first TC position later appears as LA and LO in the uploaded header.
		Files.write(log.toPath(), "ST\t0\nTC\t2024.06.01 12:00:00:000\t59.91000000\t10.71000000\t90\t5.0\t180\t8.0\t\n".getBytes());
		HistoryItem race = new HistoryItem();
		race.filename = log.getPath();
		race.timestart = 1717243200000L;
		// A finish 90.5 s after the start is sent as DU 90, and a distance of 1234.5 is sent as DI
		// 1234.50.
		race.timefinish = race.timestart + 90500;
		race.distance = 1234.5f;
		ArrayList<HistoryItem> list = new ArrayList<HistoryItem>();
		list.add(race);
		// DialogHistory lists the races that saveHistoryList stores, so this race becomes row 0.
		new Settings(app).saveHistoryList(list);

		Activity history = Robolectric.buildActivity(DialogHistory.class).setup().get();
		OnlineServer.drain(history);
		shadowOf((ListView) history.findViewById(R.id.historyList)).performItemClick(0);
		Activity item = Robolectric.buildActivity(DialogHistoryItem.class, shadowOf(history).getNextStartedActivity()).setup().get();
		item.findViewById(R.id.btnUpload).performClick();
		Intent uploadIntent = shadowOf(item).getNextStartedActivity();
		Activity upload = Robolectric.buildActivity(DialogUpload.class, uploadIntent).setup().get();
		// DialogAccount's login (AccountTest) ends with RESULT_OK
		Intent accountIntent = shadowOf(upload).getNextStartedActivity();
		assertEquals(DialogAccount.class.getName(), accountIntent.getComponent().getClassName());
		// A blank response with RESULT_OK stands for a completed login.
		shadowOf(upload).receiveResult(accountIntent, Activity.RESULT_OK, new Intent().putExtra("response", ""));

		OnlineServer.await(() -> shadowOf(upload).peekNextStartedActivity() != null);
		Intent eventsIntent = shadowOf(upload).getNextStartedActivity();
		DialogEvents events = Robolectric.buildActivity(DialogEvents.class, eventsIntent).setup().get();
		// event lines: new-event row, then nearest first with the admin flag
		assertEquals(3, events.events.size());
		assertEquals("1", events.events.get(1).id);
		assertEquals("Harbour Cup", events.events.get(1).title);
		assertEquals("[1, 1, 0]", events.admins.toString());
		ListView rows = events.findViewById(R.id.eventList);
		shadowOf(rows).performItemClick(1); // simple mode: only the new-event row answers
		assertEquals(null, shadowOf(events).peekNextStartedActivity());
		shadowOf(rows).performItemClick(0);
		Intent newIntent = shadowOf(events).getNextStartedActivity();
		Activity eventNew = Robolectric.buildActivity(DialogEventNew.class, newIntent).setup().get();
		eventNew.findViewById(R.id.btnSave).performClick();
		shadowOf(events).receiveResult(newIntent, shadowOf(eventNew).getResultCode(), shadowOf(eventNew).getResultIntent());
		assertTrue(events.isFinishing());
		// The events dialog finished once it got DialogEventNew's result, and its own result now
		// goes back to DialogUpload, which starts the upload.
		shadowOf(upload).receiveResult(eventsIntent, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());

		File uploads = new File(server.dir, "uploads/1");
		OnlineServer.await(() -> uploads.list() != null && uploads.list().length == 1);
		String sent = new String(Files.readAllBytes(uploads.listFiles()[0].toPath()));
		// The file opens with EV 0, an empty BN and an event name built from the race date.
		assertTrue(sent, sent.startsWith("EV\t0\nBN\t\nEN\tEvent 2024-06-01"));
		assertTrue(sent, sent.contains("\nLA\t59.91000000\nLO\t10.71000000\nDI\t1234.50\nDU\t90\nST\t0\nTC\t2024.06.01 12:00:00:000\t59.91000000\t"));
		// The server created the new event as event 3 under the same name.
		assertTrue(server.read("events/3.txt").contains("NAME\tEvent 2024-06-01"));
		// the entry is marked uploaded and DialogHistoryItem redraws it
		OnlineServer.await(() -> upload.isFinishing());
		shadowOf(item).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		// DialogHistoryItem shows the uploaded status only after DialogUpload's result reaches it.
		assertEquals(app.getString(R.string.uploaded), Ui.text(item, R.id.textStatus));
	}
}
