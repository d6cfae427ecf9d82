/*
 * Adapts the MSSDK library to the BLEService interface as one lazily created singleton. Each
 * method fetches the matching SDK module (BLE, user, sport, OTA or firmware) through a private
 * getter and passes its arguments on unchanged. It returns the module's result, or a fallback of
 * false, 0, null or "" when the getter yields null. Callbacks given to setMSCallbacks go straight
 * to the SDK object. The constructor turns SDK debug off and sets two static SDK profile fields
 * once per process.
 */
package com.obsarel.plugin.wristband.impl;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.quadetec.ms.sdk.modules.BLEModule;
import com.quadetec.ms.sdk.modules.FirmwareModule;
import com.quadetec.ms.sdk.modules.MedicineModel;
import com.quadetec.ms.sdk.modules.OTAModule;
import com.quadetec.ms.sdk.modules.SportModule;
import com.quadetec.ms.sdk.modules.UserModule;
import com.obsarel.plugin.wristband.BLEService;
import com.obsarel.plugin.wristband.util.LogImpl;

import java.util.ArrayList;
import java.util.HashMap;

public class MCubeService implements BLEService {
    private static final String TAG = "MCubeService";
    /**
     * Assigned only in the constructor and never reassigned, so every method of the singleton
     * works against the same SDK object.
     */
    private MSSDK mSdk;
    /**
     * Declared volatile so that the double-checked locking in getInstance gives other threads a
     * fully constructed instance.
     */
    private static volatile MCubeService sInstance;

    /**
     * Private, so instances come only from getInstance. Profile_Posture and Profile_Unit are
     * static SDK fields, so setting them to 0 here applies to the whole process, not just this
     * object.
     */
    private MCubeService(Context context) {
        mSdk = new MSSDK(context);
        mSdk.setDebugEnable(false);
        MSSDK.Profile_Posture = 0;
        MSSDK.Profile_Unit = 0;
    }

