/*
 * Holds one immutable snapshot of the heater's state: temperature, switch, duration, count and set
 * time. It is filled only through the constructor, in that argument order. FireCmd.parseCheck
 * stores values already scaled, so a raw 505 in the reply becomes degree 50.
 */
package com.dralaren.warman.nuanlanbluetooth.en;

/**
 * 暖风的状态：温度、开关、时长、次数、定时时间
 */
public class FireCheck {
    private final int degree;
    private final boolean fireSwitch;
    private final int duration;
    private final int count;
    private final int setTime;

    public FireCheck(int degree, boolean fireSwitch, int duration, int count, int setTime) {
        this.degree = degree;
        this.fireSwitch = fireSwitch;
        this.duration = duration;
        this.count = count;
        this.setTime = setTime;
    }

    public boolean isFireSwitch() {
        return fireSwitch;
    }

    public int getDegree() {
        return degree;
    }

    public int getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

    public int getSetTime() {
        return setTime;
    }
}
