/*
 * Turns each wristband SDK event from MSCallbacks into a call on one Weex JSCallback. Each event
 * method logs its arguments. If a callback is set, it packs the values into a fastjson JSONObject
 * under fixed keys and passes that, with an event-type constant from Global, to
 * JSCallbackUtils.doCallback. The only state is mJSCallback, which the constructor sets and
 * setCallback can replace, so a swap redirects every later event. While it is null, events are
 * logged and then dropped.
 */
package com.obsarel.plugin.wristband.impl;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONObject;
import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.taobao.weex.bridge.JSCallback;
import com.obsarel.plugin.wristband.util.Global;
import com.obsarel.plugin.wristband.util.JSCallbackUtils;
import com.obsarel.plugin.wristband.util.LogImpl;

/**
 * The SDK calls these overridden methods. Every one follows the same log, null-check, build and
 * forward steps, so a new event should do the same and pick a Global constant and JSON key names
 * that the script side of the bridge expects.
 */
public class MSCallbacksImpl implements MSCallbacks {

    private static final String TAG = "MSCallbacksImpl";

    /**
     * Target for every event. It is not final, so setCallback can rebind it after construction,
     * and it may be null, in which case each handler skips forwarding.
     */
    private JSCallback mJSCallback;

    /**
     * Accepts null; events that arrive before setCallback supplies a callback are then only
     * logged.
     */
    public MSCallbacksImpl(JSCallback jsCallback) {
        LogImpl.logi(TAG, "MSCallbacksImpl jsCallback=" + jsCallback);
        this.mJSCallback = jsCallback;
    }


    /**
     * Returns the current target as stored, and logs on each call.
     */
    public JSCallback getCallback() {
        LogImpl.logi(TAG, "getCallback mJSCallback=" + mJSCallback);
        return mJSCallback;
    }

    /**
     * Replaces the target for all later events. Passing null stops forwarding, but this method
     * does not touch whatever registered this object with the SDK.
     */
    public void setCallback(JSCallback jsCallback){
        LogImpl.logi(TAG, "setCallback jsCallback=" + jsCallback);
        this.mJSCallback = jsCallback;
    }

