/*
 * Exposes wristband Bluetooth control to a Weex JavaScript page: most methods read positional keys
 * such as "method_xxx_argN" from a JSON options object, forward the values to one shared
 * BLEService, and report back through JSCallbackUtils under a per-method callback type. initBLE
 * must run first. It builds the service for the chosen channel and attaches an MSCallbacksImpl
 * that carries the JS callback for later events. When the activity's "message_notify" preferences
 * allow, it also registers call, SMS and Bluetooth-state listeners and starts the notification
 * service. The toggle methods switch those listeners at runtime and save the choice in the same
 * preferences, so the next initBLE restores it, while destroy undoes the registrations and drops
 * the service and callback.
 */
package com.obsarel.plugin.wristband.module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.quadetec.ms.sdk.modules.MedicineModel;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.obsarel.plugin.wristband.BLEService;
import com.obsarel.plugin.wristband.impl.DefaultFactory;
import com.obsarel.plugin.wristband.impl.MCubeFactory;
import com.obsarel.plugin.wristband.impl.MSCallbacksImpl;
import com.obsarel.plugin.wristband.util.Global;
import com.obsarel.plugin.wristband.util.JSCallbackUtils;
import com.obsarel.plugin.wristband.util.LogImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 手环接口
 *
 */
public class WristbandModule extends WXSDKEngine.DestroyableModule {

    private static final String TAG = "WristbandModule";
    /**
     * Bridge for asynchronous SDK events, created only when initBLE gets a service and cleared by
     * destroy. setCallback swaps the JS function it carries, and the Bluetooth-state branch of the
     * receiver reads that function to report adapter on/off, so both do nothing useful while this
     * is null.
     */
    private MSCallbacksImpl mSDKCallback;
    /**
     * Static, so every instance of this module and any caller of getBLEService share one service.
     * Each initBLE replaces it and destroy on any instance sets it to null for all of them.
     */
    private static BLEService mBLEService;
    /**
     * Created lazily and kept after it is switched off with LISTEN_NONE, so later enables
     * re-register the same object instead of building a new one.
     */
    private MyPhoneStateListener mPhoneStateListener;
    /**
     * Receiver for incoming SMS. It is set to null right after each unregister, so its non-null
     * state means "currently registered" for the later unregister calls.
     */
    private MyBroadcastReceiver mSmsReceiver;
    /**
     * A second instance of the same receiver class, registered for adapter state changes only;
     * onReceive tells the two apart by intent action.
     */
    private MyBroadcastReceiver mBleReceiver;

    /**
     * Returns null before a successful initBLE and after destroy, so callers outside this class
     * must check for null.
     */
    public static BLEService getBLEService() {
        return mBLEService;
    }

    @JSMethod(uiThread = true)
    @Override
    public void destroy() {
        LogImpl.logi(TAG, "destroy");
        // Cleanup that needs an Activity is done only when the Weex context is one, which matches
        // the condition under which initBLE registers these listeners and starts the service.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity activity = ((Activity) mWXSDKInstance.getContext());
            Intent intent = new Intent();
            // The service is addressed by its class name string. The same name is used in initBLE
            // and toggleWechat, so all three must stay in step.
            intent.setClassName(activity, "com.obsarel.plugin.wristband.NotificationService");
            activity.stopService(intent);
            if (mPhoneStateListener != null) {
                TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // LISTEN_NONE stops every callback to this listener. The field is kept so that
                // toggleIncoming or a later initBLE can register the same object again.
                telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            if (mSmsReceiver != null) {
                // The field is cleared after unregistering because unregistering a receiver that
                // is not registered throws IllegalArgumentException; a second destroy or a
                // toggleSms(false) then skips it.
                activity.unregisterReceiver(mSmsReceiver);
                mSmsReceiver = null;
            }
            if (mBleReceiver != null) {
                activity.unregisterReceiver(mBleReceiver);
                mBleReceiver = null;
            }
        }
        if (mBLEService != null) {
            // The scan is stopped before the link is dropped, so no scan keeps running against a
            // service that is about to be discarded.
            mBLEService.stopScan();
            mBLEService.disconnect();
        }
        // Clearing the static service makes every later module call fall into its "no service"
        // branch, which returns false, 0 or an empty result.
        mBLEService = null;
        mSDKCallback = null;
    }

