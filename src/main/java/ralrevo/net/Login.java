/*
 * Sends an authentication request as soon as an instance is constructed, carrying the stored trial
 * key when there is one and the last known location. The outcome is reported through overridable
 * callbacks. Callers subclass this class and override LoginCallback, LoginErrorCallback and
 * HttpErrorCallback, whose base versions do nothing.
 */
package ralrevo.net;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Login {
  
  public Login(Context c,String url) {
	context = c;
	loginUrl = url;
	authenticationCount = 0;
	settings = new Settings(context);
	trial_key = settings.getString("trial_key");
	// The request goes out from the constructor, so a subclass's overrides are in place before any
	// response can arrive.
	authenticate();
  }
  
  private Context context;
  private Settings settings; 
  private String loginUrl = "";
  private String trial_key = "";
  private RalreVo application = (RalreVo) RalreVo.getContext();
  private Post loginRequest;
  private int authenticationCount = 0;

  private void authenticate() {
    // The English locale keeps a dot as the decimal separator, and the pattern gives eight
    // decimals, so 59.3 is sent as "59.30000000".
    NumberFormat coordinatenumber = NumberFormat.getInstance(Locale.ENGLISH);
    DecimalFormat coordinateformat = (DecimalFormat) coordinatenumber;
    coordinateformat.applyPattern("0.00000000");

    Location location = application.getLastLocation();	
    StringBuilder text = new StringBuilder();

    // Body lines are a tab-separated key and value: DK only when a trial key is stored, then LA
    // and LO.
    if (trial_key.compareTo("") != 0) {
    	text.append("DK\t" + trial_key + "\n");
    }
    text.append("LA\t"+coordinateformat.format(location.getLatitude())+"\n");
	text.append("LO\t"+coordinateformat.format(location.getLongitude())+"\n");

      loginRequest = new Post(context,text.toString(),loginUrl) {
        @Override
        public void Callback(String response) {
          onAuthenticateCallback(response);
        }

        @Override
        public void ErrorCallback(String message) {
          // Transport failures from Post reach the same HttpErrorCallback as bad statuses,
          // prefixed with the communication error text.
          HttpErrorCallback(application.getResources().getString(R.string.communication_error) + ": " + message);
        }
      };		
      loginRequest.execute();				
  }

  private void onAuthenticateCallback(String response) {
	  Log.d("Login", "onAuthenticateCallback:"+ response);
	  
      if (loginRequest.status == 200) {
        LoginCallback(response);
      } else if (loginRequest.status == 401) {
        // Not authorized on server
        LoginErrorCallback();
      } else if (loginRequest.status == 403) {
        // Forbidden, the server response is the error text
        HttpErrorCallback(response);              
      } else {
        // Communication error
        HttpErrorCallback(application.getResources().getString(R.string.communication_error) + ": " + loginRequest.status);
      }
  }

  public void LoginErrorCallback() {
  }
  
  public void AuthenticationRequired() {
	  // Override this
  }
  
  public void LoginCallback(String response) {
	  // Override this
  }
  
  public void HttpErrorCallback(String errortext) {
	  // Override this
  }
}
