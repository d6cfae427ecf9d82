package com.quadetec.ms.sdk.modules;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.config.DebugLog;
import com.quadetec.ms.sdk.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SDK User Command Interface
 * <br>
 * Sends user related settings such as profile, vibrate, alarms and
 * notifications to the connected Bluetooth SMART protocol device.
 *
 */
public class UserModule {
	/** BleDeviceManager instance . */
	private BleDeviceManager connection;

	public UserModule(BleDeviceManager connection) {
		this.connection = connection;
	}

	/**
	 * Set the vibrate of the Bluetooth SMART protocol device.
	 *
	 * @param set_vibrate
	 *            The parameter of vibrate.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setVibrate(boolean set_vibrate ) {
		// Update profile value
		MSSDK.Device_Vibrate = set_vibrate;
		return this.connection.setVibrate(set_vibrate);
	}

	/**
	 * Set the sedentary of the Bluetooth SMART protocol device.
	 *
	 * @param enable
	 *            Enable the sedentary.
	 * @param minutes
	 *            Minutes of sedentary (30, 60, 90 or 120).
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setSedentary(boolean enable, int minutes) {

		if ((minutes != 60) && (minutes != 90) && (minutes != 120)
				&& (minutes != 30)) {
			if (DebugLog.enabled)
				Log.i("", "setSedentary() - parameters error.");
			minutes = 60;
		}

		// Update profile value
		MSSDK.Device_Sedentary_Notify = enable;
		MSSDK.Device_Sedentary_Minutes = minutes;

		BleDeviceManager bleDM = this.connection;
		boolean ret = false;
		byte[] data = new byte[4];
		data[0] = 0x07;

		data[2] = (byte) ((minutes) & 0x00FF);
		data[3] = (byte) ((minutes >> 8) & 0x00FF);

		if (enable) {
			data[1] = 0x01;
		} else {
			data[1] = 0x00;
		}

		if (DebugLog.enabled) {
			Log.i("", "setSedentary() - " + enable + ", minutes = " + minutes);
		}

		ret = bleDM.writeOrQueue(bleDM.gatt, BleUuids.serviceUuid,
				BleUuids.writeCharacteristicUuid, data);
		if (ret) {
			bleDM.pendingOp = 4;
		}

		return ret;
	}

	/**
	 * Set the lost protect of the Bluetooth SMART protocol device.
	 *
	 * @param lost_protect
	 *            The parameter of lost protect.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setLostProtect(boolean lost_protect) {
		MSSDK.Device_Lost_Protect = lost_protect;

		byte[] value;
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;

		BleDeviceManager bleDM = this.connection;

		if (bleDM.gatt == null || bleDM.otaState != 0) {
			return false;
		}
		RxService = bleDM.gatt.getService(BleUuids.serviceUuid);
		if (RxService == null) {
			return false;
		}
		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);
		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled) {
			Log.i("", "setLostProtect() - " + lost_protect);
		}

		if (lost_protect) {
			value = new byte[] {};
		} else {
			value = new byte[] {};
		}
		txCharacteristic.setValue(value);
		bleDM.pendingOp = 5;
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * Set the profile of the Bluetooth SMART protocol device.
	 *
	 * @param gender
	 *            The parameter of gender is 0 or 1.
	 * @param age
	 *            User's age. It is between 1 and 100.
	 * @param height
	 *            User's height. It is between 60 and 250.
	 * @param weight
	 *            User's weight. It is between 8 and 250.
	 * @param position
	 *            The position of user's wrist. It is 0 or 1.
	 * @param unit
	 *            Distance unit. It is 0 or 1.
	 * @param target_steps
	 *            The steps that you expect.It is between 1000 and 30000.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setProfile(int gender, int age, int height, int weight,
			int position, int unit, int target_steps) {
		boolean params_is_error = false;

		if ((gender > 1) || (gender < 0)) {
			gender = 0;
			params_is_error = true;
		}
		if (age > 100 || age <= 0) {
			age = 20;
			params_is_error = true;
		}
		if ((height > 250) || (height < 60)) {
			height = 165;
			params_is_error = true;
		}
		if (weight > 250 || weight < 8) {
			weight = 55;
			params_is_error = true;
		}
		if ((position > 1) || (position < 0)) {
			position = 0;
			params_is_error = true;
		}

		if ((unit > 1) || (unit < 0)) {
			unit = 0;
			params_is_error = true;
		}

		if ((target_steps > 30000) || (target_steps < 1000)) {
			target_steps = 8000;
			params_is_error = true;
		}

		if (params_is_error) {
			if (DebugLog.enabled)
				Log.i("", "setProfile() - parameters error.");
		}

		// Update profile value
		MSSDK.Profile_Gender = gender;
		MSSDK.Profile_Age = age;
		MSSDK.Profile_Height = height;
		MSSDK.Profile_Weight = weight;
		MSSDK.Profile_Posture = position;
		MSSDK.Profile_Unit = unit;
		MSSDK.Profile_Target_Steps = target_steps;

		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;

		BleDeviceManager bleDM = this.connection;

		if (bleDM.gatt == null || bleDM.otaState != 0) {
			return false;
		}

		RxService = bleDM.gatt.getService(BleUuids.serviceUuid);

		if (RxService == null) {
			return false;
		}

		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);

		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled) {
			Log.i("",
					"setProfile() - gender = "
							+ gender + ", age = " + age + ", height = "
							+ height + ", weight = " + weight + ", position = "
							+ position + ", unit = " + unit + ", targetSteps = "
							+ target_steps);
		}

		byte data[] = new byte[10];
		data[0] = (byte) 0xF1;
		data[1] = 0x01;
		data[2] = (byte) gender;
		data[3] = (byte) age;
		data[4] = (byte) height;
		data[5] = (byte) weight;
		data[6] = (byte) position;
		data[7] = (byte) unit;
		data[8] = (byte) ((target_steps << 8) >> 8);
		data[9] = (byte) (target_steps >> 8);
		txCharacteristic.setValue(data);
		bleDM.pendingOp = 6;
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * Set the display of the Bluetooth SMART protocol device.
	 *
	 * @param format
	 *            Time format. The parameter of format is 0 or 1.
	 * @param step
	 *            Display of the steps (0 or 1).
	 * @param distance
	 *            Display of the distance (0 or 1).
	 * @param calorie
	 *            Display of the calorie (0 or 1).
	 * @param heart_rate
	 *            Display of the heart rate (0 or 1).
	 * @param battery
	 *            Display of the battery (0 or 1).
	 * @param lift
	 *            The display when the wrist is raised (0 or 1).
	 * @param rotate
	 *            The display when the wrist is rotated (0 or 1).
	 * @param language
	 *            Language type (0 or 1).
	 * @param blood
	 *            Blood pressure display (0 or 1).
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setDisplay(int format, int step, int distance, int calorie,
			int heart_rate, int battery, int lift, int rotate, int language,
			int blood) {
		boolean params_is_error = false;

		if ((format > 1) || (format < 0)) {
			format = 0;
			params_is_error = true;
		}
		if ((step > 1) || (step < 0)) {
			step = 0;
			params_is_error = true;
		}
		if ((distance > 1) || (distance < 0)) {
			distance = 0;
			params_is_error = true;
		}
		if ((calorie > 1) || (calorie < 0)) {
			calorie = 0;
			params_is_error = true;
		}
		if ((heart_rate > 1) || (heart_rate < 0)) {
			heart_rate = 0;
			params_is_error = true;
		}
		if ((battery > 1) || (battery < 0)) {
			battery = 0;
			params_is_error = true;
		}
		if ((lift > 1) || (lift < 0)) {
			lift = 0;
			params_is_error = true;
		}
		if ((rotate > 1) || (rotate < 0)) {
			rotate = 0;
			params_is_error = true;
		}
		if ((language > 1) || (language < 0)) {
			language = 1;
			params_is_error = true;
		}
		if ((blood > 1) || (blood < 0)) {
			blood = 0;
			params_is_error = true;
		}

		if (params_is_error) {
			if (DebugLog.enabled)
				Log.i("", "setDisplay() - parameters error.");
		}

		// Update profile value
		MSSDK.Display_Time_Format = format;
		MSSDK.Display_Step = step;
		MSSDK.Display_Distance = distance;
		MSSDK.Display_Calorie = calorie;
		MSSDK.Display_Heart_Rate = heart_rate;
		MSSDK.Display_Battery = battery;
		MSSDK.Display_Lift = lift;
		MSSDK.Display_Rotate = rotate;
		MSSDK.Display_LANGUAGE = language;
		MSSDK.Display_Blood_Pressure = blood;

		BluetoothGattService RxService;
		BluetoothGattCharacteristic txCharacteristic;
		BleDeviceManager bleDM = this.connection;
		if (bleDM.gatt == null) {
			return false;
		}

		RxService = bleDM.gatt
				.getService(BleUuids.serviceUuid);
		if (RxService == null) {
			return false;
		}
		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);
		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled) {
			Log.i("", "setDisplay() - format = "
					+ format
					+ ", steps = "
					+ step
					+ ", distance = "
					+ distance
					+ ", calorie = "
					+ calorie
					+ ""
					+ heart_rate
					+ ", battery = "
					+ battery
					+ ", lift = "
					+ lift
					+ ", rotate = "
					+ rotate
					+ ", language = "
					+ language
					+ ", blood = " + blood);
		}
		byte[] bArray = new byte[14];
		bArray[0] = (byte) 0xF1;
		bArray[1] = 0x02;
		bArray[2] = (byte) ((1) << 8 >> 8);
		bArray[3] = (byte) format;
		bArray[4] = (byte) step;
		bArray[5] = (byte) distance;
		bArray[6] = (byte) calorie;
		bArray[7] = (byte) heart_rate;
		bArray[8] = (byte) battery;
		bArray[9] = (byte) lift;
		bArray[10] = (byte) rotate;
		bArray[11] = (byte) 0;
		bArray[12] = (byte) language;
		bArray[13] = (byte) blood;

		txCharacteristic.setValue(bArray);
		bleDM.pendingOp = 7;
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * Set the smart alarm of the Bluetooth SMART protocol device.
	 *
	 * @param enable1
	 *            Set first smart alarm.
	 * @param hour1
	 *            The hour of first alarm Time format 0~23.
	 * @param minute1
	 *            The minute of first alarm Time format 0~59.
	 * @param week_days1
	 *            A bit represents a day of the week for first smart alarm.
	 * @param enable2
	 *            Set second smart alarm.
	 * @param hour2
	 *            The hour of second alarm Time format 0~23.
	 * @param minute2
	 *            The minute of second alarm Time format 0~59.
	 * @param week_days2
	 *            A bit represents a day of the week for second smart alarm.
	 * @param enable3
	 *            Set third smart alarm.
	 * @param hour3
	 *            The hour of third alarm Time format 0~23.
	 * @param minute3
	 *            The minute of third alarm Time format 0~59.
	 * @param week_days3
	 *            A bit represents a day of the week for third smart alarm.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setSmartAlarm(boolean enable1, int hour1, int minute1,
			byte week_days1, boolean enable2, int hour2, int minute2,
			byte week_days2, boolean enable3, int hour3, int minute3,
			byte week_days3) {

		boolean params_is_error = false;

		if (hour1 > 23 || hour1 < 0 || minute1 > 59 || minute1 < 0
				|| week_days1 > 127 || week_days1 < 0) {

			enable1 = false;
			hour1 = 0;
			minute1 = 0;
			week_days1 = 0;
			params_is_error = true;
		}

		if (hour2 > 23 || hour2 < 0 || minute2 > 59 || minute2 < 0
				|| week_days2 > 127 || week_days2 < 0) {
			enable2 = false;
			hour2 = 0;
			minute2 = 0;
			week_days2 = 0;
			params_is_error = true;
		}

		if (hour3 > 23 || hour3 < 0 || minute3 > 59 || minute3 < 0
				|| week_days3 > 127 || week_days3 < 0) {
			enable3 = false;
			hour3 = 0;
			minute3 = 0;
			week_days3 = 0;
			params_is_error = true;
		}

		if (params_is_error) {
			if (DebugLog.enabled)
				Log.i("", "setSmartAlarm() - parameters error.");

		}

		// Update profile value
		MSSDK.SMART_ALARM_1ST_ENABLE = enable1;
		MSSDK.SMART_ALARM_1ST_HOUR = hour1;
		MSSDK.SMART_ALARM_1ST_MINUTE = minute1;
		MSSDK.SMART_ALARM_1ST_REPEAT = week_days1;
		MSSDK.SMART_ALARM_2ND_ENABLE = enable2;
		MSSDK.SMART_ALARM_2ND_HOUR = hour2;
		MSSDK.SMART_ALARM_2ND_MINUTE = minute2;
		MSSDK.SMART_ALARM_2ND_REPEAT = week_days2;
		MSSDK.SMART_ALARM_3RD_ENABLE = enable3;
		MSSDK.SMART_ALARM_3RD_HOUR = hour3;
		MSSDK.SMART_ALARM_3RD_MINUTE = minute3;
		MSSDK.SMART_ALARM_3RD_REPEAT = week_days3;

		BluetoothGattService RxService;
		BluetoothGattCharacteristic txCharacteristic;
		BleDeviceManager bleDM = this.connection;
		if (bleDM.gatt == null) {
			return false;
		}
		RxService = bleDM.gatt
				.getService(BleUuids.serviceUuid);
		if (RxService == null) {
			return false;
		}
		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);
		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled) {
			Log.i("", "setSmartAlarm() - 1stSetEnable = " + enable1 + ""
					+ hour1 + "" + minute1 + "" + week_days1 + ""
					+ enable2 + "" + enable2 + "" + minute2 + ""
					+ week_days2 + "" + enable3 + "" + hour3 + ""
					+ minute3 + "" + week_days3);
		}

		byte[] bArray = new byte[14];
		bArray[0] = 0x0C;
		if (enable1 || enable2 || enable3) {

			bArray[1] = 1;
			if (enable1) {
				bArray[2] = 1;
			} else {
				bArray[2] = 0;
			}

			if (enable2) {
				bArray[6] = 1;
			} else {
				bArray[6] = 0;
			}

			if (enable3) {
				bArray[10] = 1;
			} else {
				bArray[10] = 0;
			}
			bArray[3] = (byte) hour1;
			bArray[7] = (byte) hour2;
			bArray[11] = (byte) hour3;

			bArray[4] = (byte) minute1;
			bArray[8] = (byte) minute2;
			bArray[12] = (byte) minute3;

			bArray[5] = (byte) week_days1;
			bArray[9] = (byte) week_days2;
			bArray[13] = (byte) week_days3;
		} else {
			for (int i = 1; i < 14; i++) {
				bArray[i] = 0;
			}
		}

		txCharacteristic.setValue(bArray);
		bleDM.pendingOp = 8;
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * Set the vast alarm name of the Bluetooth SMART protocol device.
	 *
	 * @param vaWithHashMap
	 *            All vast alarm name details.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setVastAlarmName(
			ArrayList<HashMap<String, Object>> vaWithHashMap) {

		boolean params_is_error = false;

		if ((vaWithHashMap.size() == 0)) {
			params_is_error = true;
		} else {

			for (int i = 0; i < vaWithHashMap.size(); i++) {
				if (!vaWithHashMap.get(i).containsKey("vast_alarm_number")
						|| !vaWithHashMap.get(i).containsKey("vast_alarm_name")) {
					params_is_error = true;
					break;
				}
			}

			if (!params_is_error) {
				for (int i = 0; i < vaWithHashMap.size(); i++) {
					try {
						int VAST_ALARM_NUMBER = (Integer) vaWithHashMap.get(i).get(
								"vast_alarm_number");
						String VAST_ALARM_NAME = (String) vaWithHashMap.get(i).get(
								"vast_alarm_name");

						if (VAST_ALARM_NUMBER < 0 || VAST_ALARM_NUMBER > 39) {
							params_is_error = true;
							break;
						}
						if (VAST_ALARM_NAME.length() > 8) {
							params_is_error = true;
							break;
						}
					} catch (ClassCastException e) {
						params_is_error = true;
						break;
					}
				}
			}
		}

		if (params_is_error) {
			if (DebugLog.enabled)
				Log.i("", "setVastAlarmName() - parameters error.");

			return false;
		} else {
			return this.connection.setVastAlarmName(vaWithHashMap);
		}
	}

	/**
	 * Set the vast alarm time of the Bluetooth SMART protocol device.
	 *
	 * @param vaWithHashMap
	 *            All vast alarm time details.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setVastAlarmTime(
			ArrayList<HashMap<String, Object>> vaWithHashMap) {

		boolean params_is_error = false;

		if ((vaWithHashMap.size() == 0)) {
			params_is_error = true;
		} else {

			for (int i = 0; i < vaWithHashMap.size(); i++) {
				if (!vaWithHashMap.get(i).containsKey("vast_alarm_number")
						|| !vaWithHashMap.get(i).containsKey("vast_alarm_enabled")
						|| !vaWithHashMap.get(i).containsKey("vast_alarm_hour")
						|| !vaWithHashMap.get(i).containsKey("vast_alarm_minute")
						|| !vaWithHashMap.get(i).containsKey("vast_alarm_repeat")) {
					params_is_error = true;
					break;
				}
			}

			if (!params_is_error) {
				for (int i = 0; i < vaWithHashMap.size(); i++) {
					try {
						int VAST_ALARM_NUMBER = (Integer) vaWithHashMap.get(i).get(
								"vast_alarm_number");
						boolean VAST_ALARM_ENABLE = (Boolean) vaWithHashMap.get(i)
								.get("vast_alarm_enabled");
						int VAST_ALARM_HOUR = (Integer) vaWithHashMap.get(i).get(
								"vast_alarm_hour");
						int VAST_ALARM_MINUTE = (Integer) vaWithHashMap.get(i).get(
								"vast_alarm_minute");
						byte VAST_ALARM_REPEAT = (Byte) vaWithHashMap.get(i).get(
								"vast_alarm_repeat");

						if (VAST_ALARM_NUMBER < 0 || VAST_ALARM_NUMBER > 39) {
							params_is_error = true;
							break;
						}

						if (VAST_ALARM_HOUR < 0 || VAST_ALARM_HOUR > 23) {
							params_is_error = true;
							break;
						}

						if (VAST_ALARM_MINUTE < 0 || VAST_ALARM_MINUTE > 59) {
							params_is_error = true;
							break;
						}
					} catch (ClassCastException e) {
						params_is_error = true;
						break;
					}
				}
			}
		}

		if (params_is_error) {
			if (DebugLog.enabled)
				Log.i("", "setVastAlarmTime() - parameters error.");

			return false;
		} else {

			BleDeviceManager bleDM = this.connection;

			if (bleDM.pendingOp != 0) {
				return false;
			}
			bleDM.clearAlarmQueue();

			BluetoothGattCharacteristic txCharacteristic;
			BluetoothGattService RxService;

			if (bleDM.gatt == null) {
				return false;
			}

			RxService = bleDM.gatt
					.getService(BleUuids.serviceUuid);

			if (RxService == null) {
				return false;
			}

			txCharacteristic = RxService
					.getCharacteristic(BleUuids.writeCharacteristicUuid);

			if (txCharacteristic == null) {
				return false;
			}

			// Alarms are packed into chunks of up to four entries
			byte[] send_bArray = {};
			for (int i = 0; i < vaWithHashMap.size(); i++) {
				int VAST_ALARM_NUMBER = (Integer) vaWithHashMap.get(i).get(
						"vast_alarm_number");
				boolean VAST_ALARM_ENABLE = (Boolean) vaWithHashMap.get(i).get(
						"vast_alarm_enabled");
				int VAST_ALARM_HOUR = (Integer) vaWithHashMap.get(i).get(
						"vast_alarm_hour");
				int VAST_ALARM_MINUTE = (Integer) vaWithHashMap.get(i).get(
						"vast_alarm_minute");
				byte VAST_ALARM_REPEAT = (Byte) vaWithHashMap.get(i).get(
						"vast_alarm_repeat");

				byte[] alarm_bArray = {};

				send_bArray[3]++;
				send_bArray = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
						ByteUtils.concat(send_bArray, alarm_bArray), new byte[] {}),
						new byte[] {}), new byte[] {});

				if (send_bArray[3] == 4 || i == vaWithHashMap.size() - 1) {
					bleDM.alarmNameChunks.add(send_bArray);
					send_bArray = new byte[] {};
				}
			}

			if (bleDM.pendingOp != 0 || bleDM.alarmNameChunks.size() == 0) {
				bleDM.clearAlarmQueue();
				return false;
			}

			bleDM.alarmNameCount = bleDM.alarmNameChunks.size();
			bleDM.pendingOp = 52;
			if (!bleDM.writeToCharacteristic(BleUuids.writeCharacteristicUuid,
					bleDM.alarmNameChunks.get(0))) {
				bleDM.pendingOp = 0;
				bleDM.clearAlarmQueue();
				return false;
			}
			return true;
		}
	}

	/**
	 * Set the time to your systems of the Bluetooth SMART protocol device.
	 *
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setTime() {
		return this.connection.setTime();
	}

	/**
	 * Set the manual heart rate of the Bluetooth SMART protocol device.
	 *
	 * @param isStart
	 *            Heart rate test control.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setHeartRateTest(boolean isStart) {
		byte[] value = {};
		BleDeviceManager bleDM = this.connection;

		if (DebugLog.enabled)
			Log.i("", "setHeartRateTest() - " + isStart);
		return bleDM.writeOrQueue(bleDM.gatt, BleUuids.serviceUuid,
				BleUuids.writeCharacteristicUuid, value);
	}

	/**
	 * Set the blood pressure of the Bluetooth SMART protocol device.
	 *
	 * @param isStart
	 *            Blood pressure control.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setBloodPressureTest(boolean isStart) {
		byte[] value = {};
		BleDeviceManager bleDM = this.connection;

		if (DebugLog.enabled)
			Log.i("", "setBloodPressureTest() - " + isStart);
		return bleDM.writeOrQueue(bleDM.gatt, BleUuids.serviceUuid,
				BleUuids.writeCharacteristicUuid, value);
	}

	/**
	 * Set the selfie detect of the Bluetooth SMART protocol device.
	 *
	 * @param enable
	 *            Set the selfie detect.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setSelfieDetection(boolean enable) {
		byte[] value = {};
		BleDeviceManager bleDM = this.connection;

		if (DebugLog.enabled)
			Log.i("", "setSelfieDetection() - " + enable);
		return bleDM.writeOrQueue(bleDM.gatt, BleUuids.serviceUuid,
				BleUuids.writeCharacteristicUuid, value);
	}

	/**
	 * Set the blood oxygen of the Bluetooth SMART protocol device.
	 *
	 * @param enable
	 *            Set the blood oxygen.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setBloodOxygen(boolean enable) {
		byte data[] = {};

		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;

		BleDeviceManager bleDM = this.connection;
		if (bleDM.gatt == null || bleDM.otaState != 0) {
			return false;
		}

		RxService = bleDM.gatt.getService(BleUuids.serviceUuid);

		if (RxService == null) {
			return false;
		}

		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);

		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled)
			Log.i("", "" + enable);

		txCharacteristic.setValue(data);
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * Set the medicine remind of the Bluetooth SMART protocol device.
	 *
	 * @param data
	 *            the medicine remind .
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setMedicineAlarm(byte[] data) {
		return connection.setMedicineRemind(data);
	}

	/**
	 * Set the medicine remind of the Bluetooth SMART protocol device.
	 *
	 * @param data
	 *            the medicine remind .
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setMedicineAlarm(ArrayList<MedicineModel> data) {
		if (null == data || data.size() == 0)
			return false;
		int nSize = data.size();
		byte[] byteDatas = {};
		for (int i = 0; i < nSize; i++) {
			MedicineModel medicineModel = data.get(i);
			byte[] bType = medicineModel.toBytes(i);
			byteDatas = ByteUtils.concat(byteDatas, bType);
		}

		// DEBUG
		int nLength = byteDatas.length;
		String szFormat = "";
		for (int i = 0; i < nLength; i++) {
			szFormat += String.format("", byteDatas[i]);
		}
		Log.i("medicine", szFormat);
		// DEBUG

		return connection.setMedicineRemind(byteDatas);
	}

	/**
	 * Find the bracelet of the Bluetooth SMART protocol device.
	 *
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean findWristband() {
		byte[] value = {};
		BleDeviceManager bleDM = this.connection;

		if (DebugLog.enabled)
			Log.i("", "findWristband()");
		return bleDM.writeOrQueue(bleDM.gatt, BleUuids.serviceUuid,
				BleUuids.writeCharacteristicUuid, value);
	}

	/**
	 * Set the incoming on of the Bluetooth SMART protocol device.
	 *
	 * @param PhoneNumber
	 *            The incoming call information.
	 * @param NameDisplayMode
	 *            The name display mode, 0 or 1.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setIncomingOn(String PhoneNumber, int NameDisplayMode) {
		if (PhoneNumber == null) {
			if (DebugLog.enabled)
				Log.i("", "setIncomingOn() - parameters error.");
			return false;
		}
		if (PhoneNumber.length() == 0) {
			if (DebugLog.enabled)
				Log.i("", "setIncomingOn() - parameters error.");
		}
		if (NameDisplayMode > 1 || NameDisplayMode < 0) {
			NameDisplayMode = 0;
			if (DebugLog.enabled)
				Log.i("", "setIncomingOn() - parameters error.");
			return this.connection.setIncomingOn(PhoneNumber, NameDisplayMode);
		}

		return this.connection.setIncomingOn(PhoneNumber, NameDisplayMode);
	}

	/**
	 * Set the incoming off of the Bluetooth SMART protocol device.
	 *
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setIncomingOff() {
		BleDeviceManager bleDM = this.connection;
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;
		if (bleDM.gatt == null) {
			return false;
		}
		if (DebugLog.enabled)
			Log.i("", "setIncomingOff()");
		if (false == bleDM.hasValidDeviceName()) {
			if (bleDM.gatt == null) {
				return false;
			}
			RxService = bleDM.gatt
					.getService(BleUuids.serviceUuid);
			if (RxService == null) {
				return false;
			}
			txCharacteristic = RxService
					.getCharacteristic(BleUuids.writeCharacteristicUuid);
			if (txCharacteristic == null) {
				return false;
			}
			byte data[] = {};
			txCharacteristic.setValue(data);

			return bleDM.gatt.writeCharacteristic(txCharacteristic);
		}

		if (BleDeviceManager
				.isVersionSupported(bleDM.firmwareVersion)) {

			bleDM.clearChunkQueue();
			byte data[] = {};
			byte data2[] = {};
			byte data3[] = {};
			byte[] concat = ByteUtils.concat(ByteUtils.concat(data, data2), data3);
			return bleDM.writeToCharacteristic(BleUuids.writeCharacteristicUuid,
					concat);

		} else {
			if (bleDM.gatt == null) {
				return false;
			}
			RxService = bleDM.gatt
					.getService(BleUuids.serviceUuid);
			if (RxService == null) {
				return false;
			}
			txCharacteristic = RxService
					.getCharacteristic(BleUuids.writeCharacteristicUuid);
			if (txCharacteristic == null) {
				return false;
			}

			byte data[] = {};
			byte data2[] = {};
			byte data3[] = {};
			byte[] concat = ByteUtils.concat(ByteUtils.concat(data, data2), data3);
			txCharacteristic.setValue(concat);

			return bleDM.gatt.writeCharacteristic(txCharacteristic);
		}
	}

	/**
	 * Set the sms notification of the Bluetooth SMART protocol device.
	 *
	 * @param title
	 *            The sms message.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setSMSNotify(String title) {
		if (title == null) {
			if (DebugLog.enabled)
				Log.i("", "setSMSNotify() - parameters error.");
			return false;
		}
		if (title.length() == 0) {
			if (DebugLog.enabled)
				Log.i("", "setSMSNotify() - parameters error.");
			return false;
		}
		BleDeviceManager bleDM = this.connection;
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;
		if (bleDM.gatt == null) {
			return false;
		}
		if (DebugLog.enabled)
			Log.i("", "setSMSNotify()");
		if (false == bleDM.hasValidDeviceName()) {
			if (bleDM.gatt == null) {
				return false;
			}
			RxService = bleDM.gatt
					.getService(BleUuids.serviceUuid);
			if (RxService == null) {
				return false;
			}
			txCharacteristic = RxService
					.getCharacteristic(BleUuids.writeCharacteristicUuid);
			if (txCharacteristic == null) {
				return false;
			}
			byte data[] = {};
			txCharacteristic.setValue(data);

			return bleDM.gatt.writeCharacteristic(txCharacteristic);

		}

		if (BleDeviceManager
				.isVersionSupported(bleDM.firmwareVersion)) {

			return bleDM.sendNotifyPush(16, title);

		} else {
			if (bleDM.gatt == null) {
				return false;
			}
			RxService = bleDM.gatt
					.getService(BleUuids.serviceUuid);
			if (RxService == null) {
				return false;
			}
			txCharacteristic = RxService
					.getCharacteristic(BleUuids.writeCharacteristicUuid);
			if (txCharacteristic == null) {
				return false;
			}
			byte data[] = {};
			byte data2[] = {};
			byte data3[] = {};
			byte data4[] = {};
			byte data5[] = {};
			byte data6[] = {};
			byte[] concat = ByteUtils.concat(ByteUtils.concat(ByteUtils
					.concat(ByteUtils.concat(ByteUtils.concat(data, data2),
							data3), data4), data5), data6);
			txCharacteristic.setValue(concat);

			return bleDM.gatt.writeCharacteristic(txCharacteristic);
		}

	}

	/**
	 * Set the other app notification of the Bluetooth SMART protocol device.
	 *
	 * @param appFlag
	 *            The app type, 1 to 7.
	 * @param title
	 *            The notification text.
	 * @return When the return value is true, the command is sent correctly.
	 *         Otherwise, the return value of false indicates the transmission
	 *         fails.
	 */
	public boolean setOtherAppNotify(int appFlag, String title) {
		int cmd = 0;

		if (appFlag > 7 || appFlag <= 0) {
			if (DebugLog.enabled)
				Log.i("", "setOtherAppNotify() - parameters error.");
			return false;
		}

		if (title == null) {
			if (DebugLog.enabled)
				Log.i("", "setOtherAppNotify() - parameters error.");
			return false;
		}
		BleDeviceManager bleDM = this.connection;
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;
		if (bleDM.gatt == null) {
			return false;
		}
		if (DebugLog.enabled)
			Log.i("", "setOtherAppNotify() - " + appFlag);
		if (false == bleDM.hasValidDeviceName()) {
			if (bleDM.gatt == null) {
				return false;
			}
			RxService = bleDM.gatt
					.getService(BleUuids.serviceUuid);
			if (RxService == null) {
				return false;
			}
			txCharacteristic = RxService
					.getCharacteristic(BleUuids.writeCharacteristicUuid);
			if (txCharacteristic == null) {
				return false;
			}
			byte data[] = {};
			txCharacteristic.setValue(data);

			return bleDM.gatt.writeCharacteristic(txCharacteristic);
		}

		if (appFlag == 1 || appFlag == 2) {

			if (BleDeviceManager
					.isVersionSupported(bleDM.firmwareVersion)) {

				if (title.length() == 0) {
					if (DebugLog.enabled)
						Log.i("", "setOtherAppNotify() - parameters error.");
					return false;
				}
				if (appFlag == 1) {
					cmd = 17;
				} else if (appFlag == 2) {
					cmd = 18;
				}

				return bleDM.sendNotifyPush(cmd, title);

			} else {
				if (bleDM.gatt == null) {
					return false;
				}
				RxService = bleDM.gatt
						.getService(BleUuids.serviceUuid);
				if (RxService == null) {
					return false;
				}
				txCharacteristic = RxService
						.getCharacteristic(BleUuids.writeCharacteristicUuid);
				if (txCharacteristic == null) {
					return false;
				}
				byte data[] = {};
				byte data2[] = {};
				byte data3[] = {};
				byte data4[] = {};

				byte data5[] = new byte[1];
				byte data6[] = new byte[1];

				if (appFlag == 1) {
					data5[0] = 0x01;
					data6[0] = 0x00;
				} else if (appFlag == 2) {
					data5[0] = 0x00;
					data6[0] = 0x01;
				}
				byte[] concat = ByteUtils.concat(ByteUtils.concat(ByteUtils
						.concat(ByteUtils.concat(ByteUtils.concat(data, data2),
								data3), data4), data5), data6);
				txCharacteristic.setValue(concat);
				return bleDM.gatt.writeCharacteristic(txCharacteristic);
			}

		} else {
			// Requires a firmware version whose second part is at least 0x60
			boolean canUseAllNotifyPushCommand = false;
			String versionSub = BleDeviceManager.firmwareVersion;
			if (versionSub.equals("")) {
				canUseAllNotifyPushCommand = false;
			} else {
				String[] words = versionSub.split("\\.");
				if (words.length == 4) {
					if (Integer.parseInt(words[1], 16) >= 0x60) {
						canUseAllNotifyPushCommand = true;
					} else {
						canUseAllNotifyPushCommand = false;
					}
				} else {
					canUseAllNotifyPushCommand = false;
				}
			}

			if (canUseAllNotifyPushCommand == false) {
				return false;
			}

			if (title.length() == 0) {
				if (DebugLog.enabled)
					Log.i("", "setOtherAppNotify() - parameters error.");
				return false;
			}
			cmd = appFlag + 16;

			return bleDM.sendNotifyPush(cmd, title);
		}
	}

