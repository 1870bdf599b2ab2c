/*
 * Edits the boat profile: its name, its tack and jibe angles, and an optional polar table with a
 * flag for recording. The three polar values live in fields. They are seeded from Settings or from
 * the saved-instance bundle. They change through the context menu on the polar view or through a
 * result from DialogUploadPolar, and update pushes them to the widgets. Nothing reaches shared
 * preferences until Save writes every value in one commit and finishes with RESULT_OK; Cancel
 * discards all edits.
 */
package ralrevo.net;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import items.Formatter;
import items.Formulas;
import items.Polar;

public class DialogBoat extends Activity {
    private TextView inputBoat;
    private TextView inputTack;
    private TextView inputJibe;
    private TextView textPolar;
    private TextView textPolarDescription;
    private ViewPolar viewPolar;
    private CheckBox checkRecord;
    
    private Settings settings;
    private Formatter formatter = new Formatter();

    /**
     * An empty string, not null, means no polar; update calls compareTo on both fields, so they
     * must never be null.
     */
    private String polarname = "";
    private String polardata = "";
    private int polarrecord = 0;

    public Polar polar;
    
    /**
     * Read from the launching intent's "premium" extra, defaulting to false; it only decides which
     * context menu items are enabled.
     */
    private boolean premium = false;
    
