/*
 * Lets the user tune averaging intervals and lost-speed thresholds with seek bars, saving each
 * change to settings at once. Each AverageController ties one label and one SeekBar to a value
 * range, converting between the value and a progress percentage and updating its label as the bar
 * moves. Releasing a bar, or pressing Defaults, calls Save, which reads every controller, keeps
 * the bottom threshold below the top one, and commits. The two threshold fields are stored as
 * fractions, so they are scaled by 100 on the way in and divided by 100 on the way out.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class DialogAverage extends Activity {
	
	private Settings settings;
	private Resources res;
	
	private AverageController  fieldGps;
	private AverageController  fieldCompass;
	private AverageController  fieldLag;
	private AverageController  fieldWind;
	private AverageController  fieldReset;
	
	private AverageController  fieldLostSpeedTop;
	private AverageController  fieldLostSpeedBottom;
	private AverageController  fieldLostSpeedAngle;
	private AverageController  fieldLostSpeedTime;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        settings = new Settings(this);
        res = getResources();
        
        setContentView(R.layout.average);
        
        fieldGps = new AverageController(R.id.gps_interval, R.id.seek_gps_interval, R.string.average_gps, settings.gpsinterval, 0, 10, "s");
        fieldCompass = new AverageController(R.id.compass_interval, R.id.seek_compass_interval, R.string.average_compass, settings.compassinterval, 0, 10, "s");
        fieldLag = new AverageController(R.id.lag_interval, R.id.seek_lag_interval, R.string.average_lag, settings.laginterval, 0, 10, "s");
        fieldWind = new AverageController(R.id.wind_interval, R.id.seek_wind_interval, R.string.average_wind, settings.windinterval, 0, 10, "s");
        fieldReset = new AverageController(R.id.reset_interval, R.id.seek_reset_interval, R.string.reset_delay, settings.resetinterval, 0, 10, "s");
        // Fractions from settings become whole percents here; for example, 0.9 becomes 90 on a
        // range of 75 to 100.
        fieldLostSpeedTop = new AverageController(R.id.lostspeed_top, R.id.seek_lostspeed_top, R.string.lostspeed_top, Math.round(settings.lostspeed_top*100), 75, 100, "%");
        fieldLostSpeedBottom = new AverageController(R.id.lostspeed_bottom, R.id.seek_lostspeed_bottom, R.string.lostspeed_bottom, Math.round(settings.lostspeed_bottom*100), 75, 100, "%");
        fieldLostSpeedAngle = new AverageController(R.id.lostspeed_angle, R.id.seek_lostspeed_angle, R.string.lostspeed_angle, settings.lostspeed_angle, 0, 90, "\u00b0");
        fieldLostSpeedTime = new AverageController(R.id.lostspeed_time, R.id.seek_lostspeed_time, R.string.lostspeed_time, settings.lostspeed_time, 1, 5, "min");
        Log.d("lostspeed", settings.lostspeed_top + " " + settings.lostspeed_bottom);
        final Button  btnDefaults = (Button)findViewById(R.id.buttonDefaults);
        btnDefaults.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        		// Setting progress from code triggers the label update in onProgressChanged but
        		// not onStopTrackingTouch, so Save is called explicitly afterwards.
        		fieldGps.setValue(Settings.default_gpsinterval);
        		fieldCompass.setValue(Settings.default_compassinterval);
        		fieldLag.setValue(Settings.default_laginterval);
        		fieldWind.setValue(Settings.default_windinterval);
        		fieldReset.setValue(Settings.default_resetinterval);
        		
        		fieldLostSpeedTop.setValue(Math.round(Settings.default_lostspeed_top * 100));
        		fieldLostSpeedBottom.setValue(Math.round(Settings.default_lostspeed_bottom * 100));
        		fieldLostSpeedAngle.setValue(Settings.default_lostspeed_angle);
        		fieldLostSpeedTime.setValue(Settings.default_lostspeed_time);
        		
        		Save();
			}
        });            
    }
	
	/**
	 * Adds no items and returns true.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return true;
	}
	
	private void Save() {
		SharedPreferences.Editor editor = settings.getEditor("");
		editor.putInt("gpsinterval", fieldGps.getValue());
		editor.putInt("compassinterval", fieldCompass.getValue());
		editor.putInt("laginterval", fieldLag.getValue());
		editor.putInt("windinterval", fieldWind.getValue());
		editor.putInt("resetinterval", fieldReset.getValue());
		// If the bottom threshold reaches the top one, it is pulled down to top minus 5 before
		// writing. For example, top 85 and bottom 90 become 85 and 80. This runs first so the
		// adjusted bar is what gets stored.
		if (fieldLostSpeedBottom.getValue()>=fieldLostSpeedTop.getValue()) {
			fieldLostSpeedBottom.setValue(fieldLostSpeedTop.getValue()-5);
		}
		// Percents go back to fractions, so 90 is saved as 0.9.
		editor.putFloat("lostspeed_top", (float)fieldLostSpeedTop.getValue()/100);
		editor.putFloat("lostspeed_bottom", (float)fieldLostSpeedBottom.getValue()/100);
		editor.putInt("lostspeed_angle", fieldLostSpeedAngle.getValue());
		editor.putInt("lostspeed_time", fieldLostSpeedTime.getValue());
		editor.commit();
	}
	
	/**
	 * Maps a value between minValue and maxValue onto progress 0 to 100 and back. Both directions
	 * round, so on a 25-unit range one progress step is a quarter unit and the values read back
	 * are whole numbers.
	 */
	private class AverageController {
		  
		private TextView  textField;
		private SeekBar   seekField;  
		private int minValue;
		private int maxValue;
		
		public AverageController(int textID, int seekID, final int stringID, int initialValue, int min, int max, final String units) {
			
			minValue = min;
			maxValue = max;
		
			textField = (TextView)findViewById(textID);
			// The label is set directly because the listener is attached only after setProgress,
			// so the initial position never runs onProgressChanged.
			textField.setText(res.getString(stringID) + " " +initialValue + units);
			seekField = (SeekBar)findViewById(seekID);	
			// For example, initial 3 on 0 to 10 gives progress round(3*100/10) = 30, and initial
			// 90 on 75 to 100 gives round(15*100/25) = 60.
			seekField.setProgress(Math.round((initialValue-minValue)*100.0F/(maxValue-minValue)));  
	        seekField.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {
					// compute value
					int value = Math.round((float)(progress)*(float)(maxValue-minValue)/100) + minValue;
					// show value
					textField.setText(res.getString(stringID) + " " + value + units);
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				// Saving on release rather than on every progress change writes settings once per
				// drag.
				public void onStopTrackingTouch(SeekBar seekBar) {
					Save();
				}
			});
		}
		  
		public void 	setValue(int value) {
			seekField.setProgress(Math.round((value-minValue)*100.0F/(maxValue-minValue)));  
		}
		public int		getValue() {
			// This is the inverse of setValue: progress 60 on 75 to 100 gives round(60*25/100)+75
			// = 90, and progress 30 on 0 to 10 gives 3.
			return Math.round((float)(seekField.getProgress())*(float)(maxValue-minValue)/100) + minValue;
		}
	}
}
