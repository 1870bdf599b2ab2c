/*
 * Base class for consumers of NMEA updates. Every hook does nothing except onStatusChanged, which
 * only writes a debug log line, so a subclass overrides just the updates it needs.
 */
package net.ralrevo.nmea;

import android.location.Location;
import android.util.Log;

import items.DataItem;

public class NmeaListener {
    public void onStatusChanged() {
        Log.d("NmeaUpdateListener", "onstatus changed");
    }

    public void onLocationUpdated(Location location) {
    }

    public void onTrueWindUpdated(DataItem trueWind) {
    }

    public void onTrueGroundWindUpdated(DataItem groundWind) {
    }

    public void onMagneticGroundWindUpdated(DataItem groundWind) {
    }

    public void onApparentWindUpdated(DataItem apparentWind) {
    }

    public void onSogCogTrueUpdated(DataItem ground) {
    }

    public void onSogCogMagneticUpdated(DataItem ground) {
    }

    public void onTrueCompassUpdated(DataItem compass) {
    }

    public void onMagneticCompassUpdated(DataItem compass) {
    }

    public void onLagUpdated(DataItem lag) {
    }

    /**
     * Depth arrives as a bare float, while every other reading except location comes wrapped in a
     * DataItem.
     */
    public void onDepthUpdated(float depth) {
    }
}
