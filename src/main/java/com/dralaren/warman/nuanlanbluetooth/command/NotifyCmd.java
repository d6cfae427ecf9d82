/*
 * Builds the call notification frames sent to the device: one when a call comes in and one when it
 * ends. Both share the notify command id and differ only in the key byte.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

/**
 * 系统通知的命令模块
 */
public class NotifyCmd extends CommandFactory {

    public static final byte KEY_INCOMING_CALL = 0x01;//来电
    public static final byte KEY_OVER_CALL = 0x02;//来电结束

    private static NotifyCmd INSTANCE;

    public static synchronized NotifyCmd getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotifyCmd();
        }
        return INSTANCE;
    }

    public byte[] getIncomingCallCmd() {
        return createCmd(ID_CMD_NOTIFY, KEY_INCOMING_CALL);
    }

    public byte[] getOverCallCmd() {
        return createCmd(ID_CMD_NOTIFY, KEY_OVER_CALL);
    }
}
