/*
 * Turns a Bluetooth serial sensor into an NMEA source. The constructor registers an anonymous
 * listener and starts capture at once. Each incoming sentence is reduced to its body and passed to
 * parseLine, and connection events rewrite the status text and raise onStatusChanged. A Handler
 * watchdog restarts the whole capture when no sentence has come in for more than 5 s; restore and
 * cancel reuse the same stop/start pair.
 */
package net.ralrevo.nmea;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Date;

import net.ralrevo.bluetooth.BluetoothListener;
import net.ralrevo.bluetooth.BluetoothSensorCALYPSO;

public class NmeaSensorCAL extends NmeaSensor {
    private BluetoothSensorCALYPSO bluetoothSensor;
    private BluetoothListener bluetoothListener;
    private Long updateTime = 0L;
    private Handler statusHandler = new Handler();
    private String address = "";
    private String status = "";

    public NmeaSensorCAL(Context context,String address) {
        super();
        this.address = address;
        bluetoothSensor = new BluetoothSensorCALYPSO(context);
        bluetoothListener = new BluetoothListener(){
            @Override
            public void onNmeaUpdated(String nmea) {
                // Any callback, valid or not, refreshes the watchdog timestamp.
                updateTime = new Date().getTime();
                int posStart = nmea.indexOf("$");
                if (posStart >= 0) {
                    int posEnd = nmea.indexOf("*", posStart);
                    // Takes the text from 3 characters past '$' up to '*' and appends ",."; for
                    // example "$WIMWV,30,R,5,N,A*1C" becomes "MWV,30,R,5,N,A,.".
                    if (posEnd >= posStart + 3) {
                        String data = nmea.substring(posStart + 3, posEnd) + ",.";
                        parseLine(new Date().getTime(), data);
                    }
                }
            }

            @Override
            public void onConnected() {
                status = "connected";
                NmeaSensorCAL.this.onStatusChanged();
            }

            @Override
            public void onDisconnected(String message) {
                status = message;
                NmeaSensorCAL.this.onStatusChanged();
            }
        };

        bluetoothSensor.setBluetoothListener(bluetoothListener);
        startCapture();
    }

    /**
     * Reposts itself before checking. If checkStatus restarts capture, stopCapture removes that
     * new post and startCapture schedules the next check 15 s out instead of 5 s.
     */
    private Runnable statusTask = new Runnable() {
        public void run() {
            if(isActive){
                statusHandler.postDelayed(statusTask, 5000);
                checkStatus();
            }
        }
    };

    /**
     * With the same address, the sensor is restarted only when disconnected; a new address always
     * forces a disconnect and a reconnect.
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
        statusHandler.postDelayed(statusTask,15000);
    }

    public void stopCapture(){
        bluetoothSensor.disconnect("stopped");
        statusHandler.removeCallbacks(statusTask);
    }

    public void checkStatus(){
        Long timestamp = new Date().getTime();
        // For example, with the last data at t=10000 and a check at t=15500, the gap is 5500, so
        // the link is torn down and reconnected whatever its connection state.
        if(timestamp-updateTime>5000){
            Log.e("NmeaSensorCAL","reconnecting ("+timestamp+"-"+updateTime+"="+(timestamp-updateTime)+")");
                stopCapture();
                startCapture();
        }
    }

    public String getStatus(){
        // The device name is prefixed to the status, or "---" while no name is known.
        return bluetoothSensor !=null && bluetoothSensor.name!=null?bluetoothSensor.name +" "+status:"--- "+status;
    }

    @Override
    public void cancel() {
        super.cancel();
        stopCapture();
    }
}
