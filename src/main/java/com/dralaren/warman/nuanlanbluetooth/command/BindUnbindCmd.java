/*
 * Builds the bind and unbind command frames from one lazily created shared instance. Both frames
 * use the same bind/unbind command id and differ only in the key byte.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

/**
 * 绑定与解绑定的命令模块
 */
public class BindUnbindCmd extends CommandFactory {

    public static final byte KEY_BIND = 0x01;//绑定
    public static final byte KEY_UNBIND = 0x02;//解绑

    private static BindUnbindCmd INSTANCE;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized BindUnbindCmd getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BindUnbindCmd();
        }
        return INSTANCE;
    }

    public byte[] getBindCmd() {
        return createCmd(ID_CMD_BIND_UNBIND, KEY_BIND);
    }

    public byte[] getUnbindCmd() {
        return createCmd(ID_CMD_BIND_UNBIND, KEY_UNBIND);
    }
}
