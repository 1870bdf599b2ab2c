/*
 * Keeps a map centred on the boat and redraws sailing overlays from the shared ServiceData.
 * onCreateView wraps the map view in a touch wrapper, builds the paints and four marker bitmaps,
 * and asks for the map; onMapReady then attaches the location source and a my-location button that
 * cycles followMode. Outside code calls updateMap, which feeds the boat position into the source,
 * moves the camera, refreshes the markers, redraws the heading, course-over-ground, layline and
 * start-line overlays, and hands the start countdown to animateTTB, whose ttbTask reshapes the
 * countdown bands every 200 ms. reloadMap clears the map and rebuilds the marks and route, and
 * resets markNext, markBoat and markPin, which updateMap and the countdown drawing read. Touches
 * and camera animations set stopUpdateAnimation, which pauses updateMap and makes ttbTask wait.
 */
package ralrevo.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import items.ChartItem;
import items.ChartManager;
import items.Formulas;
import items.MarkItem;
import items.Navigator;
import items.RouteItem;
import items.ServiceData;
import items.TouchableWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment de la carte Google
 * Gestion des donnes affiches sur la carte Google
 */
public class MapFragment  extends SupportMapFragment implements OnMapReadyCallback {

	/**
	 * Assigned in onCreateView from the application context; reloadMap reads its premium, trial
	 * and simulator flags.
	 */
	private RalreVo application;
	/**
	 * Assigned in onCreateView, so updateMap, animateTTB, ttbTask and the my-location button
	 * handler all rely on onCreateView having run first.
	 */
	private ServiceData data;

	public int lineMultiplier = 1;

	/**
	 * Public tuning for the wind arc in drawHeading: windMid is added to the heading, and the two
	 * scales are arc widths in degrees on either side of it.
	 */
	public int windMid = 0;
	public int windGreenScale = 0;
	public int windRedScale = 0;

	/**
	 * Added to the heading both for the camera bearing in follow modes 1 and 2 and for the centre
	 * of the course wedge in drawHeading.
	 */
	public float courseMid = 0;
	public int courseGreenScale = 0;
	public int courseRedScale = 0;

	/**
	 * Receives the boat position and heading in updateMap; the camera, the markers and the heading
	 * and course lines all read from it.
	 */
	private MapLocationSource source;
    private GoogleMap mapView;
	/**
	 * Each marker below shows its bitmap, and each canvas draws into that bitmap; only the heading
	 * image is redrawn on every update, while compass, boat and wind are drawn once in
	 * onCreateView.
	 */
	private Marker myWind;
	private Bitmap imgWind;
	private Canvas windCanvas;
	private Marker myHeading;
	private Bitmap imgHeading;
	private Canvas headingCanvas;
	private Marker myCompass;
	private Bitmap imgCompass;
	private Canvas compassCanvas;
	private Marker myBoat;
	private Bitmap imgBoat;
	private Canvas boatCanvas;

	/**
	 * The map view made by the superclass; getView returns it, while onCreateView returns the
	 * wrapper mTouchView that contains it.
	 */
	public View mOriginalContentView;
	public TouchableWrapper mTouchView;

	private Paint cBoat;
	private Paint cSolidLine;
	private Paint cCompassBackground;
	private Paint cCompassText;
	private Paint cCompassTextSmall;
	private Paint cCompassLine;
	private Paint cCompassLineDouble;
	private Paint cGraphRed;
	private Paint cGraphGreen;

	/**
	 * Created in onCreateView and given the map in onMapReady; it loads chart items and listens to
	 * camera moves.
	 */
	private ChartManager chart;
	/**
	 * The route polyline built by makeCourse; it is removed before each rebuild so only one
	 * exists.
	 */
	private Polyline pathCourse;
    private Polyline currentPolyline;
    private Polyline estimatedPolyline;
	private String name = "";

    /**
     * Ten slots per colour for the countdown bands; redrawTTB creates the polygons and ttbTask
     * reshapes the ones that exist.
     */
    private Polygon[] ttbRed = new Polygon[10];
    private Polygon[] ttbGreen = new Polygon[10];

    /**
     * Set by reloadMap from the Navigator; while any of them is null, the drawing that needs it is
     * skipped.
     */
    private Location markNext;
    private Location markBoat;
    private Location markPin;

    private ArrayList<Marker> markers = new ArrayList<Marker>();
	private Marker test_mark;
	private Polyline lineCog;
	private Polyline lineCompass;

	/**
	 * Stays true until the first updateMap, which then centres the camera even in followMode 0 and
	 * sets zoom 14; it is also saved and restored through the bundle.
	 */
	private boolean firstFix = true;
    private int colorCourse  = Color.argb(80, 255, 0, 0);
    private int colorLine = Color.argb(80, 0, 0, 255);
    private int colorBox = Color.argb(100, 0, 0, 0);
    private int colorHeading = Color.argb(255, 0, 0, 0);
    private int colorCog = Color.argb(80, 0, 0, 0);
    private int colorRed = Color.argb(150, 200, 28, 25);
    private int colorGreen = Color.argb(150, 0, 200, 0);
    /**
     * Side in pixels of each square marker bitmap; getX and getY place the drawing origin at its
     * centre, (300, 300).
     */
    private float screenSize = 600;
    private int colorCompassBackground = Color.argb(100, 255, 255, 255);
    private int colorCompassText = Color.argb(255, 50, 50, 50);
    /**
     * Camera follow state: 0 leaves the camera alone, 1 follows with heading up, 2 uses
     * startdirection as bearing while starting, and any other value (3 here) follows north up and
     * flat.
     */
    private int followMode = 1;
    /**
     * While true, updateMap does nothing and ttbTask only reschedules itself; touches and the
     * my-location button animation set it.
     */
    private boolean stopUpdateAnimation = false;
	
	/**
	 * Countdown length in minutes from Settings; it is passed to redrawTTB as seconds, so 5
	 * becomes 300.
	 */
	private int countDownSettings = 5;
	/**
	 * Start-line bearing from Formulas.getLineDirection(markPin, markBoat), or 0 without both
	 * marks; follow mode 2 uses it as the camera bearing.
	 */
	private int startdirection = 0;

	private Polyline lineMarkLayline;
	private Polyline lineStartBox;
    private Polyline lineBoatSquare;
    private Polyline linePinSquare;
    private Polyline linePinLeftLayline;
    private Polyline linePinRightLayline;
    private Polyline lineBoatLeftLayline;
    private Polyline lineBoatRightLayline;
    private Polyline lineLeftLayline;
	private Polyline lineRightLayline;

    private ArrayList<LatLng> currentTrack = new ArrayList<LatLng>();
    private ArrayList<LatLng> estimatedTrack = new ArrayList<LatLng>();

    /**
     * When true, touches no longer pause updates or stop following, and runSettings turns off the
     * map's gestures and controls.
     */
    boolean isLocked = false;

	/**
	 * Camera state handed to setBundle before the map was ready; onMapReady applies it.
	 */
	public Bundle savedBundle = null;

