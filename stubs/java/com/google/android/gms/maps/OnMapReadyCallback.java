// Stand-in for the Google Maps Android API interface OnMapReadyCallback (play-services-maps
// cannot be used with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps;

/** Receives the map from SupportMapFragment.getMapAsync. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
