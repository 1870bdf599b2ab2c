// Stand-in for the Google Maps Android API class BitmapDescriptor (play-services-maps cannot be
// used with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker or ground overlay. It keeps what it was made from (a resource id, a
 * bitmap or a file path); nothing is decoded.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final String path;

    BitmapDescriptor(int resourceId, Bitmap bitmap, String path) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.path = path;
    }

    /** Test accessor: the drawable id given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Test accessor: the bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Test accessor: the file path given to fromPath, or null. */
    public String getPath() {
        return path;
    }
}
