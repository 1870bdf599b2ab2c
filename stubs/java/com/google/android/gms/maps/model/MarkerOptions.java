// Stand-in for the Google Maps Android API class MarkerOptions (play-services-maps cannot be used
// with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

/**
 * Settings for a new marker. Defaults: no title, default icon (null), anchor (0.5, 1), not flat,
 * rotation 0. A position is required when the marker is added.
 */
public final class MarkerOptions {
    private String title;
    private BitmapDescriptor icon;
    private LatLng position;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean flat;
    private float rotation;

    public MarkerOptions() {
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public boolean isFlat() {
        return flat;
    }

    public float getRotation() {
        return rotation;
    }
}
