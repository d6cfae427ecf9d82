/*
 * Builds 20-byte command frames with the service id in byte 0 and the key in byte 1. Byte 2 onward
 * holds either one status byte or a payload, and every byte not set stays zero. Static helpers
 * read bytes 0 and 1 back from received frames for the response classes.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

/**
 * 蓝牙命令生成基类
 * 总共20B
 * 第0位为cmd id
 * 第1位为cmd key
 * 第2位为cmd status
 * 剩下的为批执行信息
 */
public abstract class CommandFactory {
    //all cmd 的标示符
    public static final byte ID_CMD_WARE_UPDATE = 0x01;//OTA升级服务
    public static final byte ID_CMD_GET_INFO = 0x02;//蓝牙信息服务
    public static final byte ID_CMD_SETTINGS = 0x03;//设置服务
    public static final byte ID_CMD_BIND_UNBIND = 0x04;//绑定与解绑定的命令
    public static final byte ID_CMD_NOTIFY = 0x05;//系统通知的服务
    public static final byte ID_CMD_FIRE = (byte) 0x90;//点火
    public static final byte ID_CMD_DEVICE_RESTART = (byte) 0xf0;

    //END ALL cmd id 标示符

    protected byte[] createCmd(byte cmdId, byte cmdKey) {
        byte[] cmd = createNullCmd();
        cmd[0] = cmdId;
        cmd[1] = cmdKey;
        return cmd;
    }

    protected byte[] createCmd(byte cmdId, byte cmdKey, byte cmdStatus) {
        byte[] cmd = createNullCmd();
        cmd[0] = cmdId;
        cmd[1] = cmdKey;
        cmd[2] = cmdStatus;
        return cmd;
    }

    protected byte[] createCmd(byte cmdId, byte cmdKey, byte[] cmdWhole) {
        byte[] cmd = createNullCmd();
        cmd[0] = cmdId;
        cmd[1] = cmdKey;
        // The payload may be at most 18 bytes long, and a longer array makes arraycopy throw. For
        // example, DFUCmd's 12-byte payload fills bytes 2 to 13 and leaves bytes 14 to 19 at zero.
        System.arraycopy(cmdWhole, 0, cmd, 2, cmdWhole.length);
        return cmd;
    }

    //命令类的静态参数
    /**
     * 判断是否为健康数据命令（cmd id 为 0x08）
     */
    public static boolean isHealthCmd(byte[] cmdData) {
        return getCmdId(cmdData) == 0x08;
    }

    public static byte getCmdId(byte[] cmdData) {
        // A null frame gives 0xff, which matches none of the ids defined above. An empty array
        // throws instead.
        return cmdData != null ? cmdData[0] : (byte) 0xff;
    }

    public static byte getCmdKey(byte[] cmdData) {
        return cmdData != null ? cmdData[1] : (byte) 0xff;
    }

    /**
     * Each call returns a new zero-filled array, so frames never share storage.
     */
    private byte[] createNullCmd() {
        return new byte[20];
    }

    /**
     * 判断两条命令是否相等（当前总是返回false）
     */
    public static boolean isCmdEquals(byte[] cmd1,byte[] cmd2){
        return false;
    }

}
