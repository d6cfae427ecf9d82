/*
 * Declares the device events that BleDeviceManager reports to MSSDK, one method per event. They
 * cover connection and service discovery, scan results, readings such as RSSI, battery, heart
 * rate, blood pressure and blood oxygen, history records with their end markers, OTA stages, and
 * the results of setting alarms and medicine.
 */
package com.quadetec.ms.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * BleDeviceManager 的设备事件，由 MSSDK 接收
 */
public interface MSActionCallbacks {
	void doConnectionStateChanged(int state);

	void doServicesDiscovered(int status, boolean supported, int serviceMode);

	void doDeviceScanned(BluetoothDevice device);

	void doRSSIRead(int rssi);

	/**
	 * Besides the version, reports whether a newer one exists and whether
	 * heart-rate/blood-pressure and blood-oxygen are supported.
	 */
	void doFirmwareVersionRead(String version, boolean newVersionAvailable,
			boolean hrbpSupport, boolean spo2Support);

	void doBatteryRead(int battery, int isCharging);

	void doStateAndStepsChanged(int state, int steps);

	void doSelfieChanged();

	void doSedentaryChanged();

	void doHeartRateChanged(int hr);

	void doBloodPressureChanged(int sys, int dia);

	void doBloodOxygen(int value);

	void doSyncHistories(String mac, int state, int steps, long timestamp);

	void doSyncCurrentState(String mac, int state, int steps, long startOfTimeScale, int timeSpan);

	void doSyncEnd();

	void doHrSyncHistories(String mac, int hr, long timestamp);

	void doBpSyncHistories(String mac, int sys, int dia, long timestamp);

	void doBloodOxygenHistories(String mac, int o2, long timestamp);

	void doHrBpSyncEnd();

	void onStartSync();

	void doOTAStart();

	void doOTAProcess();

	void doOTAEnd();

	void doVastAlarmNameSet(boolean result);

	void doVastAlarmTimeSet(boolean result);

	void doMedicineSet(boolean result);
}
