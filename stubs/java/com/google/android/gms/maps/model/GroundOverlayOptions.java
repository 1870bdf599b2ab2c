// Stand-in for the Google Maps Android API class GroundOverlayOptions (play-services-maps cannot
// be used with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

/** Settings for a new ground overlay: an image stretched over a box. Default transparency 0. */
public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private float transparency;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0f || transparency > 1f) {
            throw new IllegalArgumentException("transparency must be in [0, 1], got " + transparency);
        }
        this.transparency = transparency;
        return this;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getTransparency() {
        return transparency;
    }
}
