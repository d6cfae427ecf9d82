/*
 * Reports whether WeRunApi authorization succeeded, along with an openId string.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * WeRunApi 授权流程的结果
 */
public interface WeRunListener {
	void doWeRunConnected(boolean success, String openId);
}
