package listeners;

import android.location.Location;
import android.util.Log;

import items.DataItem;

/**
 * Every data callback is an empty default, so a subclass overrides only the updates it handles.
 * Only onStatusChanged does something by default: it logs.
 */
public class NmeaUpdateListener {
	public void onGroundWindUpdated(DataItem data) {
		// do nothing
	}

	public void onTrueWindUpdated(DataItem data) {
		// do nothing
	}

	public void onAparentWindUpdated(DataItem data) {
		// do nothing
	}

	public void onSogCogTrueUpdated(DataItem data) {
		// do nothing
	}

	public void onSogCogMagneticUpdated(DataItem data) {
		// do nothing
	}

	public void onTrueCompassUpdated(DataItem data) {
		// do nothing
	}

	public void onMagneticCompassUpdated(DataItem data) {
		// do nothing
	}
	
	public void onLagUpdated(DataItem data) {
		// do nothing
	}

	public void onLocationUpdated(Location location) {
		// do nothing
	}

	public void onStatusChanged() {
		Log.d("NmeaUpdateListener", "onstatus changed");
	}

}
