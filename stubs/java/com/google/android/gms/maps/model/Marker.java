// Stand-in for the Google Maps Android API class Marker (play-services-maps cannot be used with
// this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap. Made by GoogleMap.addMarker. */
public final class Marker {
    private final Runnable onRemove;
    private final String title;
    private BitmapDescriptor icon;
    private LatLng position;
    private float rotation;
    private boolean infoWindowShown;

    /** Used by GoogleMap.addMarker; onRemove takes the marker out of the map's list. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.onRemove = onRemove;
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.position = options.getPosition();
        this.rotation = options.getRotation();
    }

    public void remove() {
        infoWindowShown = false;
        onRemove.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Test accessor: the current icon (null means the default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
