// The host example: plays the part of the uni-app host (Weex on Android, which no registry
// serves) under Robolectric, as a plain stand-in. It starts the stand-in devices and replacement
// servers, registers the plug-ins at app start, creates their modules for one page, and reads JS
// calls and system events from standard input (see README.md).
package com.obsarel.plugin.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsarel.plugin.warman.WarmanAppHookProxy;
import com.obsarel.plugin.wristband.NotificationService;
import com.obsarel.plugin.wristband.WristbandAppHookProxy;
import com.quadetec.ms.sdk.ota.OtaManager;
import com.quadetec.ms.sdk.thirdparty.WeRunApi;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class HostExample {
    public static final String WARMAN_ADDRESS = "C4:7F:51:0A:20:11";
    public static final String WRISTBAND_ADDRESS = "D8:2E:4B:17:63:A5";

    public final Activity activity;
    public final Map<String, WXModule> modules = new LinkedHashMap<>();
    public final WarmanDevice warman;
    public final WristbandDevice wristband;
    public final FirmwareServer firmwareServer;
    public final WeChatApiServer weChatServer;
    public final NotificationService notificationService;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println("error " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the host inside Robolectric's Android sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            HostExample host = new HostExample();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                try {
                    host.handle(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("error " + line.trim() + " " + e);
                }
            }
            host.close();
        }
    }

    /** Starts the stand-ins, then does what uni-app and Weex do at app start and page creation. */
    public HostExample() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        warman = new WarmanDevice(WARMAN_ADDRESS);
        wristband = new WristbandDevice("MS-Band", WRISTBAND_ADDRESS);
        firmwareServer = new FirmwareServer();
        weChatServer = new WeChatApiServer();
        OtaManager.Ota_Server = firmwareServer.url();
        WeRunApi.WeRun_Server = weChatServer.url();
        System.out.println("device " + warman.name + " " + warman.address);
        System.out.println("device " + wristband.name + " " + wristband.address);
        System.out.println("server firmware " + firmwareServer.url());
        System.out.println("server wechat " + weChatServer.url());

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new WarmanAppHookProxy().onCreate(application);
        new WristbandAppHookProxy().onCreate(application);
        for (Map.Entry<String, Class<? extends WXModule>> entry : WXSDKEngine.MODULES.entrySet()) {
            WXModule module = entry.getValue().getDeclaredConstructor().newInstance();
            // Each module gets a new WXSDKInstance of its own here. Weex instead hands every
            // module of a page that page's one instance, so no instance state is shared between
            // modules in this host.
            module.mWXSDKInstance = new WXSDKInstance(activity);
            modules.put(entry.getKey(), module);
        }
        notificationService = Robolectric.buildService(NotificationService.class).create().get();
        idle();
    }

    /** One line of input; what it causes is printed before this returns. */
    public void handle(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    // Each pass moves the main looper's clock 100 ms ahead but sleeps only 10 ms
                    // of wall time, so looper time runs ahead of real time, unlike on a device.
                    // For example, "wait 2" makes at most 200 passes, which is up to about 20 s on
                    // the looper.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
                break;
            case "bluetooth":
                boolean on = words[1].equals("on");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
                // The adapter jumps straight to on or off, and only EXTRA_STATE is sent. Android
                // also broadcasts the STATE_TURNING_ON or STATE_TURNING_OFF step and adds
                // EXTRA_PREVIOUS_STATE.
                activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                break;
            case "call":
                TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
                if (words[1].equals("ringing")) {
                    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, words[2]);
                } else {
                    shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
                }
                break;
            case "sms":
                activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                        .putExtra("pdus", new Object[] {smsDeliverPdu(words[1], words.length > 2 ? words[2] : "")})
                        .putExtra("format", "3gpp"));
                break;
            case "notify":
                Notification notification = new Notification.Builder(activity, "messages")
                        .setContentText(words.length > 2 ? words[2] : "").build();
                notificationService.onNotificationPosted(new StatusBarNotification(words[1], words[1], 1, null,
                        Process.myUid(), Process.myPid(), notification, Process.myUserHandle(), null,
                        System.currentTimeMillis()));
                break;
            case "device":
                String[] values = words.length > 2 ? words[2].split("\\s+") : new String[0];
                int[] numbers = new int[values.length - 1];
                for (int i = 1; i < values.length; i++) {
                    numbers[i - 1] = Integer.parseInt(values[i]);
                }
                wristband.measure(values[0], numbers);
                break;
            default:
                call(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "{}");
        }
        idle();
    }

    /** Calls a module's @JSMethod as the JS bridge does. */
    public void call(String moduleName, String methodName, String json) throws Exception {
        WXModule module = modules.get(moduleName);
        Method method = null;
        if (module != null) {
            for (Method candidate : module.getClass().getMethods()) {
                if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(JSMethod.class)) {
                    method = candidate;
                }
            }
        }
        if (method == null) {
            System.out.println("error no method " + moduleName + "." + methodName);
            return;
        }
        String name = moduleName + "." + methodName;
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            // Only JSONObject and JSCallback parameters are filled, and each JSONObject one gets
            // the same parsed text. Any other parameter stays null. The Weex bridge instead
            // converts each JS argument, in order, to its parameter's type.
            if (type == JSONObject.class) {
                args[i] = JSON.parseObject(json);
            } else if (type == JSCallback.class) {
                args[i] = new PrintingCallback(name);
            }
        }
        try {
            Object result = method.invoke(module, args);
            if (method.getReturnType() != void.class) {
                System.out.println("return " + name + " " + result);
            }
        } catch (InvocationTargetException e) {
            System.out.println("error " + name + " " + e.getCause());
        }
    }

    /** Destroys the modules as Weex does when the page closes, and stops the servers. */
    public void close() {
        for (WXModule module : modules.values()) {
            if (module instanceof WXSDKEngine.DestroyableModule) {
                ((WXSDKEngine.DestroyableModule) module).destroy();
            }
        }
        idle();
        firmwareServer.stop();
        weChatServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A script callback that prints each call. */
    static class PrintingCallback implements JSCallback {
        private final String name;

        PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println("callback " + name + " " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) of a GSM 7-bit message, as the radio hands it over. */
    static byte[] smsDeliverPdu(String sender, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // GSM 7-bit default alphabet
        Calendar now = Calendar.getInstance();
        int[] stamp = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            pdu.write((value % 10) << 4 | value / 10);
        }
        pdu.write(text.length());
        int bits = 0;
        int carry = 0;
        // Each character is packed by the low 7 bits of its UTF-16 code. That agrees with the GSM
        // 7-bit default alphabet for plain letters and digits but not for every other character;
        // for example, that alphabet puts '@' at 0.
        for (char c : text.toCharArray()) {
            carry |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(carry & 0xff);
                carry >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(carry);
        }
        return pdu.toByteArray();
    }
}
