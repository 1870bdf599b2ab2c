/*
 * Runs one upload or download of marks or a route between the device and the tracking server, as a
 * chain of asynchronous requests and dialogs. The intent extras pick the direction and the kind. A
 * login request runs first, or the account dialog opens when no username is stored or login
 * answers 401. A list request then sends the last location and fills the parallel id and name
 * arrays. A choice or name dialog leads to the upload or download request, each request's Callback
 * hands the response to the next step, and the state field records which dialog is showing so a
 * recreated activity can show it again.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import items.MarkItem;
import items.RouteItem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class DialogUploadMark extends Activity {
	private RalreVo application;

	/**
	 * Intent extras; onCreate reads the "action" key (upload or download) and the "list" key
	 * (marks or route) from it.
	 */
	Bundle data;
	private Resources res;
	private Settings settings;
	
	public TextView status;
	public TextView message;
	/**
	 * Which dialog is showing: 0 before any list has arrived, 1 for the list choice set by
	 * displayList, 2 for the new-name input set by displayName; saved and restored across
	 * recreation.
	 */
	int state = 0;
	// True while the account dialog started under request code 1 is open.
	boolean accountOpen = false;
	/**
	 * Kept as a field because onLoginCallback reads its status code after the request completes.
	 */
	Post loginrequest;
	/**
	 * Reused for the list, upload and download requests in turn; each callback reads the status of
	 * whichever request was last assigned here.
	 */
	Post uploadrequest;
	private String action = "";
	private String list = "";
	
	/**
	 * Parallel to lists_name: entry i is the server id of the list shown as choice i, so a dialog
	 * index maps straight to an id.
	 */
	private int lists_id[];
	private String lists_name[];
	
	/**
	 * Marks parsed from a download response, in the same order as the names shown in the selection
	 * dialog, so onDownloadSelected can map selected indexes back to items.
	 */
	ArrayList<MarkItem> marksToDownload = new ArrayList<MarkItem>();
	ArrayList<RouteItem> routeToDownload = new ArrayList<RouteItem>();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

		application = (RalreVo) RalreVo.getContext();
		data = this.getIntent().getExtras();
		res = getResources();
		
		settings = new Settings(this);
		
		status = (TextView) findViewById(R.id.textStatus);
		message = (TextView) findViewById(R.id.textMessage);
        
		// Values other than upload/download and marks/route leave the status text unset and match
		// no branch below.
		action = data.getString("action");
		list = data.getString("list");

		if (action.equals("upload")) {
			if (list.equals("marks")) status.setText(res.getString(R.string.uploadingmarks)); 
			if (list.equals("route"))  status.setText(res.getString(R.string.uploadingroute)); 
        }
        else if (action.equals("download")) {
			if (list.equals("marks")) status.setText(res.getString(R.string.downloadingmarks)); 
			if (list.equals("route")) status.setText(res.getString(R.string.downloadingroute)); 
        }
        

		// On recreate, states 1 and 2 rebuild their dialog from the saved arrays; state 0 starts
		// again from login, since a running request reports to the old instance. While the
		// account dialog is open its result continues the flow instead.
		if (savedInstanceState != null) {
	    	state = savedInstanceState.getInt("STATE");
	    	accountOpen = savedInstanceState.getBoolean("ACCOUNT_OPEN");
	    	lists_id = savedInstanceState.getIntArray("ARR_ID");
	    	lists_name = savedInstanceState.getStringArray("ARR_NAME");
	    	
	    	if (state == 1) {
	    		displayList();
	    	}
	    	else if (state == 2) {
	    		displayName();
	    	}
	    	else if (!accountOpen) {
	    		login();
	    	}
		}
		else {
			login();
		}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with doUnbindService in onPause, so each bind on resume is matched by an unbind
		// when the activity leaves the foreground.
		application.doBindService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		application.doUnbindService();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {   	
    	// In state 0 lists_id and lists_name are still null, and they are restored as null.
    	savedInstanceState.putInt("STATE", state);
    	savedInstanceState.putBoolean("ACCOUNT_OPEN", accountOpen);
    	savedInstanceState.putIntArray("ARR_ID", lists_id);
    	savedInstanceState.putStringArray("ARR_NAME", lists_name);
    }

	@Override
	public void onBackPressed() {   	
		finish();
	}

    private void login() {
    	// An empty stored username skips the login request and asks for an account first; the
    	// result arrives in onActivityResult under request code 1.
    	if (settings.getString("username").compareTo("") == 0) {
			Intent intent = new Intent(this, DialogAccount.class);
			accountOpen = true;
		    startActivityForResult(intent, 1);
		}
		else {
			// The login request sends an empty body; onLoginCallback ignores the response text and
			// only the status code decides the next step.
			loginrequest = new Post(this, "", RalreVo.TRACKING_URL+"login.php") {
			    public void Callback(String response) {
			    	onLoginCallback(response);
			    }
			};
			loginrequest.execute();
		}
    }
    
    private void onLoginCallback(String response) {
    	if (loginrequest.status == 200) {
    		// Upload makes the list request with no suffix, while download appends "?public" to
    		// the folder URL.
    		if (action.equals("upload")) { 
    			listRequest("");
    		}
    		else if (action.equals("download")) {
    			listRequest("?public");
    		}
   		}
    	else if (loginrequest.status == 401) {
			status.setText(res.getString(R.string.authenticationrequired)); 
	  		Intent intent = new Intent(this, DialogAccount.class);
			accountOpen = true;
			startActivityForResult(intent, 1);
    	}
    	else {
        	showError(res.getString(R.string.uploaderror));
    	}
    }
    
	private void listRequest(String publicURL) {
		if (list.equals("marks")) status.setText(res.getString(R.string.gettingmarkslists)); 
		if (list.equals("route")) status.setText(res.getString(R.string.gettingroutes)); 

		// The English locale forces a period as decimal separator whatever the device locale, and
		// the pattern gives eight fixed decimals, e.g. 52.1 becomes 52.10000000.
		NumberFormat coordinatenumber = NumberFormat.getInstance(Locale.ENGLISH);
		DecimalFormat coordinateformat = (DecimalFormat)coordinatenumber;
		coordinateformat.applyPattern("0.00000000");

		Location location = application.getLastLocation();
		// The body is tab-separated key/value lines, e.g. "LA\t52.10000000\nLO\t4.30000000\n".
		String data = "";
		data += "LA" + "\t" + coordinateformat.format(location.getLatitude()) + "\n";
		data += "LO" + "\t" + coordinateformat.format(location.getLongitude()) + "\n";
		
		if (list.equals("marks")) {
	    	uploadrequest = new Post(this, data, RalreVo.TRACKING_URL+"markfolders.php"+publicURL) {
	    		public void Callback(String response) {
	    			onListCallback(response);
	    		}
	    	};
		}
		if (list.equals("route")) {
	    	uploadrequest = new Post(this, data, RalreVo.TRACKING_URL+"routefolders.php"+publicURL) {
	    		public void Callback(String response) {
	    			onListCallback(response);
	    		}
	    	};
		}
    	uploadrequest.execute();
	}
    
	
    private void onListCallback(String response) {
    	if (uploadrequest.status == 200) {
    		// An empty body would otherwise split into one empty line, so it is mapped to zero
    		// lists instead.
    		String[] lines = response.isEmpty() ? new String[0] : response.split("\n");
    		lists_id = new int[lines.length];
    		lists_name = new String[lines.length];
            for (int i=0; i<lines.length; i++) {
            	// Each line is an id, then a second field, then the display name; e.g.
            	// "12\tabc\tHome" gives id 12 and the name "Home (abc)".
            	String[] fields = lines[i].split("\t"); 
           		lists_id[i] = Integer.parseInt(fields[0]);
        		lists_name[i] = fields[2] +" ("+fields[1]+")";		
           }	        		
    		
            // With no lists, upload goes straight to naming a new list, while download shows a
            // message whose callback only closes the activity.
            if (lines.length > 0) {
            	displayList();
            }
            else {
            	if (action.compareTo("upload") == 0) {
            		displayName();
            	}
            	else if (action.compareTo("download") == 0) {
            		String title = res.getString(R.string.nostoredmarks);
            		if (list.equals("route"))  title = res.getString(R.string.nostoredroutes); 
            		
            		DialogMessage dialog = new DialogMessage(this, title, res.getString(R.string.ok), res.getString(R.string.cancel), null) {
            			public void Callback(Bundle data) {
            	    		finish();
    				}};
            	}
            }
       	}
    	else {
        	showError(res.getString(R.string.uploaderror)+" "+uploadrequest.status);
    	}
    }
    
	public void displayList() {
	    state = 1;
	    
    	if (action.compareTo("upload") == 0) {
    		String title = res.getString(R.string.choosemarkslist);
    		if (list.equals("route"))  title = res.getString(R.string.chooseroute); 
    		
	    	// The -1 argument means no item is preselected; picking an existing list uploads into
	    	// its id with an empty name, and the create-new button asks for a name instead.
	    	DialogChoose dialog = new DialogChoose(this, title, lists_name, -1, res.getString(R.string.createnew)) {
	    		public void Callback(int which) {	
	    			if (which != -1) uploadRequest(lists_id[which], "");
	    			else displayName();
	    		}
	    		public void NeutralCallback() {
	    			displayName();
	    		}
	    		public void CancelCallback() {
	    			finish();
	    		}
	    	};
	   	}
    	else if (action.compareTo("download") == 0) {
    		String title = res.getString(R.string.choosemarkslist);
    		if (list.equals("route"))  title = res.getString(R.string.chooseroute); 
    		
	    	DialogChoose dialog = new DialogChoose(this, title, lists_name, -1) {
	    		public void Callback(int which) {
	    			// In download mode a -1 choice closes the activity rather than offering a new
	    			// list.
	    			if (which != -1) downloadRequest(lists_id[which]);
	    			else finish();
	    		}
	    		public void CancelCallback() {
	    			finish();
    			}
	    	};
    	    	
    	}
	}
	
	public void displayName() {
	    state = 2;

    	DialogInputText dialog = new DialogInputText(this, res.getString(R.string.newlistname), "") {
    		public void Callback(String name) {
    			// Id -1 tells uploadRequest the items go into a new list with the given name.
    			uploadRequest(-1, name);
    		}
    		public void CancelCallback() {
    			finish();
    		}
    	};
	}

	private void uploadRequest(int id, String name) {
		if (list.equals("marks")) status.setText(res.getString(R.string.uploadingmarks)); 
		if (list.equals("route")) status.setText(res.getString(R.string.uploadingroute)); 
		
		NumberFormat coordinatenumber = NumberFormat.getInstance(Locale.ENGLISH);
		DecimalFormat coordinateformat = (DecimalFormat)coordinatenumber;
		coordinateformat.applyPattern("0.00000000");
		
		String data = "";
		// Header lines come first, e.g. an upload into a new list "Trip" starts
		// "ID\t-1\nNN\tTrip\n", followed by one MC line per stored mark with name, latitude and
		// longitude.
		data += "ID" + "\t" + id + "\n";
		data += "NN" + "\t" + name + "\n";

		if (list.equals("marks")) { 
	        ArrayList<MarkItem> marklist = settings.loadMarks();
	        for (int i=0; i<marklist.size(); i++) {
	        	MarkItem markitem = marklist.get(i);
	    		data += "MC\t";
	    		data += markitem.getName()+"\t";
	    		data += coordinateformat.format(markitem.getLatitude())+"\t";
	    		data += coordinateformat.format(markitem.getLongitude())+"\n";
	        }        
	        uploadrequest = new Post(this, data, RalreVo.TRACKING_URL+"marksave.php") {
	    		public void Callback(String response) {
	    			onUploadCallback(response);
	    		}
	    	};
		}
		
		// A route upload sends all stored marks as MC lines before the RI lines, and each RI line
		// carries the left and right index of one route item.
		if (list.equals("route")) { 
	        int i;
	        ArrayList<MarkItem> marklist = settings.loadMarks();
	        for (i=0; i<marklist.size(); i++) {
	        	MarkItem markitem = marklist.get(i);
	    		data += "MC\t";
	    		data += markitem.getName()+"\t";
	    		data += coordinateformat.format(markitem.getLatitude())+"\t";
	    		data += coordinateformat.format(markitem.getLongitude())+"\n";
	        }

		    ArrayList<RouteItem> routelist = settings.loadRoute();
	        for (i=0; i<routelist.size(); i++) {
	        	RouteItem routeitem = routelist.get(i);
	    		data += "RI\t";
	    		data += routeitem.getLeftIndex()+"\t";
	    		data += routeitem.getRightIndex()+"\n";
	        }
		    
	        uploadrequest = new Post(this, data, RalreVo.TRACKING_URL+"routesave.php") {
	    		public void Callback(String response) {
	    			onUploadCallback(response);
	    		}
	    	};
		}
    	uploadrequest.execute();
	}

    private void onUploadCallback(String response) {
    	if (uploadrequest.status == 200) {
           	status.setText(res.getString(R.string.uploaded));
          	// Success closes the activity; any other status keeps it open and shows the code.
          	finish();
       	}
    	else {
        	showError(res.getString(R.string.uploaderror)+" "+uploadrequest.status);
    	}
    }
	
	private void downloadRequest(int id) {
		if (list.equals("marks")) status.setText(res.getString(R.string.downloadingmarks)); 
		if (list.equals("route")) status.setText(res.getString(R.string.downloadingroute)); 

		String data = "";
		if (list.equals("marks")) { 
	        // The download request sends an empty body and passes the chosen list id in the query
	        // string.
	        uploadrequest = new Post(this, data, RalreVo.TRACKING_URL+"mark.php"+"?id="+id) {
	    		public void Callback(String response) {
	    			onDownloadCallback(response);
	    		}
	    	};
		}
		
        if (list.equals("route")) {
	        uploadrequest = new Post(this, data, RalreVo.TRACKING_URL+"route.php"+"?id="+id) {
	    		public void Callback(String response) {
	    			onDownloadCallback(response);
	    		}
	    	};
        }
    	uploadrequest.execute();
	}
	
    private void onDownloadCallback(String response) {
    	if (uploadrequest.status == 200) {
           	status.setText(res.getString(R.string.downloaded));
           	
            String[] lines = response.split("\n");
            
            boolean refresh = false;
            
            if (list.equals("marks")) {
        		marksToDownload = new ArrayList<MarkItem>();         		

        		// Sized for every line but filled only at marksToDownload.size(), so accepted
        		// lines are packed to the front and trimmed by Arrays.copyOf below; e.g. three
        		// lines with a short middle one give the names [a, c].
        		String itemNames[] = new String[lines.length];
        		boolean itemSelects[] = new boolean[lines.length];
        		
	    		for (int i=0; i<lines.length; i++) {
	    	    	MarkItem mark;
	            	String[] fields = lines[i].split("\t"); 

	            	// Lines with fewer than four fields are skipped; field 0 is ignored and fields
	            	// 1 to 3 are name, latitude and longitude.
	            	if (fields.length >= 4) {
	            		itemNames[marksToDownload.size()] = fields[1];
	            		itemSelects[marksToDownload.size()] = false;
	            		mark = new MarkItem();
	            		mark.setName(fields[1]);
	            		mark.setLatitude(Double.parseDouble(fields[2]));
	            		mark.setLongitude(Double.parseDouble(fields[3]));
	            		marksToDownload.add(mark);
	            		refresh = true;
	            	}    	
	    		}
	    		
	    		// refresh is true only when at least one mark was parsed; otherwise the activity
	    		// closes without showing a dialog.
	    		if (refresh) {
	        		String title = res.getString(R.string.choosemarks);
	        		itemNames = Arrays.copyOf(itemNames, marksToDownload.size());
	        		itemSelects = Arrays.copyOf(itemSelects, marksToDownload.size());
		    		DialogChooseMultiple dialog = new DialogChooseMultiple(this, title, itemNames, itemSelects) {
		    			public void Callback(boolean selected[]) {
		    				onDownloadSelected(selected);
		    			}
		    			public void CancelCallback() {
		    				finish();
		    			}
		    		};
	    		}
	    		else {
	    			finish();
	    		}
            }        

            if (list.equals("route")) {
        		MarkItem mark;
        		RouteItem route;
        		marksToDownload = new ArrayList<MarkItem>();         		
        		routeToDownload = new ArrayList<RouteItem>();
	    		
	    		for (int i=0; i<lines.length; i++) {
	            	String[] fields = lines[i].split("\t"); 
	            	
	    			// Route responses mix MC lines, whose name and coordinates start at field 2,
	    			// and RI lines with two indexes; shorter lines and other keys are ignored.
	    			if (fields[0].compareTo("MC") == 0) {
		            	if (fields.length >= 5) {
		            		mark = new MarkItem();
		            		mark.setName(fields[2]);
		            		mark.setLatitude(Double.parseDouble(fields[3]));
		            		mark.setLongitude(Double.parseDouble(fields[4]));
		            		marksToDownload.add(mark);
		            	}   				
	    			}
	    			else if (fields[0].compareTo("RI") == 0) {
	            		if (fields.length >= 3) {
		    				route = new RouteItem();
		    				route.setLeftIndex(Integer.parseInt(fields[1]));
		    				route.setRightIndex(Integer.parseInt(fields[2]));
		    				route.setTypeByMarks();
		    				routeToDownload.add(route);
		            	}
	    			}
	    		}
	    		
        		// Unlike the marks path, which appends the picked marks to the loaded ones, the
        		// route path passes only the downloaded marks and route items to the settings.
        		settings.saveMarks(marksToDownload);
        		settings.saveRoute(routeToDownload);
        		
        		finish();
            }
    	}
    	else {
        	showError(res.getString(R.string.uploaderror)+" "+uploadrequest.status);
    	}
    }
    
	private void onDownloadSelected(boolean selected[]) {
        ArrayList<MarkItem> marklist = settings.loadMarks();
		boolean addrequest = false;
		
		for (int i=0; i<selected.length; i++) {
			// The bound check keeps a selection array longer than the parsed list from indexing
			// past it; each pick is copied with the MarkItem copy constructor before it is
			// appended.
			if (selected[i] && i<marksToDownload.size()) {
				MarkItem mark = new MarkItem(marksToDownload.get(i));
				marklist.add(mark);
				addrequest = true;
			}
		}
		
		// Settings are written only when at least one mark was picked.
		if (addrequest) {
        	settings.saveMarks(marklist);
		}
		
  	  	finish();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent possData) {
		if (requestCode == 1) {
			// Cleared before the result is handled, so a later recreation does not wait for a
			// dialog that has already closed.
			accountOpen = false;
			if (resultCode == RESULT_OK) {
		    	// A confirmed account skips the login request and goes directly to the list
		    	// request; any other result closes the activity.
		    	if (action.equals("upload")) { 
	    			listRequest("");
	    		}
	    		else if (action.equals("download")) {
	    			listRequest("?public");
	    		}
			}
			else {
				finish();				
			}
		}
	}

    private void showError(String message) {
	    // Errors leave the activity open with the generic error title in the status view and the
	    // detail text below it.
	    status.setText(res.getString(R.string.error));
		this.message.setText(message);
    }

}
