/*
 * Edits where the app takes its sensor and NMEA input from, and stores the choice in shared
 * preferences. onCreate fills the widgets from a Settings snapshot. The protocol spinner's
 * listener then shows or hides the server, port, path, baud-rate and Bluetooth fields for the
 * chosen source. Picking BLE or CAL starts a Bluetooth scan whose callbacks fill the device
 * spinner. Save writes every field through the Settings editor, commits, and returns RESULT_OK;
 * Cancel returns RESULT_CANCELED. Without a true "premium" extra, the protocol, server, port and
 * checkbox inputs are disabled, and so is Save.
 */
package ralrevo.net;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import items.Converter;
import items.ListItem;

import java.util.ArrayList;
import java.util.List;

import net.ralrevo.bluetooth.BluetoothScanner;
import net.ralrevo.bluetooth.BluetoothScanner18;
import net.ralrevo.bluetooth.BluetoothScanner21;

public class DialogNmea extends Activity
{

  /**
   * Baud rates offered for USB input. Spinner position i maps to BAUDRATES[i] both when the saved
   * rate is selected and when saving, so position 3 saves 9600.
   */
  private static final int[] BAUDRATES = new int[] { 1200, 2400, 4800, 9600, 14400, 19200, 38400, 57600, 115200 };

  private Settings settings;
  /**
   * Read from the "premium" intent extra and false when the extra is absent; it decides whether
   * the form can be edited and saved.
   */
  private boolean premium = false;

  private Spinner inputProtocol;
  private EditText inputServer;
  private EditText inputPort;
  private EditText inputPath;
  private Spinner inputBaudrate;
  private Spinner inputBluetooth;
  private CheckBox checkValidation;
  private CheckBox checkPosition;
  private CheckBox checkWind;
  private CheckBox checkGround;
  private CheckBox checkBoat;

  private TextView textNone;
  private TextView textServer;
  private TextView textPort;
  private TextView textPath;
  private TextView textBaudrate;
  private View viewNmea;

  /**
   * Backs adapterBluetoothDevice, so a spinner position indexes straight into this list when
   * saving.
   */
  private ArrayList<ListItem> listBluetoothDevices;
  private ListAdapter adapterBluetoothDevice;