    @JSMethod(uiThread = true)
    public void initBLE(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "initBLE options=" + options + " jsCallback=" + jsCallback);
        // getIntValue yields 0 for a missing key, so an absent channel and any value of 0 or below
        // both end here with a warning callback. In that case no service is built and no listeners
        // are registered.
        int channel = options.getIntValue("method_init_arg1");
        if (channel <= 0) {
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_INIT, Global.JS_CALLBACK_WARN);
            return;
        }

        // Only a channel equal to BLUETOOTH_SDK_TYPE_MCUBE picks the MCube factory; every other
        // positive value gets the default one. The new service replaces any earlier one held in
        // the static field.
        mBLEService = (channel == Global.BLUETOOTH_SDK_TYPE_MCUBE ? new MCubeFactory() : new DefaultFactory())
            .getBLEService(mWXSDKInstance.getContext());
        LogImpl.logi(TAG, "initBLE mBLEService=" + mBLEService);
        // A null from the factory is reported as a failed init with the message "初始化失败"
        // (initialization failed). The listener setup below still runs either way.
        if (mBLEService == null) {
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_INIT, false, "初始化失败");
        } else {
            // The same jsCallback that received the init result is wrapped here, so later SDK
            // events reach the function that called initBLE until setCallback replaces it.
            mSDKCallback = new MSCallbacksImpl(jsCallback);
            mBLEService.setMSCallbacks(mSDKCallback);
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_INIT, Global.JS_CALLBACK_DONE);
        }
        // The preference file "message_notify" is also written by the toggle methods. Its three
        // flags decide which notification sources are wired up on each init, and each flag
        // defaults to false when absent.
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity activity = ((Activity) mWXSDKInstance.getContext());
            // 来电和短信通知
            SharedPreferences sharedPreferences = activity.getSharedPreferences("message_notify",
                Context.MODE_PRIVATE);
            // 先注册来电监听
            if (sharedPreferences.getBoolean("enable_call", false)) {
                // Reusing the existing listener means calling initBLE twice does not leave two
                // listeners on the telephony service.
                if (mPhoneStateListener == null) {
                    mPhoneStateListener = new MyPhoneStateListener();
                }
                TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            if (sharedPreferences.getBoolean("enable_sms", false)) {
                // A receiver that is still registered from an earlier enable is reused and
                // registered again with a fresh SMS_RECEIVED filter.
                if (mSmsReceiver == null) {
                    mSmsReceiver = new MyBroadcastReceiver();
                }
                IntentFilter smsFilter = new IntentFilter();
                smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                activity.registerReceiver(mSmsReceiver, smsFilter);
            }
            // 微信和其他app消息通知
            if (sharedPreferences.getBoolean("enable_wechat", false)) {
                // The notification service is started only when the stored flag is set. It is not
                // started on a false flag, and it is stopped in toggleWechat and destroy.
                Intent intent = new Intent();
                intent.setClassName(activity, "com.obsarel.plugin.wristband.NotificationService");
                activity.startService(intent);
            }

            // Unlike the three preference-gated sources, the adapter on/off receiver is always
            // registered when the context is an Activity. Its events are forwarded only while
            // mSDKCallback exists.
            if (mBleReceiver == null) {
                mBleReceiver = new MyBroadcastReceiver();
            }

            IntentFilter bleFilter = new IntentFilter();
            bleFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            activity.registerReceiver(mBleReceiver, bleFilter);
        }
    }

    @JSMethod(uiThread = true)
    public boolean scan(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "scan options=" + options + " jsCallback=" + jsCallback);
        // A missing key or 0 becomes 15, and the number is passed unchanged to BLEService.scan.
        // For example, {} scans with 15 and {"method_scan_arg1":30} with 30; negative values are
        // not adjusted.
        int timeout = options.getIntValue("method_scan_arg1");
        if (timeout == 0) {
            timeout = 15;
        }
        // Without a service the scan is not attempted and false is both returned and sent to the
        // callback.
        boolean result = false;
        if (mBLEService != null) {
            result = mBLEService.scan(timeout);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SCAN, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public void stopScan(JSCallback jsCallback) {
        LogImpl.logi(TAG, "stopScan jsCallback=" + jsCallback);
        // The stop request reports false only when there is no service. Otherwise it reports true
        // once the call is made, whatever the service does with it.
        if (mBLEService == null) {
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STOPSCAN, false);
            return;
        }
        mBLEService.stopScan();
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STOPSCAN, true);
    }

    @JSMethod(uiThread = true)
    public void connect(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "connect options=" + options + " jsCallback=" + jsCallback);
        // The address is checked only for null or empty, not for format. With no service the
        // method returns without any callback, and it sends no success callback here.
        String mac = options.getString("method_connect_arg1");
        if (TextUtils.isEmpty(mac)) {
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_CONNECT, false, "非法的mac地址");
            return;
        }
        if (mBLEService != null) {
            mBLEService.connect(mac);
        }
    }

    @JSMethod(uiThread = true)
    public void disconnect(JSCallback jsCallback) {
        LogImpl.logi(TAG, "disconnect");
        // The callback always reports true, even when there was no service to disconnect.
        if (mBLEService != null) {
            mBLEService.disconnect();
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_DISCONNECT, true);
    }

    @JSMethod(uiThread = true)
    public int getConnectionState(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getConnectionState jsCallback=" + jsCallback);
        // Without a service the callback still reports success but with an empty object, missing
        // the "state" key, while the return value is 0.
        int connectionState = 0;
        JSONObject result = new JSONObject();
        if (mBLEService != null) {
            connectionState = mBLEService.getConnectionState();
            result.put("state", connectionState);
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCONNECTIONSTATE, true, result);
        return connectionState;
    }

    @JSMethod(uiThread = true)
    public BluetoothDevice getConnectedDevice(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getConnectedDevice jsCallback=" + jsCallback);
        // When no device is connected, or there is no service, the callback carries an empty
        // object rather than a name and mac.
        BluetoothDevice device = null;
        if (mBLEService != null) {
            device = mBLEService.getConnectedDevice();
        }
        JSONObject result = new JSONObject();
        if (device != null) {
            result.put("name", device.getName());
            result.put("mac", device.getAddress());
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCONNECTEDDEVICE, true, result);
        return device;
    }

    @JSMethod(uiThread = true)
    public boolean getBondState(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getBondState jsCallback=" + jsCallback);
        // The bond state is false both when the service reports it and when there is no service,
        // so the callback cannot tell the two cases apart.
        boolean state = false;
        if (mBLEService != null) {
            state = mBLEService.getBondState();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETBONDSTATE, state);
        return state;
    }

    @JSMethod(uiThread = true)
    public boolean getDeviceRSSI(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getDeviceRSSI jsCallback=" + jsCallback);
        // As with the other boolean requests, false is returned and sent when there is no service.
        boolean flag = false;
        if (mBLEService != null) {
            flag = mBLEService.getDeviceRSSI();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETDEVICERSSI, flag);
        return flag;
    }

    @JSMethod(uiThread = true)
    public boolean setBatteryNotification(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setBatteryNotification options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // The key must be present: getBoolean returns a Boolean that is unboxed into the
            // primitive here, and a null would throw when unboxed.
            boolean enable = options.getBoolean("method_setbatterynotification_arg1");
            result = mBLEService.setBatteryNotification(enable);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETBATTERYNOTIFICATION, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean requestSync(JSCallback jsCallback) {
        LogImpl.logi(TAG, "requestSync jsCallback=" + jsCallback);
        boolean sync = false;
        if (mBLEService != null) {
            sync = mBLEService.requestSync();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_REQUESTSYNC, sync);
        return sync;
    }

    @JSMethod(uiThread = true)
    public void startConnectionFlow() {
        LogImpl.logi(TAG, "startConnectionFlow");
        if (mBLEService != null) {
            mBLEService.startConnectionFlow();
        }
    }

    @JSMethod(uiThread = true)
    public void startReConnect(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "startReConnect options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        // The address is passed as given, with no empty check. The result only says that the call
        // reached the service.
        if (mBLEService != null) {
            String mac = options.getString("method_startReConnect_arg1");
            mBLEService.startReConnect(mac);
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STARTRECONNECT, result);
    }

    @JSMethod(uiThread = true)
    public void stopReconnect() {
        LogImpl.logi(TAG, "stopReconnect");
        if (mBLEService != null) {
            mBLEService.stopReconnect();
        }
    }

    @JSMethod(uiThread = true)
    public boolean setVibrate(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setVibrate options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // Same contract as the other toggles: the boolean key must be present and the
            // service's result is echoed to the callback.
            boolean wristVibrateOn = options.getBoolean("method_setvibrate_arg1");
            result = mBLEService.setVibrate(wristVibrateOn);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETVIBRATE, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setSedentary(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setSedentary options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            boolean wristSedentaryOn = options.getBoolean("method_setsedentary_arg1");
            // A missing interval reads as 0 and is passed through to the service unchanged.
            int wristSedentaryInterval = options.getIntValue("method_setsedentary_arg2");
            result = mBLEService.setSedentary(wristSedentaryOn, wristSedentaryInterval);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETSEDENTARY, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setLostProtect(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setLostProtect options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            boolean wristLostProtectOn = options.getBoolean("method_setlostprotect_arg1");
            result = mBLEService.setLostProtect(wristLostProtectOn);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETLOSTPROTECT, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setProfile(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setProfile options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // The seven profile values are read in a fixed order and passed to the service in the
            // same order: hand, year, month, date, sex, height, weight. Any missing key is sent as
            // 0.
            int wristHand = options.getIntValue("method_setprofile_arg1");
            int wristYear = options.getIntValue("method_setprofile_arg2");
            int wristMonth = options.getIntValue("method_setprofile_arg3");
            int wristDate = options.getIntValue("method_setprofile_arg4");
            int wristSex = options.getIntValue("method_setprofile_arg5");
            int wristHeight = options.getIntValue("method_setprofile_arg6");
            int wristWeight = options.getIntValue("method_setprofile_arg7");
            result = mBLEService.setProfile(wristHand, wristYear, wristMonth, wristDate, wristSex, wristHeight,
                wristWeight);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETPROFILE, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setDisplay(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setDisplay options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // The ten display switches are read by position and handed on in the same order. A
            // missing key becomes 0, so the JS side must send all ten to avoid clearing items.
            int wristDisplayHr = options.getIntValue("method_setdisplay_arg1");
            int wristDisplaySport = options.getIntValue("method_setdisplay_arg2");
            int wristDisplaySleep = options.getIntValue("method_setdisplay_arg3");
            int wristDisplayStep = options.getIntValue("method_setdisplay_arg4");
            int wristDisplayDistance = options.getIntValue("method_setdisplay_arg5");
            int wristDisplayCal = options.getIntValue("method_setdisplay_arg6");
            int wristDisplayCommonNotify = options.getIntValue("method_setdisplay_arg7");
            int wristDisplayFindPhone = options.getIntValue("method_setdisplay_arg8");
            int wristDisplayCameraPhoto = options.getIntValue("method_setdisplay_arg9");
            int wristDisplaySos = options.getIntValue("method_setdisplay_arg10");
            result = mBLEService.setDisplay(wristDisplayHr, wristDisplaySport, wristDisplaySleep, wristDisplayStep,
                wristDisplayDistance, wristDisplayCal, wristDisplayCommonNotify, wristDisplayFindPhone,
                wristDisplayCameraPhoto, wristDisplaySos);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETDISPLAY, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setSmartAlarm(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setSmartAlarm options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // This flat form packs three alarm slots into twelve keys, four per slot: enabled,
            // hour, minute, repeat. The enabled and repeat keys must be present, because
            // getBoolean and getByte return boxed values that are unboxed here.
            boolean isAlarm1Enabled = options.getBoolean("method_setsmartalarm_arg1");
            int alarm1Hour = options.getIntValue("method_setsmartalarm_arg2");
            int alarm1Minute = options.getIntValue("method_setsmartalarm_arg3");
            byte alarm1Repeat = options.getByte("method_setsmartalarm_arg4");
            boolean isAlarm2Enabled = options.getBoolean("method_setsmartalarm_arg5");
            int alarm2Hour = options.getIntValue("method_setsmartalarm_arg6");
            int alarm2Minute = options.getIntValue("method_setsmartalarm_arg7");
            byte alarm2Repeat = options.getByte("method_setsmartalarm_arg8");
            boolean isAlarm3Enabled = options.getBoolean("method_setsmartalarm_arg9");
            int alarm3Hour = options.getIntValue("method_setsmartalarm_arg10");
            int alarm3Minute = options.getIntValue("method_setsmartalarm_arg11");
            byte alarm3Repeat = options.getByte("method_setsmartalarm_arg12");
            result = mBLEService.setSmartAlarm(isAlarm1Enabled, alarm1Hour, alarm1Minute, alarm1Repeat,
                isAlarm2Enabled, alarm2Hour, alarm2Minute, alarm2Repeat,
                isAlarm3Enabled, alarm3Hour, alarm3Minute, alarm3Repeat);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETSMARTALARM, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setAlarm(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setAlarm options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        // The array key must be present for isEmpty to be called. An empty array is rejected with
        // false before the service is checked.
        JSONArray threeAlarm = options.getJSONArray("method_setalarm_arg1");
        if (threeAlarm.isEmpty()) {
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETALARM, false);
            return false;
        }
        if (mBLEService != null) {
            // Slots not filled from the array keep these defaults, meaning disabled at 00:00 with
            // repeat 0. For example, a two-element array sets slots 1 and 2 and sends slot 3 as
            // off.
            boolean isAlarm1Enabled = false;
            int alarm1Hour = 0;
            int alarm1Minute = 0;
            byte alarm1Repeat = 0;
            boolean isAlarm2Enabled = false;
            int alarm2Hour = 0;
            int alarm2Minute = 0;
            byte alarm2Repeat = 0;
            boolean isAlarm3Enabled = false;
            int alarm3Hour = 0;
            int alarm3Minute = 0;
            byte alarm3Repeat = 0;
            // count is the 1-based alarm slot; entries beyond the third are ignored
            for (int index = 0, count = 1; index < threeAlarm.size(); index++, count++) {

                // Each array element must be a JSON object; anything else makes this cast throw.
                JSONObject alarm = (JSONObject) threeAlarm.get(index);
                LogImpl.logi(TAG, "setAlarm object=" + alarm);
                switch (count) {
                    case 1:
                        // Every slot uses the same four keys inside its own object, so the slot
                        // number comes only from the element's position in the array.
                        isAlarm1Enabled = alarm.getBoolean("method_setalarm_arg1_key1");
                        alarm1Hour = alarm.getIntValue("method_setalarm_arg1_key2");
                        alarm1Minute = alarm.getIntValue("method_setalarm_arg1_key3");
                        alarm1Repeat = alarm.getByte("method_setalarm_arg1_key4");
                        break;
                    case 2:
                        isAlarm2Enabled = alarm.getBoolean("method_setalarm_arg1_key1");
                        alarm2Hour = alarm.getIntValue("method_setalarm_arg1_key2");
                        alarm2Minute = alarm.getIntValue("method_setalarm_arg1_key3");
                        alarm2Repeat = alarm.getByte("method_setalarm_arg1_key4");
                        break;
                    case 3:
                        isAlarm3Enabled = alarm.getBoolean("method_setalarm_arg1_key1");
                        alarm3Hour = alarm.getIntValue("method_setalarm_arg1_key2");
                        alarm3Minute = alarm.getIntValue("method_setalarm_arg1_key3");
                        alarm3Repeat = alarm.getByte("method_setalarm_arg1_key4");
                        break;
                    default:
                        break;
                }

            }
            // The array form ends in the same device call as setSmartAlarm, so both JS entry
            // points share one wristband path.
            result = mBLEService.setSmartAlarm(isAlarm1Enabled, alarm1Hour, alarm1Minute, alarm1Repeat,
                isAlarm2Enabled, alarm2Hour, alarm2Minute, alarm2Repeat,
                isAlarm3Enabled, alarm3Hour, alarm3Minute, alarm3Repeat);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETALARM, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public byte getSmartAlarmRepeat(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "getSmartAlarmRepeat options=" + options + " jsCallback=" + jsCallback);
        // The days are read Sunday first and the service turns the seven flags into one repeat
        // byte. Without a service the byte is 0 but the callback still reports success.
        byte repeat = 0;
        if (mBLEService != null) {
            boolean sun = options.getBoolean("method_getsmartalarmrepeat_arg1");
            boolean mon = options.getBoolean("method_getsmartalarmrepeat_arg2");
            boolean tue = options.getBoolean("method_getsmartalarmrepeat_arg3");
            boolean wed = options.getBoolean("method_getsmartalarmrepeat_arg4");
            boolean thu = options.getBoolean("method_getsmartalarmrepeat_arg5");
            boolean fri = options.getBoolean("method_getsmartalarmrepeat_arg6");
            boolean sat = options.getBoolean("method_getsmartalarmrepeat_arg7");
            repeat = mBLEService.getSmartAlarmRepeat(sun, mon, tue, wed, thu, fri, sat);
        }

        JSONObject result = new JSONObject();
        result.put("repeat", repeat);
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETSMARTALARMREPEAT, true, result);
        return repeat;
    }

    @JSMethod(uiThread = true)
    public boolean setVastAlarmName(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setVastAlarmName options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // A TypeReference keeps the generic list-of-maps type at runtime, so the elements come
            // back as HashMaps and not as fastjson objects.
            ArrayList<HashMap<String, Object>> alertType = options.getObject("method_setVastAlarmName_arg1",
                new TypeReference<ArrayList<HashMap<String, Object>>>() {});
            result = mBLEService.setVastAlarmName(alertType);
        }
        // No JS callback is made here; the result is available only as the return value.
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setVastAlarmTime(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setVastAlarmTime options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            ArrayList<String> alertType = options.getObject("method_setVastAlarmTime_arg1", ArrayList.class);
            // The alarm times are read from the same key as the line above and parsed into a list
            // of maps for the service.
            ArrayList<HashMap<String, Object>> time = options.getObject("method_setVastAlarmTime_arg1",
                new TypeReference<ArrayList<HashMap<String, Object>>>() {});
            result = mBLEService.setVastAlarmTime(time);
        }
        return result;
    }

    @JSMethod(uiThread = true)
    public byte getVastAlarmRepeat(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "getVastAlarmRepeat options=" + options + " jsCallback=" + jsCallback);
        byte byRepeat = 0;
        if (mBLEService != null) {
            // Unlike getSmartAlarmRepeat, this order starts on Monday and adds an eighth holiday
            // flag, so the two encoders are not interchangeable.
            boolean mon = options.getBoolean("method_getvastalarmrepeat_arg1");
            boolean tue = options.getBoolean("method_getvastalarmrepeat_arg2");
            boolean wed = options.getBoolean("method_getvastalarmrepeat_arg3");
            boolean thu = options.getBoolean("method_getvastalarmrepeat_arg4");
            boolean fri = options.getBoolean("method_getvastalarmrepeat_arg5");
            boolean sat = options.getBoolean("method_getvastalarmrepeat_arg6");
            boolean sun = options.getBoolean("method_getvastalarmrepeat_arg7");
            boolean holiday = options.getBoolean("method_getvastalarmrepeat_arg8");
            byRepeat = mBLEService.getVastAlarmRepeat(mon, tue, wed, thu, fri, sat, sun, holiday);
        }

        JSONObject result = new JSONObject();
        // The byte is put into the result as is, and 0 (no service) is still reported as success.
        result.put("repeat", byRepeat);
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETVASTALARMREPEAT, true, result);
        return byRepeat;
    }

    @JSMethod(uiThread = true)
    public boolean setTime(JSCallback jsCallback) {
        LogImpl.logi(TAG, "setTime jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // No time is passed in; the service chooses the value it sends to the band.
            result = mBLEService.setTime();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETTIME, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setHeartRateTest(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setHeartRateTest options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            boolean start = options.getBoolean("method_setheartratetest_arg1");
            result = mBLEService.setHeartRateTest(start);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETHEARTRATETEST, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setBloodPressureTest(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setBloodPressureTest options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            boolean open = options.getBoolean("method_setbloodpressuretest_arg1");
            result = mBLEService.setBloodPressureTest(open);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETBLOODPRESSURETEST, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setSelfieDetection(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setSelfieDetection options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            boolean flag = options.getBoolean("method_setselfiedetection_arg1");
            result = mBLEService.setSelfieDetection(flag);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETSELFIEDETECTION, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean findWristband(JSCallback jsCallback) {
        LogImpl.logi(TAG, "findWristband jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            result = mBLEService.findWristband();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_FINDWRISTBAND, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setIncomingOn(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setIncomingOn options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            String incomingInfo = options.getString("method_setincomingon_arg1");
            // The type is a plain int passed through. The call-state listener below sends 1 and
            // the phone-state branch of the receiver sends 0.
            int type = options.getIntValue("method_setincomingon_arg2");
            result = mBLEService.setIncomingOn(incomingInfo, type);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETINCOMINGON, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setIncomingOff(JSCallback jsCallback) {
        LogImpl.logi(TAG, "setIncomingOff jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            result = mBLEService.setIncomingOff();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETINCOMINGOFF, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setSMSNotify(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setSMSNotify options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            String smsInfo = options.getString("method_setsmsnotify_arg1");
            // The message text is forwarded as one string; there is no sender argument.
            result = mBLEService.setSMSNotify(smsInfo);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETSMSNOTIFY, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setOtherAppNotify(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setOtherAppNotify options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // The app key and the title are passed to the service in the order key, title.
            int key = options.getIntValue("method_setotherappnotify_arg1");
            String titleInfo = options.getString("method_setotherappnotify_arg2");
            result = mBLEService.setOtherAppNotify(key, titleInfo);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETOTHERAPPNOTIFY, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public String getDistance(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "getDistance options=" + options + " jsCallback=" + jsCallback);
        // The result is a String from the service. Without a service an empty string is returned
        // and the callback object has no "distance" key.
        String distance = "";
        JSONObject result = new JSONObject();
        if (mBLEService != null) {
            int height = options.getIntValue("method_getdistance_arg1");
            int step = options.getIntValue("method_getdistance_arg2");

            distance = mBLEService.getDistance(height, step);
            result.put("distance", distance);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETDISTANCE, true, result);
        return distance;
    }

    @JSMethod(uiThread = true)
    public String getDistanceWithHeight(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "getDistanceWithHeight options=" + options + " jsCallback=" + jsCallback);
        String distance = "";
        JSONObject result = new JSONObject();
        if (mBLEService != null) {
            int height = options.getIntValue("method_getdistancewithheight_arg1");
            int step = options.getIntValue("method_getdistancewithheight_arg2");
            int type = options.getIntValue("method_getdistancewithheight_arg3");
            // The third value adds a type selector to the height and step inputs; a missing key is
            // sent as 0.
            distance = mBLEService.getDistanceWithHeight(height, step, type);
            result.put("distance", distance);
        }

        JSCallbackUtils
            .doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETDISTANCEWITHHEIGHT, true, result);
        return distance;
    }

    @JSMethod(uiThread = true)
    public String getCalorie(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "getCalorie options=" + options + " jsCallback=" + jsCallback);
        String calorie = "";
        JSONObject result = new JSONObject();
        if (mBLEService != null) {
            int step = options.getIntValue("method_getcalorie_arg1");
            // Only the step count is sent here; the variant below adds height and weight for the
            // service's calculation.
            calorie = mBLEService.getCalorie(step);
            result.put("calorie", calorie);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCALORIE, true, result);
        return calorie;
    }

    @JSMethod(uiThread = true)
    public String getCalorieWithHeightAndWeight(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "getCalorieWithHeightAndWeight options=" + options + " jsCallback=" + jsCallback);
        String calorie = "";
        JSONObject result = new JSONObject();
        if (mBLEService != null) {
            int step = options.getIntValue("method_getcaloriewithheightandweight_arg1");
            int height = options.getIntValue("method_getcaloriewithheightandweight_arg2");
            int weight = options.getIntValue("method_getcaloriewithheightandweight_arg3");
            // The argument order for the service is step, height, weight, which differs from the
            // JS key names only in position.
            calorie = mBLEService.getCalorieWithHeightAndWeight(step, height, weight);
            result.put("calorie", calorie);
        }

        JSCallbackUtils
            .doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCALORIEWITHHEIGHTANDWEIGHT, true, result);
        return calorie;
    }

    @JSMethod(uiThread = true)
    public void chkOTA() {
        LogImpl.logi(TAG, "chkOTA");
        if (mBLEService != null) {
            // Neither OTA check nor download reports through a JS callback here.
            mBLEService.chkOTA();
        }
    }

    @JSMethod(uiThread = true)
    public void downloadOTA() {
        LogImpl.logi(TAG, "downloadOTA");
        if (mBLEService != null) {
            mBLEService.downloadOTA();
        }
    }

    @JSMethod(uiThread = true)
    public int getOTATotalCount(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getOTATotalCount jsCallback=" + jsCallback);
        int count = 0;
        JSONObject result = new JSONObject();
        if (mBLEService != null) {
            // The count is 0 without a service, and the "count" key is then left out while the
            // callback still reports success.
            count = mBLEService.getOTATotalCount();
            result.put("count", count);
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETOTATOTALCOUNT, true, result);
        return count;
    }

    @JSMethod(uiThread = true)
    public boolean startOTA(JSCallback jsCallback) {
        LogImpl.logi(TAG, "startOTA jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            // Starting OTA reports the service's boolean result, or false when there is no
            // service.
            result = mBLEService.startOTA();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STARTOTA, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean readFirmwareVersion(JSCallback jsCallback) {
        LogImpl.logi(TAG, "readFirmwareVersion jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            result = mBLEService.readFirmwareVersion();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_READFIRMWAREVERSION, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean readBatteryLevel(JSCallback jsCallback) {
        LogImpl.logi(TAG, "readBatteryLevel jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            result = mBLEService.readBatteryLevel();
        }

        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_READBATTERYLEVEL, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public void restoreWristband() {
        LogImpl.logi(TAG, "restoreWristband");
        if (mBLEService != null) {
            // Reset and the WeRun link are sent without a JS callback; any outcome must come
            // through the SDK callbacks.
            mBLEService.restoreWristband();
        }
    }

    @JSMethod(uiThread = true)
    public void connectWeRun() {
        LogImpl.logi(TAG, "connectWeRun");
        if (mBLEService != null) {
            mBLEService.connectWeRun();
        }
    }

    @JSMethod(uiThread = true)
    public boolean setBloodOxygen(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setBloodOxygen options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            boolean start = options.getBoolean("method_setbloodoxygen_arg1");
            // Only the return value carries the result; no JS callback is invoked.
            result = mBLEService.setBloodOxygen(start);
        }
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean setMedicineAlarm(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "setMedicineAlarm options=" + options + " jsCallback=" + jsCallback);
        boolean result = false;
        if (mBLEService != null) {
            ArrayList<MedicineModel> list = new ArrayList<MedicineModel>();
            // The array key must be present. Each element is a fastjson JSONObject, which is a
            // Map, so it is copied into an org.json.JSONObject through its Map constructor because
            // that is the type MedicineModel accepts.
            JSONArray array = options.getJSONArray("method_setmedicinealarm_arg1");
            for (int index = 0; index < array.size(); index++) {

                JSONObject item = array.getJSONObject(index);
                MedicineModel medicine = new MedicineModel(new org.json.JSONObject(item));

                list.add(medicine);
            }

            result = mBLEService.setMedicineAlarm(list);
        }
        return result;
    }

    @JSMethod(uiThread = true)
    public boolean toggleIncoming(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "toggleIncoming options=" + options + " jsCallback=" + jsCallback);
        // The key must be present. The listener is switched on or off at once on the Weex context,
        // and the flag is saved so the next initBLE restores the same choice.
        boolean enable = options.getBoolean("method_toggleincoming_arg1");
        if (enable) {
            if (mPhoneStateListener == null) {
                mPhoneStateListener = new MyPhoneStateListener();
            }
            TelephonyManager telManager = (TelephonyManager) mWXSDKInstance.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            // Disabling only stops the listener and keeps the object; if the listener was never
            // created there is nothing to stop.
            if (mPhoneStateListener != null) {
                TelephonyManager telManager = (TelephonyManager) mWXSDKInstance.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
                telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

        if (mWXSDKInstance.getContext() instanceof Activity) {
            SharedPreferences sharedPreferences = ((Activity) mWXSDKInstance.getContext()).getSharedPreferences(
                "message_notify", Context.MODE_PRIVATE);
            // The value is saved only when the context is an Activity, because initBLE reads these
            // preferences only in that case. The method always returns and reports true.
            sharedPreferences.edit().putBoolean("enable_call", enable).apply();
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_TOGGLEINCOMING, true);
        return true;
    }

    @JSMethod(uiThread = true)
    public boolean toggleSms(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "toggleSms options=" + options + " jsCallback=" + jsCallback);
        boolean enable = options.getBoolean("method_togglesms_arg1");
        if (enable) {
            if (mSmsReceiver == null) {
                mSmsReceiver = new MyBroadcastReceiver();
            }
            IntentFilter smsFilter = new IntentFilter();
            smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            // Registration here uses the Weex context directly rather than an Activity, so it also
            // happens when the context is not one.
            mWXSDKInstance.getContext().registerReceiver(mSmsReceiver, smsFilter);
        } else {
            if (mSmsReceiver != null) {
                // Clearing the field after unregistering keeps destroy from unregistering the same
                // receiver a second time.
                mWXSDKInstance.getContext().unregisterReceiver(mSmsReceiver);
                mSmsReceiver = null;
            }
        }

        if (mWXSDKInstance.getContext() instanceof Activity) {
            SharedPreferences sharedPreferences = ((Activity) mWXSDKInstance.getContext()).getSharedPreferences(
                "message_notify", Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("enable_sms", enable).apply();
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_TOGGLESMS, true);
        return true;
    }

    @JSMethod(uiThread = true)
    public boolean toggleWechat(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "toggleWechat options=" + options + " jsCallback=" + jsCallback);
        boolean enable = options.getBoolean("method_togglewechat_arg1");
        if (mWXSDKInstance.getContext() instanceof Activity) {
            Activity context = ((Activity) mWXSDKInstance.getContext());
            Intent intent = new Intent();
            intent.setClassName(context, "com.obsarel.plugin.wristband.NotificationService");
            // The notification service is started or stopped by its class name, with the same name
            // destroy uses.
            if (enable) {
                context.startService(intent);
            } else {
                context.stopService(intent);
            }
        }

        if (mWXSDKInstance.getContext() instanceof Activity) {
            SharedPreferences sharedPreferences = ((Activity) mWXSDKInstance.getContext()).getSharedPreferences(
                "message_notify", Context.MODE_PRIVATE);
            // Saved as enable_wechat, the flag initBLE checks to decide whether to start the
            // service again.
            sharedPreferences.edit().putBoolean("enable_wechat", enable).apply();
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_TOGGLEWECHAT, true);
        return true;
    }

    @JSMethod(uiThread = true)
    public void setCallback(JSCallback jsCallback) {
        LogImpl.logi(TAG, "setCallback jsCallback=" + jsCallback);
        boolean result = false;
        // Redirects later SDK events to a new JS function. Before initBLE has built the wrapper
        // this reports false and changes nothing.
        if (mSDKCallback != null) {
            mSDKCallback.setCallback(jsCallback);
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETCALLBACK, result);
    }

    /**
     * Turns phone call states into wristband alerts: ringing sends the number with type 1, and
     * idle sends the incoming-off command. The off-hook state is not handled here.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // The null check short-circuits, so a listener still registered after destroy
                    // only logs false instead of failing.
                    boolean result = mBLEService != null && mBLEService.setIncomingOff();
                    LogImpl.logi(TAG, "idle result=" + result);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    result = mBLEService != null && mBLEService.setIncomingOn(incomingNumber, 1);
                    LogImpl.logi(TAG, "ring " + incomingNumber + " result=" + result);
                    break;
            }
        }
    }

    /**
     * One receiver class handles three kinds of broadcast: SMS, phone state and Bluetooth adapter
     * state. Which branch runs depends only on the intent action.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogImpl.logi(TAG, "onReceive action=" + action);
            if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                StringBuilder body = new StringBuilder();
                // A long SMS arrives as several PDUs. The bodies are joined in order and the
                // sender is taken from the last part.
                Object[] objPdus = (Object[]) intent.getExtras().get("pdus");
                String format = intent.getStringExtra("format");
                String sender = null;
                for (Object object : objPdus) {
                    // The format extra tells the platform decoder which PDU encoding to use
                    // ("3gpp" or "3gpp2").
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) object, format);
                    sender = sms.getOriginatingAddress();
                    body.append(sms.getMessageBody());
                }
                // Only the joined body is sent to the band; the sender is only logged.
                boolean result = mBLEService != null && mBLEService.setSMSNotify(body.toString());
                LogImpl.logi(TAG, "result=" + result + " sender=" + sender + " content=" + body);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {

                Bundle bundle = intent.getExtras();
                // A phone-state intent without extras or without a state string is ignored.
                if (bundle == null) {
                    return;
                }
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (state == null) {
                    return;
                }
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    String inComingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (inComingNumber != null) {
                        // This path sends type 0, while the call-state listener sends 1. If the
                        // band rejects the alert, a firmware-version read is issued.
                        boolean result = mBLEService.setIncomingOn(inComingNumber, 0);
                        if (!result) {
                            mBLEService.readFirmwareVersion();
                        }

                    }
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // Both off-hook and idle clear the incoming alert on the band.
                    mBLEService.setIncomingOff();
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    mBLEService.setIncomingOff();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && mSDKCallback != null) {
                // Only the final states are reported: STATE_ON as {"state":1} and STATE_OFF as
                // {"state":0}, both under callback type 83. Intermediate states are dropped, and
                // the branch runs only while mSDKCallback exists.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        JSONObject object = new JSONObject();
                        object.put("state", 1);
                        JSCallbackUtils.doCallback(mSDKCallback.getCallback(),
                            83, true, object);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        object = new JSONObject();
                        object.put("state", 0);
                        JSCallbackUtils.doCallback(mSDKCallback.getCallback(),
                            83, true, object);
                        break;
                }
            }
        }
    }
}
