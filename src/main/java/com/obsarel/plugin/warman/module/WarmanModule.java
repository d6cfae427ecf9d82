/*
 * Weex module that lets a page script drive a Bluetooth heater device. initBLE has to run first:
 * it obtains the shared data source and a repository, installs a WarmanCallback holding the given
 * JS callback as the response listener, and registers a receiver for adapter state broadcasts.
 * Command methods then forward to the repository and answer their own callback at once, with a
 * flag that only says whether the command could be sent; device replies arrive later as events
 * through WarmanCallback. Before initBLE or after destroy, most commands report false.
 */
package com.obsarel.plugin.warman.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dralaren.warman.nuanlanbluetooth.BlueDataRepository;
import com.dralaren.warman.nuanlanbluetooth.BluetoothDataSource;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.obsarel.plugin.warman.WarmanCallback;
import com.obsarel.plugin.warman.util.Global;
import com.obsarel.plugin.warman.util.JSCallbackUtils;
import com.obsarel.plugin.warman.util.LogImpl;

public class WarmanModule extends WXSDKEngine.DestroyableModule {

    private static final String TAG = "WarmanModule";

    /**
     * Obtained through getInstance and shared, so clearing this field alone would leave the
     * listener installed; destroy clears the listener first.
     */
    private BluetoothDataSource mBluetoothDataSource;
    /**
     * Its null state is the check most commands use to decide their success flag.
     */
    private BlueDataRepository mBlueDataRepository;
    /**
     * Rebuilt on each initBLE call; setCallback only retargets it, so it has to exist before
     * setCallback can succeed.
     */
    private WarmanCallback mWarmanCallback;

    private MyBroadcastReceiver mBleReceiver;
    @Override
    public void destroy() {
        // The connection is closed and the listener removed from the shared data source. With the
        // repository nulled, later device commands report false until initBLE runs again.
        if (mBlueDataRepository != null) {
            mBlueDataRepository.closeBlue();
        }
        if (mBluetoothDataSource != null) {
            mBluetoothDataSource.setResponseListener(null);
        }
        mBluetoothDataSource = null;
        mBlueDataRepository = null;
        if (mBleReceiver != null) {
            // Unregistering stops adapter broadcasts from reaching the receiver once the
            // repository has been cleared.
            mWXSDKInstance.getContext().unregisterReceiver(mBleReceiver);
        }
    }

    @JSMethod(uiThread = true)
    public void initBLE(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "initBLE options="+options + " jsCallback="+jsCallback);
        // The null checks let repeated initBLE calls reuse the same data source and repository,
        // while the callback below is replaced each time, so the latest jsCallback becomes the
        // event target.
        if (mBluetoothDataSource == null) {
            mBluetoothDataSource = BluetoothDataSource.getInstance(mWXSDKInstance.getContext());
        }
        if (mBlueDataRepository == null) {
            mBlueDataRepository = BlueDataRepository.newInstance(mWXSDKInstance.getContext());
        }
        // jsCallback gets no direct reply here; it is kept as the channel for later device and
        // adapter events.
        mWarmanCallback = new WarmanCallback(jsCallback);
        mBluetoothDataSource.setResponseListener(mWarmanCallback);

        if (mBleReceiver == null) {
            mBleReceiver = new MyBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // Only adapter state changes are filtered for, so the receiver sees on/off transitions and
        // nothing else.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //启动广播监听蓝牙开关的状态
        mWXSDKInstance.getContext().registerReceiver(mBleReceiver, filter);
    }

