/*
 * Tells MSSDK whether the WeRun link succeeded, along with a code string.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * 微信运动连接结果，由 MSSDK 接收
 */
public interface WeRunConnectionCallback {
	void _doWeRunConnected(boolean result, String code);
}
