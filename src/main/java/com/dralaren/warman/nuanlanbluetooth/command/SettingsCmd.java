/*
 * Builds the time-setting frame from the phone's clock as read at the moment of each call, so
 * every call yields a fresh frame. The payload goes after the id and key, so in the frame the year
 * sits at bytes 2 and 3.
 */
package com.dralaren.warman.nuanlanbluetooth.command;

import java.util.Calendar;

/**
 * 设置的命令模块
 */
public class SettingsCmd extends CommandFactory {

    public static final byte KEY_TIME = 0x01;//设置时间

    private static SettingsCmd INSTANCE;

    public static synchronized SettingsCmd getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsCmd();
        }
        return INSTANCE;
    }

    /**
     * 手机当前时间：年（2 字节）、月、日、时、分、秒
     */
    public byte[] getTimeSettingsCmd() {
        Calendar now = Calendar.getInstance();
        byte[] time = new byte[7];
        // The year takes two bytes, low byte first.
        System.arraycopy(Utils.Int2Bin(now.get(Calendar.YEAR), 2), 0, time, 0, 2);
        // Calendar counts months from 0, so adding 1 sends 1..12.
        time[2] = (byte) (now.get(Calendar.MONTH) + 1);
        time[3] = (byte) now.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY gives 0..23, not the 12-hour clock.
        time[4] = (byte) now.get(Calendar.HOUR_OF_DAY);
        time[5] = (byte) now.get(Calendar.MINUTE);
        time[6] = (byte) now.get(Calendar.SECOND);
        return createCmd(ID_CMD_SETTINGS, KEY_TIME, time);
    }
}
