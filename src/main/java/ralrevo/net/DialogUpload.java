/*
 * Uploads one recorded history log to the tracking server as a chain of steps. It asks for login
 * through DialogAccount (request 100), reads the event location from the first TC line of the log,
 * and posts it to get a list of saved events. It lets the user pick one in DialogEvents (request
 * 200), then writes upload.log with header lines and the log rows and posts it with PostFile. On
 * HTTP status 200 the history item is marked uploaded and the activity finishes with RESULT_OK;
 * failures show an error in the status and message views.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import items.Converter;
import items.HistoryItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class DialogUpload extends Activity {

	private Settings settings;
	private Resources res;
	public TextView status;
	public TextView message;
	private String filename="";
	private int event_id = 0;
	private String event_name = "";
	/**
	 * Stays null unless a TC line with at least four fields is found; the later steps read it and
	 * need it set.
	 */
	Location event_location=null;
	Post eventListRequest;
	PostFile uploadRequest;
	ArrayList<HistoryItem> historylist;
	/**
	 * Position in the history list, taken from the "index" extra, with -1 when the extra is
	 * absent.
	 */
	private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		settings = new Settings(this);
		res = getResources();

		status = (TextView)findViewById(R.id.textStatus);
		message = (TextView)findViewById(R.id.textMessage);

		// The chain starts only on a fresh launch, not when the activity is recreated with saved
		// state.
		if (savedInstanceState == null)
			startUpload();
	}

	private void startUpload() {
		status.setText(res.getString(R.string.authentication));
		login();
	}

	private void login() {
		Bundle data = new Bundle();
		data.putString("message_noaccount", res.getString(R.string.uploading_noaccount));
		data.putString("message_login", res.getString(R.string.uploading_login));
		Intent intent = new Intent(this, DialogAccount.class);
		intent.putExtras(data);
		startActivityForResult(intent, 100);
	}

	private void upload() {

		// Index of the history item to upload
		index = getIntent().getIntExtra("index", -1);

		historylist = settings.loadHistoryList();
		filename = "";
		event_id = 0;		

		// An index outside the list leaves the filename empty, which ends in the history-not-found
		// error.
		if ((index > -1) && (index < historylist.size()))
		{
			HistoryItem histItem = historylist.get(index);
			filename = histItem.filename;
		}
		else
			filename = "";

		if(filename.compareTo("") != 0) {
			File file = new File(filename);
			if(file.exists()) {
				status.setText(res.getString(R.string.sendingfile));
				// Detect event location
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					String line;
					while ((line = br.readLine()) != null) {     	
						Log.d("parse log", line);
						// Rows are tab-separated with a tag first; in a TC row the fields after
						// the tag are timestamp, latitude and longitude, so "TC\tT\t51.5\t-0.1"
						// gives latitude 51.5 and longitude -0.1.
						String data[] = line.split("\t");
						if (data.length > 1)
						{
							Log.d("parse log", "first=" + data[0]);
							if (data[0].equals("TC")) {
								Log.d("parse log", "TC==" + data[1]);
								// A TC row with fewer than four fields stops the scan and leaves
								// the location unset.
								if (data.length < 4)
									break;
								event_location = new Location("");
								event_location.setLatitude(Converter.stringToDouble(data[2]));
								event_location.setLongitude(Converter.stringToDouble(data[3]));
								event_location.setAltitude(0);
								event_location.setTime(Converter.stringToTimestamp(data[1]));
								break;
							}
						}
					}       
				}
				catch(IOException ex)
				{
					showError("Error reading log file");
				}
				finally {
					if (br != null)
						try { br.close(); } catch (IOException e) { }
				}
				if(event_location != null)
				{
					// The request body is tab-separated key-value lines: timestamp, latitude and
					// longitude.
					String params = "TS\t" + settings.formatter.formatDouble4(event_location.getTime()) + "\n";
					params += "LA\t" + settings.formatter.formatDouble8(event_location.getLatitude()) + "\n";
					params += "LO\t" + settings.formatter.formatDouble8(event_location.getLongitude()) + "\n";

					eventListRequest = new Post(this, params, RalreVo.TRACKING_URL + "savedevents.php" ) {
						@Override
						public void Callback(final String result) {
							onListCallback(result);
						}
					};
					eventListRequest.execute();
				}	
				else
					showError("Valid coordinated not found in a log file");
			}
			else
				showError(res.getString(R.string.filenotexist));
		}
		else 
			showError(res.getString(R.string.historynotexist));
	}

	private void onListCallback(String result)
	{
		Bundle data = new Bundle();
		data.putString("response", result);
		data.putBoolean("simpleconfirmation", true);
		// The event time is passed with the server response so the events screen can use it.
		data.putLong("timestamp", event_location.getTime()); 
		Intent intent = new Intent(this, DialogEvents.class);
		intent.putExtras(data);
		startActivityForResult(intent, 200);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DialogUpload","onActivityResult " + requestCode + " resultcode " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);    	
		if(requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				upload();
			}
			else {
				status.setText(res.getString(R.string.authenticationrequired));
			}
		} 
		// Request 200 - events list from server
		else if(requestCode == 200) {
			if (resultCode == Activity.RESULT_OK)
			{
				// The chosen event id defaults to 0 when the result carries none.
				event_id = data.getIntExtra("id", 0);
				event_name  = data.getStringExtra("name");
				uploadRequest();
			}
			else
			{
				// Start upload without ID
				event_id = 0;
				uploadRequest();
			}
		}
	}

	// Request for upload to a server
	private void uploadRequest()
	{
		status.setText(res.getString(R.string.sendingfile));

		// When this directory does not exist the method returns without writing or posting
		// anything.
		File folderapp = new File(DIRECTORYNAME);
		if(folderapp.exists())
		{
			try {
				File uploadfile = new File(folderapp, "upload.log");
				// Remove previous existing file
				if(uploadfile.exists())
					uploadfile.delete();
				
				FileWriter fileWriter = new FileWriter(uploadfile.getAbsolutePath(), true);
				fileWriter.write("EV\t" + event_id + "\n");
				fileWriter.write("BN\t" + settings.getString("boatname") + "\n");
				// Name and location lines are written only when no event id was chosen.
				if(event_id == 0) {
					fileWriter.write("EN\t" + event_name + "\n");
					fileWriter.write("LA\t" + settings.formatter.formatDouble8(event_location.getLatitude()) + "\n");
					fileWriter.write("LO\t" + settings.formatter.formatDouble8(event_location.getLongitude()) + "\n");
				}

				// Write interval statistics metadata
				ArrayList<HistoryItem> list = settings.loadHistoryList();
				if (index < list.size())
				{
					HistoryItem item = list.get(index);
					fileWriter.write("DI\t" + settings.formatter.formatDouble2(item.distance) + "\n");
					// Duration is milliseconds turned into whole seconds, so a 90500 ms session
					// writes 90.
					fileWriter.write("DU\t" + (int)(item.timefinish - item.timestart) / 1000 + "\n");
				}

				if(filename.compareTo("") != 0) {
					File file = new File(filename);
					if(file.exists()) {
						// Parse log file row by row
						BufferedReader reader = new BufferedReader(new FileReader(file));
						String row;
						while((row = reader.readLine()) != null){
							// Remove duplicate tabulation symbol
							String line = row.replace("\t\t", "\t");
							fileWriter.write(line + "\n");
						}
						reader.close();
					}			
				}
				fileWriter.flush();
				fileWriter.close();

				uploadRequest = new PostFile(this, uploadfile, RalreVo.TRACKING_URL + "fileupload.php" ) {
					@Override
					public void Callback(final String result) {
						onUploadCallback(result);
					}
				};
				uploadRequest.execute();
			} catch (Exception e) {
				e.printStackTrace();
				showError(res.getString(R.string.uploaderror));
			}
		}    	
	}

	private void onUploadCallback(String result) {
		// Success is judged by the HTTP status alone; the item is taken from the list loaded in
		// upload, using the same index.
		if (uploadRequest.status == 200) {
			HistoryItem item = historylist.get(index);
			item.uploaded = true;
			settings.saveHistoryItem(index, item);
			status.setText(res.getString(R.string.uploaded));
			setResult(RESULT_OK);
			finish();
		}
		else {
			showError(res.getString(R.string.uploaderror) + " " + uploadRequest.status);
		}
	}

	private void showError(String error) {
		status.setText(res.getString(R.string.error));
		message.setText(error);
	}

	// Working directory on external storage, holds the temporary upload.log
	public static final String DIRECTORYNAME = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ralrevo.net";
}
