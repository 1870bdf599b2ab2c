/*
 * Asks the user to confirm joining an event, showing the optional name and message extras. Save
 * with the confirmation box checked returns RESULT_OK with "route" and "start" set to 1 or 0 from
 * their boxes. Save with the box unchecked, or Cancel, returns RESULT_CANCELED with both set to 0.
 * All three boxes start checked.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class DialogEventConfirmation extends Activity {

	private TextView textName;
	private TextView textMessage;
	private CheckBox joinConfirmationCheck;
	private CheckBox joinRouteCheck;
	private CheckBox joinStartCheck;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventconfirmation);

		textName = (TextView)findViewById(R.id.textName);
		if (getIntent().hasExtra("name"))
			textName.setText(getIntent().getStringExtra("name"));

		textMessage = (TextView)findViewById(R.id.textMessage);
		if (getIntent().hasExtra("message"))
			textMessage.setText(getIntent().getStringExtra("message"));

        joinConfirmationCheck = (CheckBox)findViewById(R.id.joinConfirmationCheck);
        joinConfirmationCheck.setChecked(true);

		joinRouteCheck = (CheckBox)findViewById(R.id.joinRouteCheck);
		joinRouteCheck.setChecked(true);

		joinStartCheck = (CheckBox)findViewById(R.id.joinStartCheck);
		joinStartCheck.setChecked(true);

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			    // The caller gets int flags, not booleans, under "route" and "start".
			    if (joinConfirmationCheck.isChecked()) {

			        Bundle data = new Bundle();

				    if (joinRouteCheck.isChecked())
					    data.putInt("route", 1);
				    else
					    data.putInt("route", 0);

				    if (joinStartCheck.isChecked())
					    data.putInt("start", 1);
				    else
					    data.putInt("start", 0);

				    Intent mIntent = new Intent();
				    mIntent.putExtras(data);
				    setResult(RESULT_OK, mIntent);
				    finish();
                }
                else { //confirmation not given

				    Bundle data = new Bundle();
				    data.putInt("start", 0);
				    data.putInt("route", 0);
                    
				    Intent mIntent = new Intent();
				    mIntent.putExtras(data);
				    setResult(RESULT_CANCELED, mIntent);
				    finish();
			    }
			}
		});
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both flags are still sent as 0, so the caller always finds both keys in the
				// result.
				Bundle data = new Bundle();
				data.putInt("start", 0);
				data.putInt("route", 0);
				Intent mIntent = new Intent();
				mIntent.putExtras(data);
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
		});
	}

}
