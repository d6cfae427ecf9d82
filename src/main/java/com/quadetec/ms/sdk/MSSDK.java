/*
 * Acts as the SDK's single entry point. It builds one BleDeviceManager, registers itself as that
 * manager's callback, and creates the BLE, user, sport and firmware modules around it. Most do*
 * and _do* methods pass the event unchanged to the app's MSCallbacks, so setMSCallbacks must be
 * called before any connection event arrives. When services are discovered, it picks an OTA
 * transfer from the connection's service mode and builds the OTA module on it. OTA start then
 * attaches the connection to that transfer, and progress events are thinned to every tenth count.
 */
package com.quadetec.ms.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.config.DebugLog;
import com.quadetec.ms.sdk.interfaces.MSActionCallbacks;
import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.quadetec.ms.sdk.interfaces.OtaEventListener;
import com.quadetec.ms.sdk.interfaces.WeRunConnectionCallback;
import com.quadetec.ms.sdk.modules.BLEModule;
import com.quadetec.ms.sdk.modules.FirmwareModule;
import com.quadetec.ms.sdk.modules.OTAModule;
import com.quadetec.ms.sdk.modules.SportModule;
import com.quadetec.ms.sdk.modules.UserModule;
import com.quadetec.ms.sdk.ota.CrcOtaTransfer;
import com.quadetec.ms.sdk.ota.MxdOtaTransfer;
import com.quadetec.ms.sdk.ota.OtaTransfer;