	/**
	 * Cration de l'interface
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so getView can return the map view itself, while the framework receives the wrapper
		// built next.
		mOriginalContentView = super.onCreateView(inflater, container, savedInstanceState);

		application = ((RalreVo)RalreVo.getContext());
		data = application.getServiceData();

		//Cration du contrleur tactile
        mTouchView = new TouchableWrapper(getActivity()){
			// A touch pauses updateMap and ttbTask so camera moves from updates do not fight the
			// gesture; this is ignored while locked.
			@Override
			public void UpdateOnActionDown(){
                if(!isLocked)
                    stopUpdateAnimation = true;
			}

			// Lifting the finger lets updates resume; following stays as the next callback leaves
			// it.
			@Override
			public void UpdateOnActionUp(){
                if(!isLocked)
				    stopUpdateAnimation = false;
			}		

			// After the user has moved the map, following stops (mode 0) until the my-location
			// button is pressed.
			@Override
			public void UpdateMapAfterUserInterection() {
                if(!isLocked)
        			followMode = 0;
			}
		};
		// The wrapper contains the map view so it sees touches before the map does.
		mTouchView.addView(mOriginalContentView);

		chart = new ChartManager();

		// onMapReady runs later; until then mapView is null, and updateMap, reloadMap and
		// runSettings skip their work.
		getMapAsync(this);

		// All stroke widths and text sizes pass through getS, which doubles them; 1.5 gives a 3 px
		// boat outline.
		cBoat = new Paint(Paint.ANTI_ALIAS_FLAG );
		cBoat.setAntiAlias(true);
		cBoat.setColor(colorCompassText);
		cBoat.setStrokeWidth(getS(1.5f));
		cBoat.setStyle(Paint.Style.STROKE);
		
		cSolidLine = new Paint();
		cSolidLine.setAntiAlias(true);
		cSolidLine.setColor(colorCompassText);
		cSolidLine.setStrokeWidth(getS(1));
		cSolidLine.setStyle(Paint.Style.STROKE);
		
		cCompassBackground = new Paint();
		cCompassBackground .setAntiAlias(true);
		cCompassBackground .setColor(colorCompassBackground);
		// A 40 px stroke; drawHeading draws it as a circle of radius getS(126) = 252, which gives
		// a ring from 232 to 272 px around the centre.
		cCompassBackground .setStrokeWidth(getS(20));
		cCompassBackground .setStyle(Paint.Style.STROKE);
		
		cCompassText = new Paint();
		cCompassText.setAntiAlias(true);
		cCompassText.setColor(colorCompassText);
		cCompassText.setTextSize(getS(14));
		
		cCompassTextSmall = new Paint();
		cCompassTextSmall.setAntiAlias(true);
		cCompassTextSmall.setColor(colorCompassText);
		cCompassTextSmall.setTextSize(getS(8));
		
		cCompassLine = new Paint();
		cCompassLine.setAntiAlias(true);
		cCompassLine.setColor(colorCompassText);
		cCompassLine.setStrokeWidth(getS(0.5f));
		cCompassLine.setStyle(Paint.Style.STROKE);
		
		cCompassLineDouble = new Paint();
		cCompassLineDouble.setAntiAlias(true);
		cCompassLineDouble.setColor(colorCompassText);
		cCompassLineDouble.setStrokeWidth(getS(1));
		cCompassLineDouble.setStyle(Paint.Style.STROKE);
		
		cGraphRed = new Paint();
		cGraphRed.setAntiAlias(true);
		cGraphRed.setColor(colorRed);
		cGraphRed.setStyle(Paint.Style.FILL);
		
		cGraphGreen = new Paint();
		cGraphGreen.setAntiAlias(true);
		cGraphGreen.setColor(colorGreen);
		cGraphGreen.setStyle(Paint.Style.FILL);
		
		// The four bitmaps are 600 × 600 ARGB, so whatever is not drawn stays transparent around
		// the marker drawing.
		imgHeading = Bitmap.createBitmap((int) screenSize, (int) screenSize, Bitmap.Config.ARGB_8888);
		headingCanvas = new Canvas(imgHeading);
		
		imgCompass = Bitmap.createBitmap((int) screenSize, (int) screenSize, Bitmap.Config.ARGB_8888);
		compassCanvas = new Canvas(imgCompass);
		drawCompass(compassCanvas);
		
		imgBoat = Bitmap.createBitmap((int) screenSize, (int) screenSize, Bitmap.Config.ARGB_8888);
		boatCanvas = new Canvas(imgBoat);
		drawBoat(boatCanvas);

		imgWind = Bitmap.createBitmap((int) screenSize, (int) screenSize, Bitmap.Config.ARGB_8888);
		windCanvas = new Canvas(imgWind);
		drawWind(windCanvas);

		// On first creation mapView is still null, so this has no effect; onMapReady calls it
		// again.
		runSettings();

		// onMapReady passes this source to the map, and updateMap feeds it new positions.
		source = new MapLocationSource();

		return mTouchView;
	}

	@Override
	public void onMapReady(GoogleMap map) {
        mapView = map;
		if(mapView != null){
            // The chart manager gets the map before its camera listener is attached below.
            chart.setMap(mapView);
            runSettings();
			mapView.setLocationSource(source);
			// This shows the my-location button whose clicks are handled next; the map draws the
			// position that source supplies.
			mapView.setMyLocationEnabled(true);
			mapView.setOnCameraMoveListener(chart.cameraMoveListener);
			mapView.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener(){
				// Each press moves followMode on one step. When racing without starting, or
				// without both start marks, the cycle is 0→1, 1→3, 2→3, 3→1, so mode 2 is skipped;
				// otherwise it is 0→1→2→3→1. Returning true consumes the click, so the map does
				// not run its own recentring.
				public boolean onMyLocationButtonClick(){
					CameraPosition p = mapView.getCameraPosition();
					CameraPosition.Builder builder = CameraPosition.builder(p);
					// Pauses updateMap while the 500 ms animation runs, so a moveCamera from an
					// update does not cut it short; onFinish clears the flag.
					stopUpdateAnimation = true;
					if((data.racing && !data.starting) || markBoat == null || markPin == null){
						if(followMode == 0){
							followMode = 1;
						}
						else if(followMode == 1){
							followMode = 3;
						}
						else if(followMode == 2){
							followMode = 3;
						}
						else{
							followMode = 1;  
						}
					}
					else{
						if(followMode == 0){
							followMode = 1;
						}
						else if(followMode == 1){
							followMode = 2;     
						}
						else if(followMode == 2){
							followMode = 3;
						}
						else{
							followMode = 1;
						}
					}
					// The camera is built as in updateMap: centred on the boat, with the bearing
					// and tilt of the new mode.
					builder.target(source.getPosition());
					if(followMode == 1){
                        builder.tilt(90);
						// Heading plus offset, rounded; for example heading 87.4 and courseMid 10
						// give bearing 97.
						builder.bearing(Math.round(source.getHeading() + courseMid));
					}
					else if(followMode == 2){
                        builder.tilt(90);
						if((data.racing && !data.starting) || markBoat == null || markPin == null){
							builder.bearing(Math.round(source.getHeading() + courseMid));
						}
						else{
							// While starting with both start marks known, the view lines up with
							// the start line.
							builder.bearing(startdirection);
						}
					}
					else{
                        // Mode 3: north up with no tilt.
                        builder.tilt(0);
						builder.bearing(0);
					}
					mapView.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 500, new GoogleMap.CancelableCallback(){
						@Override
						public void onFinish(){
							stopUpdateAnimation = false;
						}
						@Override
						public void onCancel(){
						}
					});
					return true;
				};
			});
			// Applies camera state that arrived through setBundle before the map existed.
			if(savedBundle != null){
				setBundle(savedBundle);
			}
		}
	}

    /**
     * Needs the map to be ready; mapView is null before onMapReady.
     */
    public CameraPosition getCameraPosition(){
        return mapView.getCameraPosition();
    }

	/**
	 * Returns the inner map view and not the touch wrapper that onCreateView gave the framework.
	 */
	public View getView(){
		return mOriginalContentView;
	}

