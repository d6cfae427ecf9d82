package com.quadetec.ms.sdk.interfaces;

/**
 * OTA 数据通道：BleDeviceManager 把 OTA 特征的写入与通知交给它
 */
public interface PacketChannel {
	void sendData(byte[] command);

	boolean verifyData(byte[] message);

	void receiveData(byte[] response);

	void reset();
}
