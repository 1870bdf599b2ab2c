// Stand-in for the Google Maps Android API class GroundOverlay (play-services-maps cannot be used
// with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

/** An image laid on the map. Made by GoogleMap.addGroundOverlay. */
public final class GroundOverlay {
    private final Runnable onRemove;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float transparency;

    /** Used by GoogleMap.addGroundOverlay; onRemove takes the overlay out of the map's list. */
    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.transparency = options.getTransparency();
    }

    public void remove() {
        onRemove.run();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getTransparency() {
        return transparency;
    }

    public BitmapDescriptor getImage() {
        return image;
    }
}
