/*
 * Builds a route in DialogRoute over three stored marks, A, B and C, and checks the stored route
 * after each edit, along with the item types DialogRouteItem offers at the start and in the middle
 * of a route. route() renders each item as type:left/right, with -1 for an empty side; as the
 * picks show, type 0 is a gate, 1 is "left" and 2 is "right". For example, "[0:-1/-1, 2:-1/1,
 * 0:-1/-1]" is an empty start and finish around a right rounding of mark 1, B.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import items.ListItem;
import items.MarkItem;
import items.RouteItem;

/** The route (menu > Route) with its items, and goto mark (service messages 4 and 20). */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	private final AppHost host = new AppHost();
	private RalreVo app;

	@Before
	public void setUp() {
		app = host.launch();
		while (shadowOf(app).getNextStartedActivity() != null) ;
		ArrayList<MarkItem> marks = new ArrayList<MarkItem>();
		// The marks take indexes 0, 1 and 2 in this order; these are the spinner ids and the
		// numbers route() prints.
		marks.add(new MarkItem(0, "A", 54.40, 10.20, -1, 0, 0));
		marks.add(new MarkItem(0, "B", 54.45, 10.25, -1, 0, 0));
		marks.add(new MarkItem(0, "C", 54.42, 10.30, -1, 0, 0));
		app.settings.saveMarks(marks);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Looks up the position of the entry with this id through the app's ListAdapter and selects
	 * it.
	 */
	private static void select(Spinner spinner, String id) {
		spinner.setSelection(((ListAdapter) spinner.getAdapter()).getPosition(id));
		Ui.idle();
	}

	private String route() {
		ArrayList<String> out = new ArrayList<String>();
		for (RouteItem item : app.settings.loadRoute()) out.add(item.getType() + ":" + item.getLeftIndex() + "/" + item.getRightIndex());
		return out.toString();
	}

	@Test
	public void routeAddEditCopyMoveRemoveAndGotoMark() {
		app.onContextItemSelected(new RoboMenuItem(R.id.miRoute)); // the menu item InkBook shows
		DialogRoute dialog = Ui.open(app, DialogRoute.class).get();
		ListView list = dialog.findViewById(R.id.marksList);
		assertEquals(3, list.getCount()); // start, new, finish

		// a mark left to starboard (right), sailed next
		Ui.tap(list, "new");
		DialogRouteItem item = Ui.open(dialog, DialogRouteItem.class).get();
		select((Spinner) item.findViewById(R.id.inputType), "right");
		assertEquals(View.GONE, item.findViewById(R.id.layoutLeft).getVisibility());
		select((Spinner) item.findViewById(R.id.inputRight), "1");
		((CheckBox) item.findViewById(R.id.checkNext)).setChecked(true);
		Ui.click(item, R.id.btnSave);
		Ui.back(dialog, item);
		host.idle();
		assertEquals("[0:-1/-1, 2:-1/1, 0:-1/-1]", route());
		assertEquals(1, host.service().data.legIndex);
		assertTrue(Ui.item(list, "1").next);

		// a gate: A and a new mark placed from the item dialog
		Ui.click(dialog, R.id.btnOptions);
		Ui.pick(R.id.miAddNew);
		// In the gate, left is A, and the right button opens DialogCoordinates for a new mark,
		// named Mark 4 because three marks exist. The gate is paused and resumed around that
		// child, and on resume the new mark, index 3, is selected on the right.
		ActivityController<DialogRouteItem> gate = Ui.open(dialog, DialogRouteItem.class);
		select((Spinner) gate.get().findViewById(R.id.inputType), "gates");
		select((Spinner) gate.get().findViewById(R.id.inputLeft), "0");
		Ui.click(gate.get(), R.id.btnRight);
		gate.pause();
		DialogCoordinates coordinates = Ui.open(gate.get(), DialogCoordinates.class).get();
		assertEquals("Mark 4", Ui.text(coordinates, R.id.inputMark));
		Ui.type(coordinates, R.id.inputLatitudeDegrees, "54");
		Ui.click(coordinates, R.id.btnSave);
		Ui.back(gate.get(), coordinates);
		gate.resume();
		assertEquals("3", ((ListItem) ((Spinner) gate.get().findViewById(R.id.inputRight)).getSelectedItem()).id);
		Ui.click(gate.get(), R.id.btnSave);
		Ui.back(dialog, gate.get());
		// The gate is stored before the finish, and the new mark is saved, giving four.
		assertEquals("[0:-1/-1, 2:-1/1, 0:0/3, 0:-1/-1]", route());
		assertEquals(4, app.settings.loadMarks().size());

		// edit the first mark into a port rounding of C
		Ui.tap(list, "1");
		item = Ui.open(dialog, DialogRouteItem.class).get();
		assertTrue(((CheckBox) item.findViewById(R.id.checkNext)).isChecked()); // the current leg
		select((Spinner) item.findViewById(R.id.inputType), "left");
		select((Spinner) item.findViewById(R.id.inputLeft), "2");
		((CheckBox) item.findViewById(R.id.checkNext)).setChecked(false);
		Ui.click(item, R.id.btnSave);
		Ui.back(dialog, item);
		assertEquals("[0:-1/-1, 1:2/-1, 0:0/3, 0:-1/-1]", route());

		// The copy goes to the end, just before the finish, as item 3, and Move up puts it back
		// beside the original: 1:2, 0:0/3, 1:2 becomes 1:2, 1:2, 0:0/3.
		Ui.longPress(list, "1");
		Ui.pick(R.id.miCopy);
		Ui.longPress(list, "3");
		Ui.pick(R.id.miMoveUp);
		assertEquals("[0:-1/-1, 1:2/-1, 1:2/-1, 0:0/3, 0:-1/-1]", route());
		// Remove on item 1 needs the confirmation, and Goto mark on item 2, the gate, sets leg
		// index 2.
		Ui.longPress(list, "1");
		Ui.pick(R.id.miRemove);
		Ui.ok();
		Ui.longPress(list, "2");
		Ui.pick(R.id.miGotoMark);
		host.idle();
		assertEquals("[0:-1/-1, 1:2/-1, 0:0/3, 0:-1/-1]", route());
		assertEquals(2, host.service().data.legIndex);

		Ui.tap(list, "start"); // the start line: pin A, boat B
		item = Ui.open(dialog, DialogRouteItem.class).get();
		select((Spinner) item.findViewById(R.id.inputLeft), "0");
		select((Spinner) item.findViewById(R.id.inputRight), "1");
		Ui.click(item, R.id.btnSave);
		Ui.back(dialog, item);
		assertEquals("[0:0/1, 1:2/-1, 0:0/3, 0:-1/-1]", route());

		// The start item's menu has Move up and Remove disabled, and Remove all keeps only start
		// and finish.
		Ui.longPress(list, "start");
		assertFalse(Ui.menuItem(R.id.miMoveUp).isEnabled());
		assertFalse(Ui.menuItem(R.id.miRemove).isEnabled());
		Ui.popup().dismiss();
		Ui.click(dialog, R.id.btnOptions);
		Ui.pick(R.id.miRemoveAll);
		Ui.ok();
		assertEquals("[0:-1/-1, 0:-1/-1]", route());
		assertEquals(3, list.getCount()); // start, new, finish again
	}

	@Test
	public void itemTypesByPlaceInTheRoute() {
		// Opened as the start at index 0, the type spinner holds only the gate, and save returns
		// the type, the index and the start flag.
		Intent start = new Intent(app, DialogRouteItem.class).putExtra("index", 0).putExtra("start", true)
				.putExtra("type", "gates").putExtra("left", 0).putExtra("right", 1);
		DialogRouteItem item = Robolectric.buildActivity(DialogRouteItem.class, start).setup().get();
		Ui.idle();
		Spinner type = item.findViewById(R.id.inputType);
		assertEquals(1, type.getCount()); // a start line is a gate only
		assertTrue(((ListItem) type.getItemAtPosition(0)).title.startsWith(app.getString(R.string.start_mark_long) + ": ")); // line length
		assertEquals(View.VISIBLE, item.findViewById(R.id.layoutRight).getVisibility());
		Ui.click(item, R.id.btnSave);
		Intent result = shadowOf(item).getResultIntent();
		assertEquals("gates", result.getStringExtra("type"));
		assertEquals(0, result.getIntExtra("index", -1));
		assertTrue(result.getBooleanExtra("start", false));

		// With no index or start extras it opens as a middle item, with three types and the gate
		// preselected. Saved as "left", it still returns right as 0.
		Intent middle = new Intent(app, DialogRouteItem.class).putExtra("type", "gates").putExtra("left", 2).putExtra("right", 0);
		item = Robolectric.buildActivity(DialogRouteItem.class, middle).setup().get();
		Ui.idle();
		type = item.findViewById(R.id.inputType);
		assertEquals(3, type.getCount());
		assertEquals("gates", ((ListItem) type.getSelectedItem()).id);
		select(type, "left");
		Ui.click(item, R.id.btnSave);
		result = shadowOf(item).getResultIntent();
		assertEquals("left", result.getStringExtra("type"));
		assertEquals(0, result.getIntExtra("right", -1)); // DialogRoute drops the unused side

		// a stored route's start and finish are gates whatever was saved
		ArrayList<RouteItem> route = new ArrayList<RouteItem>();
		// Saved as types 1 and 2, the first and last items come back as type 0 with their sides
		// kept.
		route.add(new RouteItem(1, 0, null, -1, null));
		route.add(new RouteItem(2, -1, null, 1, null));
		app.settings.saveRoute(route);
		assertEquals("[0:0/-1, 0:-1/1]", route());
	}
}
