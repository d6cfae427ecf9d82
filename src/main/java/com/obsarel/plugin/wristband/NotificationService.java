/*
 * Forwards posted notifications from a single app package to the wristband as text. A notification
 * passes through three gates: its package name, the "enable_wechat" switch in the "message_notify"
 * preferences, and a non-null Notification object. The text is then taken from tickerText, or from
 * the text extra when the ticker is empty. The BLE service is fetched from WristbandModule for
 * every notification, so nothing is sent while that module holds none.
 */
package com.obsarel.plugin.wristband;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.obsarel.plugin.wristband.module.WristbandModule;
import com.obsarel.plugin.wristband.util.Global;
import com.obsarel.plugin.wristband.util.LogImpl;

public class NotificationService extends NotificationListenerService {
    private static final String TAG = "NotificationServiceImpl";

    public NotificationService() {

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Any other package returns before the preferences are read.
        if (!"com.tencent.mm".equals(sbn.getPackageName())) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("message_notify", Context.MODE_PRIVATE);
        // The switch defaults to false, so nothing is forwarded until that key has been stored as
        // true.
        if (!preferences.getBoolean("enable_wechat", false)) {
            LogImpl.logi(TAG, "wechat notify disabled");
            return;
        }
        Notification notification = sbn.getNotification();
        if (notification == null) {
            return;
        }
        // Starts empty, so when there is no ticker and no text extra an empty message is still
        // sent to the wristband.
        String message = "";
        if (notification.tickerText != null) {
            message = notification.tickerText.toString();
        }
        if (TextUtils.isEmpty(message)) {
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) {
                message = text.toString();
            }
        }
        BLEService iBleService = WristbandModule.getBLEService();
        if (iBleService != null) {
            iBleService.setOtherAppNotify(Global.OTHER_APP_WECHAT, message);
        }
        LogImpl.logi(TAG, "onNotificationPosted content=" + message + " ble=" + iBleService);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogImpl.logi(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogImpl.logi(TAG, "onDestroy");
    }
}
