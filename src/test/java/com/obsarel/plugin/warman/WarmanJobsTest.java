/*
 * Robolectric tests that drive WarmanModule, as the host registers it, against the fake heater in
 * HostExample. Each script method is called the way a script would call it, and its effects are
 * read from Recorder callbacks and from the fake device's own state. The connect helper runs
 * initBLE, connects to the heater's address and advances five simulated seconds, so tests that
 * need a live link call it first. Event types used here: 50 connection state, 53 scan result, 83
 * adapter state, 93 battery and version, 94 MAC, 95 heater replies, 96 bind replies.
 */
package com.obsarel.plugin.warman;

import static com.obsarel.plugin.host.HostFixture.json;
import static com.obsarel.plugin.host.HostFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.alibaba.fastjson.JSONObject;
import com.dralaren.warman.nuanlanbluetooth.MyBluetooth;
import com.obsarel.plugin.host.HostExample;
import com.obsarel.plugin.host.HostFixture;
import com.obsarel.plugin.host.HostFixture.Recorder;
import com.obsarel.plugin.warman.module.WarmanModule;
import com.taobao.weex.WXSDKEngine;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each heater method and event, through WarmanModule as the host creates it. */
@RunWith(RobolectricTestRunner.class)
public class WarmanJobsTest {
    private HostExample host;
    private WarmanModule warman;
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = HostFixture.start();
        // Uses the module instance the host created under "Weiqiao-Warman", not a new one.
        warman = (WarmanModule) host.modules.get("Weiqiao-Warman");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void connect() {
        // From here on, events receives device events; the connect call's own callback is not
        // checked.
        warman.initBLE(new JSONObject(), events);
        warman.connect(json("{\"method_connect_arg1\":\"" + HostExample.WARMAN_ADDRESS + "\"}"), new Recorder());
        // Five simulated seconds let the link and service discovery finish.
        run(5);
    }

    @Test
    public void registersTheModuleAtAppStart() {
        // setUp cleared WXSDKEngine.MODULES before building HostExample, so this entry comes from
        // the host's startup.
        assertEquals(WarmanModule.class, WXSDKEngine.MODULES.get("Weiqiao-Warman"));
    }

    @Test
    public void reportsAdapterOffAndOn() throws Exception {
        warman.initBLE(new JSONObject(), events);
        // Switching the adapter off and then on gives two event-83 calls, with state 0 and then 1.
        host.handle("bluetooth off");
        host.handle("bluetooth on");
        assertEquals(0, events.of(83).get(0).getJSONObject("data").getIntValue("state"));
        assertEquals(1, events.data(83).getIntValue("state"));
    }

    @Test
    public void scanFindsTheHeaterAndStops() {
        Recorder scan = new Recorder();
        Recorder stop = new Recorder();
        warman.initBLE(new JSONObject(), events);
        warman.scan(new JSONObject(), scan);
        // Five seconds of scanning find the fake heater, reported as event 53 with its MAC and the
        // name WARMAN.
        run(5);
        warman.stopScan(stop);
        // scan answers type 2 and stopScan answers type 3, each with result true.
        assertTrue(scan.of(2).get(0).getBooleanValue("result"));
        assertTrue(stop.of(3).get(0).getBooleanValue("result"));
        assertEquals(HostExample.WARMAN_ADDRESS, events.data(53).getString("mac"));
        assertEquals("WARMAN", events.data(53).getString("name"));
    }

    @Test
    public void connectsReportsAndDisconnects() {
        connect();
        assertEquals(2, events.data(50).getIntValue("state"));
        Recorder state = new Recorder();
        // getConnectionState both returns 2 and reports it as event 6.
        assertEquals(2, warman.getConnectionState(state));
        assertEquals(2, state.data(6).getIntValue("state"));
        Recorder device = new Recorder();
        warman.getConnectedDevice(device);
        assertEquals(HostExample.WARMAN_ADDRESS, device.data(7).getString("mac"));

        Recorder empty = new Recorder();
        // An empty MAC is refused immediately with type 4, result false and the message
        // "非法的mac地址".
        warman.connect(json("{\"method_connect_arg1\":\"\"}"), empty);
        assertFalse(empty.of(4).get(0).getBooleanValue("result"));
        assertEquals("非法的mac地址", empty.of(4).get(0).getString("msg"));

        // After disconnect, one simulated second is enough for state 0 in both the event and the
        // return value.
        warman.disconnect(new Recorder());
        run(1);
        assertEquals(0, events.data(50).getIntValue("state"));
        assertEquals(0, warman.getConnectionState(new Recorder()));
    }

