package com.quadetec.ms.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * BleDeviceManager 的设备事件，由 MSSDK 接收
 */
public interface MSActionCallbacks {
	void doConnectionStateChanged(int state);

	void doServicesDiscovered(int rssi, boolean supported, int mtu);

	void doDeviceScanned(BluetoothDevice device);

	void doRSSIRead(int rssi);

	void doFirmwareVersionRead(String version, boolean mechanicalStatus,
			boolean capacitiveStatus, boolean heartRateStatus);

	void doBatteryRead(int battery, int isCharging);

	void doStateAndStepsChanged(int state, int steps);

	void doSelfieChanged();

	void doSedentaryChanged();

	void doHeartRateChanged(int hr);

	void doBloodPressureChanged(int sys, int dia);

	void doBloodOxygen(int value);

	void doSyncHistories(String date, int steps, int sportSteps, long sportTime);

	void doSyncCurrentState(String date, int steps, int sportSteps, long sportTime, int calories);

	void doSyncEnd();

	void doHrSyncHistories(String date, int hr, long timeInMinutes);

	void doBpSyncHistories(String date, int sys, int dia, long timeInMinutes);

	void doBloodOxygenHistories(String date, int o2, long timeInMinutes);

	void doHrBpSyncEnd();

	void onStartSync();

	void doOTAStart();

	void doOTAProcess();

	void doOTAEnd();

	void doVastAlarmNameSet(boolean result);

	void doVastAlarmTimeSet(boolean result);

	void doMedicineSet(boolean result);
}
