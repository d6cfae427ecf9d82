/*
 * Plain JUnit checks, run without Robolectric, of the frames the heater plug-in builds and the
 * parsers for its replies. They cover the little-endian helpers, the fire frames, the ids and keys
 * of the other commands, and the basic-info, MAC and heater-check parsers. The expected numbers
 * pin down the frame layout: id at byte 0, key at byte 1, payload from byte 2.
 */
package com.dralaren.warman.nuanlanbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dralaren.warman.nuanlanbluetooth.command.BindUnbindCmd;
import com.dralaren.warman.nuanlanbluetooth.command.CommandFactory;
import com.dralaren.warman.nuanlanbluetooth.command.FireCmd;
import com.dralaren.warman.nuanlanbluetooth.command.GetInfoCmd;
import com.dralaren.warman.nuanlanbluetooth.command.SettingsCmd;
import com.dralaren.warman.nuanlanbluetooth.command.Utils;
import com.dralaren.warman.nuanlanbluetooth.en.BasicInfos;
import com.dralaren.warman.nuanlanbluetooth.en.FireCheck;

import java.util.Calendar;

import org.junit.Test;

/** The heater's command frames and the parsing of its replies. */
public class CommandFramesTest {

    @Test
    public void littleEndianConversionRoundTrips() {
        // 0x1234 in two bytes comes out as 34 12, low byte first.
        assertArrayEquals(new byte[] {0x34, 0x12}, Utils.Int2Bin(0x1234, 2));
        // Reads bytes 1 and 2 (fe ff) as 0xfffe = 65534; masking each byte keeps the result
        // unsigned.
        assertEquals(0xfffe, Utils.littleBys2Uint32(new byte[] {0, (byte) 0xfe, (byte) 0xff}, 1, 2));
        // 70000 = 0x011170 needs three bytes, so this round trip exercises length 3.
        assertEquals(70000, Utils.littleBys2Uint32(Utils.Int2Bin(70000, 3), 0, 3));
    }

    @Test
    public void fireFramesCarryIdKeyAndPayload() {
        FireCmd fire = FireCmd.getInstance();
        // Only the first three bytes of the start frame are pinned (0x90, key 1, 0x55); the close
        // frame has 0xAA at byte 2.
        assertArrayEquals(new byte[] {(byte) 0x90, 1, 0x55}, java.util.Arrays.copyOf(fire.getFireStart(), 3));
        assertEquals((byte) 0xAA, fire.getFireClose()[2]);
        assertEquals(20, fire.getFireCheck().length);
        // getFireControl(50, 10) sends degree 50 as 500 in bytes 2 and 3, then FLAG_UP at byte 4
        // and 10 in bytes 5 and 6.
        byte[] control = fire.getFireControl(50, 10);
        assertEquals(FireCmd.KEY_FIRE_CONTROL, control[1]);
        assertEquals(500, Utils.littleBys2Uint32(control, 2, 2));
        assertEquals(FireCmd.FLAG_UP, control[4]);
        assertEquals(10, Utils.littleBys2Uint32(control, 5, 2));
    }

    @Test
    public void otherCommandsUseTheirIdsAndKeys() {
        assertEquals(CommandFactory.ID_CMD_GET_INFO, GetInfoCmd.getInstance().getGetInfoCmd()[0]);
        assertEquals(BindUnbindCmd.KEY_BIND, BindUnbindCmd.getInstance().getBindCmd()[1]);
        assertEquals(BindUnbindCmd.KEY_UNBIND, BindUnbindCmd.getInstance().getUnbindCmd()[1]);
        byte[] time = SettingsCmd.getInstance().getTimeSettingsCmd();
        assertEquals(CommandFactory.ID_CMD_SETTINGS, time[0]);
        // The year is read back little-endian from bytes 2 and 3, right after id and key.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), Utils.littleBys2Uint32(time, 2, 2));
        // getCmdId maps a null frame to 0xff.
        assertEquals((byte) 0xff, CommandFactory.getCmdId(null));
    }

    @Test
    public void parsesBasicInfoMacAndCheck() {
        // Version bytes at offsets 3 to 5, battery 87 at offset 6, and zero padding to 20 bytes.
        byte[] info = {2, 1, 0, 1, 4, 2, 87, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        BasicInfos basic = GetInfoCmd.getInstance().parseBasicInfos(info);
        assertEquals("1.4.2", basic.firmwareVersion);
        assertEquals(87, basic.energe);
        byte[] mac = {2, 4, 0, (byte) 0xC4, 0x7F, 0x51, 0x0A, 0x20, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        assertEquals("C4:7F:51:0A:20:11", GetInfoCmd.getInstance().parseMac(mac));

        byte[] check = new byte[20];
        check[2] = 0;
        System.arraycopy(Utils.Int2Bin(505, 2), 0, check, 6, 2);
        System.arraycopy(Utils.Int2Bin(125, 2), 0, check, 8, 2);
        // Raw 505 at bytes 6 and 7 gives degree 50 and raw 125 at bytes 8 and 9 gives duration 2,
        // so parseCheck divides by 10 and by 60 and drops the remainder.
        FireCheck parsed = FireCmd.getInstance().parseCheck(check);
        assertEquals(50, parsed.getDegree());
        assertEquals(2, parsed.getDuration());
    }
}
