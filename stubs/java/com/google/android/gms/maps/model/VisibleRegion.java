// Stand-in for the Google Maps Android API class VisibleRegion (play-services-maps cannot be used
// with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

/** The part of the map on screen, as the box that encloses it. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