    /**
     * Uses double-checked locking. The unlocked null test skips the lock once the instance exists.
     * The locked test stops two threads that both saw null from each building an instance. Only
     * the first caller's context reaches the SDK; the contexts passed on later calls are ignored.
     */
    public static MCubeService getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MCubeService.class) {
                if (sInstance == null) {
                    sInstance = new MCubeService(context);
                }
            }
        }
        LogImpl.logi(TAG, "getInstance sInstance=" + sInstance);
        return sInstance;
    }

    @Override
    public void setMSCallbacks(MSCallbacks callbacks) {
        // Passes the callbacks straight through, with no null check on the SDK.
        mSdk.setMSCallbacks(callbacks);
    }

    @Override
    public boolean scan(long timeOut) {
        boolean result = false;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.scan(timeOut);
        }
        return result;
    }

    @Override
    public void stopScan() {
        BLEModule module = getBLEModule();
        if (module != null) {
            module.stopScan();
        }
    }

    @Override
    public void connect(String macAddress) {
        BLEModule module = getBLEModule();
        if (module != null) {
            module.connect(macAddress);
        }
    }

    @Override
    public void disconnect() {
        BLEModule module = getBLEModule();
        if (module != null) {
            module.disconnect();
        }
    }

    @Override
    public int getConnectionState() {
        int result = 0;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.getConnectionState();
        }
        return result;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice result = null;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.getConnectedDevice();
        }
        return result;
    }

    @Override
    public boolean getBondState() {
        boolean result = false;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.getBondState();
        }
        return result;
    }

    @Override
    public boolean getDeviceRSSI() {
        boolean result = false;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.getDeviceRSSI();
        }
        return result;
    }

    @Override
    public boolean setBatteryNotification(boolean enable) {
        boolean result = false;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.setBatteryNotification(enable);
        }
        return result;
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean requestSync() {
        boolean result = false;
        BLEModule module = getBLEModule();
        if (module != null) {
            result = module.requestSync();
        }
        return result;
    }

    @Override
    public void startConnectionFlow() {
        BLEModule module = getBLEModule();
        if (module != null) {
            module.startConnectionFlow();
        }
    }

    @Override
    public void startReConnect(String macAddress) {
        BLEModule module = getBLEModule();
        if (module != null) {
            module.startReConnect(macAddress);
        }
    }

    @Override
    public void stopReconnect() {
        BLEModule module = getBLEModule();
        if (module != null) {
            module.stopReConnect();
        }
    }

    @Override
    public boolean setVibrate(boolean enabled) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setVibrate(enabled);
        }
        return result;
    }

    @Override
    public boolean setSedentary(boolean enabled, int period) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setSedentary(enabled, period);
        }
        return result;
    }

    @Override
    public boolean setLostProtect(boolean enabled) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setLostProtect(enabled);
        }
        return result;
    }

    @Override
    public boolean setProfile(int height, int weight, int age, int gender, int stride, int HR_Range, int hand) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setProfile(height, weight, age, gender, stride, HR_Range, hand);
        }
        return result;
    }

    @Override
    public boolean setDisplay(int isShowLostProtect, int numberOfSteps, int distance, int calories, int phoneReminder,
                              int smsReminder, int partnerLostProtectAbnormity, int heartRate, int bloodPressure,
                              int personalRankings) {

        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setDisplay(isShowLostProtect, numberOfSteps, distance, calories, phoneReminder,
                    smsReminder, partnerLostProtectAbnormity, heartRate, bloodPressure, personalRankings);
        }
        return result;
    }

    @Override
    public boolean setSmartAlarm(boolean isAlarm1Enable, int Alarm1Time1, int Alarm1Time2, byte Repeat1, boolean isAlarm2Enable,
                                 int Alarm2Time1, int Alarm2Time2, byte Repeat2, boolean isAlarm3Enable, int Alarm3Time1,
                                 int Alarm3Time2, byte Repeat3) {

        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setSmartAlarm(isAlarm1Enable, Alarm1Time1, Alarm1Time2, Repeat1, isAlarm2Enable, Alarm2Time1,
                    Alarm2Time2, Repeat2, isAlarm3Enable, Alarm3Time1, Alarm3Time2, Repeat3);
        }
        return result;
    }

    @Override
    public byte getSmartAlarmRepeat(boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
                                    boolean saturday, boolean sunday) {
        // Returns 0 when there is no user module, which is the same value as no repeat days in the
        // module's result.
        byte result = 0;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.getSmartAlarmRepeat(monday, tuesday, wednesday, thursday, friday, saturday, sunday);
        }
        return result;
    }

    @Override
    public boolean setVastAlarmName(ArrayList<HashMap<String, Object>> vastAlarmList) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setVastAlarmName(vastAlarmList);
        }
        return result;
    }

    @Override
    public boolean setVastAlarmTime(ArrayList<HashMap<String, Object>> vastAlarmList) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setVastAlarmTime(vastAlarmList);
        }
        return result;
    }

    @Override
    public byte getVastAlarmRepeat(boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
                                   boolean saturday, boolean sunday, boolean everyDay) {
        byte result = 0;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.getVastAlarmRepeat(everyDay, monday, tuesday, wednesday, thursday, friday, saturday, sunday);
        }
        return result;
    }

    @Override
    public boolean setTime() {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setTime();
        }
        return result;
    }

    @Override
    public boolean setHeartRateTest(boolean isOpen) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setHeartRateTest(isOpen);
        }
        return result;
    }

    @Override
    public boolean setBloodPressureTest(boolean isOpen) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setBloodPressureTest(isOpen);
        }
        return result;
    }

    @Override
    public boolean setSelfieDetection(boolean isOpen) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setSelfieDetection(isOpen);
        }
        return result;
    }

    @Override
    public boolean findWristband() {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.findWristband();
        }
        return result;
    }

    @Override
    public boolean setIncomingOn(String phoneNumber, int countryCode) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setIncomingOn(phoneNumber, countryCode);
        }
        return result;
    }

    @Override
    public boolean setIncomingOff() {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setIncomingOff();
        }
        return result;
    }

    @Override
    public boolean setSMSNotify(String message) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setSMSNotify(message);
        }
        return result;
    }

    @Override
    public boolean setOtherAppNotify(int appNotificationType, String message) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setOtherAppNotify(appNotificationType, message);
        }
        return result;
    }

    @Override
    public String getDistance(int stepCount, int height) {
        String result = "";
        SportModule sportModule = getSportModule();
        if (sportModule != null) {
            result = sportModule.getDistance(stepCount, height);
        }
        return result;
    }

    @Override
    public String getDistanceWithHeight(int stepCount, int userHeight, int androidCode) {
        String result = "";
        SportModule sportModule = getSportModule();
        if (sportModule != null) {
            result = sportModule.getDistanceWithHeight(stepCount, userHeight, androidCode);
        }
        return result;
    }

    @Override
    public String getCalorie(int stepCount) {
        String result = "";
        SportModule sportModule = getSportModule();
        if (sportModule != null) {
            result = sportModule.getCalorie(stepCount);
        }
        return result;
    }

    @Override
    public String getCalorieWithHeightAndWeight(int stepCount, int Height, int Weight) {
        String result = "";
        SportModule sportModule = getSportModule();
        if (sportModule != null) {
            result = sportModule.getCalorieWithHeightAndWeight(stepCount, Height, Weight);
        }
        return result;
    }

    @Override
    public void chkOTA() {
        OTAModule otaModule = getOTAModule();
        if (otaModule != null) {
            otaModule.chkOTA();
        }
    }

    @Override
    public void downloadOTA() {
        OTAModule otaModule = getOTAModule();
        if (otaModule != null) {
            otaModule.downloadOTA();
        }
    }

    @Override
    public int getOTATotalCount() {
        // The fallback of 0 equals the interface's download-failed value, so a missing OTA module
        // reads as a failed download.
        int result = 0;
        OTAModule otaModule = getOTAModule();
        if (otaModule != null) {
            result = otaModule.getOTATotalCount();
        }
        return result;
    }

    @Override
    public boolean startOTA() {
        boolean result = false;
        OTAModule otaModule = getOTAModule();
        if (otaModule != null) {
            result = otaModule.startOTA();
        }
        return result;
    }

    @Override
    public boolean readFirmwareVersion() {
        boolean result = false;
        FirmwareModule firmwareModule = getFirmwareModule();
        if (firmwareModule != null) {
            result = firmwareModule.readFirmwareVersion();
        }
        return result;
    }

    @Override
    public boolean readBatteryLevel() {
        boolean result = false;
        FirmwareModule firmwareModule = getFirmwareModule();
        if (firmwareModule != null) {
            result = firmwareModule.readBatteryLevel();
        }
        return result;
    }

    @Override
    public void restoreWristband() {
        FirmwareModule firmwareModule = getFirmwareModule();
        if (firmwareModule != null) {
            firmwareModule.restoreWristband();
        }
    }

    @Override
    public void connectWeRun() {
        FirmwareModule firmwareModule = getFirmwareModule();
        if (firmwareModule != null) {
            firmwareModule.connectWeRun();
        }
    }

    @Override
    public boolean setBloodOxygen(boolean isOpen) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setBloodOxygen(isOpen);
        }
        return result;
    }

    @Override
    public boolean setMedicineAlarm(ArrayList<MedicineModel> medicineModelList) {
        boolean result = false;
        UserModule userModule = getUserModule();
        if (userModule != null) {
            result = userModule.setMedicineAlarm(medicineModelList);
        }
        return result;
    }

    /**
     * The module is fetched from the SDK on every call and not cached. A null result makes the
     * calling method take its fallback path.
     */
    private BLEModule getBLEModule() {
        BLEModule result = null;
        if (mSdk != null) {
            result = mSdk.getBLEModule();
        }
        return result;
    }

    private FirmwareModule getFirmwareModule() {
        FirmwareModule result = null;
        if (mSdk != null) {
            result = mSdk.getFirmwareModule();
        }
        return result;
    }

    private UserModule getUserModule() {
        UserModule result = null;
        if (mSdk != null) {
            result = mSdk.getUserModule();
        }
        return result;
    }

    private SportModule getSportModule() {
        SportModule result = null;
        if (mSdk != null) {
            result = mSdk.getSportModule();
        }
        return result;
    }

    private OTAModule getOTAModule() {
        OTAModule result = null;
        if (mSdk != null) {
            result = mSdk.getOTAModule();
        }
        return result;
    }
}
