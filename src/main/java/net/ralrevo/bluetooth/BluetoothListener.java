/*
 * Base listener whose methods all have empty bodies, so a subclass overrides only the events it
 * needs. BluetoothSensor calls onConnected and onDisconnected, and the Calypso subclass calls
 * onApparentWindUpdated and onNmeaUpdated.
 */
package net.ralrevo.bluetooth;

import android.location.Location;

public class BluetoothListener {

    public void onApparentWindUpdated(int angle, float speed){}
    public void onTrueWindUpdated(int angle, float speed){}
    public void onGroundWindUpdated(int angle, float speed, boolean isTrue){}

    public void onCompassUpdated(int heading, boolean isTrue){}
    public void onSpeedUpdated(float speed){}
    public void onGroundUpdated(int heading, boolean isTrue, float speed){}

    public void onLocationUpdated(Location location){}

    public void onDepthUpdated(float depth, float offset){}

    public void onBatteryUpdated(float v){}

    public void onNmeaUpdated(String data){}

    public void onConnected(){}
    /**
     * Called with a reason text such as "disconnected" or "cancelled". It is only sent while the
     * sensor counts as connected, or when a GATT callback reports a loss.
     */
    public void onDisconnected(String message){}
}
