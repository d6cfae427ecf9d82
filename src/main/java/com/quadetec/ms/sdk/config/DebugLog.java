/*
 * Process-wide switch that gates optional SDK log output.
 */
package com.quadetec.ms.sdk.config;

public final class DebugLog {

    public static boolean enabled = false;

    public static void setDebugEnable(boolean enable) {
        enabled = enable;
    }

}
