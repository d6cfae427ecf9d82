/*
 * Sends warnings and errors to android.util.Log under the caller's tag, while logd and logi take
 * the same arguments but write nothing.
 */
package com.obsarel.plugin.warman.util;

import android.util.Log;

public class LogImpl {
    public static void logw(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void logd(String tag, String msg)
    {
    }

    public static void logi(String tag, String msg)
    {
    }

    public static void loge(String tag, String msg)
    {
       Log.e(tag, msg);
    }
}
