/*
 * Edits an event name, starting from the "name" extra when one is given. Save returns RESULT_OK
 * with an intent holding the trimmed name and an int "id" of 0. Cancel returns RESULT_CANCELED
 * with no intent.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Names a new event. The result carries "name" and "id" 0, the id of an event still to be
 * created on the server.
 */
public class DialogEventNew extends Activity {

	/**
	 * Read only when Save is pressed, so the result carries the text as edited rather than the
	 * starting extra.
	 */
	private EditText inputName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventnew);

		inputName = (EditText)findViewById(R.id.inputName);
		if (getIntent().hasExtra("name"))
			inputName.setText(getIntent().getStringExtra("name"));

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();
				// Put as an int, so the caller reads it with getIntExtra.
				mIntent.putExtra("id", 0);
				mIntent.putExtra("name", inputName.getText().toString().trim());
				setResult(RESULT_OK, mIntent);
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
