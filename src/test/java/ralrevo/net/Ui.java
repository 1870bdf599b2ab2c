package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import items.ListItem;

/**
 * The user's hand in the dialog tests: taps rows, buttons and the popups and context menus the
 * app shows (AlertDialogs), and runs the activities the app starts from the intents it sent.
 */
final class Ui {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity the app started last (it must be of that class). */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> child = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return child;
	}

	/** Hands the finished child's result back to the activity that started it for a result. */
	static void back(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** RalreVo's menu (the Menu button) and one of its items. */
	static void menu(RalreVo app, int itemId) {
		click(app, R.id.btnMenu);
		pick(itemId);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the compass page of RalreVo at x, y. */
	static void tap(View view, float x, float y) {
		View.OnTouchListener touch = shadowOf(view).getOnTouchListener();
		touch.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		touch.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static int row(ListView list, String id) {
		return ((ListAdapter) list.getAdapter()).getPosition(id);
	}

	static ListItem item(ListView list, String id) {
		return (ListItem) list.getAdapter().getItem(row(list, id));
	}

	/** Taps the list row with that id. */
	static void tap(ListView list, String id) {
		int position = row(list, id);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Long-presses the list row with that id: the app's context menu opens. */
	static void longPress(ListView list, String id) {
		idle();
		int position = row(list, id);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
	}

	static AlertDialog popup() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static MenuItem menuItem(int itemId) {
		for (int i = 0; i < popup().getListView().getCount(); i++) {
			MenuItem item = (MenuItem) popup().getListView().getItemAtPosition(i);
			if (item.getItemId() == itemId) return item;
		}
		throw new AssertionError("no menu item " + itemId);
	}

	/** Picks the item of the context menu shown last. */
	static void pick(int itemId) {
		MenuItem item = menuItem(itemId);
		assertTrue(item.isEnabled());
		for (int i = 0; ; i++) {
			if (popup().getListView().getItemAtPosition(i) == item) {
				shadowOf(popup()).clickOnItem(i);
				break;
			}
		}
		idle();
	}

	static void ok() {
		popup().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Chooses an entry of a DialogChoose popup and confirms it. */
	static void choose(int index) {
		shadowOf(popup()).clickOnItem(index);
		ok();
	}

	/** Types a number into a DialogInputNumber popup and confirms it. */
	static void number(int value) {
		((EditText) shadowOf(popup()).getView()).setText(Integer.toString(value));
		ok();
	}
}
