/*
 * Counts down the given timeout in one-second ticks that do nothing, then stops the manager's LE
 * scan when it finishes.
 */
package com.quadetec.ms.sdk.ble;

import android.os.CountDownTimer;

public final class ScanTimeoutTimer extends CountDownTimer {
    final BleDeviceManager manager;

    public ScanTimeoutTimer(BleDeviceManager device, long timeout) {
        super(timeout, 1000);
        this.manager = device;
    }

    @Override
    public final void onFinish() {
        this.manager.stopScan();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
    }
}
