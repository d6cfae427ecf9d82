/*
 * Forwards warnings to Log.w and errors to Log.e while logd and logi discard their input, though
 * callers still build the message strings before calling.
 */
package com.obsarel.plugin.wristband.util;

import android.util.Log;

public class LogImpl {

    // debug and info output is disabled
    public static void logd(String tag, String msg) {
    }

    public static void logi(String tag, String msg) {
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void loge(String tag, String msg) {
        Log.e(tag, msg);
    }
}