    private static int ACTIVITY_UPLOAD = 1;
    private static int ACTIVITY_DOWNLOAD = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.boat);
        
        settings = new Settings(this);
        formatter.loadPreferences(settings.getPreferences(""));

        premium = getIntent().getBooleanExtra("premium", false);

        inputBoat = (TextView)findViewById(R.id.inputBoat);
        inputBoat.setText(settings.getString("boatname"));

        inputTack = (TextView)findViewById(R.id.inputTack);
        inputTack.setText(Integer.toString(settings.tackangle));

        inputJibe = (TextView)findViewById(R.id.inputJibe);
        inputJibe.setText(Integer.toString(settings.jibeangle));

        textPolar = (TextView)findViewById(R.id.textPolar);
        textPolarDescription = (TextView)findViewById(R.id.textPolarDescription);

        viewPolar = (ViewPolar)findViewById(R.id.viewPolar);

        checkRecord = (CheckBox)findViewById(R.id.checkRecord);
        // The listener is attached before update runs at the end of onCreate, so the setChecked
        // calls inside update also pass through it and write polarrecord.
        checkRecord.setOnCheckedChangeListener(new OnCheckedListener());

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                openContextMenu(viewPolar);
            }
        };
        // Registration lets a long press open the polar menu; the click listener opens the same
        // menu on a plain tap.
        registerForContextMenu(viewPolar);
        viewPolar.setOnClickListener(clickListener);
        
        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int tackangle;
                try {
                    // Text that is not an integer falls back to the stored angle, and a value over
                    // 180 becomes 0, while negative values are kept. For example, "200" saves 0
                    // and "abc" saves settings.tackangle.
                    tackangle = Integer.parseInt(inputTack.getText().toString());
                } catch (NumberFormatException e) {
                    tackangle = settings.tackangle;
                }
                if (tackangle > 180) {
                	tackangle = 0;
                }

                int jibeangle;
                try {
                    // Same rules as the tack angle, with settings.jibeangle as the fallback.
                    jibeangle = Integer.parseInt(inputJibe.getText().toString());
                } catch (NumberFormatException e) {
                    jibeangle = settings.jibeangle;
                }
                if (jibeangle > 180) {
                	jibeangle = 0;
                }
                
                SharedPreferences.Editor editor = settings.getEditor("");
                editor.putString("boatname", inputBoat.getText().toString());
                editor.putInt("tackangle", tackangle);
                editor.putInt("jibeangle", jibeangle);
                editor.putString("polarname", polarname);
                editor.putString("polardata", polardata);
                editor.putInt("polarrecord", polarrecord);
                // commit writes synchronously, so the values are stored before finish hands the
                // result back.
                editor.commit();

                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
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

        // A bundle is present only when the activity is recreated; its unsaved polar edits take
        // precedence over the stored settings.
        if (savedInstanceState != null) {            
            polarname = savedInstanceState.getString("polarname");
            polardata = savedInstanceState.getString("polardata");
            polarrecord = savedInstanceState.getInt("polarrecord");
        }
        else {
            polarname = settings.polarname;
            polardata = settings.polardata;
            polarrecord = settings.polarrecord;
        }
        update();
    }
    
    /**
     * Must run after every change to the polar fields. With polardata set, it parses a new Polar,
     * locks the tack and jibe inputs, and enables the record box, checking it when polarrecord is
     * 1. Without polardata, polar becomes null, the inputs unlock, and the box is disabled and
     * cleared, which through its listener resets polarrecord to 0.
     */
    private void update() {
        if (polarname.compareTo("") != 0) {
            textPolar.setText(polarname);
        }
        else {
            textPolar.setText(R.string.polar);
        }
        
        if (polardata.compareTo("") != 0) {
            polar = new Polar(polardata);
            inputTack.setEnabled(false);
            inputJibe.setEnabled(false);
            checkRecord.setEnabled(true);
            if (polarrecord == 1) {
                checkRecord.setChecked(true);
            }
            else {
                checkRecord.setChecked(false);
            }
            textPolarDescription.setVisibility(View.GONE);
        }
        else {
            polar = null;
            inputTack.setEnabled(true);
            inputJibe.setEnabled(true);
            checkRecord.setEnabled(false);
            checkRecord.setChecked(false);
            textPolarDescription.setVisibility(View.VISIBLE);
        }
        viewPolar.setPolar(polar);
    }

    private class OnCheckedListener implements CheckBox.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                polarrecord = 1;
            }
            else {
                polarrecord = 0;
            }
        }
    }
    
    // Builds a default polar table: wind speeds 0..30 in columns, angles 0..180 in rows
    private void createNew() {
        polarname = "";
        polardata = "TWA/TWS";
        int s;
        for (s=0; s<=30; s+=2) {
            polardata = polardata + "\t"+s;
        }
        polardata = polardata + "\n";        
        polardata = polardata + "0";
        for (s=0; s<=30; s+=2) {
            polardata = polardata + "\t0";
        }
        polardata = polardata + "\n";        

        int a;
        // Each angle row starts with the angle and a 0 for speed 0, then fills speeds 2 to 30 with
        // s * Formulas.sin((int)(a/1.5)) * 0.8. For example, at a = 90 the argument is 60, so the
        // s = 10 cell is 8 times Formulas.sin(60). The table ends with 36 angle rows, each ending
        // in a newline.
        for (a=5; a<=180; a+=5) {
            polardata = polardata + a + "\t0";
            for (s=2; s<=30; s+=2) {
                polardata = polardata + "\t" + formatter.formatDouble2(s * Formulas.sin((int)(a/1.5)) * 0.8);
            }
            polardata = polardata + "\n";
        }
        update();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The same three keys are read back in onCreate.
        savedInstanceState.putString("polarname", polarname);
        savedInstanceState.putString("polardata", polardata);
        savedInstanceState.putInt("polarrecord", polarrecord);
    }

    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.polar_options, menu);
        // Without premium, all four actions are disabled; with premium, remove and upload need a
        // loaded polar, so they are disabled while polar is null.
        if (!premium) {
            menu.findItem(R.id.miCreate).setEnabled(false);
            menu.findItem(R.id.miRemove).setEnabled(false);
            menu.findItem(R.id.miUpload).setEnabled(false);
            menu.findItem(R.id.miDownload).setEnabled(false);
        }
        else {
            if (polar == null) {
                menu.findItem(R.id.miRemove).setEnabled(false);
                menu.findItem(R.id.miUpload).setEnabled(false);
            }
         }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextItem) {
        // The result of this first super call is discarded; only the default case returns what
        // super reports.
        super.onContextItemSelected(contextItem);
        switch (contextItem.getItemId()) {
            case R.id.miCreate:
                createNew();
                break;
            case R.id.miRemove:
                polarname = "";
                polardata = "";
                polarrecord = 0;
                update();
                break;
            case R.id.miUpload:
                // send polar to server
                Intent uploadDialog = new Intent(this, DialogUploadPolar.class);
                uploadDialog.putExtra("action", "upload");
                uploadDialog.putExtra("name", polarname);
                uploadDialog.putExtra("data", polardata);
                // ACTIVITY_UPLOAD and ACTIVITY_DOWNLOAD are both 1, and onActivityResult does not
                // read requestCode, so an OK result from either request is handled alike.
                startActivityForResult(uploadDialog, ACTIVITY_UPLOAD);
                break;
            case R.id.miDownload:
                // receive polar from server
                Intent downloadDialog = new Intent(this, DialogUploadPolar.class);
                downloadDialog.putExtra("action", "download");
                startActivityForResult(downloadDialog, ACTIVITY_DOWNLOAD);
                break;
            default:
                return super.onContextItemSelected(contextItem);           
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On OK, the returned name and data replace the current polar while polarrecord is kept;
        // update then rebuilds the Polar. Any other result leaves the fields untouched.
        if (resultCode == Activity.RESULT_OK) {
            polarname = intent.getExtras().getString("name");
            polardata = intent.getExtras().getString("data");
            update();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }    
}