    @Test
    public void connectingAgainClosesThePendingConnection() throws Exception {
        warman.initBLE(new JSONObject(), events);
        warman.scan(new JSONObject(), new Recorder());
        run(5);
        String address = "{\"method_connect_arg1\":\"" + HostExample.WARMAN_ADDRESS + "\"}";
        warman.connect(json(address), new Recorder());
        // Reads the private bluetoothGatt by reflection to keep hold of the first connection while
        // it is still pending.
        Field gatt = MyBluetooth.class.getDeclaredField("bluetoothGatt");
        gatt.setAccessible(true);
        BluetoothGatt pending = (BluetoothGatt) gatt.get(MyBluetooth.getInstance(host.activity));
        // The second connect must close that pending GATT and still end connected (state 2).
        warman.connect(json(address), new Recorder());
        run(3);
        assertTrue(shadowOf(pending).isClosed());
        assertEquals(2, warman.getConnectionState(new Recorder()));
    }

    @Test
    public void readsBatteryVersionAndMac() {
        connect();
        // readBatteryLevel returns true; the reply carries version 1.4.2 and battery 87, and the
        // MAC follows as event 94.
        assertTrue(warman.readBatteryLevel(new Recorder()));
        run(1);
        assertEquals("1.4.2", events.data(93).getString("version"));
        assertEquals(87, events.data(93).getIntValue("percentage"));
        assertEquals(HostExample.WARMAN_ADDRESS, events.data(94).getString("mac"));
    }

    @Test
    public void startsAndStopsWork() {
        connect();
        warman.startWork(new Recorder());
        run(1);
        // host.warman.on is the fake heater's own switch, so this checks the device itself and not
        // only the event.
        assertTrue(host.warman.on);
        assertEquals(1, events.data(95).getIntValue("key"));
        warman.stopWork(new Recorder());
        run(1);
        assertFalse(host.warman.on);
        // Start and stop each produce one event 95.
        assertEquals(2, events.of(95).size());
    }

    @Test
    public void checkWorkStatusShowsTheUpdatedSettings() {
        connect();
        // The settings, start and check commands are all queued before the looper runs. The check
        // therefore reports degree 50, duration 10, the heater on and count 1, which shows the
        // first two were handled before it.
        warman.updateSettings(json("{\"method_update_settings_arg1\":50,\"method_update_settings_arg2\":10}"), new Recorder());
        warman.startWork(new Recorder());
        warman.checkWorkStatus(new Recorder());
        run(1);
        JSONObject status = events.data(95);
        assertEquals(2, status.getIntValue("key"));
        assertEquals(50, status.getIntValue("degree"));
        assertEquals(10, status.getIntValue("duration"));
        assertTrue(status.getBooleanValue("isFire"));
        assertEquals(1, status.getIntValue("count"));
    }

    @Test
    public void bindsAndUnbinds() {
        connect();
        warman.bindDevice(new Recorder());
        warman.unbindDevice(new Recorder());
        run(1);
        // Bind appears as key 1 and unbind as key 2 in event 96, and the last result is true.
        assertEquals(1, events.of(96).get(0).getJSONObject("data").getIntValue("key"));
        assertEquals(2, events.data(96).getIntValue("key"));
        assertTrue(events.data(96).getBooleanValue("result"));
    }

    @Test
    public void setCallbackMovesTheEvents() {
        Recorder before = new Recorder();
        // Before initBLE, setCallback answers type 49 with result false.
        warman.setCallback(before);
        assertFalse(before.of(49).get(0).getBooleanValue("result"));
        connect();
        Recorder moved = new Recorder();
        // Once connected, setCallback succeeds and moves device events to the new recorder; the
        // original events recorder receives no event 93.
        warman.setCallback(moved);
        warman.readBatteryLevel(new Recorder());
        run(1);
        assertTrue(moved.of(49).get(0).getBooleanValue("result"));
        assertEquals(87, moved.data(93).getIntValue("percentage"));
        assertNull(events.data(93));
    }

    @Test
    public void commandsBeforeInitBleAnswerFalse() {
        Recorder work = new Recorder();
        // Without initBLE, startWork answers type 86 with result false.
        warman.startWork(work);
        assertFalse(work.of(86).get(0).getBooleanValue("result"));
    }
}
