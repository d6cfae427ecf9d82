/*
 * Drives WristbandModule through a freshly started host fixture and checks two things: the replies
 * each call records, and the byte frames the simulated band receives in host.wristband.writes. The
 * helpers build on each other. init sends channel 1 with the shared events recorder. connect adds
 * a connect to the fixture's band and five run units. connectAndSync also runs the connection
 * flow, then clears the writes so a test counts only its own frames. Each action is followed by
 * run or a "wait" before its results are read.
 */
package com.obsarel.plugin.wristband;

import static com.obsarel.plugin.host.HostFixture.json;
import static com.obsarel.plugin.host.HostFixture.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.obsarel.plugin.host.HostExample;
import com.obsarel.plugin.host.HostFixture;
import com.obsarel.plugin.host.HostFixture.Recorder;
import com.obsarel.plugin.wristband.module.WristbandModule;
import com.taobao.weex.WXSDKEngine;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each wristband method and event but the update and WeChat ones, through WristbandModule. */
@RunWith(RobolectricTestRunner.class)
public class WristbandJobsTest {
    private static final String CONNECT = "{\"method_connect_arg1\":\"" + HostExample.WRISTBAND_ADDRESS + "\"}";

    private HostExample host;
    private WristbandModule band;
    /**
     * Passed to initBLE, so init's reply (type 1) and every later asynchronous event land here,
     * while most calls get their own recorder for their direct reply.
     */
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = HostFixture.start();
        // Looked up under the same key the module is registered with in WXSDKEngine, which the
        // first test checks.
        band = (WristbandModule) host.modules.get("Weiqiao-Wristband");
    }

    @After
    public void tearDown() {
        // setUp starts a new host for every test, so each one is closed here to keep fixture state
        // from carrying over.
        host.close();
    }

    private void init() {
        band.initBLE(json("{\"method_init_arg1\":1}"), events);
    }

    private void connect() {
        init();
        // The connect reply is thrown away; connection results are read from the events recorder
        // instead.
        band.connect(json(CONNECT), new Recorder());
        // Tests that call connect expect connection state 2 right after, so five run units must be
        // enough for the fixture's connection to finish.
        run(5);
    }

    /** Connects and runs the connection flow, which ends in a sync. */
    private void connectAndSync() {
        connect();
        band.startConnectionFlow();
        run(3);
        // Without this clear, the sync's own frames would be counted; for example,
        // settingsReachTheBand expects exactly eight writes from its eight calls.
        host.wristband.writes.clear();
    }

    private boolean ok(Recorder reply, int type) {
        // Reads "result" from the first recorded reply of that type; if no reply of that type was
        // recorded, get(0) on the empty list throws.
        return reply.of(type).get(0).getBooleanValue("result");
    }

    @Test
    public void registersTheModuleAtAppStart() {
        assertEquals(WristbandModule.class, WXSDKEngine.MODULES.get("Weiqiao-Wristband"));
    }

    @Test
    public void initChecksTheChannelAndReportsTheAdapter() throws Exception {
        Recorder refused = new Recorder();
        // Channel 0 is refused, so the type 1 reply carries false; the later init with channel 1
        // must still succeed.
        band.initBLE(json("{\"method_init_arg1\":0}"), refused);
        assertFalse(ok(refused, 1));
        init();
        assertTrue(ok(events, 1));
        host.handle("bluetooth off");
        host.handle("bluetooth on");
        // The first type 83 event follows "bluetooth off" and carries state 0; the latest, after
        // "bluetooth on", carries state 1.
        assertEquals(0, events.of(83).get(0).getJSONObject("data").getIntValue("state"));
        assertEquals(1, events.data(83).getIntValue("state"));
    }

    @Test
    public void initRegistersTheSavedToggles() throws Exception {
        connectAndSync();
        // The toggle is written straight into the "message_notify" preferences and toggleSms is
        // never called, so the single write asserted below can only come from initBLE reading the
        // saved value.
        host.activity.getSharedPreferences("message_notify", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_sms", true).commit();
        band.initBLE(json("{\"method_init_arg1\":1}"), events);
        // The sync left no writes, so one SMS must produce exactly one frame.
        host.handle("sms 10086 hello");
        assertEquals(1, host.wristband.writes.size());
    }

    @Test
    public void scanFindsTheBand() {
        init();
        Recorder scan = new Recorder();
        assertTrue(band.scan(json("{\"method_scan_arg1\":3}"), scan));
        run(2);
        Recorder stop = new Recorder();
        band.stopScan(stop);
        assertTrue(ok(stop, 3));
        // Scan results are type 53 events keyed by "mac"; anyMatch is used because results other
        // than the fixture band's address are allowed.
        boolean found = events.of(53).stream().anyMatch(event -> HostExample.WRISTBAND_ADDRESS.equals(
                event.getJSONObject("data").getString("mac")));
        assertTrue(found);
        assertEquals(1, events.data(53).getIntValue("sdk"));
    }

    @Test
    public void connectsReportsAndDisconnects() {
        connect();
        assertEquals(2, events.data(50).getIntValue("state"));
        assertTrue(events.data(51).getBooleanValue("werun"));
        assertTrue(events.data(54).getBooleanValue("hrBp"));
        assertEquals(2, band.getConnectionState(new Recorder()));
        Recorder device = new Recorder();
        band.getConnectedDevice(device);
        assertEquals("MS-Band", device.data(7).getString("name"));
        // getBondState returns false for the fixture band, while the RSSI request itself returns
        // true; the value only arrives as event 52 after run(1).
        assertFalse(band.getBondState(new Recorder()));
        assertTrue(band.getDeviceRSSI(new Recorder()));
        run(1);
        assertEquals(-58, events.data(52).getIntValue("rssi"));
        band.disconnect(new Recorder());
        run(1);
        assertEquals(0, events.data(50).getIntValue("state"));
        // After a disconnect, getConnectedDevice returns null instead of the earlier device with
        // name "MS-Band".
        assertNull(band.getConnectedDevice(new Recorder()));
    }

    @Test
    public void connectionFlowReadsBatteryAndFirmware() {
        connect();
        band.startConnectionFlow();
        run(1);
        // The connection flow alone yields a type 55 event with percentage 76.
        assertEquals(76, events.data(55).getIntValue("percentage"));
        assertTrue(band.readFirmwareVersion(new Recorder()));
        assertTrue(band.readBatteryLevel(new Recorder()));
        assertTrue(band.setBatteryNotification(json("{\"method_setbatterynotification_arg1\":true}"), new Recorder()));
        run(1);
        // Connecting already recorded one event each of types 54 and 55 with the flow; the
        // explicit reads must bring each to exactly two.
        assertEquals(2, events.of(54).size());
        assertEquals(2, events.of(55).size());
    }

    @Test
    public void requestSyncReportsHistoriesAndCurrentState() {
        connectAndSync();
        // connectAndSync already recorded type 85 events, so the count is taken first and
        // requestSync must add exactly one.
        int before = events.of(85).size();
        assertTrue(band.requestSync(new Recorder()));
        run(2);
        assertEquals(before + 1, events.of(85).size());
        List<JSONObject> histories = events.of(62);
        // The second-to-last history event is the one carrying 1250 steps.
        assertEquals(1250, histories.get(histories.size() - 2).getJSONObject("data").getIntValue("steps"));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(histories.get(histories.size() - 2).getJSONObject("data").getLongValue("start"));
        // Only the year is compared, so the check holds whatever day the test runs while still
        // proving the start time was placed in the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), start.get(Calendar.YEAR));
        assertEquals(4321, events.data(63).getIntValue("steps"));
        assertFalse(events.of(65).isEmpty());
    }

    @Test
    public void reconnectsUntilStopped() {
        connect();
        band.disconnect(new Recorder());
        run(1);
        Recorder reconnect = new Recorder();
        band.startReConnect(json("{\"method_startReConnect_arg1\":\"" + HostExample.WRISTBAND_ADDRESS + "\"}"), reconnect);
        // startReConnect answers with a type 13 reply at once; after eight run units the band must
        // be back in state 2.
        assertTrue(ok(reconnect, 13));
        run(8);
        assertEquals(2, band.getConnectionState(new Recorder()));

        band.disconnect(new Recorder());
        run(1);
        band.startReConnect(json("{\"method_startReConnect_arg1\":\"" + HostExample.WRISTBAND_ADDRESS + "\"}"), reconnect);
        // Stopping right after the restart must keep the band disconnected (state 0) even after
        // six run units.
        band.stopReconnect();
        run(6);
        assertEquals(0, band.getConnectionState(new Recorder()));
    }

    @Test
    public void settingsReachTheBand() {
        connectAndSync();
        Recorder replies = new Recorder();
        band.setVibrate(json("{\"method_setvibrate_arg1\":true}"), replies);
        band.setSedentary(json("{\"method_setsedentary_arg1\":true,\"method_setsedentary_arg2\":90}"), replies);
        band.setLostProtect(json("{\"method_setlostprotect_arg1\":true}"), replies);
        band.setProfile(json("{\"method_setprofile_arg1\":1,\"method_setprofile_arg2\":30,\"method_setprofile_arg3\":175,"
                + "\"method_setprofile_arg4\":70,\"method_setprofile_arg5\":0,\"method_setprofile_arg6\":0,"
                + "\"method_setprofile_arg7\":9000}"), replies);
        band.setDisplay(json("{\"method_setdisplay_arg1\":1,\"method_setdisplay_arg4\":1}"), replies);
        band.setSmartAlarm(json("{\"method_setsmartalarm_arg1\":true,\"method_setsmartalarm_arg2\":7,"
                + "\"method_setsmartalarm_arg3\":30,\"method_setsmartalarm_arg4\":31,\"method_setsmartalarm_arg5\":false,"
                + "\"method_setsmartalarm_arg8\":0,\"method_setsmartalarm_arg9\":false,\"method_setsmartalarm_arg12\":0}"), replies);
        band.setAlarm(json("{\"method_setalarm_arg1\":[{\"method_setalarm_arg1_key1\":true,"
                + "\"method_setalarm_arg1_key2\":6,\"method_setalarm_arg1_key3\":45,\"method_setalarm_arg1_key4\":3}]}"), replies);
        band.setTime(replies);
        run(1);
        // These eight reply types must all be true, one for each of the eight calls above.
        for (int type : new int[] {15, 16, 17, 18, 19, 20, 78, 25}) {
            assertTrue("reply " + type, ok(replies, type));
        }
        assertEquals(8, host.wristband.writes.size());
        // The second frame is the sedentary one, with 1 for enabled and the 90 passed as its
        // second argument kept as sent; SdkRulesTest shows 45 being replaced.
        assertArrayEquals(new byte[] {7, 1, 90, 0}, host.wristband.writes.get(1));
        Recorder empty = new Recorder();
        band.setAlarm(json("{\"method_setalarm_arg1\":[]}"), empty);
        // An empty alarm list is refused and the type 78 reply carries false.
        assertFalse(ok(empty, 78));
    }

    @Test
    public void repeatBytesReachTheScript() {
        init();
        Recorder smart = new Recorder();
        band.getSmartAlarmRepeat(json(week("getsmartalarmrepeat", true, false, true, false, false, false, false)), smart);
        // Each true day sets one bit, starting at bit 0. Here the first and third days are true,
        // so 0x01 | 0x04 = 0x05.
        assertEquals(0x05, smart.data(21).getIntValue("repeat"));
        Recorder vast = new Recorder();
        band.getVastAlarmRepeat(json(week("getvastalarmrepeat", true, false, false, false, false, false, false, false)), vast);
        assertEquals(0x01, vast.data(24).getIntValue("repeat"));
        assertEquals((byte) 0xC0, band.getVastAlarmRepeat(
                json(week("getvastalarmrepeat", false, false, false, false, false, false, true, true)), vast));
    }

    /**
     * Builds the options object keyed "method_<method>_argN", with N counting from 1 in the order
     * the days are given.
     */
    private static String week(String method, boolean... days) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < days.length; i++) {
            options.put("method_" + method + "_arg" + (i + 1), days[i]);
        }
        return options.toJSONString();
    }

    @Test
    public void vastAlarmNameAndTime() {
        connectAndSync();
        band.setVibrate(json("{\"method_setvibrate_arg1\":true}"), new Recorder());
        run(1);
        assertTrue(band.setVastAlarmName(json("{\"method_setVastAlarmName_arg1\":[{\"vast_alarm_number\":1,"
                + "\"vast_alarm_name\":\"Pill\"}]}"), new Recorder()));
        run(1);
        // The name frame is the last write: 16 bytes long, with two bytes per character and a zero
        // after each ASCII letter.
        byte[] name = host.wristband.writes.get(host.wristband.writes.size() - 1);
        assertEquals(16, name.length);
        assertArrayEquals(new byte[] {'P', 0, 'i', 0}, java.util.Arrays.copyOf(name, 4));
        // An entry with only a number and no time is refused, so setVastAlarmTime returns false.
        assertFalse(band.setVastAlarmTime(json("{\"method_setVastAlarmTime_arg1\":[{\"vast_alarm_number\":1}]}"),
                new Recorder()));
    }

    @Test
    public void measurementsReachTheScript() throws Exception {
        connectAndSync();
        Recorder replies = new Recorder();
        band.setHeartRateTest(json("{\"method_setheartratetest_arg1\":true}"), replies);
        band.setBloodPressureTest(json("{\"method_setbloodpressuretest_arg1\":true}"), replies);
        assertTrue(band.setBloodOxygen(json("{\"method_setbloodoxygen_arg1\":true}"), replies));
        band.setSelfieDetection(json("{\"method_setselfiedetection_arg1\":true}"), replies);
        // Only the replies of types 26, 27 and 28 are checked.
        assertTrue(ok(replies, 26) && ok(replies, 27) && ok(replies, 28));
        // These host commands stand in for notifications from the band; each one must come out as
        // an event of its own type.
        host.handle("device wristband heartrate 72");
        host.handle("device wristband bloodpressure 121 79");
        host.handle("device wristband oxygen 97");
        host.handle("device wristband steps 70000");
        host.handle("device wristband selfie");
        host.handle("device wristband sedentary");
        assertEquals(72, events.data(59).getIntValue("hr"));
        assertEquals(121, events.data(60).getIntValue("systolic"));
        assertEquals(79, events.data(60).getIntValue("diastolic"));
        assertEquals(97, events.data(61).getIntValue("percent"));
        // A large count such as 70000 steps must pass through unchanged.
        assertEquals(70000, events.data(56).getIntValue("steps"));
        // The selfie and sedentary notifications carry no values; each must yield exactly one
        // event.
        assertEquals(1, events.of(57).size());
        assertEquals(1, events.of(58).size());
    }

    @Test
    public void findsAndRestoresTheBand() {
        connectAndSync();
        Recorder find = new Recorder();
        assertTrue(band.findWristband(find));
        // findWristband answers at once with a type 29 reply, and writes its single frame after
        // run(1).
        assertTrue(ok(find, 29));
        run(1);
        assertEquals(1, host.wristband.writes.size());
        band.restoreWristband();
        run(1);
        // the band's firmware version is not one that takes the restore command
        assertEquals(1, host.wristband.writes.size());
    }

    @Test
    public void notificationsReachTheBand() {
        connectAndSync();
        Recorder replies = new Recorder();
        band.setIncomingOn(json("{\"method_setincomingon_arg1\":\"10086\",\"method_setincomingon_arg2\":0}"), replies);
        run(1);
        band.setIncomingOff(replies);
        band.setSMSNotify(json("{\"method_setsmsnotify_arg1\":\"hi\"}"), replies);
        band.setOtherAppNotify(json("{\"method_setotherappnotify_arg1\":1,\"method_setotherappnotify_arg2\":\"hi\"}"), replies);
        run(1);
        for (int type : new int[] {30, 31, 32, 33}) {
            assertTrue("reply " + type, ok(replies, type));
        }
        // The incoming-call frame is the number's bytes with nothing added.
        assertArrayEquals("10086".getBytes(), host.wristband.writes.get(0));
        assertArrayEquals(new byte[] {1, 0}, host.wristband.writes.get(3));
        Recorder refused = new Recorder();
        // App type 8 is refused while type 1 above is accepted.
        band.setOtherAppNotify(json("{\"method_setotherappnotify_arg1\":8,\"method_setotherappnotify_arg2\":\"hi\"}"), refused);
        assertFalse(ok(refused, 33));
    }

    @Test
    public void forwardsCallsSmsAndWechat() throws Exception {
        connectAndSync();
        band.toggleIncoming(json("{\"method_toggleincoming_arg1\":true}"), new Recorder());
        band.toggleSms(json("{\"method_togglesms_arg1\":true}"), new Recorder());
        band.toggleWechat(json("{\"method_togglewechat_arg1\":true}"), new Recorder());
        run(1);
        // Clears the frames written by the three toggles so only forwarded messages are counted.
        host.wristband.writes.clear();
        host.handle("call ringing 13800138000");
        // The "wait" lets the forwarded call reach the band before the first frame is read.
        host.handle("wait 0.2");
        assertArrayEquals("13800138000".getBytes(), host.wristband.writes.get(0));
        host.handle("call idle");
        host.handle("sms 10086 hello");
        host.handle("notify com.tencent.mm hi there");
        host.handle("wait 0.2");
        // The call number, the call ending, the SMS and the WeChat notification give four writes
        // in all, the fourth being {1, 0}.
        assertEquals(4, host.wristband.writes.size());
        assertArrayEquals(new byte[] {1, 0}, host.wristband.writes.get(3));
        // The other app's notification and the WeChat one sent after the WeChat toggle is turned
        // off must both leave the count at four.
        host.handle("notify com.other.app nothing");
        band.toggleWechat(json("{\"method_togglewechat_arg1\":false}"), new Recorder());
        host.handle("notify com.tencent.mm hi again");
        assertEquals(4, host.wristband.writes.size());
    }

    @Test
    public void sportArithmetic() {
        init();
        Recorder replies = new Recorder();
        // The results come back as decimal strings, for example "0.6" for 1000 steps, and the same
        // value is also sent as the type 34 reply checked last.
        assertEquals("0.6", band.getDistance(json("{\"method_getdistance_arg1\":1000}"), replies));
        assertEquals("0.69", band.getDistanceWithHeight(json("{\"method_getdistancewithheight_arg1\":1000,"
                + "\"method_getdistancewithheight_arg2\":170}"), replies));
        assertEquals("40", band.getCalorie(json("{\"method_getcalorie_arg1\":1000}"), replies));
        assertEquals("433", band.getCalorieWithHeightAndWeight(json("{\"method_getcaloriewithheightandweight_arg1\":10000,"
                + "\"method_getcaloriewithheightandweight_arg2\":170,\"method_getcaloriewithheightandweight_arg3\":60}"), replies));
        assertEquals("0.6", replies.data(34).getString("distance"));
    }

    @Test
    public void medicineAlarmIsSentInChunks() {
        connectAndSync();
        band.setVibrate(json("{\"method_setvibrate_arg1\":true}"), new Recorder());
        run(1);
        host.wristband.writes.clear();
        assertTrue(band.setMedicineAlarm(json("{\"method_setmedicinealarm_arg1\":[{\"year\":2026,\"month\":12,"
                + "\"day\":18,\"hour\":8,\"minute\":30,\"repeat\":1,\"list\":[{\"name\":\"A\",\"quality\":2}]}]}"), events));
        run(2);
        assertTrue(events.data(77).getBooleanValue("success"));
        List<byte[]> chunks = host.wristband.writes;
        // Even a single medicine goes out as five chunks.
        assertEquals(5, chunks.size());
        // In the first chunk, 2026 is sent as 26, followed by month 12, day 18, hour 8, minute 30,
        // the repeat value 1 at index 10, the medicine count 1 at index 11, and then the name 'A'
        // followed by 0.
        assertArrayEquals(new byte[] {(byte) 0xF1, 5, 5, 0, 0, 26, 12, 18, 8, 30, 1, 1, 'A', 0},
                java.util.Arrays.copyOf(chunks.get(0), 14));

        // six medicines, the fifth with a long name: five go out, the name cut to five characters
        chunks.clear();
        assertTrue(band.setMedicineAlarm(json("{\"method_setmedicinealarm_arg1\":[{\"year\":2026,\"month\":12,"
                + "\"day\":18,\"hour\":8,\"minute\":30,\"repeat\":1,\"list\":[{\"name\":\"A\",\"quality\":1},"
                + "{\"name\":\"B\",\"quality\":1},{\"name\":\"C\",\"quality\":1},{\"name\":\"D\",\"quality\":1},"
                + "{\"name\":\"Vitamins\",\"quality\":2},{\"name\":\"F\",\"quality\":3}]}]}"), events));
        run(2);
        // Index 11 holds the medicine count, which is 5 here although six medicines were given.
        assertEquals(5, chunks.get(0)[11]);
        // "Vitamins" cut to five characters is "Vitam", so its last character 'm' and a 0 are
        // followed by its quantity 2 and a 0.
        assertArrayEquals(new byte[] {'m', 0, 2, 0}, java.util.Arrays.copyOfRange(chunks.get(4), 4, 8));
    }

    @Test
    public void forwardingTurnedOnBeforeInitBleSendsNothing() throws Exception {
        // The toggles succeed without initBLE, yet no call, SMS or notification reaches the band.
        assertTrue(band.toggleIncoming(json("{\"method_toggleincoming_arg1\":true}"), new Recorder()));
        band.toggleSms(json("{\"method_togglesms_arg1\":true}"), new Recorder());
        band.toggleWechat(json("{\"method_togglewechat_arg1\":true}"), new Recorder());
        host.handle("call ringing 13800138000");
        host.handle("sms 10086 hello");
        host.handle("notify com.tencent.mm hi");
        assertTrue(host.wristband.writes.isEmpty());
    }

    @Test
    public void setCallbackAndDestroy() {
        Recorder none = new Recorder();
        band.setCallback(none);
        // Before any connection, setCallback answers with a type 49 reply of false.
        assertFalse(ok(none, 49));
        connect();
        Recorder moved = new Recorder();
        band.setCallback(moved);
        band.getDeviceRSSI(new Recorder());
        run(1);
        assertTrue(ok(moved, 49));
        assertEquals(-58, moved.data(52).getIntValue("rssi"));
        // After the callback is moved, the RSSI event goes only to the new recorder; the old one
        // has no type 52 event at all.
        assertNull(events.data(52));
        band.destroy();
        run(1);
        // destroy reports state 0 to the current callback, and any setting sent afterwards returns
        // false.
        assertEquals(0, moved.data(50).getIntValue("state"));
        Recorder after = new Recorder();
        assertFalse(band.setVibrate(json("{\"method_setvibrate_arg1\":true}"), after));
    }
}
