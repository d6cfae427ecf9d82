/*
 * Runs the phone's network check on its own thread and hands the result to the manager's
 * otaCallback, which must already be set.
 */
package com.quadetec.ms.sdk.ota;

/**
 * 检查手机网络，再由 OTAModule.doOTASearched 检查新版本
 */
public class OtaCheckTask extends Thread {
	private final OtaManager manager;

	public OtaCheckTask(OtaManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.otaCallback.doOTASearched(manager.isNetworkConnected());
	}
}
