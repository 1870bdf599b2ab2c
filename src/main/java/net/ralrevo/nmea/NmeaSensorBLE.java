/*
 * Turns a Bluetooth LE data-logger link into an NMEA source. The constructor plugs an anonymous
 * listener into the Bluetooth sensor and then calls startCapture, which connects to the stored
 * address and schedules a watchdog on the Handler. Incoming sentences are cut down to their body
 * and passed to parseLine. Battery, connect and disconnect events only rewrite the status text and
 * raise onStatusChanged. The watchdog forces a reconnect when no sentence has arrived for more
 * than 5 s, and restore and cancel reuse stopCapture and startCapture.
 */
package net.ralrevo.nmea;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Date;

import net.ralrevo.bluetooth.BluetoothListener;
import net.ralrevo.bluetooth.BluetoothSensorDATALINKER;

public class NmeaSensorBLE extends NmeaSensor {
    private BluetoothSensorDATALINKER bluetoothSensor;
    private BluetoothListener bluetoothListener;
    /**
     * Wall-clock millis of the last received sentence. It starts at 0, so a connection that never
     * delivers data fails the first watchdog check.
     */
    private Long updateTime = 0L;
    private Handler statusHandler = new Handler();
    private String address = "";
    private String status = "";

    public NmeaSensorBLE(Context context,String address) {
        super();
        this.address = address;
        bluetoothSensor = new BluetoothSensorDATALINKER(context);
        bluetoothListener = new BluetoothListener(){
            @Override
            public void onNmeaUpdated(String nmea) {
                updateTime = new Date().getTime();
                // Keeps the text from 3 characters past '$' up to '*', which drops the talker
                // prefix and the checksum, then appends ",.". For example "$IIMWV,45,R,10,N,A*2B"
                // becomes "MWV,45,R,10,N,A,.". Input without '$', or with '*' too close to it, is
                // dropped, but updateTime has already moved forward.
                int posStart = nmea.indexOf("$");
                if (posStart >= 0) {
                    int posEnd = nmea.indexOf("*", posStart);
                    if (posEnd >= posStart + 3 && nmea.length() > posEnd) {
                        String data = nmea.substring(posStart + 3, posEnd) + ",.";
                        parseLine(new Date().getTime(), data);
                    }
                }
            }

        @Override
            public void onBatteryUpdated(float battery) {
                status = battery+"V";
                NmeaSensorBLE.this.onStatusChanged();
            }

            @Override
            public void onConnected() {
            status = "connected";
                NmeaSensorBLE.this.onStatusChanged();
            }

            @Override
            public void onDisconnected(String message) {
                status = message;
                NmeaSensorBLE.this.onStatusChanged();;
            }
        };

        bluetoothSensor.setBluetoothListener(bluetoothListener);
        startCapture();
    }

    /**
     * Watchdog that checks the link and then reposts itself every 5 s; it stops rescheduling once
     * isActive is false.
     */
    private Runnable statusTask = new Runnable() {
        public void run() {
            if(isActive){
                checkStatus();
                statusHandler.postDelayed(statusTask, 5000);
            }
        }
    };

    /**
     * With the same address, the sensor is restarted only if the link is down; with a different
     * address, it always disconnects, switches address and reconnects.
     */
    public void restore(String address){
        // restart sensor
        if(this.address.compareTo(address)==0){
            if(!bluetoothSensor.isConnected()){
                stopCapture();
                startCapture();
            }
        }else{
            stopCapture();
            this.address = address;
            startCapture();
        }
    }

    public void startCapture(){
        status = "starting";
        bluetoothSensor.connect(address);
        // The first watchdog check runs 15 s after connecting, and later ones run every 5 s.
        statusHandler.postDelayed(statusTask,15000);
    }

    public void stopCapture(){
        bluetoothSensor.disconnect("stopped");
        statusHandler.removeCallbacks(statusTask);
    }

    public void checkStatus(){
        Long timestamp = new Date().getTime();
        // A reconnect is attempted only while the link still reports connected; a link that is
        // already down is left for restore to handle.
        if(timestamp-updateTime>5000){
            Log.e("NmeaSensorBLE","reconnecting ("+timestamp+"-"+updateTime+"="+(timestamp-updateTime)+")");
            if(bluetoothSensor.isConnected()){
                bluetoothSensor.disconnect("reconnecting");
                bluetoothSensor.connect(address);
            }
        }
    }

    public String getStatus(){
        // The status text is prefixed by the device name, or by "---" while no name is known.
        return bluetoothSensor !=null && bluetoothSensor.name!=null?bluetoothSensor.name +" "+status:"--- "+status;
    }

    public void cancel(){
        super.cancel();
        stopCapture();
    }

}
