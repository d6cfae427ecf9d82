/*
 * Relays OTA search, check and download results from OTAModule to MSSDK, one boolean each.
 */
package com.quadetec.ms.sdk.interfaces;

/**
 * OTAModule 的检查与下载结果，由 MSSDK 接收
 */
public interface OtaEventListener {
	void _doOTASearched(boolean result);

	void _doOTAChecked(boolean result);

	void _doOTADownloaded(boolean result);
}
