/*
 * Robolectric tests of how BluetoothDataSource turns raw device frames into script events, keyed
 * by the first two bytes (command id and key), and of when MyBluetooth resends a command. Each
 * test starts a fresh HostExample through HostFixture, which resets the plug-ins' process-wide
 * singletons, and closes it afterwards so that no connection or listener carries into the next
 * test.
 */
package com.dralaren.warman.nuanlanbluetooth;

import static com.obsarel.plugin.host.HostFixture.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dralaren.warman.nuanlanbluetooth.blueResponse.OriginalBlue;
import com.dralaren.warman.nuanlanbluetooth.command.FireCmd;
import com.obsarel.plugin.host.HostExample;
import com.obsarel.plugin.host.HostFixture;
import com.obsarel.plugin.host.HostFixture.Recorder;
import com.obsarel.plugin.host.WarmanDevice;
import com.obsarel.plugin.warman.WarmanCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BluetoothDataSource's dispatch of device data, and MyBluetooth's resend. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDataSourceTest {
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

    @Test
    public void dispatchesByIdAndKey() {
        BluetoothDataSource source = BluetoothDataSource.getInstance(host.activity);
        source.setResponseListener(new WarmanCallback(events));
        // Basic-info reply (id 2, key 1): version bytes 1, 4, 2 and battery 87 at byte 6, which
        // becomes event 93.
        source.update(null, new OriginalBlue(new byte[] {2, 1, 0, 1, 4, 2, 87}));
        // MAC reply (id 2, key 4): bytes 3 to 8 become "01:02:03:04:05:06" in event 94.
        source.update(null, new OriginalBlue(new byte[] {2, 4, 0, 1, 2, 3, 4, 5, 6}));
        // Id 2 with key 3, which is neither the info key nor the MAC key.
        source.update(null, new OriginalBlue(new byte[] {2, 3, 0}));
        // Id 4 is the bind/unbind reply; key 2 (unbind) lands in event 96.
        source.update(null, new OriginalBlue(new byte[] {4, 2, 0}));
        // Id 0x90 is the heater; key 1 lands in event 95.
        source.update(null, new OriginalBlue(new byte[] {(byte) 0x90, 1, 0}));
        // A bare integer, not a frame, goes through the same update path.
        source.update(null, 20001);
        assertEquals(87, events.data(93).getIntValue("percentage"));
        assertEquals("01:02:03:04:05:06", events.data(94).getString("mac"));
        assertEquals(2, events.data(96).getIntValue("key"));
        assertEquals(1, events.data(95).getIntValue("key"));
        assertFalse(events.of(2).get(0).getBooleanValue("result"));
        // Six inputs produce five events, so one of them must produce nothing; any extra event
        // fails this check.
        assertEquals(5, events.calls.size());
    }

    @Test
    public void resendsOnlyWhenNoReplyComes() {
        // Synchronized so that writes recorded from the fake device's callbacks and read by the
        // test do not race.
        List<UUID> writes = Collections.synchronizedList(new ArrayList<>());
        String address = "C4:7F:51:0A:20:99";
        new WarmanDevice(address) {
            @Override
            protected void received(UUID characteristic, byte[] cmd) {
                // Records each write's characteristic, then lets the fake device handle it as
                // usual so that its replies still come.
                writes.add(characteristic);
                super.received(characteristic, cmd);
            }
        };
        MyBluetooth bluetooth = MyBluetooth.getInstance(host.activity);
        bluetooth.connectDevice(address);
        // Six simulated seconds let connection and discovery finish; 200 means connected.
        run(6);
        assertEquals(200, bluetooth.blueStatus);
        // Drops the setup writes so that only the commands below are counted.
        writes.clear();

        bluetooth.sendCommand(FireCmd.getInstance().getFireCheck());
        run(2);
        // The fire check gets a reply, so within two seconds it is written once and not resent.
        assertEquals(1, writes.size());

        byte[] health = new byte[20];
        health[0] = 0x08;
        // The device does not answer this 20-byte frame with id 0x08, so within two seconds it is
        // written a second time.
        bluetooth.sendCommand(health);
        run(2);
        assertEquals(3, writes.size());
        // The resend, which is the third write overall, goes to characteristic 0af1.
        assertEquals(UUID.fromString("00000af1-0000-1000-8000-00805f9b34fb"), writes.get(2));
    }
}
