/*
 * LE scanner for SDK 21 and later, built on BluetoothLeScanner and shared as a lazily created
 * singleton. Like the SDK 18 version, startScan arms a 10-second timeout that calls stopScan.
 * stopScan always sends a stop event, and each scan result's device goes to doScanResult.
 */
package net.ralrevo.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Scan for Bluetooth LE devices (SDK >= 21)
 */
@TargetApi(21)
public class BluetoothScanner21 extends BluetoothScanner {

    /**
     * Created on the first getInstance call, and that call's context is the one kept.
     */
    private static BluetoothScanner21 instance = null;

    /**
     * The pending timeout runnable, kept so a restart or stop can cancel it.
     */
    private Runnable mScanTimeout = null;

    protected BluetoothScanner21(Context context) {
        super(context);
        Log.i("BluetoothScanner21", "BluetoothScanner21");
    }

    public static BluetoothScanner21 getInstance(Context context) {
        Log.i("BluetoothScanner21", "getInstance");
        if (instance == null) {
            instance = new BluetoothScanner21(context);
        }
        return instance;
    }

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Every result is forwarded. BluetoothSensor filters the devices by address.
            doScanResult(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
            }
        }

    };

    @Override
    public void startScan() {
        Log.i("BluetoothScanner21", "startScan");
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null when Bluetooth is off. In that case nothing happens:
        // no timeout is armed, isScanning is unchanged and no started or stopped event is sent.
        if (scanner != null) {
            // Stops any scan already running on this callback before restarting, instead of
            // checking isScanning.
            scanner.stopScan(mScanCallback);
            isScanning = true;
            mHandler.removeCallbacks(mScanTimeout);
            mHandler.postDelayed(mScanTimeout = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            }, SCAN_PERIOD); //stops after 10 seconds
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
            doScanStarted();
        }
    }

    @Override
    public void stopScan() {
        Log.i("BluetoothScanner21", "stopScan");
        isScanning = false;
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The stop event below is sent even without a scanner, so BluetoothSensor can still fall
        // back to connecting by address.
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        doScanStopped();
    }

}
