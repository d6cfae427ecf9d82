package com.dralaren.warman.nuanlanbluetooth.blueResponse;

/**
8. 开火相关

8. 0x01 开关火反馈
返回byte[2]: 反馈的状态
    0x00:成功
    0x01:失败
 */
public class FireResponse extends BaseBlueInformation{
    public FireResponse(byte[] information) {
        super(information);
    }

    /**
     * Byte 2 is the status slot of every frame: 0x00 means success and 0x01 means failure. The
     * array needs at least 3 bytes.
     */
    public byte getStatus(){
        return information[2];
    }
}
