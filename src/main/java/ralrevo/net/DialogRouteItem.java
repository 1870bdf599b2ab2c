/*
 * Activity for editing one leg of a route. It lets the user pick the leg type (left rounding,
 * right rounding or gates, or a single start or finish line) and choose its left and right marks
 * from the stored mark list. onCreate reads the caller's extras, builds the type spinner and wires
 * the widgets, and reload fills both mark spinners from Settings. The left and right buttons open
 * DialogCoordinates to create or edit a mark; onActivityResult stores the returned mark and saves
 * the whole list. onSave writes the choices back into the received bundle. For a start leg,
 * updateStartFields adds distances measured from the last known location.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import items.Formulas;
import items.ListItem;
import items.MarkItem;

import java.util.ArrayList;

public class DialogRouteItem extends Activity {
	
	private RalreVo application;
	private Resources res;
	private Settings settings;
	
	// data package, map
	private Bundle data;
	/**
	 * Map state from the caller, forwarded to the coordinate dialog; it stays null when the intent
	 * has no "map" extra.
	 */
	private Bundle mapData;
	
	// mark list
	private ArrayList<MarkItem> marks;
	/**
	 * Spinner rows: index 0 is the "undefined" row with id "-1", and row i+1 stands for
	 * marks.get(i) with id Integer.toString(i).
	 */
	private ArrayList<ListItem> marksLeft;
	private ArrayList<ListItem> marksRight;
	
	// mark types
	public static final int MARK_LEFT = 1;
	public static final int MARK_RIGHT = 2;
	public static final int TACK_LEFT = 3;
	public static final int TACK_RIGHT = 4;
	
	// marks
	private boolean start = false;
	private boolean finish = false;
	
	// parameters
	private boolean next = false;
	private String type = "left";
	private int left = -1;
	private int right = -1;

	// views
	private Spinner inputType;
	private Spinner inputLeft;
	private Spinner inputRight;

	private CheckBox checkNext;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_item);

        application = (RalreVo) RalreVo.getContext();
        res = getResources();

    	// actions
    	data = getIntent().getExtras();
    	settings = new Settings(this);
    	
    	// map data
    	if(getIntent().hasExtra("map"))
    		mapData = getIntent().getBundleExtra("map");
    
    	start = data.getBoolean("start", false);
    	finish = data.getBoolean("finish", false);

    	// parameters
    	next = data.getBoolean("next", false);
    	type = data.getString("type");
    	// Bundle.getInt returns 0 for a missing key, so a caller that omits "left" or "right" gets
    	// the first stored mark preselected, not the undefined row.
    	left = data.getInt("left");
    	right = data.getInt("right");

    	// leg type
    	inputType = (Spinner) findViewById(R.id.inputType);
		ArrayList<ListItem> items1 = new ArrayList<ListItem>();
    	
		// Start and finish legs offer only the single "gates" entry, so the type spinner then has
		// exactly one item, at position 0.
		if(start) {
			items1.add(new ListItem("gates", res.getString(R.string.start_mark_long), res.getString(R.string.start_mark_description), R.drawable.modern_line));
		} else if(finish) {
			items1.add(new ListItem("gates", res.getString(R.string.finish_mark_long), res.getString(R.string.finish_mark_description), R.drawable.modern_line));
		} else {
			items1.add(new ListItem("left", res.getString(R.string.left_mark_long), res.getString(R.string.left_mark_description), R.drawable.modern_leftrounding));
			items1.add(new ListItem("right", res.getString(R.string.right_mark_long), res.getString(R.string.right_mark_description), R.drawable.modern_rightrounding));
			items1.add(new ListItem("gates", res.getString(R.string.gate_mark_long), res.getString(R.string.gate_mark_description), R.drawable.modern_gates));
		}

		ListAdapter adapterType = new ListAdapter(this, R.layout.item_dropdown, items1);
		inputType.setAdapter(adapterType);
		inputType.setSelection(adapterType.getPosition(type));
		
		// Each selection goes to onSelectType, which shows or hides the left and right mark rows.
		inputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    	ListItem selected = (ListItem)adapter.getItemAtPosition(position);
		        onSelectType(selected.id);
		   }
		   public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// left mark
		inputLeft = (Spinner) findViewById(R.id.inputLeft);
		inputLeft.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    	ListItem selected = (ListItem)adapter.getItemAtPosition(position);
		        // Row ids are decimal mark indices or "-1", so the undefined row sets left back to
		        // -1.
		        onSelectLeft(Integer.parseInt(selected.id));
		   }
		   public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// right mark
		inputRight = (Spinner) findViewById(R.id.inputRight);
		inputRight.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
		    	ListItem selected = (ListItem)adapter.getItemAtPosition(position);
		        onSelectRight(Integer.parseInt(selected.id));
		   }
		   public void onNothingSelected(AdapterView<?> arg0) {}
		});
        // next
        
        checkNext = (CheckBox) findViewById(R.id.checkNext);
		// The listener only updates the field; the value reaches the caller only when onSave runs.
		checkNext.setChecked(next);
		checkNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				next = isChecked;
			}
		});

		// load marks
		reload();

		// save button
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		onSave();
        	}
        });
        
        // cancel button
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
      		  Intent resultIntent = new Intent();
      		  setResult(RESULT_CANCELED, resultIntent);
      		  finish();        		
        	}
        });
        
        // left button
        Button btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The default name counts on from the list size, e.g. with 3 stored marks a new
        		// mark is named with " 4".
        		MarkItem mark = new MarkItem(res.getString(R.string.mark) + " " + (marks.size()+1));

        		// old place
        		if(left >= 0 && left < marks.size()) {
        			mark = marks.get(left);
        		}
        		
               	Bundle data = mark.getBundle();
            	// The mark's bundle is reused as the dialog's extras, with the map state added
            	// when present.
            	if(mapData != null) data.putBundle("map", mapData);
            	
        		// coordinate dialog
        		Intent intent = new Intent(DialogRouteItem.this, DialogCoordinates.class);
        		intent.putExtras(data);
        		startActivityForResult(intent, MARK_LEFT);
        	}
        });
        
        // right button
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Same flow as the left button, but keyed on right and on MARK_RIGHT.
        		MarkItem mark = new MarkItem(res.getString(R.string.mark) + " " + (marks.size()+1));

        		// old place
        		if(right >= 0 && right < marks.size()) {
        			mark = marks.get(right);
        		}
        		
               	Bundle data = mark.getBundle();
            	if(mapData != null) data.putBundle("map", mapData);

            	// coordinate dialog
        		Intent intent = new Intent(DialogRouteItem.this, DialogCoordinates.class);
        		intent.putExtras(data);
        		startActivityForResult(intent, MARK_RIGHT);
        	}
        });

        if(start) {
            updateStartFields();
        }
	}

	/**
	 * The Activity calls onActivityResult before onResume, so this reload rebuilds both spinners
	 * from the just-saved list and reselects the current left and right indices.
	 */
	protected void onResume(){
	    super.onResume();

	    // application
	    application.doBindService();
	    reload();
	}

	/**
	 * Pairs with the bind in onResume, so the service is bound only while the dialog is in the
	 * foreground.
	 */
	protected void onPause() {
	    super.onPause();
		application.doUnbindService();
	}

	// type selected
	private void onSelectType(String newType) {
		type = newType;
		Log.d("Type", type);
		
		View left = findViewById(R.id.layoutLeft);
		View right = findViewById(R.id.layoutRight);
		
		if(type.equals("left")) {
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.GONE);
		} else if(type.equals("right")) {
			left.setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);
		} else if(type.equals("gates")) {
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
		}
	}

	// left mark
	private void onSelectLeft(int newLeft) {
		// For a start leg, a new mark changes the start-line length, so the titles are recomputed.
		left = newLeft;
		if(start) updateStartFields();
	}

	// right mark
	private void onSelectRight(int newRight) {
		right = newRight;
		if(start) updateStartFields();
	}
	
	// done
	private void onSave () {
		Log.d("save", "L"+left+" R"+right);

		data.putString("type", type);
		data.putInt("left", left);
		data.putInt("right", right);
		data.putBoolean("next", next);

		Intent resultIntent = new Intent();
		resultIntent.putExtras(data);
		setResult(RESULT_OK, resultIntent);
		finish();	
	}

    /**
     * For either side, a returned mark is appended when that side has no mark, e.g. with 3 marks
     * and left == -1 it goes to index 3 and left becomes 3. Otherwise it replaces the mark at that
     * index. An index at or past the end changes nothing, but the list is still saved. A cancelled
     * dialog saves nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        MarkItem mark;
        Bundle extras;
        
        switch(requestCode) {
        case MARK_LEFT:
            if (resultCode == RESULT_OK) {
        		extras = intent.getExtras();
        		
        		// new place
        		if(left == -1) {
                    mark = new MarkItem(extras);
            		marks.add(mark);
            		left = marks.size()-1;
            	
        		// edit place
        		} else if(left < marks.size()) {
                    mark = new MarkItem(extras);
                    marks.set(left, mark);
        		}
            	
            	// save changes
        		settings.saveMarks(marks);
            }
            break;
            

        case MARK_RIGHT:
            if (resultCode == RESULT_OK) {
        		extras = intent.getExtras();
        		
        		// new place
        		if(right == -1) {
                    mark = new MarkItem(extras);
            		marks.add(mark);
            		right = marks.size()-1;
            	
        		// edit place
        		} else if(right < marks.size()) {
                    mark = new MarkItem(extras);
                    marks.set(right, mark);
        		}
            	
            	// save changes
            	settings.saveMarks(marks);
            }
            break;
        }

	}
	
	// add all stored places
	private void reload() {	    	

		// marks list
		marks = settings.loadMarks();

        // combo adapters
		marksLeft = new ArrayList<ListItem>();
		if(start || finish) {
			// Start and finish legs use pin and boat icons, since their two marks are a pin end
			// and a boat end; normal legs use rounding-mark icons.
			marksLeft.add(new ListItem("-1", res.getString(R.string.undefined_mark), res.getString(R.string.left_mark_select), R.drawable.modern_pin_undefined));
		} else {
			marksLeft.add(new ListItem("-1", res.getString(R.string.undefined_mark), res.getString(R.string.left_mark_select), R.drawable.modern_mark_undefined));
		}

		if(marks != null) {
			for(int i = 0; i < marks.size(); i++) {
				MarkItem mark = marks.get(i);

				int icon = R.drawable.modern_leftmark;
				if(start || finish) icon = R.drawable.modern_pin;
				
				// The row subtitle shows the mark's coordinates, and the id is the plain list
				// index that the spinner listener parses back.
				marksLeft.add(new ListItem(Integer.toString(i), mark.getName(), settings.formatter.formatCoordinatesFull(mark.getLatitude(), mark.getLongitude()), icon));
			}
		}

		ListAdapter adapterLeft = new ListAdapter(this, R.layout.item_dropdown, marksLeft);
		inputLeft.setAdapter(adapterLeft);
		// The row is looked up by id string, so left == -1 reselects the undefined row.
		inputLeft.setSelection(adapterLeft.getPosition(Integer.toString(left)));
		
		// right combo 
		marksRight = new ArrayList<ListItem>();
		if(start || finish) {
			marksRight.add(new ListItem("-1", res.getString(R.string.undefined_mark), res.getString(R.string.right_mark_select), R.drawable.modern_boat_undefined));
		} else {
			marksRight.add(new ListItem("-1", res.getString(R.string.undefined_mark), res.getString(R.string.right_mark_select), R.drawable.modern_mark_undefined));
		}
		if(marks != null) {
			for(int i = 0; i < marks.size(); i++) {
				MarkItem mark = marks.get(i);
				
				int icon = R.drawable.modern_rightmark;
				if(start || finish) icon = R.drawable.modern_boat;

				marksRight.add(new ListItem(Integer.toString(i), mark.getName(), settings.formatter.formatCoordinatesFull(mark.getLatitude(), mark.getLongitude()), icon));
			}
		}

		ListAdapter adapterRight = new ListAdapter(this, R.layout.item_dropdown, marksRight);
		inputRight.setAdapter(adapterRight);
		inputRight.setSelection(adapterRight.getPosition(Integer.toString(right)));

		Log.d("reload", "L"+left+" R"+right);
		if(start) updateStartFields();
	}
	
	// update fields
	private void updateStartFields() {
		Log.d("start", "update");

        MarkItem leftMark;
        if(left >= 0 && left < marks.size()) leftMark = marks.get(left);
        else leftMark = null;
		MarkItem rightMark;
		if(right >= 0 && right < marks.size()) rightMark = marks.get(right);
		else rightMark = null;

        Location current = application.getLastLocation();
        
        if(current != null) {

            // The start-line length is shown only when both ends are chosen. It goes into the
            // title of type item 0, which is the single start entry.
            if(leftMark != null && rightMark != null) {
        		Log.d("start", "1");

    	    	// update start line
    	    	String lineRange = settings.formatter.formatDistanceFull(Formulas.getLineDistance(current, leftMark.getLocation(), rightMark.getLocation()));
    	        ListAdapter adapterType = (ListAdapter)inputType.getAdapter();
            	ListItem itemType = adapterType.getItem(0);
            	itemType.title = res.getString(R.string.start_mark_long) + ": " + lineRange;
            	adapterType.notifyDataSetChanged();
            }

            // update mark distances
            ListAdapter adapterLeft = (ListAdapter)inputLeft.getAdapter();
            ListAdapter adapterRight = (ListAdapter)inputRight.getAdapter();
            	
	    	// Row i+1 matches mark i because of the undefined row at 0. Both spinners show the
	    	// same distance from the current location, and the titles are overwritten in place.
	    	for(int i = 0; i < marks.size(); i++) {
	    		MarkItem mark = marks.get(i);
	    		String dist = settings.formatter.formatDistanceFull(Formulas.getDistance(current, mark.getLocation()));
	            	ListItem itemLeft = adapterLeft.getItem(i+1);
	            	itemLeft.title = mark.getName() + ": " + dist;
	            	ListItem itemRight = adapterRight.getItem(i+1);
	            	itemRight.title = mark.getName() + ": " + dist;
	    	}
        	// Titles are changed on existing items, so the adapters must be told to redraw.
        	adapterLeft.notifyDataSetChanged();
        	adapterRight.notifyDataSetChanged();
	    	
        }
	}
	
}