public class MSSDK implements WeRunConnectionCallback, MSActionCallbacks,
		OtaEventListener {

	/**
	 * Logged in the constructor and again on every connection state change, and returned by
	 * getSDKVersion.
	 */
	private static final String version = "1.6.1";
	// 每个OTA数据包写入之间的延迟时间，单位为毫秒。
	private static final long OTA_DELAY = 50;

	/**
	 * Every event method reads this without a null check, so it must be set through setMSCallbacks
	 * first.
	 */
	private MSCallbacks mCallback;
	private Context mContext;
	private BleDeviceManager connection;
	/**
	 * Holds the transfer chosen at the last service discovery. doOTAStart and doOTAProcess call it
	 * directly, so they need a discovery that built one.
	 */
	private OtaTransfer ota;

	/**
	 * These are public static defaults, shared by every MSSDK instance and writable by any caller;
	 * no method of this class reads them.
	 */
	public static int Profile_Gender = 0;
	public static int Profile_Age = 20;
	public static int Profile_Height = 165;
	public static int Profile_Weight = 55;
	public static int Profile_Unit = 0;
	public static int Profile_Posture = 0;
	public static int Profile_Target_Steps = 8000;
	public static int Display_Time_Format = 1;
	public static int Display_Step = 1;
	public static int Display_Calorie = 1;
	public static int Display_Heart_Rate = 1;
	public static int Display_Blood_Pressure = 1;
	public static int Display_Distance = 1;
	public static int Display_Battery = 1;
	public static int Display_LANGUAGE = 1;
	public static boolean Device_Sedentary_Notify = false;
	public static int Device_Sedentary_Minutes = 60;
	public static boolean Device_Lost_Protect = false;
	public static boolean Device_Vibrate = true;
	public static int Display_Lift = 1;
	public static int Display_Rotate = 1;

	/**
	 * Settings for three alarm slots, each with an enable flag, a repeat byte, an hour and a
	 * minute; these are also static and shared.
	 */
	public static boolean NOTIFICATION_BATTERY = false;
	public static boolean SMART_ALARM_1ST_ENABLE = false;
	public static byte SMART_ALARM_1ST_REPEAT = 0;
	public static int SMART_ALARM_1ST_HOUR = 0;
	public static int SMART_ALARM_1ST_MINUTE = 0;
	public static boolean SMART_ALARM_2ND_ENABLE = false;
	public static byte SMART_ALARM_2ND_REPEAT = 0;
	public static int SMART_ALARM_2ND_HOUR = 0;
	public static int SMART_ALARM_2ND_MINUTE = 0;
	public static boolean SMART_ALARM_3RD_ENABLE = false;
	public static byte SMART_ALARM_3RD_REPEAT = 0;
	public static int SMART_ALARM_3RD_HOUR = 0;
	public static int SMART_ALARM_3RD_MINUTE = 0;

	public MSSDK(Context context) {
		Log.d("", "sdk version: " + version);
		mContext = context;

		// connection
		connection = new BleDeviceManager(mContext);
		// Registering this object as the callback is what routes the manager's events into the
		// overrides below.
		connection.callback = this;

		// modules
		mBLE = new BLEModule(connection);
		mUser = new UserModule(connection);
		// The sport module is the only one built without the connection.
		mSport = new SportModule();
		mFirmware = new FirmwareModule(connection);
		// Firmware-module results come back through this object.
		mFirmware.setCallback(this);
	}

	public void setMSCallbacks(MSCallbacks callback) {
		mCallback = callback;
	}

	/**
	 * Sets the process-wide DebugLog flag, so it affects every instance.
	 */
	public void setDebugEnable(boolean enable) {
		DebugLog.setDebugEnable(enable);
	}

	/*** 蓝牙 ***/

	private BLEModule mBLE;

	public BLEModule getBLEModule() {
		return mBLE;
	}

	/*** 用户 ***/

	private UserModule mUser;

	public UserModule getUserModule() {
		return mUser;
	}

	/*** 用户运动 ***/

	private SportModule mSport;

	public SportModule getSportModule() {
		return mSport;
	}

	/*** OTA ***/

	private OTAModule mOTA;

	/**
	 * Returns null until a service discovery has built an OTA transfer for service mode 1 or 2.
	 */
	public OTAModule getOTAModule() {
		return mOTA;
	}

	/*** firmware update ***/

	private FirmwareModule mFirmware;

	public FirmwareModule getFirmwareModule() {
		return mFirmware;
	}

	/*** 蓝牙连接 ***/

	@Override
	public void doConnectionStateChanged(int state) {
		Log.d("", "sdk version: " + version);
		mCallback.onConnectionStateChanged(state);
	}

	@Override
	public void doServicesDiscovered(int status, boolean supported, int serviceMode) {
		// The app is told first; the OTA setup below runs afterwards, on the same call.
		mCallback.onServicesDiscovered(status, supported);

		// pick the OTA transfer matching the device type
		OtaTransfer ota = null;
		// With no GATT, or with a service mode other than 1 or 2, no transfer is made.
		if (connection.gatt != null) {
			if (connection.serviceMode == 1) {
				ota = new CrcOtaTransfer();
			} else if (connection.serviceMode == 2) {
				BluetoothGattService mxdService = connection.gatt
						.getService(BleUuids.mxdServiceUuid);
				BluetoothGattCharacteristic data = mxdService
						.getCharacteristic(BleUuids.mxdWriteCharacteristicUuid);
				BluetoothGattCharacteristic command = mxdService
						.getCharacteristic(BleUuids.mxdNotifyCharacteristicUuid);
				ota = new MxdOtaTransfer(connection.gatt, data, command);
				// The connection receives the transfer as its dataCallback, which MxdOtaTransfer
				// can serve because it implements PacketChannel. Mode 1 sets no dataCallback.
				connection.dataCallback = (MxdOtaTransfer) ota;
			} else {
				Log.e("", "unknown device type ,OTA failed");
			}
		}

		// this.ota takes the new value on every discovery, null included, while mOTA is replaced
		// only when a transfer was built.
		this.ota = ota;
		if (ota != null) {
			mOTA = new OTAModule(connection, ota, mContext);
			mOTA.setCallback(this);
		}
	}

	/*** 设备扫描 ***/

	@Override
	public void doDeviceScanned(BluetoothDevice device) {
		mCallback.onDeviceScanned(device);
	}

	@Override
	public void doRSSIRead(int rssi) {
		mCallback.onRSSIRead(rssi);
	}

	@Override
	public void doFirmwareVersionRead(String version, boolean newVersionAvailable,
			boolean hrbpSupport, boolean spo2Support) {
		mCallback.onFirmwareVersionRead(version, newVersionAvailable,
				hrbpSupport, spo2Support);
	}

	@Override
	public void doBatteryRead(int battery, int isCharging) {
		mCallback.onBatteryRead(battery, isCharging);
	}

	@Override
	public void doStateAndStepsChanged(int state, int steps) {
		mCallback.onStateAndStepsChanged(state, steps);
	}

	/*** selfie ***/

	@Override
	public void doSelfieChanged() {
		mCallback.onSelfieChanged();
	}

	/*** sedentary ***/

	@Override
	public void doSedentaryChanged() {
		mCallback.onSedentaryChanged();
	}

	/*** HR ***/

	@Override
	public void doHeartRateChanged(int hr) {
		mCallback.onHeartRateChanged(hr);
	}

	@Override
	public void doBloodPressureChanged(int sys, int dia) {
		mCallback.onBloodPressureChanged(sys, dia);
	}

	@Override
	public void doBloodOxygen(int value) {
		mCallback.onBloodOxygen(value);
	}

	/*** 同步 ***/

	@Override
	public void doSyncHistories(String mac, int state, int steps,
			long timestamp) {
		mCallback.onSyncHistories(mac, state, steps, timestamp);
	}

	@Override
	public void doSyncCurrentState(String mac, int state, int steps,
			long startOfTimeScale, int timeSpan) {
		mCallback.onSyncCurrentState(mac, state, steps, startOfTimeScale,
				timeSpan);
	}

	@Override
	public void doSyncEnd() {
		mCallback.onSyncEnd();
	}

	@Override
	public void doHrSyncHistories(String mac, int hr, long timestamp) {
		mCallback.onHrSyncHistories(mac, hr, timestamp);
	}

	@Override
	public void doBpSyncHistories(String mac, int sys, int dia,
			long timestamp) {
		mCallback.onBpSyncHistories(mac, sys, dia, timestamp);
	}

	@Override
	public void doBloodOxygenHistories(String mac, int o2, long timestamp) {
		mCallback.onBloodOxygenHistories(mac, o2, timestamp);
	}

	@Override
	public void doHrBpSyncEnd() {
		mCallback.onHrBpSyncEnd();

		// force the device to refresh time
		connection.setTime();
	}

	@Override
	public void onStartSync() {
		mCallback.onStartSync();
	}

	/*** OTA ***/

	@Override
	public void doOTAStart() {
		mCallback.onOTAStart();

		// Blocks the calling thread for one second before attaching. For CrcOtaTransfer, attach
		// starts its upload task, while MxdOtaTransfer's attach only stores the connection.
		SystemClock.sleep(1000);
		ota.attach(connection);
	}

	@Override
	public void doOTAProcess() {
		// Reports only when the count is a multiple of 10, including 0. For CrcOtaTransfer that
		// means every tenth 16-byte block. For MxdOtaTransfer the count is in bytes, so with
		// 20-byte writes every count up to a shorter last chunk qualifies.
		if (ota.getSentBlocks() % 10 == 0) {
			mCallback.onOTAProcess(ota.getProgress());
		}
	}

	@Override
	public void doOTAEnd() {
		mCallback.onOTAEnd();
	}

	@Override
	public void _doOTASearched(boolean result) {
		// Only a failed search is passed on, as onOTAChecked(false); a successful search produces
		// no callback here.
		if (result == false) {
			mCallback.onOTAChecked(false);
		}
	}

	@Override
	public void _doOTAChecked(boolean result) {
		mCallback.onOTAChecked(result);
	}

	@Override
	public void _doWeRunConnected(boolean result, String code) {
		mCallback.onWeRunConnected(result, code);
	}

	@Override
	public void _doOTADownloaded(boolean result) {
		mCallback.onOTADownloaded(result);
	}

    @Override
    public void doVastAlarmNameSet(boolean result) {
        mCallback.onVastAlarmNameSet(result);
    }

    @Override
    public void doVastAlarmTimeSet(boolean result) {
        mCallback.onVastAlarmTimeSet(result);
    }

    @Override
    public void doMedicineSet(boolean result) {
        mCallback.onMedicineSet(result);
    }

	public String getSDKVersion() {
		return version;
	}
}
