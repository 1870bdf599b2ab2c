/*
 * Decides whether the compass or the map with its countdown overlay is shown, and feeds whichever
 * is active with display values. update() reads the shared ServiceData and Settings and turns them
 * into the public fields here: scale bands, mark bearings, start timer strings and line distances.
 * It then calls redraw(), which copies those fields onto the compass when view is 0, or onto the
 * map fragment and countdown when view is 1, and swaps which children are visible. init() must run
 * before any other method, because it resolves the application, settings and every child view that
 * the others use. The pause flag stops update(), forceUpdate() and map reloads until setResume()
 * clears it.
 */
package ralrevo.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.talmetix.sdk.InkBookSDK;
import com.google.android.gms.maps.GoogleMap;

import items.ChartItem;
import items.DataItem;
import items.Formatter;
import items.Formulas;
import items.GraphData;
import items.Polar;
import items.ServiceData;

import java.util.ArrayList;

public class ViewManager extends FrameLayout {
	
	//views	
	private RalreVo application;
	private Settings settings;
	private Resources res;
	private ViewCompass compass;
	private ViewCountdown countdown;

	//--- ids in charts 
	ArrayList<Integer> currentChartIds;
	
	//--- wrapped data service
	private ServiceData data;
	//---- active view index: 0 compass, 1 map
	public int view=0;
	
	/**
	 * Looked up from the activity's fragment manager in init() and null until then, so getBundle,
	 * setBundle and getMapIds throw before init() has run.
	 */
	private MapFragment mapFragment;
	private View mapLayout; 
	
	//--- compass data ---
	public int windMid=0;
	/**
	 * Green and red extents of the wind-shift band in rounded degrees, set by update(); both are
	 * zero when no short-term true wind direction data is used.
	 */
	public int windGreenScale=0;		
	public int windRedScale=0;
	public int course=0;
	public int courseDeclination=0;
	/**
	 * Kept as a float; it is rounded only when copied to the compass, while the map fragment
	 * receives it unrounded.
	 */
	public float courseMid=0; 
	public int courseGreenScale=0;		
	public int courseRedScale=0;
	/**
	 * May hold the same object as data.trueWind once update() has assigned it, so a later
	 * setData(0,0,0) writes into that shared object.
	 */
	public DataItem trueWind=new DataItem();
	public String efficiency="";
	public boolean showLeftMark=false;
	public boolean showRightMark=false;
	public boolean showNextMark=false;
	public boolean blinkNextMark=false;
	public int leftMarkBearing=0;
	public int rightMarkBearing=0;
	public int nextMarkBearing=0;
	public boolean courseStable=false;
	public DataItem current=new DataItem();
	public boolean blinkTop=false;
	public String titleTop="";
	public String valueTop="";
	public boolean showButtons=false;
	public boolean showLine=false;
	public float favoriteDistance=0;
	public String favoriteValue="";
	public boolean showExtras=false;
	public boolean blinkBottom=false;
	public String titleBottom="";
	public String valueBottom="";
	public GraphData graphBottom=null;
	public GraphData extraBottom=null;
	public boolean blinkLeft=false;
	public String valueLeft="";
	public boolean blinkRight=false;
	public String valueRight="";
	public boolean showStart=false;
	public boolean showWind=false;
	public boolean showMap=false;
	public String titleStartLeft="";
	public String valueStartLeft="";
	public String titleStartCenter="";
	public String valueStartCenter="";
	public String titleStartRight="";
	public String valueStartRight="";
	
	/**
	 * Set by update() whenever the service reports ground data as not valid.
	 */
	public boolean blinkBoat=false;	
	//--- pause state
	private boolean isPaused=false;


	/**
	 * Each constructor chains to the three-argument one and leaves every reference null, so init()
	 * is still needed.
	 */
	public ViewManager(Context context) {
		this(context, null, 0);
	}

	public ViewManager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ViewManager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Bundle getBundle() {
		return mapFragment.getBundle();
	}

	/**
	 * reload() always reloads settings, but it applies the new bundle to the map only when the map
	 * view is active and the manager is not paused.
	 */
	public void setBundle(Bundle args) {
		mapFragment.setBundle(args);
		reload();
	}

