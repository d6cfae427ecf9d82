/*
 * Base transfer with no-op data handling and zero counts; subclasses override setData and the
 * progress getters, and attach only stores the connection for them.
 */
package com.quadetec.ms.sdk.ota;

import com.quadetec.ms.sdk.ble.BleDeviceManager;

public class OtaTransfer {
    protected BleDeviceManager connection;

    public void setData(byte[] data) {
    }

    public void attach(BleDeviceManager connection) {
        this.connection = connection;
    }

    public int getBlockCount() {
        return 0;
    }

    public float getProgress() {
        return 0.0f;
    }

    public int getSentBlocks() {
        return 0;
    }

}
