/*
 * LE scanner for SDK 18 to 20. It is built on BluetoothAdapter.startLeScan and shared as a lazily
 * created singleton. startScan arms a 10-second timeout on the base handler that calls stopScan,
 * so every scan ends with a stop event. Each device the callback reports is passed to
 * doScanResult.
 */
package net.ralrevo.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

/**
 * Scan for Bluetooth LE devices (SDK < 21)
 */
@TargetApi(18)
public class BluetoothScanner18 extends BluetoothScanner {

    /**
     * Created on the first getInstance call, and that call's context is the one kept. Contexts
     * passed later are ignored.
     */
    private static BluetoothScanner18 instance = null;

    /**
     * Remembers the pending timeout so a restart or a manual stop can cancel it before it fires.
     */
    private Runnable mScanTimeout = null;

    protected BluetoothScanner18(Context context) {
        super(context);
        Log.i("BluetoothScanner18", "BluetoothScanner18");
    }

    public static BluetoothScanner18 getInstance(Context context) {
        Log.i("BluetoothScanner18", "getInstance");
        if (instance == null) {
            instance = new BluetoothScanner18(context);
        }
        return instance;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            doScanResult(device);
        }

    };

    @Override
    public void startScan() {
        Log.i("BluetoothScanner18", "startScan");
        // A running scan is stopped first, so a restart reuses the same callback instead of
        // registering it twice.
        if (isScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        isScanning = true;
        // The timeout goes through stopScan, so listeners get a stop event when it expires.
        mHandler.removeCallbacks(mScanTimeout);
        mHandler.postDelayed(mScanTimeout = new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, SCAN_PERIOD); //stops after 10 seconds
        // The LE scan starts only after the timeout is armed.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        doScanStarted();
    }

    @Override
    public void stopScan() {
        Log.i("BluetoothScanner18", "stopScan");
        // Removing the pending timeout here means a manual stop and the timer never both send a
        // stop event for the same scan.
        isScanning = false;
        mHandler.removeCallbacks(mScanTimeout);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        doScanStopped();
    }
}
