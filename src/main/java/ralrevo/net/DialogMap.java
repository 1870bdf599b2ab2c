/*
 * Runs the map screen: a MapFragmentMarks fed with the application's service data, a
 * ViewMapSelector overlay with touch buttons and coordinate text, and buttons and menus leading to
 * the chart, route, marks, upload, download and import screens. A Handler task polls the location
 * status every second and pushes fresh data to the map. Camera moves refresh the overlay's layer
 * count and coordinates. The chosen chart is stored as "chartId" through Settings, then
 * settings.reload and reloadMap apply it. The camera state travels as a "map" bundle across
 * rotations and to child screens.
 */
package ralrevo.net;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;

import items.ChartItem;

import java.util.ArrayList;

public class DialogMap extends FragmentActivity {
    private Settings settings;
    private RalreVo application;
    private Resources res;
    private Button buttonMarks;
    private Button buttonCourse;
    private Button btnOptions;

    private ViewMapSelector selector;
    private ViewMapSelector.CanvasThread selectorThread;

    private MapFragmentMarks mapFragment;
    /**
     * Camera state restored after a rotation, held until the first camera move applies it and then
     * cleared.
     */
    private Bundle mapBundle;
    private Handler statusHandler = new Handler();

    /**
     * Chart ids on the map when the chooser opened; the chooser callback indexes into this list.
     */
    ArrayList<Integer> currentChartIds;

    final View.OnTouchListener touchListeneronMap = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            boolean actionOnButton = false;

            // The listener returns true only for a down on button index 6, which claims that
            // gesture so its up reaches this listener too; other gestures are not claimed here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    int currentButton;
                    currentButton = DialogMap.this.selector.getButtonIndex(event.getX(), event.getY());
                    Log.d(" View.OnTouchListener", "down " + currentButton);

