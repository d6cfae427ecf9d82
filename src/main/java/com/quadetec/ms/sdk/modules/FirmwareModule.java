/*
 * Exposes firmware version and battery reads, a wristband restore command, and WeRun registration,
 * all built on the shared BleDeviceManager. restoreWristband decides support from the static
 * cached firmware version string and then writes to the write characteristic of the main service.
 * connectWeRun creates a WeRunApi with this module as its listener. The result comes back through
 * doWeRunConnected and is passed on to the WeRunConnectionCallback, so setCallback must be called
 * before registration completes.
 */
package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.config.DebugLog;
import com.quadetec.ms.sdk.interfaces.WeRunConnectionCallback;
import com.quadetec.ms.sdk.interfaces.WeRunListener;
import com.quadetec.ms.sdk.thirdparty.WeRunApi;

public class FirmwareModule implements WeRunListener {
    private BleDeviceManager bleManager;
    /**
     * Receives the WeRun result; if it was never set, doWeRunConnected throws
     * NullPointerException.
     */
    private WeRunConnectionCallback mFCallback;


    public FirmwareModule(BleDeviceManager bleManager) { this.bleManager = bleManager; }

    public void setCallback(WeRunConnectionCallback callback) { this.mFCallback = callback; }

    public  boolean readFirmwareVersion() { return bleManager.readFirmwareVersion(); }

    public  boolean readBatteryLevel() {
        return bleManager.readBatteryLevel();
    }

    public  void restoreWristband() {

        String fw = BleDeviceManager.firmwareVersion;
        String[] fwArray = fw.split("\\.");
        boolean fw150 = false;

        if (fwArray.length == 4) {
            if (Integer.parseInt(fwArray[1], 16) >= 0x66)
                fw150 = true;
        }

        if (fw150) {
            // A missing gatt, service or characteristic makes the method return silently, with no
            // log.
            if (bleManager.gatt == null) return;
            BluetoothGattService service = bleManager.gatt.getService(BleUuids.serviceUuid);
            if (service == null) return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.writeCharacteristicUuid);
            if (characteristic == null) return;

            if (DebugLog.enabled)
                Log.i("", "restoreWristband()");
            byte[] data = new byte[] {};
            characteristic.setValue(data);
            // The boolean from writeCharacteristic is discarded, so callers cannot tell whether
            // the write was queued.
            bleManager.gatt.writeCharacteristic(characteristic);

        } else {
            if (DebugLog.enabled)
                Log.i("", "restoreWristband() - not support");
        }

    }

    public void connectWeRun() {
        WeRunApi api = new WeRunApi();
        api.setCallback(this);
        api.register();
    }

    @Override
    public void doWeRunConnected(boolean success, String openId) {
        mFCallback._doWeRunConnected(success, openId);
    }
}
