// Stand-in for the WARMAN Bluetooth heater (a device no machine here has), on Robolectric's
// Bluetooth shadows. It advertises as WARMAN, offers the 0af6 (command), 0af7 (reply) and 0af1
// (sync) characteristics, and answers each 20-byte command frame on 0af7 from its own state:
// info -> basic info and MAC frames; 0x90 switch/control/check -> on/off, degree, duration, count
// and timer; bind/unbind, settings, notify and restart -> a status frame.
package com.obsarel.plugin.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import java.util.UUID;

public class WarmanDevice extends StandInDevice {
    private static final UUID SERVICE = UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("00000af6-0000-1000-8000-00805f9b34fb");
    private static final int PROPERTIES = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final byte[] firmware = {1, 4, 2};
    public int battery = 87;
    public boolean on;
    /** Degree in tenths, as the control command carries it. */
    public int degreeTenths = 450;
    /** Duration in minutes. */
    public int durationMinutes = 30;
    public int count;
    private long onSince;

    private final BluetoothGattCharacteristic reply;

    public WarmanDevice(String address) {
        super("WARMAN", address);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        reply = characteristic(service, UUID.fromString("00000af7-0000-1000-8000-00805f9b34fb"), PROPERTIES, true);
        characteristic(service, UUID.fromString("00000af1-0000-1000-8000-00805f9b34fb"), PROPERTIES, true);
        addService(service);
    }

    @Override
    protected void received(UUID characteristic, byte[] cmd) {
        if (!COMMAND.equals(characteristic) || cmd.length < 2) {
            return;
        }
        byte id = cmd[0];
        byte key = cmd[1];
        if (id == 0x02) {
            notify(reply, frame(id, (byte) 1, 0, firmware[0], firmware[1], firmware[2], battery));
            String[] mac = address.split(":");
            byte[] macFrame = frame(id, (byte) 4, 0);
            for (int i = 0; i < 6; i++) {
                macFrame[3 + i] = (byte) Integer.parseInt(mac[i], 16);
            }
            notify(reply, macFrame);
        } else if (id == (byte) 0x90 && key == 1) {
            if (cmd[2] == 0x55 && !on) {
                on = true;
                count++;
                onSince = SystemClock.uptimeMillis();
            } else if (cmd[2] == (byte) 0xAA) {
                on = false;
            }
            notify(reply, frame(id, key, 0));
        } else if (id == (byte) 0x90 && key == 3) {
            degreeTenths = le(cmd, 2);
            durationMinutes = le(cmd, 5);
            notify(reply, frame(id, key, on ? 0 : 1));
        } else if (id == (byte) 0x90 && key == 2) {
            byte[] check = frame(id, key, on ? 0 : 1);
            putLe(check, 6, degreeTenths);
            putLe(check, 8, durationMinutes * 60);
            putLe(check, 11, count);
            putLe(check, 13, on ? (int) ((SystemClock.uptimeMillis() - onSince) / 1000) : 0);
            notify(reply, check);
        } else {
            // bind/unbind, settings, notify, restart and update: the status byte says done
            notify(reply, frame(id, key, 0));
        }
    }

    private static byte[] frame(byte id, byte key, int... values) {
        byte[] frame = new byte[20];
        frame[0] = id;
        frame[1] = key;
        for (int i = 0; i < values.length; i++) {
            frame[2 + i] = (byte) values[i];
        }
        return frame;
    }

    private static int le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
