/*
 * Carries one immutable integer connection status code to WarmanCallback.backBlueState.
 */
package com.dralaren.warman.nuanlanbluetooth.en;

/**
 * 蓝牙状态事件：200 连接成功，404 连接失败或断开，10002 绑定状态变化
 */
public class BlueStatusEvent {
    private final int status;

    public BlueStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