	//---------------- INITIALISATION --------------------------
	public void init(){
		// The static context must be the RalreVo activity; otherwise the cast throws
		// ClassCastException.
		application=(RalreVo) RalreVo.getContext();
		data=application.getServiceData();
		settings=new Settings(application);
		res=this.getResources();
		compass = (ViewCompass) application.findViewById(R.id.viewCompass);
		countdown = (ViewCountdown) application.findViewById(R.id.viewCountdown);
		mapFragment = (MapFragment) application.getSupportFragmentManager().findFragmentById(R.id.map);

		// Lets the countdown's layer count follow the camera, which is handled by the listener
		// below.
		mapFragment.setCameraMoveListenerCallback(cameraMoveListenerCallback);

		mapLayout = application.findViewById(R.id.mapLayout);
	}

	//--------------- CONTROL ------------------------------
	//
	// propagate visibility to the child views
	@Override
	public void setVisibility(int state){
		// GONE hides all three children and VISIBLE reloads and redraws; INVISIBLE changes only
		// this frame and leaves the children as they are.
		super.setVisibility(state);
		if(state==FrameLayout.GONE){
			compass.setVisibility(FrameLayout.GONE);
			mapLayout.setVisibility(FrameLayout.GONE);
			countdown.setVisibility(FrameLayout.GONE);
		}else if(state==FrameLayout.VISIBLE){
			reload();
			redraw();
		}
	}
	public void setSkin(int skin){
		compass.setSkin(skin);
		countdown.setSkin(skin);
	}
	public void setPolar(Polar polar){
		compass.setPolar(polar);
	}
	
	public void setPause(){
		isPaused=true;
		compass.setPause();
		countdown.setPause();
		// Only the active map is cleared, and setResume() reloads it under the same view check.
		if(view==1){ mapFragment.clear(); }
	}
	public void setResume(){
		isPaused=false;
		compass.setResume();
		countdown.setResume();
		if(view==1){ mapFragment.reloadMap(settings); }
	}
	// redraw picture
	private void redraw(){
		// An INVISIBLE manager still copies values to the children; only GONE skips the work.
		if(getVisibility()!=FrameLayout.GONE){
			if(view==0){
				compass.windAngle=data.windAngle;
				compass.windMid=windMid;
				compass.windGreenScale=windGreenScale;
				compass.windRedScale=windRedScale;
				compass.markLayline=data.markLayline;
				compass.courseLayline=data.courseLayline;
				compass.course=course;
				compass.courseDeclination=courseDeclination;
				compass.courseMid=Math.round(courseMid);
				compass.courseGreenScale=courseGreenScale;
				compass.courseRedScale=courseRedScale;
				compass.trueWind=trueWind;
				compass.efficiency=efficiency;
				compass.showLeftMark=showLeftMark;
				compass.showRightMark=showRightMark;
				compass.showNextMark=showNextMark;
				compass.blinkNextMark=blinkNextMark;
				compass.leftMarkBearing=leftMarkBearing;
				compass.rightMarkBearing=rightMarkBearing;
				compass.nextMarkBearing=nextMarkBearing;
				compass.courseStable=courseStable;
				compass.current=current;
				compass.blinkTop=blinkTop;
				compass.titleTop=titleTop;
				compass.valueTop=valueTop;
				compass.showButtons=showButtons;
				compass.showLine=showLine;
				compass.favoriteDistance=favoriteDistance;
				compass.favoriteValue=favoriteValue;
				compass.showExtras=showExtras;
				compass.blinkBottom=blinkBottom;
				compass.titleBottom=titleBottom;
				compass.valueBottom=valueBottom;
				compass.graphBottom=graphBottom;
				compass.extraBottom=extraBottom;
				compass.blinkLeft=blinkLeft;			
				compass.valueLeft=valueLeft;
				compass.blinkRight=blinkRight;
				compass.valueRight=valueRight;
				compass.showStart=showStart;
				compass.showWind=showWind;
				compass.showMap=showMap;
				compass.titleStartLeft=titleStartLeft;
				compass.valueStartLeft=valueStartLeft;
				compass.titleStartCenter=titleStartCenter;
				compass.valueStartCenter=valueStartCenter;
				compass.titleStartRight=titleStartRight;
				compass.valueStartRight=valueStartRight;
				compass.blinkBoat=blinkBoat;
				// Children are swapped only when the compass is currently GONE, and only then is
				// compass.redraw() called here; on later calls the fields are copied without that
				// call.
				if(compass.getVisibility()==FrameLayout.GONE){
					mapLayout.setVisibility(FrameLayout.GONE);
					countdown.setVisibility(FrameLayout.GONE);
					compass.setVisibility(FrameLayout.VISIBLE);
					compass.redraw();
				}
			}
			else{
				mapFragment.windMid=windMid;
				mapFragment.windGreenScale=windGreenScale;
				mapFragment.windRedScale=windRedScale;
				mapFragment.courseMid=courseMid;
				mapFragment.courseGreenScale=courseGreenScale;
				mapFragment.courseRedScale=courseRedScale;

				// The countdown receives only the start-timer fields, not the wind or course
				// bands.
				countdown.showStart=showStart;
				countdown.titleStartLeft=titleStartLeft;
				countdown.valueStartLeft=valueStartLeft;
				countdown.titleStartCenter=titleStartCenter;
				countdown.valueStartCenter=valueStartCenter;
				countdown.titleStartRight=titleStartRight;
				countdown.valueStartRight=valueStartRight;
				// The layer count is the number of chart ids on the map, so two chart ids give 2.
				countdown.showLayers = mapFragment.getMapIds().size();
				if(mapLayout.getVisibility()==FrameLayout.GONE){
					compass.setVisibility(FrameLayout.GONE);
					mapLayout.setVisibility(FrameLayout.VISIBLE);
					countdown.setVisibility(FrameLayout.VISIBLE);
				}
				// Unlike the compass branch, the map is updated on every redraw while view is 1.
				mapFragment.updateMap();
			}
		}
	}

