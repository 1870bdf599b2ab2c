package ralrevo.net;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part: Robolectric refuses the GpsStatus listener on Android 11+ for every app, while a
 * device refuses it only to apps that target Android 11 and above. The app targets 28, so its
 * listener is taken as on a device.
 */
@Implements(LocationManager.class)
public class ShadowTargetSdkLocationManager extends ShadowLocationManager {

	private static boolean blocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return blocked() ? super.addGpsStatusListener(listener) : true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (blocked()) super.removeGpsStatusListener(listener);
	}
}
