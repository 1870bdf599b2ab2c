/*
 * Base location source that forwards location and status events to one replaceable listener and
 * tracks whether capture is active; LocationSensorGPS overrides the capture and status methods.
 */
package items;

import android.location.Location;
import android.util.Log;

import listeners.LocationUpdateListener;

public class LocationSensor {

    // Location Listener
    private LocationUpdateListener locationUpdateListener = new LocationUpdateListener();

    //Current Status
    private String status = "";

    //Is capture active
    public boolean isActive = false;

    //Set Listener
    public void setLocationUpdateListener(LocationUpdateListener locationUpdateListener) {
        this.locationUpdateListener = locationUpdateListener;
    }

    //Remove Listener
    public void removeLocationUpdateListener() {
        this.locationUpdateListener = null;
    }

    //Handler: Location changed
    public void onLocationUpdated(Location location) {
        // Events are dropped while no listener is set, as after cancel.
        if (locationUpdateListener != null)
            locationUpdateListener.onLocationUpdated(location);
    }

    //Handler: Status changed
    public void onStatusChanged() {
        if (locationUpdateListener != null)
            locationUpdateListener.onStatusChanged();
    }

    //Set status
    public void setStatus(String newstatus) {
        // Each status change reaches the listener at once.
        status = newstatus;
        this.onStatusChanged();
    }

    //Return status
    public String getStatus() {
        // LocationSensorGPS returns its own text without this prefix.
        return "GPS " + status;
    }

    public void startCapture() {
        Log.d("LocationSensor", "startCapture");
        isActive = true;
    }

    public void stopCapture() {
        Log.d("LocationSensor", "stopCapture");
        isActive = false;
    }

    public void cancel() {
        // Afterwards startCapture can resume the sensor, but events are dropped until a new
        // listener is set.
        removeLocationUpdateListener();
        stopCapture();
    }
}
