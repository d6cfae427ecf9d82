/*
 * Holds the firmware version string and battery percentage that GetInfoCmd parses.
 */
package com.dralaren.warman.nuanlanbluetooth.en;

/**
 * 设备基础信息：固件版本与电量
 */
public class BasicInfos {
    public String firmwareVersion;
    public int energe;
}
