package com.obsarel.plugin.wristband;

import android.bluetooth.BluetoothDevice;

import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.quadetec.ms.sdk.modules.MedicineModel;

import java.util.ArrayList;
import java.util.HashMap;

public interface BLEService {
    /**
     * 设置回调
     */
    void setMSCallbacks(MSCallbacks callbacks);

    /**
     * 开始扫描
     *
     * @param timeOut  超时时间
     * @return true - 扫描成功 false - 扫描失败
     */
    boolean scan(long timeOut);

    /**
     * 停止扫描
     */
    void stopScan();

    /**
     * 连接蓝牙设备
     *
     * @param macAddress MAC地址
     */
    void connect(String macAddress);

    /**
     * 断开连接的蓝牙设备
     */
    void disconnect();

    /**
     * 获取连接状态
     *
     * @return 连接状态
     */
    int getConnectionState();

    /**
     * 获取当前连接的蓝牙设备信息
     *
     * @return 蓝牙信息
     */
    BluetoothDevice getConnectedDevice();

    /**
     * 获取绑定状态
     *
     * @return true - 绑定成功 false - 绑定失败
     */
    boolean getBondState();

    /**
     * 读RSSI
     *
     * @return true - 读RSSI成功 false - 读RSSI失败
     */
    boolean getDeviceRSSI();

    /**
     * 设置电量通知
     *
     * @param enable true - 开启 false - 关闭
     * @return true - 设置成功 false - 设置失败
     */
    boolean setBatteryNotification(boolean enable);

    /**
     * 请求同步
     *
     * @return true - 请求同步成功 false - 请求同步失败
     */
    boolean requestSync();

    /**
     * 开始连接
     */
    void startConnectionFlow();

    /**
     * 开启重连
     *
     * @param macAddress macAddress
     */
    void startReConnect(String macAddress);

    /**
     * 停止重连
     */
    void stopReconnect();

    /**
     * 开启关闭来电吴震动
     */
    boolean setVibrate(boolean enable);

    /**
     * 开启关闭久坐提醒
     *
     * @param period 久坐周期
     */
    boolean setSedentary(boolean enable, int period);

    /**
     * 开启防丢器
     */
    boolean setLostProtect(boolean enable);

    /**
     * 个人信息设置
     *
     * @param height   身高(cm)
     * @param weight   体重 (kg)
     * @param age      年龄
     * @param gender   性别 (0 女 1 男)
     * @param stride   步幅 (cm)
     * @param HR_Range 心率范围 (50-100)
     * @param hand     左手还是右手
     * @return true 设置成功 false 设置失败
     */
    boolean setProfile(int height, int weight, int age, int gender, int stride, int HR_Range, int hand);

    /**
     * 显示
     *
     * @param isShowLostProtect           是否显示防丢信息
     * @param numberOfSteps               步数
     * @param distance                    距离
     * @param calories                    卡路里
     * @param phoneReminder               手机提醒
     * @param smsReminder                 短信提醒
     * @param partnerLostProtectAbnormity 伴侣防丢器异常
     * @param heartRate                   心率
     * @param bloodPressure               血压
     * @param personalRankings            个人排名
     * @return true - 设置成功 false - 设置失败
     */
    boolean setDisplay(int isShowLostProtect, int numberOfSteps, int distance, int calories, int phoneReminder, int smsReminder, int partnerLostProtectAbnormity, int heartRate, int bloodPressure, int personalRankings);

    /**
     * 设置智能闹铃
     *
     * @param isAlarm1Enable 是否启用闹铃1
     * @param Alarm1Time1    闹铃1 起始时间（小时）
     * @param Alarm1Time2    闹铃1 起始时间（分钟）
     * @param Repeat1        闹铃1 重复次数
     * @param isAlarm2Enable 是否启用闹铃2
     * @param Alarm2Time1    闹铃2 起始时间（小时）
     * @param Alarm2Time2    闹铃2 起始时间（分钟）
     * @param Repeat2        闹铃2 重复次数
     * @param isAlarm3Enable 是否启用闹铃3
     * @param Alarm3Time1    闹铃3 起始时间（小时）
     * @param Alarm3Time2    闹铃3 起始时间（分钟）
     * @param Repeat3        闹铃3 重复次数
     * @return true - 设置成功 false - 设置失败
     */
    boolean setSmartAlarm(boolean isAlarm1Enable, int Alarm1Time1, int Alarm1Time2, byte Repeat1, boolean isAlarm2Enable, int Alarm2Time1, int Alarm2Time2, byte Repeat2, boolean isAlarm3Enable, int Alarm3Time1, int Alarm3Time2, byte Repeat3);

