package com.obsarel.plugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dralaren.warman.nuanlanbluetooth.BlueDataRepository;
import com.dralaren.warman.nuanlanbluetooth.BluetoothDataSource;
import com.dralaren.warman.nuanlanbluetooth.MyBluetooth;
import com.obsarel.plugin.wristband.impl.MCubeService;
import com.obsarel.plugin.wristband.module.WristbandModule;
import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts the host example for one test, with the plug-ins' process-wide singletons reset. */
public final class HostFixture {

    public static HostExample start() throws Exception {
        set(MyBluetooth.class, "instance", null);
        set(MyBluetooth.class, "mIsScanning", false);
        set(BluetoothDataSource.class, "INSTANCE", null);
        BlueDataRepository.INSTANCE = null;
        set(MCubeService.class, "sInstance", null);
        set(WristbandModule.class, "mBLEService", null);
        BleDeviceManager.deviceAddress = "";
        BleDeviceManager.firmwareVersion = "";
        WXSDKEngine.MODULES.clear();
        return new HostExample();
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper's clock forward. */
    public static void run(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Runs the main looper until the condition holds, giving background threads real time too. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            run(0.1);
            Thread.sleep(5);
        }
    }

    public static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** A script callback that keeps every object it is called with. */
    public static class Recorder implements JSCallback {
        public final List<JSONObject> calls = new ArrayList<>();

        @Override
        public synchronized void invoke(Object data) {
            calls.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /** The calls of this type, oldest first. */
        public synchronized List<JSONObject> of(int type) {
            return calls.stream().filter(call -> call.getIntValue("type") == type).collect(Collectors.toList());
        }

        /** The data of the newest call of this type, or null. */
        public JSONObject data(int type) {
            List<JSONObject> found = of(type);
            return found.isEmpty() ? null : found.get(found.size() - 1).getJSONObject("data");
        }
    }
}
