/*
 * Tests the SDK below WristbandModule: UserModule's range fallbacks and frames, BleDeviceManager's
 * chunked writes and notification parsing, and the payload keys MSCallbacksImpl gives its events.
 * connectedUser connects through the module as in the other tests, clears the writes and wraps the
 * live manager in a new UserModule. That manager is reached by reflection through MCubeService's
 * mSdk field and then MSSDK's connection field. Most assertions read the frame most recently
 * written to the fixture band.
 */
package com.quadetec.ms.sdk;

import static com.obsarel.plugin.host.HostFixture.json;
import static com.obsarel.plugin.host.HostFixture.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;

import com.obsarel.plugin.host.HostExample;
import com.obsarel.plugin.host.HostFixture;
import com.obsarel.plugin.host.HostFixture.Recorder;
import com.obsarel.plugin.wristband.impl.MSCallbacksImpl;
import com.obsarel.plugin.wristband.module.WristbandModule;
import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.modules.UserModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The SDK's parameter checks and frames, and its parsing of the band's notifications. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private HostExample host;
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = HostFixture.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private UserModule connectedUser() {
        WristbandModule band = (WristbandModule) host.modules.get("Weiqiao-Wristband");
        band.initBLE(json("{\"method_init_arg1\":1}"), events);
        band.connect(json("{\"method_connect_arg1\":\"" + HostExample.WRISTBAND_ADDRESS + "\"}"), new Recorder());
        run(5);
        // Clearing here makes lastWrite return the frame of the command under test.
        host.wristband.writes.clear();
        return new UserModule(connectedManager());
    }

    private BleDeviceManager connectedManager() {
        try {
            java.lang.reflect.Field field = MSSDK.class.getDeclaredField("connection");
            field.setAccessible(true);
            java.lang.reflect.Field sdk = com.obsarel.plugin.wristband.impl.MCubeService.class.getDeclaredField("mSdk");
            sdk.setAccessible(true);
            return (BleDeviceManager) field.get(sdk.get(WristbandModule.getBLEService()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The connected manager with no command pending, as the connection flow leaves it. */
    private BleDeviceManager idleManager() {
        BleDeviceManager manager = connectedManager();
        // Setting pendingOp to 0 lets a push or name transfer start whatever the connection left
        // pending.
        manager.pendingOp = 0;
        return manager;
    }

    private byte[] lastWrite() {
        List<byte[]> writes = host.wristband.writes;
        // This throws if nothing was written, so a refused command fails the test instead of
        // returning an older frame.
        return writes.get(writes.size() - 1);
    }

    @Test
    public void outOfRangeSettingsFallBackToDefaults() {
        UserModule user = connectedUser();
        assertTrue(user.setSedentary(true, 45));
        run(0.1);
        // The 45 minutes passed in are out of range and replaced by 60.
        assertArrayEquals(new byte[] {7, 1, 60, 0}, lastWrite());
        assertTrue(user.setProfile(3, 0, 300, 5, 2, 2, 40000));
        run(0.1);
        // The goal 40000 is out of range; the frame's last two bytes, 0x40 and 0x1f, hold 8000 low
        // byte first (0x1f40). The other out-of-range arguments likewise come out as the fixed
        // values before them.
        assertArrayEquals(new byte[] {(byte) 0xF1, 1, 0, 20, (byte) 165, 55, 0, 0, 0x40, 0x1f}, lastWrite());
        assertTrue(user.setDisplay(2, 1, 1, 1, 1, 1, 1, 1, 5, 1));
        run(0.1);
        assertEquals(0, lastWrite()[3]);
        assertEquals(1, lastWrite()[12]);
        assertTrue(user.setSmartAlarm(true, 24, 0, (byte) 1, true, 6, 30, (byte) 0x41, false, 0, 0, (byte) 0));
        run(0.1);
        byte[] alarms = lastWrite();
        // The first alarm's hour 24 is out of range, so its four bytes come out as zeros. The
        // second alarm is kept as given: on, 6:30, repeat 0x41.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 6, 30, 0x41}, java.util.Arrays.copyOfRange(alarms, 2, 10));
    }

    @Test
    public void passwordChangeCountsBytesAndRefusesALongOldPassword() {
        UserModule user = connectedUser();
        // A nine-character old password is refused before anything is written.
        assertFalse(user.setModifyPwd("123456789", "1234"));
        assertTrue(user.setModifyPwd("1234", "密码"));
        run(0.1);
        assertEquals(19, lastWrite().length);
        // Byte 12 counts the new password's bytes rather than its characters: two Chinese
        // characters take three UTF-8 bytes each, giving 6, and the frame is 19 bytes long.
        assertEquals(6, lastWrite()[12]);
    }

    @Test
    public void failedChunkWritesFreeTheManager() {
        connectedUser();
        BleDeviceManager manager = idleManager();
        ShadowBluetoothGatt radio = shadowOf(manager.gatt);
        radio.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // A busy result on the first write makes the push return false.
        assertFalse(manager.sendNotifyPush(16, "hello"));
        radio.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue(manager.sendNotifyPush(16, "a text of three chunks"));
        radio.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The three-chunk text's later chunks fail while the result is set to busy.
        run(0.1);
        radio.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // The new push is still accepted, which shows the failed chunks did not leave the manager
        // stuck on the earlier transfer.
        assertTrue(manager.sendNotifyPush(16, "hello"));
    }

    @Test
    public void alarmNamesSetAgainKeepTheRunningTransfer() {
        UserModule user = connectedUser();
        BleDeviceManager manager = idleManager();
        assertTrue(user.setVastAlarmName(alarmName(1, "Pill")));
        // A second name is refused while the first transfer runs, and the queued chunks stay those
        // of the first name.
        assertFalse(user.setVastAlarmName(alarmName(2, "Walk")));
        assertEquals(1, manager.alarmNameChunks.size());
    }

    private static ArrayList<HashMap<String, Object>> alarmName(int number, String name) {
        HashMap<String, Object> alarm = new HashMap<>();
        alarm.put("vast_alarm_number", number);
        alarm.put("vast_alarm_name", name);
        return new ArrayList<>(List.of(alarm));
    }

    @Test
    public void repeatBitsFollowTheWeek() {
        // The repeat helpers are called with no manager at all.
        UserModule user = new UserModule(null);
        // All seven days set bits 0 to 6, giving 0x7f; the seventh day alone sets bit 6, giving
        // 0x40.
        assertEquals(0x7f, user.getSmartAlarmRepeat(true, true, true, true, true, true, true));
        assertEquals(0x40, user.getSmartAlarmRepeat(false, false, false, false, false, false, true));
        assertEquals((byte) 0x81, user.getVastAlarmRepeat(true, true, false, false, false, false, false, false));
    }

    @Test
    public void parsesRealtimeFramesAndDropsUnknownStates() {
        connectedUser();
        BleDeviceManager manager = connectedManager();
        BluetoothGattCharacteristic realtime = new BluetoothGattCharacteristic(BleUuids.realtimeCharacteristicUuid, 0, 0);
        // A frame carrying the step count 0x10 (16) at index 3 and 72 in its last byte yields a
        // steps event of 16 and no heart-rate event.
        realtime.setValue(new byte[] {0x21, 0, 1, 0x10, 0, 0, 0, 0, 0, 0, 72});
        manager.onCharacteristicChanged(null, realtime);
        assertNull(events.data(59));
        assertEquals(16, events.data(56).getIntValue("steps"));
        // This frame has 255 at index 2, and it is dropped: the steps event count stays at one.
        realtime.setValue(new byte[] {0, 0, (byte) 255, 0x10, 0, 0, 0});
        manager.onCharacteristicChanged(null, realtime);
        assertEquals(1, events.of(56).size());

        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BleUuids.batteryCharacteristicUuid, 0, 0);
        // The first byte gives the percentage, 44, and the last byte the state, 1.
        battery.setValue(new byte[] {44, 0, 0, 0, 0, 0, 0, 1});
        manager.onCharacteristicChanged(null, battery);
        assertEquals(44, events.data(55).getIntValue("percentage"));
        assertEquals(1, events.data(55).getIntValue("state"));
    }

    @Test
    public void callbacksNameTheirPayloadKeys() {
        MSCallbacksImpl callbacks = new MSCallbacksImpl(events);
        callbacks.onFirmwareVersionRead("1.2.3.4", true, false, true);
        assertTrue(events.data(54).getBooleanValue("pair"));
        assertTrue(events.data(54).getBooleanValue("oxygen"));
        callbacks.onSyncCurrentState("mac", 1, 2, 3L, 4);
        // The fourth and fifth arguments of onSyncCurrentState come out under "start" and "far".
        assertEquals(4, events.data(63).getIntValue("far"));
        assertEquals(3L, events.data(63).getLongValue("start"));
        callbacks.onStartSync();
        // onStartSync sends a type 85 event with empty data.
        assertTrue(events.data(85).isEmpty());
        callbacks.setCallback(null);
        callbacks.onSyncEnd();
        // After setCallback(null), onSyncEnd must record nothing, so no type 65 call appears.
        assertFalse(events.calls.stream().anyMatch(call -> call.getIntValue("type") == 65));
    }
}