	//--- refresh the layer count on the countdown view when the map camera moves
	private GoogleMap.OnCameraMoveListener cameraMoveListenerCallback = new GoogleMap.OnCameraMoveListener() {
		@Override
		public void onCameraMove() {
			// Keeps the count current while the user pans or zooms, and repaints the countdown at
			// once.
			countdown.showLayers = mapFragment.getMapIds().size();
			countdown.redraw();
		}
	};


	public ArrayList<Integer> getMapIds() {
		return mapFragment.getMapIds();
	}

	// destination view to select charts for layers
	public void manageCharts() {
		// The map's current state is passed under the key "map" so the chart screen can restore
		// it.
		Bundle args = new Bundle();
 		args.putBundle("map", mapFragment.getBundle()); // as it was shown
		application.onShowCharts(args);
	}
	
	// selection from layers menu
	public void showCharts(){
		// update with all previous layers
		Log.d(" showCharts","up ");
		// Stored in a field because the dialog callback below maps a chosen index back to an id
		// through this list.
		currentChartIds = mapFragment.getMapIds();
		ArrayList<ChartItem> chartItems=settings.loadChartList();
		// build current choiceList only with chartid in list
		String[] chartNames = new String[currentChartIds.size()+1];
		// Slot 0 is the "none" entry and slot i+1 matches currentChartIds index i. For example,
		// ids [7,3] with only chart 3 saved give [none, null, "name, size"], and selected becomes
		// 2 if chart 3 is the current chartId.
		chartNames[0]=res.getString(R.string.chart_none);
		int selected=0;
		for(int i=0;i<chartItems.size();i++){
			ChartItem item=chartItems.get(i);
			Integer itemid =new Integer(item.id);
			if( currentChartIds.contains( itemid ) ){
				chartNames[currentChartIds.indexOf(itemid)+1]=item.name+", "+item.size;
				if(item.id==settings.chartId){ selected=currentChartIds.indexOf(itemid)+1; }
			}	
		}
		Log.d(" showCharts",""+chartNames.length+" "+selected);			
		// The neutral button opens the chart management screen through manageCharts(); cancel does
		// nothing.
		new DialogChoose(application,res.getString(R.string.display_charts) ,chartNames,selected,res.getString(R.string.manage_charts) ) {
			 @Override
			 public void Callback(int index){
				 if(index==0){
					 // Choosing "none" clears chartId to 0 only when the current chart is one of
					 // the map layers; otherwise nothing changes.
					 if(currentChartIds.contains(settings.chartId)){
						 SharedPreferences.Editor editor = settings.getEditor("");
						 editor.putInt("chartId", 0);
						 editor.commit();
						 settings.reload();
						 mapFragment.reloadMap(settings);
					 }
				 }else{
					 SharedPreferences.Editor editor = settings.getEditor("");
					 // index-1 undoes the offset added for the "none" entry.
					 editor.putInt("chartId", currentChartIds.get(index-1));
					 // The new value is committed before settings.reload() and the map reload,
					 // which both follow it.
					 editor.commit();
					 settings.reload();
					 mapFragment.reloadMap(settings);
				 }
			 }
			 @Override
			 public void NeutralCallback(){
				 manageCharts();
			 }
			 @Override
			 public void CancelCallback(){ }
		};
	}

