/*
 * Holds a wristband data frame and tells whether it is a health packet.
 */
package com.dralaren.warman.nuanlanbluetooth.blueResponse;

import com.dralaren.warman.nuanlanbluetooth.command.CommandFactory;

/**
 * 原始命令：手环健康数据
 */
public class OriginalBlue extends BaseBlueInformation{

    public OriginalBlue(byte[] information){
        super(information);
    }

    //是否为健康数据包
    public boolean isHealthy(){
        // True only when byte 0 is 0x08. A null frame reads as 0xff, so it gives false.
        return CommandFactory.isHealthCmd(information);
    }
}
