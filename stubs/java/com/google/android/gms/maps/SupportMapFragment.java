// Stand-in for the Google Maps Android API class SupportMapFragment (play-services-maps cannot be
// used with this project's support-library fragments). Written for this project.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A support-library fragment that stands for the map: its view is a plain sea-blue FrameLayout
 * and it owns one GoogleMap. getMapAsync hands that map to the callback in a message posted on
 * the main looper once the view exists, never inside the call itself, so code that runs after
 * the fragment is inflated from a layout still runs before onMapReady.
 */
public class SupportMapFragment extends Fragment {
    private static final int SEA_BLUE = Color.rgb(170, 211, 223);

    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private View mapView;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(SEA_BLUE);
        mapView = view;
        map.setView(view);
        for (OnMapReadyCallback callback : waiting) {
            post(callback);
        }
        waiting.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView == null) {
            waiting.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
