/*
 * Turns Bluetooth events from the device library into JSON messages for the page script. The
 * module installs an instance as the data source's response listener. Each event handler builds a
 * JSONObject and passes it, with an event-type constant and an ok flag, to
 * JSCallbackUtils.doCallback on the one stored JSCallback, which setCallback can swap at any time.
 * Most handlers send nothing while no callback is stored, and three (notify, setting and restart
 * replies) are only logged. Raw reply payloads are read by byte offset, with index 2 holding an
 * on/off or success flag.
 */
package com.obsarel.plugin.warman;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dralaren.warman.nuanlanbluetooth.BluetoothDataSource;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.FireResponse;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.InitBlue;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.SettingBlue;
import com.dralaren.warman.nuanlanbluetooth.command.Utils;
import com.dralaren.warman.nuanlanbluetooth.en.BasicInfos;
import com.dralaren.warman.nuanlanbluetooth.en.BlueStatusEvent;
import com.dralaren.warman.nuanlanbluetooth.en.FireCheck;
import com.taobao.weex.bridge.JSCallback;
import com.obsarel.plugin.warman.util.Global;
import com.obsarel.plugin.warman.util.JSCallbackUtils;
import com.obsarel.plugin.warman.util.LogImpl;

public class WarmanCallback implements BluetoothDataSource.ResponseListener {

    private static final String TAG = "WarmanCallback";
    /**
     * Target of every event message, and replaced by setCallback, so events after a swap go only
     * to the new callback; when null, all handlers except the bind reply skip sending.
     */
    private JSCallback mJSCallback;

    public WarmanCallback(JSCallback jsCallback) {
        mJSCallback = jsCallback;
    }

    public void setCallback(JSCallback jsCallback) {
        this.mJSCallback = jsCallback;
    }

