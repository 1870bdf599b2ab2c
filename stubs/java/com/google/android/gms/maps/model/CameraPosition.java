// Stand-in for the Google Maps Android API class CameraPosition (play-services-maps cannot be
// used with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps.model;

/**
 * Camera target, zoom, bearing and tilt. The target must not be null, the tilt must lie in
 * [0, 90], and the bearing is kept in [0, 360).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        if (tilt < 0f || tilt > 90f) {
            throw new IllegalArgumentException("tilt must be between 0 and 90, got " + tilt);
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        float b = bearing % 360f;
        if (b < 0f) {
            b += 360f;
        }
        this.bearing = b == 360f ? 0f : b;
    }

    public static Builder builder(CameraPosition camera) {
        Builder b = new Builder();
        b.target = camera.target;
        b.zoom = camera.zoom;
        b.tilt = camera.tilt;
        b.bearing = camera.bearing;
        return b;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }

    /** Starts empty (no target, zoom, tilt and bearing 0); build() needs a target. */
    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
