/*
 * Lets the user browse folders and pick one KML or KMZ file, returning its full path as the "file"
 * extra and remembering the folder for next time. update rebuilds the list from location and
 * selected. Each click, Back key press and state restore changes those two fields and then calls
 * update. Folder rows carry absolute paths as ids and file rows bare names, which is how the click
 * handler tells them apart.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import items.ListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class DialogFileBrowser extends Activity {
	private Resources res;
	private Settings settings;
	
	private ListAdapter adapter;
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private ListView list;
	
	/**
	 * Absolute path of the folder shown; combined with selected to form the result path.
	 */
	private String location = "/";
	/**
	 * Bare file name within location, or "" when nothing is picked.
	 */
	private String selected = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser);

        res = getResources();
        settings = new Settings(this);
        
        location = settings.getString("last_file_location");
        
        // An empty setting, or a saved folder that is no longer a directory, falls back to
        // external storage.
        if (location.compareTo("")==0) {
        	location = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
        	File f = new File(location);
        	if (!f.isDirectory()) {
        		location = Environment.getExternalStorageDirectory().getAbsolutePath();
        	}
        }
        
        Log.d("file location", location);
        
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putString("last_file_location", location);
				editor.commit();
				
				Intent intent=new Intent();
				// Avoids a double slash at the root: "/" with "a.kml" gives "/a.kml", while
				// "/sdcard" gives "/sdcard/a.kml".
				if (location.compareTo("/")==0) {
		        	intent.putExtra("file", location + selected);
		        } else {
		        	intent.putExtra("file", location + "/" + selected);
		        }
				setResult(RESULT_OK, intent);
		        finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
		        finish();
			}
		});        
        
        list = (ListView)findViewById(R.id.fileList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    			ListItem item = items.get(position);
    			// Ids starting with "/" are folders (including ".."); opening one clears the file
    			// choice, and clicking the selected file again deselects it.
    			if (item.id.startsWith("/")) {
    				location = item.id;
    				selected = "";
    			} else {
    				if (item.id.compareTo(selected)==0) {
    					selected = "";
    				} else {
    					selected = item.id;
    				}
    			}
    			update();
    		}
    	});
        
        adapter = new ListAdapter(this, items);
		list.setAdapter(adapter);
		
		// Restored state overrides the saved folder setting before the first update.
		if (savedInstanceState!=null) {
        	selected = savedInstanceState.getString("selected");
        	location = savedInstanceState.getString("location");
        }
		
		update();
	}
	
	/**
	 * Lists a ".." row unless at the root, then readable non-hidden folders, then readable
	 * non-hidden files, each group in sorted order. When listFiles gives null, only the ".." row
	 * remains.
	 */
	private void update() {
		items.clear();
		File f = new File(location);
		File[] files = f.listFiles();
		
		setTitle(f.getName());
		
		if (f.getParent()!=null) {
			items.add(new ListItem(f.getParent(),"..","Back",R.drawable.folder));
		}
		
		if (files != null) {
			Arrays.sort(files);
			for (File ff : files) {
				if ((ff.isDirectory()) && (!ff.getName().startsWith("."))) {
					if (ff.canRead()) {
						items.add(new ListItem(ff.getAbsolutePath(),ff.getName(),"Folder",R.drawable.folder));
					}
				}
			}
			
			for (File ff : files) {
				if ((!ff.isDirectory()) && (!ff.getName().startsWith("."))) {
					if (ff.canRead()) {
						String extension = "";
						// The text after the last dot is the extension, and the match is
						// case-sensitive: "race.kml" is listed, but "RACE.KML" and a dotless "kml"
						// are not.
						String[] filenameArray = ff.getName().split("\\.");
						if (filenameArray.length > 1) {
							extension = filenameArray[filenameArray.length - 1];
						}
						
						if ((extension.compareTo("kmz")==0) || (extension.compareTo("kml")==0)) {
							items.add(new ListItem(ff.getName(),ff.getName(),"File size: " + ff.length(),R.drawable.file));
						}
					}
				}
			}
		}
		
		// Save is enabled only when selected matches a listed row, so a name left over from
		// another folder cannot be returned.
		boolean isSelected = false;
		for (int index=0; index<items.size();index++) {
			ListItem item = items.get(index);
			if (item.id.compareTo(selected)==0) {
				item.isactive = true;
				isSelected = true;
			} else {
				item.isactive = false;
			}
		}
		
		adapter.notifyDataSetChanged();
		
		Button btnSave = (Button)findViewById(R.id.btnSave);
		if (isSelected) {
			btnSave.setEnabled(true);
		} else {
			btnSave.setEnabled(false);	
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("selected", selected);
		savedInstanceState.putString("location",location);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder. At the root, and for every other key, the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			File f = new File(location);
			if (f.getParent()!=null) {
				location = f.getParent();
    			selected = "";
    			update();
    			return false;
    		}
		}
		
		
		return super.onKeyDown(keyCode, event);
	}

}
