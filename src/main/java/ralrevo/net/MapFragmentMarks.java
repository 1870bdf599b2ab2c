/*
 * Shows a map that follows the boat position from a shared ServiceData object and draws a boat
 * icon, heading and course-over-ground lines, laylines to the current mark, saved marks and the
 * route. onCreateView wraps the map view in a TouchableWrapper, whose user interaction turns
 * follow mode off, and requests the map asynchronously. onMapReady then configures the map and
 * calls reloadMap, which rebuilds the marks, boat, route and charts from Settings. updateMap is
 * called repeatedly once data is filled in; each call moves the location source, moves the camera
 * when following, and replaces the dynamic polylines. The flags followMyBoat and
 * stopUpdateAnimation are shared by the touch wrapper, the location button and updateMap.
 */
package ralrevo.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import items.ChartItem;
import items.ChartManager;
import items.Formulas;
import items.MarkItem;
import items.RouteItem;
import items.ServiceData;
import items.TouchableWrapper;

import java.util.ArrayList;

public class MapFragmentMarks extends SupportMapFragment implements OnMapReadyCallback {
	/**
	 * Width factor for every polyline, set in reloadMap to settings.mapline + 1, so a mapline of 0
	 * keeps the base widths.
	 */
	public int lineMultiplier = 1;
    public TouchableWrapper mTouchView;
    public View mOriginalContentView;
	private RalreVo application;
	private ChartManager chart;
	private GoogleMap mapView;
    /**
     * Null until makeMyBoat first runs, and reset to null in reloadMap because mapView.clear
     * removes it from the map.
     */
    private Marker myBoat;
	/**
	 * Square bitmap of side screenSize, drawn once in onCreateView and reused as the boat marker
	 * icon.
	 */
	private Bitmap imgBoat;
	private Canvas boatCanvas;
    private Paint cBoat;
	private ArrayList<Marker> markers;
	private MapLocationSource source;
	private Polyline pathCourse;
	private Polyline lineCompass;
	private Polyline lineCog;
	private Polyline lineLeftLayline;
	private Polyline lineRightLayline;
	private Polyline lineMarkLayline;
	private String name;
	/**
	 * When true, updateMap recentres the camera on the boat and turns it to the heading; touch and
	 * zoomToChart clear it, and the location button toggles it.
	 */
	private boolean followMyBoat;
	/**
	 * Set while the location button's 500 ms camera animation runs; updateMap returns without
	 * doing anything while it is true.
	 */
	private boolean stopUpdateAnimation;
	/**
	 * Side in pixels of the boat bitmap; getX and getY use half of it as the drawing origin.
	 */
	private float screenSize;
	Settings settings;
	/**
	 * Mark that the laylines start from, rebuilt in reloadMap from data.markLatitude and
	 * data.markLongitude.
	 */
	private Location mark;
	private int colorCompassText, colorCourse, colorLine, colorHeading, colorCog;
	public ServiceData data;
	/**
	 * True until the first updateMap or setBundle; that first fix also sets zoom 14.
	 */
	private boolean firstFix;
	
	public MapFragmentMarks() {
		data = new ServiceData();
		markers = new ArrayList<Marker>();
		name = "";
		firstFix = true;
		stopUpdateAnimation = false;
		followMyBoat = true;
		screenSize = 600;
		
		colorCompassText = Color.argb(255, 50, 50, 50);
		// The alpha of 80 makes the course, layline and COG lines partly transparent over the
		// chart.
		colorCourse = Color.argb(80, 255, 0, 0);
		colorLine = Color.argb(80, 0, 0, 255);
		colorHeading = Color.argb(255, 0, 0, 0);
		colorCog = Color.argb(80, 0, 0, 0);
    }

    @Override
    public android.view.View onCreateView(
		android.view.LayoutInflater inflater, 
		android.view.ViewGroup parent,
		android.os.Bundle savedInstanceState) 
	{
    	application = (RalreVo)RalreVo.getContext();

        // The map's own view goes inside the touch wrapper, and the wrapper is what this method
        // returns, so touches reach the wrapper.
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);        

