/*
 * Reads GPS fixes and satellite counts from the Android LocationManager and reports them through
 * the LocationSensor callbacks. startCapture, also run by the constructor, creates and registers a
 * location listener and a GPS status listener; stopCapture unregisters them and drops the manager.
 * Their events update shared counters and flags, each change calls updateStatus to notify the
 * listener, and getStatus turns that state into text. Locations pass on only when isLocationValid
 * accepts them.
 */
package items;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Iterator;

import ralrevo.net.R;

public class LocationSensorGPS extends LocationSensor {
    public LocationManager locationManager;
    private LocationListener locationListener;
    private GpsStatus.Listener statusListener;
    /**
     * True while the GPS provider is on; cleared by stopCapture.
     */
    private boolean isEnabled = false;
    /**
     * True once listeners have been registered, until stopCapture.
     */
    private boolean isRunning = false;
    /**
     * Set by the first-fix event and cleared when the provider is toggled; getStatus shows
     * accuracy only with it.
     */
    private boolean isFix = false;
    public int accuracy = 0; //Current accuracy
    public int satelitesView = 0; //Current visible satellites
    public int satelitesUsed = 0; //Current used satellites
    private Location location; //Current location
    /**
     * Set when a satellite status event changes the counts; until then updateLocation takes the
     * used count from location extras.
     */
    private boolean statusUpdated = false;
    public Context context;

    //Constructor
    public LocationSensorGPS(Context thecontext) {
        Log.i("LocationSensorGPS", "initialized");
        this.context = thecontext;
        // Calls the overridden startCapture, so context must be set first.
        this.startCapture();
    }

    public void startCapture() {
        Log.d("LocationSensorGPS", "startLocationCapture");
        super.startCapture();
        // A repeat call while registered only sets isActive.
        if (isRunning)
            return;
        
    	// The outer instance, for use inside the anonymous listeners.
    	LocationSensorGPS gps = this;

        //Initialize location manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //Initialize Location Listener
        locationListener = new LocationListener() {

            @Override
            public void onProviderEnabled(String provider) {
                Log.d("LocationSensorGPS", "locationListener.onProviderEnabled " + provider);
                // Toggling the provider resets fix, counters and statusUpdated, so getStatus falls
                // back to the waiting or no-GPS text.
                isEnabled = true;
                isFix = false;
                satelitesUsed = 0;
                satelitesView = 0;
                accuracy = 0;
                statusUpdated = false;
                gps.updateStatus();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d("LocationSensorGPS", "locationListener.onProviderDisabled " + provider);
                isEnabled = false;
                isFix = false;
                satelitesUsed = 0;
                satelitesView = 0;
                accuracy = 0;
                statusUpdated = false;
                gps.updateStatus();
            }

            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
                gps.updateStatus();
            }

            @Override
            public void onLocationChanged(Location location) {
                gps.updateLocation(location);
            }
        };
        try {
            isEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // A failure while asking counts as disabled.
            isEnabled = false;
        }

        //Initialize Status Listener
        statusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {
                Log.d("LocationSensorGPS", "onGpsStatusChanged " + event);
                if (locationManager != null) {
                    // Status is fetched for every event, though only the satellite event reads it.
                    GpsStatus status = locationManager.getGpsStatus(null);
                    switch (event) {
                        case GpsStatus.GPS_EVENT_STOPPED:
                            updateStatus();
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            updateStatus();
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            isFix = true;
                            updateStatus();
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            updateSatellites(status);
                            break;
                    }
                }
            }

        };

        //Register listeners
        if (!isRunning)
            try {
                // Set before registering and kept true if registration throws, so later
                // startCapture calls return early until stopCapture.
                isRunning = true;
                locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                locationManager.addGpsStatusListener(statusListener);
            } catch (Exception e) {
                isRunning = true;
            }

    }

    public void stopCapture() {
        Log.d("LocationSensorGPS", "stopLocationCapture");
        super.stopCapture();

        //Unregister listeners
        if (locationManager != null) {
            // A null manager means capture already stopped; a second call only clears fields.
            locationManager.removeUpdates(locationListener);
            locationManager.removeGpsStatusListener(statusListener);
            locationManager = null;
        }

        locationListener = null;
        statusListener = null;
        isEnabled = false;
        // Lets the next startCapture register fresh listeners; isFix and the counters keep their
        // values.
        isRunning = false;
    }

    public void updateLocation(Location location) {
        Log.d("LocationSensorGPS", "updateLocation");
        this.location = location;

        //Check satelites
        if (!statusUpdated) {
            Bundle extras = location.getExtras();
            // No extras keeps the current count; extras without the satellites key give 0.
            int satellites = extras != null ? extras.getInt("satellites") : satelitesUsed;
            if (satellites != satelitesUsed) {
                satelitesUsed = satellites;
                updateStatus();
            }
        }

        //Check accuracy
        DecimalFormat dformat = new DecimalFormat("#");
        // DecimalFormat "#" rounds half-even to a whole number, e.g. 4.5 to 4 and 5.5 to 6, and
        // the text is parsed back.
        int updatedaccuracy = Integer.parseInt(dformat.format(location.getAccuracy()));
        if (updatedaccuracy != accuracy) {
            accuracy = updatedaccuracy;
            updateStatus();
        }

        if (isLocationValid()) {
            this.onLocationUpdated(location);
        }
    }

    public void updateSatellites(GpsStatus gpsStatus) {
        Log.d("LocationSensorGPS", "updateSatellites");
        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
        Iterator<GpsSatellite> satI = satellites.iterator();
        int localSatelitesView = 0;
        int localSatelitesUsed = 0;
        while (satI.hasNext()) {
            // Every listed satellite counts as visible; those used in the fix also count as used.
            localSatelitesView++;
            GpsSatellite satellite = satI.next();
            if (satellite.usedInFix())
                localSatelitesUsed++;
        }

        // Notifies only on a change; this also switches getStatus to the used/visible form.
        if (localSatelitesView != satelitesView || localSatelitesUsed != satelitesUsed) {
            satelitesView = localSatelitesView;
            satelitesUsed = localSatelitesUsed;
            statusUpdated = true;
            updateStatus();
        }

    }

    public void updateStatus() {
        Log.d("LocationSensorGPS", "updateStatus");
        this.onStatusChanged();
    }

    public String getStatus() {
        String answ = "";
        if (isEnabled) {
            // E.g. 7 used of 12 visible, with a fix and accuracy 5, gives "7/12 ~ 5m".
            if (statusUpdated)
                answ += satelitesUsed + "/" + satelitesView;
            else {
                // Before any satellite status, the count from location extras is shown, or the
                // waiting text when it is 0.
                if (satelitesUsed == 0)
                    answ += context.getString(R.string.waitinggps);
                else
                    answ += satelitesUsed;
            }
            if ((satelitesUsed > 0) && (isFix))
                answ += " ~ " + accuracy + "m";
        } else {
            answ = context.getString(R.string.nogps);
        }
        return answ;
    }

    private boolean isLocationValid() {
        Log.d(
                "LocationSensorGPS",
                "isLocationValid " + isEnabled + " " + isRunning + " " + satelitesUsed + " "
                        + (location == null));
        // A latitude or longitude of exactly 0, a zero time, or no used satellite rejects the
        // location.
        return isEnabled
                && isRunning
                && satelitesUsed != 0
                && location != null
                && (location.getLatitude() != 0)
                && (location.getLongitude() != 0)
                && (location.getTime() != 0);
    }

}
