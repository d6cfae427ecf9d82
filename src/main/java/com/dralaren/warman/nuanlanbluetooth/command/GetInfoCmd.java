/*
 * Builds the info request frame and parses the replies the device sends back. The basic-info reply
 * becomes a BasicInfos, and the MAC reply becomes a colon-separated hex string. Both parsers read
 * fixed offsets, so the frame passed in must reach them.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

import com.dralaren.warman.nuanlanbluetooth.en.BasicInfos;

/**
 * 蓝牙信息的命令模块：请求后设备回复基础信息（key 1）与 MAC 地址（key 4）
 */
public class GetInfoCmd extends CommandFactory {

    public static final byte KEY_BASIC_INFO = 0x01;//固件版本与电量

    private static GetInfoCmd INSTANCE;

    public static synchronized GetInfoCmd getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GetInfoCmd();
        }
        return INSTANCE;
    }

    public byte[] getGetInfoCmd() {
        return createCmd(ID_CMD_GET_INFO, KEY_BASIC_INFO);
    }

    /**
     * 解析基础信息：byte[2] 状态，byte[3..5] 版本号，byte[6] 电量百分比
     */
    public BasicInfos parseBasicInfos(byte[] value) {
        BasicInfos infos = new BasicInfos();
        // Each byte is masked to 0..255, so 0x80 prints as 128 rather than -128; bytes 1, 4, 2
        // give "1.4.2".
        infos.firmwareVersion = (value[3] & 0xff) + "." + (value[4] & 0xff) + "." + (value[5] & 0xff);
        infos.energe = value[6] & 0xff;
        return infos;
    }

    /**
     * 解析 MAC 地址：byte[3..8]，格式为 "AA:BB:CC:DD:EE:FF"
     */
    public String parseMac(byte[] value) {
        StringBuilder mac = new StringBuilder();
        // Offsets 3 to 8 give six bytes. An array shorter than nine bytes throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 3; i < 9; i++) {
            if (i > 3) {
                mac.append(':');
            }
            mac.append(String.format("%02X", value[i] & 0xff));
        }
        return mac.toString();
    }
}
