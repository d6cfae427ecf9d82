/*
 * Unit tests that feed WarmanCallback hand-built replies and read the script events it emits
 * through a Recorder. Connection statuses become event 50, heater replies event 95 and bind
 * replies event 96. No Bluetooth stack or host is needed, and each test gets a fresh callback and
 * recorder.
 */
package com.obsarel.plugin.warman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.FireResponse;
import com.dralaren.warman.nuanlanbluetooth.blueResponse.InitBlue;
import com.dralaren.warman.nuanlanbluetooth.command.Utils;
import com.dralaren.warman.nuanlanbluetooth.en.BlueStatusEvent;
import com.obsarel.plugin.host.HostFixture.Recorder;

import org.junit.Test;

/** How WarmanCallback turns device replies into script events. */
public class WarmanCallbackTest {
    private final Recorder events = new Recorder();
    private final WarmanCallback callback = new WarmanCallback(events);

    @Test
    public void mapsOnlyConnectedAndLostStates() {
        // Of the three statuses, only 200 and 404 emit event 50, as state 2 and state 0; 10002
        // emits nothing.
        callback.backBlueState(new BlueStatusEvent(200));
        callback.backBlueState(new BlueStatusEvent(404));
        callback.backBlueState(new BlueStatusEvent(10002));
        assertEquals(2, events.of(50).size());
        assertEquals(2, events.of(50).get(0).getJSONObject("data").getIntValue("state"));
        assertEquals(0, events.data(50).getIntValue("state"));
    }

    @Test
    public void scalesTheSettingsReply() {
        // A settings reply laid out as 20 bytes: id 0x90, key 2 and status 1, with values placed
        // little-endian at the offsets the parser reads.
        byte[] reply = new byte[20];
        reply[0] = (byte) 0x90;
        reply[1] = 2;
        reply[2] = 1;
        // Raw 505 gives degree 50 (÷10), 599 gives duration 9 (÷60, truncated), 3 gives count 3,
        // and 600 gives time 10 (÷60).
        System.arraycopy(Utils.Int2Bin(505, 2), 0, reply, 6, 2);
        System.arraycopy(Utils.Int2Bin(599, 2), 0, reply, 8, 2);
        System.arraycopy(Utils.Int2Bin(3, 2), 0, reply, 11, 2);
        System.arraycopy(Utils.Int2Bin(600, 2), 0, reply, 13, 2);
        callback.backBlueFireInfo(new FireResponse(reply));
        JSONObject data = events.data(95);
        assertFalse(data.getBooleanValue("isFire"));
        assertEquals(50, data.getIntValue("degree"));
        assertEquals(9, data.getIntValue("duration"));
        assertEquals(3, data.getIntValue("count"));
        assertEquals(10, data.getIntValue("time"));
    }

    @Test
    public void switchKeyReportsFireAndUnknownKeyFails() {
        // Key 3 reports the heater as on, even in a three-byte reply.
        callback.backBlueFireInfo(new FireResponse(new byte[] {(byte) 0x90, 3, 0}));
        assertTrue(events.data(95).getBooleanValue("isFire"));
        // An unknown key 9 still emits event 95, with result false.
        callback.backBlueFireInfo(new FireResponse(new byte[] {(byte) 0x90, 9, 0}));
        assertFalse(events.of(95).get(1).getBooleanValue("result"));
    }

    @Test
    public void bindReplyWithoutStatusHasNoResult() {
        // A two-byte reply has no status byte, so the event has no result key; with status 1 the
        // result is false.
        callback.backBindUnbindInfo(new InitBlue(new byte[] {4, 1}));
        assertFalse(events.data(96).containsKey("result"));
        callback.backBindUnbindInfo(new InitBlue(new byte[] {4, 1, 1}));
        assertFalse(events.data(96).getBooleanValue("result"));
    }
}
