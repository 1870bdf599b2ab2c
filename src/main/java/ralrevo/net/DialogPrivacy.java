package ralrevo.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Privacy choices: "logging" records race logs on the device (and with them the history and
 * the live tracker's track), "tracking" allows the live tracking upload. Both are stored as 1/0
 * on Save, where Settings, the service and DialogSettings read them.
 */
public class DialogPrivacy extends Activity {

	private CheckBox checkLogging;
	private CheckBox checkTracking;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);

		final Settings settings = new Settings(this);

		checkLogging = (CheckBox)findViewById(R.id.checkLogging);
		checkLogging.setChecked(settings.logging != 0);
		checkTracking = (CheckBox)findViewById(R.id.checkTracking);
		checkTracking.setChecked(settings.tracking != 0);

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("logging", checkLogging.isChecked() ? 1 : 0);
				editor.putInt("tracking", checkTracking.isChecked() ? 1 : 0);
				editor.commit();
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
