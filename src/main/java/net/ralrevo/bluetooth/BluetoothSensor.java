/*
 * GATT client for one sensor that finds a device by address, connects, turns on notifications and
 * passes incoming values to subclass hooks. connect stores the address and starts a scan. A
 * matching scan result, or the end of the scan while no GATT exists, leads to connectDevice and
 * connectGatt. The GATT callback then discovers services and calls parseServices, which a subclass
 * uses to call enableServices. enableServices writes one notification descriptor per pass until
 * none is left, and then onConnected fires. Later characteristic changes reach parseData.
 */
package net.ralrevo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothSensor {

    /**
     * May be null. Every call site here checks it before use.
     */
    public BluetoothListener bluetoothListener;
    /**
     * On SDK 18 and later this is a shared singleton, so its events go to the sensor constructed
     * last.
     */
    private BluetoothScanner bluetoothScanner;

    public Context context;
    public boolean isActive = false;
    private boolean isConnected = false;
    /**
     * An empty string means there is no target. disconnect clears it so that the scan-stop
     * fallback does not reconnect.
     */
    private String address = "";
    public String name = "";

    private UUID serviceUUID;
    /**
     * Looked up on each characteristic of the service given by serviceUUID. A characteristic that
     * lacks it gets no notifications.
     */
    private UUID descriptorUUID;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null while a connection exists or is being set up. connectDevice and onScanStopped test
     * it to avoid opening a second connection.
     */
    public BluetoothGatt mBluetoothGatt;

    public BluetoothSensor(Context context, UUID serviceUUID, UUID descriptorUUID) {
        Log.d("BluetoothSensor", "init");
        this.context = context;
        this.serviceUUID = serviceUUID;
        this.descriptorUUID = descriptorUUID;
        isActive = true;
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Picks the LE scanner that matches the platform level. Below SDK 18 the base class is
        // used, and it never scans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothScanner = BluetoothScanner21.getInstance(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothScanner = BluetoothScanner18.getInstance(context);
        } else {
            bluetoothScanner = new BluetoothScanner(context);
        }
        bluetoothScanner.onEvent(new BluetoothScanner.OnEventListener() {
            @Override
            public void onScanResult(BluetoothDevice device) {
                // The addresses are compared as exact strings, so the stored address must match
                // the device's address text exactly, including case.
                if (device.getAddress().equals(address)) {
                    Log.d("BluetoothSensor", "connect from scanresult");
                    connectDevice(device);
                }
            }

            @Override
            public void onScanStopped() {
                // device not found while scanning: connect directly by address
                if (mBluetoothGatt == null && !address.equals("")) {
                    Log.d("BluetoothSensor", "connect remote");
                    // getRemoteDevice throws IllegalArgumentException when the stored address is
                    // not a valid Bluetooth address.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    connectDevice(device);
                }
            }

            @Override
            public void onScanStarted() {

            }
        });
    }

    public void connectDevice(BluetoothDevice device) {
        Log.d("BluetoothSensor", "connectDevice " + device.toString());
        // stopScan posts onScanStopped to the main thread, and that post runs after this method
        // has set mBluetoothGatt. The fallback in onScanStopped then sees a GATT and does not
        // connect a second time.
        if (bluetoothScanner.isScanning) {
            bluetoothScanner.stopScan();
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        name = device.getName();
        // When a GATT already exists, no new connection is opened. Notification setup is simply
        // run again on the existing one.
        if (mBluetoothGatt == null) {
            // autoConnect false asks for a direct connection attempt.
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        } else {
            enableServices(mBluetoothGatt);
        }
    }

    public void setBluetoothListener(BluetoothListener l) {
        bluetoothListener = l;
    }

    public void removeBluetoothListener() {
        bluetoothListener = null;
    }

    public void connect(String address) {
        Log.d("BluetoothSensor", "connect " + address);
        this.address = address;
        // The flag is reset without notifying the listener. The scan's result or its timeout then
        // drives the connection.
        isConnected = false;
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (bluetoothScanner.isScanning) {
            bluetoothScanner.stopScan();
        }
        bluetoothScanner.startScan();
    }

    public void disconnect(String message) {
        Log.d("BluetoothSensor", "disconnect ");
        // Clearing the address first stops the onScanStopped event, sent by stopScan below, from
        // reconnecting.
        address = "";
        if (bluetoothScanner.isScanning) {
            bluetoothScanner.stopScan();
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before closing, so a later callback's gatt == mBluetoothGatt check
        // does not match this connection.
        mBluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        // The listener hears of the disconnect only if onConnected had already fired. Stopping
        // during setup is silent.
        if (isConnected()) {
            onDisconnected(message);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void onConnected() {
        isConnected = true;
        if (bluetoothListener != null) bluetoothListener.onConnected();
    }

    public void onDisconnected(String message) {
        Log.d("BluetoothSensor", "onDisconnected " + message);
        isConnected = false;
        if (bluetoothListener != null) bluetoothListener.onDisconnected(message);
    }

    public void cancel() {
        Log.d("BluetoothSensor", "cancel");
        disconnect("cancelled");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = null;
        // After cancel the listener is gone, so any late callbacks send no events.
        isActive = false;
        removeBluetoothListener();
    }

    /**
     * Called after a successful service discovery. An override must call enableServices, or
     * onConnected never fires.
     */
    public void parseServices(BluetoothGatt gatt, int status) {
        // overwritten in extension class
    }
    public void parseCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // overwritten in extension class
    }
    /**
     * Called for each characteristic notification that carries a non-null value.
     */
    public void parseData(UUID uuid, byte[] value) {
        // overwritten in extension class
    }

    // enables notifications one descriptor at a time; connected once none is left
    public void enableServices(BluetoothGatt gatt) {
        Log.d("SR_BLE", "enableServices");
        BluetoothGattService mBluetoothGattService = gatt.getService(serviceUUID);
        // Without the service this returns silently, and neither onConnected nor onDisconnected is
        // called.
        if (mBluetoothGattService == null) return;
        List<BluetoothGattCharacteristic> list = mBluetoothGattService.getCharacteristics();
        for (int i = 0; i < list.size(); i++) {
            BluetoothGattCharacteristic c = list.get(i);
            BluetoothGattDescriptor d = c.getDescriptor(descriptorUUID);
            // A descriptor with no local value has not been written yet. Setting the value before
            // writeDescriptor marks it done, so the next pass skips it. For example, with three
            // matching characteristics, three writes are issued across three onDescriptorWrite
            // callbacks, and the fourth pass finds none and calls onConnected.
            if (d != null && d.getValue() == null) {
                Log.d("BluetoothSensor", "enableServices value " + d.getCharacteristic().getUuid().toString() + " " + d.getUuid().toString() + " = " + d.getValue());
                gatt.setCharacteristicNotification(c, true);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(d);
                return;
            }
        }
        onConnected();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("BluetoothSensor", "onConnectionStateChange " + status + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared only when it still refers to this GATT, so a connection
                // that was replaced is not erased.
                gatt.close();
                if (gatt == mBluetoothGatt) {
                    mBluetoothGatt = null;
                }
                onDisconnected("disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("BluetoothSensor", "onServicesDiscovered " + status + " ");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                parseServices(gatt, status);
            } else {
                // A failed discovery is reported to the listener as a disconnect, which also
                // resets isConnected.
                onDisconnected("no service discovered");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            Log.d("BluetoothSensor", "onDescriptorWrite " + d.getCharacteristic().getUuid().toString() + " " + d.getUuid().toString() + " " + d.getValue().toString() + " = " + status);
            // Each finished write, whatever its status, moves on to the next descriptor that has
            // no value.
            enableServices(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            parseCharacteristic(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("BluetoothSensor", "onCharacteristicWrite " + characteristic.getUuid().toString() + " = " + status);
            enableServices(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (value != null) {
                // The characteristic's UUID lets the subclass tell apart the values it receives.
                parseData(uuid, value);
            }
        }

    };
}
