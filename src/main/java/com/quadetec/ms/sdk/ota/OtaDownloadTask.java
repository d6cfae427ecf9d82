/*
 * Runs OtaManager.downloadFirmware on its own thread, keeping the blocking HTTP fetch off the main
 * thread.
 */
package com.quadetec.ms.sdk.ota;

/**
 * 下载固件镜像
 */
public class OtaDownloadTask extends Thread {
	private final OtaManager manager;

	public OtaDownloadTask(OtaManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.downloadFirmware();
	}
}
