/*
 * Base scanner that holds the adapter, a handler and a single event listener, and turns scan
 * callbacks into listener events delivered on the main thread. startScan and stopScan only log
 * here; the SDK-specific subclasses override them and report through doScanStarted, doScanStopped
 * and doScanResult. isScanning is public so BluetoothSensor can stop a running scan before it
 * starts another.
 */
package net.ralrevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BluetoothScanner {

    /**
     * Set and cleared by the subclasses' startScan and stopScan. BluetoothSensor reads it before
     * calling stopScan.
     */
    public boolean isScanning = false;
    /**
     * Milliseconds. Subclasses post their stop timeout with this delay, so a scan lasts at most 10
     * seconds.
     */
    public static final long SCAN_PERIOD = 10000;
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the scanner. The
     * subclasses post their scan timeouts on it.
     */
    public Handler mHandler = new Handler();

    /**
     * Starts as a no-op listener, so the doScan methods can call it without a null check. onEvent
     * replaces it.
     */
    private OnEventListener eventListener = new OnEventListener();

    public BluetoothScanner(Context context) {
        Log.i("BluetoothScanner", "BluetoothScanner");
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * Only logs. Below SDK 18 BluetoothSensor uses this class directly, so no scan runs and no
     * started or stopped events are sent.
     */
    public void startScan() {
        Log.i("BluetoothScanner", "startScan");
    }

    public void doScanStarted() {
        Log.i("BluetoothScanner", "doScanStarted");
        // Posting to the main looper runs the listener on the main thread, after this method has
        // returned, whatever thread the scan callback arrived on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.onScanStarted();
            }
        });
    }

    public void stopScan() {
        Log.i("BluetoothScanner", "stopScan");
    }

    public void doScanStopped() {
        Log.i("BluetoothScanner", "doScanStopped");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.onScanStopped();
            }
        });
    }

    public void doScanResult(final BluetoothDevice device) {
        Log.i("BluetoothScanner", "doScanResult " + device.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                eventListener.onScanResult(device);
            }
        });
    }

    /**
     * Holds one listener only, and each call replaces the previous one. The subclass scanners are
     * shared singletons, so the last BluetoothSensor constructed receives all scan events.
     */
    public void onEvent(OnEventListener listener) {
        eventListener = listener;
    }

    public static class OnEventListener {
        public void onScanResult(BluetoothDevice device) {}
        public void onScanStarted() {}
        public void onScanStopped(){}
    }


}
