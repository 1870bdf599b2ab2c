package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * This activity supervises and controls the sequence of dialogs for user interaction.
 */
public class Wizard extends Activity {

	private Resources res;
	private RalreVo application;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		
		// open application container
		application = (RalreVo) RalreVo.getContext();
		
		// get resources object
		res = getResources();

		// Starts the sequence only on a fresh start. After recreation the steps continue through
		// onActivityResult.
		if (savedInstanceState == null) open(0);
	}
	
	/**
	 * The request code is the step index: 0 tutorial, 1 account, 2 privacy. Any higher value
	 * finishes with RESULT_OK.
	 */
	public void open(int requestcode) {
		// determine next request
		if (requestcode == 0) {
			// open tutorial dialog
			Intent myIntent = new Intent(this,DialogTutorial.class);
			startActivityForResult(myIntent,requestcode);
		}
		else if (requestcode == 1) {
			// open account dialog (sign up)
			Bundle b = new Bundle();
            b.putString("message_noaccount", res.getString(R.string.noaccount));
            Intent myIntent = new Intent(this,DialogAccount.class);
            myIntent.putExtras(b);
			startActivityForResult(myIntent,requestcode);
		}
		else if (requestcode == 2) {
			// open privacy dialog
			Intent myIntent = new Intent(this,DialogPrivacy.class);
			startActivityForResult(myIntent,requestcode);
		}
		else {
			// exit dialog with success
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Advances whatever the result code is, so a cancelled dialog still leads to the next
		// step.
		open(requestCode + 1);
	}

}
