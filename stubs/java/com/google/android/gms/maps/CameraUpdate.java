// Stand-in for the Google Maps Android API class CameraUpdate (play-services-maps cannot be used
// with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera change made by CameraUpdateFactory, applied by GoogleMap. */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, for a view of the given size in pixels. */
    CameraPosition apply(int viewWidth, int viewHeight) {
        if (position != null) {
            return position;
        }
        // Fit the bounds into the view less the padding on each side, north up and without tilt.
        double east = bounds.northeast.longitude;
        if (bounds.southwest.longitude > east) {
            east += 360.0;
        }
        double spanX = (east - bounds.southwest.longitude) / 360.0;
        double spanY = Projection.mercatorY(bounds.southwest.latitude)
                - Projection.mercatorY(bounds.northeast.latitude);
        double availW = Math.max(1, viewWidth - 2 * padding);
        double availH = Math.max(1, viewHeight - 2 * padding);
        double scale = Double.POSITIVE_INFINITY;
        if (spanX > 0) {
            scale = Math.min(scale, availW / (256.0 * spanX));
        }
        if (spanY > 0) {
            scale = Math.min(scale, availH / (256.0 * spanY));
        }
        float zoom = Double.isInfinite(scale) ? GoogleMap.MAX_ZOOM
                : (float) (Math.log(scale) / Math.log(2.0));
        return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
    }
}
