/*
 * Edits the saved start course, start speed and "by polar" flag, which can be typed in or measured
 * from GPS. The copy-GPS button records the application's last location, counts down
 * settings.resetinterval seconds on a Timer, then records a second location. From the two fixes it
 * fills in course and speed. Speed is shown in the user's units through Formatter and converted
 * with deformatSpeed before saving. The application's service is bound while the screen is resumed
 * and unbound on pause.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import items.Converter;
import items.Formatter;
import items.Formulas;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DialogPrestart extends Activity
{

  private RalreVo application; 
	
  private Resources res;

  private Settings settings;
  private Formatter formatter = new Formatter();

  private TextView textSpeed;
  private TextView inputCourse;
  private TextView inputSpeed;
  private CheckBox checkByPolar;
  private Button buttonGps;

  /**
   * Seconds left in the countdown. CountdownTask decrements it on the UI thread, and it reaching 0
   * or less ends the count.
   */
  private int countdownTime = 0;
  /**
   * Replaced with a new Timer after every cancel, because a cancelled java.util.Timer cannot
   * schedule further tasks.
   */
  private Timer countdownTimer = new Timer();
  private Location countdownStartLocation = null;
  private Location countdownStopLocation = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.prestart);

    application = (RalreVo) RalreVo.getContext();
    
    res = this.getResources();

    settings = new Settings(this);
    formatter.loadPreferences(settings.getPreferences(""));

    inputCourse = (TextView) this.findViewById(R.id.inputCourse);
    inputCourse.setText(getCourseString(settings.closedirection_start));
    textSpeed = (TextView) this.findViewById(R.id.textSpeed);
    textSpeed.setText(res.getString(R.string.descr_sog) + " " + formatter.getSpeedUnits());
    inputSpeed = (TextView) this.findViewById(R.id.inputSpeed);
    inputSpeed.setText(getSpeedString(settings.closespeed_start));
    checkByPolar = (CheckBox) this.findViewById(R.id.checkByPolar);
    if (settings.closepolar_start == 1) 
    	checkByPolar.setChecked(true);
    else
    	checkByPolar.setChecked(false);

    Button btnSave;
    btnSave = (Button) this.findViewById(R.id.btnSave);
    btnSave.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {

        // Both helpers normalise the fields first: empty means 0, the course is formatted with no
        // decimals so parseInt can read it, and the speed is already converted by deformatSpeed.
        String course = getCourseFieldString();
        String speed = getSpeedFieldString();

        SharedPreferences.Editor editor = settings.getEditor("");
        editor.putInt("closedirection_start", Integer.parseInt(course));
        editor.putString("closespeed_start", Converter.floatToString(Float.parseFloat(speed)));
        if (checkByPolar.isChecked()) editor.putInt("closepolar_start", 1);
        else editor.putInt("closepolar_start", 0);
        editor.commit();

        setResult(Activity.RESULT_OK);
        finish();
      }
    });

    Button btnCancel;
    btnCancel = (Button) this.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    });

    buttonGps = (Button) this.findViewById(R.id.btnCopyGPS);
    buttonGps.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        startCountdown();
      }
    });

  }

  @Override
  protected void onResume() {
    super.onResume();
    application.doBindService();
  }

  @Override
  protected void onPause() {
    super.onPause();
    application.doUnbindService();
  }

  @Override
  protected void onDestroy() {
    // Cancelling here stops any pending tick from touching views after the activity is gone.
    countdownTimer.cancel();
    countdownTimer.purge();
    super.onDestroy();
  }

  private String getCourseString(int iCourse) {

    // Locale.ENGLISH with pattern "0" prints a whole number without grouping or locale digits
    // whatever the device locale, so 275 gives "275".
    NumberFormat coursenumber = NumberFormat.getInstance(Locale.ENGLISH);
    DecimalFormat courseformat = (DecimalFormat) coursenumber;
    courseformat.applyPattern("0");

    return courseformat.format(iCourse);
  }

  private String getSpeedString(float iSpeed) {
    return formatter.formatSpeed(iSpeed);
  }

  /**
   * Reads the course field, treats an empty field as 0 and returns it formatted with
   * formatDouble0.
   */
  private String getCourseFieldString() {
    String courseValue = inputCourse.getText().toString();
    double course;
    if (courseValue.compareTo("") == 0) {
      course = 0.0;
    } else {
      course = Converter.stringToDouble(courseValue);
    }
    return formatter.formatDouble0(course);
  }

  /**
   * Reads the speed field in display units (empty means 0), converts it with
   * formatter.deformatSpeed and formats the result with one decimal.
   */
  private String getSpeedFieldString() {
    String speedValue = inputSpeed.getText().toString();
    float speed;
    if (speedValue.compareTo("") == 0) {
      speed = 0.0f;
    } else {
      speed = Converter.stringToFloat(speedValue);
    }
    float meterspersecond = formatter.deformatSpeed(speed);
    return formatter.formatDouble1(meterspersecond);
  }

  /**
   * Runs on the Timer's thread and hands each tick to the UI thread, because it updates the button
   * and all countdown state lives there.
   */
  class CountdownTask extends TimerTask
  {
    public void run() {
      runOnUiThread(new Runnable()
      {
        public void run() {
          countdownTime--;
          buttonGps.setText(res.getText(R.string.copy_gps) + " " + countdownTime);
          if (countdownTime <= 0) {
            stopCountdown();
          }
        }
      });
    }
  }

  /**
   * With resetinterval 10 the button shows 10 and turns disabled. Ticks start after 1 s and repeat
   * each second, so the tenth tick shows 0 and calls stopCountdown about 10 s later. The start
   * location may be null if no fix exists yet.
   */
  public void startCountdown() {
    countdownTime = settings.resetinterval;

    countdownStartLocation = application.getLastLocation();

    countdownTimer.cancel();
    countdownTimer.purge();
    countdownTimer = new Timer();
    countdownTimer.schedule(new CountdownTask(), 1000, 1000);

    buttonGps.setEnabled(false);
    buttonGps.setText(res.getText(R.string.copy_gps) + " " + settings.resetinterval);
  }

  /**
   * Stops the ticks and takes the second fix. Speed is distance over the fix-time difference;
   * getTime is in milliseconds, so ×1000 gives distance per second: 50 over 10000 ms gives 5.0. If
   * either fix is null, course and speed stay 0.
   */
  public void stopCountdown() {
    countdownTimer.cancel();
    countdownTimer.purge();
    countdownTimer = new Timer();

    countdownStopLocation = application.getLastLocation();

    float distance = 0;
    long time = 0;
    int course = 0;
    float speed = 0;
    if ((countdownStartLocation != null) && (countdownStopLocation != null)) {
      distance = Formulas.getDistance(countdownStartLocation, countdownStopLocation);
      time = countdownStopLocation.getTime() - countdownStartLocation.getTime();
      course = Math.round(Formulas.angleToDirection(countdownStartLocation.bearingTo(countdownStopLocation)));
      // The time check skips the division when both fixes carry the same timestamp, such as when
      // no new location arrived during the countdown.
      if (time > 0) speed = distance / (float) time * 1000;
    }

    inputCourse.setText(getCourseString(course));
    inputSpeed.setText(getSpeedString(speed));

    buttonGps.setEnabled(true);
    buttonGps.setText(res.getText(R.string.copy_gps));
  }

}