    @Override
    public void onConnectionStateChanged(int state) {
        // Logging happens before the null check, so every event reaches the log even when nothing
        // is forwarded.
        LogImpl.logi(TAG, "onConnectionStateChanged state=" + state);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // The raw int state is forwarded unchanged; giving it a meaning is left to the
            // receiver.
            data.put("state",state);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONCONNECTIONSTATECHANGED, true, data);
        }

    }

    @Override
    public void onServicesDiscovered(int state, boolean werun) {
        LogImpl.logi(TAG, "onServicesDiscovered state=" + state + " werun=" + werun);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("state",state);
            // werun goes out as a boolean next to state, under keys that match the parameter
            // names.
            data.put("werun",werun);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSERVICESDISCOVERED, true, data);
        }

    }

    @Override
    public void onRSSIRead(int rssi) {
        LogImpl.logi(TAG, "onRSSIRead rssi=" + rssi);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("rssi",rssi);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONRSSIREAD, true, data);
        }

    }

    @Override
    public void onDeviceScanned(BluetoothDevice bluetoothDevice) {
        LogImpl.logi(TAG, "onDeviceScanned device=" + bluetoothDevice);
        // Unlike the other handlers, this one also needs a non-null device, because getName and
        // getAddress are called on it.
        if (mJSCallback != null && bluetoothDevice != null) {
            JSONObject data = new JSONObject();
            data.put("name",bluetoothDevice.getName());
            data.put("mac",bluetoothDevice.getAddress());
            // sdk is a constant 1 added to every scanned-device payload; it is not read from the
            // device.
            data.put("sdk",1);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONDEVICESCANNED, true, data);
        }

    }

    @Override
    public void onFirmwareVersionRead(String version, boolean newVersionAvailable, boolean hrbpSupport, boolean spo2Support) {
        LogImpl.logi(TAG, "onFirmwareVersionRead version=" + version  + " pair=" + newVersionAvailable + " hrBp=" + hrbpSupport + " oxygen=" + spo2Support);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("version",version);
            // Keys differ from the parameter names here: newVersionAvailable goes out as pair,
            // hrbpSupport as hrBp and spo2Support as oxygen. For example, true, false, true
            // produces pair:true, hrBp:false, oxygen:true next to version.
            data.put("pair",newVersionAvailable);
            data.put("hrBp",hrbpSupport);
            data.put("oxygen",spo2Support);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONFIRMWAREVERSIONREAD, true, data);
        }

    }

    @Override
    public void onBatteryRead(int percent, int charging) {
        LogImpl.logi(TAG, "onBatteryRead percentage=" + percent + " state=" + charging);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // percent is sent as percentage and the int charging value as state. So state in this
            // event carries the charging value, not the connection state that
            // onConnectionStateChanged sends under the same key.
            data.put("percentage",percent);
            data.put("state",charging);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONBATTERYREAD, true, data);
        }

    }

    @Override
    public void onStateAndStepsChanged(int state, int steps) {
        LogImpl.logi(TAG, "onStateAndStepsChanged state=" + state + " steps=" + steps);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("state",state);
            data.put("steps",steps);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSTATEANDSTEPSCHANGED, true, data);
        }

    }

    @Override
    public void onSelfieChanged() {
        LogImpl.logi(TAG, "onSelfieChanged");
        if (mJSCallback != null) {
            // There is no payload, so the doCallback overload without a data object is used;
            // onSedentaryChanged, onSyncEnd, onHrBpSyncEnd, onOTAStart and onOTAEnd do the same.
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSELFIECHANGED, true);
        }

    }

    @Override
    public void onSedentaryChanged() {
        LogImpl.logi(TAG, "onSedentaryChanged");
        if (mJSCallback != null) {
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSEDENTARYCHANGED, true);
        }

    }

    @Override
    public void onHeartRateChanged(int heartRate) {
        LogImpl.logi(TAG, "onHeartRateChanged hr=" + heartRate);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("hr",heartRate);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONHEARTRATECHANGED, true, data);
        }

    }

    @Override
    public void onBloodPressureChanged(int high, int low) {
        LogImpl.logi(TAG, "onBloodPressureChanged systolic=" + high + " diastolic=" + low);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // high and low are renamed systolic and diastolic. onBpSyncHistories uses the same two
            // keys, so a receiver can read live and history readings the same way.
            data.put("systolic",high);
            data.put("diastolic",low);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONBLOODPRESSURECHANGED, true, data);
        }

    }

    @Override
    public void onBloodOxygen(int spo2) {
        LogImpl.logi(TAG, "onBloodOxygen percent=" + spo2);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("percent",spo2);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONBLOODOXYGEN, true, data);
        }

    }

    @Override
    public void onSyncHistories(String mac, int state, int steps, long timestamp) {
        LogImpl.logi(TAG, "onSyncHistories address=" + mac + " state=" + state + " steps=" + steps +
                " start=" + timestamp);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("address",mac);
            data.put("state",state);
            data.put("steps",steps);
            // timestamp goes out under start, the key onSyncCurrentState uses for
            // startOfTimeScale. The oxygen, heart-rate and blood-pressure history events use time
            // instead.
            data.put("start",timestamp);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSYNCHISTORIES, true, data);
        }

    }

    @Override
    public void onSyncCurrentState(String mac, int state, int steps, long startOfTimeScale, int timeSpan) {
        LogImpl.logi(TAG, "onSyncCurrentState address=" + mac + " state=" + state + " steps=" + steps +
                " start=" + startOfTimeScale + " far=" + timeSpan);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("address",mac);
            data.put("state",state);
            data.put("steps",steps);
            data.put("start",startOfTimeScale);
            // timeSpan is sent under far, and the log line uses the same label, so log output
            // matches the payload keys.
            data.put("far",timeSpan);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSYNCCURRENTSTATE, true, data);
        }

    }

    @Override
    public void onBloodOxygenHistories(String mac, int score, long timestamp) {
        LogImpl.logi(TAG, "onBloodOxygenHistories address=" + mac + " percent=" + score +
                " time=" + timestamp);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("address",mac);
            // score is sent as percent, the key that live onBloodOxygen readings also use.
            data.put("percent",score);
            data.put("time",timestamp);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONBLOODOXYGENHISTORIES, true, data);
        }

    }

    @Override
    public void onSyncEnd() {
        LogImpl.logi(TAG, "onSyncEnd");
        if (mJSCallback != null) {
            // This event has its own type, separate from onHrBpSyncEnd, so a receiver that waits
            // for both must handle each.
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONSYNCEND, true);
        }

    }

    @Override
    public void onHrSyncHistories(String mac, int score, long timestamp) {
        LogImpl.logi(TAG, "onHrSyncHistories address=" + mac + " hr=" + score + " time=" +
                timestamp);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("address",mac);
            // score is sent as hr, the key onHeartRateChanged uses for live readings.
            data.put("hr",score);
            data.put("time",timestamp);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONHRSYNCHISTORIES, true, data);
        }

    }

    @Override
    public void onBpSyncHistories(String mac, int high, int low, long timestamp) {
        LogImpl.logi(TAG, "onBpSyncHistories address=" + mac + " systolic=" + high +
                " diastolic=" + low + " time=" + timestamp);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("address",mac);
            data.put("systolic",high);
            data.put("diastolic",low);
            data.put("time",timestamp);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONBPSYNCHISTORIES, true, data);
        }

    }

    @Override
    public void onHrBpSyncEnd() {
        LogImpl.logi(TAG, "onHrBpSyncEnd");
        if (mJSCallback != null) {
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONHRBPSYNCEND, true);
        }

    }

    @Override
    public void onVastAlarmNameSet(boolean ok) {
        LogImpl.logi(TAG, "onVastAlarmNameSet success=" + ok);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("success",ok);
            // The name and time results share the key success. Only their event types,
            // ONVASTALARMNAMESET and ONVASTALARMTIMESET, let a receiver tell them apart.
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONVASTALARMNAMESET, true, data);
        }

    }

    @Override
    public void onVastAlarmTimeSet(boolean ok) {
        LogImpl.logi(TAG, "onVastAlarmTimeSet success=" + ok);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("success",ok);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONVASTALARMTIMESET, true, data);
        }

    }

    @Override
    public void onOTAChecked(boolean newOne) {
        LogImpl.logi(TAG, "onOTAChecked upgrade=" + newOne);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // newOne is sent under the key upgrade.
            data.put("upgrade",newOne);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONOTACHECKED, true, data);
        }

    }

    @Override
    public void onOTADownloaded(boolean ok) {
        LogImpl.logi(TAG, "onOTADownloaded success=" + ok);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // Reports the download result only. Start, progress and end of the OTA come through
            // their own event types below.
            data.put("success",ok);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONOTADOWNLOADED, true, data);
        }

    }

    @Override
    public void onOTAStart() {
        LogImpl.logi(TAG, "onOTAStart");
        if (mJSCallback != null) {
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONOTASTART, true);
        }

    }

    @Override
    public void onOTAProcess(float progress) {
        LogImpl.logi(TAG, "onOTAProcess progress=" + progress);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // progress stays a float with no scaling or rounding, so whatever range the SDK
            // reports reaches the receiver unchanged.
            data.put("progress",progress);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONOTAPROCESS, true, data);
        }

    }

    @Override
    public void onOTAEnd() {
        LogImpl.logi(TAG, "onOTAEnd");
        if (mJSCallback != null) {
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONOTAEND, true);
        }

    }

    @Override
    public void onWeRunConnected(boolean ok, String qr) {
        LogImpl.logi(TAG, "onWeRunConnected connected=" + ok + " qr=" + qr);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            data.put("connected",ok);
            // qr is forwarded as given and is also written to the log in full above.
            data.put("qr",qr);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONWERUNCONNECTED, true, data);
        }

    }

    @Override
    public void onMedicineSet(boolean ok) {
        LogImpl.logi(TAG, "onMedicineSet success=" + ok);
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // The result reuses the key success, so only the event type separates it from the
            // alarm and OTA download results.
            data.put("success",ok);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONMEDICINESET, true, data);
        }

    }

    @Override
    public void onStartSync() {
        LogImpl.logi(TAG, "onStartSync");
        if (mJSCallback != null) {
            JSONObject data = new JSONObject();
            // Unlike the other events without values, this one sends an empty JSONObject through
            // the overload that takes data, so the receiver gets a data object with no keys.
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ON_START_SYNC, true, data);
        }

    }

}
