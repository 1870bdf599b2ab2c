/*
 * Shows the saved marks as a list that ends with an "add new" row, and lets the user add, edit,
 * copy, reorder and remove marks or open upload and download screens. The marks and route fields
 * are loaded from Settings in onCreate and again on every resume, and each change is saved back
 * through Settings before the list adapter is rebuilt. Adding and editing go through
 * DialogCoordinates with startActivityForResult, and onActivityResult applies the returned bundle
 * according to the request code. Marks point at other marks, and route items point at marks, by
 * list position, so every reorder or removal renumbers those indices and saves the route as well.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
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

import items.ListItem;
import items.MarkItem;
import items.RouteItem;

import java.util.ArrayList;

public class DialogMarks extends Activity
{
	/**
	 * Loads and saves both the marks and the route, and supplies the coordinate formatter used for
	 * the row descriptions.
	 */
	private Settings settings;
	
	// Variables
	private ArrayList<MarkItem> marks;
	/**
	 * Route items hold left and right indices into marks, so they must be renumbered whenever
	 * marks change position.
	 */
	private ArrayList<RouteItem> route;
	private Resources res;
	/**
	 * Stays null unless the intent carried a "map" bundle; when it is present, it is forwarded to
	 * every DialogCoordinates launch.
	 */
	private Bundle mapData;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * between appending and replacing.
	 */
	public final static int MARK_NEW = 0;
	public final static int MARK_EDIT = 1;
	private Button btnOptions;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marks);
        
        // Get resource handler
	    res = getResources();
	    
	    // Get saved settings
	    settings = new Settings(this);
	    
	    // Setup options button
	    final ListView list = (ListView)findViewById(R.id.marksList);
	    // A long press on a row builds the mark_context menu in onCreateContextMenu.
	    registerForContextMenu(list);
	    btnOptions = (Button)findViewById(R.id.btnOptions);
	    btnOptions.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
                // The button is also registered for a context menu, so onCreateContextMenu sees v
                // == btnOptions and inflates nomap_options instead of the row menu.
                openContextMenu(btnOptions);
			}
        });
	    registerForContextMenu(btnOptions);

	    // Get map data
	    if (getIntent().hasExtra("map"))
	    {
	    	mapData = getIntent().getBundleExtra("map");
	    }
	    else
	    {
		    // The footer is shown only when the screen was opened without map data.
		    findViewById(R.id.foot).setVisibility(View.VISIBLE);
		}
	    
		// Setup AdapterView
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
           	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// Get item
				ListItem selectedItem = ((ListItem)adapter.getItemAtPosition(position));
				
				// Debug
				Log.d("Debug", "Selected: " + selectedItem.id);
				
				// Add mark
				if (selectedItem.id.compareTo("new") == 0)
				{
					onMarkAdd();
				}
				
				// Edit mark
				else
				{
					// Every row id other than "new" is the mark's list position written as a
					// string, so parsing it gives the index into marks.
					onMarkEdit(Integer.parseInt(selectedItem.id));
				}
			}
        });
		
	    // Reload marks and route
		reloadMarks();
		// Both loads also run in onResume, which follows onCreate, so on first start they happen
		// twice.
		reloadRoute();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// Reload marks and route
		reloadMarks();
		// Reloading on resume picks up marks changed by other screens, such as the upload and
		// download screens, which are not started for a result.
		reloadRoute();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.nomap_options, menu);
        return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Same items as the options button menu, handled in one place.
    	return onContextItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getMenuInflater();
      if (v == btnOptions)
      {
          inflater.inflate(R.menu.nomap_options, menu);
      }
      else
      {
          // This cast depends on the menu coming from a list long press, which is the only other
          // view registered here.
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo; 
          ListView list = (ListView)findViewById(R.id.marksList);
          ListItem selectedItem = ((ListItem)list.getItemAtPosition(info.position));
          if (selectedItem.id.compareTo("new") != 0)
          {
        	  inflater.inflate(R.menu.mark_context, menu);
        	  
        	  // Disable menus
        	  menu.findItem(R.id.miMoveUp).setEnabled(true);
        	  menu.findItem(R.id.miMoveDown).setEnabled(true);
      		  // Ids are positions, so "0" is the first mark and marks.size()-1 is the last; with 3
      		  // marks, row "2" gets Move down disabled.
      		  if (selectedItem.id.equals("0"))
      			  menu.findItem(R.id.miMoveUp).setEnabled(false);
      		  if (selectedItem.id.equals(Integer.toString(marks.size()-1)))
      			  menu.findItem(R.id.miMoveDown).setEnabled(false);
          }
      }
    }
    
	@Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	super.onContextItemSelected(item);
    	// Info is only read by the position-based cases; remove all, add, upload and download also
    	// arrive from the options button and options menu and skip it.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
    	ListView list = (ListView)findViewById(R.id.marksList); 
    	ListItem selectedItem;
		switch (item.getItemId())
    	{
    		case R.id.miMoveUp:
              	selectedItem = ((ListItem)list.getItemAtPosition(info.position));
              	onMarkUp(Integer.parseInt(selectedItem.id));
				return true;
    		case R.id.miMoveDown:
              	selectedItem = ((ListItem)list.getItemAtPosition(info.position));
              	onMarkDown(Integer.parseInt(selectedItem.id));
				return true;
    		case R.id.miEdit:
              	selectedItem = ((ListItem)list.getItemAtPosition(info.position));
              	onMarkEdit(Integer.parseInt(selectedItem.id));
				return true;
    		case R.id.miCopy:
              	selectedItem = ((ListItem)list.getItemAtPosition(info.position));
              	onMarkCopy(Integer.parseInt(selectedItem.id));
				return true;
    		case R.id.miRemove:
              	selectedItem = ((ListItem)list.getItemAtPosition(info.position));
              	onMarkRemove(Integer.parseInt(selectedItem.id));
    			return true;
    		case R.id.miRemoveAll:
              	onMarkRemoveAll();
				return true;
    		case R.id.miAddNew:
              	onMarkAdd();
				return true;
            case R.id.miUploadAll:
                onMarkUploadAll();
               return true;
            case R.id.miDownloadAll:
                onMarkDownloadAll();
               return true;
			default:
				return super.onContextItemSelected(item);
    	}
    }
    
    public void onActivityResult(int requestcode, int resultcode, Intent intent)
    {
    	super.onActivityResult(requestcode, resultcode, intent);
    	Bundle bundle;
    	String markid;
    	MarkItem mark;
    	
    	// Check requestcode
    	switch (requestcode)
		{
			// New mark
    		case MARK_NEW:
				// Any result other than RESULT_OK leaves the marks untouched.
				if (resultcode == RESULT_OK)
				{
					bundle = intent.getExtras();
					mark = new MarkItem(bundle);
					marks.add(mark);
					settings.saveMarks(marks);
					reloadMarks();
				}
				break;
				
			// Edit mark
			case MARK_EDIT:
				if (resultcode == RESULT_OK)
				{
					bundle = intent.getExtras();
					markid = bundle.getString("id");
					mark = new MarkItem(bundle);
					// The id is the index that onMarkEdit put in the bundle; if it is out of range
					// the edit is dropped, but the list is still saved and reloaded.
					if (Integer.parseInt(markid) < marks.size()) marks.set(Integer.parseInt(markid), mark);
					settings.saveMarks(marks);
					reloadMarks();
				}				
				break;
		}
    }
	
	/**
	 * Swaps the mark with its predecessor, then swaps any indices that pointed at either slot. For
	 * index 2, marks 1 and 2 trade places, a reference to 2 becomes 1 and a reference to 1 becomes
	 * 2, and route left and right indices change the same way.
	 */
	private void onMarkUp(int index)
	{
		int referenceindex;
		int leftindex, rightindex;
		MarkItem markup, markdown;
		
		// Check index
		if (index <= 0) return;
		
		// Move up
    	markup = marks.get(index - 1);
    	markdown = marks.get(index);
    	marks.set(index - 1, markdown);
    	marks.set(index, markup);
    	
    	// Update reference index
		for (int i = 0; i < marks.size(); i++)
		{
			MarkItem mark = marks.get(i);
			referenceindex = mark.getReferenceIndex();
			if (referenceindex == index)
				mark.setReferenceIndex(index - 1);
			else if (referenceindex == index - 1)
				mark.setReferenceIndex(index);
			marks.set(i, mark);
		}
    	
		// Save
		settings.saveMarks(marks);
		// Saving before reloading means marks is replaced by the freshly loaded list, so later
		// steps must not keep references to the old items.
		reloadMarks();
		
		// Update route
		for (int i = 0; i < route.size(); i++)
		{
			RouteItem item = route.get(i);
			leftindex = item.getLeftIndex();
			rightindex = item.getRightIndex();
			if (leftindex == index)
				item.setLeftIndex(index - 1);
			else if (leftindex == index - 1)
				item.setLeftIndex(index);
			if (rightindex == index)
				item.setRightIndex(index - 1);
			else if (rightindex == index - 1)
				item.setRightIndex(index);
			route.set(i, item);
		}
		settings.saveRoute(route);
	}
	
	private void onMarkDown(int index)
	{
		int referenceindex;
		int leftindex, rightindex;
		MarkItem markup, markdown;
		
		// Check index
		if (index >= marks.size() - 1) return;
		
		// Move down
    	markup = marks.get(index);
    	markdown = marks.get(index + 1);
    	marks.set(index, markdown);
    	marks.set(index + 1, markup);
    	
    	// Update reference index
		for (int i = 0; i < marks.size(); i++)
		{
			MarkItem mark = marks.get(i);
			referenceindex = mark.getReferenceIndex();
			if (referenceindex == index)
				mark.setReferenceIndex(index + 1);
			else if (referenceindex == index + 1)
				mark.setReferenceIndex(index);
			marks.set(i, mark);
		}
		
		// Save
		settings.saveMarks(marks);
		reloadMarks();
		
		// Update route
		for (int i = 0; i < route.size(); i++)
		{
			RouteItem item = route.get(i);
			leftindex = item.getLeftIndex();
			rightindex = item.getRightIndex();
			if (leftindex == index)
				item.setLeftIndex(index + 1);
			else if (leftindex == index + 1)
				item.setLeftIndex(index);
			if (rightindex == index)
				item.setRightIndex(index + 1);
			else if (rightindex == index + 1)
				item.setRightIndex(index);
			route.set(i, item);
		}
		settings.saveRoute(route);
	}

	/**
	 * The default name is the mark string plus the count after adding; with 3 marks, it ends in "
	 * 4".
	 */
	private void onMarkAdd()
	{
		// Get bundle
		MarkItem mark = new MarkItem(res.getString(R.string.mark) + " " + (marks.size() + 1));
		Bundle data = mark.getBundle();
		// The "new" id comes back in the result, and the MARK_NEW request code makes
		// onActivityResult append rather than replace.
		data.putString("id", "new");
		if (mapData != null) data.putBundle("map", mapData);
		
		// Start dialog
		Intent intent = new Intent(DialogMarks.this, DialogCoordinates.class);
		intent.putExtras(data);
		startActivityForResult(intent, DialogMarks.MARK_NEW);
    }
	
	private void onMarkEdit(int index)
    {
		// Get bundle
		MarkItem mark = marks.get(index);
		Bundle data = mark.getBundle();
		// Passing the index lets onActivityResult put the edited mark back in the same slot.
		data.putString("id", Integer.toString(index));
		if (mapData != null) data.putBundle("map", mapData);
		
		// Start dialog
		Intent intent = new Intent(DialogMarks.this, DialogCoordinates.class);
		intent.putExtras(data);
		startActivityForResult(intent, DialogMarks.MARK_EDIT);
    }
	
	private void onMarkCopy(int index)
    {
		// The copy is appended at the end, so no existing index shifts and no references or route
		// entries need updating.
		MarkItem mark = marks.get(index);
		MarkItem newmark = new MarkItem(mark);
		marks.add(newmark);
		
		// Save
		settings.saveMarks(marks);
		reloadMarks();
    }
	
	private void onMarkRemove(int index)
    {
		Bundle data = new Bundle();
		// The index goes through the dialog's bundle so the callback knows which mark to remove.
		data.putInt("index", index);
		new DialogMessage(this, res.getString(R.string.confirmation_removemark), res.getString(R.string.ok), res.getString(R.string.cancel), data)
  	    {
  	    	@Override
  	    	public void Callback(Bundle data)
  	    	{
  	    		int index = data.getInt("index");
  	    		onMarkRemoveCallback(index);
  	    	}
  	    };
    }
	
	/**
	 * References to the removed mark become -1, which reloadMarks shows as a plain mark, and
	 * higher indices shift down by one. Removing index 1 of 4 turns references 1, 2 and 3 into -1,
	 * 1 and 2, while 0 stays as it is.
	 */
	private void onMarkRemoveCallback(int index)
	{
		int referenceindex;
		int leftindex, rightindex;
		
		MarkItem mark;
		marks.remove(index);
		
    	// Update reference index
		for (int i = 0; i < marks.size(); i++)
		{
			mark = marks.get(i);
			referenceindex = mark.getReferenceIndex();
			if (referenceindex == index)
				mark.setReferenceIndex(-1);
			else if (referenceindex > index)
				mark.setReferenceIndex(referenceindex - 1);
			marks.set(i, mark);
		}
    	
		// Save
		settings.saveMarks(marks);
		reloadMarks();
		
		// Update route
		for (int i = 0; i < route.size(); i++)
		{
			RouteItem item = route.get(i);
			leftindex = item.getLeftIndex();
			rightindex = item.getRightIndex();
			if (leftindex == index)
				item.setLeftIndex(-1);
			else if (leftindex > index)
				item.setLeftIndex(leftindex - 1);
			if (rightindex == index)
				item.setRightIndex(-1);
			else if (rightindex > index)
				item.setRightIndex(rightindex - 1);
			route.set(i, item);
		}
		settings.saveRoute(route);
	}

	private void onMarkRemoveAll()
    {
		// Ask for confirmation
		new DialogMessage(this, res.getString(R.string.confirmation_removeallmarks), res.getString(R.string.ok), res.getString(R.string.cancel), null)
  	    {
  	    	@Override
  	    	public void Callback(Bundle data)
  	    	{
  	    		onMarkRemoveAllCallback();
  	    	}
  	    };
    }
	
	/**
	 * Route items keep their entries but lose both landmark indices, because no mark is left to
	 * point at.
	 */
	private void onMarkRemoveAllCallback()
	{
		// Save
		marks = new ArrayList<MarkItem>();
		settings.saveMarks(marks);
		reloadMarks();
		
		// Clear route landmarks
		for (int i = 0; i < route.size(); i++)
		{
			RouteItem item = route.get(i);
			item.setLeftIndex(-1);
			item.setRightIndex(-1);
			route.set(i, item);
		}
		settings.saveRoute(route);
	}

	/**
	 * Upload is handed to DialogUploadMark with the "upload" action and the "marks" list; nothing
	 * is returned here, and the reload in onResume picks up any change.
	 */
	private void onMarkUploadAll()
    {
		// Create new intent
		Intent intent = new Intent(DialogMarks.this, DialogUploadMark.class);
		intent.putExtra("action", "upload");
		intent.putExtra("list", "marks");
		startActivity(intent);
    }
	
	private void onMarkDownloadAll()
    {
		// Create new intent
		Intent intent = new Intent(DialogMarks.this, DialogUploadMark.class);
		intent.putExtra("action", "download");
		intent.putExtra("list", "marks");
		startActivity(intent);
    }
	
	/**
	 * Opens DialogFileImport without any extras.
	 */
	private void onMarkImport()
    {
		// Create new intent
		Intent intent = new Intent(DialogMarks.this, DialogFileImport.class);
		startActivity(intent);
    }
	
    /**
     * Rebuilds the adapter from the stored marks; each row id is the position string that the
     * handlers parse back. When loadMarks returns null, only the add row is shown.
     */
    public void reloadMarks()
    {
    	// Read items
		marks = settings.loadMarks();
		
    	// Generate list items
    	ArrayList<ListItem> items = new ArrayList<ListItem>();
    	if (marks != null)
    	{
        	for (int i = 0; i < marks.size(); i++)
        	{
        		MarkItem mark = marks.get(i);
        		int icon = R.drawable.modern_mark;
        		// A reference index of -1 means the mark has no reference, so it gets the plain
        		// icon.
        		if (mark.getReferenceIndex() != -1)
        			icon = R.drawable.modern_mark_reference;
        		items.add(new ListItem(Integer.toString(i), mark.getName(), settings.formatter.formatCoordinatesFull(mark.getLatitude(), mark.getLongitude()), icon));
        	}
    	}
		// The add row is always last, at position marks.size(), after every mark row.
		items.add(new ListItem("new", res.getString(R.string.addnewmark), res.getString(R.string.addnewmarkdescription), R.drawable.modern_add));
		
		// Adapt items to listview
		ListAdapter adapter = new ListAdapter(DialogMarks.this, items);
		
		// Add items to view
		ListView list = (ListView)findViewById(R.id.marksList);
	    list.setAdapter(adapter);
	}

	/**
	 * The route is only reloaded here and used by the reorder and remove handlers; it is not
	 * displayed on this screen.
	 */
	public void reloadRoute()
    {
    	// Read items
		route = settings.loadRoute();
    }
}
