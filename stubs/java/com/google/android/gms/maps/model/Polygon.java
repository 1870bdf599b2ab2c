// Stand-in for the Google Maps Android API class Polygon (play-services-maps cannot be used with
// this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled shape on a GoogleMap. Made by GoogleMap.addPolygon. */
public final class Polygon {
    private final Runnable onRemove;
    private final int fillColor;
    private final float strokeWidth;
    private List<LatLng> points;

    /** Used by GoogleMap.addPolygon; onRemove takes the polygon out of the map's list. */
    public Polygon(PolygonOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.fillColor = options.getFillColor();
        this.strokeWidth = options.getStrokeWidth();
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public void remove() {
        onRemove.run();
    }

    /** A copy of the points; change it and pass it to setPoints to reshape the polygon. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    /** Test accessor: the fill colour given in the options. */
    public int getFillColor() {
        return fillColor;
    }

    /** Test accessor: the stroke width given in the options. */
    public float getStrokeWidth() {
        return strokeWidth;
    }
}