	// select the chart at the given list position and zoom to it
	public void showChart(int position) {
		ArrayList<ChartItem> chartItems=settings.loadChartList();
		// An out-of-range position is ignored, with no preference written.
		if(position>=0 && position<chartItems.size()){
			ChartItem item=chartItems.get(position);
			SharedPreferences.Editor editor = settings.getEditor("");
			editor.putInt("chartId", item.id);
			editor.commit();
			settings.reload();
			mapFragment.reloadMap(settings);
			// Zooming runs after the map has been reloaded with the newly selected chart.
			mapFragment.zoomToChart(item);
		}
	}

	public void lockScreen(){
		mapFragment.lockScreen();
		// The countdown's lock flag follows the map's lock state.
		countdown.locked=true;
	}
	public void unlockScreen(){
		mapFragment.unlockScreen();
		countdown.locked=false;
	}
	
	//--for force redraw
	public void forceUpdate(){
		// When paused nothing happens; otherwise the values are recomputed and each visible child
		// is forced to refresh.
		if(!isPaused){
			update();
			if(compass.getVisibility()==FrameLayout.VISIBLE){ compass.forceUpdate(); }
			if(mapLayout.getVisibility()==FrameLayout.VISIBLE){ mapFragment.updateMap(); }
			if(countdown.getVisibility()==FrameLayout.VISIBLE){ countdown.forceUpdate(); }
		}
	}
	public void showCompass(){
		view=0;
		reload();
		redraw();
	}
	public void showMap(){
		view=1;
		reload();
		redraw();
	}

	/**
	 * In map view, touches are resolved by the countdown overlay rather than by the compass.
	 */
	public int getButtonIndex(float x,float y){
		if(view==0){ return compass.getButtonIndex(x,y); }
		else{ return countdown.getButtonIndex(x,y); }
	}
	
