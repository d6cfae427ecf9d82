/*
 * Checks the firmware update and WeChat step registration flows. The update check, download and
 * block transfer run through WristbandModule against the fixture's firmware server. The two
 * transfer classes are driven directly: CrcOtaTransfer's block padding and MxdOtaTransfer's reply
 * to the band's version. WeRunApi's three-step registration runs against a loopback HttpServer
 * that serve builds for each case. The tests set static fields (BleDeviceManager.firmwareVersion,
 * BleDeviceManager.deviceAddress and WeRunApi.WeRun_Server) directly. They wait with until on
 * event counts rather than fixed run amounts.
 */
package com.quadetec.ms.sdk;

import static com.obsarel.plugin.host.HostFixture.json;
import static com.obsarel.plugin.host.HostFixture.run;
import static com.obsarel.plugin.host.HostFixture.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obsarel.plugin.host.HostExample;
import com.obsarel.plugin.host.HostFixture;
import com.obsarel.plugin.host.HostFixture.Recorder;
import com.obsarel.plugin.wristband.module.WristbandModule;
import com.quadetec.ms.sdk.ble.BleDeviceManager;
import com.quadetec.ms.sdk.interfaces.WeRunListener;
import com.quadetec.ms.sdk.ota.CrcOtaTransfer;
import com.quadetec.ms.sdk.ota.MxdOtaTransfer;
import com.quadetec.ms.sdk.thirdparty.WeRunApi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware update and the WeChat step-sync flows, with the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class OtaAndWeRunTest {
    private HostExample host;
    private WristbandModule band;
    private final Recorder events = new Recorder();
    /**
     * Only serve creates this server, so tearDown stops it only when a test started one.
     */
    private HttpServer fake;

    @Before
    public void setUp() throws Exception {
        host = HostFixture.start();
        band = (WristbandModule) host.modules.get("Weiqiao-Wristband");
        // Every test starts initialised, so events collects the flows' results from the start.
        band.initBLE(json("{\"method_init_arg1\":1}"), events);
    }

    @After
    public void tearDown() {
        host.close();
        if (fake != null) {
            fake.stop(0);
        }
    }

    private void connect() {
        band.connect(json("{\"method_connect_arg1\":\"" + HostExample.WRISTBAND_ADDRESS + "\"}"), new Recorder());
        run(5);
    }

    @Test
    public void checkComparesTheServerVersionWithTheBand() throws Exception {
        connect();
        band.chkOTA();
        until(() -> events.of(71).size() == 1);
        // With the fixture's server version and the band's own firmware version, the first check
        // must offer an upgrade.
        assertTrue(events.data(71).getBooleanValue("upgrade"));

        // Setting the static version directly makes the band appear already up to date, so the
        // second check must refuse.
        BleDeviceManager.firmwareVersion = "3.1.66.8";
        band.chkOTA();
        until(() -> events.of(71).size() == 2);
        assertFalse(events.data(71).getBooleanValue("upgrade"));

        // With the server stopped and no known version, the third check must still answer, with
        // upgrade false.
        host.firmwareServer.stop();
        BleDeviceManager.firmwareVersion = "";
        band.chkOTA();
        until(() -> events.of(71).size() == 3);
        assertFalse(events.data(71).getBooleanValue("upgrade"));
    }

    @Test
    public void downloadsAndSendsTheImage() throws Exception {
        connect();
        band.downloadOTA();
        until(() -> events.data(72) != null);
        assertTrue(events.data(72).getBooleanValue("success"));
        // The downloaded image must split into 63 blocks.
        assertEquals(63, band.getOTATotalCount(new Recorder()));

        Recorder start = new Recorder();
        assertTrue(band.startOTA(start));
        until(() -> !events.of(75).isEmpty());
        assertEquals(1, events.of(73).size());
        assertEquals(7, events.of(74).size());
        assertEquals(1, events.of(75).size());
        // Exactly one start event (73), seven progress events (74) and one end event (75) must be
        // recorded, and the band must receive all 63 blocks counted earlier.
        assertEquals(63, host.wristband.otaBlocks);
    }

    @Test
    public void lastBlockIsPaddedWithFf() {
        CrcOtaTransfer transfer = new CrcOtaTransfer();
        byte[] image = new byte[20];
        Arrays.fill(image, (byte) 7);
        transfer.setData(image);
        // Blocks are 16 bytes, so 20 bytes split as 16 + 4 into two blocks.
        assertEquals(2, transfer.getBlockCount());
        byte[] last = transfer.getBlock(1);
        assertEquals(16, last.length);
        // The last block keeps the four remaining image bytes and fills its other twelve bytes
        // with 0xFF, which reads as -1 as a Java byte.
        assertArrayEquals(new byte[] {7, 7, 7, 7, -1, -1}, Arrays.copyOf(last, 6));
        assertEquals(-1, last[15]);
    }

    @Test
    public void mxdUpdateStartsWhenTheHeaderRevisionMatchesTheBand() {
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(host.activity, false, new BluetoothGattCallback() { });
        MxdOtaTransfer transfer = new MxdOtaTransfer(gatt, data, command);
        // header: type 1, version 2.3, build 5, revision 1, patch 2, a 20-byte image
        byte[] image = new byte[36];
        byte[] header = {1, 0, 2, 3, 5, 0, 1, 2, 20};
        System.arraycopy(header, 0, image, 0, header.length);
        transfer.setData(image);
        // The transfer is reset after the image is set and before the band's version reply is fed
        // in.
        transfer.reset();
        // the band: version 1.1, build 4, revision 1, patch 2
        transfer.receiveData(new byte[] {0, 1, 1, 0, 1, 1, 4, 0, 1, 2});
        // The command written in answer ends with the header's build, revision and patch bytes 5,
        // 0, 1, 2.
        assertArrayEquals(new byte[] {1, 1, 0, 1, 1, 5, 0, 1, 2}, command.getValue());
    }

    @Test
    public void connectWeRunNeedsAConnectedBand() throws Exception {
        band.connectWeRun();
        until(() -> events.data(76) != null);
        // Without a connected band, type 76 reports connected false and an empty qr.
        assertFalse(events.data(76).getBooleanValue("connected"));
        assertEquals("", events.data(76).getString("qr"));

        connect();
        band.connectWeRun();
        until(() -> events.of(76).size() == 2);
        assertTrue(events.data(76).getBooleanValue("connected"));
        // Once connected, the fixture's registration returns a qr starting with "ticket_".
        assertTrue(events.data(76).getString("qr").startsWith("ticket_"));
    }

    /** A server answering each of WeRunApi's three calls with the given body. */
    private void serve(String token, String qrcode, String authorize) throws Exception {
        // Port 0 lets the system pick a free loopback port, which is then read back from
        // getAddress.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[][] answers = {{"/cgi-bin/token", token}, {"/device/getqrcode", qrcode}, {"/device/authorize_device", authorize}};
        for (String[] answer : answers) {
            fake.createContext(answer[0], exchange -> {
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                // The body length is sent in the headers before the body is written, and close
                // ends the exchange.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        fake.start();
        // WeRun_Server is static, so every register call after this one talks to the fake server.
        WeRunApi.WeRun_Server = "http://127.0.0.1:" + fake.getAddress().getPort();
    }

    private List<Object> register() throws Exception {
        // The callback fills the list while until polls it, so a copy-on-write list is used for
        // safe reading.
        List<Object> result = new CopyOnWriteArrayList<>();
        WeRunApi api = new WeRunApi();
        api.setCallback((WeRunListener) (success, ticket) -> {
            result.add(success);
            result.add(ticket);
        });
        api.register();
        until(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void eachRefusedStepFailsTheChain() throws Exception {
        BleDeviceManager.deviceAddress = HostExample.WRISTBAND_ADDRESS;
        String token = "{\"access_token\":\"t1\"}";
        String qrcode = "{\"deviceid\":\"d1\",\"qrticket\":\"q1\"}";
        serve("{\"errcode\":40013}", qrcode, "{\"resp\":[{\"errcode\":0}]}");
        // A token answer with an errcode instead of access_token fails the chain with (false, "").
        assertEquals(List.of(false, ""), register());
        fake.stop(0);
        serve(token, "{\"errcode\":40001}", "{\"resp\":[{\"errcode\":0}]}");
        assertEquals(List.of(false, ""), register());
        fake.stop(0);
        serve(token, qrcode, "{\"resp\":[{\"errcode\":100002}]}");
        assertEquals(List.of(false, ""), register());
        fake.stop(0);
        serve(token, qrcode, "{\"resp\":[{\"errcode\":0}]}");
        // Only when all three steps succeed does the callback get true and the qrticket "q1" from
        // the qrcode answer.
        assertEquals(List.of(true, "q1"), register());
        fake.stop(0);
        // The address still points at the stopped server, so the failed connection must also end
        // in (false, "").
        WeRunApi.WeRun_Server = "http://127.0.0.1:" + fake.getAddress().getPort();
        assertEquals(List.of(false, ""), register());
    }
}
