/*
 * Receives OtaManager's results: network present, newer version found, image downloaded.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * OtaManager 的网络检查、版本检查与下载结果
 */
public interface OtaCallback {
	void doOTASearched(boolean isConnected);

	void doOTAChecked(boolean success);

	void doOTADownloaded(boolean success);
}
