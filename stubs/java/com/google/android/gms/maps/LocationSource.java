// Stand-in for the Google Maps Android API interface LocationSource (play-services-maps cannot be
// used with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps;

import android.location.Location;

/** Supplies the my-location fixes a GoogleMap shows while its my-location layer is on. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** The map's receiver for new fixes. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
