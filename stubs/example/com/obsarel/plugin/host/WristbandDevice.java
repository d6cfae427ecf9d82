// Stand-in for the wristband (a device no machine here has), on Robolectric's Bluetooth shadows,
// with the placeholder UUIDs of BleUuids. It offers the vendor service (firmware read, battery
// read/notify, realtime and sync notify, write), customServiceUuid and the CRC OTA service; answers reads
// from its own firmware bytes and battery; answers a sync request with the sync-start, history and
// current-state frames the SDK parses; sends the measurement frames of the host's `device` lines;
// prints each write it gets and counts the OTA blocks written to it; and keeps advertising, so a scan finds it again.
package com.obsarel.plugin.host;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.quadetec.ms.sdk.ble.BleUuids;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class WristbandDevice extends StandInDevice {
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int HISTORY_PER_FRAME = 3;

    public int battery = 76;
    public int charging = 0;
    public int steps = 4321;
    /** Steps of each hour so far today, oldest first. */
    public final List<Integer> history = new ArrayList<>(List.of(310, 1250, 980, 1781));
    /** Every value written to the write characteristic, in order. */
    public final List<byte[]> writes = new ArrayList<>();
    public int otaBlocks;

    private final BluetoothGattCharacteristic realtime;

    public WristbandDevice(String name, String address) {
        super(name, address);
        BluetoothGattService vendor = new BluetoothGattService(BleUuids.serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        byte[] firmware = new byte[16];
        firmware[11] = 3; // version parts, the last one first
        firmware[12] = 1;
        firmware[13] = 0x42;
        firmware[14] = 7;
        firmware[15] = 0x0c; // heart rate, blood pressure and blood oxygen
        characteristic(vendor, BleUuids.firmwareCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_READ, false)
                .setValue(firmware);
        characteristic(vendor, BleUuids.batteryCharacteristicUuid, NOTIFY, true).setValue(batteryFrame());
        realtime = characteristic(vendor, BleUuids.realtimeCharacteristicUuid, NOTIFY, true);
        characteristic(vendor, BleUuids.syncCharacteristicUuid, NOTIFY, true);
        characteristic(vendor, BleUuids.writeCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        addService(vendor);
        addService(new BluetoothGattService(BleUuids.customServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattService ota = new BluetoothGattService(BleUuids.otaServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(ota, BleUuids.otaCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, false);
        addService(ota);
    }

    private byte[] batteryFrame() {
        byte[] frame = new byte[8];
        frame[0] = (byte) battery;
        frame[7] = (byte) charging;
        return frame;
    }

    @Override
    protected void received(UUID characteristic, byte[] value) {
        if (BleUuids.otaCharacteristicUuid.equals(characteristic)) {
            if (value.length == 16) {
                otaBlocks++;
            }
            return;
        }
        if (!BleUuids.writeCharacteristicUuid.equals(characteristic)) {
            return;
        }
        writes.add(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        System.out.println("device " + name + " write " + hex);
        if (value.length == 2 && value[0] == (byte) 0xF4 && value[1] == 0) {
            // sync request: the start of the records
            notify(realtime, withDate(new byte[] {(byte) 0xF4, 1, 0, 0, 0, 0, 0, 0}, 2, dayStart()));
        } else if (value.length == 2 && value[0] == (byte) 0xF4 && value[1] == 1) {
            // histories, a frame of three records each; the rest waits for the next-history request
            int sent = Math.min(HISTORY_PER_FRAME, history.size());
            byte[] frame = new byte[5 + sent * 5];
            frame[0] = (byte) 0xF4;
            frame[1] = 2;
            putLe(frame, 2, history.size() - sent);
            frame[4] = (byte) sent;
            for (int i = 0; i < sent; i++) {
                frame[5 + i * 5] = 1; // walking
                putLe(frame, 6 + i * 5, i * 60);
                putLe(frame, 8 + i * 5, history.get(i));
            }
            notify(realtime, frame);
            byte[] current = new byte[13];
            current[0] = (byte) 0xF4;
            current[1] = 3;
            current[2] = 1;
            putLe(current, 5, steps);
            notify(realtime, withDate(current, 7, Calendar.getInstance()));
        }
    }

    /** Sends the measurement of a host `device wristband <event> [values]` line. */
    public void measure(String event, int... values) {
        byte[] frame = new byte[20];
        switch (event) {
            case "heartrate":
                frame[0] = 0x20;
                frame[10] = (byte) values[0];
                break;
            case "bloodpressure":
                frame[0] = (byte) 0xF3;
                frame[1] = 20;
                frame[2] = (byte) values[0];
                frame[3] = (byte) values[1];
                break;
            case "oxygen":
                frame[0] = (byte) 0xF3;
                frame[1] = 25;
                frame[2] = (byte) values[0];
                break;
            case "steps":
                steps = values[0];
                frame[2] = 1;
                putLe(frame, 3, steps);
                putLe(frame, 5, steps >> 16);
                break;
            case "selfie":
                frame[0] = 0x08;
                break;
            case "sedentary":
                frame[0] = 0x04;
                break;
            default:
                throw new IllegalArgumentException("unknown measurement " + event);
        }
        notify(realtime, frame);
    }

    private static Calendar dayStart() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        return day;
    }

    private static byte[] withDate(byte[] frame, int offset, Calendar date) {
        frame[offset] = (byte) (date.get(Calendar.YEAR) % 100);
        frame[offset + 1] = (byte) (date.get(Calendar.MONTH) + 1);
        frame[offset + 2] = (byte) date.get(Calendar.DAY_OF_MONTH);
        frame[offset + 3] = (byte) date.get(Calendar.HOUR_OF_DAY);
        frame[offset + 4] = (byte) date.get(Calendar.MINUTE);
        frame[offset + 5] = (byte) date.get(Calendar.SECOND);
        return frame;
    }
}