                    if (currentButton == 6) {
                        actionOnButton = true;
                    }
                }
                break;

                case MotionEvent.ACTION_UP:
                    int currentButton = DialogMap.this.selector.getButtonIndex(event.getX(), event.getY());
                    Log.d(" View.OnTouchListener", "up " + currentButton);
                    // The up must also land on button 6. With no chart on the map it goes straight
                    // to chart management; otherwise it opens the chooser.
                    if (currentButton == 6) {
                        if (DialogMap.this.mapFragment.getMapIds().size() == 0) {
                            DialogMap.this.manageCharts();
                        }
                        else {
                            DialogMap.this.showCharts();
                        }
                    }
                    break;

                default:
                    break;
            }


            return actionOnButton;
        }

    };

    private GoogleMap.OnCameraMoveListener cameraMoveListenerCallback = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            Log.d("mapListener in DialogMap.", "here");
            // The map is ready at its first call: the camera saved before a rotation is put back.
            if (DialogMap.this.mapBundle != null) {
                Bundle bundle = DialogMap.this.mapBundle;
                DialogMap.this.mapBundle = null;
                DialogMap.this.mapFragment.setBundle(bundle);
            }
            // The layer count is set to the number of chart ids the map shows.
            DialogMap.this.selector.showLayers = DialogMap.this.mapFragment.getMapIds().size();
            DialogMap.this.selector.redraw();
            DialogMap.this.selector.latitude = DialogMap.this.settings.formatter
                    .formatCoordinatesFull(DialogMap.this.mapFragment.getCameraPosition().target.latitude);
            DialogMap.this.selector.longitude = DialogMap.this.settings.formatter
                    .formatCoordinatesFull(DialogMap.this.mapFragment.getCameraPosition().target.longitude);
        }
    };


    /**
     * The task re-posts itself every 1000 ms, starting 100 ms after onCreate, until onDestroy
     * removes it; pausing does not stop it.
     */
    private Runnable statusTask = new Runnable() {
        public void run() {
            DialogMap.this.checkLocationStatus();
            DialogMap.this.statusHandler.postDelayed(DialogMap.this.statusTask, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.application = (RalreVo) RalreVo.getContext();
        this.res = this.getResources();
        this.settings = new Settings(this);

        this.setContentView(R.layout.map);

        this.buttonCourse = (Button) this.findViewById(R.id.btnRoute);
        this.buttonCourse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogMap.this.onRouteClick();
            }
        });

        this.buttonMarks = (Button) this.findViewById(R.id.btnMarks);
        this.buttonMarks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogMap.this.onMarksClick();
            }
        });

        this.btnOptions = (Button) this.findViewById(R.id.btnOptions);
        this.btnOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogMap.this.openContextMenu(DialogMap.this.btnOptions);
            }
        });
        this.registerForContextMenu(this.btnOptions);

        if (savedInstanceState != null) {
            // Camera saved by onSaveInstanceState; it is applied later in the camera listener, not
            // here.
            this.mapBundle = savedInstanceState.getBundle("map");
        }

        this.mapFragment = (MapFragmentMarks)
                getSupportFragmentManager().findFragmentById(R.id.map);

        // Track camera movement
        this.mapFragment.setCameraMoveListenerCallback(this.cameraMoveListenerCallback);

        this.selector = (ViewMapSelector) this.findViewById(R.id.cross);
        this.selectorThread = this.selector.getThread();
        this.selectorThread.run();
        this.statusHandler.postDelayed(this.statusTask, 100);
        this.selector.setOnTouchListener(this.touchListeneronMap);

        this.mapFragment.data = this.application.getServiceData();
        this.mapFragment.reloadMap(this.settings);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.map_options, menu);
        return (true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same items as the options button menu, handled in one place.
        return this.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        MenuInflater inflater = this.getMenuInflater();

        if (view == this.btnOptions) {
            inflater.inflate(R.menu.map_options, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        // The super result is discarded; every item, known or not, reports true.
        super.onContextItemSelected(contextItem);

        switch (contextItem.getItemId()) {
            case R.id.miRemoveAll:
                this.onRemove();
                break;
            case R.id.miCharts:
                this.manageCharts();
                break;
            case R.id.miUploadAll:
                this.onUpload();
                break;
            case R.id.miDownloadAll:
                this.onDownload();
                break;
            case R.id.miImport:
                this.onImport();
                break;
        }


        return (true);
    }

    public void showCharts() {
        Log.d(" showCharts", "up ");
        this.currentChartIds = this.mapFragment.getMapIds();

        ArrayList<ChartItem> charts = this.settings.loadChartList();
        // Slot 0 is the none entry, and each chart shown on the map goes at its position in
        // currentChartIds plus one. Example: ids [7, 3] with chartId 3 give [none, chart 7, chart
        // 3] and selected 2. An id with no matching chart in loadChartList leaves its slot null.
        String[] chartsList = new String[this.currentChartIds.size() + 1];
        chartsList[0] = this.res.getString(R.string.chart_none);
        int selected = 0;
        ChartItem chart;

        for (int i = 0; i < charts.size(); i++) {
            chart = charts.get(i);
            Integer id = new Integer(chart.id);

            if (this.currentChartIds.contains(id)) {
                chartsList[this.currentChartIds.indexOf(id) + 1] = chart.name + ", " + chart.size;

                if (chart.id == this.settings.chartId) {
                    selected = this.currentChartIds.indexOf(id) + 1;
                }
            }
        }

        Log.d(" showCharts", chartsList.length + " " + selected);

        new DialogChoose(this, this.res.getString(R.string.display_charts), chartsList, selected, this.res
                .getString(R.string.manage_charts)) {
            @Override
            public void Callback(int pos) {
                // Choosing none writes 0 only when the stored chart is one of the shown ones; a
                // stored chart that is not shown stays selected.
                if (pos == 0) {
                    if (DialogMap.this.currentChartIds.contains(DialogMap.this.settings.chartId)) {
                        SharedPreferences.Editor editor = DialogMap.this.settings.getEditor("");
                        editor.putInt("chartId", 0);
                        editor.commit();
                        DialogMap.this.settings.reload();

                        DialogMap.this.mapFragment.reloadMap(DialogMap.this.settings);
                    }
                } else {
                    SharedPreferences.Editor editor = DialogMap.this.settings.getEditor("");
                    // In the example above, pos 2 stores id 3.
                    editor.putInt("chartId", DialogMap.this.currentChartIds.get(pos - 1));
                    editor.commit();
                    DialogMap.this.settings.reload();

                    DialogMap.this.mapFragment.reloadMap(DialogMap.this.settings);
                }
            }

            @Override
            public void NeutralCallback() {
                DialogMap.this.manageCharts();
            }

            @Override
            public void CancelCallback() {

            }

        };

    }


    private void manageCharts() {
        Bundle bundle = new Bundle();
        // The camera state goes along under "map", as it does for the route and marks screens.
        bundle.putBundle("map", this.mapFragment.getBundle());

        Intent showcharts = new Intent(DialogMap.this, DialogCharts.class);
        showcharts.putExtras(bundle);
        // Request code 100 is matched in onActivityResult, which may then show a chart.
        this.startActivityForResult(showcharts, 100);
    }

    private void onRemove() {
        new DialogMessage(this, this.res.getString(R.string.confirmation_removeallmarks), this.res
                .getString(R.string.ok), this.res.getString(R.string.cancel), null) {
            @Override
            public void Callback(Bundle bundle) {
                DialogMap.this.onRemoveCallback();
            }
        };
    }

    private void onRemoveCallback() {
        // Saves empty route and marks lists, then reloads settings before reloading the map, so
        // the map is rebuilt from the emptied data.
        this.settings.saveRoute(new ArrayList<>());
        this.settings.saveMarks(new ArrayList<>());
        this.settings.reload();
        this.mapFragment.reloadMap(this.settings);
    }

    private void onUpload() {
        Intent dialog = new Intent(this, DialogUploadMark.class);
        // Both transfers act on the "route" list, and "action" gives the direction.
        dialog.putExtra("action", "upload");
        dialog.putExtra("list", "route");
        this.startActivity(dialog);
    }

    private void onDownload() {
        Intent dialog = new Intent(this, DialogUploadMark.class);
        dialog.putExtra("action", "download");
        dialog.putExtra("list", "route");
        this.startActivity(dialog);
    }

    private void onImport() {
        Intent dialog = new Intent(this, DialogFileImport.class);
        this.startActivity(dialog);
    }

    private void onRouteClick() {
        Bundle bundle = new Bundle();
        bundle.putBundle("map", this.mapFragment.getBundle());

        Intent dialog = new Intent(this, DialogRoute.class);
        dialog.putExtras(bundle);
        this.startActivity(dialog);
    }

    private void onMarksClick() {
        Bundle bundle = new Bundle();
        bundle.putBundle("map", this.mapFragment.getBundle());

        Intent dialog = new Intent(this, DialogMarks.class);
        dialog.putExtras(bundle);
        this.startActivity(dialog);
    }

    /**
     * The map is updated from the service data only while a location is available.
     */
    private boolean checkLocationStatus() {
        boolean status = this.application.getLocationStatus();

        if (status) {
            this.mapFragment.data = this.application.getServiceData();
            this.mapFragment.updateMap();
        }

        return (status);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The service is bound here and unbound in onPause, so it is bound only while the screen
        // is in front. Settings are reloaded so that changes made in child screens reach the map.
        this.application.doBindService();
        this.settings.reload();
        this.mapFragment.reloadMap(this.settings);
    }

    @Override
    protected void onPause() {
        this.application.doUnbindService();
        // The map is cleared on pause and rebuilt by reloadMap in onResume.
        this.mapFragment.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.statusHandler.removeCallbacks(this.statusTask);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate into mapBundle.
        savedInstanceState.putBundle("map", this.mapFragment.getBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Bundle b = intent.getExtras();

                // "show" holds a position in loadChartList, not a chart id; without it nothing
                // changes.
                if (b.containsKey("show")) {
                    this.showChart(b.getInt("show"));
                }
            }
        }
    }

    public void showChart(final int index) {
        ArrayList<ChartItem> charts = this.settings.loadChartList();

        // Out-of-range positions are ignored. The chart's id is stored and the map is reloaded
        // before it zooms to the chart.
        if ((index >= 0) && (index < charts.size())) {
            ChartItem chart = charts.get(index);

            SharedPreferences.Editor editor = this.settings.getEditor("");
            editor.putInt("chartId", chart.id);
            editor.commit();
            this.settings.reload();
            this.mapFragment.reloadMap(this.settings);

            this.mapFragment.zoomToChart(chart);

        }
    }
}
