/*
 * Talks to the firmware server with OkHttp. checkNewVersion fetches the latest version text and
 * compares it with BleDeviceManager.firmwareVersion. downloadFirmware fetches the image and hands
 * it to the OtaTransfer. Both methods report through otaCallback, which must be set first, and
 * both block on the network, so they belong off the main thread.
 */
package com.quadetec.ms.sdk.ota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.interfaces.OtaCallback;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 固件服务器：GET {Ota_Server}/version 返回最新版本号，GET {Ota_Server}/firmware 返回固件镜像
 */
public class OtaManager {

	// 固件服务器地址，为空时检查与下载均失败
	public static String Ota_Server = "";

	public OtaCallback otaCallback;

	private Context mContext;
	private OtaTransfer ota;
	private OkHttpClient client;

	public OtaManager(Context context, OtaTransfer ota) {
		this.mContext = context;
		this.ota = ota;
		this.client = new OkHttpClient();
	}

	/** 手机是否联网 */
	boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null ConnectivityManager is treated like having no active network, so the phone counts
		// as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 服务器上的版本与手环的版本不同时，回调 true */
	public void checkNewVersion() {
		String version = new String(fetch("/version")).trim();
		// An empty or failed reply means no update. The check tests for any difference, so a
		// server version lower than the band's also reports true.
		otaCallback.doOTAChecked(!version.isEmpty() && !version.equals(BleDeviceManager.firmwareVersion));
	}

	/** 下载固件并交给 OTA 传输 */
	void downloadFirmware() {
		byte[] image = fetch("/firmware");
		// fetch signals failure with zero length, so setData only ever receives a real image.
		if (image.length > 0) {
			ota.setData(image);
		}
		otaCallback.doOTADownloaded(image.length > 0);
	}

	/** 请求失败时返回空数组 */
	private byte[] fetch(String path) {
		if (Ota_Server.isEmpty()) {
			return new byte[0];
		}
		Request request = new Request.Builder().url(Ota_Server + path).build();
		try (Response response = client.newCall(request).execute()) {
			// A non-2xx status gives an empty array, and try-with-resources closes the response in
			// every case.
			return response.isSuccessful() ? response.body().bytes() : new byte[0];
		} catch (IOException | IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
