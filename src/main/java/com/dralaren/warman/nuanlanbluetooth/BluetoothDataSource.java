/*
 * Subscribes once to the MyBluetooth singleton and turns each notification into a call on one
 * ResponseListener. update sorts arguments by type: an Integer is a status code, a BluetoothDevice
 * is a scan result, and anything else is cast to OriginalBlue and routed by its ID in distribute.
 * A bind/unbind packet produces two callbacks, and ID 2 is split again by a sub-key read from the
 * payload. Notifications that arrive before setResponseListener is called are dropped, not queued.
 */
package com.dralaren.warman.nuanlanbluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dralaren.warman.nuanlanbluetooth.blueResponse.FireResponse;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.InitBlue;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.OriginalBlue;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.SettingBlue;
import com.dralaren.warman.nuanlanbluetooth.command.GetInfoCmd;
import com.dralaren.warman.nuanlanbluetooth.en.BasicInfos;
import com.dralaren.warman.nuanlanbluetooth.en.BlueStatusEvent;
import com.obsarel.plugin.warman.util.LogImpl;

import java.util.Observable;
import java.util.Observer;

public class BluetoothDataSource implements Observer {

    /**
     * Filled on the first getInstance call; it is also what keeps this object registered as an
     * observer.
     */
    private static BluetoothDataSource INSTANCE;

    /**
     * Holds a single listener; each call to setResponseListener replaces the previous one.
     */
    private ResponseListener mListener;

    private static final String TAG = "BluetoothDataSource";

    /**
     * Registration happens in the constructor, and getInstance caches the instance, so this object
     * is added as an observer only once.
     */
    private BluetoothDataSource(Context context){
        MyBluetooth.getInstance(context).addObserver(this);
    }

    /**
     * The Context matters only on the first call, when the observer is registered.
     */
    public static BluetoothDataSource getInstance(Context context){
        if (INSTANCE == null){
            INSTANCE = new BluetoothDataSource(context);
        }
        return INSTANCE;
    }

    /**
     * 对数据进行处理，并且返回出去
     */
    private void distribute(OriginalBlue originalBlue){
        LogImpl.logi(TAG,"distribute id="+originalBlue.getID()+" key="+originalBlue.getKey());
        // Any ID not listed here falls through and is ignored without a callback.
        switch (originalBlue.getID()){
            // 设备重启
            case -16:
                mListener.backBlueRestart(new InitBlue(originalBlue.getInformation()));
                break;
            // 加热信息
            case -112:
                FireResponse fire = new FireResponse(originalBlue.getInformation());
                mListener.backBlueFireInfo(fire);
                break;
            // 绑定/解绑
            case 4:
                mListener.backBindUnbindInfo(new InitBlue(originalBlue.getInformation()));
                // After the bind/unbind result is delivered, a status event with code 10002 is
                // also reported to the same listener.
                mListener.backBlueState(new BlueStatusEvent(10002));
                break;
            // 基础信息或 MAC 地址
            case 2:
                // Type 1 payloads are decoded as basic info and type 4 payloads as a MAC string;
                // any other type is ignored.
                byte type = GetInfoCmd.getCmdKey(originalBlue.getInformation());
                if (type == 1){
                    BasicInfos basicInfos = GetInfoCmd.getInstance().parseBasicInfos(originalBlue.getInformation());
                    mListener.backBlueInfo(basicInfos);
                }else  if (type == 4){
                    String mac = GetInfoCmd.getInstance().parseMac(originalBlue.getInformation());
                    mListener.backBlueMac(mac);
                }
                break;
            // 设置
            case 3:
                mListener.backBlueSetting(new SettingBlue(originalBlue.getInformation()));
                break;
            // 通知
            case 5:
                mListener.backNotifyInfo(new InitBlue(originalBlue.getInformation()));
                break;
        }
    }


    /*
        蓝牙状态、扫描结果与设备数据
     */
    @Override
    public void update(Observable o, Object arg) {
        // Without a listener, every notification (status, scan result or data) is discarded.
        if (mListener == null){
            return;
        }

        if (arg instanceof Integer){
            int code = (Integer) arg;
            // 扫描失败
            if (code == 20001){
                mListener.onScanFailed();
            } else {
                BlueStatusEvent event = new BlueStatusEvent(code);
                mListener.backBlueState(event);
            }
        }else if (arg instanceof  BluetoothDevice){
            mListener.onDeviceScanned((BluetoothDevice)arg);
        } else {
            // Any argument that is neither an Integer nor a BluetoothDevice must be an
            // OriginalBlue; otherwise this cast throws ClassCastException.
            OriginalBlue originalBlue = (OriginalBlue)arg;
            distribute(originalBlue);
        }
    }


    public void setResponseListener(ResponseListener listener){
        mListener = listener;
    }

    /**
     * Callbacks run on whatever thread MyBluetooth uses to notify its observers.
     */
    public interface ResponseListener {
        /**
         * 当扫描到设备
         *
         * @param device 扫描到的设备
         */
        void onDeviceScanned(BluetoothDevice device);

        /**
         * 当扫描设备时出错
         *
         */
        void onScanFailed();
        void backBlueState(BlueStatusEvent key);
        void backBindUnbindInfo(InitBlue initBlue);
        void backNotifyInfo(InitBlue notifyInfo);
        void backBlueFireInfo(FireResponse fireResponse);
        void backBlueSetting(SettingBlue settingBlue);
        void backBlueInfo(BasicInfos basicInfos);
        void backBlueRestart(InitBlue restart);
        void backBlueMac(String mac);
    }
}
