/*
 * Holds an initialisation reply frame, read only through the base readers.
 */
package com.dralaren.warman.nuanlanbluetooth.blueResponse;

/**
 * 蓝牙设备初始化复合命令
 */
public class InitBlue extends BaseBlueInformation{

    public InitBlue(byte[] information) {
        super(information);
    }
}
