/*
 * Collects sign-up details in a form, sends them as one text request to the account endpoint, and
 * reacts to the reply. onCreate pre-fills the fields from optional intent extras and wires Save
 * and Cancel. Save builds a body of tab-separated key/value lines and starts a Post whose callback
 * passes the response to onCreateCallback. That callback reads the status stored on the same
 * request object, and on success it saves the credentials to settings and finishes with RESULT_OK
 * for the caller.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

public class DialogAccountCreate extends Activity {
	
	private Settings settings;
	private Resources res;
	private TextView textMessage;
	private ScrollView scroll;
	
	private CheckBox checkShareFacebook, checkShareLocation;
	
	private TextView inputFirst;
	private TextView inputLast;
	private TextView inputUser;
	private TextView inputPass;
	
	private Bundle data;
	private View viewShareFacebook;
	
	/**
	 * Kept as a field rather than a local so that onCreateCallback can read the status of the
	 * request that produced the response.
	 */
	private Post createrequest;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        settings = new Settings(this);
        res = getResources();
        
        setContentView(R.layout.accountcreate);
        
        scroll = (ScrollView)findViewById(R.id.viewScroll); 
        
        inputFirst = (TextView)findViewById(R.id.inputFirstName);
        if (getIntent().hasExtra("firstname"))
        	inputFirst.setText(getIntent().getStringExtra("firstname"));
        inputLast  = (TextView)findViewById(R.id.inputLastName);
        if (getIntent().hasExtra("lastname"))
        	inputLast.setText(getIntent().getStringExtra("lastname"));
        inputUser  = (TextView)findViewById(R.id.inputUser);
        if (getIntent().hasExtra("username"))
        	inputUser.setText(getIntent().getStringExtra("username"));
        inputPass  = (TextView)findViewById(R.id.inputPass);
        if (getIntent().hasExtra("password"))
        	inputPass.setText(getIntent().getStringExtra("password"));        
        
        checkShareLocation = (CheckBox)findViewById(R.id.shareLocation);
        checkShareLocation.setChecked(true);
        checkShareFacebook = (CheckBox)findViewById(R.id.shareFacebook);
        checkShareFacebook.setChecked(true);
        viewShareFacebook = findViewById(R.id.viewShareFacebook);
                
        // The Facebook sharing option is shown only when the caller passed an fb_id, which is the
        // same condition under which Save adds the FBSHARE line.
        if (getIntent().hasExtra("fb_id"))
        	viewShareFacebook.setVisibility(View.VISIBLE);
      	else
      		viewShareFacebook.setVisibility(View.GONE);
        
        textMessage = (TextView)findViewById(R.id.textMessage);
        if (getIntent().hasExtra("message")) {
        	textMessage.setText(getIntent().getStringExtra("message"));
        	textMessage.setVisibility(View.VISIBLE);
        }
        
        final Button  btnSave     = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    	        
    	        // Builds one line per field: the key, a tab, the value, then a newline, so a first
    	        // name X yields FN, tab, X. The location flag is always sent, as SL true or SL
    	        // false.
    	        String data = "";
    	        data += "FN\t" + inputFirst.getText().toString() + "\n";
    	        data += "LN\t" + inputLast.getText().toString()  + "\n";
    	        data += "UN\t" + inputUser.getText().toString()  + "\n";
    	        data += "PW\t" + inputPass.getText().toString()  + "\n";
    	        
    	        if (checkShareLocation.isChecked()) 
    	        	data += "SL\ttrue\n";
    	        else
    	        	data += "SL\tfalse\n";
    	        
    	        // The Facebook id and token are forwarded only when they are present in the
    	        // intent, and FBSHARE is sent only with an id, so a plain sign-up carries none of
    	        // these lines.
    	        if (getIntent().hasExtra("fb_id"))
    	        	data += "FBID\t" + getIntent().getStringExtra("fb_id") + "\n";
    	        
    	        if (getIntent().hasExtra("fb_token"))
    	        	data += "FBTOKEN\t" + getIntent().getStringExtra("fb_token") + "\n";
    	        
    	        if (getIntent().hasExtra("fb_id")) {
	    	        if (checkShareFacebook.isChecked()) 
	    	        	data += "FBSHARE\ttrue\n";
	    	        else
	    	        	data += "FBSHARE\tfalse\n";
    	        }
    	        
    	        
    			// The anonymous subclass routes the response into onCreateCallback, and it is
    			// assigned to createrequest before execute so the callback can find it.
    			createrequest = new Post(DialogAccountCreate.this, data, RalreVo.TRACKING_URL+"account.php") {
    				public void Callback(String response) {
    					onCreateCallback(response);
    				}
    			};
    			createrequest.execute();
			}
        });

        final Button  btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
        });                
    }
	
	/**
	 * Status 200 with an empty body means the account was created. Status 200 with text means the
	 * server returned a message to display. Any other status is reported as a communication error.
	 */
	public void onCreateCallback(String response) {
		
		if (createrequest.status==200) {
			
			if (response.compareTo("")==0) {
	        	// Stores the entered username and password under the same keys that
	        	// DialogAccountLogin reads from Settings.
	        	SharedPreferences.Editor editor = settings.getEditor("");
	    		editor.putString("username", inputUser.getText().toString());	
	    		editor.putString("password", inputPass.getText().toString());
	    		editor.commit();
	    		
	    		Intent resultIntent = new Intent();
	    		setResult(Activity.RESULT_OK, resultIntent);
	    		finish();
			}
			else {
				// The response text is shown as is, and the form is scrolled back to its top.
				textMessage.setText(response);
				textMessage.setVisibility(View.VISIBLE);
				scroll.fullScroll(ScrollView.FOCUS_UP);
			}
	
		} // status == 200

		else {
			// For example, a status of 500 shows the localized communication error text followed
			// by ": 500".
			textMessage.setText(res.getString(R.string.communication_error)+ ": " + createrequest.status);
			textMessage.setVisibility(View.VISIBLE);
			scroll.fullScroll(ScrollView.FOCUS_UP);
		}

	}
    
}
