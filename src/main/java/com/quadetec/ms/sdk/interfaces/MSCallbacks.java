/*
 * Declares the events the SDK delivers to the app, one method per event. Compared with
 * MSActionCallbacks, this set adds OTA check and download results, a float OTA progress and a
 * WeRun link result. Its service-discovery event takes a WeRun flag in place of the support flag
 * and service mode.
 */
package com.quadetec.ms.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * SDK 回调给应用的事件
 */
public interface MSCallbacks {
	void onConnectionStateChanged(int state);

	void onServicesDiscovered(int state, boolean werun);

	void onRSSIRead(int rssi);

	void onDeviceScanned(BluetoothDevice bluetoothDevice);

	void onFirmwareVersionRead(String version, boolean newVersionAvailable, boolean hrbpSupport, boolean spo2Support);

	void onBatteryRead(int percent, int charging);

	void onStateAndStepsChanged(int state, int steps);

	void onSelfieChanged();

	void onSedentaryChanged();

	void onHeartRateChanged(int heartRate);

	void onBloodPressureChanged(int high, int low);

	void onBloodOxygen(int spo2);

	void onSyncHistories(String mac, int state, int steps, long timestamp);

	void onSyncCurrentState(String mac, int state, int steps, long startOfTimeScale, int timeSpan);

	void onBloodOxygenHistories(String mac, int score, long timestamp);

	void onSyncEnd();

	void onHrSyncHistories(String mac, int score, long timestamp);

	void onBpSyncHistories(String mac, int high, int low, long timestamp);

	void onHrBpSyncEnd();

	void onVastAlarmNameSet(boolean ok);

	void onVastAlarmTimeSet(boolean ok);

	void onOTAChecked(boolean newOne);

	void onOTADownloaded(boolean ok);

	void onOTAStart();

	void onOTAProcess(float progress);

	void onOTAEnd();

	void onWeRunConnected(boolean ok, String qr);

	void onMedicineSet(boolean ok);

	void onStartSync();
}
