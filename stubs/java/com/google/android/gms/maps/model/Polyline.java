// Stand-in for the Google Maps Android API class Polyline (play-services-maps cannot be used with
// this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a GoogleMap. Made by GoogleMap.addPolyline. */
public final class Polyline {
    private final Runnable onRemove;
    private final float width;
    private final int color;
    private List<LatLng> points;

    /** Used by GoogleMap.addPolyline; onRemove takes the line out of the map's list. */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.width = options.getWidth();
        this.color = options.getColor();
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public void remove() {
        onRemove.run();
    }

    /** A copy of the points; change it and pass it to setPoints to move the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
