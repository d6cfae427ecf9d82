/*
 * Acts as a facade over one MyBluetooth object: connect, scan, enable and status queries are
 * forwarded to it directly, and each device command is built by a command-builder singleton and
 * passed to sendCommand. Callers normally go through newInstance, which caches the first
 * repository in the static INSTANCE, so later calls reuse it whatever Context they pass.
 * parseCheck turns a raw heating-status byte array into a FireCheck value.
 */
package com.dralaren.warman.nuanlanbluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dralaren.warman.nuanlanbluetooth.command.BindUnbindCmd;
import com.dralaren.warman.nuanlanbluetooth.command.DFUCmd;
import com.dralaren.warman.nuanlanbluetooth.command.DeviceRestartCmd;
import com.dralaren.warman.nuanlanbluetooth.command.FireCmd;
import com.dralaren.warman.nuanlanbluetooth.command.GetInfoCmd;
import com.dralaren.warman.nuanlanbluetooth.command.NotifyCmd;
import com.dralaren.warman.nuanlanbluetooth.command.SettingsCmd;
import com.dralaren.warman.nuanlanbluetooth.command.Utils;
import com.dralaren.warman.nuanlanbluetooth.en.FireCheck;

public class BlueDataRepository {

   /**
    * Assigned by newInstance on its first call; because it is public and static, other code can
    * also read or replace it directly.
    */
   public static BlueDataRepository INSTANCE;
   private MyBluetooth myBluetooth;
    public static boolean isSync;
   /**
    * Calling this constructor directly creates a separate repository and leaves the cached
    * INSTANCE untouched.
    */
   public BlueDataRepository(MyBluetooth myBluetooth){

       this.myBluetooth = myBluetooth;
   }

    /**
     * The Context is used only when INSTANCE is still null; on later calls it is ignored.
     */
    public static BlueDataRepository newInstance(Context context) {
       if (INSTANCE == null){
           INSTANCE = new BlueDataRepository(MyBluetooth.getInstance(context));
       }
        return INSTANCE;
    }


    /**
     * 判断蓝牙的开启状态
     */
   public boolean isBluetoothEnable(){
        return myBluetooth.isBluetoothEnabled();
   }

    /**
     * 连接设备
     * @param macAddress
     *            蓝牙设备物理地址
     */
    public void connectBlue(String macAddress) {
        // An empty address returns without attempting a connection; a null address throws when
        // isEmpty is called.
        if (macAddress.isEmpty())
            return;
        myBluetooth.connectDevice(macAddress);
    }
    /**
     * 扫描设备
     */
    public void scanBlue() {
        myBluetooth.scanNewDevice();
    }

    /**
     * 停止扫描
     */
    public void stopScan(){
        myBluetooth.stopScan();
    }

    /**
     * 关闭蓝牙
     */
    public void closeBlue() {
        myBluetooth.close();
    }

    /**
     * 获取蓝牙的连接状态
     */
    public int getConnectState() {
        // Reads the blueStatus field directly instead of calling a getter, so it returns whatever
        // value MyBluetooth last stored there.
        return myBluetooth.blueStatus;
    }

    /**
     * 获取连接的设备
     */
    public BluetoothDevice getConnectedDevice(){
        return myBluetooth.getConnectedDevice();
    }

    /**
     * 发送指令 设备重启
     */
    public void restartBlue(){
        myBluetooth.sendCommand(DeviceRestartCmd.getInstance().getDeviceRestartCmd());
    }

    /**
     * 发送指令 开始加热
     */
    public void openFire(){
        myBluetooth.sendCommand(FireCmd.getInstance().getFireStart());
    }
    /**
     * 发送指令 查询信息
     */
    public void checkFire(){
        myBluetooth.sendCommand(FireCmd.getInstance().getFireCheck());
    }
    /**
     * 发送指令 控制器参数
     */
    public void fireControl(int duration, int degree){
        // The builder takes degree first and duration second, so the two arguments are passed in
        // the reverse of this method's parameter order.
        myBluetooth.sendCommand(FireCmd.getInstance().getFireControl(degree, duration));
    }
    /**
     * 发送指令 停止加热
     */
    public void closeFire(){
        myBluetooth.sendCommand(FireCmd.getInstance().getFireClose());
    }

    /**
     * 发送指令 来电开始
     */
    public void callStart(){
        myBluetooth.sendCommand(NotifyCmd.getInstance().getIncomingCallCmd());
    }

    /**
     * 发送指令 来电结束
     */
    public void callEnd(){
        myBluetooth.sendCommand(NotifyCmd.getInstance().getOverCallCmd());
    }
    /**
     * 发送指令 设置时间
     */
    public void setTime(){
        myBluetooth.sendCommand(SettingsCmd.getInstance().getTimeSettingsCmd());
    }

    /**
     * 发送指令 绑定设备
     */
    public void bindDevice(){
        myBluetooth.sendCommand(BindUnbindCmd.getInstance().getBindCmd());
    }

    /**
     * 发送指令 解绑设备
     *
     */
    public void unbindDevice(){
        myBluetooth.sendCommand(BindUnbindCmd.getInstance().getUnbindCmd());
    }

    /**
     * 发送指令 基础信息
     */
    public void getBaseInfo(){
        myBluetooth.sendCommand(GetInfoCmd.getInstance().getGetInfoCmd());

    }

    /**
     * 发送指令 进入dfu模式
     */
    public void DfuMode(){
        myBluetooth.sendCommand(DFUCmd.getInstance().getDeviceDFUCmd());
    }

    /**
     * 解析数据
     */
    public FireCheck parseCheck(byte[] info){
        boolean isOpen;
        // Byte 2 acts as the on/off flag: 0x00 means open (heating), and any other value means
        // closed.
        if (info[2] == 0x00)
            isOpen = true;
        else
            isOpen = false;
        // Each field is a 2-byte value. The degree is stored in tenths, e.g. raw 1000 gives 100.
        // Integer division drops the remainder.
        int degree = Utils.littleBys2Uint32(info, 6, 2) / 10;
        // The duration is divided by 60 and truncated, e.g. raw 3600 gives 60 and raw 119 gives 1.
        // Byte 10 is skipped.
        int duration = Utils.littleBys2Uint32(info, 8, 2) / 60;
        // The count is passed on as read, without scaling.
        int count = Utils.littleBys2Uint32(info, 11, 2);
        // Like the duration, the set time is divided by 60 and truncated, so raw 1800 gives 30 and
        // raw 59 gives 0.
        int setTime = Utils.littleBys2Uint32(info, 13, 2) / 60;
        // The constructor takes degree and isOpen first, which differs from the order in which the
        // fields are decoded.
        return new FireCheck(degree, isOpen, duration, count, setTime);
    }
}
