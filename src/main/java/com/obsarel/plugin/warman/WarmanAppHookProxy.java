/*
 * Registers WarmanModule with the Weex engine under the name "Weiqiao-Warman" when the host
 * application is created, so page scripts can load it by that name; the outcome is only logged.
 */
package com.obsarel.plugin.warman;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.obsarel.plugin.warman.module.WarmanModule;
import com.obsarel.plugin.warman.util.LogImpl;

import io.dcloud.weex.AppHookProxy;

public class WarmanAppHookProxy implements AppHookProxy {

    private static final String TAG = "WarmanAppHookProxy";

    @Override
    public void onCreate(Application application) {
        LogImpl.logi(TAG, "onCreate application="+ application);
        // result stays false if registration throws, so the finally log reports the attempt either
        // way.
        boolean result = false;
        try {
            result = WXSDKEngine.registerModule("Weiqiao-Warman", WarmanModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            LogImpl.logi(TAG,"onCreate result=" + result);
        }
    }
}