  /**
   * Set only by initBluetoothScanner, so it stays null until BLE or CAL has been selected.
   */
  private BluetoothScanner bluetoothScanner;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nmea);

    settings = new Settings(this);

    premium = getIntent().getBooleanExtra("premium", false);

    inputProtocol = (Spinner) this.findViewById(R.id.inputProtocol);
    ArrayAdapter<String> dataProtocolAdapter = new ArrayAdapter<String>(
      this, 
      android.R.layout.simple_spinner_item, 
      Settings.array_sensors
    );
    dataProtocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    inputProtocol.setAdapter(dataProtocolAdapter);
    // The stored index is applied only when it falls inside Settings.array_sensors; otherwise the
    // spinner keeps its default first item.
    if (settings.nmea_protocol < Settings.array_sensors.length )
      inputProtocol.setSelection(settings.nmea_protocol);

    textNone = (TextView) this.findViewById(R.id.textNone);
    textServer = (TextView) this.findViewById(R.id.textServer);
    inputServer = (EditText) this.findViewById(R.id.inputServer);
    inputServer.setText(settings.nmea_tcp_server);
    textPath = (TextView) this.findViewById(R.id.textPath);
    inputPath = (EditText) this.findViewById(R.id.inputPath);
    inputPath.setText(settings.nmea_tcp_path);
    textPort = (TextView) this.findViewById(R.id.textPort);
    inputPort = (EditText) this.findViewById(R.id.inputPort);
    inputPort.setText(Integer.toString(settings.nmea_tcp_port));
    textBaudrate = (TextView) this.findViewById(R.id.textBaudrate);
    inputBaudrate = (Spinner) this.findViewById(R.id.inputBaudrate);
    inputBluetooth = (Spinner) this.findViewById(R.id.inputBluetooth);
    viewNmea = this.findViewById(R.id.viewNmea);

    List<String> listBaudrate = new ArrayList<String>();
    for (int rate : BAUDRATES) {
      listBaudrate.add(Integer.toString(rate));
    }
    ArrayAdapter<String> dataBaudrateAdapter = new ArrayAdapter<String>(
      this, 
      android.R.layout.simple_spinner_item, 
      listBaudrate
    );
    dataBaudrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    inputBaudrate.setAdapter(dataBaudrateAdapter);
    // If the saved rate is not in the table, no selection is made and the spinner keeps its first
    // entry, which a later save would store.
    for (int i = 0; i < BAUDRATES.length; i++) {
      if (BAUDRATES[i] == settings.nmea_usb_baudrate) {
        inputBaudrate.setSelection(i);
        break;
      }
    }

    // The spinner also reports its initial selection after layout, so opening the dialog with BLE
    // or CAL saved starts a scan straight away.
    inputProtocol.setOnItemSelectedListener(new OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView< ? > adapter, View view, int position, long id) 
      {
        // GPS and STM hide the NMEA panel and show an explanation instead. CAL hides both the
        // panel and the text, and every other source shows the panel.
        if (position == Settings.Sensors.GPS.ordinal()) {
          textNone.setText(getString(R.string.nmea_internal));
          textNone.setVisibility(View.VISIBLE);
          viewNmea.setVisibility(View.GONE);
        } else if (position == Settings.Sensors.STM.ordinal()) {
          textNone.setText(getString(R.string.sensor_stm_description)); 
          textNone.setVisibility(View.VISIBLE);
          viewNmea.setVisibility(View.GONE);
        } else if (position == Settings.Sensors.CAL.ordinal()) {
          textNone.setVisibility(View.GONE);
          viewNmea.setVisibility(View.GONE);
        } else {
          textNone.setVisibility(View.GONE);
          viewNmea.setVisibility(View.VISIBLE);
        }

        // Both BLE and CAL need a device, and each time either is selected a fresh scan starts.
        if (position == Settings.Sensors.BLE.ordinal() || position == Settings.Sensors.CAL.ordinal()) {
          inputBluetooth.setVisibility(View.VISIBLE);
          initBluetoothScanner();
        } else {
          inputBluetooth.setVisibility(View.GONE);
        }

        // TCP shows server and port, UDP shows only the port, and SGK shows server, path and port.
        // Every other source hides all of them.
        if (position == Settings.Sensors.TCP.ordinal() || 
            position == Settings.Sensors.UDP.ordinal() || 
        	position == Settings.Sensors.SGK.ordinal() ) {
        	
          if (position == Settings.Sensors.TCP.ordinal() || position == Settings.Sensors.SGK.ordinal() ) {
            textServer.setVisibility(View.VISIBLE);
            inputServer.setVisibility(View.VISIBLE);
          } else {
            textServer.setVisibility(View.GONE);
            inputServer.setVisibility(View.GONE);
          }
          if (position == Settings.Sensors.SGK.ordinal() ) {
        	  textPath.setVisibility(View.VISIBLE);
        	  inputPath.setVisibility(View.VISIBLE);
          } else {
        	  textPath.setVisibility(View.GONE);
        	  inputPath.setVisibility(View.GONE);
          }
          textPort.setVisibility(View.VISIBLE);
          inputPort.setVisibility(View.VISIBLE);
        } else {
          textServer.setVisibility(View.GONE);
          inputServer.setVisibility(View.GONE);
          textPort.setVisibility(View.GONE);
          inputPort.setVisibility(View.GONE);
          textPath.setVisibility(View.GONE);
          inputPath.setVisibility(View.GONE);
        }
        // The baud rate applies only to USB input.
        if (position == Settings.Sensors.USB.ordinal()) {
          textBaudrate.setVisibility(View.VISIBLE);
          inputBaudrate.setVisibility(View.VISIBLE);
        } else {
          textBaudrate.setVisibility(View.GONE);
          inputBaudrate.setVisibility(View.GONE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView< ? > adapter)
      {
      }
    });

    // Starts empty; only the scanner callbacks in initBluetoothScanner add entries.
    listBluetoothDevices = new ArrayList<ListItem>();
    adapterBluetoothDevice = new ListAdapter(this, R.layout.item_dropdown, listBluetoothDevices);
    inputBluetooth.setAdapter(adapterBluetoothDevice);
    // Nothing reacts to a device pick here; Save reads the spinner position directly.
    inputBluetooth.setOnItemSelectedListener(new OnItemSelectedListener()
    {

      @Override
      public void onItemSelected(AdapterView< ? > parentView, View selectedItemView, int position, long id)
      {
      }

      @Override
      public void onNothingSelected(AdapterView< ? > parentView)
      {
      }

    });

    // Flags are stored as ints, and only the value 1 ticks the box; any other value leaves it
    // unticked.
    checkValidation = (CheckBox) this.findViewById(R.id.checkValidation);
    if (settings.nmea_checksum == 1) {
      checkValidation.setChecked(true);
    }

    checkPosition = (CheckBox) this.findViewById(R.id.checkPosition);
    if (settings.nmea_position == 1) {
      checkPosition.setChecked(true);
    }

    checkGround = (CheckBox) this.findViewById(R.id.checkGround);
    if (settings.nmea_ground == 1) {
      checkGround.setChecked(true);
    }

    checkBoat = (CheckBox) this.findViewById(R.id.checkBoat);
    if (settings.nmea_boat == 1) {
      checkBoat.setChecked(true);
    }

    checkWind = (CheckBox) this.findViewById(R.id.checkWind);
    if (settings.nmea_wind == 1) {
      checkWind.setChecked(true);
    }

    Button btnSave;
    btnSave = (Button) this.findViewById(R.id.btnSave);
    btnSave.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {

      SharedPreferences.Editor editor = settings.getEditor("");
      // The path is trimmed and cut at the first literal '?' (escaped because split takes a
      // regex). For example "/feed?k=1" becomes "/feed". "?" alone splits into an empty array,
      // which is why the length check falls back to "".
      String path = inputPath.getText().toString().trim();
      // Drop any query part from the path
      if(path.contains("?")) {
    	  String p[]=path.split("\\?");
    	  path = p.length > 0 ? p[0] : "";
      }
      editor.putInt("nmea_protocol", inputProtocol.getSelectedItemPosition());
      editor.putString("nmea_tcp_server", inputServer.getText().toString().trim());
      editor.putInt("nmea_tcp_port", Converter.stringToInt(inputPort.getText().toString()));
      editor.putString("nmea_tcp_path", path);
      // The rate is stored on every save, even when the source is not USB.
      editor.putInt("nmea_usb_baudrate", BAUDRATES[inputBaudrate.getSelectedItemPosition()]);
      
      // Device keys are written only for BLE or CAL, so saving with another source leaves the
      // previously stored device in place. An empty device list stores an empty name and address.
      if (inputProtocol.getSelectedItemPosition() == Settings.Sensors.BLE.ordinal() || inputProtocol.getSelectedItemPosition() == Settings.Sensors.CAL.ordinal()) {
        if (listBluetoothDevices.size() > 0) {
          // The selected entry's title is stored as the device name and its id as the address.
          ListItem item = listBluetoothDevices.get(inputBluetooth.getSelectedItemPosition());
          editor.putString("nmea_bt_name", item.title);
          editor.putString("nmea_bt_address", item.id);
        } else {
          editor.putString("nmea_bt_name", "");
          editor.putString("nmea_bt_address", "");
        }
      }

      if (checkValidation.isChecked()) {
        editor.putInt("nmea_checksum", 1);
      } else {
        editor.putInt("nmea_checksum", 0);
      }

      if (checkPosition.isChecked()) {
        editor.putInt("nmea_position", 1);
      } else {
        editor.putInt("nmea_position", 0);
      }

      if (checkGround.isChecked()) {
        editor.putInt("nmea_ground", 1);
      } else {
        editor.putInt("nmea_ground", 0);
      }

      if (checkBoat.isChecked()) {
        editor.putInt("nmea_boat", 1);
      } else {
        editor.putInt("nmea_boat", 0);
      }

      if (checkWind.isChecked()) {
        editor.putInt("nmea_wind", 1);
      } else {
        editor.putInt("nmea_wind", 0);
      }

      // commit writes synchronously, so the caller sees the new values as soon as it receives
      // RESULT_OK.
      editor.commit();

      Intent resultIntent = new Intent();
      setResult(Activity.RESULT_OK, resultIntent);
      finish();
    }});

    Button btnCancel;
    btnCancel = (Button) this.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    });

    // Non-premium users see the values but cannot change the main inputs. The five checkboxes are
    // also cleared, and with Save disabled those cleared states are never written. The description
    // text stays visible only in this case.
    if (premium == false) {
      inputProtocol.setEnabled(false);
      inputServer.setEnabled(false);
      inputPort.setEnabled(false);
      checkValidation.setEnabled(false);
      checkValidation.setChecked(false);
      checkPosition.setEnabled(false);
      checkPosition.setChecked(false);
      checkGround.setEnabled(false);
      checkGround.setChecked(false);
      checkBoat.setEnabled(false);
      checkBoat.setChecked(false);
      checkWind.setEnabled(false);
      checkWind.setChecked(false);
      btnSave.setEnabled(false);
    } else {
      TextView myTextView = (TextView) this.findViewById(R.id.textDescription);
      myTextView.setVisibility(View.GONE);
    }

  }

  /**
   * Builds a scanner for the running API level, attaches the list-filling callbacks and starts
   * scanning. If Bluetooth is missing or off, it first launches the system enable request with
   * code 1001, and onActivityResult runs this method again once the user accepts.
   */
  public void initBluetoothScanner() {
    
    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
    
    // Ask the user to turn Bluetooth on if it is off
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 1001);
    }
    
    // API 21 and above use BluetoothScanner21, 18 to 20 use BluetoothScanner18, and older versions
    // get a plain BluetoothScanner.
    if (Build.VERSION.SDK_INT >= 21) {
      bluetoothScanner = BluetoothScanner21.getInstance(this);
    } else if (Build.VERSION.SDK_INT >= 18) {
      bluetoothScanner = BluetoothScanner18.getInstance(this);
    } else {
      bluetoothScanner = new BluetoothScanner(this);
    }

    bluetoothScanner.onEvent(new BluetoothScanner.OnEventListener() {
      @Override
      public void onScanStarted() {
        // Each scan restarts the list. A non-empty saved address is added first, so the stored
        // device stays selectable even if the scan never finds it.
        listBluetoothDevices.clear();
        if (settings.nmea_bt_address.compareTo("") != 0) {
          listBluetoothDevices.add(new ListItem(settings.nmea_bt_address, settings.nmea_bt_name, settings.nmea_bt_address, R.drawable.bluetooth));
        }
        adapterBluetoothDevice.notifyDataSetChanged();
      }

      @Override
      public void onScanStopped() {
      }

      @Override
      public void onScanResult(BluetoothDevice device) {
        String address = device.getAddress();
        String name = device.getName();

        // The adapter is searched by address, and -1 means the device has no entry yet. New
        // devices are appended. A known entry, such as the seeded saved device, only has its title
        // refreshed when the scan reports a non-null name.
        int index = adapterBluetoothDevice.getPosition(address);
        if (index == -1) {
          listBluetoothDevices.add(new ListItem(address, name, address, R.drawable.bluetooth));
          // The address is compared against the stored preference rather than the settings
          // snapshot. A match moves the spinner onto that device, so the saved choice is kept
          // selected as results arrive.
          if (address.equals(settings.getString("nmea_bt_address", ""))) {
            inputBluetooth.setSelection(listBluetoothDevices.size()-1);
          }
        } else {
          ListItem item = listBluetoothDevices.get(index);
          if (name != null) {
            item.title = name;
          }
          if (address.equals(settings.getString("nmea_bt_address", ""))) {
            inputBluetooth.setSelection(index);
          }
        }
        adapterBluetoothDevice.notifyDataSetChanged();
      }
    });

    bluetoothScanner.startScan();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1001 is the enable-Bluetooth request from initBluetoothScanner; the scan is retried only
    // when the user actually turned Bluetooth on.
    if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
      initBluetoothScanner();
    }
  }

}