    //Verrouille les interactions avec la carte
    public void lockScreen(){
        // Besides turning off the controls, the flag makes the touch callbacks ignore gestures, so
        // following and updates go on unchanged.
        isLocked = true;
        runSettings();
    }

    //Dverrouille les interactions avec la carte
    public void unlockScreen(){
        isLocked = false;
        runSettings();
    }

    /**
     * Setting followMode to 0 keeps updateMap from pulling the camera back to the boat; the bounds
     * fit the view with 50 px padding.
     */
    public void zoomToChart(ChartItem chartItem){
        followMode = 0;
        stopUpdateAnimation = true;
        // The chart view disables following. Updates resume once the camera has moved.
        mapView.stopAnimation();
        mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(chartItem.getBounds(), 50));
        // The flag is cleared here because stopping a running button animation does not clear it,
        // as onCancel does nothing.
        stopUpdateAnimation = false;
    }

    //Paramètre le comportement de la carte en fonction du verrouillage
    public void runSettings(){
        // The map toolbar is always off; every other control and gesture follows the lock state.
        if(mapView != null){
            UiSettings settings = mapView.getUiSettings();
            settings.setMapToolbarEnabled(false);
            settings.setZoomControlsEnabled(!isLocked);
            settings.setCompassEnabled(!isLocked);
            settings.setMyLocationButtonEnabled(!isLocked);
            settings.setZoomGesturesEnabled(!isLocked);
            settings.setScrollGesturesEnabled(!isLocked);
            settings.setTiltGesturesEnabled(!isLocked);
            settings.setRotateGesturesEnabled(!isLocked);
        }
    }

	/**
	 * ChartManager receives the callback; chart.cameraMoveListener is the one attached to the map
	 * in onMapReady. Requires onCreateView to have created chart.
	 */
	public void setCameraMoveListenerCallback(GoogleMap.OnCameraMoveListener callback){
		chart.cameraMoveListenerCallback = callback;
	}

	/**
	 * Mise  jour de la carte
	 */
    public void updateMap(){
        // Outside code calls this for every data update; the call is skipped before the map is
        // ready and while touches or animations pause updates.
        if(mapView != null && !stopUpdateAnimation){

			//Source MyLocation
			source.setLocation(data.latitude, data.longitude, data.boat.direction);

			//CameraPosition -------------------------------------------------------------------------------
			CameraPosition p = mapView.getCameraPosition();
			CameraPosition.Builder builder = CameraPosition.builder(p);

			//Map follow -------------------------------------------------------------------------------
			if(firstFix || followMode > 0){
				builder.target(source.getPosition());

				if(followMode == 1){
					//Follow compass
                    builder.tilt(90);
					builder.bearing(Math.round(source.getHeading() + courseMid));
				}
				else if(followMode == 2){
					//Follow start line direction while starting
                    builder.tilt(90);
					if((data.racing && !data.starting) || markBoat == null || markPin == null){
						builder.bearing(Math.round(source.getHeading() + courseMid));
					}
					else{
						builder.bearing(startdirection);
					}
				}
				else{
					//No follow, North up
                    builder.tilt(0);
					builder.bearing(0);
				}
			}

			// Zoom is set only on the first fix, so any zoom the user chooses later is kept.
			if(firstFix){
				builder.zoom(14);
				firstFix = false;
			}

			// moveCamera has no animation, so each update jumps straight to the new view.
			mapView.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

			// The markers are refreshed before the lines, using the same source position.
			makeMyControlls();

			//Draw heading with boat speed ----------------------------------------------------------------------------
			LatLng headingTarget = locationToPoint(Formulas.getLocationByBearingAndDistance(source.location, data.boat.direction, data.boat.speed * 60 * 60));
			if(lineCompass != null){
				lineCompass.remove();
			}
			lineCompass = mapView.addPolyline(new PolylineOptions()
			.width(3 * lineMultiplier)
			.color(colorHeading)
			.add(source.getPosition())
			.add(headingTarget));

			//Draw course over ground line
			LatLng cogTarget = locationToPoint(Formulas.getLocationByBearingAndDistance(source.location, data.ground.direction, data.ground.speed * 60 * 60));
			if(lineCog != null){
				lineCog.remove();
			}
			lineCog = mapView.addPolyline(new PolylineOptions()
			.width(3 * lineMultiplier)
			.color(colorCog)
			.add(source.getPosition())
			.add(cogTarget));

			//Draw Layline -----------------------------------------------------------------------
            if(lineLeftLayline != null){
                lineLeftLayline.remove();
            }
            if(lineRightLayline != null){
                lineRightLayline.remove();
            }
            if(lineMarkLayline != null){
                lineMarkLayline.remove();
            }

			// Layline length uses data.target when it is nonzero, otherwise boat speed, with a
			// floor of 0.5144; with no target and boat speed 0.2 it becomes 0.5144, for a length
			// of 1851.84.
			float speed = 0;
			if(data.target == 0)
				speed = (data.boat.speed);
			else
				speed = (data.target);
			if(speed < 0.5144)
				speed = (float)0.5144;

			// The laylines leave a mark in the reciprocal of true wind ± windAngle: wind 200 and
			// windAngle 45 give 180 + angleToDirection(245) on the left and 180 +
			// angleToDirection(155) on the right.
			float directionLeft = 180 + Formulas.angleToDirection(data.trueWind.direction + data.windAngle);
			float directionRight = 180 + Formulas.angleToDirection(data.trueWind.direction - data.windAngle);

            // Mark laylines need a next mark and a positive wind speed.
            if(markNext != null && data.trueWind.speed > 0){

                LatLng markPoint = locationToPoint(markNext);

                //Draw laylines of the next mark
                LatLng leftLayline = locationToPoint(Formulas.getLocationByBearingAndDistance(markNext, directionLeft, speed * 60  * 60));
                lineLeftLayline = mapView.addPolyline(new PolylineOptions()
                .width(5 * lineMultiplier)
                .color(colorLine)
                .add(markPoint)
                .add(leftLayline));

                LatLng rightLayline = locationToPoint(Formulas.getLocationByBearingAndDistance(markNext, directionRight, speed * 60  * 60));
                lineRightLayline = mapView.addPolyline(new PolylineOptions()
                .width(5 * lineMultiplier)
                .color(colorLine)
                .add(markPoint)
                .add(rightLayline));

                //Draw mark layline
                float direction;

                // Third line from the mark, thinner than the other two, along the reciprocal of
                // data.markLayline added to the boat direction.
                direction = 180 + Formulas.angleToDirection(data.markLayline + data.boat.direction);
                LatLng markLayline = locationToPoint(Formulas.getLocationByBearingAndDistance(markNext, direction, speed * 60  * 60));
                lineMarkLayline = mapView.addPolyline(new PolylineOptions()
                .width(3 * lineMultiplier)
                .color(colorLine)
                .add(markPoint)
                .add(markLayline));
            }

            // Start-line drawing needs both start marks and wind, and runs only before racing or
            // while starting.
            if(markBoat != null && markPin != null && data.trueWind.speed > 0 && (!data.racing || data.starting)){

                LatLng latLngBoat = locationToPoint(markBoat);
                LatLng latLngPin = locationToPoint(markPin);

                // The squares are drawn only when |getShift(wind, startdirection)| is under 45,
                // and are removed otherwise.
                if(Math.abs(Formulas.getShift(data.trueWind.direction, startdirection)) < 45){

                    //Draw Pin - Boat Square
                    float d = Formulas.getDistance(markBoat, markPin);
                    LatLng pSquareLeft = locationToPoint(Formulas.getLocationByBearingAndDistance(markBoat, data.trueWind.direction - 90, d));
                    LatLng pSquareRight = locationToPoint(Formulas.getLocationByBearingAndDistance(markPin, data.trueWind.direction + 90, d));
                    PolylineOptions listPinSquare = new PolylineOptions()
                    .width(3 * lineMultiplier)
                    .color(colorLine);
                    listPinSquare.add(latLngPin);
                    listPinSquare.add(pSquareRight);
                    // Each polyline is removed before it is re-added, so repeated updates never
                    // stack copies.
                    if(linePinSquare != null){
                        linePinSquare.remove();
                    }
                    linePinSquare = mapView.addPolyline(listPinSquare);
                    PolylineOptions listBoatSquare = new PolylineOptions()
                    .width(3 * lineMultiplier)
                    .color(colorLine);
                    listBoatSquare.add(latLngBoat);
                    listBoatSquare.add(pSquareLeft);
                    if(lineBoatSquare != null){
                        lineBoatSquare.remove();
                    }
                    lineBoatSquare = mapView.addPolyline(listBoatSquare);
                }
                else{
                    if(linePinSquare != null){
                        linePinSquare.remove();
                    }
                    if(lineBoatSquare != null){
                        lineBoatSquare.remove();
                    }
                }

                //Draw laylines for pin and boat
                if(linePinLeftLayline != null){
                    linePinLeftLayline.remove();
                }
                if(linePinRightLayline != null){
                    linePinRightLayline.remove();
                }
                // This compares references, so the pin laylines are skipped only when the
                // Navigator returned the very object used as markNext, whose laylines were drawn
                // above.
                if(markNext != markPin){
                    LatLng pinLeft = locationToPoint(Formulas.getLocationByBearingAndDistance(markPin, directionLeft, speed * 60  * 60));
                    linePinLeftLayline = mapView.addPolyline(new PolylineOptions()
                    .width(5 * lineMultiplier)
                    .color(colorLine)
                    .add(latLngPin)
                    .add(pinLeft));

                    LatLng pinRight = locationToPoint(Formulas.getLocationByBearingAndDistance(markPin, directionRight, speed * 60  * 60));
                    linePinRightLayline = mapView.addPolyline(new PolylineOptions()
                    .width(5 * lineMultiplier)
                    .color(colorLine)
                    .add(latLngPin)
                    .add(pinRight));
                }

                if(lineBoatLeftLayline != null){
                    lineBoatLeftLayline.remove();
                }
                if(lineBoatRightLayline != null){
                    lineBoatRightLayline.remove();
                }
                // Same reference test for the boat end of the line.
                if(markNext != markBoat){
                    LatLng boatLeft = locationToPoint(Formulas.getLocationByBearingAndDistance(markBoat, directionLeft, speed * 60  * 60));
                    lineBoatLeftLayline = mapView.addPolyline(new PolylineOptions()
                    .width(5 * lineMultiplier)
                    .color(colorLine)
                    .add(latLngBoat)
                    .add(boatLeft));
                    LatLng boatRight = locationToPoint(Formulas.getLocationByBearingAndDistance(markBoat, directionRight, speed * 60  * 60));
                    lineBoatRightLayline = mapView.addPolyline(new PolylineOptions()
                    .width(5 * lineMultiplier)
                    .color(colorLine)
                    .add(latLngBoat)
                    .add(boatRight));
                }
            }
            else{
                // Outside the start phase, or without marks or wind, every start-line square and
                // layline is removed.
                if(linePinSquare != null){
                    linePinSquare.remove();
                }
                if(lineBoatSquare != null){
                    lineBoatSquare.remove();
                }
                if(linePinLeftLayline != null){
                    linePinLeftLayline.remove();
                }
                if(linePinRightLayline != null){
                    linePinRightLayline.remove();
                }
                if(lineBoatLeftLayline != null){
                    lineBoatLeftLayline.remove();
                }
                if(lineBoatRightLayline != null){
                    lineBoatRightLayline.remove();
                }
            }

			//Start animation (TTB)
            animateTTB();
        }
    }

	/**
	 * True while ttbTask has been scheduled by animateTTB; it keeps animateTTB from posting the
	 * task twice.
	 */
	private boolean animatingTTB = false;
	/**
	 * Created when the fragment is constructed; it runs ttbTask on that thread's looper.
	 */
	private Handler ttbHandler = new Handler();
    /**
     * Reshapes the existing countdown polygons and box to the current time left, every 200 ms,
     * instead of creating new ones. While paused it only reposts itself; without both start marks
     * it does not repost.
     */
    private Runnable ttbTask = new Runnable() {
    	@Override
        public void run(){
            if(stopUpdateAnimation){
                // Removing before posting keeps at most one pending copy of the task.
                ttbHandler.removeCallbacks(ttbTask);
                ttbHandler.postDelayed(ttbTask, 200);
            }
            else{
                if(markBoat != null && markPin != null){
                    //Seconds remaining until the start
                    float ttb = (float)(data.startTimestamp - new Date().getTime()) / (float) 1000;
                    // After the start time the shapes stay as they were last drawn, but the task
                    // keeps rescheduling.
                    if(ttb >= 0){
                        // The far edge of the box: each start mark is moved back along
                        // startLayline + 180 by startSpeed × ttb, so startSpeed 3 and ttb 60 move
                        // it 180.
                        Location boat = Formulas.getLocationByBearingAndDistance(markBoat, data.startLayline + 180, (data.startSpeed * ttb));
                        Location pin = Formulas.getLocationByBearingAndDistance(markPin, data.startLayline + 180, (data.startSpeed * ttb));
                        LatLng latlngBoat = locationToPoint(boat);
                        LatLng latlngPin = locationToPoint(pin);

                        //Draw TTB red polygons
                        for(int i = 0; i < ttbRed.length; i++){
                            if(ttbRed[i] != null){
                                List<LatLng> p = ttbRed[i].getPoints();
                                p.clear();
                                p.add(latlngBoat);
                                p.add(latlngPin);
                                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(pin, data.startLayline, ((10 - i) * data.startSpeed))));
                                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(boat, data.startLayline, ((10 - i) * data.startSpeed))));
                                ttbRed[i].setPoints(p);
                            }
                        }

                        //Draw TTB green polygons
                        for(int i = 0; i < ttbGreen.length; i++){
                            if(ttbGreen[i] != null){
                                List<LatLng> p = ttbGreen[i].getPoints();
                                p.clear();
                                p.add(latlngBoat);
                                p.add(latlngPin);
                                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(pin, data.startLayline + 180, ((10 - i) * data.startSpeed))));
                                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(boat, data.startLayline + 180, ((10 - i) * data.startSpeed))));
                                ttbGreen[i].setPoints(p);
                            }
                        }

                        //Draw box
                        if(lineStartBox != null){
                            // Points 2 and 3 are the moved boat and pin in the five-point order
                            // redrawTTB uses; points 0, 1 and 4 stay on the fixed start marks.
                            List<LatLng> p = lineStartBox.getPoints();
                            p.set(2, latlngBoat);
                            p.set(3, latlngPin);
                            lineStartBox.setPoints(p);
                        }
                    }
                    ttbHandler.removeCallbacks(ttbTask);
                    ttbHandler.postDelayed(ttbTask, 200);
                }
            }
        }
    };

    //Affiche les lments du dcompte
    public void animateTTB(){
        // Before racing, the countdown box is drawn at full length, for example 5 minutes as 300
        // s, and any running task is stopped.
        if(!data.racing){
            if(animatingTTB){
                animatingTTB = false;
                ttbHandler.removeCallbacks(ttbTask);
            }
            redrawTTB(countDownSettings * 60);
        }
        // While starting, the task is posted once, with its first run after 100 ms; later runs
        // come from ttbTask itself.
        if(data.starting){
            if(!animatingTTB){
                animatingTTB = true;
                ttbHandler.removeCallbacks(ttbTask);
                ttbHandler.postDelayed(ttbTask, 100);
            }
        }
        else{
            // This removal runs only while the animation flag is set; before racing the branch
            // above has already cleared it, so the static box drawn there stays.
            if(animatingTTB){
                animatingTTB = false;
                ttbHandler.removeCallbacks(ttbTask);
                if(lineStartBox != null){lineStartBox.remove();}
                for(int i = 0; i < ttbRed.length; i++){
                    if(ttbRed[i] != null){ttbRed[i].remove();}
                }
                for(int i = 0; i < ttbGreen.length; i++){
                    if(ttbGreen[i] != null){ttbGreen[i].remove();}
                }
            }
        }
    }

    //Affiche les lments du dcompte avec un temps donn
    public void redrawTTB(float ttb){
        // Builds new polygons and a new box for a given number of seconds to the start; ttbTask
        // later reshapes these same objects.
        if(markBoat != null && markPin != null){
            LatLng boatPosition = locationToPoint(markBoat);
            LatLng pinPosition = locationToPoint(markPin);
            // Far edge, computed the same way as in ttbTask.
            Location boat = Formulas.getLocationByBearingAndDistance(markBoat, data.startLayline + 180, (data.startSpeed * ttb));
            Location pin = Formulas.getLocationByBearingAndDistance(markPin, data.startLayline + 180, (data.startSpeed * ttb));
            LatLng latlngBoat = locationToPoint(boat);
            LatLng latlngPin = locationToPoint(pin);
            //Draw TTB red polygons
            for(int i = 0; i < ttbRed.length; i++){
                // Each band is filled at alpha 15 with no stroke, so bands overlap and the colour
                // is strongest where they all overlap. Slots 1 to 4 are never assigned, so they
                // stay null and ttbTask skips them; six bands exist, with depths 10, 5, 4, 3, 2
                // and 1 × startSpeed.
                PolygonOptions p = new PolygonOptions();
                p.fillColor(Color.argb(15, 200, 0, 0));
                p.strokeWidth(0);
                p.add(latlngBoat);
                p.add(latlngPin);
                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(pin, data.startLayline, ((10 - i) * data.startSpeed))));
                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(boat, data.startLayline, ((10 - i) * data.startSpeed))));
                if(ttbRed[i] != null){ttbRed[i].remove();}
                ttbRed[i] = mapView.addPolygon(p);
                //After the first band, continue with the last five
                if(i == 0){
                    i = 4;
                }
            }
            //Draw TTB green polygons
            for(int i = 0; i < ttbGreen.length; i++){
                PolygonOptions p = new PolygonOptions();
                p.fillColor(Color.argb(15, 0, 150, 0));
                p.strokeWidth(0);
                p.add(latlngBoat);
                p.add(latlngPin);
                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(pin, data.startLayline + 180, ((10 - i) * data.startSpeed))));
                p.add(locationToPoint(Formulas.getLocationByBearingAndDistance(boat, data.startLayline + 180, ((10 - i) * data.startSpeed))));
                if(ttbGreen[i] != null){ttbGreen[i].remove();}
                ttbGreen[i] = mapView.addPolygon(p);
                //After the first band, continue with the last five
                if(i == 0){
                    i = 4;
                }
            }
            //Draw box
            PolylineOptions listBox = new PolylineOptions()
            .width(5 * lineMultiplier)
            .color(colorBox);
            listBox.add(pinPosition);
            listBox.add(boatPosition);
            listBox.add(latlngBoat);
            listBox.add(latlngPin);
            listBox.add(pinPosition);
            if(lineStartBox != null){lineStartBox.remove();}
            lineStartBox = mapView.addPolyline(listBox);
        }
        else{
            // Without both start marks, every start-line overlay and countdown polygon is removed.
            if(lineStartBox != null){lineStartBox.remove();}
            if(linePinSquare != null){linePinSquare.remove();}
            if(lineBoatSquare != null){lineBoatSquare.remove();}
            if(linePinSquare != null){linePinSquare.remove();}
            if(lineBoatSquare != null){lineBoatSquare.remove();}
            if(linePinLeftLayline != null){linePinLeftLayline.remove();}
            if(linePinRightLayline != null){linePinRightLayline.remove();}
            if(lineBoatLeftLayline != null){lineBoatLeftLayline.remove();}
            if(lineBoatRightLayline != null){lineBoatRightLayline.remove();}
            for(int i = 0; i < ttbRed.length; i++){
                if(ttbRed[i] != null){ttbRed[i].remove();}
            }
            for(int i = 0; i < ttbGreen.length; i++){
                if(ttbGreen[i] != null){ttbGreen[i].remove();}
            }
        }
    }

	/**
	 * Ajoute les waypoints définis dans les paramètres
	 * Ajoute le chart enregistré dont l'id est chartId
	 */
    public void reloadMap(Settings s){
		// Rebuilds all static overlays from Settings; it does nothing until the map is ready.
		Log.d("MapFragment", "reloadMap");
		if(mapView != null){

			// Used as the title of the boat marker, which is re-created below so the new name
			// takes effect.
			name = s.getString("boatname");
			lineMultiplier = s.mapline + 1;

			if(mapView != null){

                // Clears every overlay, including the markers and lines held in fields; the next
                // updateMap re-adds the lines.
                mapView.clear();
				markers.clear();

				//Mark
				ArrayList<MarkItem> markList = s.loadMarks();
				for(int i = 0; i < markList.size(); i++){
					MarkItem item = markList.get(i);
                    Marker marker = mapView.addMarker(new MarkerOptions()
                    .title(item.getName())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_flat))
                    .position(new LatLng(item.getLatitude(), item.getLongitude()))
                    .anchor(0.5f, 0.5f)
                    .flat(true));
					markers.add(marker);
				}

				//Remove all current in map
				if(myBoat != null){
					// The marker fields are set to null so that makeMyControlls adds fresh markers
					// instead of updating cleared ones.
					myBoat.remove();
					myBoat = null;
				}
				if(myCompass != null){
					myCompass.remove();
					myCompass = null;
				}
				if(myWind != null){
					myWind.remove();
					myWind = null;
				}
				if(myHeading != null){
					myHeading.remove();
					myHeading = null;
				}
                // Markers are re-created at once only after updateMap has set a position;
                // otherwise the first update makes them.
                if(!firstFix){
                    makeMyControlls();
                }

				//Route
				ArrayList<RouteItem> routeList = s.loadRoute();
				// Draws gates and the route path using the mark list loaded above.
				makeCourse(routeList, markList);

				//Navigator
				Navigator navigator = new Navigator();
				navigator.setResources(this.getResources());
				navigator.loadRoute(routeList, source.location);
				navigator.setLeg(data.legIndex, source.location);
				Log.d("mapnavigator", data.legIndex + " " + navigator.getLegName());
				markNext = navigator.getFavoriteMarkLocation();
				markBoat = navigator.getStartBoatLocation();
				markPin = navigator.getStartPinLocation();
                if(markBoat != null && markPin != null){
    				startdirection = Formulas.getLineDirection(markPin, markBoat);
                }
                else{
                    startdirection = 0;
                }

				countDownSettings = s.countdown;
                // Before racing, the full countdown is drawn; while starting, the time left; while
                // racing past the start, nothing.
                if(!data.racing){
                    redrawTTB(countDownSettings * 60);
                }
                else  if(data.starting){
                    redrawTTB((data.startTimestamp - new Date().getTime()) / (float)1000);
                }

				//Chart
                chart.loadItems(s.loadChartList(), application.premium || application.trial || application.simulator, s.chartId);

				//Interface step
				CameraPosition p = mapView.getCameraPosition();
				// The camera is moved to its current position, so the view is left where it was.
				CameraPosition.Builder builder = CameraPosition.builder(p);
				builder.target(p.target);
				mapView.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

			}
		}
    }

    /**
     * Delegates to ChartManager.
     */
    public ArrayList<Integer> getMapIds(){
        return chart.getMapIds();
    }

    @Override
    public void onDestroy(){
        // Stops the countdown task so it no longer posts or touches the map after the fragment is
        // destroyed.
        ttbHandler.removeCallbacks(ttbTask);
        animatingTTB = false;
        super.onDestroy();
    }

    public void clear(){
		// Removes every overlay; the marker fields are left as they are.
		if(mapView != null)
	        mapView.clear();
    }

    //Affiche ma position sur la carte
    private void makeMyControlls(){

		// The heading image is redrawn with the arrow centred on heading + courseMid and the wind
		// arc on heading + windMid, both rounded; the icon is set again afterwards so the new
		// drawing shows.
		drawHeading(headingCanvas, Math.round(source.getHeading() + courseMid), courseGreenScale, courseRedScale, data.trueWind.speed, Math.round(source.getHeading() + windMid), windGreenScale, windRedScale);
		if(myHeading == null){
			myHeading = mapView.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(imgHeading))
			.position(source.getPosition())
			.anchor(0.5f, 0.5f)
			.flat(true));
		}
		else{
			if(imgHeading != null)
				myHeading.setIcon(BitmapDescriptorFactory.fromBitmap(imgHeading));
			myHeading.setPosition(source.getPosition());
		}
		
		// The compass marker is flat with rotation 0, so it stays aligned with north on the map
		// and is only moved.
		if(myCompass == null){
			myCompass = mapView.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(imgCompass))
			.position(source.getPosition())
			.anchor(0.5f, 0.5f)
			.flat(true)
			.rotation(0));
		}
		else{
			myCompass.setPosition(source.getPosition());
		}

		//My Boat
		if(myBoat == null){
			myBoat = mapView.addMarker(new MarkerOptions()
			.title(name)
			.icon(BitmapDescriptorFactory.fromBitmap(imgBoat))
			.position(source.getPosition())
			.anchor(0.5f, 0.5f)
			.flat(true)
			.rotation(source.getHeading()));
		}
		else{
			myBoat.setPosition(source.getPosition());
			myBoat.setRotation(source.getHeading());
		}
		
		//My Wind
		if(data.trueWind.speed > 0){
            if(myWind == null){
                myWind = mapView.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(imgWind))
                .position(source.getPosition())
                .anchor(0.5f, 0.5f)
                .flat(true)
                .rotation(data.trueWind.direction));
            }
            else{
                myWind.setPosition(source.getPosition());
                myWind.setRotation(data.trueWind.direction);
            }
        }
        else{
            if(myWind != null){
                myWind.remove();
                myWind = null;
            }

        }
    }

    //Dessine la route à afficher
    private void makeCourse(ArrayList<RouteItem> list, ArrayList<MarkItem> listMark){

		//Draw gates
		for(int i = 0; i < list.size(); i++){
			RouteItem item = list.get(i);
			if(item.getType() == 0){
				Location left = item.getLeftLocation();
				Location right = item.getRightLocation();
				if(left != null && right != null){
					PolylineOptions options = new PolylineOptions();
					options.width(3 * lineMultiplier);
					options.color(colorCourse);
					options.add(locationToPoint(left));
					options.add(locationToPoint(right));
                    mapView.addPolyline(options);
				}
			}
        }

        // Counts how many times each mark has been rounded; the count sets the arc radius (count ×
        // 10), so a mark rounded twice gets arcs of radius 10 and 20 that do not overlap. Left and
        // right indexes must fall within the mark list.
        int roundCount[] = new int[listMark.size()];

		//Draw poly
		PolylineOptions options = new PolylineOptions();
		options.width(3 * lineMultiplier);
		options.color(colorCourse);

        LatLng prevPosition = null;
		for(int i = 0; i < list.size(); i++){
			RouteItem item = list.get(i);

			// Items with no position are skipped and do not become prevPosition for the next item.
			LatLng position = getRouteItemPosition(item);
            LatLng nextPosition = null;
            if(position != null){
                if(i + 1 < list.size()){
                    nextPosition = getRouteItemPosition(list.get(i + 1));
                }

				// The first and last items, and any item whose next item has no position, become
				// plain vertices.
				if(item.getType() != 0 && prevPosition != null && nextPosition != null){
					if(item.getType() == 1){
						roundCount[item.getLeftIndex()]++;
	                    options = roundLeft(options, position, prevPosition, nextPosition, roundCount[item.getLeftIndex()]);
	                    // The last arc point becomes the current position, so the next leg and the
	                    // next arc start where this arc ended.
	                    position = options.getPoints().get(options.getPoints().size() - 1);
					}
					else if(item.getType() == 2){
						roundCount[item.getRightIndex()]++;
	                    options = roundRight(options, position, prevPosition, nextPosition, roundCount[item.getRightIndex()]);
	                    position = options.getPoints().get(options.getPoints().size() - 1);
					}
				}
                else{
                    options.add(position);
                }
                prevPosition = position;
            }
		}
		if(pathCourse != null){
			pathCourse.remove();
			pathCourse = null;
		}
		pathCourse = mapView.addPolyline(options);
    }

    //Contourne une marque par bâbord
    public PolylineOptions roundLeft(PolylineOptions o, LatLng c, LatLng p, LatLng n, int v){
        // Outbound points run at radius v × 10 from the mark, at bearings 90 + dep − i for i = 0,
        // 3, 6 and so on up to the arc angle. With dep 0, v 1 and an arc of 90 that gives 31
        // points at bearings 90, 87, …, 0.
        Location center = pointToLocation(c);
        Location prev = pointToLocation(p);
        Location next = pointToLocation(n);
		float dep = Formulas.angleToDirection(prev.bearingTo(center));
		float dst = Formulas.angleToDirection(center.bearingTo(next));

        //Arc angle between the incoming and outgoing legs, drawn in 3 degree steps
        float angleCircuit = Math.abs(Formulas.getShift(dep, dst));
        // i is an int compared with a float, so the last step is the largest multiple of 3 not
        // above the angle; 91 stops at 90.
        for(int i = 0; i <= angleCircuit; i = i + 3){
            Location l = Formulas.getLocationByBearingAndDistance(center, 90 + dep - i, v * 10);
            o.add(locationToPoint(l));
        }
        return o;
    }

    //Contourne une marque par tribord
    public PolylineOptions roundRight(PolylineOptions o, LatLng c, LatLng p, LatLng n, int v){
        // Mirror of roundLeft: the bearings are dep − 90 + i, so with dep 0 and an arc of 90 they
        // run −90, −87, …, 0.
        Location center = pointToLocation(c);
        Location prev = pointToLocation(p);
        Location next = pointToLocation(n);
		float dep = Formulas.angleToDirection(prev.bearingTo(center));
		float dst = Formulas.angleToDirection(center.bearingTo(next));

        //Arc angle between the incoming and outgoing legs, drawn in 3 degree steps
        float angleCircuit = Math.abs(Formulas.getShift(dep, dst));
        for(int i = 0; i <= angleCircuit; i = i + 3){
            Location l = Formulas.getLocationByBearingAndDistance(center, dep - 90 + i, v * 10);
            o.add(locationToPoint(l));
        }
        return o;
    }

    //Retourne la position sur la carte d'un élément de route (porte)
    public LatLng getRouteItemPosition(RouteItem item){
        // With both marks the position is the centre of their bounding box, with one mark it is
        // that mark, and with none it is null, which makeCourse skips.
        LatLng position = null;
        MarkItem left = item.getLeftMark();
        MarkItem right = item.getRightMark();
        if(left != null && right != null){
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            b.include(locationToPoint(left.getLocation()));
            b.include(locationToPoint(right.getLocation()));
            LatLngBounds bounds = b.build();
            position = bounds.getCenter();
        }
        else{
            if(left != null){
                position = locationToPoint(left.getLocation());
            }
            else if(right != null){
                position = locationToPoint(right.getLocation());
            }
        }
        return position;
    }

	/**
	 * Only latitude and longitude are set, which is all that bearingTo in roundLeft and roundRight
	 * reads.
	 */
	public Location pointToLocation(LatLng p){
		Location location = new Location("");
		location.setLatitude(p.latitude);
		location.setLongitude(p.longitude);
		return location;
	}

	public LatLng locationToPoint(Location l){
		return new LatLng(l.getLatitude(), l.getLongitude());
	}

	/**
	 * Restaure la position de la caméra
	 */
	public void setBundle(Bundle b){
		// A bundle that arrives before the map is ready is stored and applied by onMapReady; once
		// applied it is cleared.
		if(b != null){
			savedBundle = b;
			if(mapView != null){

				//Restore last position
				savedBundle = null;
				// Keys missing from the bundle leave the builder's defaults.
				CameraPosition.Builder position = new CameraPosition.Builder();
				if(b.containsKey("zoom"))
		    		position.zoom(b.getFloat("zoom"));
		    	if(b.containsKey("bearing"))
			    	position.bearing(b.getFloat("bearing"));
				if(b.containsKey("tilt"))
		    		position.tilt(b.getFloat("tilt"));
				if(b.containsKey("latitude") && b.containsKey("longitude"))
                    position.target(new LatLng(b.getDouble("latitude"), b.getDouble("longitude")));
                // If building or moving the camera throws, the error is dropped, so firstFix and
                // followMode are still restored below.
                try{
				    mapView.moveCamera(CameraUpdateFactory.newCameraPosition(position.build()));
                }
                catch(Exception e){}
                if(b.containsKey("firstFix")){
                    firstFix = b.getBoolean("firstFix");
                }
				if(b.containsKey("followMode"))
					followMode = b.getInt("followMode");
			}
		}
	}

	/**
	 * Sauvegarde la position de la caméra
	 */
	public Bundle getBundle(){
		// Before the map is ready this returns an empty bundle, and setBundle then changes
		// nothing.
		Bundle b = new Bundle();
		if(mapView != null){
            CameraPosition position = mapView.getCameraPosition();
			b.putFloat("zoom", position.zoom);
			b.putFloat("bearing", position.bearing);
			b.putFloat("tilt", position.tilt);
			b.putDouble("latitude", position.target.latitude);
			b.putDouble("longitude", position.target.longitude);
			b.putInt("followMode", followMode);
            b.putBoolean("firstFix", firstFix);
		}
		return b;
	}

	/**
	 * Résolution de l'image
	 */
	private float getS(float s){
		// Doubles a size to bitmap pixels; getS(126) is 252.
		return s * 2;
	}
	
	/**
	 * Convertit une coordonnée relative au centre en coordonnée de l'image
	 */
	private float getX(float x){
		// Maps an offset from the centre to a bitmap pixel: getX(116) = 300 + 232 = 532, and
		// getX(-7) = 286.
		return screenSize / 2 + (x * 2);
	}

	private float getY(float y){
		return screenSize / 2 + (y * 2);
	}

	/**
	 * Dessine la boussole
	 */
	public void drawCompass(Canvas c){

		int variation = 0;

		// Clears the bitmap to transparent before drawing, so redrawing leaves no old strokes.
		c.drawColor(0, PorterDuff.Mode.CLEAR);

		int degIncrement = 5;
		// Thin ticks every 5 degrees from radius 116 to 125; multiples of 30 are left out because
		// the next loop draws them longer.
		for(int i = 0; i < 360; i = i + degIncrement){
			if(i != 0 && i != 90 && i != 180 && i != 270 && i % 30 != 0){
				float cos = Formulas.cos(i + 0);
				float sin = Formulas.sin(i + 0);
				c.drawLine(getX(116 * cos), getY(116 * sin), getX(125 * cos), getY(125 * sin), cCompassLine);
			}
		}
		
		degIncrement = 30;
		// Heavier ticks every 30 degrees out to radius 128, except at the four letter positions.
		for(int i = 0; i < 360; i = i + degIncrement){
			if(i != 0 && i != 90 && i != 180 && i != 270){
				float cos = Formulas.cos(i + 0);
				float sin = Formulas.sin(i + 0);
				c.drawLine(getX(116 * cos), getY(116 * sin), getX(128 * cos), getY(128 * sin), cCompassLineDouble);
			}
		}
		
		// Each letter is drawn along a short path starting a few degrees before its angle at
		// radius 120: E at 0, S at 90, W at 180 and N at 270.
		float r = 120;
		float x = r * Formulas.cos(0 - 2);
		float y = r * Formulas.sin(0 - 2);
		float xx = x + (r * Formulas.sin(0));
		float yy = y + (r * Formulas.cos(0));
		Path path = new Path();
		path.moveTo(getX(x), getY(y));
		path.lineTo(getX(xx), getY(yy));
		c.drawTextOnPath("E", path, 0, 0, cCompassText);
		
		int angle = 90;
		x = r * Formulas.cos(angle - 2);
		y = r * Formulas.sin(angle - 2);
		xx = x + (r * Formulas.sin(0 - angle));
		yy = y + (r * Formulas.cos(0 - angle));
		path = new Path();
		path.moveTo(getX(x), getY(y));
		path.lineTo(getX(xx), getY(yy));
		c.drawTextOnPath("S", path, 0, 0, cCompassText);
		
		x = r * Formulas.cos(180 - 3);
		y = r * Formulas.sin(180 - 3);
		xx = x + (r * Formulas.sin(180));
		yy = y + (r * Formulas.cos(180));
		path = new Path();
		path.moveTo(getX(x), getY(y));
		path.lineTo(getX(xx), getY(yy));
		c.drawTextOnPath("W", path, 0, 0, cCompassText);
		
		angle = 270;
		x = r * Formulas.cos(angle - 2);
		y = r * Formulas.sin(angle - 2);
		xx = x + (r * Formulas.sin(0 - angle));
		yy = y + (r * Formulas.cos(0 - angle));
		path = new Path();
		path.moveTo(getX(x), getY(y));
		path.lineTo(getX(xx), getY(yy));
		c.drawTextOnPath("N", path, 0, 0, cCompassText);
	
		
		if(variation != 0){
			r = 126;
			angle = 270;
			x = r * Formulas.cos(angle + 3);
			y = r * Formulas.sin(angle + 3);
			xx = x + (r * Formulas.sin(0 - angle));
			yy = y + (r * Formulas.cos(0 - angle));
			path = new Path();
			path.moveTo(getX(x), getY(y));
			path.lineTo(getX(xx), getY(yy));
			c.drawTextOnPath("M", path, 0, 0, cCompassTextSmall);
		}
	}
	
	/**
	 * Dessine le bateau
	 */
	public void drawBoat(Canvas c){
		// A closed, unfilled triangle with its tip 31.5 units above the centre and a base 14 units
		// wide at 17.5 below; in pixels that is 63 above, 35 below and 28 across.
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		Path pTriangle = new Path();
		pTriangle.setFillType(Path.FillType.EVEN_ODD);
		
		pTriangle.moveTo(getX(-7), getY(17.5f));
		pTriangle.lineTo(getX(0), getY(-31.5f));
		pTriangle.lineTo(getX(7), getY(17.5f));
		pTriangle.lineTo(getX(-7), getY(17.5f));
		pTriangle.close();
		c.drawPath(pTriangle, cBoat);
	}
	
	/**
	 * Dessine un indicateur de vent venant du dessous
	 */
	public void drawWind(Canvas c){
		// A line through the centre from angle 90 to angle −90 at radius 105, with a small
		// triangle whose tip sits at radius 105 and angle 90 and whose base sits at radius 95 at
		// ±3 degrees; the marker rotation turns it to the wind direction.
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		
		//Center
		c.drawLine(getX(105 * Formulas.cos(0 + 90)), getY(105 * Formulas.sin(0 + 90)), getX(105 * Formulas.cos(0 - 90)), getY(105 * Formulas.sin(0 - 90)), cCompassLineDouble);
		float cosMid = Formulas.cos(0 + 90);
		float sinMid = Formulas.sin(0 + 90);
		float cosLeft = Formulas.cos(0 + 93);
		float sinLeft = Formulas.sin(0 + 93);
		float cosRight = Formulas.cos(0 + 87);
		float sinRight = Formulas.sin(0 + 87);
		float rLeft = 95;
		float rRight = 105;
		Path arrowPath = new Path();
		arrowPath.moveTo(getX(rRight * cosMid), getY(rRight * sinMid));
		arrowPath.lineTo(getX(rLeft * cosLeft), getY(rLeft * sinLeft));
		arrowPath.lineTo(getX(rLeft * cosRight), getY(rLeft * sinRight));
		arrowPath.lineTo(getX(rRight * cosMid), getY(rRight * sinMid));
		c.drawPath(arrowPath, cCompassLine);
	}

	/**
	 * Dessine l'indicateur de cap
	 */
	public void drawHeading(Canvas c, int courseMid, int courseGreenScale, int courseRedScale, float windSpeed, int windMid, int windGreenScale, int windRedScale){
		// The parameters hide the fields of the same names; makeMyControlls passes values already
		// combined with the heading. Angles have 90 subtracted so that a value of 0 points to the
		// top of the canvas.
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		
		c.drawCircle(getX(0), getY(0), getS(126), cCompassBackground);

		//Course arrow
		float rIn = 116;
		float rOut = 135.5f;
		float cosMid = Formulas.cos((0 + courseMid) - 90);
		float sinMid = Formulas.sin((0 + courseMid) - 90);
		float cosLeft = Formulas.cos((0 + (courseMid + courseGreenScale)) - 90);
		float sinLeft = Formulas.sin((0 + (courseMid + courseGreenScale)) - 90);
		float cosRight = Formulas.cos((0 + (courseMid - courseRedScale)) - 90);
		float sinRight = Formulas.sin((0 + (courseMid - courseRedScale)) - 90);
		RectF rect1 = new RectF(getX((rOut) * -1), getY((rOut) * -1), getX((rOut) * 1), getY((rOut) * 1));
		RectF rect2 = new RectF(getX((rIn) * -1), getY((rIn) * -1), getX((rIn) * 1), getY((rIn) * 1));
		// The green fill spans courseGreenScale degrees clockwise from the centre line between
		// radii 116 and 135.5; with courseMid 30 and a scale of 10 the outer arc starts at −60 and
		// sweeps 10 degrees.
		if(courseGreenScale >= 1){
			Path pathGreen = new Path();
			pathGreen.moveTo(getX(rIn * cosMid), getY(rIn * sinMid));
			pathGreen.lineTo(getX(rOut * cosMid), getY(rOut * sinMid));
			pathGreen.arcTo(rect1, (float)((0 + courseMid) - 90), (float)courseGreenScale);
			pathGreen.lineTo(getX(rIn * cosLeft), getY(rIn * sinLeft));
			pathGreen.arcTo(rect2, (float)((0 + (courseMid + courseGreenScale)) - 90), (float)(-courseGreenScale));
			pathGreen.lineTo(getX(rIn * cosMid), getY(rIn * sinMid));
			c.drawPath(pathGreen, cGraphGreen);
		}
		// The red fill sweeps courseRedScale degrees the other way. A scale below 1 skips its
		// fill, but the three tick lines are still drawn, and a zero scale puts its tick on the
		// centre line.
		if(courseRedScale >= 1){
			Path pathRed = new Path();
			pathRed.moveTo(getX(rIn * cosMid), getY(rIn * sinMid));
			pathRed.lineTo(getX(rOut * cosMid), getY(rOut * sinMid));
			pathRed.arcTo(rect1, (float)((0 + courseMid) - 90), (float)(-courseRedScale));
			pathRed.lineTo(getX(rIn * cosRight), getY(rIn * sinRight));
			pathRed.arcTo(rect2, (float)((0 + (courseMid - courseRedScale)) - 90), (float)courseRedScale);
			pathRed.lineTo(getX(rIn * cosMid), getY(rIn * sinMid));
			c.drawPath(pathRed, cGraphRed);
		}
		c.drawLine(getX(rIn * cosMid), getY(rIn * sinMid), getX(rOut * cosMid), getY(rOut * sinMid), cCompassLine);
		c.drawLine(getX(rIn * cosLeft), getY(rIn * sinLeft), getX(rOut * cosLeft), getY(rOut * sinLeft), cCompassLine);
		c.drawLine(getX(rIn * cosRight), getY(rIn * sinRight), getX(rOut * cosRight), getY(rOut * sinRight), cCompassLine);

		//Wind angle arc
		if(windSpeed > 0 && windGreenScale >= 1 && windRedScale >= 1){
			rIn = 95;
			rOut = 105;
			cosMid = Formulas.cos((0 + windMid) - 90);
			sinMid = Formulas.sin((0 + windMid) - 90);
			cosLeft = Formulas.cos((0 + (windMid + windGreenScale)) - 90);
			sinLeft = Formulas.sin((0 + (windMid + windGreenScale)) - 90);
			cosRight = Formulas.cos((0 + (windMid - windRedScale)) - 90);
			sinRight = Formulas.sin((0 + (windMid - windRedScale)) - 90);
			RectF rect3 = new RectF(getX(rOut * -1), getY(rOut * -1), getX(rOut * 1), getY(rOut * 1));
			Path pathOsc = new Path();
			pathOsc.moveTo(getX(rIn * cosRight), getY(rIn * sinRight));
			pathOsc.lineTo(getX(rOut * cosRight), getY(rOut * sinRight));
			pathOsc.arcTo(rect3, (float)((0 + (windMid - windRedScale)) - 90), (float)(windRedScale + windGreenScale));
			pathOsc.lineTo(getX(rIn * cosLeft), getY(rIn * sinLeft));
			c.drawPath(pathOsc, cCompassLine);
			c.drawLine(getX(rIn * cosMid), getY(rIn * sinMid), getX(rOut * cosMid), getY(rOut * sinMid), cCompassLine);
		}
	}
}
