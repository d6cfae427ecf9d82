package com.dralaren.warman.nuanlanbluetooth.command;

import com.dralaren.warman.nuanlanbluetooth.en.FireCheck;

/**
 * 点火的命令模块
 */
public class FireCmd extends CommandFactory{

    //主数据包
    public static final byte FLAG_UP = 0x00;//默认为打开方向为0x00

    //KEY
    public static final byte KEY_FIRE_SWITCH = 0x01;//开关点火
    public static final byte KEY_FIRE_CHECK = 0x02;//点火检测
    public static final byte KEY_FIRE_CONTROL = 0x03;//点火控制

    //返回数据
    public static final byte STATUS_SUCCESS = 0x00;
    public static final byte STATUS_FAIL = 0x01;

    public static final byte STATUS_START = 0x55;
    public static final byte STATUS_END = (byte) 0xAA;

    //静态参数
    private static FireCmd INSTANCE;

    /**
     * 命令的静态构造器
     */
    public static synchronized FireCmd getInstance() {
        // synchronized makes sure concurrent first calls share one instance.
        if (INSTANCE == null) {
            INSTANCE = new FireCmd();
        }
        return INSTANCE;
    }

    /**************点火开关*****************/
    public byte[] getFireStart() {
        // Byte 2 carries STATUS_START to start and STATUS_END to close.
        return createCmd(ID_CMD_FIRE,KEY_FIRE_SWITCH,STATUS_START);
    }
    public byte[] getFireClose() {
        return createCmd(ID_CMD_FIRE,KEY_FIRE_SWITCH,STATUS_END);
    }

    /*****************点火开关*****************/

    /****************点火检测****************/
    /**
     * 获取点火检测命令
     */
    public byte[] getFireCheck() {
        return createCmd(ID_CMD_FIRE,KEY_FIRE_CHECK);
    }

    /**
     * 获取自然动作点火操作命令
     * @param degree
     * @param duration
     */
    public byte[] getFireControl(int degree,int duration){
        // The degree goes out multiplied by 10 in two bytes, so degree 3 is sent as 30. The
        // product must fit in two bytes.
        byte[] degreeBytes = Utils.Int2Bin(degree*10,2);
        byte[] durationBytes = Utils.Int2Bin(duration,2);
        // Payload layout: bytes 0-1 hold the scaled degree, byte 2 the direction flag and bytes
        // 3-4 the duration. It lands at frame bytes 2 to 6.
        byte[] infor = new byte[5];
        System.arraycopy(degreeBytes,0,infor,0,2);
        infor[2] = FLAG_UP;
        System.arraycopy(durationBytes,0,infor,3,2);
        return createCmd(ID_CMD_FIRE,KEY_FIRE_CONTROL,infor);
    }

    /**
     * 解析点火检查的返回数据包
     * @param value
     */
    public FireCheck parseCheck(byte[] value){
        // value needs at least 15 bytes, because the reads reach byte 14. The degree is divided by
        // 10, the inverse of getFireControl. Duration and set time are divided by 60, so 125
        // becomes 2 and the remainder is dropped.
        boolean isFireOn = value[2] == STATUS_SUCCESS;
        int degree = Utils.littleBys2Uint32(value,6,2)/10;
        int duration = Utils.littleBys2Uint32(value,8,2)/60;
        int count = Utils.littleBys2Uint32(value,11,2);
        int setTime = Utils.littleBys2Uint32(value,13,2)/60;
        return new FireCheck(degree,isFireOn,duration,count,setTime);
    }

    /****************点火检测****************/

}