	/**
	 * set_init_pwd
	 *
	 * @param pwd
	 *            the Password
	 * @return true if the command was written to the device.
	 */
	public boolean setInitialPwd(String pwd) {
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;

		BleDeviceManager bleDM = this.connection;
		if (bleDM.gatt == null) {
			return false;
		}

		RxService = bleDM.gatt.getService(BleUuids.serviceUuid);

		if (RxService == null) {
			return false;
		}

		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);

		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled)
			Log.i("", "setInitalPwd()");

		byte command[] = {};

		byte[] pwdBytes = pwd.getBytes();

		if (pwdBytes.length <= 8) {
			System.arraycopy(pwdBytes, 0, command, 4, pwdBytes.length);
		} else {
			return false;
		}

		command[3] = (byte) pwdBytes.length;

		txCharacteristic.setValue(command);
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * device_management_set_pwd
	 *
	 * @param oldPWD
	 *            the old password
	 * @param newPWD
	 *            the new password
	 * @return true if the command was written to the device.
	 */
	public boolean setModifyPwd(String oldPWD, String newPWD) {
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;
		BleDeviceManager bleDM = this.connection;
		if (bleDM.gatt == null) {
			return false;
		}

		RxService = bleDM.gatt
				.getService(BleUuids.serviceUuid);

		if (RxService == null) {
			return false;
		}

		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);

		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled)
			Log.i("", "setModifyPwd()");

		byte command[] = new byte[13 + newPWD.getBytes().length];
		command[0] = (byte) 0xF1;
		command[1] = 0x08;
		command[2] = 0x01;

		byte[] pwdBytes = oldPWD.getBytes();
		if (pwdBytes.length > 8) {
			return false;
		}

		command[3] = (byte) pwdBytes.length;

		System.arraycopy(pwdBytes, 0, command, 4, pwdBytes.length);

		pwdBytes = newPWD.getBytes();

		command[12] = (byte) pwdBytes.length;

		System.arraycopy(pwdBytes, 0, command, 13, pwdBytes.length);

		txCharacteristic.setValue(command);
		return bleDM.gatt.writeCharacteristic(txCharacteristic);

	}

	/**
	 * device_management_cancel_pwd
	 *
	 * @param pwd
	 *            the PassWord
	 * @return true if the command was written to the device.
	 */
	public boolean setCancelPwd(String pwd) {
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;
		BleDeviceManager bleDM = this.connection;
		if (bleDM.gatt == null) {
			return false;
		}

		RxService = bleDM.gatt
				.getService(BleUuids.serviceUuid);

		if (RxService == null) {
			return false;
		}

		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);

		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled)
			Log.i("", "setCancelPWD()");

		byte[] pwdBytes = pwd.getBytes();

		byte command[] = new byte[4 + pwdBytes.length];
		command[0] = (byte) 0xF1;
		command[1] = 0x08;
		command[2] = 0x02;
		command[3] = (byte) pwdBytes.length;

		System.arraycopy(pwdBytes, 0, command, 4, pwdBytes.length);

		txCharacteristic.setValue(command);
		return bleDM.gatt.writeCharacteristic(txCharacteristic);
	}

	/**
	 * send reset pwd
	 *
	 * @return true if the command was written to the device.
	 */
	public boolean setResetPwd() {
		BluetoothGattCharacteristic txCharacteristic;
		BluetoothGattService RxService;
		BleDeviceManager bleDM = this.connection;

		if (bleDM.gatt == null) {
			return false;
		}

		RxService = bleDM.gatt.getService(BleUuids.serviceUuid);

		if (RxService == null) {
			return false;
		}

		txCharacteristic = RxService
				.getCharacteristic(BleUuids.writeCharacteristicUuid);

		if (txCharacteristic == null) {
			return false;
		}

		if (DebugLog.enabled)
			Log.i("", "setResetPWD()");

		byte command[] = {};
		txCharacteristic.setValue(command);
		return bleDM.gatt.writeCharacteristic(txCharacteristic);

	}

	public byte getSmartAlarmRepeat(boolean monday, boolean tuesday,
			boolean wednesday, boolean thursday, boolean friday,
			boolean saturday, boolean sunday) {
		byte ret = 0x00;

		if (monday)
			ret |= 0x01;
		if (tuesday)
			ret |= 0x02;
		if (wednesday)
			ret |= 0x04;
		if (thursday)
			ret |= 0x08;
		if (friday)
			ret |= 0x10;
		if (saturday)
			ret |= 0x20;
		if (sunday)
			ret |= 0x40;

		return ret;
	}

	public byte getVastAlarmRepeat(boolean weekly, boolean mon, boolean tue,
			boolean wed, boolean thu, boolean fri, boolean sat, boolean sun) {
		byte ret = 0x00;

		if (mon)
			ret |= 0x01;
		if (tue)
			ret |= 0x02;
		if (wed)
			ret |= 0x04;
		if (thu)
			ret |= 0x08;
		if (fri)
			ret |= 0x10;
		if (sat)
			ret |= 0x20;
		if (sun)
			ret |= 0x40;
		if (weekly)
			ret |= 0x80;

		return ret;

	}

}
