/*
 * Edits the stored wind direction and speed. The fields are filled from Settings, and the speed
 * text and a seek bar are kept in step with each other. Save writes both values back to
 * preferences before returning RESULT_OK, while Cancel returns RESULT_CANCELED without writing
 * anything.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import items.Converter;

public class DialogWind extends Activity {
	private SeekBar seekSpeed;
	private TextView inputDirectionText;
	private EditText inputDirection;
	private TextView inputSpeedText;
	private EditText inputSpeed;
	private Resources res;
	private Settings settings;
  private RalreVo application;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wind);

		application = (RalreVo) RalreVo.getContext();

		// Settings
		settings = new Settings(this);

		res = getResources();

		inputDirectionText = (TextView) findViewById(R.id.inputDirectionText);
		if (settings.heading == 0) {
			inputDirectionText.setText(res.getString(R.string.wind_direction) + " (N)");
		} else {
			inputDirectionText.setText(res.getString(R.string.wind_direction) + " (M)");
		}
		inputDirection = (EditText) findViewById(R.id.inputDirection);
		inputDirection.setText(Integer.toString(settings.winddirection));

		inputSpeedText = (TextView) findViewById(R.id.inputSpeedText);
		inputSpeedText.setText(res.getString(R.string.wind_speed) + " (kn)");
		inputSpeed = (EditText) findViewById(R.id.inputSpeed);
		// Speed is stored in metres per second and shown in knots with one decimal.
		inputSpeed.setText(settings.formatter.formatDouble1(Converter.speedMS2KN(settings.windspeed)));

		seekSpeed = (SeekBar) findViewById(R.id.seekSpeed);
		// The seek bar works in tenths of a knot, so 12.3 kn sets progress 123.
		seekSpeed.setProgress((int) (Converter.speedMS2KN(settings.windspeed) * 10.0f));

		inputSpeed.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Each edit moves the bar to ten times the typed value; for example, "8.5" gives
				// 85.
				seekSpeed.setProgress((int) (Converter.stringToFloat(inputSpeed.getText().toString()) * 10.0f));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		seekSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Do Nothing
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do Nothing
			}
			// The text is rewritten only when the drag ends, so dragging does not retype the field
			// at every step. Setting the text fires afterTextChanged, which puts the bar back at
			// the same value; for example, 85 becomes "8.5".
			public void onStopTrackingTouch(SeekBar seekBar) {
				inputSpeed.setText(settings.formatter.formatDouble1(seekBar.getProgress()/10.0));
			}
		});

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Direction is saved as an int, and speed is converted from knots back to metres
				// per second and saved as a string. The values are committed before finishing, so
				// the caller can read them when it handles RESULT_OK.
				SharedPreferences.Editor editor = settings.getEditor("");
				editor.putInt("winddirection",Converter.stringToInt(inputDirection.getText().toString()));
				editor.putString("windspeed",Converter.floatToString(Converter.speedKN2MS(Converter.stringToFloat(inputSpeed.getText().toString()))));
				editor.commit();
				Intent resultIntent = new Intent();
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
