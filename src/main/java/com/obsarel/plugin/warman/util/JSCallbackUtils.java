/*
 * Builds JSON payloads and hands them to a Weex JSCallback. Each public overload either maps a
 * JS_CALLBACK_ status to a result flag or takes the result directly, then fills the Global keys.
 * All of them end in doCallback(JSONObject, JSCallback), the one place that invokes the callback,
 * or logs a warning and drops the payload when the callback is null.
 */
package com.obsarel.plugin.warman.util;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

public class JSCallbackUtils {

    private static final String TAG = "JSCallbackUtils";

    /**
     * The type key is added before the switch, so the status decides only result and msg. INFO and
     * unknown statuses return early without invoking anything.
     */
    public static void doCallback(JSCallback jsCallback, int methodType, int type) {
        JSONObject callbackOptions = new JSONObject();
        callbackOptions.put(Global.METHOD_CALLBACK_TYPE, methodType);
        switch (type) {
            case Global.JS_CALLBACK_DONE: {
                callbackOptions.put(Global.METHOD_CALLBACK_RESULT, true);
                break;
            }
            case Global.JS_CALLBACK_WARN:
            case Global.JS_CALLBACK_ERROR: {
                callbackOptions.put(Global.METHOD_CALLBACK_RESULT, false);
                callbackOptions.put(Global.METHOD_CALLBACK_MSG, "非法的参数");
                break;
            }
            default: {
                LogImpl.logw(TAG, "doCallback type=" + type);
                return;
            }
        }
        doCallback(callbackOptions, jsCallback);
    }

    /**
     * Defaults data to null and msg to "", so these payloads always carry a msg field, unlike the
     * DONE case above.
     */
    public static void doCallback(JSCallback jsCallback, int methodType, boolean result) {
        doCallback(jsCallback, methodType, result, null, "");
    }

    public static void doCallback(JSCallback jsCallback, int methodType, boolean result, JSONObject data) {
        doCallback(jsCallback, methodType, result, data, "");
    }

    public static void doCallback(JSCallback jsCallback, int methodType, boolean result, String msg) {
        doCallback(jsCallback, methodType, result, null, msg);
    }

    public static void doCallback(JSCallback jsCallback, int methodType, boolean result, JSONObject data, String msg) {
        LogImpl.logi(TAG, "doCallback jsCallback=" + jsCallback + " method=" + methodType + " result=" + result + " data=" + data + " msg=" + msg);
        JSONObject callbackOptions = new JSONObject();
        callbackOptions.put(Global.METHOD_CALLBACK_RESULT, result);
        callbackOptions.put(Global.METHOD_CALLBACK_TYPE, methodType);
        callbackOptions.put(Global.METHOD_CALLBACK_MSG, msg);
        // A null data object omits the key instead of storing null.
        if (data != null) {
            callbackOptions.put(Global.METHOD_CALLBACK_DATA, data);
        }
        doCallback(callbackOptions, jsCallback);
    }

    public static void doCallback(JSONObject options, JSCallback jsCallback) {
        if (jsCallback != null) {
            LogImpl.logi(TAG, "doCallback options=" + options + " jsCallback=" + jsCallback);
            // Keeps the callback alive so later payloads can reuse it.
            jsCallback.invokeAndKeepAlive(options);
        } else {
            LogImpl.logw(TAG, "doCallback options=" + options + " jsCallback=" + jsCallback);
        }
    }
}
