package ralrevo.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

import org.robolectric.shadows.ShadowAlertDialog;

/** The user's hand on the main screen: touches, long presses, menus and choice dialogs. */
class Gestures {

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger moved from (x1,y1) to (x2,y2). */
	static void swipe(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}

	/** A finger held at (x,y) until the view's long press fires, then lifted. */
	static void longPress(AppHost host, View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		host.run(1000);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Opens a context menu with the given control, as a user does. */
	static AlertDialog open(View opener, boolean longClick) {
		if (longClick) opener.performLongClick(); else opener.performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the item of an open context menu. */
	static void pick(AlertDialog menu, int itemId) {
		Adapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("menu item not shown: " + itemId);
	}

	static void menu(View opener, boolean longClick, int itemId) {
		pick(open(opener, longClick), itemId);
	}

	/** Titles of the items a context menu shows. */
	static String shown(View opener, boolean longClick) {
		AlertDialog menu = open(opener, longClick);
		Adapter items = menu.getListView().getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) titles.append(items.getItem(i)).append('|');
		menu.dismiss();
		return titles.toString();
	}

	/** The pages shown: 1-4 for screen1-4, L the licence page, A the advert. */
	static String pages(RalreVo app) {
		String pages = "";
		int[] ids = {R.id.screen1, R.id.screen2, R.id.screen3, R.id.screen4, R.id.license, R.id.advertisement};
		for (int i = 0; i < ids.length; i++) {
			if (app.findViewById(ids[i]).getVisibility() == View.VISIBLE) pages += "1234LA".charAt(i);
		}
		return pages;
	}

	/** The pages shown before and after each press of the Screen button. */
	static String flips(RalreVo app, int times) {
		String pages = pages(app);
		for (int i = 0; i < times; i++) {
			app.findViewById(R.id.btnScreen).performClick();
			pages += " " + pages(app);
		}
		return pages;
	}
}