    	mTouchView = new TouchableWrapper(getActivity()) {
            @Override
            public void UpdateMapAfterUserInterection() {
            	followMyBoat = false;
            }
	    };        
    	mTouchView.addView(mOriginalContentView);
    	
		chart = new ChartManager();
        // mapView stays null until onMapReady runs; updateMap and clear do nothing before then,
        // and reloadMap only stores the settings.
        getMapAsync(this);

		cBoat = new Paint(Paint.ANTI_ALIAS_FLAG);
		cBoat.setAntiAlias(true);
		cBoat.setColor(colorCompassText);
		// getS doubles the width, so the outline is 3 px wide.
		cBoat.setStrokeWidth(getS(1.5f));
		cBoat.setStyle(Paint.Style.STROKE);		
		
		// With the default screenSize of 600 this is a 600 x 600 bitmap.
		imgBoat = Bitmap.createBitmap((int)screenSize, (int)screenSize, Bitmap.Config.ARGB_8888);
		boatCanvas = new Canvas(imgBoat);		
		drawBoat(boatCanvas);
		
		source = new MapLocationSource();
		
    	return mTouchView;
    }
   
	@Override
	public void onMapReady(GoogleMap map) {
		// Settings must be assigned before this point, because reloadMap below reads from it.
		mapView = map;
		if (mapView != null) {
			UiSettings mapSettings = mapView.getUiSettings();
			mapSettings.setZoomControlsEnabled(true);
			mapSettings.setCompassEnabled(true);
			mapSettings.setMapToolbarEnabled(false);
			mapSettings.setMyLocationButtonEnabled(true);
			mapSettings.setZoomGesturesEnabled(true);
			mapSettings.setScrollGesturesEnabled(true);
			mapSettings.setTiltGesturesEnabled(true);
			
			chart.setMap(mapView);
			mapView.setOnCameraMoveListener(chart.cameraMoveListener);
			mapView.setOnMarkerClickListener(markerClickListener);
			
			// Both branches recentre on the boat. When not following, the button turns following
			// on and rotates the map to the heading. When already following, it turns following
			// off and sets north up (bearing 0).
			mapView.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					CameraPosition camera = mapView.getCameraPosition();
					CameraPosition.Builder cameraBuilder = CameraPosition.builder(camera);
					cameraBuilder.target(source.getPosition());
					// updateMap does nothing while this flag is set, so position updates cannot
					// fight the 500 ms animation. onFinish and onCancel clear it.
					stopUpdateAnimation = true;
					if (!followMyBoat) {
						followMyBoat = true;
						cameraBuilder.bearing(Math.round(source.getHeading()));
					} else {
						followMyBoat = false;
						cameraBuilder.bearing(0);
					}
					
					mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()), 500, new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
							stopUpdateAnimation = false;
						}

						@Override
						public void onFinish() {
							stopUpdateAnimation = false;
						}
					});

					// Returning true consumes the click, so the map's default my-location centring
					// does not run.
					return true;
				}
			});

			// The map's my-location layer takes its positions from source, which updateMap feeds,
			// not from the device's location provider.
			mapView.setLocationSource(source);
			mapView.setMyLocationEnabled(true);
			
			reloadMap(settings);

			// Invoked once here so the listener sees the initial camera before any user move.
			if (chart.cameraMoveListenerCallback != null) {
				chart.cameraMoveListenerCallback.onCameraMove();
			}
		}
	}
	
	public ArrayList<Integer> getMapIds() {
		return chart.getMapIds();
	}
	
	public void setCameraMoveListenerCallback(GoogleMap.OnCameraMoveListener cameraMoveListenerCallback) {
		chart.cameraMoveListenerCallback = cameraMoveListenerCallback;
	}
	
	public CameraPosition getCameraPosition() {
		return mapView.getCameraPosition();
	}
	
	public void zoomToChart(ChartItem item) {
		// Ends follow mode so updateMap keeps the chart view while still moving the boat.
		followMyBoat = false;
		mapView.stopAnimation();
		// The 50 px padding keeps the chart bounds away from the screen edges.
		mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(item.getBounds(), 50));
	}
	
	public void updateMap() {
		if (mapView != null && !stopUpdateAnimation) {

			// The source is updated even when not following, so the boat marker and lines still
			// move.
			source.setLocation(data.latitude, data.longitude, data.boat.direction);
			
			CameraPosition camera = mapView.getCameraPosition();
			CameraPosition.Builder cameraBuilder = CameraPosition.builder(camera);
			
			// Otherwise the builder keeps the current camera, and no camera move happens below.
			if (firstFix || followMyBoat) {
				cameraBuilder.target(source.getPosition());
				cameraBuilder.bearing(Math.round(source.getHeading()));
			}
			
			if (firstFix) { 
				cameraBuilder.zoom(14.0f);
				mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
				firstFix = false;
			} else if (followMyBoat) {
				mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
			}
        
			// makeMyBoat must run after source.setLocation so the marker takes the new position
			// and heading.
			makeMyBoat();
			
			// The heading line reaches where the boat would be after one hour: speed times 3600,
			// so 2 m/s gives 7200.
			LatLng pointCompass = locationToPoint(Formulas.getLocationByBearingAndDistance(source.location, data.boat.direction, data.boat.speed * 60 * 60));
			// Each line is removed before it is re-added, so at most one heading line and one COG
			// line exist.
			if (lineCompass != null) {
				lineCompass.remove();
			}
			lineCompass = mapView.addPolyline(new PolylineOptions()
				.width(3.0f * lineMultiplier)
				.color(colorHeading)
				.add(source.getPosition())
				.add(pointCompass));

			LatLng pointCog = locationToPoint(Formulas.getLocationByBearingAndDistance(source.location, data.ground.direction, data.ground.speed * 60 * 60));
			if (lineCog != null) {
				lineCog.remove();
			}
			lineCog = mapView.addPolyline(new PolylineOptions()
				.width(3.0f * lineMultiplier)
				.color(colorCog)
				.add(source.getPosition())
				.add(pointCog));
			
			// All three laylines are removed on every call, so they vanish when the mark or the
			// true wind is missing.
			if (lineLeftLayline != null) {
				lineLeftLayline.remove();
			}
			if (lineRightLayline != null) {
				lineRightLayline.remove();
			}
			if (lineMarkLayline != null) {
				lineMarkLayline.remove();
			}
			
			if (mark != null && data.trueWind.speed > 0) {
				// The target speed sets the layline length; if it is 0, the boat's own speed is
				// used instead.
				float speed = data.target;
				if (speed == 0) {
					speed = data.boat.speed;
				}
				// keep the layline length at no less than one knot (in m/s)
				if (speed < 0.5144) {
					speed = 0.5144f;
				}
				
				// The added 180 reverses each bearing, so the lines run from the mark back toward
				// the side the boat approaches from.
				float angleStarboard = Formulas.angleToDirection(data.trueWind.direction + data.windAngle) + 180;
				float anglePort = Formulas.angleToDirection(data.trueWind.direction - data.windAngle) + 180;

				LatLng pointMark = locationToPoint(mark);
				
				LatLng pointStarboard = locationToPoint(Formulas.getLocationByBearingAndDistance(mark, angleStarboard, speed * 60 * 60));
				lineLeftLayline = mapView.addPolyline(new PolylineOptions()
					.width(5.0f * lineMultiplier)
					.color(colorLine)
					.add(pointMark)
					.add(pointStarboard));

				LatLng pointPort = locationToPoint(Formulas.getLocationByBearingAndDistance(mark, anglePort, speed * 60 * 60));
				lineRightLayline = mapView.addPolyline(new PolylineOptions()
					.width(5.0f * lineMultiplier)
					.color(colorLine)
					.add(pointMark)
					.add(pointPort));

				// This third line uses data.markLayline relative to the boat's direction, reversed
				// by 180 like the two laylines.
				float angleMarkLine = Formulas.angleToDirection(data.markLayline + data.boat.direction) + 180;
				LatLng pointMarkLine = locationToPoint(Formulas.getLocationByBearingAndDistance(mark, angleMarkLine, speed * 60 * 60));
				lineMarkLayline = mapView.addPolyline(new PolylineOptions()
					.width(3.0f * lineMultiplier)
					.color(colorLine)
					.add(pointMark)
					.add(pointMarkLine));
			}
		}
	}
	
	public void reloadMap(Settings settings) {
		// The settings are stored even when the map is not ready yet, so onMapReady can call this
		// again with them.
		this.settings = settings;
		name = settings.getString("boatname");
		lineMultiplier = settings.mapline + 1;
		
		if (mapView != null) {
			// clear removes every marker and polyline from the map, so the mark list and the boat
			// marker must be rebuilt.
			mapView.clear();
			markers.clear();
			
			ArrayList<MarkItem> marks = settings.loadMarks();
			for (int i = 0; i < marks.size(); i++) {
				MarkItem item = marks.get(i);
				Marker marker = mapView.addMarker(new MarkerOptions()
					.title(item.getName())
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_flat))
					.position(new LatLng(item.getLatitude(), item.getLongitude()))
					.anchor(0.5f, 0.5f)
					.flat(true));
				markers.add(marker);
			}
			
			if (myBoat != null) {
				myBoat.remove();
				myBoat = null;
			}
			// Before the first fix, updateMap has not yet given the source a position, so the boat
			// is not drawn.
			if (!firstFix) {
				makeMyBoat();
			}
			
			ArrayList<RouteItem> route = settings.loadRoute();
			makeCourse(route, marks);
			
			// The mark is rebuilt on every reload from the coordinates currently held in data.
			mark = new Location("");
			mark.setAltitude(0);
			mark.setLatitude(data.markLatitude);
			mark.setLongitude(data.markLongitude);
			mark.setTime(0);
			
			// The boolean passed is true when the application is premium, on trial or running the
			// simulator.
			chart.loadItems(settings.loadChartList(), application.premium || application.trial || application.simulator, settings.chartId);
			
			// The camera is moved to its own current target, which keeps the view where it was
			// after the reload.
			CameraPosition camera = mapView.getCameraPosition();
			CameraPosition.Builder cameraBuilder = CameraPosition.builder(camera);
			cameraBuilder.target(camera.target);
			mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraBuilder.build()));
		}
	}

	public void clear() {
		if (mapView != null) {
			mapView.clear();
		}
	}
	
	/**
	 * Creates the boat marker on the first call and afterwards only moves and rotates it; mapView
	 * must be non-null.
	 */
	private void makeMyBoat() {
		if (myBoat == null) {
			myBoat = mapView.addMarker(new MarkerOptions()
	           	.title(name)
	           	.icon(BitmapDescriptorFactory.fromBitmap(imgBoat))
	           	.position(source.getPosition())
	           	.anchor(0.5f, 0.5f)
				.flat(true)
				.rotation(source.getHeading()));
		} else {
			myBoat.setPosition(source.getPosition());
			myBoat.setRotation(source.getHeading());
		}
	}

	/**
	 * The first pass draws a line between the two ends of each type-0 item that has both. The
	 * second pass builds one polyline through the route positions, with arcs where type-1 items
	 * are rounded left and type-2 items rounded right.
	 */
	private void makeCourse(ArrayList<RouteItem> route, ArrayList<MarkItem> marks) {
		for (int i = 0; i < route.size(); i++) {
			RouteItem item = route.get(i);
			if (item.getType() == 0) {
				Location left = item.getLeftLocation();
				Location right = item.getRightLocation();
				
				if (left != null && right != null) {
					PolylineOptions options = new PolylineOptions();
					options.width(2.0f * lineMultiplier);
					options.color(colorCourse);
					options.add(locationToPoint(left));
					options.add(locationToPoint(right));
					mapView.addPolyline(options);
				}
			}
		}
		
		// Counts the roundings of each mark index, so a mark rounded again gets a wider arc:
		// radius 10 the first time, 20 the second.
		int[] roundCounter = new int[marks.size()];
		
		LatLng prev = null;
		PolylineOptions options = new PolylineOptions();
		options.width(2.0f * lineMultiplier);
		options.color(colorCourse);
		
		for (int i = 0; i < route.size(); i++) {
			RouteItem item = route.get(i);
			// Items with no position are skipped and leave prev unchanged.
			LatLng last = getRouteItemPosition(item);

			if (last != null) {
				LatLng next = null;
				if (i + 1 < route.size()) {
					next = getRouteItemPosition(route.get(i + 1));
				}

				// An arc needs both neighbours, so the first item, the last item and type-0 items
				// add their centre point directly.
				if (item.getType() == 0 || prev == null || next == null) {
					options.add(last);
				} else if (item.getType() == 1) {
					roundCounter[item.getLeftIndex()]++;
					options = roundLeft(options, last, prev, next, roundCounter[item.getLeftIndex()]);
					// The arc's last point becomes prev, so the next leg's bearing starts from the
					// end of the arc.
					last = options.getPoints().get(options.getPoints().size() - 1);
				} else if (item.getType() == 2) {
					roundCounter[item.getRightIndex()]++;
					options = roundRight(options, last, prev, next, roundCounter[item.getRightIndex()]);
					last = options.getPoints().get(options.getPoints().size() - 1);
				}

				prev = last;
			}
		}
		
		// Only the previous route line is removed before the new one is added.
		if (pathCourse != null) {
			pathCourse.remove();
			pathCourse = null;
		}
		pathCourse = mapView.addPolyline(options);
	}

	/**
	 * Adds arc points around the mark at radius roundCount × 10, one every 3 degrees, starting at
	 * beforeBearing + 90 and turning by up to the absolute shift. For example, beforeBearing 0 and
	 * a shift of 90 give 31 points at directions 90, 87, …, 0 from the mark. A shift of 0 still
	 * adds one point.
	 */
	public PolylineOptions roundLeft(PolylineOptions options, LatLng	markPoint, LatLng beforePoint, LatLng afterPoint, int roundCount) {
		Location beforeLocation = pointToLocation(beforePoint);
		Location markLocation = pointToLocation(markPoint);
		Location afterLocation = pointToLocation(afterPoint);

		float beforeBearing = Formulas.angleToDirection(beforeLocation.bearingTo(markLocation));
		float afterBearing = Formulas.angleToDirection(markLocation.bearingTo(afterLocation));
		float shift = Math.abs(Formulas.getShift(beforeBearing, afterBearing));
		for (int bearing = 0; bearing <= shift; bearing+=3) {
			Location point = Formulas.getLocationByBearingAndDistance(markLocation, beforeBearing + 90 - bearing, roundCount * 10);
			options.add(locationToPoint(point));
		}
		return options;
	}

	/**
	 * Mirror of roundLeft: the arc starts at beforeBearing − 90 and the direction grows by 3
	 * degrees per point.
	 */
	public PolylineOptions roundRight(PolylineOptions options,	LatLng markPoint, LatLng beforePoint, LatLng afterPoint, int roundCount) {
		Location beforeLocation = pointToLocation(beforePoint);
		Location markLocation = pointToLocation(markPoint);
		Location afterLocation = pointToLocation(afterPoint);

		float beforeBearing = Formulas.angleToDirection(beforeLocation.bearingTo(markLocation));
		float afterBearing = Formulas.angleToDirection(markLocation.bearingTo(afterLocation));
		float shift = Math.abs(Formulas.getShift(beforeBearing, afterBearing));
		for (int bearing = 0; bearing <= shift; bearing+=3) {
			Location point = Formulas.getLocationByBearingAndDistance(markLocation, beforeBearing - 90 + bearing, roundCount * 10);
			options.add(locationToPoint(point));
		}
		return options;
	}

	/**
	 * Returns the midpoint of a two-mark gate (the centre of their bounds), the single mark's
	 * position, or null when the item has no mark.
	 */
	public LatLng getRouteItemPosition(RouteItem item) {
		LatLng result = null;
		MarkItem left = item.getLeftMark();
		MarkItem right = item.getRightMark();
		
		if (left != null && right != null) {
			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			bounds.include(locationToPoint(left.getLocation()));
			bounds.include(locationToPoint(right.getLocation()));
			result = bounds.build().getCenter();
		} else if (left != null) {
			result = locationToPoint(left.getLocation());
		} else if (right != null) {
			result = locationToPoint(right.getLocation());
		}
		
		return result;
	}
	
	public Location pointToLocation(LatLng p) {
		Location l = new Location("");
		l.setLatitude(p.latitude);
		l.setLongitude(p.longitude);
		
		return l;
	}
	
	public LatLng locationToPoint(Location l) {
		return new LatLng(l.getLatitude(), l.getLongitude());
	}
	
	public double getCenterLatitude() {
		return mapView.getCameraPosition().target.latitude;
	}

	public double getCenterLongitude() {
		return mapView.getCameraPosition().target.longitude;
	}
	
	/**
	 * Keys missing from the bundle keep the builder's defaults. Clearing firstFix stops the next
	 * updateMap from snapping the view to zoom 14. mapView must already be set.
	 */
	public void setBundle(Bundle b) {
		if (b != null) {
	        CameraPosition.Builder builder = new CameraPosition.Builder();
	        if (b.containsKey("zoom")) {
	        	builder.zoom(b.getFloat("zoom"));
	        }
	        if (b.containsKey("bearing")) {
	        	builder.bearing(b.getFloat("bearing"));
	        }
	        if (b.containsKey("latitude") && b.containsKey("longitude")) {
	        	builder.target(new LatLng(b.getDouble("latitude"), b.getDouble("longitude")));
	        }
			mapView.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
			firstFix = false;
		}
	}

	/**
	 * Returns null until the map is ready; the keys match the ones setBundle reads.
	 */
	public Bundle getBundle() {
		Bundle result = null;
		if (mapView != null) {
			result = new Bundle();
			CameraPosition camera = mapView.getCameraPosition();
			result.putFloat("zoom", camera.zoom);
			result.putFloat("bearing", camera.bearing);
			result.putDouble("latitude", camera.target.latitude);
			result.putDouble("longitude", camera.target.longitude);
		}
		
		return result;
	}

	private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
	    public boolean onMarkerClick(Marker marker) {
	        marker.showInfoWindow();
	    	// Returning false also lets the map's default marker-click behaviour run.
	    	return false;
	    }
	};

	/**
	 * Doubles the coordinate and moves it to the bitmap centre; with screenSize 600, x = 7 maps to
	 * 314.
	 */
	private float getX(float x) {
		return (x * 2) + (screenSize / 2);
	}

	private float getY(float y) {
		return (y * 2) + (screenSize / 2);
	}
	
	private float getS(float s) {
		return (s * 2);
	}
    
	/**
	 * Clears the bitmap, then outlines a triangle with its tip at y = 237 and its base at y = 335,
	 * running from x = 286 to x = 314 for screenSize 600.
	 */
	public void drawBoat(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD);
        p.moveTo(getX(-7), getY(17.5f));
        p.lineTo(getX(0), getY(-31.5f));
        p.lineTo(getX(7), getY(17.5f));
        p.lineTo(getX(-7), getY(17.5f));
        p.close();
        canvas.drawPath(p, cBoat);
	}
}
