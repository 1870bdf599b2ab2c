// Stand-in for the Google Maps Android API class Projection (play-services-maps cannot be used
// with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen geometry of the map at the moment GoogleMap.getProjection was called. It uses plain Web
 * Mercator with 256 pixel tiles (the world is 256 * 2^zoom pixels wide) and ignores bearing and
 * tilt, so the visible region is the north-up box of the view's size around the camera target.
 */
public final class Projection {
    /** Latitude where the square Web Mercator world ends. */
    static final double MAX_MERCATOR_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;
    private final int viewWidth;
    private final int viewHeight;

    Projection(CameraPosition camera, int viewWidth, int viewHeight) {
        this.camera = camera;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom);
        double cx = mercatorX(camera.target.longitude);
        double cy = mercatorY(camera.target.latitude);
        double halfW = viewWidth / 2.0 / world;
        double halfH = viewHeight / 2.0 / world;
        double north = latitudeOf(Math.max(0.0, cy - halfH));
        double south = latitudeOf(Math.min(1.0, cy + halfH));
        double west;
        double east;
        if (2 * halfW >= 1.0) {
            west = -180.0;
            east = Math.nextAfter(180.0, 0.0);
        } else {
            // LatLng wraps these, so a view across the 180th meridian gives west > east.
            west = (cx - halfW) * 360.0 - 180.0;
            east = (cx + halfW) * 360.0 - 180.0;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** World width in pixels at a zoom level. */
    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /** Longitude as a fraction of the world width, 0 at -180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the top (north). */
    static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        double r = Math.toRadians(lat);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + r / 2)) / (2 * Math.PI);
    }

    /** Inverse of mercatorY. */
    static double latitudeOf(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
