/*
 * Wraps one shared BleDeviceManager so callers can connect, scan, query bond and RSSI state,
 * toggle battery notifications and run a reconnect loop. Most methods either forward to the
 * manager or read and write its public fields (gatt, bluetoothAdapter, connectionState,
 * isReconnecting, the reconnect and scan handlers) directly, so changes made here and inside the
 * manager are visible to each other. A scan is refused while isReconnecting is set. stopReConnect
 * clears that flag and cancels both pending runnables.
 */
package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.ScanTimeoutTimer;
import com.quadetec.ms.sdk.config.DebugLog;

public class BLEModule {
    private BleDeviceManager bleManager;

    public BLEModule(BleDeviceManager bleManager) { this.bleManager = bleManager; }

    public  void connect(String address) {
        // The adapter turns the address string into a BluetoothDevice, and connecting then goes
        // through the same path as the device overload.
        this.bleManager.connect(this.bleManager.bluetoothAdapter.getRemoteDevice(address));
    }

    public  void connect(BluetoothDevice device) {
        bleManager.connect(device);
    }

    public  void disconnect() {
        // With no GATT client there is nothing to disconnect, so the call does nothing; the gatt
        // reference itself is left in place.
        if (bleManager.gatt != null) {
            if (DebugLog.enabled)
                Log.i("", "disconnect()");
            bleManager.gatt.disconnect();
        }
    }

    public  int getConnectionState() {
        if (DebugLog.enabled)
            Log.i("", "getConnectionState() - state = " + bleManager.connectionState);
        return bleManager.connectionState;
    }

    public  BluetoothDevice getConnectedDevice() {
        return bleManager.getConnectedDevice();
    }

    public  boolean getBondState() {
        boolean bonded = false;
        if (bleManager.bluetoothAdapter.isEnabled()) {
            if (bleManager.gatt == null) return false;
            // Bonded devices are matched by address string, not by object identity; the result is
            // true only if the adapter is enabled, gatt exists, and its device's address appears
            // in the bonded set.
            for (BluetoothDevice device : bleManager.bluetoothAdapter.getBondedDevices()) {
                if (bleManager.gatt.getDevice() != null && device.getAddress().equals(bleManager.gatt.getDevice().getAddress()))
                    bonded = true;
            }
        } else if (DebugLog.enabled) {
            Log.i("", "Bluetooth adapter is not enable.");
        }
        if (DebugLog.enabled)
            Log.i("", "getBondState() - state = " + bonded);
        return bonded;
    }

    public  boolean getDeviceRSSI() {
        if (bleManager.gatt == null) return false;
        if (DebugLog.enabled)
            Log.i("", "getDeviceRSSI()");
        // readRemoteRssi only starts an asynchronous read; the returned boolean says whether the
        // request was issued, and the RSSI value arrives later through the GATT callback.
        return bleManager.gatt.readRemoteRssi();
    }

    // timeout is in seconds; non-positive values fall back to 12 seconds
    public  boolean scan(long timeout) {
        // For example, scan(0) or scan(-5) becomes 12 seconds, which is handed to the timer as
        // 12000 ms.
        if (timeout <= 0L) timeout = 12L;
        if (bleManager.isReconnecting) {
            if (DebugLog.enabled)
                Log.i("", "scan() -  It's in re-connect loop now.");
            return false;
        }
        // Returns false before touching the adapter; note that the reconnect check above runs
        // first.
        if (bleManager.bluetoothAdapter == null) return false;
        boolean started = bleManager.bluetoothAdapter.startLeScan(bleManager);
        if (DebugLog.enabled)
            Log.i("", "scan() - " + started);
        // The timeout timer is started even when startLeScan returned false.
        new ScanTimeoutTimer(bleManager, timeout * 1000L).start();
        return started;
    }

    public  void stopScan() {
        bleManager.stopScan();
    }

    public  boolean setBatteryNotification(boolean enable) {
        MSSDK.NOTIFICATION_BATTERY = enable;
        return bleManager.setBatteryNotification(enable);
    }

    public  boolean requestSync() { return bleManager.requestSync(); }

    public  void startConnectionFlow() {
        if (DebugLog.enabled)
            Log.i("", "startConnectionFlow()");
        bleManager.readBatteryLevel();
    }

    public  void startReConnect(String address) {
        if (DebugLog.enabled)
            Log.i("", "startReConnect() - address = " + address);
        // a MAC address has 12 hex digits once the colons are removed
        if (address.replace(":", "").length() != 12) {
            if (DebugLog.enabled)
                Log.i("", "startReConnect() - parameters error.");
            return;
        }
        bleManager.reconnectAddress = address;
        // Pending reconnect and scan runnables are removed first so repeated calls leave only one
        // reconnect queued; the first attempt then runs 3 seconds later.
        bleManager.reconnectHandler.removeCallbacks(bleManager.reconnectRunnable);
        bleManager.scanHandler.removeCallbacks(bleManager.scanRunnable);
        bleManager.reconnectHandler.postDelayed(bleManager.reconnectRunnable, 3000L);
    }

    public  void stopReConnect() {
        if (DebugLog.enabled)
            Log.i("", "stopReConnect()");
        // The scan is stopped and the flag cleared before the queued runnables are removed, so a
        // runnable that is already executing sees isReconnecting as false.
        bleManager.stopScan();
        bleManager.isReconnecting = false;
        bleManager.reconnectHandler.removeCallbacks(bleManager.reconnectRunnable);
        bleManager.scanHandler.removeCallbacks(bleManager.scanRunnable);
    }

}
