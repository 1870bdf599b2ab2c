// Stand-in for the Google Maps Android API class GoogleMap (play-services-maps cannot be used with
// this project's support-library fragments). Written for this project.
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing. It keeps what the app adds (markers, polylines, polygons, ground
 * overlays) and the camera, so tests can read them, and it calls the app's listeners the way the
 * real map would. Camera changes apply at once; animations finish at once. Zoom is kept in
 * [MIN_ZOOM, MAX_ZOOM]. The view size used for projections is the size of the fragment's map
 * view, or 1024 x 1024 pixels while that view has no size.
 */
public final class GoogleMap {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_VIEW_SIZE = 1024;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    private final UiSettings uiSettings = new UiSettings();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private View view;

    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationEnabled) {
                        myLocation = location;
                    }
                }
            };

    private OnCameraMoveListener onCameraMoveListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    /** SupportMapFragment makes one per fragment; tests may make one without a fragment. */
    public GoogleMap() {
    }

    /** The view whose size the projection uses (set by SupportMapFragment). */
    void setView(View view) {
        this.view = view;
    }

    int viewWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_VIEW_SIZE;
    }

    int viewHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_VIEW_SIZE;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(viewWidth(), viewHeight());
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (zoom != next.zoom) {
            next = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        }
        camera = next;
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /** Applies the update at once, then calls callback.onFinish() (callback may be null). */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Nothing is ever animating, so there is nothing to stop. */
    public void stopAnimation() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    // ---- shapes ----

    public Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(made[0]);
            }
        });
        markers.add(made[0]);
        return made[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] made = new Polyline[1];
        made[0] = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                polylines.remove(made[0]);
            }
        });
        polylines.add(made[0]);
        return made[0];
    }

    public Polygon addPolygon(PolygonOptions options) {
        final Polygon[] made = new Polygon[1];
        made[0] = new Polygon(options, new Runnable() {
            @Override
            public void run() {
                polygons.remove(made[0]);
            }
        });
        polygons.add(made[0]);
        return made[0];
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        final GroundOverlay[] made = new GroundOverlay[1];
        made[0] = new GroundOverlay(options, new Runnable() {
            @Override
            public void run() {
                groundOverlays.remove(made[0]);
            }
        });
        groundOverlays.add(made[0]);
        return made[0];
    }

    /** Removes every marker, polyline, polygon and ground overlay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        groundOverlays.clear();
    }

    /** Test accessor: the markers now on the map, oldest first (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Test accessor: the polylines now on the map, oldest first (a copy). */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    /** Test accessor: the polygons now on the map, oldest first (a copy). */
    public List<Polygon> getPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    /** Test accessor: the ground overlays now on the map, oldest first (a copy). */
    public List<GroundOverlay> getGroundOverlays() {
        return new ArrayList<GroundOverlay>(groundOverlays);
    }

    // ---- my location ----

    /** Replaces the location source; while the my-location layer is on, the new one is activated. */
    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && locationSource != null) {
            locationSource.activate(locationListener);
        }
    }

    /** Turning the layer on activates the location source; turning it off deactivates it. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(locationListener);
            } else {
                locationSource.deactivate();
            }
        }
        if (!enabled) {
            myLocation = null;
        }
    }

    /** Test accessor: whether the my-location layer is on. */
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Test accessor: the last fix the location source pushed while the layer was on, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    // ---- listeners ----

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Simulates a tap on the my-location button. The button is only there while the my-location
     * layer is on and UiSettings shows it; otherwise nothing happens and false is returned. If no
     * listener consumes the click, the camera moves to the last fix (if any).
     */
    public boolean clickMyLocationButton() {
        if (!myLocationEnabled || !uiSettings.isMyLocationButtonEnabled()) {
            return false;
        }
        boolean consumed = onMyLocationButtonClickListener != null
                && onMyLocationButtonClickListener.onMyLocationButtonClick();
        if (!consumed && myLocation != null) {
            LatLng here = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder(camera).target(here).build()));
        }
        return true;
    }

    /**
     * Simulates a tap on a marker that is on the map (returns false if it is not). If no listener
     * consumes the click, its info window is shown and the camera moves to it.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return false;
        }
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            moveCamera(CameraUpdateFactory.newCameraPosition(
                    CameraPosition.builder(camera).target(marker.getPosition()).build()));
        }
        return true;
    }

    // ---- nested types ----

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMyLocationButtonClickListener {
        /** Returns true to consume the click, so the default move to the user's location is skipped. */
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        /** Returns true to consume the click, so the default behaviour is skipped. */
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
