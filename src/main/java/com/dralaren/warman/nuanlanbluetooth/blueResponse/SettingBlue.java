/*
 * Holds a settings reply frame, read only through the base readers.
 */
package com.dralaren.warman.nuanlanbluetooth.blueResponse;

/**
 * 设置命令回复
 */
public class SettingBlue extends BaseBlueInformation{
    public SettingBlue(byte[] information) {
        super(information);
    }
}
