/*
 * Builds the device restart frame, which is the restart command id with key 0x01, from one lazily
 * created shared instance.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

/**
 * 设备重启的命令模块
 */
public class DeviceRestartCmd extends CommandFactory {

    public static final byte KEY = 0x01;

    private static DeviceRestartCmd INSTANCE;

    public static synchronized DeviceRestartCmd getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceRestartCmd();
        }
        return INSTANCE;
    }

    public byte[] getDeviceRestartCmd() {
        return createCmd(ID_CMD_DEVICE_RESTART, KEY);
    }
}
