/*
 * Wraps one received Bluetooth frame and reads its service id from byte 0 and its command key from
 * byte 1 through the static helpers in CommandFactory. Subclasses can add reads of further bytes.
 */
package com.dralaren.warman.nuanlanbluetooth.blueResponse;

import com.dralaren.warman.nuanlanbluetooth.command.CommandFactory;

/**
 * 命令行的基本格式
 */
public abstract class BaseBlueInformation {
    protected byte[] information;

    public BaseBlueInformation(byte[] information){
        this.information = information;
    }
    /**
     * 获取服务的ID
     */
    public byte getID(){
        // A null frame yields (byte) 0xff instead of throwing, but an empty array throws.
        return CommandFactory.getCmdId(information);
    }

    /**
     * 获取命令指令
     */
    public byte getKey(){
        return CommandFactory.getCmdKey(information);
    }

    /**
     * 获取扩展信息
     */
    public byte[] getInformation(){
        // Returns the stored array itself, so changes made by the caller also show in getID and
        // getKey.
        return information;
    }
}
