/*
 * Callback base that ignores apparent wind data and only logs a debug line on status change.
 */
package listeners;

import android.util.Log;

import items.DataItem;

public class BluetoothWindUpdateListener {
	public void onAparentWindUpdated(DataItem data) {
		// do nothing
	}

	public void onStatusChanged() {
		Log.d("BluetoothWindUpdateListener", "onstatus changed");
	}

}