    @JSMethod(uiThread = true)
    public void scan(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "scan options="+options + " jsCallback="+jsCallback);
        boolean success = true;
        if (mBlueDataRepository == null) {
            success = false;
        }else {
            // success means only that scanBlue was called; found devices arrive later through
            // onDeviceScanned or backBlueMac on the event callback.
            mBlueDataRepository.scanBlue();
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SCAN, success);

    }

    @JSMethod(uiThread = true)
    public void stopScan(JSCallback jsCallback) {
        LogImpl.logi(TAG, "stopScan jsCallback="+jsCallback);
        boolean success = true;
        if (mBlueDataRepository == null) {
            success = false;
        }else {
            mBlueDataRepository.stopScan();
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STOPSCAN, success);
    }
    @JSMethod(uiThread = true)
    public void connect(JSONObject options, JSCallback jsCallback) {
        LogImpl.logi(TAG, "connect options="+options + " jsCallback="+jsCallback);
        //操作成功时返回：{“result”:true}
        //params:{"method_connect_arg1":"F5:F5:F5:F5:F5:F5"}
        String mac = options.getString("method_connect_arg1");
        // An empty or absent address fails at once, with a message string as the data instead of a
        // JSON object.
        if (TextUtils.isEmpty(mac)) {
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_CONNECT,false, "非法的mac地址");
            return;
        }
        if (mBlueDataRepository != null) {
            mBlueDataRepository.connectBlue(mac);
        }
        // The reply is true whenever a repository exists, before any link is made; the real
        // outcome comes later from backBlueState as state 2 or 0.
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_CONNECT, mBlueDataRepository != null);

    }

    @JSMethod(uiThread = true)
    public void disconnect(JSCallback jsCallback) {
        LogImpl.logi(TAG, "disconnect jsCallback="+jsCallback);
        //操作成功时返回：{“result”:true}

        boolean result = false;
        if (mBlueDataRepository == null) {
            result = false;
        }else {
            // result is true once closeBlue is called, whether or not a device was connected.
            mBlueDataRepository.closeBlue();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_DISCONNECT, result);
    }

    @JSMethod(uiThread = true)
    public int getConnectionState(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getConnectionState jsCallback="+jsCallback);
        //JS  {"state",0} 未连接 {"state",2} 已链接
        int flag = 0;
        if (mBlueDataRepository == null) {
            // Without a repository the reply is false with no data, and the method returns 0.
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCONNECTIONSTATE, false);
        }else {
            JSONObject resultObj = new JSONObject();
            // Status 200 maps to 2 and every other status to 0, the scale backBlueState uses; a
            // 404, for example, gives 0. The same value is also returned directly.
            flag = (mBlueDataRepository.getConnectState() == 200) ? 2 : 0;
            resultObj.put("state", flag);
            JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCONNECTIONSTATE, true, resultObj);
        }
        return flag;
    }

    @JSMethod(uiThread = true)
    public BluetoothDevice getConnectedDevice(JSCallback jsCallback) {
        LogImpl.logi(TAG, "getConnectedDevice jsCallback="+jsCallback);
        BluetoothDevice bluetoothDevice = null;
        if (mBlueDataRepository != null) {
            bluetoothDevice = mBlueDataRepository.getConnectedDevice();
        }

        JSONObject resultObj = new JSONObject();
        // With no connected device the reply is still true but carries an empty object, and null
        // is returned.
        if (bluetoothDevice != null) {
            //{“name”:”name”,“mac”:”MAC Address”}
            resultObj.put("name", bluetoothDevice.getName());
            resultObj.put("mac", bluetoothDevice.getAddress());
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_GETCONNECTEDDEVICE, true, resultObj);
        return bluetoothDevice;
    }

    @JSMethod(uiThread = true)
    public boolean readBatteryLevel(JSCallback jsCallback) {
        LogImpl.logi(TAG, "readBatteryLevel jsCallback="+jsCallback);
        boolean result = false;
        if (mBlueDataRepository != null) {
            // This reply carries no battery level; a percentage reaches the script only through
            // WarmanCallback.backBlueInfo.
            mBlueDataRepository.getBaseInfo();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_READBATTERYLEVEL, result);
        return result;
    }

    @JSMethod(uiThread = true)
    public void startWork(JSCallback jsCallback) {
        LogImpl.logi(TAG, "startWork jsCallback="+jsCallback);
        boolean result = false;
        if (mBlueDataRepository == null) {
            result = false;
        }else {
            // true confirms only that openFire was called, not that the device started.
            mBlueDataRepository.openFire();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STARTWORK, result);
    }

    @JSMethod(uiThread = true)
    public void checkWorkStatus(JSCallback jsCallback) {
        LogImpl.logi(TAG, "checkWorkStatus jsCallback="+jsCallback);
        boolean result = false;
        if (mBlueDataRepository == null) {
            result = false;
        }else {
            // The reply carries no work status, only whether checkFire was called.
            mBlueDataRepository.checkFire();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback,Global.METHOD_CALLBACK_TYPE_CHECKWORKSTATUS, result);
    }

    @JSMethod(uiThread = true)
    public void updateSettings(JSONObject options, JSCallback jsCallback) {
        //degree 温度 durations 时长
        LogImpl.logi(TAG, "updateSettings jsCallback="+jsCallback);
        boolean result = false;
        // A null options object counts as failure, and nothing is sent to the device.
        if (mBlueDataRepository == null || options == null) {
            result = false;
        } else {
            //操作成功时返回：{“result”:true}
            //{"method_update_settings_arg1":50,"method_update_settings_arg2":10}
            int degree = options.getIntValue("method_update_settings_arg1");
            // getIntValue gives 0 for a missing key, so an absent setting is sent as 0.
            int durations = options.getIntValue("method_update_settings_arg2");
            // Duration goes first and degree second, the reverse of the option keys: arg1 40 with
            // arg2 20 becomes fireControl(20, 40).
            mBlueDataRepository.fireControl(durations, degree);
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_UPDATESETTINGS, result);
    }

    @JSMethod(uiThread = true)
    public void stopWork(JSCallback jsCallback) {
        LogImpl.logi(TAG, "stopWork jsCallback="+jsCallback);
        boolean result = false;
        if (mBlueDataRepository == null) {
            result = false;
        }else {
            mBlueDataRepository.closeFire();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_STOPWORK, result);
    }

    @JSMethod(uiThread = true)
    public void bindDevice(JSCallback jsCallback) {
        LogImpl.logi(TAG, "bindDevice jsCallback="+jsCallback);
        boolean result = false;
        if (mBlueDataRepository == null) {
            result = false;
        }else {
            // The reply only says the request was sent; it carries no bind result.
            mBlueDataRepository.bindDevice();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_BINDDEVICE, result);
    }

    @JSMethod(uiThread = true)
    public void unbindDevice(JSCallback jsCallback) {
        LogImpl.logi(TAG, "unbindDevice jsCallback="+jsCallback);
        boolean result = false;
        if (mBlueDataRepository == null) {
            result = false;
        }else {
            mBlueDataRepository.unbindDevice();
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_UNBINDDEVICE, result);
    }

    @JSMethod(uiThread = true)
    public void setCallback(JSCallback jsCallback) {
        LogImpl.logi(TAG, "setCallback jsCallback="+jsCallback);
        boolean result = false;
        // Fails before initBLE because there is no WarmanCallback to retarget; on success the same
        // jsCallback gets this confirmation and then all later events.
        if (mWarmanCallback != null) {
            mWarmanCallback.setCallback(jsCallback);
            result = true;
        }
        JSCallbackUtils.doCallback(jsCallback, Global.METHOD_CALLBACK_TYPE_SETCALLBACK, result);
    }

    /**
     * Forwards adapter on/off changes to the current WarmanCallback and closes the repository link
     * when the adapter turns off.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogImpl.logi(TAG, "onReceive action="+action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default 0 matches neither STATE_OFF nor STATE_ON, so a missing extra is
                // ignored, as are the turning-on and turning-off states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // The script hears state 0 before closeBlue runs.
                        mWarmanCallback.notifyBleState(0);
                        mBlueDataRepository.closeBlue();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mWarmanCallback.notifyBleState(1);
                        break;
                }
            }
        }
    }
}
