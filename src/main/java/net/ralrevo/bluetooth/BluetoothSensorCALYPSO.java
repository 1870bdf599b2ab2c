/*
 * Sensor subclass for one wind instrument. After service discovery it turns on every notification,
 * then decodes the wind characteristic into speed and angle. Each reading goes to the listener as
 * apparent wind and as an NMEA sentence with a checksum, which updateNmea builds.
 */
package net.ralrevo.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

public class BluetoothSensorCALYPSO extends BluetoothSensor {

    private UUID windUUID = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    public int resetTimout = 5000;

    /**
     * The English locale fixes '.' as the decimal separator that NMEA text needs. The constructor
     * sets the pattern "0.0", which gives one decimal place.
     */
    DecimalFormat formatDec = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);

    public BluetoothSensorCALYPSO(Context context) {
        super(context, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        Log.d("BluetoothSensorCALYPSO", "init");
        formatDec.applyPattern("0.0");
    }

    @Override
    public void parseServices(BluetoothGatt gatt, int status) {
        // No extra service handling is done: every notification is enabled straight away.
        enableServices(gatt);
    }

    @Override
    public void parseData(UUID uuid, byte[] value) {
        // Notifications from any other characteristic are ignored.
        if (uuid.compareTo(windUUID) == 0) {
            // little-endian uint16 speed / 100, followed by little-endian uint16 angle
            float speed = ((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)) / 100.0f;
            int angle = (value[2] & 0xFF) | ((value[3] & 0xFF) << 8);

            Log.d("BluetoothSensorCalypso", "wind " + angle + " " + speed);
            // m/s to knots
            updateNmea("MWV", formatDec.format(angle) + "," + "R," +
                    formatDec.format(speed * 1.9438444f) + "," + "N," + "A");

            // The listener receives the speed unconverted, not in knots.
            if (bluetoothListener != null) bluetoothListener.onApparentWindUpdated(angle, speed);
        }
    }

    private void updateNmea(String type, String value) {
        String data = "SR"+type + "," + value;
        Log.e("BluetoothSensorCALYPSO", "updateNmea " + data);

        // XOR of every character between '$' and '*', as NMEA 0183 defines. It is written as two
        // upper-case hex digits.
        int crc = 0;
        for (int i = 0; i < data.length(); i++) {
            crc = crc ^ data.charAt(i);
        }
        data = "$" + data + "*" + String.format(Locale.ENGLISH, "%02X", crc);

        if (bluetoothListener != null) bluetoothListener.onNmeaUpdated(data);
    }

}