	//---update the displayed values from service data, then redraw
	public void update(){
		// While paused, every field keeps its last value and no redraw happens.
		if(!isPaused){
				course = Math.round(data.boat.direction);
				courseStable = data.courseStable;
				// A heading setting of 0 means no declination correction; any other value uses the
				// rounded magnetic declination.
				if(settings.heading==0){ courseDeclination=0; }
				else{ courseDeclination = Math.round(data.magneticDeclination); }
				if(data.courseStable && ! data.course_data_short.isEmpty){
					// cb is the value from Formulas.getShift. With a scale of 10: cb 15 gives
					// green 10 and red 15, cb -15 gives green 15 and red 10, and cb 5 gives 10 for
					// both.
					float cb=Formulas.getShift( data.boat.direction,data.course_data_short.base); courseMid=cb;
					if(Math.abs(cb) > data.course_data_short.scale){
						if(cb>0){ courseGreenScale=Math.round(data.course_data_short.scale); courseRedScale=Math.round(cb); }
						else{ courseGreenScale=Math.round(-cb); courseRedScale=Math.round(data.course_data_short.scale); }
					}else{ courseGreenScale=Math.round(data.course_data_short.scale); courseRedScale=Math.round(data.course_data_short.scale); }
				}else{ courseMid=0; courseGreenScale=0; courseRedScale=0; }
				current=data.current;
				// The wind band is built only from NMEA wind data (nmea_wind 1) or in the
				// simulator, and only when short-term TWD data exists. windMid is base minus
				// heading, so base 200 and heading 180 give 20.
				if(((settings.nmea_wind == 1) || application.simulator) && ! data.twd_data_short.isEmpty){ 
					float wb=Formulas.getShift( data.trueWind.direction,data.twd_data_short.base); windMid=Math.round(data.twd_data_short.base-data.boat.direction);
					if( Math.abs(wb) > data.twd_data_short.scale){
						if(Math.abs(wb) > data.twd_data_short.scale){
							if(wb>0){ windGreenScale=Math.round(data.twd_data_short.scale); windRedScale=Math.round(wb); }
							else{ windGreenScale=Math.round(-wb); windRedScale=Math.round(data.twd_data_short.scale); }
						}	
					}else{ windGreenScale=Math.round(data.twd_data_short.scale); windRedScale=Math.round(data.twd_data_short.scale); }
				}else{
					// The fallback centres on the current true wind relative to the heading, so
					// 250 and 180 give 70, and no band is drawn.
					windMid=Math.round(data.trueWind.direction-data.boat.direction); windGreenScale=0; windRedScale=0;
				}
				// efficiency is refreshed, for example 95 becomes "95%", only when a polar is
				// loaded; otherwise it keeps its previous string.
				if( application.polar!=null && data.trueWind.speed > 0){ trueWind=data.trueWind; efficiency=data.efficiency+"%"; }
				else if( data.trueWind.speed > 0 ){ trueWind=data.trueWind; }
				else{ trueWind.setData(0,0,0); }
				showLeftMark=data.markLeft;
				showRightMark=data.markRight;
				showNextMark=data.markNext;
				blinkNextMark=data.markClose;
				leftMarkBearing=data.markLeftBearing;
				rightMarkBearing=data.markRightBearing;
				nextMarkBearing=data.markNextBearing;
				// The bottom gadget always comes from the first entry of gadgets1.
				titleBottom=data.getGadgetTitle(settings.gadgets1[0]);
				valueBottom=data.getGadgetValue(settings.gadgets1[0]);
				graphBottom = application.getGadgetGraph(settings.gadgets1[0]);
				extraBottom = application.getGadgetExtra(settings.gadgets1[0]);
				blinkBoat = ! data.groundvalid;
				// Checks run in order: simulator hides wind, a GPS protocol shows it, an STM
				// protocol hides it, nmea_wind 1 hides it, and any other case shows it.
				if(application.simulator){ showWind=false; }
				else if(settings.nmea_protocol==Settings.Sensors.GPS.ordinal()){ showWind=true; }
				else if(settings.nmea_protocol==Settings.Sensors.STM.ordinal()){ showWind=false; }
				else if(settings.nmea_wind==1){ showWind=false; }
				else{ showWind=true; }
				// This branch covers racing after the start; the else branch covers the start
				// sequence and not racing.
				if(data.racing && ! data.starting ){
					showLine=false; 
					favoriteDistance=0; 
					favoriteValue="";
					// shortly after the start keep showing the line distance at start
					if(data.timeSailed <= 5 && settings.countdown>0 ){
						if(data.boatMark && data.pinMark ){ 
							blinkTop=true;
							// Both layline distances at zero select the plain format. All three
							// distances above 1000 select the long format, so 1500, 1200 and 1100
							// are long, while 1500, 800 and 1100 are short.
							if(Math.abs(data.pinLaylineDistance) == 0 && Math.abs(data.boatLaylineDistance) == 0){
								valueTop=settings.formatter.formatDistance(data.lineDistanceOnStart);
							}else if ( Math.abs(data.lineDistanceOnStart) >1000 && Math.abs(data.pinLaylineDistance) >1000  && Math.abs(data.boatLaylineDistance) >1000 ){
								valueTop=settings.formatter.formatDistanceLong(data.lineDistanceOnStart);
							} else{
								valueTop=settings.formatter.formatDistanceShort(data.lineDistanceOnStart);
							}
						}
					}else{  blinkTop=false; valueTop=""; }
					// Once racing, the side values, buttons, start panel and extras are all
					// cleared.
					titleTop=""; blinkLeft=false; valueLeft=""; blinkRight=false; valueRight="";
					showButtons=false; showStart=false; showExtras=false;
				}else{
					showLine=true;
					favoriteDistance=data.favoriteDistance;
					// The sign is dropped and "+" is always prefixed, so -1500 is shown as the
					// long format of 1500 with long units, and 300 uses the short format.
					if(Math.abs(data.favoriteDistance)>1000){ favoriteValue="+"+settings.formatter.formatDistanceLong(Math.abs(data.favoriteDistance))+" "+settings.formatter.getDistanceUnitsLong(); }
					else{ favoriteValue="+"+settings.formatter.formatDistanceShort(Math.abs(data.favoriteDistance))+" "+settings.formatter.getDistanceUnitsShort(); }
					showButtons=true;
					if(data.starting){
						showStart=true;
						if(data.boatMark && data.pinMark ){
							// The centre symbol depends only on the sign of timeToBurn and is
							// empty at exactly zero.
							if(data.timeToBurn>0){ valueStartCenter="\u2193"; }else if(data.timeToBurn<0){ valueStartCenter="\u2191"; } else{ valueStartCenter=""; } 
							titleStartCenter=""; 
							titleStartLeft=res.getString(R.string.title_start);
							valueStartLeft=Formatter.formatTime(data.countDownTime);
							titleStartRight=res.getString(R.string.title_ttb);
							valueStartRight=Formatter.formatTime(data.timeToBurn);
						}else{
							// Without both marks, only the centred countdown is shown and the side
							// slots are blanked.
							titleStartCenter=res.getString(R.string.title_start);
							valueStartCenter=Formatter.formatTime(data.countDownTime);
							titleStartLeft=""; valueStartLeft=""; titleStartRight=""; valueStartRight="";
						}
					}else{ showStart=false; }
					if(data.boatMark && data.pinMark ){
						showExtras=true;
						if(Math.abs(data.pinLaylineDistance) == 0 && Math.abs(data.boatLaylineDistance) == 0){
							// Each value blinks when its distance is negative; with zero laylines
							// both side values show a formatted zero.
							blinkTop=(data.lineDistance<0); titleTop=res.getString(R.string.title_lrng)+" ("+settings.formatter.getDistanceUnits(data.lineDistance)+")"; valueTop=settings.formatter.formatDistance(data.lineDistance); 
							blinkLeft=false; valueLeft=settings.formatter.formatDistance(0); 
							blinkRight=false; valueRight=settings.formatter.formatDistance(0);
						}else if ( Math.abs(data.lineDistance) >1000 && Math.abs(data.pinLaylineDistance) >1000  && Math.abs(data.boatLaylineDistance) >1000 ){
							blinkTop=(data.lineDistance<0); titleTop=res.getString(R.string.title_lrng)+" ("+settings.formatter.getDistanceUnitsLong()+")"; valueTop=settings.formatter.formatDistanceLong(data.lineDistance); 
							blinkLeft=(data.pinLaylineDistance<0); valueLeft=settings.formatter.formatDistanceLong(data.pinLaylineDistance); 
							blinkRight=(data.boatLaylineDistance<0); valueRight=settings.formatter.formatDistanceLong(data.boatLaylineDistance);
						} else{
							blinkTop=(data.lineDistance<0); titleTop=res.getString(R.string.title_lrng)+" ("+settings.formatter.getDistanceUnitsShort()+")"; valueTop=settings.formatter.formatDistanceShort(data.lineDistance); 
							blinkLeft=(data.pinLaylineDistance<0); valueLeft=settings.formatter.formatDistanceShort(data.pinLaylineDistance); 
							blinkRight=(data.boatLaylineDistance<0); valueRight=settings.formatter.formatDistanceShort(data.boatLaylineDistance);
						}
					}else{
						 showExtras=false;
						 blinkTop=false; titleTop=""; valueTop="";
						 blinkLeft=false; valueLeft="";
						 blinkRight=false; valueRight="";
					}
				}
				// The map option is turned off only when InkBookSDK.isInkBook() returns true.
				if(InkBookSDK.isInkBook()){ showMap=false; }else{ showMap=true; }
				redraw();
		}
	}

	// reload settings and, on the map view, the chart
	public void reload(){
		// Settings are reloaded even while paused; only the map reload waits for the pause to end
		// and the map view to be active.
		settings.reload();
		if(!isPaused){
			if(view==1){ mapFragment.reloadMap(settings); }
		}
	}
}
