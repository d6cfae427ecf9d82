/*
 * Turns an outcome into a fastjson JSONObject reply and hands it to a Weex JSCallback. The
 * level-based overload builds its object directly, the shorter boolean overloads fill in a null
 * data or empty message and pass to the five-argument form, and all of them end in
 * doCallback(options, jsCallback). That last method is the one place that checks for a null
 * callback and calls invokeAndKeepAlive, which keeps the callback usable for later replies.
 */
package com.obsarel.plugin.wristband.util;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

public class JSCallbackUtils {

    private static final String TAG = "JSCallbackUtils";

    /**
     * Worked case: method SCAN (2) with level ERROR gives {"type":2,"result":false,"msg":<fixed
     * text>}; with DONE it gives {"type":2,"result":true} and no msg key; with INFO or an unknown
     * level nothing is sent.
     */
    public static void doCallback(JSCallback jsCallback, int method, int type) {
        JSONObject options = new JSONObject();
        options.put(Global.METHOD_CALLBACK_TYPE, method);
        if (type != Global.JS_CALLBACK_DONE) {
            switch (type) {
                case Global.JS_CALLBACK_WARN:
                case Global.JS_CALLBACK_ERROR:
                    options.put(Global.METHOD_CALLBACK_RESULT, false);
                    options.put(Global.METHOD_CALLBACK_MSG, "非法的参数");
                    break;
                case Global.JS_CALLBACK_INFO:
                default:
                    // other types are only logged, no callback is sent
                    LogImpl.logw(TAG, "doCallback type=" + type);
                    return;
            }
            doCallback(options, jsCallback);
        } else {
            options.put(Global.METHOD_CALLBACK_RESULT, true);
            doCallback(options, jsCallback);
        }
    }

    public static void doCallback(JSCallback jsCallback, int method, boolean result) {
        doCallback(jsCallback, method, result, null, "");
    }

    public static void doCallback(JSCallback jsCallback, int method, boolean result, JSONObject data) {
        doCallback(jsCallback, method, result, data, "");
    }

    public static void doCallback(JSCallback jsCallback, int method, boolean result, String msg) {
        doCallback(jsCallback, method, result, null, msg);
    }

    public static void doCallback(JSCallback jsCallback, int method, boolean result, JSONObject data, String msg) {
        LogImpl.logi(TAG, "doCallback jsCallback=" + jsCallback + " method=" + method + " result=" + result
                + " data=" + data + " msg=" + msg);
        JSONObject options = new JSONObject();
        options.put(Global.METHOD_CALLBACK_RESULT, result);
        options.put(Global.METHOD_CALLBACK_TYPE, method);
        options.put(Global.METHOD_CALLBACK_MSG, msg);
        if (data != null) {
            options.put(Global.METHOD_CALLBACK_DATA, data);
        }
        JSCallbackUtils.doCallback(options, jsCallback);
    }

    public static void doCallback(JSONObject options, JSCallback jsCallback) {
        // A null callback is not treated as an error: the reply is logged as a warning and
        // dropped, so callers need not check for null first.
        if (jsCallback == null) {
            LogImpl.logw(TAG, "doCallback options=" + options + " jsCallback=" + jsCallback);
            return;
        }
        LogImpl.logi(TAG, "doCallback options=" + options + " jsCallback=" + jsCallback);
        jsCallback.invokeAndKeepAlive(options);
    }
}