    /**
     * 得到闹铃0-7字节
     *
     * @param monday    星期一
     * @param tuesday   星期二
     * @param wednesday 星期三
     * @param thursday  星期四
     * @param friday    星期五
     * @param saturday  星期六
     * @param sunday    星期天
     * @return 闹铃0-7字节
     */
    byte getSmartAlarmRepeat(boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday);

    /**
     * 给闹铃设置名字
     *
     * @param vastAlarmList 闹铃列表
     * @return true - 给闹铃设置名字成功 false - 给闹铃设置名字失败
     */
    boolean setVastAlarmName(ArrayList<HashMap<String, Object>> vastAlarmList);

    /**
     * 给闹铃设置时间
     *
     * @param vastAlarmList 闹铃列表
     * @return true - 给闹铃设置时间成功 false - 给闹铃设置时间失败
     */
    boolean setVastAlarmTime(ArrayList<HashMap<String, Object>> vastAlarmList);

    /**
     * 得到闹铃0-7字节
     *
     * @param everyDay  星期设置优先，如果有勾选星期一到星期天每一天的重复，则无论重复设置星期几，都视为只重复一次
     * @return 闹铃0-7字节
     */
    byte getVastAlarmRepeat(boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday, boolean everyDay);

    /**
     * 校时
     *
     * @return true - 校时成功 false - 校时失败
     */
    boolean setTime();

    /**
     * 心率测试开关
     *
     * @param isOpen true - 开启心率测试 false - 关闭心率测试
     * @return true - 设置成功 false - 设置失败
     */
    boolean setHeartRateTest(boolean isOpen);

    /**
     * 血压测试开关
     *
     * @param isOpen true - 开启血压测试 false - 关闭血压测试
     * @return true - 设置成功 false - 设置失败
     */
    boolean setBloodPressureTest(boolean isOpen);

    /**
     * 自拍开关
     *
     * @param isOpen true - 开启自拍 false - 关闭自拍
     * @return true - 设置成功 false - 设置失败
     */
    boolean setSelfieDetection(boolean isOpen);

    /**
     * 查找手环
     *
     * @return true - 查找手环成功 false - 查找手环失败
     */
    boolean findWristband();

    /**
     * 设置来电提醒开
     *
     * @param phoneNumber 电话号码
     * @param fromWhere   来自哪里（0表示国内，1表示国外）
     * @return true - 设置成功 false - 设置失败
     */
    boolean setIncomingOn(String phoneNumber, int fromWhere);

    /**
     * 设置来电提醒关
     *
     * @return true - 设置成功 false - 设置失败
     */
    boolean setIncomingOff();

    /**
     * 设置短信提醒开
     *
     * @param message 短信
     * @return true - 设置成功 false - 设置失败
     */
    boolean setSMSNotify(String message);

    /**
     * 其他APP通知
     *
     * @param appNotificationType 推送类型
     * @param message             短信
     * @return true - 设置成功 false - 设置失败
     */
    boolean setOtherAppNotify(int appNotificationType, String message);

    /**
     * 获得运动的距离
     *
     * @param stepCount 运动步数
     * @param height    身高
     * @return "" - 失败 other - 运动的距离
     */
    String getDistance(int stepCount, int height);

    /**
     * 获得运动的距离
     *
     * @param stepCount   运动步数
     * @param androidCode 安卓码
     * @return "" - 失败 other - 运动的距离
     */
    String getDistanceWithHeight(int stepCount, int userHeight, int androidCode);

    /**
     * 获得手环热量
     *
     * @param stepCount 运动步数
     * @return 手环热量
     */
    String getCalorie(int stepCount);

    /**
     * 获得手环热量
     *
     * @param stepCount 运动步数
     * @param Height    身高
     * @param Weight    体重
     * @return 手环热量
     */
    String getCalorieWithHeightAndWeight(int stepCount, int Height, int Weight);

    /**
     * 检查固件升级
     */
    void chkOTA();

    /**
     * 下载固件
     */
    void downloadOTA();

    /**
     * 获取OTA总数
     *
     * @return OTA总数 >0 表示下载成功 =0 表示下载失败
     */
    int getOTATotalCount();

    /**
     * 开始OTA
     */
    boolean startOTA();

    /**
     * 读取固件版本
     *
     * @return true - 读取成功 false - 读取失败
     */
    boolean readFirmwareVersion();

    /**
     * 读取电池电量
     *
     * @return true - 读取成功 false - 读取失败
     */
    boolean readBatteryLevel();

    /**
     * 恢复出厂设置
     */
    void restoreWristband();

    /**
     * 连接微信运动
     */
    void connectWeRun();

    /**
     * 设置血氧
     */
    boolean setBloodOxygen(boolean isOpen);

    /**
     * 设置智能药盒闹铃
     */
    boolean setMedicineAlarm(ArrayList<MedicineModel> medicineModelList);

    /**
     * 销毁
     */
    void destroy();
}
