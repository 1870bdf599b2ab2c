/*
 * Shows a list of events parsed from a server response passed in by the caller, lets the user pick
 * one or create a new one, and returns the choice to the caller as the activity result. A click
 * opens one of three dialogs (new event, confirmation, admin confirmation) with request codes 0, 1
 * and 2. onActivityResult then either hands the new-event result straight back (simple
 * confirmation mode) or posts a registration to the create or register URL. The Post callback
 * turns the server reply into RESULT_OK or RESULT_CANCELED and finishes.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import items.ListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DialogEvents extends Activity {
	
	private RalreVo application;
	private Resources res;
	private Settings	settings;
	private Post registerRequest;
	
	public View listView;
	public View progressView;
	/**
	 * Parallel to events by index: admins.get(position) in the click handler relies on both lists
	 * getting an entry for the same lines in the same order.
	 */
	ArrayList<ListItem>	events;
	ArrayList<Integer>  admins;
	private String url_register = "";
	private String url_create = "";
	
	/**
	 * When true, only the new-event row reacts to clicks, and the new-event result is returned
	 * without contacting the server.
	 */
	private boolean simpleconfirmation = false;
	/**
	 * "0" marks the new-event row; on success the id is parsed with Integer.parseInt, so the
	 * success path needs numeric event ids.
	 */
	private String event_id 	= "0";
	private String event_name 	= "";
	private long event_timestamp = 0;
	
	/**
	 * Both start at 1 and are sent back as "start" and "route"; creating an event or confirming as
	 * admin sets them to 0, while the plain confirmation dialog supplies them.
	 */
	private int overwrite_start = 1;
	private int overwrite_route = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events); 
		
		application = (RalreVo)RalreVo.getContext();
		res = getResources();
		settings= new Settings(this);
		
		listView = findViewById(R.id.eventList);
		progressView = findViewById(R.id.progressBar);
		
		events = new ArrayList<ListItem>();
		admins = new ArrayList<Integer>();
		
		if (getIntent().hasExtra("simpleconfirmation")) {
			simpleconfirmation = getIntent().getBooleanExtra("simpleconfirmation",false);
		}
		
		if (getIntent().hasExtra("timestamp")) {
			event_timestamp = getIntent().getLongExtra("timestamp", 0);
		}
		
		if (getIntent().hasExtra("url_register")) {
			url_register = getIntent().getStringExtra("url_register");
		}
		
		if (getIntent().hasExtra("url_create")) {
			url_create = getIntent().getStringExtra("url_create");
		}
		
		// Parsing runs before the adapter is built, so the list is already filled when first
		// shown.
		if (getIntent().hasExtra("response")) {
			processResponse(getIntent().getStringExtra("response"));
		}
		
		ListAdapter adapter = new ListAdapter(this,events);
		ListView list = (ListView)listView;
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {				
				ListItem selected = (ListItem) adapter.getItemAtPosition(position);
				event_id = selected.id;
				event_name = selected.title;
				Log.d("Debug", "Selected: " + selected.id + " " + overwrite_start + " " + overwrite_route);
				if (simpleconfirmation) {
					// In this mode existing events are ignored; the suggested name is the event
					// label, then the boat name if one is set, then the caller's timestamp
					// formatted by settings.
					if (event_id.compareTo("0") == 0) {
						event_name = res.getString(R.string.event);
						if (settings.getString("boatname").equals("")) {
							event_name = event_name + " " + settings.formatter.formatDate(event_timestamp);
						} else {
							event_name = event_name + " " + settings.getString("boatname") + " " + settings.formatter.formatDate(event_timestamp);
						}
						createDialog();
					}
				} else {
					// Outside simple mode the suggested name uses the current date as yyyy-MM-dd
					// instead of the passed timestamp.
					if (event_id.compareTo("0") == 0) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						event_name = res.getString(R.string.event);
						if (settings.getString("boatname").equals("")) {
							event_name = event_name + " " + sdf.format(new Date());
						} else {
							event_name = event_name + " " + settings.getString("boatname") + " " + sdf.format(new Date());
						}
						createDialog();
					} else {
						// The admin flag comes from the sixth field of the event's line; 1 asks
						// for admin confirmation, any other value asks for the plain one.
						if (admins.get(position)==1) {
							confirmAdminDialog();
						} else {
							confirmDialog();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds both lists from newline-separated records of tab-separated fields: field 0 is the
	 * id, 1 the title, 3 the description, 4 the distance and the optional 5 an admin flag. For
	 * "12\tRace\tx\tHarbour\t3.5\t0" the row shows "Race" with "Harbour " plus 3.5 formatted as a
	 * distance, and admin flag 0. Lines with fewer than five fields are dropped from both lists,
	 * which keeps them aligned; a missing admin flag counts as 1.
	 */
	private void processResponse(String response)
	{
		Log.d("Track","processResponse" + response);
		
		String[] lines = response.split("\n");
		events.clear();
				
		// The first row is the new-event entry with id "0", and its admin flag 1 keeps position 0
		// aligned in admins.
		events.add(new ListItem("0",res.getString(R.string.newevent),res.getString(R.string.newevent_list_description),R.drawable.modern_add));
		admins.clear();
		admins.add(1);
		for (int idx=0; idx<lines.length; idx++) {
			String[] args = lines[idx].split("\t");
			if (args.length >= 5) {
				float distance = Float.parseFloat(args[4]);
				events.add(new ListItem(args[0],args[1],args[3] + " " + settings.formatter.formatDistanceFull(distance),R.drawable.modern_event));
				if (args.length >=6) {
					admins.add(Integer.parseInt(args[5]));
				} else {
					admins.add(1);
				}
			}
		}
		
		// Reveals the list and hides the progress view shown while waiting for the response.
		listView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void createDialog() {
		Bundle data = new Bundle();
		data.putString("name", event_name);
		Intent i = new Intent(this, DialogEventNew.class);
		i.putExtras(data);
		startActivityForResult(i,0);
	}
	
	private void confirmDialog() {
		Bundle data = new Bundle();
		data.putString("name", event_name);
		Intent i = new Intent(this, DialogEventConfirmation.class);
		i.putExtras(data);
		startActivityForResult(i,1);
	}
	
	private void confirmAdminDialog() {
		Bundle data = new Bundle();
		data.putString("name", event_name);
		Intent i = new Intent(this, DialogEventAdmin.class);
		i.putExtras(data);
		startActivityForResult(i,2);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes match those passed by createDialog (0), confirmDialog (1) and
		// confirmAdminDialog (2); a non-OK result leaves the list open for another choice.
		if (requestCode==0) {
			if (resultCode==RESULT_OK) {
				event_id = "0";
				event_name = data.getStringExtra("name");
				overwrite_start = 0;
				overwrite_route = 0;
				// In simple mode the new-event dialog's extras, including the chosen name, become
				// this activity's result unchanged.
				if (simpleconfirmation) {
					Intent intent=new Intent();
			        intent.putExtras(data);
			        setResult(RESULT_OK, intent);
			        finish();
				} else {
					registerPost(url_create);
				}
			}
		} else if (requestCode==1) {
			if (resultCode==RESULT_OK) {
				// Missing extras default to 0.
				overwrite_start = data.getIntExtra("start", 0);
				overwrite_route = data.getIntExtra("route", 0);
				registerPost(url_register);
			}
		} else if (requestCode==2) {
			if (resultCode==RESULT_OK) {
				// CONFIRMED AS ADMIN
				overwrite_start = 0;
				overwrite_route = 0;
				registerPost(url_register);
			}			
		}
	}
	
	/**
	 * Hides the list behind the progress view and posts key, tab, value lines: boat name, event
	 * id, event name and the last known position formatted by settings. The reply arrives through
	 * the anonymous Post's Callback in registerPostCallback.
	 */
	private void registerPost(String url) {
		setTitle(res.getString(R.string.trackregistration));
		
		listView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		
		Location	loc = application.getLastLocation();
		
		String data = "";
		
		data += "BN\t" + settings.getString("boatname") + "\n";
		data += "EV\t" + event_id + "\n";
		data += "EN\t" + event_name + "\n";
		data += "LA\t" + settings.formatter.formatDouble8(loc.getLatitude()) + "\n";
		data += "LO\t" + settings.formatter.formatDouble8(loc.getLongitude()) + "\n";
		
		registerRequest = new Post(this, data, url) {
			public void Callback(String response) {
				registerPostCallback(response);
			}
		};
		registerRequest.execute();
	}
	
	private void registerPostCallback(String response) {
		// A 200 reply whose text contains "error" in any letter case is shown to the user, and
		// either button then cancels; any other 200 reply returns the event and the server text as
		// RESULT_OK.
		if (registerRequest.status == 200) {
			if (response.toLowerCase().contains("error")) {
				@SuppressWarnings("unused")
				DialogMessage errorMessage = new DialogMessage(this, response, res.getString(R.string.ok), res.getString(R.string.cancel), null) { 
					public void Callback(Bundle data) {
						Intent intent=new Intent();
						setResult(RESULT_CANCELED, intent);
						finish();
					}
					public void CancelCallback() {
						Intent intent=new Intent();
						setResult(RESULT_CANCELED,intent);
						finish();
					}
				};
			} else {
				Bundle data = new Bundle();
				data.putInt("id", Integer.parseInt(event_id));
				data.putString("name", event_name);
				data.putInt("start", overwrite_start);
				data.putInt("route", overwrite_route);
				data.putString("response", response);
				
				Intent intent=new Intent();
		        intent.putExtras(data);
		        setResult(RESULT_OK, intent);
		        finish();
			}
		} else { // ERROR HTTP
			// A non-200 status returns RESULT_CANCELED with a generic track error message for the
			// caller.
			Bundle data = new Bundle();
			data.putString("errormessage", res.getString(R.string.trackerror));
			
			Intent intent=new Intent();
	        intent.putExtras(data);
	        setResult(RESULT_CANCELED, intent);
	        finish();
		}
	}
}
