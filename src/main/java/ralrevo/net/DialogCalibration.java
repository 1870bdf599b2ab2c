/*
 * Edits the compass and wind calibration values. Both are loaded from Settings into text fields,
 * and Save writes them back through getAngleFieldValue in one commit before finishing. While the
 * screen is in front the application's service is bound, and onPause unbinds it again.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import items.Converter;
import items.Formatter;
import items.Formulas;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DialogCalibration extends Activity {
    private TextView inputCompass;
    private TextView inputWind;
    private Button buttonGps;

    private Formatter formatter = new Formatter();
    private Settings settings;

    private RalreVo application;
    private Resources res;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration);

        application = (RalreVo)RalreVo.getContext();

        res = getResources();
        
        settings = new Settings(this);
        formatter.loadPreferences(settings.getPreferences(""));

        inputCompass = (TextView)findViewById(R.id.inputCompass);
        inputCompass.setText(getAngleString(settings.calibration_compass));
        inputWind = (TextView)findViewById(R.id.inputWind);
        inputWind.setText(getAngleString(settings.calibration_wind));

        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.getEditor("");

                editor.putInt("calibration_compass", getAngleFieldValue(inputCompass));
                editor.putInt("calibration_wind", getAngleFieldValue(inputWind));

                // Cancel leaves the stored values as they were; only this commit writes them.
                editor.commit();
                finish();
            }
        });

        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keeps the two calls paired across every resume and
        // pause.
        application.doBindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        application.doUnbindService();
    }

    private String getAngleString(int iAngle) {
        // The English locale with pattern "0" gives plain digits without grouping separators or
        // decimals, so 1200 becomes "1200", not "1,200".
        NumberFormat angleNumber = NumberFormat.getInstance(Locale.ENGLISH);  
        DecimalFormat angleFormat = (DecimalFormat)angleNumber;
        angleFormat.applyPattern("0");
        return angleFormat.format(iAngle);
    }

    private int getAngleFieldValue(TextView field) {
    	int angle;
    	
    	String angleValue = field.getText().toString();
    	
    	// An empty field saves 0. Any other text is converted by Converter.stringToInt and then
    	// passed through Formulas.getShift with 0 as its first argument before it is stored.
    	if (angleValue.compareTo("") == 0) {
    		angle = 0;
    	}
    	else {
            angle = Formulas.getShift(0, Converter.stringToInt(angleValue));
    	}
    	
    	return angle;
    }

}
