package ralrevo.net;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

/**
 * Location source of the maps: the boat position and heading from the service data, handed on
 * to the map's my-location layer.
 */
public class MapLocationSource implements LocationSource {

	public Location location = new Location("ralrevo");
	private OnLocationChangedListener listener;

	public void activate(OnLocationChangedListener listener) {
		this.listener = listener;
	}

	public void deactivate() {
		listener = null;
	}

	public void setLocation(double latitude, double longitude, float heading) {
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(heading);
		location.setTime(System.currentTimeMillis());
		if (listener != null) listener.onLocationChanged(location);
	}

	public LatLng getPosition() {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public float getHeading() {
		return location.getBearing();
	}
}
