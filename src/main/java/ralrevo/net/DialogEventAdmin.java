/*
 * Shows the event name from the "name" extra. Save answers RESULT_OK and Cancel answers
 * RESULT_CANCELED, both with no result data, and either button finishes the dialog.
 */
package ralrevo.net;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirms joining an event the user administers; its route and start stay as they are.
 */
public class DialogEventAdmin extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventadmin);

		TextView textName = (TextView)findViewById(R.id.textName);
		// Without a "name" extra the text view keeps the layout's own text.
		if (getIntent().hasExtra("name"))
			textName.setText(getIntent().getStringExtra("name"));

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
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
	}
}
