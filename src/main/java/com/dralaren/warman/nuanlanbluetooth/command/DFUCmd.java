/*
 * Builds the firmware update frame through one shared instance. The frame carries service id 0x01
 * and key 0x01, with a fixed 12-byte payload in bytes 2 to 13.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

import com.dralaren.warman.nuanlanbluetooth.en.DFUResponse;

/**
 * 升级推送的命令模块
 */
public class DFUCmd extends CommandFactory{

    //主数据包
    public static final byte KEY = 0x01;//主key


    //返回数据

    public static final byte STATUS_BATTERY_LOW = 0x01;
    public static final byte STATUS_SUCCESS = 0x00;
    public static final byte STATUS_FAIL = 0x02;
    public static final byte STATUS_NOT_SUPPORT = 0x03;

    //静态参数
    private static DFUCmd mInstance;

    /**
     * 命令的静态构造器
     */
    public static synchronized DFUCmd getInstance() {
        // Lazy creation runs under the class lock, so concurrent first calls all get the same
        // instance.
        if (mInstance == null) {
            mInstance = new DFUCmd();
        }
        return mInstance;
    }

    //设备的升级固件命令
    public static final byte[] INFORMATION = new byte[]{0x55,0x55,(byte)0xaa,(byte)0xaa,
            0x55,0x55,(byte)0xaa,(byte)0xaa, 0x55,
            0x55,(byte)0xaa,(byte)0xaa,};
    public byte[] getDeviceDFUCmd() {
        // Each call builds a new frame, so changing one returned array does not affect later ones.
        return createCmd(ID_CMD_WARE_UPDATE,KEY,INFORMATION);
    }

    /**
     *解析升级的返回数据包
     * @param value
     */
    public void parse(byte[] value) {
        DFUResponse response  = new DFUResponse();
        response.success = true;

    }

}
