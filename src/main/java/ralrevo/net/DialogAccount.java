/*
 * Runs the account sign-in flow as a chain of sub-activities and network callbacks that ends with
 * a result for the caller. It first opens DialogAccountLogin under request code 0, and the type
 * that screen returns selects a server login, the account creation screen (request code 1) or a
 * Facebook login. A Facebook login stores the profile id and access token, then tries the server
 * login. If that succeeds, the account email is fetched through a Graph request, stored, and used
 * for a normal login; if the server rejects it, the creation screen opens prefilled. A successful
 * doLogin stores the trial date and finishes with RESULT_OK and the server response, while any
 * result other than OK finishes with RESULT_CANCELED.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.security.SecureRandom;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAccount extends Activity {

	/**
	 * Login endpoint, replaced by the "url" extra of the starting intent when present.
	 */
	private String url = RalreVo.TRACKING_URL+"login.php";
	private Settings settings;

	private Resources res;
	public TextView status;
	public TextView message;
	public ProgressBar progress;
	
	private CallbackManager fbCallbackManager;
	private LoginManager fbLoginManager;
	private LoginResult fbLoginResult;
	private ProfileTracker profileTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("DialogAccount","onCreate "+(savedInstanceState == null));
		super.onCreate(savedInstanceState);

		FacebookSdk.sdkInitialize(RalreVo.getContext());
		
		setContentView(R.layout.loading);
		res = getResources();
		status = (TextView)findViewById(R.id.textStatus);
		message = (TextView)findViewById(R.id.textMessage);
		progress = (ProgressBar)findViewById(R.id.progress);
		
		progress.setVisibility(View.VISIBLE);
		status.setText("");
		// Settings supplies the preferences editor through which every value below is stored.
		settings = new Settings(this);
		
		if (getIntent().hasExtra("url")) {
			url = getIntent().getStringExtra("url");
		}
		
		// These callbacks fire only because onActivityResult forwards every activity result to
		// this callback manager.
		fbCallbackManager = CallbackManager.Factory.create();
		fbLoginManager = LoginManager.getInstance();
		fbLoginManager.registerCallback(fbCallbackManager,
		    new FacebookCallback<LoginResult>() {
		        @Override
		        public void onSuccess(LoginResult loginResult) {
		        	Log.d("FBLogin","onSuccess");
		        	fbLoginResult = loginResult;
		        	
		        	// The profile may not be loaded yet when login succeeds; the tracker waits for
		        	// the first profile change, saves that id once and stops.
		        	if (Profile.getCurrentProfile() == null) {
		        		// profile not loaded yet, wait for it
		                profileTracker = new ProfileTracker() {
		                    @Override
		                    protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
		                    	saveProfileId(newProfile.getId());
		                        profileTracker.stopTracking();
		                    }
		                };
		            }else{
		            	saveProfileId(Profile.getCurrentProfile().getId());
		            }
		        }

		        @Override
		        public void onCancel() {
		        	Log.d("FBLogin","onCancel");
		            dialogLogin();
		        }

		        @Override
		        public void onError(FacebookException exception) {
		        	Log.d("FBLogin","onError "+exception.toString());

					// Blanks the stored Facebook id and token before returning to the login
					// screen, so earlier values are not kept after a failed login.
					SharedPreferences.Editor editor = settings.getEditor("");
					editor.putString("fb_id","");
					editor.putString("fb_token","");
					editor.commit();
		        	
		            dialogLogin();
		        }
		    });
		
		 
		// The login screen opens at once, while the progress bar stays visible behind it.
		dialogLogin();
	}
	
	/**
	 * Reads fbLoginResult, so it runs only after onSuccess has set it. The server login then
	 * branches three ways: success fetches the email, rejection starts registration, and an HTTP
	 * error reopens the login screen with the error message.
	 */
	private void saveProfileId(String id) {
		SharedPreferences.Editor editor = settings.getEditor("");
		editor.putString("fb_id", id);
		editor.putString("fb_token", fbLoginResult.getAccessToken().getToken());
		editor.commit();
		
        Log.d("FBLogin","id "+id);

		new Login(this,url) {

			@Override
			public void LoginCallback(String result) {
				Log.d("LoginWithFB","LoginCallback ["+result+"]");
		    	saveEmailFromFacebook();
			}

			@Override
			public void LoginErrorCallback() {
				Log.d("LoginWithFB","LoginErrorCallback");
				registerWithFacebook();
			}

			@Override
			public void HttpErrorCallback(String message) {
				Log.d("LoginWithFB","HttpErrorCallback");
				dialogLogin(message);
			}
		};
	}
	
	private void saveEmailFromFacebook() {
		GraphRequest request = GraphRequest.newMeRequest(fbLoginResult.getAccessToken(), 
		        new GraphRequest.GraphJSONObjectCallback() {
		            @Override
		            public void onCompleted( JSONObject object, GraphResponse response) {
		            	Log.d("Login","onCompleted");
		            	saveEmailFromFacebookResponse(object,response);
		            }
		        });
		
		Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
	}
	
	private void saveEmailFromFacebookResponse(JSONObject object,GraphResponse response) {
		Log.v("saveEmailFromFacebookResponse", response.toString());

		try {
			// If the Graph response has no email, the exception is printed, the username keeps its
			// previous value, and doLogin still runs.
			SharedPreferences.Editor editor = settings.getEditor("");
			editor.putString("username", object.getString("email"));
			editor.commit();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		doLogin();
	}

	private void registerWithFacebook() {
		GraphRequest request = GraphRequest.newMeRequest(fbLoginResult.getAccessToken(), 
		        new GraphRequest.GraphJSONObjectCallback() {
		            @Override
		            public void onCompleted( JSONObject object, GraphResponse response) {
		            	Log.d("Login","onCompleted");
		            	registerWithFacebookResponse(object,response);
		            }
		        });
		
		Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
	}
	
	private void registerWithFacebookResponse(JSONObject object,GraphResponse response) {
		Log.v("onFacebookLoggedin", response.toString());

		// Names and id come from the current profile rather than the Graph response, which is used
		// here only for the email.
		Profile p = Profile.getCurrentProfile();
				
		Bundle data = new Bundle();
		
		data.putString("name", p.getName());
		data.putString("firstname", p.getFirstName());
		data.putString("lastname", p.getLastName());
		// The password is up to three leading characters of the first name, then up to three of
		// the last name, then a random number from 100 to 10098; for example, a five-letter first
		// name and a two-letter last name give 3 + 2 letters followed by a number such as 4321.
		data.putString("password", p.getFirstName().substring(0, Math.min(3, p.getFirstName().length()))+p.getLastName().substring(0, Math.min(3, p.getLastName().length()))+(new SecureRandom().nextInt(9999)+100));
		data.putString("fb_id", p.getId());
		data.putString("fb_token", fbLoginResult.getAccessToken().getToken());

		try {
			String email = object.getString("email");
			// Without an email in the response, the creation screen gets no username.
			data.putString("username", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		dialogCreate(data);
	}
	
	public void dialogLogin() {
		Log.d("DialogAccount","dialogLogin");
		progress.setVisibility(View.VISIBLE);
		Bundle data = new Bundle();
		Intent login = new Intent(this,DialogAccountLogin.class);
		// Passes on the caller's message_login text and premium flag to the login screen.
		if (getIntent().hasExtra("message_login")) {
			data.putString("message", getIntent().getStringExtra("message_login"));
		}
		data.putBoolean("premium", getIntent().getBooleanExtra("premium", false));
		login.putExtras(data);
		startActivityForResult(login,0);
	}
	
	public void dialogLogin(String message) {
		Log.d("DialogAccount","dialogLogin with meassage");
		progress.setVisibility(View.VISIBLE);
		Bundle data = new Bundle();
		Intent login = new Intent(this,DialogAccountLogin.class);
		// Shows the given text in place of any message_login extra.
		data.putString("message", message);
		data.putBoolean("premium", getIntent().getBooleanExtra("premium", false));
		login.putExtras(data);
		startActivityForResult(login,0);
	}
	
	public void dialogCreate(Bundle data) {
		Log.d("DialogAccount","dialogCreate");
		progress.setVisibility(View.VISIBLE);
		Intent create = new Intent(this,DialogAccountCreate.class);
		create.putExtras(data);
		startActivityForResult(create,1);
	}
	
	public void dialogFacebook() {
		Log.d("DialogAccount","dialogFacebook");
		// Hides the progress bar while the Facebook login UI is shown; its result returns through
		// onActivityResult to the callbacks registered in onCreate.
		progress.setVisibility(View.GONE);
		List<String> permissionNeeds = Arrays.asList("public_profile","email");
		fbLoginManager.logInWithReadPermissions(this, permissionNeeds);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DialogAccount","onActivityResult "+requestCode+" resultcode "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		fbCallbackManager.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				Log.d("Account","LOGIN");
				// type: 0 = login, 1 = create account, 2 = facebook
				int type = data.getExtras().getInt("type", 0);
				if (type == 0) {
					doLogin();
				}else if (type == 1) {
					dialogCreate(new Bundle());
				}else if (type == 2) {
					dialogFacebook();
				}

			}else if (requestCode == 1) {
				// After a successful account creation, the login screen reopens with a
				// confirmation text.
				dialogLogin(res.getString(R.string.account_created));
			}
			
		}else{
	        // Any result other than OK, whatever its request code, cancels the whole flow and
	        // returns to the caller.
	        Intent resultIntent = new Intent();
			setResult(RESULT_CANCELED,resultIntent);
			finish();
		}
	}
	

	public void doLogin() {
		new Login(this,url) {

			@Override
			public void LoginCallback(String result) {

				long trial_date = 0;
				// The response is read as lines of tab-separated fields, and a line whose first
				// field is DK sets the trial date. For example, "DK\t1,500" parses with English
				// grouping to 1500. An unparsable value gives 0, a later DK line overrides an
				// earlier one, and with no DK line the date stays 0.
				String[] lines = result.split("\n");
				for(int i = 0; i < lines.length; i++) {
					String[] elem = lines[i].split("\t");
					if (elem.length >= 2) {
						if (elem[0].compareTo("DK") == 0) {
							NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
							try {
								trial_date = f.parse(elem[1]).longValue();
							} catch (ParseException e) {
								trial_date = 0;
							}
						}
					}
				}

				SharedPreferences.Editor editor = settings.getEditor("");
				// Written even when it is 0, so it replaces any trial date stored before.
				editor.putLong("trial_date", trial_date);
				editor.commit();

				Log.d("DialogAccount","LoginCallback ["+result+"]");

				Intent resultIntent = new Intent();
				resultIntent.putExtra("response", result);
				setResult(RESULT_OK,resultIntent);
				finish();
		    }

			@Override
			public void LoginErrorCallback() {
				Log.d("Account","LoginErrorCallback");
		    	
				// A rejected login sends the user back to the login screen with an authentication
				// error message.
				dialogLogin(res.getString(R.string.authentication_error));
			}

			@Override
			public void HttpErrorCallback(String message) {
				Log.d("Account","HttpErrorCallback");
				dialogLogin(message);
			}
		};
	}
}
