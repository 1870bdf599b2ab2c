/*
 * Shows a sign-in screen that fills the user, password and trial key fields from saved settings
 * and returns the user's choice to the caller. Each action button finishes with RESULT_OK and an
 * int extra named type: 0 after saving the typed credentials, 1 for account creation, 2 for the
 * Facebook route. The premium intent flag hides the trial key controls; otherwise the trial
 * checkbox decides whether the key field is shown and kept.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talmetix.sdk.InkBookSDK;

public class DialogAccountLogin extends Activity {

	private Settings settings;
	private TextView textMessage;
	private TextView inputUser;
	private TextView inputPass;
	private TextView inputTrial;
	private CheckBox checkTrial;
	private View layoutTrial;
	private boolean premium = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        settings = new Settings(this);	        
        
        premium = getIntent().getBooleanExtra("premium", false);
        
        setContentView(R.layout.accountlogin);
        
        textMessage  = (TextView)findViewById(R.id.textMessage);      
        inputTrial   = (TextView)findViewById(R.id.inputTrial);
        checkTrial   = (CheckBox)findViewById(R.id.checkTrial);
        layoutTrial   = findViewById(R.id.layoutTrial);
        inputUser    = (TextView)findViewById(R.id.inputUser);
        inputPass    = (TextView)findViewById(R.id.inputPass);
        
        inputUser.setText(settings.getString("username"));
        inputPass.setText(settings.getString("password"));
        inputTrial.setText(settings.getString("trial_key"));
        
        if (premium) {
        	layoutTrial.setVisibility(View.GONE);
        	inputTrial.setVisibility(View.GONE);
        }
        else {
        	layoutTrial.setVisibility(View.VISIBLE);
        	// A non-empty saved trial key pre-checks the box and shows the field. With an empty
        	// key, neither is changed here.
        	if (inputTrial.getText().toString().compareTo("") != 0) {
        		checkTrial.setChecked(true);
        		inputTrial.setVisibility(View.VISIBLE);
        	}
        }
        
        if (getIntent().hasExtra("message")) {
        	textMessage.setText(getIntent().getStringExtra("message"));
        	textMessage.setVisibility(View.VISIBLE);
        }
        
        // Unchecking also clears the key text, so a later login saves an empty trial_key rather
        // than the hidden old one.
        checkTrial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					inputTrial.setVisibility(View.VISIBLE);
				else {
					inputTrial.setVisibility(View.GONE);
					inputTrial.setText("");
				}
			}
		});
        
        final Button  btnLogin    = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// Login saves all three fields and blanks fb_id and fb_token, so the stored
        		// account afterwards is the username and password one. With premium set, the
        		// hidden trial field still holds the loaded key and is written back unchanged.
        		SharedPreferences.Editor editor = settings.getEditor("");
        		editor.putString("username", inputUser.getText().toString());	
        		editor.putString("password", inputPass.getText().toString());
        		editor.putString("trial_key", inputTrial.getText().toString());
        		editor.putString("fb_id", "");
        		editor.putString("fb_token", "");
        		editor.commit();
 	    		Bundle data = new Bundle();
 	    		data.putInt	("type", 0);
 	    		Intent resultIntent = new Intent();
 	    		resultIntent.putExtras(data);
 	    		setResult(Activity.RESULT_OK, resultIntent);
 	    		finish();
			}
        });
        
        final Button btnCreate = (Button)findViewById(R.id.btnCreate);
        btnCreate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
      
 	    		// Create saves nothing here and only reports type 1.
 	    		Bundle data = new Bundle();
 	    		data.putInt	("type", 1);
 	    		Intent resultIntent = new Intent();
 	    		resultIntent.putExtras(data);
 	    		setResult(Activity.RESULT_OK, resultIntent);
 	    		finish();
			}
        });        
        
        final Button btnFacebook  = (Button)findViewById(R.id.btnFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// Only the trial key is stored before reporting type 2, leaving the saved username
        		// and password as they were.
        		SharedPreferences.Editor editor = settings.getEditor("");
        		editor.putString("trial_key", inputTrial.getText().toString());
        		editor.commit();
 	    		Bundle data = new Bundle();
 	    		data.putInt	("type", 2);
 	    		Intent resultIntent = new Intent();
 	    		resultIntent.putExtras(data);
 	    		setResult(Activity.RESULT_OK, resultIntent);
 	    		finish();
			}
        });

        // hide login with Facebook button if InkBook
    	if (InkBookSDK.isInkBook()) {
    		btnFacebook.setVisibility(View.GONE);
    	}          
        
        final Button  btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with the default cancelled result.
				finish();
			}
        });                
    }
}
