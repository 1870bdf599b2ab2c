/*
 * Shows the saved route as a list of rows: the start line, each mark in order, an add row and the
 * finish line. From that list the user can add, edit, copy, reorder, remove, upload or download
 * route items. Each edit changes the in-memory route, saves it through Settings and then calls
 * reloadRoute, which reads the route back, hands it to a Navigator and rebuilds the rows. Adding
 * and editing run DialogRouteItem with startActivityForResult, and onActivityResult turns the
 * returned bundle into a RouteItem. Rows carry route indexes as ids so getIndex can map them back,
 * and the current leg is highlighted and changed through service messages.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import items.Formulas;
import items.ListItem;
import items.Navigator;
import items.Polar;
import items.RouteItem;
import items.Vector;

import java.util.ArrayList;
import java.util.Date;

public class DialogRoute extends Activity {
	private RalreVo application;
	private Settings settings;
	private Resources res;
	/**
	 * Built only when the saved polar data is a non-empty string; while it stays null,
	 * getDescriptionWind prints the true wind angle alone.
	 */
	private Polar polar = null;
	private Button btnOptions;
	private Navigator navigator = new Navigator();
	/**
	 * Local copy of the saved route, replaced on every reloadRoute; index 0 is the start line and
	 * the last index is the finish line.
	 */
	private ArrayList<RouteItem> route;
	/**
	 * Route index of the current leg, or -1 until onCreate reads it from the service data;
	 * reloadRoute marks the row with this index as next.
	 */
	private int legIndex = -1;
	/**
	 * Map bundle received from the caller, passed on unchanged to every DialogRouteItem this
	 * screen opens.
	 */
	private Bundle mapData;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to decide whether the
	 * result is inserted as a new item or replaces an existing one.
	 */
	public static final int ROUTE_NEW = 0;
	public static final int ROUTE_EDIT = 1;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	application = (RalreVo)RalreVo.getContext();
    	settings = new Settings(this);
    	res = getResources();
    	navigator.setResources(res);
    	
        if (settings.polardata.compareTo("") != 0)
			polar = new Polar(settings.polardata);
		else
			polar = null;
        
        // Read before the list is built so that the first reloadRoute already highlights the
        // service's current leg.
        legIndex = application.getServiceData().legIndex;

    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.marks);
    	
    	ListView list = (ListView)findViewById(R.id.marksList);
    	registerForContextMenu(list);
    	
    	btnOptions = (Button)findViewById(R.id.btnOptions);
    	// The options button opens the same context menu it is registered for, so its items arrive
    	// in onContextItemSelected.
    	btnOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openContextMenu(btnOptions);
			}
    	});
    	registerForContextMenu(btnOptions);
    	
    	// With a map bundle it is kept for the item dialogs; without one the footer view is made
    	// visible.
    	if (getIntent().hasExtra("map"))
    		mapData = getIntent().getBundleExtra("map");
    	else
    		findViewById(R.id.foot).setVisibility(View.VISIBLE);
    	
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		// Row ids are route indexes as strings, except for the named start, finish and add
    		// rows, so each named id is first translated to a route index.
    		public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
    			ListItem item = (ListItem)adapter.getItemAtPosition(position);
    			if (item.id.equals("new"))
    				onItemAdd();
    			else if (item.id.equals("start")) {
    				onItemEdit(0);
    			}
    			else if (item.id.equals("finish")) {
    				onItemEdit(route.size()-1);
    			}
    			else
    				onItemEdit(Integer.parseInt(item.id));
    		}
    	});
    	
    	reloadRoute();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Binding here and unbinding in onPause keeps the service bound only while this screen is
    	// in front; the route is reloaded because it may have been changed while away.
    	application.doBindService();
    	reloadRoute();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	application.doUnbindService();
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflate = getMenuInflater();
    	inflate.inflate(R.menu.nomap_options, menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Same items as the options button menu, handled in one place.
    	return onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	MenuInflater inflate = getMenuInflater();
    	// The options button gets the general menu, while list rows get the per-item route menu.
    	if (v == btnOptions) {
    		inflate.inflate(R.menu.nomap_options, menu);
    	}
    	else {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    		ListView list = (ListView)findViewById(R.id.marksList);
    		ListItem item = (ListItem)list.getItemAtPosition(info.position);
    		if (item.id.equals("new"))
    			return;
    		else if (item.id.equals("start") || item.id.equals("finish")) {
    			inflate.inflate(R.menu.route_context, menu);
				menu.findItem(R.id.miMoveUp).setEnabled(false);
				menu.findItem(R.id.miMoveDown).setEnabled(false);
				menu.findItem(R.id.miRemove).setEnabled(false);
    		}
    		else {
        		inflate.inflate(R.menu.route_context, menu);
        		menu.findItem(R.id.miMoveUp).setEnabled(true);
        		menu.findItem(R.id.miMoveDown).setEnabled(true);
        		// Row "1" is the first mark after the start and row size-2 is the last before the
        		// finish, so disabling these moves keeps marks between the ends; for a route of 5
        		// items, row "3" has Move down disabled.
        		if (item.id.equals("1"))
        			menu.findItem(R.id.miMoveUp).setEnabled(false);
        		if (item.id.equals(Integer.toString(route.size()-2)))
        			menu.findItem(R.id.miMoveDown).setEnabled(false);

    		}
    		
    	}
    }
    
    /**
     * Turns a row id back into a route index, e.g. "finish" in a 4-item route gives 3 and "2"
     * gives 2; the add row's id "new" must never reach here.
     */
    private int getIndex(String _id) {
    	if (_id.equals("start"))
    		return 0;
    	else if (_id.equals("finish"))
    		return route.size()-1;
    	else return Integer.parseInt(_id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	super.onContextItemSelected(item);
    	
		// Only the cases that use a list row read menuInfo.position; add, remove all, upload and
		// download don't touch it, so they also work from the options menu and the button.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		ListView list = (ListView)findViewById(R.id.marksList);
		ListItem li;
		
    	switch (item.getItemId()) {
    		case R.id.miAddNew:
    			onItemAdd();
    			break;
    			
    		case R.id.miGotoMark:
    			li = (ListItem)list.getItemAtPosition(menuInfo.position);
    			// The list is rebuilt afterwards so the highlighted row follows the new leg.
    			onGotoMark(getIndex(li.id));
    			reloadRoute();
    			break;
    			
    		case R.id.miEdit:
    			li = (ListItem)list.getItemAtPosition(menuInfo.position);
    			onItemEdit(getIndex(li.id));
    			break;
    			
    		case R.id.miCopy:
    			li = (ListItem)list.getItemAtPosition(menuInfo.position);
    			onItemCopy(getIndex(li.id));
    			break;
    			
    		case R.id.miMoveUp:
    			li = (ListItem)list.getItemAtPosition(menuInfo.position);
    			onItemUp(getIndex(li.id));
    			break;
    			
    		case R.id.miMoveDown:
    			li = (ListItem)list.getItemAtPosition(menuInfo.position);
    			onItemDown(getIndex(li.id));
    			break;
    			
    		case R.id.miRemove:
    			li = (ListItem)list.getItemAtPosition(menuInfo.position);
    			onItemRemove(getIndex(li.id));
    			break;
    				
    		case R.id.miRemoveAll:
    			onItemRemoveAll();
    			break;
    				
    		case R.id.miDownloadAll:
    			onRouteDownloadAll();
    			break;

    		case R.id.miUploadAll:
    			onRouteUploadAll();
    			break;

    		default:
    			return super.onContextItemSelected(item);    					
    	}
    	
		return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Bundle bdl;
    	RouteItem item;
    	switch (requestCode) {
    		case ROUTE_NEW:
    			// The returned type string is mapped to the stored code: left 1, right 2, gates 0,
    			// with the unused side set to -1.
    			if (resultCode == RESULT_OK) {
    				bdl = data.getExtras();
    				item = new RouteItem();
    				String type = bdl.getString("type");
    				if (type.equals("left")) {
    					item.setType(1);
    					item.setLeftIndex(bdl.getInt("left"));
    					item.setRightIndex(-1);
    				}
    				else if (type.equals("right")) {
    					item.setType(2);
    					item.setLeftIndex(-1);
    					item.setRightIndex(bdl.getInt("right"));
    				}
    				else if (type.equals("gates")) {
    					item.setType(0);
    					item.setLeftIndex(bdl.getInt("left"));
    					item.setRightIndex(bdl.getInt("right"));
    				}
    				
					// A new item goes just before the finish; for [start, A, finish] the index is
					// 2 and the route becomes [start, A, new, finish].
					int index = route.size()-1;
					route.add(index, item);
					settings.saveRoute(route);
					
    				// When the dialog asks for it, the new item becomes the current leg right
    				// away.
    				if (bdl.getBoolean("next",false))
    					onGotoMark(index);

    				reloadRoute();
    			}
    			break;
    						
    		case ROUTE_EDIT:
    			if (resultCode == RESULT_OK) {
    				bdl = data.getExtras();
    				item = new RouteItem();
    				String type = bdl.getString("type");
    				if (type.equals("left")) {
    					item.setType(1);
    					item.setLeftIndex(bdl.getInt("left"));
    					item.setRightIndex(-1);
    				}
    				else if (type.equals("right")) {
    					item.setType(2);
    					item.setLeftIndex(-1);
    					item.setRightIndex(bdl.getInt("right"));
    				}
    				else if (type.equals("gates")) {
    					item.setType(0);
    					item.setLeftIndex(bdl.getInt("left"));
    					item.setRightIndex(bdl.getInt("right"));
    				}
    				
    				// The index is the one onItemEdit sent, and it is only applied if it still
    				// falls inside the current route.
    				int index = bdl.getInt("index");
    				if (index<route.size()) {
    					route.set(index, item);
						settings.saveRoute(route);
    				}
    				
    				if (bdl.getBoolean("next",false))
    					onGotoMark(index);

    				reloadRoute();
    			}
    			break;
    	}
    }
    
    /**
     * The service is asked, with the same route index both times, first to reload its marks and
     * then to set its leg; the local legIndex is updated so the list can be redrawn without
     * waiting for the service.
     */
    private void onGotoMark(int route_index) {
    	legIndex = route_index;
    	application.doServiceMessage(RalreVoService.REQUEST_RELOADMARKS, route_index, null);
    	application.doServiceMessage(RalreVoService.REQUEST_SETLEG, route_index, null);
    	reloadRoute();
    }
    
    private void onItemUp(int index) {
    	// The guard stops index 0 from being swapped with -1; the menu already keeps the start
    	// from moving.
    	if (index>0) {
    		// Exchange routeitems
    		RouteItem itemup = route.get(index-1);
    		RouteItem itemdown = route.get(index);
    		route.set(index-1,itemdown);
    		route.set(index,itemup);
    		// Save new route
			settings.saveRoute(route);
			// Update view
    		reloadRoute();
    	}
    }
    
    private void onItemDown(int index) {
    	// The guard stops the last item from being swapped past the end of the list.
    	if (index<route.size()-1) {
    		// Exchange routeitems
    		RouteItem itemup = route.get(index);
    		RouteItem itemdown = route.get(index+1);
    		route.set(index,itemdown);
    		route.set(index+1,itemup);
    		// Save new route
			settings.saveRoute(route);
			// Update view
    		reloadRoute();
    	}
    }
    
    private void onItemAdd() {
    	Bundle bdl = new Bundle();
		bdl.putString("type", "left");
		// Both sides start at -1, which the stored items also use for a side that is not set.
		bdl.putInt("left", -1);
		bdl.putInt("right", -1);
		
		if (mapData != null)
			bdl.putBundle("map", mapData);
		
		Intent intent = new Intent(this, DialogRouteItem.class);
		intent.putExtras(bdl);
		startActivityForResult(intent, DialogRoute.ROUTE_NEW);
    }
    
    private void onItemEdit(int index) {
		RouteItem item = route.get(index);
		item.Debug("onItemEdit " + index);
		
		Bundle bdl = new Bundle();
		bdl.putInt("index", index);
		// Tells the dialog which kind of item it is editing: the current leg, the start line or
		// the finish line.
		if (index == legIndex) bdl.putBoolean("next", true);
		if (index == 0)
			bdl.putBoolean("start", true);
		else if (index == route.size()-1)
			bdl.putBoolean("finish", true);
		
		
		// The stored type code is turned back into the string that onActivityResult reads: 1 is
		// left, 2 is right, and anything else is gates.
		if (item.getType()==1)
			bdl.putString("type", "left");
		else if (item.getType()==2)
			bdl.putString("type", "right");
		else
			bdl.putString("type", "gates");
		bdl.putInt("left", item.getLeftIndex());
		bdl.putInt("right", item.getRightIndex());
		
		if (mapData != null)
			bdl.putBundle("map", mapData);
		
		Intent intent = new Intent(this, DialogRouteItem.class);
		intent.putExtras(bdl);
		startActivityForResult(intent, DialogRoute.ROUTE_EDIT);
    }
    
    private void onItemCopy(int index) {
    	RouteItem item = route.get(index);
    	// A new RouteItem gets the type and both marks with their indexes, and is inserted before
    	// the finish like a newly added item.
    	RouteItem newitem = new RouteItem();
    	newitem.setType(item.getType());
    	newitem.setLeftMark(item.getLeftIndex(), item.getLeftMark());
    	newitem.setRightMark(item.getRightIndex(), item.getRightMark());

    	route.add(route.size()-1, newitem);
		settings.saveRoute(route);

    	reloadRoute();
    }
    
    private void onItemRemove(int index) {
    	Bundle bdl = new Bundle();
    	// The index travels in the bundle and comes back to Callback, so it is removed only
    	// through the confirmation dialog.
    	bdl.putInt("index",index);
    	
    	new DialogMessage(this, 
				res.getString(R.string.confirmation_removemark),
				res.getString(R.string.ok),res.getString(R.string.cancel),bdl)
		{
			public void Callback(Bundle data) {
				onItemRemoveCallback(data.getInt("index"));
			}
		};
    }

    private void onItemRemoveCallback(int index) {
		route.remove(index);
		settings.saveRoute(route);
		reloadRoute();
    }

    private void onItemRemoveAll() {
    	new DialogMessage(this, 
    			res.getString(R.string.confirmation_removeallmarks),
    			res.getString(R.string.ok),res.getString(R.string.cancel),null)
    	{
    		public void Callback(Bundle data) {
    			onItemRemoveAllCallback();
    		}
    	};
    }

    private void onItemRemoveAllCallback() {
		// An empty list is saved, so the next reloadRoute shows no rows at all, not even start,
		// finish or the add row.
		route = new ArrayList<RouteItem>();
		settings.saveRoute(route);
		reloadRoute();
    }
    
    private void onRouteUploadAll() {
		Intent intent = new Intent(this, DialogUploadMark.class);
		intent.putExtra("action", "upload");
		intent.putExtra("list", "route");
		startActivity(intent);
    }
    
    private void onRouteDownloadAll() {
		Intent intent = new Intent(this, DialogUploadMark.class);
		intent.putExtra("action", "download");
		intent.putExtra("list", "route");
		startActivity(intent);
    }
        
    public void reloadRoute() {
    	Log.d("marks", "reloadRoute");
    	int i=0;
    	// Always reread from Settings, so the list reflects what was saved rather than the
    	// in-memory copy; the result may be null, which leaves the list empty.
    	route = settings.loadRoute();
    	navigator.loadRoute(route, null);
    	RouteItem item;
    	Boolean next = false;
    	ArrayList<ListItem> data = new ArrayList<ListItem>();
    	
    	ListItem li;
    	
    	if (route != null) {
	    	for (i=0; i<route.size(); i++) {
	    		item = route.get(i);
	    		next = false;
	    		if (i != legIndex) {
	    			Log.d("leg", i + " != " + legIndex);
	    			next = false;
	    		}
	    		else {
	    			Log.d("leg", i + " = " + legIndex);
	    			next = true;
	    		}
	    		
	    		String name = navigator.getLegName(i);
	    		String description = navigator.getLegType(i) + " " + getDescription(i);

	    		if (i==0) {
			    	li = new ListItem("start", name, description, R.drawable.modern_line, next);
					data.add(li);
	    		}
	    		else if (i==(route.size()-1)) {
			    	li = new ListItem("new", res.getString(R.string.addnewmark),
			    			res.getString(R.string.addnewmarkdescription), R.drawable.modern_add);
					data.add(li);
			    	li = new ListItem("finish", name, description, R.drawable.modern_line, next);
					data.add(li);
	    		}
	    		else {
					// Icon follows the stored type code: 1 left rounding, 2 right rounding,
					// anything else gates.
					if (item.getType()==1)
						li = new ListItem(Integer.toString(i), name, description, R.drawable.modern_leftrounding, next);
					else if (item.getType()==2)
						li = new ListItem(Integer.toString(i), name, description, R.drawable.modern_rightrounding, next);
					else
						li = new ListItem(Integer.toString(i), name, description, R.drawable.modern_gates, next);
					data.add(li);
	    		}
	    	}
    	}
		
		ListAdapter adapter = new ListAdapter(this, data);
		ListView list = (ListView)findViewById(R.id.marksList);
		list.setAdapter(adapter);
    }

    private String getDescription(int index) {
    	String ret="";
    	if (index<route.size()) {
			if (index==0) {
		    	Location start = navigator.getStartPinLocation();    		
		    	Location boat = navigator.getStartBoatLocation();
		    	if (start!=null && boat!=null) {
		        	// Calculate line compass bearing
		        	float azimuth = boat.bearingTo(start) + 90;
		        	float bearing = Formulas.angleToDirection(azimuth);
		        	// A heading setting of 0 shows the true bearing; any other value subtracts the
		        	// local magnetic declination, e.g. bearing 100 with declination 3 shows 97.
		        	// The wind text below always uses the true bearing.
		        	if (settings.heading==0) {
						int rounded = Math.round(bearing);
						ret += " " + rounded + res.getString(R.string.symbol_degrees);
		        	}
		        	else {
			        	GeomagneticField gmf = new GeomagneticField(
		    					(float)boat.getLatitude(),
		    					(float)boat.getLongitude(),
		    					0.0f,
		    					new Date().getTime());
			        	float diff = gmf.getDeclination();
		    			int rounded = Math.round(Formulas.angleToDirection(bearing - diff));
		    			ret += " " + rounded + res.getString(R.string.symbol_degrees);
		        	}

		        	ret += getDescriptionWind(bearing);
		    	}
		    	else {
			    	ret += " ---" + res.getString(R.string.symbol_degrees);
		    	}
			}
			else {
				// For any other item, the leg runs from the previous item to this one; if either
				// location is missing, placeholders are shown for both bearing and distance.
				Location current = navigator.getFavoriteLocation(index-1);
				Location next = navigator.getFavoriteLocation(index);
				if (current!=null && next!=null) {
					float bearing = Formulas.angleToDirection(current.bearingTo(next));
		    		
		        	if (settings.heading==0) {
						int rounded = Math.round(bearing);
						ret += " " + rounded + res.getString(R.string.symbol_degrees);
		        	}
		        	else {
			        	GeomagneticField gmf = new GeomagneticField(
		    					(float)current.getLatitude(),
		    					(float)current.getLongitude(),
		    					0.0f,
		    					new Date().getTime());
			        	float diff = gmf.getDeclination();
		    			int rounded = Math.round(Formulas.angleToDirection(bearing - diff));
		    			ret += " " + rounded + res.getString(R.string.symbol_degrees);
		        	}
		    		
					float dist = Formulas.getDistance(current, next);
					ret += " " + settings.formatter.formatDistance(dist) + settings.formatter.getDistanceUnits(dist); 
					
		        	ret += getDescriptionWind(bearing);
				}
				else {
			    	ret += " ---" + res.getString(R.string.symbol_degrees);
			    	ret += " --.-" + settings.formatter.getDistanceUnits(0.0);
				}
			}
    	}
		return ret;
    }
    
    private String getDescriptionWind(float bearing) {
    	String ret = "";
      	// The angle is handled as signed: its sign picks the tack and its size is compared with
      	// the polar angles.
      	float twa = Formulas.getShift(bearing, application.getServiceData().trueWind.direction);
      	float tws = application.getServiceData().trueWind.speed;
      	
    	if (polar != null) {
			float beat_angle = polar.getBeatAngle(tws);
			float jibe_angle = polar.getJibeAngle(tws);
			
			// Courses closer to the wind than the beat angle are sailed at the beat angle, and
			// courses deeper than the jibe angle at the jibe angle, keeping the sign; e.g. with a
			// beat angle of 42, -30 becomes -42 and is labelled beating.
			if (Math.abs(twa)<=beat_angle) {
				ret += " " + res.getString(R.string.beating);
				twa = (twa>0) ? beat_angle : 0 - beat_angle;
			}
			else if (Math.abs(twa)>=jibe_angle) {
				ret += " " + res.getString(R.string.running);
				twa = (twa>0) ? jibe_angle : 0 - jibe_angle;
			}
			else {
				ret += " " + res.getString(R.string.reaching);
			}
			
    		// Positive angles get an explicit plus sign; negative ones already print their minus,
    		// and 0 prints with no sign.
    		if (twa>0)
    			ret += "\nTWA +" + Math.round(twa) + "\u00B0 ";
    		else
    			ret += "\nTWA " + Math.round(twa) + "\u00B0 ";

    		// Boat speed is looked up in the polar for the clamped angle and wind speed, then
    		// combined with the true wind vector to give the apparent wind angle and speed.
    		float bs = polar.getValue(Math.abs(twa), tws);
    		Vector aw = new Vector(twa, tws);
    		Vector awp = Formulas.getSum(bs, aw);
    		float awa = Formulas.getShift(0, awp.angle);

			if (awa>0)
				ret += "AWA +" + Math.round(awa) + "\u00B0 ";
			else
				ret += "AWA " + Math.round(awa) + "\u00B0 ";
			
			ret += "AWS " + settings.formatter.formatSpeed(awp.speed) + settings.formatter.getSpeedUnits();    		
    	}
    	else {
	    	// Without a polar no point of sail or apparent wind can be worked out, so only the
	    	// unclamped true wind angle is shown.
	    	if (twa>0)
	    		ret += "\nTWA +" + Math.round(twa) + "\u00B0";
	    	else
	    		ret += "\nTWA " + Math.round(twa) + "\u00B0";
    	}
    	
    	return ret;
    }    
}