    /**
     * 蓝牙状态的通知
     */
    public void notifyBleState(int state) {
        // The module's broadcast receiver calls this with 0 when the adapter turns off and 1 when
        // it turns on; the connected value 2 comes from backBlueState under a different event
        // type.
        LogImpl.logi(TAG, "notifyBleState state="+state);
        if (mJSCallback != null) {
            //蓝牙状态的结果 {"state": 0} 未打开 {"state": 1} 打开 {"state": 2} 已链接
            JSONObject resultObj = new JSONObject();
            resultObj.put("state", state);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_BLUETOOTH_STATE, true, resultObj);
        }
    }

    /**
     * 蓝牙状态
     * @param blueState 200: 连接成功, 404: 连接失败, 其他状态不回调
     */
    @Override
    public void backBlueState(BlueStatusEvent blueState) {
        LogImpl.logi(TAG, "backBlueState blueState="+blueState.getStatus());
        //连接失败时返回：{"state": 0} \n 蓝牙连接成功返回：{"state": 2}
        int status = blueState.getStatus();//200:表示连接成功，404：表示连接失败
        if (mJSCallback != null) {
            JSONObject resultObj = new JSONObject();
            // Only 200 and 404 are mapped, to 2 and 0, the same scale notifyBleState uses; any
            // other status returns without sending anything.
            switch (status){
                case 200:
                    resultObj.put("state", 2);
                    break;
                case 404:
                    resultObj.put("state",0);
                    break;
                default:
                    return;
            }
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONCONNECTIONSTATECHANGED, true, resultObj);
        }
    }

    @Override
    public void backBindUnbindInfo(InitBlue bindUnbindInfo) {
        LogImpl.logi(TAG, "backBindUnbindInfo id="+bindUnbindInfo.getID() + " key="+bindUnbindInfo.getKey());
        //{“result:true”}
        JSONObject resultObj = new JSONObject();
        // flag records only whether a callback was present; doCallback is still reached when it is
        // null, with flag false and an empty object.
        boolean flag = false;
        if (mJSCallback != null) {
            flag = true;
            resultObj.put("key", bindUnbindInfo.getKey());
            byte[] temp = bindUnbindInfo.getInformation();//操作状态 0：成功，其他：失败
            if (temp != null) {
                if(temp.length > 2){
                    // "result" is added only when the payload has at least three bytes; a third
                    // byte of 0x00 gives true and any other value, for example 0x05, gives false.
                    resultObj.put("result", (temp[2] == 0x00));
                }
            }
        }
        JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_BIND_CHANGED, flag, resultObj);
    }

    @Override
    public void backNotifyInfo(InitBlue notifyInfo) {
        LogImpl.logi(TAG, "backNotifyInfo id="+notifyInfo.getID() + " key="+notifyInfo.getKey());

    }

    /**
     * 返回蓝牙的基本信息和电量信息
     * @param blueInfo 固件版本和电量
     */
    @Override
    public void backBlueInfo(BasicInfos blueInfo) {
        LogImpl.logi(TAG, "backBlueInfo version="+blueInfo.firmwareVersion + " battery="+blueInfo.energe);
        if (mJSCallback != null) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("version", blueInfo.firmwareVersion);
            // energe is passed on unchanged as "percentage"; no scaling is applied here.
            resultObj.put("percentage", blueInfo.energe);
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_BASICINFOS, true, resultObj);
        }
    }

    /**
     * 开关暖风的返回
     * @param fire fire.key = 1 (关火返回) , fire.key = 2 (暖风的设置状态) fire.key = 3 (暖风的开关)
     */
    @Override
    public void backBlueFireInfo(FireResponse fire) {
        LogImpl.logi(TAG, "backBlueFireInfo id="+fire.getID() + " key="+fire.getKey());
        JSONObject resultObj = new JSONObject();
        if (mJSCallback != null) {
            boolean dataOkFlag = false;//未知的 key 返回 false
            byte key =fire.getKey();
            resultObj.put("key", key);
            // Unknown keys still send a message holding only "key", with a false flag; key 1 sends
            // the key alone with true.
            switch (key) {
                case 1://1 关火返回
                    dataOkFlag = true;
                    break;
                case 3://3 暖风的开关
                    dataOkFlag = true;
                    byte[] info = fire.getInformation();
                    if (info != null) {
                        if (info.length > 2) {
                            // Zero in byte 2 means the heater is on, matching parseSettings;
                            // payloads of three bytes or fewer leave isFire out.
                            resultObj.put("isFire", info[2] == 0);
                        }
                    }
                    break;
                case 2:
                    dataOkFlag = true;
                    // parseSettings reads offsets up to 14, so a key 2 payload has to be at least
                    // 15 bytes long.
                    FireCheck fireCheck = parseSettings(fire.getInformation());
                    resultObj.put("isFire", fireCheck.isFireSwitch());
                    resultObj.put("degree", fireCheck.getDegree());
                    resultObj.put("duration", fireCheck.getDuration());
                    resultObj.put("count", fireCheck.getCount());
                    resultObj.put("time", fireCheck.getSetTime());
                    break;
            }
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_STATUS_CHANGED, dataOkFlag, resultObj);
        }
    }

    @Override
    public void backBlueMac(String mac) {
        LogImpl.logi(TAG, "backBlueMac mac="+mac);
        //{“name”:”warman”,“mac”:”\d\d:\d\d:\d\d:\d\d:\d\d:\d\d”}
        if (mJSCallback != null && !TextUtils.isEmpty(mac)) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("name", "warman");
            resultObj.put("mac",mac);

            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ON_FIND_DEVICE, true, resultObj);
        }
    }

    @Override
    public void backBlueSetting(SettingBlue settingBlue) {
        LogImpl.logi(TAG, "backBlueSetting info="+settingBlue.getID() + " key="+settingBlue.getKey());

    }

    @Override
    public void backBlueRestart(InitBlue blueInfo) {
        LogImpl.logi(TAG, "backBlueRestart id="+blueInfo.getID() + " key="+blueInfo.getKey());

    }

    @Override
    public void onDeviceScanned(BluetoothDevice result) {
        LogImpl.logi(TAG, "onDeviceScanned device="+result);
        if (mJSCallback != null && result != null) {
            //{“name”:”设备名”,“mac”:”F5:F5:F5:F5:F5:F5”, “sdk”:2}
            JSONObject resultObj = new JSONObject();
            // getName may return null for a device without a known name; "sdk" is always 2 for
            // devices reported here.
            resultObj.put("name", result.getName());
            resultObj.put("mac",result.getAddress());
            resultObj.put("sdk", 2);

            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_ONDEVICESCANNED, true, resultObj);
        }
    }

    @Override
    public void onScanFailed() {
        LogImpl.logi(TAG, "onScanFailed");
        if (mJSCallback != null) {
            // Reports failure under the same scan event type WarmanModule.scan uses for its
            // immediate reply, with no data object.
            JSCallbackUtils.doCallback(mJSCallback, Global.METHOD_CALLBACK_TYPE_SCAN, false);
        }
    }

    /**
     * 解析暖风设置的返回值
     * @param info 暖风设置的原始数据：开关、温度、时长、次数、定时时间
     */
    private FireCheck parseSettings(byte[] info)
    {
        // info must be non-null, and a zero in byte 2 means the heater is on.
        boolean isFireOn = (info[2] == 0);
        // Degree is the two-byte value at offset 6 divided by 10 with integer division, so a raw
        // 505 becomes 50.
        int degree = Utils.littleBys2Uint32(info, 6, 2) / 10;
        // Seconds to minutes by integer division: a raw 600 gives 10, and 90 gives 1.
        int duration = Utils.littleBys2Uint32(info, 8, 2) / 60;//秒转分钟

        // Byte 10 is not read; count is used as read, without scaling.
        int count = Utils.littleBys2Uint32(info, 11, 2);

        int setTime =  Utils.littleBys2Uint32(info, 13, 2) / 60;//秒转分钟

        return new FireCheck(degree, isFireOn, duration, count, setTime);
    }
}
