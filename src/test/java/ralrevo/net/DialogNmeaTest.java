/*
 * Drives the NMEA source dialog under Robolectric. A launch without premium must leave Save
 * disabled. A premium launch is stepped through every protocol to record which input fields are
 * visible. With Bluetooth permissions granted, a BLE device saved in the "settings" preferences
 * and the adapter enabled, fake LE scan results are fed to the registered scan callbacks to check
 * the device list and its selection. The fields are then filled, Save is pressed, and the stored
 * preferences are compared as one joined string.
 */
package ralrevo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import net.ralrevo.bluetooth.BluetoothScanner21;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DialogNmea: fields per protocol, the Bluetooth device list, Save; licensed users only. */
@RunWith(RobolectricTestRunner.class)
public class DialogNmeaTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs the main-looper tasks due within the next 100 ms, so UI updates posted after a
	 * selection or a scan result are applied before the assertions read the views.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private DialogNmea open(boolean premium) {
		// as DialogSettings.onNmea opens it: premium is set for a paying or trial user
		return Robolectric.buildActivity(DialogNmea.class, new Intent(app, DialogNmea.class).putExtra("premium", premium)).setup().get();
	}

	/**
	 * Names a device with the given address and delivers it as a scan result to each callback
	 * currently registered on the LE scanner. If no scan is running, no callback exists and
	 * nothing is delivered.
	 */
	private void report(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -60, 0));
		}
		idle();
	}

	@Test
	public void fieldsDeviceListAndSave() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		prefs.edit().putInt("nmea_protocol", Settings.Sensors.BLE.ordinal()).putString("nmea_bt_address", "00:11:22:33:44:55")
				.putString("nmea_bt_name", "Linker").commit();
		// The dialog is expected to scan through this same singleton adapter, so enabling it here
		// lets the scan start.
		BluetoothAdapter adapter = BluetoothScanner21.getInstance(app).mBluetoothAdapter;
		shadowOf(adapter).setEnabled(true);

		assertFalse(open(false).findViewById(R.id.btnSave).isEnabled());
		DialogNmea dialog = open(true);
		Spinner protocol = dialog.findViewById(R.id.inputProtocol);
		String fields = "";
		// Index i of this array matches letter i of "NSPABLC". For example, a visible port field
		// appends P, the Bluetooth spinner appends L and the position box appends C, so TCP at
		// index 2 gives "SPC".
		int[] ids = {R.id.textNone, R.id.inputServer, R.id.inputPort, R.id.inputPath, R.id.inputBaudrate, R.id.inputBluetooth, R.id.checkPosition};
		for (int p = 0; p < Settings.Sensors.values().length; p++) {
			protocol.setSelection(p);
			idle();
			fields += " " + p + ":";
			for (int i = 0; i < ids.length; i++) {
				if (dialog.findViewById(ids[i]).isShown()) fields += "NSPABLC".charAt(i);
			}
		}
		// GPS, BLE, TCP, UDP, USB, SignalK, SailTimer, Calypso
		assertEquals(" 0:N 1:LC 2:SPC 3:PC 4:BC 5:SPAC 6:N 7:L", fields);

		// BLE again: a new scan lists the saved device first, then what the scan reports
		protocol.setSelection(Settings.Sensors.BLE.ordinal());
		idle();
		// The saved device is already listed first, so one newly reported address makes two
		// entries.
		report(adapter, "66:77:88:99:AA:BB", "Other");
		Spinner devices = dialog.findViewById(R.id.inputBluetooth);
		assertEquals(2, devices.getCount());
		devices.setSelection(1);
		// the saved device, when reported, is selected again
		report(adapter, "00:11:22:33:44:55", "Linker 2");
		// Reporting the saved address again, under a new name, moves the selection back to
		// position 0 even though entry 1 had been chosen. The new name is what Save stores below.
		assertEquals(0, devices.getSelectedItemPosition());

		((EditText) dialog.findViewById(R.id.inputServer)).setText(" 127.0.0.1 ");
		((EditText) dialog.findViewById(R.id.inputPort)).setText("10110");
		((CheckBox) dialog.findViewById(R.id.checkPosition)).setChecked(true);
		dialog.findViewById(R.id.btnSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// The server is entered with surrounding spaces but stored trimmed. The checked position
		// box is stored as 1, and the protocol as the BLE ordinal 1.
		assertEquals("1 00:11:22:33:44:55 Linker 2 127.0.0.1 10110 1", prefs.getInt("nmea_protocol", -1) + " "
				+ prefs.getString("nmea_bt_address", "") + " " + prefs.getString("nmea_bt_name", "") + " "
				+ prefs.getString("nmea_tcp_server", "") + " " + prefs.getInt("nmea_tcp_port", 0) + " " + prefs.getInt("nmea_position", 0));
	}
}
