/*
 * Registers WristbandModule with the Weex engine under the name "Weiqiao-Wristband" when the
 * application is created. An exception thrown during registration is caught, so startup goes on,
 * and the result is then logged as false.
 */
package com.obsarel.plugin.wristband;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.obsarel.plugin.wristband.module.WristbandModule;
import com.obsarel.plugin.wristband.util.LogImpl;

import io.dcloud.weex.AppHookProxy;

public class WristbandAppHookProxy implements AppHookProxy {
    private static final String TAG = "WristbandAppHookProxy";

    @Override
    public void onCreate(Application application) {
        LogImpl.logi(TAG, "onCreate application=" + application);
        boolean result = false;
        try {
            result = WXSDKEngine.registerModule("Weiqiao-Wristband", WristbandModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LogImpl.logi(TAG, "onCreate result=" + result);
        }
    }
}
