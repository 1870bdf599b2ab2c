/*
 * Uploads the polar text given in the intent extras to the tracking server under a chosen name, or
 * downloads a stored polar picked from a folder and a list, and returns the outcome as the
 * activity result. After login, each stage sends one Post whose callback parses the response and
 * opens the next dialog, and the choice made in that dialog starts the next request. The action
 * extra, "upload" or "download", picks the branch at each stage, and state records which dialog is
 * showing so that a recreated activity can reopen it. A missing username or a 401 opens the
 * account dialog, whose result resumes the flow after login; other failures only show an error.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import java.net.URLEncoder;

public class DialogUploadPolar extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loading);

		application = (RalreVo) RalreVo.getContext();
		
		// The extras must hold "action". For upload they also supply "data" (the polar body) and
		// "name" (the default name), and this same bundle is returned as the upload result.
		data = getIntent().getExtras();
		
		res = getResources();
		
		settings = new Settings(this);
				
		
		status = (TextView) findViewById(R.id.textStatus);
		message = (TextView) findViewById(R.id.textMessage);

		action = data.getString("action");
		
		if (action.equals("upload")) {
			status.setText(res.getString(R.string.uploadingpolar));
		} else if (action.equals("download")) {
			status.setText(res.getString(R.string.downloadingpolar));			
		}
				
		// On recreation, reopen the dialog that was showing instead of logging in again. state is
		// 1 for the folder picker, 2 for the polar list and 3 for the name input. With state 0 no
		// dialog was showing yet, so the flow starts again from login, unless the account dialog is
		// open and its result continues the flow.
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("STATE");
			accountOpen = savedInstanceState.getBoolean("ACCOUNT_OPEN");
			// The folder and list arrays are restored so the reopened dialogs show the same
			// entries without another request; they stay null if that stage was never reached.
			folder_id = savedInstanceState.getIntArray("ARR_FOLDER_ID");
			folder_name = savedInstanceState.getStringArray("ARR_FOLDER_NAME");
			list_id = savedInstanceState.getIntArray("ARR_LIST_ID");
			list_name = savedInstanceState.getStringArray("ARR_LIST_NAME");

			if (state == 0) {
				if (!accountOpen) login();
			} else if (state == 1) {
				displayFolders();
			}

			if (state == 2) {
				displayList();				
			} else if (state == 3) {
				displayName();
			}
						
		} else {
			login();
		}
		
    }
    @Override
    protected void onResume() {
      super.onResume();
      // The application's service is bound only while this activity is in the foreground, and the
      // unbind in onPause keeps the calls paired.
      application.doBindService();
    }
    @Override
    protected void onPause() {
      super.onPause();
      application.doUnbindService();      
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the stage and both parsed listings so onCreate can reopen the current dialog
		// without a new request.
		savedInstanceState.putInt("STATE", state);
		savedInstanceState.putBoolean("ACCOUNT_OPEN", accountOpen);
		savedInstanceState.putIntArray("ARR_FOLDER_ID", folder_id);
		savedInstanceState.putStringArray("ARR_FOLDER_NAME", folder_name);
		savedInstanceState.putIntArray("ARR_LIST_ID", list_id);
		savedInstanceState.putStringArray("ARR_LIST_NAME", list_name);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void login() {
		// With no stored username the account dialog opens instead of a login request; its result
		// comes back to onActivityResult under request code 1.
		if (settings.getString("username").compareTo("") == 0) {
			Intent intent = new Intent(DialogUploadPolar.this, DialogAccount.class);
			accountOpen = true;
			startActivityForResult(intent, 1);
		} else {
			// The login Post is sent with an empty body, and its status is read in onLoginCallback
			// once the response arrives.
			loginrequest = new Post(this,"",RalreVo.TRACKING_URL + "login.php") {
				@Override
				public void Callback(String response) {
					onLoginCallback(response);
				}
			};
			loginrequest.execute();
		}
	}

	private void onLoginCallback(String response) {
		if (loginrequest.status == 200) {
			// Upload starts at the list with id 0 and skips the folder step; download fetches the
			// folders first.
			if (action.equals("upload")) {
				// Upload polar
				listRequest(0);
			} else if (action.equals("download")) {
				// Download polar
				foldersRequest();
			}
		} else if (loginrequest.status == 401) {
			// 401
			status.setText(res.getString(R.string.authenticationrequired));
			Intent intent = new Intent(DialogUploadPolar.this, DialogAccount.class);
			accountOpen = true;
			startActivityForResult(intent, 1);
		} else {
			showError(res.getString(R.string.uploaderror));
		}
	}

	private void foldersRequest() {
		// uploadrequest is shared by the folder, list, download and upload requests. Each stage
		// starts the next only from its callback, so each callback reads the status of its own
		// request.
		uploadrequest = new Post(DialogUploadPolar.this,"",RalreVo.TRACKING_URL + "polarfolders.php") {
			@Override
			public void Callback(String response) {
				onFoldersCallback(response);
			}
		};
		uploadrequest.execute();		
	}

	private void onFoldersCallback(String response) {
		if (uploadrequest.status == 200) {
			// Each nonblank line holds tab-separated fields: id, then two text fields shown as
			// "third (second)". For example, "7\tA\tB" gives id 7 and the label "B (A)". The
			// arrays are sized by line count, so an index chosen in the dialog maps straight to
			// folder_id.
			String[] lines = response.trim().split("\n");
			
			boolean empty = true;

			folder_id = new int[lines.length];
			folder_name = new String[lines.length];

			for (int i=0; i < lines.length; i++) {
				String line = lines[i].trim();
				if (line.compareTo("") != 0) {
					String[] p = line.split("\t");
					folder_id[i] = Integer.parseInt(p[0]);
					folder_name[i] = p[2] + " (" + p[1] + ")";
					empty = false;
				}
			}

			// With no folders, the message dialog's callback closes the activity.
			if (empty) {
				new DialogMessage(DialogUploadPolar.this, res.getString(R.string.nostoredpolars), res.getString(R.string.ok), res.getString(R.string.cancel), null){
					@Override
					public void Callback(Bundle data) {
						finish();
					}
				};
			} else {
				displayFolders();	
			}
		} else {
			showError(res.getString(R.string.uploaderror) + " " + uploadrequest.status);
		}		
	}

	public void displayFolders() {
		// Set before the dialog opens, so a rotation while the dialog is showing reopens it from
		// the saved folder arrays.
		state = 1;

		// Open Choose Polar List Dialog
		String title = res.getString(R.string.choosepolarlist);
		new DialogChoose(DialogUploadPolar.this,title,folder_name, -1){
			@Override
			public void Callback(int id) {
				// id is the index into folder_name, so folder_id[id] is the matching server id. A
				// value of -1 means nothing was picked and ends the activity.
				if (id != -1) {
					// We have Selected a Folder
					listRequest(folder_id[id]);
				} else {
					finish();
				}
			}
			@Override
			public void CancelCallback() {
				finish();
			}
		};		
	}

	private void listRequest(int id) {
		// Upload always sends id 0 here, while download sends the id of the chosen folder.
		uploadrequest = new Post(DialogUploadPolar.this,"",RalreVo.TRACKING_URL + "polarlist.php?id=" + id) {
			@Override
			public void Callback(String response) {
				onListCallback(response);
			}
		};
		uploadrequest.execute();		
	}

	private void onListCallback(String response) {
		if (uploadrequest.status == 200) {
			// Lines hold a tab-separated id and name, indexed by line like the folder arrays.
			String[] lines = response.split("\n");
			
			boolean empty = true;

			list_id = new int[lines.length];
			list_name = new String[lines.length];


			// Fill out Polar List Arrays
			if (lines.length > 0) {
				for (int i=0; i < lines.length; i++) {
					String line = lines[i].trim();
					if (line.compareTo("") != 0) {
						String[] p = line.split("\t");
						list_id[i] = Integer.parseInt(p[0]);
						list_name[i] = p[1];
						empty = false;
					} 
				}
			}

			if (empty) {
				// For upload, an empty list goes straight to naming a new polar. For download
				// there is nothing to fetch, so the message closes the activity.
				if (action.compareTo("upload") == 0) {
					// List is empty, go ahead an create
					displayName();
				} else if (action.compareTo("download") == 0) {
					new DialogMessage(DialogUploadPolar.this, res.getString(R.string.nostoredpolars), res.getString(R.string.ok), res.getString(R.string.cancel), null){
						@Override
						public void Callback(Bundle data) {
							finish();
						}
					};					
				}				
			} else {
				// Show the list
				displayList();
			}
		} else {
			showError(res.getString(R.string.uploaderror) + " " + uploadrequest.status);
		}
	}

	public void displayList() {
		state = 2;

		if (action.compareTo("upload") == 0) {
			// Open Choose Polar Dialog
			String title = res.getString(R.string.choosepolar);
			// The extra button label adds a neutral choice. That button and a -1 result both lead
			// to naming a new polar, while picking an entry sends that polar's id and name.
			new DialogChoose(DialogUploadPolar.this, title,list_name, -1, res.getString(R.string.createnew)){
				@Override
				public void Callback(int id) {
					if (id != -1) {
						// We have Selected a Polar
						uploadRequest(list_id[id], list_name[id]);
					} else {
						displayName();
					}
				}
				@Override
				public void NeutralCallback() {
					displayName();
				}
				@Override
				public void CancelCallback() {
					finish();
				}
			};
		} else if (action.compareTo("download") == 0) {
			String title = res.getString(R.string.choosepolar);
			new DialogChoose(DialogUploadPolar.this, title,list_name, -1){
				@Override
				public void Callback(int id) {
					if (id != -1) {
						// We have Selected a Polar
						DialogUploadPolar.this.name = list_name[id];
						downloadRequest(list_id[id]);
					} else {
						finish();
					}
				}
				@Override
				public void CancelCallback() {
					finish();
				}
			};
			
		}
	}

	private void downloadRequest(int id) {
		status.setText(res.getString(R.string.downloadingpolar));
		uploadrequest = new Post(this,"", RalreVo.TRACKING_URL + "polar.php?id=" + id) {
			public void Callback(String response) {
				onDownloadCallback(response);
			}
		};
		uploadrequest.execute();		
	}

	private void onDownloadCallback(String response) {
		if (uploadrequest.status == 200) {
			status.setText(res.getString(R.string.downloaded));

			// Return the name and the downloaded data as the result
			Bundle bundle = new Bundle();
			// The caller receives "name" and the raw response body as "data".
			bundle.putString("name", name);
			bundle.putString("data", response);
			Intent resultIntent = new Intent();
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
			DialogUploadPolar.this.finish();
		} else {
			showError(res.getString(R.string.uploaderror) + " " + uploadrequest.status);
		}		
	}
	
	public void displayName() {
		// Create a new Polar in the list
		state = 3;

		// The input starts with the name given in the extras. Confirming sends id -1, the value
		// the create path uses in place of an existing polar's id.
		new DialogInputText(DialogUploadPolar.this,res.getString(R.string.newpolarname),data.getString("name")){
			@Override
			public void Callback(String name) {
				uploadRequest(-1, name);
			}
			@Override
			public void CancelCallback() {
				finish();
			}
		};
	}

	private void uploadRequest(int id,String name) {
		
		// The chosen name replaces the one in data, so the bundle returned on success carries the
		// name actually used.
		data.putString("name",name);

		// The polar text is the request body. The name is URL-encoded so spaces and symbols stay
		// inside the query; for example, "My polar" becomes "My+polar".
		uploadrequest = new Post(this,data.getString("data"),RalreVo.TRACKING_URL + "polarsave.php?id=" + id + "&name=" + URLEncoder.encode(name)) {
			public void Callback(String response) {
				onUploadCallback(response);
			}
		};
		uploadrequest.execute();		
	}

	private void onUploadCallback(String response) {
		if (uploadrequest.status == 200) {
			// OK
			status.setText(res.getString(R.string.uploaded));
			Intent resultIntent = new Intent();
			// Returns the whole extras bundle, including the original data and the updated name.
			resultIntent.putExtras(data);
			setResult(RESULT_OK, resultIntent);
			DialogUploadPolar.this.finish();
		} else {
			showError(res.getString(R.string.uploaderror) + " " + uploadrequest.status);
		}		
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// Cleared first so a later recreation does not wait for an account dialog that has
			// already closed.
			accountOpen = false;
			// After a successful account entry the flow resumes at the first stage after login
			// without sending login again. Any other result ends the activity.
			switch (resultCode){
			case RESULT_OK:
				// Restart
				if (action.equals("upload")) {
					// Upload  Polar
					listRequest(0);
				} else if (action.equals("download")) {
					// Download Polar
					foldersRequest();
				}
				break;
			default:
				finish();
				break;
			}
		}	
	}
	
	private void showError(String errortext) {
		// The activity stays open on error so the message can be read, and back closes it.
		status.setText(res.getString(R.string.error));
		DialogUploadPolar.this.message.setText(errortext);		
	}
	
    /**
     * 0 before any dialog, then 1, 2 or 3 for the folder, list and name dialogs; kept across
     * recreation.
     */
    private int state = 0;
    // True while the account dialog started under request code 1 is open.
    private boolean accountOpen = false;

    private Resources res;
    /**
     * The intent extras, updated with the chosen name and returned as the upload result.
     */
    Bundle data;
    private Settings settings;

    Post uploadrequest;
	Post loginrequest;
    
    public TextView status;
    public TextView message;

    private String action = "";
	/**
	 * Name of the polar picked for download, returned with its data.
	 */
	private String name ="";


    private RalreVo application;

	/**
	 * Parallel arrays: index i from the chooser gives folder_id[i] and its label folder_name[i].
	 * The list arrays below follow the same rule.
	 */
	private int[] folder_id;
	private String[] folder_name;

	private int[] list_id;
	private String[] list_name;
}
