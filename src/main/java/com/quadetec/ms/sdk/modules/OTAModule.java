/*
 * Drives a firmware-over-the-air update. OtaCheckTask and OtaDownloadTask threads run against an
 * OtaManager that shares the same OtaTransfer, and their results come back through the OtaCallback
 * methods here. Those results are forwarded to the OtaEventListener given to setCallback, which
 * must be set before any result arrives. startOTA starts the BLE side of the transfer in one of
 * two ways, chosen by bleManager.serviceMode. getOTATotalCount reads the block count from the
 * shared OtaTransfer.
 */
package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.config.DebugLog;
import com.quadetec.ms.sdk.interfaces.OtaCallback;
import com.quadetec.ms.sdk.interfaces.OtaEventListener;
import com.quadetec.ms.sdk.ota.OtaCheckTask;
import com.quadetec.ms.sdk.ota.OtaDownloadTask;
import com.quadetec.ms.sdk.ota.OtaManager;
import com.quadetec.ms.sdk.ota.OtaTransfer;

public class OTAModule implements OtaCallback {
    private BleDeviceManager bleManager;
    private OtaEventListener mOTACallback;
    private Context mContext;

    private OtaManager otaManager;
    private OtaTransfer ota;

    public OTAModule(BleDeviceManager bleManager, OtaTransfer ota, Context context) {
        this.mContext = context;
        this.bleManager = bleManager;
        this.ota = ota;
        this.otaManager = new OtaManager(context, ota);
        // The manager's callback is pointed at this module from a separate thread, so the link is
        // not guaranteed to exist at the moment the constructor returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                otaManager.otaCallback = OTAModule.this;
            }
        }).start();
    }

    public void setCallback(OtaEventListener callback) { this.mOTACallback = callback; }

    public  void chkOTA() {
        if (DebugLog.enabled) Log.i("", "");
        (new OtaCheckTask(otaManager)).start();
    }

    public  void downloadOTA() {
        if (DebugLog.enabled) Log.i("", "downloadOTA()");
        (new OtaDownloadTask(otaManager)).start();
    }

    public  int getOTATotalCount() {
        // The block count comes straight from the OtaTransfer passed to the constructor, the same
        // one the OtaManager uses.
        return ota.getBlockCount();
    }

    public  boolean startOTA() {
        if (DebugLog.enabled) Log.i("", "startOTA()");
        // Mode 1 writes to the OTA characteristic, and mode 2 enables notifications on the notify
        // characteristic. Any other mode, or a missing gatt, service, characteristic or
        // descriptor, falls through to false.
        if (bleManager.serviceMode == 1) {
            if (bleManager.gatt != null) {
                BluetoothGattService service = bleManager.gatt.getService(BleUuids.otaServiceUuid);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.otaCharacteristicUuid);
                    if (characteristic != null) {
                        if (DebugLog.enabled) Log.i("", "startTelinkOta()");
                        characteristic.setValue(new byte[] {});
                        // otaState is set before the write is issued, so a write callback that
                        // arrives quickly already sees the OTA state.
                        bleManager.otaState = 1;
                        return bleManager.gatt.writeCharacteristic(characteristic);
                    }
                }
            }
        } else if (bleManager.serviceMode == 2) {
            if (bleManager.gatt != null) {
                BluetoothGattService service = bleManager.gatt.getService(BleUuids.mxdServiceUuid);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleUuids.mxdNotifyCharacteristicUuid);
                    if (characteristic != null) {
                        // enable notifications on the OTA characteristic
                        bleManager.gatt.setCharacteristicNotification(characteristic, true);
                        // On Android, the local notification flag alone does not make the
                        // peripheral send; the client configuration descriptor must also be
                        // written.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.clientConfigDescriptorUuid);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The result only says whether the descriptor write was queued;
                            // whether it succeeded is reported later through the GATT callback.
                            return bleManager.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        } else if (DebugLog.enabled) {
            Log.e("", "startOTA() ota error with unknown ota type service");
        }
        return false;
    }

    public void doOTASearched(boolean isConnected) {
        // When connected, only a version check is started and its outcome arrives later through
        // doOTAChecked; otherwise failure is reported to the listener at once.
        if (isConnected) {
            otaManager.checkNewVersion();
        } else {
            mOTACallback._doOTASearched(false);
        }
    }

    @Override
    public void doOTAChecked(boolean success) {
        // Called back from the OtaManager side; this throws NullPointerException if setCallback
        // was never called.
        mOTACallback._doOTAChecked(success);
    }

    @Override
    public void doOTADownloaded(boolean success) {
        mOTACallback._doOTADownloaded(success);
    }

}
