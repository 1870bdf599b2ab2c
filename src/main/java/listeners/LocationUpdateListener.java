package listeners;

import android.location.Location;

/**
 * Both methods are empty defaults, so a subclass overrides only what it needs.
 */
public class LocationUpdateListener {
	public void onLocationUpdated(Location location) {
		// do nothing
	}

	public void onStatusChanged() {
		// do nothing
	}

}
